package com.zalberio.graphics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A rendition that keeps its values in a map. A number set for FONT_SIZE is kept as a
 * Distance in points, as the renderers read it.
 */
public class RenditionImpl extends Rendition
{
    private HashMap values = new HashMap();

    /** A new copy of the renderers' default rendition. */
    public static Rendition getDefaultRendition()
    {
        return AbstractTextRenderer.getDefaultRendition();
    }

    public Object getValue(Property property)
    {
        return values.get(property);
    }

    /** Sets a value; null removes it. */
    public void setValue(Property property, Object value)
    {
        if (value == null)
            values.remove(property);
        else
            values.put(property, property == FONT_SIZE ? toDistance(value) : value);
    }

    public boolean isNull()
    {
        return values.isEmpty();
    }

    public Rendition getCopy()
    {
        RenditionImpl r = new RenditionImpl();
        r.values.putAll(values);
        return r;
    }

    /** Equal to any rendition holding the same values. */
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof Rendition)) return false;
        Rendition r = (Rendition) o;
        Property[] props = Property.getAll();
        for (int i = 0; i < props.length; i++)
            if (!valueEquals(values.get(props[i]), r.getValue(props[i]))) return false;
        return true;
    }

    public int hashCode()
    {
        int h = 0;
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            h += e.getKey().hashCode() ^ valueHash(e.getValue());
        }
        return h;
    }

    public String toString()
    {
        return "RenditionImpl" + values;
    }
}
