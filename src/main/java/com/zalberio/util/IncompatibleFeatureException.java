package com.zalberio.util;

/**
 * Thrown when a feature does not fit the table it is added to.
 */
public class IncompatibleFeatureException extends Exception {

    public IncompatibleFeatureException() {
    }

    public IncompatibleFeatureException(String msg) {
        super(msg);
    }
}
