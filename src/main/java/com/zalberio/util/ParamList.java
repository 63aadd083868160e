package com.zalberio.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A keyed list of typed values (strings, numbers, booleans, arrays and nested lists).
 */
public class ParamList implements Serializable {
    private final Map m_values = new LinkedHashMap();

    public void put(String key, String value) {
        m_values.put(key, value);
    }

    public void put(String key, int value) {
        m_values.put(key, Integer.valueOf(value));
    }

    public void put(String key, double value) {
        m_values.put(key, Double.valueOf(value));
    }

    public void put(String key, boolean value) {
        m_values.put(key, Boolean.valueOf(value));
    }

    /** Stores the value only when it differs from the default; otherwise removes the key. */
    public void put(String key, boolean value, boolean def) {
        if (value == def) {
            m_values.remove(key);
        } else {
            put(key, value);
        }
    }

    public void put(String key, ParamList value) {
        m_values.put(key, value);
    }

    public void put(String key, ParamArray value) {
        m_values.put(key, value);
    }

    public void remove(String key) {
        m_values.remove(key);
    }

    private Object get(String key) {
        Object o = m_values.get(key);
        if (o == null) {
            throw new NoSuchElementException("No parameter " + key);
        }
        return o;
    }

    /** The value as a string; throws NoSuchElementException for a missing key. */
    public String getString(String key) {
        return get(key).toString();
    }

    public String getString(String key, String def) {
        Object o = m_values.get(key);
        return o == null ? def : o.toString();
    }

    /** The value as a double; throws NoSuchElementException for a missing key. */
    public double getDouble(String key) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString());
    }

    /** The value as an int; throws NoSuchElementException for a missing key. */
    public int getInt(String key) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }

    public int getInt(String key, int def) {
        return m_values.get(key) == null ? def : getInt(key);
    }

    public boolean getBoolean(String key, boolean def) {
        Object o = m_values.get(key);
        return o == null ? def : Boolean.valueOf(o.toString().trim()).booleanValue();
    }

    public boolean equals(Object o) {
        return o instanceof ParamList && m_values.equals(((ParamList) o).m_values);
    }

    public int hashCode() {
        return m_values.hashCode();
    }

    public String toString() {
        return m_values.toString();
    }
}
