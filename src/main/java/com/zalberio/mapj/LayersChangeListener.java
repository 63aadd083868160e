package com.zalberio.mapj;

import java.util.EventListener;

/**
 * Notified when the layers of a MapJ change; see the LayersChangeEvent constants.
 */
public interface LayersChangeListener extends EventListener {
    void layersChange(LayersChangeEvent e);
}
