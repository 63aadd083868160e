package com.zalberio.mapj;

import com.zalberio.dp.PrimaryKey;

import java.util.EventObject;

/**
 * Describes a change to a Selection: the kind of change and the keys concerned.
 */
public class SelectionEvent extends EventObject {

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
