package ilog.views.maps.format.oracle;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.internalutil.QueryHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class manages the state of a connection to an Oracle table that
 * holds geometries stored in Oracle Spatial.
 * When writing Features, it inserts the coordinates in the spatial Table.
 * It can also populate the index tables.
 */
public class IlvSDOWriter {
    private int         elementId            = 0;
    private String      layerName            = "";
    private String      ownerName            = "";
    private QueryHandler queryHandler         = null;
    private CallableStatement initElementStatement = null;
    private CallableStatement addNodesStatement    = null;

    /**
     * Creates a new IlvSDOWriter that references an existing table.
     * @param connection the JDBC connection
     * @param layerName the name of the Table containing the spatial data
     * @param firstId the next id to use to write a new Feature
     * @param owner name of the owner of the table
     */
    public IlvSDOWriter(Connection connection, String layerName, int firstId,
			String owner) throws SQLException
    {
	queryHandler = new QueryHandler(connection);
	elementId = firstId;
	this.layerName = layerName;
	// The owner is compared with data dictionary entries, which hold unquoted names in uppercase.
	this.ownerName = owner.toUpperCase();
	prepareStatements();
    }

    /**
     * Creates a new IlvSDOWriter that creates a new table.
     * It creates the metadata tables that will be used by the Oracle Spatial
     * indexing and populate the SDO_LAYER table.
     * @param connection the JDBC connection used to create the tables
     * @param layerName the name of the Table containing the spatial data
     * @param dimNum the number of dimensions
     * @param lowerBound the lower limit of the layer's extent
     * @param upperBound the upper limit of the layer's extent */
    public IlvSDOWriter(Connection connection,
			String layerName,
			int dimNum,
			IlvCoordinate lowerBound, IlvCoordinate upperBound)
	throws SQLException {
	if (connection == null)
	    throw new IllegalArgumentException
		("The connection parameter is not connected.");
		
	queryHandler = new QueryHandler(connection);

	// New layers number their geometries from 1.
	this.elementId = 1;
	this.layerName = layerName;
	
	// The owner is the connected user, so the tables are created in that user's schema.
	ResultSet rs =
	    executeQuery("SELECT USERNAME FROM USER_USERS");
	rs.next();
	ownerName = rs.getString(1);
	rs.close();
	// The tables must exist before the statements are prepared against the layer.
	createTables(dimNum, lowerBound, upperBound);
	prepareStatements();
    }

    private void prepareStatements() throws SQLException {
	initElementStatement = queryHandler.prepareStoredProcedure
	    ( "begin " + 
	      " ? := SDO_GEOM.INIT_ELEMENT(?, ?); end;");
	// The layer name is bound once here; each element only rebinds the gid in parameter 3.
	initElementStatement.setString(2, layerName);

	StringBuffer parameters = new StringBuffer(1024);
	// ADD_NODES takes four leading arguments (layer, gid, element offset, element type) and then
	// 250 ordinates, so one call carries up to 125 X/Y pairs in parameters 5 through 254.
	for (int i=0; i<124; i++) {
	    parameters.append("?, ?, ");
	}
	parameters.append("?, ?");
	
	addNodesStatement = queryHandler.prepareStoredProcedure
	    ("begin " + 
	     " SDO_GEOM.ADD_NODES(?" + 
	     ", ?, ?, ?, "  + parameters.toString() + 
	     "); end;");
	addNodesStatement.setString(1, layerName);
    }

    /**
     * The layer name is concatenated into SQL text, so it must be one or more dot-separated
     * identifiers. Each part starts with a letter and continues with letters, digits, '_', '$' or
     * '#'. An empty name, a leading, trailing or doubled dot, or any other character raises
     * SQLException. For example, "SCOTT.ROADS" with "_SDOGEOM" gives "SCOTT.ROADS_SDOGEOM".
     */
    private String tableName(String suffix) throws SQLException {
	int n = layerName.length();
	boolean partStart = true;
	for (int i = 0; i < n; i++) {
	    char c = layerName.charAt(i);
	    if (partStart ? Character.isLetter(c)
		: (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#')) {
		partStart = false;
	    } else if (c == '.' && !partStart && i < n - 1) {
		partStart = true;
	    } else {
		throw new SQLException("Invalid layer name: " + layerName);
	    }
	}
	if (n == 0)
	    throw new SQLException("Invalid layer name: " + layerName);
	return layerName + suffix;
    }

    /** Returns the name of the owner. */
    public String getOwnerName() {
	return ownerName;
    }

    /** Returns the name of the layer.
     */
    public String getLayerName() {
	return layerName;
    }
    
    /** Returns the JDBC connection.
     */
    public Connection getConnection() {
	return queryHandler.getConnection();
    }
    
    private void insertLayerInfo(int topLevel) throws SQLException {
	//insert into xxx_SDOLAYER
	int dimNum = countCoordinateDimensions();
	// The existing row is deleted first, so _SDOLAYER keeps a single row describing the layer.
	String sql =
	    "delete from " + tableName("_SDOLAYER");
	executeQuery(sql);
	sql =
	    "begin\n\tinsert into " + tableName("_SDOLAYER")
	    + " values (" + dimNum + ", " + topLevel + ", NULL);\nend ;\n";
	executeQuery(sql).close();
	commit();
    }

    private void insertDimensions(IlvCoordinate lowerBound,
				  IlvCoordinate upperBound)
    throws SQLException{
	ResultSet res;
	String request =
	    "insert into " + tableName("_SDODIM")
	    + " values (" + "1, " + lowerBound.x + ", " + upperBound.x +
	    ", 0.00005, 'X')\n";
	res = executeQuery(request);
	request =
	    "insert into " + tableName("_SDODIM")
	    + " values (" + "2, " + lowerBound.y + ", " + upperBound.y +
	    ", 0.00005, 'Y')\n";
	res = executeQuery(request);
	commit();
	res.close();
    }




    private final void writeLineString(IlvMapLineString l) throws SQLException {
	int elemType = 2;
        writeCoordinates(elemType, l);
    }


    private final void writePolygon(IlvMapPolygon p) throws SQLException {
	int elemType = 3;
	int nbInteriorRings = p.getInteriorRingCount();
	IlvMapLineString ring = (IlvMapLineString)p.getExteriorRing().getOutline();
	// Starting at -1 writes the exterior ring first, then interior rings 0 to count-1 in order.
	// Writing stops at the first interior ring whose outline is null.
	int i = -1;
	do {
	    writeCoordinates(elemType, ring);
	    if (++i >= nbInteriorRings)
		return;
	    ring = (IlvMapLineString) p.getInteriorRing(i).getOutline(); //can be null, the element can have an empty interior
	} while (ring != null);
    }


    private final void writePoint(IlvMapPoint p) throws SQLException {
	writeCoordinate(p.getPoint());
    }


    private final void writeCoordinate(IlvCoordinate coord) throws SQLException {
        //calls SDO_GEOM.INIT_ELEMENT and SDO_GEOM.ADD_NODES
        initElementStatement.registerOutParameter(1, Types.INTEGER);  /*elemOffset*/
        initElementStatement.setInt(3, elementId); /*gid*/
        initElementStatement.execute();
        int elemOffset = initElementStatement.getInt(1);
        addNodesStatement.setInt(2, elementId);
        addNodesStatement.setInt(3, elemOffset);
        addNodesStatement.setInt(4, 1);
        // Elements have type 1 here. Every unused ordinate slot up to parameter 254 must still be
        // bound, so the 124 remaining pairs are set to NULL.
        int cur = 7;
        addNodesStatement.setDouble(5, coord.x);
        addNodesStatement.setDouble(6, coord.y);
        for (int i = 2; i<=125; i++) {
            addNodesStatement.setNull(cur, Types.DOUBLE);
            addNodesStatement.setNull(cur+1, Types.DOUBLE);
            cur+=2;             
        }
        addNodesStatement.execute();
    }



    private final void writeMultiPoints(int elemType, IlvMapMultiPointInterface mp) throws SQLException {
        //calls SDO_GEOM.INIT_ELEMENT and SDO_GEOM.ADD_NODES
    	int count = mp.getPointCount();
        initElementStatement.registerOutParameter(1, Types.INTEGER);  /*elemOffset*/
        initElementStatement.setInt(3, elementId); /*gid*/
        initElementStatement.execute();
        int elemOffset = initElementStatement.getInt(1);
        addNodesStatement.setInt(2, elementId);
        addNodesStatement.setInt(3, elemOffset);
        addNodesStatement.setInt(4, elemType);
        int cur = 5;
        int start;
        for (start = 1; start<=count; start++) {
            IlvCoordinate coord = mp.getPoint(start-1);
            addNodesStatement.setDouble(cur, coord.x);
            addNodesStatement.setDouble(cur+1, coord.y);
            cur+=2;
            if (start % 125 == 0) {
                addNodesStatement.execute();
                addNodesStatement.setInt(2, elementId);
                addNodesStatement.setInt(3, elemOffset);
                addNodesStatement.setInt(4, elemType);                
                cur = 5;
            }
        }
	if (start % 125 != 0) {
	    for (int i = start % 125; i<=125; i++) {
                addNodesStatement.setNull(cur, Types.DOUBLE);
                addNodesStatement.setNull(cur+1, Types.DOUBLE);
                cur+=2;
	    }
	    addNodesStatement.execute();
	}
    }    
    
    private final void writeCoordinates(int elemType, IlvMapLineString l) throws SQLException {
        //calls SDO_GEOM.INIT_ELEMENT and SDO_GEOM.ADD_NODES
    	int count = l.getPointCount();
        initElementStatement.registerOutParameter(1, Types.INTEGER);  /*elemOffset*/
        initElementStatement.setInt(3, elementId); /*gid*/
        initElementStatement.execute();
        int elemOffset = initElementStatement.getInt(1);
        addNodesStatement.setInt(2, elementId);
        addNodesStatement.setInt(3, elemOffset);
        addNodesStatement.setInt(4, elemType);
        // Points are sent in chunks of 125. When a chunk is full, it is executed and filling
        // restarts at parameter 5 for the next chunk under the same gid and offset.
        int cur = 5;
        int start;
        for (start = 1; start<=count; start++) {
            IlvCoordinate coord = l.getPoint(start-1);
            addNodesStatement.setDouble(cur, coord.x);
            addNodesStatement.setDouble(cur+1, coord.y);
            cur+=2;
            if (start % 125 == 0) {
                addNodesStatement.execute();
                addNodesStatement.setInt(2, elementId);
                addNodesStatement.setInt(3, elemOffset);
                addNodesStatement.setInt(4, elemType);                
                cur = 5;
            }
        }
	// Unfilled slots of the last chunk are padded with NULL before it is executed. For example, 3
	// points fill parameters 5 to 10, and pairs 4 to 125 become NULL up to parameter 254. A last
	// chunk of 124 points is sent too; a full one was sent in the loop.
	if ((start - 1) % 125 != 0) {
	    for (int i = (start - 1) % 125 + 1; i<=125; i++) {
                addNodesStatement.setNull(cur, Types.DOUBLE);
                addNodesStatement.setNull(cur+1, Types.DOUBLE);
                cur+=2;
	    }
	    addNodesStatement.execute();
	}
    }


    /** Writes the given Map Feature in the Oracle Spatial Table.
     * @param mapFeature the feature to write.
     * @exception IlvMapFormatException if the geometry is of an unknown type.
     */
    public void writeFeature(IlvMapFeature mapFeature) throws Exception {
	IlvMapGeometry geo = mapFeature.getGeometry();
	if (geo instanceof IlvMapPoint) {
	    writePoint((IlvMapPoint)geo);
	}
	else if (geo instanceof IlvMapLineString) {
	    writeLineString((IlvMapLineString)geo);
	}
	else if (geo instanceof IlvMapPolygon) {
	    writePolygon((IlvMapPolygon)geo);
	}
	else if (geo instanceof IlvMapMultiPoint) {
	    IlvMapMultiPoint p = (IlvMapMultiPoint)geo;
    
	    // Each point of a multipoint becomes its own single-point element under the feature's gid.
	    int count = p.getPointCount();
	    for (int j = 0; j<count; j++) {
	    	IlvCoordinate point = p.getPoint(j);
	        writeCoordinate(point);
	    }
	}
	else if (geo instanceof IlvMapMultiCurve) {
	    IlvMapMultiCurve c = (IlvMapMultiCurve)geo;
	    int count = c.getCardinal();
	    for (int j=0; j<count; j++) {
	        writeLineString((IlvMapLineString)c.getCurve(j));
	    }
	}
	else if (geo instanceof IlvMapMultiArea) {
	    IlvMapMultiArea a = (IlvMapMultiArea)geo;
	    int count = a.getCardinal();
	    for (int j=0; j<count; j++) {
		writePolygon((IlvMapPolygon)a.getArea(j));
	    }
	}
	else {
	    String message =
		"Can't save "+geo.getClass().getName()+ " geometries. " +
		"Only Points, LineStrings and Polygons are supported";
	    throw new IlvMapFormatException(message);
	}
	// One gid per feature: multi-geometries write several elements under the same gid. The id
	// advances only after a successful write, so an unsupported geometry leaves it unchanged.
	elementId++;
    }

    /** Writes the Features obtained from the FeatureIterator
     * in the Oracle Spatial Table.
     * @param fi the feature iterator to read.
     * @return the total amount of written Features.
     * @exception IlvMapFormatException if a geometry is of an unknown type.
     */
    public int writeFeatureIterator(IlvMapFeatureIterator fi) throws Exception
    {
	int count = 0;
	// A null iterator writes nothing and does not commit.
	if (fi == null)
	    return 0;
	for (IlvMapFeature f = fi.getNextFeature(); f != null;
	     f = fi.getNextFeature()) {
	    writeFeature(f);
	    count++;
	}
	// Everything is committed once at the end. If a feature fails partway, the earlier rows are
	// left uncommitted on the connection.
	commit();
	return count;
    }

    private void createIndexTable() throws SQLException {
	int codeSize;
	String sql =
	    "select SDO_ADMIN.SDO_CODE_SIZE(?) from dual\n";
	PreparedStatement ps = getConnection().prepareStatement(sql);
	ps.setString(1, layerName);
	ResultSet res = ps.executeQuery();
	res.next();
	// The RAW columns are sized one byte larger than the code size reported for the layer.
	codeSize = res.getInt(1) + 1;
	res.close();
	ps.close();

	sql =
	    "create table " + tableName("_SDOINDEX") + "\n"
	    + "(\n"
	    + "sdo_gid   NUMBER(10),\n"
	    + "sdo_groupcode   RAW(" + codeSize + "),\n"
	    + "sdo_code   RAW(" + codeSize + "),\n"
	    + "sdo_maxcode   RAW(" + codeSize + "),\n"
	    + "sdo_meta   RAW(" + codeSize + ")\n" + ")";

	executeQuery(sql).close();
    }

    private void createTables(int dimNum,
			      IlvCoordinate lowerBound,
			      IlvCoordinate upperBound)
	throws SQLException {
	String sql = "";

	//create XXX_SDOLAYER table 
	sql =
	    "create table " + tableName("_SDOLAYER") + "\n"
	    + "(\n"
	    +     "sdo_ordcnt   NUMBER(4),\n"
	    +     "sdo_level    NUMBER(4),\n"
	    +     "sdo_numtiles    NUMBER\n"
	    + ")";

	executeQuery(sql).close();

	//create TABLE XXX_SDODIM
	sql =
	    "create table " + tableName("_SDODIM") + "\n"
	    + "(\n"
	    + "sdo_dimnum   NUMBER(4),\n"
	    + "sdo_lb   NUMBER,\n"
	    + "sdo_ub   NUMBER,\n"
	    + "sdo_tolerance NUMBER(10,10),\n"
	    + "sdo_dimname   VARCHAR2(10)\n"
	    + ")\n";

	executeQuery(sql).close();

	//create table xxx_SDOGEOM
	sql =
	    "create table " + tableName("_SDOGEOM") + "\n" + "(\n"
	    + "sdo_gid    NUMBER(10),\n"
	    + "sdo_eseq   NUMBER(10),\n"
	    + "sdo_etype  NUMBER(4),\n" + "sdo_seq    NUMBER(10),\n";
	// The last pair is appended outside the loop so that its column has no trailing comma. dimNum
	// X/Y pairs are created in all.
	for (int i = 1; i < dimNum; i++)
	    sql = sql + "SDO_X" + i + "     NUMBER,\n" + "SDO_Y" + i
		+ "     NUMBER,\n";

	sql = sql + "SDO_X" + dimNum + "     NUMBER,\n" + "SDO_Y" + dimNum
	          + "     NUMBER\n" + ")";
	executeQuery(sql).close();
	
	sql =
	    "create index " + tableName("_INDEX") + " on "
	    + tableName("_SDOGEOM") + " (SDO_GID)\n";
	executeQuery(sql).close();

	insertDimensions(lowerBound, upperBound);
	insertLayerInfo(0);
    }


    /** Creates the index table and populates the indexes of the Layer.
     * @param topLevel the top level of the index */
    public void populateIndexes(int topLevel) throws SQLException {
	// The index table is created only if it does not already exist in the owner's schema, so
	// repeated calls reuse it.
	PreparedStatement ps = getConnection().prepareStatement
	    ( "select count(*) from SYS.ALL_OBJECTS\n" + "\twhere (object_name = ?"
	      + " and\n" + "\t\tobject_type = 'TABLE' and\n"
	      + "\t\t" + "owner = ?)\n" );
	ps.setString(1, (layerName + "_SDOINDEX").toUpperCase());
	ps.setString(2, ownerName);
	ResultSet res = ps.executeQuery();
	res.next();
	int found = res.getInt(1);
	res.close();
	ps.close();
	if (found == 0)
	    createIndexTable();

	// The layer row is rewritten with the new level before populate_index runs.
	insertLayerInfo(topLevel);

	String sql =
	    "begin\n\tsdo_admin.populate_index(?);\nend;\n";
	CallableStatement populate = queryHandler.prepareStoredProcedure(sql);
	populate.setString(1, layerName);
	populate.execute();
	populate.close();
	commit();
    }

    /**
     * Returns the number of ordinate columns: all columns of _SDOGEOM minus the four fixed ones.
     * For example, dimNum 2 creates SDO_X1, SDO_Y1, SDO_X2, SDO_Y2, giving 8 - 4 = 4.
     */
    private int countCoordinateDimensions() throws SQLException {
	try {
	    PreparedStatement ps = getConnection().prepareStatement
		( "select count(*) from SYS.ALL_TAB_COLUMNS\n"
		  + "\twhere (table_name = ? and owner = ?)\n" );
	    ps.setString(1, (layerName + "_SDOGEOM").toUpperCase());
	    ps.setString(2, ownerName);
	    ResultSet rs = ps.executeQuery();
	    rs.next();
	    int dimNum = rs.getInt(1) - 4;
	    rs.close();
	    ps.close();
	    return dimNum;
	}
	catch (SQLException ex) {
	    throw ex;
	}
    }

    final ResultSet executeQuery( final String sql) throws SQLException {
	return queryHandler.executeQuery(sql);
    }

    final void commit() throws SQLException{
        queryHandler.commit();
    }
}
