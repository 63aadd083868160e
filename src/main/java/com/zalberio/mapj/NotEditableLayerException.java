package com.zalberio.mapj;

/**
 * Thrown when features are added to, changed in or removed from a layer whose data provider
 * cannot be updated.
 */
public class NotEditableLayerException extends Exception {
    public NotEditableLayerException(String message) {
        super(message);
    }
}
