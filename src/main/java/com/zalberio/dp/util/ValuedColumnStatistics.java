package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.List;

/**
 * Class extends column statistics functionality
 * by adding values field and a getter for it.
 * Values represent all values of the column.
 * 
 * @see ColumnStatisticsImpl
 */
public class ValuedColumnStatistics extends ColumnStatisticsImpl {

	// all values
	List values=null;


	/**
	 * Default constructor
	 */
	public ValuedColumnStatistics() {}
	
	
	/**
	 * Constructs ColumnStatistics with minValue, maxValue, recordCount, median, stdDev and histogram.
	 * @param minValue minimum attribute value in column
	 * @param maxValue maximum attribute value in column
	 * @param recordCount number of values in column
	 * @param median middle value in column
	 * @param stdDev standard deviation of values in column
	 * @param histogram histogram of the column with the specified number of bins
	 * @param values list of all values in the column
	 */
	public ValuedColumnStatistics(Attribute minValue, Attribute maxValue,
								  int recordCount,
								  double median, double stdDev,
								  Histogram histogram,
								  List values) {
		// The list is kept as passed, so later changes to it show through getValues. recordCount
		// is not checked against its size.
		super(minValue, maxValue, recordCount, median, stdDev, histogram);		
		this.values=values;
	}

	/**
	 * Constructs ColumnStatistics with minValue, maxValue, recordCount, median and stdDev.
	 * @param minValue minimum attribute value in column
	 * @param maxValue maximum attribute value in column
	 * @param recordCount number of values in column
	 * @param median middle value in column
	 * @param stdDev standard deviation of values in column
	 * @param values list of all values in the column
	 */
	public ValuedColumnStatistics(Attribute minValue, Attribute maxValue,
								  int recordCount,
								  double median, double stdDev,
								  List values) {
		super(minValue, maxValue, recordCount, median, stdDev);		
		// values is stored as given and may be null; the default constructor also leaves it null,
		// so getValues can return null.
		this.values=values;
	}
	

	
	/**
	 * Returns the list of all the values in the column.
	 * @return list of values in the column
	 */
	public List getValues() {return values;};
}
