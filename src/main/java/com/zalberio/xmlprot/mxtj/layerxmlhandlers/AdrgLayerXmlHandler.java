/*
 * Converts ADRG raster layers between map XML and data-provider objects, in both directions.
 * Writing uses createConnectionElement, which tags the connection URL with the adrg: scheme, and
 * createQueryElement, which takes the raster file URL from a RasterTableDescHelper, can rewrite
 * its path relative to a directory, and wraps it as ServerQuery/Table. Reading runs the other way:
 * createTableDescHelper takes the Table text, strips the file URL prefix, resolves the path
 * against the directory and rebuilds the URL. The provider and provider helper are created empty,
 * and the overloads without a directory pass null.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.adrg.AdrgDataProvider;
import com.zalberio.dp.adrg.AdrgDataProviderHelper;
import com.zalberio.dp.adrg.AdrgTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

public class AdrgLayerXmlHandler extends LayerXMLHandlerExImpl
{
   private String fileUrlPrefix = "file:///";

   private final int fileUrlPrefixLength = fileUrlPrefix.length();

   private static final String schemePrefix = "adrg:";

   /**
    * The Data provider element defines connection parameters
    */
   public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
   {
      return MapCommonElements.createConnection(LayerXMLHandlerImpl.addRemoteUrl(schemePrefix,  dpRef), null, null, null);
   }

   /**
    * The Data Provider Creator creates empty data providers
    */
   public DataProvider createDataProvider(Element connectionElem) throws Exception
   {
     DataProvider prov = null;

     prov = new AdrgDataProvider();

     return prov;
   }

   public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
   {
     return createQueryElement(tableDescHelper, null);
   }

   public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
   {
      return createTableDescHelper(layerElement, null);
   }

   public DataProviderHelper createDataProviderHelper(Element layerElement) throws Exception
   {
      return new AdrgDataProviderHelper();
   }

   public Element createQueryElement(TableDescHelper tableDescHelper, String fromDirectoryPath) throws Exception
   {
     // The helper must be a RasterTableDescHelper, or the cast throws ClassCastException.
     String file = ((RasterTableDescHelper)tableDescHelper).getRasterUrl();
     
     // Reconstruct the file part of the URL after making it rel to fromDir
     String relPath = file.substring(fileUrlPrefixLength, file.length());
     // With no directory the URL is written unchanged and relPath goes unused.
     if (fromDirectoryPath != null)
     {  file =
           fileUrlPrefix
         + FileUtilities.writeRelativePath(relPath, fromDirectoryPath);
     }

     Element table = MapCommonElements.createTable( file, null, false);
     Element query = new Element("ServerQuery").addContent(table);

     return query;
   }

   public TableDescHelper createTableDescHelper(Element layerElement, String fromDirectoryPath) throws Exception
   {
     AdrgTableDescHelper tabDesc = null;

     // ServerQuery and its Table child must both be present: a missing ServerQuery fails on the
     // next line and a missing Table fails at the substring below, each with NullPointerException.
     Element query = layerElement.getChild("ServerQuery");

     String file = query.getChildText("Table");  // 'file:///<filename>'

     // Extract the file part of the URL and resolve it against fromDir
     String relPath = file.substring(fileUrlPrefixLength, file.length());

     tabDesc =
        new AdrgTableDescHelper(
           fileUrlPrefix + FileUtilities.readRelativePath(relPath, fromDirectoryPath));

     return tabDesc;
   }


   //---------------------------------------------------------------------------
   // Common methods
   //---------------------------------------------------------------------------

   public Element createQueryElement(DataLayer dataLayer, String fromDirectoryPath) throws Exception
   {
     return createQueryElement(dataLayer.getTableDescHelper(), fromDirectoryPath);
   }
}
