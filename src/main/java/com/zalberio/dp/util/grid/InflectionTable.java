package com.zalberio.dp.util.grid;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The inflections of a grid, in the order they were added.
 */
public class InflectionTable implements Serializable
{
    private ArrayList inflections = new ArrayList();

    public void add(Inflection inflection)
    {
        inflections.add(inflection);
    }

    public int getNumberOfInflections()
    {
        return inflections.size();
    }

    public Inflection getAt(int i)
    {
        return (Inflection) inflections.get(i);
    }
}
