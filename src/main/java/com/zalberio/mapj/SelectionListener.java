package com.zalberio.mapj;

import java.util.EventListener;

/**
 * Notified when features are added to or removed from a Selection.
 */
public interface SelectionListener extends EventListener {
    void selectionChanged(SelectionEvent e);
}
