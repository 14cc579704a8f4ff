package ilog.views.maps.format.oracle;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the features of one tile from a result set, renders them with the layer's feature renderer
 * and adds the graphics to the tile. Subclasses supply the per-tile query, the layer size and the
 * tile origin.
 */
public abstract class 
IlvSDOTileLoader
    implements IlvTileLoader
{
    QueryHandler	queryHandler;
    IlvSDOConnection	connection;   							
    IlvSDOFeatureIterator featureIterator = null;
    
    /**
     * Constructs a tile loader 
     * @param connection the connection to the spatial database
     */ 
    protected 
    IlvSDOTileLoader(IlvSDOConnection connection)
    {
	this.connection = connection;
        // Without a live connection queryHandler stays null, and executeQuery cannot work until
        // connectionRestored builds one.
        Connection conn = connection.getConnection();
        if (conn != null)
          queryHandler = new QueryHandler(conn);
    }
    
    /** Constructor used by persistency.
@param stream The input stream.
     */
    protected 
    IlvSDOTileLoader(IlvInputStream stream)
      throws IlvReadFileException
    {
      // queryHandler is left null here; the layer calls connectionRestored once a connection
      // exists.
      connection = 
	(IlvSDOConnection)stream.readPersistentObject("connection");
    }
    
    /** 
     * Returns the origin tile rectangle, in layer coordinates.
     * @label sdomapcomp.tileloader.get.origin
     */
    public abstract IlvRect getTileOrigin() throws SQLException;
    
    /**
     * Returns the result set holding the features of the specified tile.
     *@param tile The targeted tile.
     */
    public abstract ResultSet getResultSet(IlvTile tile) throws SQLException;
    
    /** 
     * Returns the actual size, in layer coordinates, of the whole layer. 
     * @label sdomapcomp.tileloader.set.size 
     */
    public abstract IlvRect getSize() 
      throws SQLException;

    public void
    connectionRestored() throws SQLException
    {
      queryHandler = new QueryHandler(connection.getConnection());
    }

    /**
     * Loads the tile. The features are read only for the specified tile,
     * rendered with the feature renderer of the layer, and the resulting
     * graphics are added to the tile.
     * @param tile The targeted tile.
     */
    public void 
    load(IlvTile tile) throws Exception 
    {
	ResultSet rs = getResultSet(tile);
	// Assumes the tile's layer is an IlvSDOLayer.
	IlvFeatureRenderer renderer = 
	    ((IlvSDOLayer)tile.getController().getLayer()).getFeatureRenderer();
	IlvCoordinateSystem cs = 
	    IlvCoordinateSystemProperty.GetCoordinateSystem(tile.getController().getManager());
	// One iterator is kept and reused for later tiles by swapping in the new result set.
	if (featureIterator == null) featureIterator = new IlvSDOFeatureIterator(rs);
        else featureIterator.setResultSet(rs);
	IlvMapFeature feature = null;
	IlvGraphic graphic = null;
        Object id = null;
        //We get the coordinate system from any feature and assume
	//that all features will have the coordinate system. 
	//for the time being to avoid unnecessary coordinate transformation
	//required by each feature.
	IlvCoordinateTransformation transformation = null;
	// The transformation is built from the first feature only and stays null when the tile has no
	// features.
	feature = featureIterator.getNextFeature();
	if(feature != null) transformation = 
	    IlvCoordinateTransformation.CreateTransformation(feature.getCoordinateSystem(), cs);
	while (feature != null)
	{
	    id = feature.getId();
	    // An id already present in the tile is skipped, so each id is added at most once.
	    if (tile.getObject(id) == null)
	      {
		graphic = renderer.makeGraphic(feature, transformation);
		// The renderer may return null to drop a feature.
		if (graphic != null)
		  tile.addObject(graphic, id);
	      }
	    feature = featureIterator.getNextFeature();
	}
	// Reached only when every feature loads; an exception from the query or the renderer
	// propagates before dispose and loadComplete.
	featureIterator.dispose();
	tile.loadComplete();
    }
    
    /**
     * Releases the tile by deleting all its objects.
     * @param tile The targeted tile.
     */
    public void 
    release(IlvTile tile)
    {
	tile.deleteAll();
    }

    protected ResultSet
    executeQuery(String sql) throws SQLException
    {
	return queryHandler.executeQuery(sql);
    }

    /**
     * Returns the connection to the spatial database.
     * @label sdomapcomp.tileloader.get.connection
     */
    public IlvSDOConnection
    getConnection()
    {
	return connection;
    }

    public void 
    write(IlvOutputStream str) throws IOException
    {
       str.write("connection", connection);
     }
    
    public boolean
    isPersistent()
    {
      return true;
    }
}
