/*
 * Tests the view math of a map on the 640 by 480 device set in setUp. The tests cover bounds, zoom
 * and center, screen-to-numeric transforms and back, offset, scaling about a pixel, and
 * property-change events. Most tests fix the view with setZoomAndCenter, move or transform it,
 * then check round trips within tolerances, using assertPoint for both coordinates.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The view math of MapJ: bounds, zoom, center, panning, scaling and screen transforms. */
public class MapJViewTest {

    private MapJ map;

    @Before
    public void setUp() {
        map = new MapJ();
        // The device centre is pixel (320, 240), which later tests map back to the view centre.
        map.setDeviceBounds(new DoubleRect(0, 0, 640, 480));
    }

    private static void assertPoint(DoublePoint expected, DoublePoint actual, double tol) {
        assertEquals(expected.x, actual.x, tol);
        assertEquals(expected.y, actual.y, tol);
    }

    @Test
    public void setBoundsShowsTheRectangleAroundItsCenter() throws Exception {
        // The centre (0, 25) is the middle of -20..20 and 10..40; the shown bounds may be wider
        // than asked, so only containment is checked.
        map.setBounds(new DoubleRect(-20, 10, 20, 40));
        assertPoint(new DoublePoint(0, 25), map.getCenter(), 1e-6);
        DoubleRect shown = map.getBounds();
        assertTrue(shown.xmin <= -20 + 1e-6 && shown.xmax >= 20 - 1e-6);
        assertTrue(shown.ymin <= 10 + 1e-6 && shown.ymax >= 40 - 1e-6);
    }

    @Test
    public void setZoomThenGetZoomAndSetCenterThenGetCenter() throws Exception {
        map.setZoom(500000);
        // The tolerance is relative: one millionth of the zoom.
        assertEquals(500000, map.getZoom(), 500000 * 1e-6);
        map.setCenter(new DoublePoint(2.5, 48.5));
        assertPoint(new DoublePoint(2.5, 48.5), map.getCenter(), 1e-6);
        // Moving the centre leaves the zoom unchanged.
        assertEquals(500000, map.getZoom(), 500000 * 1e-6);
    }

    @Test
    public void screenToMapAndBackIsTheIdentity() throws Exception {
        map.setZoomAndCenter(1000000, new DoublePoint(10, 45));
        DoublePoint screen = new DoublePoint(123, 321);
        DoublePoint world = map.transformScreenToNumeric(screen);
        assertPoint(screen, map.transformNumericToScreen(world), 1e-6);
        assertPoint(new DoublePoint(10, 45), map.transformScreenToNumeric(new DoublePoint(320, 240)), 1e-6);
    }

    @Test
    public void projectedDisplayKeepsTheViewThroughGetBoundsAndSetBounds() throws Exception {
        // Switches the display to a projected coordinate system read from a PRJ string.
        map.setDisplayCoordSys(CoordSys.createFromPRJ("\"UTM Zone 31 (WGS 84)\", 8, 104, 7, 3, 0, 0.9996, 500000, 0"));
        // The bounds read under the projected display stay at or below 90 in y.
        assertTrue(map.getBounds().ymax <= 90);
        map.setZoomAndCenter(500000, new DoublePoint(6, 48));
        DoubleRect bounds = map.getBounds();
        // Setting the bounds just read must give them back, keep the zoom within 0.5, and keep the
        // screen round trip exact.
        map.setBounds(bounds);
        DoubleRect again = map.getBounds();
        assertPoint(new DoublePoint(bounds.xmin, bounds.ymin), new DoublePoint(again.xmin, again.ymin), 1e-6);
        assertPoint(new DoublePoint(bounds.xmax, bounds.ymax), new DoublePoint(again.xmax, again.ymax), 1e-6);
        assertEquals(500000, map.getZoom(), 0.5);
        DoublePoint world = map.transformScreenToNumeric(new DoublePoint(123, 321));
        assertPoint(new DoublePoint(123, 321), map.transformNumericToScreen(world), 1e-6);
    }

    @Test
    public void offsetMovesTheMapByPixelsAndKeepsTheZoom() throws Exception {
        map.setZoomAndCenter(1000000, new DoublePoint(10, 45));
        double zoom = map.getZoom();
        // The point at the screen centre (320, 240) moves 40 pixels right and 30 up, to (360,
        // 210).
        map.offset(40, -30);
        assertPoint(new DoublePoint(360, 210), map.transformNumericToScreen(new DoublePoint(10, 45)), 1e-6);
        assertEquals(zoom, map.getZoom(), zoom * 1e-6);
    }

    @Test
    public void scaleAtPointKeepsThePointAndDividesTheZoom() throws Exception {
        map.setZoomAndCenter(1000000, new DoublePoint(10, 45));
        double zoom = map.getZoom();
        DoublePoint under = map.transformScreenToNumeric(new DoublePoint(100, 100));
        // Scaling by 2 about pixel (100, 100) keeps the map point under that pixel and halves the
        // zoom, checked to a looser 1e-3.
        map.scaleAtPoint(100, 100, 2);
        assertPoint(new DoublePoint(100, 100), map.transformNumericToScreen(under), 1e-6);
        assertEquals(zoom / 2, map.getZoom(), zoom * 1e-3);
    }

    @Test
    public void viewChangesFirePropertyEvents() throws Exception {
        final List names = new ArrayList();
        // Records only the property names, in firing order.
        map.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                names.add(e.getPropertyName());
            }
        });
        map.setZoomAndCenter(1000000, new DoublePoint(10, 45));
        // One setZoomAndCenter call fires both Zoom and Center.
        assertTrue(names.contains("Zoom") && names.contains("Center"));
        names.clear();
        map.setCenter(new DoublePoint(20, 40));
        // A plain setCenter fires Center alone.
        assertEquals("[Center]", names.toString());
        names.clear();
        map.setDistanceUnits(com.zalberio.unit.LinearUnit.mile);
        // Changing the distance units fires Units first.
        assertEquals("Units", names.get(0));
    }
}
