package com.zalberio.graphics.text;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.Renderer2;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.LabelInfoPool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class assists in laying out labels.  Call methods on this class
 * to queue up the text labels to be laid out, and then call this class
 * to do the layout and get back the locations to place the text labels.
 */
public final class LabelProcessor implements Runnable {
  public final static int POINT_X_OFFSET = 2;
  public final static int POINT_Y_OFFSET = 0;
  private final static int boxMargin = 5;
  private final static int haloMargin = 3;

  private final static int defaultMargin = 1;
  // note: must synchronize on pendingLabels while adding or removing from this list!
  private final LinkedList pendingLabels = new LinkedList();
  private final ArrayList placedLabels = new ArrayList (100);
  private final List displacedLabels = new ArrayList();
  /**
   * Scratch buffer reused on every call, as are transform and displacedLabels, so processLabel
   * must not run on two threads at once.
   */
  private final double[] corners = new double [8];

  private final Renderer2 graphicsProvider;
  private final double maxWidth;
  private final double maxHeight;
  private volatile boolean finished = false;
  private AffineTransform transform = new AffineTransform();
  private LabelInfoPool labelSink;

  /**
   * Create a new LabelProcessor.  Since processing is pretty intense
   * would usually start a thread to run the LabelProcessor, and then
   * call endProcessing when all labels have been queued.
   */
  public LabelProcessor(double maxWidth, double maxHeight,
                         Renderer2 graphicsProvider,
                         LabelInfoPool labelSink)
  {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.graphicsProvider = graphicsProvider;
    this.labelSink = labelSink;
  }

  public void dispose() {
    pendingLabels.clear();
    placedLabels.clear();
  }

  /**
   * Add a label to be processed to the queue.
   * @param anchor is the point (with angle) or path the label is placed at.
   * @param info contains the text of the label in info.getLabelString
   * and rendition information such as font family, style, size, point, cap
   * styles, outlin settings, etc.
   */
  public void addToLabelQueue(LabelAnchor anchor, LabelInfo info) throws Exception {
    // finished is volatile, so this sees endProcessing from any thread.
    if (finished) throw new Exception ("Adding labels after call to endProcessing!");
    QueuedLabel entry = new QueuedLabel (anchor, info);
    synchronized (pendingLabels) {
      pendingLabels.add (entry);
      pendingLabels.notify();
    }
  }

  /** process the labels that are in the queue.  Typically this method is run in
      a separate thread.  Keeps running until endProcessing has been called and
      the queue is empty.
  */
  public void run() {
    // for each label
    while (true) {
      synchronized (pendingLabels) {
        // Loop guards against spurious wakeups; an interrupt is ignored and the condition
        // rechecked.
        while (!finished && pendingLabels.isEmpty()) {
          try {pendingLabels.wait();} catch (InterruptedException e) {}
        }
        if (pendingLabels.isEmpty()) { return; }
      }
      while (true) {
        try {
          QueuedLabel entry;
          synchronized (pendingLabels) {
            if (pendingLabels.isEmpty()) { break; }
            entry = (QueuedLabel)pendingLabels.removeFirst();
          }
          processLabel (entry.getAnchor(), entry.getInfo());
        }
        catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  /**
   * With clearQueue, pending labels are discarded and run exits after the label in progress.
   */
  public void endProcessing (boolean clearQueue) {
    finished = true;
    synchronized (pendingLabels) {
      if (clearQueue) { pendingLabels.clear(); }
      pendingLabels.notify();
    }
  }

  /**
   * Process the given LabelInfo, which contains your label text
   * and rendition.
   * Will generate a PlacedLabel and add it to placedLabels.
   */
  public void processLabel (LabelAnchor anchor, LabelInfo info) {
    String labelString = info.getLabelString();
    Rendition rendition = info.getRendition();

    Map attributes = graphicsProvider.getFontAttributes (rendition);
    TextLayout textLayout = null;
    MultiLineText multiLineText = null;
    PathLayout pathLayout = null;
    Font font = FontCache.getFont (attributes);
    FontMetrics fontMetrics = graphicsProvider.getFontMetrics (font);
    FontRenderContext frc = graphicsProvider.getFontRenderContext();
    Integer hAlign = info.getHorizontalAlignment();
    Integer vAlign = info.getVerticalAlignment();
    Rectangle2D bounds = null;
    boolean accepted = true;

    boolean onPath = anchor.isPath();
    LabelPriority entryPriority = info.getPriority();
    Polygon labelQuad = null;
    // localTransform is the shared transform field, reset for each label; it is copied at the
    // accept step, so a stored PlacedLabel never sees it change when the next label is processed.
    AffineTransform localTransform = transform;
    if (onPath) {
      pathLayout = new PathLayout (labelString, anchor.getPath(), font, new FontRenderContext (null, true, true),
          fontMetrics, info.getOffset(), hAlign, vAlign);
      if (pathLayout.isEmpty()) {
        return;
      }
    }
    else {
      multiLineText = createMultiLineLayout (info, font, fontMetrics, frc);
      if (multiLineText == null) {
        bounds = measureText (labelString, font, graphicsProvider.getFontRenderContext());
      }
      else {
        bounds = multiLineText.getBounds();
      }
      double labelY;
      // textLayout is always null here, so the offset is computed as left-to-right.
      double labelX = computeHorizontalOffset (info, textLayout, bounds.getWidth());
      labelY = computeVerticalOffset (info, fontMetrics, multiLineText, bounds.getHeight());

      localTransform.setToIdentity();
      DoublePoint point = anchor.getPoint();
      double angle = anchor.getAngle();
      localTransform.translate (point.x, point.y);
      localTransform.rotate (angle);
      localTransform.translate (labelX, labelY);

      Object filterEffect = rendition.getValue (Rendition.FILTER_EFFECTS);
      // construct label bounding quad and see if intersect with existing, placed labels:
      int margin = defaultMargin;
      // Margins in pixels widen the collision box: 1 plain, 3 for halo, 5 for box.
      if (filterEffect == Rendition.FilterEffects.HALO) { margin = haloMargin; }
      else if (filterEffect == Rendition.FilterEffects.BOX) { margin = boxMargin; }

      double coordinates[] = corners;
      coordinates[0] = bounds.getMinX() - margin;
      coordinates[1] = bounds.getMinY() - margin;
      coordinates[2] = bounds.getMinX() - margin;
      coordinates[3] = bounds.getMaxY() + margin;
      coordinates[4] = bounds.getMaxX() + margin;
      coordinates[5] = bounds.getMaxY() + margin;
      coordinates[6] = bounds.getMaxX() + margin;
      coordinates[7] = bounds.getMinY() - margin;
      localTransform.transform (coordinates, 0, coordinates, 0, 4);

      // With no rotation the transformed corners stay axis-aligned, so a rectangle is exact;
      // otherwise the quad is kept, with coordinates truncated to int, and bounds become its
      // enclosing box.
      if (angle == 0) {
        bounds.setRect (coordinates[0], coordinates[1], 0, 0);
        bounds.add (coordinates[2], coordinates[3]);
        bounds.add (coordinates[4], coordinates[5]);
        bounds.add (coordinates[6], coordinates[7]);
      }
      else {
        labelQuad = new Polygon();
        labelQuad.addPoint ((int)coordinates[0], (int)coordinates[1]);
        labelQuad.addPoint ((int)coordinates[2], (int)coordinates[3]);
        labelQuad.addPoint ((int)coordinates[4], (int)coordinates[5]);
        labelQuad.addPoint ((int)coordinates[6], (int)coordinates[7]);
        bounds.setRect (labelQuad.getBounds2D());
      }

      // ensure label not out of bounds
      double x = bounds.getX();
      double y = bounds.getY();
      double w = bounds.getWidth();
      double h = bounds.getHeight();
      double origW = w;
      double origH = h;
      double left = Math.max (x, 0);
      double top = Math.max (y, 0);
      w = Math.min (x + w, maxWidth) - left;
      h = Math.min (y + h, maxHeight) - top;
      // A label entirely outside the canvas is dropped without being passed to labelSink.
      if ((w <= 0) || (h <= 0)) return;
      // Example: x = -10, width 50 gives left 0 and width 40, so the label is clipped; it is
      // dropped unless partial labels are allowed, and otherwise its intra-layer priority is
      // lowered by 5.
      if ((w < origW) || (h < origH)) {
        if (!info.isPartialAllowed()) return;
        entryPriority = new LabelPriority (entryPriority.getGroupPriority(), entryPriority.getIntraLayerPriority() - 5);
        info.setPriority (entryPriority);
      }
    }

    boolean checkDuplication = !info.isDuplicationAllowed();
    boolean checkOverlap = !info.isOverlapAllowed();

    // A duplicate (compared case-insensitively) or an overlapping label is displaced only by a
    // strictly higher priority; an equal or lower one rejects the new label and ends the scan.
    for (Iterator it = placedLabels.iterator(); it.hasNext();) {
      PlacedLabel existingLabel = (PlacedLabel) it.next();
      if (checkDuplication && labelString.equalsIgnoreCase (existingLabel.getLabelString())) {
        if (entryPriority.compareTo (existingLabel.getLabelPriority()) > 0) { displacedLabels.add (existingLabel); }
        else { accepted = false; break; }
      }
      else if (checkOverlap || !existingLabel.isAllowOverlap()) { // if overlap checking is off, just disregard labels with allow-overlap setting
        if (existingLabel.intersects (bounds, pathLayout, labelQuad)) {
          if (entryPriority.compareTo (existingLabel.getLabelPriority()) > 0) { displacedLabels.add (existingLabel); }
          else { accepted = false; break; }
        }
      }
    }
    if (accepted) {
      placedLabels.removeAll (displacedLabels);
    }

    if (accepted) {
      if (bounds != null) {
        localTransform = new AffineTransform (localTransform);
      }
      else {
        // Path labels have no bounds and keep no transform.
        localTransform = null;
      }
      placedLabels.add (new PlacedLabel (info, textLayout, multiLineText, pathLayout, bounds, labelQuad, localTransform));

    } else {
      // Rejected and displaced labels go to labelSink; nothing is lost silently except
      // out-of-canvas ones.
      labelSink.put (info);
    }
    if (accepted) {
      for (Iterator it = displacedLabels.iterator(); it.hasNext();) {
        PlacedLabel labelToDisplace = (PlacedLabel) it.next();
        labelSink.put (labelToDisplace.m_info);
      }
    }
    // Also drops labels collected before a rejection, since those stay placed.
    displacedLabels.clear();
  }

  private static Rectangle2D measureText (String labelString, Font font, FontRenderContext frc) {
    boolean roman = true;
    for (int i = 0; i < labelString.length() && roman; i++) {
      char c = labelString.charAt (i);
      if (c >= '\u0590' && c <= '\u206F') {roman = false; } // neither range of Arabic nor a punctuation
    }
    if (roman) {
      // g2d getAdvance for Roman text, but not Arabic or Hebrew
      try { return font.createGlyphVector (frc, labelString).getLogicalBounds(); }
      catch (Exception e) { throw new RuntimeException (e); }
    }
    else { // Arabic and Hebrew:
      // Bounds start at -ascent so y = 0 is the baseline, matching the glyph vector's logical
      // bounds.
      TextLayout textLayout = new TextLayout (labelString, font, frc);
      return new Rectangle2D.Float (0, -textLayout.getAscent(), textLayout.getAdvance(), textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading());
    }
  }

  private final static int MAX_LINE_LENGTH = 20;

  /** break up text into multiple lines based on MAX_LINE_LENGTH.
  * If the label has no space or is shorter than MAX_LINE_LENGTH then
  * return null <br><i><b>Note:</b></i><br>
  * This method is called to deal with <code>MultiLineTextMode(TM_COMPUTE)</code>.
  * @param theLabel string to break up
  * @return list of lines
  */
  private static List wrapText (String theLabel) {
    int labelLength = theLabel.length();
    List result = null;
    // Do nothing if string is short
    int space = theLabel.indexOf (' ');
    // A label of 19 characters, or one with no space, stays single-line.
    if (space == -1 || labelLength < MAX_LINE_LENGTH) { return result; }

    // find break before and after max line length and use closest.
    // Find break avoids words
    result = new LinkedList();

    // Build table of spaces
    int spaces[] = new int [5];
    int spaceNumber = 0;
    while (space != -1) {
      if (spaceNumber >= spaces.length) {
        int [] tempArray = new int [2 * spaces.length];
        System.arraycopy (spaces, 0, tempArray, 0, spaces.length);
        spaces  = tempArray;
      }
      spaces[spaceNumber++] = space;
      space = theLabel.indexOf (' ', space + 1);
    }

    // Target line length spreads the text evenly over (length / 20) + 1 lines; for 45 characters
    // that is 46 / 3 = 15.
    int destLineLength = (labelLength + 1) / ((labelLength / MAX_LINE_LENGTH) + 1);
    int destSpaceAfter = destLineLength;
    int leftStart = 0;
    int spaceCost = labelLength;
    for (int spaceIndex = 0; spaceIndex < spaceNumber; ++spaceIndex) {
      // Spaces before the target only record how far short of it they fall; the first space at or
      // past the target picks whichever of it and the previous space is closer.
      if (spaces[spaceIndex] < destSpaceAfter) { // look for preceeding space
        spaceCost = destSpaceAfter - spaces[spaceIndex];
      } else {
        // Current space is farther away so figure out where to break
        int wrapSpace;
        int afterPos = spaces[spaceIndex] - destSpaceAfter;
        // the preceding space cannot be used if a line was already broken there
        if (afterPos < spaceCost || spaces[spaceIndex - 1] < leftStart) {
          wrapSpace = spaces[spaceIndex];
        } else {
          wrapSpace = spaces[spaceIndex - 1];
        }
        result.add (theLabel.substring (leftStart, wrapSpace));

        leftStart = wrapSpace + 1;
        do {
          destSpaceAfter += destLineLength;
        } while (destSpaceAfter <= leftStart);
        spaceCost = destSpaceAfter - spaces[spaceIndex];
      }
    }
    // No space reached a target, so the text is split once at its last space.
    if (result.isEmpty()) {
      result.add (theLabel.substring (0, spaces[spaceNumber - 1]));
      leftStart = spaces[spaceNumber - 1] + 1;
    }
    result.add (theLabel.substring (leftStart));
    return result;
  }

  static private List splitLines (String aString, char delimiter) {
    List result = null;
    int left = 0;
    int right = aString.indexOf (delimiter);
    if (right != -1) {
      String thisString;
      result = new LinkedList();
      while (right != -1) {
        // Drops one space directly before a delimiter; only the last piece is trimmed and dropped
        // when empty.
        if ((right != 0) && (aString.charAt (right - 1) == ' ')) {
          result.add (aString.substring (left, right - 1));
        } else {
          result.add (aString.substring (left, right));
        }
        left = right + 1;
        right = aString.indexOf (delimiter, left);
      }
      thisString = aString.substring (left).trim();
      if (thisString.length() != 0) {
        result.add (thisString);
      }
      if (result.isEmpty()) {
        result = null;
      }
    }
    return result;
  }

  private static MultiLineText createMultiLineLayout (LabelInfo labelInfo, Font font, FontMetrics fontMetrics, FontRenderContext frc) {
    MultiLineText multiLineText = null;
    List textList = null;
    // process the just kept label
    Integer multiLineTextMode = labelInfo.getMultiLineTextMode();
    // Modes other than compute and on give null, so the label stays single-line.
    if (multiLineTextMode == LabelProperties.MULTILINE_TEXT_COMPUTE) { textList = wrapText (labelInfo.getLabelString()); }
    else if (multiLineTextMode == LabelProperties.MULTILINE_TEXT_ON) { textList = splitLines (labelInfo.getLabelString(),'\n'); }
    if (textList != null) { multiLineText = new MultiLineText (textList, font, fontMetrics, frc); }
    return multiLineText;
  }

  /**
  * Calculates the vertical offset for a text.
  * @param theLabel the label
  * @param fontMetrics the font metrics
  * @param multiLineText the broken into multiple lines
  * @return vertical offset
  */
  private static final double computeVerticalOffset (LabelInfo theLabel, FontMetrics fontMetrics, MultiLineText multiLineText, double textHeight) {
    double yLabelDeviation = theLabel.getOffset().y;
    Integer nVertAlign = theLabel.getVerticalAlignment();
    if (multiLineText == null) {
      // we have single line label
      if ((nVertAlign == LabelProperties.VERT_ALIGN_BASELINE) || (nVertAlign == LabelProperties.VERT_ALIGN_DEFAULT) || (nVertAlign == null)) {
        // baseline stays on the y location
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_BOTTOM) {
        // set the bottom of the label to be on the y
        yLabelDeviation += -fontMetrics.getDescent() + fontMetrics.getAscent() - textHeight;
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_TOP) {
        // set the top of the label to be on the y
        yLabelDeviation += fontMetrics.getAscent() - fontMetrics.getDescent();
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_CENTER) {
        // move the label down by 1/2 height
        yLabelDeviation += (textHeight - fontMetrics.getDescent()) / 2.0;
      }
      else {
        // In run this exception is printed and the label skipped.
        throw new RuntimeException ("Unknown vertical alignment: " + nVertAlign);
      }
    }
    else {
      // adjust for newlines
      if ((nVertAlign == LabelProperties.VERT_ALIGN_BASELINE) || (nVertAlign == LabelProperties.VERT_ALIGN_DEFAULT) || (nVertAlign == null)) {
        // move the text up so the last line's baseline is on the y
        int numLines = multiLineText.getNumLines(); // count of total num lines
        // Example ascent 10, height 36, 3 lines: -10 - 24 = -34.
        yLabelDeviation += -fontMetrics.getAscent() - textHeight * (numLines - 1) / numLines;
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_TOP) {
        // set the top of the label to be on the y
        yLabelDeviation += fontMetrics.getAscent() - fontMetrics.getDescent();
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_BOTTOM) {
        // set the bottom of the label to be on the y
        yLabelDeviation += -textHeight;
      }
      else if (nVertAlign == LabelProperties.VERT_ALIGN_CENTER) { // center of all text
        yLabelDeviation -= fontMetrics.getAscent();
      }
      else { throw new RuntimeException ("Unknown vertical alignment: " + nVertAlign); }
    }
    return yLabelDeviation;
  }

  /**
   * Calculate horizontal offset for text.
   * @param theLabel the label
   * @return horizontal offset
   */
  private static double computeHorizontalOffset (LabelInfo theLabel, TextLayout textLayout, double textWidth) {
    double xLabelDeviation = theLabel.getOffset().x;
    boolean bLeftToRight = textLayout != null ? textLayout.isLeftToRight() : true;

    Integer nHorizAlign = theLabel.getHorizontalAlignment();
    // x location is center of label
    if (nHorizAlign == LabelProperties.HORIZ_ALIGN_CENTER) {
      // Example width 40: center gives -20; right or any other alignment gives -40; left gives 0.
      xLabelDeviation += (bLeftToRight ? -1 : 1) * textWidth / 2.0;
    }
    else if (nHorizAlign == LabelProperties.HORIZ_ALIGN_LEFT) {
      if (!bLeftToRight) { xLabelDeviation -= textWidth; }
      // default for right-align is x location; text lies to left of x
    }
    else if (bLeftToRight) {
      xLabelDeviation -= textWidth;
    }
    return xLabelDeviation;
  }

  /**
   * Returns the live list, not a copy; read it only after run has returned.
   */
  public ArrayList getProcessedLabels() {
    return placedLabels;
  }

  private static final class QueuedLabel {
    private final LabelAnchor anchor;
    private final LabelInfo info;

    QueuedLabel (LabelAnchor anchor, LabelInfo info) {
      this.anchor = anchor;
      this.info = info;
    }
    DoublePoint getPoint() { return anchor.getPoint(); }
    double getAngle() { return anchor.getAngle(); }
    LabelInfo getInfo() { return info; }
    LabelAnchor getAnchor() { return anchor; }
  }
}
