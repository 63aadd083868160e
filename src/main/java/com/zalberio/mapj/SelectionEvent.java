package com.zalberio.mapj;

import com.zalberio.dp.PrimaryKey;

import java.util.EventObject;

/**
 * Describes a change to a Selection: the kind of change and the keys concerned.
 */
public class SelectionEvent extends EventObject {

    public static final String FEATURE_ADDED = "FeatureAdded";
    public static final String FEATURE_REMOVED = "FeatureRemoved";
    public static final String FEATURESET_ADDED = "FeatureSetAdded";
    public static final String FEATURES_REMOVED = "FeaturesRemoved";

    private final String eventName;
    private final PrimaryKey[] keys;

    SelectionEvent(Object source, String eventName, PrimaryKey[] keys) {
        super(source);
        this.eventName = eventName;
        this.keys = keys;
    }

    public String getEventName() {
        return eventName;
    }

    public PrimaryKey[] getPrimaryKeys() {
        return keys;
    }
}
