/*
 * Describes an angular unit by its size in radians. Two angular units are equal when those sizes
 * match exactly, whatever their names, and the hash code comes from the same size.
 */
package com.zalberio.unit;

/**
 * An angular unit, held by its size in radians.
 */
public class AngularUnit extends Unit {
    /**
     * One degree is pi/180 radians, about 0.01745.
     */
    public static final AngularUnit degree = new AngularUnit("degree", "deg", Math.PI / 180.0);

    private final double radiansPerUnit;

    public AngularUnit(String name, String abbreviation, double radiansPerUnit) {
        super(name, abbreviation);
        this.radiansPerUnit = radiansPerUnit;
    }

    public double getRadiansPerUnit() {
        return radiansPerUnit;
    }

    public boolean equals(Object o) {
        return o instanceof AngularUnit && ((AngularUnit) o).radiansPerUnit == radiansPerUnit;
    }

    public int hashCode() {
        return Double.hashCode(radiansPerUnit);
    }
}
