package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapLayerStyleChangeListener;
import ilog.views.maps.IlvMapLayerStyleControl;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class IlvMapLayer
    implements IlvPersistentObject
{
    private static final String STYLE_FIELD = "style";
    private static final String DATA_SOURCE_FIELD = "dataSource";
    private static final String NAME_FIELD = "name";
    private static final String STYLE_CONTROL_FIELD = "styleControl";
    // Allow moving objects
    private static final String ALLOW_MOVE_FIELD = "allowMove";

    public static final String stylePropertyName =
	"_IlvLayerStylePropertyName";

    public static final String namePropertyName =
	"_IlvLayerNamePropertyname";

    public static final String managerLayerPropertyName =
	"_IlvLayerManagerLayer";

    private IlvManagerLayer managerLayer;
    private IlvMapDataSource dataSource;
    private String name;
    private IlvMapStyle style;
    private IlvMapLayerTreeNode node;
    private IlvManager manager;
    private boolean allowingMoveObjects;
    private StyleListener styleListener;
    private IlvMapLayerStyleChangeListener styleChangeListener;
    private IlvMapLayerStyleControl styleControl;
    private PropertyChangeSupport changeSupport;
    private final boolean disabled = false;

    /**
     * Every field is optional in the stream. A missing one keeps its default (null or false)
     * instead of failing the read, matching write, which omits null fields and a false move flag.
     */
    public IlvMapLayer(IlvInputStream input) throws IlvReadFileException{
	try {
	    dataSource = (IlvMapDataSource)input.readPersistentObject(DATA_SOURCE_FIELD);
	    dataSource.setInsertionLayer(this);
	} catch (IlvFieldNotFoundException ex) {
	}
	try {
	    name = input.readString(NAME_FIELD);
	} catch (IlvFieldNotFoundException ex) {
	}
	try {
	    style = (IlvMapStyle) input.readPersistentObject(STYLE_FIELD);
	} catch (IlvFieldNotFoundException ex) {
	}
	try {
	    styleControl =
		(IlvMapLayerStyleControl) input.readPersistentObject(STYLE_CONTROL_FIELD);
	} catch (IlvFieldNotFoundException ex) {
	}
	try {
	    allowingMoveObjects = input.readBoolean(ALLOW_MOVE_FIELD);
	} catch (IlvFieldNotFoundException ex) {
	}
	// The manager comes from the graphic bag being read into. The style listener must exist before
	// it is attached to the style. setStyleControl runs after style, data source and control are
	// read, so it can build the change listener from them.
	setManager((IlvManager)input.getGraphicBag());
	initStyleListener();
	if  (null != style)
	{
	    style.addStyleListener(styleListener);
	}
	setStyleControl(styleControl);
	updateMainVisibility();
	updateOverviewVisibility();
    }

    /**
     * Detaches the previous change listener from the style and from the data source's manager
     * before replacing it. A new listener is built only when style, data source and control are
     * all non-null; otherwise the layer keeps none.
     */
    public void setStyleControl(IlvMapLayerStyleControl styleControl)
    {
	if (null != styleChangeListener && null != style) {
	    style.removeStyleListener(styleChangeListener);
	    if(dataSource != null && dataSource.getManager() != null) {
		dataSource.getManager().removeNamedPropertyListener(styleChangeListener);
	    }
	}
	this.styleControl = styleControl;
	styleChangeListener = null;
	if  (null != style && dataSource != null && null != styleControl)
	{
	    styleChangeListener = new IlvMapLayerStyleChangeListener(dataSource, styleControl);
	    style.addStyleListener(styleChangeListener);
	    if(dataSource.getManager() != null) {
		dataSource.getManager().addNamedPropertyListener(styleChangeListener);
	    }
	}
    }

    public void write(IlvOutputStream output) throws IOException
    {
	if (null != dataSource)
	{
	    output.write(DATA_SOURCE_FIELD, dataSource);
	}

	if (null != name)
	{
	    output.write(NAME_FIELD, name);
	}

	if (null != style)
	{
	    output.write(STYLE_FIELD, style);
	}

	if (null != styleControl)
	{
	    output.write(STYLE_CONTROL_FIELD, styleControl);
	}

	// Written only when true, so reading a stream without the field yields the default false.
	if (allowingMoveObjects)
	    output.write(ALLOW_MOVE_FIELD, allowingMoveObjects);
    }

    public IlvMapLayer() {
	initStyleListener();
    }

    private void initStyleListener() {
	styleListener = new MapLayerStyleListener(this);
    }

    /**
     * Returns the name of this Map Layer.
     * @return the name of this Map Layer
     */
    public String getName() {
	// The default name, a localized prefix followed by the hash code, is stored. Later calls
	// therefore return the same string, and write will persist it.
	if (name == null)
	    name = new StringBuffer().append(IlvMapUtil.getString(IlvMapLayer.class, "IlvMapLayer.defaultName")).append(hashCode()).toString();
	return name;
    }

    /**
     * Sets the name of this Map Layer.
     * @param name the name
     */
    public void setName(String name) {
	String oldName = this.name;
	this.name = name;
	if (managerLayer != null) {
	    managerLayer.setName(name);
	}
	IlvMapLayerTreeNode node = getNode();
	DefaultTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
	// The name event fires only when the layer sits in a tree model held by the manager. A
	// detached layer is renamed without notification.
	if (node != null && model != null) {
	    model.nodeChanged(node);
	    firePropertyChange(namePropertyName, oldName, this.name);
	}
    }

    /**
     * Attaches this Map Layer to the specified tree node.
     * @param node the tree node
     */
    public void setNode(IlvMapLayerTreeNode node) {
	this.node = node;
    }

    /**
     * Returns the tree node which corresponds to this Map Layer.
     * @return the tree node
     */
    public IlvMapLayerTreeNode getNode() {
	return node;
    }

    /**
     * Inserts the Map Layer in the manager layers.
     * @param managerLayer the manager layer where to insert this Map Layer
     */
    public void insert(IlvManagerLayer managerLayer) {
	// The layer receives the name and a property pointing back to this map layer, which is how
	// get(IlvManagerLayer) finds it. Without a manager only these two are set and no event fires.
	IlvManagerLayer oldLayer = this.managerLayer;
	this.managerLayer = managerLayer;
	managerLayer.setName(getName());
	managerLayer.setNamedProperty(new IlvMapLayerProperty(this));
	if (manager != null) {
	    // An index of -1 means the layer is in no manager, so it is appended at the end.
	    if (this.managerLayer.getIndex() == -1) {
		manager.addLayer(this.managerLayer, -1);
	    }
	    setManagerLayerAlpha(getStyleAlpha());
	    updateMainVisibility();
	    updateOverviewVisibility();
	    firePropertyChange(managerLayerPropertyName, oldLayer, managerLayer);
	}
    }

    /**
     * A layer without a style is fully opaque.
     */
    float getStyleAlpha() {
	IlvMapStyle style = getStyle();
	if (style == null) {
	    return 1.0f;
	}
	return style.getAlpha();
    }

    /**
     * Removes all the layers inserted with {@link #insert(ilog.views.IlvManagerLayer)}.
     */
    public void removeAllLayers() {
	IlvManagerLayer managerLayer = this.managerLayer;
	// The layer is removed only while it still sits at its recorded index in this manager. In
	// every case the reference is cleared.
	if (managerLayer != null &&
	    managerLayer.getIndex() != -1 &&
	    manager != null &&
	    managerLayer.getIndex() <= manager.getLayersCount() &&
	    managerLayer == manager.getManagerLayer(managerLayer.getIndex())) {
	    manager.removeLayer(managerLayer.getIndex(), false);
	}
	this.managerLayer = null;
    }

    /**
     * Sets the data source of this Map Layer.
     * @param dataSource the data source
     */
    public void setDataSource(IlvMapDataSource dataSource) {
	// The named property listener follows the data source's manager: it leaves the old one and
	// joins the new one.
	if (styleChangeListener != null && this.dataSource != null && this.dataSource.getManager() != null) {
	    this.dataSource.getManager().removeNamedPropertyListener(styleChangeListener);
	}
	this.dataSource = dataSource;
	if (styleChangeListener != null && this.dataSource != null && this.dataSource.getManager() != null) {
	    this.dataSource.getManager().addNamedPropertyListener(styleChangeListener);
	}
    }

    /**
     * Removes a data source from this Map Layer.
     * @param dataSource the data source
     */
    public void removeDataSource(IlvMapDataSource dataSource) {
	// The argument must not be null. Its insertion layer is cleared even if it is not this layer's
	// current data source, and the field is cleared regardless.
	dataSource.setInsertionLayer(null);
	if (styleChangeListener != null && this.dataSource != null && this.dataSource.getManager() != null) {
	    this.dataSource.getManager().removeNamedPropertyListener(styleChangeListener);
	}
	this.dataSource = null;
    }

    /**
     * Returns the data source of this Map Layer.
     * @return the data source
     */
    public IlvMapDataSource getDataSource() {
	return dataSource;
    }

    void clearManagerLayer() {
	IlvManagerLayer managerLayer = this.managerLayer;
	// Deletes the objects but leaves the layer in its manager.
	if (managerLayer != null) {
	    managerLayer.deleteAll();
	}
    }

    /**
     * Sets the style of this Map Layer.
     * @param style the style
     */
    public void setStyle(IlvMapStyle style) {
	IlvMapStyle oldValue = this.style;

        // Setting the same style again does nothing and fires no event.
        if (oldValue == style) {
            return;
        }

	// The old style loses both listeners and its parent link, so it no longer inherits from this
	// layer's parent style.
	if (this.style != null) {
	    this.style.removeStyleListener(styleListener);
	    if (styleChangeListener != null) {
		this.style.removeStyleListener(styleChangeListener);
		if(dataSource != null && dataSource.getManager() != null)
		{
		    dataSource.getManager().removeNamedPropertyListener(styleChangeListener);
		}
		styleChangeListener = null;
	    }
	    this.style.setParent(null);
	}
	this.style = style;
	styleChangeListener = null;
	if (this.style != null) {
	    this.style.addStyleListener(styleListener);
	    if(null != styleControl && null != dataSource)
	    {
		styleChangeListener = new IlvMapLayerStyleChangeListener(dataSource, styleControl);
		style.addStyleListener(styleChangeListener);
		if(dataSource.getManager() != null)
		{
		    dataSource.getManager().addNamedPropertyListener(styleChangeListener);
		}
	    }
	    // A new style without a parent inherits from the parent map layer's style. A style that
	    // already has a parent keeps it.
	    if (getParent() != null && this.style.getParent() == null) {
		IlvMapStyle parentStyle = getParent().getStyle();
		this.style.setParent(parentStyle);
	    }
	}

	IlvMapStyle newValue = this.style;

	// each element, managed by a mapGraphic is then
	// updated to be aware of the new style
	IlvManagerLayer layer = getManagerLayer();
	if (layer != null) {
	    IlvGraphicEnumeration enumeration =
		layer.getElements();
	    IlvGraphic currentObject = null;

	    while(enumeration.hasMoreElements())
            {
		currentObject = enumeration.nextElement();
		if (currentObject instanceof IlvMapGraphic) {
		    ((IlvMapGraphic)currentObject).setStyle(style);
		}
	    }
	}

	// Alpha reaches only the children whose style inherits it. Visibility is then recomputed and
	// the event carries the old and new style.
	propagateAlpha(this, getStyleAlpha());
	updateMainVisibility();
	updateOverviewVisibility();
	firePropertyChange(stylePropertyName, oldValue, newValue);
    }

    void updateOverviewVisibility() {
	boolean visible = true;
	if (style != null) {
	    visible = style.isVisibleInOverview();
	}
	IlvManagerView overviewView = getOverviewView();
	if (overviewView != null) {
	    setVisibleInView(overviewView, visible);
	}
    }

    /**
     * The recursion descends only through children whose style inherits "alpha". A child with its
     * own alpha, or with no style, stops the descent, so its subtree keeps its own values.
     */
    static void propagateAlpha(IlvMapLayer layer, float alpha) {
	layer.setManagerLayerAlpha(alpha);
	IlvMapLayer[] children = layer.getChildren();
	if (children != null) {
	    for (int i = 0; i < children.length; i++) {
		IlvMapLayer childLayer = children[i];
		IlvMapStyle style = childLayer.getStyle();
		if (style != null && style.isInherited("alpha")) {
		    propagateAlpha(childLayer, alpha);
		}
	    }
	}
    }

    /**
     * With a tree node, the checkbox takes the style's value and each view is updated from the
     * whole tree through processVisibility, so a hidden ancestor still hides this layer. Without a
     * node, the style's value is applied directly.
     */
    void updateMainVisibility() {
	IlvMapLayerTreeNode node = getNode();
	boolean visible = true;
	if (style != null) {
	    visible = style.isVisibleInView();
	}
	if (node != null) {
	    node.setChecked(visible);
	}
	IlvManagerView[] mainViews = getMainViews();
	if (mainViews != null) {
	    for (int i = 0; i < mainViews.length; i++) {
		if (node != null) {
		    processVisibility(node, mainViews[i]);
		} else {
		    setVisibleInView(mainViews[i], visible);
		}
	    }
	}
    }

    /**
     * Returns the style of this Map Layer.
     * @return the style
     */
    public IlvMapStyle getStyle() {
	return style;
    }

    /**
     * Counts this layer's own manager layer plus those of every tree descendant, depth first.
     * collectManagerLayers must walk in exactly the same order so that the array it fills is full
     * and holds nothing extra.
     */
    private static int countManagerLayers(IlvMapLayer mapLayer, int count) {
	if (mapLayer.managerLayer != null) {
	    count++;
	}
	IlvMapLayerTreeNode node = mapLayer.getNode();
	if (node != null) {
	    for (int i = 0; i < node.getRealChildCount(); i++) {
		count = countManagerLayers((IlvMapLayer)
		                           ((IlvMapLayerTreeNode)node.getRealChildAt(i)).getUserObject(),
		                           count);
	    }
	}
	return count;
    }

    /**
     * Fills layers from position count in the same depth-first order as countManagerLayers and
     * returns the next free position. The array must be sized by that count.
     */
    private static int collectManagerLayers(IlvMapLayer mapLayer,
                                            IlvManagerLayer[] layers,
                                            int count) {
	if (mapLayer.managerLayer != null) {
	    layers[count++] = mapLayer.managerLayer;
	}
	IlvMapLayerTreeNode node = mapLayer.getNode();
	if (node != null) {
	    for (int i = 0; i < node.getRealChildCount(); i++) {
		count = collectManagerLayers((IlvMapLayer)
		                             ((IlvMapLayerTreeNode)node.getRealChildAt(i)).getUserObject(),
		                             layers,
		                             count);
	    }
	}
	return count;
    }

    /**
     * Returns the manager layer inserted in this Map Layer.
     * It is <code>null</code> if no manager layer has been inserted in
     * this Map Layer.
     * @return the manager layer
     */
    public IlvManagerLayer getManagerLayer() {
	return managerLayer;
    }

    /**
     * Returns the array of manager layers inserted in this Map Layer, or
     * its descendants.
     * @return the array of manager layers
     */
    public IlvManagerLayer[] getManagerLayers() {
	// Two passes, count then fill. Example: a layer with its own manager layer and two children,
	// only one of which has a manager layer, gives count 2 and the array [own, child's].
	int count = countManagerLayers(this, 0);
	if (count == 0) {
	    return new IlvManagerLayer[0];
	}
	IlvManagerLayer[] layers = new IlvManagerLayer[count];
	collectManagerLayers(this, layers, 0);
	return layers;
    }

    /**
     * Returns the number of manager layers inserted in this Map Layer, or
     * its descendants.
     * @return the number of manager layers
     */
    public int getManagerLayersCount() {
	return countManagerLayers(this, 0);
    }

    /**
     * Returns the {@link ilog.views.IlvManagerLayer} which corresponds to
     * the specified index.
     * This method returns <code>getManagerLayers()[index]</code>.
     * @param index the index of the manager layer in {@link #getManagerLayers()}
     * @return the manager layer
     * @see #getManagerLayers
     */
    public IlvManagerLayer getManagerLayer(int index) {
	// Rebuilds the whole array on every call. Index must lie in 0 to getManagerLayersCount() - 1,
	// or an ArrayIndexOutOfBoundsException is thrown.
	return getManagerLayers()[index];
    }


    private void applyVisibility(IlvManagerView view, boolean visible) {
	// Visibility is set only on a layer currently in a manager, through the view's manager at that
	// layer's index.
	if (isAttachedTo(view, managerLayer)) {
	    // setting visibility
	    view.getManager().setVisible(view, managerLayer.getIndex(), visible, false);
	}
    }

    /**
     * True when the layer is non-null and has a manager index other than -1.
     */
    boolean isAttachedTo(IlvManagerView view, IlvManagerLayer managerLayer) {
	if (managerLayer == null) {
	    return false;
	}
	if (managerLayer.getIndex() == -1) {
	    return false;
	}
	return true;
    }


    /**
     * A view counts as the overview if its interactor is a magnifying interactor or if it carries
     * the overview name.
     */
    static boolean isOverviewView(IlvManagerView view) {
	if (view.getInteractor() instanceof IlvManagerMagViewInteractor) {
	    return true;
	}
	if ("__IlvMapsOverviewViewname".equals(view.getName())) {
	    return true;
	}
	return false;
    }

    /**
     * Sets or resets the visibility of this map layer in the view as a specific
     * layer could have to be visible in a view and not in an other one.
     * @param view  The view in which this specific layer visibility will be updated
     * @param visible a boolean value for visibility.
     */
    public void setVisibleInView(IlvManagerView view, boolean visible) {
	applyVisibility(view, visible);
    }

    /**
     * Tests if a manager layer is contained in this Map Layer.
     * @param mgrLayer the manager layer
     * @return <code>true</code> if the specified manager layer is inside
     * this Map Layer; <code>false</code> otherwise.
     */
    public boolean contains(IlvManagerLayer mgrLayer) {
	return mgrLayer == managerLayer;
    }

    void setManagerLayerAlpha(float alpha) {
	if (getManagerLayer() != null) {
	    getManagerLayer().setAlpha(alpha);
	}
    }

    /**
     * Removes all the graphic objects inserted in this Map Layer.
     */
    public void removeAllObjects() {
	if (managerLayer != null) {
	    managerLayer.deleteAll();
	}
    }

    /**
     * Finds the Map Layer to which the specified object belongs, using the
     * {@link IlvMapLayerProperty} as the named property.
     * @param gr the object
     * @return the Map Layer
     */
    public static IlvMapLayer get(IlvGraphic gr) {
	// The object's top-level bag must be an IlvManager. The result is whatever map layer property
	// its layer carries.
	return get(((IlvManager)gr.getTopLevelGraphicBag()).getManagerLayer(gr));
    }

    /**
     * Finds the Map Layer to which the specified layer belongs, using the
     * {@link IlvMapLayerProperty} as the named property.
     * @param layer the layer
     * @return the Map Layer
     */
    public static IlvMapLayer get(IlvManagerLayer layer) {
	return IlvMapLayerProperty.getMapLayer(layer);
    }

    /**
     * Tests whether this Map Layer allows moving its objects interactively.
     * @return <code>true</code> if the Map Layer allows moving its objects;
     * <code>false</code> otherwise.
     */
    public boolean isAllowingMoveObjects() {
	return allowingMoveObjects;
    }

    /**
     * Sets this Map Layer to allow moving its objects interactively.
     * By default, the objects cannot be moved. If this Map Layer contains
     * other Map Layers, this method has no effect on them.
     * @param allowingMoveObjects <code>true</code> if you want to allow moving
     * the objects of this Map Layer; <code>false</code> otherwise
     */
    public void setAllowingMoveObjects(boolean allowingMoveObjects) {
	// Repeating the current value does nothing. The flag is applied only to objects already in the
	// layer and only while the layer is in a manager; objects added later are not touched here.
	if (allowingMoveObjects == this.allowingMoveObjects) {
	    return;
	}
	this.allowingMoveObjects = allowingMoveObjects;
	if (manager != null && managerLayer != null && managerLayer.getIndex() != -1) {
	    IlvGraphicEnumeration gen = managerLayer.getElements();
	    while (gen.hasMoreElements()) {
		manager.setMovable(gen.nextElement(), allowingMoveObjects);
	    }
	}
    }

    /**
     * Moves the named property listener from the old manager to the new one. An existing manager
     * layer is added to the new manager if it is not yet in one, and its alpha, back-pointing
     * property and visibility are applied again. The event reports null as the old layer.
     */
    public void setManager(IlvManager manager) {
	if (styleChangeListener != null && this.manager != null) {
	    this.manager.removeNamedPropertyListener(styleChangeListener);
	}
	this.manager = manager;
	if (styleChangeListener != null && this.manager != null) {
	    this.manager.addNamedPropertyListener(styleChangeListener);
	}
	if (managerLayer != null) {
	    if (managerLayer.getIndex() == -1) {
		manager.addLayer(managerLayer, -1);
	    }
	    setManagerLayerAlpha(getStyleAlpha());
	    managerLayer.setNamedProperty(new IlvMapLayerProperty(this));
	    updateMainVisibility();
	    updateOverviewVisibility();
	    firePropertyChange(managerLayerPropertyName, null, managerLayer);
	}
    }

    /**
     * Returns the manager that manages this Map Layer.
     * @return the manager
     */
    public IlvManager getManager() {
	return manager;
    }

    /**
     * Removes all the graphic objects inserted in this Map Layer and sub layers.
     */
    public void removeAll() {
	// Covers this layer and its descendants. Layers that are in no manager, or whose index is
	// outside their manager's range, are skipped.
	IlvManagerLayer[] managerLayers = getManagerLayers();
	for(int k = 0; k < managerLayers.length; k++)
	{
	    int index = managerLayers[k].getIndex();
	    if(index >= 0 && managerLayers[k].getManager() != null &&
	        index < managerLayers[k].getManager().getLayersCount()) {
                managerLayers[k].getManager().deleteAll(managerLayers[k].getIndex(), false);
            }
	}
    }


    /**
     * Selects all the graphic objects in the inserted manager layers.
     * @param select If <code>true</code>, select the objects; else
     * deselect them
     */
    public void selectAll(boolean select)
    {
	IlvGraphic gr;
	// Selection adjusting stays on for the whole loop so the changes arrive as one batch. A
	// manager is required.
	manager.setSelectionAdjusting(true);
	IlvManagerLayer[] managerLayers = getManagerLayers();
	for(int i = 0; i < managerLayers.length; i++)
	{
	    IlvGraphicEnumeration enumAll = managerLayers[i].getElements();
	    while(enumAll.hasMoreElements())
	    {
		gr = enumAll.nextElement();
		manager.setSelected(gr, select, false);
	    }
	}
	manager.setSelectionAdjusting(false);
    }

    /**
     * Returns the parent of this Map Layer, if there is one.
     * @return the parent of this Map Layer
     */
    public IlvMapLayer getParent() {
	// The parent exists only when the parent node's user object is a map layer; otherwise the
	// result is null.
	DefaultMutableTreeNode node = getNode();
	if (node == null) {
	    return null;
	}
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
	if (parent != null && parent.getUserObject() instanceof IlvMapLayer) {
	    return (IlvMapLayer) parent.getUserObject();
	}
	return null;
    }

    /**
     * Returns the children of this Map Layer, if there are any.
     * @return the children of this <code>IlvMapLayer</code>
     */
    public IlvMapLayer[] getChildren() {
	IlvMapLayerTreeNode node = getNode();
	if (node == null) {
	    return null;
	}
	// The array may be empty. Every real child's user object must be a map layer.
	IlvMapLayer[] mapLayers = new IlvMapLayer[node.getRealChildCount()];
	for (int i = 0; i < node.getRealChildCount(); i++) {
	    mapLayers[i] = (IlvMapLayer) ((DefaultMutableTreeNode)node.getRealChildAt(i)).getUserObject();
	}
	return mapLayers;
    }


    // overview view
    IlvManagerView getOverviewView() {
	// The overview is found by name alone. The result is null without a manager or without such a
	// view.
	IlvManager manager = getManager();
	if (manager == null) {
	    return null;
	}
	for (Enumeration e = manager.getViews(); e.hasMoreElements();) {
	    IlvManagerView view = (IlvManagerView) e.nextElement();
	    String name = view.getName();
	    if (name != null &&
	        "__IlvMapsOverviewViewname".equals(name)) {
		return view;
	    }
	}
	return null;
    }

    /**
     * Returns the main views of the manager. The overview view is not included.
     * @return the array of the views
     */
    public IlvManagerView[] getMainViews() {
	IlvManager manager = getManager();
	if (manager == null) {
	    return null;
	}
	// Unnamed views count as main views. The result is null without a manager and an empty array
	// when no view qualifies.
	ArrayList views = new ArrayList(1);
	for (Enumeration e = manager.getViews(); e.hasMoreElements();) {
	    IlvManagerView view = (IlvManagerView) e.nextElement();
	    String name = view.getName();
	    if (name == null) {
		views.add(view);
	    } else {
		if (!"__IlvMapsOverviewViewname".equals(name)) {
		    views.add(view);
		}
	    }
	}
	return (IlvManagerView[]) views.toArray(new IlvManagerView[0]);
    }

    /**
     * A node is effectively visible only if it and every ancestor below the root are visible. The
     * root itself is never tested.
     */
    static boolean isEffectivelyVisibleInView(IlvMapLayerTreeNode layerNode) {
	if (!isNodeVisibleInView(layerNode)) {
	    return false;
	}
	DefaultMutableTreeNode node = layerNode;
	node = (IlvMapLayerTreeNode) node.getParent();
	while (node != null) {
	    if (node.isRoot()) {
		return true;
	    }
	    if (!isNodeVisibleInView((IlvMapLayerTreeNode) node)) {
		return false;
	    }
	    node = (IlvMapLayerTreeNode) node.getParent();
	}
	return true;
    }

    /**
     * A style visible in view decides alone. Otherwise the checkbox state decides, so a checked
     * node whose style is hidden still counts as visible.
     */
    static boolean isNodeVisibleInView(IlvMapLayerTreeNode node) {
	Object userObject = node.getUserObject();
	if (userObject instanceof IlvMapLayer) {
	    IlvMapStyle style = ((IlvMapLayer) userObject).getStyle();
	    if (style != null && style.isVisibleInView()) {
		return true;
	    }
	}
	return node.isChecked();
    }

    /**
     * Updates the layer visibility in the specified view
     * @param node a node to update
     * @param view a manager view
     */
    public static void processVisibility(IlvMapLayerTreeNode node, IlvManagerView view) {
	// Only real leaves are updated; inner nodes recurse into their real children. A leaf's user
	// object must be a map layer.
	if (node.isReallyLeaf()) {
	    boolean visible = isEffectivelyVisibleInView(node);
	    IlvMapLayer mapLayer = (IlvMapLayer) node.getUserObject();
	    mapLayer.setVisibleInView(view, visible);
	} else {
	    for (int i = 0; i < node.getRealChildCount(); i++) {
		processVisibility((IlvMapLayerTreeNode) node.getRealChildAt(i), view);
	    }
	}
    }

    /**
     * A missing style or a user object that is not a map layer counts as visible. Unlike view
     * visibility, the checkbox is not consulted here.
     */
    static boolean isNodeVisibleInOverview(IlvMapLayerTreeNode node) {
	boolean visible = true;
	Object userObject = node.getUserObject();
	if (userObject instanceof IlvMapLayer) {
	    IlvMapStyle style = ((IlvMapLayer) userObject).getStyle();
	    if (style != null) {
		visible = style.isVisibleInOverview();
	    }
	}
	return visible;
    }

    static boolean isEffectivelyVisibleInOverview(IlvMapLayerTreeNode layerNode) {
	if (!isNodeVisibleInOverview(layerNode)) {
	    return false;
	}
	DefaultMutableTreeNode node = layerNode;
	node = (IlvMapLayerTreeNode) node.getParent();
	while (node != null) {
	    if (node.isRoot()) {
		return true;
	    }
	    if (!isNodeVisibleInOverview((IlvMapLayerTreeNode) node)) {
		return false;
	    }
	    node = (IlvMapLayerTreeNode) node.getParent();
	}
	return true;
    }

    static void updateNodeOverviewVisibility(IlvMapLayerTreeNode node, IlvManagerView overviewView) {
	// Same walk as processVisibility, but for the overview view.
	if (node.isReallyLeaf()) {
	    boolean visible = isEffectivelyVisibleInOverview(node);
	    IlvMapLayer mapLayer = (IlvMapLayer) node.getUserObject();
	    mapLayer.setVisibleInView(overviewView, visible);
	} else {
	    for (int i = 0; i < node.getRealChildCount(); i++) {
		updateNodeOverviewVisibility((IlvMapLayerTreeNode) node.getRealChildAt(i),
		                             overviewView);
	    }
	}
    }

    /**
     * Add a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * @param listener  The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
	if (listener == null) {
	    return;
	}
	// The support is created with the first listener, so firePropertyChange does nothing until
	// then.
	if (changeSupport == null) {
	    changeSupport = new PropertyChangeSupport(this);
	}
	changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered
     * for all properties.
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
	if (listener == null) {
	    return;
	}
	if (changeSupport == null) {
	    return;
	}
	changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Tests whether or not the specified PropertyChangeListener is in the list
     * of listeners of this Map Layer.
     * @param listener the PropertyChangeListener to test for
     * @return <code>true</code> if the specified PropertyChangeListener is found;
     * <code>false</code> otherwise
     */
    public boolean hasPropertyListener(PropertyChangeListener listener) {
	if (changeSupport == null) {
	    return false;
	}
	PropertyChangeListener[] l = changeSupport.getPropertyChangeListeners();
	for (int i = 0; i < l.length; i++) {
	    // Matches by identity, not equals.
	    if (l[i] == listener) {
		return true;
	    }
	}
	return false;
    }


    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
	if (changeSupport == null) {
	    return;
	}
	changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Detaches the style listener and the parent link, and setStyleControl(null) drops the change
     * listener. The style itself stays set.
     */
    public void dispose() {
	if (style != null) {
	    style.removeStyleListener(styleListener);
	    style.setParent(null);
	}
	setStyleControl(null);
    }

    public static final class MapLayerStyleListener implements StyleListener {

	final IlvMapLayer layer;

	MapLayerStyleListener(IlvMapLayer layer) {
	    this.layer = layer;
	}

	public IlvMapLayer getMapLayer() {
	    return layer;
	}

	public void styleChanged(StyleEvent event) {
	    Object newValue = event.getNewValue();
	    String property = event.getAttribute();
	    // Only alpha, visibleInOverview and visibleInView are handled; other attributes are
	    // ignored.
	    if ("alpha".equals(property)) {
		float newAlpha = ((Float) newValue).floatValue();
		propagateAlpha(layer, newAlpha);

	    } else if ("visibleInOverview".equals(property)) {
		// Overview visibility is applied directly, without checking ancestors.
		boolean visible = ((Boolean) newValue).booleanValue();
		IlvManagerView overviewView = layer.getOverviewView();
		if (overviewView != null) {
		    layer.setVisibleInView(overviewView, visible);
		}

	    } else if ("visibleInView".equals(property)) {
		if (event.getSource() != layer.getStyle()) {
		    return; // the source must be the style of the layer
		}
		// A null value counts as hidden.
		boolean visible = (newValue != null && ((Boolean) newValue).booleanValue());
		IlvMapLayerTreeNode node = layer.getNode();
		IlvManagerView[] mainViews = layer.getMainViews();
		if (mainViews != null) {
		    for (int i = 0; i < mainViews.length; i++) {
			if (node != null) {
			    // The checkbox is updated first so processVisibility reads the new state.
			    node.setChecked(visible);
			    processVisibility(node, mainViews[i]);
			} else {
			    layer.setVisibleInView(mainViews[i], visible);
			}
		    }
		}
	    }
	}
    }
}
