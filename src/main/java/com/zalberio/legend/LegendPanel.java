package com.zalberio.legend;

import com.zalberio.beans.util.LegendTextArea;
import com.zalberio.beans.util.RenditionSymbolPanel;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.TextureRenderer;
import com.zalberio.util.Verify;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Container class to show a rendition next to a String description.  This class
 * maintains the rendition symbol panel and text area in an appropriate GridBagLayout.
 *
 * Use {@link #addRow} to add rows of info to the legend.
 */
public class LegendPanel extends JPanel
 {
// Number of components in a row: symbol, strut and text.
  private static final int COMPONENTS_PER_ROW = 3;
  /**
   * GridBagLayout copies the constraints on each add, so this one object is reused for every
   * component; each add sets gridwidth, insets and anchor again first.
   */
  private GridBagConstraints constraints = new GridBagConstraints();
  private static final Insets symbolInsets = new Insets(2,5,2,0);
  private static final Insets textInsets = new Insets(2,0,2,5);
  private static final int STRUT_WIDTH = 10;
  private static final int ROW_GAP = 10;

// Anchor of the text area.
  private static final int TEXT_ANCHOR = GridBagConstraints.WEST;
  /**
   * Passed to every RenditionSymbolPanel made by addRow; stays 0 until a constructor or
   * setGeometry sets it.
   */
  private int geometry = 0;
  /**
   * When true, addRow appends each row after all others; when false, it inserts the row at
   * component 0, so the newest row shows first.
   */
  private boolean sequential;
  private Font textFont = new Font("SansSerif", Font.PLAIN, 9);
  /**
   * Row r always owns components 3r (symbol), 3r+1 (strut) and 3r+2 (text), and all index math in
   * this class relies on that.
   */
  private int rowCount = 0;

  // The next three variables say where the next point/line/region column is.
  // pointComponents is the length of the point symbols, lineComponents the
  // length of the line symbols, polygonComponents the length of the
  // region symbols.
  private int pointComponents = 0;
  private int lineComponents = 0;
  private int polygonComponents = 0;


  /**
   *  An empty LegendPanel for specifying a single geometry.
   */
  protected LegendPanel(int geometry)
   {
    // Delegates first so the layout is installed and sequential is true before the geometry is
    // stored.
    this();
    this.geometry = geometry;
   }


  /**
   *  An empty LegendPanel for specifying multiple geometries
   */
  protected LegendPanel()
   {
    super(new GridBagLayout());
    this.sequential = true;
   }


  /**
   *  Return the geometry constant of this panel.  This implementation
   *  always returns 0.
   */
  protected int getGeometry()
   {
    return 0;
   }


  /**
   *  Set the POINT_MEMBERS, LINE_MEMBERS, etc. constant for which
   *  geometries will be rendered.  POINT_MEMBERS, LINE_MEMBERS, and
   *  ANY_MEMBERS are ORed together to form other values than those of
   *  the single constants.  If this is set then calls to addRow
   *  that specifiy a different geometry will override this.
   *
   *  @param geometry the geometry to be used for the appearance 
   *  of the row in the table.
   */
  protected void setGeometry(int geometry)
   {
    this.geometry = geometry;
   }


  /**
   *  Is this panel configured to show pictures and descriptions for
   *  multiple geometries?
   */
  protected boolean isSequential()
   {
    return this.sequential;
   }


  /**
   *  Should this panel be configured to show pictures and descriptions for
   *  multiple geometries?
   */
  protected void setSequential(boolean sequential)
   {
    this.sequential = sequential;
   }


  /**
   * Return the text font for the table cells
   */
  protected Font getTextFont()
   {
    return textFont;
   }


  /**
   * Set the text font for the table cells
   */
  protected void setTextFont(Font font)
   {
    Verify.notNull(font, "font");
    textFont = font;
    // Only rows that already exist are updated; rows added later take textFont in
    // addRowComponents. Row i's text area is at 3(i+1)-1, e.g. row 0 at 2 and row 1 at 5.
    for (int i = 0; i < rowCount; i++)
      getComponent(COMPONENTS_PER_ROW*(i + 1) - 1).setFont(textFont);
   }


  private static Dimension computeSymbolSize(Rendition rendition)
   {
    // computeSymbolBounds needs a Graphics2D, so a 1x1 scratch image supplies one; nothing drawn
    // on it is kept.
    BufferedImage image = new BufferedImage(1, 1,
                                          BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    TextureRenderer renderer = new TextureRenderer(g2);
    Rectangle2D bounds;
    try
     {
      bounds = renderer.computeSymbolBounds(g2, rendition);
     }
    catch (Exception e)
     {
      // Any failure while measuring falls back to an 11x11 symbol instead of failing the whole
      // row.
      bounds = new Rectangle2D.Float(0, 0, 11, 11);
     }
    finally
     {
      // Runs whether or not measuring succeeded, so the renderer and scratch image are always
      // released.
      renderer.dispose();
      image.flush();
     }
    // Casting truncates the bounds, e.g. 10.7 wide becomes 10.
    return new Dimension((int) bounds.getWidth(), (int) bounds.getHeight());
   }


  /**
   *  Add a row representing a rendition and text.
   */
  protected void addRow(Rendition rendition, String text)
   {
    Verify.notNull(rendition, "rendition");
    // RELATIVE (-1) makes Container.add append; 0 inserts the new row before every existing row.
    addRowComponents(rendition, text, geometry, sequential ?
                          GridBagConstraints.RELATIVE : 0);
   }


  /**
   *  Remove a row from the legend.  All later rows in the legend
   *  move back by one row.
   */
  protected void removeRow(int row)
   {
    checkRowIndex(row);
    // Removing at the same index three times works because each removal shifts the next component
    // down; e.g. row 1 removes components 3, 4 and 5, each from index 3.
    int index = row*COMPONENTS_PER_ROW;
    for (int i = 0; i < COMPONENTS_PER_ROW; i++)
      remove(index);
    if (index < pointComponents)
      pointComponents -= COMPONENTS_PER_ROW;
    else if (index < pointComponents + lineComponents)
      lineComponents -= COMPONENTS_PER_ROW;
    else if (index < pointComponents + lineComponents + polygonComponents)
      polygonComponents -= COMPONENTS_PER_ROW;
    rowCount--;
   }


  /**
   *  Get the total number of rows.
   */
  protected int getRowCount()
   {
    return rowCount;
   }


  /**
   *  Get the rendition in the given row (0-based).
   */
  protected Rendition getRenditionAt(int row)
   {
    checkRowIndex(row);
    return ((RenditionSymbolPanel)getComponent(row*COMPONENTS_PER_ROW)).
                                                            getRendition();
   }


  /**
   *  Set the rendition in the given row (0-based).
   */
  protected void setRenditionAt(Rendition rendition, int row)
   {
    Verify.notNull(rendition, "rendition");
    checkRowIndex(row);
    ((RenditionSymbolPanel)getComponent(row*COMPONENTS_PER_ROW)).
                                              setRendition(rendition);
   }


  /**
   *  Get the text in the given row (0-based).
   */
  protected String getTextAt(int row)
   {
    checkRowIndex(row);
    // The last entry of the row is the text area.
    return ((LegendTextArea)getComponent((row + 1)*COMPONENTS_PER_ROW - 1)).
                                                                       getText();
   }


  /**
   *  Set the text in the given row (0-based).
   */
  protected void setTextAt(String text, int row)
   {
    checkRowIndex(row);
    // The last entry of the row is the text area.
    ((LegendTextArea)getComponent((row + 1)*COMPONENTS_PER_ROW - 1)).
                                                          setText(text);
   }


  private void checkRowIndex(int row)
   {
    // Rows run from 0 to rowCount-1, so a row equal to rowCount is rejected.
    if (row >= rowCount)
     {
      throw new IllegalArgumentException("index must be less than" +
             " the number of rows in the legend (" + rowCount + ").");
     }
   }


  /**
   *  Add a row to the legend for the given geometry type:
   *  1 for points, 2 for lines, 3 for regions and 4 for any.
   */
  protected void addRowForGeometry(Rendition rendition, String text,
                            int geometry) throws IllegalArgumentException
   {
    Verify.notNull(rendition, "rendition");
    int componentRow;
    switch(geometry)
     {
      case 1 :
        // Point rows go at the end of the point block, which always comes first.
        componentRow = pointComponents;
        pointComponents+=COMPONENTS_PER_ROW;
        addRowComponents(rendition, text, geometry, componentRow);

        break;
      case 2 :
        // Line rows follow all point rows; e.g. 2 point rows (6 components) and 1 line row put the
        // next line row at index 9.
        componentRow = pointComponents + lineComponents;
        lineComponents+=COMPONENTS_PER_ROW;
        addRowComponents(rendition, text, geometry, componentRow);
        break;
      case 3 :
        // Region rows follow both blocks; e.g. 6 point and 3 line components put the first region
        // row at index 9.
        componentRow = pointComponents + lineComponents + polygonComponents;
        polygonComponents+=COMPONENTS_PER_ROW;
        addRowComponents(rendition, text, geometry, componentRow);
        break;
      case 4 :
        addRowComponents(rendition, text, geometry, GridBagConstraints.RELATIVE);
        break;
      default :
        // Any value other than 1 to 4 throws.
        throw new RuntimeException("Unknown geometry");
     }
   }


  /**
   * Add a row to the legend.  Adds a new row of components at the given row.
   */
  private void addRowComponents(Rendition rendition, String text,
                        int geometry, int componentRow)
   {
    constraints.gridwidth = 1;
    constraints.insets = symbolInsets;
    constraints.anchor = GridBagConstraints.CENTER;
    // The symbol size is measured from the rendition passed in, before any row component is added.
    add(new RenditionSymbolPanel(rendition.getCopy(),
               computeSymbolSize(rendition), geometry), constraints, componentRow);
    // With RELATIVE the index stays -1 so each component appends; with a real index it advances by
    // one, e.g. 6, 7, 8 for symbol, strut and text.
    componentRow+=(componentRow == GridBagConstraints.RELATIVE) ? 0 : 1;
    // Added without constraints, so the strut gets GridBagLayout's default constraints.
    add(Box.createHorizontalStrut(STRUT_WIDTH), componentRow);
    // REMAINDER ends the grid row after the text, so the next symbol starts a new line.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = textInsets;
    constraints.anchor = TEXT_ANCHOR;
    JTextArea legendText = new LegendTextArea(text);
    legendText.setFont(textFont);
    add(legendText, constraints, componentRow+=(componentRow
                     == GridBagConstraints.RELATIVE) ? 0 : 1);

    // Counted for both append and insert, so rowCount always matches the number of three-component
    // rows.
    rowCount++;
   }


 } // Ends class LegendPanel
