package ilog.views.maps.format.dem;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvRasterElevationColorModelFactory;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterAltitudeDataSource;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A class that reads the GTOPO30 DEM raster data.
 * 
 * The same color model instance is shared by all rasters supported by the
 * reader. It is created using
 * {@link ilog.views.maps.IlvRasterElevationColorModelFactory}.
 * 
 * <code>.DEM</code> and <code>.HDR</code> files are accepted, as well as
 * <code>.BIL</code> (raw data) and <code>.HDR</code> files.
 */
public class IlvGTopo30Reader
    extends IlvRasterAbstractReader
{

    private ArrayList fileNames = new ArrayList();
    private static String fileNamePrefix = "filename";
    IlvAdjustableDelegateColorModel colorModel;
    /**
     * One transform, from the kernel geographic system to WGS84, is shared by all instances and
     * all images.
     */
    private static IlvMathTransform transformation2
        = IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                                                           IlvGeographicCoordinateSystem.WGS84).getTransform();
    /**
     * These fields cache the Class objects that getProperties looks up by name on first use.
     */
    static Class class$ilog$views$maps$format$dem$IlvGTopo30Reader;
    static Class class$ilog$views$maps$raster$IlvRasterAltitudeDataSource;

    /**
     * Creates an empty reader.
     */
    public IlvGTopo30Reader() {
    }

    /**
     * Reads a {@link IlvGTopo30Reader}
     * 
     * @param inputStream
     *            the input stream to read from.
     * @throws IlvReadFileException
     *             if the reader cannot be read from the stream.
     */
    public IlvGTopo30Reader(IlvInputStream inputStream)
        throws IlvReadFileException
    {
        super(inputStream);
        String fileName = null;
        int idx = 0;
        try {
            // Reads "filename0", "filename1", … until the first missing key throws
            // IlvReadFileException. The indices must therefore be contiguous from 0, and a gap
            // ends the list.
            do {
                fileName = inputStream.readString(fileNamePrefix
                                                  + idx);
                // When the path manager resolves a name, the resolved path is kept in place of the
                // stored one.
                String p = IlvMapDataPathManager.ResolvePath(fileName);
                if (p != null) {
                    fileName = p;
                }
                fileNames.add(fileName);
                idx++;
            } while (true);
        } catch (IlvReadFileException e) {
            // no more file names in the stream
            return;
        }
    }

    /**
     * Writes this reader.
     * 
     * @param outputStream
     *            the output stream to write to.
     * @throws IOException
     *             if the data cannot be written.
     */
    public void write(IlvOutputStream outputStream)
        throws IOException
    {
        super.write(outputStream);
        int imgCount = getImageCount();
        // Writes keys "filename0" to "filename<n-1>" with no gaps, matching what the stream
        // constructor expects.
        for (int i = 0; i < imgCount; i++) {
            IlvRasterProperties properties = getRasterProperties(i);
            outputStream.write(fileNamePrefix
                               + i, properties.getBaseName());
        }
    }

    /**
     * Reloads this reader from the corresponding files or URLs. Each stored
     * name is first tried as a URL, then as a file name.
     * 
     * @param monitor
     *            If not <code>null</code>, an
     *            {@link ilog.views.maps.raster.datasource.IlvThreadMonitoringData}
     *            object used to report the progress of the reloading process.
     * @see ilog.views.maps.raster.datasource.IlvThreadMonitoringData
     */
    public void reload(IlvThreadMonitoringData monitor) {
        super.reload(monitor);
        dispose();
        // The names are copied out before the list is cleared, so the loop still runs over the
        // names read earlier.
        String[] list
            = (String[]) fileNames.toArray(new String[0]);
        fileNames.clear();
        for (int i = 0; i < list.length; i++) {
            try {
                String name = list[i];
                // Each name is tried as a URL first. Only a MalformedURLException sends it down
                // the file-path route.
                try {
                    addMap(new URL(name));
                } catch (MalformedURLException e) {
                    addMap(list[i]);
                }
                if (monitor != null) {
                    // Progress is taken before the current map counts, so with 4 maps it reports
                    // 0, 25, 50 and 75, then 100 at the end. A map that fails skips its update.
                    monitor.updateProgress(Math.round((float) i
                                                      / list.length * 100f));
                }
            } catch (IOException e) {
                // A map that fails to load is reported and skipped, and the remaining maps are
                // still loaded.
                new IlvExceptionMessage(e, null);
            }
        }
        if (monitor != null) {
            monitor.updateProgress(100);
        }
    }

    /**
     * Adds a map to the list of managed maps. The map is referenced by its file
     * name.
     * 
     * @param fileName
     *            The name of the file containing the map.
     * @throws IOException In case the map can't be found, or data can't be
     * read.
     */
    public void addMap(String fileName)
        throws IOException
    {
        String p = IlvMapDataPathManager.ResolvePath(fileName);
        if (p != null) {
            fileName = p;
        }
        boolean ok = false;
        String ext = ".dem";
        String hext = ".hdr";
        // A name ending in ".hdr" passes with ext still ".dem", so a header name always pairs with
        // a ".dem" data file. A ".bil" pair is reached only by passing the ".bil" name itself.
        if (fileName.endsWith(ext) || fileName.endsWith(hext)) {
            ok = true;
        } else {
            // Only all-lowercase or all-uppercase extensions are accepted, and the companion file
            // must use the same case. Mixed case such as ".Dem" is rejected.
            ext = ext.toUpperCase();
            hext = hext.toUpperCase();
            if (fileName.endsWith(ext) || fileName.endsWith(hext)) {
                ok = true;
            }
        }
        if (!ok) {
            ext = ".bil";
            hext = ".hdr";
            if (fileName.endsWith(ext) || fileName.endsWith(hext)) {
                ok = true;
            } else {
                ext = ext.toUpperCase();
                hext = hext.toUpperCase();
                if (fileName.endsWith(ext) || fileName.endsWith(hext)) {
                    ok = true;
                }
            }
        }
        if (!ok) {
            throw new IOException("Unrecognized file (file extension doesn't match)");
        }
        // Dropping four characters assumes the matched extension is exactly four characters long,
        // which holds for ".dem", ".hdr" and ".bil".
        String baseName
            = fileName.substring(0, fileName.length() - 4);
        IlvGTopo30HeaderReader headerReader
            = new IlvGTopo30HeaderReader(baseName + hext);
        IlvRasterProperties properties = createRasterProperties(headerReader);
        // The full name, not the stripped base, is stored here, and write saves it under
        // "filename<i>".
        properties.setBaseName(fileName);
        String datFileName = baseName + ext;
        int totNCols = properties.getLinePixelCount();
        int totNRows = properties.getColumnPixelCount();
        // The values are 16 bits each: a data file shorter than the header says is truncated.
        File datFile = new File(datFileName);
        if (datFile.exists() && datFile.length() < 2L * totNCols * totNRows)
            throw new IlvMapFormatException(datFileName + ": shorter than its header says");
        IlvRasterMappedBuffer rasterBuffer
            = new IlvRasterMappedBuffer(properties.getName(),
                                        totNCols * totNRows,
                                        datFileName,
                                        3);
        // Bytes are swapped only when the header byte order is exactly "I".
        rasterBuffer.setSwapBytes("I".equals(headerReader.getByteOrder()));
        addRaster(properties, rasterBuffer);
        fileNames.add(fileName);
    }

    /**
     * Adds a map to the list of managed maps. The map is referenced by its URL
     * name.
     * 
     * @param url
     *            The URL of the file containing the map.
     * @throws IOException In case there is no map pointed by the URL, or data
     * can't be read.
     */
    public void addMap(URL url)
        throws IOException
    {
        boolean ok = false;
        String ext = ".dem";
        String hext = ".hdr";
        String urlString = url.toExternalForm();
        // Follows the same extension rules as the file-name variant, applied to the URL's external
        // form.
        if (urlString.endsWith(ext) || urlString.endsWith(hext)) {
            ok = true;
        } else {
            ext = ext.toUpperCase();
            hext = hext.toUpperCase();
            if (urlString.endsWith(ext) || urlString.endsWith(hext)) {
                ok = true;
            }
        }
        if (!ok) {
            ext = ".bil";
            hext = ".hdr";
            if (urlString.endsWith(ext) || urlString.endsWith(hext)) {
                ok = true;
            } else {
                ext = ext.toUpperCase();
                hext = hext.toUpperCase();
                if (urlString.endsWith(ext) || urlString.endsWith(hext)) {
                    ok = true;
                }
            }
        }
        if (!ok) {
            throw new IOException("Unrecognized file (file extension doesn't match)");
        }
        String baseName
            = urlString.substring(0, urlString.length() - 4);
        URL headerURL = new URL(baseName + hext);
        IlvGTopo30HeaderReader headerReader
            = new IlvGTopo30HeaderReader(headerURL);
        IlvRasterProperties properties = createRasterProperties(headerReader);
        properties.setBaseName(urlString);
        int totNCols = properties.getLinePixelCount();
        int totNRows = properties.getColumnPixelCount();
        IlvRasterMappedBuffer rasterBuffer
            = new IlvRasterMappedBuffer(properties.getName(),
                                        totNCols * totNRows,
                                        url,
                                        3);
        rasterBuffer.setSwapBytes("I".equals(headerReader.getByteOrder()));
        addRaster(properties, rasterBuffer);
        fileNames.add(urlString);
    }

    /**
     * Converts the header's upper-left pixel-center coordinates into raster edges by moving half a
     * pixel out. For ULXMap -179.99583, XDim 0.00833 and NCols 4800, minX is about -180 and maxX
     * about -140.
     */
    private IlvRasterProperties createRasterProperties(IlvGTopo30HeaderReader headerReader) {
        double minX = headerReader.getULXMap() - headerReader.getXDim() / 2.0;
        double maxY = headerReader.getULYMap() + headerReader.getYDim() / 2.0;
        double maxX = minX + headerReader.getNCols()
                      * headerReader.getXDim();
        // Rows run downward from maxY, so for ULYMap 89.99583, YDim 0.00833 and NRows 6000, maxY
        // is about 90 and minY about 40.
        double minY = maxY - headerReader.getNRows()
                      * headerReader.getYDim();
        // The color model is created on the first map only and then shared by every raster this
        // reader adds.
        if (colorModel == null) {
            colorModel
                = IlvRasterElevationColorModelFactory.makeAdjustableElevationColorModel();
        }
        IlvRasterProperties properties
            = new IlvRasterProperties(colorModel);
        properties.setX(minX);
        properties.setY(maxY);
        properties.setWidth(maxX - minX);
        // Height is minY - maxY, which is negative (-50 in the example above), so the vertical
        // pixel density is negative too.
        properties.setHeight(minY - maxY);
        properties.setColumnPixelCount(headerReader.getNCols());
        properties.setLinePixelCount(headerReader.getNRows());
        properties.setBitPixelValue(headerReader.getNBits());
        // The header's no-data value becomes the transparent color index, so missing elevations
        // are not painted.
        properties.setTransparentColorIndex(headerReader.getNoData());
        properties.setHorizontalPixelDensity(properties.getWidth()
                                             / properties.getColumnPixelCount());
        properties.setVerticalPixelDensity(properties.getHeight()
                                           / properties.getLinePixelCount());
        return properties;
    }

    /**
     * Returns the transformation between the internal coordinate system of
     * the raster images and the map coordinate system. The same
     * transformation is used for all images.
     * 
     * @param imageIndex
     *            the index of an image in this reader.
     * @return the transformation between the internal raster image coordinate
     *         system and the map coordinate system.
     * @see #getCoordinateSystem()
     */
    public IlvMathTransform getInternalTransformation(int imageIndex) {
        return transformation2;
    }

    /**
     * Returns the coordinate reference system for the data supported by this
     * reader.
     * 
     * @return the coordinate reference system for the data.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return IlvGeographicCoordinateSystem.WGS84;
    }

    /**
     * Get the properties for the raster image whose index is passed as an
     * argument.
     * 
     * @param index
     *            The index of a raster image in this reader.
     * @return the properties, e.g. sets of attribute values attached to the
     *         given raster.
     */
    public IlvFeatureAttributeProperty getProperties(int index) {
        // Each call builds a new property with a single altitude attribute, whose value reads from
        // the raster at this index.
        IlvAttributeInfoProperty attrs
            = new IlvAttributeInfoProperty(new String[] {
                IlvMapUtil.getString((class$ilog$views$maps$format$dem$IlvGTopo30Reader == null
                                      ? (class$ilog$views$maps$format$dem$IlvGTopo30Reader
                                         = class$("ilog.views.maps.format.dem.IlvGTopo30Reader"))
                                      : class$ilog$views$maps$format$dem$IlvGTopo30Reader),
                                     "IlvGTopo30Reader.AltitudePropertyLabel" )
        },
                                           new Class[] {
                                               (class$ilog$views$maps$raster$IlvRasterAltitudeDataSource == null
                                                ? (class$ilog$views$maps$raster$IlvRasterAltitudeDataSource
                                                   = class$("ilog.views.maps.raster.IlvRasterAltitudeDataSource"))
                                                : class$ilog$views$maps$raster$IlvRasterAltitudeDataSource)
                                           },
                                           new boolean[] {
                                               true
                                           });
        IlvFeatureAttribute[] attrValues = {
            new IlvRasterAltitudeDataSource(this, index)
        };
        return new IlvFeatureAttributeProperty(attrs, attrValues);
    }

    /**
     * A class that cannot be found is rethrown as NoClassDefFoundError, with the
     * ClassNotFoundException as its cause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
