/*
 * Walks the in-memory feature table held by the superclass and yields, one per call, rebuilt
 * copies of the features picked either by a list of primary keys or by a column whose attribute
 * equals a target value. The constructor used decides the mode: one fills primaryKeys, the other
 * sets columnIndex, and getNextFeature tries key mode first. Each selected feature goes through
 * buildFeature. That method reads the shared current field, copies the geometry with coordSys and
 * fills the attributes for the requested columns. Key mode keeps its place in keyPosition and
 * column mode in the inherited iterator, and rewind puts keyPosition back before the superclass
 * rewind runs.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TextGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;

class KeyedFeatureSet extends AnnotationFeatureSet
{
    protected PrimaryKey primaryKeys[] = null;
    protected int columnIndex = -1;
    protected Attribute targetAttribute = null;
    /**
     * Index of the last key tried; it starts at -1 because nextByKey increments it before each
     * lookup.
     */
    private int keyPosition = -1;
    private int columns[] = null;

    KeyedFeatureSet(TableInfo tableInfo,
                    Rendition rendition,
                    Hashtable features,
                    QueryParams params,
                    CoordSys coordSys,
                    PrimaryKey keys[],
                    int columns[])
    {
        super(tableInfo,
              rendition,
              features,
              params,
              coordSys,
              columns);
        this.columns = columns;
        // A null keys array fails here with a NullPointerException; an empty one gives a set that
        // returns null on the first call.
        primaryKeys = new PrimaryKey[ keys.length ];
        for ( int i=0; i<keys.length; i++ ) {
            primaryKeys[ i ] = new PrimaryKey( keys[i] );
        }
    }


    KeyedFeatureSet(TableInfo tableInfo,
                    Rendition rendition,
                    Hashtable features,
                    QueryParams params,
                    CoordSys coordSys,
                    Attribute targetAttribute,
                    String columnName,
                    int columns[])
        throws Exception
    {
        super(tableInfo,
              rendition,
              features,
              params,
              coordSys,
              columns);
        this.targetAttribute = targetAttribute;
        // The index comes from the query's table info but is later used as a position in columns,
        // so both must list the columns in the same order.
        this.columnIndex = super.tableInfo.getColumnIndex(columnName);
        this.columns = columns;

        if(columnIndex == -1)
            throw new Exception(columnName + " is not a column in query");
    }


    public Feature getNextFeature()
        throws Exception
    {
        // Only one mode is ever set by these constructors, and the column constructor throws when
        // the index is -1, so the final null only marks the end of iteration.
        if(primaryKeys != null)
            return nextByKey();
        else if(columnIndex != -1)
            return nextMatching();

        return null;
    }

    private Feature nextByKey()
        throws Exception
    {
        FeatureImpl f = null;
        // Keys are looked up in the order given, and absent ones are skipped; with keys A, B and C
        // where B is missing, calls return A, then C, then null with keyPosition at 3, and later
        // calls stay past the end.
        while ( ++keyPosition < primaryKeys.length )
        {
            // buildFeature reads current, so it must be set before the call.
            current = (Feature) super.features.get( primaryKeys[ keyPosition ] );
            if ( current != null )
            {
                f = buildFeature();
                break;
            }
        }
        return f;
    }

    private Feature nextMatching()
        throws Exception
    {
        FeatureImpl f = null;
        if(super.features != null)
        {
            // The iterator is created on first use and kept, so each call resumes after the
            // previous match.
            if(iterator == null)
                iterator = super.features.values().iterator();

            while(iterator.hasNext())
            {
                current = (Feature)iterator.next();
                if(matchesAttribute(current))
                {
                    f = buildFeature();

                    break;
                }

                f = null;
            }
        }

        return f;
    }


    private FeatureImpl buildFeature()
        throws Exception
    {
        FeatureImpl f = new FeatureImpl();
        f.setPrimaryKey(current.getPrimaryKey());

        // The copy's class follows the source geometry's type code; every code other than 1 or 4
        // is treated as vector geometry.
        if(current.getGeometry().getType() == 1)
            f.setGeometry(new PointGeometryImpl((PointGeometry)current.getGeometry(), coordSys));
        else if(current.getGeometry().getType() == 4)
            f.setGeometry(new TextGeometryImpl((TextGeometryImpl)current.getGeometry(), coordSys));
        else
            f.setGeometry(new VectorGeometryImpl((VectorGeometry)current.getGeometry(), coordSys));

        fillAttributes(f, columns);

        f.setLabelRendition(current.getLabelRendition());

        f.setRendition(current.getRendition());

        return f;
    }

    private boolean containsKey(PrimaryKey key) {
        boolean found = false;
        // Linear scan using equals; an empty key list yields false.
        for ( int i=0; i<primaryKeys.length; i++ ) {
            if ( key.equals( primaryKeys[i] ) ) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean matchesAttribute(Feature feature)
        throws Exception
    {
        boolean matches = false;

        // The attribute is read at columns[columnIndex], and the match is decided by
        // targetAttribute.equals.
        Attribute a = feature.getAttribute(columns[columnIndex]);
        matches = targetAttribute.equals(a);

        return matches;
    }

    public void rewind()
        throws Exception
    {
        // Reset so the next key-mode call starts again from the first key.
        keyPosition = -1;
        super.rewind();
    }

}
