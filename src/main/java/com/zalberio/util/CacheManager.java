package com.zalberio.util;

import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.ProtocolUtils;
import com.zalberio.xmlprot.maplayers.CacheClearRequest;
import com.zalberio.xmlprot.maplayers.FaultResponseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to manage caches from client. Caches will include
 * <ul>
 * <li>
 * TableInfo caches
 * </li>
 * <li>
 * Analysis Layer Drawing Optimization Information Cache
 * </li>
 * <li>
 * WMSServer connection Cache
 * </li>
 * </ul>
 */

public final class CacheManager 
{
  private CacheManager()
  {
    // no constructor, all static members.
  }

  /**
   * Clear the local cache.
   * @param type the type of cache to clear.
   */
  public final static void clearLocalCache(CacheType type)
  {
    // An unrecognised type throws IllegalArgumentException from the type itself.
    type.clearCache();
  }
  
  /**
   * Clear the server cache.
   * @param type the type of cache to clear.
   * @param url the URL of the server.
   */
  public final static void clearServerCache(CacheType type, String url) throws FaultResponseException
  {
    ProtocolRequestType reqType = ProtocolRequestType.clearCache;
    // Only the request kind is fixed here; the cache type to clear travels in the request body.
    ServletConnection sc = new ServletConnection(url, reqType);
    OutputStream stream = null;
    try 
    {
      stream = sc.getOutputStream();
      CacheClearRequest request = new CacheClearRequest(type);
      request.toStream(stream,"UTF-8",false,true); 
    } 
    catch(Exception e) 
    {
      // Any failure while opening or writing the request is rethrown unchecked, with its cause
      // kept.
      throw new RuntimeException("Error reading response.", e);
    } 
    finally 
    {
      if (stream != null) 
      {
        try 
        {
          // A close failure is swallowed so it cannot replace an exception from the try block.
          stream.close();
        } 
        catch(IOException ioe) 
        {    
          // ignore      
        }    
      }
    }
    // The fault check runs only after the request has been written and its stream closed, so a
    // fault from the server is seen only after the full request is sent.
    FaultResponse fault = ProtocolUtils.checkForFaultResponse(sc);
    if (fault != null) 
    {
      throw new FaultResponseException(fault);
    }

  }
}
