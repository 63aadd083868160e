/*
 * Splits one map image request into two server renders and composites them. Layers with a Level
 * above maxLevel go to the bottom renderer, which runs only when redrawBottom is set; its result
 * is cached as baseImage, together with the map bounds it was drawn for. Layers at or below
 * maxLevel go to the top renderer on every call, forced to PNG. toImage draws the cached base,
 * shifted and scaled if the map bounds have moved since it was drawn, and then draws the fresh top
 * image over it. toStream encodes that composite in the format taken from the first request. The
 * image format and the coordinate transform are fixed by the first render, and render must run
 * before toImage or toStream.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;
import com.zalberio.xmlprot.maplayers.MapImageRequest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * Renders an image as a composite of two images.
 * The bottom image draws the layers whose level is above the
 * maxLevel property; the top image draws the layers whose
 * level is at most maxLevel.
 */
public final class CompositeRenderer implements Renderer {
  
	/**
	 * WBMP encoding modes, passed through to ImageUtil.toStreamAsWbmp together with wbmpThreshold.
	 */
	public static final int THRESHOLD = 0;
	public static final int DITHERFS  = 1;
  
  // levels
  private static final String LEVEL_ATTRIBUTE = "Level";

  /**
   * Format forced on every top-layer request, and the reported type before any render.
   */
  private static final String PNG_MIME_TYPE = "image/png";

  /**
   * Renderer specific properties
   */
  private Image baseImage;
  /**
   * Taken from the first rendered request and then kept; later requests' formats are ignored.
   */
  private String imageFormat;

  /**
   * Set to level + 1. For example, level 2 gives maxLevel 3, so layers with Level 1 to 3 are drawn
   * on top and Level 4 and above go to the bottom.
   */
  private int maxLevel;

  /**
   * Built once from the first request's map and image coordinate systems; used to place the cached
   * base under later bounds.
   */
  private CoordTransform coordTransform;
  /**
   * Map bounds of the request that last drew baseImage.
   */
  private DoubleRect initialBounds;
  /**
   * Map bounds of the latest top render; toImage compares these with initialBounds.
   */
  private DoubleRect currentBounds;
  /**
   * True at construction, so the first render always draws the bottom layers.
   */
  private boolean redrawBottom; 

  private MapXtremeImageRenderer topRenderer;
  private MapXtremeImageRenderer bottomRenderer;

  /**
   * properties common to MapXtremeImageRenderers
   */
  private Color backgroundColor;
  /**
   * Copied from each request; toStream uses it only to decide the GIF transparent colour.
   */
  private double transparency;
  private int jpgQuality;
  private int wbmpType;
  private int wbmpThreshold;

	
  // BEGIN CONSTRUCTION /////////////////////////////////////////////////////

  public CompositeRenderer(String urlString, int level) {
    // Both halves are sent to the same server.
    this(urlString, urlString, level);
  }

  public CompositeRenderer(String urlStringBottom, String urlStringTop, int level) {
    initialize(urlStringBottom, urlStringTop, level);
  }
  
  private void initialize(String urlStringBottom, String urlStringTop, int level) {
    topRenderer = new MapXtremeImageRenderer(urlStringTop);
    bottomRenderer = new MapXtremeImageRenderer(urlStringBottom);

    baseImage = null;
    imageFormat = null;

    // Stores level + 1; see maxLevel for how the split falls.
    maxLevel = level + 1;
    
    initialBounds = new DoubleRect();
    currentBounds = new DoubleRect();

    redrawBottom = true;
    coordTransform = null;

    // Defaults are full JPEG quality and threshold WBMP at mid grey.
    jpgQuality = 100;
    wbmpType = THRESHOLD;
    wbmpThreshold = 127;
  }
  // ///////////////////////////////////////////////////////////////////////
	

  // BEGIN PROPERTIES ///////////////////////////////////////////////////////

  /**
   *  Get JPEG generation quality
   */
  public int getJPGQuality()
  {
  	return jpgQuality;
  }

  /**
   *  Set JPEG generation quality (0=full compression; 100=all details)
   */
  public void setJPGQuality(int quality) {
  	// The accepted range is 0 to 100 inclusive.
  	if (quality < 0 || quality > 100)
  		throw new IllegalArgumentException("JPG quality must be between 0 and 100.");
  	this.jpgQuality = quality;
  }

  /**
   *  Get WBMP output type
   */
  public int getWBMPType()
  {
	return wbmpType;
  }

  /**
   *  Set WBMP output type
   */
  public void setWBMPType(int type) {
  	// Only the two constants above are accepted.
  	if (type != THRESHOLD && type != DITHERFS)
  		throw new IllegalArgumentException("WBMP type must be THRESHOLD or DITHERFS");
  	this.wbmpType = type;
  }

  /**
   *  Get WBMP output threshold
   */
  public int getWBMPThreshold()
  {
	return wbmpThreshold;
  }

  /**
   *  Set WBMP output threshold
   */
  public void setWBMPThreshold(int threshold) {
  	// The threshold is a byte intensity, 0 to 255 inclusive.
  	if (threshold < 0 || threshold > 255)
  		throw new IllegalArgumentException("threshold must be between 0 and 255: " + threshold);
  	this.wbmpThreshold = threshold;
  }

  /**
   * Reset the indicator to force a redraw of the bottom layers.
   */

  public void setRedrawBottom(boolean doRedraw) {
    // Setting true makes the next render redraw the base and reset initialBounds, for example
    // after the bottom layers' content changes.
    redrawBottom = doRedraw;
    return;
  }
	
  // ///////////////////////////////////////////////////////////////////////

	
  // BEGIN RENDERING ////////////////////////////////////////////////////////

  public void render(ImageRequestComposer imageRequest)
   throws Exception {
     render(imageRequest.build());
   }


  /**
   * Render using a supplied MapImageRequest.
   */
  public void render(Element element)
   throws Exception {
    // check for RequestEnvelope element
    if (!element.getName().equals("RequestEnvelope")) {
      throw new IllegalArgumentException("Unable to find RequestEnvelope element.");
    }
    // Wraps the MapImageRequest child, and its edits are written back into element below.
    MapImageRequest request = new MapImageRequest(element.getChild("MapImageRequest"));

    this.backgroundColor = request.getBackgroundColor();
    this.transparency = request.getTransparency();
    // Only the first request sets the format and transform; they are not updated afterwards.
    if (this.imageFormat == null) {
      this.imageFormat = request.getImageFormat();
    }
    if (this.coordTransform == null) {
      this.coordTransform = new CoordTransform(request.getMapCoordSys(), request.getImageCoordSys());
    }

    if (redrawBottom) {
      // A clone is passed so that rewriting the bottom request does not disturb element, which is
      // rewritten separately for the top render.
      renderBottomLayers(request, (Element)element.clone());
      initialBounds = request.getMapBounds();
      redrawBottom = false;
    }

    Element layerList = new Element("MapImageRequestLayerList");
    Iterator layerIter = request.getMapLayerList().iterator();
    while (layerIter.hasNext()) {
      Element layer = (Element)layerIter.next();
      // Every layer must carry an integer Level attribute, otherwise this line throws.
      if (layer.getAttribute(LEVEL_ATTRIBUTE).getIntValue() <= maxLevel) {
        layerList.addContent((Element)layer.clone());
      }
    }
    // The background colour is read before the layer list is replaced and set back afterwards.
    Color bc = request.getBackgroundColor();
    request.setMapLayerList(layerList);
    request.setBackgroundColor(bc);
    // The caller's format is not lost here: it was saved in imageFormat and is applied only when
    // the composite is encoded.
    request.setTransparency(0.0d);
    request.setImageFormat(PNG_MIME_TYPE);
    request.setNumberOfColors(257);

    // add this to the doc
    element.removeChild("MapImageRequest");
    // Swaps the edited request into the envelope in place of the original child.
    element.addContent(request.getMapImageRequest());

    // The NamedMap is stripped from the top request only; the bottom request keeps a copy of it.
    Element e = element.getChild("MapImageRequest").getChild("NamedMap");
    if (e != null) {
      e.detach();
    }

    topRenderer.render(element);
    // Recorded after the top render, so toImage knows whether the cached base must be
    // repositioned.
    currentBounds = request.getMapBounds();
  }
	

  /**
   * Render to a file.
   */
  public void toFile(String filename)
   throws Exception {
    FileOutputStream fos = new FileOutputStream(filename);
    BufferedOutputStream bos = new BufferedOutputStream(fos);
    try {
      toStream(bos);
      bos.flush();
    } finally {
      // Closing the buffered stream also closes the file stream under it.
      bos.close();
    }
  }	


  /**
   * Render to a stream.
   */
  public void toStream(OutputStream os)
   throws Exception {
    // render must have run first, or imageFormat and baseImage are still null.
    Image image = ImageUtil.waitForImage(toImage());

    
    // decode image format and write to stream
		if (imageFormat.equalsIgnoreCase("image/gif"))
			ImageUtil.toStreamAsGif(os, image, ((transparency == 0.0) ? backgroundColor : null));
		else
    if (imageFormat.equalsIgnoreCase("image/jpg") || imageFormat.equalsIgnoreCase("image/jpeg"))
			ImageUtil.toStreamAsJpg(os, (BufferedImage)image, jpgQuality);
		else
		if (imageFormat.equalsIgnoreCase("image/wbmp"))
			ImageUtil.toStreamAsWbmp(os, image, wbmpType, wbmpThreshold);
    else
      ImageUtil.toStreamAsMime(os, (RenderedImage)image, imageFormat);
  }



  /**
   * @return A BufferedImage constructed from the bottom and top images.
   */

  public Image toImage() throws Exception {
    // The canvas takes the base image's size, and TYPE_3BYTE_BGR has no alpha channel.
    BufferedImage bufImage = new BufferedImage(
      baseImage.getWidth(null),
      baseImage.getHeight(null),
      BufferedImage.TYPE_3BYTE_BGR
      );
    Graphics2D g2d = bufImage.createGraphics();
    // If the bounds are unchanged, the base is copied one to one.
    if (currentBounds.equals(initialBounds)) {
      g2d.drawImage(baseImage, 0, 0, null);
    } else {
      DoubleRect baseRect = new DoubleRect();
      // Maps the current map bounds into pixel space of the base image. For example, with a
      // 400-pixel-wide base and baseRect spanning x 100 to 300, scaleX is 400/200 = 2, and drawing
      // at -100 before scaling puts base pixel 100 at the left edge, enlarged twice.
      coordTransform.forward(currentBounds, baseRect);

      double scaleX = bufImage.getWidth()/baseRect.width();
      double scaleY = bufImage.getHeight()/baseRect.height();
      g2d.scale(scaleX, scaleY);
      g2d.drawImage(
        baseImage,
        (int)(-baseRect.xmin),
        (int)(-baseRect.ymin),
        null
        );
      // Undoes the scale so the top image is drawn at its native size.
      g2d.scale(1.0/scaleX, 1.0/scaleY);
    }
    // Drawn last, so top layers cover the base.
    g2d.drawImage(
      ImageUtil.waitForImage(topRenderer.toImage()),
      0,
      0,
      null
      );
    return bufImage;
  }

  /**
   * Rewrites the request to hold only the layers above maxLevel, renumbering each Level to start
   * from 1. For example, Level 5 with maxLevel 3 becomes 2. It then renders the result with the
   * bottom renderer.
   */
  private void renderBottomLayers(MapImageRequest request, Element xmlDoc)
   throws Exception {
    // keep only the layers above maxLevel, with their levels shifted down
    Element layerList = new Element("MapImageRequestLayerList");
    Iterator layerIter = request.getMapLayerList().iterator();
    Element layer;
    int level;
    while (layerIter.hasNext()) {
      layer = (Element)layerIter.next();
      level = layer.getAttribute(LEVEL_ATTRIBUTE).getIntValue();
      if (level > maxLevel) {
        Element layerClone = (Element)layer.clone();
        layerClone.getAttribute(LEVEL_ATTRIBUTE).setValue(String.valueOf(level-maxLevel));
        layerList.addContent(layerClone);
      }
    }
    // The rebuilt request holds only bounds, image conditions, map coordinate system, an optional
    // NamedMap, the layer list and optional response constraints; other children of the original
    // request are not copied.
    Element requestEl = new Element("MapImageRequest");
    requestEl.addContent((Element)request.getMapBoundsElement().clone());
    requestEl.addContent((Element)request.getImageConditions().clone());
    requestEl.addContent((Element)request.getMapCoordSysElement().clone());
    Element e = xmlDoc.getChild("MapImageRequest").getChild("NamedMap");
    if (e != null) {
      requestEl.addContent((Element)e.clone());
    }
    requestEl.addContent(layerList);
    if (request.isResponseConstraintsPresent()) {
      requestEl.addContent((Element)request.getResponseConstraints().clone());
    }
    // add this to the doc
    xmlDoc.removeChild("MapImageRequest");
    xmlDoc.addContent(requestEl);
    bottomRenderer.render(xmlDoc);
    // Waits for the image to load fully, so that toImage can read its width and height.
    baseImage = ImageUtil.waitForImage(bottomRenderer.toImage());
  }

  /**
   * Method requested in interface.
   */
  public void addRenderListener(RenderListener listener) throws TooManyListenersException {
    // The listener is added to both renderers; if the second call throws, it stays registered on
    // the top one.
    topRenderer.addRenderListener(listener);
    bottomRenderer.addRenderListener(listener);
  }

  public void removeRenderListener(RenderListener listener) {
    topRenderer.removeRenderListener(listener);
    bottomRenderer.removeRenderListener(listener);
  }

  public void interrupt() throws Exception {
    // If the top interrupt throws, the bottom renderer is not interrupted.
    topRenderer.interrupt();
    bottomRenderer.interrupt();
  }

  public String getImageType() {
	  return imageFormat == null ? PNG_MIME_TYPE : imageFormat;
  }

  // ///////////////////////////////////////////////////////////////////////


}
