/*
 * Handles layers that join a TAB table to rows read over JDBC, delegating each half to a TAB
 * handler and a JDBC handler. The outer connection holds the two inner connections in a fixed
 * order, TAB first and bind second, and both reading and writing depend on that order. The query
 * element reuses the TAB handler's ServerQuery and appends the bind source, the join column pairs,
 * the aggregations and the return-unbound flag, which createTableDescHelper reads back.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.databinding.Aggregation;
import com.zalberio.dp.databinding.DataBindingDataProvider;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProvider;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.tab.TABDataProvider;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Reads and writes data binding layers. The connection's Url is "databinding:"; its two
 * Connection children are those of the TAB tables and of the bind data, as TABLayerXMLHandler
 * and JDBCLayerXMLHandler write them. The query is the TAB table's ServerQuery with the bind
 * table (BindTable, written as a Table) or query (BindQuery), the join columns
 * (JoinColumn@TAB@Bind), the aggregations (Aggregation@Column, the method as text) and the
 * return-unbound flag (ReturnUnbound).
 */
public class DataBindingLayerXMLHandler extends LayerXMLHandlerExImpl {

    private static final String PREFIX = "databinding:";

    /**
     * Each instance holds both delegates and uses them for the matching half of every read and
     * write.
     */
    private final TABLayerXMLHandler tab = new TABLayerXMLHandler();
    private final JDBCLayerXMLHandler bind = new JDBCLayerXMLHandler();

    /** The connection of the TAB tables (0) or of the bind data (1). */
    private static Element part(Element connection, int i) {
        // Throws IndexOutOfBoundsException when the connection has fewer inner Connection children
        // than the index needs.
        return (Element) connection.getChildren("Connection").get(i);
    }

    public DataProvider createDataProvider(Element connection) throws Exception {
        // The casts require the delegates to return TAB and JDBC providers; anything else fails
        // with ClassCastException.
        return new DataBindingDataProvider((TABDataProvider) tab.createDataProvider(part(connection, 0)),
                                           (JDBCDataProvider) bind.createDataProvider(part(connection, 1)));
    }

    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return createDataProviderHelper(connection, null);
    }

    public DataProviderHelper createDataProviderHelper(Element connection, String relativePath) throws Exception {
        // Only the TAB half receives relativePath; the bind half is read without it.
        return new DataBindingDataProviderHelper(
            (TABDataProviderHelper) tab.createDataProviderHelper(part(connection, 0), relativePath),
            (JDBCDataProviderHelper) bind.createDataProviderHelper(part(connection, 1)));
    }

    public TableDescHelper createTableDescHelper(Element layer) throws Exception {
        Element query = layer.getChild("ServerQuery");
        // A BindTable element takes precedence; without one, the bind side is the text of
        // BindQuery. UseQuotes counts only when it equals "true" ignoring case, so a missing
        // attribute means false.
        Element table = query.getChild("BindTable");
        JDBCTableDescHelper b = table == null ? new JDBCTableDescHelper(query.getChildText("BindQuery"))
            : new JDBCTableDescHelper(table.getText(), "true".equalsIgnoreCase(table.getAttributeValue("UseQuotes")),
                                      table.getAttributeValue("Owner"));
        List joins = query.getChildren("JoinColumn");
        // Parallel arrays: entry i of each holds the TAB and bind column of the i-th JoinColumn; a
        // missing attribute leaves null there.
        String[] tabColumns = new String[joins.size()], bindColumns = new String[joins.size()];
        for (int i = 0; i < tabColumns.length; i++) {
            tabColumns[i] = ((Element) joins.get(i)).getAttributeValue("TAB");
            bindColumns[i] = ((Element) joins.get(i)).getAttributeValue("Bind");
        }
        DataBindingTableDescHelper h = new DataBindingTableDescHelper(
            (TABTableDescHelper) tab.createTableDescHelper(layer), b, tabColumns, bindColumns);
        for (Iterator it = query.getChildren("Aggregation").iterator(); it.hasNext();) {
            Element a = (Element) it.next();
            h.addAggregation(a.getAttributeValue("Column"), Aggregation.valueOf(a.getTextTrim()));
        }
        // Only the exact text "false" turns this off; a missing ReturnUnbound element gives null,
        // which keeps the default of true.
        h.setReturnNonBoundTABRecord(!"false".equals(query.getChildTextTrim("ReturnUnbound")));
        return h;
    }

    public Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH) throws Exception {
        return createConnectionElement(dPRef, dH, null);
    }

    private Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH, String relativePath)
            throws Exception {
        DataBindingDataProviderHelper h = (DataBindingDataProviderHelper) dH;
        // The inner connections are added TAB first, then bind, matching the indices that part
        // reads.
        return MapCommonElements.createConnection(addRemoteUrl(PREFIX, dPRef), null, null, null)
            .addContent(tab.createConnectionElement(null, h.getTABDataProviderHelper(), relativePath))
            .addContent(bind.createConnectionElement(null, h.getBindDataProviderHelper()));
    }

    public Element createConnectionElement(DataLayer layer, String relativePath) throws Exception {
        DataProviderRef dPRef = layer.getDataProviderRef();
        return createConnectionElement(dPRef, dPRef.getDataProviderHelper(), relativePath);
    }

    public Element createQueryElement(TableDescHelper tH) throws Exception {
        DataBindingTableDescHelper h = (DataBindingTableDescHelper) tH;
        JDBCTableDescHelper b = h.getBindTableDescHelper();
        Element query = tab.createQueryElement(h.getTABTableDescHelper());
        // The bind table is written by the shared Table writer and renamed to BindTable, so the
        // TAB reader does not take it for the TAB table.
        query.addContent(b.isQuery() ? new Element("BindQuery").setText(b.getQuery())
                         : MapCommonElements.createTable(b.getTableName(), b.getOwner(), b.isUseQuotes()).setName("BindTable"));
        for (int i = 0; i < h.getTABJoinColumns().length; i++) {
            query.addContent(new Element("JoinColumn").setAttribute("TAB", h.getTABJoinColumns()[i])
                                                      .setAttribute("Bind", h.getBindJoinColumns()[i]));
        }
        // Aggregations are written only for a bound table, not for a bound query.
        if (!b.isQuery()) {
            for (Enumeration e = h.getAggregationColumns(); e.hasMoreElements();) {
                String column = (String) e.nextElement();
                query.addContent(new Element("Aggregation").setAttribute("Column", column)
                                                           .setText(h.getAggregation(column).toString()));
            }
        }
        // Written as "true" or "false", the form createTableDescHelper parses.
        return query.addContent(new Element("ReturnUnbound").setText(String.valueOf(h.getReturnNonBoundTABRecord())));
    }
}
