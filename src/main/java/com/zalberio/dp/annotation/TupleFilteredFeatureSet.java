/*
 * Yields, one per call, copies of features from a SourceTable's feature table that match any of a
 * list of attribute tuples. The constructor resolves each filter column name to an index and then
 * rewinds, so iteration starts at the table's first feature. matchesTuples treats each tuple as an
 * AND of tests over the filter columns and the whole list as an OR. convertFeature copies the
 * geometry with coordSys and builds new attributes for the requested columns. Only the eq operator
 * is handled; any other throws UnsupportedOperationException when a feature is tested.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TextGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class TupleFilteredFeatureSet implements FeatureSet
{
    private SourceTable source;
    /**
     * Parallel to columnNames and operators: position j of every tuple is compared with the
     * feature attribute at columnIndexes[j] using operators.get(j).
     */
    private int columnIndexes[];
    private int columns[];
    private List columnNames, operators, filterTuples;
    private CoordSys coordSys;
    private TableInfo tableInfo;
    private QueryParams queryParams;

    TupleFilteredFeatureSet(SourceTable source,
                            TableInfo tableInfo,
                            CoordSys coordSys,
                            int columns[],
                            List columnNames,
                            List operators,
                            List filterTuples,
                            QueryParams queryParams)
        throws Exception
    {
        this.source = source;
        this.tableInfo = tableInfo;
        this.coordSys = coordSys;
        this.columns = columns;
        this.columnNames = columnNames;
        this.operators = operators;
        this.filterTuples = filterTuples;
        this.queryParams = queryParams;

        this.columnIndexes = new int[this.columnNames.size()];
        for ( int i=0; i<this.columnIndexes.length; i++ ) 
        {
            String columnName = (String) this.columnNames.get( i );
            this.columnIndexes[ i ] = source.getColumnIndex( columnName );
        }

        // The iterator field is null until rewind runs, so this call must come before any
        // getNextFeature.
        rewind();
    }

    public Rendition getRendition()
    {
        // Renditions come straight from the source table, not from this set.
        return source.rendition;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    public boolean isRewindable() {
        return true;
    }

    private Iterator iterator;

    public void rewind()
        throws Exception
    {
        // A null feature table gives an empty iterator, so getNextFeature returns null instead of
        // failing.
        iterator = ( source.features == null )
            ? Collections.EMPTY_LIST.iterator()
            : source.features.values().iterator();
    }

    public void dispose()
    {
    }

    public Feature getNextFeature()
        throws Exception
    {
        Feature feature = null;
        boolean matched = false;

        while ( iterator.hasNext() )
        {
            feature = (Feature) iterator.next();

            matched = matchesTuples(feature);

            if ( matched )
            {
                break;
            }
        }

        // The decision rests on matched, not on feature, because feature still holds the last one
        // examined when nothing matched.
        if ( matched )
        {
            return convertFeature(feature);
        }

        return null;
    }

    private boolean matchesTuples(Feature feature)
        throws Exception
    {
        // Starts true, so an empty tuple list lets every feature through; an empty tuple likewise
        // matches.
        boolean matched = true;

        for ( int i=0; i<filterTuples.size(); i++ )
        {
            AttTuple t = (AttTuple) filterTuples.get( i );
            matched = true;

            // Example with two eq tuples (A, 1) and (B, 2): a feature holding B and 2 fails the
            // first tuple at j = 0, where the loop stops, then passes every position of the
            // second, and the outer loop breaks with a match.
            for ( int j=0; j<t.size() && matched; j++ )
            {
                Attribute a0 = (Attribute) t.get( j );
                Attribute a1 = feature.getAttribute(columnIndexes[j]);
                AttOperator op = (AttOperator) operators.get( j );

                if ( op == AttOperator.eq )
                {
                    // Equality means compareTo returning zero, with the feature's attribute
                    // compared against the tuple value.
                    matched = ( (0 == a1.compareTo(a0)) ? true : false );
                }
                else
                {
                    throw new UnsupportedOperationException( "Unrecognized operator: " + op.getAbbreviation() + ", " + op.getOperator() );
                }
            }

            // an OR of the AttTuples
            // stop as soon as we find a match
            if ( matched )
            {
                break;
            }
        }

        return matched;
    }

    private FeatureImpl convertFeature(Feature feature)
        throws Exception
    {
        FeatureImpl f = new FeatureImpl();

        f.setPrimaryKey(feature.getPrimaryKey());
        f.setLabelRendition(feature.getLabelRendition());
        f.setRendition(feature.getRendition());

        // A feature without geometry is kept and copied with a null geometry instead of being
        // dropped.
        if(feature.getGeometry() == null)
        {
            f.setGeometry(null);
        }
        else if(feature.getGeometry().getType() == 1)
        {
            f.setGeometry(new PointGeometryImpl((PointGeometry)feature.getGeometry(), coordSys));
        }
        else if(feature.getGeometry().getType() == 4)
        {
            f.setGeometry(new TextGeometryImpl((TextGeometryImpl)feature.getGeometry(), coordSys));
        }
        else
        {
            f.setGeometry(new VectorGeometryImpl((VectorGeometry)feature.getGeometry(), coordSys));
        }

        // The attributes follow the order of columns, and each one is a new Attribute built from
        // the feature's value at that column.
        Attribute attributes[] = new Attribute[columns.length];

        for ( int i=0; i<columns.length; i++ )
        {
            Attribute a = feature.getAttribute(columns[i]);
            attributes[i] = new Attribute(a);
        }

        f.setAttributes(attributes);

        return f;
    }

}
