package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.sql.SQLException;

/**
 * A FeatureSet that has a limiting clip region.
 *
 */

public class ClippedFeatureSet implements FeatureSet
{
	/**
	 * This object both reads and disposes source; dispose() closes it.
	 */
	private FeatureSet source;
	private QueryParams queryParams;
	private DoubleRect clipRect = null;
	private VectorGeometry clipGeometry = null;
	private int clippedCount = 0;

	/**
	 * Constructor
	 * @param source - feature set that contains the records
	 * @param queryParams - filter used to perform filtering. Cannot be null
	 * @param clipArea - DoubleRect or VectorGeometry of clipping area; if null no clipping will be done
	 */
	public ClippedFeatureSet(final FeatureSet source, final QueryParams queryParams,
			final Object clipArea) throws SQLException, Exception {
		this.source = source;
		this.queryParams = queryParams;
		// With a clip area, queryParams must be non-null because its search type decides the
		// in-area test.
		if (clipArea != null) {
			if (LogProvider.getLog().isDebugEnabled()) {
				LogProvider.getLog().debug("ClippedFeatureSet clipping enabled");
			}
			// Any other clip area type is rejected here rather than on the first read.
			if (clipArea instanceof DoubleRect) {
				clipRect = new DoubleRect((DoubleRect) clipArea);
			}
			else if (clipArea instanceof VectorGeometry) {
				clipGeometry = new VectorGeometryImpl((VectorGeometry) clipArea);
			}
			else {
				throw new Exception("Unknown clip area object: " + clipArea.getClass().getName());
			}
		}
	}

	/** 
	 * Gets the next feature from the feature set.
	 * @return A feature contain a working (non-null) geometry.
	 */   
	public Feature getNextFeature() throws SQLException, Exception {
		// Features are skipped until one passes isInClipArea; a null geometry never passes.
		Feature f = source.getNextFeature();
		
		while (f != null) {
			if (this.isInClipArea(f.getGeometry())) {
				return f;
			}
			else {
				// clipped
				f = source.getNextFeature();
				// Counts skipped features for the whole life of this object; rewind() does not
				// reset it.
				clippedCount += 1;
			}
		}
		
		if (LogProvider.getLog().isDebugEnabled()) {
			LogProvider.getLog().debug("Total features clipped: " + clippedCount);
		}

		// Running out disposes a non-rewindable source, so a later dispose() from the caller reaches
		// source.dispose() again.
		if (!isRewindable()) {
			dispose();
		}
		
		return null;
	}
	
	/**
	 *  Returns reference to the FeatureSet's TableInfo
	 */
	public TableInfo getTableInfo() throws Exception {
		return source.getTableInfo();
	}

	/**
	 * Closes the Feature set and physical resources implied.
	 */	
	public void dispose() throws Exception {
		source.dispose();
	}
	
	/**
	 * Gets rendition for geometries.
	 * Returns null if defaults are used.
	 * @return Object implementing Rendition interface
	 */
	public Rendition getRendition() throws Exception {
		return source.getRendition();
	}

	/**
	 * Gets whether this feature set is rewindable.
	 * @return flag indicating whether this feature set is rewindable.
	 */
	public boolean isRewindable() {
		return source.isRewindable();
	}

	/**
	 * Rewinds this rewindable feature set.
	 * Throws a Java Exception if the feature set is not rewindable.
	 */
	public void rewind() throws Exception {
		source.rewind();	
	}

	/**
	 * Test if a geometry is in the clip area
	 * @param geom
	 * @return true if in the clip area
	 * @throws Exception
	 */
	protected boolean isInClipArea(final Geometry geom) throws Exception {
		boolean inClipArea = clipRect == null && clipGeometry == null;
		
		if (geom == null) {
			inClipArea = false;
		}
		else if (clipRect != null) {
			// The rectangle is tested before the geometry; the constructor sets at most one of
			// them.
			inClipArea = GeoUtilities.isGeometryInRect(geom, clipRect, queryParams.getSearchType().getValue());
		}
		else if (clipGeometry != null) {
			inClipArea = 
				GeoUtilities.isGeometryInFeature(geom, clipGeometry, queryParams.getSearchType().getValue());
		}
		
		return inClipArea;
	}
	
	
	/**
	 * @returns the QueryParams associated with the search
	 */
	public QueryParams getQueryParams() {
		return queryParams;
	}
	
	

}
