package com.zalberio.xmlprot.maplayers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.theme.ThemeDataProvider;
import com.zalberio.mapj.LogProvider;
import com.zalberio.mapxtreme.client.MapXtremeDataProvider;
import com.zalberio.util.SystemUtil;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataProviderMapper;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.net.InetAddress;
import java.net.URL;

import org.jdom.Element;

/**
 * This class enables the creation of a DataProvider for a Layer
 * XML subtype. 
 */
public final class DataProviderFactory {

	private static final String REMOTE_PARAM 				= "remote=";
	private static final char   PORT_SEPARATOR 				= ':';
	private static final char   PARAM_SEPARATOR   			= '&';
	private static final int    REMOTE_PARAM_LENGTH 		= REMOTE_PARAM.length();
	private static final String RESOLVE_LOCAL_PROPERTY 		= "com.zalberio.mapxtreme.resolve_to_local_data_access";
	private static final String LOOPBACK_ADDRESS 			= "127.0.0.1";
	private static boolean      resolveToLocalDataAccess 	= false;
	private static InetAddress  localHost = null;
	private static InetAddress  loopbackAddress = null;
	
	static {
		// Off unless the system property is set. It can be changed later through
		// allowResolutionToLocalDataAccess.
		resolveToLocalDataAccess = SystemUtil.getSystemProperty(RESOLVE_LOCAL_PROPERTY, false);
		
		try {
			localHost       = InetAddress.getLocalHost();
			loopbackAddress = InetAddress.getByName(LOOPBACK_ADDRESS);
		}
		catch (Throwable t) {
			// log a warning if there is a problem getting host names
			resolveToLocalDataAccess = false;
			// When host lookup fails the flag is cleared, but a later call to
			// allowResolutionToLocalDataAccess can set it again while the addresses are still
			// null.
			LogProvider.getLog().warn("Resolution to local data access is not possible.", t);
		}
	}


	// ------------------------------------------------------------- PUBLIC STATIC
	
	/**
	 * Creates a DataProvider instance of the appropriate type for
	 * the given Layer XML data.
	 *
	 * @param layerElem LayerXML element data.
	 * @param dataSetName Dataset name.
	 * @return DataProvider instance.
	 * @exception Exception on error.
	 */
	public final static DataProvider create(Element layerElem, String dataSetName)
	throws Exception
	{
		// check for remote URI (NamedMapLayer)
		Element namedLayer = layerElem.getChild("NamedMapLayer");
		if (namedLayer != null) {
			// From here on, all checks apply to the resolved layer element rather than the
			// NamedMapLayer wrapper.
			layerElem = LayerXmlUtils.resolveNamedResource(namedLayer.getChild("ResourceID"));
		}
		
		boolean isAnnotationLayer = layerElem.getChild("AnnLayer") != null;
		// Annotation layers return before any connection or remote handling.
		if (isAnnotationLayer) {
			// annotation layers get their own data provider, with feature themes applied
			DataProvider annotationProvider = AnnotationFeatureXml.createDataProvider(layerElem, dataSetName);
			return DataProviderFactory.applyFeatureThemes(annotationProvider, layerElem);
		}
		
		Element connElem = layerElem.getChild("Connection");
		
		// if there is a specified remote Url, assume MapXtreme; if
		// remote Url is pointing locally, create local data provider
		String remoteUrl = getRemoteUrl(connElem);
		boolean hasRemoteUrl = remoteUrl != null;
		try {
			// Only when resolution is enabled: if any address of the remote host is the local host
			// or loopback, the provider is built locally.
			if (remoteUrl != null && resolveToLocalDataAccess) {
				URL url = new URL(remoteUrl);
				InetAddress[] addrs = InetAddress.getAllByName(url.getHost());
				for (int i = 0; i < addrs.length; i++) {
					// Null checks are needed because static initialisation may leave either
					// address null.
					if ((localHost != null && localHost.equals(addrs[i])) ||
					    (loopbackAddress != null && loopbackAddress.equals(addrs[i]))) 
					{
						// connElem is changed in place, so the scheme read below comes from the
						// stripped Url.
						hasRemoteUrl = false;
						
						// strip off remote URI
						LayerXMLHandlerImpl.stripOffRemoteUrl(connElem);
					
						break;
					}
				}
			}
		}
		catch (Throwable t) { // on any failure, treat the locator as remote
			// Any failure here, such as a malformed Url or an unknown host, falls back to the
			// remote provider.
			hasRemoteUrl = true;
		}
		
		// If there is a remote Url, we want to assume that this is a Mapxtreme-supported
		// data access protocol, and slap the XML onto a MapXtremeDataProvider. Otherwise,
		// create a provider for this URL.
		DataProvider provider = null;
		
		// Only the local branch wraps the provider with feature themes.
		if (hasRemoteUrl) {
			// create MapXtremeDataProvider
			String scheme = DataProviderFactory.getUrlScheme(connElem);
			LayerXMLHandler handler = DataProviderMapper.getLayerXMLHandler(scheme);
			provider = new MapXtremeDataProvider(layerElem, remoteUrl, handler);
		}
		else {
			String scheme = DataProviderFactory.getUrlScheme(connElem);
			DataProvider data = DataProviderFactory.createProviderForType(scheme, connElem);
			
			// see if we need to provide ThemeDataProvider
			provider = DataProviderFactory.applyFeatureThemes(data, layerElem);
			}
		
		return provider;
	}
	
	/**
	 * Returns a LayerXMLHandler for the given Layer XML.
	 * This is a convenience method, since usually a LayerXMLHandler
	 * will be needed after a DataProvider has been created through
	 * create().
	 */
	public final static LayerXMLHandler getHandler(Element layerXml)
		throws Exception
	{
		// getUrlScheme reads a Url child of the element it is given, so layerXml must hold Url
		// directly.
		String scheme = DataProviderFactory.getUrlScheme(layerXml);
		return DataProviderMapper.getLayerXMLHandler(scheme);
	}
	
	// ---------------------------------------------------------- PRIVATE STATIC
	
	/**
	 * Creates a DataProvider for the given scheme and element.
	 * @param scheme URI scheme
	 * @param connElem Element passed to the scheme's handler
	 * @return DataProvider created by the handler for the scheme
	 */
	private final static DataProvider createProviderForType(String scheme, Element connElem)
	throws Exception
	{
		LayerXMLHandler handler = DataProviderMapper.getLayerXMLHandler(scheme);
		return handler.createDataProvider(connElem);
	}
	
	/**
	 * Returns the scheme for the URI specified in the given Connection element.
	 * This method does no validation of the URI scheme.
	 * @param connElement Connection element.
	 * @return URI scheme
	 */
	protected final static String getUrlScheme(Element connElement)
	{
		// The scheme is the text before the first ':'. The Url must contain ':' or substring
		// throws.
		String url = connElement.getChildText("Url");
		String str = url.substring(0, url.indexOf(':'));
		return str;
	}
	
	/**
	 * Uses the given Connection element to find a remote server, if
	 * one is provided in the URI.
	 * @param connElement Connection element.
	 * @return Remote server URI, or <tt>null</tt> if no remote server specified.
	 */
	private final static String getRemoteUrl(Element connElement)
	{
		String url = connElement.getChildText("Url");
		int remotePos = url.indexOf(REMOTE_PARAM);
		String remoteUrl = null;
		
		if (remotePos == -1) return null;
		else {
			int endParamPos = url.indexOf(PARAM_SEPARATOR, remotePos);
			if (endParamPos == -1) {
				remoteUrl = url.substring(remotePos + REMOTE_PARAM_LENGTH);
			} 
			else {
				remoteUrl = url.substring(remotePos + REMOTE_PARAM_LENGTH, endParamPos);
			}
		}
		
		return remoteUrl;
	}
	
	/**
	 * Applies a FeatureThemeList to the given data provider if
	 * the layer XML data specifies such a list.
	 * @param provider DataProvider for layer.
	 * @param layerXml LayerXML data specification.
	 * @return ThemeDataProvider is themes are specified, the original
	 *   data provider otherwise.
	 */
	private final static DataProvider applyFeatureThemes(DataProvider provider, Element layerXml)
	{
		DataProvider finalProv = provider;
		
		Element style = layerXml.getChild("FeatureStyle");
		if (style != null) {
			Element themeList = style.getChild("FeatureThemeList");
			// A FeatureThemeList with no children counts the same as no list.
			int numThemes = themeList == null ? 0 : themeList.getChildren().size();
			if (numThemes != 0) {
				// themes are specified; wrap the provider in a ThemeDataProvider
				finalProv = new ThemeDataProvider(provider, themeList);
			}
		}
		
		return finalProv;
	}
	
	/**
	 * Allows or disallows resolution of remote locators to local
	 * data providers if the host name resolves to the local address or
	 * loopback address. When resolution is allowed, remote connector
	 * strings are stripped off locator URLs so local providers can
	 * be used to serve the data. By default (disallowed), all remote
	 * locators are assumed to require a MapXtremeDataProvider to get data.
	 * <p>
	 * Local data access can also be enabled by setting
	 * the System property <tt>com.zalberio.mapxtreme.resolve_to_local_data_access</tt>.
	 *
	 * @param allow A boolean value of <tt>true</tt> indicates local data access
	 *    is allowed; a value of <tt>false</tt> indicates local data access
	 *    is disallowed.
	 */
	public final static void allowResolutionToLocalDataAccess(boolean allow)
	{
		// This is a static flag, so it affects every later create() call in the JVM.
		resolveToLocalDataAccess = allow;
	}
	
	/**
	 * Returns whether or not remote locators are resolved to local
	 * data providers if they are local.
	 */
	public final static boolean isResolutionToLocalDataAccessAllowed()
	{
		return resolveToLocalDataAccess;
	}
}
