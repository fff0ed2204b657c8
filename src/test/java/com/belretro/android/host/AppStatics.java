package com.belretro.android.host;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part: on a phone each start of the app is a new process. Here the tests share one class loader,
 * so the app's static fields (its singletons and caches, and the contents of its static lists and maps) are
 * put back to what they held when their classes were first loaded, before each new Application starts.
 */
public final class AppStatics {
    private static List<Object[]> initial;

    private AppStatics() {
    }

    /**
     * The snapshot is taken once, on the first call, while the classes still hold their first-load
     * values; every later call only restores. Synchronized so a single snapshot is built.
     */
    public static synchronized void restore(Class<?> anyAppClass) throws Exception {
        if (initial == null) {
            initial = new ArrayList<>();
            URL url = anyAppClass.getResource(anyAppClass.getSimpleName() + ".class");
            String path = url.getPath();
            // The classes root, e.g.
            // .../classes/com/belretro/android/activity/MogApplication.class minus the class
            // name's length and 6 for ".class" gives .../classes/.
            File root = new File(path.substring(0, path.length() - anyAppClass.getName().length() - 6));
            collect(root, root, anyAppClass.getClassLoader());
        }
        for (Object[] entry : initial) {
            ((Field) entry[0]).set(null, entry[1]);
            refill(entry[1], entry[2]);
        }
    }

    /** A static list or map (e.g. the player's listeners) gets back the contents it had, not the earlier app's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void refill(Object value, Object contents) {
        try {
            if (value instanceof Collection) {
                ((Collection) value).clear();
                ((Collection) value).addAll((Collection) contents);
            } else if (value instanceof Map) {
                ((Map) value).clear();
                ((Map) value).putAll((Map) contents);
            }
        } catch (UnsupportedOperationException unmodifiable) {
            // never changed
        }
    }

    private static void collect(File root, File dir, ClassLoader loader) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(root, file, loader);
            } else if (file.getName().endsWith(".class")) {
                String relative = root.toURI().relativize(file.toURI()).getPath();
                // Initialized on loading, so the recorded values are those left by static
                // initializers.
                Class<?> type = Class.forName(relative.substring(0, relative.length() - 6).replace('/', '.'), true, loader);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        // The contents are copied now, while the live collection stays the value,
                        // so holders of its reference see the refilled contents.
                        initial.add(new Object[] {field, value, value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                                : value instanceof Map ? new HashMap<>((Map<?, ?>) value) : null});
                    }
                }
            }
        }
    }
}
