package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;

import org.jdom.Element;

/**
 * Reads and writes the Connection and query elements of one kind of layer and builds its
 * data provider, data provider helper and table description helper from them.
 * Handlers are created by reflection, so each one needs a public no-argument constructor.
 */
public interface LayerXMLHandler {

    DataProvider createDataProvider(Element connection) throws Exception;

    DataProviderHelper createDataProviderHelper(Element connection) throws Exception;

    TableDescHelper createTableDescHelper(Element layer) throws Exception;

    Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH) throws Exception;

    Element createConnectionElement(DataLayer layer) throws Exception;

    Element createQueryElement(TableDescHelper tH) throws Exception;

    Element createQueryElement(DataLayer layer) throws Exception;
}
