/*
 * Static helpers read and build the Url child of a connection element, where an optional
 * remote=value parameter follows the resource. createDpRef uses the presence of that parameter to
 * choose between a MapXtremeDataProviderRef and a LocalDataProviderRef. The instance methods
 * bridge from a DataLayer to the abstract element builders by pulling the layer's ref, helper or
 * table desc helper. createDataProviderHelper yields null unless a subclass overrides it.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;

import org.jdom.Element;

/**
 * Provides a default implementation of the LayerXMLHandler interface.
 *
 */

public abstract class LayerXMLHandlerImpl implements LayerXMLHandler {


    /* A string that identifies a remote server URL */
    private static final String REMOTE_KEY = "remote=";
    /**
     * Precomputed so getRemoteUrl can skip past the key to where the value starts.
     */
    private static final int REMOTE_KEY_LENGTH = REMOTE_KEY.length();

    /* identifies boundaries */
    private static final char SCHEME_SEPARATOR = ':';
    private static final char PARAM_SEPARATOR = '&';



    /**
     * Returns <em> file </em>, for example
     *
     * @param urlElement XML JDOM element assumed to contain a child of the form
     *                   &lt;Url&gt;scheme:resource&lt;/Url&gt; where
     *                   <em> scheme </em> is typically "file" or "http".
     */
    public static final String getProtocol(Element urlElement) {
        String url = urlElement.getChildText("Url");
        return url.substring(0, url.indexOf(SCHEME_SEPARATOR));
    }


    public static final String getRemoteURL(DataProviderRef dPRef) {
        // A null ref maps to null, which addRemoteUrl treats as having no remote server.
        return dPRef == null ? null : dPRef.getURLString();
    }


    public static final String addRemoteUrl(String pUrl, DataProviderRef dPRef) {
        String remoteURL = getRemoteURL(dPRef);
        // Appends only when a remote URL exists and the key is not already present, so repeated
        // calls don't stack it; "mrsid:" with remote "abc" becomes "mrsid:?remote=abc".
        if (remoteURL != null && pUrl.indexOf(REMOTE_KEY) == -1) {
            pUrl = pUrl + "?" + REMOTE_KEY + remoteURL;
        }
        return pUrl;
    }


    public static final String getRemoteUrl(Element urlElement) {
        String url = urlElement.getChildText("Url");
        String remoteUrl = null;
        int rIndex = url.indexOf(REMOTE_KEY);
        if (rIndex != -1) {
            // The value ends at the next '&' after the key, or at the end of the string;
            // "nwgrid:?remote=abc&x=1" gives "abc".
            int aIndex = url.indexOf(PARAM_SEPARATOR, rIndex);
            if (aIndex == -1) {
                remoteUrl = url.substring(rIndex + REMOTE_KEY_LENGTH);
            } else {
                remoteUrl = url.substring(rIndex + REMOTE_KEY_LENGTH, aIndex);
            }
        }

        return remoteUrl;
    }


    public static final void stripOffRemoteUrl(Element connection) {
        Element uElement = connection.getChild("Url");
        String url = uElement.getText();
        int rIndex = url.indexOf(REMOTE_KEY);
        if (rIndex != -1) {
            // Cuts from one character before the key, dropping the separator written before it;
            // "shape:/d?remote=abc" becomes "shape:/d".
            uElement.setText(url.substring(0, rIndex - 1));
        }
    }


    public static final DataProviderRef createDpRef(DataProviderHelper dPHelper,
                                                    Element connection)
            throws Exception {
        String protocol = null;
        DataProviderRef dPRef = null;
        // The connection's own Url decides the mode; the same helper is handed to whichever ref is
        // built.
        String remoteUrl = getRemoteUrl(connection);

        if (remoteUrl != null) {
            // remote mode - business as usual
            dPRef = new MapXtremeDataProviderRef(dPHelper, remoteUrl);
        } else {
            // use "LOCAL" mode
            dPRef = new LocalDataProviderRef(dPHelper);
        }

        return dPRef;
    }


    public Element createConnectionElement(DataLayer layer)
            throws Exception {
        DataProviderRef dPRef = layer.getDataProviderRef();
        // The helper comes from the layer's own ref, so both arguments always describe the same
        // provider.
        return createConnectionElement(dPRef, dPRef.getDataProviderHelper());
    }


    public DataProviderHelper createDataProviderHelper(Element connection)
            throws Exception {
        return null;
    }


    public Element createQueryElement(DataLayer layer)
            throws Exception {
        return createQueryElement(layer.getTableDescHelper());
    }


    public abstract Element createConnectionElement(DataProviderRef dPRef,
                                                    DataProviderHelper dH)
            throws Exception;


    public abstract Element createQueryElement(TableDescHelper tH)
            throws Exception;

}
