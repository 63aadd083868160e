/*
 * Adapts the overloads that take a relative path to the single-argument ones: each such method
 * here ignores the path and delegates. A subclass therefore only needs to override the overloads
 * whose paths it actually resolves against a base location.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;

import org.jdom.Element;

public abstract class LayerXMLHandlerExImpl extends LayerXMLHandlerImpl implements LayerXMLHandlerEx
{
  public DataProviderHelper createDataProviderHelper(Element connection,
                                                     String relativePath)
      throws Exception
  {
    return createDataProviderHelper(connection);
  }
  
  
  /**
   * Left abstract so each concrete handler parses its own query element; the two-argument form
   * below depends on it.
   */
  public abstract TableDescHelper createTableDescHelper(Element query) throws Exception;


  public TableDescHelper createTableDescHelper(Element query,
                                               String relativePath)
      throws Exception
  {
    return createTableDescHelper(query);
  }
  
  
  public Element createConnectionElement(DataLayer layer, String relativePath) throws Exception {
    return createConnectionElement(layer);
  }


  public Element createQueryElement(DataLayer layer, String relativePath)
      throws Exception
  {
    return createQueryElement(layer.getTableDescHelper());
  }

}
