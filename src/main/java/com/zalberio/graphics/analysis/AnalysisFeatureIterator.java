package com.zalberio.graphics.analysis;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.AnalysisLayerProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that returns each drawable AnalysisInfo whose anchor point lies within the given bounds.
 */
public class AnalysisFeatureIterator implements Iterator {

	Iterator iterator;
	AnalysisLayerProperties properties;
	CoordSys coordSys;
	CoordTransform coordTransform;
	DoubleRect bounds;

	AnalysisInfo nextInfo;

	/** constructor */
	public AnalysisFeatureIterator(Iterator i,
			AnalysisLayerProperties props,
			CoordSys cs,
			DoubleRect bounds) {
		iterator = i;
		properties = props;
		coordSys = cs;
		this.bounds = bounds;
	}

	/** returns true if there is at least one more drawable feature available */
	public boolean hasNext() {

		// Advances the source until a drawable info anchors inside bounds, computing anchor points
		// as a side effect. Once an info is held, repeated calls return true without advancing.
		while (nextInfo == null && iterator.hasNext()) {
			AnalysisInfo info = (AnalysisInfo) iterator.next();
			if (info.isDrawable()) {
				if (coordTransform == null) {
					// Built once from the first drawable info's coordinate system and reused for
					// all later ones. Every info is therefore taken to share that system.
					coordTransform = new CoordTransform(info.getCoordSys(), coordSys);
				}
				DoublePoint anchor = info.computeAnchorPoint(coordTransform,
				properties.getOffset());
				// now we know the point where this graph should go so check if
				// that's within the visible extents so we know whether to try
				// and draw it.
				if (bounds.contains(anchor)) {
					nextInfo = info;
					break;
				}
			}
		}
		return nextInfo != null;
	}

	public Object next() {
		if (hasNext()) {
			AnalysisInfo info = nextInfo;
			// Cleared so that the following hasNext() advances to a new info.
			nextInfo = null;
			return info;
		}
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
