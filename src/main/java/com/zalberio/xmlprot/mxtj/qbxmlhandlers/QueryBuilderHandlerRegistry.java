package com.zalberio.xmlprot.mxtj.qbxmlhandlers;

import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Maps QueryBuilder classes and handler keys to QueryBuilderXMLHandlers. The mappings are read
 * once from querybuilderxmlhandlers.xml on the class path, if present: any root element whose
 * children each hold a QueryBuilderClass and a QueryBuilderXMLHandlerClass element. The handler
 * is registered under its class's QueryBuilder class name and under its own key.
 */
public class QueryBuilderHandlerRegistry {

    public static final String HANDLER_MAPPING_FILE = "querybuilderxmlhandlers.xml";

    private static final HashMap byClass = new HashMap();
    private static final HashMap byKey = new HashMap();

    static {
        InputStream is = FileUtilities.getFileAsStream(HANDLER_MAPPING_FILE);
        if (is != null) {
            try {
                Element root = XMLUtils.createSAXBuilder(false).build(is).getRootElement();
                for (Iterator iter = root.getChildren().iterator(); iter.hasNext();) {
                    Element e = (Element) iter.next();
                    QueryBuilderXMLHandler handler = (QueryBuilderXMLHandler)
                        Class.forName(e.getChildTextTrim("QueryBuilderXMLHandlerClass")).newInstance();
                    byClass.put(e.getChildTextTrim("QueryBuilderClass"), handler);
                    byKey.put(handler.getKey(), handler);
                }
            } catch (Exception e) {
                // Entries read before the failure are kept; a missing key is reported by the caller.
                if (LogProvider.getLog().isErrorEnabled()) {
                    LogProvider.getLog().error("Unable to load handlers from " + HANDLER_MAPPING_FILE, e);
                }
            } finally {
                try { is.close(); } catch (Exception e) { }
            }
        }
    }

    /** The handler for the class of the given QueryBuilder (or of a superclass), or null. */
    public static QueryBuilderXMLHandler getQueryBuilderXMLHandler(QueryBuilder qb) {
        for (Class c = qb.getClass(); c != null; c = c.getSuperclass()) {
            QueryBuilderXMLHandler h = (QueryBuilderXMLHandler) byClass.get(c.getName());
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    /** The handler registered under the given key, or null. */
    public static QueryBuilderXMLHandler getQueryBuilderXMLHandler(String key) {
        return key == null ? null : (QueryBuilderXMLHandler) byKey.get(key.trim());
    }
}
