package com.zalberio.mapxtreme.client;

/*
 * STAND-IN for the remote data server client. The remote data server cannot be had here, so
 * this provider does not send requests to remoteUrl: it serves the layer through the local
 * provider for the same layer XML, with the "?remote=" locator stripped from its connection,
 * as DataProviderFactory does when it resolves a remote locator to local data access.
 */

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.maplayers.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.util.List;

import org.jdom.Element;

/**
 * The data provider of a layer whose connection names a remote data server (stand-in: see the
 * note at the top of this file).
 */
public class MapXtremeDataProvider implements DataProvider
{
  private final String remoteUrl;
  private DataProvider local;

  /**
   * @param layerElement the layer element holding the Connection with the remote locator
   * @param handler the layer XML handler of the connection's scheme (the local provider uses it
   *   through DataProviderFactory)
   */
  public MapXtremeDataProvider(Element layerElement, String remoteUrl, LayerXMLHandler handler) throws Exception
  {
    this.remoteUrl = remoteUrl;
    Element layer = (Element) layerElement.clone();
    LayerXMLHandlerImpl.stripOffRemoteUrl(layer.getChild("Connection"));
    local = DataProviderFactory.create(layer, null);
  }

  private DataProvider local()
  {
    if (local == null)
      throw new IllegalStateException("Data provider for " + remoteUrl + " was disposed.");
    return local;
  }

  public void dispose() throws Exception
  {
    if (local != null)
      local.dispose();
    local = null;
  }

  public TableInfo getTableInfo(TableDescHelper th) throws Exception
  {
    return local().getTableInfo(th);
  }

  public FeatureSet queryAll(TableDescHelper th, String[] cols, CoordSys cs, QueryParams qp) throws Exception
  {
    return local().queryAll(th, cols, cs, qp);
  }

  public FeatureSet queryAtPoint(TableDescHelper th, String[] cols, CoordSys cs, DoublePoint p, CoordSys pcs, QueryParams qp) throws Exception
  {
    return local().queryAtPoint(th, cols, cs, p, pcs, qp);
  }

  public FeatureSet queryByAttribute(TableDescHelper th, String[] cols, CoordSys cs, Attribute a, String col, QueryParams qp) throws Exception
  {
    return local().queryByAttribute(th, cols, cs, a, col, qp);
  }

  public FeatureSet queryByAttributes(TableDescHelper th, CoordSys cs, List cols, List testCols, List ops, List tuples, QueryParams qp) throws Exception
  {
    return local().queryByAttributes(th, cs, cols, testCols, ops, tuples, qp);
  }

  public FeatureSet queryByPrimaryKey(TableDescHelper th, String[] cols, CoordSys cs, PrimaryKey[] keys, QueryParams qp) throws Exception
  {
    return local().queryByPrimaryKey(th, cols, cs, keys, qp);
  }

  public ColumnStatistics queryForColumnStatistics(TableDescHelper th, String col, QueryParams qp) throws Exception
  {
    return local().queryForColumnStatistics(th, col, qp);
  }

  public FeatureSet queryInRadius(TableDescHelper th, String[] cols, CoordSys cs, DoublePoint c, double r, Unit u, QueryParams qp) throws Exception
  {
    return local().queryInRadius(th, cols, cs, c, r, u, qp);
  }

  public FeatureSet queryInRect(TableDescHelper th, String[] cols, CoordSys cs, DoubleRect rect, QueryParams qp) throws Exception
  {
    return local().queryInRect(th, cols, cs, rect, qp);
  }

  public FeatureSet queryInRegion(TableDescHelper th, String[] cols, CoordSys cs, Geometry region, QueryParams qp) throws Exception
  {
    return local().queryInRegion(th, cols, cs, region, qp);
  }
}
