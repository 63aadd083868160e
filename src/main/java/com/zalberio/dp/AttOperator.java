package com.zalberio.dp;

import java.io.Serializable;

/**
 * A comparison operator of an attribute condition. One shared instance per operator; callers
 * compare with ==.
 */
public final class AttOperator implements Serializable
{
    public static final AttOperator eq = new AttOperator("eq", "=");

    private final String abbreviation;
    private final String operator;

    private AttOperator(String abbreviation, String operator)
    {
        this.abbreviation = abbreviation;
        this.operator = operator;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    public String getOperator()
    {
        return operator;
    }

    private Object readResolve()
    {
        return eq;
    }

    public String toString()
    {
        return operator;
    }
}
