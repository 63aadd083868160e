/*
 * Builds one legend row per bin of a RangedTheme, labelled "lower to upper", where each bin's
 * lower bound is the previous bin's upper bound. The first row's lower bound and the last row's
 * upper bound come from the init properties when given, otherwise from a type-based minimum and
 * the last bin's upper bound. Rendition edits go back to the theme, mirroring the index when rows
 * are not sequential.
 */
package com.zalberio.legend;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;
import com.zalberio.theme.Bin;
import com.zalberio.theme.RangedTheme;

import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * This class implements the Legend-Framework's methods for processing RangedThemes
 */
public class RangedThemeLegend extends MultiRowThemeLegend
{
	private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");

	public static final String MIN_VALUE = "minvalue";
	/**
	 * The Hashtable lookup is exact and case-sensitive; the maximum is also accepted under
	 * "maxvalue", the lower-case form used by MIN_VALUE and the other option keys.
	 */
	public static final String MAX_VALUE = "MAX_VALUE";
	private static final String TO_TEXT = strings.getString("to");
	private static final String MIN_VALUE_ERROR = "Unable to compute a minimum value for the given column.  Use setMinValue(Attribute) to specify a min value.";


	private RangedTheme theme;
	public RangedThemeLegend(RangedTheme theme, Hashtable initProperties)
	{
		super(theme, initProperties);
		this.theme = theme;

		Attribute minAtt = null;
		Attribute maxAtt = null;
		if(initProperties != null)
		{
			// Ranges default to non-sequential order unless labelorder was given; with null
			// properties the order set by the superclass is left alone.
			if(!initProperties.containsKey("labelorder"))
				keyPanel.setSequential(false);
			minAtt = (Attribute)initProperties.get(MIN_VALUE);
			maxAtt = (Attribute)initProperties.get(MAX_VALUE);
			if(maxAtt == null)
				maxAtt = (Attribute)initProperties.get("maxvalue");
		}

		if(minAtt == null)
		{
			minAtt = minimumValue();
		}
		if(maxAtt == null)
		{
			maxAtt = theme.elementAt(theme.getSize()-1).getUpperBound();
		}
		int themeSize = theme.getSize();

		// With upper bounds 10, 20, 30 and minimum 0, rows read 0 to 10, 10 to 20, 20 to max.
		for(int i = 0; i < themeSize; i++)
		{
			Bin b = theme.elementAt(i);
			Attribute upper, lower;
			if(i > 0)
			{
				lower = theme.elementAt(i-1).getUpperBound();
			}
			else
			{
				lower = minAtt;
			}

			if(i != (themeSize-1))
			{
				upper = b.getUpperBound();
			}
			else
			{
				upper = maxAtt;
			}

			String kp = formatValue(lower) + " " + TO_TEXT + " " + formatValue(upper);
			addRow(b.getRendition(), kp);
		}
	}

	public void setRenditionAt(Rendition newRendition, int rowIndex)
	{
		super.setRenditionAt(newRendition, rowIndex);
		if(!keyPanel.isSequential())
			rowIndex = (theme.getSize()-1) - rowIndex;

		theme.setRenditionAt(newRendition, rowIndex);
	}

	private Attribute minimumValue()
	{
		Attribute min = theme.elementAt(0).getUpperBound();
		// Chooses a lowest value by the first bin's type: Integer.MIN_VALUE for numbers, the epoch
		// date for dates, a resource string for strings; any other type throws.
		if(min.isNumeric())
			return new Attribute(Integer.MIN_VALUE);
		if(min.getType() == Attribute.TYPE_DATE)
			return new Attribute(new Date(0));
		if(min.getType() == Attribute.TYPE_STRING)
			return new Attribute(strings.getString("first_char_in_charset"));
		throw new RuntimeException(MIN_VALUE_ERROR);
	}
}
