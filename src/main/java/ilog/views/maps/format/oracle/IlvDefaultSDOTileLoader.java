package ilog.views.maps.format.oracle;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvTile;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The default IlvSDOTileLoader implementation.
 * <p> This class loads tiles from an Oracle Spatial database.
 * It uses a
 * <code>Connection</code> to execute a stored procedure query and write
 * the results in an internal
 * <code>ResultSet</code>. This
 * <code>ResultSet</code> is then processed by the
 * <code>getFeatureIterator</code> method.
 * Then, all the
 * <code>IlvMapFeature</code>s provided by this iterator are
 * added in the tile. These
 * <code>IlvMapFeatures</code>
 * are the underlying objects and are converted in
 * <code>IlvGraphic</code>s
 * with the
 * <code>IlvFeatureRenderer</code> provided in the calling
 * <code>IlvSDOLayer</code>. Be advised that the
 * <code>IlvMapFeatureIterator</code> can be customized to provide its own
 * feature extraction code.
 * <br>
 * Its
 * <code>getSDOCode(tile)</code> method returns the SDO code of a tile from
 * its row, its column and the SDO tiling level. The SDO tiling level is
 * computed by executing the following request :
 * <pre>
 *    "select SDO_LEVEL from " + layerName + "_SDOLAYER\n"</pre>
 * If the SDO tiling level is
 * <i>k</i>, the layer is assumed to be a
 * 2<sup><i>k</i></sup>x2<sup><i>k</i></sup> grid of tiles. The row and
 * column parameters are matrix coordinates of tiles in this grid. The SDO
 * code row and column encoding can be found in the Oracle documentation.
 * @see ilog.views.maps.format.oracle.IlvSDOFeatureIterator
 * @see ilog.views.maps.format.oracle.IlvSDOTileLoader
 */
public class IlvDefaultSDOTileLoader extends IlvSDOTileLoader {

    /**
     * Creates an
     * <code>IlvDefaultSDOTileLoader</code> object which will load the layer.
     * @param connection the database connection
     * @param layerName the name of the layer to load
     * @throws SQLException if a database error occurs.
     */
    public IlvDefaultSDOTileLoader(IlvSDOConnection connection,
                                    String layerName) throws SQLException {
        super(connection);
        this.layerName = layerName;
        // Metadata is read at once, so the connection must already be usable. Any SQL failure
        // aborts construction.
        loadLayerMetadata();
    }

    /**
     * Creates an
     * <code>IlvDefaultSDOTileLoader</code> object from an input stream.
     * @param is the input stream:
     * @throws IlvReadFileException if a read error occurs.
     */
    public IlvDefaultSDOTileLoader(IlvInputStream is)
        throws IlvReadFileException {
        super(is);
        // Field names must match those used by write. The tiling level is not stored, so it stays
        // 0 until loadLayerMetadata runs, for instance from connectionRestored.
        layerName = is.readString("layer");
        layerSize = is.readRect("size");
        tileGroupingCount = is.readShort("nbTilesToLoad");
    }

    /**
     * Returns the name of the database layer associated with this loader.
     * @return{@link #layerName}.
     */
    public String getLayerName() {
        return layerName;
    }

    /**
     * Sets the number of tiles to load at one time.
     * <br>
     * The default value is 9. Values lower than or equal to 1 are replaced
     * by 1. The tile statement is prepared again with one SDO code
     * parameter per tile.
     * @param nbTiles The desired value for <code>tileGroupingCount</code>.
     * @exception SQLException if a database error occurs.
     */
    public void setTileGroupingCount(short nbTiles) throws SQLException {
        if (nbTiles <= 1) // tileGrouping=1 means only itself
            tileGroupingCount = 1;
        else
            tileGroupingCount = nbTiles;
        // The statement is rebuilt because its number of SDO_CODE placeholders equals
        // tileGroupingCount.
        prepareTileStatement();
    }

    /**
     * Returns the number of tiles to load at one time.
     * @return The value of {@link #tileGroupingCount}
     */
    public short getTileGroupingCount() {
        return tileGroupingCount;
    }
    
    private void loadLayerMetadata() throws SQLException {
        double llx = 0, lly = 0, urx = 0, ury = 0;
        // get SDO_LEVEL
        String rq = "select SDO_LEVEL from " + layerName + "_SDOLAYER\n";
        ResultSet rs = executeQuery(rq);
        // Expects a row in the layer table; only the first SDO_LEVEL is used.
        rs.next();
        sdoTilingLevel = rs.getInt(1);
        rs.close();
        // Get dimensions, limited to <= 2 dimension
        rq = "select * from " + layerName + "_SDODIM where SDO_DIMNUM < 3\n";
        rs = executeQuery(rq);
        // The first row is taken as the X dimension and the second as Y. Column 2 holds the lower
        // bound and column 3 the upper bound.
        rs.next();
        llx = rs.getDouble(2);
        urx = rs.getDouble(3);
        rs.next();
        lly = rs.getDouble(2);
        ury = rs.getDouble(3);
        rs.close();
        // The origin uses -ury, so the Y axis of the database extent is flipped. Example: X from
        // -180 to 180 and Y from -90 to 90 give (-180, -90, 360, 180).
        layerSize =
            new IlvRect((float) llx,
                        -(float) ury,
                        (float) Math.abs(urx - llx),
                        (float) Math.abs(ury - lly));
        // Level k gives a 2^k by 2^k grid, e.g. level 3 gives 8 by 8 tiles.
        gridWidth = (int) Math.pow(2, sdoTilingLevel);
        gridHeight = (int) Math.pow(2, sdoTilingLevel);
    }

    /**
     * Outputs this object on the specified output stream.
     * @param os the output stream.
     * @throws IOException if a write error occurs.
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("layer", layerName);
        os.write("size", layerSize);
        os.write("nbTilesToLoad", tileGroupingCount);
    }

    // row and column encoding
    static final String[] quadrantCodes = { "01", "00", "11", "10" };

    /**
     * Returns the SDO code of a tile from its row, its column and the SDO
     * tiling level. The SD tiling level is computed by
     * executing the following request:
     * <pre>
     *    "select SDO_LEVEL from "+layerName+"_SDOLAYER\n"</pre>
     * If the SDO tiling level is
     * <i>k</i>, the layer is assumed to be a
     * 2<sup><i>k</i></sup>x2<sup><i>k</i></sup> grid of tiles. The row and
     * column parameters are matrix coordinates of tiles in this grid. The SDO
     * code row and column encoding can be found in the Oracle documentation.
     *    @return The SDO code as a <code>String</code>
     */
    public String getSDOCode(IlvTile tile) {
        String sdoCode = "";
        int row = tile.getRow();
        int col = tile.getColumn();
        int bitColMask = 0, bitRowMask = 0;
        int index = 0;
        int iter = 0;
        // Each tiling level adds one row bit and one column bit, read from the most significant
        // level down. For level k the mask starts at bit k-1.
        int mask=1<<(sdoTilingLevel-1);

        // We are creating a "01" binary number. That is to say a succession of
        // pairs of bits, knowing if the code is on the left or on the right
        for (iter = sdoTilingLevel - 1; iter >= 0; iter--) {
            bitColMask = 0;
            bitRowMask = 0;
            if((row & mask) != 0) 
                bitRowMask = 1;
            if((col & mask) != 0) 
                    bitColMask = 1;
            // The column bit is the high half of the index and the row bit the low half, so the
            // index is always 0 to 3 into quadrantCodes.
            index = (bitColMask << 1) + bitRowMask;
            sdoCode =
                    sdoCode + quadrantCodes[index];
            mask >>= 1;
        }
        // The number created is a binary one, its length is a multiple of eight
        // So we fill define with zeroes its right-side 
        // (in order to count the number of bytes)
        while(sdoCode.length() % 8 != 0) {
            sdoCode = sdoCode + "00";
        }
        // We create an intermediate number which goes from binary to hexadecimal
        String intermediateCompute="";
        int intermediateComputeLength = sdoCode.length();
        // Each 4-bit group is in 0..15, so toHexString yields exactly one digit and no leading
        // zero is lost.
        for(index = 0 ; index < intermediateComputeLength; index += 4) {
             intermediateCompute = intermediateCompute
                 + Integer.toHexString(Integer.parseInt(sdoCode.substring(index, index + 4),2 ));
        }
        return intermediateCompute.toUpperCase();
    }

    /**
     * Returns the origin of a tile in the coordinate system of the loader.
     * @return the origin and the size of one tile, as an <code>IlvRect</code>
     */
    public IlvRect getTileOrigin() throws SQLException {
        // One tile is the layer size divided by 2^k on each axis. A layer 360 wide at level 3
        // gives tiles 45 wide.
        return new IlvRect(layerSize.x,
                           layerSize.y,
                           (float) (layerSize.width / Math.pow(2,
                                                               sdoTilingLevel)),
                           (float) (layerSize.height / Math.pow(2,
                                                                sdoTilingLevel)));
    }

    /**
     * Returns a <code>ResultSet</code> loaded with the objects to load
     * for the specified tile.
     * <br>
     * The tile statement is prepared first if needed, then the stored
     * procedure query is executed.
     * @param tile the tile.
     * @return the <code>ResultSet</code> containing the objects associated
     *    with the tile.
     * @exception SQLException if a database error occurs.
     */
    public ResultSet getResultSet(IlvTile tile) throws SQLException {
        // The statement is prepared lazily, on the first tile loaded.
        if (tileStatement == null) {
            prepareTileStatement();
        }
        return queryHandler.executeStoredProcedureQuery();
    }

    /**
     * Creates an
     * <code>IlvSDOFeatureIterator</code> on the
     * <code>ResultSet</code> returned by the
     * <code>getResultSet</code> method.
     * @param rs The <code>ResultSet</code> loaded by the
     *    <code>getResultSet</code> method
     * @return The <code>IlvSDOFeatureIterator</code> on the
     *    <code>ResultSet</code>
     * @exception SQLException if a database error occurs.
     */
    protected IlvSDOFeatureIterator getFeatureIterator(ResultSet rs)
        throws SQLException {
        // One iterator is reused for every tile. setResultSet resets its row state and recounts
        // the coordinate columns.
        if (featureIterator == null) {
            featureIterator = new IlvSDOFeatureIterator(rs);
        }
        featureIterator.setResultSet(rs);
        return featureIterator;
    }

    /**
     * Loads the specified tile in its layer's
     * <code>IlvManager</code>.
     * <br>
     * The features are read with the iterator returned by
     * <code>getFeatureIterator</code> on the <code>ResultSet</code>
     * returned by <code>getResultSet</code>.
     * <br>
     * @param tile the tile to load.
     * @see ilog.views.maps.format.oracle.IlvDefaultSDOTileLoader#getFeatureIterator(java.sql.ResultSet)
     * @exception Exception if an error occurs.
     */
    public void load(IlvTile tile) throws Exception {
        // Until ready is set, nothing is loaded and loadComplete is not called.
        if (!ready)
            return;
        ResultSet rs = getResultSet(tile);
        IlvFeatureRenderer fr =
            ((IlvSDOLayer) tile.getController().getLayer()).getFeatureRenderer();

        IlvCoordinateSystem viewCS = IlvCoordinateSystemProperty.GetCoordinateSystem(tile.getController().getManager());
        featureIterator = getFeatureIterator(rs);

        IlvMapFeature feature = featureIterator.getNextFeature();
        IlvCoordinateTransformation trans = null;
        // The transformation comes from the first feature's coordinate system, falling back to
        // defaultCoordinateSystem, and is used for every feature of the tile. With no feature it
        // stays null and the loop is skipped.
        if (feature != null) {
            IlvCoordinateSystem modelCS = feature.getCoordinateSystem();
            if (modelCS == null)
                modelCS = defaultCoordinateSystem;
            trans = IlvCoordinateTransformation.CreateTransformation(modelCS, viewCS);
        }
        while (feature != null) {
            Object id = feature.getId();
            // Features whose id is already in the tile are skipped, so each feature is added only
            // once.
            if (tile.getObject(id) == null) {
                IlvGraphic gr = fr.makeGraphic(feature, trans);
                // When the renderer returns null, the feature gets no graphic.
                if (gr != null)
                    tile.addObject(gr, id);
            }
            feature = featureIterator.getNextFeature();
        }
        // The result set is closed before the tile is marked complete, also when it held no
        // feature.
        featureIterator.dispose();
        tile.loadComplete();
    }


    /**
     * Returns the size of the layer in the loader coordinate system.
     * @return the size, as an <code>IlvRect</code>.
     * @exception SQLException if a database error occurs.
     */
    public IlvRect getSize() throws SQLException {
        return new IlvRect(layerSize);
    }

    final void prepareTileStatement() throws SQLException {
        // The previous statement is closed before it is replaced, since its placeholder count may
        // no longer match.
        if (tileStatement != null)
            tileStatement.close();
        String rq =
            "SELECT * FROM "
                + layerName
                + "_SDOGEOM I,(select DISTINCT SDO_GID GID1 from "
                + layerName
                + "_SDOINDEX where SDO_CODE = ?";
        // There is one SDO_CODE placeholder per grouped tile. A count of 9 gives the first
        // condition plus 8 OR clauses.
        for (int iter = 2; iter <= tileGroupingCount; ++iter)
            rq += " OR SDO_CODE = ?";
        // The feature iterator needs rows grouped by column 1 and then by column 2, which this
        // ordering provides.
        rq += " ) where I.SDO_GID = GID1 ORDER BY 1, 2, 4\n";
        tileStatement = queryHandler.prepareStoredProcedure(rq);
    }

    /**
     * Reimplemented from {@link ilog.views.maps.format.oracle.IlvSDOTileLoader#connectionRestored()}.
     */
    public void connectionRestored() throws SQLException {
        super.connectionRestored();
        // Rereading metadata restores the tiling level and the extent after a reconnection.
        loadLayerMetadata();
    }

    // When an SDO layer is created, it is associated with a specific tiling level.
    private int sdoTilingLevel; // The tiling level of the layer to be loaded (MANDATORY)
    private String layerName; // The name of the associated layer
    private IlvRect layerSize; // The size is invariable during the same layer file
    private int gridWidth; // Gridwidth = 2^(tilinglevel)
    private int gridHeight;

    CallableStatement tileStatement = null;
    /**
     * Transient and false at start; load returns early while it is false.
     */
    transient boolean ready = false;
    short tileGroupingCount = 9;
    private IlvCoordinateSystem defaultCoordinateSystem = null;
    /**
     * Returns the current tiling level of the Oracle layer, or 0 if the layer has not been associated to a layer and connection
     */
    public int getSDOTilingLevel() {
        return sdoTilingLevel;
    }
    /**
     * Returns the default coordinate system of this tile loader
     */
    public IlvCoordinateSystem getDefaultCoordinateSystem() {
        return defaultCoordinateSystem;
    }
   /**
     * Sets the default coordinate system of this tile loader
     */    
    public void setDefaultCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        defaultCoordinateSystem = coordinateSystem;
    }

}
