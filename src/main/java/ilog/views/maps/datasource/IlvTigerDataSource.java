package ilog.views.maps.datasource;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.tiger.IlvTigerFeatureClass;
import ilog.views.maps.format.tiger.IlvTigerReader;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvTilableDataSource;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class is a data source for the files made by the U.S. census bureau,
 * Tiger format.
 * It reads the file and feed the feature to the hierarchical layer.
 * @see IlvTigerReader
 */
public class IlvTigerDataSource extends IlvTilableDataSource {

    private static final String cfccKey = "cfcc";

    private static class DisplayName {

        final Class geometryClass;
        final String label;

        private DisplayName(Class geometryClass, String label) {
            this.geometryClass = geometryClass;
            this.label = label;
        }

        public String toString() {
            return label;
        }

    }

    private HashSet cfccCodes = new LinkedHashSet();
    private URL url;

    static final String parseMajorKey = "parseMajor";

    private static String areaLayerName =
        IlvMapUtil.getString
        (IlvHierarchicalDataSource.class,
         "IlvHierarchicalDataSource.AreaLayers");

    private static String polylineLayerName =
        IlvMapUtil.getString
        (IlvHierarchicalDataSource.class,
         "IlvHierarchicalDataSource.PolylineLayers");

    private static String pointLayerName =
        IlvMapUtil.getString
        (IlvHierarchicalDataSource.class,
         "IlvHierarchicalDataSource.PointLayers");

    private final static DisplayName[] displayNames = new DisplayName[] {
        new DisplayName(IlvMapArea.class, areaLayerName),
        new DisplayName(IlvMapLineString.class, polylineLayerName),
        new DisplayName(IlvMapPoint.class, pointLayerName)
    };

    /**
     * Returns the first entry whose geometry class accepts the feature's geometry, so order in
     * displayNames decides precedence; null when none matches.
     */
    private static DisplayName findDisplayName(IlvMapFeature feature) {
        for (int i = 0; i < displayNames.length; i++) {
            if (displayNames[i].geometryClass.isAssignableFrom(feature.getGeometry().getClass())) {
                return displayNames[i];
            }
        }
        return null;
    }

    /**
     * Constructs a new Tiger data source.
     * @param is The input stream used to get the file name or the file.
     * @exception IlvReadFileException If the stream does not contain the
     * expected information.
     */
    public IlvTigerDataSource(IlvInputStream is)
            throws IlvReadFileException {
        super(is);
        try {
            // The url field is optional in the stream; its absence is ignored, and the reader
            // falls back to the file name set by the superclass.
            String path = is.readString("url");
            url = new URL(path);
        } catch (IlvFieldNotFoundException e1) {
        } catch (MalformedURLException e) {
            throw new IlvReadFileException(e.toString());
        }
        // cfccKey is read after url because the fields are written in that order in write.
        String[] cfccCode = is.readStringArray(cfccKey);

        for (int i = 0; i < cfccCode.length; i++) {
            cfccCodes.add(cfccCode[i]);
        }

        // Once de-serialized, attach this instance to the CFCC filters belonging
        // to the data source
        for (Iterator it = getCriterionFilters();
             it.hasNext(); ) {
            CriterionFilter crit = (CriterionFilter) it.next();
            if (crit instanceof CFCCFilter) {
                ((CFCCFilter) crit).setSource(this);
            }
        }

        // Attributes must be attached to features, since the CFCC filters read the CFCC attribute
        // value from each feature.
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        setAcceptNullValues(false);
        try {
            if (filename != null) {
                featureIterator = new IlvTigerReader(filename);
            } else {
                if (url != null) {
                    featureIterator = new IlvTigerReader(url);
                } else {
                    // One of filename or url must be set; otherwise construction fails here. An
                    // IOException from the reader is only printed, leaving featureIterator unset.
                    throw new IllegalArgumentException
                            ("IlvTigerDataSource : no filename nor url");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads information from the property file.
     */
    public void readInfo(String filename) {
        super.readInfo(filename);
        HashMap backmap = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Background");
        HashMap forMap = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Foreground");
        HashMap fillMap = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Fill");
        HashMap strokeMap = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Stroke");
        for (Iterator it = nameMap.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            String name = (String) nameMap.get(key);
            // Entries of the form name!Attr=value!Attr=value carry styling. The part before the
            // first "!" becomes the layer name, and each pair is applied to all three geometry
            // variants of that name.
            if (name.indexOf("!") != -1) {
                StringTokenizer st = new StringTokenizer(name, "!=");
                String edited = st.nextToken();
                try {
                    while (st.hasMoreTokens()) {
                        String attr = st.nextToken();
                        // Tokens are consumed in pairs, so an attribute without a value throws
                        // NoSuchElementException. This stops parsing of the remaining pairs for
                        // the entry, but the name is still shortened below.
                        String val = st.nextToken();
                        if ("Background".equals(attr)) {
                            // Colors are hexadecimal RGB without a prefix; for example, "FF0000"
                            // gives 16711680, which is red.
                            int rgbValue = Integer.parseInt(val, 16);
                            Color backgroundColor = new Color(rgbValue);
                            for (int i = 0; i < displayNames.length; i++) {
                                DisplayName display = displayNames[i];
                                backmap.put(formatLayerName(edited, display), backgroundColor);
                            }
                        }
                        if ("Foreground".equals(attr)) {
                            int rgbValue = Integer.parseInt(val, 16);
                            Color backgroundColor = new Color(rgbValue);
                            for (int i = 0; i < displayNames.length; i++) {
                               forMap.put(formatLayerName(edited, displayNames[i]), backgroundColor);
                            }
                        }
                        if ("Fill".equals(attr)) {
                            Boolean fillBoolean = Boolean.valueOf(val);
                            for (int i = 0; i < displayNames.length; i++) {
                                DisplayName display = displayNames[i];
                                fillMap.put(formatLayerName(edited, display), fillBoolean);
                            }
                        }
                        if ("Stroke".equals(attr)) {
                            Boolean strokeBoolean = Boolean.valueOf(val);
                            for (int i = 0; i < displayNames.length; i++) {
                                DisplayName display = displayNames[i];
                                strokeMap.put(formatLayerName(edited, display), strokeBoolean);
                            }
                        }
                    }
                } catch (NoSuchElementException e) {
                    System.err.println(e + " " + edited);
                }
                // The styled entry is replaced by its bare name so later lookups in nameMap return
                // a plain layer name.
                nameMap.put(key, edited);
            }
        }
    }

    /**
     * Constructs a new Tiger data source.
     * @param file The file path of the data source.
     * @exception MalformedURLException If the path is malformed.
     */
    public IlvTigerDataSource(String file) throws MalformedURLException {
        super(file);
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        // Two filters are registered: one groups features by major category and one by the full
        // code.
        addCriterionFilter(new CFCCFilter(this, true));
        addCriterionFilter(new CFCCFilter(this, false));
        setAcceptNullValues(false);
        featureIterator = new IlvTigerReader(filename);
    }

    /**
     * Constructs a new Tiger data source.
     * @param url The path of the data source to open.
     * @exception MalformedURLException If the path is malformed.
     */
    public IlvTigerDataSource(URL url) throws MalformedURLException {
        // No file name is given, so filename stays null and isSourceDataAvailable and the stream
        // constructor rely on url instead.
        super((String) null);
        this.url = url;
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        addCriterionFilter(new CFCCFilter(this, true));
        addCriterionFilter(new CFCCFilter(this, false));
        setAcceptNullValues(false);

        try {
            featureIterator = new IlvTigerReader(this.url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list of characteristic code values for which features
     * will be read.
     * <p>CFCC is an attribute of the features which states the kind of
     * feature. Here is the list of CFCC possible values :
     * <ul>
     * <li> A - road </li>
     * <li> B - non visible, linear designation</li>
     * <li> C - non visible, areal designation</li>
     * <li> D - landmark</li>
     * <li> E - non visible entity</li>
     * <li> F - hydrographic</li>
     * <li> G - transportation, tracks and trails</li>
     * <li> H - hypsography</li>
     * </ul>
     * So, if you are only interested in roads and railway tracks, set
     * the values ["A", "G"]. The other values won't be read.
     * </p>
     * @param cfccCodes The list of codes.
     */
    public void setCFCCCodeList(String[] cfccCodes) {
        // Codes are added to those already selected rather than replacing them; duplicates are
        // ignored by the set.
        for (int i = 0; i < cfccCodes.length; i++) {
            this.cfccCodes.add(cfccCodes[i]);
        }
    }

    /**
     * Writes the data source information to the stream.
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        if (url != null) {
            os.write("url", url.toExternalForm());
        }
        // The selected code set is always written, even when it is empty, because the stream
        // constructor reads it unconditionally.
        os.write(cfccKey, (String[])
                cfccCodes.toArray(new String[cfccCodes.size()]));
    }

    /**
     * Creates a new iterator for the given layer by deriving the Tiger
     * reader for the feature class and geometry class of that layer.
     */
    protected IlvMapRegionOfInterestIterator createTiledIterator(IlvMapLayer layer) {
        IlvTigerFeatureClass fclass = getFeatureClass(layer);
        Class layerClass = getLayerClass(layer);
        // The feature class and geometry class are null for layers not configured by this source,
        // and those nulls are passed straight to deriveReader.
        return ((IlvTigerReader) getFeatureIterator())
                .deriveReader(fclass, layerClass);
    }

    private HashMap featureClasses;

    private IlvTigerFeatureClass getFeatureClass(IlvMapLayer layer) {
        if (featureClasses == null) {
            return null;
        }
        return (IlvTigerFeatureClass) featureClasses.get(layer);
    }

    private void putFeatureClass(IlvMapLayer layer, IlvTigerFeatureClass fClass) {
        if (featureClasses == null) {
            featureClasses = new HashMap();
        }
        featureClasses.put(layer, fClass);
    }


    private HashMap layerClasses;

    private Class getLayerClass(IlvMapLayer layer) {
        if (layerClasses == null) {
            return null;
        }
        return (Class) layerClasses.get(layer);
    }

    private void putLayerClass(IlvMapLayer layer,
            Class geometryClass) {
        if (layerClasses == null) {
            layerClasses = new HashMap();
        }
        layerClasses.put(layer, geometryClass);
    }

    protected void createTiledLayers() {
        IlvMapLayer insLayer = getInsertionLayer();

        IlvMapLayer[] oldFolderLayers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager())
                .getChildren(insLayer);

        int i = 0;
        // Layers are matched by position: each code takes displayNames.length consecutive children
        // of the insertion layer, one per geometry kind. Reusing existing children therefore
        // relies on the code set iterating in the same order as when they were created; the
        // set keeps insertion order, so codes added later come last.
        for (Iterator iterator = cfccCodes.iterator(); iterator.hasNext();) {
            String code = iterator.next().toString();
            String layerName = (String)nameMap.get(code);
            for (int j = 0; j < displayNames.length; j++) {
                DisplayName object = displayNames[j];
                IlvMapLayer newLayer = null;
                // If the layer does not already exist, create it.
                if (i < oldFolderLayers.length) {
                    newLayer = oldFolderLayers[i];
                    // An existing child is configured only once; if a feature class is already
                    // recorded for it, its tiled layer and style are kept as they are.
                    if (getFeatureClass(newLayer) == null) {
                        configureLayer
                      (new IlvTigerFeatureClass
                       (layerName, code), layerName, newLayer, object);
                    }
                } else {
                    newLayer = new IlvMapLayer();
                    configureLayer(new IlvTigerFeatureClass
                                   (layerName, code), layerName, newLayer, object);
                    // Children beyond those already present are created and appended, so a larger
                    // code set extends the folder without touching earlier layers.
                    addLayer(insLayer, newLayer );
                }
                i++;
            }
        }

        // The area of interest is taken from the reader's lat/lon bounds; when the reader reports
        // no bounds, the area of interest stays unchanged.
        Rectangle2D bounds =
            ((IlvTigerReader) getFeatureIterator()).getLatLonBounds();
        if (bounds != null) {
            setAreaOfinterest(bounds.getMinX(), bounds.getMinY(),
                              bounds.getMaxX(), bounds.getMaxY());
        }
    }

    private void configureLayer(IlvTigerFeatureClass fClass,
                                String layerName, IlvMapLayer newLayer, DisplayName object) {
        // Each layer owns one tiled layer with an empty initial rectangle; tiles are filled
        // through createTiledIterator.
        newLayer.insert
            (new IlvTiledLayer
             (new IlvRect(), new IlvDefaultTileCache(), 1));
        newLayer.setName(formatLayerName(layerName, object));
        newLayer.setStyle
            (IlvDataSourceStylingFactory.getFactory()
             .createDefaultFeatureStyle(object.geometryClass, newLayer.getName(), false));
        putFeatureClass(newLayer, fClass);
        putLayerClass(newLayer, object.geometryClass);
    }

    private static String formatLayerName(String layerName, DisplayName object) {
        // A null display name, which occurs for geometries matching no entry, leaves the name
        // unformatted.
        if (object != null) {
            return MessageFormat.format
                    (IlvMapUtil.getString
                         (IlvHierarchicalDataSource.class,
                                 "IlvHierarchicalDataSource.LayerNameFormat"),
                                         new Object[] {layerName, object.label});
        } else {
            return layerName;
        }
    }

    protected boolean isSourceDataAvailable() {
        boolean ok = true;
        if (filename != null) {
            try {
                // The constructors keep a file that was found as a URL string (file:...), which
                // is probed as a URL; any other name is checked as a file.
                new URL(filename).openStream().close();
            } catch (MalformedURLException e) {
                try {
                    // A file that cannot be checked because of security restrictions counts as
                    // unavailable.
                    ok = new File(filename).exists();
                } catch (SecurityException exc) {
                    ok = false;
                }
            } catch (IOException e) {
                ok = false;
            }
        } else {
            if (url != null) {
                try {
                    // Availability of a URL is probed by opening and closing a stream; with
                    // neither a file name nor a URL set, the source is reported as available.
                    url.openStream().close();
                } catch (IOException exc) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * This filter groups features by their CFCC code, mapped to the
     * corresponding layer name.
     */
    public static class CFCCFilter extends SingleAttributeFilter {

        private IlvTigerDataSource source;
        private boolean parseMajor = false;

        /**
         * Constructor for de-serialization
         */
        public CFCCFilter(IlvInputStream is)
                throws IlvReadFileException {
            super(is);
            parseMajor = is.readBoolean(parseMajorKey);
        }

        /**
         * Writes the object to the output stream.
         */
        public void write(IlvOutputStream os) throws IOException {
            super.write(os);
            os.write(parseMajorKey, parseMajor);
        }

        public CFCCFilter(IlvTigerDataSource source, boolean parseMajor) {
            super("CFCC", "CFCC = ");
            this.source = source;
            this.parseMajor = parseMajor;
        }


        public Object getValue(IlvMapFeature feature) {
            Object v = super.getValue(feature);
            // The filter only yields a value for features whose CFCC code starts with a selected
            // code, as the reader's recordMatches does; any other code gives null, so the feature
            // is not grouped into any layer.
            final HashSet cfccCodes = getCFCCCodes(source);
            boolean selected = false;
            for (Iterator iterator = cfccCodes.iterator(); v != null && iterator.hasNext();) {
                selected |= v.toString().startsWith(iterator.next().toString());
            }
            if (!selected) {
                return null;
            }
            // With parseMajor the raw code is shortened before lookup; a code such as "A41"
            // becomes "A" when a name is mapped for "A", otherwise "A4".
            if (parseMajor && v instanceof String) {
                // Keep only the major category (first letter) when a name
                // is mapped for it, otherwise keep the first two characters.
                if (source.nameMap.get(((String)v).substring(0,1)) == null) {
                    v = ((String)v).substring(0,2);
                } else {
                    v = ((String)v).substring(0,1);
                }
            }
            // When no display name is mapped, the shortened code itself is used as the layer name
            // prefix.
            if (source.nameMap.get(v) != null) {
                v = source.nameMap.get(v);
            }
            if (v != null) {
                // The result combines the layer name with the geometry label, so the same CFCC
                // code yields separate groups for areas, polylines and points, matching the names
                // built in createTiledLayers.
                v = getLayerName(v.toString(), getDisplayName(feature));
            }
            return v;
        }

        public void setSource(IlvTigerDataSource source) {
            this.source = source;
        }
    }

    static HashSet getCFCCCodes(IlvTigerDataSource dataSource) {
        return dataSource.cfccCodes;
    }

    static DisplayName getDisplayName(IlvMapFeature feature) {
        return findDisplayName(feature);
    }

    static String getLayerName(String string, DisplayName name) {
        return formatLayerName(string, name);
    }

}
