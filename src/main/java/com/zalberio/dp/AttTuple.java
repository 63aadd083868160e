package com.zalberio.dp;

import java.util.ArrayList;

/**
 * One value (an Attribute) for each tested column, in the order of the test column names.
 */
public class AttTuple extends ArrayList
{
    public AttTuple(Attribute[] values)
    {
        for (int i = 0; i < values.length; i++)
            add(values[i]);
    }
}
