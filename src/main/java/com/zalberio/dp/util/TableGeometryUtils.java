package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.TableInfo;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

/**
 * Geometry and column helper functions for table queries.
 */
public class TableGeometryUtils {
	
	/**
	 * Creates a circular geometry with coordsys, centered at basePoint with a radius of
	 * radius in units.
	 */
	static public GeometryImpl CreateCircularRegion(
		CoordSys cs, DoublePoint basePoint, double radius, Unit units)
	throws Exception
	{
		// Checked before anything is built: the radius is only taken as a distance in a
		// LinearUnit.
		if (!(units instanceof LinearUnit))
			throw new Exception("Only linear units supported for search in radius");
		
		int nPolylines = 1;
		PointListImpl[] polylines = new PointListImpl[nPolylines];
		for (int i = 0; i < nPolylines; i++)
			polylines[i] = new PointListImpl();
		
		// The whole circle is a single ring in cs, centred on basePoint.
		polylines[0].m_pts = GeoUtilities.createCircularPolygon(basePoint, cs, radius, (LinearUnit)units, 24);
		
		// geometry type of a region
		return new VectorGeometryImpl(3, cs, polylines);
	}
	
	/** 
	 * Create a box of size (size x size in toCS) around a point (basePoint is specified in fromCs).
	 */
	static public DoubleRect CreateBoxForPoint(DoublePoint basePoint, CoordSys fromCS, CoordSys toCS, int size) { 
		// The point is moved into toCS so the box is sized in toCS units; ct.inverse then turns
		// the box back into fromCS, which is what the caller gets.
		CoordTransform ct = new CoordTransform(fromCS, toCS);
		DoublePoint	   cp = new DoublePoint();
		ct.forward(basePoint, cp);
		
		DoubleRect box = new DoubleRect(cp, size, size);

		ct.inverse(box);
		return box;
	}
	public static final boolean isColumnNumeric(final TableInfo table, final int columnIndex)
	throws Exception {

		// Types 2, 3, 4, 5, 6 and 9 count as numeric; 1, 7 and 8 do not. columnIndex goes straight
		// to the table.
		int type = table.getColumnType(columnIndex);
		return		
			type == 2
			|| type == 9
			|| type == 6
			|| type == 5
			|| type == 4
			|| type == 3;
	}

}
