/*
 * Feeds a map tile loader with features from a region-of-interest iterator, pointing that iterator
 * at each tile's extent before handing it out. Tiles that carry geographic bounds give the region
 * in longitude/latitude. Other tiles give it from their bounding box with the y axis negated. One
 * iterator instance is reused for every tile, so each call to getFeatureIterator changes the
 * region seen by anyone still holding the previous result. load wraps the inherited loading with
 * 0% and 100% progress reports when the manager has a threaded activity monitor.
 */
package ilog.views.maps.tiling;

import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvGeoreferencedTile;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;
import ilog.views.tiling.IlvTile;

import java.io.IOException;

/**
 * This tile loader uses a region of interest iterator and sets
 * its region of interest from the bounds of the tile being loaded.
 *
 **/
public class IlvRegionOfInterestTileLoader
    extends IlvMapTileLoader {

    public IlvRegionOfInterestTileLoader(IlvMapRegionOfInterestIterator iterator,
                                         boolean geodetic){
        this.regionIterator = iterator;
        this.geodetic       = geodetic;
    }

    public IlvRegionOfInterestTileLoader(IlvInputStream in)
        throws IlvReadFileException{
        super(in);
        try{
            // The iterator is optional in the stream; a missing "reader" field leaves it null, and
            // getFeatureIterator then returns null for every tile.
            this.regionIterator = (IlvMapRegionOfInterestIterator)in.readPersistentObject("reader");
        }
        catch(IlvFieldNotFoundException e){
            this.regionIterator = null;
        }
        try{
            // Streams without a "geodetic" field fall back to non-geodetic computation.
            this.geodetic = in.readBoolean("geodetic");
        }
        catch(IlvFieldNotFoundException e){
            this.geodetic = false;
        }
    }

    public void write(IlvOutputStream out) throws IOException{
        super.write(out);
        // Only an iterator that is an IlvPersistentObject is written; otherwise "reader" is
        // omitted and reading it back yields a null iterator.
        if (regionIterator instanceof IlvPersistentObject) {
            out.write("reader", (IlvPersistentObject)regionIterator);
        }
        out.write("geodetic", geodetic);
    }

    public boolean isPersistent() {
        return true;
    }

    public IlvMapFeatureIterator getFeatureIterator(IlvTile tile) throws Exception {
        if (regionIterator == null) {
            return null;
        }
        else {
            final IlvRect bbox = new IlvRect();
            if (tile instanceof IlvGeoreferencedTile) {
                // Compute with lat/lon
                ((IlvGeoreferencedTile)tile).getGeoreferencedBounds(bbox);
                // Georeferenced tiles already supply longitude/latitude bounds, passed through
                // unchanged.
                regionIterator.setRegionOfInterest(bbox.getMinX(),
                                                   bbox.getMinY(),
                                                   bbox.getMaxX(),
                                                   bbox.getMaxY());
            }
            else {
                // Cartesian computation, must reverse y
                tile.boundingBox(bbox);
                // Negating y swaps which end is min and which is max, so the ends are exchanged to
                // keep min below max: a box spanning y 10 to 30 becomes a region from -30 to -10.
                regionIterator.setRegionOfInterest(bbox.getMinX(),
                                                   -bbox.getMaxY(),
                                                   bbox.getMaxX(),
                                                   -bbox.getMinY());
            }
        }
        // Returns the shared iterator itself, now narrowed to this tile's region.
        return regionIterator;
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        // The renderer is created on the first request and cached, so later calls return the same
        // instance.
        if (defaultRenderer == null) {
            defaultRenderer = IlvDataSourceStylingFactory.
            getFactory().
            createDefaultRenderer(false, isUsingGeodeticComputation());
        }
        return defaultRenderer;
    }

    /**
     * Creates a default line/area/point style for the given feature class.
     */
    public static IlvMapStyle createDefaultFeatureStyle(java.lang.Class ftClass) {
        return IlvDataSourceStylingFactory.
        getFactory().
        createDefaultFeatureStyle(ftClass, null, false);
    }

    public void load(IlvTile tile) throws java.lang.Exception {
        // A tile without a controller would fail here; a controller without a manager only means
        // no progress is reported.
        IlvManager manager = tile.getController().getManager();
        IlvThreadedActivityMonitor monitor = null;
        if (manager != null) {
            monitor =
                IlvThreadedActivityMonitorProperty.GetThreadedActivityMonitor(manager);
        }
        if (monitor != null) {
            monitor.updateActivityProgress(this, 0,
                                           IlvMapUtil.getString(IlvRegionOfInterestTileLoader.class,
                                                                "IlvRegionOfInterestTileLoader.LoadingMessage"));
        }
        // The 100% update runs only if the inherited load returns normally; an exception skips it.
        super.load(tile);
        if (monitor != null) {
            monitor.updateActivityProgress(this, 100,
                                           IlvMapUtil.getString(IlvRegionOfInterestTileLoader.class,
                                                                "IlvRegionOfInterestTileLoader.LoadingMessage"));
        }
    }

    protected boolean isUsingGeodeticComputation() {
        return geodetic;
    }

    /**
     * Shared by all tiles and re-targeted on each getFeatureIterator call; null means this loader
     * yields no features.
     */
    IlvMapRegionOfInterestIterator   regionIterator;
    boolean                                geodetic;
    IlvDefaultFeatureRenderer defaultRenderer;
}
