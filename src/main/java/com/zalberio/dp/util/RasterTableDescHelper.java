/*
 * Holds the description of one raster table: its name, raster location, coordinate system,
 * rendition, registration points and hillshade flag. Both constructors hand every value to
 * initialize. The TableDescHelper column and rendition-column queries return null or
 * RenditionType.none because the table has no attribute columns. After construction, only the
 * raster rendition can be replaced.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.RasterRendition;

import java.io.Serializable;

/**
 * Table Description helper for raster table information
 *
 */
public class RasterTableDescHelper implements TableDescHelper, Serializable
{
  private String tableName;
  private String rasterUrl;
  private CoordSys coordSys;
  private RasterRendition rasterRendition;
  private double mapRegistrationPoints[];
  private double rasterRegistrationPoints[];
  /**
   * Kept as a separate count; nothing here checks it against the lengths of the two registration
   * arrays.
   */
  private int numberOfRegistrationPoints;
  private boolean hillshade;
  
  public RasterTableDescHelper(String tableName, String raster, CoordSys coordSys, RasterRendition rasterRendition)
  {
    // Without registration points, both arrays are null, the count is 0 and hillshade is false.
    initialize(tableName, raster, coordSys, rasterRendition, null, null, 0, false);
  }

  public RasterTableDescHelper(String tableName, String raster, CoordSys coordSys, RasterRendition rasterRendition, 
                               double[] mapRegistrationPoints, double[] rasterRegistrationPoints, 
                               int numberOfRegistrationPoints, boolean hillshade)
  {
    initialize(tableName, raster, coordSys, rasterRendition, mapRegistrationPoints, rasterRegistrationPoints, 
               numberOfRegistrationPoints, hillshade);
  }
  
  /**
   * Both constructors call this method, so a subclass that overrides it changes what either
   * constructor stores.
   */
  protected void initialize(String tableName, String raster, CoordSys coordSys, RasterRendition rasterRendition, 
                            double[] mapRegistrationPoints, double[] rasterRegistrationPoints, 
                            int numberOfRegistrationPoints, boolean hillshade)
  {
    this.tableName = tableName;
    this.rasterUrl = raster;
    this.coordSys = coordSys;
    this.rasterRendition = rasterRendition;
    // The arrays are stored by reference, so later changes the caller makes to them show through
    // the getters.
    this.mapRegistrationPoints = mapRegistrationPoints;
    this.rasterRegistrationPoints = rasterRegistrationPoints;
    this.numberOfRegistrationPoints = numberOfRegistrationPoints;
    this.hillshade = hillshade;
  }
  
  public java.lang.String getTableName()
  {
    return tableName;
  }

  public com.zalberio.coordsys.CoordSys getCoordSys()
  {
    return coordSys;
  }

  /**
   * The column-name getters return null, and the two type getters return RenditionType.none.
   */
  public java.lang.String getLabelRenditionColumn()
  {
    return null;
  }

  public com.zalberio.dp.RenditionType getLabelRenditionColumnType()
  {
    return RenditionType.none;
  }

  public java.lang.String[] getPrimaryKeyColumns()
  {
    return null;
  }

  public java.lang.String getRenditionColumn()
  {
    return null;
  }

  public com.zalberio.dp.RenditionType getRenditionType()
  {
    return RenditionType.none;
  }

  public java.lang.String getSpatialColumn()
  {
    return null;
  }

  public RasterRendition getRasterRendition()
  {
    return this.rasterRendition;
  }

  public String getRasterUrl()
  {
    return this.rasterUrl;
  }

  public double[] getMapRegistrationPoints()
  {
    // Returns the stored array itself, so callers share it with this object.
    return this.mapRegistrationPoints;
  }

  public int getNumberOfRegistrationPoints()
  {
    return this.numberOfRegistrationPoints;
  }

  public double[] getRasterRegistrationPoints()
  {
    return this.rasterRegistrationPoints;
  }
  
  public boolean getHillshade()
  {
    return hillshade;
  }
  
  /**
   * The only setter; the other fields stay as initialize set them.
   */
  public void setRasterRendition(RasterRendition rasterRendition)
  {
    this.rasterRendition = rasterRendition;
  }
  
}
