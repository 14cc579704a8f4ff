/*
 * Connects a manager view to an IlvMapLabelManager so that the geographic features of map layers
 * get labels drawn in dedicated label layers. setView wires named-property, manager-layer and
 * tree-model listeners onto the view's manager and registers this labeler as a named property. It
 * then gathers every layer whose style names a label attribute and triggers a refresh. addLayer
 * creates one label layer per source layer under a shared labels-root tree node and records the
 * pair in a two-way LabelLayerStore. The inner LabelFactory reads each graphic's attribute value,
 * and collectLabels turns the graphic's geometry into point, line or area labels tied to the
 * matching label layer, while LabelLayer.draw hands painting to the label manager; write and the
 * stream constructor persist and restore the store's pairs and the labels root.
 */
package ilog.views.maps.label;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.ManagerLayerVisibilityEvent;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * An implementation of the {@link IlvMapLabeler} interface for geographic
 * features labeling.
 *
 * <P>This class is designed to be associated with the {@link IlvManagerView}
 * on which labels are to be drawn.
 *
 * <P>It is responsible for computing labels contents for all the geographic
 * features of the {@link IlvMapLayer} objects that are part of the
 * {@link IlvManager} associated with the {@link IlvManagerView} given to
 * {@link #setView}.
 *
 * <P> This class defines an <code>IlvManagerLayer</code> that is drawn on the
 * passed-in <code>IlvManagerView</code>. A <code>IlvNamedProperty</code>
 * called <code>IlvMapLabelerProperty</code> that represents the labeler itself
 * is attached to the <code>IlvManager</code>
 *
 * @see IlvMapLabelManager
 * @see IlvMapLabelManager#initialize
 */
public class IlvMapDefaultLabeler implements IlvMapLabeler {

    // persistence keys
    private static final String LABELS_ROOT_KEY = "labelsRoot";
    /**
     * write emits KEY_KEY and VAL_KEY in alternating pairs, one pair per source-to-label
     * association, and the stream constructor reads them back in that same alternation.
     */
    private static final String VAL_KEY = "val";
    private static final String KEY_KEY = "key";
    private static final String LABEL_LAYER_KEY = "labelLayer";

    /**
     * Null until setView is called; labelize calls repaint on it without a check, so a view must
     * be set before labelize or performLabeling runs.
     */
    private IlvManagerView view;
    /**
     * Created by initLabelManager once a view exists; addLayer and removeLayer call it without a
     * null check, so they also need a view set first.
     */
    private IlvMapLabelManager labelManager;
    /**
     * Listener objects are created once and cached, so the exact instance passed to an
     * add...Listener call can later be handed to the matching remove...Listener call.
     */
    private NamedPropertyListener namedPropertyListener;
    private ManagerLayerListener managerLayerListener;

    // labelLayerStore maps a layer to its associated
    // label layer and vice-versa
    private LabelLayerStore labelLayerStore = new LabelLayerStore();
    /**
     * When true, the label manager is made synchronous at initialization and visibility events are
     * ignored; the stream constructor takes it from an IlvMapInputStream.
     */
    private boolean generatingImage;
    /**
     * Fallback style taken from the label layer read by the stream constructor; getLabelStyle uses
     * it when a label layer's own style is null.
     */
    private IlvMapLabelStyle labelStyle;
    /**
     * labelsRoot is the tree parent of every per-layer label layer; insertedLabelLayer holds that
     * same layer while its node is out of the tree, so that reinserting the identical object makes
     * it labelsRoot again.
     */
    private IlvMapLayer labelsRoot, insertedLabelLayer;
    private TreeModelListener treeModelListener;

    /**
     * Null means getLabelFactory will build the inner LabelFactory on its first call.
     */
    private IlvMapLabelFactory labelFactory;


    /**
     * Nothing is wired here; listeners, the label manager and the labeler property are set up by
     * setView.
     */
    public IlvMapDefaultLabeler() {
    }

    /**
     * Reacts only to removal of the labeler property: when the new value is null and the old one
     * is an IlvMapLabelerProperty naming this instance, the label manager is disposed and the
     * store and root references are dropped.
     */
    NamedPropertyListener getNamedPropertyListener() {
        if (namedPropertyListener == null) {
            namedPropertyListener = new NamedPropertyListener() {
                public void propertyChanged(NamedPropertyEvent e) {
                    IlvNamedProperty nv = e.getNewValue();
                    IlvNamedProperty ov = e.getOldValue();

                    if (nv == null &&
                        ov != null &&
                        "__IlvMapLabelerProperty".equals(ov.getName()) &&
                        (ov instanceof IlvMapLabelerProperty)) {
                        // Identity comparison, so removal of a property that belongs to a
                        // different labeler leaves this one untouched.
                        if (((IlvMapLabelerProperty)ov).getMapLabeler()
                            == IlvMapDefaultLabeler.this) {
                            if (labelManager != null) {
                                labelManager.dispose();
                            }
                            labelLayerStore.clear();
                            labelsRoot = null;
                            insertedLabelLayer = null;
                        }
                    }
                }
            };
        }
        return namedPropertyListener;
    }

    /**
     * Keeps labelsRoot in step with the layer tree; node changes and structure changes are
     * ignored, only inserted and removed children are examined.
     */
    TreeModelListener getTreeModelListener() {
        if (treeModelListener == null) {
            treeModelListener = new TreeModelListener() {
                @Override
                public void treeNodesChanged(TreeModelEvent e) {
                }

                @Override
                public void treeNodesInserted(TreeModelEvent e) {
                    // Every child is cast to IlvMapLayerTreeNode, so a tree holding another node
                    // type would throw ClassCastException here.
                    Object[] cobj = e.getChildren();
                    for (int i = 0; i < cobj.length; i++) {
                        IlvMapLayerTreeNode ltn =
                            (IlvMapLayerTreeNode) cobj[i];
                        Object o = ltn.getUserObject();
                        // Only the layer parked by an earlier removal is recognized; any other
                        // inserted layer leaves labelsRoot as it is.
                        if (insertedLabelLayer != null &&
                            o == insertedLabelLayer) {
                            insertedLabelLayer = null;
                            labelsRoot = (IlvMapLayer) o;
                        }
                    }
                }

                @Override
                public void treeNodesRemoved(TreeModelEvent e) {
                    Object[] cobj = e.getChildren();
                    for (int i = 0; i < cobj.length; i++) {
                        IlvMapLayerTreeNode ltn =
                            (IlvMapLayerTreeNode) cobj[i];
                        // Identity test against the current root; removing any other layer node
                        // changes nothing here.
                        if (ltn.getUserObject() == labelsRoot) {
                            insertedLabelLayer = labelsRoot;
                            labelsRoot = null;
                        }
                    }
                }

                @Override
                public void treeStructureChanged(TreeModelEvent e) {
                }
            };
        }
        return treeModelListener;
    }

    /**
     * Handles visibility, move and removal events on the view's manager; insertion events are
     * accepted but do nothing.
     */
    ManagerLayerListener getManagerLayerListener() {
        if (managerLayerListener == null) {
            managerLayerListener = new ManagerLayerListener() {
                public void layerChanged(ManagerLayerEvent e) {
                    if (e instanceof ManagerLayerVisibilityEvent) {

                        // During image generation visibility changes neither propagate to label
                        // layers nor trigger labeling.
                        if (isGeneratingImage()) {
                            return;
                        }

                        boolean dolabeling = false;
                        ManagerLayerVisibilityEvent ve =
                            (ManagerLayerVisibilityEvent)e;
                        // Events for other views of the same manager are ignored, since label
                        // layers are shown per view.
                        if (ve.getManagerView() != getView()) {
                            return;
                        }
                        // The event carries the new visibility as a Boolean, which is unboxed
                        // here.
                        boolean b = (Boolean) ve.getNewValue();

                        // The changed layer can be a label layer (sl non-null) or a source layer
                        // (tl non-null); for a source layer its visibility is copied to its label
                        // layer and that layer's tree checkbox. Example: hiding a source layer
                        // hides its label layer in this view and unchecks its node, then labels
                        // are recomputed.
                        IlvMapLayer ml = IlvMapLayer.get(e.getLayer());
                        if (ml != null) {
                            IlvMapLayer sl =
                                labelLayerStore.getSourceLayer(ml);
                            IlvMapLayer tl = getLabelLayer(ml);
                            if (sl != null) {
                                dolabeling = true;
                            }
                            if (tl != null) {
                                tl.setVisibleInView(getView(), b);
                                tl.getNode().setChecked(b);
                                dolabeling = true;
                            }
                        }
                        if (dolabeling) {
                            performLabeling();
                        }
                    }
                }

                // Only a moved label layer triggers work, and only if the manager carries a layer
                // tree property: display is re-enabled for the source layer of every label layer
                // found in the tree, then one refresh runs.
                public void layerMoved(ManagerLayerMovedEvent e) {
                    IlvMapLayer movedLayer = IlvMapLayer.get(e.getLayer());
                    if (movedLayer != null &&
                        labelLayerStore.
                        getSourceLayer(movedLayer)
                        != null) {
                        IlvMapLayerTreeProperty mltp =
                            (IlvMapLayerTreeProperty)e.getManager().
                            getNamedProperty
                            ("__IlvMapLayerTreeProperty");
                        if (mltp != null) {
                            // The enumeration covers every node of the tree, not just the moved
                            // one.
                            Enumeration tn = mltp.getMapLayerTreeModel().
                                getEnumeration();
                            while (tn.hasMoreElements()) {
                                IlvMapLayerTreeNode ltn =
                                    (IlvMapLayerTreeNode) tn.nextElement();
                                Object o = ltn.getUserObject();
                                if (o instanceof IlvMapLayer) {
                                    IlvMapLayer ml = (IlvMapLayer) o;
                                    IlvMapLayer sl =
                                        labelLayerStore.getSourceLayer(ml);
                                    if (sl != null) {
                                        labelManager.
                                            setDisplayLabelsForLayer(sl, true);
                                    }
                                }
                            }
                            performLabeling();
                        }
                    }
                }

                // Handles both sides of a pair: a removed label layer resets its source's label
                // attribute and drops the pair, while a removed source layer loses its label
                // layer's tree node and the pair. Labeling is refreshed for any removed map layer,
                // even one that was in no pair.
                public void layerRemoved(ManagerLayerRemovedEvent e) {
                    IlvMapLayer rml = IlvMapLayer.get(e.getLayer());
                    if(rml != null) {
                        IlvMapLayer sl = labelLayerStore.getSourceLayer(rml);
                        IlvMapLayer tl = getLabelLayer(rml);
                        if(sl != null) {
                            // Setting NO_LABELING keeps collectLabeledLayers from picking the
                            // source layer up again on a later setView.
                            sl.getStyle().
                                setLabelAttribute(IlvLabelAttributePropertyEditor.
                                                  NO_LABELING);
                            labelLayerStore.removeBySource(sl);
                            if(labelManager != null){
                                labelManager.
                                    setDisplayLabelsForLayer(sl, false);
                            }
                        }

                        if (tl != null) {
                            DefaultTreeModel dtm =
                                (DefaultTreeModel)
                                IlvMapLayerTreeProperty.
                                GetMapLayerTreeModel(getView().getManager());
                            // Removing the tree node takes the label layer out of the layer tree;
                            // the store entry is dropped right after.
                            dtm.removeNodeFromParent(tl.getNode());
                            labelLayerStore.removeByLabel(tl);
                            if(labelManager != null) {
                                labelManager.setDisplayLabelsForLayer(rml, false);
                            }
                        }
                        performLabeling();
                    }
                }

                public void layerInserted(ManagerLayerInsertedEvent e) {
                }
            };
        }
        return managerLayerListener;
    }

    /**
     * Returns the {@link IlvManagerView} associated with this labeler.
     * @return the associated view.
     */
    public IlvManagerView getView() {
        return view;
    }

    // disconnect any other map labeler registered on this manager and
    // remove the labeler property from the manager
    void unregisterLabeler(IlvManager m) {
        // Another default labeler found here is stopped rather than disposed, and its
        // named-property listener is detached before the property is removed, so that removal does
        // not run its dispose path.
        IlvMapLabelerProperty lp =
            (IlvMapLabelerProperty)m.getNamedProperty
            ("__IlvMapLabelerProperty");
        if (lp != null) {
            IlvMapLabeler ml = lp.getMapLabeler();
            if (ml != this &&
                ml instanceof IlvMapDefaultLabeler) {
                IlvMapDefaultLabeler mdl = (IlvMapDefaultLabeler)ml;
                m.removeNamedPropertyListener(mdl.getNamedPropertyListener());
                if (mdl.labelManager != null) {
                    mdl.labelManager.stop();
                }
                mdl.labelLayerStore.clear();
                mdl.labelsRoot = null;
                mdl.insertedLabelLayer = null;
            }
        }
        // The property is removed in every case, whether it named this labeler, another one, or
        // nothing was registered.
        m.removeNamedProperty("__IlvMapLabelerProperty");
    }

    /**
     * Associates this labeler with the given view.
     * <P>When a non <code>null</code> view is associated with this labeler,
     * an {@link IlvMapLabelManager} is created if none was created before.
     * @param view the view to associate with this labeler.
     */
    public void setView(IlvManagerView view) {
        // Setting the same view again is a no-op, so listeners are never attached twice for one
        // view.
        if (this.view == view) {
            return;
        }
        IlvManager oldm = (this.view == null)
            ? null
            : this.view.getManager();

        IlvManager newm = (view == null)
            ? null
            : view.getManager();

        // If detaching from this view's manager,
        // ditch named property, layer and tree listeners

        if ((oldm != null) && newm != oldm) {
            // Runs only when the manager actually changes; switching between two views of the same
            // manager keeps the listeners and the labeler property in place.
            oldm.removeNamedPropertyListener(this.namedPropertyListener);
            oldm.removeManagerLayerListener(getManagerLayerListener());
            // The layer tree model is cast to DefaultTreeModel to reach removeTreeModelListener.
            DefaultTreeModel otm = (DefaultTreeModel)
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(oldm);
            otm.removeTreeModelListener(getTreeModelListener());
        }
        // The view is assigned before initLabelManager, which returns early while the view is
        // null.
        this.view = view;

        // init the label manager
        initLabelManager();
        // With a null view the old manager loses the labeler property; the label manager object
        // itself is kept in the field.
        if (newm == null) {
            if (oldm != null) {
                unregisterLabeler(oldm);
            }
        } else if (newm != oldm) {
            // Order matters: the property must be set before addLabelerLayers, which reads it back
            // to find the labeler, and initLabelManager has already created the label manager that
            // addLayer needs.
            newm.setNamedProperty(new IlvMapLabelerProperty(this));

            // attach the labeler as a named property so that it catches
            // events of type attachment/detachment from view's manager
            newm.addNamedPropertyListener(getNamedPropertyListener());
            // Pre-existing labeled layers get their label layers here, before the layer and tree
            // listeners are added.
            addLabelerLayers(getView());

            newm.addManagerLayerListener(getManagerLayerListener());
            DefaultTreeModel tm = (DefaultTreeModel)
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(newm);
            tm.addTreeModelListener(getTreeModelListener());

            // init the labelize chain
            labelize();
        }
    }

    // adds all currently labeled layers of the view's manager to
    // the labeler registered on that manager
    static void addLabelerLayers(IlvManagerView view) {
        // Finds the labeler through the manager's named property rather than an instance, so it
        // serves whichever labeler is registered; the property must be present, as setView ensures
        // just before calling it.
        if (view == null)
            return;
        IlvMapLabelerProperty mpl = (IlvMapLabelerProperty)
            view.getManager().getNamedProperty
            ("__IlvMapLabelerProperty");
        if (mpl.getMapLabeler() == null) {
            return;
        }
        collectLabeledLayers(mpl.getMapLabeler(), view);

    }
    /**
     * Walks every node of the manager's layer tree and keeps the map layers whose style names a
     * label attribute other than null, NO_LABELING or NO_LABEL_AVAILABLE; nodes without a map
     * layer or without a style are skipped.
     */
    static void collectLabeledLayers(IlvMapLabeler ml,
                                     IlvManagerView view) {
        if (view == null) {
            return;
        }
        ArrayList v = new ArrayList();
        Enumeration tn =  IlvMapLayerTreeProperty.
            GetMapLayerTreeModel(view.getManager()).getEnumeration();
        while (tn.hasMoreElements()) {
            Object o = tn.nextElement();
            if (o instanceof IlvMapLayerTreeNode) {
                IlvMapLayerTreeNode ltn = (IlvMapLayerTreeNode) o;
                if (!(ltn.getUserObject() instanceof IlvMapLayer))
                    continue;
                IlvMapLayer ml2 = (IlvMapLayer) ltn.getUserObject();
                if (ml2 == null) continue;
                IlvMapStyle ls = ml2.getStyle();
                if (ls == null) {
                    continue;
                }
                String lblattname = ls.getLabelAttribute();
                if (lblattname != null &&
                    !IlvLabelAttributePropertyEditor.NO_LABELING.
                    equals(lblattname) &&
                    !IlvLabelAttributePropertyEditor.NO_LABEL_AVAILABLE.
                    equals(lblattname)) {
                    v.add(ml2);
                }
            }
        }
        // Layers are added in reverse enumeration order. Example: a tree enumerating labeled
        // layers A, B, C leads to addLayer(C), then addLayer(B), then addLayer(A).
        for (int i = v.size() - 1; i >= 0; i--) {
            ml.addLayer((IlvMapLayer) v.get(i));
        }
    }

    /**
     * Creates a new default labeler from an input stream during load.
     * @param in the stream to read
     * @throws IlvReadFileException if the stream cannot be read
     */
    public IlvMapDefaultLabeler(IlvInputStream in) throws
        IlvReadFileException{
        // An optional label layer is read only to recover its label style as the fallback; it is
        // then detached from its tree node and not kept.
        try {
            IlvMapLayer labelLayer =
                (IlvMapLayer)in.readPersistentObject(LABEL_LAYER_KEY);
            IlvMapStyle ms = labelLayer.getStyle();
            if (ms instanceof IlvMapLabelStyle){
                labelStyle = (IlvMapLabelStyle)ms;
            }
            if (labelLayer.getNode() != null) {
                labelLayer.getNode().removeFromParent();
            }
        }
        catch(IlvFieldNotFoundException ilvno) {

        }

        // Reads KEY_KEY and VAL_KEY pairs until a read throws IlvFieldNotFoundException, which
        // ends the loop; a key without a following value is dropped the same way. labelsRoot is
        // read only after the pairs, matching the order used by write.
        try {
            do {

                IlvMapLayer key = (IlvMapLayer)
                    in.readPersistentObject(KEY_KEY);
                IlvMapLayer val = (IlvMapLayer)
                    in.readPersistentObject(VAL_KEY);
                labelLayerStore.associate(key,val);
            } while(true);
        } catch (IlvFieldNotFoundException ilvno) {
            try {
                labelsRoot = (IlvMapLayer)in.readPersistentObject(LABELS_ROOT_KEY);
            } catch (IlvFieldNotFoundException ilvno2) {
            }

        }
        // Image-generation mode comes from the stream only when it is an IlvMapInputStream
        // reporting a non-null flag; otherwise it stays false.
        if (in instanceof IlvMapInputStream) {
            Boolean b = ((IlvMapInputStream)in).isGeneratingImage();
            generatingImage = (b != null) && b.booleanValue();
        }
    }

    /** Writes the content of this labeler in the given output stream. */
    public void write(IlvOutputStream out) throws IOException{
        // Writes one KEY_KEY/VAL_KEY pair per store entry in HashMap iteration order, then the
        // labels root if one exists. An association made by setLabelLayer is written with a null
        // key.
        if(LabelLayerStore.getSourceToLabelMap(labelLayerStore) != null){
            Iterator iter = LabelLayerStore.getSourceToLabelMap(labelLayerStore).keySet().iterator();
            while(iter.hasNext()){
                IlvMapLayer sourcelayerKey = (IlvMapLayer)iter.next();
                IlvMapLayer lblLayer = (IlvMapLayer)LabelLayerStore.
                    getSourceToLabelMap(labelLayerStore).get(sourcelayerKey);

                out.write(KEY_KEY,sourcelayerKey);
                out.write(VAL_KEY,lblLayer);
            }
        }
        if(labelsRoot != null) {
            out.write(LABELS_ROOT_KEY,labelsRoot);
        }
    }

    // helper providing the label style from a graphic object
    // this is used to build the labeling context for label placement
    IlvMapLabelStyle getLabelStyle(IlvGraphic g) {
        // Climbs to the top-level graphic to find its manager layer, maps that to a map layer and
        // then to its paired label layer, and uses that layer's style. It returns null when the
        // graphic's topmost bag is not a manager.
        IlvManagerLayer man = findManagerLayer(g);
        if (man == null) {
            return null;
        }
        IlvMapLayer ml = IlvMapLayer.get(man);
        IlvMapLayer labelLayer = getLabelLayer(ml);
        // The cast relies on label layers carrying an IlvMapLabelStyle, as createLabelLayer sets
        // up.
        IlvMapLabelStyle labelStyle =
            (IlvMapLabelStyle) labelLayer.getStyle();
        if (labelStyle == null) {
            labelStyle = this.labelStyle;
        }
        return labelStyle;
    }

    // returns the manager layer holding the top-level graphic that contains g
    IlvManagerLayer findManagerLayer(IlvGraphic g) {
        // The loop stops at the bag whose own bag is null. Example: a marker inside a graphic set
        // inside a manager ends with child being the set and parent the manager, so the set's
        // layer is returned.
        IlvGraphicBag parent = g.getGraphicBag();
        IlvGraphic child = g;
        while (parent != null && parent.getGraphicBag() != null) {
            child = (IlvGraphic)parent;
            parent = parent.getGraphicBag();
        }
        if (parent instanceof IlvManager) {
            return ((IlvManager)parent).getManagerLayer(child);
        } else {
            // When the topmost bag is not a manager, the current stack trace is printed and null
            // is returned.
            new Throwable().printStackTrace();
            return null;
        }
    }

    /**
     * The list is created on the first label, so callers may pass null; each label is tied to the
     * manager layer of the label layer paired with the graphic's map layer.
     */
    ArrayList appendLabel(ArrayList v, IlvMapLabelingLabel l, IlvGraphic g) {
        if (v == null) {
            v = new ArrayList();
        }
        v.add(l);
        l.setManagerLayer(getLabelLayer(IlvMapLayer.get(findManagerLayer(g))).
            getManagerLayer());
        return v;
    }

    // adds labels for a graphic to an array list and returns the list;
    // graphics of other kinds get an area label built from their
    // bounding box
    ArrayList collectLabels(IlvGraphic g, String label, ArrayList v) {
            // Geometry type decides the label kind, and each branch threads the same list through
            // appendLabel; the result is null only when nothing was appended to a null list, such
            // as for an empty graphic set.
            if (g instanceof IlvMarker) {
                // create a point label
                IlvMarker marker = (IlvMarker)g;
                v = appendLabel(v, new IlvMapPointLabel(label,
                                                        null,
                                                        getLabelStyle(g),
                                                        new IlvPoint[]
                                                        {marker.getPoint()},
                                                        null),
                                g);
            }
            else if (g instanceof IlvPolyline) {
                // create a line label
                IlvPolyline polyline = (IlvPolyline)g;
                // The polyline itself is passed, so the line label follows its own points.
                v = appendLabel(v, new IlvMapLineLabel(label,
                                                       null,
                                                       getLabelStyle(g),
                                                       polyline,
                                                       null),
                                g);
            }
            else if ( g instanceof IlvGeneralPath) {
                // create a line or area label
                IlvGeneralPath generalPath = (IlvGeneralPath)g;
                // create polyline for use in label creation
                IlvTransformer t = generalPath.getTransformer();
                // The transformer's x11, x21, x12, x22, x0 and y0 become the AffineTransform
                // arguments m00, m10, m01, m11, m02 and m12 in that order, so the path iterator
                // yields transformed coordinates.
                AffineTransform tr = new
                    AffineTransform( t.getx11(),t.getx21(),t.getx12(),
                                     t.getx22(),t.getx0(),t.gety0());
                PathIterator pi =
                    generalPath.getShape().getPathIterator(tr);
                Vector pv = new Vector();
                float[] coords = new float[6];
                while (!pi.isDone()) {
                    // Each segment contributes all its coordinate pairs, control points included,
                    // and SEG_CLOSE contributes none. Example: a move, two line-tos and a cubic-to
                    // give 1 + 1 + 1 + 3 = 6 points.
                    int pl = pointCountForSegment(pi.currentSegment(coords));
                    for (int p=0; p<pl; p++) {
                      pv.add(new IlvPoint(coords[2*p], coords[2*p+1]));
                    }
                    pi.next();
                }
                IlvPoint[] p = (IlvPoint[])pv.toArray(new IlvPoint[0]);
                // The collected points form one open polyline even when the path had several
                // subpaths.
                IlvPolyline polyline = new IlvPolyline(p,false);
                IlvMapLabelingLabel l2;
                // A filled path or a style asking for centered drawing gets an area label; any
                // other path gets a line label.
                if (generalPath.isFillOn() ||
                    getLabelStyle(g).isDrawCentered()) {
                    l2 = new IlvMapAreaLabel(label,
                                             null,
                                             getLabelStyle(g),
                                             polyline,
                                             null);
                }
                else {
                    l2 = new IlvMapLineLabel(label,
                                             null,
                                             getLabelStyle(g),
                                             polyline,
                                             null);
                }
                v = appendLabel(v, l2, g);
            }
            else if (g instanceof IlvGraphicPath) {
                IlvGraphicPath gpath = (IlvGraphicPath)g;
                IlvPointArray[] pa = gpath.getPaths();
                // Each sub-path of the graphic path gives its own label carrying the same text.
                for (int i = 0; i < pa.length; i++) {
                    IlvPolyline polyline = new IlvPolyline(pa[i].getPoints(),
                        false);
                    // A non-zero draw rule, or a style asking for centered drawing, makes this
                    // sub-path an area label; otherwise it becomes a line label.
                    boolean fill = (gpath.getDrawRule() != 0)
                                   || getLabelStyle(g).isDrawCentered();
                    IlvMapLabelingLabel pathLabel;
                    if (fill) {
                        pathLabel = new IlvMapAreaLabel(label,
                                                    null,
                                                    getLabelStyle(g),
                                                    polyline,
                                                    null);
                    } else {
                        pathLabel = new IlvMapLineLabel(label,
                                                    null,
                                                    getLabelStyle(g),
                                                    polyline,
                                                    null);
                    }
                    v = appendLabel(v, pathLabel, g);
                }
            }
            else if (g instanceof IlvGraphicSet) {
                // recursively traverse groups to create labels from their
                // children
                IlvGraphicSet gs = (IlvGraphicSet)g;
                // Children are visited recursively with the same label text, so nested sets end up
                // as labels for their leaf graphics.
                for (int i = 0; i < gs.getCardinal();i++) {
                    v = collectLabels(gs.getObject(i), label, v);
                }
            }
            else {
                // create an area label from bounding box
                IlvRect bb = g.boundingBox();
                // Corners run around the box. Example: x=10, y=20, width=30, height=5 gives
                // (10,20), (40,20), (40,25), (10,25).
                IlvPoint[] p = { new IlvPoint(bb.x,
                                              bb.y),
                                 new IlvPoint(bb.x + bb.width,
                                              bb.y),
                                 new IlvPoint(bb.x + bb.width,
                                              bb.y + bb.height),
                                 new IlvPoint(bb.x,
                                              bb.y + bb.height) };
                IlvPolyline pg = new IlvPolyline(p,false);
                v = appendLabel(v, new IlvMapAreaLabel(label,
                                                       null,
                                                       getLabelStyle(g),
                                                       pg,
                                                       null),
                                g);
            }
        return v;
    }

    /**
     * Returns how many x,y pairs PathIterator.currentSegment fills for a segment type: 1 for move
     * and line, 2 for quadratic, 3 for cubic; SEG_CLOSE and any other value give 0.
     */
    private static int pointCountForSegment(int type) {
        int result = 0;
        switch(type)
        {
            case PathIterator.SEG_LINETO:
                result = 1;
                break;
            case PathIterator.SEG_MOVETO:
                result = 1;
                break;
            case PathIterator.SEG_QUADTO:
                result = 2;
                break;
            case PathIterator.SEG_CUBICTO:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Sets the factory used to create labels.
     * The default factory {@link LabelFactory} can be re-set to NULL to restore
     * it.
     * @param factory the new label factory to set. Can be NULL.
     */
    public void setLabelFactory(IlvMapLabelFactory factory) {
        // Pushes the factory into an existing label manager; a manager created later takes it
        // through getLabelFactory, and null makes getLabelFactory build the default again.
        this.labelFactory = factory;
        if(labelManager != null)labelManager.setLabelFactory(factory);
    }

    /**
     * Returns the current {@link IlvMapLabelFactory}. This label factory
     * provides the labels to display.
     * A default label factory ({@link LabelFactory}) is created by this method
     * if no factory was set before with the {@link #setLabelFactory} method.
     *
     * @return the current labeling factory.
     */
    public IlvMapLabelFactory getLabelFactory() {
        // The default factory is an inner class, so it reads this labeler's view and layers.
        if(labelFactory == null) labelFactory = new LabelFactory();
        return labelFactory;
    }

    /**
     * Sets the label layer to be used with the DefaultMapLabeler.
     * This label layer is not associated with any particular geographic
     * layer and is returned by {@link #getLabelLayer()}.
     * @param labelLayer the default label layer to set.
     */
    public void setLabelLayer(IlvMapLayer labelLayer) {
        // The layer is stored under a null source key, which HashMap allows, together with its
        // reverse entry; getLabelLayer() looks it up with that same null key.
        labelLayerStore.associate(null, labelLayer);
        initLabelManager();
    }

    /** Returns the default label layer. */
    public IlvMapLayer getLabelLayer() {
        return getLabelLayer((IlvMapLayer)null);
    }

    /**
     * Creates the label manager on first use with a name from IlvMapUtil.getString, or
     * re-initializes one that reports it is not initialized; synchronous mode follows
     * generatingImage at that moment, and the value 500 is passed unchanged to initialize.
     */
    private void initLabelManager() {
        if(getView() == null) {
            return;
        }
        if(labelManager == null) {
            labelManager = new IlvMapLabelManager();
            // defaultLabelerClass is filled on first use and reused by later string lookups.
            labelManager.setName(IlvMapUtil.getString((defaultLabelerClass == null)? (defaultLabelerClass = loadClass("ilog.views.maps.label.IlvMapDefaultLabeler")):defaultLabelerClass ,
                                                   "IlvMapDefaultLabeler.LayerName"));
            labelManager.setSynchronous(generatingImage);
            labelManager.initialize(getView(),
                                    getLabelFactory(),
                                    500);
        } else if (!labelManager.isInitialized()) {
            labelManager.setSynchronous(generatingImage);
            labelManager.initialize(getView(),
                                    getLabelFactory(),
                                    500);
        }
    }

    /**
     * Builds a label layer for a source layer: a fresh label style, bound to the view's manager,
     * holding a LabelLayer wired to the current labelManager, and named with a looked-up prefix
     * followed by the source layer's name.
     */
    IlvMapLayer createLabelLayer(IlvMapLayer iml) {
        IlvMapLayer lml = new IlvMapLayer();
        lml.setStyle(new IlvMapLabelStyle());
        lml.setManager(getView().getManager());
        StringBuffer sb = new StringBuffer();
        sb.append(IlvMapUtil.getString(defaultLabelerClass == null ? (defaultLabelerClass = loadClass("ilog.views.maps.label.IlvMapDefaultLabeler")):defaultLabelerClass,
                                       "IlvMapDefaultLabeler.LabelForName")).
            append(iml.getName());
        String lname = sb.toString();
        // labelManager must already exist, since the LabelLayer constructor throws
        // NullPointerException for null.
        lml.insert(new LabelLayer(labelManager));
        lml.setName(lname);
        return lml;
    }

    /** Returns the label layer associated to the given geographic layer.*/
    public IlvMapLayer getLabelLayer(IlvMapLayer ml) {
        return labelLayerStore.getLabelLayer(ml);
    }

    /**
     * Adds a specified layer to this labeler's label manager.
     * This methods associates a label layer to the specified geographic
     * layer. The content of this label layer depends on the labeler procedure
     * used to generate labeling information.
     * @param ml the layer to add
     */
    public void addLayer(IlvMapLayer ml) {
        // enable the display of labels for this layer
        labelManager.setDisplayLabelsForLayer(ml,true);
        // An existing label layer is only rewired: it gets a LabelLayer if it has no manager
        // layer, or its LabelLayer is pointed at the current label manager; this covers pairs
        // restored by the stream constructor.
        IlvMapLayer lml = getLabelLayer(ml);
        if (lml != null) {
            IlvManagerLayer mlayer = lml.getManagerLayer();
            if (mlayer == null) {
                lml.insert(new LabelLayer(labelManager));
            } else if (mlayer instanceof LabelLayer) {
                ((LabelLayer)mlayer).setLabelManager(labelManager);
            }
            return;
        }
        lml = createLabelLayer(ml);
        labelLayerStore.associate(ml, lml);
        // Only a layer without a tree node is added under the labels root, and its style also
        // becomes a child of the root's composite style.
        if (lml.getNode() == null) {
            IlvMapLayerTreeModel mtm =
                IlvMapLayerTreeProperty.
                GetMapLayerTreeModel(getView().getManager());
            // getLabelsRootLayer may create and insert the root on this first call; the second
            // call returns the same layer.
            mtm.addChild(getLabelsRootLayer(), lml);
            getLabelsRootLayer().getStyle().addChild(lml.getStyle());
        }
    }
    IlvMapLayer getLabelsRootLayer() {
        // Created on first need with a composite style and added at the top of the layer tree
        // through a null parent.
        if(labelsRoot == null) {
            labelsRoot = new IlvMapLayer();
            labelsRoot.setName(IlvMapUtil.getString((defaultLabelerClass == null)?(defaultLabelerClass = loadClass("ilog.views.maps.label.IlvMapDefaultLabeler")) : defaultLabelerClass,
                                                    "IlvMapDefaultLabeler.LayerName"));
            IlvMapLayerTreeModel mtm =
                IlvMapLayerTreeProperty.
                GetMapLayerTreeModel(getView().getManager());
            labelsRoot.setStyle(new IlvMapCompositeStyle());
            // this will add the root to the manager
            mtm.addChild(null,labelsRoot);
        }
        return labelsRoot;
    }
    /** Removes a specific layer from this labeler's label manager */
    public void removeLayer(IlvMapLayer ml) {
        // Display is turned off even if ml has no label layer; the tree node is removed only when
        // the store actually held one.
        labelManager.setDisplayLabelsForLayer(ml, false);
        // The value returned is the label layer that was paired with ml, and it is its node that
        // leaves the tree.
        IlvMapLayer sl = labelLayerStore.removeBySource(ml);
        if (sl != null) {
            DefaultTreeModel dtm =
                ((DefaultTreeModel)
                 IlvMapLayerTreeProperty.
                 GetMapLayerTreeModel(getView().getManager()));
            dtm.removeNodeFromParent(sl.getNode());
        }
    }

    /** Starts the labeling procedure of this labeler */
    public void labelize() {
        // Refreshes labels only when a label manager exists, but always repaints, so the view must
        // not be null.
        if (labelManager != null) {
            labelManager.forceLabelRefresh();
        }
        view.repaint();
    }

    /** Starts the labeling procedure for visible label layers */
    public void performLabeling() {
        // Same behavior as labelize.
        labelize();
    }

    /** Two labelers are equal if they share the same view and
        label the same set of IlvMapLayer.
    */
    public boolean equals(Object o) {
        // Views are compared by identity and stores by map equality; two labelers with empty
        // stores on the same view are equal.
        if (o instanceof IlvMapDefaultLabeler) {
            IlvMapDefaultLabeler mapLbler = (IlvMapDefaultLabeler) o;

            return (mapLbler.view == this.view &&
                    mapLbler.labelLayerStore.equals(this.labelLayerStore));
        }
        return false;
    }


    /**
     * Iterates the label layers, which are the keys of the label-to-source map, including one set
     * through setLabelLayer; an empty store gives an iterator with no elements.
     */
    public Iterator getLabelLayers() {
        if(labelLayerStore == null ||
           LabelLayerStore.getLabelToSourceMap(labelLayerStore) == null) {
            return new Iterator() {
                    public boolean hasNext() {return false;}
                    public Object next() {return null;}
                    public void remove()
                    {throw new UnsupportedOperationException
                         ("Remove from empty label layer iterator");}
                };
        }
        return LabelLayerStore.getLabelToSourceMap(labelLayerStore).keySet().iterator();
    }
    /**
     * Indicates whether the applet is being used to generate an image.
     * <p> This flag is initialized when the labeler is created from a input
     * stream using IlvMapInputStream object
     * (see {@link ilog.views.maps.IlvMapInputStream#isGeneratingImage}),
     * but can also be set directly.
     * @see ilog.views.maps.IlvMapInputStream#isGeneratingImage()
     */
    public boolean isGeneratingImage() {
        // Read on every visibility event, so changing it affects event handling at once.
        return generatingImage;
    }

    /**
     * Sets whether the applet is used to generate an image.
     * @see #isGeneratingImage
     * @see ilog.views.maps.IlvMapInputStream#isGeneratingImage()
     */
    public void setGeneratingImage(boolean generatingImage) {
        // Synchronous mode is set only when the label manager is initialized, so a new value
        // reaches the manager only at a later initialization.
        this.generatingImage = generatingImage;
    }

    class LabelFactory implements IlvMapLabelFactory {
      LabelFactory() {}
        /**
         * Label text is the toString of the attribute, named by the map layer style's label
         * attribute, read from the graphic's IlvAttributeProperty. Returns null when there is no
         * view, no attribute property, no label attribute, no value, an empty string or no labels.
         */
        public IlvMapLabelingLabel[] getGisLabel(IlvGraphic bean) {
            IlvManagerView view = getView();
            if (view == null) {
                return null;
            }
            IlvAttributeProperty aprop =
                (IlvAttributeProperty)bean.getNamedProperty
                ("__IlvAttributeProperty");
            String expr = null;
            // The graphic is looked up as a top-level object of the view's manager to find its map
            // layer.
            IlvMapLayer layer =
                IlvMapLayer.get(view.
                                getManager().
                                getManagerLayer(bean));

            IlvMapStyle style = null;
            if (layer != null) {
                style = layer.getStyle();
            }

            String labelAttribute = null;
            if (style != null) {
                labelAttribute = style.getLabelAttribute();
            }

            if ((aprop != null) && labelAttribute != null) {
                Object a = null;
                try {
                    // An unknown attribute name throws IllegalArgumentException, which is treated
                    // as having no value.
                    a = aprop.getValue(labelAttribute);
                } catch(IllegalArgumentException eac) {}
                if (a != null) {
                    expr = a.toString();
                }
            }
            if (expr != null && expr.length() != 0) {
                ArrayList v = collectLabels(bean, expr, null);
                if (v != null) {
                    return (IlvMapLabelingLabel[])
                        v.toArray(new IlvMapLabelingLabel[v.size()]);
                } else {
                    return null;
                }
            }
            return null;
        }
    } // end of LabelFactory class

    /**
     * The labeler label layer.
     * This layer holds the manager used for the labeler labels.
     */
    public static class LabelLayer extends IlvManagerLayer {
        /**
         * Null after stream construction until addLayer calls setLabelManager; draw paints nothing
         * while it is null.
         */
        IlvMapLabelManager labelManager;

        /**
         * Constructor for IO read operation.
         * @param in the input stream from which to read.
         */
        public LabelLayer(IlvInputStream in) throws IlvReadFileException {
            // The stream form leaves labelManager unset; write stores nothing for this layer.
            super(in);
        }

        /**
         * Write operation for, no-op persistency.
         * @param out the output stream on which to write.
         */
        public void write(IlvOutputStream out) {
            // no persistency for this layer
        }

        void setLabelManager(IlvMapLabelManager lman) {
            this.labelManager = lman;
        }

        /** Constructor with a specific label manager. */
        public LabelLayer(IlvMapLabelManager labelManager) {
            // The field is assigned before the null check, but the exception still prevents the
            // object from being used.
            this.labelManager = labelManager;
            if(labelManager == null)
                throw new NullPointerException("null IlvMapLabelManager when constructing a LabelLayer");
        }

        /** Overridden method for rendering the labels, that asks the labeler
         manager to draw them.
        **/
        protected void draw(Graphics g, IlvManagerView view) {
            // The temporary-hidden check comes first; labels are then painted only if the layer is
            // visible both globally and in this view.
            if (isTemporarilyHidden(view)) {
                return;
            }

            if (isVisible() && isVisible(view)) {
                // we don't do the labeling here
                if (labelManager != null) {
                    labelManager.paintLabelsOnLayer(view, g, this);
                }
            }
        }
    }

    /**
     * Two HashMaps mirror each other, label to source and source to label; each is created on
     * first associate and reset to null when emptied, so null means empty throughout.
     */
    static class LabelLayerStore {
      LabelLayerStore() {}
        private HashMap labelToSourceMap;
        private HashMap sourceToLabelMap;
        // associate a source geographic layer and its label layer
        void associate (IlvMapLayer sml, IlvMapLayer lml) {
            if (labelToSourceMap == null) {
                this.labelToSourceMap = new HashMap();
            }
            this.labelToSourceMap.put(lml, sml);

            if(sourceToLabelMap == null){
                sourceToLabelMap = new HashMap();
            }
            sourceToLabelMap.put(sml, lml);
        }

        IlvMapLayer getSourceLayer(IlvMapLayer lml) {
            return (labelToSourceMap == null) ?
                null :
                ((IlvMapLayer)labelToSourceMap.get(lml));
        }

        IlvMapLayer getLabelLayer(IlvMapLayer sml) {
            return (sourceToLabelMap == null) ?
                null :
                ((IlvMapLayer)sourceToLabelMap.get(sml));//there should be only one
        }

        void clear() {
            sourceToLabelMap = null;
            labelToSourceMap = null;
        }

        /**
         * Removes a pair starting from its label layer and returns the source, or null if the
         * label layer was unknown.
         */
        IlvMapLayer removeByLabel(IlvMapLayer lml) {
            IlvMapLayer sml = null;
            if (labelToSourceMap != null) {
                sml = (IlvMapLayer)labelToSourceMap.remove(lml);
                if (labelToSourceMap.size() == 0) {
                    labelToSourceMap = null;
                }
            }
            if (sml != null && sourceToLabelMap != null) {
                sourceToLabelMap.remove(sml);
                if(sourceToLabelMap.size() == 0) {
                    sourceToLabelMap = null;
                }
            }
            return sml;
        }

        /**
         * Mirror of removeByLabel: starts from the source and returns the removed label layer, or
         * null.
         */
        IlvMapLayer removeBySource(IlvMapLayer sml) {
            IlvMapLayer lml = null;
            if (sourceToLabelMap != null) {
                lml = (IlvMapLayer)sourceToLabelMap.remove(sml);
                if (sourceToLabelMap.size() == 0) {
                    sourceToLabelMap = null;
                }
            }
            if(lml != null && labelToSourceMap != null) {
                labelToSourceMap.remove(lml);
                if (labelToSourceMap.size() == 0) {
                    labelToSourceMap = null;
                }
            }
            return lml;
        }

        /**
         * Maps are compared one side at a time: both must be null or both non-null, then equal.
         * Example: an empty store against one holding a pair returns false at the first mismatch.
         */
        public boolean equals(Object o) {
            if (!(o instanceof LabelLayerStore)) {
                return false;
            }
            LabelLayerStore l = (LabelLayerStore)o;
            if (this.sourceToLabelMap == null &&
                l.sourceToLabelMap == null &&
                this.labelToSourceMap == null &&
                l.labelToSourceMap == null) {
                return true;
            }
            if (this.sourceToLabelMap != null &&
                l.sourceToLabelMap == null) {
                return false;
            }
            if (this.sourceToLabelMap == null &&
                l.sourceToLabelMap != null) {
                return false;
            }
            if (this.labelToSourceMap == null &&
                l.labelToSourceMap != null) {
                return false;
            }
            if (this.labelToSourceMap != null &&
                l.labelToSourceMap == null) {
                return false;
            }
            return (this.labelToSourceMap.equals(l.labelToSourceMap) &&
                    this.sourceToLabelMap.equals(l.sourceToLabelMap));
        }

        /**
         * Removes each key from its own map on its own, without checking that sml and lml form a
         * pair.
         */
        void removeAssociation(IlvMapLayer sml, IlvMapLayer lml) {
            if (sourceToLabelMap != null) {
                sourceToLabelMap.remove(sml);
                if (sourceToLabelMap.size() == 0) {
                    sourceToLabelMap = null;
                }
            }
            if(labelToSourceMap != null) {
                labelToSourceMap.remove(lml);
                if(labelToSourceMap.size() == 0) {
                    labelToSourceMap = null;
                }
            }
        }

        /**
         * Returns the sourceToLabelMap.
         * @return HashMap
         */
        static HashMap getSourceToLabelMap(LabelLayerStore st) {
            return st.sourceToLabelMap;
        }
        /**
         * Returns the labelToSourceMap.
         * @return HashMap
         */
        static HashMap getLabelToSourceMap(LabelLayerStore st) {
            return st.labelToSourceMap;
        }
    }

    /**
     * ClassNotFoundException becomes a NoClassDefFoundError with the original exception as its
     * cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Cached class handed to IlvMapUtil.getString; it is filled the first time a name is needed.
     */
    static Class defaultLabelerClass;

}
