package com.zalberio.graphics.text;

import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.util.GeometryUtils;

import java.awt.Polygon;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class PlacedLabel
{
  public final LabelInfo m_info;
  private final MultiLineText multiLineText;
  private final PathLayout pathLayout;
  private final TextLayout labelLayout;
  /**
   * Not final because getBoundingRect may fill it in later.
   */
  private Rectangle2D boundingRect;
  private final Polygon boundingPoly;
  private final AffineTransform affineTransform;

  public PlacedLabel(
          LabelInfo info,
          TextLayout labelLayout,
          MultiLineText multiLineText,
          PathLayout pathLayout,
          Rectangle2D boundingRect,
          Polygon poly,
          AffineTransform affineTransform
  )
  {
    this.m_info = info;
    this.labelLayout = labelLayout;
    this.multiLineText = multiLineText;
    this.pathLayout = pathLayout;
    this.boundingRect = boundingRect;
    this.boundingPoly = poly;
    this.affineTransform = affineTransform;
  }

  public LabelPriority getLabelPriority()
  {
    return m_info.getPriority();
  }

  public String getLabelString()
  {
    return m_info.getLabelString();
  }

  public boolean isAllowOverlap()
  {
    return m_info.isOverlapAllowed();
  }

  public boolean isAllowDuplicates()
  {
    return m_info.isDuplicationAllowed();
  }

  public Rectangle2D getBoundingRect()
  {
    // A label built without a rectangle must have a pathLayout, or this throws
    // NullPointerException.
    if (boundingRect == null)
    {//lazily take the bounds from the path layout.
      boundingRect = pathLayout.getBounds();
    }
    return boundingRect;
  }

  public Polygon getBoundingPoly()
  {
    return boundingPoly;
  }

  public AffineTransform getAffineTransform()
  {
    return affineTransform;
  }

  public TextLayout getLabelLayout()
  {
    return labelLayout;
  }

  public PathLayout getPathLayout()
  {
    return pathLayout;
  }

  public boolean isPathLayout()
  {
    return pathLayout != null;
  }

  public boolean isMultiLineLayout()
  {
    return multiLineText != null;
  }

  public MultiLineText getMultiLineText()
  {
    return multiLineText;
  }

  public Rendition getRendition()
  {
    return m_info.getRendition();
  }

  /**
   * Test if this placed label intersects with another shape.
   * Use other rectangle if only the rectangles need to be tested,
   * otherwise use polygon if actual shapes need to be tested.
   * if Polygon null, then only rectangles are tested.
   *
   * @param other    the other shape
   * @param polygon  can be null, in which case only the bounds will be checked
   * @param pathText the path text must be null for Polygon testing.  If path text is given, the polygon will be ignored.
   * @return true if the two shapes intersect.
   */
  public boolean intersects(Rectangle2D other, PathLayout pathText, Polygon polygon)
  {
    // The cheap rectangle test runs first; glyph or polygon tests run only when the rectangles
    // overlap.
    boolean ret = false;
    boolean isPathText = (pathText != null);
    Rectangle2D otherRect = null;
    // When pathText is given, its bounds replace other and polygon is ignored.
    if (isPathText)
    {
      otherRect = pathText.getBounds();
    } else
    {
      otherRect = other;
    }
    ret = GeometryUtils.intersects(this.getBoundingRect(), otherRect);
    if (ret)
    {//do further testing if the rect bounds intersect.
      if (this.isPathLayout())
      {//label has path layout.
        if (isPathText)
        {//compare path layout with another path layout
          ret = pathLayout.glyphsIntersect(pathText);
        } else
        if (polygon != null)
        {//compare path layout with Polygon
          ret = pathLayout.glyphsIntersect(polygon);
        } else
        {//compare path layout with rectangle
          ret = pathLayout.glyphsIntersect(otherRect);
        }
      } else
      {//label has no path layout, i.e., is text or multiline
        if (isPathText)
        {//compare other path layout with label
          Polygon thisPoly = this.getBoundingPoly();
          if (thisPoly != null)
          {
            ret = pathText.glyphsIntersect(thisPoly);
          } else
          {
            ret = pathText.glyphsIntersect(this.getBoundingRect());
          }
        } else
        {//Compare nonpath-layout text with Polygon or Rectangle
          // If neither side has a polygon, the result of the rectangle test stands.
          Polygon thisPoly = this.getBoundingPoly();
          if (thisPoly != null && polygon != null)
          {
            ret = GeometryUtils.intersects(thisPoly, polygon);
          } else if (thisPoly != null)
          {
            ret = thisPoly.intersects(otherRect);
          } else if (polygon != null)
          {
            // Only the other side has a polygon, so it is tested against this label's rectangle.
            ret = polygon.intersects(this.getBoundingRect());
          }
        }
      }
    }
    return ret;
  }
}
