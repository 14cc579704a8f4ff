package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapApplyObject;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.projection.IlvToleranceConditionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * This class represents the abstract superclass for all data sources. A data
 * source reads map features through its feature iterator, turns them into
 * graphic objects with a feature renderer and adds these objects to its
 * insertion layer in the manager.
 * <p>
 * When the source data is not available, the graphic objects already present
 * in the insertion layer and its child layers can be kept as backup data
 * sources, which are then used instead of the source.
 * <p>
 * Listeners registered with
 * {@link #addDataSourceListener(DataSourceListener)} are notified once the
 * data source has been loaded by {@link #start()}.
 */
public abstract class IlvMapDataSource implements IlvPersistentObject
{
    /**
     * Field keys shared by the stream constructor and write(); renaming one breaks reading of
     * files already written with the old key.
     */
    private static final String ATTACH_ATTRIBUTES_KEY = "attachAttributes";

    private static final String NAME_KEY = "name";

    private static final String BACKUP_SOURCES_KEY = "backupSources";

    // Renderer
    protected IlvFeatureRenderer renderer;

    private IlvMapLayer insertionLayer;

    /**
     * When true, start() attaches a copy of each feature's attributes to the graphic made from it.
     */
    private boolean attachingAttributes;

    // Coordinate System
    private IlvCoordinateSystem coordinateSystem = IlvGeographicCoordinateSystem.WGS84;

    /**
     * Captured from the manager's display preferences at each start(); false until the first
     * start().
     */
    private boolean usingGeodeticComputation;

    // Name
    private String name;

    // Description
    private String description;

    // Data source's manager
    private IlvManager manager;

    // Tree node that represents this data source
    private IlvMapDataSourceNode node;

    private String[] validExtensions;

    /**
     * When true, rendering failures in start() are printed to standard error; otherwise they are
     * dropped silently.
     */
    private boolean reportErrors = false;

    private ArrayList dataSourceListeners;

    /**
     * Set by initBackupDataSource() or read from a stream; only used while isSourceDataAvailable()
     * returns false.
     */
    IlvGraphicLayerDataSource[] backupDataSources;

    private boolean saveBackupDataSources = false;

    public IlvMapDataSource() {}

    /**
     * Every field is optional: a missing key leaves the default in place, so streams written
     * without backup sources still load.
     */
    public IlvMapDataSource(IlvInputStream is) throws IlvReadFileException {
        try {
            setAttachingAttributes(is.readBoolean(ATTACH_ATTRIBUTES_KEY));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setName(is.readString(NAME_KEY));
        } catch (IlvFieldNotFoundException e2) {}
        // The manager is taken from the graphic bag being read, so a data source read inside a
        // manager is attached to it without a later setManager call.
        if (is.getGraphicBag() instanceof IlvManager) {
            setManager((IlvManager) is.getGraphicBag());
        }
        try {
            IlvPersistentObject[] data = is
                    .readPersistentObjects(BACKUP_SOURCES_KEY);
            backupDataSources = new IlvGraphicLayerDataSource[data.length];
            System.arraycopy(data, 0, backupDataSources, 0, data.length);
        } catch (IlvFieldNotFoundException e3) {}
    }

    public void write(IlvOutputStream os) throws IOException {
        os.write(ATTACH_ATTRIBUTES_KEY, isAttachingAttributes());
        os.write(NAME_KEY, getName());
        // Backup sources are written only when asked for and when the real source is unavailable,
        // so an available source never stores duplicate graphics.
        if (saveBackupDataSources && !isSourceDataAvailable()) {
            os.write(BACKUP_SOURCES_KEY, backupDataSources);
        }
    }

    /**
     * Resets the container so that it contains no features.
     */
    public void reset() {
        getInsertionLayer().removeAll();
        // With backups in use, the backups are reset and the source's own iterator is left
        // untouched.
        if (backupDataSources != null && !isSourceDataAvailable()) {
            for (int i = 0; i < backupDataSources.length; i++) {
                backupDataSources[i].reset();
            }
            return;
        }
        if (getFeatureIterator() != null) {
            getFeatureIterator().restart();
        }
    }

    /**
     * Sub-classes will return <code>true</code> if the source data is
     * available.
     */
    protected boolean isSourceDataAvailable() {
        return true;
    }

    /**
     * Does nothing when the source is available. Otherwise it replaces any previous backups with
     * one per non-empty layer in the insertion layer tree, which may give an empty array.
     */
    public void initBackupDataSource() {
        if (isSourceDataAvailable()) {
            return;
        }
        ArrayList list = new ArrayList();
        IlvMapLayer rootLayer = getInsertionLayer();
        if (rootLayer != null) {
            collectBackupSources(rootLayer, list);
        }
        backupDataSources = (IlvGraphicLayerDataSource[]) list
                .toArray(new IlvGraphicLayerDataSource[0]);
    }

    /**
     * Walks the layer tree depth-first, parent before children, so backups keep the tree order.
     * Without a layer tree model on the manager nothing is collected, not even the root.
     */
    private void collectBackupSources(IlvMapLayer mapLayer, ArrayList list) {
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(getManager());
        if (model == null) {
            return;
        }
        IlvGraphicLayerDataSource backupSource = null;
        IlvManagerLayer mgrLayer = mapLayer.getManagerLayer();
        // Empty layers give no backup source, but their children are still visited.
        if (mgrLayer.getCardinal() > 0) {
            backupSource = new IlvGraphicLayerDataSource();
            backupSource.setManager(getManager());
            backupSource.setInsertionLayer(mapLayer);
            for (IlvGraphicEnumeration e = mgrLayer.getElements(); e.hasMoreElements();) {
                backupSource.add(e.nextElement());
            }
            list.add(backupSource);
        }
        IlvMapLayer[] children = model.getChildren(mapLayer);
        for (int i = 0; i < children.length; i++) {
            collectBackupSources(children[i], list);
        }
    }

    /*
     * Abstract function that must be implemented by sub-classes to return
     * the iterator over the features of this data source.
     * 
     * @return the feature iterator of this data source
     */
    public abstract IlvMapReusableFeatureIterator getFeatureIterator();

    /**
     * Called by mapIntersects() to get the layer passed along with each
     * feature. By default returns the insertion layer returned by
     * getInsertionLayer().
     * 
     * @param feature
     *            the feature to apply
     */
    protected IlvMapLayer getMapLayer(IlvMapFeature feature) {
        return getInsertionLayer();
    }

    /**
     * Invokes the "apply" method of the specified
     * <code>IlvMapApplyObject</code> for each feature in the area defined by
     * the parameters.
     * 
     * @param bounds
     *            the bounds of the box in which intersecting features will be
     *            enumerated, or <code>null</code> for all features
     * @param apply
     *            the function to apply
     */
    public void mapIntersects(Rectangle2D bounds, IlvMapApplyObject apply) {
        IlvMapReusableFeatureIterator it = getFeatureIterator();
        // When backups replace the source, their iterators are chained so callers see a single
        // feature stream.
        if (!isSourceDataAvailable() && backupDataSources != null) {
            IlvMapReusableFeatureIterator[] array = new IlvMapReusableFeatureIterator[backupDataSources.length];
            for (int i = 0; i < backupDataSources.length; i++) {
                array[i] = backupDataSources[i].getFeatureIterator();
            }
            it = new CompositeFeatureIterator(array);
        }
        if (it == null) return;
        it.restart();
        while (true) {
            IlvMapFeature feature;
            try {
                feature = it.getNextFeature();
            } catch (IOException e) {
                break;
            }
            if (feature == null) break;
            // Skip features outside the requested bounds
            if (!isFeatureIntersecting(feature, bounds)) {
                continue;
            }
            apply.apply(feature, getMapLayer(feature));
        }
    }

    /**
     * A null bounds matches every feature. Otherwise the feature box is brought to lat/lon through
     * the kernel system before it is tested.
     */
    private boolean isFeatureIntersecting(IlvMapFeature feature,
            Rectangle2D bounds) {
        boolean intersects = true;
        if (bounds != null) {
            IlvCoordinateTransformation trans = null;
            trans = IlvCoordinateTransformation.CreateTransformation(feature
                    .getCoordinateSystem(),
                    IlvGeographicCoordinateSystem.KERNEL);

            IlvMapGeometry geometry = feature.getGeometry();
            // Features with no geometry but a map graphic id get their geometry rebuilt, and it is
            // stored on the feature, so the next call does not rebuild it.
            if (geometry == null && feature.getId() instanceof IlvMapGraphic) {
                IlvMapGraphic graphic = (IlvMapGraphic) feature.getId();
                geometry = graphic.makeGeometry();
                feature.setGeometry(geometry);
            }
            // With no geometry at all, the empty rectangle is tested.
            IlvRect bbox = new IlvRect();
            if (geometry != null) {
                geometry.getBounds(bbox);
            }
            IlvRect featureBBox = IlvMapUtil.computeLatLonBounds(trans
                    .getTransform(), bbox);
            // The Y range is mirrored, y' = -(y + h), so the box uses the Y direction of the
            // bounds. Example: y=10, h=5 gives y'=-15, h=5.
            featureBBox.setFrame(featureBBox.getX(),
                    -(featureBBox.getY() + featureBBox.getHeight()),
                    featureBBox.getWidth(), featureBBox.getHeight());
            intersects = bounds.intersects(featureBBox);
        }
        return intersects;
    }

    /**
     * Returns the <code>IlvFeatureRenderer</code> that will be used to convert
     * the IlvMapFeatures into graphic objects.
     * <p>
     * If no renderer has been set, the method
     * <code>getDefaultFeatureRenderer()</code> of the feature iterator
     * returned by
     * {@link ilog.views.maps.datasource.IlvMapDataSource#getFeatureIterator()}
     * is called in order to initialize the renderer. If
     * <code>getDefaultFeatureRenderer()</code> returns <code>null</code>, a
     * new instance of {@link ilog.views.maps.IlvDefaultFeatureRenderer} is
     * used.
     * 
     * @return the feature renderer that will be used to create graphic
     *         objects
     * @exception java.lang.Exception
     *                Exception may be raised by
     *                {@link ilog.views.maps.datasource.IlvMapDataSource#getFeatureIterator()}
     *                .
     * @see #setFeatureRenderer
     */
    public IlvFeatureRenderer getFeatureRenderer() throws Exception {
        // The chosen renderer is cached, so a later change of the iterator's default renderer is
        // not seen.
        if (renderer == null && getFeatureIterator() != null) {
            renderer = getFeatureIterator().getDefaultFeatureRenderer();
        }
        if (renderer == null) {
            renderer = new IlvDefaultFeatureRenderer();
        }
        return renderer;
    }

    /**
     * Sets the <code>IlvFeatureRenderer</code> that will be used to create
     * graphic objects. When none is set, the default renderer of the feature
     * iterator or an
     * {@link ilog.views.maps.IlvDefaultFeatureRenderer IlvDefaultFeatureRenderer}
     * is used.
     * 
     * @param r
     *            the feature renderer that will be used to create graphic
     *            objects
     * @see #getFeatureRenderer
     */
    public void setFeatureRenderer(IlvFeatureRenderer r) {
        renderer = r;
    }

    /**
     * Specifies whether a copy of the attributes of each feature is attached
     * as a named property to the graphic objects created for that feature.
     * 
     * @param b
     *            a boolean value that determines whether the data source
     *            should attach attributes to every created graphic object
     * @see #isAttachingAttributes()
     */
    public void setAttachingAttributes(boolean b) {
        attachingAttributes = b;
    }

    /**
     * Indicates whether each created graphic object carries a copy of the
     * attributes of the feature from which it was created.
     * 
     * @return <code>true</code> if the attributes are attached, or
     *         <code>false</code> otherwise
     * @see #setAttachingAttributes(boolean)
     */
    public boolean isAttachingAttributes() {
        return attachingAttributes;
    }

    /**
     * Sets the insertion layer of this data source. The previous insertion
     * layer, if any, is disposed.
     * 
     * @param mapLayer
     *            The insertion layer of this data source.
     */
    public void setInsertionLayer(IlvMapLayer mapLayer) {
        // Setting the same layer again must not dispose it.
        if (insertionLayer == mapLayer) return;
        if (insertionLayer != null) insertionLayer.dispose();
        insertionLayer = mapLayer;
    }

    /**
     * Unlike getInsertionLayer(), this never creates or attaches a layer.
     */
    public boolean hasInsertionLayer() {
        if (insertionLayer == null) return false;
        if (insertionLayer.getManagerLayer() == null) return false;
        return true;
    }

    /**
     * Returns the insertion layer of this data source. If the insertion layer
     * does not exists, it calls createInsertionLayer().
     * 
     * @return The insertion layer of this data source.
     */
    public IlvMapLayer getInsertionLayer() {
        // Lazily creates the layer and links it back to this source; then makes sure it has a
        // manager layer that is added on top of the manager.
        if (insertionLayer == null) {
            setInsertionLayer(createInsertionLayer());
            insertionLayer.setDataSource(this);
        }
        if (insertionLayer.getManagerLayer() == null) {
            initInsertionLayer(insertionLayer);
        }
        IlvManagerLayer iml = insertionLayer
                .getManagerLayer();
        // The manager layer is appended as the topmost layer only when it has no manager yet, so
        // repeated calls do not add it twice.
        if (iml.getManager() == null && manager != null) {
            manager.addLayer(iml, manager.getLayersCount());
        }
        return insertionLayer;
    }

    /**
     * Creates the insertion layer of this data source.
     * 
     * @return The insertion layer.
     */
    protected IlvMapLayer createInsertionLayer() {
        IlvMapLayer mapLayer = new IlvMapLayer();
        initInsertionLayer(mapLayer);
        return mapLayer;
    }

    /**
     * Initializes the insertion layer. Called by getInsertionLayer() if the
     * insertion layer does not contain a manager layer.
     * 
     * @param mapLayer
     *            the layer that receives a new manager layer
     */
    protected void initInsertionLayer(IlvMapLayer mapLayer) {
        mapLayer.insert(new IlvManagerLayer());
    }

    /**
     * Sets the coordinate system to use for this data source.
     * 
     * @param coordinateSystem
     *            the coordinate system to use for latitude/longitude
     *            coordinates
     * @see #getCoordinateSystem
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Returns the coordinate system of this data source.
     * 
     * @return the coordinate system used by this data source for its lat/lon
     *         coordinates
     * @see #setCoordinateSystem
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Sets the name of this data source.
     * 
     * @param name
     *            This data source's name.
     * @see #getName
     */
    public void setName(String name) {
        // Notifies the data source tree so a displayed node shows the new name; with no manager or
        // no node only the field changes.
        this.name = name;
        IlvMapDataSourceNode dataSourceNode = getNode();
        DefaultTreeModel mapLayerTreeModel = IlvMapDataSourceProperty
                .GetMapDataSourceModel(getManager());
        if (dataSourceNode != null && mapLayerTreeModel != null) {
            mapLayerTreeModel.nodeChanged(dataSourceNode);
        }
    }

    /**
     * Returns this datasource name.
     * 
     * @return The name of this data source.
     * @see #setName
     */
    public String getName() {
        // The generated default is stored, so the name stays fixed after the first call and is
        // what write() saves.
        if (name == null) name = "Unnamed DataSource #" + hashCode();
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Returns the datasource description.
     * 
     * @return The description of this data source.
     * @see #setDescription
     */
    public String getDescription() {
        if (description == null) return toString();
        return description;
    }

    /**
     * Sets the datasource description.
     * 
     * @param description
     *            This data source's description.
     * @see #getDescription()
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Loads the data source as features in the insertion layer.
     * 
     * @exception java.lang.Exception
     *                The exception that may be raised when loading
     */
    public void start() throws Exception {

        // If the source data is not available and backup data sources exist,
        // use them.
        if (backupDataSources != null && !isSourceDataAvailable()) {
            for (int i = 0; i < backupDataSources.length; i++) {
                backupDataSources[i].start();
            }
            return;
        }
        // Without its source data, the error is thrown before the insertion layer joins the
        // manager, so the manager is left as it was.
        if (!isSourceDataAvailable()) {
            throw new FileNotFoundException(getName());
        }

        // Get the insertion layer
        IlvMapLayer iml = getInsertionLayer();

        // Set the geodetic flag
        usingGeodeticComputation = IlvDisplayPreferencesProperty
                .GetDisplayPreferences(manager).isUsingGeodeticComputation();

        // Get its ManagerLayer
        IlvManagerLayer layer = iml.getManagerLayer();
        // Returns before setContentsAdjusting, so an early return leaves the manager untouched and
        // calls no listener.
        if (layer == null) return;

        // Get the manager
        IlvManager mgr = getManager();

        IlvMapFeatureIterator it = getFeatureIterator();
        if (it == null) return;
        IlvCoordinateSystem wcs = IlvCoordinateSystemProperty
                .GetCoordinateSystem(mgr);
        IlvCoordinateSystem fcs = getCoordinateSystem();
        IlvCoordinateTransformation t = IlvCoordinateTransformation
                .CreateTransformation(fcs, wcs);
        boolean attach = isAttachingAttributes();

        // Enumerate features
        IlvMapFeature feature = null;
        int fCount = 0;
        // Batches the manager updates; it is set back to false only after the loop, so an
        // exception thrown in the loop leaves adjusting on.
        mgr.setContentsAdjusting(true);
        while (true) {
            try {
                feature = it.getNextFeature();
            } catch (IOException e) {
                IlvMapUtil.handleException(e);
                break;
            }
            // Counts the final null read too, so it is one more than the number of features.
            fCount++;

            // End of iteration
            if (feature == null) break;

            IlvMapGeometry geometries[] = null;
            Object ids[] = null;
            int subFeaturesCount = 1;
            // A geometry collection is split so every sub-geometry becomes its own graphic; the
            // feature object is reused and overwritten for each part.
            if (feature.getGeometry() instanceof IlvMapGeometryCollection) {
                IlvMapGeometryCollection gc = (IlvMapGeometryCollection) feature
                        .getGeometry();
                subFeaturesCount = gc.getSubElementCount();
                geometries = new IlvMapGeometry[subFeaturesCount];
                for (int i = 0; i < subFeaturesCount; i++)
                    geometries[i] = gc.getSubElement(i);
            }            
            // A graphic set id is split the same way; each member gets the set's coordinate system
            // and attribute properties so it stands alone. When both apply, the set's cardinal
            // sets the count.
            if (feature.getId() instanceof IlvGraphicSet) {
                IlvGraphicSet gs = (IlvGraphicSet) feature.getId();
                IlvNamedProperty csp = gs
                        .getNamedProperty("__IlvCoordinateSystemProperty");
                IlvAttributeProperty ap = (IlvAttributeProperty) gs
                        .getNamedProperty("__IlvAttributeProperty");
                subFeaturesCount = gs.getCardinal();
                ids = new Object[subFeaturesCount];
                for (int i = 0; i < subFeaturesCount; i++) {
                    IlvGraphic g = gs.getObject(i);
                    ids[i] = g;
                    if (csp != null) {
                        g.setNamedProperty(csp);
                    }
                    if (ap != null) {
                        g.setNamedProperty(ap);
                    }                    
                }
            }
            IlvMapLayer ml = iml;
            for (int subFeature = 0; subFeature < subFeaturesCount; subFeature++) {
                if (geometries != null) {
                feature.setGeometry(geometries[subFeature]);
                }
                if (ids != null) {
                    feature.setId(ids[subFeature]);
                }
                // Hierarchical sources may send each part to its own layer and renderer; a null
                // layer or manager layer skips that part only.
                if (this instanceof IlvHierarchicalDataSource) {
                    ml = ((IlvHierarchicalDataSource) this).getMapLayer(feature);
                }
                if (ml == null) continue;
                layer = ml.getManagerLayer();
                if (layer == null) continue;
                if (ml != null) {
                    IlvFeatureRenderer r;
                    if (this instanceof IlvHierarchicalDataSource) {
                        r = ((IlvHierarchicalDataSource) this).getFeatureRenderer(feature);
                    } else {
                        r = getFeatureRenderer();
                    }
                    // The transformation is rebuilt only when the feature's system differs from
                    // the last one used, so features in one system share one transformation.
                    if (feature.getCoordinateSystem() != null
                            && fcs != null
                            && !fcs.equals(feature.getCoordinateSystem())) {
                        fcs = feature.getCoordinateSystem();
                        t = IlvCoordinateTransformation
                                .CreateTransformation(fcs, wcs);
                    }
                   IlvGraphic object = null;
                   try {
                      object = r.makeGraphic(feature, t);
                   } catch (IlvMapRenderException e1) {
                      // Rendering failures skip just that feature; loading goes on.
                      if (reportErrors) {
                         System.err.println(e1.toString());
                      }
                   } catch (IlvToleranceConditionException e2) {
                      if (reportErrors) {
                         System.err.println(e2.toString());
                      }
                   } catch (IlvCoordinateTransformationException e3) {
                      if (reportErrors) {
                         System.err.println(e3.toString());
                      }
                   }
                    
                    // Nothing is added when no graphic could be made.
                   if (object != null) {
                      // The layer style overrides the renderer style on map graphics, including
                      // those one level inside a graphic set.
                      IlvMapStyle defaultStyle = ml.getStyle();
                      if (object instanceof IlvGraphicSet) {
                        IlvGraphicSet set = (IlvGraphicSet)object;
                        for (int i=0;i<set.getCardinal();i++) {
                            IlvGraphic g = set.getObject(i);
                             if (g instanceof IlvMapGraphic) {
                                 IlvMapGraphic mapObject = (IlvMapGraphic)g;
                                 if (defaultStyle != null) {
                                     mapObject.setStyle(defaultStyle);
                                 }
                             }
                        }
                      } else if (object instanceof IlvMapGraphic) {
                             IlvMapGraphic mapObject = (IlvMapGraphic)object;
                             if (defaultStyle != null) {
                                 mapObject.setStyle(defaultStyle);
                             }
                      }
                      if (attach && feature.getAttributes() != null) {
                            object.setNamedProperty(feature.getAttributes()
                                    .copy());
                            // The first attached feature's attribute info is given to the layer
                            // style only when the style has none yet.
                            if (defaultStyle != null
                                    && defaultStyle
                                            .getAttributeInfo() == null) {
                                defaultStyle.setAttributeInfo(feature
                                        .getAttributeInfo());
                            }
                        }
                        // The manager is locked so the add and the movable flag are set together.
                        synchronized (mgr) {
                            mgr.addObject(object, layer.getIndex(), false);
                            mgr.setMovable(object,
                                    ml.isAllowingMoveObjects());
                        }
                    }
                }
            }
        }
        mgr.setContentsAdjusting(false);
        
        // Listeners are notified only after a full load from the source.
        callListeners(new DataSourceEvent(this));
    }

    /**
     * Returns the manager to use to update the objects in this data source. If
     * the manager has not been explicitly set, this method returns
     * <code>null</code>.
     * 
     * @return The manager to use to update.
     */
    public IlvManager getManager() {
        return manager;
    }

    /**
     * Sets the manager to use by this data source.
     * 
     * @param mgr
     *            The manager to use.
     * @see #getManager
     */
    public void setManager(IlvManager mgr) {
        manager = mgr;
        // Adds an already-built manager layer to the new manager when it has none; the layer is
        // not removed from a previous manager.
        if (insertionLayer != null) {
            IlvManagerLayer iml = insertionLayer
                    .getManagerLayer();
            if (iml != null) {
                if (iml.getManager() == null && manager != null) {
                    manager.addLayer(iml, manager.getLayersCount());
                }
            }
        }
    }

    /**
     * Returns the node of this data source.
     * 
     * @return A node for this data source.
     */
    public IlvMapDataSourceNode getNode() {
        return node;
    }

    /**
     * Sets the node of this data source.
     * 
     * @param n
     *            A node for this data source.
     */
    void setNode(IlvMapDataSourceNode n) {
        node = n;
    }

    /**
     * Returns the list of valid file extensions for this data source.
     * 
     * @return This data source valid file extensions.
     * @see #setValidExtentions
     */
    public String[] getValidExtentions() {
        return validExtensions;
    }

    /**
     * Sets the list of valid file extensions for this data source.
     * 
     * @param exts
     *            This data source valid file extensions.
     * @see #getValidExtentions
     */
    public void setValidExtentions(String[] exts) {
        validExtensions = exts;
    }

    /**
     * Indicates whether the display preferences of the manager asked for
     * geodetic computation when this data source was last started.
     */
    public boolean isUsingGeodeticComputation() {
        return usingGeodeticComputation;
    }

    /**
     * Adds a listener that will be called when the data source is loaded.
     * 
     * @param dataSourceListener
     *            the listener to add
     */
    public void addDataSourceListener(DataSourceListener dataSourceListener) {
        if (dataSourceListener == null) return;
        if (dataSourceListeners == null)
            dataSourceListeners = new ArrayList();
        dataSourceListeners.add(dataSourceListener);
    }

    /**
     * Removes a listener that will be called when the data source is loaded.
     * 
     * @param dataSourceListener
     *            the listener to remove
     */
    public void removeDataSourceListener(DataSourceListener dataSourceListener) {
        if (dataSourceListeners == null) return;
        dataSourceListeners.remove(dataSourceListener);
    }

    /**
     * Calls the methods of the installed listener.
     * 
     * @param de
     *            the data source event to notify
     */
    protected final void callListeners(DataSourceEvent de) {
        // Listeners are called in the order they were added; a duplicate is called once per
        // registration.
        if (dataSourceListeners == null) return;
        for (int i = 0; i < dataSourceListeners.size(); i++) {
            ((DataSourceListener) dataSourceListeners.get(i)).dataSourceLoaded(de);
        }
    }

    public boolean isSaveBackupDataSources() {
        return saveBackupDataSources;
    }

    public void setSaveBackupDataSources(boolean save) {
        saveBackupDataSources = save;
    }

    /**
     * Chains the backup iterators one after the other. Its bounds are the union of all bounds only
     * when all iterators share the georeferencing flag and coordinate system.
     */
    private static class CompositeFeatureIterator implements
            IlvMapReusableFeatureIterator
    {
        public CompositeFeatureIterator(
                IlvMapReusableFeatureIterator[] iterators) {
            this.iterators = iterators;
            computeBounds();
        }

        private void computeBounds() {
            if (iterators == null) return;
            if (iterators.length >= 1) {
                boolean qualif = iterators[0].isGeoreferenced();
                IlvCoordinateSystem cs = iterators[0].getCoordinateSystem();
                for (int i = 1; i < iterators.length; i++) {
                    // One mismatch leaves both corners null.
                    if (iterators[i].isGeoreferenced() != qualif
                            || !iterators[i].getCoordinateSystem().equals(cs)) {
                        compatible = false;
                        break;
                    }
                }
            }
            if (!compatible) return;
            for (int i = 0; i < iterators.length; i++) {
                IlvCoordinate ul = iterators[i].getUpperLeftCorner();
                // The first iterator's corner objects are kept and widened in place, so that
                // iterator's own corners change. Example: corners (0,10)-(5,0) and (-2,8)-(7,-3)
                // give (-2,10)-(7,-3).
                if (upperLeftCorner == null)
                    upperLeftCorner = ul;
                else {
                    if (upperLeftCorner.x > ul.x)
                        upperLeftCorner.x = ul.x;
                    if (upperLeftCorner.y < ul.y)
                        upperLeftCorner.y = ul.y;
                }
                IlvCoordinate lr = iterators[i].getLowerRightCorner();
                if (lowerRightCorner == null)
                    lowerRightCorner = lr;
                else {
                    if (lowerRightCorner.x < lr.x)
                        lowerRightCorner.x = lr.x;
                    if (lowerRightCorner.y > lr.y)
                        lowerRightCorner.y = lr.y;
                }
            }
            // Ready to read only if there is at least one iterator; restart() sets -1 for an empty
            // array.
            currentIndex = 0;
        }

        public void restart() {
            if (iterators != null) {
                for (int i = 0; i < iterators.length; i++) {
                    iterators[i].restart();
                }
                if (iterators.length > 0) {
                    currentIndex = 0;
                } else {
                    currentIndex = -1;
                }
            }
        }

        /**
         * Georeferencing, system and renderer come from the first iterator only.
         */
        public boolean isGeoreferenced() {
            if (iterators != null && iterators.length > 0)
                return iterators[0].isGeoreferenced();
            return false;
        }

        public IlvCoordinateSystem getCoordinateSystem() {
            if (iterators != null && iterators.length > 0)
                return iterators[0].getCoordinateSystem();
            return null;
        }

        public IlvCoordinate getUpperLeftCorner() {
            return upperLeftCorner;
        }

        public IlvCoordinate getLowerRightCorner() {
            return lowerRightCorner;
        }

        public IlvFeatureRenderer getDefaultFeatureRenderer() {
            if (iterators != null && iterators.length > 0)
                return iterators[0].getDefaultFeatureRenderer();
            return null;
        }

        public void dispose() {
            if (iterators != null) {
                for (int i = 0; i < iterators.length; i++) {
                    iterators[i].dispose();
                }
            }
        }

        public IlvMapFeature getNextFeature() throws IOException {
            // No iterator to read from
            if (currentIndex < 0) return null;
            IlvMapFeature feature = iterators[currentIndex].getNextFeature();
            // Moves on just one iterator per call, so an empty iterator in the middle gives a null
            // that ends the whole stream early.
            if (feature == null && currentIndex < iterators.length - 1) {
                currentIndex++;
                feature = iterators[currentIndex].getNextFeature();
            }
            return feature;
        }

        IlvMapReusableFeatureIterator[] iterators;

        boolean compatible = true;

        IlvCoordinate upperLeftCorner;

        IlvCoordinate lowerRightCorner;

        int currentIndex = -1;
    }
}
