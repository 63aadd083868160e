package com.zalberio.xmlprot.maplayers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.mapj.AnalysisLayerProperties;
import com.zalberio.mapj.BaseLabelProperties;

import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Encapsulates a MapImageRequestLayer element in a query.
 */
public class MapLayer
{
  /** keeps the base element. */
  private Element element;

  /** indicates whether the MapImageRequestLayer has an AnnLayer element. */
  private boolean hasAnnLayer = false;

  /** indicates whether the layer contains AnalysisLayerProperties. */
  private boolean hasAnalysisProperties = false;

  /** creates a new MapLayer object.
   * @param mapImageRequestLayer the MapImageRequestLayer Element.
   */
  public MapLayer(Element mapImageRequestLayer)
  {
    this.element = mapImageRequestLayer;
    // Both flags are fixed at construction, so later changes to the element are not seen by
    // getTableDescHelper or getAnalysisProperties.
    hasAnnLayer = mapImageRequestLayer.getChild("AnnLayer") != null;
    hasAnalysisProperties = mapImageRequestLayer.getChild("AnalysisLayerProperties") != null;
  }

  /** Gets a LabelThemeList with information on how to create LabelProperties.
   * This represents the MapImageRequestLayer/TextLabels/LabelThemeList element.
   * @return a LabelThemeList representing the label themes/styles of labels
   * in this MapLayer
   */
  public LabelThemeList getLabelThemeList(TableInfo tableInfo)
  {
    // TextLabels is passed even when absent; hasLabels tells whether there is one.
    return LabelPropertiesXml.createLabelThemeList(element.getChild("TextLabels"), tableInfo, true);
  }

  /**
   * does this MapLayer have labels defined (A TextLabels element is
   * present).  Check this to see whether getLabels will return labels.
   */
  public boolean hasLabels()
  {
    return element.getChild("TextLabels") != null;
  }

  /** if this MapLayer contains label styles, retrieve the BaseLabelProperties.
   * This carries default information for style objects that may be negotiated
   * if there are fields in the table or query providing specific information
   * for the different elements of the label.  To determine whether labels
   * requested actually exist in the MapLayer, call hasLabels() before calling
   * getBaseLabelProperties().
   * @return the BaseLabelProperties for the label element of the MapLayer.
   */
  public BaseLabelProperties getBaseLabelProperties()
  {
    // Null when TextLabels or its BaseLabelProperties child is missing.
    BaseLabelProperties baseLabels = null;
    Element text = element.getChild("TextLabels");
    if (text != null)
    {
      Element baseKids = text.getChild("BaseLabelProperties");
      if (baseKids != null)
      {
        baseLabels = LabelPropertiesXml.createBaseLabelProperties(baseKids);
      }
    }
    return baseLabels;
  }

  /**
   * Does the fetch for this MapLayer initiate a primary key fetch?
   * Present implementation checks whether a selection theme is present.
   */
  public boolean isPrimaryKeyRequired()
  {
    // A primary key is needed only when TextLabels, LabelThemeList and SelectionLabelTheme are all
    // present.
    boolean pkRequired = false;
    Element text = element.getChild("TextLabels");
    if (text != null)
    {
      Element labelThemes = text.getChild("LabelThemeList");
      if (labelThemes != null)
      {
        Element selectionTheme = labelThemes.getChild("SelectionLabelTheme");
        if (selectionTheme != null)
        {
          pkRequired = true;
        }
      }
    }
    return pkRequired;
  }

  /** derive the list of columns in the text element.  In MapJ, this
   * will represent the set of columns we need to pass to the provider
   * to fulfill the demands of the query.
   * @return the set of columns needed to execute the query for the labels on this
   * MapLayer.
   */
  public Set getRequiredLabelColumns()
  {
    Set columns = null;
    Element text = element.getChild("TextLabels");
    if (text != null)
    {
      // The per-feature label column joins the columns from getRequiredColumns. Without TextLabels
      // an empty TreeSet is returned, never null.
      columns = LayerXmlUtils.getRequiredColumns(text);
      String ptColumn = LabelPropertiesXml.getPerFeatureLabelColumn( text );
      if (ptColumn != null)
       columns.add(ptColumn);
    }
    else
      columns = new TreeSet();
    return columns;
  }

  /** gets a data provider for rendering the data in this MapLayer.
   * @return a DataProvider for accessing feature data.
   */
  public DataProvider getDataProvider(String encoding) throws Exception
  {
    // The element and encoding are passed through; the factory picks the provider.
    return DataProviderFactory.create(element, encoding);
  }

  /**
   * Creates a TableDescHelper object. This object
   * encapsulates the logic required to interpret the aspects of a MapImageRequestLayer
   * the correspond to the metadata of the provider.
   * @return a TableDescHelper for this MapLayer.
   */
  public TableDescHelper getTableDescHelper() throws Exception
  {
    TableDescHelper helper = null;
    // Annotation layers build their helper from the Name child text. All other layers dispatch on
    // the Connection element.
    if (hasAnnLayer)
    {
      String name = getName(); // the writers put Name in an attribute
      helper = new AnnotationTableDescHelper(name);
    }
    else
    {
      Element connectionElement = element.getChild("Connection");
      helper = DataProviderFactory.getHandler( connectionElement ).createTableDescHelper( element );
    }
    return helper;
  }

  /** retrieves the AnalysisLayerProperties.
   *
   */
  public AnalysisLayerProperties getAnalysisProperties()
  {
    AnalysisLayerProperties analysisProperties = null;
    if (hasAnalysisProperties)
    {
      analysisProperties = AnalysisLayerPropertiesParser.parseAnalysisLayerProperties(element.getChild("AnalysisLayerProperties"));
      // Uses the Name attribute, whereas the annotation helper above reads the Name child element.
      analysisProperties.setName(getName());
    }
    return analysisProperties;
  }

  public String getName()
  {
    return element.getAttributeValue("Name");
  }
}
