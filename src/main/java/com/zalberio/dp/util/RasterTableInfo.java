/*
 * Describes a raster table for TableInfo and gives it a local coordinate system built from its
 * registration points. The constructor fits an affine transform from the paired map and raster
 * points and combines it with the given coordinate system. It stores the result of
 * RasterUtil.toggleCoordSys and converts the given bounds into that local system. The column
 * methods report no columns, and the other getters return the constructor arguments unchanged.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.RasterUtil;

import java.awt.Dimension;
import java.io.Serializable;

public class RasterTableInfo implements TableInfo, Serializable
{
  private String name = null;
  private DoubleRect bounds = null;
  private CoordSys coordSys = null;
  /**
   * The constructor overwrites this default with its argument.
   */
  private boolean raster = true;
  private Dimension rasterDimension;
  private RasterRendition rasterRendition;
  private double mapRegPoints[];
  private double rasterRegPoints[];
  private int numberOfRegPoints;
  private String tabFilename;
  private String rasterUrl;

  public RasterTableInfo(String name, DoubleRect bounds, CoordSys coordSys, boolean raster, Dimension rasterDimension,
                         RasterRendition rasterRendition, double mapRegPoints[], double rasterRegPoints[],
                         int numberOfRegPoints, String tabFilename, String rasterUrl) throws Exception
  {
    this.name = name;
    // Create local coordSys based on AffineTransform
    AffineTransform at = new AffineTransform(mapRegPoints, rasterRegPoints, numberOfRegPoints);
    // The given coordSys is not kept; getCoordSys returns this derived system, and any exception
    // from building it propagates out of the constructor.
    this.coordSys = RasterUtil.toggleCoordSys(new CoordSys(coordSys, at));
    this.raster = raster;
    this.rasterDimension = rasterDimension;
    this.rasterRendition = rasterRendition;
    this.mapRegPoints = mapRegPoints;
    this.rasterRegPoints = rasterRegPoints;
    this.numberOfRegPoints = numberOfRegPoints;
    this.tabFilename = tabFilename;
    this.rasterUrl = rasterUrl;
    // transform the bounds from the given coordSys to the local coordSys
    this.bounds = new DoubleRect(bounds);
    // Maps from the caller's coordSys argument to the local field set above, so it must come after
    // the assignment of this.coordSys.
    CoordTransform ct = new CoordTransform(coordSys, this.coordSys);
    ct.forward(this.bounds);
  }

  public DoubleRect getBounds() throws Exception
  {
    return bounds;
  }
  /**
   * There are no attribute columns, so the column methods return 0, -1 or null.
   */
  public int getColumnCount() throws Exception
  {
    // With no columns, the count is 0, name lookup gives -1, and name, type and key queries give
    // null or 0.
    return 0;
  }
  public int getColumnIndex(String columnName) throws Exception
  {
    return -1;
  }
  public String getColumnName(int column) throws Exception
  {
    return null;
  }
  public int getColumnType(int column) throws Exception
  {
    return 0;
  }
  public CoordSys getCoordSys() throws Exception
  {
    return coordSys;
  }
  public String getName() throws Exception
  {
    return name;
  }
  public int[] getPrimaryKeyInfo() throws Exception
  {
    return null;
  }
  public boolean hasRaster() throws Exception
  {
    return raster;
  }

  public double[] getMapRegPoints()
  {
    return this.mapRegPoints;
  }

  public int getNumberOfRegPoints()
  {
    return this.numberOfRegPoints;
  }

  public Dimension getRasterDimension()
  {
    return this.rasterDimension;
  }

  public double[] getRasterRegPoints()
  {
    return this.rasterRegPoints;
  }

  public RasterRendition getRasterRendition()
  {
    return this.rasterRendition;
  }

  public String getRasterUrl()
  {
    return this.rasterUrl;
  }

  public String getTabFilename()
  {
    return this.tabFilename;
  }
}
