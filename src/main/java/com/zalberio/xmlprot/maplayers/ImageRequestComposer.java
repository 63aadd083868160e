package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.MapRequestUtil;
import com.zalberio.mapj.AbstractLayer;
import com.zalberio.mapj.LogProvider;
import com.zalberio.mapj.MapJ;
import com.zalberio.mjm.client.user.NamedResUser;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;
import com.zalberio.xmlprot.ErrorResponseFormat;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes MapImageRequest requests wrapped in a RequestEnvelope element.
 */

public abstract class ImageRequestComposer extends JDOMComposer {

	/** Max colors value <code>0</code>. */
	public final static int MAX_COLORS_0 = 0;

	/** Max colors value <code>256</code>. */
	public final static int MAX_COLORS_256 = 0x100;

	/** Max colors value for true color, <code>0x1000000</code>. */
	public final static int MAX_COLORS_TRUECOLOR = 0x1000000;
	
	/**
	 * Null means the request carries no Locale attribute in its response constraints.
	 */
	private Locale responseLocale = null;
	private Rendering rendering = com.zalberio.xmlprot.maplayers.Rendering.DEFAULT;

	public void setResponseLocale(Locale responseLocale) {
		this.responseLocale = responseLocale;
	}

	public Locale getResponseLocale() {
		return this.responseLocale;
	}

	/**
	 * One DocType is shared by every instance. getDocType hands out a clone because a JDOM DocType
	 * can belong to only one Document.
	 */
	private static final DocType docType = new DocType("RequestEnvelope",
			ProtocolRequestType.mapImage.getCurrentDTD());

	private int maxColors;
	private Color bgColor;
	private String mimeType;
	private SvgConditions svgConditions = null;
	private double transparency;
	
	/**
	 * Every factory method starts at this value. 1.0 is the opaque end of the 0.0 to 1.0 range
	 * that setTransparency enforces.
	 */
	private static final double OPAQUE     = 1.0d;
	
	/**
	 * Private, so instances come only from the anonymous subclasses in the create methods.
	 * maxColors may be 0; only negative values are rejected.
	 */
	private ImageRequestComposer(int maxColors, Color bgColor, String mimeType, double transparency){
	  super();
	  Verify.notNull(bgColor, "bgColor");
	  Verify.notNull(mimeType, "mimetype");
	  if (maxColors < 0){
	    throw new IllegalArgumentException("maxColors must be greater than or equal to 0: " + maxColors);
	  }
	  this.maxColors = maxColors;
	  this.bgColor = bgColor;
	  this.mimeType = mimeType;
	  
	  this.transparency = transparency;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.xmlprot.maplayers.JDOMComposer#getDocType()
	 */
	public DocType getDocType(){
	  return (DocType)docType.clone();
	}
	
	protected String getMimeType(){
	  return this.mimeType;
	}
	
	protected int getMaxColors(){
	  return this.maxColors;
	}
	
	protected Color getBgColor(){
	  return this.bgColor;
	}

	/**
	 * Set the SvgConditions that will be used for the SVG image type.
	 * @param svgConditions an instance of SvgConditions    
	 */
	public void setSvgConditions(SvgConditions svgConditions) {
		this.svgConditions = svgConditions;
	}

	/**
	 * Get the SvgConditions that will be used for the SVG image type.
	 * @return an instance of SvgConditions    
	 */
	public SvgConditions getSvgConditions() {
		return svgConditions;
	}

	
	/**
	 * Both ends are accepted, so 0.0 and 1.0 are valid while -0.1 and 1.1 throw.
	 */
	public void setTransparency(double transparency){
	  if(transparency < 0.0d || transparency > 1.0d){
	    throw new IllegalArgumentException("Transparency must be between 0.0 and 1.0: transparency=" + transparency);
	  }
	  this.transparency = transparency;
	}
	
	public double getTransparency(){
	  return this.transparency;
	}
	
	public Rendering getRendering(){
		return this.rendering;
	}
	
	/**
	 * The value is stored as given, null included, and is passed straight to createImageConditions
	 * at build time.
	 */
	public void setRendering(Rendering r){
		this.rendering = r;
	}
	
	
    /**
     * end is an exclusive count: with end 3, layers 0, 1 and 2 are examined. Layers not visible at
     * the current zoom are skipped, and layers for which createImageRequestLayer returns null are
     * left out. The result may be an empty list element.
     */
    private static final Element buildLayerList(MapJ mapj, int end) throws Exception{
        Element e = new Element("MapImageRequestLayerList");
        VisibleLayerIterator iter = new VisibleLayerIterator(mapj, end);
        
        
        while(iter.hasNext()){
            AbstractLayer layer = (AbstractLayer) iter.next();
            // The index passed is the layer's position in the full map layer list, not its
            // position among visible layers. With layer 1 hidden, the indices run 0, 2, 3.
            Element xmlLayer = MapLayerXml.createImageRequestLayer(layer, iter.getCurrentIndex() + 1, mapj); // Level is 1-based
            if(xmlLayer != null){
                e.addContent(xmlLayer);
            }
            
        }
        return e;
    }
    
    /**
     * Create a MapImageResponseConstraints element based on the given locale
     */
    private static final Element buildResponseConstraints(Locale locale) throws Exception{
    	// The fault format is always XML, whatever locale is given.
    	String xmlName = ErrorResponseFormat.XML.getXmlName();//error-response-format
    	Element e = new Element("MapImageResponseConstraints");
    	e.setAttribute("FaultResponseFormat", xmlName);
    	// Locale.toString gives forms such as "en_US" for Locale.US.
    	if(locale != null){
    		String localeStr = locale.toString();
    		e.setAttribute("Locale", localeStr);
    	}
    	return e;
    }

  
	/**
	 * Create a request composer that will make an image request for the given MapJ.
	 */
	  public static final ImageRequestComposer create(MapJ srcMapj, int maxColors, Color bgColor, String mimetype){
	    // Composer driven entirely by a MapJ. Bounds, size, coordinate system and layers are read
	    // from the map at build time, so changes made after create still show up in the request.
	    return new ImageRequestComposer(maxColors, bgColor, mimetype, OPAQUE){
	      private MapJ map;
	      {
	          // Instance initializers run after the base constructor, so its checks on maxColors,
	          // bgColor and mimeType come first.
	          Verify.notNull(srcMapj, "map");
	          
	          this.map = srcMapj;
	      }

	      public Element build() throws Exception{
	        DoubleRect deviceBounds = map.getDeviceBounds();
	        
	        // The cast truncates, so device bounds 640.9 wide give an image 640 pixels wide.
	        int width = (int)deviceBounds.width();
	        int height = (int)deviceBounds.height();
	        
	        Element mapImageRequest = new Element("MapImageRequest");
	        if(map.getLayers().wmsLayersPresent()){
	        	mapImageRequest.setAttribute("Handling","wms");
	        }
	        
	        Element mapBoundsElt = MapCommonElements.createMapBounds(map);
	        Element imageConditionsElt = MapCommonElements.createImageConditions(width, height, getMimeType(), getMaxColors(), getTransparency(), getBgColor(), getSvgConditions(), getRendering());
	        Element mapCoordSysElt = MapCommonElements.createMapCoordSys(map.getDisplayCoordSys());
	        // Passing the full layer count includes every visible layer.
	        Element layerListElt = createLayerList(map, map.getLayers().size());
	        Element layerResponseConditions = createResponseConstraints(this.getResponseLocale());

	        
	        
	        // Children are appended in a fixed order. The declared DTD's content model is
	        // order-sensitive, so keep this order when adding elements.
	        mapImageRequest.addContent(mapBoundsElt);
	        mapImageRequest.addContent(imageConditionsElt);
	        mapImageRequest.addContent(mapCoordSysElt);
	        mapImageRequest.addContent(layerListElt);
	        mapImageRequest.addContent(layerResponseConditions);

	        // Named resources are resolved only when the named-resource user has a name. This runs
	        // after the layer list is built, because it rewrites the layer elements in place.
	        if(NamedResUser.getUser().getName() != null){
	            // The zoom, in the map's distance units, is the distance across the view used to
	            // cook the layers.
	            Distance distPerView = new Distance(map.getZoom(), map.getDistanceUnits());
	            
	            //get the MapImageRequestLayers and resolve them
	            List layerElts = layerListElt.getChildren("MapImageRequestLayer");
	            MapRequestUtil.resolveNamedLayers(layerElts);
	            MapRequestUtil.cookLayers(layerElts, distPerView);
	            
	            LayerXmlUtils.resolveNamedResources(layerListElt);
	        }
	        
	        // The guard avoids serializing the whole tree when debug logging is off.
	        if(LogProvider.getLog().isDebugEnabled()){
	            LogProvider.getLog().debug("generated image request: \n"+ XMLUtils.outputString(mapImageRequest));
	        }

	        return new Element("RequestEnvelope")
	            .addContent(mapImageRequest)
	            ;

	      }
	      
	    };  
	  }
  
  
	/**
	 * Creates a simple image request.
	 * 
	 * @param providerUrl the url of the Spatial Server
	 * @param mapName the name of a map on the Spatial Server
	 * @param mapCoordSys the coordinate system of the map on the Spatial Server (e.g CoordSysFactory.longlatNadAdjNoDatum, and NOT the coordinate 
	 * system of the caller.
	 * @param mapBounds the required bounds of the map
	 * @param imageWidth the width of the retrieved image
	 * @param imageHeight the height of the retrieved image
	 * @param maxColors maximun number of colors to put in image
	 * @return The new ImageRequestComposer.
	 */
    public static final ImageRequestComposer create(String providerUrl, String mapName, CoordSys mapCoordSys, DoubleRect mapBounds, int imageWidth, int imageHeight, int maxColors, Color bgColor, String imageMimeType){
    	// Named-map composer for explicit bounds. pointCenter and fixedDistance are never set
    	// here, so build always takes the bounds branch and derives the view distance.
    	return new ImageRequestComposer(maxColors, bgColor, imageMimeType, OPAQUE){
        	
        	private String url;
        	private String name;
        	private DoubleRect bounds;
        	private CoordSys coordSys;
        	private Distance fixedDistance;
        	private DoublePoint pointCenter;
        	private int width;
        	private int height;

            {
                // Only the bounds are checked here. The remaining arguments are checked in
                // initialize.
                Verify.notNull(mapBounds, "mapBounds");
                
                initialize(providerUrl, mapName, mapCoordSys, imageWidth, imageHeight);
          
                this.bounds = mapBounds;
            }


        	// Width and height must both be greater than 0.
        	private void initialize(String providerUrl, String mapName, CoordSys mapCoordSys, int width, int height){
        		Verify.notNull(providerUrl, "providerUrl");
        		Verify.notNull(mapName, "mapName");
        		Verify.notNull(mapCoordSys, "mapCoordSys");
        		Verify.greaterThan(width, 0, "imageWidth");
        		Verify.greaterThan(height, 0, "imageHeight");
        		
        		this.url = providerUrl;
        		this.name = mapName;
        		this.coordSys = mapCoordSys;
        		this.width = width;
        		this.height = height;
        		
        	}
  
        	
          public Element build() throws Exception{
        
            
            Element mapImageRequest = new Element("MapImageRequest");
            
            Element mapBoundsElt;
            if(this.bounds != null){
            	mapBoundsElt = MapCommonElements.createMapBounds(this.bounds, this.coordSys);
            }
            else{
            	mapBoundsElt = MapCommonElements.createMapBounds(this.pointCenter, this.fixedDistance);
            }
            
            Element imageConditionsElt = MapCommonElements.createImageConditions(this.width, this.height, getMimeType(), getMaxColors(), getTransparency(), getBgColor(), getSvgConditions(), getRendering());
            Element mapCoordSysElt = MapCommonElements.createMapCoordSys(this.coordSys);
            Element namedMapElt = MapCommonElements.createNamedMap(this.url, this.name);
            
            Element layerResponseConditions = createResponseConstraints(this.getResponseLocale());

            
            mapImageRequest.addContent(mapBoundsElt);
            mapImageRequest.addContent(imageConditionsElt);
            mapImageRequest.addContent(mapCoordSysElt);
            
            // A NamedMap element stands in for a layer list. No MapImageRequestLayerList is added
            // by this method.
            mapImageRequest.addContent(namedMapElt);
            mapImageRequest.addContent(layerResponseConditions);
            
            if(NamedResUser.getUser().getName() != null){
            	Distance distPerView;
            	
            	// The view distance is the horizontal span measured along the bounds' center y.
            	// For xmin -10 and xmax 10 with center y 5, it is the distance from (-10, 5) to
            	// (10, 5), in meters.
            	if(this.fixedDistance == null){
                	double x1,y1,x2,y2;
                    y1 = y2 = this.bounds.center().y;
                    x1 = this.bounds.xmin;
                    x2 = this.bounds.xmax;
                    double dist = this.coordSys.cartesianDistance(x1, y1, x2, y2, LinearUnit.meter);
                    distPerView = new Distance(dist, LinearUnit.meter);
            	}
            	else{
                    distPerView = this.fixedDistance;
            	}
                
                // The layer list below is looked up only after the named map has been resolved.
                // This method does not attach one itself.
                MapRequestUtil.resolveNamedMap(mapImageRequest);
                
                //get the MapImageRequestLayers and resolve them
                Element layerListElt = mapImageRequest.getChild("MapImageRequestLayerList");
                List layerElts = layerListElt.getChildren("MapImageRequestLayer");
                MapRequestUtil.cookLayers(layerElts, distPerView);
                
                LayerXmlUtils.resolveNamedResources(layerListElt);
            }

            
            return new Element("RequestEnvelope")
                .addContent(mapImageRequest)
                ;

          }
          
        };
    	
    }

	/**
	 * Creates a simple image request for a named map centered on a point.
	 * 
	 * @param providerUrl the url of the Spatial Server
	 * @param mapName the name of a map on the Spatial Server
	 * @param mapCoordSys the coordinate system of the map on the Spatial Server (e.g CoordSysFactory.longlatNadAdjNoDatum, and NOT the coordinate 
	 * system of the caller.
	 * @param mapDistance the distance across the map
	 * @param mapCenter the center of the map
	 * @param boundsWidth the width of the retrieved image
	 * @param boundsheight the height of the retrieved image
	 * @param maxColors maximun number of colors to put in image
	 */
  public static final ImageRequestComposer create(String providerUrl, String mapName, CoordSys mapCoordSys, Distance mapDistance, DoublePoint mapCenter, int boundsWidth, int boundsheight, int maxColors, Color bgColor, String imageMimeType){
	  // Named-map composer for a center point and a fixed distance. bounds stays null, so build
	  // uses the center/distance branch and never derives a distance. mapCenter is not
	  // null-checked.
	  return new ImageRequestComposer(maxColors, bgColor, imageMimeType, OPAQUE){
      
    private String url;
    private String name;
    private DoubleRect bounds;
    private CoordSys coordSys;
    private Distance fixedDistance;
    private DoublePoint pointCenter;
    private int width;
    private int height;

      {
          // The distance is checked here. The remaining arguments are checked in initialize.
          Verify.notNull(mapDistance, "mapBounds");
          
          initialize(providerUrl, mapName, mapCoordSys, boundsWidth, boundsheight);
    
          this.fixedDistance = mapDistance;
          this.pointCenter = mapCenter;
      }


  // Width and height must both be greater than 0.
  private void initialize(String providerUrl, String mapName, CoordSys mapCoordSys, int width, int height){
  	Verify.notNull(providerUrl, "providerUrl");
  	Verify.notNull(mapName, "mapName");
  	Verify.notNull(mapCoordSys, "mapCoordSys");
  	Verify.greaterThan(width, 0, "imageWidth");
  	Verify.greaterThan(height, 0, "imageHeight");
  	
  	this.url = providerUrl;
  	this.name = mapName;
  	this.coordSys = mapCoordSys;
  	this.width = width;
  	this.height = height;
  	
  }

  	
    public Element build() throws Exception{

      
      Element mapImageRequest = new Element("MapImageRequest");
      
      Element mapBoundsElt;
      if(this.bounds != null){
      	mapBoundsElt = MapCommonElements.createMapBounds(this.bounds, this.coordSys);
      }
      else{
      	mapBoundsElt = MapCommonElements.createMapBounds(this.pointCenter, this.fixedDistance);
      }
      
      Element imageConditionsElt = MapCommonElements.createImageConditions(this.width, this.height, getMimeType(), getMaxColors(), getTransparency(), getBgColor(), getSvgConditions(), getRendering());
      Element mapCoordSysElt = MapCommonElements.createMapCoordSys(this.coordSys);
      Element namedMapElt = MapCommonElements.createNamedMap(this.url, this.name);
      
      Element layerResponseConditions = createResponseConstraints(this.getResponseLocale());

      
      mapImageRequest.addContent(mapBoundsElt);
      mapImageRequest.addContent(imageConditionsElt);
      mapImageRequest.addContent(mapCoordSysElt);
      
      mapImageRequest.addContent(namedMapElt);
      mapImageRequest.addContent(layerResponseConditions);
      
      if(NamedResUser.getUser().getName() != null){
      	Distance distPerView;
      	
      	// fixedDistance is non-null after the initializer's check, so the else branch applies.
      	if(this.fixedDistance == null){
          	double x1,y1,x2,y2;
              y1 = y2 = this.bounds.center().y;
              x1 = this.bounds.xmin;
              x2 = this.bounds.xmax;
              double dist = this.coordSys.cartesianDistance(x1, y1, x2, y2, LinearUnit.meter);
              distPerView = new Distance(dist, LinearUnit.meter);
      	}
      	else{
              distPerView = this.fixedDistance;
      	}
          
          MapRequestUtil.resolveNamedMap(mapImageRequest);
          
          //get the MapImageRequestLayers and resolve them
          Element layerListElt = mapImageRequest.getChild("MapImageRequestLayerList");
          List layerElts = layerListElt.getChildren("MapImageRequestLayer");
          MapRequestUtil.cookLayers(layerElts, distPerView);
          
          LayerXmlUtils.resolveNamedResources(layerListElt);
      }

      
      return new Element("RequestEnvelope")
          .addContent(mapImageRequest)
          ;

    }
    
  };

}
  
	/**
	 * Creates a simple image request.
	 * 
	 * @param providerUrl the url of the Spatial Server
	 * @param mapName the name of a map on the Spatial Server
	 * @param mapj the MapJ to get the bounds, coordsys, layers etc from
	 * @param overlayEnd Only MapJ's layers from index 0 up to overlayEnd will be used to create the request. If 
	 * overlayEnd is -1 then no MapJ layers are included in the request.
	 * @param maxColors maximun number of colors to put in image
	 */
  public static final ImageRequestComposer create(String providerUrl, String mapName, MapJ mapj, int overlayEnd, int maxColors, Color bgColor, String imageMimeType){
	    // Named map plus an overlay of the MapJ's own visible layers. Image size, bounds and
	    // coordinate system come from the MapJ.
	    return new ImageRequestComposer(maxColors, bgColor, imageMimeType, OPAQUE){
	      private String url;
	      private String name;
      private MapJ map;
      private int overlayEndIndex;

      {
          Verify.notNull(providerUrl, "providerUrl");
          Verify.notNull(mapName, "mapName");
          Verify.notNull(mapj, "map");
          
          // overlayEnd may equal the layer count, which includes all layers. Any value of -1 or
          // below omits the layer list in build.
          if(overlayEnd > mapj.getLayers().size()){
            throw new IllegalArgumentException("overlayEnd cannot be greater than the number of layers in the map.");
          }
          
          this.url = providerUrl;
          this.name = mapName;
          this.map = mapj;
          this.overlayEndIndex = overlayEnd;
    
      }
  

    public Element build() throws Exception{
      DoubleRect deviceBounds = map.getDeviceBounds();
      
      int width = (int)deviceBounds.width();
      int height = (int)deviceBounds.height();
      
      Element mapImageRequest = new Element("MapImageRequest");
      if(map.getLayers().wmsLayersPresent()){
      	mapImageRequest.setAttribute("Handling", "wms");
      }
      
      Element mapBoundsElt = MapCommonElements.createMapBounds(this.map);
      Element imageConditionsElt = MapCommonElements.createImageConditions(width, height, getMimeType(), getMaxColors(), getTransparency(), getBgColor(), getSvgConditions(), getRendering());
      Element mapCoordSysElt = MapCommonElements.createMapCoordSys(this.map.getDisplayCoordSys());
      Element namedMapElt = MapCommonElements.createNamedMap(this.url, this.name);
      
      mapImageRequest.addContent(mapBoundsElt);
      mapImageRequest.addContent(imageConditionsElt);
      mapImageRequest.addContent(mapCoordSysElt);
      mapImageRequest.addContent(namedMapElt);
      
      // overlayEndIndex is an exclusive count. A value of 0 adds an empty
      // MapImageRequestLayerList.
      if(this.overlayEndIndex > -1){
        Element layerListElt = createLayerList(this.map, this.overlayEndIndex);
        mapImageRequest.addContent(layerListElt);
      }
      
      // Added after the optional layer list so the response constraints stay the last child.
      Element layerResponseConditions = createResponseConstraints(this.getResponseLocale());
      mapImageRequest.addContent(layerResponseConditions);
      
      if(NamedResUser.getUser().getName() != null){
          // The zoom, in map distance units, is the distance across the view.
          Distance distPerView = new Distance(map.getZoom(), map.getDistanceUnits());
          
          MapRequestUtil.resolveNamedMap(mapImageRequest);
          
          //get the MapImageRequestLayers and resolve them
          Element layerListElt = mapImageRequest.getChild("MapImageRequestLayerList");
          List layerElts = layerListElt.getChildren("MapImageRequestLayer");
          MapRequestUtil.cookLayers(layerElts, distPerView);
          
          LayerXmlUtils.resolveNamedResources(layerListElt);
      }
      
      if(LogProvider.getLog().isDebugEnabled()){
          LogProvider.getLog().debug("generated image request: \n"+ XMLUtils.outputString(mapImageRequest));
      }

      Element requestEnvelope = new Element("RequestEnvelope");
      requestEnvelope.addContent(mapImageRequest);
      return requestEnvelope;

    }
    
  };  
  }
    
    /**
     * layerCount is the exclusive end handed to VisibleLayerIterator.
     */
    static Element createLayerList(MapJ map, int layerCount) throws Exception{
    	return ImageRequestComposer.buildLayerList(map, layerCount);
    }
    
    static Element createResponseConstraints(Locale contentLang) throws Exception{
    	return ImageRequestComposer.buildResponseConstraints(contentLang);
    }

}
