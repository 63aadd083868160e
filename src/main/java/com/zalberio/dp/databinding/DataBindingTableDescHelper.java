package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.LogProvider;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class encapsulates all the information needed to construct and perform a spatial join between TAB data and a
 * non-spatial data set that has matching join columns.  <p> The data set that is to be joined to the TAB data is defined
 * by a TableDescHelper.  This can be either a Query or a Table.
 */
public class DataBindingTableDescHelper
    implements TableDescHelper, Serializable
{
    private TABTableDescHelper m_tabTDH = null;
    private JDBCTableDescHelper m_bindTDH = null;
    private String[] m_tabJoinCols = null;
    private String[] m_bindJoinCols = null;
    /**
     * Defaults to true, which means a TAB record with no matching bind record is still returned.
     */
    private boolean m_bReturnNonBoundTAB = true;
    /** a hashtable of aggregation methods, in the form: <columnName, agg> */
    private Hashtable m_aggregations = new Hashtable();
    // some constants to use
    private static final String AGG_ERROR_MSG = "Aggregation methods are not supported when the JDBC bind data is defined by a query.\nThe aggregation must be built into the query string.";
    private static final String ORDERBY_WARN_MSG = "The SQL query that defines the JDBC bind data does not contain an 'order by' clause.\nThis will probably cause incorrect results.\n";
    /**
     * Matches "order", whitespace, "by" and one whitespace character. The query is lowercased
     * first, so case does not matter. The phrase counts wherever it appears in the query text.
     */
    private static final String ORDER_BY = "order[\\s]+by[\\s]";

    /**
     * Construct a DataBindingTableDescHelper from a TABTableDescHelper, a JDBCTableDescHelper and join columns.
     * The TABTableDescHelper contains information about the spatial data and the JDBCTableDescHelper defines the
     * non-spatial data set to be joined with the TAB data.  The join columns are the sets of attributes in the respective
     * tables that have matching values and are used as the link between the two tables.
     *
     * @param tabTDH a TABTableDescHelper
     * @param jdbcTDH a JDBCTableDescHelper
     * @param tabJoinCols the join columns in the TAB table
     * @param bindJoinCols the join columns in the JDBC table
     * @throws IllegalArgumentException when the number of join columns does not match
     */
    public DataBindingTableDescHelper( TABTableDescHelper tabTDH,
                                       JDBCTableDescHelper jdbcTDH,
                                       String[] tabJoinCols,
                                       String[] bindJoinCols)
        throws Exception
    {
        // there must be some join cols
        if ( tabJoinCols.length == 0 || bindJoinCols.length == 0 )
        {
            throw new IllegalArgumentException( "Join columns must be specified for each table." );
        }
        // check there are the same number of join cols
        if ( tabJoinCols.length != bindJoinCols.length )
        {
            throw new IllegalArgumentException( "The number of join columns for the two tables must be the same." );
        }

        m_tabTDH = tabTDH;
        m_bindTDH = jdbcTDH;
        m_tabJoinCols = tabJoinCols;
        m_bindJoinCols = bindJoinCols;

        // if the binding data is defined by a query, check for order by
        // clause and warn if none
        if ( m_bindTDH.isQuery() && LogProvider.getLog().isWarnEnabled())
        {
            checkOrderBy( m_bindTDH.getQuery() );
        }
    }

    private void checkOrderBy(String query)
        throws Exception
    {
        String[] pieces = query.toLowerCase().split( ORDER_BY );
        // A single piece means the pattern never matched. A query that ends right after "order by
        // " also splits into one piece, because split drops trailing empty strings.
        if ( pieces.length == 1 )
        {
            StringBuffer bf = new StringBuffer( ORDERBY_WARN_MSG );
            bf.append(query);
            LogProvider.getLog().warn(bf.toString());
        }
    }

    /** @return the coordsys of the TAB table */
    public CoordSys getCoordSys()
    {
        return m_tabTDH.getCoordSys();
    }

    /** @return the spatial column in the TAB table */
    public String getSpatialColumn()
    {
        return m_tabTDH.getSpatialColumn();
    }

    /**
     * @return the rendition column in either the TAB or JDBC table.  The JDBC rendition column has precedence.
     */
    public String getRenditionColumn()
    {
        // The bind table's rendition column overrides the TAB one only when it is non-null.
        if ( m_bindTDH.getRenditionColumn() != null )
        {
            return m_bindTDH.getRenditionColumn();
        }
        return m_tabTDH.getRenditionColumn();
    }

    /**
     * @return the rendition column type in either the TAB or JDBC table.  The JDBC rendition column type has precedence.
     */
    public RenditionType getRenditionType()
    {
        if ( m_bindTDH.getRenditionType() != null )
        {
            return m_bindTDH.getRenditionType();
        }
        return m_tabTDH.getRenditionType();
    }

	public String getLabelRenditionColumn() {
		if ( m_bindTDH.getLabelRenditionColumn() != null){
			return m_bindTDH.getLabelRenditionColumn();
		}
		return m_tabTDH.getLabelRenditionColumn();
	}
	
	public RenditionType getLabelRenditionColumnType() {
		if (m_bindTDH.getLabelRenditionColumnType() != null){
			return m_bindTDH.getLabelRenditionColumnType();
		}
		return m_tabTDH.getLabelRenditionColumnType();
	}

	/** @return the join columns in the TAB data */
    public String[] getTABJoinColumns()
    {
        return m_tabJoinCols;
    }

    /** @return the join columns in the JDBC data */
    public String[] getBindJoinColumns()
    {
        return m_bindJoinCols;
    }

    /** @return the TABTableDescHelper for the spatial table */
    public TABTableDescHelper getTABTableDescHelper()
    {
        return m_tabTDH;
    }

    /** @return the JDBCTableDescHelper for the non-spatial table */
    public JDBCTableDescHelper getBindTableDescHelper()
    {
        return m_bindTDH;
    }

    /** @return the primary key column/s of the TAB table */
    public String[] getPrimaryKeyColumns()
    {
        return m_tabTDH.getPrimaryKeyColumns();
    }

    /**
     * Return null, as a databinding tabledeschelper does not refer
     * to a table, it only combines a tab and a bind tabledeschelper.
     */
    public String getTableName() {
        // Always null, because this helper names no single table.
        return null;
    }

    public void setReturnNonBoundTABRecord(boolean returnAnyway) {
        m_bReturnNonBoundTAB = returnAnyway;
    }

    public boolean getReturnNonBoundTABRecord() {
        return m_bReturnNonBoundTAB;
    }

    ////////////////////////////////////////////////////////////////////
    //////////////////  JDBC Aggregation support /////////////////////
    /** Add an aggregation method to the given column.  Aggregation methods allow the user to aggregate the
     * data with which the TAB file is bound (JDBC tables only!) before joining with the TAB table.  Multiple
     * records from the bind table can be combined with the method indicated by the <code>Aggregation</code>
     * type into a single value which can then be bound to the spatial table and displayed.
     *
     * @param colName the name of the JDBC column to aggregate
     * @param agg the aggregation type for this column
     * @return true if the addition of this aggregation method was successful
     * @throws UnsupportedOperationException if TAB data is bound by a JDBC query
     */
    public boolean addAggregation( String colName, Aggregation agg )
    {
        // Every aggregation accessor throws when the bind data comes from a query. There,
        // aggregation has to be written into the query string itself.
        if ( m_bindTDH.isQuery() )
        {
            throw new UnsupportedOperationException( AGG_ERROR_MSG );
        }
        // Names that differ only in case share one entry, so a later add replaces an earlier one.
        // Hashtable rejects a null agg with NullPointerException.
        m_aggregations.put( colName.toUpperCase(), agg );
        return m_aggregations.containsKey( colName.toUpperCase() );
    }

    /** Remove an aggregation method from the named column.
     *
     * @param colName the name of the aggregated column
     * @return true if the aggregation method has been successfully removed
     */
    public boolean removeAggregation( String colName )
    {
        if ( m_bindTDH.isQuery() )
        {
            throw new UnsupportedOperationException( AGG_ERROR_MSG );
        }
        m_aggregations.remove( colName.toUpperCase() );
        // Removing a column that had no aggregation still returns true.
        return !m_aggregations.containsKey( colName.toUpperCase() );
    }

    /** Returns true if the named column has an aggregation method defined, false otherwise.
     *
     * @param colName the name of the aggregated column.
     * @return true if an aggregation is defined for the given column
     */
    public boolean isColumnAggregated( String colName )
    {
        if ( m_bindTDH.isQuery() )
        {
            throw new UnsupportedOperationException( AGG_ERROR_MSG );
        }
        return m_aggregations.containsKey( colName.toUpperCase() );
    }

    /** Returns the aggregation method defined on the column.  Returns null if the column is not
     * aggregated.  To check if a column is aggregated, use the method <code>isColumnAggregated()</code>.
     *
     * @param colName the name of the aggregated column
     * @return the aggregation for the column or null if not aggregated
     */
    public Aggregation getAggregation( String colName )
    {
        if ( m_bindTDH.isQuery() )
        {
            throw new UnsupportedOperationException( AGG_ERROR_MSG );
        }
        return (Aggregation)m_aggregations.get( colName.toUpperCase() );
    }

    /** Returns an enumeration of the aggregated columns.  These are the names of the columns as they
     * appear in the original bind table.
     *
     * @return an enumeration of the aggregated columns
     */
    public Enumeration getAggregationColumns()
    {
        if ( m_bindTDH.isQuery() )
        {
            throw new UnsupportedOperationException( AGG_ERROR_MSG );
        }
        // The keys come back uppercased, not in the case they were added with.
        return m_aggregations.keys();
    }
}
