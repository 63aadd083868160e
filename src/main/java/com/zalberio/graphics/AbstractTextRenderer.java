package com.zalberio.graphics;

import com.zalberio.dp.TextGeometry;
import com.zalberio.graphics.text.FontCache;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Overlay;
import com.zalberio.util.SystemUtil;
import com.zalberio.xmlprot.maplayers.Rendering;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class defining the most common functionality for renderers.
 */
abstract public class AbstractTextRenderer implements Renderer2 {

    private static final String QUALITY_PROPERTY     = "com.zalberio.render.quality";
    private static final boolean TRACE_ENABLED        = false;
    /**
     * Read once when the class loads; changing the system property afterwards does not change
     * defaultRendering.
     */
    private static final boolean QUALITY_ENABLED      = SystemUtil.getSystemProperty(QUALITY_PROPERTY, false);

    /** units to scale font sizes to units of 72-per-inch. */
    protected static final double UNIT_SCALE = 1.0;

    /** max font size in points */
    protected static final double MAX_FONT_SIZE_POINTS = 144;

    /** default rendition for the bottom of the stack. */
    private static final Rendition DEFAULT_RENDITION;

    /** default rendering quality setting */
    protected static Rendering defaultRendering;
    /** Initialize the default rendition */
    static {
        //Initialize The Default Rendition
        DEFAULT_RENDITION = new RenditionImpl();
        // This rendition sits at the bottom of every stack built by the default constructor, so
        // each property here is the last fallback for a lookup. Removing an entry makes lookups of
        // that property return null.
        DEFAULT_RENDITION.setValue(Rendition.STROKE, Color.black);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_OPACITY, 1);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_WIDTH, 1);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_LINEJOIN, Rendition.LineJoin.ROUND);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_LINECAP, Rendition.LineCap.ROUND);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_MITERLIMIT, 10);
        DEFAULT_RENDITION.setValue(Rendition.STROKE_DASHOFFSET, 0); //0 point offset

        DEFAULT_RENDITION.setValue(Rendition.FILL, Color.white);
        DEFAULT_RENDITION.setValue(Rendition.FILL_OPACITY, 1);

        DEFAULT_RENDITION.setValue(Rendition.FONT_FAMILY, "Map Symbols");
        DEFAULT_RENDITION.setValue(Rendition.FONT_WEIGHT, 1);
        DEFAULT_RENDITION.setValue(Rendition.FONT_SIZE, 12);
        DEFAULT_RENDITION.setValue(Rendition.FONT_STYLE, Rendition.FontStyle.NORMAL);
        // getTextDecorations unboxes this with intValue(), so the 0 here keeps
        // createFontAttributes from failing when no rendition sets decorations.
        DEFAULT_RENDITION.setValue(Rendition.TEXT_DECORATIONS, new Integer(0));

        DEFAULT_RENDITION.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        DEFAULT_RENDITION.setValue(Rendition.SYMBOL_TRANSFORM, new AffineTransform());
        DEFAULT_RENDITION.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1);
        DEFAULT_RENDITION.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
        //Add default symbol char
        DEFAULT_RENDITION.setValue(Rendition.SYMBOL_STRING, String.valueOf((char) 0x21));

        DEFAULT_RENDITION.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);

        DEFAULT_RENDITION.setValue(Rendition.COLOR_REPLACEMENT_MODE, Rendition.ColorReplacmentMode.NONE);

        // set the default rendering based on the system property.
        defaultRendering = QUALITY_ENABLED ? Rendering.QUALITY : Rendering.SPEED;
    }

    /**
     * get the default rendition.
     * This returns the bottom of the stack.
     * @return a copy of the default rendition.
     */
    public static final Rendition getDefaultRendition() {
        // Callers get getCopy() rather than DEFAULT_RENDITION itself, which every default-built
        // stack reads through.
        return DEFAULT_RENDITION.getCopy();
    }

    private static final double SHADOW_OFFSET_RATIO = .05;

    private RenditionStack stack;

    /** the current distance unit per pixel conversion, used for query scale range functions. */
    private LinearUnit metersPerPixel = LinearUnit.point;
    private ArrayList overlayImages = new ArrayList(10);
    private boolean deferOverlayImages = false;

    private Rendering rendering;

    /**
     * Default constructor
     */
    public AbstractTextRenderer() {
        // All renderers built this way share the one DEFAULT_RENDITION instance as their stack
        // bottom.
        this(new DefaultRenditionStack(DEFAULT_RENDITION));
    }

    /**
     * Construct an AbstractTextRenderer using the provided RenditionStack.
     * @see RenditionStack
     */
    public AbstractTextRenderer(RenditionStack stack) {
        this.stack = stack;
        // Starts at Rendering.DEFAULT, not the static defaultRendering chosen from the quality
        // property.
        this.rendering = Rendering.DEFAULT;
    }

    /**
     * Set the number of meters per pixel.
     * For example, if the device resolution is set to 72 dpi then you would
     * set the distance to be (1 / 72IN) * (1 IN / 2.5399 cm) * (1 m / 100 cm).
     * @param metersPerPixel resolution of rasterizer expressed as meters per pixel.
     */
    public void setMetersPerPixel(LinearUnit metersPerPixel) {
        this.metersPerPixel = metersPerPixel;
    }

    /** get the meters per pixel rendering parameter. */
    public LinearUnit getMetersPerPixel() {
        return this.metersPerPixel;
    }


    /**
     * Push a rendition onto the stack.
     * @throws Exception if the rendition cannot be pushed
     * */
    public void pushRendition(Rendition r) throws Exception {
        this.stack.push(r);
    }

    /** clean up memory */
    public void dispose() {
        if (stack != null) {
            stack.dispose();
            stack = null;
        }
    }

    /**
     * Pop the top rendition.
     */
    public void popRendition() {
        // Pushes and pops must pair. A pop on an empty DefaultRenditionStack throws, and any call
        // after dispose() hits a null stack.
        stack.pop();
    }

    /** Look up a property value in the given rendition, or in the stack if it is <code>null</code>. */
    protected Object lookupRendition(Rendition.Property property, Rendition rendition) {
        return stack.getRenditionValue(property, rendition);
    }

    /**
     * Look up a numeric property value and return it as a Float.
     */
    protected Float lookupFloat(Rendition.Property property, Rendition rendition) {
        // A null value casts to a null Float. A Number that is not a Float is converted, and a
        // non-Number fails the second cast with ClassCastException.
        Object o = lookupRendition(property, rendition);
        try {
            return (Float) o;
        } catch (ClassCastException e) {
            return new Float(((Number) o).floatValue());
        }
    }

    /**
     * get the font size in points.
     * This will return the font size in points based upon the font
     * size and unit and the current unit to resolution mapping that was
     * established via <code>setMetersPerPixel</code>.
     * @return font size in points
     */
    public float getFontSizeInPoints(Rendition rendition) {
        return AbstractTextRenderer.convertDistanceToPoints((Distance) lookupRendition(Rendition.FONT_SIZE, rendition), getMetersPerPixel());
    }

    /**
     * Attempt to convert the distance into points.
     * @param distance
     * @param metersPerPixel
     * @return the converted font size expressed in points
     */
    public final static float convertDistanceToPoints(Distance distance, LinearUnit metersPerPixel) {
        // Values already in points are returned as they are. Any other unit is converted through
        // the metersPerPixel resolution.
        if (distance.getLinearUnit().equivalent(LinearUnit.point)) {
            return (float) distance.getScalarValue();
        } else {
            return (float) distance.getScalarValue(metersPerPixel);
        }
    }

    /**
     * get the value of the Rendition property described by <code>prop</code>,
     * falling back to the default rendition.
     * @return rendition value or <code>null</code>.
     */
    static public Object getStaticRenditionValue(Rendition.Property prop, Rendition rend) {
        // Unlike lookupRendition, this never consults a stack. Only rend and then
        // DEFAULT_RENDITION are checked.
        if (rend == null) {
            throw new IllegalArgumentException("The rend parameter can not be null");
        }

        Object ret = null;
        ret = rend.getValue(prop);
        if (ret == null) {
            ret = DEFAULT_RENDITION.getValue(prop);
        }

        return ret;
    }

    /** Utility function to tweak font family names, case insensitive */
    static public String mapFontName(String literalFontFamily) {
        // Matching is done on the trimmed, lower-cased name, but the appended result keeps the
        // caller's untrimmed text. For example, "MapInfo Cartographic" becomes "MapInfo
        // Cartographic Unicode", while "MapInfo Symbols Unicode" is left unchanged. A null name
        // throws.
        String family = literalFontFamily.trim().toLowerCase();

        // This must be tested before the "mapinfo" prefix rule, which would otherwise turn it into
        // "mapinfo 3.0 compatible Unicode".
        if (family.equals("mapinfo 3.0 compatible")) {
            return "MapInfo Symbols Unicode";
        } else if (family.startsWith("mapinfo") && !family.endsWith("unicode")) {
            String renamed;
            return renamed = literalFontFamily + " Unicode";
        } else if (family.equals("map symbols")) {
            return "Map Symbols Unicode";
        }

        return literalFontFamily;
    }

    /**
     * get a properly merged version of the stack and the rendition supplied
     */
    public Rendition getMergedRenditions(Rendition r) {
        return this.stack.getMergedRenditions(r);
    }

    /**
     * Get a Rendition value from the stack.
     * @return the current value of Rendition property given.
     */
    public Object getRenditionValue(Rendition.Property prop) {
        // A null rendition makes the stack search from the top down before falling back to the
        // default.
        return lookupRendition(prop, null);
    }

    /**
     * get the value of the Float Rendition property described by <code>prop</code>,
     * falling back to the default rendition.
     * @return rendition value or <code>null</code>.
     */
    static public Float getStaticRenditionFloat(Rendition.Property prop, Rendition rend) {
        Float ret = null;

        Object val = AbstractTextRenderer.getStaticRenditionValue(prop, rend);
        // A missing property stays null instead of throwing.
        if (val != null) {
            //Check here for different number instances, default to float
            try {
                ret = (Float) val;
            } catch (ClassCastException e) {
                ret = new Float(((Number) val).floatValue());
            }
        }

        return ret;
    }

    /**
     * get the font size of the given rendition in points.
     * @return font size in points
     */
    static final public float getStaticFontSizeInPoints(Rendition rend,
                                                        LinearUnit meters_per_pixel) {
        return AbstractTextRenderer.convertDistanceToPoints((Distance) AbstractTextRenderer.getStaticRenditionValue(Rendition.FONT_SIZE, rend), meters_per_pixel);
    }

    public double getCurrentFontSizeInPoints() {
        return getFontSizeInPoints(null);
    }

    /** get the symbol string
     * @return symbol string or <code>null</code>.
     */
    protected String getSymbolString(Rendition r) {
        return (String) lookupRendition(Rendition.SYMBOL_STRING, r);
    }

    /** get the filter effects
     * @return filter effects or <code>null</code>.
     */
    protected Object getFilterEffects(Rendition r) {
        return lookupRendition(Rendition.FILTER_EFFECTS, r);
    }

    /** get the symbol transform
     * @return symbol transformation or <code>null</code>.
     */
    protected AffineTransform getSymbolTransform(Rendition r) {
        return (AffineTransform) lookupRendition(Rendition.SYMBOL_TRANSFORM, r);
    }

    /** get the symbol url */
    protected String getSymbolUrl(Rendition r) {
        return (String) lookupRendition(Rendition.SYMBOL_URL, r);
    }

    /** get the symbol background */
    protected Object getSymbolBackground(Rendition r) {
        return lookupRendition(Rendition.SYMBOL_BACKGROUND, r);
    }

    /** get the symbol foreground */
    protected Object getSymbolForeground(Rendition r) {
        return lookupRendition(Rendition.SYMBOL_FOREGROUND, r);
    }

    /** get the text decorations */
    protected Integer getTextDecorations(Rendition r) {
        return (Integer) lookupRendition(Rendition.TEXT_DECORATIONS, r);
    }

    /** get the symbol mode */
    protected Rendition.SymbolMode getSymbolMode(Rendition r) {
        return (Rendition.SymbolMode) lookupRendition(Rendition.SYMBOL_MODE, r);
    }

    /** get the font family */
    protected String getFontFamily(Rendition r) {
        return (String) lookupRendition(Rendition.FONT_FAMILY, r);
    }

    /** get the symbol shape */
    protected Rendition.SymbolShape getSymbolShape(Rendition r) {
        return (Rendition.SymbolShape) lookupRendition(Rendition.SYMBOL_SHAPE, r);
    }

    /** get the symbol size */
    protected Size getSymbolSize(Rendition r) {
        return (Size) lookupRendition(Rendition.SYMBOL_SIZE, r);
    }

    /** create font attributes from the current rendition, using mapFontName( for the current name */
    public Map createFontAttributes(Rendition r) {
        Map ret = new HashMap(7);

        String family = getFontFamily(r);
        ret.put(TextAttribute.FAMILY, mapFontName(family));

        Float w = lookupFloat(Rendition.FONT_WEIGHT, r);
        ret.put(TextAttribute.WEIGHT, w);

        // The size is capped at 144 points before the underline minimum is applied.
        double size = Math.min(MAX_FONT_SIZE_POINTS, getFontSizeInPoints(r));
        // FontStyle is compared by identity, so only the ITALIC constant itself sets the oblique
        // posture.
        Object style = stack.getRenditionValue(Rendition.FONT_STYLE, r);
        if (style == Rendition.FontStyle.ITALIC) {
            ret.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }

        int decorations = getTextDecorations(r).intValue();
        // Bit 0x01 marks underline. Underlined text is kept at 4 points or more.
        if ((decorations & 0x01) != 0) {
            ret.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            size = Math.max(4.0, size);
        }

        ret.put(TextAttribute.SIZE, new Float(size));

        return ret;
    }

    /** create a font from the current rendition, using createFontAttributes() for details */
    public Font createFont(Rendition r) {
        return FontCache.getFont(createFontAttributes(r));
    }

    protected RenditionStack getStack() {
        return stack;
    }

    /**
     * Instruct the renderer to defer the drawing of overlay images.  If the value is true, all overlay images should be
     * placed in the array list, and not actually drawn.
     * @param on whether to defer drawing the overlay images.
     */
    public void setDeferOverlayImages(boolean on) {
        deferOverlayImages = on;
    }

    /** get whether to defer overlay images
     * @return whether or not to defer overlay images
     */
    public boolean getDeferOverlayImages() {
        return this.deferOverlayImages;
    }

    /** get a collection of overlays marked for deferred rendering
     * @return a collection of Overlay elements which are meant for deferred rendering
     */
    public List getOverlayImages() {
        return overlayImages;
    }

    /**
     * add an overlay image
     * @param i an overlay image to add
     */
    protected void addOverlayImage(Overlay i) {
        overlayImages.add(i);
    }

    public void setRendering(Rendering rendering) {
        this.rendering = rendering;
    }

    public Rendering getRendering() {
        return rendering;
    }

    public void drawText(TextGeometry textGeometry) throws Exception {
        Rendition rendition = textGeometry.getRendition();
        Object foreground = getRenditionValue(Rendition.SYMBOL_FOREGROUND);
        // This writes the stack's foreground into the geometry's own rendition, so the change
        // persists on textGeometry after the call.
        if (foreground != null) {
            rendition.setValue(Rendition.SYMBOL_FOREGROUND, foreground);
        }

        Font font = createFont(rendition);
        FontMetrics fontMetrics = getFontMetrics(font);
        FontRenderContext frc = getFontRenderContext();
        // String.split drops trailing empty strings, so "a\n\n" yields one line, while "" yields a
        // single empty line.
        String[] lines = textGeometry.getText().split("\n");

        // if the text is masking, follow each character with a space.
        List listOfLines;
        if (textGeometry.isExpandedMask()) {
            listOfLines = expandToCharacters(lines);
        } else {
            listOfLines = Arrays.asList(lines);
        }
        MultiLineText mlText = new MultiLineText(listOfLines, font, fontMetrics, frc);

        // Example: a 12-point font with line spacing 1.5 gives (int)(18 - 1) = 17. If ascent +
        // descent is 14, leading becomes 3, which is then added to the font's own leading.
        int line_spacing = (int) (font.getSize() * textGeometry.getLineSpacing() - 1.0);
        int leading = (int) (line_spacing - (mlText.getAscent() + mlText.getDescent()));

        mlText.setLeading(leading + (int) mlText.getLeading());
        double rotation = textGeometry.getRotation();

        // The leader line is drawn first and the shadow next, so the text is painted on top of
        // both.
        drawLeaderLine(textGeometry);

        DoubleRect bounds = textGeometry.getUnrotatedBounds();
        double xx0 = bounds.xmin;
        double yy0 = bounds.ymin;
        if (textGeometry.hasShadow()) {
            // The shadow gets a copy because drawShadow sets a gray foreground and may clear the
            // box effect. Those changes must not reach the main text.
            drawShadow(textGeometry, rendition.getCopy(), font, xx0, yy0, mlText, rotation);
        }

        // Set up a basic transform to position this at the right
        // bounds / rotation.
        AffineTransform transform = AffineTransform.getTranslateInstance(xx0, yy0);
        if (rotation != 0.0) {
            transform.rotate(Math.toRadians(rotation));
        }
        // Vertical alignment is always the default; only the horizontal alignment comes from the
        // geometry.
        draw("", mlText, transform, textGeometry.getHorizontalAlignment(), LabelProperties.VERT_ALIGN_DEFAULT, rendition);
    }

    private void drawLeaderLine(TextGeometry dpText) throws Exception {
        DoublePoint arrowPoint = dpText.getArrowPoint();
        DoublePoint labelCenter = dpText.getBounds().center();
        // Mask type 0 means no leader line is drawn.
        if (dpText.getLineMaskType() != 0) {
            Shape line = new Line2D.Double(labelCenter.x, labelCenter.y, arrowPoint.x, arrowPoint.y);
            drawShape(line);

            // line mask type 64 adds an arrow head at the arrow point
            if (dpText.getLineMaskType() == 64) {
                Polygon arrow = new Polygon();
                // Before rotation, the head is a triangle 8 px wide whose tip is 4 px toward -y.
                // Coordinates are truncated to int.
                arrow.addPoint((int) arrowPoint.x - 4, (int) arrowPoint.y);
                arrow.addPoint((int) arrowPoint.x + 4, (int) arrowPoint.y);
                arrow.addPoint((int) arrowPoint.x, (int) arrowPoint.y - 4);
                AffineTransform affineTransform = AffineTransform.getRotateInstance(computeArrowAngle(dpText, arrowPoint, labelCenter), arrowPoint.x, arrowPoint.y);
                fillAndDrawShape(affineTransform.createTransformedShape(arrow));
            }
        }
    }

    private void drawShadow(TextGeometry textGeometry, Rendition rendition, Font font, double xx0, double yy0, MultiLineText mlText, double rotation) throws Exception {
        // The shadow is offset by 5% of the font size down and right. For example, a 20-point font
        // shifts it by 1.0 in x and y.
        double dx = font.getSize() * SHADOW_OFFSET_RATIO;
        double dy = dx;
        AffineTransform atShadow = AffineTransform.getTranslateInstance(xx0 + dx, yy0 + dy);
        if (rotation != 0.0) {
            atShadow.rotate(Math.toRadians(rotation));
        }
        rendition.setValue(Rendition.SYMBOL_FOREGROUND, Color.GRAY);
        Object filterEffects = rendition.getValue(Rendition.FILTER_EFFECTS);
        // The box effect is cleared so the shadow pass does not draw a second box.
        if (filterEffects == Rendition.FilterEffects.BOX) {
            rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);
        }
        draw("", mlText, atShadow, textGeometry.getHorizontalAlignment(), LabelProperties.VERT_ALIGN_DEFAULT, rendition);
    }

    private double computeArrowAngle(TextGeometry dpText, DoublePoint arrowPoint, DoublePoint labelCenter) {
        double angle;
        // Compute angle
        double dx = arrowPoint.x - labelCenter.x;
        double dy = arrowPoint.y - labelCenter.y;

        double pi = Math.PI;
        //atan(dy/dx) is the angle between the leader line and the X axis;
        //it is shifted depending on the quadrant of (dx, dy).
        double tanres = Math.atan(dy / dx);
        if (dx >= 0.0) {
            if (dy >= 0.0) {
                angle = tanres + pi / 2;
            } else {
                angle = tanres - pi / 2 - pi;
            }

        } else {
            if (dy >= 0.0) {
                angle = tanres - pi / 2;
            } else {
                angle = tanres + pi + pi / 2;
            }
        }
        return angle;
    }

    /**
     * Each char is followed by a space, so "ab" becomes "a b " with a trailing space and an empty
     * line stays "". Surrogate pairs are split and a space is inserted between the halves.
     */
    private List expandToCharacters(String[] lines) {
        List expanded = new ArrayList();
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            for (int c = 0; c < line.length(); c++) {
                buffer.append(line.charAt(c));
                buffer.append(" ");
            }
            expanded.add(buffer.toString());
            buffer.setLength(0);
        }
        return expanded;
    }

    abstract public FontMetrics getFontMetrics(Font font);

    abstract public FontRenderContext getFontRenderContext();

    abstract public void drawShape(Shape shape) throws Exception;

    abstract public void fillAndDrawShape(Shape shape) throws Exception;

    abstract public void draw(String labelName, MultiLineText text, AffineTransform at, Integer horizontalAlignment, Integer verticalAlignment, Rendition rendition) throws Exception;

}
