/*
 * Converts radians to degrees; for example, Math.PI gives 180.0.
 */
package app.geom;

/**
 * Small geometry helpers.
 */
public final class GeomUtil {
    private GeomUtil() {}

    public static double toDegrees(double rad) {
        return rad * 180.0 / Math.PI;
    }
}
