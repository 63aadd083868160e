package com.zalberio.xmlprot.maplayers;

/**
 * Rendering mode of a map image: default, speed or quality. Instances are compared with ==.
 */
public final class Rendering
{
  public static final Rendering DEFAULT = new Rendering("default");
  public static final Rendering SPEED = new Rendering("SPEED");
  public static final Rendering QUALITY = new Rendering("QUALITY");

  private final String name;

  private Rendering(String name)
  {
    this.name = name;
  }

  /** The text of the Rendering element. */
  public String toString()
  {
    return name;
  }
}
