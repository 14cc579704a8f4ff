package ilog.views.maps.format.oracle;

import ilog.views.maps.internalutil.QueryHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Extra class for different methods on Spatial Data (like checking the existence
 * of the Spatial extension, dropping a Spatial table etc...)
 *
 */
 
public class
IlvSDOUtil
{
    /**
     * A static flag shared by every caller of this class.
     */
    private static boolean sqlTracesOn = false;
    private IlvSDOUtil()
    {
    }
    
    /**
     * Returns true when at least one visible package name contains SDO. A count query always
     * returns one row, so the result of next() is not checked.
     */
    public final static boolean
    CheckSdoExistence(Connection dbcon) throws SQLException
    {
	String sql = 
	    "select count(*) from SYS.ALL_OBJECTS\n" +
	    "\twhere (object_name like '%SDO%' and\n" +
	    "\t\tobject_type = 'PACKAGE')\n" ;
	QueryHandler qh = new QueryHandler(dbcon);
	ResultSet res = qh.executeQuery(sql);
	res.next();
	boolean found = false;
	if (res.getInt(1) != 0)
	    found = true;
	res.close();
	qh.dispose();
	qh = null;
	return found;
    }
    

    /**
     * Checks if all the Spatial tables for this layer are present.
     */
    public final static boolean
    CheckLayerExistence(Connection dbcon, String dbOwner, String layerName) 
	throws SQLException
    {
	String sql;
	ResultSet res;
	boolean found = true;
	QueryHandler qh = new QueryHandler(dbcon);
	
	// Names are upper-cased to match the dictionary, and quotes are doubled to stay inside the SQL
	// literal. For example, layer "roads" with owner "scott" checks ROADS_SDOLAYER owned by SCOTT.
	sql = 
	    "select count(*) from SYS.ALL_OBJECTS\n"+
	"\twhere (object_name = '"+layerName.toUpperCase().replace("'", "''")+"_SDOLAYER' and\n"+
	"\t\tobject_type = 'TABLE' and\n"+
	"\t\towner = '"+dbOwner.toUpperCase().replace("'", "''")+"')\n";
	res = qh.executeQuery(sql);
	res.next();
	if (res.getInt(1) == 0)
	    found = false;

	// Checking stops at the first missing table. The result is true only if _SDOLAYER, _SDODIM and
	// _SDOGEOM all exist.
	if (found)
	{
	    sql = 
		"select count(*) from SYS.ALL_OBJECTS\n"+
		"\twhere (object_name = '"+layerName.toUpperCase().replace("'", "''")+"_SDODIM' and\n"+
		"\t\tobject_type = 'TABLE' and\n"+
		"\t\towner = '"+dbOwner.toUpperCase().replace("'", "''")+"')\n";
	    res = qh.executeQuery(sql);
	    res.next();
	    if (res.getInt(1) == 0)
		found = false;
	}

	if (found)
	{
	    sql = 
		"select count(*) from SYS.ALL_OBJECTS\n"+
		"\twhere (object_name = '"+layerName.toUpperCase().replace("'", "''")+"_SDOGEOM' and\n"+
		"\t\tobject_type = 'TABLE' and\n"+
		"\t\towner = '"+dbOwner.toUpperCase().replace("'", "''")+"')\n";
	    res = qh.executeQuery(sql);
	    res.next();
	    if (res.getInt(1) == 0)
		found = false;
	}

	qh.dispose();
	qh = null;

	return found;
    }

    public final static String[]
    GetAllLayers(Connection dbcon, String dbOwner) throws SQLException
    {
	QueryHandler qh = new QueryHandler(dbcon);
	String sql;
	ResultSet res;
	
	// This count fixes the array length before the second query fetches the names.
	sql = 
	    "select count(*) from SYS.ALL_OBJECTS\n"+
	"\twhere (object_name like '%_SDOGEOM%' and\n"+
	"\t\tobject_type = 'TABLE' and\n"+
	"\t\towner = '"+dbOwner.toUpperCase().replace("'", "''")+"')\n";
	res = qh.executeQuery(sql);
	res.next();
	int nbGeomTables = res.getInt(1);
	sql = 
	    "select object_name from SYS.ALL_OBJECTS\n"+
	"\twhere (object_name like '%_SDOGEOM%' and\n"+
	"\t\tobject_type = 'TABLE' and\n"+
	"\t\towner = '"+dbOwner.toUpperCase().replace("'", "''")+"')\n";
	res = qh.executeQuery(sql);
	res.next();
	String[] layers = new String[nbGeomTables];
	String layerName, tmp;
	for (int i=0; i < nbGeomTables; i++)
        {
	    tmp = res.getString(1);
	    tmp.toUpperCase();
	    // The layer name is the text before "_SDOGEOM", so "ROADS_SDOGEOM" gives "ROADS".
	    layerName = tmp.substring(0,tmp.indexOf("_SDOGEOM"));
	    // Checks if this layer has been previously added
	    boolean found = false;
	    // If the name is already in the array, slot i stays null, so callers may get null entries.
	    for (int j=0; j < layers.length; j++)
	    {
		found = (layerName.equals(layers[j])) || found;
	    }
	    if (!found)
	    {
		layers[i] = new String(layerName);
	    }
	    res.next();
	}
	res.close();
	qh.dispose();
	qh = null;
	return layers;
    }
    
    // Drops all the data associated with the specified layer.
    public final static void
    Drop(Connection dbcon, String layerName, String dbName) throws SQLException
    {
	QueryHandler qh = new QueryHandler(dbcon);
	ResultSet res = null;
	String sql = null;
	
	// Drops the layer table
	sql = "drop table "+dbName+"."+
	    layerName+"_SDOLAYER\n";
	try
	{
	    res = qh.executeQuery(sql);
	    res.close();
	    res = null;
	}
	catch (SQLException e)
	{
	    // This error occurs if the table doesn't exists
	    if (!e.getMessage().startsWith("ORA-00942"))
	    {
		throw e;
	    }
	}

	// Drops the index
	sql = "drop index "+dbName+
	    "."+layerName+"_INDEX\n";
	try
	{
	    res = qh.executeQuery(sql);
	    res.close();
	    res = null;
	}
	catch (SQLException e)
	{
	    // This error occurs if the index doesn't exist
	    if (!e.getMessage().startsWith("ORA-01418"))
	    {
		throw e;
	    }
	}

	// Drops the geometries table
	sql = 
	"drop table "+dbName+"."+
	    layerName+"_SDOGEOM\n";
	try
	{
	    res = qh.executeQuery(sql);
	    res.close();
	    res = null;
	}
	catch (SQLException e)
	{
	    // This error occurs if the table doesn't exists
	    if (!e.getMessage().startsWith("ORA-00942"))
	    {
		throw e;
	    }
	}

	// Drops the dimension table
	sql = 
	"drop table "+dbName+"."+
	    layerName+"_SDODIM\n";
	try
	{
	    res = qh.executeQuery(sql);
	    res.close();
	    res = null;
	}
	catch (SQLException e)
	{
	    // This error occurs if the table doesn't exists
	    if (!e.getMessage().startsWith("ORA-00942"))
	    {
		throw e;
	    }
	}

	// Drops the Index table
	sql = 
      "drop table "+dbName+"."+
      layerName+"_SDOINDEX\n";
	try
	{
	    res = qh.executeQuery(sql);
	    res.close();
	    res = null;
	}
	catch (SQLException e)
	{
	    // This error occurs if the table doesn't exists
	    if (!e.getMessage().startsWith("ORA-00942"))
	    {
		throw e;
	    }
	}
	qh.dispose();
	qh = null;
    }
    
    /*
     * Returns the number of geometries in the layer
     */
    public final static int
    GetGeometriesCount(Connection dbcon, String layerName) throws SQLException
    {
	QueryHandler qh = new QueryHandler(dbcon);
	ResultSet rs;
	int res;
	// Counts distinct SDO_GID values, so a geometry spread over several rows counts once.
	String sql = "select count(DISTINCT SDO_GID) from "+layerName+"_SDOGEOM\n";
	
	rs = qh.executeQuery(sql);
	rs.next();
	res = rs.getInt(1);
	rs.close();
	qh.dispose();
	qh = null;
	return res;
    }
    
    /**
     * Returns the estimated tiling level for the specified layer
     * @param samplingPct percentage for the table sampling
     */
    public final static int
    EstimateTilingLevel(Connection dbcon, String tableName, String columnName, int samplingPct) 
	throws SQLException
    {
	QueryHandler qh = new QueryHandler(dbcon);
	int res;
	// Placeholders: 1 is the returned level, 2 the table, 3 the sampling percent, 4 the column.
	// The sampling percent comes before the column, unlike this method's parameters.
	String sql = "begin ? := mdsys.sdo_tune.estimate_tiling_level(?, ?, ?); end;";
	CallableStatement st = qh.prepareStoredProcedure(sql);

	st.registerOutParameter(1, Types.INTEGER);
	st.setString(2, tableName);
	st.setInt(3, samplingPct);
	st.setString(4, columnName);
	
	qh.executeStoredProcedure();
	//Get the estimated level
	res = st.getInt(1);
	qh.dispose();
	qh = null;
	return res;
    }

    /**
     * Utility method to enable the sql traces
     */
    public static void
    EnableSQLTraces(boolean how)
    {
	sqlTracesOn = how;
    }

    /**
     * Returns true if the sql traces are on
     */
    public final static boolean
    SQLTracesEnabled()
    {
	return sqlTracesOn;
    }

    //Layer extent kinds
    public final static String LAYER_EXTENT = "LAYER_EXTENT";
    public final static String ALL_GID_EXTENT = "ALL_GID_EXTENT";
    public final static String AVERAGE_GID_EXTENT = "AVG_GID_EXTENT";
}
