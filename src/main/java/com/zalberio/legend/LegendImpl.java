package com.zalberio.legend;

import com.zalberio.beans.util.LegendTextArea;
import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.util.ComponentUtils;
import com.zalberio.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The basic class for all legends.
 */
public class LegendImpl extends JPanel implements Legend
{
    // Image rendering constants.
    private static final String GIF_MIME_TYPE = "image/gif";
    /**
     * This quality is used for both "image/jpeg" and "image/jpg" output.
     */
    private static final int JPEG_QUALITY = 75;
    // Constraints applied when adding components to this component.
    private GridBagConstraints constraints = new GridBagConstraints();
    // The element used to draw the legend's title.
    private LegendTextArea titleLabel = new LegendTextArea();
    // The element used to draw the legend's entries.
    protected LegendPanel keyPanel;
    /**
     * This stays null unless the Hashtable constructor is used.
     */
    private Hashtable initParams;


    /**
     * Sets up a panel consisting of a title {@link #titleLabel} and a
     * LegendPanel {@link #keyPanel}.
     *
     * @param title Legend's title.
     */
    protected LegendImpl(final String title)
    {
        super(new GridBagLayout());

        // Initialize layout constraints.
        constraints.anchor = GridBagConstraints.CENTER;
        // REMAINDER puts each added component on its own grid row, so the title and key panel
        // stack vertically.
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        setBackground(Color.white);
        createKeyPanel();

        titleLabel = new LegendTextArea();
        // The key panel is already added at this point. setTitle inserts a non-empty title at
        // index 0, which places it above the key.
        setTitle(title);
        setTitleFont(new Font("SansSerif", Font.BOLD, 10));
        setTitleInsets(new Insets(5, 5, 3, 5));
    }

    /**
     * Sets up a panel consisting of a title {@link #titleLabel} and a
     * LegendPanel {@link #keyPanel}.
     *
     * @param title Legend's title.
     */
    protected LegendImpl(final String title, final int geometry)
    {
        this(title);
        // keyPanel is replaced by a new panel built for this geometry type.
        createKeyPanel(geometry);
    }

    /**
     * Sets up a panel consisting of a title {@link #titleLabel} and a
     * LegendPanel {@link #keyPanel}.
     *
     * @param title Legend's title.
     */
    protected LegendImpl(final String title, final Hashtable initParams)
    {
        this(title);
        this.initParams = initParams;
        int geometry = -1;
        if(initParams != null && initParams.containsKey("geomtype"))
        {
            // The "geomtype" value must be an Integer, or the cast throws. If the key is absent,
            // -1 is passed.
            geometry = ((Integer)initParams.get("geomtype")).intValue();
        }

        createKeyPanel(geometry);

        if(initParams != null && initParams.containsKey("labelorder"))
        {
            keyPanel.setSequential(initParams.get("labelorder").equals(Legend.ORDER_ASCENDING));
        }
    }

    public Hashtable getInitParams()
    {
        return initParams;
    }

    /**
     * Creates the legend key panel and resets the padding.
     *
     * @param geometry Type of legend. This is the geometry type, which determines the style of the
     * icon used to represent the entries.
     *
     * @see LegendPanel#setGeometry
     */
    private void createKeyPanel(final int geometry)
    {
        remove(keyPanel);
        keyPanel = new LegendPanel(geometry);
        keyPanel.setOpaque(false);
        setLegendKeyInsets(new Insets(3, 5, 5, 5));
        add(keyPanel);
    }

    /**
     * Creates the legend key panel and resets the padding.
     */
    private void createKeyPanel()
    {
        keyPanel = new LegendPanel();
        keyPanel.setOpaque(false);
        setLegendKeyInsets(new Insets(3, 5, 5, 5));
        add(keyPanel);
    }

    /**
     * Adds a component to this component using the constraints stored by this class.  Bean users
     * would generally not use this method .
     *
     * @param toAdd the component to add
     * @return the component added, with constraints applied
     */
    public Component add(final Component toAdd)
    {
        super.add(toAdd, constraints);
        return toAdd;
    }

    /**
     * Adds a component to this component using the constraints stored by this class.  Bean users
     * would generally not use this method .
     *
     * @param toAdd the component to add
     * @param index position in the container's list at which to insert the component. -1 means
     * insert at the end.
     * @return the component added, with constraints applied
     */
    public Component add(final Component toAdd, final int index)
    {
        super.add(toAdd, constraints, index);
        return toAdd;
    }

    /**
     * Returns the title of the legend.
     *
     * @return Legend's title.
     */
    public String getTitle()
    {
        return titleLabel.getText();
    }

    /**
     * Sets the title of the legend to the specified value.
     *
     * @param title Legend's title.
     */
    public void setTitle(final String title)
    {
        // The title component is in the container exactly when its text is non-empty. Changing one
        // non-empty title to another only updates the text.
        if (titleLabel.getText().length() == 0 &&
		        title != null && title.length() != 0)
        {
            add(titleLabel, 0);
        }
        else if (titleLabel.getText().length() != 0 &&
		        (title == null || title.length() == 0))
        {
            // This relies on the title always being at index 0.
            remove(0);
        }
        titleLabel.setText(title);
    }

    /**
     * Returns the font used to draw the legend's title.
     *
     * @return Font used to draw the title.
     */
    public Font getTitleFont()
    {
        return titleLabel.getFont();
    }

    /**
     * Sets the font used when drawing the legend's title.
     *
     * @param titleFont Font used to draw the title.
     *
     * @preconditions titleFont != null
     * @postconditions getTitleFont() equals titleFont
     */
    public void setTitleFont(final java.awt.Font titleFont)
    {
        Verify.notNull(titleFont, "font");
        titleLabel.setFont(titleFont);
    }

    /**
     * Returns the insets (margins) used when drawing the legend's title.
     *
     * @return Insets used when drawing the title.
     */
    public Insets getTitleInsets()
    {
        return titleLabel.getInsets();
    }

    /**
     * Sets the insets (margins) used when drawing the legend's title.
     *
     * @param titleInsets Insets used when drawing the title.
     *
     * @preconditions titleInsets != null
     * @postconditions getTitleInsets().equals(titleInsets)
     */
    public void setTitleInsets(final Insets titleInsets)
    {
        Verify.notNull(titleInsets, "insets");
        titleLabel.setBorder(new EmptyBorder(titleInsets));
    }

    /**
     * Returns the font used to draw the legend's keys.
     *
     * @return Font used to draw the keys.
     */
    public Font getLegendKeyFont()
    {
        return keyPanel.getTextFont();
    }

    /**
     * Sets the font used to draw the legend's keys.
     *
     * @param keyFont Font used to draw the keys.
     *
     * @postconditions getLegendKeyFont() equals keyFont
     */
    public void setLegendKeyFont(final java.awt.Font keyFont)
    {
        keyPanel.setTextFont(keyFont);
    }

    /**
     * Returns the legend key's margins.
     *
     * @return The legend key's margins.
     */
    public Insets getLegendKeyInsets()
    {
        return keyPanel.getInsets();
    }

    /**
     * Sets the legend key's insets (margins).  Default is top:3, left:5, bottom:5, right:5.
     *
     * @param keyInsets New legend key insets.
     *
     * @preconditions keyInsets != null
     * @postconditions getLegendKeyInsets().equals(keyInsets)
     */
    public void setLegendKeyInsets(final Insets keyInsets)
    {
        Verify.notNull(keyInsets, "insets");
        keyPanel.setBorder(new EmptyBorder(keyInsets));
    }

    /**
     * Adds an entry to the legend.
     *
     * @param rendition Style information for the entry.
     * @param description Description of the entry.
     */
    public void addRow(final Rendition rendition, final String description)
    {
        keyPanel.addRow(rendition, description);
    }

    /**
     * Removes the row from the legend.
     *
     * @param rowIndex Index of the row to remove.
     *
     * @see #getRenditionAt(int)
     */
    public void removeRow(final int rowIndex)
    {
        keyPanel.removeRow(rowIndex);
    }

    /**
     * Returns the number of rows in the legend.
     *
     * @return The number of rows in the legend
     */
    public int getRowCount()
    {
        return keyPanel.getRowCount();
    }

    /**
     * Returns the Rendition object for the specified row.
     *
     * @param row Index of a row.
     *
     * @return Style information for the specified row.
     */
    public Rendition getRenditionAt(final int row)
    {
        return keyPanel.getRenditionAt(row);
    }

    /**
     * Sets the style rendition for a row in the legend.
     *
     * @param newRendition New style for the row.
     * @param rowIndex Index of a row.
     *
     * @see #getRenditionAt(int)
     */
    public void setRenditionAt(final Rendition newRendition, final int rowIndex)
    {
        keyPanel.setRenditionAt(newRendition, rowIndex);
    }

    /**
     * Returns the description for the specified row.
     *
     * @param rowIndex Index of a row.
     *
     * @return Description for the row.
     */
    public String getDescriptionAt(final int rowIndex)
    {
        return keyPanel.getTextAt(rowIndex);
    }

    /**
     * Sets the descriptive text for a row in the legend.
     *
     * @param newDescription New descriptive text for the row.
     * @param rowIndex Index of a row.
     */
    public void setDescriptionAt(final String newDescription, final int rowIndex)
    {
        keyPanel.setTextAt(newDescription, rowIndex);
    }

    /**
     * Writes the current state of the legend (i.e. everything that is displayed) out as an image to
     * a file of the specified file type (MIME).  Currently a FileOutputStream is used to write to
     * the file.
     *
     * @param fileName Name of the file in which to save the Legend.
     * @param mimeType MIME type of outputted file.
     *
     * @throws IOException If the rendering of the Legend to file fails or the {@link #toStream}
     * method fails.
     */
    public void toFile(final String fileName, final String mimeType) throws IOException
    {
        Verify.notNull(fileName, "fileName");
        OutputStream outStream = null;
        try
        {
            // The stream is closed in the finally block even when rendering fails. Any exception
            // from toStream is rethrown as an IOException that carries the cause.
            outStream = new BufferedOutputStream(new FileOutputStream(fileName));
            toStream(outStream, mimeType);
        }
        catch (Exception e)
        {
            final IOException ioe = new IOException("Unable to save to: " + fileName);
            ioe.initCause(e);
            throw ioe;
        }
        finally
        {
            if (outStream != null)
            {
                outStream.close();
            }
        }
    }

    /**
     * Writes the current state of the legend (i.e. everything that is displayed) out as an image to
     * the specified OutputStream object of the specified file type (MIME).
     *
     * @param outStream The stream to which the Legend is to be written.
     * @param mimeType MIME type of outputted file.
     *
     * @throws RuntimeException if the rendering fails
     */
    public void toStream(final OutputStream outStream, final String mimeType)
    {
        Verify.notNull(outStream, "outStream");
        String outputImageType = mimeType;
        // A null MIME type defaults to GIF.
        if (outputImageType == null)
        {
            outputImageType = GIF_MIME_TYPE;
        }
        final JFrame frame = new JFrame();
        // addNotify makes the frame displayable. Without that, createImage returns null. Creating
        // a JFrame also requires a non-headless AWT environment.
        frame.addNotify();
        // Making this legend the content pane removes it from any container it was previously in.
        frame.setContentPane(this);
        frame.pack();
        // do it again, to fix up the size properly
        frame.pack();
        final Dimension size = getPreferredSize();
        // The image is at least 95 pixels wide. For example, a preferred size of 60x40 yields a
        // 95x40 image.
        final BufferedImage bi = (BufferedImage) frame.createImage(Math.max(size.width, 95), size.height);
        final Graphics g = bi.getGraphics();
        paint(g);
        g.dispose();
        Graphics storedGraphics = null;
        try
        {
            // MIME types are matched case-insensitively. Anything other than GIF or JPEG is passed
            // to toStreamAsMime unchanged.
            if (outputImageType.equalsIgnoreCase(GIF_MIME_TYPE))
            {
                ImageUtil.toStreamAsGif(outStream, bi);
            }
            else if(outputImageType.equalsIgnoreCase("image/jpeg") ||
                    outputImageType.equalsIgnoreCase("image/jpg"))
            {
                ImageUtil.toStreamAsJpg(outStream, bi, JPEG_QUALITY);
            }
            else
            {
                ImageUtil.toStreamAsMime(outStream, bi, outputImageType);
            }
        }
        catch (Exception ioe)
        {
            // Encoding failures surface unchecked. The image and frame are still released in the
            // finally block.
            throw new RuntimeException(ioe);
        }
        finally
        {
            bi.flush();
            if (storedGraphics != null)
            {
                storedGraphics.dispose();
            }
            frame.dispose();
        }
    }

    /**
     * Formats an attribute's value for printing.
     *
     * @param attValue Value to be formatted.
     */
    protected String formatValue(final com.zalberio.dp.Attribute attValue)
    {
        // attValue must not be null. Numbers go through the shared NUMBER_FORMAT, and all other
        // types use their string form.
        if (attValue.isNumeric())
        {
            return ComponentUtils.NUMBER_FORMAT.format(attValue.getDouble());
        }
        return attValue.getString();
    }


}
