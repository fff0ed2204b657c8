package com.belretro.android.host;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: on a phone each start of the app is a new process. Here the tests share one class loader,
 * so the app's static fields (its singletons and caches) are put back to what they held when their classes
 * were first loaded, before each new Application starts.
 */
public final class AppStatics {
    private static List<Object[]> initial;

    private AppStatics() {
    }

    public static synchronized void restore(Class<?> anyAppClass) throws Exception {
        if (initial == null) {
            initial = new ArrayList<>();
            URL url = anyAppClass.getResource(anyAppClass.getSimpleName() + ".class");
            String path = url.getPath();
            File root = new File(path.substring(0, path.length() - anyAppClass.getName().length() - 6));
            collect(root, root, anyAppClass.getClassLoader());
        }
        for (Object[] entry : initial) {
            ((Field) entry[0]).set(null, entry[1]);
        }
    }

    private static void collect(File root, File dir, ClassLoader loader) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(root, file, loader);
            } else if (file.getName().endsWith(".class")) {
                String relative = root.toURI().relativize(file.toURI()).getPath();
                Class<?> type = Class.forName(relative.substring(0, relative.length() - 6).replace('/', '.'), true, loader);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        initial.add(new Object[] {field, field.get(null)});
                    }
                }
            }
        }
    }
}
