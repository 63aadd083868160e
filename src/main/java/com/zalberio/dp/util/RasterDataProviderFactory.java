package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.mapj.LogProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * This class wraps the process of searching the CLASSPATH for raster data providers
 * that may be used to read supported raster file formats.
 */
public class RasterDataProviderFactory
{
    private static final org.apache.commons.logging.Log logger =
        LogProvider.getLog("com.zalberio.dp.util.RasterDataProviderFactory");
    /**
     * Maps a lower-case file suffix to a List of provider classes, tried in list order. Lookups
     * lower-case the suffix, so keys must be stored in lower case to ever match.
     */
    private static final java.util.Map providersBySuffix = new java.util.HashMap(11);

    private static final String defaultProviderClassName =
        "com.zalberio.dp.jai.JaiDataProvider";

    private static final Class defaultProviderClass;

    // Raster data provider classes.
    static Class migGridProviderClass;
    static Class nwGridProviderClass;
    static Class ecwProviderClass;
    static Class mrSidProviderClass;
    static Class dtedProviderClass;
    static Class adrgProviderClass;
    static Class cadrgProviderClass;
    static Class cibProviderClass;
    static Class nitfProviderClass;

    /**
     * The class of this factory class. Used to load resources and data provider classes from the CLASSPATH.
     */
    static Class factoryClass;

    /**
     * Runs before the static block below, so defaultProviderClass is not set yet here. Built-in
     * providers are registered first and the XML entries are merged on top of them. loadClass
     * throws NoClassDefFoundError when a built-in provider class is absent, which fails
     * initialization of this whole class.
     */
    static
    {
        // Default data provider classes.

        // MIG
        java.util.List providerClassesMig = new java.util.ArrayList();
        // The conditional assigns the shared static on first use, so a class named for several
        // suffixes is loaded once.
        providerClassesMig.add(migGridProviderClass != null ? migGridProviderClass :
            (migGridProviderClass = loadClass("com.zalberio.dp.migrid.MIGridDataProvider")));
        providersBySuffix.put("mig", providerClassesMig);
        // NW grid
        java.util.List providerClassesGrc = new java.util.ArrayList();
        providerClassesGrc.add(nwGridProviderClass != null ? nwGridProviderClass :
            (nwGridProviderClass = loadClass("com.zalberio.dp.nwgrid.NWGridDataProvider")));
        providersBySuffix.put("grc", providerClassesGrc);
        // grc and grd get separate lists holding the same provider class.
        java.util.List providerClassesGrd = new java.util.ArrayList();
        providerClassesGrd.add(nwGridProviderClass != null ? nwGridProviderClass :
            (nwGridProviderClass = loadClass("com.zalberio.dp.nwgrid.NWGridDataProvider")));
        providersBySuffix.put("grd", providerClassesGrd);
        // ECW
        java.util.List providerClassesEcw = new java.util.ArrayList();
        providerClassesEcw.add(ecwProviderClass != null ? ecwProviderClass :
            (ecwProviderClass = loadClass("com.zalberio.dp.ecw.ECWDataProvider")));
        providersBySuffix.put("ecw", providerClassesEcw);
        // MrSID
        java.util.List providerClassesSid = new java.util.ArrayList();
        providerClassesSid.add(mrSidProviderClass != null ? mrSidProviderClass :
            (mrSidProviderClass = loadClass("com.zalberio.dp.mrsid.MrSIDDataProvider")));
        providersBySuffix.put("sid", providerClassesSid);
        // DTED
        java.util.List providerClassesDted = new java.util.ArrayList();
        providerClassesDted.add(dtedProviderClass != null ? dtedProviderClass :
            (dtedProviderClass = loadClass("com.zalberio.dp.dted.DtedDataProvider")));
        // The three DTED suffixes share one list object. This is safe because merging below builds
        // a new list and replaces the map entry; it never mutates an existing list.
        providersBySuffix.put("dt0", providerClassesDted);
        providersBySuffix.put("dt1", providerClassesDted);
        providersBySuffix.put("dt2", providerClassesDted);
        // ADRG
        java.util.List providerClassesAdrg = new java.util.ArrayList();
        providerClassesAdrg.add(adrgProviderClass != null ? adrgProviderClass :
            (adrgProviderClass = loadClass("com.zalberio.dp.adrg.AdrgDataProvider")));
        providersBySuffix.put("gen", providerClassesAdrg);
        // CADRG
        java.util.List providerClassesCadrg = new java.util.ArrayList();
        providerClassesCadrg.add(cadrgProviderClass != null ? cadrgProviderClass :
            (cadrgProviderClass = loadClass("com.zalberio.dp.cadrg.CadrgDataProvider")));
        providersBySuffix.put("gn2", providerClassesCadrg);
        providersBySuffix.put("mm2", providerClassesCadrg);
        providersBySuffix.put("jn2", providerClassesCadrg);
        providersBySuffix.put("ja2", providerClassesCadrg);
        providersBySuffix.put("tl2", providerClassesCadrg);
        providersBySuffix.put("tp2", providerClassesCadrg);
        // CIB
        java.util.List providerClassesCib = new java.util.ArrayList();
        providerClassesCib.add(cibProviderClass != null ? cibProviderClass :
            (cibProviderClass = loadClass("com.zalberio.dp.cib.CibDataProvider")));
        providersBySuffix.put("i12", providerClassesCib);
        providersBySuffix.put("i22", providerClassesCib);
        // NITF
        java.util.List providerClassesNitf = new java.util.ArrayList();
        providerClassesNitf.add(nitfProviderClass != null ? nitfProviderClass :
            (nitfProviderClass = loadClass("com.zalberio.dp.nitf.NitfDataProvider")));
        providersBySuffix.put("ntf", providerClassesNitf);

        // Try to read the RasterDataProviderFactory.xml file in the users CLASSPATH.
        // Providers listed there are tried before the default ones for the same suffix.

        java.io.InputStream xmlis = null;
        try
        {
            // The factory class is used only for its resource lookup and class loader.
            Class theClass = factoryClass != null ? factoryClass :
                (factoryClass = loadClass("com.zalberio.dp.util.RasterDataProviderFactory"));
          // The leading slash looks the file up at the classpath root, not inside this package's
          // directory.
          xmlis = (theClass.getResourceAsStream("/RasterDataProviderFactory.xml"));
          if (xmlis != null)
          {
              org.jdom.Element rootElement;
              org.jdom.input.SAXBuilder builder = com.zalberio.xmlprot.XMLUtils.createSAXBuilder(true);

              // A parse failure is logged and leaves the built-in mapping unchanged.
              org.jdom.Document xmlDoc = null;
              try
              {
                  xmlDoc = builder.build(xmlis);
              }
              catch(Exception e)
              {
                  com.zalberio.util.UtilLogProvider.getLog().error("Unable to load RasterDataProviderFactory.xml from the CLASSPATH: ",
                                                   e);
              }
              if (xmlDoc != null)
              {
                  rootElement = xmlDoc.getRootElement();
                  List rasterNodes = rootElement.getChildren("Raster");
                  int n = rasterNodes.size();
                  for (int i = 0; i < n; i++)
                  {
                      org.jdom.Element node = (org.jdom.Element) rasterNodes.get(i);
                      org.jdom.Element suffixNode = node.getChild("Suffix");
                      // The suffix is trimmed and lower-cased to match the lookup in
                      // getRasterDataProviderBySuffix.
                      String suffix = suffixNode.getTextTrim().toLowerCase();
                      List nodeNodes = node.getChildren("DataProvider");
                      int l = nodeNodes.size();
                      java.util.List dataProviderClasses = new java.util.ArrayList();
                      for (int j = 0; j < l; j++)
                      {
                          org.jdom.Element nd = (org.jdom.Element) nodeNodes.get(j);
                          String className = nd.getTextTrim();
                          try
                          {
                              // Uses the factory's loader with initialize=false, so a listed class
                              // runs no static code until it is instantiated. A class that is not
                              // found is logged and skipped, and the rest of the entry is still
                              // used.
                              Class cls = Class.forName(className, false,
                                  (factoryClass != null ? factoryClass :
                                      (factoryClass = loadClass("com.zalberio.dp.util.RasterDataProviderFactory")))
                                  .getClassLoader());
                              dataProviderClasses.add(cls);
                          }
                          catch(ClassNotFoundException cnfe)
                          {
                              logger.error(new StringBuffer("Unable to find data provider on the CLASSPATH: ").append(className).toString());
                          }
                      }
                      // XML providers go first and existing ones after. For example, an XML entry
                      // listing A for "ecw" gives [A, ECWDataProvider]. A second Raster element
                      // for the same suffix goes in front of the first.
                      Object val = providersBySuffix.get(suffix);
                      // Add the previous value if it exists - add it to the end.
                      if (val != null)
                          dataProviderClasses.addAll((List) val);
                      providersBySuffix.put(suffix, dataProviderClasses);
                  }
              }
          }
       }
       finally
       {
           // Close failures are ignored; the mapping is already built by then.
           if (xmlis != null)
               try
               {
                   xmlis.close();
               }
               catch (IOException e)
               {
                   ;
               }
       }
    }

    /**
     * Loaded with Class.forName rather than loadClass, so a missing default class only logs and
     * leaves defaultProviderClass null instead of failing class initialization.
     */
    static
    {
        Class cls;
        try
        {
            cls = Class.forName(defaultProviderClassName);
        }
        catch (Exception e)
        {
            logger.error("Unable to load default raster data provider class: ", e);
            cls = null;
        }
        defaultProviderClass = cls;
    }

    /**
     * Class constructor.
     */
    private RasterDataProviderFactory()
    {
        // All members are static; the private constructor prevents instances.
        super();
    }

    /**
     * This method looks up the raster data providers registered for the suffix
     * of the requested raster file and returns the first one that can load it.
     * If none is registered or none can load the file, the default JAI data
     * provider is returned.
     *
     * @param providerName the name passed to the data provider when loading the image.
     * @param url a handle to the raster file this data provider will connect to.
     * @return the data provider that will be used to open the indicated file.
     * @exception Exception if the default data provider cannot be created.
     */
    @SuppressWarnings( "unchecked" )
    public static final DataProvider getRasterDataProviderBySuffix(String providerName, URL url)
        throws Exception
    {
        // The suffix is the text after the last '.' of the URL file part, lower-cased.
        // "file:/maps/a.ECW" gives "ecw". With no dot the whole file part is used.
        String suffix = url.getFile().substring(url.getFile().lastIndexOf('.') + 1).toLowerCase();

        List list = (List) providersBySuffix.get(suffix);
        if (list == null)
        {
            // Use the default JAI Data Provider
            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer(
                    "No data provider found in RasterDataProviderFactory.xml for raster suffix ").
                    append(suffix).append(". Using JaiDataProvider: ").append(url).toString());
            // Creates a new instance on each call. loadImage is not called on this default
            // provider here.
            return (DataProvider) defaultProviderClass.newInstance();
        }
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            Class dataProviderClass = (Class) iter.next();
            AbstractRasterDataProvider dataProvider;
            try
            {
                // Each registered class must extend AbstractRasterDataProvider. A failed cast, a
                // failed instantiation or an exception from loadImage is caught, and the next
                // class is tried.
                dataProvider = (AbstractRasterDataProvider) dataProviderClass.newInstance();
                // A false result also moves on to the next provider.
                if (!dataProvider.loadImage(providerName, url))
                    continue;
                return dataProvider;
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer(
                        "Unable to load raster file: ").
                        append(url).toString(), e);
            }
        }

        if (logger.isDebugEnabled())
            logger.debug(new StringBuffer("Using JaiDataProvider: ").
                         append(url).toString());
        // Reached when the list is empty or every provider declined or failed.
        return (DataProvider) defaultProviderClass.newInstance();
    }

    /**
     * Load the class with the desired name. Also wraps the ClassNotFoundException.
     * @param className the name of the class to load
     * @return the loaded class
     * @throws NoClassDefFoundError if the class cannot be loaded
     */
    static Class loadClass(String className)
    {
        // Turns the checked exception into an Error so it can be called inside static field
        // initializer expressions.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
