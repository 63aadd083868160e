package com.zalberio.graphics;

import com.zalberio.util.Verify;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractGradient implements Gradient, Serializable {

    private List              m_colorStops;
    private SpreadMethod      m_spreadMethod;
    private ColorStop[]       m_sortedColorStops;


    /**
     * Initializes an instance with the specified attributes.
     *
     * @param colorStops The ordered collection of ColorStop objects defining the color gradient; this list
     * must contain at least two entries.
     * @param spreadMethod The enumerated spread-method value.
     * @throws IllegalArgumentException If the list contains fewer than two
     * ColorStop objects.
     */
    public AbstractGradient(final List             colorStops,
                            final SpreadMethod     spreadMethod)
    {
        Verify.notNull(colorStops, "colorStops");
        Verify.notNull(spreadMethod, "spreadMethod");

        if (colorStops.size() < 2)
        {
            throw new IllegalArgumentException("Their must be at least two color stops: " +
                                               colorStops.size());
        }
        // The list is kept as given and is what getColorStops, equals and hashCode use. The sorted
        // array below is a snapshot, so later changes to the list do not reach it.
        m_colorStops = colorStops;
        m_spreadMethod = spreadMethod;

        // We sort the ColorStops in ascending offset order
        m_sortedColorStops = new ColorStop[colorStops.size()];
        // Every element must be a ColorStop, or toArray fails with an ArrayStoreException before
        // any sorting happens.
        colorStops.toArray(m_sortedColorStops);
        // Arrays.sort on objects is stable, so stops with equal offsets keep their relative list
        // order.
        Arrays.sort(m_sortedColorStops, new Comparator()
                    {
                        public int compare(Object o1, Object o2)
                        {
                              double offset1 = ((ColorStop) o1).getOffset();
                              double offset2 = ((ColorStop) o2).getOffset();
                              return (offset1 < offset2?-1:
                                       offset1 > offset2?1:0);
                        }
                    });
    }


    /**
     * Returns the ordered collection of ColorStops defining the gradient.
     *
     * @return The ordered collection of ColorStops.
     */
    public List getColorStops()
    {
        return (m_colorStops);
    }


    /**
     * Returns spread method enumeration value.
     *
     * @return The spread method enumeration value.
     */
    public SpreadMethod getSpreadMethod()
    {
        return (m_spreadMethod);
    }


    /**
     * Performs an equality test between this instance and another object.
     *
     * @param obj The object against which equality is to be tested.
     * @return True if and only if the other object is an instance of
     * AbstractGradient and its state is equal to that of this instance.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AbstractGradient))
        {
            return false;
        }
        AbstractGradient gradient = (AbstractGradient) obj;

        // Compares the list in its given order, so the same stops listed in a different order are
        // unequal. Any AbstractGradient subclass can equal another with the same state.
        return (gradient.m_spreadMethod == m_spreadMethod &&
                gradient.m_colorStops.equals(m_colorStops));
    }


    /**
     * Returns the hash code value for this instance.
     *
     * @return The hash code value for this instance.
     */
    public int hashCode()
    {
        // Uses only the two fields that equals compares, so equal gradients get equal hash codes.
        int result = 17;

        result = 37 * result + m_spreadMethod.hashCode();
        result = 37 * result + m_colorStops.hashCode();

        return (result);
    }


    /**
     * Returns a string description of this instance.
     *
     * @return A string description of this instance.
     */
    public String toString()
    {
        return ("[AbstractGradient: " +
                    "spreadMethod=" + m_spreadMethod + "]");
    }


    /**
     * Returns the ordered array of ColorStops defining the gradient.
     *
     * @return The ordered array of ColorStops.
     */
    public ColorStop[] getSortedColorStops()
    {
        // Returns the internal array, not a copy, so writes to it change the order later callers
        // see.
        return (m_sortedColorStops);
    }



}
