package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent an area consisting of a outer ring and zero or more holes in the outer ring (PolygonRings)
 *
 */
public class PolygonShape
{

  private PolygonRing outerRing;
  private List innerRings;

  // Bounds in mapping coordinates
  private DoubleRect bounds;

  /**
   * Constructor
   * @param outerRing (mapping coordinates)
   */
  public PolygonShape(PolygonRing outerRing)
  {
    this.outerRing = outerRing;
    this.innerRings = new ArrayList();
    bounds = null;

  }

  /**
   * Adds an inner ring (hole).
   * @param polygonRing the inner ring to add
   */
  public void add(PolygonRing polygonRing)
  {
    innerRings.add(polygonRing);
  }

  /**
   * The outer ring of the shape.
   * @return PolygonRing
   */
  public PolygonRing getOuterRing()
  {
    return outerRing;
  }

  /**
   * Bounds of the outer ring, cached after the first call.
   * @return DoubleRect
   * @throws Exception
   */
  public DoubleRect getBounds() throws Exception
  {
    if (bounds == null)
    {
      bounds = outerRing.getBounds();
    }
    return bounds;
  }

  public CoordSys getCoordSys()
  {
    return outerRing.getCoordsys();
  }
  
  public List getInnerRings()
  {
    return innerRings;
  }

}
