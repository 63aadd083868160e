package com.zalberio.dp.util.grid;

import java.awt.Color;
import java.io.Serializable;

/**
 * One inflection of a grid's colour ramp: a cell value and the colour it is shown in.
 */
public class Inflection implements Serializable
{
    private double value;
    private Color color;

    public Inflection(double value, Color color)
    {
        this.value = value;
        this.color = color;
    }

    public double getValue()
    {
        return value;
    }

    public Color getColor()
    {
        return color;
    }
}
