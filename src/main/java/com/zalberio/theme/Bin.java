package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * One range of a RangedTheme: its upper bound and its style. The lower end of the range is the
 * upper bound of the bin before it.
 */
public class Bin implements Serializable {

    private Attribute upperBound;
    private Rendition rendition;

    public Bin(Attribute upperBound, Rendition rendition) {
        this.upperBound = upperBound;
        this.rendition = rendition;
    }

    public Attribute getUpperBound() {
        return upperBound;
    }

    public Rendition getRendition() {
        return rendition;
    }

    void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }
}
