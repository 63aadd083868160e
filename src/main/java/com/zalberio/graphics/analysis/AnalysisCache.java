package com.zalberio.graphics.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide cache of computed analysis infos, keyed by analysis layer properties. It keeps the
 * most recently used entries only, since keys may be made anew on every request.
 */
public final class AnalysisCache
{
  private static final int MAX_ENTRIES = 64;

  private static final AnalysisCache INSTANCE = new AnalysisCache();

  private final Map map = new LinkedHashMap(16, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry eldest) {
      return size() > MAX_ENTRIES;
    }
  };

  private AnalysisCache()
  {
  }

  public static AnalysisCache getInstance()
  {
    return INSTANCE;
  }

  public synchronized Object get(Object key)
  {
    return map.get(key);
  }

  public synchronized void put(Object key, Object value)
  {
    map.put(key, value);
  }

  public synchronized void clear()
  {
    map.clear();
  }
}
