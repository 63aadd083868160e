package com.zalberio.util;

import com.zalberio.dp.Attribute;

/**
 * Rounds values to multiples of a power-of-ten step chosen from the span of the data, e.g. a
 * span of 45 rounds to tens. Integer and double attributes keep their type; other types and null
 * values pass through unchanged.
 */
public class RoundOff {
    private static final int FLOOR = -1, NEAREST = 0, CEIL = 1;
    /** The step is 10^m_exp; m_none means no rounding (span 0 or not finite). */
    private final int m_exp;
    private final boolean m_none;

    private RoundOff(int exp, boolean none) {
        m_exp = exp;
        m_none = none;
    }

    /** The rounding for data spanning the given width: the largest power of ten not above it. */
    public static RoundOff compute(double span) {
        span = Math.abs(span);
        if (span == 0 || Double.isNaN(span) || Double.isInfinite(span)) {
            return new RoundOff(0, true);
        }
        return new RoundOff((int) Math.floor(Math.log10(span) + 1e-12), false);
    }

    public Attribute roundUp(Attribute a) {
        return round(a, CEIL);
    }

    /** Rounds down; a positive value never becomes 0 (a finer step is taken instead). */
    public Attribute roundDown(Attribute a) {
        return round(a, FLOOR);
    }

    public Attribute roundNearest(Attribute a) {
        return round(a, NEAREST);
    }

    private Attribute round(Attribute a, int mode) {
        if (m_none || a == null || a.isNull() || !a.isNumeric()) {
            return a;
        }
        double v = a.getDouble();
        double r = round(v, m_exp, mode);
        for (int e = m_exp - 1; mode == FLOOR && v > 0 && r <= 0 && e > -300; e--) {
            r = round(v, e, mode);
        }
        if (a.getType() == Attribute.TYPE_INT) {
            return new Attribute((int) Math.round(r));
        }
        return new Attribute(r);
    }

    private static double round(double v, int exp, int mode) {
        // Dividing by an exact power of ten keeps decimal steps exact, e.g. 0.3 with step 0.1.
        double scale = Math.pow(10, Math.abs(exp));
        double q = exp >= 0 ? v / scale : v * scale;
        double k = mode == FLOOR ? Math.floor(q + 1e-9) : mode == CEIL ? Math.ceil(q - 1e-9) : Math.rint(q);
        return exp >= 0 ? k * scale : k / scale;
    }
}
