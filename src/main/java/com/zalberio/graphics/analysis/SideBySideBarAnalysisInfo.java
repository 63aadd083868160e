package com.zalberio.graphics.analysis;

import com.zalberio.dp.Feature;
import com.zalberio.mapj.SideBySideBarChartProperties;

/**
 * Holds a ChartAnalysisInfo plus computed bar heights.
 */
public final class SideBySideBarAnalysisInfo extends ChartAnalysisInfo {

	// the computed section (bar) heights
	private float[] barHeights;

	// the point in the middle of the height range between min and max values
	private float middleOfHeightRange;

	/** constructor */
	public SideBySideBarAnalysisInfo(Feature feature, SideBySideBarChartProperties alp) throws Exception {
		super(feature, alp);
		// Heights start at zero, one per value. Callers fill them through the array returned by
		// getBarHeights().
		barHeights = new float[super.values.length];
	}

	/** gets the array of computed heights for each section (bar) */
	public float[] getBarHeights() {
		// Returns the live array, so writes by the caller change this object.
		return barHeights;
	}

	/** set the point in the middle of the scale between min and max values */
	public void setMiddleOfHeightRange(float value) {
		// This class never computes the value; it stays 0 until a caller sets it.
		middleOfHeightRange = value;
	}

	/** returns the point in the middle of the scale between min and max values */
	public float getMiddleOfHeightRange() {
		return middleOfHeightRange;
	}

	/** returns a string representation suitable for logging */
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		if (barHeights != null) {
			buf.append(", ");
			buf.append(barHeights.length);
			buf.append(" bar heights=[");
			for (int i = 0; i < barHeights.length; i++) {
				buf.append(barHeights[i]);
				if (i < barHeights.length - 1) {
					buf.append(',');
				}
			}
			buf.append("]");
		}
		buf.append(", middleOfHeightRange=");
		buf.append(middleOfHeightRange);
		return buf.toString();
	}
}
