/*
 * Lays a string along the first subpath of a shape. The path is flattened to a polyline with
 * cumulative lengths, a start distance is chosen from the alignment and offset, and each glyph is
 * rotated to the segment that holds its centre. The constructor does all the work: it fills the
 * per-character transforms and angles, the glyph outlines, the character boxes and the underline
 * pieces. The other methods only read those results, and the intersection tests compare character
 * boxes rather than outlines.
 */
package com.zalberio.graphics.text;

import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Text laid along a path: each character is placed on the path, turned to the path's direction
 * at its middle. A path running right to left is followed backwards so that text reads upright.
 * The layout is empty when the text does not fit on the path.
 */
public class PathLayout
{
  private final String text;
  /**
   * Indexed by character position in text; filled with nulls first, so characters with no placed
   * glyph stay null.
   */
  private final List transforms = new ArrayList();
  private final List angles = new ArrayList();
  /** the glyph outlines on the path */
  private final Path2D.Double glyphs = new Path2D.Double(Path2D.WIND_NON_ZERO);
  /** one box (ascent to descent, advance wide) per placed character */
  private final List boxes = new ArrayList();
  private final Path2D.Double underline = new Path2D.Double(Path2D.WIND_NON_ZERO);
  private final List underlineBoxes = new ArrayList();
  /**
   * Start at -1 and -2, so an empty layout reports a last index below its first.
   */
  private int first = -1;
  private int last = -2;

  public PathLayout(String text, Shape path, Font font, FontRenderContext frc, FontMetrics fontMetrics,
                    DoublePoint offset, Integer hAlign, Integer vAlign)
  {
    this.text = text;
    // Points as x,y pairs; n below counts points, not coordinates.
    double[] pts = flatten(path);
    int n = pts.length / 2;
    // A single point gives no direction and an empty string has nothing to place, so the layout
    // stays empty.
    if (n < 2 || text.length() == 0) return;
    // cum[i] is the path length from the first point to point i; for example, points (0,0), (3,4),
    // (3,10) give 0, 5, 11.
    double[] cum = new double[n];
    for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + Point2D.distance(pts[2 * i - 2], pts[2 * i - 1], pts[2 * i], pts[2 * i + 1]);
    double pathLength = cum[n - 1];

    GlyphVector gv = font.createGlyphVector(frc, text);
    int ng = gv.getNumGlyphs();
    // The position after the last glyph is the advance of the whole text.
    double advance = gv.getGlyphPosition(ng).getX();
    // Text longer than the path is not shortened; the layout stays empty.
    if (advance > pathLength) return;

    double dx = offset == null ? 0 : offset.x;
    double dy = offset == null ? 0 : offset.y;
    double start = start(pathLength, advance, dx, hAlign);
    // Only the x positions at the text's start and end decide the direction. When the path runs
    // leftwards, the points are swapped end for end in place and the cumulative lengths rebuilt,
    // so the glyphs run left to right and upright.
    if (xAt(pts, cum, start + advance) < xAt(pts, cum, start)) { // text would run right to left: reverse
      for (int i = 0; i < n / 2; i++) {
        double x = pts[2 * i], y = pts[2 * i + 1];
        pts[2 * i] = pts[2 * (n - 1 - i)]; pts[2 * i + 1] = pts[2 * (n - 1 - i) + 1];
        pts[2 * (n - 1 - i)] = x; pts[2 * (n - 1 - i) + 1] = y;
      }
      for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + Point2D.distance(pts[2 * i - 2], pts[2 * i - 1], pts[2 * i], pts[2 * i + 1]);
      start = start(pathLength, advance, dx, hAlign);
    }

    LineMetrics lm = font.getLineMetrics(text, frc);
    double ascent = lm.getAscent(), descent = lm.getDescent();
    // dy moves the baseline across the path, with positive meaning down in the rotated frame;
    // CENTER shifts by half of ascent minus descent (ascent 10 and descent 4 give 3), TOP hangs
    // the text below the path, and BOTTOM lifts the descenders onto it.
    if (vAlign == LabelProperties.VERT_ALIGN_CENTER) dy += (ascent - descent) / 2;
    else if (vAlign == LabelProperties.VERT_ALIGN_TOP) dy += ascent;
    else if (vAlign == LabelProperties.VERT_ALIGN_BOTTOM) dy -= descent;
    // The underline is at least one unit thick so that it still shows at small sizes.
    double ulTop = lm.getUnderlineOffset(), ulHeight = Math.max(1, lm.getUnderlineThickness());

    for (int i = 0; i < text.length(); i++) { transforms.add(null); angles.add(null); }
    for (int g = 0; g < ng; g++) {
      // Glyphs map back to their character, so text whose glyph and character counts differ still
      // indexes correctly; glyphs pointing outside the text are skipped.
      int ci = gv.getGlyphCharIndex(g);
      if (ci < 0 || ci >= text.length()) continue;
      Point2D pos = gv.getGlyphPosition(g);
      double adv = gv.getGlyphPosition(g + 1).getX() - pos.getX();
      // mid is the glyph centre's distance along the path; for example, with start 20, a glyph at
      // x 6 with advance 4 has mid 28.
      double mid = start + pos.getX() + adv / 2;
      int seg = segment(cum, mid);
      double len = cum[seg + 1] - cum[seg];
      // f is the fraction of the way along the segment; a zero-length segment uses its start
      // point.
      double f = len == 0 ? 0 : (mid - cum[seg]) / len;
      double x0 = pts[2 * seg], y0 = pts[2 * seg + 1], x1 = pts[2 * seg + 2], y1 = pts[2 * seg + 3];
      double a = Math.atan2(y1 - y0, x1 - x0);
      double cos = Math.cos(a), sin = Math.sin(a);
      // ox,oy is the glyph's left baseline point: half an advance back along the segment direction
      // from the centre point, then dy across it.
      double ox = x0 + f * (x1 - x0) - adv / 2 * cos - dy * sin;
      double oy = y0 + f * (y1 - y0) - adv / 2 * sin + dy * cos;
      AffineTransform at = new AffineTransform();
      at.translate(ox, oy);
      at.rotate(a);
      // When a character has several glyphs, its transform and angle come from the last of them,
      // while every glyph adds its own outline and box.
      transforms.set(ci, at);
      angles.set(ci, Double.valueOf(a));
      if (first < 0) first = ci;
      last = ci;
      AffineTransform gt = new AffineTransform(at);
      // Outlines come at their position inside the vector, so that offset is removed before moving
      // them to the computed origin.
      gt.translate(-pos.getX(), -pos.getY());
      glyphs.append(gt.createTransformedShape(gv.getGlyphOutline(g)), false);
      boxes.add(at.createTransformedShape(new Rectangle2D.Double(0, -ascent, adv, ascent + descent)));
      Shape ul = at.createTransformedShape(new Rectangle2D.Double(0, ulTop, adv, ulHeight));
      underline.append(ul, false);
      // The underline box reaches down to the lower of the descent and the underline's bottom
      // edge.
      underlineBoxes.add(at.createTransformedShape(new Rectangle2D.Double(0, -ascent, adv, ascent + Math.max(descent, ulTop + ulHeight))));
    }
  }

  /**
   * LEFT starts at dx, RIGHT ends the text dx past the path's end, and anything else centres it;
   * the result is clamped to 0..pathLength-advance, e.g. length 100, advance 30, centred, dx 0
   * gives 35.
   */
  private static double start(double pathLength, double advance, double dx, Integer hAlign)
  {
    double start;
    if (hAlign == LabelProperties.HORIZ_ALIGN_LEFT) start = dx;
    else if (hAlign == LabelProperties.HORIZ_ALIGN_RIGHT) start = pathLength - advance + dx;
    else start = (pathLength - advance) / 2 + dx;
    return Math.max(0, Math.min(start, pathLength - advance));
  }

  /** the segment holding the given distance along the path */
  private static int segment(double[] cum, double s)
  {
    // A linear scan that stops at the last segment, so distances past the end still map to it.
    int seg = 0;
    while (seg < cum.length - 2 && cum[seg + 1] < s) seg++;
    return seg;
  }

  private static double xAt(double[] pts, double[] cum, double s)
  {
    int seg = segment(cum, s);
    double len = cum[seg + 1] - cum[seg];
    // Interpolates x linearly within the segment that holds s.
    return pts[2 * seg] + (len == 0 ? 0 : (s - cum[seg]) / len) * (pts[2 * seg + 2] - pts[2 * seg]);
  }

  private static double[] flatten(Shape path)
  {
    double[] pts = new double[64];
    int n = 0;
    double[] c = new double[6];
    // Flatness 0.5 turns curves into line segments, so each segment's end point is in c[0],c[1].
    for (PathIterator it = path.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
      int type = it.currentSegment(c);
      // Reading stops at a close, so the closing line back to the first point is not added.
      if (type == PathIterator.SEG_CLOSE) break;
      if (type == PathIterator.SEG_MOVETO && n > 0) break; // the first subpath only
      if (n + 2 > pts.length) {
        double[] b = new double[2 * pts.length];
        System.arraycopy(pts, 0, b, 0, n);
        pts = b;
      }
      pts[n++] = c[0];
      pts[n++] = c[1];
    }
    double[] r = new double[n];
    System.arraycopy(pts, 0, r, 0, n);
    return r;
  }

  /** true when nothing could be placed on the path */
  public boolean isEmpty()
  {
    return boxes.isEmpty();
  }

  public Rectangle2D getBounds()
  {
    Rectangle2D r = null;
    for (int i = 0; i < boxes.size(); i++) {
      Rectangle2D b = ((Shape) boxes.get(i)).getBounds2D();
      if (r == null) r = b;
      else r.add(b);
    }
    // An empty layout gives an empty rectangle at the origin rather than null.
    return r == null ? new Rectangle2D.Double() : r;
  }

  /** the glyph outlines placed along the path */
  public Shape getPath()
  {
    return glyphs;
  }

  public Shape getUnderlineShape()
  {
    return underline;
  }

  /** the union of the character boxes, reaching down to the underline when asked */
  public Shape getBoundingBoxShape(boolean withUnderline)
  {
    List src = withUnderline ? underlineBoxes : boxes;
    Area a = new Area();
    // The Area union merges overlapping boxes into a single outline.
    for (int i = 0; i < src.size(); i++) a.add(new Area((Shape) src.get(i)));
    return a;
  }

  public boolean glyphsIntersect(PathLayout other)
  {
    // The bounds test rejects layouts that are far apart before any Area work is done.
    if (!getBounds().intersects(other.getBounds())) return false;
    for (int i = 0; i < other.boxes.size(); i++) {
      if (glyphsIntersect((Shape) other.boxes.get(i))) return true;
    }
    return false;
  }

  public boolean glyphsIntersect(Polygon polygon)
  {
    return glyphsIntersect((Shape) polygon);
  }

  public boolean glyphsIntersect(Rectangle2D rect)
  {
    for (int i = 0; i < boxes.size(); i++) {
      if (((Shape) boxes.get(i)).intersects(rect)) return true;
    }
    return false;
  }

  private boolean glyphsIntersect(Shape s)
  {
    Rectangle2D sb = s.getBounds2D();
    for (int i = 0; i < boxes.size(); i++) {
      Shape b = (Shape) boxes.get(i);
      // Area intersection is costly, so boxes whose bounds miss the shape's bounds are skipped.
      if (!b.getBounds2D().intersects(sb)) continue;
      Area a = new Area(b);
      a.intersect(new Area(s));
      if (!a.isEmpty()) return true;
    }
    return false;
  }

  public int getFirstCharIndexOnPath()
  {
    return first;
  }

  public int getLastCharIndexOnPath()
  {
    return last;
  }

  public char getChar(int index)
  {
    return text.charAt(index);
  }

  /** per character of the text, the transform from glyph space to the path (null if not placed) */
  public List getRotationTransforms()
  {
    // The list itself is returned, not a copy.
    return transforms;
  }

  /** per character of the text, the angle in radians as a Double (null if not placed) */
  public List getRotationAngles()
  {
    return angles;
  }
}
