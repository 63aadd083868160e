package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.db2se.DB2SEDataProvider;
import com.zalberio.dp.jdbc.db2se.DB2SEDataProviderHelper;
import com.zalberio.dp.jdbc.db2se.DB2SETableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;

import org.jdom.Element;

/**
 * Map layer XML handler for DB2SpatialExtender layers.
 *
 */
public class DB2SELayerXMLHandler extends DBLayerXMLHandler
{

   /*=======================================================================================================
      STATIC FIELDS
   =======================================================================================================*/
   /**
    * The scheme prefix used in the URL information.
    */
   private static final String schemePrefix = "db2se:";

   private static final String idColumnsKey = "idcolumns";

   /**
    * Constructor.
    */
   public DB2SELayerXMLHandler()
   {
      super(schemePrefix);
   }

   //---------------------------------------------------------------------------
   // Creators
   //---------------------------------------------------------------------------

   /**
    * Creates a DB2SE data provider using connection parameters found in the supplied
    * XML.
    * @param connectionElem This should be in the format shown in the example below.
    *
    * <p><blockquote><pre>
    *  &lt;DataProvider&gt;
    *    &lt;Url&gt;<i>url</i>&lt;/Url&gt;
    *    &lt;PropertySet&gt;
    *      &lt;Property Name=<i>"property_name"</i> Value=<i>"property_value"</i>&gt;
    *      ...
    *    &lt;/PropertySet&gt;
    *  &lt;/DataProvider&gt;
    * </i></pre></blockquote></p>
    * @return A created DB2SE data provider.
    * @throws Exception If the XML is incorrect.
    */
   public DataProvider createDataProvider(Element connectionElem) throws Exception
   {
      prepareConnection(connectionElem);

      return new DB2SEDataProvider(super.url, super.connectionProperties, super.driverClass);
   }

   public DataProviderHelper createDataProviderHelper(Element connectionElem) throws Exception
   {
      prepareConnection(connectionElem);

      return new DB2SEDataProviderHelper(super.url, super.connectionProperties, super.driverClass);
   }

   //---------------------------------------------------------------------------
   // Creators
   //---------------------------------------------------------------------------

   /**
    * Creates a DB2SE TableDescHelper using information found in the supplied
    * XML.
    * @param layerElement This should be in the format shown in the example below.
    *
    * <pre>
    *   &lt;MapDefinitionLayer&gt;
    *      &lt;ServerQuery&gt;
    *         &lt;Table ...&gt;<i>table-name</i>&lt;/Table&gt;
    *      &lt;/ServerQuery&gt;
    *   &lt;/MapDefinitionLayer&gt;
    * </pre>
    * Or ...
    * <pre>
    * &lt;MapDefinitionLayer&gt;
    *    &lt;ClientQuery&gt;
    *       &lt;Query&gt;<i>query-string</i>&lt;/Query&gt;
    *       &lt;QueryGeometry&gt;
    *          &lt;GeoColumn&gt;
    *             &lt;AttName&gt;<i>geo-column-name</i>&lt;/AttName&gt;
    *          &lt;/GeoColumn&gt;
    *          &lt;CoordinateReferenceSystem&gt;
    *             <i>coord-sys XML</i>
    *          &lt;/CoordinateReferenceSystem&gt;
    *       &lt;/QueryGeometry&gt;
    *    &lt;/ClientQuery&gt;
    * &lt;/MapDefinitionLayer&gt;
    * </pre>
    * @return A created DB2SE TableDescHelper.
    * @throws Exception If the XML is incorrect.
    */
   public TableDescHelper createTableDescHelper(Element layerElement) throws Exception
   {
      readQueryInfo(layerElement);

      TableDescHelperImpl tableHelper = null;

      if (super.tableName != null)
      {
         tableHelper = new DB2SETableDescHelper(
              super.tableName, super.useQuotes,
              keyColumns, geoColumn,
              styleColumn, styleRenditionType,
              labelStyleColumn, labelRenditionType,
              coordSys, fetchSize,
              owner
                                               );
      }
      else if (super.queryString != null)
      {
         tableHelper = new DB2SETableDescHelper(
              super.queryString, keyColumns,
              geoColumn, styleColumn,
              styleRenditionType, labelStyleColumn,
              labelRenditionType, coordSys,
              fetchSize
                                               );
         if (keyColumnsDiscovered)
         {
            tableHelper.getParamList().remove(idColumnsKey);
         }
      }

      return tableHelper;
   }

   private void prepareConnection(Element connectionElem) throws Exception
   {
      readConnectionInfo(connectionElem);

      if (driverClass == null && !url.startsWith(mipoolJdbcPrefix))
      {
         driverClass = DB2SEDataProviderHelper.getDefaultThinDriverName();
      }
   }
}
