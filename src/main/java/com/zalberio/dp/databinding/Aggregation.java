package com.zalberio.dp.databinding;

import java.io.Serializable;

/**
 * How several bind rows that match one spatial feature are combined into one value, as the
 * SQL aggregate of the same name.
 */
public final class Aggregation implements Serializable {

    public static final Aggregation SUM = new Aggregation("SUM");
    public static final Aggregation AVG = new Aggregation("AVG");
    public static final Aggregation MIN = new Aggregation("MIN");
    public static final Aggregation MAX = new Aggregation("MAX");
    public static final Aggregation COUNT = new Aggregation("COUNT");

    private final String name;

    private Aggregation(String name) {
        this.name = name;
    }

    /** The aggregation of that name (as toString gives it), or null. */
    public static Aggregation valueOf(String name) {
        Aggregation[] all = {SUM, AVG, MIN, MAX, COUNT};
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(name)) return all[i];
        }
        return null;
    }

    private Object readResolve() {
        Aggregation a = valueOf(name);
        return a == null ? this : a;
    }

    public String toString() {
        return name;
    }
}
