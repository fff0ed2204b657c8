package com.belretro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

/**
 * Plain JUnit: for every resource that aapt defined (its R.txt, written by the build next to the
 * test classes as <buildDir>/aapt/R.txt), the hand-kept R.java must hold the same id. R.java's
 * other fields (resources the app no longer ships) are not compared.
 */
public class RIdsTest {

    @Test
    public void handKeptRHasAaptIdForEveryDefinedResource() throws Exception {
        // The test classes directory; the build writes R.txt beside it, e.g. build/test-classes
        // gives build/aapt/R.txt.
        File testClasses = new File(RIdsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File rTxt = new File(testClasses.getParentFile(), "aapt/R.txt");
        assertTrue("aapt symbols not found: " + rTxt, rTxt.isFile());

        Map<String, Integer> hand = new TreeMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only int fields are compared; int[] styleable arrays are skipped.
                if (field.getType() == int.class) {
                    hand.put(type.getSimpleName() + "/" + field.getName(), field.getInt(null));
                }
            }
        }

        int defined = 0;
        List<String> wrong = new ArrayList<>();
        for (String line : Files.readAllLines(rTxt.toPath(), StandardCharsets.UTF_8)) {
            // Lines of the form "int id row_menu_button 0x7f..." give the key
            // "id/row_menu_button"; "int[]" lines fail the check on f[0].
            String[] f = line.trim().split("\\s+");   // int <type> <name> 0x7f......
            if (f.length == 4 && f[0].equals("int")) {
                defined++;
                String key = f[1] + "/" + f[2];
                Integer id = hand.get(key);
                // Integer.decode reads the 0x prefix; an id missing from R.java counts as wrong.
                if (id == null || id.intValue() != Integer.decode(f[3])) {
                    wrong.add(key + ": aapt " + f[3] + ", R.java " + (id == null ? "none" : "0x" + Integer.toHexString(id)));
                }
            }
        }
        // Keeps an empty or unparsed R.txt from passing with nothing compared.
        assertTrue("R.txt lists no resources", defined > 0);
        assertEquals("resources whose R.java id differs from aapt's", Collections.emptyList(), wrong);
    }
}
