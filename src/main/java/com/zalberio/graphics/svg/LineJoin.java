/*
 * Serializable type-safe enumeration of five line-join styles, each holding a name used in
 * toString. A construction-order ordinal is the only state written out; readResolve uses it to
 * return the shared constant, so a deserialized value compares equal with ==.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class LineJoin implements Serializable {

      public static final LineJoin MITER = new LineJoin("MITER");
      public static final LineJoin ROUND = new LineJoin("ROUND");
      public static final LineJoin BEVEL = new LineJoin("BEVEL");
      public static final LineJoin INHERIT = new LineJoin("INHERIT");
      public static final LineJoin NONE = new LineJoin("NONE");
      
      private final transient String name;

      private static int ordinalCounter = 0;
      /**
       * The ordinals are 0 for MITER through 4 for NONE; a constant added later must also be
       * appended to values in the same position.
       */
      private final int ordinal = ordinalCounter++;

      private LineJoin(String name) {
        this.name = name;
      }

      public String toString() {
        return new StringBuffer().append("[Svg.LineJoin: ")
          .append("m_name=").append(name).append("]").toString();
      }

      Object readResolve() throws ObjectStreamException
      {
            return values[ordinal]; // Canonicalize
      }
      
      /**
       * The index here must equal each constant's ordinal.
       */
      private final static LineJoin[] values = {MITER, ROUND,
                                                BEVEL, INHERIT,
                                                NONE
                                               };
}
