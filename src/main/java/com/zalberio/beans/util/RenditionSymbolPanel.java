/*
 * Holds a replaceable rendition and a fixed geometry code; each paint wraps the Graphics in a new
 * TextureRenderer, pushes the rendition, draws the swatch sized to the component's current width
 * and height, then pops and disposes.
 */
package com.zalberio.beans.util;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.TextureRenderer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Paints a swatch of a rendition: a symbol for points (geometry 1), a line for lines (2), and a
 * filled box for regions (3) and any other geometry.
 */
public class RenditionSymbolPanel extends JComponent {

    private Rendition rendition;
    private final int geometry;

    public RenditionSymbolPanel(Rendition rendition, Dimension size, int geometry) {
        this.rendition = rendition;
        this.geometry = geometry;
        // Preferred and minimum size are both set to size, so layouts that honour them keep the
        // swatch at that size.
        setPreferredSize(size);
        setMinimumSize(size);
        setOpaque(false);
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A null rendition leaves the component blank, since it is not opaque.
        if (rendition == null) return;
        double w = getWidth(), h = getHeight();
        TextureRenderer r = new TextureRenderer((Graphics2D) g);
        try {
            r.pushRendition(rendition);
            try {
                if (geometry == 1) r.drawPoint(w / 2, h / 2);
                else if (geometry == 2) r.drawShape(new Line2D.Double(1, h / 2, w - 1, h / 2));
                else r.fillAndDrawShape(new Rectangle2D.Double(1, 1, w - 3, h - 3));
            } finally {
                // Popped in finally so the push is matched by a pop even when drawing throws.
                r.popRendition();
            }
        } catch (Exception e) {
            // Checked exceptions from the renderer are wrapped, since paintComponent cannot
            // declare them.
            throw new RuntimeException(e);
        } finally {
            r.dispose();
        }
    }
}
