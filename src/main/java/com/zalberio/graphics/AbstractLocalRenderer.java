/*
 * Draws a map image from an XML map request. render reads the request and sets up a Renderer2 from
 * the abstract getMapGraphics. It then draws each requested layer in order, either as an analysis
 * chart layer from cached or freshly computed AnalysisInfo lists, or as features queried from a
 * DataProvider and drawn by renderLayer. As features are drawn, renderLayer builds pooled
 * LabelInfo objects and LabelAnchor placements and feeds them to a LabelProcessor, which runs on
 * its own thread or inline depending on a system property. After all layers, the processed labels
 * are drawn on top, then the watermark, and the overlay images are kept. The label processor, its
 * thread, the pool and the point buffer are instance fields set up inside render and released in
 * its finally block.
 */
package com.zalberio.graphics;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.AnalysisCache;
import com.zalberio.graphics.analysis.AnalysisFeatureIterator;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.graphics.text.PlacedLabel;
import com.zalberio.graphics.text.LabelProcessor;
import com.zalberio.graphics.text.LabelAnchor;
import com.zalberio.graphics.text.PathLayout;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.SimpleLabelTheme;
import com.zalberio.mapj.AnalysisLayerProperties;
import com.zalberio.mapj.AnalysisLayerType;
import com.zalberio.mapj.ChartProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.LogProvider;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.LabelInfoPool;
import com.zalberio.xmlprot.maplayers.MapImageRequest;
import com.zalberio.xmlprot.maplayers.MapLayerList;
import com.zalberio.xmlprot.maplayers.MapLayer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.jdom.Element;

/**
 * Abstract class that renders map layers locally.
 */ 
public abstract class AbstractLocalRenderer extends AbstractRenderer {

    /**
     * Used only in render, to log a layer failure when fail-on-error is off.
     */
    private static final Log LOG = LogProvider
            .getLog("com.zalberio.graphics.AbstractLocalRenderer");

    /**
     * Default-constructed point set as the offset of every region label whose themes leave the
     * offset unset, so all such label infos share this one instance.
     */
    private static final DoublePoint ORIGIN = new DoublePoint();

    /** system property for enabling/disabling 'labels' thread creation */
    private static final String LABEL_THREAD_PROPERTY = "com.zalberio.uselabelthread";

    /** enable/disable all labelling */
    private static final boolean ENABLED = true;

    /** labels thread group - currently just one thread in the group */
    private static final ThreadGroup LABEL_THREAD_GROUP = new ThreadGroup("labels");

    /**
     * whether to create a separate thread for label processing (read from system
     * property)
     */
    private static final boolean USE_LABEL_THREAD;

    static {
        // A non-daemon group is not destroyed when its last thread ends, so later renders can keep
        // adding label threads to this same static group.
        LABEL_THREAD_GROUP.setDaemon(false);
        // Read once per class load, with true passed as the fallback. When false, queueLabel
        // processes each label inline on the rendering thread and no label thread is started.
        USE_LABEL_THREAD = SystemUtil.getSystemProperty(LABEL_THREAD_PROPERTY, true);
    }

    /**
     * Fixed parameters for the full-table query in computeAnalysisLayer. Being static, one
     * instance serves every renderer.
     */
    private static final QueryParams QUERY_PARAMS = new QueryParams(null,
                                                                    true,
                                                                    false,
                                                                    false,
                                                                    true,
                                                                    false);

    /**
     * label info reuse
     */
    private LabelInfoPool labelInfoPool = new LabelInfoPool();

    /**
     * label-displaying separate thread
     */
    private Thread labelThread = null;

    /**
     * processes labels in separate thread and displays them if possible
     */
    private LabelProcessor labelProcessor = null;

    /**
     * reused point for drawing point geometries
     */
    private DoublePoint pointBuffer = new DoublePoint();

    /** overlay images of the last render */
    private List overlayImages = new ArrayList(1);

    /** whether to defer overlay image generation */
    private boolean deferOverlayImages = false;

    /**
     * Subclasses supply the drawing surface sized to the image. render owns the returned object
     * and disposes it in its finally block.
     */
    protected abstract Renderer2 getMapGraphics(double width, double height)
            throws Exception;

    /**
     * begin thread that will process and display labelInfo objects
     */
    private void startLabelThread(Renderer2 mapGraphics, double width, double height) {
        // The processor is needed in both modes, because queueLabel and drawLabels use it even
        // when no thread is started. It draws through the given graphics and returns infos to the
        // shared pool.
        this.labelProcessor = new LabelProcessor(width, height, mapGraphics, labelInfoPool);
        if (USE_LABEL_THREAD) {
            // The thread is named after the calling thread with " Labels" appended and placed in
            // the shared group, so label work overlaps the drawing of later features.
            labelThread = new Thread(LABEL_THREAD_GROUP, labelProcessor,
                                     Thread.currentThread().getName() + " Labels");
            labelThread.start();
        }
    }

    /**
     * stop the label processing thread
     *
     * @throws InterruptedException
     */
    private void stopLabelThread(boolean isInterrupted) throws InterruptedException {
        // The null check covers a failure before startLabelThread ran. For example, if
        // getMapGraphics throws, render's catch calls this with true while labelProcessor is still
        // null. The processor is signalled first, and only then does join wait for the thread to
        // end.
        if (USE_LABEL_THREAD && labelProcessor != null) {
            labelProcessor.endProcessing(isInterrupted);
            labelThread.join();
        }
    }

    /**
     * add label to processing queue
     *
     * @param item label
     * @throws Exception on drawing error
     */
    private void queueLabel(LabelAnchor item, LabelInfo info) throws Exception {
        // In threaded mode the label is handed off and placed later. Otherwise it is placed
        // immediately, before the next feature is drawn.
        if (USE_LABEL_THREAD) {
            labelProcessor.addToLabelQueue(item, info);
        }
        else {
            labelProcessor.processLabel(item, info);
        }
    }

    /**
     * Clearing the field makes a later stopLabelThread call skip its work, and lets the processor
     * and the graphics it holds be released after each render.
     */
    private void disposeLabelProcessor() {
        if (labelProcessor != null) {
            labelProcessor.dispose();
            labelProcessor = null;
        }
    }

    /**
     * Builds the label settings for one feature by merging sources in order: the layer's base
     * theme, then the feature's own label rendition, then each theme in the list by index. Any
     * offset or horizontal alignment still unset is then defaulted from the geometry type. The
     * returned info comes from the pool, so the caller must either queue it or release it.
     */
    private LabelInfo createLabelInfo(Feature feature,
                                      TableInfo tableInfo,
                                      SimpleLabelTheme baseTheme,
                                      LabelThemeList labelTheme,
                                      Renderer2 mapGraphics,
                                      Locale responseLocale,
                                      String layerName) throws Exception {
        LabelInfo info = labelInfoPool.get();

        if (baseTheme != null) {
            // This is a scratch info: the base theme fills it, its values are merged, and it goes
            // straight back to the pool for reuse.
            LabelInfo tmp = labelInfoPool.get();
            baseTheme.lookup(feature, tableInfo, tmp, responseLocale);
            info.merge(tmp);
            labelInfoPool.put(tmp);
        }

        // for every feature see if there is a label rendition.
        // if so, merge that in with
        // the rendition computed above.
        Rendition rendition = feature.getLabelRendition();
        if (rendition != null) {
            info.getRendition().merge(rendition);
        }

        if (labelTheme != null) {
            LabelInfo stored = null;
            int n = labelTheme.size();
            for (int i = 0; i < n; i++) {
                stored = labelInfoPool.get();
                // lookup returns null when the theme does not apply to this feature. The result is
                // merged before stored is returned to the pool, because the result may be stored
                // itself.
                LabelInfo result = labelTheme.elementAt(i).lookup(feature, tableInfo, stored, responseLocale);
                if (result != null) {
                    info.merge(result);
                }
                labelInfoPool.put(stored);
            }
        }

        Geometry geometry = feature.getGeometry();
        if (geometry != null) {
            int geometryType = geometry.getType();

            // if label offset, alignment, and geometry calculation mode
            // are not set by a theme,set them to defaults
            if (info.getOffset() == null) {
                switch (geometryType) {
                    case 1: { // point
                        // For example, a 10-point font gives an offset of (10/2+2, -10/2) = (7,
                        // -5), placing the label up and to the right of the point.
                        double fontSize = mapGraphics.getCurrentFontSizeInPoints();
                        // 45 degree offset from top right of point.
                        double xOffset = 0.0 + fontSize / 2.0 + 2.0;
                        double yOffset = 0.0 + -fontSize / 2.0 + 0.0;
                        info.setOffset(new DoublePoint(xOffset, yOffset));
                    }
                    break;
                    case 2: { // line
                        // set offset for line to half line width above.
                        float width =
                                ((Number) mapGraphics.getRenditionValue(Rendition.STROKE_WIDTH)).floatValue();
                        info.setOffset(new DoublePoint(0.0, -width / 2.0));
                    }
                    break;
                    case 3: { // region
                        info.setOffset(ORIGIN);
                    }
                    break;
                    default:
                        break;
                }
            }
            // Points default to left alignment, and lines and regions to center. Other geometry
            // types, such as text, keep a null alignment.
            if (info.getHorizontalAlignment() == null) {
                switch (geometryType) {
                    case 1:
                        info.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);
                        break;
                    case 2:
                        info.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
                        break;
                    case 3:
                        info.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
                        break;
                    default:
                        break;
                }
            }
            // Unlike offset and alignment, this default applies to every geometry type, since it
            // does not depend on the switch.
            if (info.getGeometryCalculationMode() == null) {
                info.setGeometryCalculationMode(LabelProperties.GEOMETRY_STATIC);
            }
        }

        // save off the layer name
        info.setLayerName(layerName);

        return info;
    }

    /**
     * Create LabelItem Objects
     *
     * @throws Exception
     */
    private LabelAnchor createLabelItem(LabelInfo aLabelInfo,
                                        Geometry aGeometry,
                                        GeometryRenderContext curve,
                                        Renderer2 mapGraphics) throws Exception {
        // A null return means no label is placed, and renderLayer then returns the info to the
        // pool.
        LabelAnchor labelItem = null;

        int type = aGeometry.getType();

        // skip features without label text or with a negative priority
        String lab = aLabelInfo.getLabelString();
        double priority = aLabelInfo.getPriority().getIntraLayerPriority();
        // A label is skipped when its string is null or empty, or when its intra-layer priority is
        // negative. For example, text "Main St" with priority -1 yields no anchor.
        boolean hasLabelString = (lab != null && lab.length() > 0) && priority >= 0;
        if (!hasLabelString) {
            return labelItem;
        }

        // set to true if point/line/region has a pre-computed point
        // to use for labelling.
        boolean useLabelPoint = !aLabelInfo.isLabelFollowingPath() &&
                !aLabelInfo.isLabelGeomComputed() && aLabelInfo.getLabelGeomCol() == null;

        switch (type) {
            case 1: { // point
                PointGeometry pointGeom = (PointGeometry) aGeometry;
                DoublePoint labelPoint = null;
                if (useLabelPoint) {
                    // The stored label point is tried first. If it is absent, the label falls back
                    // to the point's own coordinates.
                    labelPoint = pointGeom.getLabelPoint(null);
                }

                if (labelPoint == null) {
                    labelPoint = pointGeom.getPoint(null);
                }

                /*
                 * if we haven't set an offset or alignment, apply defaults
                 */
                if (aLabelInfo.getOffset() == null) {
                    // 45 degree offset from top right of point.
                    double fontSize = mapGraphics.getCurrentFontSizeInPoints();
                    double xOffset = 0.0 + fontSize / 2.0 + 2.0;
                    double yOffset = 0.0 + -fontSize / 2.0 + 0.0;
                    aLabelInfo.setOffset(new DoublePoint(xOffset, yOffset));
                }

                if (aLabelInfo.getHorizontalAlignment() == null) {
                    aLabelInfo.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);
                }
                // The anchor holds only the position. The offset and alignment travel separately
                // in the info.
                labelItem = new LabelAnchor(labelPoint);
            }
            break;
            case 2: // line
            case 3: { // region
                // A line or region clipped away entirely, or one with no prepared context (for
                // example, a null curve), gets no anchor, so the method returns null.
                if (curve == null || curve.isEmpty()) {
                    break;
                }

                if (!aLabelInfo.isLabelFollowingPath()) {
                    DoublePoint start = null;
                    if (useLabelPoint) {
                        start = aGeometry.getLabelPoint(null);
                    }

                    if (start == null) {
                        // If there is no stored label point, the label uses the point the render
                        // context computed for the clipped shape, wrapped in a new DoublePoint.
                        start = new DoublePoint(curve.getLabelPoint());
                    }

                    // horizontal labels keep a zero angle
                    double angle = 0.0;
                    // A label set to horizontal keeps angle 0. Otherwise it is rotated to the
                    // angle the context gives for the label position.
                    if (!aLabelInfo.isLineLabelHorizontal()) {
                        angle = curve.getLabelAngle();
                    }
                    labelItem = new LabelAnchor(start, angle);
                }
                else {
                    // A path-following label is laid out along the clipped curve's points. The
                    // count limits how many entries of the point array are used.
                    LabelPath path = new LabelPath(curve.getPathPoints(), curve.getPathPointCount());
                    labelItem = new LabelAnchor(path);
                }
            }
            break;
            default:
                break;
        }
        return labelItem;
    }

    private void releaseLabelInfo(LabelInfo labelInfo) {
        labelInfoPool.put(labelInfo);
    }


    /**
     * setInterrupted(false) clears any interrupt from a previous render, and fireBegin is paired
     * with the fireEnd in the finally block, which runs on success, failure or interruption.
     */
    public void render(Element mapRequestElement) throws Exception {
        setInterrupted(false);
        fireBegin();

        boolean errors = false;

        Renderer2 mapGraphics = null;
        try {
             Element mapImageRequestElement =
                    mapRequestElement.getChild("MapImageRequest");

            MapRequestUtil.resolveNamedMap(mapImageRequestElement);
            Element mapImageRequestLayerListElement =
                    mapImageRequestElement.getChild("MapImageRequestLayerList");
            List mapImageRequestLayerElements =
                    mapImageRequestLayerListElement.getChildren("MapImageRequestLayer");

            // need to know whether to process the scheduled layers
            // if so set the ZOOM attribute accordingly.
            boolean processScheduled =
                    MapRequestUtil.resolveNamedLayers(mapImageRequestLayerElements);

            MapImageRequest mapImageRequest =
                    new MapImageRequest(mapImageRequestElement, processScheduled);

            Distance zoom = mapImageRequest.getZoom();

            // When the request gives no zoom, the horizontal span of the map bounds along ymin,
            // from xmin to xmax, is measured with cartesianDistance in LinearUnit.mile and used as
            // the zoom.
            if (zoom == null) {
                DoubleRect bounds = mapImageRequest.getMapBounds();
                CoordSys mapCs = mapImageRequest.getMapCoordSys();
                double meters = mapCs.cartesianDistance(bounds.xmin,
                                                        bounds.ymin,
                                                        bounds.xmax,
                                                        bounds.ymin,
                                                        LinearUnit.mile);
                zoom = new Distance(meters, LinearUnit.mile);
            }

            // The layer elements are prepared with the zoom, so the fallback above has to be
            // worked out first.
            MapRequestUtil.cookLayers(mapImageRequestLayerElements, zoom);

            DoubleRect clip = new DoubleRect(0.0,
                                             0.0,
                                             mapImageRequest.getImageWidth(),
                                             mapImageRequest.getImageHeight());

            // image bounds, and the same bounds grown by 6 pixels on every side
            Rectangle2D clippingRect = new Rectangle2D.Double(clip.xmin, clip.ymin, clip.width(),
                                                              clip.height());
            // For an 800x600 image, this gives a rectangle of (-6, -6, 812, 612). Both rectangles
            // are passed to prepareGeometry for each line and region.
            Rectangle2D expandedRect = new Rectangle2D.Double(clip.xmin - 6.0, clip.ymin - 6.0,
                                                              clip.width() + 12.0,
                                                              clip.height() + 12.0);

            // the current Locale setting for the request
            Locale responseLocale = mapImageRequest.getResponseLocale();

            mapGraphics = getMapGraphics(mapImageRequest.getImageWidth(),
                                         mapImageRequest.getImageHeight());
            // This is set before any drawing, so the graphics knows from the start whether to
            // build overlay images. The value is whatever the setter stored before render was
            // called.
            mapGraphics.setDeferOverlayImages(getDeferOverlayImages());

            mapGraphics.setMetersPerPixel(mapImageRequest.getMetersPerPixel());
            mapGraphics.setRendering(mapImageRequest.getRendering());

            // set background to color specified in
            // map request combined with transparency
            //
            double transparency = mapImageRequest.getTransparency();

            Color bckColor = mapImageRequest.getBackgroundColor();
            // The transparency value becomes the alpha channel and is truncated to an int, so 0.5
            // gives 127 and 1.0 gives 255.
            mapGraphics.setBackground(new Color(bckColor.getRed(),
                                                bckColor.getGreen(),
                                                bckColor.getBlue(),
                                                (int) (transparency * 255)),
                                      mapImageRequest.getImageWidth(),
                                      mapImageRequest.getImageHeight());

            CoordSys reqCs = mapImageRequest.getImageCoordSys();

            // The processor must exist before the first layer, because renderLayer queues labels
            // as it draws.
            startLabelThread(mapGraphics,
                             mapImageRequest.getImageWidth(),
                             mapImageRequest.getImageHeight());

            // label priority for each layer's base labels, raised by 10 per layer

            int layerPriorityBump = 0;
            Element mapImageRequestLayerList =
                    mapImageRequestElement.getChild("MapImageRequestLayerList");
            Iterator mapImageRequestLayerElementsIterator =
                    (new MapLayerList(mapImageRequestLayerList)).iterator();

            // Interruption is checked before each layer, so the remaining layers are skipped once
            // it is set.
            while (mapImageRequestLayerElementsIterator.hasNext() && !isInterrupted()) {
                Element mapImageRequestLayerElement =
                        (Element) mapImageRequestLayerElementsIterator.next();
                MapLayer mapLayer = new MapLayer(mapImageRequestLayerElement);
                AnalysisLayerProperties analysisLayerProperties =
                        mapLayer.getAnalysisProperties();
                if (analysisLayerProperties != null) {
                    // The cache is keyed by the layer's analysis properties. On a miss,
                    // computeAnalysisLayer queries the whole table and stores the result.
                    List layerInfos = (List) AnalysisCache.getInstance()
                            .get(analysisLayerProperties);
                    if (layerInfos == null) {
                        layerInfos = computeAnalysisLayer(analysisLayerProperties,
                                                          mapLayer,
                                                          mapImageRequest.getMapCoordSys());
                    }

                    AnalysisLayerType ALType = analysisLayerProperties.getType();

                    // Only the three chart types are drawn. Any other type throws outside the
                    // per-layer catch, so it fails the whole render whatever the fail-on-error
                    // setting.
                    if (ALType == AnalysisLayerType.PIE_CHART ||
                            ALType == AnalysisLayerType.SIDE_BY_SIDE_BAR_CHART ||
                            ALType == AnalysisLayerType.STACKED_BAR_CHART) {
                        ChartProperties chartProperties = (ChartProperties)
                                analysisLayerProperties;

                        // The layer rendition is popped in a finally block, so an exception in
                        // draw does not leave it on the graphics' rendition stack.
                        mapGraphics.pushLayerRendition(
                                analysisLayerProperties.getName(),
                                chartProperties.getLineStyle());
                        try {
                            // Each AnalysisInfo is drawn by the properties object itself, through
                            // an iterator built from the properties, the request coordinate system
                            // and the clip.
                            Iterator layerLimitedIt =
                                    new AnalysisFeatureIterator(layerInfos.iterator(),
                                                                analysisLayerProperties,
                                                                reqCs,
                                                                clip);
                            while (layerLimitedIt.hasNext()) {
                                AnalysisInfo info = (AnalysisInfo) layerLimitedIt.next();
                                analysisLayerProperties.draw(info, mapGraphics);
                            }
                        }
                        finally {
                            mapGraphics.popLayerRendition();
                        }
                    }
                    else {
                        throw new RuntimeException("Unknown AnalysisLayerType: " + ALType);
                    }
                }
                else {
                    DataProvider dp = null;
                    FeatureSet fs = null;
                    try {
                        dp = mapLayer.getDataProvider(invokingUrl);

                        // setup the columns needed for labelling
                        String[] columnNames = null;
                        // Only the columns labelling needs are requested. A null or empty column
                        // set becomes a null array.
                        boolean hasLabel = mapLayer.hasLabels();
                        if (hasLabel) {
                            Set sColumnNames = mapLayer.getRequiredLabelColumns();
                            int size = sColumnNames == null ? 0 : sColumnNames.size();
                            columnNames = size == 0 ? null : (String[]) sColumnNames.toArray(
                                                                                           new String[size]);
                        }

                        // setup the query parameters
                        QueryParams params = new QueryParams();
                        // Label points are requested only when the layer has labels, because only
                        // createLabelItem reads them.
                        params.setPrimaryKey(mapLayer.isPrimaryKeyRequired());

                        params.setLabelPoint(hasLabel);

                        // Features are queried only inside the image rectangle, in the image
                        // coordinate system.
                        fs = dp.queryInRect(mapLayer.getTableDescHelper(), columnNames, reqCs,
                                            clip, params);
                        LabelThemeList labelTheme = null;
                        if (hasLabel) {
                            labelTheme = mapLayer.getLabelThemeList(fs.getTableInfo());
                        }

                        SimpleLabelTheme baseTheme = null;
                        layerPriorityBump += 10;

                        LabelProperties labelProperties = mapLayer.getBaseLabelProperties();

                        if (labelProperties != null) {
                            // bump the priorities of the labelling as the map goes through the
                            // rendition.
                            if (!labelProperties.isOverridePriority()) {
                                // This writes the bump into the layer's own LabelProperties unless
                                // the layer overrides its priority, so later layers' base labels
                                // get larger priority values.
                                labelProperties.setPriority(layerPriorityBump);
                            }
                            baseTheme = new SimpleLabelTheme(labelProperties);
                        }

                        renderLayer(mapLayer.getName(),
                                    mapGraphics,
                                    fs,
                                    hasLabel,
                                    baseTheme,
                                    labelTheme,
                                    responseLocale,
                                    clippingRect,
                                    expandedRect);
                    }
                    catch (Exception e) {
                        // With fail-on-error off, the failure is logged, errors is set for
                        // fireEnd, and the loop continues with the next layer.
                        if (AbstractRenderer.isFailOnError()) {
                            throw e;
                        }
                        else {
                            LOG.error("Error encountered while rendering", e);
                            errors = true;
                        }
                    }
                    finally {
                        // The provider and feature set are disposed for every layer, whether it
                        // succeeded or failed.
                        if (dp != null) {
                            dp.dispose();
                            dp = null;
                        }

                        if (fs != null) {
                            fs.dispose();
                            fs = null;
                        }
                    }
                }
            }


            // stop label processing
            stopLabelThread(isInterrupted());

            // we wait for the label thread to finish doing its work and displaying the
            // retrieved labels
            if (!isInterrupted()) {
                // Labels are drawn after every layer, so they appear above all geometry.
                drawLabels(labelProcessor.getProcessedLabels(), mapGraphics);
            }

            mapGraphics.drawEvalWaterMark(clip);

            // The overlay images are captured here because the graphics is disposed in the finally
            // block. If render throws earlier, the previous list stays.
            overlayImages = mapGraphics.getOverlayImages();
        }
        catch (Exception ee) {
            // stop label processing
            stopLabelThread(true);
            throw ee;
        }
        finally {
            if (mapGraphics != null) {
                mapGraphics.dispose();
                mapGraphics = null;
            }

            // The processor is discarded after every render, so the next render starts a new one
            // in startLabelThread.
            disposeLabelProcessor();
            fireEnd(isInterrupted(), errors);
        }
    }

    /**
     * Queries the whole table in the map coordinate system and computes one AnalysisInfo per
     * feature. Drawable infos get a centroid, taken from the stored label point or else computed
     * from the geometry. Infos that are not drawable are still added, and the finished list is
     * cached under the properties.
     */
    private List computeAnalysisLayer(AnalysisLayerProperties properties,
                                      MapLayer mapLayer,
                                      CoordSys maplayerCs) throws Exception {
        List result = new ArrayList();
        DataProvider dp = null;
        FeatureSet fs = null;
        try {
            dp = mapLayer.getDataProvider(invokingUrl);
            // toArray creates an array of the right size when given an empty one.
            String[] columnNamesArray = (String[]) properties.getColumnNames().toArray(new String[]{});
            fs = dp.queryAll(mapLayer.getTableDescHelper(),
                             columnNamesArray,
                             maplayerCs,
                             QUERY_PARAMS);
            // This must run before computeInfo, since it gets the table info of the feature set
            // being read.
            properties.setupForComputing(fs.getTableInfo());
            Feature feature = null;
            while ((feature = fs.getNextFeature()) != null) {
                AnalysisInfo analysisInfo = properties.computeInfo(feature);
                if (analysisInfo.isDrawable()) {
                    DoublePoint centroid = feature.getGeometry().getLabelPoint(null);
                    if (centroid == null) {
                        centroid = GeoUtilities.getCentroid(feature.getGeometry(),
                                                            super.doubleArrayCache);
                    }
                    analysisInfo.setFeatureCentroid(centroid);
                }
                result.add(analysisInfo);
            }
            // updateAllInfos sees the complete list before it is cached and returned.
            properties.updateAllInfos(result);
            AnalysisCache.getInstance().put(properties, result);
            return result;
        }
        finally {
            if (dp != null) {
                dp.dispose();
                dp = null;
            }
            if (fs != null) {
                fs.dispose();
                fs = null;
            }
        }
    }

    /**
     * Draws one layer's features under a layer rendition. Rasters are drawn and disposed, while
     * point, line, region and text geometries are each drawn their own way. When labels are on, a
     * label info and anchor are built per feature and passed to the label processor.
     */
    private void renderLayer(String layerName,
                             Renderer2 mapGraphics,
                             FeatureSet fs,
                             boolean hasLabel,
                             SimpleLabelTheme baseTheme,
                             LabelThemeList themeList,
                             Locale responseLocale,
                             Rectangle2D clippingRect,
                             Rectangle2D expandedRect) throws Exception {
        LabelInfo labelInfo = null;
        LabelAnchor labelItem = null;
        Rendition rendition = null;
        try {
            rendition = fs.getRendition();
            // A layer without its own rendition gets an empty RenditionImpl. If fs.getRendition
            // throws, rendition stays null and the finally block skips the pop, matching the push
            // that never happened.
            if (rendition == null) {
                rendition = new RenditionImpl();
            }

            mapGraphics.pushLayerRendition("Layer_" + layerName, rendition);
            Feature feature = null;
            // Interruption is checked per feature, so a long layer stops mid-way. Labels already
            // queued stay with the processor.
            while ((feature = fs.getNextFeature()) != null && !isInterrupted()) {

                // fire the updating feature
                fireUpdate();

                // get the geometry we're going to render
                Geometry geometry = feature.getGeometry();
                // if we have no geometry, we might have a raster. so render it
                if (geometry == null) {
                    MIRaster raster = feature.getRaster();
                    if (raster != null) {
                        // Each raster is disposed right after drawing. Rasters never get labels.
                        mapGraphics.draw(raster);
                        raster.dispose();
                        raster = null;
                    }
                }
                else {
                    // need to compute label items that live on a curve
                    GeometryRenderContext curve = null;

                    // if there is a feature rendition, add it to the stack
                    Rendition featureRendition = feature.getRendition();
                    try {
                        if (featureRendition != null) {
                            mapGraphics.pushRendition(featureRendition);
                        }

                        int geomType = geometry.getType();
                        switch (geomType) {
                            case 1: // point
                                PointGeometry pointGeometry = (PointGeometry) geometry;
                                // The instance point buffer is filled in place, so no point is
                                // allocated for each feature.
                                pointGeometry.getPoint(pointBuffer);
                                mapGraphics.drawPoint(pointBuffer.x, pointBuffer.y);
                                break;
                            case 2: // line
                                // The clipped render context is kept in curve so createLabelItem
                                // can place labels on the visible part. Points and text leave
                                // curve null.
                                curve = prepareGeometry((VectorGeometry) geometry,
                                                        clippingRect,
                                                        expandedRect);
                                if (!curve.isEmpty()) {
                                    mapGraphics.drawShape(curve);
                                }
                                break;
                            case 3: // region
                                curve = prepareGeometry((VectorGeometry) geometry,
                                                        clippingRect,
                                                        expandedRect);
                                if (!curve.isEmpty()) {
                                    mapGraphics.fillAndDrawShape(curve);
                                }
                                break;
                            case 4: // text
                                TextGeometry text = (TextGeometry) geometry;
                                mapGraphics.drawText(text);
                                break;
                            default:
                                // An unknown type throws after the finally block has popped the
                                // feature rendition, and render's per-layer catch then handles the
                                // error.
                                throw new RuntimeException("Unknown Geometry type: " + geomType);
                        }

                        // Reset for each feature, so a previous feature's info is never queued or
                        // released again.
                        labelInfo = null;
                        labelItem = null;

                        if (ENABLED && hasLabel) {
                            labelInfo = createLabelInfo(feature,
                                                        fs.getTableInfo(),
                                                        baseTheme,
                                                        themeList,
                                                        mapGraphics,
                                                        responseLocale,
                                                        layerName);
                            // When a label geometry column is set, no anchor is built here, so the
                            // info returns to the pool below.
                            boolean labelToBeComputed = labelInfo.getLabelGeomCol() == null;
                            if (labelToBeComputed) {
                                labelItem = createLabelItem(labelInfo,
                                                            geometry,
                                                            curve,
                                                            mapGraphics);
                            }
                        }

                        // Every info built above goes either back to the pool or to the processor.
                        // It is not used again here.
                        if (labelItem == null || labelItem.isNull()) {
                            // no label item so return label info used to pool
                            releaseLabelInfo(labelInfo);
                        }
                        else {
                            // queue the label for processing
                            queueLabel(labelItem, labelInfo);
                        }
                    }
                    finally {
                        // now pop the geometry rendition
                        if (featureRendition != null) {
                            mapGraphics.popRendition();
                        }
                    }
                }
            }
        }
        finally {
            // pop the layer rendition
            if (rendition != null) {
                mapGraphics.popLayerRendition();
            }
        }
    }

    /**
     * Draws each processed label using its path layout if it has one, otherwise its multi-line
     * text, and otherwise its single-string layout. A failing label is skipped unless
     * fail-on-error is on, so the other labels are still drawn.
     */
    private void drawLabels(List labels, Renderer2 mapGraphics) throws Exception {
        // draw the labels out
        int labelCount = labels.size();
        for (int i = 0; i < labelCount; i++) {
            try {
                PlacedLabel info = (PlacedLabel) labels.get(i);
                Rendition rendition = info.getRendition();
                MultiLineText multiLine = info.getMultiLineText();
                PathLayout path = info.getPathLayout();
                String layerName = info.m_info.getLayerName();
                if (path != null) {
                    mapGraphics.draw(path, layerName, rendition);
                }
                else if (multiLine != null) {
                    mapGraphics.draw(layerName,
                                     multiLine,
                                     info.getAffineTransform(),
                                     info.m_info.getHorizontalAlignment(),
                                     info.m_info.getVerticalAlignment(),
                                     rendition);
                }
                else {
                    mapGraphics.drawLabel(layerName,
                                          info.getLabelLayout(),
                                          info.getLabelString(),
                                          rendition,
                                          info.getAffineTransform());
                }
            }
            catch (Exception e) {
                if (AbstractRenderer.isFailOnError()) {
                    throw e;
                }
            }
        }
    }

    /**
     * @param deferOverlayImages whether to create overlay images yet
     */
    public void setDeferOverlayImages(boolean deferOverlayImages) {
        // render reads this when it creates the graphics, so it must be set before render is
        // called.
        this.deferOverlayImages = deferOverlayImages;
    }

    /**
     * @return whether to create overlay images yet
     */
    public boolean getDeferOverlayImages() {
        return this.deferOverlayImages;
    }

    /**
     * @return list of rendered overlay images or empty list
     */
    public List getOverlayImages() {
        // Starts as an empty list and is replaced only when a render reaches the end of its
        // drawing.
        return this.overlayImages;
    }
}
