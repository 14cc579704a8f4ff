package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemFactory;
import ilog.views.maps.srs.wkt.IlvWKTDatumFactory;
import ilog.views.maps.srs.wkt.IlvWKTProjectionFactory;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Utility methods. Convenience methods to manage Spatial tables or SDO metadata
 * table/views. These methods are used to create, read, check, remove layers.
 * <br>
 */
public class IlvObjectSDOUtil {

	/**
	 * Only static members, so no instance is ever needed.
	 */
	private IlvObjectSDOUtil() {}

	/** 
	 * Tells if the connection is using an Oracle version >= 8.1.6.
	 */
	public static final boolean IsUsing816(Connection sdoConnection) throws SQLException {
		boolean res;
		try {
			DatabaseMetaData dbdesc = sdoConnection.getMetaData();
			String fullVer = dbdesc.getDatabaseProductVersion();
			// The version follows the word "Release" plus a space, e.g. "Release 9.2.0.1.0 ..."
			// gives the 10-character window "9.2.0.1.0 ", parsed as 9, 2, 0. That is true because
			// major > 8.
			int idx = fullVer.indexOf("Release");
			String reduceVer = fullVer.substring(idx+8, idx+18);
			reduceVer.trim();
			// Decompose the <x.y.z'al.. beta> string :
			StringTokenizer strTok = new StringTokenizer(reduceVer, ".");
			String stringMajor = strTok.nextToken();
			String stringMinor = strTok.nextToken();
			String stringRelease = strTok.nextToken();
			int major = Integer.parseInt(stringMajor);
			int minor = Integer.parseInt(stringMinor);
			int release = Integer.parseInt(stringRelease);
			// Verify Models version 
			res = ((major >= 8 && minor >= 1 && release >= 6) || major > 8);
		}
		catch(java.lang.Exception e) {
			// Any failure, such as no "Release" marker, a string too short for the window or fewer
			// than three numeric parts, counts as 8.1.6 or later.
			res = true;
		}
		return res;
	}	

	/** 
	 * Returns a query (select * ....) on the specified spatial table.
	 * Use 'filter' operator to work on table.
	 * @param connection a connection to the database.
	 * @param layerName the table that owns the spatial column.
	 * @param geometryColumn the spatial column used for the query window.
	 */
	public static final ResultSet GetRequestFromRect(Connection connection,
													 String layerName,
													 String geometryColumn,
													 IlvCoordinate min,
													 IlvCoordinate max) throws SQLException {
		QueryHandler qHandler = new QueryHandler(connection);
		// The column is referenced through the bare table name, so "OWNER.ROADS" gives "from
		// OWNER.ROADS ... sdo_filter(ROADS.GEOM, ...)".
		String tableName = getUnqualifiedName(new String(layerName));
		// Servers before 8.1.6 get 3 for both codes; newer ones get POLYGON and 1003.
		int typePolygon = 3;
		int intPolygon = 3;
		if(IsUsing816(connection)){
			typePolygon = IlvObjectSDOTypes.POLYGON;
			intPolygon = 1003;
		}
		double minx = min.x;
		double miny = min.y;
		double maxx = max.x;
		double maxy = max.y;
		// The window is given by two corners, first (minx, maxy) and then (maxx, miny). layerName
		// and geometryColumn are inserted as-is, so they must be valid SQL identifiers.
		ResultSet resSet = qHandler.executeQuery(new StringBuffer().append("select * from ").append(layerName).append(" where mdsys.sdo_filter(").append(tableName).append(".").append(geometryColumn).append(", mdsys.sdo_geometry(").append(typePolygon).append(",NULL,NULL,\n").append("mdsys.sdo_elem_info_array(").append("1,").append(intPolygon).append(",3),\nmdsys.sdo_ordinate_array(").append(minx).append(",").append(maxy).append(",").append(maxx).append(",").append(miny).append(")), 'querytype=window') = 'TRUE'\n").toString());
		return resSet;
	}
	
	/** 
	 * Returns the number of geometries in the specified table.
	 * @param connection a connection to the database.
	 * @param tableName the table that holds the geometries.
	 */
	public static int GetGeometriesCount(Connection connection, String tableName) throws SQLException{
		QueryHandler qHandler = new QueryHandler(connection);
		ResultSet countSet;
		// The table name is inserted unquoted and may carry an owner prefix.
		countSet = qHandler.executeQuery(new StringBuffer().append("select count(*) from ").append(tableName).toString());
		if (!countSet.next())
			throw new SQLException(new StringBuffer().append("Table ").append(tableName).append(" does not exist.").toString());
		int count = countSet.getInt(1);
		return count;
	}
	
	/**
	 * Returns an array of the existing layer names for a given owner.
	 * @param datasource the database connection.
	 * @param owner the name of the user who owns the tables (if any).
	 * @param qualifiedTables if true, table names are followed by their geometry column names
	 * (e.g. "COUNTIES.GEOMETRY"), or are simple table names.
	 * @return an array containing these strings.
	 * @exception java.sql.SQLException
	 */
	public final static String[] GetAllLayers(Connection datasource, String owner, boolean qualifiedTables) throws SQLException {
		QueryHandler qHandler = new QueryHandler(datasource);
		String[] layers;
		// Check the SDO_GEOM_METADATA table (or counterpart) existence :	
		if (!CheckMetadataTableExistence(datasource, owner)) {
			return null;
		}	
		ResultSet sdoResultSet = null;
		boolean lIsUsing816;
		// SDO_GEOM_METADATA table existence ensured at that point.
		lIsUsing816 = IlvObjectSDOUtil.IsUsing816(datasource); 
		// First, get the number of returned rows :
		ResultSet countSet;
		// Before 8.1.6 the metadata lives in OWNER.SDO_GEOM_METADATA. Later servers use the USER
		// view, where owner is not part of the query but is still stored in each result.
		if (!lIsUsing816) {
			countSet = qHandler.executeQuery(new StringBuffer().append("select count(*) from ").append(owner).append(".SDO_GEOM_METADATA\n").toString());
		} else {
			countSet = qHandler.executeQuery("select count(*) from USER_SDO_GEOM_METADATA\n");
		}
		if (!countSet.next()) {
			return null;
		}
		int count = countSet.getInt(1);
		if (countSet != null) {
			countSet.close();
		}
		countSet = null;
		// Sized from the count query; the select below is expected to return the same rows.
		layers = new String[count];
		if (!lIsUsing816) {
			sdoResultSet = qHandler.executeQuery(new StringBuffer().append("select * from ").append(owner).append(".SDO_GEOM_METADATA\n").toString());
		} else {
			sdoResultSet = qHandler.executeQuery("select * from USER_SDO_GEOM_METADATA\n");
		}
		// For each table having a metadata entry, get the name :
		IlvObjectSDOLayerMetaData layerMetaData;
		String name;
		for (int i=0; sdoResultSet.next(); i++) {
			layerMetaData = readLayerMetaData(owner, sdoResultSet);
			if (qualifiedTables) {
				// Qualified form is TABLE.COLUMN, e.g. "COUNTIES.GEOMETRY".
				name = new StringBuffer().append(layerMetaData.getTableName()).append(".").append(layerMetaData.getGeometryColumnName()).toString();
			} else {
				name = layerMetaData.getTableName();
			}
			layers[i] = name;
		}
		// Close the open resource sets :
		if (sdoResultSet != null) {
			sdoResultSet.close();
		}
		sdoResultSet = null;
		qHandler.dispose();
		qHandler = null;
		return layers;
	}
	
	/**
	 * Returns true if the given table exists, false if it doesn't.
	 * @param connection the database connection.
	 * @param tableName the name of the table to check. Its name may be
	 * qualified with the table owner's name (e.g. USER.SHAPES) to handle the case where the tables belong to 
	 * other users.
	 */
	public static final boolean CheckTableExistence(IlvSDOConnection connection, String tableName)
		throws SQLException {
		// "OWNER.SHAPES" gives owner OWNER; with no prefix the connection user is used. Only the
		// owner is upper-cased, so the table part must match the case stored in ALL_OBJECTS.
		String owner = getOwner(tableName);
		if(owner == null) owner = connection.getUser();
		String unqTableName = getUnqualifiedName(tableName);
		QueryHandler qHandler = new QueryHandler(connection.getConnection());
		ResultSet sdoResultSet = null;
		sdoResultSet = qHandler.executeQuery(new StringBuffer().append("select count(*) from SYS.ALL_OBJECTS\n").append("where (object_name = '").append(quoteLiteral(unqTableName)).append("' and owner = '").append(quoteLiteral(owner.toUpperCase())).append("')\n").toString());
		boolean found = false;
		// Counts any object with that name, not only tables.
		if (sdoResultSet.next() && sdoResultSet.getInt(1)!=0) {
			found = true;
		}
		qHandler.dispose();
		qHandler = null;
		if (sdoResultSet!=null) sdoResultSet.close();
		sdoResultSet = null;
		return found;
	}
	
	/**
	 * Returns true if the given layer exists, false if it doesn't.
	 * @param connection the database connection.
	 * @param layerName the name of the layer to check. Its name may be
	 * qualified with the layer owner's name (e.g. USER.SHAPES) to handle the case where the layers belong to 
	 * other users.
	 */
	public static final boolean CheckLayerExistence(IlvSDOConnection connection, String layerName) throws SQLException	{
		String owner = getOwner(layerName);
		if(owner == null) owner = connection.getUser();
		String unqTableName = getUnqualifiedName(layerName);
		Connection datasource = connection.getConnection();
		// The full layerName is passed so CheckTableExistence resolves the same owner.
		if(!CheckTableExistence(connection, layerName)) // Table does not exists
			return false;
		if(!CheckMetadataTableExistence(connection.getConnection(), owner)) { // And the metadata table does not exist for the layers owner
			return false;
		}
		QueryHandler qHandler = new QueryHandler(datasource);
		ResultSet sdoResultSet = null;
		// On 8.1.6+ the USER view is searched, so the row is looked up among the connected user's
		// entries even when another owner was named.
		if (! IlvObjectSDOUtil.IsUsing816(connection.getConnection())) {
			sdoResultSet = qHandler.executeQuery(new StringBuffer().append("select * from ").append(owner.toUpperCase()).append(".SDO_GEOM_METADATA where TABLE_NAME = '").append(quoteLiteral(unqTableName)).append("'\n").toString());
		} else {
			sdoResultSet = qHandler.executeQuery(new StringBuffer().append("select * from USER_SDO_GEOM_METADATA where TABLE_NAME = '").append(quoteLiteral(unqTableName)).append("'\n").toString());
		}
		boolean found = false;
		if (sdoResultSet.next()) {
			found = true;
		}
		qHandler.dispose();
		qHandler = null;
		if (sdoResultSet!=null) {
			sdoResultSet.close();
		}
		sdoResultSet = null;
		return found;
	}
	
	/**
	 * Drops a layer: removes the SQL layer definition and drops the
	 * corresponding table.
	 * @param connection the database connection.
	 * @param layerName the name of the layer.
	 */
	public static final void DropLayer(IlvSDOConnection connection, String layerName) throws SQLException	{
		String ownerName = getOwner(layerName);
		if(ownerName == null) ownerName = connection.getUser();
		String unqTableName = getUnqualifiedName(layerName);
		Connection datasource = 	connection.getConnection();
		QueryHandler qHandler = new QueryHandler(datasource);
		// The metadata entry is only removed if the SDO_GEOM_METADATA table exists
		if(CheckMetadataTableExistence(connection.getConnection(), ownerName)) {
			if (! IlvObjectSDOUtil.IsUsing816(connection.getConnection())) {
				qHandler.executeQuery(new StringBuffer().append("delete from ").append(ownerName.toUpperCase()).append(".SDO_GEOM_METADATA\n").append(" where TABLE_NAME = '").append(quoteLiteral(unqTableName.toUpperCase())).append("'\n").toString());
			} else {
				qHandler.executeQuery(new StringBuffer().append("delete from USER_SDO_GEOM_METADATA where TABLE_NAME = '").append(quoteLiteral(unqTableName.toUpperCase())).append("'\n").toString());
			}
		}
		qHandler.executeQuery(new StringBuffer().append("drop table ").append(ownerName.toUpperCase()).append(".").append(unqTableName.toUpperCase()).append("\n").toString());
		qHandler.commit();
		qHandler.dispose();
		qHandler = null;
	}
	
	/**
	 * Check if a SDO_GEOM_METADATA tables exists or not.
	 * @param datasource the database connection.
	 */
	public final static boolean CheckMetadataTableExistence(Connection datasource, String owner) throws SQLException {
		QueryHandler qHandler = new QueryHandler(datasource);
		ResultSet sdoResultSet = null;
		boolean tableExists = true;
		// Looks for an SDO_GEOM_METADATA object owned by owner, or by anyone ("like '%'") when
		// owner is null.
		if (!IsUsing816(datasource)) {
			String ownerS = null;
			if (owner != null) {
				ownerS = new String(owner);
			}
			sdoResultSet = qHandler.executeQuery(
				new StringBuffer().append("select * from SYS.ALL_OBJECTS\n").append("where (object_name = 'SDO_GEOM_METADATA' and owner ").append((ownerS!=null)?
					new StringBuffer().append(" = '").append(quoteLiteral(ownerS.toUpperCase())).append("')\n").toString():" like '%')\n").toString());
			if (!sdoResultSet.next()) {
				tableExists = false;
			}			
		} else {
			// SDO_GEOM_METADATA tables can't be dropped using oracle 8.1.6+, and 
			// USER_SDO_GEOM_METADATA  exist only if user has an INSERT, UPDATE or DELETE 
			// grant on the columns of the metadata table... so we can't easily check existence.
			// We suppose the table exist (will produce an error when trying to read upon it if not the case).
			return true;
		}
		qHandler.dispose();
		qHandler = null;
		return tableExists;
	}
	
	/**
	 * Returns the theme real extent or approximated extent
	 * (from metadata).
	 * @param connection the database connection.
	 * @param useExtentOf if true, a call to <code>SDO_TUNE.EXTENT_OF</code>
	 * is made to query the exact extent of all the geoms. (Warning: may be a long operation) 
	 * Otherwise, read an approximate of the extent from the metadata table.
	 */
	public final static IlvRect GetLayerExtent(Connection connection,
			String tableName, 
			String geometryColumnName, 
			String dimName1, 
			String dimName2, 
			boolean useExtentOf) throws SQLException {
		IlvRect rect = new IlvRect();
		if (useExtentOf) {
			QueryHandler qHandler = new QueryHandler(connection);
			// Attribute 4 of the returned geometry struct is its ordinate array, read as minx,
			// miny, maxx, maxy.
			ResultSet resSet = qHandler.executeQuery(new StringBuffer().append("select SDO_TUNE.EXTENT_OF('").append(quoteLiteral(tableName)).append("', '").append(quoteLiteral(geometryColumnName)).append("') from dual\n").toString());
			resSet.next();
			Struct extStruct = (Struct) resSet.getObject(1);
			Array ordArray = (Array) extStruct.getAttributes()[4];
			Number[] dimI = null;
			try {
				dimI = (Number[]) ordArray.getArray();
			}
			catch(ClassCastException ex) {
				new IlvMapFormatException("Wrong SDO_ORDINATES");
			}
			float minx = dimI[0].floatValue();
			float miny = dimI[1].floatValue();
			float maxx = dimI[2].floatValue();
			float maxy = dimI[3].floatValue();
			// Y is negated so the rectangle top is -maxy. Example: minx=0, miny=10, maxx=100,
			// maxy=50 gives rect(0, -50, 100, 40).
			rect.reshape(minx, (-maxy), Math.abs(maxx-minx), Math.abs(maxy-miny));
			resSet.close();
			qHandler.dispose();
			qHandler = null;			
		} else {
			// The owner comes from the tableName prefix; a null viewName selects the default
			// metadata view.
			String owner = IlvObjectSDOUtil.getOwner(tableName);
			IlvObjectSDOLayerMetaData layMetaData;
			layMetaData = IlvObjectSDOUtil.GetLayerMetaData(connection, 
					IlvObjectSDOUtil.getUnqualifiedName(tableName), 
					geometryColumnName, 
					null,
					owner);
			IlvObjectSDODimElement[] geomDimInfo = layMetaData.getDimElements();
			float lowerx = 0; float lowery = 0; float upperx = 0; float uppery = 0;
			// A dimension is picked by name, case-insensitive, or by position 0 and 1 when the
			// name is null. Example: X -180..180 and Y -90..90 give rect(-180, -90, 360, 180).
			// Unmatched axes stay 0.
			for (int j=0; j < geomDimInfo.length; j++) {
				if ((dimName1==null && j==0) || (dimName1!=null && geomDimInfo[j].getDimName().toUpperCase().equals(dimName1.toUpperCase()))) {
					lowerx = (float) geomDimInfo[j].getLowerBound();
					upperx = (float) (geomDimInfo[j].getUpperBound()-geomDimInfo[j].getLowerBound());
				}
				if ((dimName2==null && j==1) || (dimName2!=null && geomDimInfo[j].getDimName().toUpperCase().equals(dimName2.toUpperCase()))) {
					lowery = (float) -geomDimInfo[j].getUpperBound();
					uppery = (float) (geomDimInfo[j].getUpperBound()-geomDimInfo[j].getLowerBound());
				}
			}
			rect.reshape(lowerx, lowery, upperx, uppery);
		}
		return rect;
	}
	
	/**
	 * Returns the metadata for the given layer, or null
	 * if not present in the SDO_GEOM_METADATA table/view.
	 * @param connection the database connection.
	 * @param tableName the name of the table we want associated metadata.
	 * @param geometryColumn may be null - in this case, if more than one
	 * column holds spatial info the first found column is returned.
	 * @param viewName the SDO_GEOM_METADATA counterpart we use : USER_SDO_GEOM_METADATA, 
	 * DBA_* or ALL_*.
	 * @param owner the name of the owner of the spatial table. It also filters the "ALL_" and "DBA_" SDO_GEOM_METADATA tables.
	 */
	public final static IlvObjectSDOLayerMetaData GetLayerMetaData(
			Connection connection,  
			String tableName, 
			String geometryColumn, 
			String viewName, 
			String owner) throws SQLException {
		QueryHandler qHandler = new QueryHandler(connection);
		ResultSet sdoResultSet = null;
		// Check the SDO_GEOM_METADATA table (or counterpart) existence  :
		if (!CheckMetadataTableExistence(connection, owner)) {
			return null;
		}	
		// SDO_GEOM_METADATA table existence ensured at that point.
		String defaultView = "";
		if (!IlvObjectSDOUtil.IsUsing816(connection)) {
			// Before 8.1.6 the default is OWNER.SDO_GEOM_METADATA, using the JDBC user name when
			// owner is null; an explicit viewName overrides it.
			defaultView = new StringBuffer().append((owner != null ? owner : connection.getMetaData().getUserName()).toUpperCase()).append(".SDO_GEOM_METADATA").toString();
		} else {
			defaultView = "USER_SDO_GEOM_METADATA";
		}
		String sdoResultViewOrTable = (viewName==null)?defaultView.toUpperCase():viewName.toUpperCase();
		sdoResultSet = null;
		// Values are upper-cased and quoted; the view name itself is inserted as-is.
		String statement = new StringBuffer().append("select * from ").append(sdoResultViewOrTable).append(" where TABLE_NAME = '").append(quoteLiteral(tableName.toUpperCase())).append("' ").toString();
		if (geometryColumn != null) {
			statement = new StringBuffer().append(statement).append("and COLUMN_NAME = '").append(quoteLiteral(geometryColumn.toUpperCase())).append("' ").toString();
		}
		// Only the ALL_ and DBA_ views are filtered on OWNER; the USER view and per-owner tables
		// are not.
		if ((owner!= null) && (sdoResultViewOrTable.equals("ALL_SDO_GEOM_METADATA") || sdoResultViewOrTable.equals("DBA_SDO_GEOM_METADATA"))) {
			statement = new StringBuffer().append(statement).append("and OWNER = '").append(quoteLiteral(owner.toUpperCase())).append("' ").toString();
		}
		sdoResultSet = qHandler.executeQuery(new StringBuffer().append(statement).append("\n").toString());
		// Read the first matching row :
		if (!sdoResultSet.next()) {
			qHandler.dispose();
			qHandler = null;
			return null;
		}
		// Build the layer metadata :
		IlvObjectSDOLayerMetaData layerMetaData = readLayerMetaData(owner, sdoResultSet);
		if (geometryColumn != null) {
			// The requested column name, upper-cased, replaces the one read from the row.
			layerMetaData.setGeometryColumnName(geometryColumn.toUpperCase());
		}		
		// With no owner given, the stored owner becomes the connected user from USER_USERS. If no
		// row is returned it stays null.
		if (owner == null) {
			// Read the username for this connection :
			ResultSet userResultSet = qHandler.executeQuery("SELECT USERNAME FROM USER_USERS");
			if (userResultSet.next()) {
				layerMetaData.setOwnerName(userResultSet.getString(1));
			}
			userResultSet.close();
		}
		layerMetaData.metaDataViewName = sdoResultViewOrTable;
		qHandler.dispose();
		qHandler = null;
		// Close the open resource sets :
		if (sdoResultSet!=null) {
			sdoResultSet.close();
		}
		sdoResultSet = null;
		return layerMetaData;
	}

	private final static IlvObjectSDOLayerMetaData readLayerMetaData(String owner, ResultSet sdoResultSet) throws SQLException{
		// Get the string columns values :
		String tableName = sdoResultSet.getString("TABLE_NAME");
		String columnName = sdoResultSet.getString("COLUMN_NAME");
		// Get the DIMINFO array :
		Array dimInfo = (Array) sdoResultSet.getObject("DIMINFO");
		// Get the SRID if any and using 8.1.6+ DB
		Long srid = null;
		// The SRID column is read only on 8.1.6+. getLong returns 0 for SQL NULL, so both NULL and
		// 0 leave srid null.
		if (IlvObjectSDOUtil.IsUsing816(sdoResultSet.getStatement().getConnection())) {
			long begValue = sdoResultSet.getLong("SRID");
			if (begValue != 0) {
				srid = new Long(begValue);
			}
		}
		// Get the dimension elements :
		Object[] dimI = null;
		try {
			dimI = (Object[]) dimInfo.getArray();
		}
		catch(ClassCastException ex) {
			// Rethrown with a message naming the bad DIMINFO.
			throw new ClassCastException("Wrong SDO_DIM_ELEMENTS");
		}	
		IlvObjectSDODimElement[] dimInfoArray = new IlvObjectSDODimElement[dimI.length];
		int i=0;
		try {
			for (i=0; i < dimI.length; i++) {
				// Each SDO_DIM_ELEMENT has its fields stored the following way : name, lb (lower bound), 
				// ub (upper bound), tolerance.
				Object[] obj = ((Struct) dimI[i]).getAttributes();
				dimInfoArray[i] = new IlvObjectSDODimElement((String) obj[0],
						 ((Number) obj[1]).doubleValue(),
						 ((Number) obj[2]).doubleValue(),
						 ((Number) obj[3]).doubleValue());
			}
		}
		catch(ClassCastException ex) {
			// The message includes the index of the element that failed.
			throw new ClassCastException(new StringBuffer().append("Wrong SDO_DIM_ELEMENT at ").append(i).toString());
		}
		return new IlvObjectSDOLayerMetaData(owner,
						 tableName, columnName, 
						 srid, dimInfoArray);
		
	}
	
	/**
	 * Text before the last dot, e.g. "A.B.C" gives "A.B". No dot, or a leading dot as in ".T",
	 * gives null.
	 */
	static final String getOwner(String name) {
		if(name == null) return null;
		int pointPos = name.lastIndexOf('.');
		if(pointPos < 1) return null;
		return name.substring(0,pointPos);
	}
	
	/**
	 * Doubles each single quote for an SQL literal, e.g. it's becomes it''s. Null returns null.
	 */
	private static String quoteLiteral(String value) {
		if (value == null) return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') buf.append('\'');
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Text after the last dot, e.g. "A.B" gives "B" and ".T" gives "T". A name without a dot is
	 * returned unchanged.
	 */
	static final String getUnqualifiedName(String name) {
		if(name == null) return null;
		int pointPos = name.lastIndexOf('.');
		if(pointPos < 0) return name; 
		return name.substring(pointPos + 1);
	}
	
	
	//-----------------------------------------------------------------------------------
	
	/*
	 * Create a coordinate system for a given WKT, and cache it
	 * under the given SRID:
	 */
	static final IlvCoordinateSystem registerCoordinateSystem(long srid, String wkt) throws IlvProjectionException {
		// The factory is created lazily on first use. If fromWKT throws, the cache is left
		// unchanged; registering an SRID again replaces the earlier entry.
		if (coordinateSystemFactory == null)
			coordinateSystemFactory = new IlvWKTCoordinateSystemFactory(
																		new IlvWKTProjectionFactory(),
																		new IlvWKTDatumFactory());
		IlvCoordinateSystem cs = coordinateSystemFactory.fromWKT(wkt);

		Long sridKey = new Long(srid);
		coordinateSystemCache.put(sridKey, cs);
		return cs;
	}

	/*
	 * Retrieves a coordinate system for a given SRID from the cache.
	 */
	public static final IlvCoordinateSystem getCS(long srid) {
		// Returns null for any SRID never passed to registerCoordinateSystem.
		if (coordinateSystemFactory == null)
			coordinateSystemFactory = new IlvWKTCoordinateSystemFactory(
																		new IlvWKTProjectionFactory(),
																		new IlvWKTDatumFactory());
		IlvCoordinateSystem res = null;
		Long sridKey = new Long(srid);
		Object cached = coordinateSystemCache.get(sridKey);
		if(cached != null)
			res = (IlvCoordinateSystem) cached;
		return res;
	}

	/*
	 * Cached SRIDs and coordinate systems
	 * Key : SRID data type : Long, Entry data types : IlvCoordinateSystem.
	 */
	static HashMap    coordinateSystemCache = new HashMap(16);
	/**
	 * Keys are Long boxes of the SRID, so lookups must box the long the same way.
	 */
	static IlvWKTCoordinateSystemFactory coordinateSystemFactory = null;
	

}
