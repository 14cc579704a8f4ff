/*
 * Loads one or more GeoTIFF images as rasters. Each addMap call opens an IlvGeotiffReader, takes
 * its first feature, and turns its image and corner coordinates into raster properties plus a
 * pixel buffer that it registers with addRaster. The file paths and URLs added successfully are
 * kept in two lists, so reload can dispose everything and add them again, paths first and then
 * URLs. Persistence writes each raster's base name under the keys filename0, filename1, and so on,
 * and the stream constructor reads them back until a read fails. The coordinate system and
 * transform are shared fields that each added image overwrites.
 */
package ilog.views.maps.format.geotiff;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class IlvRasterGeoTiffReader extends IlvRasterAbstractReader{

    /**
     * Default until an image is added; addRasterFromReader replaces it with the coordinate system
     * of that image's first feature.
     */
    private IlvCoordinateSystem coordinateSystem =
            IlvGeographicCoordinateSystem.WGS84;

    /**
     * Must stay declared after coordinateSystem, because field initializers run in order and this
     * one reads it; it is rebuilt whenever coordinateSystem changes so the two stay in step.
     */
    private IlvMathTransform transform =
            IlvCoordinateTransformation.CreateTransformation(
                    IlvGeographicCoordinateSystem.KERNEL,
                    coordinateSystem).getTransform();
    /**
     * Resolved file names to reopen on reload, holding Strings only.
     */
    private ArrayList filePaths = new ArrayList();
    /**
     * Image URLs to reopen on reload, holding URL objects only.
     */
    private ArrayList urls = new ArrayList();
    /**
     * Key prefix for persisted names; the image index is appended, giving filename0, filename1 and
     * so on.
     */
    private static String fileNamePrefix = "filename";

    public
    IlvRasterGeoTiffReader()
    {

    }


    @Override
    public IlvCoordinateSystem getCoordinateSystem()
    {
        return coordinateSystem;
    }


    /**
     * The column is ignored, so every raster reports the single transform set by the most recently
     * added image.
     */
    @Override
    public IlvMathTransform getInternalTransformation(int column)
    {
        return transform;
    }


    @Override
    public IlvFeatureAttributeProperty getProperties(int column)
    {
        return null;
    }

    /**
     * Reads names under filename0, filename1, and so on until readString throws for the first
     * missing key, which ends the otherwise endless loop. Each name becomes a resolved local path
     * if possible, otherwise a URL, otherwise it is kept as given and treated as a file path. This
     * constructor only queues the names; images are opened by addMap, as reload does.
     */
    public
    IlvRasterGeoTiffReader(IlvInputStream input) throws IlvReadFileException
    {
        super(input);
        String path = null;
        int i = 0;
        try {
            while (true) {
                path = input.readString(fileNamePrefix+i);
                String resolvedPath = IlvMapDataPathManager.ResolvePath(path);
                if (resolvedPath != null) {
                    filePaths.add(resolvedPath);
                } else {
                    URL url = IlvMapDataPathManager.ResolveURL(path);
                    if (url != null) {
                        urls.add(url);
                    } else {
                        filePaths.add(path);
                    }
                }
                i++;
            }
        } catch (IlvReadFileException ime) {
            // nothing to do normal case
        }
    }

    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        // Index i produces the same key the stream constructor reads, and the base name is the
        // path or URL string passed to addRasterFromReader.
        int n = getImageCount();
        for (int i = 0; i < n; i++) {
            IlvRasterProperties p = getRasterProperties(i);
            stream.write(fileNamePrefix + i, p.getBaseName());
        }
    }

    /**
     * Falls back to the name as given when the data path manager cannot resolve it. The name is
     * remembered for reload only after the raster was added, so a failing read leaves no entry.
     */
    public void addMap(String imageName) throws IOException
    {
        String resolvedPath = IlvMapDataPathManager.ResolvePath(imageName);
        if (resolvedPath != null) {
            imageName = resolvedPath;
        }
        IlvGeotiffReader imageReader = new IlvGeotiffReader(imageName);
        addRasterFromReader(imageReader, imageName);
        filePaths.add(imageName);
    }

    /**
     * Only the first feature is used. Tiles are capped at 256 pixels, so a 100 by 600 image gets
     * 100-wide, 256-high tiles. Pixel density is extent divided by pixel count: x from 10 to 12
     * over 400 columns gives 0.005 per pixel.
     */
    void addRasterFromReader(IlvGeotiffReader imageReader, String imageName) throws IOException {
        IlvMapFeature f = imageReader.getNextFeature();
        coordinateSystem = f.getCoordinateSystem();
        transform = IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL,
                coordinateSystem).getTransform();

        // Throws ClassCastException if the feature's geometry is not an IlvMapImage.
        RenderedImage image = ((IlvMapImage) f.getGeometry()).getRenderedImage();

        int width = image.getWidth();
        int height = image.getHeight();
        ColorModel cm = image.getColorModel();
        IlvRasterProperties prop = new IlvRasterProperties(
                new IlvAdjustableDelegateColorModel(cm));
        IlvCoordinate lowerRightCorner = imageReader.getLowerRightCorner();
        IlvCoordinate upperLeftCorner = imageReader.getUpperLeftCorner();
        prop.setY(upperLeftCorner.y);
        prop.setTileHeight(Math.min(height, 256));
        prop.setTileWidth(Math.min(width, 256));
        prop.setHeight(lowerRightCorner.y - upperLeftCorner.y);
        prop.setX(upperLeftCorner.x);
        prop.setWidth(lowerRightCorner.x - upperLeftCorner.x);
        // Lines are image rows, so the line count is the height and the column count is the width.
        prop.setLinePixelCount(height);
        prop.setColumnPixelCount(width);
        prop.setHorizontalPixelDensity(prop.getWidth() / prop.getColumnPixelCount());
        prop.setVerticalPixelDensity(prop.getHeight() / prop.getLinePixelCount());
        prop.setBaseName(imageName);

        // This may replace the color model set above with the one the pixel consumer reports.
        IlvRasterMappedBuffer raster = fillMappedRasterSource(prop, image);

        addRaster(prop, raster);
    }

    /**
     * The raster base name is the URL's external form, and the URL is remembered only after the
     * raster was added.
     */
    public void addMap(URL imageURL) throws IOException
    {
        IlvGeotiffReader imageReader = new IlvGeotiffReader(imageURL);
        addRasterFromReader(imageReader, imageURL.toExternalForm());
        urls.add(imageURL);
    }

    /**
     * Both lists are copied and cleared before re-adding because addMap appends to them again;
     * without clearing, every reload would duplicate the entries. A source that fails is reported
     * and stays out of the lists. With 4 sources, progress goes 0, 25, 50, 75 and then 100; with
     * none, it goes straight to 100.
     */
    @Override
    public void reload(IlvThreadMonitoringData monitoringData)
    {
        super.reload(monitoringData);
        dispose();
        String[] filePathsCopy = (String[]) filePaths.toArray(new String[0]);
        filePaths.clear();
        URL[] urlsCopy = (URL[]) urls.toArray(new URL[0]);
        urls.clear();
        int total = filePathsCopy.length + urlsCopy.length;
        for (int i = 0; i < total; i++) {
            try {
                if (i<filePathsCopy.length) {
                    addMap(filePathsCopy[i]);
                } else {
                    addMap(urlsCopy[i-filePathsCopy.length]);
                }
                if (monitoringData != null) {
                    monitoringData.updateProgress(Math.round(((float) i / (float) total) * 100f));
                }
            } catch (IOException e) {
                // report the error
                new IlvExceptionMessage(e, null);
            }
        }
        if (monitoringData != null) {
            monitoringData.updateProgress(100);
        }
    }

    /**
     * Copies every pixel into a new raster compatible with the source's color model, so the
     * BufferedImage keeps that color model and its alpha premultiplication.
     */
    public static BufferedImage getAsBufferedImage( RenderedImage source) {
        ColorModel cm = source.getColorModel();
        WritableRaster raster =
                cm.createCompatibleWritableRaster(source.getWidth(), source.getHeight());
        source.copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /**
     * The consumer's pixel arrays are read as soon as startProduction returns, so this relies on
     * the producer delivering all pixels during that call.
     */
    public static IlvRasterMappedBuffer fillMappedRasterSource(IlvRasterProperties prop, RenderedImage image){
        //The pixels are pulled from a buffered copy of the image through its image producer
        GeotiffImageConsumer geotiffImg = new GeotiffImageConsumer();
        BufferedImage bufferedImage = getAsBufferedImage(image);
        ImageProducer prod = bufferedImage.getSource();
        prod.startProduction(geotiffImg);
        //Assigning the color model in case it is not the same as the one of the rendered image
        prop.setColorModel(new IlvAdjustableDelegateColorModel(geotiffImg.getColorModel()));
        IlvRasterMappedBuffer raster;
        // Byte pixels win when the consumer filled them; otherwise the int pixel array is used.
        if (geotiffImg.getBytePixels() != null) {
            raster = new IlvRasterMappedBuffer(prop.getName(), geotiffImg.getBytePixels());
        } else {
            raster = new IlvRasterMappedBuffer(prop.getName(), geotiffImg.getIntPixels());
        }
        return raster;
    }
}
