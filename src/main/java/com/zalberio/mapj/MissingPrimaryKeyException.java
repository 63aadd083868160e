package com.zalberio.mapj;

/**
 * Thrown when a feature that must carry a PrimaryKey has none.
 */
public class MissingPrimaryKeyException extends Exception {
    public MissingPrimaryKeyException(String message) {
        super(message);
    }
}
