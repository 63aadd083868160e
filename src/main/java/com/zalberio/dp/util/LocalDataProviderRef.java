package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.xmlprot.maplayers.DataProviderFactory;
import com.zalberio.xmlprot.maplayers.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataProviderMapper;

import org.jdom.Element;

/**
 * LocalDataProviderRef locates and supplies local instances of DataProviders
 * specified by a Helpers subclass of DataProviderHelper.
 *
 */
public class LocalDataProviderRef
        implements DataProviderRef
{
    /**
     * Source for the layer description built in locateDataProvider.
     */
    private DataProviderHelper dataProviderHelper;
    /**
     * Built on the first locateDataProvider call and reused afterwards. A helper set later does
     * not change it.
     */
    private Element layerElement = null;

    /**
     * Creates a DataProviderRef of which specializes to a local provider.
     *
     * @param dataProviderHelper Can be any subclass of DataProviderHelper
     * @throws Exception
     */
    public LocalDataProviderRef(DataProviderHelper dataProviderHelper) throws Exception
    {
        setDataProviderHelper(dataProviderHelper);
    }

    /**
     * Returns the DataProvider built from the helper's layer description.
     *
     * @param LinkBaseURL the base URL passed on to the DataProvider factory
     * @return the reference DataProvider
     * @throws Exception
     */
    public DataProvider locateDataProvider(String LinkBaseURL) throws Exception
    {

        if (layerElement == null)
        {
            //lets build a Layer element from the Helper....
            Element spec = null;
            // Annotation helpers describe their table info directly. All others go through the
            // layer XML handler mapped for the helper.
            if (dataProviderHelper instanceof AnnotationDataProviderHelper)
            {
                //Annotation Tables are special
                AnnotationDataProviderHelper aPH = (AnnotationDataProviderHelper) dataProviderHelper;
                spec = new Element("AnnLayer");
                Element ann = new Element("AnnFeatureSet");
                MapCommonElements.createAnnotationTableInfo(aPH.getTableInfo(), ann);
                spec.addContent(ann);
            }
            else
            {
                spec = DataProviderMapper.getLayerXMLHandler(dataProviderHelper).createConnectionElement(this, dataProviderHelper);
            }
            // The connection element is wrapped in a vector request layer element for the factory.
            layerElement = new Element("MapVectorRequestLayer");
            layerElement.addContent(spec);
        }

        // Every call creates a new provider from the cached element.
        return DataProviderFactory.create(layerElement, LinkBaseURL);
    }

    /**
     * Returns the DataProviderHelper (or sublcass) associated with this
     * DataProviderRef.
     *
     * @return The DataProviderHelper.
     */
    public DataProviderHelper getDataProviderHelper()
    {
        return dataProviderHelper;
    }

    /**
     * setDataProviderHelper set or changes the DataProviderHelper that was set in
     * the constructor for this object.
     *
     * @param dataProviderHelper
     * @throws Exception
     */
    public void setDataProviderHelper(DataProviderHelper dataProviderHelper) throws Exception
    {
        this.dataProviderHelper = dataProviderHelper;
    }

    public String getURLString()
    {
        // A local reference has no URL.
        return null;
    }
}
