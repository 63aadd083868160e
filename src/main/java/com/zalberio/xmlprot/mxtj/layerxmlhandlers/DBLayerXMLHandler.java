/*
 * Holds the logic shared by database layer handlers: it parses connection and query XML into
 * protected fields and builds that XML back from data-provider helpers. readConnectionInfo and
 * readQueryInfo each begin with resetState, which clears every connection and query field. A
 * subclass must therefore use what one read produces before starting the other, as
 * DB2SELayerXMLHandler does by building its provider right after readConnectionInfo and its table
 * helper right after readQueryInfo. Because results live in instance fields, one handler instance
 * carries one parse at a time. For writing, createConnectionElement puts the scheme back in front
 * of the helper URL, and createQueryElement emits ServerQuery when the table description has a
 * table name and ClientQuery otherwise.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This class contains common functionality used by DB layer XML handlers.
 *
 */
public abstract class DBLayerXMLHandler extends LayerXMLHandlerImpl
{

   /*=======================================================================================================
      NON-STATIC FIELDS
   =======================================================================================================*/
   // fields for connection...
   private String urlPrefix;
   /**
    * Holds the JDBC URL left after readConnectionInfo strips the scheme prefix and any
    * jdbc:spatialj: prefix.
    */
   protected String url = null;
   /**
    * Username, password and every PropertySet entry except driverclass, as read by
    * readConnectionInfo; null until a connection is read.
    */
   protected Properties connectionProperties = null;
   /**
    * Taken from the PropertySet entry named driverclass. It stays null when that entry is absent,
    * which lets a subclass pick a default driver, as DB2SELayerXMLHandler does unless the URL uses
    * the mipool prefix.
    */
   protected String driverClass = null;

   // fields for query...
   protected String queryString = null;
   /**
    * Set only for a ServerQuery layer; DB2SELayerXMLHandler tests it before queryString to choose
    * which table helper constructor to call.
    */
   protected String tableName = null;
   protected boolean useQuotes = false;
   protected String owner = null;
   /**
    * True when a server-query layer without key columns lists DISCOVER_PRIM_KEY_COL under
    * RequiredColumns, or when a MapDefinitionLayer under TableInfoRequest has no key columns.
    */
   protected boolean primaryKeyRequired = false;
   /**
    * True only for a MapDefinitionLayer element whose parent is a TableInfoRequest.
    */
   protected boolean mapDefinitionLayer = false;
   protected String geoColumn = null;
   protected String xColumn = null;
   protected String yColumn = null;
   protected CoordSys coordSys = null;
   /**
    * Key column names in document order, or the single placeholder DISCOVER_PRIM_KEY_COL for a
    * client query with none given; null when no source yields names.
    */
   protected String[] keyColumns = null;
   /**
    * True only when keyColumns holds the placeholder rather than names taken from the XML.
    */
   protected boolean keyColumnsDiscovered = false;
   /**
    * Nothing here changes it from 2; resetState restores the same value.
    */
   protected int fetchSize = 2;
   protected String styleColumn = null;
   /**
    * Remains none unless FeatureStyleColumn selects another rendition type.
    */
   protected RenditionType styleRenditionType = RenditionType.none;
   protected String labelStyleColumn = null;
   protected RenditionType labelRenditionType = RenditionType.none;

   /*=======================================================================================================
      STATIC FIELDS
   =======================================================================================================*/
   private static final String spatialJdbcPrefix = "jdbc:spatialj:";
   /**
    * Protected so subclasses can detect pooled URLs; DB2SELayerXMLHandler skips its default driver
    * class for them.
    */
   protected static final String mipoolJdbcPrefix = "jdbc:mipool:";

   /**
    * Constructor.
    * @param urlPrefix The URL prefix to use.
    */
   public DBLayerXMLHandler(String urlPrefix)
   {
      this.urlPrefix = urlPrefix;
      resetState();
   }

   /**
    * Restores every connection and query field to its initial value; urlPrefix is kept because it
    * is fixed for each handler.
    */
   private void resetState()
   {
      queryString = null;
      tableName = null;
      useQuotes = false;
      owner = null;
      geoColumn = null;
      xColumn = null;
      yColumn = null;
      coordSys = null;
      keyColumns = null;
      keyColumnsDiscovered = false;
      fetchSize = 2;
      styleColumn = null;
      styleRenditionType = RenditionType.none;
      labelStyleColumn = null;
      labelRenditionType = RenditionType.none;

      primaryKeyRequired = false;
      mapDefinitionLayer = false;

      url = null;
      connectionProperties = null;
      driverClass = null;
   }

   //---------------------------------------------------------------------------
   // XML reading methods
   //---------------------------------------------------------------------------
   /**
    * Reads connection parameters from the supplied XML.
    * @param connectionElem A provider element formatted as follows ...
    * <p>
    * <blockquote><pre>
    *  &lt;DataProvider&gt;
    *     &lt;Url&gt;<i>url</i>&lt;/Url&gt;
    *     &lt;Username&gt;<i>username</i>&lt;Username&gt;
    *     &lt;Password&gt;<i>password</i>&lt;Password&gt;
    *     &lt;PropertySet&gt;
    *        &lt;Property Name="<i>property-name</i>"
    *                  Value="<i>property-value</i>"&gt;
    *     &lt;/PropertySet&gt;
    *  &lt;/DataProvider&gt;
    * </pre></blockquote>
    * </p>
    * @exception Exception If any errors are encountered when parsing the XML.
    */
   protected void readConnectionInfo(Element connectionElem) throws Exception
   {
      // Clears the query fields as well as the connection fields, so any earlier readQueryInfo
      // result is lost.
      resetState();

      url = connectionElem.getChildText("Url");
      // Drops as many leading characters as urlPrefix has, without checking them. With urlPrefix
      // db2se: and Url db2se:jdbc:spatialj:jdbc:db2:maps this leaves jdbc:spatialj:jdbc:db2:maps,
      // and the check below then leaves jdbc:db2:maps. A missing Url element gives null and fails
      // here with NullPointerException.
      url = url.substring(urlPrefix.length());

      if (url.startsWith(spatialJdbcPrefix))
      {
         url = url.substring(spatialJdbcPrefix.length());
      }

      // Created even when no credentials or properties follow, so after this method succeeds the
      // field is never null.
      connectionProperties = new Properties();

      String username = connectionElem.getChildText("Username");
      String password = connectionElem.getChildText("Password");
      // Each credential is trimmed and stored only if its element exists, under the user and
      // password keys that JDBC drivers read.
      if (username != null || password != null)
      {
         if (username != null)
         {
            connectionProperties.setProperty("user", username.trim());
         }

         if (password != null)
         {
            connectionProperties.setProperty("password", password.trim());
         }
      }

      Element connectionPropertySet = connectionElem.getChild("PropertySet");
      if (connectionPropertySet != null)
      {
         List propertyList = connectionPropertySet.getChildren("Property");
         for (Iterator i = propertyList.iterator(); i.hasNext();)
         {
            Element prop = (Element) i.next();
            // A missing Name fails at the equals call below. A missing Value fails in setProperty,
            // because Properties rejects null values, unless the name is driverclass.
            String name = prop.getAttributeValue("Name");
            String value = prop.getAttributeValue("Value");

            // driverclass is kept apart from the connection properties; createConnectionElement
            // writes it back under the same name.
            if (name.equals("driverclass"))
            {
               driverClass = value;
            }
            else
            {
               connectionProperties.setProperty(name, value);
            }
         }
      }
   }

   protected void readQueryInfo(Element layerElem) throws Exception
   {
      // This also clears the connection fields, so a subclass must use url, connectionProperties
      // and driverClass before calling here.
      resetState();

      // if this is a map definition layer and the parent element is a TableInfoRequest then we must have
      // a primary key.
      if (layerElem.getName().equals("MapDefinitionLayer") &&
            layerElem.getParent() != null &&
            layerElem.getParent().getName().equals("TableInfoRequest"))
      {
         mapDefinitionLayer = true;
      }

      Element serverQueryElement = layerElem.getChild("ServerQuery");
      Element clientQueryElement = layerElem.getChild("ClientQuery");
      Element geoElement = null;

      // When both ServerQuery and ClientQuery exist, only ServerQuery is read; with neither,
      // tableName and queryString both stay null.
      if (serverQueryElement != null)
      {
         // It's a server query
         Element tableElement = serverQueryElement.getChild("Table");
         // ServerQuery must contain a Table element, or this getText throws NullPointerException.
         tableName = tableElement.getText();

         // if the UseQuotes attribute in not set, default to false
         String useQuotesString = null;
         useQuotesString = tableElement.getAttributeValue("UseQuotes");

         if (useQuotesString != null)
         {
            // Boolean parsing yields true only for the text true in any letter case; any other
            // value gives false.
            useQuotes = new Boolean(useQuotesString).booleanValue();
         }

         owner = tableElement.getAttributeValue("Owner");
         geoElement = serverQueryElement.getChild("TableGeometry");
      }
      else if (clientQueryElement != null)
      {
         // It's a client query
         queryString = clientQueryElement.getChildText("Query");
         geoElement = clientQueryElement.getChild("QueryGeometry");
      }

      Element geoColumnElement = null;
      Element xyColumnsElement = null;
      Element coordSysElement = null;
      List keyColumnList = null;

      // GeoColumn wins over XYColumns when both are present; the coordinate system is read
      // independently of either.
      if (geoElement != null)
      {
         // Get the geometry info.
         if ((geoColumnElement = geoElement.getChild("GeoColumn")) != null)
         {
            geoColumn = geoColumnElement.getChildText("AttName");
         }
         else if ((xyColumnsElement = geoElement.getChild("XYColumns")) != null)
         {
            xColumn = xyColumnsElement.getChildText("XColumn");
            yColumn = xyColumnsElement.getChildText("YColumn");
         }

         if ((coordSysElement = geoElement.getChild("CoordinateReferenceSystem")) != null)
         {
            coordSys = CoordSysXMLCreator.createCoordSys(coordSysElement);
         }
      }

      // now check for primary keys...
      Element keyColsElement;
      Element featureStyleElement;
      Element textLabelElement;
      // Key columns come from the first of three sources that yields a list: a non-empty
      // KeyColumns element, then the FeatureStyle selection theme, then the TextLabels selection
      // label theme. A source that yields an empty list still ends the search, and keyColumns then
      // stays null.
      if ((keyColsElement = layerElem.getChild("KeyColumns")) != null && keyColsElement.getChildren().size() != 0)
      {
         keyColumnList = keyColsElement.getChildren("AttName");
      }
      if ((keyColumnList == null) && (featureStyleElement = layerElem.getChild("FeatureStyle")) != null)
      {
         // we have a feature style element, check the theme
         Element featureThemeListElement = featureStyleElement.getChild("FeatureThemeList");
         if (featureThemeListElement != null)
         {
            Element selectionThemeElement = featureThemeListElement.getChild("SelectionTheme");
            if (selectionThemeElement != null)
            {
               Element attConditionElement = null;
               // An AttCondition is preferred over an AttTupleCondition. A tuple condition must
               // contain AttNameTuple, or the lookup inside it throws NullPointerException.
               if ((attConditionElement = selectionThemeElement.getChild("AttCondition")) != null)
               {
                  // there is an attribute condition against which to get the key information
                  keyColumnList = attConditionElement.getChildren("AttName");
               }
               else
               {
                  Element attTupleCondElement = null;
                  if ((attTupleCondElement = selectionThemeElement.getChild("AttTupleCondition")) != null)
                  {
                     // there is a tuple condition against which to get the key information
                     Element attNameTupleElement = attTupleCondElement.getChild("AttNameTuple");
                     keyColumnList = attNameTupleElement.getChildren("AttName");
                  }
               }
            }
         }
      }
      if ((keyColumnList == null) && (textLabelElement = layerElem.getChild("TextLabels")) != null)
      {
         Element labelThemeListElement = textLabelElement.getChild("LabelThemeList");
         if (labelThemeListElement != null)
         {
            Element selectionLabelThemeElement = labelThemeListElement.getChild("SelectionLabelTheme");
            if (selectionLabelThemeElement != null)
            {
               Element attConditionElement = null;
               // Same preference as for the feature theme above: AttCondition first, then
               // AttTupleCondition with its required AttNameTuple.
               if ((attConditionElement = selectionLabelThemeElement.getChild("AttCondition")) != null)
               {
                  // there is an attribute condition against which to get the key information
                  keyColumnList = attConditionElement.getChildren("AttName");
               }
               else
               {
                  Element attTupleCondElement = null;
                  if ((attTupleCondElement = selectionLabelThemeElement.getChild("AttTupleCondition")) != null)
                  {
                     // there is a tuple condition against which to get the key information
                     Element attNameTupleElement = attTupleCondElement.getChild("AttNameTuple");
                     keyColumnList = attNameTupleElement.getChildren("AttName");
                  }
               }
            }
         }
      }

      if (keyColumnList != null)
      {
         int numKeyColumns = keyColumnList.size();

         // An empty list leaves keyColumns null, so the fallbacks below still apply.
         if (numKeyColumns > 0)
         {
            keyColumns = new String[numKeyColumns];

            for (int i = 0; i < numKeyColumns; i++)
            {
               Element columnElem = (Element) keyColumnList.get(i);

               // Text is copied as is, without trimming.
               String colName = columnElem.getText();
               keyColumns[i] = colName;
            }
         }

      }

      // That's it unless the layer is a client query layer
      // in which case we need to set the key columns to something we know will be
      // discovered

      if (keyColumns == null && clientQueryElement != null)
      {
         // Discover the primary key columns later.
         keyColumns = new String[1];
         // A client query without key columns gets this single placeholder and
         // keyColumnsDiscovered is set. DB2SELayerXMLHandler reacts to that flag by removing the
         // idcolumns parameter from its helper.
         keyColumns[0] = "DISCOVER_PRIM_KEY_COL";
         keyColumnsDiscovered = true;
      }

      // Get the hint to fetch the primary key columns

      if (keyColumns == null && serverQueryElement != null)
      {

         // Only a server-query layer that still lacks key columns looks here. The loop stops at
         // the first exact DISCOVER_PRIM_KEY_COL: for AttName values NAME, DISCOVER_PRIM_KEY_COL,
         // ID it ends after index 1 with primaryKeyRequired true.
         Element requiredColumns = layerElem.getChild("RequiredColumns");
         if (requiredColumns != null)
         {
            List attNameList = requiredColumns.getChildren("AttName");
            primaryKeyRequired = false;
            for (int iCol = 0; iCol < attNameList.size() && primaryKeyRequired == false; iCol++)
            {
               primaryKeyRequired = ((Element) attNameList.get(iCol)).getText().equals("DISCOVER_PRIM_KEY_COL");
            }
         }
      }

      // A map definition layer without key columns requires the primary key
      if (keyColumns == null && mapDefinitionLayer)
         primaryKeyRequired = true;

      // Feature style info
      if ((featureStyleElement = layerElem.getChild("FeatureStyle")) != null)
      {
         Element styleColumnElement = featureStyleElement.getChild("FeatureStyleColumn");
         if (styleColumnElement != null)
         {
            // A missing Action counts as discover; an Action other than use, discover or none
            // leaves the style fields at their reset defaults.
            String action = styleColumnElement.getAttributeValue("Action");
            if (action == null)
               action = "discover";

            if (action.equals("use"))
            {
               styleColumn = styleColumnElement.getChildText("StyleColumn");
               if (styleColumn == null)
                  throw new Exception("XML ELEMENT StyleColumn must be present " +
                                      "when ELEMENT FeatureStyleColumn has " +
                                      "ATTRIBUTE Action=\"" + action + "\"");

               // With Action use, StyleColumn must carry a Format attribute, or the comparison
               // below throws NullPointerException. A Format other than mapbasic or mapxtreme
               // keeps the rendition type none.
               String format = styleColumnElement.getChild("StyleColumn").getAttributeValue("Format");

               if (format.equals("mapbasic"))
                  styleRenditionType = RenditionType.mapbasic;
               else if (format.equals("mapxtreme"))
                  styleRenditionType = RenditionType.mapxtreme;
            }
            else if (action.equals("discover"))
            {
               styleColumn = null;
               styleRenditionType = RenditionType.determine;
            }
            else if (action.equals("none"))
            {
               styleColumn = null;
               styleRenditionType = RenditionType.none;
            }
         }
      }
      if ((textLabelElement = layerElem.getChild("TextLabels")) != null)
      {
         Element labelStyleColumnElement = textLabelElement.getChild("LabelStyleColumn");
         if (labelStyleColumnElement != null)
         {
            // Labels follow the same Action rules as feature styles, filling labelStyleColumn and
            // labelRenditionType instead.
            String action = labelStyleColumnElement.getAttributeValue("Action");
            if (action == null)
               action = "discover";

            if (action.equals("use"))
            {
               labelStyleColumn = labelStyleColumnElement.getChildText("StyleColumn");
               if (labelStyleColumn == null)
                  throw new Exception("XML ELEMENT StyleColumn must be present " +
                                      "when ELEMENT LabelStyleColumn has " +
                                      "ATTRIBUTE Action=\"" + action + "\"");

               String format = labelStyleColumnElement.getChild("StyleColumn").getAttributeValue("Format");

               if (format.equals("mapbasic"))
                  labelRenditionType = RenditionType.mapbasic;
               else if (format.equals("mapxtreme"))
                  labelRenditionType = RenditionType.mapxtreme;
            }
            else if (action.equals("discover"))
            {
               labelStyleColumn = null;
               labelRenditionType = RenditionType.determine;
            }
            else if (action.equals("none"))
            {
               labelStyleColumn = null;
               labelRenditionType = RenditionType.none;
            }
         }
      }
   }

   //---------------------------------------------------------------------------
   // XML creation methods
   //---------------------------------------------------------------------------

   /**
    * Creates a &lt;DataProvider&gt; element based on the data provider passed in.
    * @param dpRef A reference to the associated data provider.
    * @param dpHelper The associated data provider helper.
    * @return DataProvider element.
    * @throws Exception If the data provider is incorrect.
    */
   public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception
   {
      // The helper must be a DBDataProviderHelper. The scheme prefix is put back in front of its
      // URL, matching the strip in readConnectionInfo, before addRemoteUrl is applied.
      String connectionUrl = new StringBuffer(urlPrefix).append(((DBDataProviderHelper) dpHelper).getUrl()).toString();
      connectionUrl = addRemoteUrl(connectionUrl, dpRef);

      Properties connectionProperties = ((DBDataProviderHelper) dpHelper).getConnectionProperties();

      String driverClass;
      if ((driverClass = ((DBDataProviderHelper) dpHelper).getDriverClass()) != null)
      {
         // Stored under driverclass so that readConnectionInfo lifts it back out into driverClass.
         connectionProperties.setProperty("driverclass", driverClass);
      }

      return MapCommonElements.createConnection(connectionUrl, null, null, connectionProperties);
   }

   /**
    * Creates a &lt;ServerQuery&gt; or &lt;ClientQuery&gt; element based on the supplied table description.
    * @param tableDescHelper A table description from which to obtain the table information.
    * @return Query element.
    * @throws Exception If the table description is incorrect.
    */
   public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception
   {
      Element queryElem = null;

      // A non-null table name selects the ServerQuery form; otherwise the query string is written
      // as a ClientQuery.
      if (tableDescHelper.getTableName() != null)
      {
         queryElem = buildServerQuery(tableDescHelper);
      }
      else
      {
         queryElem = buildClientQuery(tableDescHelper);
      }

      return queryElem;
   }

   private Element buildServerQuery(TableDescHelper tableDescHelper)
   {
      // Requires a DBTableDescHelper; any other helper fails with ClassCastException.
      DBTableDescHelper dbTableDescHelper = (DBTableDescHelper) tableDescHelper;

      Element serverQuery = new Element("ServerQuery");
      Element table = new Element("Table");
      table.addContent(dbTableDescHelper.getTableName());

      String owner = dbTableDescHelper.getOwner();
      if (owner != null)
      {
         table.setAttribute("Owner", owner);
      }
      // UseQuotes is always written, as true or false, while Owner appears only when set.
      table.setAttribute("UseQuotes", dbTableDescHelper.isUseQuotes() ? "true" : "false");

      Element tableGeometry = new Element("TableGeometry");
      String geoColumn = dbTableDescHelper.getSpatialColumn();
      // GeoColumn and XYColumns are written independently, so both can appear; readQueryInfo then
      // reads only GeoColumn.
      if (geoColumn != null)
      {
         Element attName = new Element("AttName");
         attName.addContent(geoColumn);
         tableGeometry.addContent(new Element("GeoColumn").addContent(attName));
      }
      String xColumn = dbTableDescHelper.getXColumn();
      if (xColumn != null)
      {
         Element xyColumns = new Element("XYColumns");
         xyColumns.addContent(new Element("XColumn").addContent(xColumn));
         xyColumns.addContent(new Element("YColumn").addContent(dbTableDescHelper.getYColumn()));
         tableGeometry.addContent(xyColumns);
      }
      CoordSys coordSys = dbTableDescHelper.getCoordSys();
      if (coordSys != null)
      {
         tableGeometry.addContent(CoordSysXMLCreator.writeCoordSys(coordSys));
      }

      serverQuery.addContent(table);
      // TableGeometry is added only when it received at least one child.
      if (tableGeometry.getChildren().size() != 0)
      {
         serverQuery.addContent(tableGeometry);
      }

      return serverQuery;
   }

   private Element buildClientQuery(TableDescHelper tableDescHelper)
   {
      DBTableDescHelper dbTableDescHelper = (DBTableDescHelper) tableDescHelper;

      Element clientQuery = new Element("ClientQuery");

      Element query = new Element("Query").addContent(dbTableDescHelper.getQueryString());

      Element geometry = new Element("QueryGeometry");

      if (dbTableDescHelper.getSpatialColumn() != null)
      {
         Element attName = new Element("AttName").addContent(dbTableDescHelper.getSpatialColumn());
         geometry.addContent(new Element("GeoColumn").addContent(attName));
      }

      if (dbTableDescHelper.getXColumn() != null)
      {
         Element xyColumns = new Element("XYColumns");
         xyColumns.addContent(new Element("XColumn").addContent(dbTableDescHelper.getXColumn()));
         xyColumns.addContent(new Element("YColumn").addContent(dbTableDescHelper.getYColumn()));
         geometry.addContent(xyColumns);
      }

      // Unlike the server form, the coordinate system is written here without a null check.
      geometry.addContent(CoordSysXMLCreator.writeCoordSys(dbTableDescHelper.getCoordSys()));

      // Query precedes QueryGeometry in the output.
      clientQuery.addContent(query).addContent(geometry);

      return clientQuery;
   }
}
