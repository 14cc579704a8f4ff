/*
 * A tilable map data source that reads one spatial layer from an Oracle database through an
 * IlvSDOConnection, either as an object-model table or as a relational table named after the layer
 * with an _SDOGEOM suffix. Features come from OracleIterator, which builds its real delegate
 * iterator lazily in restart() on the first getNextFeature, restricted to a rectangle when a
 * region of interest was given. setRegionOfInterest moves the kernel rectangle into the layer's
 * coordinate system and drops the delegate, so the next read queries again. createTiledLayers
 * makes sure the insertion layer has a child holding a tiled manager layer, then takes the
 * coordinate system and area of interest from the iterator's extent.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.format.oracle.IlvSDOFeatureIterator;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOLayerMetaData;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvTilableDataSource;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IlvSDODataSource extends IlvTilableDataSource {

    /**
     * These keys are used both by the data source and by OracleIterator when writing and reading,
     * so renaming one makes streams written before unreadable under the new name.
     */
    private static final String sdoConnectionKey = "sdoConnection";

    private static final String objectModelKey = "isObjectModel";

    private static final String layerNamesKey = "layerNames";

    /**
     * Criterion filter whose value ignores the feature: getValue returns the name given at
     * construction, so every feature of the source yields the same value.
     */
    public static class SDOLayerFilter extends
            IlvHierarchicalDataSource.CriterionFilter {

        private static final String valueFieldKey = "valueField";

        private String valueField;

        /**
         * Constructs a Filter with associated value field.
         */
        public SDOLayerFilter(String name) {
            valueField = name;
        }

        /**
         * Constructs a Filter from an input stream.
         * @param is the input stream to read from.
         */
        public SDOLayerFilter(IlvInputStream is) {
            // A missing or unreadable value does not fail the read; the filter falls back to an
            // empty string.
            try {
                valueField = is.readString(valueFieldKey);
            } catch (IlvReadFileException ex) {
                valueField = "";
            }
        }

        /**
         * @see IlvHierarchicalDataSource.CriterionFilter#getValue(IlvMapFeature)
         */
        public Object getValue(IlvMapFeature feature) {
            return valueField;
        }

        /**
         * @see IlvHierarchicalDataSource.CriterionFilter#getCriterionDescription()
         */
        public String getCriterionDescription() {
            return null;
        }

        /**
         * Write the filter to the given output stream.
         * @param os The output stream to which the filter is written.
         */
        public void write(IlvOutputStream os) throws IOException {
            // Only the value field is written; the stream constructor reads it back under the same
            // key.
            os.write(valueFieldKey, valueField);
        }
    }

    /**
     * Feature iterator over one SDO layer that holds no query result until restart() runs; the
     * delegate is rebuilt after each setRegionOfInterest.
     */
    public static class OracleIterator extends IlvMapDelegateFeatureIterator
            implements IlvMapRegionOfInterestIterator, IlvPersistentObject {
        private IlvMapFeatureIterator delegateIterator = null;

        private String simpleName;

        private String parentName;

        private String fullLayerName;

        private boolean objectModel;

        private IlvSDOConnection connection;

        private IlvCoordinateSystem coordinateSystem;

        /**
         * The two region corners stay null until setRegionOfInterest is called, and while either
         * is null an object-model restart selects the whole table.
         */
        private IlvCoordinate regionMin;

        private IlvCoordinate regionMax;

        /** The error of the last query restart made, or null. */
        private SQLException queryError;

        private static final String fullLayerNameKey = "fullLayerName";

        public OracleIterator(IlvSDOConnection connection, boolean objectModel,
                String fullLayerName) {
            initialize(connection, objectModel, fullLayerName);
        }

        /**
         * The coordinate system defaults to WGS84. It is replaced only when object-model metadata
         * gives an SRID whose coordinate system is known. SQL errors are printed and the default
         * is kept.
         */
        private void initialize(IlvSDOConnection conn, boolean objectMod,
                String fullLoyerName) {
            this.fullLayerName = fullLoyerName;
            // Names split at the last dot: for "MAPS.ROADS" the simple name is "ROADS" and the
            // parent is "MAPS"; for "ROADS" the simple name is "ROADS" and the parent is null.
            this.simpleName = simpleLayerName(this.fullLayerName);
            this.parentName = parentLayerName(this.fullLayerName);
            this.objectModel = objectMod;
            this.connection = conn;
            this.coordinateSystem = IlvGeographicCoordinateSystem.WGS84;

            // Metadata is read only for the object model with an open JDBC connection; in every
            // other case the WGS84 default set above is kept.
            if (this.objectModel && this.connection.getConnection() != null) {

                try {
                    IlvObjectSDOLayerMetaData meta = IlvObjectSDOUtil
                            .GetLayerMetaData(this.connection.getConnection(),
                                    this.parentName, this.simpleName, null,
                                    this.connection.getUser());

                    if (meta != null) {
                        Long sRIDNumer = meta.getSRID();
                        if (sRIDNumer != null
                                && IlvObjectSDOUtil.getCS(sRIDNumer) != null) {
                            this.coordinateSystem = IlvObjectSDOUtil
                                    .getCS(sRIDNumer);
                        }
                    }

                } catch (SQLException ex1) {
                    ex1.printStackTrace();
                } // catch

            } // if
        }

        /**
         * Reads the same three keys that write() stores, then builds the iterator exactly as the
         * main constructor does, so the coordinate system is looked up again from the database.
         */
        public OracleIterator(IlvInputStream is) throws IlvReadFileException {
            String fullLayerName = is.readString(fullLayerNameKey);
            boolean objectModel = is.readBoolean(objectModelKey);
            initialize(
                    (IlvSDOConnection) is.readPersistentObject(sdoConnectionKey),
                    objectModel, fullLayerName);

        }

        public void write(IlvOutputStream os) throws IOException {
            os.write(fullLayerNameKey, this.fullLayerName);
            os.write(objectModelKey, this.objectModel);
            os.write(sdoConnectionKey, this.connection);
        }

        public IlvCoordinateSystem getCoordinateSystem() {
            return this.coordinateSystem;
        }

        /**
         * @see ilog.views.maps.tiling.IlvMapRegionOfInterestIterator#restart()
         */
        public void restart() {
            // Cleared first so an error from an earlier restart is not reported after a later one
            // succeeds.
            this.queryError = null;
            try {
                if (this.objectModel) {

                    ResultSet rset;

                    // Without both corners the whole parent table is selected; with both,
                    // GetRequestFromRect limits the rows to the rectangle between regionMin and
                    // regionMax.
                    if ((regionMin == null) || (regionMax == null)) {
                        if (this.connection.getConnection() == null) {
                            // Returns before setDelegate, so the delegate stays null with no
                            // queryError, and getNextFeature then returns null as if the layer
                            // were empty.
                            return;
                        }

                        Statement stmt = this.connection
                                .getConnection().createStatement();
                        rset = stmt.executeQuery("select * from "
                                + this.parentName);
                    } else {
                        rset = IlvObjectSDOUtil.GetRequestFromRect(this.connection
                                .getConnection(), this.parentName,
                                this.simpleName, regionMin, regionMax);
                    }

                    // The part after the last dot is handed to the object-model iterator, while
                    // the part before it was queried as the table; the iterator also gets the
                    // coordinate system found in initialize.
                    this.delegateIterator = new IlvObjectSDOFeatureIterator(
                            rset, this.simpleName, (String) null, null, null);
                    ((IlvObjectSDOFeatureIterator) this.delegateIterator)
                            .setCoordinateSystem(coordinateSystem);
                } else {
                    // Relational model: for a layer "ROADS" this queries "ROADS_SDOGEOM" ordered
                    // by columns 1, 2 and 4; the region of interest is not used on this path.
                    this.delegateIterator = new IlvSDOFeatureIterator(
                            this.connection.getConnection(),
                            "select * from "
                                    + this.fullLayerName
                                    + "_SDOGEOM ORDER BY 1, 2, 4\n");
                }

            } catch (SQLException ex) {
                // no delegate: getNextFeature reports the error (e.g. ORA-00942, no such table)
                this.delegateIterator = null;
                this.queryError = ex;
            }
            // On success this installs the new delegate; after an SQL error it installs null,
            // which makes getNextFeature throw the stored error.
            setDelegate(delegateIterator);
        }

        /**
         * @see ilog.views.maps.tiling.IlvMapRegionOfInterestIterator#setRegionOfInterest(double, double, double, double)
         */
        public void setRegionOfInterest(double minX, double minY,
                double maxX, double maxY) {
            // Region values arrive in kernel geographic coordinates and are converted into this
            // iterator's coordinate system before the query uses them.
            IlvCoordinateTransformation tr = IlvCoordinateTransformation
                    .CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                            getCoordinateSystem());
            // The corners pair minimum x with maximum y and the reverse: a region (0, 0)-(10, 5)
            // gives regionMin (0, 5) and regionMax (10, 0) before transformation.
            this.regionMin = new IlvCoordinate(minX, maxY);
            this.regionMax = new IlvCoordinate(maxX, minY);

            try {
                // Transformed in place; if one fails, the exception is printed and the corners
                // keep the values they held at that moment, which the next query still uses.
                tr.transform(this.regionMin, this.regionMin);
                tr.transform(this.regionMax, this.regionMax);
            } catch (IlvCoordinateTransformationException ex) {
                ex.printStackTrace();
            }

            // The old delegate is discarded, so the next getNextFeature() re-runs restart() with
            // the new region.
            // (none before the first read: the tile loader sets the region of a new iterator)
            dispose();
        }

        /**
         * @see ilog.views.maps.IlvMapFeatureIterator#getNextFeature()
         */
        public IlvMapFeature getNextFeature() throws IOException {
            // A null delegate means first use or a disposed one, so restart() runs again on each
            // call until a delegate exists.
            IlvMapFeatureIterator delegate = getDelegate();
            if (delegate == null) {
                restart();
                delegate = getDelegate();
            }
            if (delegate == null) {
                // A failed query surfaces here as an IlvSDOException wrapping the SQL error; with
                // no error recorded the iteration simply ends with null.
                if (queryError != null)
                    throw new IlvSDOException(queryError);
                return null;
            }
            return delegate.getNextFeature();
        }

        public IlvRect getSize() throws SQLException {

            if (this.objectModel) {
                // The table name is qualified with the connection's user, e.g. user "U" and parent
                // "MAPS" give "U.MAPS", and the extent is read for the dimensions named "X" and
                // "Y".
                return IlvObjectSDOUtil.GetLayerExtent(this.connection
                        .getConnection(), this.connection.getUser() + "."
                        + this.parentName, this.simpleName, "X", "Y", false);
            }

            return null; // extent only available for the object model
        }

        /**
         * Gives null both when no extent exists, as in the relational model, and when the extent
         * query fails.
         */
        public Rectangle2D getLatLonBounds() {
            try {
                // The extent is converted to kernel longitude and latitude, in radians. Both
                // getSize and computeTransformedBounds give y pointing down, so y is negated
                // before and after.
                IlvRect size = getSize();
                if (size == null) {
                    return null;
                }
                IlvCoordinateTransformation t = IlvCoordinateTransformation
                        .CreateTransformation(this.coordinateSystem,
                                IlvGeographicCoordinateSystem.KERNEL);
                IlvRect b = IlvMapUtil.computeTransformedBounds(t.getTransform(),
                        size.getMinX(), -size.getMaxY(), size.getMaxX(),
                        -size.getMinY(), true, 10);
                return new Rectangle2D.Double(b.getMinX(), -b.getMaxY(),
                        b.getWidth(), b.getHeight());
            } catch (SQLException ex) {
                return null;
            }
        }

    }

    /**
     * Connection, model flag and layer name are the only state written by write() beyond the
     * superclass; each iterator is built from these three values.
     */
    private IlvSDOConnection sdoConnection;

    private boolean objectModel;

    private String layerName;

    public IlvSDODataSource(IlvInputStream is) throws IlvReadFileException {
        super(is);
        this.sdoConnection = (IlvSDOConnection) is
                .readPersistentObject(sdoConnectionKey);
        try {
            // The connection is opened while reading; a failure is only printed, so the source
            // still loads, and isSourceDataAvailable then depends on whether the connection object
            // holds a JDBC connection.
            this.sdoConnection.createConnection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.objectModel = is.readBoolean(objectModelKey);
        this.layerName = is.readString(layerNamesKey);

    }

    public IlvSDODataSource(IlvSDOConnection conn, boolean objectModel, String layerName)
            throws MalformedURLException {
        // The layer name also serves as the inherited file name and as the value of the single
        // criterion filter added below.
        super(layerName);
        this.filename = layerName;
        this.objectModel = objectModel;
        this.layerName = layerName;
        this.sdoConnection = conn;

        addCriterionFilter(new SDOLayerFilter(layerName));
        setAttachingAttributes(true);

    }

    /**
     * One iterator is created and cached for the data source itself, while createTiledIterator
     * makes a new one on each call, so tiles keep their own region and delegate apart from this
     * one.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        if (featureIterator == null) {
            featureIterator = createOracleIterator();
        }
        return featureIterator;
    }

    /**
     * Returns parent layer name from layer full name
     */
    private static final String parentNameOf(String layerName) {
        // A dot at index 0 or no dot gives null: ".ROADS" and "ROADS" have no parent, while
        // "MAPS.ROADS" gives "MAPS".
        int index = layerName.lastIndexOf('.');
        if (index < 1) {
            return null;
        }
        return layerName.substring(0, index);
    }

    /**
     * Returns the simple name from the layer full name
     */
    private static final String simpleNameOf(String name) {
        // Everything after the last dot, or the whole name without one: "A.B.C" gives "C".
        int idx0 = name.lastIndexOf('.');
        if (idx0 < 0) {
            return name;
        }
        return name.substring(idx0 + 1);
    }

    /**
     * Write the data source to the given output stream.
     * @param os The output stream to which the data source is written.
     */
    public void write(IlvOutputStream os) throws IOException {
        // Superclass data first, then the same keys in the order the stream constructor reads
        // them.
        super.write(os);
        os.write(sdoConnectionKey, this.sdoConnection);
        os.write(objectModelKey, this.objectModel);
        os.write(layerNamesKey, this.layerName);

    }

    /**
     * @see ilog.views.maps.tiling.IlvTilableDataSource#createTiledIterator(ilog.views.maps.beans.IlvMapLayer)
     */
    protected IlvMapRegionOfInterestIterator createTiledIterator(
            IlvMapLayer layer) {
        return createOracleIterator();
    }

    /**
     * @see ilog.views.maps.tiling.IlvTilableDataSource#createTiledLayers()
     */
    protected void createTiledLayers() {
        IlvMapLayer dsLayer = getInsertionLayer();
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());

        // When the insertion layer has no child, this creates a styled area layer named after the
        // source, which index 0 below then returns.
        if (model.getChildren(dsLayer).length != 1) {
            IlvMapLayer child1 = new IlvMapLayer();
            child1.setStyle(IlvDataSourceStylingFactory
                    .getFactory()
                    .createDefaultFeatureStyle(IlvMapArea.class, null, false));
            child1.setName(this.layerName);

            addLayer(dsLayer, child1);
        }

        IlvMapLayer child2 = model.getChildren(dsLayer)[0];

        // A tiled manager layer is inserted only when the child has none yet, so calling this
        // again does not add a second one.
        if (child2.getManagerLayer() == null) {
            IlvTiledLayer tiledLayer = new IlvTiledLayer(new IlvRect(),
                    new IlvDefaultTileCache(), 1);
            child2.insert(tiledLayer);
        }

        if (getFeatureIterator() instanceof OracleIterator) {
            OracleIterator oracleIterator = (OracleIterator) getFeatureIterator();
            try {
                // Copied before the bounds are computed, because the transformation below reads
                // the coordinate system back through getCoordinateSystem.
                this.setCoordinateSystem(oracleIterator.getCoordinateSystem());
                IlvRect sourceBounds = oracleIterator.getSize();
                if (sourceBounds != null) {
                    IlvRect adaptedBounds = null;
                    {
                        IlvCoordinateSystem s1 = getCoordinateSystem();
                        IlvCoordinateSystem s2 = IlvGeographicCoordinateSystem.KERNEL;
                        IlvCoordinateTransformation t = IlvCoordinateTransformation.CreateTransformation(
                                s1, s2);
                        // y is negated on the way in, as in getLatLonBounds, so the extent's
                        // orientation matches what computeTransformedBounds expects.
                        adaptedBounds = IlvMapUtil.computeTransformedBounds(t.getTransform(),
                                sourceBounds.getMinX(), -sourceBounds.getMaxY(),
                                sourceBounds.getMaxX(), -sourceBounds.getMinY(),
                                true, 10);
                    }
                    // The area of interest is set only when an extent exists; in the relational
                    // model getSize gives null and the area is left unchanged.
                    setAreaOfinterest(adaptedBounds.getMinX(),
                            adaptedBounds.getMinY(), adaptedBounds.getMaxX(),
                            adaptedBounds.getMaxY());
                }
            } catch (SQLException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    private OracleIterator createOracleIterator() {
        return new OracleIterator(sdoConnection, this.objectModel,
                this.layerName);
    }

    /**
     * @see ilog.views.maps.datasource.IlvMapDataSource#isMultiThreaded()
     */
    public boolean isMultiThreaded() {
        return super.isMultiThreaded();
    }

    /**
     * True only when a connection object exists and it currently holds a JDBC connection.
     */
    protected boolean isSourceDataAvailable() {
        boolean connected = false;
        if (sdoConnection != null) {
            connected = sdoConnection.getConnection() != null;
        }
        return connected;
    }

    /**
     * Used by OracleIterator.initialize so the iterator splits the layer name the same way as the
     * private helpers above.
     */
    static String simpleLayerName(String layerName) {
        return simpleNameOf(layerName);
    }

    static String parentLayerName(String layerName) {
        return parentNameOf(layerName);
    }
}
