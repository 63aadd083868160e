package com.zalberio.graphics.text;

import com.zalberio.util.ObjectUtils;

import java.io.Serializable;

/**
 * The label priority of a placed label.
 */
public class LabelPriority implements Serializable
{
  private int groupPriority;
  private double intraLayerPriority;
  private boolean priorityCumulative;
  private boolean intraLayerPriorityCumulative;

  private static final String groupPriorityKey = "groupPriority";
  private static final String intraLayerPriorityKey = "intraLayerPriority";

  /**
   * Creates an object with given group priority and
   * zero intra-layer priority.
   */
  public LabelPriority(int grouplabelPriority)
  {
    this(grouplabelPriority, 0.0);
  }

  /**
   * Creates an object with given priority
   */
  public LabelPriority(int groupLabelPriority, double intraLayerLabelPriority)
  {
    initialize(groupLabelPriority, intraLayerLabelPriority, false, false);
  }

  public LabelPriority(int groupLabelPriority, double intraLayerLabelPriority, boolean priorityCumulative, boolean intraLayerPriorityCumulative)
  {
    initialize(groupLabelPriority, intraLayerLabelPriority, priorityCumulative, intraLayerPriorityCumulative);
  }

  /**
   * Shared by all constructors; the two-argument forms leave both cumulative flags false.
   */
  void initialize(int groupLabelPriority, double intraLayerLabelPriority, boolean priorityCumulative, boolean intraLayerPriorityCumulative)
  {
    groupPriority = groupLabelPriority;
    intraLayerPriority = intraLayerLabelPriority;
    this.priorityCumulative = priorityCumulative;
    this.intraLayerPriorityCumulative = intraLayerPriorityCumulative;
  }

  public int getGroupPriority()
  {
    return groupPriority;
  }

  public void setGroupPriority(int groupLabelPriority)
  {
    this.groupPriority = groupLabelPriority;
  }

  public double getIntraLayerPriority()
  {
    return intraLayerPriority;
  }

  public void setIntraLayerPriority(double intraLayerLabelPriority)
  {
    this.intraLayerPriority = intraLayerLabelPriority;
  }

  public boolean isPriorityCumulative()
  {
    return priorityCumulative;
  }

  public boolean isIntraLayerPriorityCumulative()
  {
    return intraLayerPriorityCumulative;
  }

  /**
   * Compares this object with the specified object for order.
   * Returns a negative integer, zero, or a positive integer
   * as this object is less than, equal to, or greater than the
   * specified object.
   * @return negative if this < obj; 0 if this == obj; positive if this > obj.
   */
  public int compareTo(LabelPriority obj)
  {
    // Group decides whenever it differs: groups 3 and 5 give -2 whatever the intra-layer values.
    int ret = groupPriority - obj.getGroupPriority();
    // Double.compare orders NaN above every value and -0.0 below 0.0.
    if (ret == 0) ret = Double.compare(intraLayerPriority, obj.getIntraLayerPriority());
    return ret;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof LabelPriority))
    {
      return false;
    }
    LabelPriority that = (LabelPriority)obj;
    return

    (
    this.intraLayerPriorityCumulative == that.intraLayerPriorityCumulative
            && this.priorityCumulative == that.priorityCumulative
            && this.groupPriority == that.groupPriority
            && this.intraLayerPriority == that.intraLayerPriority
    );
  }

  /**
   * Generate a hash code for this object.
   * @return the hash code value for this object.
   */
  public int hashCode()
  {
    // Uses the same four fields as equals, so equal objects get equal hash codes.
    int ret = 23;
    ret = 37*ret + ObjectUtils.hashCode(this.intraLayerPriorityCumulative);
    ret = 37*ret + ObjectUtils.hashCode(this.priorityCumulative);
    ret = 37*ret + this.groupPriority;
    ret = 37*ret + ObjectUtils.hashCode(this.intraLayerPriority);

    return ret;
  }
}
