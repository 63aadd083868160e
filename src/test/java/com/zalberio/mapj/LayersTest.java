/*
 * Tests the map's Layers list: add, insert, move and remove, lookups by name and by type, zoom
 * limits, and the LayerList wrapper. The listener installed in setUp records each layers-change
 * event as its name plus ":layer" when the event has one. Each test then compares this log with
 * the expected sequence. Most layers use REF and anonymous table descriptors that supply only a
 * name. The zoom test uses an annotation provider so that the layer takes its name from the table.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.LinearUnit;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The layer list of a MapJ: add, insert, move, remove, lookups and layers-change events. */
public class LayersTest {

    private MapJ map;
    private Layers layers;
    /**
     * JUnit creates a new test instance for each test, so this log starts empty every time.
     */
    private final List events = new ArrayList();

    /** A provider reference that is never asked for its provider: the layers here are named. */
    private static final DataProviderRef REF = new DataProviderRef() {
        // Throws, so any layer operation that tries to locate a provider through REF fails the
        // test instead of passing silently.
        public DataProvider locateDataProvider(String linkBaseUrl) { throw new UnsupportedOperationException(); }
        public DataProviderHelper getDataProviderHelper() { return null; }
        public String getURLString() { return null; }
    };

    private static TableDescHelper table(final String name) {
        // Only getTableName returns a value; every other getter returns null.
        return new TableDescHelper() {
            public String getTableName() { return name; }
            public CoordSys getCoordSys() { return null; }
            public String getSpatialColumn() { return null; }
            public String[] getPrimaryKeyColumns() { return null; }
            public String getRenditionColumn() { return null; }
            public RenditionType getRenditionType() { return null; }
            public String getLabelRenditionColumn() { return null; }
            public RenditionType getLabelRenditionColumnType() { return null; }
        };
    }

    private AbstractLayer add(String name) throws Exception {
        return layers.addLayer(REF, table(name), name);
    }

    /**
     * Concatenates the layer names in list order, so the single-letter names read as a sequence
     * such as "CAB".
     */
    private String names() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < layers.size(); i++) sb.append(layers.get(i).getName());
        return sb.toString();
    }

    @Before
    public void setUp() {
        map = new MapJ();
        layers = map.getLayers();
        // The listener is registered on the map, not on the Layers object; the ":name" suffix is
        // left off when the event carries no layer.
        map.addLayersChangeListener(new LayersChangeListener() {
            public void layersChange(LayersChangeEvent e) {
                events.add(e.getEventName() + (e.getLayer() == null ? "" : ":" + e.getLayer().getName()));
            }
        });
    }

    @Test
    public void addInsertMoveAndRemoveKeepTheOrderAndFireEvents() throws Exception {
        add("A");
        add("B");
        // Inserting at index 0 puts C ahead of A and B.
        layers.insertLayer(REF, table("C"), 0, "C");
        assertEquals("CAB", names());
        // Moving index 0 to index 2 sends C from the front to the end: CAB becomes ABC.
        layers.move(0, 2);
        assertEquals("ABC", names());
        // The lowercase "b" still removes B, so removal by name ignores case; remove(0) then takes
        // A.
        layers.remove("b");
        layers.remove(0);
        assertEquals("C", names());
        layers.removeAll();
        assertEquals(0, layers.size());
        // removeAll fired a single LayersRemoved event that carried no layer.
        assertEquals("[LayerAdded:A, LayerAdded:B, LayerAdded:C, LayerMoved:C, LayerRemoved:B, "
                + "LayerRemoved:A, LayersRemoved]", events.toString());
    }

    @Test
    public void layersAreFoundByNameAndType() throws Exception {
        AbstractLayer a = add("Roads");
        add("Rivers");
        // Lookup by name ignores case and returns the same instance that was added.
        assertSame(a, layers.get("ROADS"));
        assertEquals(1, layers.indexOf("rivers"));
        assertNull(layers.get("Lakes"));
        // Both added layers are FEATURE layers, so index 1 of that type is Rivers.
        assertEquals("Rivers", layers.get(1, LayerType.FEATURE).getName());
        assertFalse(layers.iterator(LayerType.ANALYSIS).hasNext());
        assertEquals(LayerType.FEATURE, layers.getLayer("rivers").getType());
        assertEquals("Roads", layers.elementAt(0).getName());
    }

    @Test
    public void layerNamedByItsTableIsShownOnlyWithinItsZoomLimits() throws Exception {
        TableInfoImpl ti = new TableInfoImpl("towns", map.getNumericCoordSys(), new String[] {"ID"},
                                             new int[] {Attribute.TYPE_INT}, 1, new int[] {0}, false);
        // A null name makes the layer take its table's name, "towns".
        AbstractLayer towns = layers.addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                                              new AnnotationTableDescHelper("towns"), null);
        assertEquals("towns", towns.getName());
        map.setDistanceUnits(LinearUnit.kilometer);
        // elementAt(0) is the towns layer seen through the Layer type; the zoom limits set through
        // it decide towns.isVisibleAtCurrentZoom.
        Layer legacy = layers.elementAt(0);
        legacy.setZoomLayer(true);
        legacy.setZoomMin(100);
        legacy.setZoomMax(1000);
        // 500 lies within 100..1000, so the layer shows; 5000 is above the maximum, so it is
        // hidden.
        map.setZoom(500);
        assertTrue(towns.isVisibleAtCurrentZoom());
        map.setZoom(5000);
        assertFalse(towns.isVisibleAtCurrentZoom());
    }

    @Test
    public void layerListInsertsAndMovesWithoutEventsWhenAsked() throws Exception {
        // The LayerList works on the map's own layers, so names() sees its changes.
        LayerList list = new LayerList(layers);
        // The trailing false suppresses events, as the empty log at the end confirms; after A,
        // then B at 0, the order is BA, and the move makes it AB.
        list.insert(REF, table("A"), -1, "A", false);
        list.insert(REF, table("B"), 0, "B", false);
        list.move(0, 1, false);
        assertEquals("AB", names());
        assertTrue(events.isEmpty());
    }
}
