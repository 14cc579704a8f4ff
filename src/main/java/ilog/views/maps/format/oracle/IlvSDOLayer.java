package ilog.views.maps.format.oracle;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileController;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTileLockFilter;
import ilog.views.tiling.IlvTiledLayer;

import java.io.IOException;
import java.sql.SQLException;

/** 

Instances of this class provide access to Spatial data in an Oracle database.
 */

public class 
IlvSDOLayer 
    extends IlvTiledLayer
{
    private IlvSDOConnection	connection		= null;
    private IlvFeatureRenderer	featureRenderer		= null;
							
    /** Constructor used by persistency.
  	@label sdomapcomp.layer.cnstr
     */
    public 
    IlvSDOLayer(IlvInputStream stream) throws IlvReadFileException
    {
      // The tile origin cannot be known until the loader can query the database, so the superclass
      // gets null here; it is set later through initTileOrigin.
      super((IlvRect)null, //tile origin, don't know now
	    (IlvTileCache)stream.readPersistentObject("cache"));
      IlvTileLoader t = (IlvTileLoader)stream.readPersistentObject("sdoTileLoader");
      try
	{
	  // Only the default loader gets a tile listener. An SQLException raised while attaching it
	  // aborts the read as an IlvReadFileException.
	  if (t instanceof IlvDefaultSDOTileLoader)
	    {
	      _SDOTileListener tileHandler = new _SDOTileListener((IlvDefaultSDOTileLoader)t);
	      getTileController().addTileListener(tileHandler);
	    }
	}
      catch (SQLException e)
	{
	  throw new IlvReadFileException(e.getMessage());
	}
      setTileLoader(t);
      // A failure here is tolerated because the stream may be read before any database connection
      // is open.
      try
	{
	  setSize(getSdoTileLoader().getSize()); //size of the layer
	}
      catch (SQLException e)
	{
	  //the size is set again once the connection is available
	}
      //lock filter
      try
	{
	  // The lock filter is optional in the stream because write stores it only when it is
	  // persistent. A missing field leaves the controller's filter as it was.
	  getTileController().setLockFilter((IlvTileLockFilter)
				     stream.readPersistentObject("lockFilter"));
	}
      catch (IlvFieldNotFoundException ifn) {}
      // The renderer is also stored only when persistent. When it is absent, getFeatureRenderer
      // creates a default one on first use.
      try
	{
	  // feature renderer
	  featureRenderer = 
	    (IlvFeatureRenderer)stream.readPersistentObject("renderer");
	}
      catch (IlvFieldNotFoundException ifn) {}
      // Unlike the two fields above, a missing connection field is not caught and fails the read.
      connection = 
	(IlvSDOConnection)stream.readPersistentObject("connection");
      try
	{
	  //be notified when the connection is (re)established
	  connection
	    .getConnectionOrRegister(new _ConnectionObserver());
	  // With a connection already available, the loader, size and origin are brought up to date at
	  // once rather than waiting for an update notification.
	  if (connection.getConnection() != null)
	    {
	      //the tile loader has been created but has no dbconnection
	      getSdoTileLoader()
		.connectionRestored();
	      
	      setSize(getSdoTileLoader().getSize()); //size of the layer
	      setTileOrigin(
		getSdoTileLoader().getTileOrigin());
	    }
	}
      catch (SQLException e)
	{
	  throw 
	    new IlvReadFileException("SQL: "+e.getMessage());
	}
    }
    
    /**
     * Constructs a tiled layer to access Spatial objects in an Oracle
     * database.
     * @param connection SDO Connection.
     * @param layerName The name of the layer to load from the database.
     * @label sdomapcomp.layer.cnstr.2
     */
    public 
    IlvSDOLayer(IlvSDOConnection connection, String layerName) 
	throws SQLException
    {
	this(connection, layerName, IlvDefaultTileCache.GetDefaultCache());
    }
    
    /**
     * Constructs a tiled layer to access Spatial objects in an Oracle
     * database.
     * @param connection SDO Connection.
     * @param layerName The layerName.
     * @param cache Cache for tiles.
     * @label sdomapcomp.layer.cnstr.2
     */
    public 
    IlvSDOLayer(IlvSDOConnection connection, String layerName,
		IlvTileCache cache) 
	throws SQLException
    {
	this(connection, new IlvDefaultSDOTileLoader(connection, layerName),
	     cache);
    }
    
    /**
     * Constructs a tiled layer to access Spatial objects in an Oracle
     * spatial database.
     * @param connection Spatial Connection.
     * @param loader The loader for this layer.
     * @param cache Cache for tiles.
     * @label sdomapcomp.layer.cnstr.3
     */
    public 
    IlvSDOLayer(IlvSDOConnection connection, IlvSDOTileLoader loader,
		IlvTileCache cache) 
	throws SQLException
    {
	this(connection, loader, cache, 0);
    }
    
    /**
     * Constructs a tiled layer to access Spatial objects in an Oracle
     * spatial database.
     * @param connection Spatial database connection.
     * @param loader The loader for this layer.
     * @param cache Cache for tiles.
     * @param options The tiled layer creation options.
     * @label sdomapcomp.layer.cnstr.4
     */
    public 
    IlvSDOLayer(IlvSDOConnection connection, IlvSDOTileLoader loader,
		IlvTileCache cache, int options) 
	throws SQLException
    {
	// Unlike the stream constructor, the origin and size are queried immediately, so a loader that
	// cannot reach the database makes construction fail.
	super(loader.getTileOrigin(), //tile size
	      cache,
	      options
	      );	
	this.connection = connection;

	//size of the layer
	setSize(loader.getSize());
	
	setTileLoader(loader);
	if (loader instanceof IlvDefaultSDOTileLoader) 
	{
	    _SDOTileListener tileHandler = 
		new _SDOTileListener((IlvDefaultSDOTileLoader)getTileLoader());
	    getTileController().addTileListener(tileHandler);
	}
    }
     /*
     * Writes layer
     */
    public void 
    write(IlvOutputStream stream) throws IOException
    {
      // The field names written here must match the names the stream constructor reads.
      IlvTileController controller = getTileController();
      stream.write("cache", controller.getCache());      
      stream.write("sdoTileLoader", controller.getTileLoader());
      if (controller.getLockFilter() != null &&
	  controller.getLockFilter().isPersistent())
	stream.write("lockFilter", controller.getLockFilter());
      if (featureRenderer != null && featureRenderer.isPersistent())
	stream.write("renderer", featureRenderer);

      stream.write("connection", connection);
    }

    /**
     * Private wrapper, reached by the observer through setTileOriginFor, so the origin can be
     * reset after a reconnection.
     */
    private void 
    setTileOrigin(IlvRect tileOrigin)
    {
      initTileOrigin(tileOrigin);
    } 

    /**
     * Returns the feature renderer used for this layer.
     * @see #setFeatureRenderer
     * @label sdomapcomp.layer.get.renderer
     */
    public IlvFeatureRenderer
    getFeatureRenderer()
    {
	// Created lazily, so this never returns null, even after setFeatureRenderer(null).
	if (featureRenderer == null)
	    featureRenderer = new IlvDefaultFeatureRenderer();
	return featureRenderer;
    }
    
    /**
     * Changes the feature renderer used for this layer.
     * @see #getFeatureRenderer
     * @label sdomapcomp.layer.set.renderer
     */
    public void
    setFeatureRenderer(IlvFeatureRenderer featureRenderer)
    {
	this.featureRenderer = featureRenderer;
    }

    /**
     * Returns the Spatial connection.
     * @label sdomapcomp.layer.get.connection
     */
    public IlvSDOConnection
    getConnection()
    {
	return connection;
    }

    final IlvSDOTileLoader
    getSdoTileLoader()
    {
      // Assumes the tile loader is an IlvSDOTileLoader; any other loader makes this cast throw
      // ClassCastException.
      return (IlvSDOTileLoader)getTileLoader();
    }
    
    static void 
    setTileOriginFor(IlvSDOLayer l, IlvRect rect)
    {
      l.setTileOrigin(rect);
    }

    /**
     * Refreshes the enclosing layer's loader, size and origin when the connection reports it has
     * been (re)established.
     */
    final class _ConnectionObserver implements ConnectionObserver
    {
	private final IlvSDOLayer layer;

	_ConnectionObserver()
	{
	    layer = IlvSDOLayer.this;
	}

	public void 
	connectionUpdate(IlvSDOConnection connection, int whatHappened)
	    throws SQLException
	{
	    // the connection has been (re)established
	    if (whatHappened == 1)
	    {
	      // The query handler must be rebuilt on the new connection first, so that the size and
	      // origin queries run against it.
	      layer.getSdoTileLoader()
		.connectionRestored();

	      layer.setSize(layer.getSdoTileLoader().getSize());
	      IlvSDOLayer.setTileOriginFor(layer, 
		layer.getSdoTileLoader().getTileOrigin());
	    }
	}
    }
}
