package com.zalberio.unit;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates linear units by index (the unit numbering of projection strings) or by name.
 */
public class UnitFactory {
    private static final LinearUnit[] byIndex = new LinearUnit[33];
    private static final Map byName = new HashMap();

    static {
        LinearUnit[] units = {LinearUnit.mile, LinearUnit.kilometer, LinearUnit.inch, LinearUnit.foot,
            LinearUnit.yard, LinearUnit.millimeter, LinearUnit.centimeter, LinearUnit.meter,
            LinearUnit.surveyFoot, LinearUnit.nauticalMile};
        for (int i = 0; i < units.length; i++) {
            byIndex[i] = units[i];
        }
        byIndex[11] = LinearUnit.point;
        byIndex[12] = LinearUnit.pica;
        byIndex[30] = LinearUnit.link;
        byIndex[31] = LinearUnit.chain;
        byIndex[32] = LinearUnit.rod;
        for (int i = 0; i < byIndex.length; i++) {
            if (byIndex[i] != null) {
                byName.put(byIndex[i].getName(), byIndex[i]);
                byName.put(byIndex[i].getAbbreviation().toLowerCase(), byIndex[i]);
            }
        }
        // the MapBasic name of the survey foot
        byName.put("survey ft", LinearUnit.surveyFoot);
    }

    private UnitFactory() {
    }

    /** The unit with this index, or null for an unknown index. */
    public static LinearUnit createLinearUnit(int index) {
        return index >= 0 && index < byIndex.length ? byIndex[index] : null;
    }

    /** The unit with this (lower-case) name or abbreviation, or null for an unknown name. */
    public static LinearUnit createLinearUnit(String name) {
        return name == null ? null : (LinearUnit) byName.get(name.trim().toLowerCase());
    }

    /** The index of unit in the index table, or -1. */
    public static int getIndex(LinearUnit unit) {
        for (int i = 0; i < byIndex.length; i++) {
            if (byIndex[i] != null && byIndex[i].equivalent(unit)) {
                return i;
            }
        }
        return -1;
    }
}
