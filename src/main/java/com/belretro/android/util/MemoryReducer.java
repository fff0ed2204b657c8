package com.belretro.android.util;

/**
 * Interface for listeners listening for memory warnings
 * to reduce memory usage
 */
public interface MemoryReducer {
    
    /**
     * Called to ask the implementer to release what memory it can.
     */
    public void reduceMemory();
}
