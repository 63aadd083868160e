/*
 * Serializable type-safe enumeration of font weights: four keywords, nine numeric steps from 100
 * to 900, and inherit, fourteen constants in all. getValue returns the keyword text. Only the
 * ordinal is serialized, and readResolve turns it back into the shared constant, so identity
 * comparisons hold after a round trip.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class FontWeight implements Serializable {

    /**
     * Transient, so a deserialized copy carries a null name until readResolve replaces it.
     */
    private transient final String name;

    public static final FontWeight NORMAL = new FontWeight("normal"); 
    public static final FontWeight BOLD = new FontWeight("bold"); 
    public static final FontWeight BOLDER = new FontWeight("bolder");  
    public static final FontWeight LIGHTER = new FontWeight("lighter"); 
    public static final FontWeight W100 = new FontWeight("100"); 
    public static final FontWeight W200 = new FontWeight("200"); 
    public static final FontWeight W300 = new FontWeight("300"); 
    public static final FontWeight W400 = new FontWeight("400"); 
    public static final FontWeight W500 = new FontWeight("500"); 
    public static final FontWeight W600 = new FontWeight("600"); 
    public static final FontWeight W700 = new FontWeight("700"); 
    public static final FontWeight W800 = new FontWeight("800"); 
    public static final FontWeight W900 = new FontWeight("900"); 
    public static final FontWeight INHERIT = new FontWeight("inherit");
    
    private FontWeight(String name) {
        this.name = name;
    }
    public String getValue() {
        return this.name;
    }
  
    private static int ordinalCounter = 0;
    /**
     * Ordinals run from 0 for NORMAL to 13 for INHERIT, in declaration order. The counter's own
     * initializer runs afterwards and resets it to 0.
     */
    private final int ordinal =  ordinalCounter++;

      public String toString() {
        return new StringBuffer().append("[Svg.FontWeight: ")
          .append("m_value=").append(name).append("]").toString();
      }

      Object readResolve() throws ObjectStreamException
      {
            return values[ordinal]; 
      }
      
      /**
       * Each position must match the constant's ordinal; inserting a weight means adding it here
       * at the same place.
       */
      private final static FontWeight[] values = {NORMAL, BOLD,
                                                  BOLDER, LIGHTER,
                                                  W100, W200,
                                                  W300, W400,
                                                  W500, W600,
                                                  W700, W800,
                                                  W900, INHERIT
      };

}

//--end of class FontWeight--
