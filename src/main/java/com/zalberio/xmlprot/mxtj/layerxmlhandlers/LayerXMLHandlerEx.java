package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;

import org.jdom.Element;

/**
 * A LayerXMLHandler that resolves the file paths of its layers against a base directory
 * (relativePath) when it reads or writes them.
 */
public interface LayerXMLHandlerEx extends LayerXMLHandler {

    DataProviderHelper createDataProviderHelper(Element connection, String relativePath) throws Exception;

    TableDescHelper createTableDescHelper(Element query, String relativePath) throws Exception;

    Element createConnectionElement(DataLayer layer, String relativePath) throws Exception;

    Element createQueryElement(DataLayer layer, String relativePath) throws Exception;
}
