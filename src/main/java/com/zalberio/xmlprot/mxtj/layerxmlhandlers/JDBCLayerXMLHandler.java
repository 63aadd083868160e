/*
 * Converts JDBC table layers between data provider objects and XML. The connection URL,
 * credentials, driver class and other properties are read from a layer element into instance
 * fields, and then passed to a new provider or helper. In the other direction, connection and
 * ServerQuery elements are built from a helper's URL, driver class and properties, and from a
 * table helper's name, owner and quoting flag. The create methods share the fields, so every call
 * overwrites what the last call read.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProvider;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * JDBC protocol LayerXMLHandler
 * We can only handle one connection type per handler object, and the caller
 * should note that :(
 */

public class JDBCLayerXMLHandler extends LayerXMLHandlerImpl {

    /**
     * These fields hold the settings from the layer element read most recently; each
     * createDataProvider or createDataProviderHelper call replaces them.
     */
    private Properties connectionProperties = new Properties();
    private String driverClass = null;
    private String url = null;
    private static final String PREFIX = "jdbc:";

    public DataProvider createDataProvider(Element layerElement) throws Exception {
        readConnectionSettings(layerElement);
        return new JDBCDataProvider(url,connectionProperties,driverClass);
    }

    public DataProviderHelper createDataProviderHelper(Element layerElement) throws Exception {
        readConnectionSettings(layerElement);
        return new JDBCDataProviderHelper(url,connectionProperties,driverClass);
    }

    private void readConnectionSettings(Element layerElement) throws Exception {
        // Resets all fields first so that nothing from an earlier layer element carries over into
        // this one.
        url = null;
        connectionProperties = new Properties();
        driverClass = null;

        url = layerElement.getChildText("Url");
        // Url must be present and carry the extra "jdbc:" that createConnectionElement adds. For
        // example, a stored "jdbc:jdbc:x:db" becomes "jdbc:x:db".
        url = url.substring(PREFIX.length());
        String uid = layerElement.getChildText("Username");
        String pwd = layerElement.getChildText("Password");
        // Username and Password are optional and trimmed. They become the standard "user" and
        // "password" connection properties.
        if (uid!=null) {
            connectionProperties.setProperty("user", uid.trim());
        }
        if (pwd!=null) {
            connectionProperties.setProperty("password", pwd.trim());
        }


        Element propertySet = layerElement.getChild("PropertySet");
        if (propertySet!= null) {
            List propertySetElems = propertySet.getChildren("Property");
            Iterator itProp = propertySetElems.iterator();

            while (itProp.hasNext()) {
                Element nextPropertyElem = (Element) itProp.next();
                String attrName = nextPropertyElem.getAttributeValue("Name");
                String attrValue = nextPropertyElem.getAttributeValue("Value");
                // parse the name and value and populate the connection properties
                if (attrName.equals("driverclass")) {
                    driverClass = attrValue;
                } else {
                    connectionProperties.setProperty(attrName,attrValue);
                }
            }

        }

    }

    public TableDescHelper createTableDescHelper(Element base) throws Exception {
        Element queryElement = base.getChild("ServerQuery");
        String tableName = null;
        String owner = null;
        boolean useQuotes = false;
        // Without a ServerQuery element, the helper gets a null table name, a null owner and no
        // quoting.
        if (queryElement != null) {
            Element tableEl = queryElement.getChild("Table");
            tableName = tableEl.getText();
            String sUseQuotes = null;
            if ((sUseQuotes = tableEl.getAttributeValue("UseQuotes")) != null) {
                // Boolean parsing gives true only for "true", in any case; any other value counts
                // as false.
                useQuotes = new Boolean(sUseQuotes).booleanValue();
            }
            owner = tableEl.getAttributeValue("Owner");
        }
        return new JDBCTableDescHelper(tableName, useQuotes, owner);
    }

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dph) throws Exception {
        JDBCDataProviderHelper jdbcHelper = (JDBCDataProviderHelper) dph;
        // The prefix is added here and removed again in readConnectionSettings, so a round trip
        // keeps the helper's URL the same.
        String url = PREFIX + jdbcHelper.getURL();
        String driverClass = jdbcHelper.getDriverClass();
        Properties connectionProperties = jdbcHelper.getConnectionProperties();
        if (driverClass != null) {
            // Written under the reserved "driverclass" name, so that readConnectionSettings can
            // separate it again when the XML is read back.
            connectionProperties.put("driverclass", driverClass);
        }
        return MapCommonElements.createConnection(url, null, null, connectionProperties);
    }

    public Element createQueryElement(TableDescHelper tdh) throws Exception {
        JDBCTableDescHelper jdbcTdh = (JDBCTableDescHelper) tdh;
        Element serverQueryElem = new Element("ServerQuery");
        Element tableElem = new Element("Table");
        String tableName = jdbcTdh.getTableName();
        tableElem.addContent(tableName);


        String owner = jdbcTdh.getOwner();
        if (owner != null) {
            tableElem.setAttribute("Owner", owner);
        }
        // UseQuotes is always written, even when false; the reader treats a missing value as
        // false.
        tableElem.setAttribute("UseQuotes", jdbcTdh.isUseQuotes() ? "true" : "false");

        serverQueryElem.addContent(tableElem);
        return serverQueryElem;
    }
}
