/*
 * A tiled map layer that loads object-model spatial features through an SDO tile loader. When the
 * loader is the default object loader, each constructor registers a _8iTileListener bound to that
 * loader on the tile controller. The attaching-attributes flag lives on the layer and is copied
 * into the loader, which then puts a copy of each feature's attributes on the graphics it builds.
 * The layer writes the flag after the superclass state, and reading follows the same order.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOLayer;
import ilog.views.maps.format.oracle.IlvSDOTileLoader;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.io.IOException;
import java.sql.SQLException;

public class IlvObjectSDOLayer
    extends IlvSDOLayer
{
  /**
   * Only this copy is persisted; the loader's own flag is set through setAttachingAttributes.
   */
  private boolean attachingAttributes = false;

  public IlvObjectSDOLayer(IlvSDOConnection conn,
                     String layerName,
                     double tileWidth,
                     double tileHeight,
                     String columnId)
    throws SQLException
  {
    // The layer name is split into owner and unqualified table name for the metadata lookup. The
    // dimension names are fixed to X and Y. A null columnId gives no key extractor, and the null
    // extent lets the loader query the layer extent from the database.
    this(conn,
         IlvObjectSDOUtil.GetLayerMetaData(conn.getConnection(),
                                           IlvObjectSDOUtil.getUnqualifiedName(layerName),
                                           null,
                                           null,
                                           IlvObjectSDOUtil.getOwner(layerName)),
         tileWidth, tileHeight,
         "X", "Y", 
         (columnId==null)?null:new IlvDefaultObjectSDOKeyExtractor(columnId),
         null);
  }

  /**
   * Any loader type is accepted, but the tile listener is added only for the default object
   * loader.
   */
  public IlvObjectSDOLayer(IlvSDOTileLoader loader, IlvTileCache cache)
    throws SQLException
  {
    super(loader.getConnection(), loader, cache);
    if (loader instanceof IlvDefaultObjectSDOTileLoader) { 
      _8iTileListener tl = new _8iTileListener((IlvDefaultObjectSDOTileLoader)getTileLoader());
      getTileController().addTileListener(tl);
    }
  }

  public IlvObjectSDOLayer(IlvSDOConnection conn,
                     IlvObjectSDOLayerMetaData layerMetaData,
                     double tileWidth,
                     double tileHeight,
                     String xdim,
                     String ydim,
                     IlvObjectSDOKeyExtractor keyExtractor,
                     IlvRect imap_extent
                     )
    throws SQLException
  {
    // The loader is built inside the super call and uses the shared default tile cache.
    super(conn,
          new IlvDefaultObjectSDOTileLoader(conn, layerMetaData, tileWidth, tileHeight,
                                     xdim, ydim,
                                     keyExtractor,
                                     imap_extent),
          IlvDefaultTileCache.GetDefaultCache());
    _8iTileListener tl = new _8iTileListener((IlvDefaultObjectSDOTileLoader)getTileLoader());
    getTileController().addTileListener(tl);
  }

  public void setAttachingAttributes(boolean enable)
  {
    this.attachingAttributes = enable;
    IlvTileLoader loader = getTileLoader();
    // With any other loader type, only the layer's own flag changes.
    if (loader instanceof IlvDefaultObjectSDOTileLoader) { 
        ((IlvDefaultObjectSDOTileLoader)loader).attachingAttributes = enable;
    }
  }
  public boolean isAttachingAttributes()
  {
    return this.attachingAttributes;
  }

  public IlvObjectSDOLayer(IlvInputStream istr)
    throws IlvReadFileException
  {
      super(istr);

      try {
          IlvTileLoader loader = getTileLoader();
          if (loader instanceof IlvDefaultObjectSDOTileLoader) { 
              _8iTileListener tl = new _8iTileListener((IlvDefaultObjectSDOTileLoader)loader);
              getTileController().addTileListener(tl);
          }
      } catch (java.sql.SQLException sqlex) {
          // Only the message of the SQL error is kept in the read exception.
          throw new IlvReadFileException(sqlex.getMessage());
      }
      
      // This is read after the superclass state, matching the order in write, and the field name
      // must match the one written there.
      this.attachingAttributes = istr.readBoolean("AttachingAttributes");
  }

  public void write(IlvOutputStream ostr)
    throws IOException
  {
      super.write(ostr);
      ostr.write("AttachingAttributes", this.attachingAttributes);
  }
  
}
