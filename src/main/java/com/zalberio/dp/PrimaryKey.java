package com.zalberio.dp;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A primary key is a unique identifier for Features held
 * in FeatureSets.  A primary key may consist of one or
 * more Attributes.
 */

public class PrimaryKey implements Serializable{
  protected Attribute[] attributes;

  public PrimaryKey(Attribute a) {
    this.attributes = new Attribute[1];
    this.attributes[0] = a;
  }

  /**
   * The array is stored as given. Later changes the caller makes to it show through in this key.
   */
  public PrimaryKey(Attribute[] a) {
    this.attributes = a;
  }

  /**
   * Deep copy: each Attribute is rebuilt with its copy constructor, so the new key shares no
   * Attribute with pk.
   */
  public PrimaryKey(PrimaryKey pk) {
    int pklen = pk.attributes.length;
    attributes = new Attribute[pklen];
    for (int i = 0; i < pklen; i++)
      attributes[i] = new Attribute(pk.attributes[i]);
  }

  /**
   * Leaves attributes null. Every other method dereferences it, so it must be assigned before use.
   */
  public PrimaryKey() {}

  public Iterator getAttributeIterator() {
    return new Iterator() {

      private int index = 0;

      public void remove() {
        throw new UnsupportedOperationException
            ("Method remove not supported in AttributeIterator's.");
      }

      public Object next() {
        return PrimaryKey.this.attributes[index++];
      }

      public boolean hasNext() {
        return (index < PrimaryKey.this.attributes.length);
      }
    };
  }

  /**
   * Gets the number of Attributes in this PrimaryKey
   * @return the number of attributes
   */
  public int getAttributeCount()
  {
      return this.attributes.length;
  }

    /**
     * Gets the specified Attribute from this PrimaryKey at
     * the specified index.
     * @param index the index of the Attribute
     * @return the Attribute
     */
  public Attribute getAttribute(int index)
  {
    return this.attributes[index];
  }

  /**
   * Compares this primary key to another, and indicates whether or not
   * they are equal
   *
   * @param pk the primary key to compare to
   * @return true if the two primary keys are equal, else false
   */
  public boolean equals(PrimaryKey pk) {
    // Keys are equal only if they have the same length and are pairwise equal in order. A null pk
    // throws NullPointerException.
    int pklen = pk.attributes.length;
    if (this.attributes.length != pklen)
      return false;
    for (int i = 0; i < pklen; i++)
      if (!this.attributes[i].equals(pk.attributes[i]))
        return false;
    return true;
  }

  /**
   * Compares this primary key to another Object, and indicates whether or not
   * they are equal
   *
   * @param obj the <code>Object</code> to compare with
   * @return true if the two objects are equal, else false
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof PrimaryKey))
      return false;
    return equals((PrimaryKey)obj);
  }

  /**
   * Gets the hash code for this primary key, based on its toString method.
   * @return the hash code
   */
  public int hashCode() {
    // Keys are used as Hashtable keys, so equal keys must yield equal strings from toString.
    // Because parts are joined without a separator, the parts "ab","c" and "a","bc" share a hash
    // code but are not equal.
    return toString().hashCode();
  }

    /**
     * Gets the string representation of this PrimaryKey
     * @return the string representation of this PrimaryKey
     */
  public String toString() {
    // Concatenates each Attribute's getString in key order, with no separator.
    String str = new String();
    for (int i=0;i< this.attributes.length; i++)
    {
        str += this.attributes[i].getString();
    }
    return str;
  }

}
