package com.zalberio.mapj;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.graphics.Renderer;
import com.zalberio.mapdefcontainer.MapDefContainer;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.MIMEToJava;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;
import com.zalberio.xmlprot.maplayers.JDOMComposer;
import com.zalberio.xmlprot.maplayers.MapPersistenceResolver;
import com.zalberio.xmlprot.maplayers.MapDefComposer;
import com.zalberio.xmlprot.maplayers.DocumentReader;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.jdom.Document;

/**
 *  MapJ is the top level class for Java implementation of MapInfo Map Definitions MapJ is the top level class and
 *  keeper of the envolope for all things spatial managed by Java MiGeoJ.
 */
public class MapJ implements Serializable
{
    /**
     * Logger is used here only to decide whether saved map definitions are written in
     * human-readable form.
     */
    private static final Log log = LogProvider.getLog("com.zalberio.mapj.MapJ");

    protected boolean enabled = true;
    protected boolean dirty = false;

    /**
    * Compare two doubles within EPSILON of each other
    */
    private static final double EPSILON = 1.0E-10;
    /**
     * Despite its name, this holds the visible extent in the display coordsys; setBounds and
     * setZoomAndCenter write it after the numeric-to-display transform.
     */
    private DoubleRect numericBounds;
    /**
     * Pixel rectangle that numericBounds is mapped onto; it is changed in place so getDeviceBounds
     * copies never alias it.
     */
    private DoubleRect deviceBounds;
    /**
     * All zoom values and distances reported by this class are in these units.
     */
    private LinearUnit distanceUnits = LinearUnit.meter;
    private CoordSys numericCoordSys = CoordSys.longLatWGS84;

    /**
    * The coordinate system used for panning, zooming and map definition.
    * By default this is Longitude and Latitude.
    */
    private CoordSys displayCoordSys = CoordSys.longLatWGS84;
    private Layers layers;
    private FeatureFactory featureFactory;

    // put in a storage place for the client app to store its own propeties related to the map
    private Properties applicationProperties = null;

    /**
     * Transient, so listeners are not serialized; readObject builds empty replacements.
     */
    private transient PropertyChangeSupport propertyChangeSupport;
    transient LayersChangeNotifier layersChangeSupport;

    /**
     * The transformation for numericBounds to transient display and cached
     * to improve performance.
     */
    private transient CoordSys cachedCoordSys = null;
    /**
     * Cached transforms. The forward one (numeric to display) depends only on the two coordsys
     * fields. The inverse one (device to numeric) also depends on cachedCoordSys. Any change to
     * those must null the matching cache.
     */
    private transient CoordTransform forwardTransform = null;
    private transient CoordTransform inverseTransform = null;

    // -- Constructor --
    public MapJ()
    {
        layers = new Layers(this);
        featureFactory = new FeatureFactory(this);
        propertyChangeSupport = new PropertyChangeSupport(this);
        layersChangeSupport = new LayersChangeNotifier(this);
        // The default view spans the whole long-lat range, -180..180 by -90..90, fitted onto a 640
        // by 480 device rectangle.
        numericBounds = new DoubleRect(-180.0,  -90.0,  180.0,  90.0);
        deviceBounds = new DoubleRect(0.0, 0.0, 640.0, 480.0);
    }

    /**
     * Get the MapJ version number. This is used to identify the release.
     *
     */
    public static int getVersion()
    {
        return VersionInfo.getVersion();
    }



    /**
    * Returns a ~ delimited string clearly marking the version and build
    * of the library being used.
    *
    * @return String containing version and build information of MapJ.
    */
    public static String getBuildNumber()
    {
        return VersionInfo.getFullVersion();
    }

    /**
     * Reads a map definition from file and loads the data into this MapJ.
     *
     * @param filePath A String which specifies the fully qualified pathway to the map definition file.
     */
    public void loadMapDefinition(String filePath) throws IOException
    {
        InputStream inStream = null;

        try
        {
            // The parent directory of the file is passed as the base, so relative references in
            // the definition resolve against the file's own folder.
            inStream = new FileInputStream(filePath);
            File f = new File(filePath);
            loadMapDefinitionWithBase(inStream,f.getParent());
        }
        finally
        {
            if (inStream != null)
                inStream.close();
            inStream = null;
        }
    }

    /**
     * Reads a map definition from file and loads the data into this MapJ.
     *
     * @param inStream An InputStream which specifies the location of the map definition.
     */
    public void loadMapDefinition(InputStream inStream) throws IOException
    {
        loadMapDefinitionStream(inStream,false);
    }

    /**
     * Reads a map definition from the stream and loads the data into this MapJ.
     * This method is for internal use only.
     *
     * @param inStream An InputStream which specifies the location of the map definition.
     * @param mapDefLocationDir A String that gives the default location for map definition files.
     */
    private void loadMapDefinitionWithBase(InputStream inStream, String mapDefLocationDir) throws IOException
    {
        parseMapDefinition(inStream,false, mapDefLocationDir);
    }

    /**
     * Hands the stream to parseMapDefinition without a base location.
     */
    protected void loadMapDefinitionStream(InputStream inStream, boolean validateNeeded) throws IOException
    {
        parseMapDefinition(inStream,validateNeeded,null);
    }

    /**
     * Parses the stream into a document and replaces the current layers with its map definition.
     */
    private void parseMapDefinition(InputStream inStream, boolean validateNeeded, String mapDefLocationBase) throws IOException
    {
        DocumentReader docBuilder = new DocumentReader();

        try
        {
            // The document is parsed before the layers are removed, so a parse failure leaves the
            // existing layers in place.
            Document doc = docBuilder.getDocument(inStream, validateNeeded);
            getLayers().removeAll();
            MapPersistenceResolver.loadMapDef(this, doc.getRootElement(), mapDefLocationBase);
        }
        catch(Exception e)
        {
            // Every failure, checked or not, surfaces as a RuntimeException rather than an
            // IOException.
            throw new RuntimeException(e);
        }

        // Reached only after a successful load, because any exception skips it.
        layersChangeSupport.fireLayersChange("MapDefLoaded", null);
    }

    /**
     * Loads map definition from the specified container.
     *
     * @param container A MapDefContainer that holds a map definition or the instructions for loading one,
     * eg a URL, a XMLtab, or a database table.
     *
     * @param infoContext is a String describing information within the container. This is a framework for additional capabilities
     * and future definition. Some examples are a URL and a database table name. Numerous implied information can
     * be gathered depending on the context of infoContext provided to the concrete instance class of container.
     */
    public void loadMapDefinition(MapDefContainer container, String infoContext) throws Exception
    {
        String xmlRepresentation = container.load(infoContext);
        // Bytes use the container's encoding; parseMapDefinition then clears the layers and
        // receives no base location.
        byte byteBuffer[] = xmlRepresentation.getBytes(container.getEncoding());

        ByteArrayInputStream is = new ByteArrayInputStream(byteBuffer);

        // load the new ones from the stream, replacing the old ones once parsed
        loadMapDefinition(is);

        // clean up
        is.close();
    }

    /**
     * Loads the geoset file specified by the String path.
     *
     * @param path A String which points to the file that contains the geoset specification.
     */
    public void loadGeoset(String path, String defaultTableName, String charset) throws IOException
    {
        InputStream inStream = new FileInputStream(path);
        try
        {
            loadGeosetFrom(inStream, new File(path).getAbsoluteFile().getParent(), charset);
        }
        finally
        {
            inStream.close();
        }
    }

    /**
     *  Loads the geoset specified by the InputStream stream.
     */
    public void loadGeoset(InputStream inStream, String defaultTableName, String charset) throws IOException
    {
        loadGeosetFrom(inStream, null, charset);
    }

    /** Loads a geoset as local layers, its TAB tables read from tabDirectory (null: the current directory). */
    private void loadGeosetFrom(InputStream inStream, String tabDirectory, String charset) throws IOException
    {
        BufferedReader geosetReader = new BufferedReader(charset == null ? new InputStreamReader(inStream) : new InputStreamReader(inStream, charset));
        try
        {
            GeosetLoader.load(this, geosetReader, tabDirectory, null, 0, null, true);
        }
        catch (IOException ioe)
        {
            // IOExceptions pass through unchanged; anything else is rewrapped keeping only its
            // message.
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        // Fires the same event name as a map definition load, so listeners cannot tell the two
        // apart.
        layersChangeSupport.fireLayersChange("MapDefLoaded", null);
    }

    /**
     * Saves the map definition as defined by MapJ to the file path specified.
     *
     * @param filePath A String specifying the pathway to the map definition file's location.
     */
    public void saveMapDefinition(String filePath) throws Exception
    {
        saveMapDefinition(filePath, false);
    }

    /**
     * Saves the map definition as defined by MapJ to the file path specified.
     *
     * @param filePath A String specifying the pathway to the map definition file's location.
     * @param referenceFilesThroughMapDefDir if true then concrete classes of map layers which point to a file, will
     *        write their path as relative to the location of the map definition file.  Otherwise, they will be
     *        written in the full, absolute path.
     */
    public void saveMapDefinition(String filePath, boolean referenceFilesThroughMapDefDir) throws Exception
    {
        FileOutputStream mapDefFout = null;
        try
        {
            mapDefFout = new FileOutputStream(filePath);

            // With the flag set, file paths are written relative to the target file's parent
            // directory.
            if(referenceFilesThroughMapDefDir)
                saveMapDefinitionWithBase(mapDefFout,new File(filePath).getAbsoluteFile().getParent());
            else
                saveMapDefinition(mapDefFout);
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            // The file is closed whether or not writing succeeded.
            if(mapDefFout != null)
                mapDefFout.close();
        }
    }

    /**
     * Saves the map definition as defined by MapJ to the output stream specified.
     * @param outStream A OutputStream specifying the pathway to the map definition file's location.
     */
    public void saveMapDefinition(OutputStream outStream) throws Exception
    {
        JDOMComposer mapDefComposer = new MapDefComposer(this);
        boolean humanReadable = false;
        // Output is indented only while debug logging is on; otherwise it is compact.
        if(log.isDebugEnabled())
            humanReadable = true;
        mapDefComposer.toStream(outStream,XMLUtils.getXmlEncoding(),humanReadable);
    }

    private void saveMapDefinitionWithBase(OutputStream outStream, String mapDefLocationBase) throws Exception
    {
        JDOMComposer mapDefComposer = new MapDefComposer(this,mapDefLocationBase);
        boolean humanReadable = false;
        if(log.isDebugEnabled())
            humanReadable = true;
        mapDefComposer.toStream(outStream,XMLUtils.getXmlEncoding(),humanReadable);
    }

    /**
     * Saves the map definition as defined by MapJ into the specified MapDefContainer.
     *
     * @param container A MapDefContainer which performs the actual storing of the map definition.
     * @param infoContext is a String describing information within the container. This is a framework for additional
     * capabilities and future definition.
     * Some examples are a URL and a database table name. Numerous implied information can be gathered depending on the
     * context of infoContext provided to the concrete instance class of container.
     */
    public void saveMapDefinition(MapDefContainer container, String infoContext) throws Exception
    {
        // A null or empty name is rejected before anything is composed or stored.
        if(infoContext == null || infoContext.equals(""))
            throw new IllegalArgumentException("A MapDefinition requires a valid map name");

        // Get a stream ...
        ByteArrayOutputStream bytesBuff = new ByteArrayOutputStream();

        //  "generate" the doc in xml to that stream.
        MapDefComposer mapDefComposer = new MapDefComposer(this);
        // Encoding, formatting and doctype are all taken from the container.
        mapDefComposer.toStream(bytesBuff,container.getEncoding(),container.isHumanReadable(),container.isDoctypeIncluded());

        // store that data with the container
        String mapDefinition = bytesBuff.toString( MIMEToJava.getJavaEncoding(container.getEncoding()) );
        // The bytes were decoded with the Java name of the same encoding they were written in, so
        // the text round-trips.
        container.save(infoContext,mapDefinition);
    }

    /**
     * Renders itself to the given Renderer object.
     */
    public void render(Renderer renderer) throws Exception
    {
        renderer.render(ImageRequestComposer.create(this, 16777216, Color.white, renderer.getImageType()));
    }

    /**
     * Returns the attached instance of Layers
     */
    public Layers getLayers()
    {
        return layers;
    }


    /**
     *  Sets the zoom of deviceBounds.  Zoom is defined as the cartesian distance between left and right
     *  of deviceBounds after they have been transformed into targetCS after the long-lat nd DisplayCoordSys
     *
     *  @param size The distance per screen pixel between the left and right edges of the deviceBounds
     */
    public void setZoom(double size)  throws Exception
    {
        // Keeps the current center, read back through the inverse transform.
        setZoomAndCenter(size, getCenter());
    }

    /**
     *  Returns size, in units provided by getDistanceUnits, of the deviceBounds for the longlat and DisplayCoordSys
     *  in the cartesian distance between the left and right edges of the deviceBounds.
     *
     *  @return size The distance per screen pixel between the left and right edges of the deviceBounds
     */
    public double getZoom() throws Exception
    {
        // Measured along the horizontal line through the device center, across the full device
        // width, using the device coordsys and distanceUnits.
        double y = deviceBounds.center().y;
        return getDeviceCoordSys().cartesianDistance(deviceBounds.xmin,  y, deviceBounds.xmax,  y, distanceUnits);
    }

    /**
     *  Sets the units for all distances in MapJ.  It defaults to meters.
     *
     *  @param newDistanceUnits   the new distance units
     */
    public void setDistanceUnits(LinearUnit newDistanceUnits)
    {
        LinearUnit oldDistanceUnits = distanceUnits;
        // An event fires only when the units differ. The extent is untouched; only how distances
        // are reported changes.
        boolean hasChanged = !oldDistanceUnits.equals(newDistanceUnits);
        distanceUnits = newDistanceUnits;
        if (hasChanged)
            propertyChangeSupport.firePropertyChange("Units",  oldDistanceUnits, newDistanceUnits);
    }

    /**
     *  Gets the units for all distances in MapJ.  They defaults to meters.
     *
     *  @return    the distance units
     */
    public LinearUnit getDistanceUnits()
    {
        return distanceUnits;
    }

    /**
     *  Sets displayCoordSys which is used as an intermediate coordsys between the device coordsys and the numeric
     *  coordsys to enable the implementation of display coordsys such as long lat.
     */
    public void setDisplayCoordSys(CoordSys newDisplayCoordSys) throws Exception
    {
        if (newDisplayCoordSys == null)
            throw new IllegalArgumentException();
        // Zoom and center are captured in the old coordsys so the view can be refitted to the same
        // values in the new one.
        double oldZoom = getZoom();
        DoublePoint oldCenter = getCenter();
        CoordSys oldDisplayCoordSys = displayCoordSys;
        displayCoordSys = newDisplayCoordSys;
        // Only the forward transform is dropped here; setZoomAndCenter drops the device coordsys
        // and the inverse transform.
        invalidateForwardTransform();
        setZoomAndCenter(oldZoom, oldCenter);
        if (!newDisplayCoordSys.equals(oldDisplayCoordSys))
            propertyChangeSupport.firePropertyChange("DisplayCoordSys",  oldDisplayCoordSys, newDisplayCoordSys);
    }

    /**
     *  Gets displayCoordSys which is used as an intermediate coordsys between the device coordsys and the numeric
     *  coordsys to enable the implementation of display coordsys such as long lat.
     */
    public CoordSys getDisplayCoordSys()
    {
        return displayCoordSys;
    }

    /**
     *  Returns a FeatureFactory for MapJ.
     */
    public FeatureFactory getFeatureFactory()
    {
        return featureFactory;
    }

    /**
     *  Sets the CoordSys for the MapJ.  The default CoordSys is long-lat WGS84.
     *
     *  @param newCoordSys The CoordSys for the MapJ
     */
    public void setNumericCoordSys(CoordSys newCoordSys)
    {
        if (newCoordSys == null)
            throw new IllegalArgumentException();
        CoordSys oldCoordSys = this.numericCoordSys;
        this.numericCoordSys = newCoordSys;
        // Both transforms depend on the numeric coordsys. numericBounds is unchanged, so the same
        // area stays visible but getCenter and getBounds now report in the new system.
        invalidateForwardTransform();
        invalidateInverseTransform();
        if (!newCoordSys.equals(oldCoordSys))
            propertyChangeSupport.firePropertyChange("CoordSys",  oldCoordSys, newCoordSys);
    }

    /**
     *  Gets the MapJ CoordSys.
     *
     *  @return    The CoordSys for the MapJ or the default coordsys which is long-lat WGS84.
     *
     */
    public CoordSys getNumericCoordSys()
    {
        return numericCoordSys;
    }

    /**
     *  Sets the center of the MapJ.
     *
     *  @param    newCenter    The new center in geographic coordinates
     */
    public void setCenter(DoublePoint newCenter) throws Exception
    {
        if (newCenter == null)
            throw new IllegalArgumentException();
        // Zoom is preserved; only the center moves.
        double oldZoom = getZoom();
        setZoomAndCenter(oldZoom, newCenter);
    }

    /**
     *  Gets the center of a map in the geographic coordinate system see: setCoordSys
     *
     *
     */
    public DoublePoint getCenter() throws Exception
    {
        // The device rectangle's center is mapped to numeric coordinates.
        return transformScreenToNumeric(deviceBounds.center());
    }

    /**
     *  Sets the bounds of the MapJ.
     *
     *  @param    newBounds  The new viewport in geographic coordinates
     */
    public void setBounds(DoubleRect newBounds)
    {
        if (newBounds == null)
            throw new IllegalArgumentException();
        // Rejected only when both width and height are non-positive; a rectangle with zero height
        // but positive width is accepted.
        if (newBounds.width() <= 0.0 && newBounds.height() <= 0.0)
            throw new IllegalArgumentException("bounds specified must have a width or a height.");

        DoublePoint oldCenter = null;
        double oldZoom = 0.0;
        try
        {
            // Snapshot taken before the change so the property events can carry old and new
            // values.
            oldCenter = getCenter();
            oldZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        // newBounds is converted from numeric to display coordinates and written into
        // numericBounds in place.
        getForwardTransform().forward(newBounds, numericBounds);
        // The device coordsys is derived from numericBounds, so it must be rebuilt.
        invalidateCoordSys();

        DoublePoint newCenter = null;
        double newZoom = 0.0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        boolean centerHasChanged = !oldCenter.equals(newCenter);
        // A 1e-10 tolerance keeps rounding noise from the transforms from firing a Zoom event.
        boolean zoomHasChanged = differs(oldZoom, newZoom, 1.0E-10);
        if (centerHasChanged)
            propertyChangeSupport.firePropertyChange("Center",  oldCenter, newCenter);
        if (zoomHasChanged)
        {
            Double oldZoomObj = new Double(oldZoom);
            Double newZoomObj = new Double(newZoom);
            propertyChangeSupport.firePropertyChange("Zoom",  oldZoomObj, newZoomObj);
        }
    }

    /**
     *  Gets the viewport onto the MapJ.
     *
     *  @return    The viewport in geographic coordinates
     *
     */
    public DoubleRect getBounds() throws Exception
    {
        DoubleRect bounds = new DoubleRect();
        // The whole device rectangle is mapped back to numeric coordinates; a new rectangle is
        // returned on every call.
        getInverseTransform().forward(deviceBounds, bounds);
        return bounds;
    }

    /**
     *  Sets the coordinate system used to image, or more precisely, the virtual bounds. Instances of this class have
     *  a reference to a map and are responsable for the transformations from screen/pixel, the map (numeric), the DisplayCoordSys
     *
     *  @param    newDeviceBounds The new device bounds
     */
    public void setDeviceBounds(DoubleRect newDeviceBounds)
    {
        // The numeric extent is kept and no property event fires; only the device mapping is
        // rebuilt.
        deviceBounds.set(newDeviceBounds);
        invalidateCoordSys();
    }

    /**
     *  Gets the current bounds of the Image. This is the coordinate system used to image, or more precisely, the virtual bounds.
     *  Instances of this class have a reference to a map and are responsible for the transformations from screen/pixel, the map (numeric),
     *  the displayCoordSys.
     *
     *  @return a copy of the image DoubleRect, the DoubleRect that defines the bounds of the image.
     */
    public DoubleRect getDeviceBounds()
    {
        // Returns a copy, so callers cannot alter the rectangle without going through
        // setDeviceBounds and its invalidation.
        return new DoubleRect(deviceBounds);
    }

    /**
     *  Transforms coordinates from the display (screen/pixel) to the map coordinates
     *
     *  @param    inPoint  a DoublePoint on the display (screen/pixel)
     *
     *  @return the transformation of the inPoint in a DoublePoint in the map
     *
     *
     */
    public DoublePoint transformScreenToNumeric(DoublePoint inPoint) throws Exception
    {
        // The input point is copied and left unmodified.
        DoublePoint outPoint = new DoublePoint(inPoint);
        getInverseTransform().forward(outPoint);
        return outPoint;
    }

    /**
     *  Transforms an DoubleRect from screen/display to numeric coordinates. This method simply invokes
     *  the more comprehensive transform method on the DoubleRect using the
     *  CoordTransform attained using getInverseTransform.
     *
     *  @param    inRect  a DoubleRect on the display (screen/pixel)
     */
    public DoubleRect transformScreenToNumeric(DoubleRect inRect) throws Exception
    {
        DoubleRect outRect = new DoubleRect(inRect);
        getInverseTransform().forward(outRect);
        return  outRect;
    }

    /**
     *  Transforms coordinates from the map to the display (screen/pixel).
     *
     *  @param    inPoint  a DoublePoint in the map
     *
     *  @return the transformation of the inPoint in a DoublePoint on the display (screen/pixel)
     *
     */
    public DoublePoint transformNumericToScreen(DoublePoint inPoint) throws Exception
    {
        DoublePoint outPoint = new DoublePoint(inPoint);
        // The inverse direction of the device-to-numeric transform is used, so both conversion
        // directions share one cached transform.
        getInverseTransform().inverse(outPoint);
        return outPoint;
    }

    /**
     *  Transforms an DoubleRect from numeric to screen/display (aka: inverse) coordinates. This method simply invokes
     *  the more comprehensive transform method on the DoubleRect using the
     *  CoordTransform attained using getInverseTransform.
     *
     *  @param    inRect  a DoubleRect in the map
     */
    public DoubleRect transformNumericToScreen(DoubleRect inRect) throws Exception
    {
        DoubleRect outRect = new DoubleRect(inRect);
        getInverseTransform().inverse(outRect);
        return outRect;
    }

    /**
     *  Sets zoom and the center of the MapJ projection.centerPoint of the final display coordsys result will always
     *  be centered on the center of the deviceRect
     *
     *  Zoom is defined as the cartesian distance between left and right of deviceRect after being transformed into
     *  targetCS
     *
     *  @param    size  The distance per screen pixel between the left and right edges of the deviceRect
     */
    public void setZoomAndCenter(double size, DoublePoint centerPoint)
    {
        // A non-positive zoom is rejected before any state changes.
        if (size <= 0.0)
            throw new IllegalArgumentException("Zoom must be greater than zero");

        DoublePoint oldCenter = null;
        double oldZoom = 0.0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        DoublePoint newLow = new DoublePoint(centerPoint);
        // The center is moved into the display coordsys, and both corners start from it.
        getForwardTransform().forward(newLow);

        DoublePoint newHigh = new DoublePoint(newLow);

        // The display coordsys adjusts newLow and newHigh in place from size and distanceUnits.
        // The result becomes the new display-space extent.
        displayCoordSys.adjustPointsUsingDistance(newLow, newHigh, size, distanceUnits, true, true);

        numericBounds.set(newLow, newHigh);
        invalidateCoordSys();

        boolean centerHasChanged = !centerPoint.equals(oldCenter);

        // Compares against the requested size, not a re-measured zoom, so the event reports the
        // value asked for.
        boolean zoomHasChanged = differs(oldZoom, size, 1.0E-10);

        if (centerHasChanged)
            propertyChangeSupport.firePropertyChange("Center",  oldCenter, centerPoint);
        if (zoomHasChanged)
        {
            Double oldZoomObj = new Double(oldZoom);
            Double newZoomObj = new Double(size);
            propertyChangeSupport.firePropertyChange("Zoom",  oldZoomObj, newZoomObj);
        }
    }

    /**
     *  Returns the cartesianDistance between two DoublePoints using the NumericCoordSys and the distanceUnits
     */
    public double cartesianDistance(DoublePoint loPoint, DoublePoint hiPoint)
    {
        // Uses the numeric coordsys, so both points must be in numeric coordinates.
        return numericCoordSys.cartesianDistance(loPoint, hiPoint, distanceUnits);
    }

    /**
     *  Returns the sphericalDistance between two DoublePoints using the ReferenceSystem of the NumericCoordSys and
     *  the distanceUnits
     */
    public double sphericalDistance(DoublePoint loPoint, DoublePoint hiPoint)
    {
        return numericCoordSys.sphericalDistance(loPoint, hiPoint, distanceUnits);
    }

    /**
     * Returns the cached device coordinate system, building it from the display coordsys and bounds when needed.
     */
    protected final CoordSys getDeviceCoordSys() throws Exception
    {
        // Built lazily from displayCoordSys, numericBounds and deviceBounds.
        if (cachedCoordSys == null)
        {

            // When WMS layers are present, the coordsys is built through a different constructor
            // with extra parameters.
            if(layers.wmsLayersPresent())
            {
                 cachedCoordSys = new CoordSys(
                        displayCoordSys,
                        numericBounds,
                        deviceBounds,
                        4,
                        true, false, 0.0, 1);
            }
            else
            {
                cachedCoordSys = new CoordSys(displayCoordSys, numericBounds, deviceBounds);
            }

            // The inverse transform was built on the previous device coordsys, so it must be
            // dropped whenever that coordsys is rebuilt.
            invalidateInverseTransform();
        }

        return cachedCoordSys;
    }

    /**
     * Drops the cached device coordsys and the transform depending on it.
     */
    final void invalidateCoordSys()
    {
        // Call after any change to numericBounds or deviceBounds.
        cachedCoordSys = null;
        invalidateInverseTransform();
    }

    /**
     * Returns the cached transform from the numeric coordsys to the display coordsys.
     */
    private final com.zalberio.coordsys.CoordTransform getForwardTransform()
    {
        if (forwardTransform == null)
        {
            forwardTransform = new CoordTransform(numericCoordSys, displayCoordSys);
        }

        return forwardTransform;
    }

    /**
     * Drops the cached numeric-to-display transform.
     */
    private final void invalidateForwardTransform()
    {
        forwardTransform = null;
    }

    /**
     * Returns the cached transform from the device coordsys to the numeric coordsys.
     */
    private final com.zalberio.coordsys.CoordTransform getInverseTransform() throws Exception
    {
        // getDeviceCoordSys runs while the constructor arguments are evaluated, before the
        // assignment. Its own invalidation therefore cannot erase the new transform.
        if(inverseTransform==null)
            inverseTransform = new CoordTransform(getDeviceCoordSys(),  numericCoordSys);
        return inverseTransform;
    }

    /**
     * Drops the cached device-to-numeric transform.
     */
    private final void invalidateInverseTransform()
    {
        inverseTransform = null;
    }

    /**
     *  Tells the map to pan by dx, dy in deviceCS units of pixel offset from the current viewpoint (e.g., deviceBounds)
     *
     *  dx An offset direction of +x pans to right dy An offset direction of +y pans to down
     */
    public void offset(double dx, double dy) throws Exception
    {
        DoublePoint oldCenter = null;
        double oldZoom = 0.0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        // Coefficients 2 and 5 are the translation terms, so adding dx and dy shifts the device
        // mapping by that many pixels.
        CoordSys c = getDeviceCoordSys();

        double coef[] = new double[6];
        c.getAffineTransform().getCoefficients(coef);

        // The cache is replaced directly rather than invalidated, so the shifted coordsys stays in
        // use afterwards.
        cachedCoordSys = new CoordSys(c.getReferenceSystem(), new AffineTransform(coef[0], coef[1], coef[2] + dx, coef[3], coef[4], coef[5] + dy), c.getQuadrant(), c.getPrecision());

        // The old inverse transform was built on the unshifted coordsys.
        invalidateInverseTransform();

        (new CoordTransform(cachedCoordSys, displayCoordSys)).forward(deviceBounds,  numericBounds);

        DoublePoint newCenter = null;
        double newZoom = 0.0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        // If the snapshot failed and oldCenter is null, a Center event always fires.
        if (oldCenter == null || !oldCenter.equals(newCenter))
            propertyChangeSupport.firePropertyChange("Center",  oldCenter, newCenter);
        if (differs(oldZoom, newZoom, 1.0E-10))
        {
            Double oldZoomObj = new Double(oldZoom);
            Double newZoomObj = new Double(newZoom);
            propertyChangeSupport.firePropertyChange("Zoom",  oldZoomObj, newZoomObj);
        }
    }


    /**
     *  Tells the map to pan by dx, dy in deviceCS units of pixel offset from the current viewpoint (e.g., deviceBounds)
     *  Additionally this method uses a scale factor to zoom. The mid point of the deviceBounds or screen is held constant.
     *
     *  dx
     *  An offset direction of +x pans to right
     *  dy An offset direction of +y pans to down
     *  scaleFactor
     *  Defines the scale factor for zoom.
     *
     */
    public void offsetAndScale(double dx,  double dy, double scaleFactor) throws Exception
    {
        if (scaleFactor <= 0)
            throw new IllegalArgumentException("scale must be greater than zero");

        DoublePoint oldCenter = null;
        double oldZoom = 0.0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        // Scaling about the device center p: with factor 2, p.x 320 and coef[2] 0, the new
        // translation is 2*(0-320+dx)+320 = 2*dx-320.
        DoublePoint pointToScaleAt = deviceBounds.center();
        CoordSys c = getDeviceCoordSys();

        double coef[] = new double[6];
        c.getAffineTransform().getCoefficients(coef);

        // shift by (dx, dy), then scale all coefficients about the device center
        cachedCoordSys = new CoordSys(c.getReferenceSystem(), new AffineTransform(
        scaleFactor * coef[0],  scaleFactor * coef[1],
        scaleFactor * (coef[2] - pointToScaleAt.x + dx) + pointToScaleAt.x,
        scaleFactor * coef[3],  scaleFactor * coef[4],
        scaleFactor * (coef[5] - pointToScaleAt.y + dy) + pointToScaleAt.y),
        c.getQuadrant(), c.getPrecision());

        (new CoordTransform(cachedCoordSys, displayCoordSys)).forward(deviceBounds,  numericBounds);

        // Dropped after numericBounds is updated, so the next read rebuilds the device coordsys
        // from the new extent.
        invalidateCoordSys();

        DoublePoint newCenter = null;
        double newZoom = 0.0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();
        }
        catch(Exception e)
        {
            ;
        }

        if (oldCenter == null || !oldCenter.equals(newCenter))
        {
            propertyChangeSupport.firePropertyChange("Center",  oldCenter, newCenter);
        }
        if (differs(oldZoom, newZoom, 1.0E-10))
        {
            Double oldZoomObj = new Double(oldZoom);
            Double newZoomObj = new Double(newZoom);
            propertyChangeSupport.firePropertyChange("Zoom",  oldZoomObj, newZoomObj);
        }
    }

    /**
     *  Scale the contents of the deviceBounds view about a point specified in terms of pixel coordinates.
     *
     *  scaleFactor
     *  Defines the scale factor for zoom.
     */
    public void scaleAtPoint(double x, double y, double scaleFactor) throws Exception
    {
        if (scaleFactor <= 0)
            throw new IllegalArgumentException("scale must be greater than zero");

        // A factor of exactly 1 is a no-op and fires no events.
        if (scaleFactor != 1.0)
        {
            CoordSys c = getDeviceCoordSys();

            DoublePoint oldCenter = null;
            double oldZoom = 0.0;
            try
            {
                oldCenter = getCenter();
                oldZoom = getZoom();
            }
            catch(Exception e)
            {
                ;
            }

            double coef[] = new double[6];
            c.getAffineTransform().getCoefficients(coef);

            // scale all coefficients about the device point (x, y)
            cachedCoordSys = new CoordSys(c.getReferenceSystem(),
            new AffineTransform(
            scaleFactor * coef[0],  scaleFactor * coef[1],

            (scaleFactor * (coef[2] - x) + x),

            scaleFactor * coef[3],   scaleFactor * coef[4],

            (scaleFactor * (coef[5] - y) + y)),

            c.getQuadrant(), c.getPrecision());

            (new CoordTransform(cachedCoordSys, displayCoordSys)).forward(deviceBounds,  numericBounds);

            invalidateCoordSys();

            DoublePoint newCenter = null;
            double newZoom = 0.0;
            try
            {
                newCenter = getCenter();
                newZoom = getZoom();
            }
            catch(Exception e)
            {
                ;
            }

            if (oldCenter == null || !oldCenter.equals(newCenter))
            {
                propertyChangeSupport.firePropertyChange("Center",  oldCenter, newCenter);
            }
            Double oldZoomObj = new Double(oldZoom);
            Double newZoomObj = new Double(newZoom);
            // Unlike offset and offsetAndScale, the Zoom event here fires without a tolerance
            // check.
            propertyChangeSupport.firePropertyChange("Zoom",  oldZoomObj, newZoomObj);
        }
    }

    /**
     *  Add a PropertyChangeListener for this MapJ.
     *
     *  @param    l   The PropertyChangeListener of the MapJ
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Add a LayersChangeListener for this MapJ.  This will notify the listener of
     * changes to the layers.
     *
     *  @param    l   The LayersChangeListener of the MapJ
     */
    public void addLayersChangeListener(LayersChangeListener l)
    {
        layersChangeSupport.addEventListener(l);
    }

    public void removeLayersChangeListener(LayersChangeListener l)
    {
        layersChangeSupport.removeEventListener(l);
    }


    /**
     * This method stores a java.util.Properties instance in MapJ as
     * a place where the client app can store any properties related
     * to the map. This class does no error checking and does not
     * use the Properties in any partiuclar way -- it just carries them
     * for the client app.
     * @param applicationProperties standard java.util.Properties instance with any properties the client app wants to save with the map.
     */
    public void setApplicationProperties(Properties applicationProperties)
    {
        // Stored by reference and serialized with the map, since the field is not transient.
        this.applicationProperties = applicationProperties;
    }

    /**
     * This method gets the Java Properties stored in MapJ for the
     * associated application.  MapJ does no checking or modification to these,
     * it just carries them on behalf of the application as a convenience.
     *
     * @return java.util.Proprties being carried by MapJ for the associated application
     */
    public Properties getApplicationProperties()
    {
        return applicationProperties;
    }

    private static final boolean differs(double a, double b, double tolerance)
    {
        // Strictly greater than, so a difference equal to the tolerance counts as equal; NaN never
        // differs.
        return Math.abs(a - b) > tolerance;
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        // Listeners from before serialization are not restored. The transient caches are null and
        // are rebuilt lazily.
        propertyChangeSupport = new PropertyChangeSupport(this);
        layersChangeSupport = new LayersChangeNotifier(this);
    }

}
