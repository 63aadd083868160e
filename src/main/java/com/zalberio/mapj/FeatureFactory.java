package com.zalberio.mapj;

import java.io.Serializable;

/**
 * The factory of features for one MapJ, held by it and serialized with it. Nothing asks it for
 * features yet, so it keeps no state.
 */
public class FeatureFactory implements Serializable {

    FeatureFactory(MapJ mapJ) {
    }
}
