/*
 * Loads raster image data into map tiles. For each tile, `load` builds a raster icon over the
 * tile's bounds. With a preview subsampling above 1, the icon is first drawn coarse, and a
 * one-shot Swing timer later switches it to full resolution. When the attached attribute property
 * declares an altitude data source, a shared timer is started so the manager's altitude provider
 * property gets re-set. Image producers read the mapped buffer either row by row or by sampling
 * tile coordinates mapped through the optional transformations into pixel indexes. Shading
 * parameters, when set, change how the scaled int producer fills samples.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.tiling.IlvFreeTile;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

import javax.swing.Timer;

/**
 * A tile loader for raster images.
 * This class encapsulates the raster mapped buffer and the raster properties.
 */

public class IlvRasterTileLoader implements IlvTileLoader,
    IlvPersistentObject {

    /**
     * Field keys shared by `write` and the stream constructor; each value must be written and read
     * under the same key.
     */
    private static String bufferKey = "buffer";
    private static String previewSubsamplingKey = "previewSubsampling";
    private static String previewDelayKey = "previewDelay";
    private static String rasterPropertiesKey = "rasterProperties";
    private static String transformationKey = "transformation";
    private static String internalTransformationKey = 
        "internalTransformation";
    private static String imagePropertiesKey = "imageProperties";

    /**
     * Copied onto each icon by `setupIcon`, so a later change affects only icons built afterwards.
     */
    private boolean highQualityRendering = false;
    /**
     * A value of 1 means `load` builds the icon at full resolution straight away; above 1 it
     * builds a coarse preview first.
     */
    private int previewSubsampling = 1;
    /**
     * Milliseconds the preview icon stays coarse before `load`'s timer sets its subsampling back
     * to 1.
     */
    private int previewDelay = 500;

    /**
     * Applied after `transformation` when a sample coordinate is mapped to a raster pixel; `write`
     * saves it only when it is a persistent object.
     */
    private IlvMathTransform internalTransformation;
    /**
     * Attached as a named property to each new icon, and scanned by
     * `hasAltitudeDataSourceAttribute` for an altitude data source attribute.
     */
    private IlvAttributeProperty properties;

    private final IlvRasterMappedBuffer rasterMappedBuffer;
    private final IlvRasterProperties rasterProperties;
    private IlvCoordinateTransformation transformation;

    /**
     * When true, `load` blocks until a preview image has finished loading before adding it to the
     * tile.
     */
    private boolean synchronous = false;

    /**
     * Created lazily on the first synchronous preview load and then reused; images are tracked
     * under ID 0 and removed after each wait.
     */
    private MediaTracker mediaTracker;

    // AltitudeChangedTimer notifies manager listeners that the altitude
    // has been modified, shortly after one (or more) tiles have been loaded.
    static AltitudeChangedTimer altitudeChangedTimer;
    static {
        // One timer for all loaders; `rasterTileLoaded` synchronises on this instance before
        // changing its manager or starting it.
        altitudeChangedTimer = new AltitudeChangedTimer();
    }
    /**
     * Holds a single manager, so when it fires it notifies only the manager set most recently
     * before that point.
     */
    private static final class AltitudeChangedTimer extends Timer implements
        ActionListener {
         /**
          * Written under the timer's lock in `rasterTileLoaded`; read when the timer fires on the
          * Swing event thread.
          */
         IlvManager manager;

        private AltitudeChangedTimer() {
            // Set the delay to 500ms
            super(500, null);

            // Add an action listener to do the actual job:
            addActionListener(this);

            // Since multiple calls to start() will not start multiple
            // calls to the action listener, just set it to unrepeatable.
            // This way, no need to wrap calls to start() into calls
            // to stop()...
            setRepeats(false);
        }

        void setManager(IlvManager manager) {
            this.manager = manager;
        }

        /**
         * Fetches the altitude provider property by its name. The property is re-set only when
         * both the manager and the property exist; otherwise firing does nothing.
         */
        public void actionPerformed(ActionEvent e) {
            if (manager != null) {
                IlvAltitudeProviderProperty property =
                    (IlvAltitudeProviderProperty) manager
                    .getNamedProperty("__IlvAltitudeProviderProperty");
                if (property != null) {
                    // Setting the property again notifies the manager
                    // listeners that the altitude has been modified.
                    manager.setNamedProperty(property);
                }
            }
        }
    }

    /**
     * Shading state filled by `setShadeParameters` and read only by
     * `createScaledIntImageProducer`.
     */
    boolean shadingEnabled = false;
    /**
     * Column and row step, of -1, 0 or 1, from a sample to the neighbour it is compared with.
     */
    int shadowOffsetX = 0;
    int shadowOffsetY = 0;
    /**
     * Multiplied into the altitude difference threshold `delta`.
     */
    double verticalScale;
    /**
     * Amount added to a sample's value when the sample is shaded.
     */
    int shadeStep;

    /**
     * Reads the four required fields in a fixed order. Each optional field that is missing raises
     * `IlvFieldNotFoundException`, which is caught so the field stays null.
     */
    public IlvRasterTileLoader(IlvInputStream input)
        throws IlvReadFileException {
        previewSubsampling = input.readInt(previewSubsamplingKey);
        previewDelay = input.readInt(previewDelayKey);
        rasterMappedBuffer = 
            (IlvRasterMappedBuffer) input.readPersistentObject(bufferKey);
        rasterProperties = 
            (IlvRasterProperties) input.readPersistentObject(rasterPropertiesKey);
        try {
            transformation = 
                (IlvCoordinateTransformation) input.readPersistentObject(transformationKey);
        } catch (IlvFieldNotFoundException e) {
            transformation = null;
        }
        try {
            internalTransformation = 
                (IlvMathTransform) input.readPersistentObject(internalTransformationKey);
        } catch (IlvFieldNotFoundException e) {
            internalTransformation = null;
        }
        try {
            properties = 
                (IlvAttributeProperty) input.readPersistentObject(imagePropertiesKey);
        } catch (IlvFieldNotFoundException e) {
            properties = null;
        }
        // A map input stream that reports Boolean.FALSE for image generation switches the loader
        // to synchronous; null or TRUE keeps the asynchronous default.
        if (input instanceof IlvMapInputStream) {
            Boolean asynchronous = 
                ((IlvMapInputStream) input).isGeneratingImage();
            if (asynchronous != null && !asynchronous.booleanValue()) {
                setSynchronous(true);
            }
        }
    }

    /**
     * Internal transformation and properties start null and preview subsampling is 1, so icons
     * from this loader get no preview pass until `setPreviewSubsampling` is called.
     */
    public IlvRasterTileLoader(IlvRasterProperties rasterProperties, 
                               IlvRasterMappedBuffer rasterMappedBuffer, 
                               IlvCoordinateTransformation tx) {
        this.rasterMappedBuffer = rasterMappedBuffer;
        this.rasterProperties = rasterProperties;
        this.transformation = tx;
        this.properties = null;
    }


    public IlvMathTransform getInternalTransformation() {
        return internalTransformation;
    }


    public IlvRasterMappedBuffer getRasterMappedBuffer() {
        return rasterMappedBuffer;
    }


    public final IlvRasterProperties getRasterProperties() {
        return rasterProperties;
    }


    /**
     * Builds an image of the whole raster at native size. Short rasters go through the int path,
     * and a data type other than int, short or byte yields null.
     */
    public ImageProducer getRawImageProducer() {
        int rasterType = rasterMappedBuffer.getRasterDataType();
        if (rasterType == IlvRasterMappedBuffer.INT_RASTER || rasterType == IlvRasterMappedBuffer.SHORT_RASTER) {
            return createIntImageProducer();
        } else if (rasterType == IlvRasterMappedBuffer.BYTE_RASTER) {
            return createByteImageProducer();
        }
        return null;
    }


    public IlvCoordinateTransformation getTransformation() {
        return transformation;
    }


    public boolean isPersistent() {
        return true;
    }


    /**
     * Adds one raster icon to the tile, making it non-movable, and then reports the load through
     * `rasterTileLoaded`.
     */
    public void load(IlvTile tile) throws Exception {
        Object tileObject = tile.getObject(tile);
        // A tile that already holds an object is left as is, so loading the same tile twice adds
        // no second icon.
        if (tileObject != null) {
            return;
        }
        // An empty buffer that has a data loader is filled on first use; `release` unloads it
        // again through the same loader.
        if (getRasterMappedBuffer().getArraySize() == 0 && 
            getRasterMappedBuffer().getLoader() != null) {
            getRasterMappedBuffer().getLoader().loadData(getRasterMappedBuffer(), getRasterProperties());
        }
        final IlvRasterIcon icon;
        Point2D.Double sw, ne;
        // Free tiles give their corner points directly. Other tiles derive them from the bounding
        // box: a box at x=10, y=20, 5 wide and 5 high gives sw (10,20) and ne (15,25).
        if (tile instanceof IlvFreeTile) {
            IlvFreeTile freeTile = (IlvFreeTile) tile;
            sw = new Point2D.Double();
            ne = new Point2D.Double();
            freeTile.boundingPoints(sw, ne);
        } else {
            IlvRect boundingBox = new IlvRect();
            tile.boundingBox(boundingBox);
            sw = new Point2D.Double(boundingBox.x, boundingBox.y);
            ne = new Point2D.Double(boundingBox.x + boundingBox.width,
                                    boundingBox.y + boundingBox.height);
        }
        if (getPreviewSubsampling() > 1) {
            icon = makeIcon(getPreviewSubsampling(), sw, ne);
            if (isSynchronous()) {
                Image image = ((IlvIcon) icon).getImage();
                if (mediaTracker == null) {
                    // `MediaTracker` needs a component to work with; an empty anonymous one is
                    // enough here.
                    mediaTracker = new MediaTracker(new Component() {
                                                    });
                }
                mediaTracker.addImage(image, 0);
                try {
                    // Waits for every image under ID 0. An interruption just ends the wait, and
                    // the icon is still added.
                    mediaTracker.waitForID(0);
                } catch (InterruptedException e) {
                }
                // Removing the image keeps the tracker from holding finished images, so the next
                // wait concerns only the next preview.
                mediaTracker.removeImage(image);
            }
            setupIcon(icon);
            tile.addObject(icon, tile);
            tile.getController().getManager().setMovable(icon, false);
            // One-shot timer: with the default 500 ms, the preview turns full resolution half a
            // second after loading.
            Timer timer = new Timer(previewDelay, new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // The switch is skipped when the icon is no longer in a graphic bag, for
                        // example when its tile was released before the timer fired.
                        if (((IlvGraphic) icon).getGraphicBag() != null) {
                            icon.setSubsampling(1);
                            ((IlvGraphic) icon).reDraw();
                        }
                    }
                });
            timer.setRepeats(false);
            timer.start();
        } else {
            icon = makeIcon(1, sw, ne);
            setupIcon(icon);
            tile.addObject(icon, tile);
            tile.getController().getManager().setMovable(icon, false);
        }
        rasterTileLoaded(tile);
    }

    /**
     * Hook called at the end of each `load`. It schedules an altitude notification only when the
     * properties declare an altitude data source.
     */
    protected void rasterTileLoaded(IlvTile tile) {
        if (hasAltitudeDataSourceAttribute()) {
            synchronized(altitudeChangedTimer) {
                // Do not handle properly the case where
                // raster layers are added to multiple managers.
                // The timer will be started only for the last
                // one.
                IlvManager manager = tile.getController().getManager();
                altitudeChangedTimer.setManager(manager);
                // A running timer is not restarted, so a burst of loads inside 500 ms gives one
                // notification, timed from the first load.
                if (!altitudeChangedTimer.isRunning()) {
                    altitudeChangedTimer.start();
                }
            }
        }
    }

    /**
     * Returns true at the first attribute class assignable to `IlvAltitudeDataSource`. It returns
     * false when properties or their info are null, or when no class matches.
     */
    boolean hasAltitudeDataSourceAttribute() {
        if (properties != null) {
            IlvAttributeInfoProperty info = properties.getInfo();
            if (info != null) {
                int count = info.getAttributesCount();
                for (int i = 0; i < count; i++) {
                    Class attrClass = info.getAttributeClass(i);
                    if (altitudeDataSourceClass == null) {
                        altitudeDataSourceClass =
                            classForName("ilog.views.maps.IlvAltitudeDataSource");
                    }
                    if (altitudeDataSourceClass.isAssignableFrom(attrClass)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Static cache filled on first need, so the class is resolved by name at most once when the
     * lookup succeeds.
     */
    private static Class altitudeDataSourceClass;

    /**
     * Factory hook: subclasses can return another icon type, which `load` then sets up and adds
     * the same way.
     */
    protected IlvRasterIcon makeIcon(int subSampling, Point2D.Double sw, 
                                     Point2D.Double ne) {
        return new IlvRasterIcon(this, subSampling, sw, ne);
    }

    /**
     * Called before the icon is added to the tile, so the flag and the named property are in place
     * when the icon is first shown.
     */
    protected void setupIcon(IlvRasterIcon icon) {
        ((IlvIcon) icon).setAutoResizing(false);
        ((IlvIcon) icon).setHighQualityRendering(highQualityRendering);
        if (properties != null) {
            ((IlvGraphic) icon).setNamedProperty(properties);
        }
    }


    /**
     * Removes the tile's icon, then unloads the buffer through its loader, undoing the lazy fill
     * done in `load`.
     */
    public void release(IlvTile tile) {
        IlvIcon icon = (IlvIcon) tile.getObject(tile);
        if (icon != null) {
            // An `IllegalArgumentException` from the removal is ignored, so the data is still
            // unloaded afterwards.
            try {
                tile.removeObject(icon);
            } catch (IllegalArgumentException exc) {
            }
        }
        if (getRasterMappedBuffer().getLoader() != null) {
            getRasterMappedBuffer().getLoader().unloadData(getRasterMappedBuffer(), getRasterProperties());
        }
    }

    public void setHighQualityRendering(boolean highQualityRendering) {
        this.highQualityRendering = highQualityRendering;
    }

    public boolean isHighQualityRendering() {
        return highQualityRendering;
    }

    public void setProperties(IlvAttributeProperty properties) {
        this.properties = properties;
    }

    public void setTransformation(IlvCoordinateTransformation tx) {
        this.transformation = tx;
    }


    /**
     * Writes the required values first, then each optional one only when set. A value that is not
     * written is read back as null by the stream constructor.
     */
    public void write(IlvOutputStream output) throws IOException {
        output.write(previewSubsamplingKey, previewSubsampling);
        output.write(previewDelayKey, previewDelay);
        output.write(bufferKey, rasterMappedBuffer);
        output.write(rasterPropertiesKey, rasterProperties);
        if (transformation != null) {
            output.write(transformationKey, transformation);
        }
        // An internal transformation that is not a persistent object is not saved and comes back
        // null after reading.
        if (internalTransformation instanceof IlvPersistentObject) {
            output.write(internalTransformationKey, 
                         (IlvPersistentObject) internalTransformation);
        }
        if (properties != null) {
            output.write(imagePropertiesKey, properties);
        }
    }

    /**
     * Builds an indexed byte image of the whole raster, with pixel (j,i) stored row-major at
     * i*w+j: for w=100, column 3 of row 2 lands at 203.
     */
    private ImageProducer createByteImageProducer() {
        int transparentIndex = rasterProperties.getTransparentColorIndex();
        // A transparent index of 256 or more cannot be stored in a byte, so the int producer is
        // used instead.
        if (transparentIndex < 256) {
            int w = rasterProperties.getNumColumns();
            int h = rasterProperties.getNumLines();
	    IlvAdjustableDelegateColorModel model = rasterProperties.getColorModel();
            byte[] buffer = new byte[w * h];
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int index = rasterProperties.computePixelIndex(j, i);
                    // The cast keeps the low 8 bits of the value, which the color model treats as
                    // an index.
                    byte pixel = (byte) rasterMappedBuffer.getBytePixel(index, transparentIndex);
                    buffer[i * w + j] = pixel;
		}
            }
            MemoryImageSource source = 
                new MemoryImageSource(w, h, model, buffer, 0, w);
            return source;
        } else {
            return createIntImageProducer();
        }
    }

    /**
     * Same layout as the byte producer, but with int samples, so it can hold indexes at or above
     * 256.
     */
    private ImageProducer createIntImageProducer() {
        int w = rasterProperties.getNumColumns();
        int h = rasterProperties.getNumLines();
        int[] buffer = new int[w * h];
        IlvAdjustableDelegateColorModel model = rasterProperties.getColorModel();
        int transparentIndex = rasterProperties.getTransparentColorIndex();
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = rasterProperties.computePixelIndex(j, i);
                int pixel = 
                    rasterMappedBuffer.getIntPixel(index, transparentIndex);
                buffer[i * w + j] = pixel;
            }
        }
        MemoryImageSource source = 
            new MemoryImageSource(w, h, model, buffer, 0, w);
        return source;
    }

    /**
     * Samples the tile's box on a grid of tile size divided by subsampling, never below 1: a
     * 256-wide tile at subsampling 4 gives 64 columns.
     */
    private ImageProducer createScaledByteImageProducer(int subsampling, IlvRect bbox) {
        int transparentIndex = rasterProperties.getTransparentColorIndex();
        if (transparentIndex < 256) {
            int w = Math.max(1, rasterProperties.getTileWidth() / subsampling);
            int h = Math.max(1, rasterProperties.getTileHeight() / subsampling);
            byte[] buffer = new byte[w * h];
	    IlvAdjustableDelegateColorModel model = rasterProperties.getColorModel();
            IlvCoordinate coord = new IlvCoordinate();
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // Each sample is taken at the centre of its output cell: with bbox.x 0, width
                    // 64 and w 64, column 0 samples x=0.5.
                    coord.x = bbox.x + (j + 0.5) * bbox.width / w;
                    coord.y = bbox.y + (i + 0.5) * bbox.height / h;
                    byte pixel = (byte) getBytePixel(coord, transparentIndex);
                    buffer[i * w + j] = pixel;
                }
            }
            MemoryImageSource source = 
                new MemoryImageSource(w, h, model, buffer, 0, w);
            return source;
        } else {
            // For a transparent index of 256 or more, this falls back to int samples, and the
            // shading in that path applies too.
            return createScaledIntImageProducer(subsampling, bbox);
        }
    }

    /**
     * `IlvShadeableRasterStyle.updateLoader` calls this with 20 and 10000. NONE turns shading off.
     * A value matching no case leaves shading on and keeps the previous offsets.
     */
    void setShadeParameters(double verticalScale, int shadeStep1, int orientation) {
        shadingEnabled = true;
        switch (orientation) {
            case IlvShadeableRasterStyle.NONE:
                shadowOffsetX = 0;
                shadowOffsetY = 0;
                shadingEnabled = false;
                break;
            case IlvShadeableRasterStyle.SOUTH_EAST:
                shadowOffsetX = -1;
                shadowOffsetY = -1;                
                break;
            case IlvShadeableRasterStyle.SOUTH:
                shadowOffsetX = -1;
                shadowOffsetY = 0;
                break;
            case IlvShadeableRasterStyle.SOUTH_WEST:
                shadowOffsetX = -1;
                shadowOffsetY = 1;
                break;
            case IlvShadeableRasterStyle.EAST:
                shadowOffsetX = 0;
                shadowOffsetY = -1;                
                break;
            case IlvShadeableRasterStyle.WEST:
                shadowOffsetX = 0;
                shadowOffsetY = 1;
                break;
            case IlvShadeableRasterStyle.NORTH_EAST:
                shadowOffsetX = 1;
                shadowOffsetY = -1;
                break;
            case IlvShadeableRasterStyle.NORTH:
                shadowOffsetX = 1;
                shadowOffsetY = 0;
                break;
            case IlvShadeableRasterStyle.NORTH_WEST:
                shadowOffsetX = 1;
                shadowOffsetY = 1;
                break;
        }
        this.verticalScale = verticalScale;
        this.shadeStep = shadeStep1;
    }

    /**
     * Samples the box on the same grid as the byte version. With shading on, each sample is
     * compared with one neighbouring cell.
     */
    private ImageProducer createScaledIntImageProducer(int subsampling, IlvRect bbox) {
        int transparentIndex = rasterProperties.getTransparentColorIndex();
        int w = Math.max(1, rasterProperties.getTileWidth() / subsampling);
        int h = Math.max(1, rasterProperties.getTileHeight() / subsampling);
        int[] buffer = new int[w * h];
        IlvAdjustableDelegateColorModel model = rasterProperties.getColorModel();

        // Altitude difference a sample must exceed to be shaded: scale 20, subsampling 2 and
        // density 0.01 give 20*2*120*0.01 = 48.
        double delta = (verticalScale * subsampling) *
            120 * rasterProperties.getHorizontalPixelDensity();
        IlvCoordinate coord = new IlvCoordinate();
        IlvCoordinate coord2 = new IlvCoordinate();

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                coord.x = bbox.x + (j + 0.5) * bbox.width / w;
                coord.y = bbox.y + (i + 0.5) * bbox.height / h;
                if (shadingEnabled) {
                    int altitude = getIntPixel(coord, transparentIndex);
                    // The neighbour sits one output cell away at column j - shadowOffsetX: SOUTH
                    // (-1, 0) compares with column j+1 on the same row.
                    coord2.x = bbox.x + (j - shadowOffsetX + 0.5) * bbox.width / w;
                    coord2.y = bbox.y + (i - shadowOffsetY + 0.5) * bbox.height / h;
                    int setAltitude = getIntPixel(coord2, transparentIndex);
                    int pixel = getIntPixel(coord, transparentIndex);
                    buffer[i * w + j] = pixel;
                    // Samples that are transparent, zero or negative in either position keep their
                    // raw value.
                    if (setAltitude != transparentIndex &&
                        altitude != transparentIndex &&
                        setAltitude > 0 &&
                        altitude > 0) {
                        // A sample higher than its neighbour by more than delta gets shadeStep
                        // added, and one lower by more than delta gets twice that. The style sets
                        // the same shadeStep as its color model's shade limit.
                        if (altitude - setAltitude > delta)
                            altitude += shadeStep;
                        else if(setAltitude - altitude > delta)
                            altitude += 2 * shadeStep;
                    }
                    buffer[i * w + j] = altitude;
                } else {
                    int pixel = getIntPixel(coord, transparentIndex);
                    buffer[i * w + j] = pixel;
                }
            }
        }
        MemoryImageSource source = 
            new MemoryImageSource(w, h, model, buffer, 0, w);
        return source;
    }


    /**
     * Overwrites the passed coordinate with the transformed one; the scaled producers reassign it
     * for every sample, so reusing one instance is fine.
     */
    protected int getBytePixel(IlvCoordinate coord, int transparentIndex) {
        try {
            if (transformation != null) {
                // y is negated before the coordinate transformation; `getIntPixel` does the same,
                // and the two must stay in step.
                coord.y = -coord.y;
                transformation.transform(coord, coord);
            }
            if (internalTransformation != null) {
                internalTransformation.transform(coord, coord);
            }
            // A coordinate the transformation cannot map yields `transparentIndex`, so such points
            // show as transparent.
            int index = rasterProperties.computePixelIndex(coord);
            int pixel = rasterMappedBuffer.getBytePixel(index, transparentIndex);
            return pixel;
        } catch (IlvCoordinateTransformationException exc) {
            /* The point is not in the coordinate system of the raster */
            return transparentIndex;
        }
    }


    /**
     * Same mapping as `getBytePixel`, but reads an int sample.
     */
    protected int getIntPixel(IlvCoordinate coord, int transparentIndex) {
        try {
            if (transformation != null) {
                coord.y = -coord.y;
                transformation.transform(coord, coord);
            }
            if (internalTransformation != null) {
                internalTransformation.transform(coord, coord);
            }
            int index = rasterProperties.computePixelIndex(coord);
            int pixel = rasterMappedBuffer.getIntPixel(index, transparentIndex);
            return pixel;
        } catch (IlvCoordinateTransformationException exc) {
            /* The point is not in the coordinate system of the raster */
            return transparentIndex;
        }
    }


    /**
     * Unlike `getRawImageProducer`, an unknown data type here throws instead of returning null.
     */
    public ImageProducer getScaledImageProducer(int subsampling, IlvRect bbox) {
        ImageProducer source = null;
        int rasterType = rasterMappedBuffer.getRasterDataType();
        if (rasterType == IlvRasterMappedBuffer.INT_RASTER || rasterType == IlvRasterMappedBuffer.SHORT_RASTER) {
            source = createScaledIntImageProducer(subsampling, bbox);
        } else if (rasterType == IlvRasterMappedBuffer.BYTE_RASTER) {
            source = createScaledByteImageProducer(subsampling, bbox);
        } else {
            throw new IllegalStateException("Invalid data source type " + rasterType);
        }
        return source;
    }

    void setInternalTransformation(IlvMathTransform internalTransformation) {
        this.internalTransformation = internalTransformation;
    }

    public int getPreviewSubsampling() {
        return previewSubsampling;
    }

    /**
     * Both values are replaced together and apply to tiles loaded after the call.
     */
    public void setPreviewSubsampling(int previewSubsampling, 
                                      int previewDelay) {

        this.previewSubsampling = previewSubsampling;
        this.previewDelay = previewDelay;
    }

    public IlvAttributeProperty getProperties() {
        return properties;
    }

    public int getPreviewDelay() {
        return previewDelay;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    /**
     * Any failure to find the class is rethrown as `NoClassDefFoundError`, with the original
     * exception as its cause.
     */
    static Class classForName(String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (Exception e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
