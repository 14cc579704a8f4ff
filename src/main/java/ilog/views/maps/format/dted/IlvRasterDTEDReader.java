/*
 * Exposes DTED elevation files as rasters whose samples load lazily. addMap opens a file only to
 * read its corners and row/column counts, builds raster properties with an empty short buffer, and
 * disposes the reader. The shared loader later reopens the file by the raster's base name and
 * fills the buffer on first use. write saves each raster's base name under numbered keys, and the
 * stream constructor reads them back until a key is missing, then reattaches the loader to every
 * buffer that is still empty. reload rebuilds all rasters from the remembered paths and URLs.
 */
package ilog.views.maps.format.dted;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvRasterElevationColorModelFactory;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapRaster;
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

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public class IlvRasterDTEDReader extends IlvRasterAbstractReader
    implements IlvPersistentObject {
    /**
     * When true, write loads every still-empty buffer so that the samples themselves are saved;
     * nothing in this class ever sets it.
     */
    private static boolean loadBeforeWrite = false;
    /**
     * Created once by getJitLoader and shared by every buffer of this reader.
     */
    IlvRasterMappedBuffer.JITDataLoader loader;
    /**
     * The DTED reader the loader opened most recently; the loader disposes it before opening the
     * next one, so at most one is held here.
     */
    private IlvDTEDReader dtedReader;
    /**
     * Local paths from addMap(String) or from the stream, replayed by reload; URL sources are kept
     * apart in urls.
     */
    private ArrayList fileNames = new ArrayList();
    /**
     * Keys are this prefix plus the raster index, for example "filename0", "filename1".
     */
    private static String filenameKey = "filename";
    private ArrayList urls = new ArrayList();
    /**
     * Built on the first createRasterProperties call and shared by every raster added afterwards.
     */
    IlvAdjustableDelegateColorModel colorModel;

    /**
     * One static transform from the kernel geographic system to WGS84, returned for every band of
     * every instance.
     */
    private static IlvMathTransform geoTransform = IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, IlvGeographicCoordinateSystem.WGS84).getTransform();

    public IlvRasterDTEDReader() { 
    }

    private IlvRasterMappedBuffer.JITDataLoader getJitLoader() {
        if (loader == null) {
            loader = new IlvRasterMappedBuffer.JITDataLoader() {

                    public void loadData(IlvRasterMappedBuffer rmb, 
                                         IlvRasterProperties rp) {
                        // The base name holds either a URL string or a file path; a
                        // MalformedURLException just means it is opened as a path.
                        String name = rp.getBaseName();
                        URL url = null;
                        try {
                            url = new URL(name);
                        } catch (MalformedURLException e) {
                        }
                        // The lock is the loader itself, so loads for all buffers of this reader
                        // run one at a time and can safely swap the shared dtedReader.
                        synchronized (this) {
                            try {
                                // A buffer that already has data is not loaded again, for example
                                // when another thread filled it while this one waited for the
                                // lock.
                                if (rmb.getArraySize() != 0) {
                                    return;
                                }
                                IlvDTEDReader previous = getReader();
                                if (previous != null) {
                                    previous.dispose();
                                }
                                if (url != null) {
                                    setReader(new IlvDTEDReader(url));
                                } else
                                    setReader(new IlvDTEDReader(name));
                                // Only the first feature is read; its raster geometry's short
                                // values become the buffer contents.
                                rmb.setShorts(((IlvMapRaster) getReader().getNextFeature().getGeometry()).getValues());
                            } catch (Exception e) {
                                // On any failure the trace is printed and the buffer is left as it
                                // was.
                                e.printStackTrace();
                            }            
                        }
                    }

                    // Nothing is released when a buffer unloads.
                    public void unloadData(IlvRasterMappedBuffer rmb, 
                                           IlvRasterProperties rp) {
                    }
                };
        }
        return loader;
    }

    /**
     * The superclass restores properties and buffers first. The loop then reads "filename0",
     * "filename1", and so on until readString throws for a missing key, which is the normal exit.
     * With two saved names, "filename2" throws. Only after that are loaders attached.
     */
    public IlvRasterDTEDReader(IlvInputStream stream) throws IlvReadFileException { 
        super(stream);
        int i = 0;
        try {
            while (true) {
                String filename = stream.readString(filenameKey + i);
                URL savedUrl = null;
                try {
                    savedUrl = new URL(filename);
                } catch (MalformedURLException ex) {
                }
                // URL entries are kept unchanged and never resolved, but they still advance i, so
                // i stays equal to the raster index written by write.
                if (savedUrl != null) {
                    urls.add(savedUrl);
                    i++;
                    continue;
                }
                String resolved = IlvMapDataPathManager.ResolvePath(filename);
                // A path found by the data path manager replaces the base name of the raster at
                // the same index, so the loader opens the resolved file; unresolved paths are kept
                // as saved.
                if (resolved != null && i < getImageCount()) {
                    IlvRasterProperties props = getRasterProperties(i);
                    if (props != null) {
                        props.setBaseName(resolved);
                    }
                    filename = resolved; 
                }
                fileNames.add(filename);
                i++;
            }
        } catch (IlvReadFileException e) {
            /*
             * Now build the JIT loader.
             */
            int size = getImageCount();
            for (i = 0; i < size; i++) {
                IlvRasterMappedBuffer dm = getRasterMappedBuffer(i);
                // Buffers restored with data keep it; only empty ones get the loader.
                if (dm.getArraySize() == 0) {
                    dm.setLoader(getJitLoader());
                }
            }
        }
    }
    public void write(IlvOutputStream stream) throws IOException {
        int size = getImageCount();
        Vector cleanup = new Vector();
        if (stream instanceof IlvMapOutputStream && loadBeforeWrite) {
            IlvMapOutputStream mstream = (IlvMapOutputStream) stream;
            if (mstream.isWritingObjects()) {
                for (int i = 0; i < size; i++) {
                    IlvRasterProperties props = getRasterProperties(i);
                    IlvRasterMappedBuffer dm = getRasterMappedBuffer(i);
                    if (dm.getArraySize() == 0) {
                        cleanup.add(dm);
                        // Fills the buffer just for this write so super.write saves the samples.
                        getJitLoader().loadData(dm, props);
                    }
                }
            }
        }
        super.write(stream);
        // Buffers filled just for this write are emptied again with a zero-length byte array.
        for (int i = 0; i < cleanup.size(); i++) {
            IlvRasterMappedBuffer dm = (IlvRasterMappedBuffer) cleanup.get(i);
            dm.setBytes(new byte[0]);
        }
        size = getImageCount();
        for (int i = 0; i < size; i++) {
            IlvRasterProperties props = getRasterProperties(i);
            // Names are written after the superclass data, in index order, which is the order the
            // stream constructor expects.
            stream.write(filenameKey + i, props.getBaseName());
        }
    }
    
    public boolean addMap(String dted) throws IOException {
        // If the data path manager cannot resolve the name, the given string is used as it is.
        String filename = IlvMapDataPathManager.ResolvePath(dted);
        if (filename != null) {
            dted = filename;
        }
        // The reader is opened only to size the raster and is disposed at once; the loader reopens
        // the file when samples are needed.
        IlvDTEDReader reader = new IlvDTEDReader(dted);
        IlvRasterProperties props = createRasterProperties(reader);
        props.setBaseName(dted);
        fileNames.add(dted);
        reader.dispose();
        return true;
    }

    public boolean addMap(URL url) throws IOException {
        IlvDTEDReader reader = new IlvDTEDReader(url);
        IlvRasterProperties props = createRasterProperties(reader);
        // The external form is stored so the loader can parse it back into a URL.
        props.setBaseName(url.toExternalForm());
        urls.add(url);
        reader.dispose();
        return true;
    }

    private IlvRasterProperties createRasterProperties(IlvDTEDReader reader) {
        if (colorModel == null) {
            colorModel = IlvRasterElevationColorModelFactory.makeAdjustableElevationColorModel();
        }
        IlvRasterProperties props = new IlvRasterProperties(colorModel);
        IlvCoordinate br = reader.getLowerRightCorner();
        IlvCoordinate tl = reader.getUpperLeftCorner();
        props.setY(tl.y);
        // Sets -32768 as the transparent colour index.
        props.setTransparentColorIndex(-32768);
        // Tiles are at most 256 pixels per side; a grid of 121 rows gives 121-pixel-high tiles,
        // and one of 1201 rows gives 256.
        int th = Math.min(256, reader.getRowCount());
        int tw = Math.min(256, reader.getColumnCount());
        props.setTileHeight(th);
        props.setTileWidth(tw);
        // Height and width are corner differences; with upper-left (10, 46) and lower-right (11,
        // 45) the height is -1 and the width is 1.
        props.setHeight(br.y - tl.y);
        props.setX(tl.x);
        props.setWidth(br.x - tl.x);
        props.setLinePixelCount(reader.getRowCount());
        props.setColumnPixelCount(reader.getColumnCount());
        // Pixel density is extent over pixel count; a width of 1 over 1201 columns gives about
        // 0.000833.
        props.setHorizontalPixelDensity(props.getWidth() / props.getColumnPixelCount());
        props.setVerticalPixelDensity(props.getHeight() / props.getLinePixelCount());
        IlvRasterMappedBuffer db;
        // Starts empty so no samples are held until the loader fills the buffer.
        db = new IlvRasterMappedBuffer(props.getName(), new short[]{});
        db.setLoader(getJitLoader());
        addRaster(props, db);
        return props;
    }
    
    public void reload(IlvThreadMonitoringData data) {
        super.reload(data);
        dispose();
        // Both lists are copied and then cleared, because each addMap call adds its source back to
        // them.
        String[] filenames = (String[]) fileNames.toArray(new String[] {});
        URL[] urlsarray = (URL[]) urls.toArray(new URL[] {});
        fileNames.clear();
        urls.clear();
        for (int i = 0; i < filenames.length; i++) {
            String filename = filenames[i];
            try {
                addMap(filename);
                if (data != null) {
                    // Progress restarts for each list: four paths report 0, 25, 50 and 75, then
                    // the URLs count from 0 again, and 100 is sent at the end.
                    data.updateProgress(Math.round(i / (float) filenames.length * 100));
                }
            } catch (IOException e) {
                // A source that fails is reported and skipped; the others are still added.
                new IlvExceptionMessage(e, null);
            }
        }
        for (int i = 0; i < urlsarray.length; i++) {
            URL url = urlsarray[i];
            try {
                addMap(url);
                if (data != null) {
                    data.updateProgress(Math.round(i / (float) urlsarray.length * 100));
                }
            } catch (IOException e) {
                new IlvExceptionMessage(e, null);
            }
        }
        if (data != null) {
            data.updateProgress(100);
        }
    }
    
    /**
     * @return The coordinate system of this reader.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return IlvGeographicCoordinateSystem.WGS84;
    }

    /**
     * The band index is ignored; every band uses the same transform.
     */
    public IlvMathTransform getInternalTransformation(int bandIndex) {
        return geoTransform;
    }

    public IlvFeatureAttributeProperty getProperties(int bandIndex) {
        // A single altitude attribute, with its label from the resource bundle, backed by a data
        // source over this reader's band.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {IlvMapUtil.getString(IlvRasterDTEDReader.class, "IlvRasterDTEDReader.AltitudePropertyLabel")}, new Class[] {IlvRasterAltitudeDataSource.class}, new boolean[] {true});
        IlvFeatureAttribute[] attribs = new IlvFeatureAttribute[] {new IlvRasterAltitudeDataSource(this, bandIndex)};
        return new IlvFeatureAttributeProperty(info, attribs);
    }

    /**
     * Called by the loader to track the DTED reader it currently holds open.
     */
    void setReader(IlvDTEDReader reader) {
        this.dtedReader = reader;
    }

    IlvDTEDReader getReader() {
        return dtedReader;
    }
}
