package com.zalberio.mapj;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Defines methods of mapping data values to symbol size, such as square root,
 * logarhythmic, constant, or some other algorithm. 
 */

public final class GraduationMethod 
    implements Serializable 
{
    // Types of graduaton methods to use
    private static final String TYPE_SQUARE_ROOT  = "sqrt";
    /**
     * These strings are what toString returns and what getGraduationMethod accepts.
     */
    private static final String TYPE_CONSTANT = "const";
    private static final String TYPE_LOG = "log";

    /**
     * Use a square root graduation method to graduate the size based on the
     * value.
     */
    public static final GraduationMethod SQUARE_ROOT = new GraduationMethod(TYPE_SQUARE_ROOT);

    /**
     * Use a constant graduation method to graduate the size based on the
     * value.  This effectively means that the value does not affect the size.
     */
    public static final GraduationMethod CONSTANT = new GraduationMethod(TYPE_CONSTANT);         

    /**
     * Uses a logarithmic scale to graduate the size based on the value. 
     */
    public static final GraduationMethod LOG = new GraduationMethod(TYPE_LOG);  

    /**
     * This field is serialized; readResolve looks the instance up by it.
     */
    private final String m_type;
    
    private GraduationMethod(String type)
    {
        m_type = type;
    }
                                          

    /**
     * Returns the string representing this graduation method.
     *
     * @return a String representing the graduation method.
     */ 
    public String toString()
    {
        return m_type;
    }
    
    /**
     * Matching is exact and case-sensitive. A null type throws NullPointerException, and any other
     * string throws IllegalArgumentException.
     */
    public static final GraduationMethod getGraduationMethod(String type)
    {
        if(type.equals(TYPE_SQUARE_ROOT))
            return SQUARE_ROOT;
        else if(type.equals(TYPE_CONSTANT))
            return CONSTANT;
        else if(type.equals(TYPE_LOG))
            return LOG;
        else 
            throw new IllegalArgumentException("Invalid type constant: " + type);
    }

    /**
     * Changes the value passed in depending on the current graduation method.
     *
     * @param value - double representing the value to graduate.
     * @return double representing the graduated value.
     */ 
    protected double graduateValue(double value)
    {

        // The sign is taken separately so sqrt and log act on the magnitude only. For example, -9
        // gives -3 under square root. Zero counts as positive, and log of 0 yields negative
        // infinity.
        int signum = (value < 0)?-1:1;
        if(m_type.equals(TYPE_SQUARE_ROOT))
            return signum * Math.sqrt(Math.abs(value));
        else if(m_type.equals(TYPE_CONSTANT))
            return signum;
        else  // log
            return signum * Math.log(Math.abs(value));
    }
    public int hashCode()
    {
        return m_type.hashCode();
    }
    
    /**
     * Deserialization returns the shared constant for the stored type, so each method has only one
     * instance and identity comparison keeps working. An unknown stored type throws
     * IllegalArgumentException.
     */
    Object readResolve() throws ObjectStreamException
    {
        return getGraduationMethod(m_type);
    }
}
