/*
 * Loads raster tiles as icons at a coarse subsampling, then loads them again more finely once they
 * are drawn larger on screen. `load` picks a subsampling, builds the icon through `makeIcon`,
 * attaches it to the tile and records the tile in `pendingTile`. The icon's `draw` measures its
 * on-screen size and, when a finer subsampling is needed, lowers the shared `subsampling`, queues
 * itself in `icons` and calls the controller's loader on `pendingTile`. That nested `load` builds
 * the finer icon and removes the queued ones. `subsampling`, `pendingTile` and `icons` are shared
 * by every tile this loader serves.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvFreeTile;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends the {@link IlvRasterTileLoader} class by providing a progressive subsampling functionality.
 * <p>
 * Tiles are first loaded with a coarse subsampling; when a tile is drawn at a size that needs
 * a finer subsampling, it is loaded again with the finer value.
 */
public class IlvRasterSubsamplingLoader extends IlvRasterTileLoader {

  /**
   * Static and shared by all loaders; `computeSubsampling` multiplies `tileSize` by it, so a
   * larger value keeps tiles coarser at a given screen size.
   */
  private static double imageSubsamplingFactor = 1.6; 

  /**
   * Last tile loaded with a subsampling above 1; the icons' `draw` reloads this tile when they
   * need more detail.
   */
  IlvTile pendingTile;

  /**
   * Icons that asked for a finer reload; they are removed from the manager on the next `load` or
   * `release`.
   */
  Vector icons = new Vector();
  /**
   * The starting subsampling is `tileSize / 8`, so 256-pixel tiles start at 32.
   */
  int tileSize;
  int subsampling;
  /**
   * Created lazily and used only in synchronous mode, to block until an icon's image has finished
   * loading.
   */
  private MediaTracker mediaTracker2;
  /**
   * Makes `rasterTileLoaded` run only once per loader, on its first completed `load`.
   */
  private transient boolean loaded;
  
  /**
   * Returns the image subsampling factor.
   * <p>
   * The image subsampling factor scales the subsampling computed from the tile size and
   * the size of the tile on screen. The default subsampling factor is <tt>1.6</tt>.
   * 
   * @see #setImageSubsamplingFactor
   * @return The image subsampling factor.
   */
  public static double getImageSubsamplingFactor () {
    return imageSubsamplingFactor;
  }

  /**
   * Sets the image subsampling factor.
   * 
   * @param aSubsamplingFactor The image subsampling factor. Values below 1 are replaced by 1.
   * 
   * @see #getImageSubsamplingFactor
   */
  public static void setImageSubsamplingFactor (double aSubsamplingFactor) {
    // Values below 1 are clamped to 1, which keeps the computed subsampling from growing past
    // `tileSize` divided by the on-screen size.
    if (aSubsamplingFactor < 1)
      aSubsamplingFactor = 1;
    imageSubsamplingFactor = aSubsamplingFactor;
  }
  
  /**
   * Constructor.
   * 
   * @param aProperties The associated raster properties.
   * @param aRasterMappedBuffer The associated raster mapped buffer.
   * @param aTransformer The associated coordinate transformer.
   * @param tileSize Size in pixels of each side of the tiles. This parameter is
   *                 used to control the subsampling factor.
   */
  public IlvRasterSubsamplingLoader (IlvRasterProperties aProperties,
                                     IlvRasterMappedBuffer aRasterMappedBuffer,
                                     IlvCoordinateTransformation aTransformer,
                                     int tileSize) {
    super (aProperties, aRasterMappedBuffer, aTransformer);
    this.tileSize = tileSize;
    subsampling = tileSize / 8;
  }

  /**
   * Reads the `tileSize` key written by `write`. When the map stream is generating an image,
   * loading becomes synchronous so that images are complete before they are used.
   */
  public IlvRasterSubsamplingLoader (IlvInputStream aStream) throws IlvReadFileException {
    super (aStream);
    tileSize = aStream.readInt ("tileSize");
    subsampling = tileSize / 8;
    if (aStream instanceof IlvMapInputStream) {
        Boolean b = ((IlvMapInputStream) aStream).isGeneratingImage();
        if (b != null && b.booleanValue())
            this.setSynchronous(true);
    }
  }
    
  public void write (IlvOutputStream aStream) throws IOException {
    super.write (aStream);
    aStream.write ("tileSize", tileSize);
  }
  
  /**
   * Resets `subsampling` to the coarse start value, so the next `load` begins coarse again.
   */
  public void release (IlvTile aTile) {
    removeSubsamplingIcons(aTile);
    super.release (aTile);
    subsampling = tileSize / 8;
  }

  public void load (IlvTile aTile) throws Exception {

    boolean isCADRG = false;
    
    // Raster data is loaded on demand when the buffer is still empty; `isCADRG` can only become
    // true on this path.
    if (getRasterMappedBuffer().getArraySize() == 0
        && getRasterMappedBuffer().getLoader() != null) {
        // Load the raster data first if needed
        getRasterMappedBuffer().getLoader().loadData(
                getRasterMappedBuffer(),
                getRasterProperties());
        isCADRG = getRasterMappedBuffer().getLoader().getClass().
                getName().indexOf("CADRG") > 0;
    }

    Point2D.Double ptA;
    Point2D.Double ptB;
    
    IlvRasterIcon icon = (IlvRasterIcon) aTile.getObject (aTile);
    
    // Nothing to do when the tile already shows an icon at the current subsampling.
    if (icon != null && icon.getSubsampling() == subsampling)
      return;

    // Free tiles give their exact corner points; other tiles use the corners of their bounding
    // box.
    if (aTile instanceof IlvFreeTile) {
      IlvFreeTile aTileFree = (IlvFreeTile) aTile;
      ptA = new Point2D.Double ();
      ptB = new Point2D.Double ();
      aTileFree.boundingPoints (ptA, ptB);
    } else {
      IlvRect size = new IlvRect ();
      aTile.boundingBox (size);
      ptA = new Point2D.Double (size.x, size.y);
      ptB = new Point2D.Double (size.x + size.width, size.y + size.height);
    }
    
    // On a first load, the tile's box in each view is turned into a subsampling, multiplied by 4,
    // and the smallest result is kept. Example: tileSize 256, factor 1.6, 128-pixel tile:
    // 256*1.6/128 gives 3, rounded down to 2, times 4 gives 8, which is below 32, so subsampling
    // becomes 8.
    if (icon == null) {
        // Compute the subsampling to use
        IlvManager manager = aTile.getController().getManager();
        if (manager != null) {
            Enumeration enumeration = manager.getViews();
            while (enumeration.hasMoreElements()) {
                Object e = enumeration.nextElement();
                if (e instanceof IlvManagerView) {
                    IlvManagerView view = (IlvManagerView)e;
                    IlvRect boundingBox = new IlvRect();
                    aTile.boundingBox(boundingBox);
                    view.getTransformer().apply(boundingBox);
                    int subsampling = computeSubsampling (boundingBox);
                    int ratio = 4;
                    if (subsampling < this.subsampling*ratio) {
                        this.subsampling = subsampling*ratio;;
                    }
                }
            }
        }
    }


    icon = makeIcon(this.subsampling, ptA, ptB);
    setupIcon (icon);
    
    // This reads the field, not the local inside the loop: the tile stays pending only while it is
    // coarser than full resolution.
    if (subsampling > 1) {
      pendingTile = aTile;
    } else {
      pendingTile = null;
    }
      
    icon.refreshImage ();

    // Waits on the image under the icon's hash code as tracker id. An interruption is printed and
    // loading goes on. The image is then removed from the tracker.
    if (isSynchronous ()) {
        Image img = ((IlvIcon)icon).getImage();

        if (mediaTracker2 == null) {
            mediaTracker2 = new MediaTracker(new Component() {});
        }
        int id = icon.hashCode();
        mediaTracker2.addImage(img, id);
        try {
            mediaTracker2.waitForID(id);
        } catch (InterruptedException ex) {
            System.err.println(ex);
        }
        mediaTracker2.removeImage(img);
    }

    // The new icon is attached before the icons queued by `draw` are removed from the manager.
    aTile.addObject (icon, aTile);
    if (isCADRG && icon.getStyle() instanceof IlvRasterStyle) {
        // Set specific pseudo color model for the icon if needed
        IlvRasterStyle style = (IlvRasterStyle) icon.getStyle();
        if (getRasterProperties() != null
                && getRasterProperties().getColorModel() != null)
        style.setColorModel(getRasterProperties().getColorModel().getColorModel());
    }
    removeSubsamplingIcons(aTile);
    try {
      // Any exception, including one from a missing manager, is ignored here.
      aTile.getController().getManager().setMovable (icon, false);
    } catch (Exception e) {
    }
    if (!loaded) {
        loaded = true;
        rasterTileLoaded(aTile);
    }
  }

  
   /**
    * The list is copied and cleared under its lock, and the icons are removed outside it. When the
    * manager is null, the copied icons are discarded without being removed.
    */
   private void removeSubsamplingIcons(IlvTile tile) {
        Vector tmp;
        
        synchronized(icons) {
            tmp = new Vector();
            tmp.addAll(icons);
            icons.clear();
        }
        IlvManager manager=tile.getController().getManager();
        if (manager != null) {
            while(tmp.size() > 0) {
                try {
                    manager.removeObject((IlvGraphic)tmp.remove(0), false);
                } catch (Exception e) {
                    
                }
            }
        }
    }

  /**
   * Uses the larger on-screen side, rounded, as the pixel count; a zero count returns the coarse
   * start value. Example: tileSize 256, factor 1.6, 512 pixels: 0.8 truncates to 0, then becomes
   * 1. Only results above 1 and below the current `subsampling` are rounded down to a power of 2.
   */
  int computeSubsampling (IlvRect rect) {
    int pixelCount = (int) Math.max (rect.width + 0.5, rect.height + 0.5);
    
    if (pixelCount == 0) 
      return tileSize / 8;
      
    int s = (int) (tileSize * getImageSubsamplingFactor ()/pixelCount);
    if (s < 1) {
      s = 1;
    } 

    if (s < subsampling) {
      if (s > 1) {
        // Round down to a power of 2
        s = (int) Math.pow (2, (int)(Math.log(s)/Math.log(2)));
      }
    }
    

    return s;
  }

  protected IlvRasterIcon
      makeIcon(int aSubsamplingfactor, Point2D.Double aInnerPoint, Point2D.Double aOuterPoint) {
      return new IlvRasterIcon (this, aSubsamplingfactor, aInnerPoint, aOuterPoint) {
              public void draw (Graphics aGraphics, IlvTransformer aTransformer) {
                  // Only icons not already queued react, and only while a tile is pending.
                  if (!icons.contains(this) && pendingTile != null) {
                      IlvRect rect = boundingBox (aTransformer);
                      int neededSubsampling = computeSubsampling (rect);

                      // The shared subsampling is lowered first, so the nested `load` builds its
                      // icon at the finer value.
                      if (neededSubsampling < IlvRasterSubsamplingLoader.this.subsampling) {
                          IlvRasterSubsamplingLoader.this.subsampling = neededSubsampling;
                          IlvTileLoader tileLoader =
                              pendingTile.getController 
                              ().getTileLoader();
                          if (tileLoader != null)
                              try {
                                  icons.add(this);
                                  tileLoader.
                                          load (pendingTile);
                                  // In synchronous mode this icon is also refreshed at the finer
                                  // value and its image is waited for, using tracker id 0.
                                  if (IlvRasterSubsamplingLoader.this.isSynchronous()) {
                                      setSubsampling (neededSubsampling);
                                      refreshImage ();
                                      Image img = ((IlvIcon)this).getImage();
                                      if (mediaTracker2 == null) {
                                          mediaTracker2 = new MediaTracker(new Component() {});
                                      }
                                      int id = 0;
                                      mediaTracker2.addImage(img, id);
                                      try {
                                          mediaTracker2.waitForID(id);
                                      } catch (InterruptedException ex) {/* ignore */}
                                      mediaTracker2.removeImage(img);
                                  }
                              } catch (Exception e) {
                                  // A failed reload is printed and logged at INFO level, and
                                  // drawing still goes on.
                                  e.printStackTrace();
                                  Logger.getLogger("ilog.views.maps", "ilog.views.maps.messages").log(Level.INFO, "RasterSubsamplingLoader.ExceptionInLoader", new Object[] {
                                          e });
                              }
                      }
                  }
                  // The current image is always drawn, whether or not a reload was started.
                  super.draw (aGraphics, aTransformer);
              }
          };
  }
}
