/*
 * Pairs a length value with its linear unit and converts it on request through LinearUnit.convert.
 * Equality needs the same number in an equal unit, so 1 km and 1000 m are not equal.
 */
package com.zalberio.unit;

import java.io.Serializable;

/**
 * An immutable length: a value with its linear unit.
 */
public class Distance implements Serializable {
    private final double value;
    private final LinearUnit unit;

    public Distance(double value, LinearUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getScalarValue() {
        return value;
    }

    /** The value converted into unit. */
    public double getScalarValue(LinearUnit unit) {
        // The argument is the target unit and this.unit is the source: 1500 in meter read in
        // kilometer gives 1500 * 1 / 1000 = 1.5.
        return unit.convert(value, this.unit);
    }

    public LinearUnit getLinearUnit() {
        return unit;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Distance)) {
            return false;
        }
        Distance d = (Distance) o;
        return d.value == value && d.unit.equals(unit);
    }

    public int hashCode() {
        return 31 * Double.hashCode(value) + unit.hashCode();
    }
}
