package com.zalberio.util;

/**
 * An object drawn only within the zoom range of its ZoomConstraints.
 */
public interface ZoomAware {

    ZoomConstraints getZoomConstraints();
}
