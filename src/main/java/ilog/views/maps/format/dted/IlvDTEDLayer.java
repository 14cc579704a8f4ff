package ilog.views.maps.format.dted;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * <code>IlvDTEDLayer</code> is a
 * <code>IlvTiledLayer</code> that displays DTED (Digital Terrain Elevation
 * Data) maps with a default raster rendering. However, it is
 * possible to change the default rendering by providing your own
 * <code>IlvFeatureRenderer</code>.
 *
 * @see ilog.views.maps.format.dted.IlvDTEDReader
 *
 */
public class IlvDTEDLayer extends IlvTiledLayer {
    private int dtedLevel = 0; /* = 0 for DTED Level 0, = 1 for DTED Level 1 */
    private String dirName = null;
    private URL url = null;
    private IlvFeatureRenderer rasterRenderer = null;
    /**
     * A single cache shared by every DTED layer. It is created on first use.
     */
    private static IlvDefaultTileCache sharedTileCache = null;
    /**
     * TRUE or null makes getFileName build lower-case names and FALSE builds upper-case names.
     * Null means the case is still unknown.
     */
    private Boolean uppercaseNames = null;
    private String currentFileName = "";

    /**
     * Tile loader for this layer
     */
    final class DTEDTileLoader implements IlvTileLoader {
        private final IlvDTEDLayer layer;

        DTEDTileLoader() {
            layer = IlvDTEDLayer.this;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void write(IlvOutputStream ov) {
        }

        @SuppressWarnings("DefaultCharset")
        @Override
        public void load(IlvTile tile) throws Exception {
            IlvDTEDReader reader = null;
            int longitude = tile.getColumn();
            // Tile rows grow downwards, so they are mirrored onto latitude. Row -1 maps to
            // latitude 0 and row 0 maps to latitude -1. The column is used directly as the
            // longitude.
            int latitude = -tile.getRow() - 1;

            /* Check ranges */
            if ((Math.abs(longitude) > 180) || (Math.abs(latitude) > 90)) {
                return;
            }

            /* Compute the file name */
            currentFileName = getFileName(latitude, longitude);

            /* Try to open the file */
            if (dirName != null) {
                try {
                    reader = new IlvDTEDReader(dirName + "/" + currentFileName);
                } catch (Exception ex) {
                    tile.notifyError(ex);
                }
            } else if (url != null) { /* Open the file for reading */
                String fileName = (url.getFile() + "/" + currentFileName);
                try {
                    reader =
                        new IlvDTEDReader(new URL(url.getProtocol(),
                                                  url.getHost(),
                                                  url.getPort(),
                                                  fileName));
                    // The first URL attempt runs with the case unknown, so it uses lower-case
                    // names. If it succeeds, lower case is remembered for later tiles.
                    if (uppercaseNames == null) {
                        uppercaseNames = Boolean.TRUE;
                    }
                } catch (Exception ex) {
                    // A failure is reported only when the case was already known. On the first
                    // attempt, the upper-case retry below runs instead.
                    if (uppercaseNames != null) {
                        tile.notifyError(ex);
                    }
                }
                // Still null means the lower-case attempt failed. Retry once with upper-case
                // names. If that fails too, reset to null so the next tile probes both cases
                // again.
                if (uppercaseNames == null) {
                    /* try with upper cases */
                    uppercaseNames = Boolean.FALSE;
                    currentFileName = getFileName(latitude, longitude);
                    fileName = (url.getFile() + "/" + currentFileName);
                    try {
                        reader = new
                            IlvDTEDReader(new URL(url.getProtocol(),
                                                  url.getHost(),
                                                  url.getPort(),
                                                  fileName));
                        uppercaseNames = Boolean.FALSE;
                    } catch (Exception ex) {
                        uppercaseNames = null;
                        tile.notifyError(ex);
                    }
                }
            }
            if (reader != null) {
                IlvManager manager = tile.getController().getManager();
                IlvRect tileBBox = new IlvRect();
                tile.boundingBox(tileBBox);
                /* read the data from the file */
                IlvMapFeature mapFeature = reader.getNextFeature();
                try {
                    IlvGraphic raster = rasterRenderer.makeGraphic(mapFeature,
                                                                   IlvCoordinateTransformation.CreateTransformation(null, null));
                    tile.addObject(raster, null);
                } catch (IlvProjectionException ex) {
                    tile.notifyError(ex);
                }
                // The reader is disposed before the tile is marked complete. Invalidating the
                // tile's box makes the manager repaint the new raster.
                reader.dispose();
                tile.loadComplete();
                manager.invalidateRegion(tileBBox);
            }
        }

        @Override
        public void release(IlvTile tile) {
            IlvManager manager = tile.getController().getManager();
            IlvRect tileBBox = new IlvRect();
            tile.boundingBox(tileBBox);
            // Drops the tile's graphics and repaints its area. The tile can be loaded again later
            // through load.
            tile.deleteAll();
            manager.invalidateRegion(tileBBox);
        }
    }

    /**
     * Creates a DTED layer that loads DTED data from files located in a
     * directory.
     * @param directoryName The name of the directory containing the DTED files
     * (should be either <tt>directoryName/e00</tt> or <tt>directoryName/E00</tt> ...).
     * @param dtedLevel Should be 0 for DTED Level 0 and 1 for DTED Level 1.
     */
    public IlvDTEDLayer(String directoryName, int dtedLevel) {
        // The layer starts with a unit rectangle, and the shared cache is passed in. The loader
        // must be installed before any tile is requested.
        super(new IlvRect(0, 0, 1, 1), getSharedTileCache());
        getTileController().setTileLoader(new DTEDTileLoader());
        this.dirName = directoryName;
        if (dtedLevel >= 1) {
            this.dtedLevel = 1;
        } else {
            this.dtedLevel = 0;
        }
        // Only a local directory can be listed up front. For a URL, the case is found on the first
        // tile load.
        determineFileCase();
        rasterRenderer = getRasterRenderer();
    }

    /**
     * Creates a DTED layer that loads DTED data from files located at the
     * location indicated by the input URL parameter.
     * @param url The URL where the directory containing the DTED files
     * (should be either <tt>directoryName/e00</tt> or <tt>directoryName/E00</tt> ...).
     * @param dtedLevel Should be 0 for DTED Level 0 and 1 for DTED Level 1.
     */
    public IlvDTEDLayer(URL url, int dtedLevel) {
        super(new IlvRect(0, 0, 1, 1), getSharedTileCache());
        getTileController().setTileLoader(new DTEDTileLoader());
        this.url = url;
        if (dtedLevel >= 1) {
            this.dtedLevel = 1;
        } else {
            this.dtedLevel = 0;
        }
        rasterRenderer = getRasterRenderer();
    }

    /**
     * Constructor used for persistence support.
     *
     * @param in The input stream where the layer is stored.
     */
    @SuppressWarnings("IgnoreJRERequirement")
    public IlvDTEDLayer(IlvInputStream in) throws IlvReadFileException {
        super(in);
        uppercaseNames = null;
        // Persisted values are stored as empty strings when absent, as written by write. An empty
        // "url" fails URL parsing and becomes null, and an empty "dirName" becomes null.
        dtedLevel = in.readInt("dtedLevel");
        try {
            url = new URL(in.readString("url"));
        } catch (Exception e) {
            url = null;
        }
        dirName = in.readString("dirName");
        if (dirName.equals("")) {
            dirName = null;
        } else {
            determineFileCase();
        }
        try {
            // The renderer is written only when it is persistent. A missing field therefore falls
            // back to the default raster renderer.
            rasterRenderer =
                (IlvFeatureRenderer) in.readPersistentObject("Renderer");
        } catch (IlvFieldNotFoundException e) {
            rasterRenderer = getRasterRenderer();
        }
        getTileController().setTileLoader(new DTEDTileLoader());
    }

    private static IlvTileCache getSharedTileCache() {
        if (sharedTileCache == null) {
            sharedTileCache = new IlvDefaultTileCache(8);
        }
        return sharedTileCache;
    }

    /**
     * Only the first entry returned by File.list decides the case. A lower-case first character
     * selects lower-case names. An unreadable or empty directory leaves uppercaseNames unchanged.
     */
    private void determineFileCase() {
        if (dirName != null) {
            File directory = new File(dirName);
            String[] fileNames = directory.list();
            if (fileNames != null && fileNames.length != 0) {
                char firstChar = fileNames[0].charAt(0);
                if (Character.isLowerCase(firstChar)) {
                    uppercaseNames = Boolean.TRUE;
                } else {
                    uppercaseNames = Boolean.FALSE;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("IgnoreJRERequirement")
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("dtedLevel", dtedLevel);
        if (url != null) {
            out.write("url", url.toString());
        } else {
            out.write("url", "");
        }
        if (dirName != null) {
            out.write("dirName", dirName);
        } else {
            out.write("dirName", "");
        }
        if ((rasterRenderer != null) && rasterRenderer.isPersistent()) {
            out.write("Renderer", rasterRenderer);
        }
    }

    /**
     * Sets the raster feature renderer for this layer.
     * @param renderer The renderer to be used for this layer.
     */
    public void setRasterRenderer(IlvFeatureRenderer renderer) {
        rasterRenderer = renderer;
    }

    /**
     * Returns the raster feature renderer for this layer.
     */
    public IlvFeatureRenderer getRasterRenderer() {
        // Created lazily, so this getter never returns null.
        if (rasterRenderer == null) {
            /* register a default renderer */
            rasterRenderer = new IlvDefaultRasterRenderer();
        }
        return rasterRenderer;
    }

    /**
     * Returns the name of the DTED file corresponding to the given coordinates.
     * If the layer was initialized with a directory, this method uses the case
     * of the first character of the first file contained in the directory to
     * determine whether the files are named starting with the characters
     * <code>"e"</code> or <code>"E"</code>, respectively with the characters
     * <code>"n"</code> or <code>"N"</code> or <code>"s"</code> or <code>"S"</code>.
     * Otherwise a try is made to read this file with both possibilities.
     *
     * @param latitude The latitude in degree.
     * @param longitude The longitude in degree.
     *
     * @return The name of the corresponding file.
     */
    public String getFileName(int latitude, int longitude) {
        /* Compute the file name */
        String fileName = "";
        // Longitude is written with three digits and latitude with two. Latitude -5 and longitude
        // -73 in lower case give "w073/s05.dt0". Latitude 45 and longitude 7 in upper case give
        // "E007/N45.DT1".
        if (longitude < 0) {
            int tmpLg = -longitude;
            if ((uppercaseNames == Boolean.TRUE) || (uppercaseNames == null)) {
                fileName += "w";
            } else {
                fileName += "W";
            }
            if (tmpLg < 10) {
                fileName += "00";
            } else if (tmpLg < 100) {
                fileName += "0";
            }
            fileName += tmpLg;
        } else {
            if ((uppercaseNames == Boolean.TRUE) || (uppercaseNames == null)) {
                fileName += "e";
            } else {
                fileName += "E";
            }
            if (longitude < 10) {
                fileName += "00";
            } else if (longitude < 100) {
                fileName += "0";
            }
            fileName += longitude;
        }
        if (latitude < 0) {
            int tmpLt = Math.abs(latitude);
            if ((uppercaseNames == Boolean.TRUE) || (uppercaseNames == null)) {
                fileName += "/s";
                if (tmpLt < 10) {
                    fileName += "0";
                }
                fileName += tmpLt;
                fileName += ".dt";
                fileName += dtedLevel;
            } else {
                fileName += "/S";
                if (tmpLt < 10) {
                    fileName += "0";
                }
                fileName += tmpLt;
                fileName += ".DT";
                fileName += dtedLevel;
            }
        } else {
            if ((uppercaseNames == Boolean.TRUE) || (uppercaseNames == null)) {
                fileName += "/n";
                if (latitude < 10) {
                    fileName += "0";
                }
                fileName += latitude;
                fileName += ".dt";
                fileName += dtedLevel;
            } else {
                fileName += "/N";
                if (latitude < 10) {
                    fileName += "0";
                }
                fileName += latitude;
                fileName += ".DT";
                fileName += dtedLevel;
            }
        }
        return fileName;
    }
}
