package com.zalberio.util;

/**
 * An object whose visibility is governed by VisibilityConstraints.
 */
public interface VisibilityConstrained {

    VisibilityConstraints getVisibilityConstraints();
}
