package com.belretro.android.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utilities relating to memory management.
 *
 * Keeps a list of registered listeners and asks each of them
 * to release memory when reduceMemory is called.
 */
public class MemoryUtils {
    /**
     * A static list that holds strong references, so listeners stay reachable until they are
     * removed. Adding the same listener twice makes it run twice.
     */
    private static ArrayList<MemoryReducer> memoryListeners = new ArrayList<MemoryReducer>();

    public static void addMemoryReducerListener(MemoryReducer reducer) {
        memoryListeners.add(reducer);
    }

    public static void removeListener(MemoryReducer reducer) {
        memoryListeners.remove(reducer);
    }

    /**
     * A listener removing itself during this loop would throw ConcurrentModificationException.
     */
    public static void reduceMemory() {
        Iterator<MemoryReducer> iter = memoryListeners.iterator();
        while (iter.hasNext()) {
            MemoryReducer listener = iter.next();
            listener.reduceMemory();
        }
    }

}
