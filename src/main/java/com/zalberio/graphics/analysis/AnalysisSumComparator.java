package com.zalberio.graphics.analysis;

import java.util.Comparator;

/** comparator to sort analysis info objects */
public class AnalysisSumComparator implements Comparator {

	private boolean ascending;

	/**
	 * construct a comparator that compares the sums of analysis info objects.
	 * @param ascending true if the list should be sorted ascending, false for descending
	 */
	public AnalysisSumComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Object o1, Object o2) {
		double sum1 = ((AnalysisInfo) o1).getSum();
		double sum2 = ((AnalysisInfo) o2).getSum();
		// Equal sums compare as 0. Otherwise the lower sum sorts first when ascending and last
		// when descending.
		return sum1 == sum2 ? 0 : sum1 < sum2 ? ascending ? -1 : 1 : ascending ? 1 : -1;
	}
}
