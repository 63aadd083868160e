package com.zalberio.xmlprot.mxtj.qbxmlhandlers;

import com.zalberio.dp.jdbc.QueryBuilder;

import java.util.Properties;

/**
 * Saves a QueryBuilder in a map definition as a key plus a property set, and builds it again
 * from them. Handlers are registered in querybuilderxmlhandlers.xml.
 */
public interface QueryBuilderXMLHandler {

    /** The key written to the QueryBuilderXMLHandlerKey element. */
    String getKey();

    /** The properties that rebuild the given QueryBuilder, or null when none are needed. */
    Properties getProperties(QueryBuilder queryBuilder) throws Exception;

    /** Builds a QueryBuilder from the saved properties (which may be null). */
    QueryBuilder createQueryBuilder(Properties properties) throws Exception;
}
