/*
 * Builds a legend with one row per chart section, pairing each section fill style with its column
 * name, and writes rendition edits back into the chart properties.
 */
package com.zalberio.legend;

import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.ChartProperties;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Legend class for analysis layer chart renderers.
 */
public class AnalysisLayerChartLegend extends LegendImpl
{
	private ChartProperties chartProperties;

	/**
	 * Creates a legend showing one row per chart section.
	 */
	public AnalysisLayerChartLegend(final ChartProperties chartProperties, final java.util.Hashtable initParams)
	{
		super(chartProperties.getName(), 3);
		this.chartProperties = chartProperties;
		if(initParams != null && initParams.containsKey("labelorder"))
		{
			keyPanel.setSequential(initParams.get("labelorder").equals(Legend.ORDER_ASCENDING));
		}
		Iterator renditionIter =
			this.chartProperties.getSectionFillStyles().iterator();
		Iterator i =
			this.chartProperties.getColumnNames().iterator();
		while (i.hasNext())
		{
			// The lists are walked in parallel, driven by column names, so fill styles need at
			// least as many entries.
			addRow((Rendition)renditionIter.next(), (String)i.next());
		}
	}

	public void setRenditionAt(final com.zalberio.graphics.Rendition r, int index)
	{
		super.setRenditionAt(r,index);
		if(!keyPanel.isSequential())
			index = (chartProperties.getSectionFillStyles().size()-1) - index;
		chartProperties.getSectionFillStyles().set(index,r);
	}
}
