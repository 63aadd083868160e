package com.zalberio.graphics;

import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleArrayCache;
import com.zalberio.util.SystemUtil;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.TooManyListenersException;

import org.jdom.Element;

/** <p> Basic implementation of the Renderer interface. Classes extending this Class must implement 
 *  the render() method. </p>
 * 
 *  <p> If this renderer needs to be interrupted, then interrupt() should be called on any thread other than
 *      the thread that has invoked render().</p>
 *  <p> isInterrupted() should be used inside all loops that may well consume time, and appropriate
 *      action taken to ensure that render() ends in a timely manner. </p>
 */
public abstract class AbstractRenderer implements Renderer, Serializable
{
	private static final String FAIL_ON_ERROR_PROPERTY = "com.zalberio.renderer.fail_on_error";
	
	/* default value of the fail-on-error property when it is not set */
	private final static boolean ALWAYS_ENABLED = true; 
	
	/**
	 * Read once when the class is initialized and true when the property is unset. Changing the
	 * property afterwards has no effect.
	 */
	private final static boolean FAIL_ON_ERROR = SystemUtil.getSystemProperty(FAIL_ON_ERROR_PROPERTY, ALWAYS_ENABLED);
	
	/** the single render listener that render events are sent to, if any */
	private transient RenderListener renderListener;
	
	/** The date and time of the last render event update meassage that was sent */
	private long lastUpdateTime;
	
	/** The url that can be used to recreate a copy of this renderer */
	String invokingUrl = null;
	
	/** A cache for double arrays used when preparing geometry */
	DoubleArrayCache doubleArrayCache;
	
	/** Geometry renderer reused across all prepareGeometry calls */
	private GeometryRenderContext geometryRenderer = null;
	
	/** boolean used to indicate that rendering has been halted */
	private volatile boolean interrupted;
	
	/** whether a render listener is present or not */
	public boolean isRenderListenerPresent()
	{
	    return renderListener != null;
	}
	
	/** return the notification rate that the associated render listener requires, or -1 if no listener is present */
	protected int getNotificationRate() 
	{
	    // A result of -1 means there is no listener. It is never a rate.
	    if ( !isRenderListenerPresent() )
	    {
	        return -1;
	    }
	    else
	    {
	        return renderListener.getNotificationRate();
	    }
	}

	
	/** 
	 * Stops rendering is this renderer is presently busy doing so (soon). Note that must call this from a separate thread to 
	 * render() if is to have an effect, since have to check that is not interrupted inside the other thread 'render()'
	 * 
	 */
	public void interrupt() throws Exception
	{
	   // The field is volatile, so a render() loop on another thread sees this write. The flag
	   // stays set until setInterrupted(false) is called.
	   interrupted = true;
	}
	
	/** 
	 * Returns whether or not this renderer has been interrupted and that i should stop trying to render
	 * @return true if this renderer has been interrupted, false otherwise
	 */
	public boolean isInterrupted() 
	{
	    return interrupted;
	}
	
	/** 
	 * Sets the interrupted state to the specified value.  
	 * @param interrupted The interrupt state to be set.
	 */
	protected void setInterrupted(boolean interrupted)
	{
		this.interrupted = interrupted;
	}
	
	/**
	 * Convenience render method to fit an ImageComposer parameter.
	 *  @param composer The parameter object containing all the render objects and parameters. 
	 */
	public void render(ImageRequestComposer composer) throws Exception
	{
	    render(composer.build());
	}

	/** 
	 * Set the Render Listener for this renderer, if one already exists, an exception is thrown. Only one listener is allowed to exist.
	 * 
	 */
	public void addRenderListener(RenderListener listener) throws TooManyListenersException 
	{
		// Only one listener is allowed. Adding the same listener a second time also throws. Adding
		// null while none is set leaves no listener.
		if (renderListener != null) 
		{
			throw new TooManyListenersException("A render listener has already been set.");
		} 
		else 
		{
			renderListener = listener;
		}
	}
	  
	/** 
	 * Removes the specified render listener. Will only remove the one supported listener.
	 * Will only remove the listener if it is identical to the one registered
	 */
	public void removeRenderListener(RenderListener listener) 
	{
	    // Matching uses equals, not identity. Passing a listener that is not registered does
	    // nothing.
	    if ( renderListener != null && renderListener.equals(listener) )
		{
			renderListener = null;
		}
	}
	
	/**
	 * Update that the rendering process has started
	 */	    	
	protected void fireBegin() 
	{
		// Without a listener, begin, end and update events are dropped.
		if ( renderListener != null ) 
	    {
			renderListener.begin(new RenderEvent(this));
	    }
	}

	/**
	 * Updates that the rendering process has ended
	 * @param succeeded - success or failure of rendering
	 */
	protected void fireEnd(boolean succeeded, boolean interrupted) 
	{
		if ( renderListener != null ) 
	    {
			renderListener.end(new RenderEvent(this, succeeded, interrupted));
	    }
	}
	
	/**
	 * Updates that the rendering process is in progress
	 */	    	
	protected void fireUpdate() 
	{ 
	     // if are able to send update messages
	     if ( isRenderListenerPresent() )
	     {
	         // get the current time
             long now = System.currentTimeMillis(); 
             // if have no history or have elapsed the time allocated for the next update
             if ((now - lastUpdateTime) > renderListener.getNotificationRate()) 
             {
                  // lastUpdateTime starts at 0, so the first update is always sent. With a rate of
                  // 500 ms and the last send at 1000, an update at 1400 is skipped, and one at
                  // 1501 is sent because the gap must strictly exceed the rate.
                  renderListener.update(new RenderEvent(this));
                  // The time is recorded only when an update is sent, so skipped updates do not
                  // push back the next one.
                  lastUpdateTime = now;
             }
	     }
	}
	
	/** 
	 *  Renders the map described by the given element, must be implemented by an extending class
	 *  @param params - Element object describing the render request
	 *  @throws Exception
	 */
	public abstract void render(Element params) throws Exception;
	
	   
	/**
	 * Creates a renderer with no render listener and a new double array cache.
	 */
	public AbstractRenderer() 
	{
	    renderListener = null;
	    doubleArrayCache = new DoubleArrayCache(128, 128);
	}
	

	/**
	 * Returns the value of failOnError system property 
	 * 
	 * @return the value of the fail-on-error system property
	 */
	protected static boolean isFailOnError()
	{
		return FAIL_ON_ERROR;
	}
        
    /**
     * remembers the url that can be used to recreate a copy of this renderer
     */
    public void setInvokingUrl(String url)
    {
        invokingUrl = url;
    }
        
    /**
     * Get the geometry renderer, or make one if it doesn't exist.  An existing
     * renderer is reset to the given geometry.
     * 
     * @param viewBounds model space clip window
     * @return the geometry renderer prepared for the given geometry
     */
    protected GeometryRenderContext prepareGeometry(VectorGeometry geom, Rectangle2D viewBounds, Rectangle2D mbr) throws Exception
    {
        // One context is created on the first call and then reused with each call's bounds.
        if (geometryRenderer == null) 
        {
            geometryRenderer = new GeometryRenderContext(geom,
                                                         viewBounds,
                                                         mbr,
                                                         doubleArrayCache);
        } 
        else 
        {
            geometryRenderer.setClip(viewBounds, mbr);
            geometryRenderer.resetGeometry(geom);
         }
        return geometryRenderer;
    }

}
