package com.zalberio.graphics.analysis;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.mapj.AnalysisLayerProperties;
import com.zalberio.util.DoublePoint;

/**
 * Vector data used during thematic analysis.
 * Holds the values of a feature and is used to determine how to draw that feature.
 */
public class AnalysisInfo {

	/** sum of the positive values in the feature data used for the analysis */
	double sum = 0;

	/** list of values from the feature data used for the analysis */
	double[] values;

	/** centroid of the feature this object represents */
	DoublePoint featureCentroid;

	/** coordinate system of the feature's geometry */
	CoordSys coordSys;

	/** where the thematic graph should be drawn */
	DoublePoint anchorPoint;

	/** size of the thematic graph */
	float size;

	/** constructor */
	public AnalysisInfo(Feature feature, AnalysisLayerProperties alp) throws Exception {
		// get the list of column indices from the layer properties
		int[] indices = alp.getColumnIndexes();
		// Values keep the order of the layer's column indices. An empty index list gives an empty
		// array and a sum of 0.
		int len = indices.length;
		values = new double[len];
		for (int i = 0; i < len; i++) {
			values[i] = feature.getAttribute(indices[i]).getDouble();
			// Only positive values count toward sum, so sum is never negative. Zero and negative
			// values stay in values but add nothing.
			if (values[i] > 0) {
				sum += values[i];
			}
		}
		// Without geometry the coordinate system stays null, and isDrawable() then reports false.
		if (feature.getGeometry() != null) {
			coordSys = feature.getGeometry().getCoordSys();
		}
		anchorPoint = new DoublePoint();
	}

	/** get the sum of all positive values */
	public double getSum() {
		return sum;
	}

	/** get an array of values */
	public double[] getValues() {
		// Returns the internal array, so changes made by the caller alter this object's data.
		return values;
	}

	/** set the feature centroid */
	public void setFeatureCentroid(DoublePoint point) {
		featureCentroid = point;
	}

	/** get the coordinate system */
	public CoordSys getCoordSys() {
		return coordSys;
	}

	/** return true if the feature can be drawn */
	public boolean isDrawable() {
		return coordSys != null;
	}

	/** gets the point this data is anchored to (where the thematic graph should be drawn) */
	public DoublePoint getAnchorPoint() {
		return anchorPoint;
	}

	/**
	 * compute the anchor point based on the feature's centroid, a coord sys transform, and an offset point.
	 * @param ct coord transform
	 * @param offset graph offset
	 */
	public DoublePoint computeAnchorPoint(CoordTransform ct, DoublePoint offset) {
		// Set the centroid first. The same anchorPoint instance is filled and returned on every
		// call. The offset is added after the transform, so it is in destination units.
		ct.forward(featureCentroid, anchorPoint);
		if (offset != null) {
			anchorPoint.offset(offset.x, offset.y);
		}
		return anchorPoint;
	}

	/** get the computed size of the graph */
	public float getSize() {
		return size;
	}

	/** set the computed size of the graph */
	public void setSize(float size) {
		this.size = size;
	}

	/** returns a string representation suitable for logging */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("sum=");
		buf.append(sum);
		buf.append(", ");
		buf.append(values.length);
		buf.append(" values=[");
		for (int i = 0; i < values.length; i++) {
			buf.append(values[i]);
			if (i < values.length - 1) {
				buf.append(',');
			}
		}
		buf.append("], feat centroid=");
		buf.append(featureCentroid);
		buf.append(", anchor pt=");
		buf.append(anchorPoint);
		buf.append(", size=");
		buf.append(size);
		return buf.toString();
	}
}
