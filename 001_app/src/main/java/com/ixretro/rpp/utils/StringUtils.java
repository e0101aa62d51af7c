package com.ixretro.rpp.utils;

/**
 * String helpers for generated member names.
 */
public class StringUtils {

    /**
     * The singular of a plural English name by the simple rules: entries gives entry, boxes gives box,
     * items gives item; class, status and data stay as they are.
     */
    public static String createSingularFromName(String name) {
        if (name.endsWith("ies") && name.length() > 3) {
            return name.substring(0, name.length() - 3) + 'y';
        }
        if (name.endsWith("ses") || name.endsWith("xes") || name.endsWith("zes") ||
                name.endsWith("ches") || name.endsWith("shes")) {
            return name.substring(0, name.length() - 2);
        }
        if (name.endsWith("ss") || name.endsWith("us") || !name.endsWith("s")) {
            return name;
        }
        return name.substring(0, name.length() - 1);
    }
}
