/*
 * Serializable type-safe enumeration with two constants for the unit system of pattern
 * coordinates. Each keeps a name for toString, and readResolve maps the serialized ordinal back to
 * one of the two shared instances.
 */
package com.zalberio.graphics.svg;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class PatternUnits implements Serializable {

      public static final PatternUnits OBJECT_BOUNDING_BOX = new PatternUnits("OBJECT_BOUNDING_BOX");
      public static final PatternUnits USER_SPACE_ON_USE = new PatternUnits("USER_SPACE_ON_USE");

      private final transient String name;

      private static int ordinalCounter = 0;
      /**
       * OBJECT_BOUNDING_BOX gets 0 and USER_SPACE_ON_USE gets 1.
       */
      private final int ordinal = ordinalCounter++;

      private PatternUnits(String name) {
        this.name = name;
      }


      public String toString() {
        return new StringBuffer().append("[PatternUnits: ")
          .append(name).append("]").toString();
      }

      Object readResolve() throws ObjectStreamException
      {
            return values[ordinal]; // Canonicalize
      }

      /**
       * Its order must match the ordinals assigned above.
       */
      private final static PatternUnits[] values = {OBJECT_BOUNDING_BOX,
                                                    USER_SPACE_ON_USE
                                                   };

}
