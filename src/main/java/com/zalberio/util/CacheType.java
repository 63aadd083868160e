/*
 * Each CacheType is a named tag for one kind of client-side cache, built only by the private
 * constructor as one of four constants. The constants are used as a type-safe set of values.
 * getCacheType turns a tag string back into its constant through MAPPER. clearCache picks the
 * static caches to empty by comparing the tag string. CacheManager calls clearCache for a local
 * clear, and also sends the type to a server for a remote clear.
 */
package com.zalberio.util;

import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.seamed.SeamedDataProvider;
import com.zalberio.dp.tab.TabTableInfoCache;
import com.zalberio.dp.wms.WmsTableInfoCache;
import com.zalberio.graphics.analysis.AnalysisCache;
import com.zalberio.mapj.LogProvider;
import com.zalberio.wms.util.WMSServerConnection;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * This class defines several different types of caches.
 * 
 * <p>
 * Here are the types defined:
 * <li>
 * TableInfo caches
 * </li>
 * <li>
 * Analysis Layer Drawing Optimization Information Cache
 * </li>
 * <li>
 * WMSServer connection Cache
 * </li>
 * </p>
 * <p>
 * The Client application can call the {@link CacheManager#clearLocalCache(CacheType)}
 * or {@link CacheManager#clearServerCache(CacheType, String)}
 * to clear the cache from client or server side.
 * </p> 
 */
public final class CacheType 
{
  private static final Log LOG = LogProvider.getLog(CacheType.class.getName());
  
  private static final String ANALYSIS_LAYER_DRAW_INFO = "analysis-layer-draw-info";  
  private static final String TABLEINFO_CACHE_TAG = "tableinfo-cache";  
  private static final String WMSSERVER_CACHE_TAG = "wmsserver-cache";
  private static final String TABFILE_CACHE_TAG = "tabfile-cache";
       
  /**
   * Callers can compare these instances by identity, because the private constructor is called
   * only here.
   */
  public final static CacheType ANALYSIS_LAYER_DRAW_CACHE   = new CacheType(ANALYSIS_LAYER_DRAW_INFO);
  public final static CacheType TABLEINFO_CACHE             = new CacheType(TABLEINFO_CACHE_TAG);
  public final static CacheType WMSSERVER_CACHE             = new CacheType(WMSSERVER_CACHE_TAG);
  public final static CacheType TABFILE_CACHE               = new CacheType(TABFILE_CACHE_TAG);
        
  String m_type;

  private CacheType(String type)
  {
    this.m_type = type;
  }

  public String toString()
  {
    return this.m_type;
  }
  
  private static final Map MAPPER;
  
  /**
   * This block must stay below the four constants, because static initializers run in textual
   * order; placed above them, it would map every tag to null.
   */
  static 
  {
    MAPPER = new HashMap();    
    MAPPER.put(ANALYSIS_LAYER_DRAW_INFO, ANALYSIS_LAYER_DRAW_CACHE);
    MAPPER.put(TABLEINFO_CACHE_TAG, TABLEINFO_CACHE);
    MAPPER.put(WMSSERVER_CACHE_TAG, WMSSERVER_CACHE);
    MAPPER.put(TABFILE_CACHE_TAG, TABFILE_CACHE);    
  }
  
  /**
   * For example, "wmsserver-cache" returns WMSSERVER_CACHE. Any other string, including null
   * (which HashMap accepts as a key), throws IllegalArgumentException.
   */
  public final static CacheType getCacheType(String type)
  {
    CacheType t = (CacheType)MAPPER.get(type);   
    if (t == null )
    {
      throw new IllegalArgumentException("Unsupported cache type: " + type);
    }
    else
    {
      return t;
    }
  }
      
  protected void clearCache()
  {
    // TABFILE_CACHE matches a branch but clears nothing.
    if (this.m_type.equals(ANALYSIS_LAYER_DRAW_INFO))
    {
      LOG.debug("analysis info cache cleared.");
      AnalysisCache.getInstance().clear();
    }
    else if (this.m_type.equals(TABLEINFO_CACHE_TAG))
    { 
      // A table-info clear reaches four separate data-provider caches, one after another.
      DBLayerDataProvider.clearTableInfoCache();
      TabTableInfoCache.clear();
      SeamedDataProvider.clearTableInfoCache();
      WmsTableInfoCache.clear();
      LOG.debug("TableInfo cache cleared.");
    }
    else if (this.m_type.equals(WMSSERVER_CACHE_TAG))
    {
      WMSServerConnection.clearCache();
      LOG.debug("WMSServerConnection cache cleared.");
    }
    else if (this.m_type.equals(TABFILE_CACHE_TAG))
    {
      // Nothing to do.
    }
    else
    {
      throw new IllegalArgumentException("Unknown cache type: " + m_type);
    }
  }
}
