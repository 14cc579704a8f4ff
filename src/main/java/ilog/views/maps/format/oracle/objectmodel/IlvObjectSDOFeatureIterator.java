/*
 * Turns each row of a JDBC result set whose geometry column holds an Oracle Spatial SDO_GEOMETRY
 * struct into one map feature with a geometry, an optional key id, a coordinate system and typed
 * attributes. getNextFeature moves the cursor, either directly or through getNextFeatureId when a
 * key extractor is set. It unpacks the struct parts, then makeGeometry dispatches on the geometry
 * type to builders. The builders walk the SDO_ELEM_INFO triplets with ElemInfoIterator and read x
 * and y from the ordinate array using the stride and the xIndex/yIndex positions that loadMetadata
 * fixes. Geometries, coordinates, rings and line strings come from shared instances and growing
 * pools that each call overwrites, so a returned feature stays valid only until the next call.
 * Attribute decoders are built from the result set metadata on first use, and dispose closes the
 * cursor and any statement the iterator opened itself.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.geometry.IlvMapArcString;
import ilog.views.maps.geometry.IlvMapCircle;
import ilog.views.maps.geometry.IlvMapCircularRing;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapRingInterface;
import ilog.views.maps.geometry.IlvMapSegment;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapSegmentString;
import ilog.views.maps.internalutil.IlvMapCircleInfo;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sql.ARRAY;

/**
 * <code>IlvLookAheadFeatureIterator</code> implementation used to read map
 * features from an Oracle Spatial database using the Object-Relational model
 * <code>SDO_GEOMETRY</code>.
 * <p>
 * The following attributes of the <code>SDO_GEOMETRY</code> object are read:
 * <ul>
 * <li><code>SDO_GTYPE</code></li>
 * <li><code>SDO_SRID</code></li>
 * <li><code>SDO_POINT</code></li>
 * <li><code>SDO_ELEM_INFO</code></li>
 * <li><code>SDO_ORDINATES</code></li>
 * </ul>
 *
 * The following tables are used:
 * <ul>
 * <li><code>MDSYS.CS_SRS</code>: used to find coord sys</li>
 * <li><code>SDO_GEOM_METADATA</code>,
 * <code>USER_SDO_GEOM_METADATA</code>: metadata about coordinates </li>
 * </ul>
 *
 * @see ilog.views.maps.format.oracle.IlvSDOException
 */
public class IlvObjectSDOFeatureIterator
    implements IlvLookAheadFeatureIterator {

    /**
     * Static, so it is shared by every instance: the first constructor that runs sets it, and
     * later instances skip the notification.
     */
    private static boolean initialized = false;
    private ResultSet resultSet = null;
    /**
     * Set only by the constructor that runs the query itself; when the caller supplies the
     * ResultSet it stays null and dispose leaves the caller's statement open.
     */
    private Statement ownedStatement = null;
    /**
     * A non-null value here overrides the per-row SDO_SRID lookup in getNextFeature.
     */
    private IlvCoordinateSystem coordinateSystem = null;
    /**
     * The single feature object that every getNextFeature call fills and returns; the next call
     * overwrites it.
     */
    private final IlvMapFeature feature = new IlvMapFeature();
    /**
     * 1-based JDBC index of the SDO_GEOMETRY column, as returned by findGeometryColumn.
     */
    private int geometryColumn = 0;
    /**
     * Number of ordinates per vertex in SDO_ORDINATES; loadMetadata sets it to the DIMINFO length,
     * so with stride 3 vertex k starts at 1-based ordinate offset 1+3k.
     */
    private int stride = 2;
    private IlvAttributeInfoProperty attributeInfo = null;
    private IlvFeatureAttributeProperty attributes = null;
    /**
     * Built on the first makeAttributes call and then reused for every later row, and across
     * reset.
     */
    private IlvObjectSDOFeatureIterator._AttributeDecoder[] decoders = null;
    private boolean loadAttributes = true;
    /**
     * Reused for every feature: makeGeometry clears it and readElemInfo loads the current row's
     * SDO_ELEM_INFO into it.
     */
    private final ElemInfoIterator elemInfo = new ElemInfoIterator(null);
    /**
     * When true, ordinates and element info are read with oracle.sql.ARRAY
     * getDoubleArray/getIntArray; otherwise they are read as Number[] through java.sql.Array and
     * converted.
     */
    private boolean newDriver = false;
    /**
     * -1 means no SRID is known; otherwise it holds the SDO_SRID of the last row read while no
     * coordinate system was forced.
     */
    private long currentSRID = -1;
    private IlvObjectSDOKeyExtractor keyExtractor = null;
    /**
     * Lookahead state: when idFetched is true, getNextFeatureId has already advanced the cursor
     * and cached this row's key, so getNextFeature or skipNextFeature must use that row without
     * calling next again.
     */
    private Object currentId = null;
    private boolean idFetched = false;
    /**
     * Positions of x and y inside one vertex, also used to pick attributes of SDO_POINT; they are
     * added to 1-based SDO offsets minus one, e.g. offset 1 with xIndex 0 reads ordinates[0].
     */
    private int xIndex = -1;
    private int yIndex = -1;

    // shared geometries
    private final IlvCoordinate sharedCoordinate = new IlvCoordinate();
    /**
     * The shared instances below are returned directly while reuseShared is true, so their
     * contents change with every feature.
     */
    private final IlvMapPoint sharedPoint = new IlvMapPoint(sharedCoordinate);
    private final IlvMapMultiPoint sharedMultiPoint = new IlvMapMultiPoint();
    private final IlvMapLineString sharedLineString = new IlvMapLineString();
    private final IlvMapArcString sharedArcString = new IlvMapArcString(new IlvCoordinate(0, 0));
    private final IlvMapCurveString sharedCurveString = new IlvMapCurveString();
    private final IlvMapMultiCurve sharedMultiCurve = new IlvMapMultiCurve();
    private final IlvMapCircle sharedCircle = new IlvMapCircle(new IlvCoordinate(0, 0), 0);
    private final IlvMapPolygon sharedPolygon = new IlvMapPolygon(null);
    private final IlvMapMultiArea sharedMultiArea = new IlvMapMultiArea();
    /**
     * Solver object reused by readCircle to derive a circle from three points on it.
     */
    private final IlvMapCircleInfo circleInfo = new IlvMapCircleInfo();
    /**
     * Cleared only while makeGeometryCollection runs, so that each collection member gets its own
     * geometry object instead of a shared one the next member would overwrite.
     */
    private boolean reuseShared = true;
    /**
     * Returned for geometry types 4 and 2004 and emptied at the start of each such read.
     */
    private final IlvMapGeometryCollection sharedCollection =
        new IlvMapGeometryCollection();
    /**
     * Object pools: getNextFeature resets coordinateCount and ringCount, so pooled coordinates and
     * rings are handed out again from the start for each feature.
     */
    private IlvCoordinate[] coordinatePool = null;
    private int coordinateCount = 0;
    private IlvMapSegmentRing[] ringPool = null;
    private int ringCount = 0;
    private IlvMapLineString[] lineStringPool = null;
    private int lineStringCount = 0;
    /**
     * Parts of the current SDO_GEOMETRY struct, indexed by the code as 0 type, 1 SRID, 2 point, 3
     * element info, 4 ordinates; null when the geometry column is SQL NULL.
     */
    private Object[] structAttributes = null;

    /**
     * Constructor for an IlvObjectSDOFeatureIterator.
     *
     * @param con   a connection to the database.
     * @param query A sql query whose ResultSet will be used to create features.
     * @param geometryColumn The name of the column containing the SDO_GEOMETRY object
     * @param keyColumn The column containing the feature primary key.
     * @param xColumn (optional) the name of the column containing X coordinate,
     * <code>null</code> for default.
     * @param yColumn (optional) the name of the column containing Y coordinate,
     * <code>null</code> for default.
     * @exception java.sql.SQLException if there's a database error
     */
    public IlvObjectSDOFeatureIterator(Connection con,
                                 String  query,
				 String  geometryColumn,
                                 String keyColumn,
                                 String xColumn,
                                 String yColumn) throws SQLException
    {
	// The statement created by executeQuery2 is kept so that dispose can
	// close it.
	this(IlvObjectSDOFeatureIterator.executeQuery2(con, query),
             geometryColumn, keyColumn == null
                             ? null
                             : new IlvDefaultObjectSDOKeyExtractor(keyColumn),
             xColumn, yColumn);
        // This assignment must follow the delegated this(...) call, which Java requires to come
        // first; the other constructors leave ownedStatement null so they never close a statement
        // the caller owns.
        ownedStatement = resultSet.getStatement();
    }

    /**
     * Constructor for an IlvObjectSDOFeatureIterator.
     * <p>
     * Default x and y columns are implied: <code>X</code> <code>Y</code>
     *
     * @param resultSet The result set from a query.
     * @param geometryColumn The name of the column containing the SDO_GEOMETRY object
     * @param keyColumn The column containing the feature primary key.
     * @exception java.sql.SQLException if there's a database error
     */
    public IlvObjectSDOFeatureIterator(ResultSet resultSet,
 				 String    geometryColumn,
                                 String keyColumn) throws SQLException
    {
	// Passing "X" and "Y" rather than null makes loadMetadata look up dimensions with those names
	// in DIMINFO instead of taking the 0/1 default.
	this(resultSet, geometryColumn, keyColumn, "X", "Y");
    }

    /**
     * Constructor for an IlvObjectSDOFeatureIterator.
     *
     * @param resultSet The result set from a query.
     * @param geometryColumn The name of the column containing the SDO_GEOMETRY object
     * @param keyColumn The column containing the feature primary key.
     * @param xColumn (optional) the name of the column containing X coordinate,
     * <code>null</code> for default.
     * @param yColumn (optional) the name of the column containing Y coordinate,
     * <code>null</code> for default.
     * @exception java.sql.SQLException if there's a database error
     */
    public IlvObjectSDOFeatureIterator(ResultSet resultSet,
 				 String    geometryColumn,
                                 String keyColumn,
                                 String xColumn,
                                 String yColumn) throws SQLException
    {
	// A null key column leaves the iterator without a key extractor: getNextFeatureId then returns
	// null and getNextFeature advances the cursor itself.
	this (resultSet, geometryColumn,
              keyColumn == null
              ? null
              : new IlvDefaultObjectSDOKeyExtractor(keyColumn),
                xColumn, yColumn);
    }

    /**
     * Constructor for an IlvObjectSDOFeatureIterator.
     *
     * @param resultSet The result set from a query.
     * @param geometryColumn The name of the column containing the SDO_GEOMETRY object
     * @param keyExtractor The extractor of the feature primary key.
     * @param xColumn (optional) the name of the column containing X coordinate,
     * <code>null</code> for default.
     * @param yColumn (optional) the name of the column containing Y coordinate,
     * <code>null</code> for default.
     * @exception java.sql.SQLException if there's a database error
     */
    public IlvObjectSDOFeatureIterator(ResultSet resultSet,
 				 String    geometryColumn,
                                 IlvObjectSDOKeyExtractor keyExtractor,
                                 String xColumn,
                                 String yColumn) throws SQLException
    {
	// The column name is resolved to its 1-based index before delegating; loadMetadata runs
	// afterwards because it needs the result set the delegated constructor stores.
	this(resultSet, findGeometryColumn(resultSet, geometryColumn),
             keyExtractor,
             xColumn, yColumn);
        loadMetadata(geometryColumn, xColumn, yColumn);
    }

    /**
     * Core constructor that receives the column index directly; it does not call loadMetadata, so
     * stride, xIndex and yIndex keep whatever values the fields hold.
     */
    IlvObjectSDOFeatureIterator(ResultSet resultSet,
				int geometryColumn,
                                IlvObjectSDOKeyExtractor keyExtractor,
                                String xColumn,
                                String yColumn) throws SQLException
    {
        // Fires a property change carrying the maps product class and its release date, guarded by
        // the static flag so it happens once for all instances.
        if (!initialized) {
            Jlm.fireFloatPropertyChanged("Module-Maps",
                                                (IlvObjectSDOFeatureIterator.mapsProductClass == null ? (IlvObjectSDOFeatureIterator.mapsProductClass = classForName("ilog.views.maps.IlvMapsProduct")) : IlvObjectSDOFeatureIterator.mapsProductClass),
                                                IlvMapsProduct.getReleaseDate());
            initialized = true;
        }
	this.resultSet = resultSet;
        this.keyExtractor = keyExtractor;
	this.geometryColumn = geometryColumn;

        // allocate object pools
        coordinatePool = new IlvCoordinate[256];
        for (int i = 0; i < 256; i++) {
            coordinatePool[i] = new IlvCoordinate();
        }

        ringPool = new IlvMapSegmentRing[16];
        for (int i = 0; i < 16; i++) {
            ringPool[i] = new IlvMapSegmentRing();
        }

        lineStringPool = new IlvMapLineString[64];
        for (int i = 0; i < 64; i++) {
            lineStringPool[i] = new IlvMapLineString();
        }

        // The driver name is matched by substring, so only drivers whose name contains "Oracle"
        // can switch to the ARRAY fast paths.
        DatabaseMetaData dbmd =
            resultSet.getStatement().getConnection().getMetaData();
        if (dbmd.getDriverName().indexOf("Oracle") != -1) {
            // Check the driver version
            try {
                String driverVersion = dbmd.getDriverVersion();
                driverVersion.trim();
                // split the version number to find old or new driver
                StringTokenizer st = new StringTokenizer(driverVersion, ".");
                String majorS  = st.nextToken();
                String minorS = st.nextToken();
                String updateS = st.nextToken();

                int major = Integer.parseInt(majorS);
                int minor = Integer.parseInt(minorS);
                int update = Integer.parseInt(updateS);

                // Any major version above 8 also selects the new path; e.g. "10.2.0" gives major
                // 10 and sets newDriver.
                if ((major >= 8 && minor >= 1 && update >= 7) ||
                    major > 8) {
                    // use the new code paths with getDoubleArray
                    newDriver = true;
                }
            }
            catch (NumberFormatException e) {
                // assume new driver
                newDriver = true;
            }
        }
    }

    /**
     * Resets this feature iterator to use the specified result set.
     *
     * @param resultSet The ResultSet holding the geometries of this iterator.
     */
    void reset(ResultSet resultSet) {
        // Rebinds the iterator to another cursor and clears per-feature state. Decoders, attribute
        // info, metadata-derived indexes and pools are kept, so the new result set must have the
        // same column layout.
        this.resultSet = resultSet;
        this.currentId = null;
        this.idFetched = false;
        this.ringCount = 0;
        feature.setGeometry(null);
        feature.setAttributes(null);
        elemInfo.setElemInfo(null);
        sharedLineString.removeAll();
        sharedArcString.removeAll();
        sharedCurveString.removeAll();
        sharedPolygon.removeInteriorRings();
        sharedCollection.removeAll();
        sharedMultiPoint.removeAll();
        sharedMultiCurve.removeAll();
        sharedMultiArea.removeAll();
    }

    /**
     * The statement is referenced only by the returned result set; the constructor gets it back
     * through getStatement.
     */
    private final static ResultSet executeQuery2(Connection con,
                                                 String     query)
         throws SQLException
    {
        Statement stmt = con.createStatement();
        return stmt.executeQuery(query);
    }

    /**
     * Case-insensitive linear scan over the result set columns that returns the 1-based index of
     * the first match; e.g. "geom" against columns ID, NAME, GEOM returns 3.
     */
    private final static int
        findGeometryColumn(ResultSet resultSet,
                                   String    columnName) throws SQLException
    {
        if (columnName == null) {
            throw new IllegalArgumentException("Geometry column name must be non null");
        }
        ResultSetMetaData meta = resultSet.getMetaData();
        int count = meta.getColumnCount();
        for (int i=0; i<count; i++) {
            if (meta.getColumnName(i+1).equalsIgnoreCase(columnName)) {
                return i+1;
            }
        }
        throw new SQLException("No GEOMETRY column found");
    }

    /**
     * Derives stride, xIndex and yIndex from DIMINFO in the spatial metadata for the geometry
     * column. When both requested dimension names are null it keeps the default 2D layout and runs
     * no query.
     */
    private void loadMetadata(String col, String xCol, String yCol)
	throws SQLException
    {
	// First find out what coordinates correspond to x and y

	QueryHandler qMaker =
            new QueryHandler(resultSet.getStatement().getConnection());
	ResultSet rs = null;

	// Upper-cased before it is compared with COLUMN_NAME in the metadata query.
	col=new String(col.toUpperCase());
	// default

	if (xCol==null) xIndex=0;
	if (yCol==null) yIndex=1;
	// The early return happens only when both names are null; if only one is null, that index
	// takes its default and the other is looked up in DIMINFO.
	if (xIndex==0 && yIndex==1){
	    stride=2;
	    return;
	}

	// get the user_name
	rs = qMaker.executeQuery("SELECT USERNAME FROM USER_USERS");
	String userName = null;
	if (rs.next()) {
	    userName = rs.getString(1);
	}
	else {
	    throw new SQLException("No User Name found.");
	}

	// get current column name, ie table name.
	ResultSetMetaData meta1 = resultSet.getMetaData();
	int ncols1 = meta1.getColumnCount();
	String[] columnNames = new String[ncols1];
	for (int i=0; i<ncols1; i++) {
	    columnNames[i] = meta1.getColumnName(i+1);
	}

	userName = userName.toUpperCase();

	// look for sdo_geom_metadata table

	if (!IlvObjectSDOUtil.CheckMetadataTableExistence(resultSet.getStatement().getConnection(), userName)) {
	    throw new SQLException("No meta data table found.");
	}

	// quote the column name for use in a SQL literal
	String quotedCol = col.replace("'", "''");

	// then load data from it
	if (IlvObjectSDOUtil.IsUsing816(resultSet.getStatement().getConnection())) {
	    rs = qMaker.executeQuery(
				     "select * from USER_SDO_GEOM_METADATA "
				     + "where column_name = '"
				     + quotedCol
				     + "'\n");
	} else {
	    rs = qMaker.executeQuery(
				     "select * from "
				     + userName
				     + ".SDO_GEOM_METADATA"
				     + " where column_name = '"
				     + quotedCol
				     + "'\n");
	}

	// A missing row for the column is reported with the same message as a missing table.
	if (!rs.next()) {
	    throw new SQLException("No meta data table found.");
	}

	// get the new metadata info
	ResultSetMetaData meta2 = rs.getMetaData();
	Object[] dimInfo = null;
	// stride becomes the DIMINFO length of each row inspected; e.g. a DIMINFO with X, Y and Z
	// entries gives stride 3, and if they are named X and Y then xIndex 0 and yIndex 1.
	stride = 0;

	boolean foundX = false;
	boolean foundY = false;
        boolean found = false;
	String dimName;

        // Rows are scanned until both dimensions are found and TABLE_NAME matches a query column,
        // or until the rows run out; stride, xIndex and yIndex keep the values from the last row
        // inspected.
        do {
            // DIMINFO is an array of structs, one per dimension, in ordinate order, so position i
            // here is the offset of that dimension within a vertex.
            dimInfo = (Object[])((Array)rs.getObject("DIMINFO")).getArray();
            stride = dimInfo.length;
            String tableName = rs.getString("TABLE_NAME");
            // get x y index
            for (int i=0; i<stride; i++) {
                Struct st = (Struct)dimInfo[i];
                if (st != null) {
                    // The first attribute of each DIMINFO element is the dimension name, which is
                    // compared with the requested column names ignoring case, as the layer extent
                    // and the tile loader compare them.
                    dimName = (String)st.getAttributes()[0];
                    if (dimName.equalsIgnoreCase(xCol)){
                        xIndex=i;
                        foundX=true;
                    }
                    if (dimName.equalsIgnoreCase(yCol)){
                        yIndex=i;
                        foundY=true;
                    }
                    dimName=null;

                    // look for the current column name
                    if (foundX && foundY) {
                        // A separate index is used so the outer dimension loop is not disturbed.
                        for (int j = 0; j < ncols1; j++) {
                            // TABLE_NAME is compared case-sensitively, unlike the dimension names
                            // above.
                            if (tableName.equals(columnNames[j])) {
                                found = true;
                                break;
                            }
                        }
                    }
                    st = null;
                }
            }
        } while (rs.next() && !found);

	// The metadata cursor and its query handler are released before returning.
	rs.close();
	qMaker.dispose();
	dimInfo = null;
	meta2 = null;
	qMaker = null;

    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getCoordinateSystem
     */
    public IlvCoordinateSystem getCoordinateSystem() {
	return coordinateSystem;
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#isGeoreferenced
     */
    public boolean isGeoreferenced() {
	// True only when a coordinate system was forced through setCoordinateSystem; SRIDs read from
	// rows do not count here.
	return coordinateSystem != null;
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getDefaultFeatureRenderer
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
	// A new renderer is created on every call.
	return new IlvDefaultFeatureRenderer();
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#setCoordinateSystem
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
	// A non-null system also clears currentSRID, so getCurrentSRID returns null while it applies;
	// setting null leaves the last SRID in place until the next row is read.
	this.coordinateSystem = coordinateSystem;
        if (coordinateSystem != null) {
            this.currentSRID = -1;
        }
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getUpperLeftCorner
     */
    public IlvCoordinate getUpperLeftCorner() {
	// No extent is computed from the rows, so both corners are reported as null.
	return null;
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getLowerRightCorner
     */
    public IlvCoordinate getLowerRightCorner() {
	return null;
    }

    /**
     * Tells whether this fetcher loads attributes as well as geometries.
     */
    public boolean isLoadingAttributes() {
        // When false, getNextFeature does not set the feature's attributes at all.
        return loadAttributes;
    }

    /**
     * Change whether this fetcher loads attributes as well as geometries.
     */
    public void setLoadingAttributes(boolean loadAttributes) {
        this.loadAttributes = loadAttributes;
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#dispose
     */
    public void dispose() {
	// The result set is closed first, then the owned statement; any exception is ignored.
	try {
	    if (resultSet!=null) {
		resultSet.close();
		resultSet = null;
	    }
	    if (ownedStatement!=null) {
		ownedStatement.close();
		ownedStatement = null;
	    }
	} catch (Exception e) {
	}
    }

    /**
     * @see java.lang.Object#finalize
     */
    public void finalize() {
	// Closing on finalization releases the cursor if the caller never called dispose.
	dispose();
    }

    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getNextFeatureId
     */
    public Object getNextFeatureId() throws IlvSDOException {
        // Lookahead: without an extractor this returns null and never moves the cursor. The first
        // call advances one row and caches its key, and later calls return the same key until
        // getNextFeature or skipNextFeature uses that row.
        try {
            if (keyExtractor==null) {
                return null;
            }
            if (!idFetched) {
                idFetched = true;
                // At end of data the flag is cleared again, so a later call tries next() once more
                // instead of returning a stale key.
                if (!resultSet.next()) {
                    idFetched = false;
                    currentId = null;
                    return null;
                }
                // The key is read from the row the cursor now stands on.
                currentId = keyExtractor.extractKey(resultSet);
            }
            return currentId;
        } catch (SQLException e) {
            throw new IlvSDOException (e);
        }
    }
    
    /**
     * Returns the SRID of the current geometry. Return null if it is not
     * available.
     * @return the SRID of the current geometry. Return null if it is not
     * available.
     */
    public Long getCurrentSRID() {
        // The -1 sentinel is mapped to null; any other SRID is boxed.
        if (currentSRID != -1) {
            return new Long(currentSRID);
        } else {
            return null;
        }
    }
    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#skipNextFeature
     */
    public boolean skipNextFeature() throws IlvSDOException {
        // If getNextFeatureId already advanced onto the row, that row counts as skipped without
        // calling next; otherwise one row is consumed, and false is returned only when next()
        // reports end of data.
        boolean res;
        try {
            if (!idFetched) {
                res = resultSet.next();
            }
            else {
                res = true;
            }
        } catch (SQLException e) {
            throw new IlvSDOException (e);
        }
	// Lookahead state is cleared in both cases so the following call reads a fresh row.
	currentId=null;
	idFetched=false;
	return res;
    }
    
    /**
     * Returns the coordinate system corresponding to the given SRID (from the
     * CS_SRS table).
     */
    final IlvCoordinateSystem lookupCoordinateSystem(long srid)
        throws IlvSDOException, SQLException
    {
	// Reads the well-known text for the SRID from MDSYS.CS_SRS with the numeric SRID appended to
	// the SQL, then parses and registers it; a projection error becomes an IlvSDOException
	// carrying its message.
	Statement stmt = null;
	ResultSet rs = null;
	
	stmt = resultSet.getStatement().getConnection().createStatement();
	rs = stmt.executeQuery("select WKTEXT from MDSYS.CS_SRS where SRID = " +
				   srid);
	if (rs.next()) {
	    // Then parse the well-known text
	    String wkt = rs.getString(1);
            rs.close();
            stmt.close();
            try {
                // IlvObjectSDOUtil.registerCoordinateSystem parses the well-known text into the
                // coordinate system returned for this SRID.
                return IlvObjectSDOUtil.registerCoordinateSystem(srid, wkt);
            } catch (IlvProjectionException ipe) {
                throw new IlvSDOException (ipe.getMessage());
            }
	} else {
	    throw new IlvSDOException("Bad SRID " + srid + ". No corresponding SRS found in CS_SRS.");
	}
    }
    
    /**
     * @see ilog.views.maps.IlvLookAheadFeatureIterator#getNextFeature
     */
    public IlvMapFeature getNextFeature() throws IOException {
        // Pool counters restart for each feature, so coordinates and rings from the previous
        // feature are overwritten.
        coordinateCount = 0;
        ringCount = 0;
	try {
            // With a key extractor the row is reached through the lookahead, which advances the
            // cursor only if no row is pending.
            if (keyExtractor!=null) {
                currentId = getNextFeatureId();
                if (currentId == null) {
                    idFetched = false;
                    return null;
                }
            } else {
                if (!resultSet.next()){
                    idFetched = false;
                    return null;
                }
            }
            // The struct parts are read once per row and shared by all builders through
            // structAttributes.
            Object obj = resultSet.getObject(geometryColumn);
            structAttributes = (obj != null)
                ? ((Struct)obj).getAttributes()
                : null;
            // A forced coordinate system wins; otherwise SDO_SRID (part 1) selects one, first
            // through getCS and then, if that returns null, through the CS_SRS query. When
            // SDO_SRID is null, the feature's coordinate system is left as it was.
            if (coordinateSystem != null) {
                feature.setCoordinateSystem(coordinateSystem);
            } else {
                Object srid = (structAttributes != null) ? structAttributes[1] : null;
                if (srid!=null){
                    currentSRID = ((Number)srid).longValue();
                    IlvCoordinateSystem cs =
                        IlvObjectSDOUtil.getCS(
                                                            currentSRID);
                    if (cs==null) {
                        cs = lookupCoordinateSystem(currentSRID);
                    }
                    feature.setCoordinateSystem(cs);
                }
            }
	    
	    // A struct whose parts have unexpected Java types yields a null geometry instead of an
	    // exception.
	    try {
		if (obj != null) {
		    feature.setGeometry(makeGeometry((Struct)obj));
		} else {
		    feature.setGeometry(null);
		}
	    } catch (ClassCastException e) {
		feature.setGeometry(null);
	    }

	    // The id is null when no key extractor is set.
	    feature.setId(currentId);
	    if (loadAttributes) {
		feature.setAttributes(makeAttributes(resultSet));
	    }
	} catch (SQLException e) {
	    throw new IlvSDOException (e);
	}
	// Clearing the lookahead makes the next call advance the cursor.
	idFetched = false;
	currentId = null;

	return feature;
    }

    protected IlvMapGeometry makeGeometry(Struct struct)
	throws SQLException, IlvMapFormatException
    {
	// Clearing the iterator forces readElemInfo to load this row's element info rather than keep
	// the previous row's.
	elemInfo.reset();

	// Part 0 is the SDO type; each case accepts the plain code and the code plus 2000, e.g. 3 and
	// 2003 both give a polygon, while other values such as 3003 reach the default and raise
	// IlvMapFormatException.
	switch (geometryType(structAttributes[0])) {
	case 0:
	case 2000:
            return null;
	case 1:
	case 2001:
            return makePoint(struct);
	case 2:
	case 2002:
            return makeCurve(struct);
	case 3:
	case 2003:
	    return makePolygon(struct, false);
	case 4:
 	case 2004:
            // There can be several rings forming only one single polygon
	    // We need to check the reference coordinate of each line string
            // to detect how they are composed.
            return makeGeometryCollection(struct);
	case 5:
	case 2005:
            return makeMultiPoint(struct);
	case 6:
	case 2006:
            return makeMultiCurve(struct);
	case 7:
	case 2007:
            return makeMultiArea(struct);
	default:
	    throw new IlvMapFormatException("Unknown SDO geometry. Type = " +
                                            geometryType(structAttributes[0]));
	}
    }

    // Reading utilities
    private final Number[] readOrdinates(Struct struct)
        throws IlvMapFormatException, SQLException
    {
        // Element info is loaded first because every caller walks it together with the ordinates
        // returned here.
        readElemInfo(struct);
        // Handle ordinate arrays (common code)
	Array ordinArray=(Array) structAttributes[4];
	Object o = ordinArray.getArray();
        try {
            return (Number[]) o;
        } catch (ClassCastException e) {
            throw new IlvMapFormatException("Wrong SDO_ORDINATES");
        }
    }

    // read double ordinates using oracle extension in the 9i driver
    private final double[] readDoubleOrdinates(Struct struct)
        throws IlvMapFormatException, SQLException
    {
        // Same as readOrdinates but reads the ordinates as double[] through oracle.sql.ARRAY.
        readElemInfo(struct);
        // Handle ordinate arrays (common code)
	ARRAY ordinArray=(ARRAY) structAttributes[4];
        return ordinArray.getDoubleArray();
    }

    // 1. Point
    private final IlvMapGeometry makePoint(Struct struct)
	throws SQLException, IlvMapFormatException
    {
	// SDO_POINT takes precedence when present, and its x, y, z attributes are picked with xIndex
	// and yIndex; e.g. xIndex 0 and yIndex 1 read x and y.
	Object sdoPoint=structAttributes[2];
        // point type
        /*
          CREATE TYPE SDO_POINT_TYPE AS OBJECT (
          x NUMBER,
          y NUMBER,
          z NUMBER);
        */
        // testing if it is a point
        if (sdoPoint != null) {
            Struct pointStruct=null;
            try {
                pointStruct=(Struct)sdoPoint;
            } catch (ClassCastException e) {
                throw new IlvMapFormatException("Wrong SDO_POINT_TYPE");
            }
            Object[] attrib=pointStruct.getAttributes();
            pointStruct = null;
            IlvMapPoint p;
            IlvCoordinate coord;

            // Inside a collection a fresh point with a pooled coordinate is used, so several
            // collection members never share one object.
            if (!reuseShared) {
                p = new IlvMapPoint();
                coord = nextCoordinate(0, 0);
            } else {
                p = sharedPoint;
                coord = sharedCoordinate;
            }
            coord.x = ((Number)attrib[xIndex]).doubleValue();
            coord.y = ((Number)attrib[yIndex]).doubleValue();
            attrib = null;

            p.setPoint(coord);
	    return p;
	} else {
            // we also need to support reading points stored as linestrings
            readElemInfo(struct);
            // special case where a point is encoded as a 1-point linestring
            if (elemInfo.hasMore()) {
                int type = elemInfo.getType();
                if (type == 1) {
                    Array ordinArray =(Array)structAttributes[4];
                    double[] ordinates = null;
                    if (newDriver) {
                        ordinates = ((ARRAY)ordinArray).getDoubleArray();
                    } else {
                        Object o = ordinArray.getArray();
                        try {
                            ordinates = toDoubleArray((Number[]) o);
                        } catch (ClassCastException e) {
                            throw new IlvMapFormatException("Wrong SDO_ORDINATES");
                        }
                    }
                    // note that we check the coordinate of the start
                    // point of the linestring.
                    int index = elemInfo.getOffset();
                    IlvMapPoint p;
                    IlvCoordinate coord;

                    if (!reuseShared) {
                        p = new IlvMapPoint();
                        coord = nextCoordinate(0, 0);
                    } else {
                        p = sharedPoint;
                        coord = sharedCoordinate;
                    }
                    coord.x = ordinates[index + xIndex - 1];
                    coord.y = ordinates[index + yIndex - 1];
                    p.setPoint(coord);
                    // Advancing lets makeGeometryCollection move on to the next element after this
                    // point.
                    elemInfo.advance();
                    return p;
                }
            }
        }
        return null;
    }

    // 2. Multi point
    private IlvMapGeometry makeMultiPoint(Struct struct)
	throws SQLException, IlvMapFormatException
    {
        // Walks every remaining element triplet, adding the points of each type 1 element and
        // skipping the others. The interpretation is the point count, e.g. offset 1, count 3,
        // stride 2 reads pairs at 0/1, 2/3 and 4/5.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
	// Create the multi point
        IlvMapMultiPoint multiPoint = null;

        if (!reuseShared) {
            multiPoint = new IlvMapMultiPoint();
        } else {
            multiPoint = sharedMultiPoint;
        }
        multiPoint.removeAll();

	int offsetX = xIndex-1;
	int offsetY = yIndex-1;
	int adv = stride;
	while (elemInfo.hasMore()) {
	    int type = elemInfo.getType();
	    if (type == 1) {
		int number = elemInfo.getInterpretation();
		int nextOffset = elemInfo.getOffset();
                // a loop that creates arrays of points
                ensureCoordinateCapacity(coordinateCount + number);
                for (int j = 0; j < number; j++){
                    IlvCoordinate coord
                        = nextCoordinate(ordinates[nextOffset+offsetX],
				  ordinates[nextOffset+offsetY]);
                    nextOffset += adv;
                    multiPoint.addPoint(coord);
		}
	    }
	    elemInfo.advance();
	}
	return multiPoint;
    }

    // Make a circle
    private final IlvMapGeometry makeCircle(Struct struct)
	throws SQLException, IlvMapFormatException
    {
        // Builds a circle from the three points of the current element and then steps past that
        // element.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
        IlvMapCircle circle = null;

        if (!reuseShared) {
            circle = new IlvMapCircle(nextCoordinate(0, 0), 0);
        } else {
            circle = sharedCircle;
        }
        readCircle(elemInfo, ordinates, circle);
        elemInfo.advance();
        return circle;
    }

    // Make a segment string, circle or arc
    private final IlvMapGeometry makeCurve(Struct struct)
	throws SQLException, IlvMapFormatException
    {
        // Returns the first type 2 element as a line string (interpretation 1) or arc string
        // (interpretation 2); any other interpretation gives null. A type 4 compound element is
        // read as a curve string and the loop continues, and any other type ends the loop with
        // what has been built so far.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
        // The shared strings are emptied first so that points from the previous feature cannot
        // remain in them.
        sharedLineString.removeAll();
        sharedArcString.removeAll();
        sharedCurveString.removeAll();
        // We support mixed curves by default
        IlvMapSegmentString string = null;
        boolean reuse = reuseShared;
	while (elemInfo.hasMore()) {
	    int type=elemInfo.getType();
	    int number = elemInfo.getInterpretation();
	    switch (type) {
 	    case 2:
		// "straight segment, circular arc or segment string (4 element types)"
                switch (number) {
                case 1:
                    // straight line
                    if (!reuse) {
                        string = new IlvMapLineString();
                    } else {
                        string = sharedLineString;
                    }
                    break;
                case 2:
                    if (!reuse) {
                        string = new IlvMapArcString(new IlvCoordinate(0, 0));
                    } else {
                        string = sharedArcString;
                    }
                    break;
                default:
                    return null;
                }
                // read elem information common to all parts of the curve
                readSegmentString(elemInfo, ordinates, string);
                return string;
	    case 4:
                if (!reuse) {
                    string = new IlvMapCurveString();
                } else {
                    string = sharedCurveString;
                }
                readSegmentString(elemInfo, ordinates, string);
		break;
	    default:
                return string;
	    }
        }
        return string;
    }

    private IlvMapGeometry makeMultiCurve(Struct struct)
	throws SQLException, IlvMapFormatException
    {
        // Every element must be type 2 (interpretation 1 or 2) or type 4, and each becomes its own
        // curve in the multi-curve; any other element raises IllegalArgumentException.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
        IlvMapMultiCurve multiCurve = null;

        if (!reuseShared) {
            multiCurve = new IlvMapMultiCurve();
        } else {
            multiCurve = sharedMultiCurve;
        }
        multiCurve.removeAll();

	while (elemInfo.hasMore()) {
	    int type=elemInfo.getType();
	    int number=elemInfo.getInterpretation();
	    IlvMapSegmentString string = null;

            switch (type) {
	    case 2:
		// "straight segment, circular arc or segment string (4 element types)"
                if (number == 1) {
                    // straight line
                    string = nextLineString();
                } else if (number == 2) {
                    // arc
                    string = new IlvMapArcString(this.nextCoordinate(0, 0));
                } else {
                    throw new IllegalArgumentException("Only line and arc strings are supported here.");
                }
                break;
	    case 4:
                string = new IlvMapCurveString();
                break;
            default:
                throw new IllegalArgumentException("Only curve strings are supported here.");
	    }
	    // read elem information common to all parts of the line
	    readSegmentString(elemInfo, ordinates, string);
            multiCurve.addCurve(string);
	}
        return multiCurve;
    }

    // 4. Make a polygon (or a circle)
    private IlvMapGeometry makePolygon(Struct struct, boolean onlyOneRing)
        throws SQLException, IlvMapFormatException
    {
        // If the first element is a ring with interpretation 4 a circle is returned instead of a
        // polygon; otherwise readPolygon fills the exterior ring and, unless onlyOneRing is set,
        // the interior rings.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
        // Check first if it is a circle
        int type = elemInfo.getType();
        int number = elemInfo.getInterpretation();
        if (type == 3 ||
            type == 1003 ||
            type == 2003) {
            if (number == 4) {
                return makeCircle(struct);
            }
        }
	// make exterior ring
        IlvMapPolygon poly = null;
        if (!reuseShared) {
            poly = new IlvMapPolygon(null);
        } else {
            poly = sharedPolygon;
        }
        // Holes from the previous feature are removed before the shared polygon is filled again.
        poly.removeInteriorRings();
        this.readPolygon(elemInfo, ordinates, poly, onlyOneRing);
        return poly;
    }

    // 5. Make a multi area made of polygons
    private IlvMapGeometry makeMultiArea(Struct struct)
        throws SQLException, IlvMapFormatException
    {
        // Builds one polygon per exterior ring: readPolygon stops on the next 1003 or 1005 element
        // and leaves the iterator on it. E.g. elements (1,1003,1), (11,2003,1), (21,1003,1) give
        // polygon A with a hole from offset 11 and then polygon B from offset 21.
        double[] ordinates = null;
        if (newDriver) {
            ordinates = readDoubleOrdinates(struct);
        } else {
            ordinates = toDoubleArray(readOrdinates(struct));
        }
        IlvMapMultiArea multiArea = null;
        if (!reuseShared) {
            multiArea = new IlvMapMultiArea();
        } else {
            multiArea = sharedMultiArea;
        }
        multiArea.removeAll();
        while (elemInfo.hasMore()) {
            IlvMapPolygon poly = new IlvMapPolygon(null);
            readPolygon(elemInfo, ordinates, poly, false);
            if (poly != null){
                multiArea.addArea(poly);
            }
        }
        return multiArea;
    }

    // 6. Make a geometry collection
    private final IlvMapGeometry makeGeometryCollection(Struct struct)
        throws SQLException, IlvMapFormatException
    {
        // read ordinates to load the elem info
	readOrdinates(struct);
        // Until this is reset below, builders allocate new geometries, so members of the
        // collection are distinct objects.
        reuseShared = false;

        // shared elements
        sharedCollection.removeAll();
        IlvMapPolygon polygon = null;

        while (elemInfo.hasMore()) {
            int type = elemInfo.getType();
            int subtype = elemInfo.getInterpretation();
            IlvMapGeometry gm = null;
            // Each case either appends its member at the end of the loop or places it itself and
            // continues.
            switch (type) {
            case 1: // points
                if (subtype == 1) {
                    // only one point
                    // its arbitrary to use a point instead of a multipoint.
                    gm = makePoint(struct);
                } else if (subtype > 1) {
                    // a multi point
                    gm = makeMultiPoint(struct);
                } else {
                    throw new IllegalArgumentException("Bad interpretation for point geometry.");
                }
                break;
            case 2: // polylines and arcstrings
            case 4:
                gm = makeCurve(struct);
                break;
            // Types 3 and 5 do not mark rings as exterior or interior, so containment decides. The
            // first one is added as it is; a later one whose reference point (circle center or
            // outline start) lies inside a collected polygon becomes that polygon's hole. E.g.
            // with one polygon P, a ring starting inside P becomes its hole and one outside P is
            // appended.
            case 3: // polygons
            case 5:
                IlvMapGeometry element = makePolygon(struct, true);
                int nelements = sharedCollection.getSubElementCount();
                if (nelements == 0) {
                    sharedCollection.addGeometry(element);
                    // The element is already placed, so continue skips the shared append at the
                    // end of the loop.
                    continue; // still in the loop
                } else {
                    // test the inclusion of this element in other polygons
                    IlvCoordinate coord = null;
                    if (element instanceof IlvMapCircle) {
                        coord = ((IlvMapCircle)element).getCenter();
                    } else {
                        IlvMapCurve outline =((IlvMapPolygon)element).getExteriorRing().getOutline();
                        if (outline instanceof IlvMapSegment) {
                            coord =((IlvMapSegment)outline).getStartPoint();
                        } else if (outline instanceof IlvMapCircle) {
                            coord =((IlvMapCircle)outline).getCenter();
                        } else {
                            throw new IllegalArgumentException("Bad polygon geometry made.");
                        }
                    }
                    boolean inserted = false;
                    for (int collIndex = 0; collIndex < nelements; collIndex++) {
                        gm = sharedCollection.getSubElement(collIndex);
                        if (gm instanceof IlvMapPolygon) {
                            polygon = (IlvMapPolygon)gm;
                            inserted = true;
                            if (polygon.contains(coord)){
                                if (element instanceof IlvMapCircle) {
                                    polygon.addInteriorRing(
                                                                   new IlvMapCircularRing((IlvMapCircle)element));
                                } else {
                                    polygon.addInteriorRing(((IlvMapPolygon)element).getExteriorRing());
                                }
                            } else {
                                // not in the polygon
                                if (collIndex == nelements -1) {
                                    sharedCollection.addGeometry(element);
                                } else {
                                    inserted = false;
                                }
                            }
                        }
                    }
                    if (!inserted) {
                        sharedCollection.addGeometry(element);
                    }
                }
                continue; // still in loop
            // 1003 and 1005 start a new exterior polygon in the collection.
            case 1003: // polygons
            case 1005:
                {
                    IlvMapGeometry element2 = makePolygon(struct, true);
                    sharedCollection.addGeometry(element2);
                }
                continue;
            // 2003 and 2005 are holes of the most recently added member, which is cast to a
            // polygon, so an interior element must follow an exterior one.
            case 2003: // polygons
            case 2005:
                {
                    IlvMapGeometry element2 = makePolygon(struct, true);
                    int nelements2 = sharedCollection.getSubElementCount();
                    polygon
                        = (IlvMapPolygon)sharedCollection.getSubElement(nelements2 - 1);
                    if (element2 instanceof IlvMapCircle) {
                        polygon.addInteriorRing(new IlvMapCircularRing((IlvMapCircle)element2));
                    } else {
                        polygon.addInteriorRing(((IlvMapPolygon)element2).getExteriorRing());
                    }
                }
                continue;
            default:
                throw new IllegalArgumentException("Bad collection element.");
            }
            // Points and curves reach this append; polygon cases have already continued.
            sharedCollection.addGeometry(gm);
        }
        // Shared instances are used again for the next feature.
        reuseShared = true;
        return sharedCollection;
    }

    // Basic object instanciation
    
    private final IlvCoordinate nextCoordinate(double x, double y)
    {
        // The counter is incremented before use, so this method never hands out slot 0; it returns
        // a pooled object with its values overwritten.
        coordinateCount += 1;
        ensureCoordinateCapacity(coordinateCount);
        IlvCoordinate coord = coordinatePool[coordinateCount];
        coord.x = x;
        coord.y = y;
        return coord;
    }

    private final IlvMapSegmentRing nextRing(IlvMapSegmentString string)
    {
        // Same pooling as nextCoordinate, with the ring's outline replaced by the given string.
        ringCount += 1;
        ensureRingCapacity(ringCount);
        IlvMapSegmentRing ring = ringPool[ringCount];
        ring.setOutline(string);
        return ring;
    }

    private final IlvMapLineString nextLineString()
    {
        // The pooled line string is returned as it is; readSegmentString clears it with removeAll
        // before filling it.
        lineStringCount += 1;
        ensureLineStringCapacity(lineStringCount);
        IlvMapLineString string = lineStringPool[lineStringCount];
        return string;
    }

    // read a segment string
    // depending on the type of object passed to construct the string
    // the reading will interpret the ELEM_INFO accordingly
    private final void
        readSegmentString(ElemInfoIterator ci,
                                      double[] ordinates,
                                      IlvMapSegmentString string) throws SQLException {
        // Reads the element under the iterator and leaves the iterator past it. Line and arc
        // strings end at the next element's offset, or at length+1 for the last one; e.g. offsets
        // 1 and 9 with stride 2 give line vertices at 1, 3, 5 and 7.
        int subtype = ci.getInterpretation();
        int offset = ci.getOffset();
        int nextOffset = 0;
	if (string instanceof IlvMapLineString) {
            IlvMapLineString line = (IlvMapLineString)string;
            ci.advance();
            if (ci.hasMore()) {
                nextOffset = ci.getOffset();
            } else {
                nextOffset = ordinates.length + 1;
            }
            string.removeAll();
            // read the ordinates
            int inc = stride;
            int offsetX = xIndex-1;
            int offsetY = yIndex-1;
            // Each step moves one whole vertex, and offsets are 1-based, so x of the vertex at i
            // is ordinates[i-1+xIndex].
            for (int i = offset; i < nextOffset; i += inc) {
                // straight line
                IlvCoordinate coord =
                    nextCoordinate(ordinates[i+offsetX],
				 ordinates[i+offsetY]);
                if (i == offset) {
                    line.setStartPoint(coord);
                } else {
                    line.lineTo(coord);
                }
            }
        } else if (string instanceof IlvMapArcString) {
            IlvMapArcString arc = (IlvMapArcString) string;
            ci.advance();
            if (ci.hasMore()) {
                nextOffset = ci.getOffset();
            } else {
                nextOffset = ordinates.length+1;
            }
            string.removeAll();
            // read the ordinates
            int inc = stride;
            int offsetX = xIndex-1;
            int offsetY = yIndex-1;
            // An arc string is a start point followed by (middle, end) pairs; e.g. offset 1,
            // stride 2 and 10 ordinates give start 0/1, then arcs through 2/3 to 4/5 and through
            // 6/7 to 8/9.
            int inc2 = 2*stride;
            IlvCoordinate coord = nextCoordinate(ordinates[offset+offsetX],
                                                 ordinates[offset+offsetY]);
            arc.setStartPoint(coord);
            for (int i = offset + inc; i < nextOffset; i += inc2) {
                coord = nextCoordinate(ordinates[i+offsetX],
                                       ordinates[i+offsetY]);
                IlvCoordinate coord2 = nextCoordinate(ordinates[i+inc+offsetX],
                                                      ordinates[i+inc+offsetY]);
                arc.arcTo(coord, coord2);
            }
        } else if (string instanceof IlvMapCurveString) {
            // only line strings and arc strings make curve strings
            int partCount = subtype;
 	    IlvMapSegmentString curve = null;
 	    int partNextOffset=0;
            IlvMapCurveString curveString = (IlvMapCurveString) string;
            ci.advance();
            if (ci.hasMore()) {
                partNextOffset = ci.getOffset();
            } else {
                partNextOffset = ordinates.length + 1;
            }
            string.removeAll();
            for (int i=0; i<partCount; i++) {
                int partType = ci.getInterpretation();
                int index = ci.getOffset();
                ci.advance();
                int next;
                // The iterator peeks at the following triplet to find where this part ends, then
                // steps back to stay on the part.
                if (ci.hasMore()) {
                    next = ci.getOffset();
                } else {
                    next = ordinates.length;
                }
                ci.retreat();

                if (partType == 1) {
                    // straightline
                    curve = nextLineString();
                    int incr = stride;
                    // The loop runs up to and including the next part's first vertex, so
                    // neighbouring parts share their joining point; e.g. parts at offsets 1 and 5
                    // with stride 2 give the first part vertices 1, 3 and 5.
                    int nextIndex = next;
                    // special test for the last element in case it is circle
                    if (i == partCount -1) {
                        if (next != ordinates.length) {
                            nextIndex = nextIndex-incr;
                        }
                    }
                    // read the points
                    int offsetX = xIndex-1;
                    int offsetY = yIndex-1;
                    for (int j = index; j <= nextIndex; j += incr) {
                        IlvCoordinate coord =
                            nextCoordinate(ordinates[j+offsetX],
                                           ordinates[j+offsetY]);
                        if (j == index) {
                            ((IlvMapLineString)curve).setStartPoint(coord);
                        } else {
                            ((IlvMapLineString)curve).lineTo(coord);
                        }
                    }
                    // add the curve segment to the main strings
                    curveString.joinSegment((IlvMapLineString)curve);
                } else if (partType == 2) {
                    curve = new IlvMapArcString(nextCoordinate(0,0));
                    IlvCoordinate coord = null;
                    IlvCoordinate coord2 = null;
                    // read the x and y coordinates
                    int offsetX = xIndex-1;
                    int offsetY = yIndex-1;
                    coord = nextCoordinate(ordinates[index+offsetX],
                                           ordinates[index+offsetY]);
                    int incr = stride;
                    int incr2 = 2*incr;
                    int nextIndex = next;
                    // special test for the last element in case it is circle
                    if (i == partCount-1) {
                        if (next != ordinates.length) {
                            nextIndex = nextIndex - incr2;
                        }
                    }
                    ((IlvMapArcString)curve).setStartPoint(coord);
                    for (int j = index + incr; j <= nextIndex; j += incr2) {
                        coord = nextCoordinate(ordinates[j+offsetX],
                                               ordinates[j+offsetY]);
                        coord2 = nextCoordinate(ordinates[j+incr+offsetX],
                                                ordinates[j+incr+offsetY]);
                        ((IlvMapArcString)curve).arcTo(coord, coord2);
                    }
                    // add the curve segment to the main strings
                    curveString.joinSegment((IlvMapArcString)curve);
                } else {
                    // wrong type for curve string
                    throw new IllegalArgumentException("A curve string can contain "+
                                                       "line strings or arc strings only");
                }
                // Moves on to the next part; after the loop the iterator stands past the whole
                // compound element.
                ci.advance();
            }
	    return;
        } else {
            throw new IllegalArgumentException("result should be of the following" +
                                               " types: IlvMapLineString, IlvMapArcString" +
                                               " or IlvMapCurveString");
        }
    }

    private final void
        readPolygon(ElemInfoIterator ci,
                                double[] ordinates,
                                IlvMapPolygon poly,
                                boolean onlyOneRing) throws SQLException
    {
        // Walks element triplets: the first ring read becomes the exterior and later ones become
        // holes. A second 1003 or 1005 ends the polygon without consuming it, and onlyOneRing
        // returns after the first ring.
        int etype = 0;
        int subtype = 0;
        int count = 0;
        IlvMapRingInterface ring = null;
        poly.removeInteriorRings();
        while (ci.hasMore()) {
            // create the ring
            etype = ci.getType();
            subtype = ci.getInterpretation();
            // The counter counts triplets handled by this call, so count 1 marks the exterior.
            count ++;
            if ((etype == 1005 || etype == 1003) &&
                count > 1) {
                return;
            }
            switch (etype) {
                // we test if it is standard polygon
            case 3:
            case 1003:
            case 2003:
                if (subtype == 1) {
                    // single linestring
                    IlvMapLineString str = nextLineString();
                    readSegmentString(ci, ordinates, str);
                    ring = nextRing(str);
                } else if (subtype == 2) {
                    // one or more arcstrings
                    IlvMapArcString str = new IlvMapArcString(nextCoordinate(0, 0));
                    readSegmentString(ci, ordinates, str);
                    ring = nextRing(str);
                } else if (subtype == 3) {
                    // rectangle polygon
                    IlvMapLineString str = nextLineString();
                    readSegmentString(ci, ordinates, str);
                    // extract the rectangle coordinates
                    IlvCoordinate coord1 = str.getStartPoint();
                    IlvCoordinate coord2 = str.getEndPoint();
                    IlvCoordinate coord3 = nextCoordinate(coord1.x, coord2.y);
                    IlvCoordinate coord4 = nextCoordinate(coord2.x, coord1.y);
                    str.removeAll();
                    str.setStartPoint(coord1);
                    str.lineTo(coord3);
                    str.lineTo(coord2);
                    str.lineTo(coord4);
                    str.lineTo(coord1);
                    ring = nextRing(str);
                } else if (subtype == 4) {
                    // for the circular polygon
                    // we don't allocate a new ring in the
                    // ring pool but allocate a dedicated circular
                    // ring
                    IlvMapCircle ci2 =
                        new IlvMapCircle(nextCoordinate(0, 0), 1.0);
                    readCircle(ci, ordinates, ci2);
                    ring = new IlvMapCircularRing(ci2);
                    // readCircle does not move the iterator, so the circle element is skipped
                    // here.
                    ci.advance();
                } else {
                    throw new IllegalArgumentException("unknown interpretation "+subtype+
                                                       " for polygon");
                }
                break;
            case 5:
            case 1005:
            case 2005:
                // allocate a dedicated curve for the polygon
                IlvMapCurveString str = new IlvMapCurveString();
                // Every caller passes the elemInfo field as ci, so reading through the field uses
                // the same cursor.
                this.readSegmentString(elemInfo, ordinates, str);
                ring = nextRing(str);
                break;
            default:
                // another kind of interior element
                // for the moment skip
                ci.advance();
                break;
            }
            if (count == 1) {
                poly.setExteriorRing(ring);
            } else {
                poly.addInteriorRing(ring);
            }
            if (onlyOneRing) {
                return;
            }
        }
    }
    
    private final void
        readCircle(ElemInfoIterator ci, double[] ordinates, IlvMapCircle cd) throws SQLException
    {
        // Reads three consecutive vertices starting at the element offset and lets circleInfo
        // derive the circle through them; radius2 is the squared radius, as its square root is
        // used. An invalid result raises IllegalArgumentException.
        int index = ci.getOffset();
        IlvCoordinate coord =
            nextCoordinate(ordinates[index + xIndex - 1],
                           ordinates[index + yIndex - 1]);
        IlvCoordinate coord2 =
            nextCoordinate(ordinates[index + xIndex - 1 + stride],
                           ordinates[index + yIndex - 1 + stride]);
        IlvCoordinate coord3 =
            nextCoordinate(ordinates[index + xIndex - 1 + 2 * stride],
                           ordinates[index + yIndex - 1 + 2 * stride]);
        // make a circle for interpretation 4.
        circleInfo.makeCircle(coord.x, coord.y, coord2.x, coord2.y, coord3.x, coord3.y);
        if (circleInfo.valid) {
            cd.setCenter(nextCoordinate(circleInfo.centerX, circleInfo.centerY));
            cd.setRadius(Math.sqrt(circleInfo.radius2));
        } else {
            throw new IllegalArgumentException("Invalid circle");
        }
    }
    
    private final void
        readMultiPoint(ElemInfoIterator ci,
                                   double[] ordinates,
                                   IlvMapMultiPointInterface multiPoint)
                                       throws IlvMapFormatException {
        // Copies the vertices of one interpretation 1 element straight into pool slots starting at
        // coordinateCount, for a count of (next offset - offset) / stride; e.g. offsets 1 to 9
        // with stride 2 reserve 4 coordinates. Other interpretations raise IlvMapFormatException.
        int subtype = ci.getInterpretation();
        int index = ci.getOffset();
        // a loop that creates arrays of points
        if (subtype == 1) {
            // linestring
            ci.advance();
            int nextIndex;
            if (ci.hasMore()) {
                nextIndex = ci.getOffset();
            } else {
                nextIndex = ordinates.length + 1;
            }
            multiPoint.removeAll();
            // create the array of 1 linestring
            int size = (nextIndex - index) / stride;
            ensureCoordinateCapacity(coordinateCount + size);
            IlvCoordinate[] coords = coordinatePool;
            IlvCoordinate coord = null;
            int inc = stride;
            int offsetX = xIndex-1;
            int offsetY = yIndex-1;
            for (int i = index; i < nextIndex; i += inc) {
                coord = coords[coordinateCount];
                coord.x = ordinates[i + offsetX];
                coord.y = ordinates[i + offsetY];
                multiPoint.addPoint(coord);
                coordinateCount++;
            }
            return;
        } else {
            throw new IlvMapFormatException("Only straight segments are supported");
        }
    }

    // Attribute management
    protected IlvFeatureAttributeProperty makeAttributes(ResultSet resultSet)
	throws IlvSDOException
    {
	// Each decoder writes into the shared attribute property at its own index, so the returned
	// object is the same for every row; it is null when no column has a supported type.
	int i, size;

	if (decoders == null) {
	    buildAttributeDecoders(resultSet);
	}
	for (i=0, size=decoders.length; i<size; i++) {
	    try {
		decoders[i].decode(resultSet, attributes);
	    } catch (SQLException e) {
		throw new IlvSDOException (e);
	    }
	}
	return attributes;
    }

    /**
     * Creates one decoder per column of a supported SQL type and skips every other column,
     * including the geometry STRUCT. Attribute indexes are dense: with ID INTEGER, GEOM STRUCT and
     * NAME VARCHAR, ID maps column 1 to attribute 0 and NAME maps column 3 to attribute 1.
     */
    private final void buildAttributeDecoders(ResultSet resultSet)
	throws IlvSDOException
    {
	int i, size;
	ResultSetMetaData meta = null;

	try {
	    meta = resultSet.getMetaData();
	} catch (SQLException e) {
	    throw new IlvSDOException ("Cannot get metadata");
	}

	Vector<_AttributeDecoder> dec = new Vector<_AttributeDecoder>();
	Vector<String> at = new Vector<String>();
	Vector<Class> cl = new Vector<Class>();
	try {
	    for (i=1, size=meta.getColumnCount(); i<=size; i++) {
		switch (meta.getColumnType(i)) {
		case Types.BIT:
		    {
			// Each decoder keeps one attribute object and updates it for every row instead of
			// allocating a new one.
			_AttributeDecoder decoder = new _AttributeDecoder() {
				IlvBooleanAttribute attribute;
				
				void decode(ResultSet resultSet,
					    IlvFeatureAttributeProperty attributes)
				    throws IlvSDOException, SQLException
				{
				    if (attribute == null) {
					attribute = new IlvBooleanAttribute(false);
				    }
				    boolean value =
					resultSet.getBoolean(_columnIndex);
				    // getBoolean returns false for SQL NULL, so wasNull is checked only when the
				    // value is false, and a NULL becomes a null attribute.
				    if (!value && resultSet.wasNull()) {
					attributes.unsafeSetAttribute(_attributeIndex, null);
				    } else {
					attribute.setValue(value);
					attributes.unsafeSetAttribute(_attributeIndex, attribute);
				    }
				}
			    };
			decoder.setColumnIndex(i);
			decoder.setAttributeIndex(dec.size());
			dec.add(decoder);
			at.add(meta.getColumnName(i));
			cl.add((IlvObjectSDOFeatureIterator.booleanAttributeClass == null ? (IlvObjectSDOFeatureIterator.booleanAttributeClass = classForName("ilog.views.maps.attribute.IlvBooleanAttribute")) : IlvObjectSDOFeatureIterator.booleanAttributeClass));
		    }
		    break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		    {
			_AttributeDecoder decoder = new _AttributeDecoder(){
				IlvIntegerAttribute attribute;
				
				void decode(ResultSet resultSet,
					    IlvFeatureAttributeProperty attributes)
				    throws IlvSDOException, SQLException
				{
				    if (attribute == null) {
					attribute = new IlvIntegerAttribute(0);
				    }
				    int value = resultSet.getInt(_columnIndex);
				    // getInt returns 0 for SQL NULL, so a NULL is told apart from a real 0 only
				    // through wasNull.
				    if (value == 0 && resultSet.wasNull()) {
					attributes.unsafeSetAttribute(_attributeIndex, null);
				    } else {
					attribute.setValue(value);
					attributes.unsafeSetAttribute(_attributeIndex, attribute);
				    }
				}
			    };
			decoder.setColumnIndex(i);
			decoder.setAttributeIndex(dec.size());
			dec.add(decoder);
			at.add(meta.getColumnName(i));
			cl.add((IlvObjectSDOFeatureIterator.integerAttributeClass == null ? (IlvObjectSDOFeatureIterator.integerAttributeClass = classForName("ilog.views.maps.attribute.IlvIntegerAttribute")) : IlvObjectSDOFeatureIterator.integerAttributeClass));
		    }
		    break;
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
                case Types.NUMERIC:
		case Types.REAL:
		    {
			_AttributeDecoder decoder = new _AttributeDecoder(){
				IlvDoubleAttribute attribute;
				
				void decode(ResultSet resultSet,
					    IlvFeatureAttributeProperty attributes)
				    throws IlvSDOException, SQLException
				{
				    if (attribute == null) {
					attribute = new IlvDoubleAttribute(0);
				    }
				    double value = resultSet.getDouble(_columnIndex);
				    if (value == 0 && resultSet.wasNull()) {
					attributes.unsafeSetAttribute(_attributeIndex, null);
				    } else {
					attribute.setValue(value);
					attributes.unsafeSetAttribute(_attributeIndex, attribute);
				    }
				}
			    };
			decoder.setColumnIndex(i);
			decoder.setAttributeIndex(dec.size());
			dec.add(decoder);
			at.add(meta.getColumnName(i));
			cl.add((IlvObjectSDOFeatureIterator.doubleAttributeClass == null ? (IlvObjectSDOFeatureIterator.doubleAttributeClass = classForName("ilog.views.maps.attribute.IlvDoubleAttribute")) : IlvObjectSDOFeatureIterator.doubleAttributeClass));
		    }
		    break;
		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
		    {
			_AttributeDecoder decoder = new _AttributeDecoder() {
				IlvStringAttribute attribute;
				
				void decode(ResultSet resultSet,
					    IlvFeatureAttributeProperty attributes)
				    throws IlvSDOException, SQLException
				{
				    if (attribute == null) {
					attribute = new IlvStringAttribute();
				    }
				    // A SQL NULL string is stored as a null value inside the attribute, not as a
				    // null attribute.
				    String value = resultSet.getString(_columnIndex);
				    attribute.setString(value);
				    attributes.unsafeSetAttribute(_attributeIndex, attribute);
				}
			    };
			decoder.setColumnIndex(i);
			decoder.setAttributeIndex(dec.size());
			dec.add(decoder);
			at.add(meta.getColumnName(i));
			cl.add((IlvObjectSDOFeatureIterator.stringAttributeClass == null ? (IlvObjectSDOFeatureIterator.stringAttributeClass = classForName("ilog.views.maps.attribute.IlvStringAttribute")) : IlvObjectSDOFeatureIterator.stringAttributeClass));
		    }
		    break;
		default:
		    continue;
		}
	    }
	} catch (SQLException e) {
	    throw new IlvSDOException ("Cannot build attribute info");
	}
	// With no supported column one no-op decoder is installed, so decoders is no longer null and
	// is not rebuilt for every row.
	if (dec.size() == 0) {
	    decoders = new _AttributeDecoder[1];
	    _AttributeDecoder dummy = new _AttributeDecoder() {
		    void decode(ResultSet resultSet,
				IlvFeatureAttributeProperty attributes)
			throws IlvSDOException, SQLException {}
		};
	    decoders[0] = dummy;
	    attributeInfo = null;
	    attributes = null;
	} else {
	    decoders = new _AttributeDecoder[dec.size()];
	    dec.copyInto(decoders);
	    String[] atN = new String[at.size()];
	    at.copyInto(atN);
	    Class[] atC = new Class[cl.size()];
	    cl.copyInto(atC);
	    // Every attribute is declared nullable, matching the null entries the decoders store for
	    // SQL NULL.
	    boolean[] atNu = new boolean[cl.size()];
	    for (i=0; i<atNu.length; i++) {
		atNu[i] = true;
	    }
	    attributeInfo = new IlvAttributeInfoProperty(atN,atC,atNu);
	    // The values array starts empty; the decoders fill it row by row.
	    IlvFeatureAttribute[] atV = new IlvFeatureAttribute[dec.size()];
	    attributes =
		new IlvFeatureAttributeProperty(attributeInfo, atV);
	}
    }

    // Memory management

    private final void ensureCoordinateCapacity(int capacity)
    {
        // Returns at once while the pool is longer than the requested count; otherwise it grows to
        // twice the old length, or to capacity when doubling would not exceed it. E.g. 256 slots
        // and a request of 256 give 512.
        if (coordinatePool.length > capacity) {
            return;
        }

        IlvCoordinate[] array = coordinatePool;
        int oldLength = array.length;
        if (oldLength * 2 > capacity) {
            coordinatePool = new IlvCoordinate[oldLength* 2];
        } else {
            coordinatePool = new IlvCoordinate[capacity];
        }
        // next step.
        System.arraycopy(array, 0, coordinatePool, 0, oldLength);
        int length = coordinatePool.length;
        for (int i = oldLength; i < length; i++) {
            coordinatePool[i] = new IlvCoordinate();
        }
    }

    private final void ensureRingCapacity(int capacity)
    {
        // Same growth rule as the coordinate pool, applied to rings.
        if (ringPool.length > capacity) {
            return;
        }

        IlvMapSegmentRing[] array = ringPool;
        int oldLength = array.length;
        if (oldLength * 2 > capacity) {
            ringPool = new IlvMapSegmentRing[oldLength* 2];
        } else {
            ringPool = new IlvMapSegmentRing[capacity];
        }
        // next step.
        System.arraycopy(array, 0, ringPool, 0, oldLength);
        int length = ringPool.length;
        for (int i = oldLength; i < length; i++) {
            ringPool[i] = new IlvMapSegmentRing();
        }
    }

    private final void ensureLineStringCapacity(int capacity)
    {
        // Same growth rule as the coordinate pool, applied to line strings.
        if (lineStringPool.length > capacity) {
            return;
        }

        IlvMapLineString[] array = lineStringPool;
        int oldLength = array.length;
        if (oldLength * 2 > capacity) {
            lineStringPool = new IlvMapLineString[oldLength* 2];
        } else {
            lineStringPool = new IlvMapLineString[capacity];
        }
        // next step.
        System.arraycopy(array, 0, lineStringPool, 0, oldLength);
        int length = lineStringPool.length;
        for (int i = oldLength; i < length; i++) {
            lineStringPool[i] = new IlvMapLineString();
        }
    }

    // Utilities
    private static final double[] toDoubleArray(Number[] array)
    {
        // Converts a java.sql.Array result for drivers without the double[] fast path.
        int length = array.length;
        double[] result = new double[length];
        for (int i = 0; i < length; i++) {
            result[i] = array[i].doubleValue();
        }
        return result;
    }

    private static final int[] toIntArray(Number[] array)
    {
        // Converts SDO_ELEM_INFO values for drivers without the int[] fast path.
        int length = array.length;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = array[i].intValue();
        }
        return result;
    }

    // Accessors
    private static int geometryType(Object g)
    {
        // A non-numeric type maps to -1, which makeGeometry reports as an unknown geometry.
        try {
            return ((Number)g).intValue();
	} catch (ClassCastException e) {
	    return -1;
	}
    }

    /**
     * Loads element info only when the iterator has none, so builders called during one geometry
     * keep its current position instead of restarting at the first triplet.
     */
    private final void readElemInfo(Struct struct) throws SQLException, IlvMapFormatException {
        try {
            if (elemInfo.getElemInfo() == null) {
                Object o = structAttributes[3];
                if (newDriver) {
                    elemInfo.setElemInfo(((ARRAY)o).getIntArray());
                } else {
                    elemInfo.setElemInfo(toIntArray((Number[]) ((Array)o).getArray()));
                }
            }
        } catch (ClassCastException e) {
            throw new IlvMapFormatException("Wrong SDO_ELEM_INFO");
        }
    }

    /**
     * Inner class: _columnIndex is the 1-based result set column and _attributeIndex the 0-based
     * slot in the attribute property.
     */
    private abstract class _AttributeDecoder {
	protected int _columnIndex;
	protected int _attributeIndex;

	abstract void decode(ResultSet resultSet,
	                     IlvFeatureAttributeProperty attributes)
	    throws IlvSDOException, SQLException;

	void setColumnIndex(int columnIndex)
	{
	    this._columnIndex = columnIndex;
	}

	void setAttributeIndex(int attributeIndex)
	{
	    this._attributeIndex = attributeIndex;
	}

    }

    // Walks the SDO_ELEM_INFO triplets (offset, type, interpretation)
    private class ElemInfoIterator {
        /**
         * index always advances and retreats by whole triplets of (offset, type, interpretation);
         * e.g. for [1,2,1, 7,2,2] it reads offset 1 first and offset 7 after one advance. With no
         * array, hasMore is false and the getters return -1.
         */
        private int index = 0;
        private int[] elemInfo = null;

	public ElemInfoIterator(int[] elemInfo)
	{
	    this.elemInfo = elemInfo;
	    this.index = 0;
	}

	final void reset()
	{
	    index = 0;
	    elemInfo = null;
	}

        final boolean hasMore() {
            if (elemInfo == null) {
                return false;
            }
            return index < elemInfo.length;
        }

        final void advance() {
            if (elemInfo != null) {
                index += 3;
            }
        }

        final void retreat() {
            if (elemInfo != null) {
                // At the first triplet retreat does nothing, so index never becomes negative.
                if (index > 0) {
                    index -= 3;
                }
            }
        }

        final void setElemInfo(int[] elemInfo) {
            this.elemInfo = elemInfo;
            index = 0;
        }

        final int[] getElemInfo() {
            return elemInfo;
        }

        final int getOffset() {
            if (elemInfo == null) {
                return -1;
            }
            return elemInfo[index];
        }

        final int getType() {
            if (elemInfo == null) {
                return -1;
            }
            return elemInfo[index+1];
        }

        final int getInterpretation() {
            if (elemInfo == null) {
                return -1;
            }
            return elemInfo[index+2];
        }
    }
   

    /**
     * Class objects cached on first use by the lazy checks that call classForName.
     */
    static Class mapsProductClass;
    static Class booleanAttributeClass;
    static Class integerAttributeClass;
    static Class doubleAttributeClass;
    static Class stringAttributeClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
     * cause.
     */
    static Class classForName(String t) {
        try {
            return Class.forName(t);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
