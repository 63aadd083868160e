/*
 * Fetches a server's capabilities over a servlet connection and returns the XML encoding they
 * report, keeping one parsed result per URL string in a static cache. A lookup checks the cache
 * first; on a miss it posts a capabilities request, parses the XML reply, and either stores the
 * parsed info or throws with the server's fault message. The map image renderer calls
 * getXMLEncoding before writing each request, so it can write that request in the server's
 * encoding.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.ServerCapabilitiesComposer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Queries MapXtreme servers for their capabilities and caches the result per server URL.
 */
public final class ServerCapability
{
    /**
     * Keyed by the exact URL string, so URLs that differ only in spelling are cached separately;
     * entries are never removed.
     */
    private static final HashMap CACHE = new HashMap(11);

    /**
     * Disabled
     */
    private ServerCapability()
    {
    }

    /**
     * Returns the XML encoding used by the specified server.
     * 
     * @throws Exception if there is a problem retrieving the capabilities of the server. 
     */
    public static final String getXMLEncoding(final String serverUrl) throws Exception
    {
        return getXMLEncoding(serverUrl, null);
    }

    /**
     * A null authorization value sends the request with no Authorization header.
     */
    public static final String getXMLEncoding(final String serverUrl, final String authorizationValue)
        throws Exception
    {
        ServerCapabilityInfo serverCapabilityInfo = (ServerCapabilityInfo)CACHE.get(serverUrl);
        if (serverCapabilityInfo == null)
        {
            // A failed fetch throws before the put, so errors are not cached and the next call
            // tries again.
            serverCapabilityInfo = fetchCapabilities(serverUrl, authorizationValue);
            CACHE.put(serverUrl, serverCapabilityInfo);
        }

        return serverCapabilityInfo.getXmlEcoding();
    }

    private static final ServerCapabilityInfo fetchCapabilities(final String serverUrl, final String authorizationValue)
        throws Exception
    {
        ServletConnection sc = new ServletConnection(serverUrl, ProtocolRequestType.serverCapabilities);
        if (authorizationValue != null)
        {
            // The header goes on the opened connection before any request body is written.
            sc.open().setRequestProperty("Authorization", authorizationValue);
        }
        final OutputStream os = sc.getOutputStream();
        final ServerCapabilitiesComposer comp = new ServerCapabilitiesComposer();
        comp.toStream(os, "UTF-8", false, true);
        // Closing the output ends the request body before the reply is read.
        os.close();
        final InputStream is = sc.getInputStream();
         Document doc;
         try
         {
             doc = XMLUtils.createSAXBuilder(false).build(is);
         }
         catch (JDOMException e)
         {
             throw new RuntimeException( "Unable to get server encoding.", e );
         }
         finally
         {
             is.close();
         }
        // A reply with neither child falls through to the fault branch and reports "No error
        // message provided."
        Element e1 = doc.getRootElement().getChild("ServerCapabilitiesResponse");
        if (e1 != null)
        {
            return ServerCapabilityInfo.valueOf(e1);
        } 
        Element fault = doc.getRootElement().getChild("ServerCapabilitiesFaultResponse");
        throw new RuntimeException("Error getting server capabilities:"+
                (fault == null ? "No error message provided." : fault.getChildText("FaultMessage")));
    }
}
