package com.zalberio.graphics.analysis;

import com.zalberio.dp.Feature;
import com.zalberio.mapj.StackedBarChartProperties;

/**
 * Holds the values of a stacked bar chart; the section percentages come from ChartAnalysisInfo.
 */
public class StackedBarInfo extends ChartAnalysisInfo {

	public StackedBarInfo(Feature feature, StackedBarChartProperties alp) throws Exception {
		super(feature, alp);
	}
}
