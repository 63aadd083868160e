package com.zalberio.mapj;

import java.io.Serializable;

/**
 * The factory of features for one MapJ, held by it and serialized with it.
 */
public class FeatureFactory implements Serializable {

    private final MapJ m_mapJ;

    FeatureFactory(MapJ mapJ) {
        m_mapJ = mapJ;
    }
}
