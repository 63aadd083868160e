package com.zalberio.legend;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.Verify;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Legend built from the renditions of the features in a FeatureSet.
 */
public class CartographicLegend extends LegendImpl
{
	private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");
	private static final String DESCRIPTION_COLUMN_WARNING = "The specified description column is not in the featureset - default descriptions will be used.";
	private static final String NULL_RENDITION_ERROR      = "Both the FeatureSet and a Feature within it have a null rendition.";


	private boolean featureRows;
	/**
	 * This holds the renditions already shown. Equal renditions are added only once, keeping the
	 * description of the first feature that had them.
	 */
	private ArrayList renditions;
	/**
	 * The boolean constructor leaves this at 1, and addFeatureSet applies that value when
	 * featureRows is false.
	 */
	private int geometryType = 1;


	/**
		* Creates a CartographicLegend, with the given title.
		*
		* @param title Legend title.
		*/
	public CartographicLegend(
		final String title,
		final int geomType)
	{
		super(title, geomType);
		this.geometryType = geomType;
		this.renditions = new ArrayList();
	}

	public CartographicLegend(
		final String title,
		final boolean featureRows)
	{
		super(title);
		this.featureRows = featureRows;
		this.renditions = new ArrayList();
	}

	public CartographicLegend(
		final String title)
	{
		// The default geometry type is 1.
		this(title, 1);
	}

	public void addRow(Rendition r, String description)
	{
		if (!renditions.contains(r))
		{
			renditions.add(r);
			super.addRow(r, description);
		}
	}

	private void addFeatureRow(Rendition r, String description, int geomType) {
		if(!renditions.contains(r)) {
			renditions.add(r);
			super.keyPanel.addRowForGeometry(r,description,geomType);
		}
	}

	public void removeRow(int row) {
		renditions.remove(getRenditionAt(row));
		super.removeRow(row);
	}

	/**
	 * Adds the given FeatureSet to the information shown in the legend.
	 * @param features FeatureSet whose information is to be added to the legend.
	 * @param descriptionColumn text to go alongside the renditions in the legend. If features contains a table column
	 * with this name, data values from that column will be used, otherwise a "Point", "Line", "Region" default text description will be used.
	 */
	public void addFeatureSet(
		final FeatureSet features,
		final String descriptionColumn)
	{
		Verify.notNull(features, "features");

		try
		{
			// A copy is taken, and it is copied again before each merge, so the FeatureSet's own
			// rendition is never modified.
			Rendition tableRendition = features.getRendition();
			if(tableRendition != null)
				tableRendition = tableRendition.getCopy();
			Feature f = features.getNextFeature();
			String description = null;
			int descriptionColIdx = -1;
			if (descriptionColumn != null)
			{
				descriptionColIdx =
					features.getTableInfo().getColumnIndex(descriptionColumn);
			}
			// A column name that cannot be found only logs a warning. Descriptions then fall back
			// to the geometry-type text.
			if(descriptionColIdx == -1 && descriptionColumn != null)
				LogProvider.getLog().warn(DESCRIPTION_COLUMN_WARNING);
			if(!featureRows)
				super.keyPanel.setGeometry(geometryType);
			String defPt = strings.getString("Point");
			String defLine = strings.getString("Line");
			String defRegion = strings.getString("Region");
			String defUnknown = strings.getString("Unknown");
			Rendition rendition = null;
			while (f != null)
			{
				Rendition featureRend = f.getRendition();
				Geometry geom = f.getGeometry();
				// Features without geometry produce no row.
				if(geom != null) {
					int featureType = geom.getType();
					if(featureRend != null)
						featureRend = featureRend.getCopy();
					rendition = null;
					// If both the feature and table styles are set, they are merged with the
					// feature style applied over the table copy. If only one is set, that one is
					// used. If neither is set, processing stops with an exception.
					if( (featureRend != null && !featureRend.isNull())
						&&(tableRendition != null && !tableRendition.isNull()))
					{
						// both table styles and feature styles are active, merge
						rendition = tableRendition.getCopy();
						rendition.merge(featureRend);
					}
					else if( (featureRend != null && !featureRend.isNull())
						&&(tableRendition == null || tableRendition.isNull()))
					{
						// only feature styles active, use it
						rendition = featureRend;
					}
					else if( (featureRend == null || featureRend.isNull())
						&&(tableRendition != null && !tableRendition.isNull()))
					{
						// table styles active, use them
						rendition = tableRendition.getCopy();
					}
					else if( (tableRendition == null || tableRendition.isNull())
					&&(featureRend == null || featureRend.isNull()))
					{
							// no styles active, this should never happen, throw exception
						throw new Exception(NULL_RENDITION_ERROR);
					}
					// Values from the description column take precedence over the geometry-type
					// default.
					if(descriptionColIdx != -1)
						description = formatValue(f.getAttribute(descriptionColIdx));
					else
					{
						switch(featureType)
						{
							case 1:
									description = defPt;
									break;
							case 2:
									description = defLine;
									break;
							case 3:
									description = defRegion;
									break;
							case 4:
									description = defUnknown;
									break;
							default:
									description = defUnknown;
						} //end switch
					} //end if
					// In featureRows mode every geometry type gets its own row. Otherwise, type 4
					// is never added.
					if(featureRows)
						addFeatureRow(rendition, description, featureType);
					else if(featureType != 4 )
						addRow(rendition, description);
				} //end if
				f = features.getNextFeature();
			} // end while
		} // end try
		catch (Exception e)
		{
			LogProvider.getLog().error("Error processing FeatureSet.", e);
			throw new RuntimeException(e);
		}
	}

}
