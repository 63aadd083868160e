package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.operation.buffer.BufferOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
*	A class that contains a collection of static methods
*	for analyzing and manipulating Geometries.
*/
public class GeometryUtils {

	/**
	 * Earth radius in meters; its square turns unit-sphere areas (steradians) into square meters
	 * in the area methods.
	 */
	private static final double earthRadius = 6.370997E06;

	private GeometryUtils() {
	}

	/**
	*	Returns the perimeter of a polygon geometry in the specified LinearUnit.
	*	The method returns 0.0 if the geometry passed is not of type REGION.
	*	If the geometry has a non earth projection, the perimeter will be computed
	*	as the flat perimeter, otherwise a spherical (great-circle) calculation
	*	will be performed.
	*	@param geom 	the geometry to be measured
	*	@param unit 	the LinearUnit used to return the result
	*	@return 		the perimeter of the geometry in specified LinearUnit
	*/
	public static double perimeter(Geometry geom, LinearUnit unit) throws Exception {
		// type 3: region
		if(geom.getType() == 3) {
			if(geom.getCoordSys().isNonEarth()) {
				return flatLength((VectorGeometry)geom, unit);
			}
			else {
				return sphericalLength((VectorGeometry)geom, unit);
			}
		}
		return 0.0;
	}

	/**
	*	Returns the length of a polyline geometry in the specified LinearUnit.
	*	The method returns 0.0 if the geometry passed is not a MULTIPOLYLINE or POLYLINE.
	*	If the geometry has a non earth projection (flat), the perimeter will be computed
	*	as the flat length, otherwise a spherical (great-circle) calculation
	*	will be performed.
	*	@param geom		the geometry to be measured
	*	@param unit 	the LinearUnit used to return the result
	*	@return 		the length of the geometry in specified LinearUnit
	*/
	public static double length(Geometry geom, LinearUnit unit) throws Exception {
		// type 2: polyline
		if(geom.getType() == 2) {
			if(geom.getCoordSys().isNonEarth()) {
				return flatLength((VectorGeometry)geom, unit);
			}
			else {
				return sphericalLength((VectorGeometry)geom, unit);
			}
		}
		return 0.0;
	}

	/**
	*	Returns a circular (N-side polygon) region geometry with the specified arguments.
	* 	@param center 		the center of the circle
	*	@param cs			the CoordSys of the geometry being created
	*   @param radius		the radius of the circle
	*   @param radiusUnit	the LinearUnit of radius
	*   @param resolution	the number of sides to use for the polygon
	*   @return 			a VectorGeometry of type REGION
	*/
	public static VectorGeometry createCircularRegion(DoublePoint center, CoordSys cs, double radius, LinearUnit radiusUnit, int resolution) throws Exception {
		// Zero selects the default of 24 sides; other values below 3 are rejected.
		if(resolution == 0) {
			resolution = 24;
		} else if( resolution < 3 ){
			throw new IllegalArgumentException("Invalid polygon resolution: "+ resolution +
											   "  Number of sides in the polygon must be >= 3");
		}

		// The circle is one region with a single point list.
		PointListImpl[] ptListArray = new PointListImpl[1];
		ptListArray[0] = new PointListImpl();
		ptListArray[0].m_pts = GeoUtilities.createCircularPolygon(center, cs, radius, radiusUnit, resolution);

		return new VectorGeometryImpl(3, cs, ptListArray);
	}

	/**
	 * Sums great-circle distances within each point list; lists are never joined to each other.
	 * For a region, each ring also gets its closing segment from last point back to first, which
	 * adds zero when the ring already repeats its first point.
	 */
	private static double sphericalLength(VectorGeometry g, LinearUnit unit ) throws Exception {
		// Rewind so getNextPointList starts from the first list.
		g.rewind();
		CoordSys cs = g.getCoordSys();
		PointList pointList = null;
		double result = 0.0;
		double pts[] = null;
		for (int i = 0; i < g.getPointListCount(); ++i){
			pointList = g.getNextPointList();
			pts = new double[pointList.getPointCount()*2];
			pointList.getNextPoints(pts, 0, pointList.getPointCount());

			for (int p = 2; p < pts.length; p+=2 ){
				result += cs.sphericalDistance(pts[p-2], pts[p-1], pts[p], pts[p+1], unit);
			}
			if (g.getType() == 3 ){
				result += cs.sphericalDistance(pts[pts.length-2], pts[pts.length-1], pts[0], pts[1], unit);
			}
		}
		g.rewind();
		return result;
	}

	/**
	 * Same walk as sphericalLength but with planar distances in coordinate units, converted to the
	 * requested unit only at the end.
	 */
	private static double flatLength(VectorGeometry g, LinearUnit unit ) throws Exception{
		g.rewind();
		PointList pointList = null;
		DoublePoint startPt = new DoublePoint();
		DoublePoint endPt = new DoublePoint();

		double length = 0.0; //in linear or angular units

		double pts[] = null;
		for (int i = 0; i < g.getPointListCount(); ++i){
			pointList = g.getNextPointList();
			pts = new double[pointList.getPointCount()*2];
			pointList.getNextPoints(pts, 0, pointList.getPointCount());

			for (int p = 2; p < pts.length; p+=2 ){
				startPt.set(pts[p-2], pts[p-1]);
				endPt.set(pts[p], pts[p+1]);
				length += distance(endPt, startPt);
			}
			if (g.getType() == 3 ){
				startPt.set(pts[pts.length-2], pts[pts.length-1]);
				endPt.set(pts[0], pts[1]);
				length += distance(startPt, endPt);
			}
		}
		g.rewind();
		CoordSys cs = g.getCoordSys();
		if( cs.isLongLat() ) {

			return UnitUtil.convert(length, cs.getAngularUnit(), unit);
		} else {
			return unit.convert(length, cs.getLinearUnit());
		}
	}

	/**
	 * Iteration starts at the geometry's current point-list position; the finally rewind leaves
	 * the cursor at the start for the next reader, even if reading throws.
	 */
	public static DoubleRect bruteForceCalculateBounds(VectorGeometry g) throws Exception {
	    DoubleRect tempRect = new DoubleRect();
	    tempRect.initBounds();
		try{
		    int pll = g.getPointListCount();
		    for (int i = 0; i < pll; ++i){
		    	PointList pl = g.getNextPointList();
				int n = pl.getPointCount();
			    double[] points = new double[2*n];
			    pl.getNextPoints(points, 0, n);
				int j = 0;
				while (j < n){
					tempRect.merge(points[2*j], points[2*j+1]);
					j++;
				}
		    }

			return tempRect;

		} finally {
			g.rewind();
		}
	}


	/**
	*	Returns the area of a region geometry in the specified LinearUnit.
	*	The method returns 0.0 if the geometry passed is not a REGION.
	*	If the geometry has a non earth projection, the area will be computed
	*	as the flat area, otherwise a spherical calculation
	*	will be performed.
	*	@param geom 	the geometry to be measured
	*	@param unit 	the LinearUnit used to return the result
	*	@return 		the area of the geometry in specified LinearUnit
	*/
	public static double area(Geometry geom, LinearUnit unit) throws Exception {
		try {
			// Only regions have an area; every other type yields 0.0.
			if (geom.getType() != 3) {
				return 0.0;
			}

			if (geom.getCoordSys().isNonEarth()) {
				// Only the first point list contributes to the flat area.
				PointList ptList = ((VectorGeometry)geom).getNextPointList();
				//every region has at least one pointList
				double pts[] = new double[ptList.getPointCount()*2];
				ptList.getNextPoints(pts, 0, ptList.getPointCount() );
				double result = GeoUtilities.getFlatPolyArea(pts);

				CoordSys cs = geom.getCoordSys();
				if( cs.isLongLat() ) {
					return UnitUtil.convert(result, cs.getAngularUnit(), unit);
				} else {
					return unit.convert(unit.convert(result, cs.getLinearUnit()), cs.getLinearUnit()); // square units
				}
			} else {
				// Earth geometries go through JTS so that nested rings become holes before the
				// spherical area is taken.
				return computeArea(geom, unit);
			}
		} finally {
			// Rewind on every path, including the early return and exceptions, since the flat
			// branch advances the point-list cursor.
			geom.rewind();
		}
	}

	private static double computeArea( Geometry geom, LinearUnit unit) throws Exception {
		double result = 0.0;
		com.vividsolutions.jts.geom.Geometry polygon = toJtsGeometry(geom);
		String type = polygon.getGeometryType();
		if ( type.equals("Polygon") ){
			result = area( (Polygon)polygon, geom.getCoordSys(), unit );
		} else
			if ( type.equals("MultiPolygon") ){
				result = area( (MultiPolygon)polygon, geom.getCoordSys(), unit );
			} else {
				throw new RuntimeException("Unexpected geometry type of " + type);
			}
		return result;
	}

	public static VectorGeometry buffer(Geometry geom, Distance distance, int resolution)
									   throws Exception {

			/* check parameters */
			Verify.notNull(geom, "geom");
			Verify.notNull(distance, "distance");
			// Only regions may take a zero or negative distance; points and lines need a positive
			// one.
			if ( geom.getType() != 3 && distance.getScalarValue() <= 0.0 ) {
				throw new IllegalArgumentException(
						  "The buffer distance must be a positive value for points and lines" );
			}
			Verify.greaterThan(resolution, 3, "resolution");

		    try {
				double []deltas = bufferDeltas(distance, geom);
				// JTS buffers by one distance: scale y so the y delta equals the x delta, buffer, scale back.
				AffineTransformation squash = AffineTransformation.scaleInstance(1, deltas[1] == 0 ? 1 : deltas[0] / deltas[1]);
				com.vividsolutions.jts.geom.Geometry jtsBuffer
											  = squash.getInverse().transform(BufferOp.bufferOp(squash.transform(toJtsGeometry(geom)),
												   deltas[0], resolution)) ;
				return toVectorGeometry(jtsBuffer, geom.getCoordSys());
			} finally {
				geom.rewind();
            }
	}

/**
 *  Computes the deltaX and delta Y in CoordSys units for
 *  a Distance, centered at the center the geometry.
 */
 private static double []bufferDeltas(Distance distance, Geometry g) throws Exception {
		double []result = new double[2];
		CoordSys cs = g.getCoordSys();
		DoublePoint gCenter = g.getBounds().center();
		DoublePoint dxPt = new DoublePoint(gCenter);
		DoublePoint dyPt = new DoublePoint(gCenter);

		double value = distance.getScalarValue();
		// Math.abs below drops the sign of the offsets, so mult restores it. With value -100 and a
		// coordinate offset of 0.0009, result[0] is -0.0009.
		int mult = value > 0.0 ? 1 : -1;

		// The two calls differ only in the last flag, giving the offset along x first and then
		// along y, both measured from the bounds center.
		cs.adjustPointsUsingDistance(gCenter, dxPt, value, distance.getLinearUnit(), false, true);
		result[0] = mult * Math.abs(gCenter.x - dxPt.x);
		cs.adjustPointsUsingDistance(gCenter, dyPt, value, distance.getLinearUnit(), false, false);
		result[1] = mult * Math.abs(gCenter.y - dyPt.y);
		return result;
 }

	private static com.vividsolutions.jts.geom.Geometry toJtsGeometry(Geometry geom)
													throws Exception {
		com.vividsolutions.jts.geom.Geometry result = null;
		int type = geom.getType();
		try{
			// types: 1 point, 2 polyline, 3 region
			if (type == 1)
			{
				PointGeometry point = (PointGeometry)geom;
				DoublePoint coordinates = point.getPoint(null);
				Coordinate coord = new Coordinate(coordinates.x, coordinates.y);

				GeometryFactory gf = new GeometryFactory();
				result =  gf.createPoint(coord);
			}
			else
				if (type == 2)
				{
					result = toJtsLineGeometry((VectorGeometry)geom);
				}
				else if (type == 3)
				{
					result = toJtsPolygonGeometry((VectorGeometry)geom);
				}
		} finally {
			geom.rewind();
		}
		return result;
	}

	private static com.vividsolutions.jts.geom.Geometry toJtsLineGeometry(VectorGeometry geom)
														throws Exception {
		com.vividsolutions.jts.geom.Geometry result = null;
		PointList ptList = null;
		ArrayList lineSegments = new ArrayList(10);
		GeometryFactory gf = new GeometryFactory();
		int plCount = geom.getPointListCount();

		for(int i = 0; i < plCount; ++i) {
			//every geometry has at least one pointList
			//but can have more than one pts
			ptList = geom.getNextPointList();
			int ptCount = ptList.getPointCount();

			double pts[] = new double[ptCount*2];
			ptList.getNextPoints(pts, 0, ptCount);

			Coordinate coords[] = new Coordinate[ptCount];
			for(int g = 0; g < pts.length; g+=2) {
				coords[g/2] = new Coordinate(pts[g], pts[g+1]);
			}
			LineString lineStr = gf.createLineString(coords);
			lineSegments.add(lineStr);

		}
		// One list gives a plain LineString; any other count, including zero, gives a
		// MultiLineString.
		if( lineSegments.size() == 1 ) {
			result = (LineString) lineSegments.get(0);
		} else {
			result = gf.createMultiLineString(
						   (LineString[])lineSegments.toArray(new LineString[0]) ) ;
	    }
		return result;
	}

	private static com.vividsolutions.jts.geom.Geometry toJtsPolygonGeometry(VectorGeometry geom)
									   throws Exception {

		com.vividsolutions.jts.geom.Geometry result = null;
		PointList ptList = null;
		ArrayList shells = new ArrayList(10);
		// Keyed by spherical area in square meters, so values come out in ascending area. Rings
		// of equal area share one key and are kept together in a list.
		TreeMap shellsTM = new TreeMap();
		GeometryFactory gf = new GeometryFactory();
		int plCount = geom.getPointListCount();
		for(int i = 0; i < plCount; ++i) {
			//every geometry has at least one pointList
			//but can have more than one pts
			ptList = geom.getNextPointList();
			int ptCount = ptList.getPointCount();

			double pts[] = new double[2*ptCount];
			ptList.getNextPoints(pts, 0, ptCount);
			boolean closed = isClosed(pts);
			Coordinate coords[] = null;
			if(closed) {
				coords = new Coordinate[pts.length/2];
			} else {
				// An unclosed ring gets one extra slot, filled below with a copy of its first
				// coordinate, because a JTS LinearRing must end where it starts.
				coords = new Coordinate[pts.length/2+1];
			}
			for(int g = 0; g < pts.length; g+=2) {
				coords[g/2] = new Coordinate(pts[g], pts[g+1]);
			}

			if(!closed) {
				coords[coords.length-1] = new Coordinate(coords[0]);
			}
			LinearRing shell = gf.createLinearRing(coords);
			result = gf.createPolygon(shell, null) ;
			Double area = new Double(area((Polygon)result, geom.getCoordSys(), LinearUnit.meter));

			List sameArea = (List) shellsTM.get(area);
			if (sameArea == null) {
				sameArea = new ArrayList();
				shellsTM.put(area, sameArea);
			}
			sameArea.add(shell);
		}
		if ( plCount != 1 ) {
			// largest rings first; rings inside a larger ring become its holes
			Collection s = shellsTM.values();
			List shellsList = new ArrayList();
			for (Iterator it = s.iterator(); it.hasNext(); ) {
				shellsList.addAll((List) it.next());
			}
			// Descending area, so each ring taken from the front is tested only against rings no
			// larger than itself.
			Collections.reverse(shellsList);
			ArrayList holes = new ArrayList(10);
			while( !shellsList.isEmpty() ) {
				LinearRing shell = (LinearRing) shellsList.get(0);
				Polygon  p = gf.createPolygon(shell, null);
				for(int j = 1; j < shellsList.size(); j++) {
					LinearRing nextShell = (LinearRing) shellsList.get(j);
					Polygon nextPoly = gf.createPolygon(nextShell, null);
					// A ring inside a ring already taken as a hole is not made a hole again; it
					// stays in the list and later becomes a shell of its own.
					if( p.contains( nextPoly ) && notWithinAny(holes, nextPoly) ) {
						holes.add(nextShell);
					}
				}
				if( holes.isEmpty() ) {
					shells.add(p);
				} else {
					shells.add( gf.createPolygon( shell,
							(LinearRing[]) holes.toArray( new LinearRing[0] ) ) );
				}
				// The shell and its holes leave the list together, so each ring ends up in exactly
				// one polygon.
				shellsList.remove(0);
				shellsList.removeAll(holes);
				holes.clear();
			}
			if ( shells.size() == 1 ) {
				return (Polygon) shells.get(0);
			}
			result = gf.createMultiPolygon( (Polygon[])shells.toArray( new Polygon[0]) );
		} else
		    result = gf.createPolygon( (LinearRing) ((List) shellsTM.get( shellsTM.firstKey() )).get(0), null );
		return result;
	}


	public static double area(MultiPolygon p, CoordSys cs, LinearUnit unit) throws Exception {
		double result = 0.0;

		int shells = p.getNumGeometries();
		for(int i = 0; i < shells; i++) {
			result += ringsArea((Polygon)p.getGeometryN(i), cs);
		}

		double AU = earthRadius * earthRadius;
		// Unit-sphere area times R squared gives square meters; dividing by metersPerUnit squared
		// converts it. For kilometers (1000 m per unit) the square-meter figure is divided by
		// 1,000,000. The sign depends on ring orientation, so only the magnitude is returned.
		return Math.abs(result) * AU * ( 1.0 / (unit.getMetersPerUnit() * unit.getMetersPerUnit()) );

	}


	public static double area(Polygon p, CoordSys cs, LinearUnit unit) throws Exception {
		double result = ringsArea(p, cs);
		double AU = earthRadius * earthRadius;
		return Math.abs(result) * AU * ( 1.0 / (unit.getMetersPerUnit() * unit.getMetersPerUnit()) );
	}

	/**
	 * The exterior ring's area less its holes' areas, whatever the orientation of each ring.
	 */
	private static double ringsArea( Polygon p, CoordSys cs) throws Exception {
		double result = 0.0;
		LineString outerRing = p.getExteriorRing();
		double[] outerPoints = coordinatesToFlatArray( outerRing.getCoordinates() );
		result += Math.abs( area( outerPoints, cs) );
		int holes = p.getNumInteriorRing();
		for(int i = 0; i < holes; i++) {
			LineString inRing = p.getInteriorRingN(i);
			double[] inRingPoints =coordinatesToFlatArray( inRing.getCoordinates() );
			result -= Math.abs( area( inRingPoints, cs) );
		}
		return result;
	}

	private static double[] coordinatesToFlatArray( Coordinate[] coords ) {
		double[] result = new double[coords.length * 2];
		for(int i = 0; i < coords.length; i++) {
			result[2*i] = coords[i].x;
			result[2*i+1] = coords[i].y;
		}
		return result;
	}

	private static boolean notWithinAny(ArrayList l, Polygon p) {
		boolean result = true;
		GeometryFactory gf = new GeometryFactory();
		for(int i = 0; i < l.size(); i++) {
			Polygon poly = gf.createPolygon((LinearRing)l.get(i), null);
			if( p.within(poly) ) {
				result = false;
				break;
			}
		}
		return result;
	}


	static void collectPointLists(com.vividsolutions.jts.geom.Geometry g, ArrayList ptLists )
								  throws Exception {
		String geomType = g.getGeometryType();
		// The exterior ring is written first and its holes follow; only Polygon and MultiPolygon
		// are accepted, so point or line buffers must come back from JTS as polygons.
		if( geomType.equalsIgnoreCase("Polygon") ) {
			Polygon p = (Polygon) g;
			LineString outer = p.getExteriorRing();
			double[] outerPoints = lineStringToFlatArray(outer);
			ptLists.add( new PointListImpl(outerPoints) );
			int holes = p.getNumInteriorRing();
			for(int i = 0; i < holes; i++) {
				LineString inRing = p.getInteriorRingN(i);
				double[] inRingPoints = lineStringToFlatArray(inRing);
				ptLists.add( new PointListImpl(inRingPoints) );

			}
		} else
			if( geomType.equalsIgnoreCase("MultiPolygon") ) {
				MultiPolygon mp = (MultiPolygon) g;
				int nGeoms = mp.getNumGeometries();
				for(int j = 0; j < nGeoms; j++) {
					com.vividsolutions.jts.geom.Geometry g2 = mp.getGeometryN(j);
					collectPointLists(g2, ptLists);
				}
			} else {
				throw new RuntimeException("Unexpected geometry type of " + geomType);
			}
	}

	/**
	 * JTS rings repeat their first coordinate at the end, so the resulting lists are closed.
	 */
	private static double[] lineStringToFlatArray( LineString ls ) {
		int np = ls.getNumPoints();
		Coordinate coords[] = ls.getCoordinates();
		double pts[] = new double[np*2];
		for(int j = 0; j < np; j++) {
			pts[2*j] = coords[j].x;
			pts[2*j+1] = coords[j].y;
		}
		return pts;
	}

	private static VectorGeometry toVectorGeometry(com.vividsolutions.jts.geom.Geometry jtsGeom,
												   CoordSys cs) throws Exception {
		ArrayList ptListsArgs = new ArrayList(10);
		// An empty JTS result, for example after a negative buffer removes a whole region, yields
		// a region with no point lists.
		if(! jtsGeom.isEmpty() ) {
			collectPointLists(jtsGeom, ptListsArgs);
		}
		PointListImpl[] args =  (PointListImpl[])ptListsArgs.toArray(new PointListImpl[0]);
		// The result is always built as a region (type 3).
		return new VectorGeometryImpl( 3, cs, args);
	}

	/**
	* 		Computes the signed spherical area of a ring on the unit sphere,
	*		by summing spherical triangles formed with the ring's center.
	*		The points are transformed in place to datumless long/lat.
	*/
	public static double area(double pts[], CoordSys cs) throws Exception{
		double si, sij = 0.0, sijk = 0.0, prevSi = 0.0;
		double dx = 0.0, dy = 0.0, px = 0.0, py = 0.0, ppy = 0.0, ppx = 0.0;
		double area = 0.0;

		CoordTransform ct = null;
		if( CoordSys.longLatDatumless.equals(cs) ){
			ct = null;
		} else {
			ct = new CoordTransform(cs, CoordSys.longLatDatumless);
		}
		PointListImpl plist = new PointListImpl(pts);
		Geometry g = new VectorGeometryImpl(3, cs, new PointListImpl[]{plist});

		DoublePoint cntrPt = new DoublePoint();
		// The center comes from the bounds in the source coordsys and is then projected along with
		// the points.
		cntrPt.set( g.getBounds().center() );
		//project
		if(ct != null) {
			// Overwrites the caller's array with long/lat values.
			ct.forward(pts, pts.length/2);
			ct.forward(cntrPt);
		}
		//convert degrees to radians
		cntrPt.set( Math.toRadians(cntrPt.x), Math.toRadians(cntrPt.y) );
		for(int i = 0; i < pts.length; i+= 2) {
			DoublePoint p = new DoublePoint(pts[i], pts[i+1]);
			p.set(Math.toRadians(p.x), Math.toRadians(p.y));
			dx = p.x - cntrPt.x;
			dy = p.y - cntrPt.y;
			si = centralAngle(p, cntrPt);
			// The first point only seeds the previous values; each later point forms a triangle
			// with the previous point and the center.
			if(i > 0) {
				sij = centralAngle(p, px, py);
				sijk = prevSi;
				double sem = (si + sij + sijk)/2.0;
				// spherical excess of the triangle (L'Huilier's formula)
				double temp = Math.abs( 4.0 * Math.atan(
									Math.sqrt(
										Math.abs( Math.tan(sem/2.0) * Math.tan( (sem - si)/2.0 ) *
												  Math.tan( (sem - sij)/2.0 ) *
												  Math.tan( (sem - sijk)/2.0 ) )
									)
							   )
				);

				// The sign of the cross product of consecutive center offsets gives each
				// triangle's orientation, so the running sum is signed.
				if( ( dx*ppy - dy*ppx ) > 0 ){
					area += temp;
				} else {
					area -= temp;
				}
			}
			prevSi = si;
			ppx = dx;
			ppy = dy;
			px = p.x;
			py = p.y;
		}

		return area;
	}

	private static double distance(DoublePoint p1, DoublePoint p2 ){
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * Haversine central angle in radians. Two equator points 90 degrees apart give lonDelta
	 * 0.7071, h 0.5 and an angle of pi/2.
	 */
	private static double centralAngle( double lon1, double lat1, double lon2, double lat2) {
        double latDelta = Math.sin( (lat2 - lat1 ) / 2 );
        double lonDelta = Math.sin( (lon2 - lon1) / 2 );
        double h = latDelta * latDelta +
                   Math.cos(lat1) * Math.cos(lat2) * lonDelta * lonDelta ;
		// Rounding can push h just outside 0..1; clamping keeps sqrt and asin from returning NaN.
		h = Math.max(h, 0);
        return 2.0 * Math.asin( Math.min(1, Math.sqrt(h) )  );
    }

    private static double centralAngle(DoublePoint p1, DoublePoint p2) {
		double lon1 =  p1.x,
			   lat1 =  p1.y,
			   lon2 =  p2.x,
			   lat2 =  p2.y;
		return centralAngle(lon1, lat1, lon2, lat2);
	}

	private static double centralAngle(DoublePoint p1, double px, double py) {
		DoublePoint pp = new  DoublePoint(px, py);
		return centralAngle(p1, pp);
	}

	/**
	 * Exact coordinate equality; the array must hold at least one point.
	 */
	private static boolean isClosed(double[] dArray ) {
		if( (dArray[0] == dArray[dArray.length-2]) &&
			(dArray[1] == dArray[dArray.length-1]) ) {
			return true;
		} else {
			return false;
		}
	}

	/** true when the two rectangles share some area (used by label placement) */
	public static boolean intersects(java.awt.geom.Rectangle2D r1, java.awt.geom.Rectangle2D r2) {
		return r1.intersects(r2);
	}

	/** true when the two polygons share some area (used by label placement) */
	public static boolean intersects(java.awt.Polygon p1, java.awt.Polygon p2) {
		java.awt.geom.Area a = new java.awt.geom.Area(p1);
		a.intersect(new java.awt.geom.Area(p2));
		return !a.isEmpty();
	}
}
