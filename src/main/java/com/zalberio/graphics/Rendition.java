/*
 * Holds drawing properties in a set keyed by shared Property objects, plus value types (symbol
 * shapes, markers, parallel lines) that each carry a nested Rendition. Every Property registers
 * itself in a static list when created. merge walks that list through the abstract getValue and
 * setValue, so a subclass only has to supply storage. The static equality helpers compare nested
 * renditions and arrays by content, and the nested value types build their equals and hashCode on
 * them. getDistance turns a stored plain number into a distance in points.
 */
package com.zalberio.graphics;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Shape;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of drawing properties (stroke, fill, text, symbol) keyed by Property.
 * Subclasses hold the values; merge and getDistance work through getValue and setValue.
 */
public abstract class Rendition implements Serializable
{
    /** Key of a rendition value. One shared instance per name, kept on deserialization. */
    public static final class Property implements Serializable
    {
        /**
         * Maps each name to the Property that registered it, so readResolve can hand back the
         * shared instance.
         */
        private static final Map byName = new HashMap();
        /**
         * Every Property in creation order; keys defined in subclasses, such as the raster ones,
         * join it once their class has been initialised.
         */
        private static final List all = new ArrayList();
        private final String name;

        /**
         * Package-private, so only classes in this package create keys; the map and the list are
         * both updated under the lock on all, which also guards byName.
         */
        Property(String name)
        {
            this.name = name;
            synchronized (all) {
                byName.put(name, this);
                all.add(this);
            }
        }

        public String toString()
        {
            return name;
        }

        /**
         * Returns an array snapshot, so callers iterate without holding the lock while other
         * classes register keys.
         */
        static Property[] getAll()
        {
            synchronized (all) {
                return (Property[]) all.toArray(new Property[all.size()]);
            }
        }

        /**
         * Deserialization builds a new Property, but equality and hashing are by identity, so the
         * registered instance of the same name is returned instead; if none is registered yet, the
         * read instance is kept.
         */
        Object readResolve() throws ObjectStreamException
        {
            synchronized (all) {
                Object p = byName.get(name);
                return p != null ? p : this;
            }
        }
    }

    public static enum LineJoin { BEVEL, MITER, ROUND }
    public static enum LineCap { BUTT, ROUND, SQUARE }
    public static enum FontStyle { NORMAL, ITALIC }
    public static enum SymbolMode { NONE, FONT, IMAGE, SHAPE, OVERLAY_IMAGE }
    public static enum FilterEffects { NONE, BOX, HALO, OUTLINE }
    public static enum ColorReplacmentMode { NONE, MAPXTREME }

    /** A shape drawn as the symbol, filled and stroked with its own rendition. */
    public static class SymbolShape implements Serializable
    {
        /**
         * Compared with == in equals, so two separately built shapes with the same geometry count
         * as different symbols.
         */
        private final Shape shape;
        private final Rendition rendition;

        public SymbolShape(Shape shape, Rendition rendition)
        {
            this.shape = shape;
            this.rendition = rendition;
        }

        public Shape getShape() { return shape; }

        public Rendition getRendition() { return rendition; }

        public boolean equals(Object o)
        {
            if (!(o instanceof SymbolShape)) return false;
            SymbolShape s = (SymbolShape) o;
            return shape == s.shape && valueEquals(rendition, s.rendition);
        }

        /**
         * Uses the identity hash so that it agrees with the == test on the shape in equals.
         */
        public int hashCode() { return System.identityHashCode(shape) ^ valueHash(rendition); }
    }

    /** A symbol repeated along a line, drawn with its rendition. */
    public static class Marker implements Serializable
    {
        private final Rendition rendition;

        public Marker(Rendition rendition) { this.rendition = rendition; }

        public Rendition getRendition() { return rendition; }

        public boolean equals(Object o)
        {
            return o instanceof Marker && valueEquals(rendition, ((Marker) o).rendition);
        }

        public int hashCode() { return valueHash(rendition); }
    }

    /** A line drawn parallel to the geometry at offset (points), with its rendition. */
    public static class ParallelLine implements Serializable
    {
        private final float offset;
        private final Rendition rendition;

        public ParallelLine(float offset, Rendition rendition)
        {
            this.offset = offset;
            this.rendition = rendition;
        }

        public float getOffset() { return offset; }

        public Rendition getRendition() { return rendition; }

        public boolean equals(Object o)
        {
            if (!(o instanceof ParallelLine)) return false;
            ParallelLine p = (ParallelLine) o;
            return offset == p.offset && valueEquals(rendition, p.rendition);
        }

        public int hashCode() { return Float.floatToIntBits(offset) ^ valueHash(rendition); }
    }

    /**
     * One unit drawn and zero units of gap, which gives a solid line.
     */
    public static final float[] DASHARRAY_NONE = {1, 0};
    /**
     * Shared empty arrays meaning no markers or no parallel lines.
     */
    public static final Marker[] MARKERARRAY_NONE = new Marker[0];
    public static final ParallelLine[] PARALLELARRAY_NONE = new ParallelLine[0];

    /**
     * Base keys; they register in this order, which is the order merge and RenditionImpl.equals
     * visit them in.
     */
    public static final Property STROKE = new Property("STROKE");
    public static final Property STROKE_OPACITY = new Property("STROKE_OPACITY");
    public static final Property STROKE_WIDTH = new Property("STROKE_WIDTH");
    public static final Property STROKE_LINEJOIN = new Property("STROKE_LINEJOIN");
    public static final Property STROKE_LINECAP = new Property("STROKE_LINECAP");
    public static final Property STROKE_MITERLIMIT = new Property("STROKE_MITERLIMIT");
    public static final Property STROKE_DASHOFFSET = new Property("STROKE_DASHOFFSET");
    public static final Property STROKE_DASHARRAY = new Property("STROKE_DASHARRAY");
    public static final Property STROKE_MARKERARRAY = new Property("STROKE_MARKERARRAY");
    public static final Property STROKE_PARALLELARRAY = new Property("STROKE_PARALLELARRAY");
    public static final Property FILL = new Property("FILL");
    public static final Property FILL_OPACITY = new Property("FILL_OPACITY");
    public static final Property FONT_FAMILY = new Property("FONT_FAMILY");
    public static final Property FONT_SIZE = new Property("FONT_SIZE");
    public static final Property FONT_WEIGHT = new Property("FONT_WEIGHT");
    public static final Property FONT_STYLE = new Property("FONT_STYLE");
    public static final Property TEXT_DECORATIONS = new Property("TEXT_DECORATIONS");
    public static final Property SYMBOL_MODE = new Property("SYMBOL_MODE");
    public static final Property SYMBOL_STRING = new Property("SYMBOL_STRING");
    public static final Property SYMBOL_URL = new Property("SYMBOL_URL");
    public static final Property SYMBOL_SHAPE = new Property("SYMBOL_SHAPE");
    public static final Property SYMBOL_SIZE = new Property("SYMBOL_SIZE");
    public static final Property SYMBOL_TRANSFORM = new Property("SYMBOL_TRANSFORM");
    public static final Property SYMBOL_FOREGROUND = new Property("SYMBOL_FOREGROUND");
    public static final Property SYMBOL_FOREGROUND_OPACITY = new Property("SYMBOL_FOREGROUND_OPACITY");
    public static final Property SYMBOL_BACKGROUND = new Property("SYMBOL_BACKGROUND");
    public static final Property SYMBOL_BACKGROUND_OPACITY = new Property("SYMBOL_BACKGROUND_OPACITY");
    public static final Property FILTER_EFFECTS = new Property("FILTER_EFFECTS");
    public static final Property COLOR_REPLACEMENT_MODE = new Property("COLOR_REPLACEMENT_MODE");

    /**
     * Returns null for an unset property; merge treats null as absent.
     */
    public abstract Object getValue(Property property);

    /**
     * What null means is left to the subclass; RenditionImpl removes the entry.
     */
    public abstract void setValue(Property property, Object value);

    /** True when no value is set. */
    public abstract boolean isNull();

    /**
     * RasterRendition and RenditionImpl both build a new instance and copy the values into it.
     */
    public abstract Rendition getCopy();

    /** Copies the values of r over this rendition's values. */
    public void merge(Rendition r)
    {
        merge(r, true);
    }

    /**
     * Copies the values of r into this rendition; values already set here are replaced only
     * when overwrite is true. A null r does nothing.
     */
    public void merge(Rendition r, boolean overwrite)
    {
        if (r == null) return;
        // The snapshot holds every registered key, so values under keys that r's class defines are
        // copied as well.
        Property[] props = Property.getAll();
        for (int i = 0; i < props.length; i++) {
            Object v = r.getValue(props[i]);
            // Null values in r are skipped, so a merge never clears a value here; with overwrite
            // false, if this has STROKE red and r has STROKE blue and FILL green, the result keeps
            // red and gains green.
            if (v != null && (overwrite || getValue(props[i]) == null))
                setValue(props[i], v);
        }
    }

    /** The value as a Distance; a plain number is taken as points. */
    public Distance getDistance(Property property)
    {
        return toDistance(getValue(property));
    }

    static Distance toDistance(Object v)
    {
        // For example, an Integer 12 becomes 12 points; null passes through as null, and any other
        // value must already be a Distance or the cast throws ClassCastException.
        if (v instanceof Number)
            return new Distance(((Number) v).doubleValue(), LinearUnit.point);
        return (Distance) v;
    }

    /** Value equality that compares arrays by content. */
    static boolean valueEquals(Object a, Object b)
    {
        // Wrapping each side in a one-element array lets deepEquals handle nulls, compare arrays
        // such as float[] dash patterns or Marker[] by content, and use equals for plain objects.
        return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
    }

    static int valueHash(Object v)
    {
        // Uses the same wrapping so that values equal under valueEquals get equal hashes, null
        // included.
        return Arrays.deepHashCode(new Object[] {v});
    }
}
