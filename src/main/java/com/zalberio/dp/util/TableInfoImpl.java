package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamArray;
import com.zalberio.util.ParamConverter;
import com.zalberio.util.ParamList;

import java.io.Serializable;

/**
 * This class is a utility implementation for TableInfo and might be used
 * to support building your own DataProvider implementation.
 *
 */
public class TableInfoImpl implements TableInfo, Serializable {
	
	/** Name of the table */
	protected String m_name;
	
	/** Description of the table */
	protected ParamList m_tableDesc;
	
	/** Coordinate system of the drawable objects in table */
	protected CoordSys m_cs;
	
	/** Column names */
	protected String[] m_columnNames;
	
	/** Column types */
	protected int[] m_columnTypes;
	
	/** Columns composing primary key */
	protected int[] m_primaryKeyColumns;
	
	/** Number of columns in table */
	protected int m_nColumns;
	
	/** Table has one or more rasters */
	protected boolean m_bHasRaster;
	
	/** Bounds of the table */
	protected DoubleRect m_bounds;
	
	
		
	/**
	 * Leaves every field null, zero or false; getParamList and the column getters need set() to
	 * fill them first.
	 */
	public TableInfoImpl() {}
	
	
	/**
	 * Creates implementation of table description.
	 * @param tableDesc Long description of table title, creation time, example of uses, etc.
	 * @param cs Coordinate system of objects
	 * @param columnTitles Titles of columns
	 * @param columnTypes Types of columns
	 * @param columnCount Number of columns
	 * @param primaryKey Columns that compose key in column set
	 * @param bHasRaster Table contains at least one raster
	 */
	public TableInfoImpl(
		ParamList tableDesc, CoordSys cs, 
		String[] columnTitles, int[] columnTypes, 
		int columnCount, 
		int[] primaryKey, 
		boolean bHasRaster
	) {
		// Passes null bounds, so getParamList leaves out the "bounds" entry.
		this(tableDesc, cs, columnTitles, columnTypes, columnCount, primaryKey, bHasRaster, null);
	}
	
	/**
	 * Creates implementation of table description.
	 * @param tableDesc Long description of table title, creation time, example of uses, etc.
	 * @param cs Coordinate system of objects
	 * @param columnTitles Titles of columns
	 * @param columnTypes Types of columns
	 * @param columnCount Number of columns
	 * @param primaryKey Columns that compose key in column set
	 * @param bHasRaster Table contains at least one raster
	 * @param bounds Bounds of the table
	 */
	public TableInfoImpl(
		ParamList tableDesc, CoordSys cs, 
		String[] columnTitles, int[] columnTypes, 
		int columnCount, 
		int[] primaryKey, 
		boolean bHasRaster,
		DoubleRect bounds
	) {
		set(tableDesc, cs, columnTitles, columnTypes, columnCount, primaryKey, bHasRaster, bounds);
	}
	
	/**
	 * Creates implementation of table description.
	 * @param tableName Name of table
	 * @param cs Coordinate system of objects
	 * @param columnTitles Titles of columns
	 * @param columnTypes Types of columns
	 * @param columnCount Number of columns
	 * @param primaryKey Columns that compose key in column set
	 * @param bHasRaster Table contains at least one raster
	 */
	public TableInfoImpl(
		String tableName, CoordSys cs, 
		String[] columnTitles, int[] columnTypes, 
		int columnCount, 
		int[] primaryKey, 
		boolean bHasRaster
	) {
		this(tableName, cs, columnTitles, columnTypes, columnCount, primaryKey, bHasRaster, null);
	}
	
	/**
	 * Creates implementation of table description.
	 * @param tableName Name of table
	 * @param cs Coordinate system of objects
	 * @param columnTitles Titles of columns
	 * @param columnTypes Types of columns
	 * @param columnCount Number of columns
	 * @param primaryKey Columns that compose key in column set
	 * @param bHasRaster Table contains at least one raster
	 * @param bounds Bounds of the table
	 */
	public TableInfoImpl(
		String tableName, CoordSys cs, 
		String[] columnTitles, int[] columnTypes, 
		int columnCount, 
		int[] primaryKey, 
		boolean bHasRaster,
		DoubleRect bounds
	) {
		// The description holds only the "tablename" entry, which set() reads back into m_name.
		ParamList tableDesc = new ParamList();
		tableDesc.put("tablename", tableName);
		set(tableDesc, cs, columnTitles, columnTypes, columnCount, primaryKey, bHasRaster, bounds);
	}
	
	/**
	 * Copy constructor for fast creation from an existing TableInfo. The
	 * TableInfoImpl created will be synthesized from the supplied TableInfo.
	 * @param info TableInfo to be copied.
	 * @throws Exception
	 */
	public TableInfoImpl(TableInfo info)
		throws Exception
	{
		// Names and types are read one by one into fresh arrays; the primary key array, coordinate
		// system and bounds are used as the source returns them.
		int cCount = info.getColumnCount();
		
		String[] colNames = new String[cCount];
		int[] colTypes = new int[cCount];
		
		for(int i = 0; i < cCount; i++) {
			colNames[i] = info.getColumnName(i);
			colTypes[i] = info.getColumnType(i);
		}
		
		// Only the name goes into the new description, so other entries of the source's
		// description are not carried over.
		ParamList td = new ParamList();
		td.put("tablename", info.getName());
		
		set(td, info.getCoordSys(), colNames, colTypes, 
			cCount, info.getPrimaryKeyInfo(), 
			info.hasRaster(), info.getBounds());
	}
	
	/**
	 * Initialization member fields (for inherited classes use)
	 * @param tableDesc Long description of table title, creation time, example of uses, etc.
	 * @param cs Coordinate system of objects
	 * @param columnNames Names of columns
	 * @param columnTypes Types of columns
	 * @param columnCount Number of columns
	 * @param primaryKey Columns that compose key in column set
	 * @param bHasRaster Table contains at least one raster
	 * @param bounds Bounds of the table
	 */
	protected void set(
		ParamList tableDesc, 
		CoordSys cs, 
		String[] columnNames, int[] columnTypes, 
		int columnCount, 
		int[] primaryKey, 
		boolean bHasRaster,
		DoubleRect bounds
	) {
		
		// Validation runs before any field is assigned, so an unsupported type leaves this object
		// unchanged.
		validateColumnTypes(columnTypes);
		
		m_tableDesc = tableDesc;
		// tableDesc must not be null here. m_name is read once; later setTableDesc or setName
		// calls do not keep the two in step.
		m_name = m_tableDesc.getString("tablename", null);
		m_cs = cs;
		// The arrays are kept by reference and columnCount is stored as given. getParamList reads
		// indices 0 to columnCount-1 of both arrays, so each must hold at least columnCount
		// entries.
		m_columnNames = columnNames;
		m_columnTypes = columnTypes;
		m_nColumns = columnCount;
		m_primaryKeyColumns = primaryKey;
		m_bHasRaster = bHasRaster;
		m_bounds = bounds;
	}
	
	/**
	 * Checks that every column type is supported.
	 *
	 * @param types
	 * @throws IllegalArgumentException
	 */
	private void validateColumnTypes(final int[] types) throws IllegalArgumentException{
		// A null array passes unchecked; the column getters and getParamList then fail on first
		// use of a column.
		if(types == null) {
			return;
		}
		
		for(int i = 0; i < types.length; i ++) {
			switch(types[i]) {
				// 0 has its own message; any other value outside 1 to 9 is rejected with the
				// offending column index.
				case 0 :
					throw new IllegalArgumentException("TableInfo could not be created with COLUMN_TYPE_NONE.");

				// types 1 to 9 are supported
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
				case 9 :
					continue;
					
				default:
					throw new IllegalArgumentException("Column (" + i + ") type not supported.");
			}
		}
	}


	/**
	 * @see com.zalberio.dp.TableInfo#getParamList
	 */
	public ParamList getParamList() throws Exception {
		// Columns are flattened to indexed keys, e.g. two columns give columnname0, columntype0,
		// columnname1, columntype1. "primarykey" and "bounds" are written only when non-null.
		ParamList prmList = new ParamList();
		
		prmList.put("tabledesc", m_tableDesc);
		prmList.put("coordsys", ParamConverter.createParamList(m_cs));
		prmList.put("columncount", m_nColumns);
		for(int i = 0; i < m_nColumns; i++) {
			prmList.put("columnname" + i, m_columnNames[i]);
			prmList.put("columntype" + i, m_columnTypes[i]);
		}
		if(m_primaryKeyColumns != null) {
			prmList.put("primarykey", new ParamArray(m_primaryKeyColumns));
		}
		
		prmList.put("hasRaster", m_bHasRaster, false);
		
		if (m_bounds != null) {
			prmList.put("bounds", ParamConverter.createParamList(m_bounds));
		}
		
		return prmList;
	}


	/**
	 * Sets name of table
	 * @param name
	 */
	public void setName(String name) {
		// Changes only m_name; the "tablename" entry in m_tableDesc, and so "tabledesc" in
		// getParamList, keeps the old name.
		m_name = name;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getName
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Sets description of table
	 * @param tableDesc
	 */
	public void setTableDesc(ParamList tableDesc) {
		m_tableDesc = tableDesc;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getTableDesc
	 */
	public ParamList getTableDesc() {
		return m_tableDesc;
	}
	
	/**
	 * Sets coordinate system of table objects
	 * @param cs
	 */
	public void setCoordSys(CoordSys cs) {
		m_cs = cs;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getCoordSys
	 */
	public CoordSys getCoordSys() {
		return m_cs;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getColumnCount
	 */
	public int getColumnCount() {
		return m_nColumns;
	}

	/**
	 * @see com.zalberio.dp.TableInfo#getColumnName
	 */
	public String getColumnName(int columnIndex) {
		return m_columnNames[columnIndex];
	}

	/**
	 * Returns the array of column names.
	 * @see com.zalberio.dp.TableInfo#getColumnNames
	 */
	public String[] getColumnNames() {
		// Returns the stored array itself; changes made through it are seen by this object.
		return m_columnNames;
	}


	/**
	 * @see com.zalberio.dp.TableInfo#getColumnIndex
	 */
	public int getColumnIndex(String columnName) {
		// Searches the whole names array, not only the first m_nColumns entries. Matching ignores
		// case and the first match wins; columnName must be non-null. Returns -1 when nothing
		// matches or there are no names.
		int nColumns = ( m_columnNames == null ? 0 : m_columnNames.length );
		for (int i = 0; i < nColumns; i++) {
			if (columnName.equalsIgnoreCase(m_columnNames[i]))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getColumnType
	 */
	public int getColumnType(int columnIndex) {
		return m_columnTypes[columnIndex];
	}

	/**
	 * Returns the array of column types.
	 * @see com.zalberio.dp.TableInfo#getColumnTypes
	 */
	public int[] getColumnTypes() {
		return m_columnTypes;
	}

	
	/**
	 * @see com.zalberio.dp.TableInfo#getPrimaryKeyInfo
	 */
	public int[] getPrimaryKeyInfo() {
		return m_primaryKeyColumns;
	}
	
	/**
	 * Sets if table contains at least one raster column
	 * @param bHasRaster
	 */
	public void setHasRaster(boolean bHasRaster) {
		m_bHasRaster = bHasRaster;
	}
		
	/**
	 * @see com.zalberio.dp.TableInfo#hasRaster
	 */
	public boolean hasRaster() {
		return m_bHasRaster;
	}
	
	/**
	 * @see com.zalberio.dp.TableInfo#getBounds
	 */
	public DoubleRect getBounds() {
		return m_bounds;
	}
}
