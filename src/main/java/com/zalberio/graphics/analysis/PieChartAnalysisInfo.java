package com.zalberio.graphics.analysis;

import com.zalberio.dp.Feature;
import com.zalberio.mapj.PieChartProperties;

/**
 * Holds a ChartAnalysisInfo plus section angle values (each value's "angle" on the pie).
 */
public final class PieChartAnalysisInfo extends ChartAnalysisInfo {

	private float[] sweeps;

	/** constructs the vector data used to analyze and draw a pie chart */
	public PieChartAnalysisInfo(Feature feature, PieChartProperties alp) throws Exception {
		super(feature, alp);
		// Sweeps stay null when there is no positive value.
		if (!isEmpty()) {
			// compute the section angles
			int range = alp.getPieChartType().getRange();
			sweeps = new float[values.length];
			// This local sum hides the inherited field and totals the sweeps assigned so far.
			float sum = 0;
			// The last sweep gets range minus the others, so the sweeps always add up to range.
			// Example: range 360 and percentages {0.25, 0, 0.75} give {90, 0, 270}. With a single
			// value the loop is skipped and that value gets all of range.
			for (int j = 0; j < values.length - 1; j++) { // don't do last entry; this prevents rounding errors
				if (super.percentages[j] > 0) { // do this check rather than assume that no values are < 0
					sweeps[j] = range * super.percentages[j];
					sum += sweeps[j];
				} else {
					sweeps[j] = 0;
				}
			}
			// assign the last entry to handle computed rounding errors
			sweeps[values.length - 1] = range - sum;
		}
	}

	/** get the array of section sweep angles */
	public float[] getSweeps() {
		return sweeps;
	}

	/** returns a string representation suitable for logging */
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		if (sweeps != null) {
			buf.append(", ");
			buf.append(sweeps.length);
			buf.append(" sweeps=[");
			for (int i = 0; i < sweeps.length; i++) {
				buf.append(sweeps[i]);
				if (i < sweeps.length - 1) {
					buf.append(',');
				}
			}
			buf.append("]");
		}
		return buf.toString();
	}
}
