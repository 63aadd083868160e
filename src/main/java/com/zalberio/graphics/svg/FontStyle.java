/*
 * Serializable type-safe enumeration of four font styles, each holding a display name used only by
 * toString. A construction-order ordinal is the only state written to the stream, and readResolve
 * maps it back to the matching shared constant.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class FontStyle implements Serializable {

      public static final FontStyle NORMAL = new FontStyle("NORMAL");
      public static final FontStyle ITALIC = new FontStyle("ITALIC");
      public static final FontStyle OBLIQUE = new FontStyle("OBLIQUE");
      public static final FontStyle INHERIT = new FontStyle("INHERIT");
      
      private final transient String name;

      private static int ordinalCounter = 0;
      /**
       * The constants get ordinals 0 to 3 in declaration order.
       */
      private final int ordinal = ordinalCounter++; 
      
      private FontStyle(String name) {
        this.name = name;
      }

      public String toString() {
        return new StringBuffer().append("[Svg.FontStyle: ")
          .append("m_name=").append(name).append("]").toString();
      }

      Object readResolve() throws ObjectStreamException
      {
            return values[ordinal];
      }
      
      /**
       * The order must match declaration order, since readResolve indexes by ordinal.
       */
      private final static FontStyle[] values = {NORMAL, ITALIC,
                                                 OBLIQUE,INHERIT
                                                };
}
