package app.ui;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Texts of colours: the name of a java.awt.Color constant and the value #RRGGBB.
 */
final class ColorLabels {
    private ColorLabels() {}

    /** For example "red (#FF0000)"; the value alone when the colour has no name; null for null. */
    static String textFor(Color c, boolean showName, boolean showValue) {
        if (c == null)
            return null;
        String value = "#" + Integer.toHexString((c.getRGB() & 0xFFFFFF) | 0x1000000).substring(1).toUpperCase();
        String name = showName ? nameOf(c) : null;
        if (name == null)
            return value;
        return showValue ? name + " (" + value + ")" : name;
    }

    private static String nameOf(Color c) {
        Field[] fields = Color.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class
                    && Character.isLowerCase(f.getName().charAt(0))) {
                try {
                    if (c.equals(f.get(null)))
                        return f.getName();
                } catch (IllegalAccessException e) {
                }
            }
        }
        return null;
    }
}
