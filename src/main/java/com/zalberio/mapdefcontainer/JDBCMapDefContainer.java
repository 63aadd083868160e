package com.zalberio.mapdefcontainer;

import com.zalberio.dp.util.ConnectionParams;
import com.zalberio.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * A JDBC map definition container.
 *
 * This class allows you to store map definitions in a database.  At
 * construction time, you specify an optional database table to use,
 * a column to use for the map name, and a column to store the map
 * definition.  If the table, name column or def column does not exist, the
 * basic versions of save and load
 * (save(String, String), load(String)) will not work.  If you enter save
 * and load SQL yourself (which
 * requires setting a different constructor), these columns need not actually
 * exist, but if they do not, attempts to save SQL involving these columns
 * or load SQL containing these columns will fail.
 * <p>
 * The rules for the SQL statements are as follows.
 * If a save SQL statement is not provided, one will
 * be dynamically provided, where the SQL syntax is for an
 * insert or update, depending on whether the map from save(String, String)
 * is already there or not.  The string "?" will take the provided byte[]
 * definition.  Note that if a save is done twice with a different map
 * definition for the same map name, this container will always do update SQL.
 * <p>
 * If a load SQL statement is not provided, one will be dynamically provided.
 * The map definition byte[] should be returned in the first column of the
 * returned ResultSet.
 */
public class JDBCMapDefContainer extends MapDefContainerImpl
 {

  /**
   * The name of the map definition table used by default.
   */
  public static final String DEFAULT_TABLE_NAME = "MAPINFO.MAPDEFINITIONS";

  /**
   * The name of the map name column used by default.
   */
  public static final String DEFAULT_NAME_COLUMN = "NAME";

  /**
   * The name of the definition column used by default.
   */
  public static final String DEFAULT_MAP_DEF_COLUMN = "MAPDEF";

  /**
   * Returned when all aspects of the map definition table are valid.
   */
  public static final int ALL_VALID = 0x0;

  /**
   * Returned if the table does not exist.
   */
  public static final int TABLE_NO_EXIST = 0x1;

  /**
   * Returned if the name column does not exist.
   */
  public static final int NAME_COL_NO_EXIST = 0x2;

  /**
   * Returned if the map definition column does not exist.
   */
  public static final int MAPDEF_COL_NO_EXIST = 0x4;

  /**
   * Placeholder in caller-supplied save SQL that buildSaveSQL turns into a bind variable before
   * the statement is prepared.
   */
  protected static final String MAP_DEF_SYMBOL = "%MapDef%";
  protected static final String BIND_VARIABLE = "?";

  String m_driver;
  String m_url;
  String m_user;
  String m_password;
  String m_table;
  String m_nameCol;
  String m_mapDefCol;
  String m_loadSQL;
  String m_saveSQL;

  // By default, since saveSQL and loadSQL are null, meaning dynamic.  We
  // assume these are one time use.
  boolean m_bLoadSQLReused = false;
  boolean m_bSaveSQLReused = false;

  /**
   * True when the SQL came from the caller: save then binds only the definition, and load binds no
   * map name at all.
   */
  boolean m_bUserSpecifiedLoadSQL = false;
  boolean m_bUserSpecifiedSaveSQL = false;

  Connection m_connection;
  /**
   * Read once per init and used only by verifyTableAndColumns.
   */
  DatabaseMetaData m_dbMetadata;


  /**
   * Create a new JDBCMapDefContainer.  This container will use the table
   * DEFAULT_TABLE_NAME, DEFAULT_NAME_COLUMN as the name column,
   * and DEFAULT_MAP_DEF_COLUMN as the map definition
   * column.  No save or load sql is required to set up.
   * @param driver The JDBC driver used to open the conenction.
   * @param url The JDBC URL for the connection.
   * @param user The user name for the connection.
   * @param password The password for the connection.
   * @exception SQLException if a connection could not be opened.
   */
  public JDBCMapDefContainer(String driver,
                      String url,
                      String user,
                      String password) throws SQLException
   {
    // Every connecting constructor goes through init, which opens the connection; if that fails
    // the object holds no connection and the SQLException propagates.
    init(driver, url, user, password,
         DEFAULT_TABLE_NAME,
         DEFAULT_NAME_COLUMN,
         DEFAULT_MAP_DEF_COLUMN,
         null, null);
   }

  /**
   * Create a new JDBCMapDefContainer with a connection params object.
   * This container will use the table
   * DEFAULT_TABLE_NAME, DEFAULT_NAME_COLUMN as the name column,
   * and DEFAULT_MAP_DEF_COLUMN as the map definition
   * column.  No save or load sql is required to set up.
   * @param cp The connection params object used to create the connection.
   * @exception SQLException if a connection could not be opened.
   */
  public JDBCMapDefContainer(ConnectionParams cp) throws SQLException
   {
    init(cp.getDriver(), cp.getURL(), cp.getUser(), cp.getPassword(),
         DEFAULT_TABLE_NAME,
         DEFAULT_NAME_COLUMN,
         DEFAULT_MAP_DEF_COLUMN,
         null, null);
   }

  /**
   * Create a new JDBCMapDefContainer.  This container
   * will use the table, name column, and def column as specified in the
   * parameters.  These may or may not exist.  If any of them do not,
   * the save and load methods from MapDefContainer will not function.
   * @param driver The JDBC driver used to open the conenction.
   * @param url The JDBC URL for the connection.
   * @param user The user name for the connection.
   * @param password The password for the connection.
   * @param table The table that stores map definitions.
   * @param nameCol The column that stores String map names in the given table.
   * @param mapDefCol The column that stores byte valued map definitions
   * in the given table.
   * @exception SQLException if the driver could not be loaded or the
   * connection could not be opened.
   */
  public JDBCMapDefContainer(String driver,
                      String url,
                      String user,
                      String password,
                      String table,
                      String nameCol,
                      String mapDefCol) throws SQLException
   {
    init(driver, url, user, password, table,
         nameCol, mapDefCol, null, null);
   }

  /**
   * Create a new JDBCMapDefContainer.
   * This container will use the table, name column, and def column as specified
   * by the parameters.
   * @param cp The connection params used to open the connection.
   * @param table The table that stores map definitions.
   * @param nameCol The column that stores String map names in the given table.
   * @param mapDefCol The column that stores byte valued map definitions
   * in the given table.
   * @exception SQLException if the driver could not be loaded or the
   * connection could not be opened.
   */
  public JDBCMapDefContainer(ConnectionParams cp, String table,
                      String nameCol, String mapDefCol)
                                                 throws SQLException
   {
    init(cp.getDriver(), cp.getURL(), cp.getUser(), cp.getPassword(), table,
         nameCol, mapDefCol, null, null);
   }


  /**
   * Create a new JDBCMapDefContainer with some special save and load SQL.
   * No table, name column or definition column is set.
   * The SQL you give for loading must result in the map definition being
   * returned in the first column of the result set, i.e.
   * <PRE>
   * loadSQL = "select mapdef from mapinfo.mapdefinitions where name like 'my_name'" ;
   * </PRE>
   * <p>
   * If your saving is to be parameterized, i.e. a prepared statement
   * will be executed with bind values,
   * you must include "%MapDef%" where there should be a bind. For example,
   * saveSQL is:
   * <PRE>
   * saveSQL = "insert into mapinfo.mapdefinitions values (mymapdefcolname, 'my_name_column_name')"
   *        . . .
   * jdbcMapDefContainer = new JDBCMapDefContainer(<args from above>,
   *                                               loadSQL,
   *                                               saveSQL);
   *        . . .
   * jdbcMapDefContainer.save("somemapname", someMapDefinition);
   * </PRE>
   * @param driver The JDBC driver used to open the conenction.
   * @param url The JDBC URL for the connection.
   * @param user The user name for the connection.
   * @param password The password for the connection.
   * @param loadSQL The load SQL.
   * @param saveSQL The save SQL.
   * @exception SQLException if the connection could not be opened.
   */
  public JDBCMapDefContainer(String driver,
                      String url,
                      String user,
                      String password,
                      String loadSQL,
                      String saveSQL) throws SQLException
   {
    // With no table set, mapExists answers false without querying, so only the caller's SQL can be
    // relied on.
    init(driver, url, user, password,
         null, null, null, // table, name column and data column.
         loadSQL,
         saveSQL);
   }

  /**
   * Create a JDBCMapDefContainer without opening a connection.
   */
  public JDBCMapDefContainer() throws SQLException
   {
   }

  /**
   * Re-initialise this JDBCMapDefContainer to operate with different parameters
   * but using the same JDBCMapDefContainer object.  Note that if the init
   * method fails by throwing an exception, this instance will be unable to do
   * any more work.
   * @param cp The connection params used to open the connection.
   * @param table The table that stores map definitions.
   * @param nameCol The column that stores String map names in the given table.
   * @param mapDefCol The column that stores byte valued map definitions
   * in the given table.
   * @param loadSQL The load SQL.
   * @param saveSQL The save SQL.
   * @exception SQLException if the driver could not be loaded or the
   * connection could not be opened.
   */
  public void init(ConnectionParams cp, String table,
                      String nameCol, String mapDefCol,
                       String loadSQL, String saveSQL)
                                                 throws SQLException
   {
    init(cp.getDriver(), cp.getURL(), cp.getUser(), cp.getPassword(),
         table, nameCol, mapDefCol, loadSQL, saveSQL);
   }


  /**
   *  A method to set the fields of the JDBCMapDefContainer object.  Note
   *  that if this method fails by throwing an exception, this instance will be
   *  unable to do any further work.
   */
  protected void init(String driver,
                      String url,
                      String user,
                      String password,
                      String table,
                      String nameCol,
                      String mapDefCol,
                      String loadSQL,
                      String saveSQL) throws SQLException
   {
    m_driver = driver;
    m_url = url;
    m_user = user;
    m_password = password;
    m_table = table;
    m_nameCol = nameCol;
    m_mapDefCol = mapDefCol;

    // A null or empty string means SQL is built per call from the table and columns; reused=false
    // makes the given SQL last for one load only.
    if (loadSQL != null && !loadSQL.equals(""))
     {
      setLoadSQL(loadSQL, false);
     }
    else
     {
      m_loadSQL = null;
     }

    // Same rule as for load: null or empty means dynamic insert/update SQL, and the given SQL
    // lasts for one save only.
    if (saveSQL != null && !saveSQL.equals(""))
     {
      setSaveSQL(saveSQL, false);
     }
    else
     {
      m_saveSQL = null;
     }

    dispose();
    // try and open the connection
    try
     {
      // Loading the class lets the driver register itself with DriverManager before the connection
      // is requested.
      Class.forName(m_driver);
      m_connection = DriverManager.getConnection(m_url, m_user, m_password);
      m_dbMetadata = m_connection.getMetaData();
     }
    catch (Exception e)
     {
      // Closes a connection opened before a later step failed, e.g. getMetaData; non-SQL errors
      // such as a missing driver class are rewrapped so callers only ever see SQLException.
      dispose();
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw new SQLException("Can't load driver:  " + e.getMessage());
     }
   }

  /**
   * Closes the connection of this container.
   */
  public void dispose()
   {
    // Calling this again does nothing, because the connection is nulled after the first close.
    if (m_connection != null)
     {
      try
       {
        m_connection.close();
       }
      catch (SQLException sqle)
       {
        // Ignore!
       }
      m_connection = null;
     }
   }

  /**
   * @return the JDBC driver class name used to open a connection to
   * this JDBC container.
   */
  public String getDriver()
   {
    return m_driver;
   }

  /**
   * @return the JDBC URL used to open a connection to
   * this JDBC container.
   */
  public String getURL()
   {
    return m_url;
   }

  /**
   * @return the JDBC user name used for the connection to
   * this JDBC container.
   */
  public String getUser()
   {
    return m_user;
   }

  /**
   * @return the JDBC password used for the connection to
   * this JDBC container.
   */
  public String getPassword()
   {
    return m_password;
   }


  /**
   * @return the table name used for saves and loads to and from
   * this JDBC container.
   */
  public String getTable()
   {
    return m_table;
   }

  /**
   * @return the column name used to find the map definition on save and
   * load from
   * this container.
   */
  public String getNameColumn()
   {
    return m_nameCol;
   }


  /**
   * @return the column name used to store the map definition on save and
   * load in
   * this container.
   */
  public String getMapDefColumn()
   {
    return m_mapDefCol;
   }


  /**
   * @return the SQL query used to load a map definition from
   * this JDBC container.
   */
  public String getLoadSQL()
   {
    return m_loadSQL;
   }

  /**
   * Set the SQL query used to load a map definition from
   * this JDBC container.  Loading from a
   * container will be done using the map definition returned in the first
   * column of the result set.
   * @param loadSQL The SQL query used to load a map definition.
   * @param reused Whether or not the query statement must persist,
   * e.g. for future calls to the load(String) method.
   */
  public void setLoadSQL(String loadSQL, boolean reused)
   {
    m_loadSQL = loadSQL;
    setLoadSQLReused(reused);
    // Marks the SQL as caller-supplied, so load will not bind the map name into it.
    m_bUserSpecifiedLoadSQL = true;
   }


 /**
   * @return the SQL statement used to save a map definition to
   * this JDBC container.
   */
  public String getSaveSQL()
   {
    return m_saveSQL;
   }

  /**
   * Set the SQL query used to save a map definition from
   * this JDBC container.
   * The save statement you enter can use either literal or bind variables
   * in your parameters to the saveSQL.  For example, if the map def
   * is a bunch of bytes, then suppose you had this jdbc map def container:
   * <PRE>
   * jdbcMapDefContainer = new JDBCMapDefContainer(someParams);
   * jdbcMapDefContainer.setSaveSQL("insert into mapinfo.mapdefinitions " +
   *                                "values (?, 'my_name')", true);
   *        . . .
   * // maps named 'my_name' will be stored, corresponding to a byte[]
   * jdbcMapDefContainer.save(mapName, mapDef);
   * </PRE>
   * If you cannot use variables, do this on, for example, Oracle:
   * <PRE>
   * jdbcMapDefContainer = new JDBCMapDefContainer(someParams);
   * </PRE>
   * It is the default anyway that a dynamic insert or update statement
   * (depending on whether the given map exists or not) will be constructed,
   * so in this case, you don't have to do anything special.
   * @param saveSQL The SQL query used to save a map definition.
   * @param reused Whether or not the query statement must persist,
   * e.g. for future calls to the save(String, String) method.
   */
  public void setSaveSQL(String saveSQL, boolean reused)
   {
    m_saveSQL = saveSQL;
    setSaveSQLReused(reused);
    // Marks the SQL as caller-supplied, so save binds only the definition and not the map name.
    m_bUserSpecifiedSaveSQL = true;
   }


  /**
   * Store a map definition in this container.
   * @param mapName The name of the map to save.
   * @param mapDefData String Value of the map.
   * @exception SQLException if the map could not be saved to the container.
   */
  @Override
  public void save(String mapName, String mapDefData) throws SQLException
   {
    // Either builds update or insert SQL, which queries whether the map exists, or rewrites the
    // caller's SQL placeholder.
    buildSaveSQL(mapName);

    if (m_saveSQL != null)
     {
      PreparedStatement ps = null;

      try
       {
        ps = m_connection.prepareStatement(m_saveSQL);
        // Parameter 1 is always the definition, matching both built statements, which list the
        // definition column before the name. Stored in the container's encoding, the one the
        // definition declares, as load decodes it.
        ps.setBytes(1, mapDefData.getBytes(getEncoding()));
        // Caller SQL gets one bind only; the built statements take the name as parameter 2.
        if (!m_bUserSpecifiedSaveSQL)
          ps.setString(2, mapName);
        // An update matching no row (a name differing only in case, on a case-sensitive database)
        // stores the map with an insert instead.
        if (ps.executeUpdate() == 0 && !m_bUserSpecifiedSaveSQL)
         {
          ps.close();
          ps = m_connection.prepareStatement(insertSQL());
          ps.setBytes(1, mapDefData.getBytes(getEncoding()));
          ps.setString(2, mapName);
          ps.executeUpdate();
         }
       }
      catch (Exception e)
       {
        // Any failure is reported by the check below that m_saveSQL
        // still exists.
        m_saveSQL = null;
       }
      finally
       {
        if (ps != null)
         {
          try
           {
            ps.close();
           }
          catch (SQLException sqle)
           {
            // Ignore failures on close.
           }
          ps = null;
         }
       }
     }
    // Null here means the save statement failed and its error was swallowed; only the map name is
    // reported.
    if (m_saveSQL == null)
     {
      // The failed SQL is gone, so the next save builds its own and binds both parameters.
      m_bUserSpecifiedSaveSQL = false;
      m_bSaveSQLReused = false;
      throw new SQLException("Unable to save map '" + mapName +
                             "' to the data source.");
     }

    // One-time SQL is dropped after a successful save, so the next save rebuilds it and decides
    // insert or update afresh.
    if (!m_bSaveSQLReused)
     {
      m_saveSQL = null;
      m_bUserSpecifiedSaveSQL = false;
     }
   }


  /**
   * Load a map definition from this container.  This uses the load
   * SQL statement set through the constructor or the
   * {@link #setLoadSQL(String, boolean)} method if the load SQL has been set.
   * This methods calls build on the load SQL by the map name to retrieve a map.
   * This load statement must return the map definition in the first column
   * of the result set.
   * @return The map definition, or null if it could not be loaded.
   */
  @Override
  public String load(String mapName) throws SQLException
   {
    // Builds SQL only when none is set; caller SQL is used as given.
    buildLoadSQL(mapName);

    String mapDef = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
     {
      stmt = m_connection.prepareStatement(m_loadSQL);
      // Built SQL has one "?" for the name; caller SQL gets nothing bound.
      if (!m_bUserSpecifiedLoadSQL)
        stmt.setString(1, mapName);
      rs = stmt.executeQuery();
      // Only the first matching row is read; no match leaves the result null.
      if (rs.next())
       {
        byte[] byteVal = rs.getBytes(1);
        // A null column value makes new String throw, which the catch turns into a null result.
        mapDef = new String(byteVal, getEncoding());
       }
     }
    // Any failure results in a null map definition.
    catch (Exception e)
     {
      // Any failure, including a missing connection, gives null instead of an exception.
      mapDef = null;
     }
    finally
     {
      if (rs != null)
       {
        try
         {
          rs.close();
         }
        catch (SQLException sqle)
         {
          // Ignore failures on close.
         }
        rs = null;
       }
      if (stmt != null)
       {
        try
         {
          stmt.close();
         }
        catch (SQLException sqle)
         {
          // Ignore failures on close.
         }
        stmt = null;
       }
      // Cleared in finally, so one-time SQL is dropped even when the load failed.
      if (!m_bLoadSQLReused)
       {
        m_loadSQL = null;
        m_bUserSpecifiedLoadSQL = false;
       }
     }
    return mapDef;
   }


  /**
   * Build the SQL string used to save a map.  If m_saveSQL is null,
   * then no save SQL has been given by the user, so the SQL will
   * be built from the name column, map def column and
   * map table.  If m_saveSQL is not null, it is assumed that user-specified
   * SQL is in place and that MAP_DEF_SYMBOL will be replaced with the bind
   * variable symbol.
   */
  protected void buildSaveSQL(String mapName)
   {
    if (m_saveSQL == null)
     { // In this case, no user-specified save SQL means that a
       // destination column can be found, so a map can be inserted
       // or updated.
      if (mapExists(mapName))
       {
        // use update syntax.
        m_saveSQL =
          "update " + m_table +
                 " set " + m_mapDefCol +
                   " = " + BIND_VARIABLE +
                   " where " + m_nameCol +
                   " = " + BIND_VARIABLE;
       }
      else
       {
        // use insert syntax.  If one of the columns
        // does not exist, we have no way of storing the map
        // definition.
        m_saveSQL = insertSQL();
       }
     }
    else
     { // the user specified SQL is in place, so replace MAP_DEF_SYMBOL with
       // the bind variable symbol.
      m_saveSQL = StringUtil.makeSymbolIntoBindVariable(m_saveSQL,
                                                        MAP_DEF_SYMBOL);
     }
   }

  private String insertSQL()
   {
    return "insert into " + m_table + " (" +
                               m_mapDefCol +
                               ", " +
                               m_nameCol +
                               ") values (" +
                               BIND_VARIABLE +
                               ", " + BIND_VARIABLE + ")";
   }

  /**
   * Builds the SQL string used to load a map.  If loadSQL is null,
   * then mapName will be retrieved from the table with
   * the name and def column.  If the user has
   * specified load SQL on the constuctor or the setter, nothing
   * is done.
   */
  protected void buildLoadSQL(String mapName)
   {
    if (m_loadSQL == null)
     {
      // The name is compared exactly, so % and _ in map names are not wildcards.
      m_loadSQL =
            "select " + m_mapDefCol +
            " from " + m_table +
            " where " + m_nameCol +
            " = " + BIND_VARIABLE;
     }
   }


  /**
   * Determines whether the map definition table exists, and the name
   * column and map definition column exist within that table.
   * @return the bitwise ORing of the constants
   * TABLE_NO_EXIST, NAME_COL_NO_EXIST, and MAPDEF_COL_NO_EXIST.
   * ALL_VALID will be returned only if all of these exist.
   * No exception will be thrown by this method.
   */
  public int verifyTableAndColumns()
   {
    // Starts with all three bits set and clears each one found; e.g. table and name column present
    // but not the def column gives 7 - 1 - 2 = 4, MAPDEF_COL_NO_EXIST.
    int ret = TABLE_NO_EXIST |
              NAME_COL_NO_EXIST |
              MAPDEF_COL_NO_EXIST;
    ResultSet rsColumns = null;
    // Did we find at least one column for the table?
    boolean bFoundAnyCols = false;
    boolean nameColDetected = false, mapdefColDetected = false;
    try
     {
      // If the table is given as "user.table", the user name
      // for the search is the user portion only and
      // the table name the table portion only.  If we don't,
      // then the table will not be found.
      // Cased as the database stores unquoted names (upper, or lower as on PostgreSQL); a user
      // given only in the URL leaves the schema open.
      boolean lower = m_dbMetadata.storesLowerCaseIdentifiers();
      String userForTableSearch = m_user == null ? null : lower ? m_user.toLowerCase() : m_user.toUpperCase();
      // Cased before searching; e.g. the default "MAPINFO.MAPDEFINITIONS" searches schema
      // MAPINFO for table MAPDEFINITIONS, and with no "." the user name serves as the schema.
      String tableForTableSearch = lower ? m_table.toLowerCase() : m_table.toUpperCase();
      int iSetDelimIdx = tableForTableSearch.indexOf(".");
      if (iSetDelimIdx != -1)
       {
        // found the character "." so we use left for user
        // and right for table
        userForTableSearch = tableForTableSearch.substring(0, iSetDelimIdx);
        tableForTableSearch = tableForTableSearch.substring(iSetDelimIdx+1);
       }
      // A null catalog does not narrow the search, and a null column pattern returns every column
      // of the table.
      rsColumns = m_dbMetadata.getColumns(null,
                                          userForTableSearch,
                                          tableForTableSearch,
                                          null);

      // now check the columns.  Stop once both columns are found
      // so that we don't keep going through all the columns
      while(rsColumns.next() && !(nameColDetected && mapdefColDetected))
       {
        // Any column returned proves the table exists.
        bFoundAnyCols = true;
        String colName = rsColumns.getString("COLUMN_NAME");
        if (!nameColDetected)
            nameColDetected = colName.equalsIgnoreCase(m_nameCol);
        if (!mapdefColDetected)
            mapdefColDetected = colName.equalsIgnoreCase(m_mapDefCol);
       }
     }
    catch (Exception e)
     {
     }
    finally
     {
      if (rsColumns != null)
       {
        try
         {
          rsColumns.close();
         }
        catch (SQLException sqle)
         {
          // Ignore failures on close.
         }
        rsColumns = null;
       }
      // was there at least one column detected?  If so, then
      // the table must exist.  Otherwise, not
      if (bFoundAnyCols)
       {
        // Subtraction equals clearing a bit here because each bit is known to be set and is
        // subtracted at most once.
        ret = ret - 1;
       }
      if (nameColDetected)
       {
        ret = ret - 2;
       }
      if (mapdefColDetected)
       {
        ret = ret - 4;
       }
     }
    return ret;
   }


  /**
   * @param mapName The name of the map to search for.
   * @return true If mapName exists in the table, false if not, or
   * if no table is set or the map names could not be read.
   */
  public boolean mapExists(String mapName)
   {
    // Assume that map does not exist.
    boolean bMapExists = false;
    // Do not query the database if no table is set.
    if (m_table != null)
     {
      // A null list, from a read error, is treated as the map not existing, so save then chooses
      // insert.
      Vector mapNames = getMapDefinitions();
      if (mapNames != null)
       {
        for (int i = 0; i < mapNames.size(); i++)
         {
          // Names compare case-insensitively; a null mapName never matches.
          if (((String)mapNames.elementAt(i)).equalsIgnoreCase(mapName))
            return true;
         }
       }
     }

    return bMapExists;
   }

  /**
   * Get a list of map definitions in this container.
   * @return The names of the map definitions in this container, as String
   * instances, or null if an error occurs during processing.
   */
  public Vector getMapDefinitions()
   {
    Statement stmt = null;
    ResultSet rset = null;
    Vector newList = new Vector();

    try
     {
      // Reads every name in the table on each call.
      String sqlQuery = "select " + m_nameCol + " from " + m_table;

      stmt = m_connection.createStatement();
      rset = stmt.executeQuery(sqlQuery);
      while ( rset.next() )
       {
        newList.addElement( rset.getString( m_nameCol ) );
       }
      newList.trimToSize();
      return newList;
     }
    catch (Exception e)
     {
      // Errors are printed and null is returned, never thrown.
      e.printStackTrace();
     }
    finally
     {
      if (rset != null)
       {
        try
         {
          rset.close();
         }
        catch (SQLException sqle)
         {
          // Ignore failures on close.
         }
        rset = null;
       }
      if (stmt != null)
       {
        try
         {
          stmt.close();
         }
        catch (SQLException sqle)
         {
          // Ignore failures on close.
         }
        stmt = null;
       }
     }
    return null;
   }

  /**
   * @return Whether or not the load statement must be persisted,
   * e.g. for further use in the load method (used by this class to 
   * determine if coded load SQL must be removed after use).
   */
  public boolean isLoadSQLReused()
   {
    return m_bLoadSQLReused;
   }

  /**
   * Set Whether or not the load statement must be persisted,
   * e.g. for further use in the load method (used by this class to
   * determine if coded load SQL must be removed after use).
   */
  public void setLoadSQLReused(boolean bLoadSQLReused)
   {
    m_bLoadSQLReused = bLoadSQLReused;
   }


  /**
   * @return Whether or not the save statement must be persisted,
   * e.g. for further use in the save method (used by this class to 
   * determine if coded save SQL must be removed after use).
   */
  public boolean isSaveSQLReused()
   {
    return m_bSaveSQLReused;
   }

  /**
   * Set Whether or not the save statement must be persisted,
   * e.g. for further use in the save method (used by this class to 
   * determine if coded save SQL must be removed after use).
   */
  public void setSaveSQLReused(boolean bSaveSQLReused)
   {
    m_bSaveSQLReused = bSaveSQLReused;
   }
 }
