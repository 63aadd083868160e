package com.zalberio.legend;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;
import com.zalberio.theme.IndividualValueTheme;

import java.util.Hashtable;

 /**
 * This class implements the Legend-Framework's
 * methods for processing IndividualValueThemes
 */
public class IndividualValueThemeLegend extends MultiRowThemeLegend
{
	private IndividualValueTheme theme;
	private Attribute[] attributes;

	/**
	 * Constructs a IndividualValueThemeLegend instance from a
	 * {@link IndividualValueTheme} instance.
	 * @param r the IndividualValueTheme to draw.
	 */
	public IndividualValueThemeLegend(IndividualValueTheme r, Hashtable initProps)
	{
		super(r, initProps);
		theme = r;
		// Attributes are captured once. Row i corresponds to attributes[i], and setRenditionAt
		// relies on that order.
		attributes = theme.getAttributes();
		for(int i = 0; i < attributes.length; i++)
		{
			Attribute at = attributes[i];
			addRow(theme.getRendition(at), formatValue(at));
		}
	}


	/**
	 * Sets the style rendition of a row in the legend.  This method uses the row
	 * index of the legend to determine the Attribute whose style needs to be changed
	 * and make the corresponding change in the IndividualValueTheme.
	 * @param newRendition the new rendition for the row.
	 * @param rowIndex the index of the row to change style for.
	 */
	public void setRenditionAt(Rendition newRendition, int rowIndex)
	{
		super.setRenditionAt(newRendition, rowIndex);
		// The theme is updated as well as the legend, so the map rendering matches the edited row.
		theme.add(attributes[rowIndex], newRendition);
	}
}
