/*
 * A feature record that can be built empty and filled through setters, built from its parts, or
 * copied from any Feature. The copy constructors give the new record its own key, attribute
 * objects and point or vector geometry, optionally moved into another coordinate system, while the
 * renditions and raster stay shared with the source. copyGeometry picks how to copy the geometry
 * from its type code.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * A mutable record: key, geometry, attributes, renditions and raster.
 */
public class FeatureImpl implements Feature, Serializable
{
    protected PrimaryKey m_key;
    protected Geometry m_geometry;
    protected Attribute[] m_attributes;
    protected Rendition m_rendition;
    protected Rendition m_labelRendition;
    protected MIRaster m_raster;

    public FeatureImpl()
    {
    }

    public FeatureImpl(PrimaryKey key, Geometry geometry, Attribute[] attributes, Rendition rendition,
                       Rendition labelRendition, MIRaster raster)
    {
        m_key = key;
        m_geometry = geometry;
        m_attributes = attributes;
        m_rendition = rendition;
        m_labelRendition = labelRendition;
        m_raster = raster;
    }

    /** A copy with its own key, attributes and geometry. */
    public FeatureImpl(Feature f) throws Exception
    {
        // Delegates with a fresh PrimaryKey, or null when the source has none, and a null system,
        // so the geometry keeps its coordinates and system.
        this(f.getPrimaryKey() == null ? null : new PrimaryKey(f.getPrimaryKey()), f, (CoordSys) null);
    }

    /** A copy with the given key and the geometry in cs (null keeps the feature's system). */
    public FeatureImpl(PrimaryKey key, Feature f, CoordSys cs) throws Exception
    {
        m_key = key;
        m_geometry = copyGeometry(f.getGeometry(), cs);
        m_attributes = new Attribute[f.getAttributeCount()];
        // Each attribute gets a new object, so changing one feature's attributes does not touch
        // the other's; null slots stay null.
        for (int i = 0; i < m_attributes.length; i++)
            m_attributes[i] = f.getAttribute(i) == null ? null : new Attribute(f.getAttribute(i));
        // Renditions and raster are shared by reference, not copied.
        m_rendition = f.getRendition();
        m_labelRendition = f.getLabelRendition();
        m_raster = f.getRaster();
    }

    private static Geometry copyGeometry(Geometry g, CoordSys cs)
    {
        if (g == null)
            return null;
        // Type 1 is copied as a point and types 2 and 3 as a vector; any other type, such as a
        // type 4 text geometry, is returned as the same object, so it is shared and not moved into
        // cs.
        if (g.getType() == 1)
            return new PointGeometryImpl((PointGeometry) g, cs);
        if (g.getType() == 2 || g.getType() == 3)
            return new VectorGeometryImpl((VectorGeometry) g, cs);
        return g;
    }

    public PrimaryKey getPrimaryKey()
    {
        return m_key;
    }

    public void setPrimaryKey(PrimaryKey key)
    {
        m_key = key;
    }

    public Geometry getGeometry()
    {
        return m_geometry;
    }

    public void setGeometry(Geometry geometry)
    {
        m_geometry = geometry;
    }

    public Attribute getAttribute(int index)
    {
        // No bounds check: an index outside the array, or any index when the attributes are null,
        // throws.
        return m_attributes[index];
    }

    public int getAttributeCount()
    {
        return m_attributes == null ? 0 : m_attributes.length;
    }

    public Attribute[] getAttributes()
    {
        return m_attributes;
    }

    public void setAttributes(Attribute[] attributes)
    {
        m_attributes = attributes;
    }

    public Rendition getRendition()
    {
        return m_rendition;
    }

    public void setRendition(Rendition rendition)
    {
        m_rendition = rendition;
    }

    public Rendition getLabelRendition()
    {
        return m_labelRendition;
    }

    public void setLabelRendition(Rendition labelRendition)
    {
        m_labelRendition = labelRendition;
    }

    public MIRaster getRaster()
    {
        return m_raster;
    }
}
