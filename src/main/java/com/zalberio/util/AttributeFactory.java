package com.zalberio.util;

import com.zalberio.dp.Attribute;

import java.util.Date;

/**
 * Builds an Attribute of a given attribute type from a number, so that computed breakpoints keep
 * the column's type. The number is read as Attribute.getScalar gives it: 1 or 0 for booleans,
 * milliseconds for dates.
 */
public class AttributeFactory
{
    public static Attribute getAttribute(double value, int type)
    {
        switch (type) {
            case Attribute.TYPE_BOOLEAN:
                return new Attribute(value != 0);
            case Attribute.TYPE_INT:
                return new Attribute((int) Math.round(value));
            case Attribute.TYPE_STRING:
                return new Attribute(String.valueOf(value));
            case Attribute.TYPE_DATE:
                return new Attribute(new Date(Math.round(value)));
            default:
                return new Attribute(value);
        }
    }
}
