package com.zalberio.mapxtreme.client;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.xmlprot.maplayers.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataProviderMapper;

import org.jdom.Element;

/**
 * Locates the data of a layer served by a remote data server: the remote twin of
 * LocalDataProviderRef. The connection element carries "?remote=" + the server URL.
 */
public class MapXtremeDataProviderRef implements DataProviderRef
{
  private final DataProviderHelper dataProviderHelper;
  private final String serverUrl;

  public MapXtremeDataProviderRef(DataProviderHelper dataProviderHelper, String serverUrl)
  {
    this.dataProviderHelper = dataProviderHelper;
    this.serverUrl = serverUrl;
  }

  public DataProvider locateDataProvider(String linkBaseUrl) throws Exception
  {
    Element connection = DataProviderMapper.getLayerXMLHandler(dataProviderHelper).createConnectionElement(this, dataProviderHelper);
    Element layer = new Element("MapVectorRequestLayer").addContent(connection);
    return DataProviderFactory.create(layer, linkBaseUrl);
  }

  public DataProviderHelper getDataProviderHelper()
  {
    return dataProviderHelper;
  }

  /** The URL of the remote data server. */
  public String getURLString()
  {
    return serverUrl;
  }
}
