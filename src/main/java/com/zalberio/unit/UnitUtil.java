package com.zalberio.unit;

/**
 * Static helpers on units.
 */
public class UnitUtil {
    /** Earth radius in meters, as used for spherical measures. */
    public static final double EARTH_RADIUS = 6370997.0;

    private UnitUtil() {
    }

    public static boolean isValidLinearUnitIndex(int index) {
        return UnitFactory.createLinearUnit(index) != null;
    }

    /**
     * Converts value from unit from into unit to. An angle becomes the arc it spans on a great
     * circle of the earth (EARTH_RADIUS), and a length becomes the angle of that arc.
     */
    public static double convert(double value, Unit from, Unit to) {
        double meters = from instanceof AngularUnit
            ? value * ((AngularUnit) from).getRadiansPerUnit() * EARTH_RADIUS
            : value * ((LinearUnit) from).getMetersPerUnit();
        return to instanceof AngularUnit
            ? meters / EARTH_RADIUS / ((AngularUnit) to).getRadiansPerUnit()
            : meters / ((LinearUnit) to).getMetersPerUnit();
    }
}
