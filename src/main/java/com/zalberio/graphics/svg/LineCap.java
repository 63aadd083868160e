/*
 * Serializable type-safe enumeration of four line-cap styles, each with a name shown by toString.
 * Only the construction-order ordinal is serialized, and readResolve swaps the copy for the
 * constant at that index, so each style exists once.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class LineCap implements Serializable {

      public static final LineCap BUTT = new LineCap("BUTT");
      public static final LineCap ROUND = new LineCap("ROUND");
      public static final LineCap SQUARE = new LineCap("SQUARE");
      public static final LineCap NONE = new LineCap("NONE");
      
      private final transient String name;

      private static int ordinalCounter = 0;
      /**
       * BUTT is 0 through NONE as 3, following declaration order.
       */
      private final int ordinal = ordinalCounter++;

      private LineCap(String name) {
        this.name = name;
      }


      public String toString() {
        return new StringBuffer().append("[LineCap: ")
          .append("m_name=").append(name).append("]").toString();
      }

      Object readResolve() throws ObjectStreamException
      {
            return values[ordinal]; // Canonicalize
      }
      
      /**
       * Must list the constants in declaration order for the ordinal lookup.
       */
      private final static LineCap[] values = {BUTT, ROUND,
                                               SQUARE, NONE
                                               };

}
