package ilog.views.maps.datasource;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.shapefile.IlvShapeFileIndex;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Specifies how to read the data from a Shapefile and display it in a map
 * layer.
 * <p>
 * This source reads a shapefile and accesses it in the order in which the
 * shapes are in the shapefile. The shapefile can be located on the local file
 * system or be given by a URL.
 */
public class IlvShapeDataSource
        extends IlvMapDataSource {

    /**
     * Keys under which write() stores the filename, URL and coordinate system, and which the
     * stream constructor reads back; a key absent from the stream is skipped rather than failing.
     */
    static final String FILENAME_KEY = "filename";
    static final String URL_KEY = "url";
    static final String CS_KEY = "cs";

    private String shpFilename;
    private String dbfFilename;
    private String shxFilename;
    private String idxFilename;
    /**
     * Number of records in the .shx index, refreshed on each restart; 0 means unknown and turns
     * progress reporting off.
     */
    int recordCount = 0;

    private URL shapeURL;
    private URL dbfURL;
    private URL shxURL;
    private URL idxURL;
    private IlvMapReusableFeatureIterator featureIterator;

    private boolean defaultStyle = false;

    /**
     * Reads a ShapeDataSource instance from the input stream.
     *
     * @param stream an IlvInputStream instance.
     * @throws IlvReadFileException if stream is null, or if the stream layout
     *         is not matching a Shape Data Source layout.
     */
    public IlvShapeDataSource(IlvInputStream stream)
            throws IlvReadFileException,
            MalformedURLException {
        // Each field is optional: a missing filename or URL leaves that field null, and the
        // coordinate system keeps the WGS84 default set by initDefaults.
        super(stream);
        try {
            shpFilename = stream.readString(FILENAME_KEY);
            resolveFilenames();
        }
        catch (IlvFieldNotFoundException e1) {
        }

        try {
            String s = stream.readString(URL_KEY);
            shapeURL = new URL(s);
            resolveURLs();
        }
        catch (IlvFieldNotFoundException e1) {
        }

        // This must run before the coordinate system is read, because initDefaults resets it to
        // WGS84 and would overwrite the stored value.
        initDefaults();
        try {
            setCoordinateSystem((IlvCoordinateSystem) stream
                    .readPersistentObject(CS_KEY));
        }
        catch (IlvFieldNotFoundException ignored) {
        }
    }

    @Override
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        if (shpFilename != null) {
            out.write(FILENAME_KEY, shpFilename);
        }
        if (shapeURL != null) {
            out.write(URL_KEY, shapeURL.toExternalForm());
        }
        // WGS84 is not written because initDefaults restores it on reading, so the stream stays
        // smaller and reads back the same.
        if (getCoordinateSystem() != IlvGeographicCoordinateSystem.WGS84) {
            out.write(CS_KEY, getCoordinateSystem());
        }
    }

    /**
     * Constructor with filename parameter.
     *
     * @param filename the file name of the shape file.
     */
    public IlvShapeDataSource(String filename) {
        shpFilename = filename;
        resolveFilenames();
        initDefaults();
    }

    /**
     * Constructor with url parameter.
     *
     * @param url the url of the shape file.
     * @param attachingAttributes a boolean indicating whether this data source
     *        attaches attributes to the features.
     */
    public IlvShapeDataSource(URL url,
                              boolean attachingAttributes) {
        // initDefaults sets the extensions and the WGS84 coordinate system, as in the other
        // constructors.
        shapeURL = url;
        setAttachingAttributes(attachingAttributes);
        resolveURLs();
        initDefaults();
    }

    /**
     * Constructor with URL parameter.
     *
     * @param url the URL of the shape file.
     */
    public IlvShapeDataSource(URL url) {
        this(url, false);
    }

    /**
     * Constructor with filename parameter and option to set the attached of
     * attributes.
     *
     * @param filename the file name of the shape file.
     * @param attachingAttributes a boolean indicating whether this data source
     *        attaches attributes to the features.
     */
    public IlvShapeDataSource(String filename,
                              boolean attachingAttributes) {
        shpFilename = filename;
        setAttachingAttributes(attachingAttributes);
        resolveFilenames();
        initDefaults();
    }

    /**
     * Constructor with filename parameters for .shp, .shx, .idx, and .dbf
     * files. All parameters can be null.
     *
     * @param filenameSHP the filename of the *.shp file.
     * @param filenameDBF the filename of the *.dbf file.
     * @param filenameSHX the filename of the *.shx file.
     * @param filenameIDX the filename of the *.idx file.
     */
    public IlvShapeDataSource(String filenameSHP,
                              String filenameDBF,
                              String filenameSHX,
                              String filenameIDX) {
        shpFilename = filenameSHP;
        dbfFilename = filenameDBF;
        shxFilename = filenameSHX;
        idxFilename = filenameIDX;

        // Given names are kept as they are: resolveFilenames is not called, so null sidecars stay
        // null.
        initDefaults();
    }

    /**
     * Constructor with URL parameters for .shp, .shx, .idx, and .dbf files. All
     * parameters can be null.
     *
     * @param urlSHP the URL of the *.shp file.
     * @param urlDBF the URL of the *.dbf file.
     * @param urlSHX the URL of the *.shx file.
     * @param urlIDX the URL of the *.idx file.
     */
    public IlvShapeDataSource(URL urlSHP,
                              URL urlDBF,
                              URL urlSHX,
                              URL urlIDX) {
        shapeURL = urlSHP;
        dbfURL = urlDBF;
        shxURL = urlSHX;
        idxURL = urlIDX;

        initDefaults();
    }

    private void initDefaults() {
        String[] validExtensions = { ".shp", ".SHP" };
        this.setValidExtentions(validExtensions);
        this.setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
    }

    /**
     * Returns the filename of the shapefile (.shp extension).
     *
     * @return the filename of the shapefile (.shp extension).
     */
    public String getShpFilename() {
        return shpFilename;
    }

    /**
     * Sets the filename of the shape file.
     * @param shpFilename the filename of the shape file.
     */
    public void setShpFilename(String shpFilename) {
        // A name without a .shp extension in any case is ignored and leaves the current files
        // unchanged. A null argument throws NullPointerException.
        if (shpFilename.toLowerCase().endsWith(".shp")) {
            this.shpFilename = shpFilename;
            // The old .dbf and .shx names are cleared so they get derived again from the new .shp
            // name. The .idx name is kept, and because resolveFilenames only fills null names, it
            // stays unchanged.
            clearSidecarFilenames();
            resolveFilenames();
        }
    }

    /**
     * Sets the filename of the map index.
     * @param idxFilename the filename of the map index.
     */
    public void setIdxFilename(String idxFilename) {
        this.idxFilename = idxFilename;
    }

    /**
     * Returns the filename of the dbf file with the feature's attributes.
     *
     * @return the filename of the dbf file with the feature's attributes.
     */
    public String getDbfFilename() {
        return dbfFilename;
    }

    /**
     * Returns the filename of the shx file for shape indexing.
     *
     * @return the filename of the shx file for shape indexing.
     */
    public String getShxFilename() {
        return shxFilename;
    }

    /**
     * Returns the URL of the shapefile (.shp extension).
     *
     * @return the URL of the shapefile (.shp extension).
     */
    public URL getShapeURL() {
        return shapeURL;
    }

    /**
     * Sets the URL of the shape file.
     * @param shapeURL the URL of the shape file.
     */
    public void setShapeURL(URL shapeURL) {
        this.shapeURL = shapeURL;
        this.dbfURL = null;
        this.shxURL = null;
        this.idxURL = null;
        resolveURLs();
    }

    /**
     * Returns the URL of the index file for the map.
     * @return the URL of the index file for the map.
     */
    public URL getIdxURL() {
        return idxURL;
    }

    /**
     * Returns the URL of the dbf file with the feature's attributes.
     *
     * @return the URL of the dbf file with the feature's attributes.
     */
    public URL getDbfURL() {
        return dbfURL;
    }

    /**
     * Returns the URL of the shx file for shape indexing.
     *
     * @return the URL of the shx file for shape indexing.
     */
    public URL getShxURL() {
        return shxURL;
    }

    /**
     * Returns the filename of the file containing the data source's index
     * information.
     * @return the filename of the file containing the data source's index
     *         information.
     */
    public String getIdxFilename() {
        return idxFilename;
    }

    /**
     * Replaces the last three characters before basenameEndPosition with the extension, in the
     * given case. For example "roads.SHP" with length 9 and "dbf" becomes "roads.DBF". A string
     * that parses as a URL is returned without any existence check. Otherwise the path is resolved
     * through the data path manager and null is returned when the file does not exist. If the
     * existence check is denied by a SecurityException, the name is returned unchecked.
     */
    static String resolveSidecarFile(String baseFileName,
                                     int basenameEndPosition,
                                     boolean lowercase,
                                     String extensionLowerCase) {
        String resolvedName = null;
        String extension = lowercase ? extensionLowerCase.toLowerCase() :
            extensionLowerCase.toUpperCase();
        resolvedName =
            baseFileName.substring(0, basenameEndPosition - 3).concat(extension);
        try {
            resolvedName = new URL(resolvedName).toString();
        }
        catch (MalformedURLException ignored) {
            String resolved =
                IlvMapDataPathManager.ResolvePath(resolvedName);
            if (resolved != null) {
                resolvedName = resolved;
            }
            File f = new File(resolvedName);
            try {
                // keep file only if it exists
                if (!f.exists()) {
                    resolvedName = null;
                }
            }
            catch (SecurityException ignored2) {

            }
        }
        return resolvedName;
    }

    public IlvMapReusableFeatureIterator getFeatureIterator() {
        if (featureIterator == null) {
            // The iterator is created once and reused. Each restart builds a new reader, so that
            // features, progress and the record count begin again from the start.
            featureIterator = new IlvMapDelegateFeatureIterator() {
                int featureCount = 0;
                int progressInterval = 0;

                void reportProgress() {
                    featureCount++;
                    // Progress is reported every progressInterval features and on the last one.
                    // For example, 250 records gives an interval of 2, so progress runs 1%, 2% and
                    // up to 100%.
                    if (recordCount != 0
                        && (featureCount % progressInterval == 0 || featureCount == recordCount)) {
                        IlvThreadedActivityMonitor monitor =
                            IlvThreadedActivityMonitorProperty
                            .GetThreadedActivityMonitor(IlvShapeDataSource.this.getManager());
                        int progress =
                            (int) (((float) featureCount / (float) recordCount) * 100.0f);
                        monitor.updateActivityProgress(this,
                                                       progress,
                                                       IlvMapUtil
                                                       .getString(IlvShapeDataSource.class,
                                                                  "IlvShapeDataSource.readingFeatures") +
                                                       " (" +
                                                       progress + "%)"); //NLS//
                    }
                }

                public void restart() {
                    try {
                        featureCount = 0;
                        IlvShapeFileReader newDelegate = null;
                        // A file name takes priority over a URL. If both are null the delegate is
                        // null.
                        if (shpFilename != null) {
                            newDelegate =
                                new IlvShapeFileReader(shpFilename,
                                                       isAttachingAttributes() ?
                                                           dbfFilename : null) {
                                public IlvMapFeature getNextFeature()
                                        throws IOException {
                                    IlvMapFeature feature = super.getNextFeature();
                                    if (feature != null) {
                                        // The layer style is set only while it is null, so the
                                        // first feature with a geometry decides the default style.
                                        if (getInsertionLayer() != null
                                            && getInsertionLayer().getStyle() == null) {
                                            getInsertionLayer()
                                                .setStyle(createStyle(feature));
                                        }
                                        reportProgress();
                                    }
                                    return feature;
                                }
                            };
                        }
                        else {
                            if (shapeURL != null) {
                                newDelegate =
                                    new IlvShapeFileReader(shapeURL,
                                                           isAttachingAttributes() ?
                                                              dbfURL : null) {
                                        public IlvMapFeature getNextFeature()
                                                throws IOException {
                                            IlvMapFeature feature = super.getNextFeature();
                                            if (feature != null) {
                                                if (getInsertionLayer() != null
                                                    && getInsertionLayer().getStyle() == null) {
                                                    getInsertionLayer()
                                                        .setStyle(createStyle(feature));
                                                }
                                                reportProgress();
                                            }
                                            return feature;
                                        }
                                    };
                            }
                        }
                        if (newDelegate != null) {
                            // The reader takes the coordinate system current at restart, so
                            // changes made later apply only after the next restart.
                            newDelegate
                                .setCoordinateSystem(IlvShapeDataSource.this.getCoordinateSystem());
                        }
                        setDelegate(newDelegate);
                    }
                    catch (IOException iOException) {
                        try {
                            IlvMapUtil.handleException((iOException));
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                    // The count is reset before the .shx is read, so a missing or unreadable index
                    // leaves it at 0 and progress is not reported.
                    recordCount = 0;
                    // update record count (will be used for progress reporting)
                    try {
                        // Only the filename is used here, so a source given by URL never gets a
                        // record count.
                        IlvShapeFileIndex shxFile =
                            new IlvShapeFileIndex(shxFilename);
                        recordCount = shxFile.getRecordCount();
                        progressInterval = Math.max(recordCount / 100, 1);
                    }
                    catch (Exception ignored) {

                    }
                }
            };
        }
        return featureIterator;
    }

    public IlvFeatureRenderer getFeatureRenderer() throws Exception {
        // A default renderer is created only when none is set. reset() clears it so that it is
        // built again.
        if (renderer == null) {
            renderer = IlvDataSourceStylingFactory.getFactory().createDefaultRenderer(false,
                                                                                      isUsingGeodeticComputation());
        }
        return super.getFeatureRenderer();
    }

    void clearSidecarFilenames() {
        dbfFilename = null;
        shxFilename = null;
    }

    public void reset() {
        setFeatureRenderer(null);
        super.reset();
    }

    void resolveFilenames() {
        { // resolve the .shp path through the data path manager
            // The .shp path is resolved first so that the sidecar names are derived from the
            // resolved path.
            String resolvedShp = IlvMapDataPathManager.ResolvePath(shpFilename);
            if (resolvedShp != null)
                shpFilename = resolvedShp;
        }
        String shp = shpFilename;
        String dbf = dbfFilename;
        String shx = shxFilename;
        String idx = idxFilename;
        // If at least one sidecar is missing, only the missing ones are derived from the .shp
        // name. An all-lowercase "shp" extension gives lowercase sidecars, and any other case
        // gives uppercase. The .shp name must have at least three characters.
        if (shp != null && (dbf == null || shx == null || idx == null)) {
            int length = shp.length();
            String extension = shp.substring(length - 3);
            boolean lowerCase = true;
            if (extension.equals("shp"))
                lowerCase = true;
            else
                lowerCase = false;
            if (dbf == null) {
                dbf = resolveSidecarFile(shp, length, lowerCase, "dbf");
            }
            if (shx == null) {
                shx = resolveSidecarFile(shp, length, lowerCase, "shx");
            }
            if (idx == null) {
                idx = resolveSidecarFile(shp, length, lowerCase, "idx");
            }
        }
        else {
            // When no .shp name is set, or every sidecar is already given, the existing names are
            // only resolved through the data path manager.
            dbf = IlvMapDataPathManager.ResolvePath(dbf);
            shx = IlvMapDataPathManager.ResolvePath(shx);
            idx = IlvMapDataPathManager.ResolvePath(idx);
        }
        dbfFilename = dbf;
        shxFilename = shx;
        idxFilename = idx;
    }

    protected IlvMapStyle createStyle(IlvMapFeature feature) {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        Class<? extends IlvMapGeometry> featureClass = geometry.getClass();
        String name = null;
        return IlvDataSourceStylingFactory.getFactory().createDefaultFeatureStyle(featureClass,
                                                                                  name,
                                                                                  defaultStyle);
    }

    void resolveURLs() {
        // Only file URLs are normalized through the data path manager. Other protocols are used as
        // given.
        if (shapeURL != null && "file".equals(shapeURL.getProtocol())) {
            URL normalizedURL =
                IlvMapDataPathManager.ResolveURL(shapeURL.getFile());
            if (normalizedURL != null) {
                shapeURL = normalizedURL;
            }
        }
        if (shapeURL != null && (dbfURL == null || shxURL == null || idxURL == null)) {
            String url = shapeURL.toExternalForm();
            int length = url.length();
            String extension = url.substring(length - 3);
            boolean lowerCase = true;
            if (extension.equals("shp"))
                lowerCase = true;
            else
                lowerCase = false;
            if (dbfURL == null) {
                String resolvedName =
                    resolveSidecarFile(url, length, lowerCase, "dbf");
                try {
                    // resolveSidecarFile may return null, and new URL(null) throws
                    // MalformedURLException, so the URL stays null.
                    dbfURL = new URL(resolvedName);
                }
                catch (MalformedURLException ignored) {
                    dbfURL = null;
                }
            }
            if (shxURL == null) {
                String resolvedName =
                    resolveSidecarFile(url, length, lowerCase, "shx");
                try {
                    shxURL = new URL(resolvedName);
                }
                catch (MalformedURLException ignored) {
                    shxURL = null;
                }
            }
            if (idxURL == null) {
                String resolvedName =
                    resolveSidecarFile(url, length, lowerCase, "idx");
                try {
                    idxURL = new URL(resolvedName);
                }
                catch (MalformedURLException ignored) {
                    idxURL = null;
                }
            }
        }
    }

    protected boolean isSourceDataAvailable() {
        boolean result = true;
        // A filename takes priority. A local file is checked for existence, and a URL is checked
        // by opening and closing a stream. With neither set, the source counts as available.
        if (shpFilename != null) {
            try {
                File file = new File(shpFilename);
                result = file.exists();
            }
            catch (SecurityException ignored) {
                result = false;
            }
        }
        else {
            if (shapeURL != null) {
                try {
                    shapeURL.openStream().close();
                }
                catch (IOException exc) {
                    result = false;
                }
            }
        }
        return result;
    }

}
