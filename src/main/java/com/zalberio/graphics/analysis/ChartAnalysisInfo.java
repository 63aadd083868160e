package com.zalberio.graphics.analysis;

import com.zalberio.dp.Feature;
import com.zalberio.mapj.ChartProperties;

/**
 * Holds an AnalysisInfo plus section percentage values.
 */
public class ChartAnalysisInfo extends AnalysisInfo {

	float[] percentages;

	/** construct data used to analyze and draw a chart */
	public ChartAnalysisInfo(Feature feature, ChartProperties alp) throws Exception {
		super(feature, alp);
		// Percentages stay null when no value is positive. Example: values {2, -1, 6} give sum 8
		// and percentages {0.25, 0, 0.75}.
		if (sum > 0) {
			percentages = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				percentages[i] = values[i] > 0 ? (float) (values[i] / sum) : 0;
			}
		}
	}

	/**
	 * return true if the data is empty (the sum is zero)
	 * */
	public boolean isEmpty() {
		// Sum is never negative, so this is true exactly when no value is positive.
		return sum == 0;
	}

	/** return an array of percentage values (length = the number of values), or null if the sum is not positive */
	public float[] getSectionPercentages() {
		return percentages;
	}

	/** returns a string representation suitable for logging */
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		if (percentages != null) {
			buf.append(", ");
			buf.append(percentages.length);
			buf.append(" %ages=[");
			for (int i = 0; i < percentages.length; i++) {
				buf.append(percentages[i]);
				if (i < percentages.length - 1) {
					buf.append(',');
				}
			}
			buf.append("]");
		}
		return buf.toString();
	}
}
