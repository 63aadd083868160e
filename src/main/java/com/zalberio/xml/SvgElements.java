/*
 * Static factory and setter helpers that build SVG content as JDOM elements. Each element is
 * created in the unprefixed SVG default namespace. Each attribute goes through setAttributeValue
 * and, because every caller passes DEFAULT_NAMESPACE, is written with no namespace. Option types
 * become text in one of two ways: through their getValue string, or through if-chains that write
 * fixed keywords, skip inherit-style values and throw on anything else. The gradient builders read
 * a gradient object, write only the coordinates that differ from fixed values, and append one stop
 * child per sorted color stop.
 */
package com.zalberio.xml;

import com.zalberio.graphics.ColorStop;
import com.zalberio.graphics.LinearGradient;
import com.zalberio.graphics.RadialGradient;
import com.zalberio.graphics.SpreadMethod;
import com.zalberio.graphics.svg.ColorInterpolation;
import com.zalberio.graphics.svg.ColorRendering;
import com.zalberio.graphics.svg.FontStyle;
import com.zalberio.graphics.svg.FontWeight;
import com.zalberio.graphics.svg.ImageRendering;
import com.zalberio.graphics.svg.LineCap;
import com.zalberio.graphics.svg.LineJoin;
import com.zalberio.graphics.svg.PatternUnits;
import com.zalberio.graphics.svg.ShapeRendering;
import com.zalberio.graphics.svg.TextAnchor;
import com.zalberio.graphics.svg.TextDecoration;
import com.zalberio.graphics.svg.TextRendering;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.DocType;
import org.jdom.Element;
import org.jdom.Namespace;

public class SvgElements {
	
	public static final String SVG_MIME_TYPE = "image/svg+xml";
	
	/**
	 * Local attribute names used by the setters below; each is written with no namespace, so the
	 * output shows the bare name.
	 */
	public static final String COLOR_INTERPOLATION_ATTRIBUTE = "color-interpolation";
	public static final String COLOR_RENDERING_ATTRIBUTE = "color-rendering";
	public static final String D_ATTRIBUTE = "d";
	public static final String FILL_ATTRIBUTE = "fill";
	public static final String FILL_OPACITY_ATTRIBUTE = "fill-opacity";
	public static final String FONT_FAMILY_ATTRIBUTE = "font-family";
	public static final String FONT_SIZE_ATTRIBUTE = "font-size";
	public static final String FONT_STYLE_ATTRIBUTE = "font-style";
	public static final String FONT_WEIGHT_ATTRIBUTE = "font-weight";
	public static final String HEIGHT_ATTRIBUTE = "height";
	public static final String IMAGE_RENDERING_ATTRIBUTE = "image-rendering";
	public static final String PATTERN_UNITS_ATTRIBUTE = "patternUnits";
	public static final String POINTS_ATTRIBUTE = "points";
	public static final String ROTATE_ATTRIBUTE = "rotate";
	public static final String SHAPE_RENDERING_ATTRIBUTE = "shape-rendering";
	public static final String STROKE_ATTRIBUTE = "stroke";
	public static final String STROKE_DASHARRAY_ATTRIBUTE = "stroke-dasharray";
	public static final String STROKE_DASHOFFSET_ATTRIBUTE = "stroke-dashoffset";
	public static final String STROKE_LINECAP_ATTRIBUTE = "stroke-linecap";
	public static final String STROKE_LINEJOIN_ATTRIBUTE = "stroke-linejoin";
	public static final String STROKE_MITERLIMIT_ATTRIBUTE = "stroke-miterlimit";
	public static final String STROKE_OPACITY_ATTRIBUTE = "stroke-opacity";
	public static final String STROKE_WIDTH_ATTRIBUTE = "stroke-width";
	public static final String TEXT_ANCHOR_ATTRIBUTE = "text-anchor";
	public static final String TEXT_DECORATION_ATTRIBUTE = "text-decoration";
	public static final String TEXT_RENDERING_ATTRIBUTE = "text-rendering";
	public static final String TRANSFORM_ATTRIBUTE = "transform";
	public static final String WIDTH_ATTRIBUTE = "width";
	public static final String X_ATTRIBUTE = "x";
    public static final String Y_ATTRIBUTE = "y";
	
	/**
	 * Element local names; each create method pairs one with DEFAULT_NAMESPACE, whose empty prefix
	 * lets the element sit in the SVG namespace without a prefix.
	 */
	public static final String DEFS_TAG = "defs";
	public static final String DESC_TAG = "desc";
	public static final String G_TAG = "g";
	public static final String IMAGE_TAG = "image";
	public static final String PATH_TAG = "path";
	public static final String PATTERN_TAG = "pattern";
	public static final String POLYGON_TAG = "polygon";
	public static final String POLYLINE_TAG = "polyline";
	public static final String RECT_TAG = "rect";
	public static final String SVG_TAG = "svg";
	public static final String TEXT_TAG = "text";
	public static final String TSPAN_TAG = "tspan";
	public static final String USE_TAG = "use";
	
	/**
	 * The public and system identifiers are combined into the shared doctype template below.
	 */
	public static final String SVG_1_0_PUBLIC_ID = "-//W3C//DTD SVG 1.0//EN";
	public static final String SVG_1_0_SYSTEM_ID = "http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd";
	private static final DocType svg10DocType = new DocType("svg", SVG_1_0_PUBLIC_ID, SVG_1_0_SYSTEM_ID);
	/**
	 * Returns a clone so each caller gets an instance with no parent; JDOM lets a DocType belong
	 * to only one document, so handing out the shared template would make a second document fail
	 * to attach it.
	 */
	public static DocType getSvg10DocType() {
		return (DocType) svg10DocType.clone();
	}
	
	/**
	 * Both constants use the same namespace URI; DEFAULT_NAMESPACE has no prefix and NAMESPACE
	 * binds the prefix svg. setAttributeValue compares against DEFAULT_NAMESPACE by reference, not
	 * by URI.
	 */
	public static final Namespace DEFAULT_NAMESPACE = Namespace.getNamespace("http://www.w3.org/2000/svg");
	public static final Namespace NAMESPACE = Namespace.getNamespace("svg", "http://www.w3.org/2000/svg");
	
    /**
     * Single-letter path commands; uppercase letters mean absolute coordinates in SVG path syntax.
     * They are meant for building strings passed to setD.
     */
    public static final char PATH_HORIZONTAL_LINETO = 'H';
    
    public static final char PATH_VERTICAL_LINETO = 'V';
    
    public static final char PATH_MOVETO = 'M';
    
    public static final char PATH_LINETO = 'L';
    
    public static final char PATH_CLOSE = 'Z';
	
    /**
     * Private constructor: the class only holds static members.
     */
    private SvgElements() {}
	
	public static Element createPolyline() {
		return new Element(POLYLINE_TAG, DEFAULT_NAMESPACE);
	}

	public static final Element createPolygon() {
		return new Element(POLYGON_TAG, DEFAULT_NAMESPACE);
	}
	
	public static final Element createPath() {
		return new Element(PATH_TAG, DEFAULT_NAMESPACE);
	}

    /**
     * The path data is stored exactly as given, with no checks; a caller might build "M0 0 L10 0
     * Z" from the path command constants.
     */
    public static final void setD(Element path, String d) {
        setAttributeValue(path, D_ATTRIBUTE, d, DEFAULT_NAMESPACE);
    }
	
	public static final Element createImage() {
		return new Element(IMAGE_TAG, DEFAULT_NAMESPACE);
	}
	
	public static final Element createText() {
		return new Element(TEXT_TAG, DEFAULT_NAMESPACE);
	}
	
	public static Element createGroup() {
		return new Element(G_TAG, DEFAULT_NAMESPACE);
	}

	/**
	 * The rendering and interpolation setters write the option's getValue text; a null option
	 * throws NullPointerException at that call.
	 */
	public static void setColorRendering(Element e, ColorRendering colorRendering) {
		setAttributeValue(e, COLOR_RENDERING_ATTRIBUTE, colorRendering.getValue(), DEFAULT_NAMESPACE);
	}
    
    public static void setTextRendering(Element e, TextRendering textRendering) {
        setAttributeValue(e, TEXT_RENDERING_ATTRIBUTE, textRendering.getValue(), DEFAULT_NAMESPACE);
    }
    
    public static void setShapeRendering(Element e, ShapeRendering shapeRendering) {
        setAttributeValue(e, SHAPE_RENDERING_ATTRIBUTE, shapeRendering.getValue(), DEFAULT_NAMESPACE);
    }
    
    public static void setImageRendering(Element e, ImageRendering imageRendering) {
        setAttributeValue(e, IMAGE_RENDERING_ATTRIBUTE, imageRendering.getValue(), DEFAULT_NAMESPACE);
    }
    
    public static void setColorInterpolation(Element e, ColorInterpolation value) {
        setAttributeValue(e, COLOR_INTERPOLATION_ATTRIBUTE, value.getValue(), DEFAULT_NAMESPACE);
    }

    public static Element createSvg() {
        return new Element(SVG_TAG, DEFAULT_NAMESPACE);
    }

	private static final String VERSION_ATTRIBUTE = "version";
	
	public static void setVersion(Element e, String version) {
		setAttributeValue(e, VERSION_ATTRIBUTE, version, DEFAULT_NAMESPACE);
	}
	
	public static Element createDefs() {
		return new Element(DEFS_TAG, DEFAULT_NAMESPACE);
	}

	public static Element createDesc() {
		return new Element(DESC_TAG, DEFAULT_NAMESPACE);
	}
	
	/**
	 * Builds a use element that points at a local id: hrefId "shape1" becomes "#shape1" on the
	 * xlink href attribute. A null id becomes "#null", because StringBuffer.append writes null as
	 * text.
	 */
	public static Element createUse(String hrefId) {
		Element ret = new Element(USE_TAG, DEFAULT_NAMESPACE);
		XLinkAttributes.setHref(ret, new StringBuffer().append("#")
				.append(hrefId).toString());
		return ret;
	}
	
	public static void setTransform(Element e, String transform) {
		setAttributeValue(e, TRANSFORM_ATTRIBUTE, transform, DEFAULT_NAMESPACE);
	}

    public static void setFontFamily(Element e, String fontFamily) {
        setAttributeValue(e, FONT_FAMILY_ATTRIBUTE, fontFamily, DEFAULT_NAMESPACE);
    }

	/**
	 * Public route for any attribute name; it always takes the unprefixed branch of
	 * setAttributeValue.
	 */
	public static final void setAttribute(Element e, String name, String value) {
		setAttributeValue(e, name, value, DEFAULT_NAMESPACE);
	}

	// SVG attributes in the default namespace are written without a namespace
	private static void setAttributeValue(Element e, String name, String value, Namespace defaultNamespace) {
		// Reference check: only the DEFAULT_NAMESPACE instance itself selects NO_NAMESPACE, and
		// any other namespace is applied to the attribute as given.
		if (defaultNamespace == DEFAULT_NAMESPACE)
			e.setAttribute(name, value, Namespace.NO_NAMESPACE);
		else 
		    e.setAttribute(name, value, defaultNamespace);
	}
    
    /**
     * Narrowing to float before formatting drops double noise: 0.1 + 0.2 prints as
     * "0.30000000000000004" as a double but as "0.3" after the cast. Digits beyond float precision
     * are lost.
     */
    public static void setFontSize(Element e, double pointSize) {
        setAttributeValue(e, FONT_SIZE_ATTRIBUTE, Float.toString((float) pointSize), DEFAULT_NAMESPACE);
    }
    
    /**
     * Writes a fixed keyword for each known style. INHERIT returns without touching the element,
     * so any earlier font-style stays. Any other value, null included, throws
     * IllegalArgumentException.
     */
    public static final void setFontStyle(Element e, FontStyle fontStyle) {
        if (fontStyle == FontStyle.NORMAL) {
            setAttribute(e, FONT_STYLE_ATTRIBUTE, "normal");
        } else if (fontStyle == FontStyle.ITALIC) {
            setAttribute(e, FONT_STYLE_ATTRIBUTE, "italic");
        } else if (fontStyle == FontStyle.OBLIQUE) {
            setAttribute(e, FONT_STYLE_ATTRIBUTE, "oblique");
        } else if (fontStyle == FontStyle.INHERIT) {
            return;
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Unknown FontStyle: ").append(fontStyle).toString());
        }
    }
    
    public static void setFontWeight(Element e, FontWeight fontWeight) {
        setAttributeValue(e, FONT_WEIGHT_ATTRIBUTE, fontWeight.getValue(), DEFAULT_NAMESPACE);
    }

    /**
     * NONE takes priority over every other member and writes "none". Otherwise INHERIT suppresses
     * output. Otherwise each member's getValue is written followed by a space, in set iteration
     * order, which leaves a trailing space. Members must be TextDecoration, or the cast throws
     * ClassCastException.
     */
    public static void setTextDecoration(Element e, Set textDecoration) {
        StringBuffer sb = new StringBuffer();
        if (textDecoration.contains(TextDecoration.NONE)) {
            sb.append("none");
        } else if (textDecoration.contains(TextDecoration.INHERIT)) {
            // nothing
        } else {
            TextDecoration current;
            for (Iterator it = textDecoration.iterator(); it.hasNext();) {
                current = (TextDecoration) it.next();
                sb.append(current.getValue()).append(' ');
            }
        }
        // An empty buffer, from INHERIT or an empty set, leaves the attribute unset, so any
        // earlier value stays.
        if (sb.length() != 0)
            setAttributeValue(e, TEXT_DECORATION_ATTRIBUTE, sb.toString(), DEFAULT_NAMESPACE);
    }
    
    /**
     * Single-value variant: writes getValue directly, with no NONE or INHERIT special cases.
     */
    public static final void setTextDecoration(Element e, TextDecoration textDecoration) {
        setAttributeValue(e, TEXT_DECORATION_ATTRIBUTE, textDecoration.getValue(), DEFAULT_NAMESPACE);
    }
	
	/**
	 * The stroke, fill, opacity and width setters store caller-formatted text verbatim.
	 */
	public static void setStroke(Element e, String stroke) {
		setAttributeValue(e, STROKE_ATTRIBUTE, stroke, DEFAULT_NAMESPACE);
	}

    public static void setStrokeOpacity(Element e, String strokeOpacity) {
        setAttributeValue(e, STROKE_OPACITY_ATTRIBUTE, strokeOpacity, DEFAULT_NAMESPACE);
    }
		
	public static void setFill(Element e, String fill) {
		setAttributeValue(e, FILL_ATTRIBUTE, fill, DEFAULT_NAMESPACE);
	}
    
    public static void setFillOpacity(Element e, String fillOpacity) {
        setAttributeValue(e, FILL_OPACITY_ATTRIBUTE, fillOpacity, DEFAULT_NAMESPACE);
    }

    public static void setStrokeWidth(Element e, String strokeWidth) {
        setAttributeValue(e, STROKE_WIDTH_ATTRIBUTE, strokeWidth, DEFAULT_NAMESPACE);
    }
    
    /**
     * Copies the rectangle's position and size through the double setters: bounds (0, 0, 10, 5)
     * gives x="0.0" y="0.0" width="10.0" height="5.0".
     */
    public static Element createRect(Rectangle2D bounds) {
        Element ret = new Element(RECT_TAG, DEFAULT_NAMESPACE);
        setX(ret, bounds.getX());
        setY(ret, bounds.getY());
        setWidth(ret, bounds.getWidth());
        setHeight(ret, bounds.getHeight());
        return ret;
    }
    
    /**
     * Each length is written followed by a space: {5f, 3f} gives "5.0 3.0 ". An empty array still
     * sets an empty attribute. The initial capacity of 23 is only a starting size, and the buffer
     * grows as needed.
     */
    public static void setStrokeDashArray(Element e, float[] v) {
        StringBuffer sb = new StringBuffer(23);
        for (int i = 0; i < v.length; i++) {
            sb.append(Float.toString(v[i])).append(' ');
        }
        setStrokeDashArray(e, sb.toString());
    }
    
    /**
     * Stores the dash list verbatim; the float-array overload funnels into this one.
     */
    public static void setStrokeDashArray(Element e, String v) {
        setAttributeValue(e, STROKE_DASHARRAY_ATTRIBUTE, v, DEFAULT_NAMESPACE);
    }
    
    public static void setStrokeDashOffset(Element e, String v) {
        setAttributeValue(e, STROKE_DASHOFFSET_ATTRIBUTE, v, DEFAULT_NAMESPACE);
    }
    
    public static void setStrokeMiterLimit(Element e, String v) {
        setAttributeValue(e, STROKE_MITERLIMIT_ATTRIBUTE, v, DEFAULT_NAMESPACE);
    }

    public static Element createTspan() {
        return new Element(TSPAN_TAG, DEFAULT_NAMESPACE);
    }

    /**
     * Double.toString always writes a fraction, so 3 becomes "3.0". Magnitudes below 0.001 or at
     * least ten million switch to exponent form such as "1.0E-4".
     */
    public static final void setX(Element e, double x) {
        setAttributeValue(e, X_ATTRIBUTE, Double.toString(x), DEFAULT_NAMESPACE);
    }
    
    public static final void setY(Element e, double y) {
        setAttributeValue(e, Y_ATTRIBUTE, Double.toString(y), DEFAULT_NAMESPACE);
    }
    
    public static final void setWidth(Element e, double width) {
        setAttributeValue(e, WIDTH_ATTRIBUTE, Double.toString(width), DEFAULT_NAMESPACE);
    }
    
    public static final void setHeight(Element e, double height) {
        setAttributeValue(e, HEIGHT_ATTRIBUTE, Double.toString(height), DEFAULT_NAMESPACE);
    }

    public static final void setRotate(Element e, double value) {
        setAttributeValue(e, ROTATE_ATTRIBUTE, Double.toString(value), DEFAULT_NAMESPACE);
    }

    public static final Element createPattern() {
        return new Element(PATTERN_TAG, DEFAULT_NAMESPACE);
    }
    
    /**
     * Maps the two known units to their SVG keywords. Anything else, null included, throws a plain
     * RuntimeException.
     */
    public static final void setPatternUnits(Element patternElement, PatternUnits patternUnits) {
        if (patternUnits == PatternUnits.OBJECT_BOUNDING_BOX) {
            setAttributeValue(patternElement, PATTERN_UNITS_ATTRIBUTE, "objectBoundingBox", DEFAULT_NAMESPACE);
        } else if (patternUnits == PatternUnits.USER_SPACE_ON_USE) {
            setAttributeValue(patternElement, PATTERN_UNITS_ATTRIBUTE, "userSpaceOnUse", DEFAULT_NAMESPACE);
        } else {
            throw new RuntimeException(new StringBuffer().append("Unknown PatternUnits: ").append(patternUnits).toString());
        }
     }

    /**
     * Unlike most setters here, null is accepted and leaves the element untouched. An unknown cap
     * throws RuntimeException rather than IllegalArgumentException.
     */
    public static final void setStrokeLineCap(Element e, LineCap strokeLineCap) {
        if (strokeLineCap == LineCap.BUTT) {
            setAttributeValue(e, STROKE_LINECAP_ATTRIBUTE, "butt", DEFAULT_NAMESPACE);
        } else if (strokeLineCap == LineCap.ROUND) {
            setAttributeValue(e, STROKE_LINECAP_ATTRIBUTE, "round", DEFAULT_NAMESPACE);
        } else if (strokeLineCap == LineCap.SQUARE) {
            setAttributeValue(e, STROKE_LINECAP_ATTRIBUTE, "square", DEFAULT_NAMESPACE);
        } else if (strokeLineCap == null) {
            // do nothing
        } else {
            throw new RuntimeException(new StringBuffer().append("Unknown LineCap: ").append(strokeLineCap).toString());
        }
    }
    
    /**
     * Has no skip case: null or any unlisted anchor throws RuntimeException.
     */
    public static final void setTextAnchor(Element e, TextAnchor textAnchor) {
        if (textAnchor == TextAnchor.START) {
            setAttributeValue(e, TEXT_ANCHOR_ATTRIBUTE, "start", DEFAULT_NAMESPACE);
        } else if (textAnchor == TextAnchor.MIDDLE) {
            setAttributeValue(e, TEXT_ANCHOR_ATTRIBUTE, "middle", DEFAULT_NAMESPACE);
        } else if (textAnchor == TextAnchor.END) {
            setAttributeValue(e, TEXT_ANCHOR_ATTRIBUTE, "end", DEFAULT_NAMESPACE);
        } else {
            throw new RuntimeException(new StringBuffer().append("Unknown TextAnchor: ").append(textAnchor).toString());
        }
    }
    
    /**
     * The point list is written verbatim and must already be formatted by the caller.
     */
    public static final void setPoints(Element element, String points) {
        setAttributeValue(element, POINTS_ATTRIBUTE, points, DEFAULT_NAMESPACE);
    }
    
    /**
     * INHERIT writes nothing and keeps any earlier value. Null or an unknown join throws
     * IllegalArgumentException.
     */
    public static final void setStrokeLineJoin(Element element, LineJoin value) {
        if (value == LineJoin.BEVEL) {
            setAttribute(element, STROKE_LINEJOIN_ATTRIBUTE, "bevel");
        } else if (value == LineJoin.MITER) {
            setAttribute(element, STROKE_LINEJOIN_ATTRIBUTE, "miter");
        } else if (value == LineJoin.ROUND) {
            setAttribute(element, STROKE_LINEJOIN_ATTRIBUTE, "round");
        } else if (value == LineJoin.INHERIT) {
            // nothing
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Unknown Svg.LineJoin: ").append(value).toString());
        }
    }
    
    private static final String LINEAR_GRADIENT_TAG = "linearGradient";
    
    /**
     * Start x and y are written only when nonzero, end x only when it is not 100, and end y only
     * when nonzero. For example, start (0, 0) and end (100, 50) produce just y2="50.0". The spread
     * method is written next, then one stop child per color stop.
     */
    public static final Element createLinearGradient(LinearGradient linearGradient) {
        Element ret = new Element(LINEAR_GRADIENT_TAG, DEFAULT_NAMESPACE);
        DoublePoint d;
        d = linearGradient.getStartPoint();
        if (d.x != 0) {
            setX1(ret, d.x);
        }
        if (d.y != 0) {
            setY1(ret, d.y);
        }
        d = linearGradient.getEndPoint();
        if (d.x != 100) {
            setX2(ret, d.x);
        }
        if (d.y != 0) {
            setY2(ret, d.y);
        }
        setSpreadMethod(ret, linearGradient.getSpreadMethod());
        // Stops are appended in the array order that getSortedColorStops returns, so document
        // order follows that sort.
        List colorStops = java.util.Arrays.asList(linearGradient.getSortedColorStops());
        for (Iterator it = colorStops.iterator(); it.hasNext();) {
            ColorStop current = (ColorStop) it.next();
            ret.addContent(createStop(current.getColor(), current.getOffset()));
        }
        return ret;
    }
    private static final String STOP_TAG = "stop";
    /**
     * Each stop carries a color and an offset; both are written unprefixed through setAttribute.
     */
    private static Element createStop(Color color, double offset) {
        Element ret = new Element(STOP_TAG, DEFAULT_NAMESPACE);
        setStopColor(ret, color);
        setStopOffset(ret, offset);
        return ret;
    }
    private static final String STOP_OFFSET_ATTRIBUTE = "offset";
    /**
     * The offset is written as a double with no clamping: 0.5 gives "0.5".
     */
    private static void setStopOffset(Element stop, double offset) {
        setAttribute(stop, STOP_OFFSET_ATTRIBUTE, Double.toString(offset));
    }
    private static final String STOP_COLOR_ATTRIBUTE = "stop-color";
    private static void setStopColor(Element stop, Color color) {
        // The color text comes from XMLUtils.createCssColor with its flag set to false.
        setAttribute(stop, STOP_COLOR_ATTRIBUTE, XMLUtils.createCssColor(color, false));
    }

    private static final String SPREAD_METHOD_ATTRIBUTE = "spreadMethod";
    /**
     * PAD writes nothing, so a gradient without the attribute results. Null or an unknown method
     * throws IllegalArgumentException.
     */
    private static void setSpreadMethod(Element gradientTag, SpreadMethod spreadMethod) {
        if (spreadMethod == SpreadMethod.REFLECT) {
            setAttribute(gradientTag, SPREAD_METHOD_ATTRIBUTE, "reflect");
        } else if (spreadMethod == SpreadMethod.REPEAT) {
            setAttribute(gradientTag, SPREAD_METHOD_ATTRIBUTE, "repeat");
        } else if (spreadMethod == SpreadMethod.PAD) {
            // nothing
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("Unknown spread method: ").append(spreadMethod).toString());
        }
    }

    private static final String X1_ATTRIBUTE = "x1";
    /**
     * The public coordinate setters write the value with Double.toString; createLinearGradient
     * calls them only for non-default values.
     */
    public static final void setX1(Element linearGradientElement, double x1) {
        setAttribute(linearGradientElement, X1_ATTRIBUTE, Double.toString(x1));
    }

    private static final String Y1_ATTRIBUTE = "y1";
    public static final void setY1(Element linearGradientElement, double y1) {
        setAttribute(linearGradientElement, Y1_ATTRIBUTE, Double.toString(y1));
    }

    private static final String X2_ATTRIBUTE = "x2";
    public static final void setX2(Element linearGradientElement, double x2) {
        setAttribute(linearGradientElement, X2_ATTRIBUTE, Double.toString(x2));
    }

    private static final String Y2_ATTRIBUTE = "y2";
    public static final void setY2(Element linearGradientElement, double y2) {
        setAttribute(linearGradientElement, Y2_ATTRIBUTE, Double.toString(y2));
    }

    private static final String RADIAL_GRADIENT_TAG = "radialGradient";
    /**
     * Center x, center y and radius are each written only when they differ from 0.5. A center of
     * (0.5, 0.2) with radius 0.5 yields only cy="0.2". Spread method and sorted stops follow, as
     * in the linear builder.
     */
    public static Element createRadialGradient(RadialGradient radialGradient) {
        Element ret = new Element(RADIAL_GRADIENT_TAG, DEFAULT_NAMESPACE);
        DoublePoint d;
        d = radialGradient.getCenter();
        if (d.x != 0.5) {
            setCx(ret, d.x);
        }
        if (d.y != 0.5) {
            setCy(ret, d.y);
        }
        if (radialGradient.getRadius() != 0.5) {
            setR(ret, radialGradient.getRadius());
        }
        setSpreadMethod(ret, radialGradient.getSpreadMethod());
        List colorStops = java.util.Arrays.asList(radialGradient.getSortedColorStops());
        for (Iterator it = colorStops.iterator(); it.hasNext();) {
            ColorStop current = (ColorStop) it.next();
            ret.addContent(createStop(current.getColor(), current.getOffset()));
        }
        return ret;
    }

    private static final String R_ATTRIBUTE = "r";
    /**
     * The private setters for radius and center write plain doubles, and only createRadialGradient
     * calls them.
     */
    private static void setR(Element ret, double r) {
        setAttribute(ret, R_ATTRIBUTE, Double.toString(r));
    }

    private static final String CX_ATTRIBUTE = "cx";
    private static void setCx(Element ret, double cx) {
        setAttribute(ret, CX_ATTRIBUTE, Double.toString(cx));
    }

    private static final String CY_ATTRIBUTE = "cy";
    private static void setCy(Element ret, double cy) {
        setAttribute(ret, CY_ATTRIBUTE, Double.toString(cy));
    }
}
