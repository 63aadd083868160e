package com.zalberio.beans.util;

/**
 * Marks a component that counts as one control: ComponentUtils does not walk into its children.
 */
public interface CompositeControl {
}
