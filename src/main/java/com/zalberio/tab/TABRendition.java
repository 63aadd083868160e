/*
 * Holds a map style both as typed TAB style objects (pen, brush, font, font pen, symbol) and as a
 * generic Rendition built from them, and answers Rendition queries from that inner object.
 * Constructors wrap their arguments in styles and pass them to applyStyles, which turns each style
 * into rendition properties. setValue edits only the inner rendition and marks the object dirty,
 * so the typed styles keep the values they were built with. The copy constructor and getCopy
 * duplicate both the styles and the inner rendition.
 */
package com.zalberio.tab;

import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.styles.BrushStyle;
import com.zalberio.tab.styles.FontPenStyle;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.PenStyle;
import com.zalberio.tab.styles.SymbolStyle;
import com.zalberio.tab.styles.TABStyle;
import com.zalberio.util.ObjectUtils;
import com.zalberio.util.Verify;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * A TABRendition is a rendition consisting of one or more TABStyles.
 */
public class TABRendition extends Rendition implements FontStyleConstants
{
    /**
     * Applied in this order, so the default rendition gets pen, brush, font family and symbol
     * properties in turn.
     */
    private static final TABStyle[] DEFAULT_STYLE = new TABStyle[]
    { PenStyle.DEFAULT_PEN, BrushStyle.DEFAULT_BRUSH, com.zalberio.tab.styles.FontStyle.DEFAULT_FONT, SymbolStyle.DEFAULT_SYMBOL };
    
    /**
     * Built once when the class loads; callers get a new TABRendition made by the copy
     * constructor, never this instance itself.
     */
    private static final TABRendition DEFAULT_TABRENDITION = new TABRendition(DEFAULT_STYLE);


    private PenStyle pen;

    private BrushStyle brush;

    private com.zalberio.tab.styles.FontStyle font;

    private FontPenStyle fontPen;
    
    private SymbolStyle symbol;
    
    private Rendition rendition;
    
    /** 
 	 * A flag indicating whether this object is a plain old object or a derived object
 	 * which has been modified by calling setValue().
 	 **/
    private boolean dirty;


	public static final TABRendition getDefaultRendition()
    {
        return new TABRendition(DEFAULT_TABRENDITION);
    }
        

    public TABRendition(TABStyle[] styles)
    {
		// Styles are applied in array order; a second style of the same type replaces the typed
		// field and is applied over the first.
		applyStyles(styles);
    }

    
    public TABRendition(final String fontname, final int styleminor, 
    	final int size, final Color color, final Color background)
    {
    	// fontname, size and the foreground color are checked before any style is built;
    	// background is passed on unchecked.
    	Verify.notNull(fontname,"fontname");
		Verify.greaterThan(size, 1, "size");
    	Verify.notNull(color,"foreground");
		
		// styleminor is split in two: its low byte, and bits 8 to 15 shifted right by 7, go to
		// FontPenStyle, so 0x0201 gives 1 and 4. The symbol character is 0, so no SYMBOL_STRING is
		// set.
		applyStyles(new TABStyle[] 
			{new com.zalberio.tab.styles.FontStyle(fontname), 
			 new FontPenStyle((char)0, size, (styleminor & 0xFF), 
				  	((styleminor & 0xFF00) >> 7), color, background)
			 });
    }
    
    /**
     * Apply the given TABStyle[] to the Rendition object.
     * 
     */
    private void applyStyles(final TABStyle[] styles)
    {
		// Starts from a fresh RenditionImpl, so properties come only from the styles passed to
		// this call.
		rendition = new RenditionImpl();
		
        for (int i = 0; i < styles.length; i++)
        {
			TABStyle ts = styles[i];
			
			// Any type other than the five handled cases throws a RuntimeException that names the
			// type.
			switch (ts.getType())
			{
				case TABStyle.PEN:
					pen = (PenStyle)ts;
					// Pen and brush add their properties by merging a factory-made rendition; font
					// only sets the family, and symbol is merged in place by mergeSymbol.
					rendition.merge(
						RenditionFactory.createPenRendition(
						pen.getPattern(), pen.getWidth(), pen.getColor()));
				break;
				
				case TABStyle.BRUSH:
					brush = (BrushStyle)ts;
					rendition.merge(
						RenditionFactory.createBrushRendition(
						brush.getPattern(), brush.isTransparentBackground(),
						brush.getForegroundColor(), brush.getBackgroundColor()));
				break;
				
				case TABStyle.FONT:
					font = (com.zalberio.tab.styles.FontStyle)ts;
					rendition.setValue(Rendition.FONT_FAMILY, font.getName());
				break;
				
				case TABStyle.SYMBOL:
					symbol = (SymbolStyle )ts;
					
					RenditionFactory.mergeSymbol(rendition,
						symbol.getChar(),
						symbol.getColor(),
						symbol.getPointSize(),
						symbol.getAngle());
				break;
				
				case TABStyle.FONT_PEN:
					fontPen = (FontPenStyle)ts;

					rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);

					// A character of 0 means no symbol string; the font pen then sets only size,
					// colors and styling.
					if( fontPen.getChar()!=(char)0 )
						rendition.setValue(Rendition.SYMBOL_STRING, Character.toString(fontPen.getChar()));

					rendition.setValue(Rendition.FONT_SIZE, fontPen.getPointSize());
					rendition.setValue(Rendition.SYMBOL_FOREGROUND, fontPen.getForegroundColor());
					// Foreground opacity is set to 1 here, and set again in each effect branch
					// below.
					rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
					
					// Bold maps to weight 2.0; anything else maps to 1.0.
					rendition.setValue(Rendition.FONT_WEIGHT,
						fontPen.isBold() ? 2.0 : 1.0 );
					
					rendition.setValue(Rendition.FONT_STYLE,
						fontPen.getItalics()? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL );

					final float labelangle = fontPen.getAngle();
            		
					// A zero angle leaves SYMBOL_TRANSFORM unset; otherwise the rotation uses the
					// negated angle, so 90 degrees becomes a rotation of minus half pi radians.
					if ( labelangle != 0f )
					{
						// build an affine transform
						final AffineTransform transform = AffineTransform.getRotateInstance( Math.toRadians(-labelangle) );
						rendition.setValue(Rendition.SYMBOL_TRANSFORM, transform);
					}

					rendition.setValue(Rendition.FONT_STYLE,
						fontPen.getItalics()? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL );
					
					// Only underline sets a bit (value 1) in TEXT_DECORATIONS; with no underline
					// the stored value is 0.
					int fontstyles = 0;
					
					if( fontPen.getUnderline() )
					{
						fontstyles = fontstyles | 1;
					}
					rendition.setValue(Rendition.TEXT_DECORATIONS, new Integer(fontstyles));
					
					// drop shadow, all caps and double spacing are not rendered
					if( fontPen.hasDropShadow() )
					{
					}
					
					if( fontPen.isAllCaps() )
					{
					}

					if( fontPen.isDoubleSpace() )
					{
					}
										
					// The effects are exclusive and checked in this order: border, box, halo,
					// none. Border forces a black background, and box uses the pen's background.
					// Halo sets white only when the pen's background is black; otherwise
					// SYMBOL_BACKGROUND is left unset here.
					if( fontPen.getBorder() )
					{
						rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO );
						rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.BLACK);
						// clear the transparent bit
						rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
					}
					else if( fontPen.getBox() )
					{
						rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX );
						rendition.setValue(Rendition.SYMBOL_BACKGROUND, fontPen.getBackgroundColor() );
						// clear the transparent bit
						rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
					}
					else if( fontPen.hasHalo() )
					{
						rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO );

						// a black background gets a white halo
						if( Color.BLACK.equals( fontPen.getBackgroundColor() ) )
							rendition.setValue( Rendition.SYMBOL_BACKGROUND, Color.WHITE);
						
						// clear the transparent bit
						rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
					}
					else
					{
						rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE );
					}
				break;
				
				default:
					throw new RuntimeException("Unknown style type: " + styles[i].getType());
			}
		} // for
    }
    
    /**
     * Copy constructor.
     *
     */
    public TABRendition(final TABRendition toCopy)
    {
		// Each non-null style is rebuilt through its own copy constructor; null styles stay null.
		if (toCopy.brush != null)
			this.brush = new BrushStyle(toCopy.brush);
		
		if (toCopy.font != null)
			this.font = new com.zalberio.tab.styles.FontStyle(toCopy.font);
			
		if (toCopy.fontPen != null)
			this.fontPen = new FontPenStyle(toCopy.fontPen);
			
		if (toCopy.pen != null)
			this.pen = new PenStyle(toCopy.pen);
			
		if (toCopy.symbol != null)
			this.symbol = new SymbolStyle(toCopy.symbol);
		
		// The dirty flag carries over, so a copy of a modified rendition is still reported as
		// dirty.
		dirty = toCopy.dirty;
		
		// The inner rendition is copied with getCopy rather than shared, so it must be non-null;
		// every other constructor ensures this through applyStyles.
		rendition = toCopy.rendition.getCopy();
    }

    
    /**
     * The int and float width overloads both build a single pen style; brush, font, font pen and
     * symbol stay null.
     */
    public TABRendition(float width, int pattern, Color foregroundColor)
    {
		this( new TABStyle[] {
			new PenStyle(width, pattern, foregroundColor)});
    }

    public TABRendition(int width, int pattern, Color foregroundColor)
    {
		this( new TABStyle[] {
			new PenStyle(width, pattern, foregroundColor)});
    }
    
    /**
     * Region form: a pen outline plus a brush fill, with the brush pattern narrowed to a short.
     */
    public TABRendition(float width, int pattern, Color penColor,
    	int brushPattern, Color foregroundColor, Color backgroundColor, boolean transparent)
    {    	
        this( new TABStyle[] {
			new PenStyle(width, pattern, penColor),
            new BrushStyle(foregroundColor, backgroundColor, transparent, (short)brushPattern)
         });
    }
    
    public TABRendition(int width, int pattern, Color penColor,
    	int brushPattern, Color foregroundColor, Color backgroundColor, boolean transparent)
    {    	
		this( new TABStyle[] {
			new PenStyle(width, pattern, penColor),
            new BrushStyle(foregroundColor, backgroundColor, transparent, (short)brushPattern)
         });
    }

    
    public TABRendition(char symbolChar,
    	Color foregroundColor,
		Color backgroundColor,
		int pointSize,
		String name, int styleMinor)
    {
    	// Splits styleMinor the same way as the font constructor; for example, 0x0102 gives 2 and
    	// 2.
    	final FontPenStyle fh =
			new FontPenStyle(symbolChar, pointSize,
			(styleMinor & 0xFF),
			((styleMinor & 0xFF00) >> 7), 
			foregroundColor, backgroundColor, 0f);
    	
		applyStyles(new TABStyle[]{ new com.zalberio.tab.styles.FontStyle(name), fh});
    }

    
    public TABRendition(char symbolChar,
		Color foregroundColor, int pointSize)
	{
		// Builds only a SymbolStyle, so pen, brush, font and font pen stay null.
		this( new TABStyle[] {new SymbolStyle(symbolChar, pointSize, foregroundColor)});
	}

 
    public boolean equals(Object obj)
    {
		if ( obj instanceof TABRendition )
		{
			TABRendition r = (TABRendition) obj;
			
			// Equality requires the same dirty flag as well as equal styles and inner rendition,
			// so a rendition changed by setValue never equals an untouched one.
			return	(this.dirty == r.dirty)
					&& ObjectUtils.equals(brush, r.brush)
					&& ObjectUtils.equals(font, r.font)
					&& ObjectUtils.equals(fontPen, r.fontPen)
					&& ObjectUtils.equals(pen, r.pen)			
					&& ObjectUtils.equals(symbol, r.symbol)
					&& ObjectUtils.equals(rendition, r.rendition);
		}
		
		return false;
    }
    
    public int hashCode()
    {
		// Mixes the dirty flag and each non-null style with a multiplier of 37. The inner
		// rendition is left out, and equal objects still get equal hashes because equals compares
		// all of these parts.
		int result = 37*17 + ObjectUtils.hashCode(dirty);
		
		if (brush != null)
			result = 37*result + brush.hashCode();

		if (pen != null)
			result = 37*result + pen.hashCode();
			
		if (font != null)
			result = 37*result + font.hashCode();
			
		if (fontPen != null)
			result = 37*result + fontPen.hashCode();
		
		if (symbol != null)
			result = 37*result + symbol.hashCode();

		return result;
    }
    
	
    /**
	 * @see com.zalberio.graphics.Rendition#getCopy()
	 */
	public Rendition getCopy()
	{
		// Returns a TABRendition, so a copy keeps the typed styles as well as the properties.
		return (new TABRendition(this));
	}


	/**
	 * @see com.zalberio.graphics.Rendition#getValue(Property)
	 */
	public Object getValue(Property key)
	{
		// Reads come from the inner rendition, so they reflect setValue changes that the typed
		// style getters do not.
		return rendition.getValue(key);
	}


	/**
	 * @see com.zalberio.graphics.Rendition#setValue(Property, Object)
	 */
	public void setValue(Property key, Object value)
	{
		rendition.setValue(key, value);

		// Every call marks the rendition dirty, even one that sets an unchanged value.
		dirty = true;
	}
	
	/**
	 * @see com.zalberio.graphics.Rendition#isNull()
	 */
	public boolean isNull()
	{
		// Always false: a TABRendition is never treated as a null rendition.
		return false;
	}


	/**
	 * @see com.zalberio.graphics.Rendition#isDirty()
	 */
	public boolean isDirty()
	{
		return dirty;
	}


	/**
	 * The style getters return the stored style objects, or null when the constructor did not
	 * supply that style.
	 */
	public BrushStyle getBrush()
	{
		return brush;
	}


	public com.zalberio.tab.styles.FontStyle getFont()
	{
		return font;
	}


	public FontPenStyle getFontPen()
	{
		return fontPen;
	}


	public PenStyle getPen()
	{
		return pen;
	}


	public Rendition getRendition()
	{
		// Returns the inner rendition itself, not a copy; setting values on it directly does not
		// mark this object dirty.
		return rendition;
	}


	public SymbolStyle getSymbol()
	{
		return symbol;
	}
}
