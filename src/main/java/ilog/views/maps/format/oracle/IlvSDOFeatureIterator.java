/*
 * Reads rows of an Oracle Spatial query result and turns them into map features, one feature per
 * run of rows that share the same first-column id. Each `getNextFeature` call advances the
 * `ResultSet` until the id changes, and keeps that next row pending (`rowPending`/`hasRow`) so the
 * following call resumes from it. The feature, geometry and coordinate objects are reused across
 * calls, so callers must consume a returned feature before asking for the next one. `setResultSet`
 * lets one iterator be reused on a new `ResultSet`, and `dispose` closes the result set and any
 * statement the iterator created itself.
 */
package ilog.views.maps.format.oracle;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A map feature iterator that reads a <code>ResultSet</code> returned by an Oracle Spatial query and converts it into features.
 * <p>The <code>ResultSet</code> must contain the columns
 * <code>SDO_GID</code>, <code>SDO_ESEQ</code>, <code>SDO_ETYPE</code> and
 * <code>SDO_SEQ</code>, and coordinate columns named <code>SDO_X1</code>,
 * <code>SDO_Y1</code>, <code>SDO_X2</code>, <code>SDO_Y2</code>...
 * The first column is the object id, the second one the element sequence and
 * the third one the element type (1 for points, 2 for lines, 3 for polygons).
 * Rows are expected to be ordered by these columns.
 */
public class IlvSDOFeatureIterator implements IlvMapFeatureIterator {
    private ResultSet resultSet = null;
    private Statement ownedStatement = null;
    /**
     * True when the cursor already sits on a row that has not been turned into a feature yet,
     * because the previous call read one row past its own feature.
     */
    private boolean rowPending = false;
    private boolean hasRow = true;

    private String xColumnPrefix = "";
    private String yColumnPrefix = "";
    /**
     * Number of columns whose name starts with the X prefix, as counted by
     * `countCoordinateColumns`, and so the most points a single row can contribute.
     */
    private int coordinatesPerPoint = 0;
    private IlvCoordinateSystem coordinateSystem = null;

    private static final String X_COLUMN = "SDO_X";
    private static final String Y_COLUMN = "SDO_Y";
    /**
     * Shared instances returned by `getNextFeature`; each call overwrites them instead of
     * allocating new ones.
     */
    IlvMapFeature feature;
    IlvMapLineString lineString;
    IlvMapSegmentRing ring;
    IlvMapPoint point;
    IlvMapPolygon polygon;
    /**
     * Pool of reusable coordinates handed out by `nextCoordinate`; slot 0 is never used because
     * the index is incremented before each read.
     */
    private IlvCoordinate[] coordinatePool;
    private int coordinateIndex;

    IlvSDOFeatureIterator(ResultSet rs, String xColumnPrefix, String yColumnPrefix)
        throws SQLException {
        this.resultSet = rs;
        this.xColumnPrefix = xColumnPrefix;
        this.yColumnPrefix = yColumnPrefix;
        // The static flag makes this report happen at most once, however many iterators are built.
        if (!productReported) {
            Jlm.fireBooleanPropertyChanged("Module-Maps",IlvMapsProduct.class,IlvMapsProduct.getReleaseDate());
            productReported = true;
        }
        // Throws `IllegalArgumentException` before any geometry object is created if the result
        // set lacks the SDO columns.
        coordinatesPerPoint = countCoordinateColumns();
        feature = new IlvMapFeature();
        lineString = new IlvMapLineString();
        ring = new IlvMapSegmentRing(lineString);
        point = new IlvMapPoint();
        polygon = new IlvMapPolygon(ring);
        coordinatePool = null;
        coordinateIndex = 0;
        ensureCoordinatePool(256);
    }


    /**
     * Constructor for the class.
     * @param rs The result set which contains a query result metadata.
     */
    public IlvSDOFeatureIterator(ResultSet rs) throws SQLException {
        this(rs, X_COLUMN, Y_COLUMN);
        // The pool is already 256 long, so this call grows it to 512, since growth happens when
        // the length is less than or equal to the requested minimum.
        ensureCoordinatePool(256);
    }

    /**
     * Constructor for the class.
     * @param con The connection in order that QueryHandler creates the
     *  result set.
     * @param query The query string that is used to query the result set.
     */
    public IlvSDOFeatureIterator(Connection con,
                                 String query)
        throws SQLException
    {
        this(new QueryHandler(con).executeQuery(query), X_COLUMN, Y_COLUMN);
        ensureCoordinatePool(256);
        // Only this constructor records the statement, so `dispose` closes a statement only when
        // the iterator created the query itself.
        ownedStatement = resultSet.getStatement();
    }

    void setResultSet(ResultSet rs) throws SQLException {
        this.resultSet = rs;
        // The coordinate column count is recomputed because a new result set may have a different
        // number of `SDO_X` columns.
        coordinatesPerPoint = countCoordinateColumns();
        rowPending = false;
        hasRow = true;
    }

    /**
     *  Indicates whether a coordinate system has been set on this iterator.
     */
    public boolean isGeoreferenced() {
        return coordinateSystem != null;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultFeatureRenderer();
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(IlvCoordinateSystem cs) {
        coordinateSystem = cs;
    }

    public IlvCoordinate getUpperLeftCorner() {
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        return null;
    }

    public boolean isLoadingAttributes() {
        return false;
    }

    /**
     * Close errors are ignored so that `dispose` can also be called from the SQL error path
     * without throwing again.
     */
    public void dispose() {
        try {
            if (resultSet != null) {
                resultSet.close();
                resultSet = null;
            }
            if (ownedStatement != null) {
                ownedStatement.close();
                ownedStatement = null;
            }
        } catch (Exception e) {}
    }

    public IlvMapFeature getNextFeature() throws IOException {
        feature.setCoordinateSystem(coordinateSystem);
        IlvCoordinate currentCoord = null;
        int nextGID = 0;
        int currentRing = 0;
        int currentShape = 0;
        try {
            // When a row is pending, the cursor is not advanced, so that row starts the new
            // feature.
            if (!rowPending) {
                hasRow = resultSet.next();
            }
            if (!hasRow)
                return null;
            rowPending = false;
            currentCoord = nextCoordinate(0,0);
            // Column 3 is the element type and column 1 the object id, following the column order
            // the class documentation requires.
            currentShape = resultSet.getInt(3);
            nextGID = resultSet.getInt(1);
            feature.setId(new Integer(nextGID));
            // A point uses only the `X1`/`Y1` columns of its single row, and the next call always
            // advances to a fresh row.
            if (currentShape == 1) {
                rowPending = false;
                feature.setGeometry(point);
                currentCoord.x = resultSet.getDouble(xColumnPrefix + "1");
                currentCoord.y = resultSet.getDouble(yColumnPrefix + "1");
                point.setPoint(currentCoord);
                return feature;
            }
            //Gtype =2 for lines and 3 for polygons
            if (currentShape == 2) {
                rowPending = false;
                lineString.removeAll();
                feature.setGeometry(lineString);
                do {
                    // A different id means the row belongs to the next feature; it stays pending
                    // for the next call.
                    if (nextGID != resultSet.getInt(1)) {
                        return feature;
                    }
                    readRingPoints(lineString);
                    hasRow = resultSet.next();
                    rowPending = true;
                } while (hasRow);
                return feature;
            } else if (currentShape == 3) {
                rowPending = false;
                // Interior rings from the previous polygon are cleared, since the same polygon
                // instance is reused.
                polygon.removeInteriorRings();
                feature.setGeometry(polygon);
                boolean hasExteriorRing = false;
                lineString.removeAll();
                // Column 2 is the element sequence; a change in it starts a new ring.
                int ringCount = resultSet.getInt(2);
                currentRing = ringCount;
                do {
                    if (nextGID != resultSet.getInt(1)) {
                        if (!hasExteriorRing) {
                            polygon.setExteriorRing(ring);
                        } else {
                            polygon.addInteriorRing(ring);
                        }
                        // we leave the iterator in a "standby" state, in order to go back here on next read.
                        return feature;
                    }
                    ringCount = resultSet.getInt(2);
                    // When the sequence changes, the finished ring is attached: it becomes the
                    // exterior when its sequence was 0, and an interior ring otherwise. New line
                    // and ring objects are created so the attached one is not overwritten. For
                    // example, sequences 0,0,1 give a two-row exterior ring followed by a one-row
                    // interior ring.
                    if (currentRing != ringCount) {
                        if (currentRing == 0) {
                            polygon.setExteriorRing(ring);
                            hasExteriorRing = true;
                        } else {
                            polygon.addInteriorRing(ring);
                        }
                        lineString = new IlvMapLineString();
                        ring = new IlvMapSegmentRing(lineString);
                    }
                    currentRing = ringCount;
                    readRingPoints(lineString);
                    ring.setOutline(lineString);
                    hasRow = resultSet.next();
                    rowPending = true;
                } while (hasRow);
                // The last ring is attached the same way when the rows run out. If no sequence-0
                // ring was seen, this ring becomes the exterior.
                if (!hasExteriorRing) {
                    polygon.setExteriorRing(ring);
                } else {
                    polygon.addInteriorRing(ring);
                }
                return feature;
            }
        } catch (SQLException e) {
            // After an SQL failure the iterator reports no further rows, and its resources are
            // released before the error is wrapped.
            hasRow = false;
            dispose();
            // wrap the SQL exception
            throw new IlvSDOException(e);
        }
        // Element types other than 1, 2 or 3 return the feature with only its id and coordinate
        // system updated.
        return feature;
    }

    private final IlvCoordinate nextCoordinate(double x, double y) {
        coordinateIndex++;
        // The index is grown one step at a time, so the pool doubles before the slot is read and
        // the access stays in bounds.
        ensureCoordinatePool(coordinateIndex);
        IlvCoordinate c = coordinatePool[coordinateIndex];
        c.x = x;
        c.y = y;
        return c;
    }

    /**
     * Adds this row's points in column order `X1`/`Y1`, `X2`/`Y2`, and so on. It stops at the
     * first null X, so a row with `SDO_X1` and `SDO_X2` set and `SDO_X3` null adds two points.
     */
    private void readRingPoints(IlvMapLineString ring)
        throws SQLException
    {
        int n = coordinatesPerPoint;
        for (int i= 1; i<=n; ++i) {
            double x = resultSet.getDouble(xColumnPrefix + i);
            if (!resultSet.wasNull()) {
                double y = resultSet.getDouble(yColumnPrefix + i);
                IlvCoordinate coord = nextCoordinate(x, y);
                ring.addPoint(coord);
            } else {
                break;
            }
        }
     }

    private int countCoordinateColumns() throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        int nbColumns = md.getColumnCount();
        int nbXColumns = 0;
        int checkSDO = 0;
        // Matching is case-insensitive and by prefix, so columns `SDO_X1` through `SDO_X4` yield
        // 4.
        String xColumnName = xColumnPrefix.toLowerCase();
        for (int iColumn=1; iColumn<=nbColumns; ++iColumn) {
            String name = md.getColumnName(iColumn).toLowerCase();
            if (name.startsWith(xColumnName)) {
                nbXColumns++;
            }

            // if the result set is from an Oracle, there will be SDO related columns.
            if(name.equals("sdo_gid")) checkSDO++;
            if(name.equals("sdo_eseq")) checkSDO++;
            if(name.equals("sdo_etype")) checkSDO++;
            if(name.equals("sdo_seq")) checkSDO++;
        }
        // All four SDO column names must each appear once. A missing name, or a repeated one,
        // makes the count differ from 4 and rejects the result set.
        if (checkSDO !=4)
            throw new IllegalArgumentException("The Result Set is not an SDO layer");
        if(nbXColumns==0)
           throw new IllegalArgumentException("The Result Set is not an SDO layer");
        return nbXColumns;
    }

    private final void ensureCoordinatePool(int min) {
        if (coordinatePool == null) {
            coordinatePool = new IlvCoordinate[min];
            for (int i = 0; i < min; i++) {
                coordinatePool[i] = new IlvCoordinate();
            }
        } else if (coordinatePool.length <= min) {
            IlvCoordinate[] old = coordinatePool;
            if (old.length*2 > min) {
                coordinatePool = new IlvCoordinate[old.length*2];
            } else {
                coordinatePool = new IlvCoordinate[min];
            }
            System.arraycopy(old, 0, coordinatePool, 0, old.length);
            for (int i = old.length; i < coordinatePool.length; i++) {
                coordinatePool[i] = new IlvCoordinate();
            }
        }
    }
    
    /**
     * Shared by all instances, so the product report in the constructor is sent only once.
     */
    private static boolean productReported = false;
}
