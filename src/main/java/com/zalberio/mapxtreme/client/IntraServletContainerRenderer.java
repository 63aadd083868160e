package com.zalberio.mapxtreme.client;

import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.mapj.LogProvider;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.io.Serializable;
import java.util.TooManyListenersException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A renderer for clients which run inside the same servlet container as MapXtreme.
 * The request is forwarded to a named resource of that servlet container.
 */
public class IntraServletContainerRenderer implements Renderer,Serializable{

    /**
     * Listener waiting on this render process
     */
    private transient RenderListener renderListener = null;

    /**
     * Flag for indicating asynchronous interruption.
     */
    private volatile boolean interrupted = false;

    private static final int BUFFER_SIZE = 1024;

    private RequestDispatcher dispatcher;
    private HttpServletRequest request;
    private HttpServletResponse response;



    /**
     * If this system property is true, the forwarded request carries the
     * Document object rather than its XML string.
     *
     * If there is a problem reading this system property, false will be used
     */
    private static final String XMLDOC_PROPERTY = "com.zalberio.forward.xmldoc";
    /**
     * Read once at class load. Boolean.getBoolean is true only for the text "true", ignoring case,
     * and false when the property is unset.
     */
    private static final boolean forwardDocumentObjects;
    static
    {
      boolean temp = false;
      try
      {
        temp = Boolean.getBoolean( XMLDOC_PROPERTY );

      } catch( Exception e ){
        // A failure reading the property, such as a SecurityException, is logged and leaves false.
        if (LogProvider.getLog().isErrorEnabled())
          LogProvider.getLog().error( e.getMessage() );
      }

       forwardDocumentObjects = temp;
    }


    public void dispose(){

    }

    public IntraServletContainerRenderer( ServletContext servletContext, String resourceName, HttpServletRequest incoming, HttpServletResponse response )
    {
        this.request = incoming;
        this.response = response;
        // getNamedDispatcher returns null for an unknown name. Rejecting it here means render
        // never sees a null dispatcher.
        this.dispatcher = servletContext.getNamedDispatcher( resourceName );
        if( null == dispatcher )
        {
            throw new IllegalArgumentException( "Unknown resource name " + resourceName + " in this servlet context ");
        }
    }


    public synchronized void addRenderListener(RenderListener listener) throws TooManyListenersException {
		// Only one listener at a time; a second add throws until the first is removed.
		if (renderListener != null) {
			throw new TooManyListenersException();
		}
		renderListener = listener;
	}


    public synchronized void removeRenderListener(RenderListener listener) {
		// Removing any listener other than the current one does nothing.
		if (renderListener != null && renderListener.equals(listener)) {
			renderListener = null;
		}
	}



    public String getMimeType() {
		return null;
	}


  public synchronized void render(ImageRequestComposer imageRequest) throws Exception {
      render(imageRequest.build());
  }


    public synchronized void render(Element doc)
     throws Exception {

      interrupted = false;
          boolean errorOccurred = false;

          if (renderListener != null) {
            renderListener.begin(new RenderEvent(this));
		  }

      // This constructor throws if doc already has a parent or document. That happens inside the
      // try, so an end event still follows the begin event.
      try{
            Document jdomDoc = new Document(doc);
            // These attributes are set on the shared incoming request, so they remain on it after
            // forward returns.
            request.setAttribute( "com.zalberio.mapxtreme.forward", Boolean.TRUE );
            request.setAttribute( "com.zalberio.mapxtreme.content_type", "text/xml" );
            request.setAttribute( "com.zalberio.mapxtreme.request_type", "MapImageRequest" );

            if( forwardDocumentObjects )
            {
                LogProvider.getLog().debug("Storing Document object");

                if( null != jdomDoc )
                    request.setAttribute( "com.zalberio.mapxtreme.req_data", jdomDoc );
            }
            else
            {
                LogProvider.getLog().debug("Storing Document as String");

                String requestXML = XMLUtils.outputString(jdomDoc);
                request.setAttribute( "com.zalberio.mapxtreme.req_data", requestXML );
            }

            // Per the servlet API, forward fails if the response is already committed.
            dispatcher.forward( request, response );

        } catch (Exception e){
            errorOccurred = true;
            throw e;
        } finally {
            //Fire completion event
            if (renderListener != null) {
                // The end event reports the interrupted flag and whether forwarding threw.
                RenderEvent renderEvent = new RenderEvent(this,
                  interrupted, errorOccurred);

                renderListener.end(renderEvent);
            }



        }

    }



    /**
	 * Method for interruption of the rendering process from client objects.
	 * Sets flag which is checked by the rendering code.
	 */
    public void interrupt() {
		interrupted = true;
	}

    /**
	 * Always reports GIF images.
	 */
    public String getImageType() {
		return "image/gif";
	}


}
