/*
 * Dispatches tile loading and releasing to a per-tile raster loader kept in a table keyed by tile.
 * Callers register pairs with addLoader; load and release look up the loader for the given tile
 * and forward the call. Writing stores the pair count and then each tile and loader under
 * index-suffixed keys, and the stream constructor reads them back with the same keys.
 */
package ilog.views.maps.raster;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.tiling.IlvFreeTile;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class IlvMultiTileLoader implements IlvTileLoader, IlvPersistentObject {
  
    /**
     * Keys are tiles and values are IlvRasterTileLoader instances. Hashtable rejects null keys and
     * values, so a null tile or loader passed to addLoader throws NullPointerException.
     */
    Hashtable loaders = new Hashtable();
    
    // IO keys
    static final String SIZE_KEY = "size";
    static final String LOADER_KEY = "loader";
    static final String TILE_KEY = "tile";
    
    public IlvRasterTileLoader getLoader(IlvTile tile) {
        return (IlvRasterTileLoader)loaders.get(tile);
    }
    
    /**
     * A tile with no registered loader is skipped without error.
     */
    public void load(IlvTile tile) throws Exception {
      IlvRasterTileLoader loader = getLoader(tile);
      if (loader != null) {
          loader.load(tile);
      }
    }
    
    public void release(IlvTile tile) {
      IlvRasterTileLoader loader = getLoader(tile);
      if (loader != null) {
          loader.release(tile);
      }
    }
    
    public boolean isPersistent() {
        return true;
    }
    
    public void write(IlvOutputStream stream) throws IOException {
      int size = loaders.size();
      stream.write(SIZE_KEY, size);
      Enumeration e = loaders.keys();
      // Each pair gets matching suffixes, for example "tile0" and "loader0". Only the index
      // pairing matters, not the table's enumeration order. The cast requires every key to be an
      // IlvFreeTile.
      for (int i = 0; i < size; i++) {
          IlvFreeTile tile = (IlvFreeTile)e.nextElement();
          stream.write(TILE_KEY + i, tile);
          stream.write(LOADER_KEY + i, getLoader(tile));
      }
    }
    
    public IlvMultiTileLoader() {
    }
    
    public IlvMultiTileLoader(IlvInputStream stream) throws IlvReadFileException {
      int size = stream.readInt(SIZE_KEY);
      for (int i = 0; i < size; i++) {
          IlvFreeTile freeTile = (IlvFreeTile)stream.readPersistentObject(TILE_KEY + i);
          IlvRasterTileLoader loader = (IlvRasterTileLoader)stream.readPersistentObject(LOADER_KEY + i);
          loaders.put(freeTile, loader);
      }
    }
    
    public void addLoader(IlvRasterTileLoader loader, IlvFreeTile forTile) {
        loaders.put(forTile, loader);
    }
}
