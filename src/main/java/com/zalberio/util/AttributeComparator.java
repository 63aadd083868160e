package com.zalberio.util;

import com.zalberio.dp.Attribute;

import java.util.Comparator;

/**
 * The <code>AttributeComparator</code> class represents the comparator for
 * comparing two attributes.
 */
public class AttributeComparator
  implements Comparator
{
  private boolean ascending = true;
  
  /**
   * Constructor for Attribute comparator, default option is set to true for ascending order.
   */
  public AttributeComparator() {}
 
  /**
   * Constructor for Attribute comparator, custom option is true in case the order
   * could be ascending otherwise descending.
   * @param ascending boolean flag in case custom order for sorting.
   */
  public AttributeComparator(boolean ascending) {
    this.ascending = ascending;
  }
  
  /**
   * compare the two Attributes.
   * @param o1 first Attribute for comparing.
   * @param o2 second Attribute for comparing.
   * @return zero if o1 and o2 are the same . otherwise whatever <code>Attribute.compare()</code>
   * returns.
   */
  public int compare(Object o1,
                     Object o2) {
     return ascending ? ((Attribute)o1).compare((Attribute) o2) : 
                         ((Attribute)o2).compare((Attribute) o1);
  }
  
  
 /**
  * Returns true if the objects are equal
  * @param obj the reference object with which to compare.
  * @return true other wise false
  */
  public boolean equals(java.lang.Object obj) {
      return super.equals(obj);
  }
}
