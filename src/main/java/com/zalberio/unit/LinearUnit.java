/*
 * Defines linear units by their size in meters, with common metric, imperial, survey and
 * typographic units kept as shared constants. Conversion scales through meters, and equivalent
 * compares only sizes. Equals also needs the same name, while the hash code uses the size alone,
 * so equal units hash alike.
 */
package com.zalberio.unit;

/**
 * A named linear unit, held by its size in meters.
 */
public class LinearUnit extends Unit {
    public static final LinearUnit meter = new LinearUnit("meter", "m", 1.0);
    public static final LinearUnit kilometer = new LinearUnit("kilometer", "km", 1000.0);
    public static final LinearUnit centimeter = new LinearUnit("centimeter", "cm", 0.01);
    public static final LinearUnit millimeter = new LinearUnit("millimeter", "mm", 0.001);
    public static final LinearUnit mile = new LinearUnit("mile", "mi", 1609.344);
    public static final LinearUnit nauticalMile = new LinearUnit("nautical mile", "nmi", 1852.0);
    public static final LinearUnit inch = new LinearUnit("inch", "in", 0.0254);
    public static final LinearUnit foot = new LinearUnit("foot", "ft", 0.3048);
    public static final LinearUnit yard = new LinearUnit("yard", "yd", 0.9144);
    /**
     * The survey foot is exactly 1200/3937 m, about 0.3048006 m, slightly longer than the
     * international foot.
     */
    public static final LinearUnit surveyFoot = new LinearUnit("survey foot", "survft", 1200.0 / 3937.0);
    public static final LinearUnit link = new LinearUnit("link", "li", 0.201168);
    public static final LinearUnit chain = new LinearUnit("chain", "ch", 20.1168);
    public static final LinearUnit rod = new LinearUnit("rod", "rd", 5.0292);
    /**
     * A point is 1/72 inch and a pica 1/6 inch, so one pica equals 12 points.
     */
    public static final LinearUnit point = new LinearUnit("point", "pt", 0.0254 / 72.0);
    public static final LinearUnit pica = new LinearUnit("pica", "pc", 0.0254 / 6.0);

    private final double metersPerUnit;

    public LinearUnit(String name, String abbreviation, double metersPerUnit) {
        super(name, abbreviation);
        this.metersPerUnit = metersPerUnit;
    }

    public double getMetersPerUnit() {
        return metersPerUnit;
    }

    /** Converts value given in unit from into this unit. */
    public double convert(double value, LinearUnit from) {
        // Goes through meters: 2 miles into kilometer gives 2 * 1609.344 / 1000 = 3.218688. Units
        // of the same size return value untouched, so no rounding comes from the multiply and
        // divide.
        return from.metersPerUnit == metersPerUnit ? value : value * from.metersPerUnit / metersPerUnit;
    }

    /** True when both units have the same size. */
    public boolean equivalent(LinearUnit other) {
        // Unlike equals, this ignores names, so two differently named units of one size count as
        // equivalent; null gives false.
        return other != null && other.metersPerUnit == metersPerUnit;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LinearUnit)) {
            return false;
        }
        LinearUnit u = (LinearUnit) o;
        return u.metersPerUnit == metersPerUnit && u.getName().equals(getName());
    }

    public int hashCode() {
        return Double.hashCode(metersPerUnit);
    }
}
