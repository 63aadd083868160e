/*
 * Gives every unit a name and an abbreviation, fixed at construction; subclasses add the size and
 * decide equality themselves.
 */
package com.zalberio.unit;

import java.io.Serializable;

/**
 * Common supertype of units (linear, angular).
 */
public abstract class Unit implements Serializable {
    private final String name;
    private final String abbreviation;

    protected Unit(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }
}
