/*
 * Tests Selection's key set and the events its listeners receive, plus the exception thrown for a
 * feature with no primary key. Each event is logged as its name followed by the number of keys it
 * carries.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.FeatureImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Selection: keys added, removed and tested, and the events its listeners receive. */
public class SelectionTest {

    /**
     * Builds a fresh key on each call, so contains and remove below match keys by equality, not
     * identity.
     */
    private static PrimaryKey key(int i) {
        return new PrimaryKey(new Attribute(i));
    }

    @Test
    public void keysAreAddedRemovedAndReportedToListeners() {
        Selection s = new Selection();
        final List events = new ArrayList();
        s.addSelectionListener(new SelectionListener() {
            public void selectionChanged(SelectionEvent e) {
                events.add(e.getEventName() + e.getPrimaryKeys().length);
            }
        });
        assertTrue(s.add(key(1)));
        assertTrue(s.add(key(2)));
        // Adding an existing key returns false and fires no event.
        assertFalse(s.add(key(1)));
        assertTrue(s.contains(key(2)));
        assertTrue(s.remove(key(2)));
        assertFalse(s.contains(key(2)));
        assertEquals(1, s.size());
        // clear returns true and fires one FeaturesRemoved event carrying the one remaining key.
        assertTrue(s.clear());
        assertEquals("[FeatureAdded1, FeatureAdded1, FeatureRemoved1, FeaturesRemoved1]", events.toString());
    }

    @Test(expected = MissingPrimaryKeyException.class)
    public void aFeatureWithoutKeyIsRefused() throws Exception {
        // The feature's key is null, so adding it must throw MissingPrimaryKeyException.
        new Selection().add(new FeatureImpl(null, null, new Attribute[0], null, null, null));
    }
}
