package com.zalberio.dp;

/**
 *
 * A Histogram manages the binning of a set of scalar values.
 * <p>
 * A Histogram computes the values of the cutoffs, that is, the
 * value of the smallest number that would fall into the next
 * bin up.
 * <p>
 * Bins are open ended on the bottom and closed on the top.
 */
public class Histogram {
  /**
   * Upper bound on bins. Integral data with a wider range gets wider bins rather than more of
   * them.
   */
  private static final int MAX_BARS = 100;

  private Attribute min;
  private Attribute max;
  private int numBars;
  private double barWidth;
  private int[] counts;
  private double[] cutOffs;

  /**
   * Basic constructor.
   */
  public Histogram() {}
  /**
   * Constructs a Histogram from Attribute min and max values.
   * <p>
   * The number of bins calculated from the range of the data.
   * The number of bins is at most <code>MAX_BARS</code> or 100.
   * @param min the smallest Attribute in the set of values
   * @param max the largest Attribute in the set of values
   * @throws UnsupportedTypeException if Attribute type is not a number
   */
  public Histogram(Attribute min, Attribute max) {
    this.min = min;
    this.max = max;
    // Range is taken from the scalar values, so min must not be greater than max.
    double range = (max.getScalar() - min.getScalar());
    switch (min.getType()) {
      // integral attribute types: one bin per unit of range
      case Attribute.TYPE_INT:
      case Attribute.TYPE_STRING:
      case Attribute.TYPE_DATE:
        // One bin per whole unit of range, capped at MAX_BARS. A range of 7 gives 7 bins of width
        // 1. A range of 250 gives 100 bins of width 2.5. A range below 1 truncates to 0 bins,
        // which is raised to 1.
        this.numBars = Math.min((int)range,MAX_BARS);
        if (this.numBars == 0)
          this.numBars = 1;
        break;
      // floating point attribute type
      case Attribute.TYPE_DOUBLE:
        this.numBars = MAX_BARS;
        break;
      default:
        throw new UnsupportedTypeException("Can't compute a Histogram based on "+
            min.getTypeAsString()+" type column data.");
    }
    // Depends on numBars being at least 1. When min equals max, the width is 0.
    this.barWidth = range / this.numBars;
    this.counts = new int[this.numBars];
    for (int i = 0; i < this.numBars; i++)
      counts[i] = 0;
    computeCutOffs();
  }


  /**
   * Gets the minimum value Attribute.
   * @return the minimum value Attribute
   */
  public Attribute getMin() {
    return this.min;
  }

  /**
   * Gets the maximum value Attribute.
   * @return the maximum value Attribute
   */
  public Attribute getMax() {
    return this.max;
  }

  /**
   * Gets the number of bins.
   * @return number of bins
   */
  public int getNumBars() {
    return this.numBars;
  }

  /**
   * Gets the bin width.
   * @return bin width
   */
  public double getBarWidth() {
    return this.barWidth;
  }

  /**
   * Adds an Attribute to the Histogram.
   * The Attribute value is recorded in a bin.
   * @param a the Attribute to include in the Histogram
   */
  public void addValue(Attribute a) {
    // find the bucket the Attribute falls into
    int i = 0;
    double dat = a.getScalar();
    // Values at or below the first cutoff land in bin 0, including values below min. The last
    // cutoff equals max, so a value above max runs past the end of cutOffs and throws
    // ArrayIndexOutOfBoundsException.
    while(dat > this.cutOffs[i])
      i++;
    // increment the bucket count
    counts[i]++;
  }

  /**
   * Gets the count of Attributes in a specified bin.
   * @param i the index of the bin
   * @return the number of attributes in the bin
   */
  public int getCount(int i) {
    return this.counts[i];
  }

 /**
   * Gets the cutoff for a particular bin.
   * @param i index of the bin
   * @return the cutoff value of the bin
   */
  public double getCutOff(int i) {
    return this.cutOffs[i];
  }

  /**
   * Computes the cutoff values.
   */
  private void computeCutOffs() {
    this.cutOffs = new double[numBars];
    // With min 0, max 10 and 10 bins, the cutoffs are 1, 2, ..., 9, 10. The last one is set to max
    // exactly instead of summed, so accumulated rounding cannot push it below max. With a single
    // bin the loop does not run and cutOffs[0] is min + range, which is max.
    this.cutOffs[0] = min.getScalar() + barWidth;
    for (int i = 1; i < numBars; i++)
      if (i < numBars-1)
        cutOffs[i] = cutOffs[i-1] + barWidth;
      else
        cutOffs[i] = max.getScalar();
  }

}
