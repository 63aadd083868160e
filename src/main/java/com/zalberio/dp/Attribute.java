package com.zalberio.dp;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A typed value of one column: boolean (type 1), integer (4), double (6), string (7) or date (8).
 * A null String or Date gives a null attribute of the string or date type.
 */
public class Attribute implements Comparable, Serializable
{
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_INT = 4;
    public static final int TYPE_DOUBLE = 6;
    public static final int TYPE_STRING = 7;
    public static final int TYPE_DATE = 8;

    private int type;
    /** Boolean, Integer, Double, String or Date; null for a null attribute. */
    private Object value;

    public Attribute(boolean b)
    {
        type = TYPE_BOOLEAN;
        value = Boolean.valueOf(b);
    }

    public Attribute(int i)
    {
        type = TYPE_INT;
        value = new Integer(i);
    }

    public Attribute(double d)
    {
        type = TYPE_DOUBLE;
        value = new Double(d);
    }

    public Attribute(String s)
    {
        type = TYPE_STRING;
        value = s;
    }

    public Attribute(Date d)
    {
        type = TYPE_DATE;
        value = d == null ? null : new Date(d.getTime());
    }

    public Attribute(Attribute a)
    {
        set(a);
    }

    /** Makes this attribute a copy of a. */
    public void set(Attribute a)
    {
        type = a.type;
        value = a.value instanceof Date ? new Date(((Date) a.value).getTime()) : a.value;
    }

    public int getType()
    {
        return type;
    }

    public String getTypeAsString()
    {
        switch (type) {
            case TYPE_BOOLEAN: return "Boolean";
            case TYPE_INT: return "Integer";
            case TYPE_DOUBLE: return "Double";
            case TYPE_STRING: return "String";
            case TYPE_DATE: return "Date";
        }
        return "Unknown";
    }

    public boolean isNull()
    {
        return value == null;
    }

    public boolean isNumeric()
    {
        return type == TYPE_INT || type == TYPE_DOUBLE;
    }

    /**
     * The value as a number: booleans give 1 or 0, dates their milliseconds, strings their parsed
     * value (0 when not a number), null attributes 0.
     */
    public double getDouble()
    {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The number that ranges and histograms use; for dates the milliseconds (see AttributeFactory). */
    public double getScalar()
    {
        return getDouble();
    }

    /**
     * The value as text that ParamConverter parses back: dates in DateFormat.getDateInstance(),
     * null for a null attribute.
     */
    public String getString()
    {
        if (value == null) return null;
        if (value instanceof Date) return DateFormat.getDateInstance().format((Date) value);
        return value.toString();
    }

    /**
     * Orders null before any value; numbers by value; booleans false before true; strings and dates
     * by their natural order. Values of other mixed types compare by their text.
     */
    public int compare(Attribute a)
    {
        if (value == null || a.value == null)
            return (value == null ? 0 : 1) - (a.value == null ? 0 : 1);
        if (isNumeric() && a.isNumeric())
            return Double.compare(getDouble(), a.getDouble());
        if (type == a.type) {
            return ((Comparable) value).compareTo(a.value);
        }
        return getString().compareTo(a.getString());
    }

    public int compareTo(Object o)
    {
        return compare((Attribute) o);
    }

    /** Equal when both are null of the same type, or both compare equal and are of comparable type. */
    public boolean equals(Object o)
    {
        if (!(o instanceof Attribute)) return false;
        Attribute a = (Attribute) o;
        if (type != a.type && !(isNumeric() && a.isNumeric())) return false;
        if (value == null || a.value == null) return value == a.value && type == a.type;
        return compare(a) == 0;
    }

    public int hashCode()
    {
        if (value == null) return type;
        if (isNumeric()) return new Double(getDouble()).hashCode();
        return value.hashCode();
    }

    public String toString()
    {
        return getString();
    }
}
