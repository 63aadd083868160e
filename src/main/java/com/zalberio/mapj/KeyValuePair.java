/*
 * Holds a string key and a string value, set by the constructor and read back through getters.
 */
package com.zalberio.mapj;

public class KeyValuePair {

  protected String key;
  protected String value;

  public KeyValuePair(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

}
