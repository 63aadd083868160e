/*
 * Classifies a paint object as a Color, Rendition or Gradient and returns one of three shared
 * constants, so callers can compare with ==. Each constant keeps its creation index, and
 * readResolve uses it to swap a deserialized copy for the matching shared constant.
 */
package com.zalberio.graphics;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class PaintType implements Serializable {
  public static final PaintType COLOR = new PaintType("COLOR");
  public static final PaintType RENDITION = new PaintType("RENDITION");
  public static final PaintType GRADIENT = new PaintType("GRADIENT");
  
  private final transient String label;
  /**
   * The constants take ordinals 0, 1 and 2 in declaration order, matching allValues; the later
   * reset of the counter to 0 runs after they are built.
   */
  private final int ordinal = ordinalCounter++;
  private static int ordinalCounter = 0;
  private static final PaintType[] allValues = {
    COLOR, RENDITION, GRADIENT};
  
  private PaintType(String label) {
    this.label = label;
  }
  
  public String toString() {
    return this.label;
  }
  
  public static final PaintType getPaintType(Object paint){
    if( paint instanceof Color)
      return COLOR;
    else if(paint instanceof Rendition)
      return RENDITION;
    else if(paint instanceof Gradient)
      return GRADIENT;
    else throw new IllegalArgumentException("Unknown type of paint: "+paint.getClass());
   }
  
  
  Object readResolve() throws ObjectStreamException {
    return allValues[this.ordinal];
  }
}
