package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree model of the map layers of a manager. Each {@link IlvMapLayer} is
 * held by an {@link IlvMapLayerTreeNode}; the root of the model holds no
 * layer.
 * <p>
 * The model of a manager is obtained with
 * {@link ilog.views.maps.IlvMapLayerTreeProperty#GetMapLayerTreeModel(IlvManager)},
 * which saves it with the manager.
 * <p>
 * The tree sets the order of the manager layers: the manager layers of the
 * map layers are stacked in the depth-first order of the tree, a parent
 * below its children and a child below its next siblings
 * ({@link #arrangeLayers()}). When the automatic rearranging is on (the
 * default), the manager layers are arranged again whenever a layer joins the
 * tree or gets a new manager layer.
 * <p>
 * The model listens to its own changes: a layer that joins the tree, through
 * {@link #addChild} or a node inserted in the model, joins the manager of the
 * model, and its style inherits from the style of its parent layer; a layer
 * removed from the tree, through {@link #removeChild} or a node removed from
 * the model, leaves the manager with its descendants. Code that moves nodes
 * turns this off with {@link #activateListener(boolean)}.
 */
public class IlvMapLayerTreeModel
    extends DefaultTreeModel
    implements IlvPersistentObject
{
    private static final String ROOT_KEY = "root";

    private IlvManager manager;

    /** Whether the model reacts to its own insertions and removals. */
    private boolean listenerActive = true;

    private boolean autoRearrange = true;

    /** Reacts to the insertions and removals of nodes. */
    private final TreeModelListener treeListener = new TreeModelListener() {
        public void treeNodesChanged(TreeModelEvent e) {
        }

        public void treeNodesInserted(TreeModelEvent e) {
            if (!listenerActive) {
                return;
            }
            Object[] nodes = e.getChildren();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof DefaultMutableTreeNode) {
                    layersInserted((DefaultMutableTreeNode) nodes[i]);
                }
            }
            if (autoRearrange) {
                arrangeLayers();
            }
        }

        public void treeNodesRemoved(TreeModelEvent e) {
            if (!listenerActive) {
                return;
            }
            Object[] nodes = e.getChildren();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof DefaultMutableTreeNode) {
                    layersRemoved((DefaultMutableTreeNode) nodes[i]);
                }
            }
        }

        public void treeStructureChanged(TreeModelEvent e) {
        }
    };

    /** Reacts to the changes of the layers of the tree. */
    private final PropertyChangeListener layerListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (!(e.getSource() instanceof IlvMapLayer)) {
                return;
            }
            IlvMapLayer layer = (IlvMapLayer) e.getSource();
            String property = e.getPropertyName();
            if (IlvMapLayer.managerLayerPropertyName.equals(property)) {
                if (autoRearrange && listenerActive) {
                    arrangeLayers();
                }
            } else if (IlvMapLayer.stylePropertyName.equals(property)) {
                styleReplaced(layer,
                              (IlvMapStyle) e.getOldValue(),
                              (IlvMapStyle) e.getNewValue());
            }
        }
    };

    /**
     * Creates an empty model.
     */
    public IlvMapLayerTreeModel() {
        super(new IlvMapLayerTreeNode());
        addTreeModelListener(treeListener);
    }

    /**
     * Reads a model from a stream. The manager of the model is the one being
     * read, if any.
     * @param stream The input stream.
     * @exception IlvReadFileException If the model cannot be read.
     */
    public IlvMapLayerTreeModel(IlvInputStream stream) throws IlvReadFileException {
        super(new IlvMapLayerTreeNode());
        if (stream.getGraphicBag() instanceof IlvManager) {
            manager = (IlvManager) stream.getGraphicBag();
        }
        try {
            Object root = stream.readPersistentObject(ROOT_KEY);
            if (root instanceof IlvMapLayerTreeNode) {
                setRoot((IlvMapLayerTreeNode) root);
            }
        } catch (IlvFieldNotFoundException e) {
        }
        addTreeModelListener(treeListener);
        // The layers learn their nodes; they join the manager when their
        // manager layers are inserted.
        for (Enumeration e = getEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object userObject = node.getUserObject();
            if (userObject instanceof IlvMapLayer && node instanceof IlvMapLayerTreeNode) {
                IlvMapLayer layer = (IlvMapLayer) userObject;
                layer.setNode((IlvMapLayerTreeNode) node);
                listenTo(layer);
            }
        }
    }

    /**
     * Writes the tree of this model, with its layers.
     * @param stream The output stream.
     * @exception IOException If an error occurs while writing.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(ROOT_KEY, getRoot());
    }

    /**
     * Sets the manager of the layers of this model.
     * @param manager The manager.
     */
    public void setManager(IlvManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the manager of the layers of this model.
     * @return The manager, or <code>null</code>.
     */
    public IlvManager getManager() {
        return manager;
    }

    /**
     * Turns on or off the reactions of the model to the insertions and
     * removals of nodes, and the automatic rearranging of the manager layers.
     * Code that moves a node, by removing it and inserting it again, turns
     * them off meanwhile, so that the layers of the node stay in the manager.
     * @param active <code>true</code> to turn the reactions on.
     */
    public void activateListener(boolean active) {
        listenerActive = active;
    }

    /**
     * Turns the automatic rearranging of the manager layers on or off.
     * @param enable <code>true</code> to rearrange automatically.
     */
    public void setAutoRearrange(boolean enable) {
        autoRearrange = enable;
    }

    /**
     * Tells whether the manager layers are rearranged automatically.
     * @return <code>true</code> if they are; <code>true</code> by default.
     */
    public boolean isAutoRearrange() {
        return autoRearrange;
    }

    /**
     * Adds a layer as the last child of another layer. A parent layer that is
     * not in the tree is first added at the top level. A layer already in the
     * tree is moved, with its descendants and without leaving the manager.
     * The layer joins the manager of the model, its style inherits from the
     * style of the parent layer when it has no parent style yet, and the
     * manager layers are arranged again if the automatic rearranging is on.
     * @param parent The parent layer, or <code>null</code> for the top level.
     * @param child The layer to add.
     */
    public void addChild(IlvMapLayer parent, IlvMapLayer child) {
        IlvMapLayerTreeNode parentNode;
        if (parent == null) {
            parentNode = (IlvMapLayerTreeNode) getRoot();
        } else {
            if (!isInTree(parent.getNode())) {
                addChild(null, parent);
            }
            parentNode = parent.getNode();
        }
        IlvMapLayerTreeNode childNode = child.getNode();
        if (childNode == null) {
            childNode = new IlvMapLayerTreeNode(child);
        }
        boolean moved = childNode.getParent() != null && isInTree(childNode);
        boolean active = listenerActive;
        listenerActive = false;
        try {
            if (moved) {
                removeNodeFromParent(childNode);
            }
            insertNodeInto(childNode, parentNode, parentNode.getChildCount());
        } finally {
            listenerActive = active;
        }
        layersInserted(childNode);
        if (moved) {
            inheritStyle(childNode);
        }
        if (autoRearrange) {
            arrangeLayers();
        }
    }

    /**
     * Removes a layer, with its descendants, from the tree. Their manager
     * layers are removed from the manager.
     * @param layer The layer to remove.
     */
    public void removeChild(IlvMapLayer layer) {
        IlvMapLayerTreeNode node = layer.getNode();
        if (node == null || node.getParent() == null || !isInTree(node)) {
            return;
        }
        boolean active = listenerActive;
        listenerActive = false;
        try {
            removeNodeFromParent(node);
        } finally {
            listenerActive = active;
        }
        layersRemoved(node);
    }

    /**
     * Returns the child layers of a layer, hidden ones included.
     * @param layer The layer, or <code>null</code> for the top-level layers.
     * @return The children, in tree order; an empty array if there are none
     * or if the layer is not in a tree.
     */
    public IlvMapLayer[] getChildren(IlvMapLayer layer) {
        IlvMapLayerTreeNode node =
            (layer == null) ? (IlvMapLayerTreeNode) getRoot() : layer.getNode();
        if (node == null) {
            return new IlvMapLayer[0];
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < node.getRealChildCount(); i++) {
            Object o = ((DefaultMutableTreeNode) node.getRealChildAt(i)).getUserObject();
            if (o instanceof IlvMapLayer) {
                list.add(o);
            }
        }
        return (IlvMapLayer[]) list.toArray(new IlvMapLayer[list.size()]);
    }

    /**
     * Returns all the nodes of the tree, hidden ones included, in depth-first
     * order (a parent before its children), beginning with the root.
     * @return An enumeration of the nodes.
     */
    public Enumeration getEnumeration() {
        Vector nodes = new Vector();
        collectNodes((DefaultMutableTreeNode) getRoot(), nodes);
        return nodes.elements();
    }

    private static void collectNodes(DefaultMutableTreeNode node, Vector nodes) {
        nodes.add(node);
        if (node instanceof IlvMapLayerTreeNode) {
            IlvMapLayerTreeNode n = (IlvMapLayerTreeNode) node;
            for (int i = 0; i < n.getRealChildCount(); i++) {
                collectNodes((DefaultMutableTreeNode) n.getRealChildAt(i), nodes);
            }
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                collectNodes((DefaultMutableTreeNode) node.getChildAt(i), nodes);
            }
        }
    }

    /**
     * Orders the manager layers of the map layers of the tree as the tree
     * does: in depth-first order, a parent below its children and a child
     * below its next siblings. The manager layers of the tree keep the
     * positions they occupy together in the manager; other manager layers do
     * not move.
     */
    public void arrangeLayers() {
        if (manager == null) {
            return;
        }
        ArrayList ordered = new ArrayList();
        IdentityHashMap seen = new IdentityHashMap();
        for (Enumeration e = getEnumeration(); e.hasMoreElements();) {
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (o instanceof IlvMapLayer) {
                IlvManagerLayer ml = ((IlvMapLayer) o).getManagerLayer();
                if (ml != null && ml.getManager() == manager && ml.getIndex() >= 0
                    && !seen.containsKey(ml)) {
                    seen.put(ml, ml);
                    ordered.add(ml);
                }
            }
        }
        int count = ordered.size();
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = ((IlvManagerLayer) ordered.get(i)).getIndex();
        }
        Arrays.sort(slots);
        boolean moved = false;
        for (int i = 0; i < count; i++) {
            int from = ((IlvManagerLayer) ordered.get(i)).getIndex();
            if (from != slots[i]) {
                manager.swapLayers(from, slots[i], false);
                moved = true;
            }
        }
        if (moved) {
            manager.reDraw();
        }
    }

    /**
     * Makes the style of the layer of a node inherit from the style of its
     * parent layer (no parent style at the top level), as after the node has
     * been moved; the alpha and the visibility of the layer and its
     * descendants are then updated.
     * @param node The node.
     */
    public static void inheritStyle(IlvMapLayerTreeNode node) {
        Object userObject = node.getUserObject();
        if (!(userObject instanceof IlvMapLayer)) {
            for (int i = 0; i < node.getRealChildCount(); i++) {
                inheritStyle((IlvMapLayerTreeNode) node.getRealChildAt(i));
            }
            return;
        }
        IlvMapLayer layer = (IlvMapLayer) userObject;
        IlvMapStyle style = layer.getStyle();
        if (style != null) {
            IlvMapLayer parent = layer.getParent();
            IlvMapStyle parentStyle = (parent == null) ? null : parent.getStyle();
            if (parentStyle != style && style.getParent() != parentStyle) {
                style.setParent(parentStyle);
            }
        }
        IlvMapLayer.propagateAlpha(layer, layer.getStyleAlpha());
        layer.updateMainVisibility();
        layer.updateOverviewVisibility();
    }

    /**
     * Inserts a node. A node hidden in the tree gives no tree event, but its
     * layers still join the manager.
     */
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        parent.insert(newChild, index);
        int visibleIndex = parent.getIndex(newChild);
        if (visibleIndex >= 0) {
            nodesWereInserted(parent, new int[] {visibleIndex});
        } else if (listenerActive && newChild instanceof DefaultMutableTreeNode) {
            layersInserted((DefaultMutableTreeNode) newChild);
            if (autoRearrange) {
                arrangeLayers();
            }
        }
    }

    /**
     * Removes a node from its parent. A node hidden in the tree gives no tree
     * event, but its layers still leave the manager.
     */
    public void removeNodeFromParent(MutableTreeNode node) {
        MutableTreeNode parent = (MutableTreeNode) node.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("node does not have a parent.");
        }
        int index = parent.getIndex(node);
        parent.remove(node);
        if (index >= 0) {
            nodesWereRemoved(parent, new int[] {index}, new Object[] {node});
        } else if (listenerActive && node instanceof DefaultMutableTreeNode) {
            layersRemoved((DefaultMutableTreeNode) node);
        }
    }

    /**
     * A text entered for a node that holds a layer renames the layer; an empty
     * text is refused, as the tree's rename editor does.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        Object node = path.getLastPathComponent();
        if (node instanceof DefaultMutableTreeNode
            && ((DefaultMutableTreeNode) node).getUserObject() instanceof IlvMapLayer
            && newValue instanceof String) {
            String name = ((String) newValue).trim();
            if (name.length() > 0)
                ((IlvMapLayer) ((DefaultMutableTreeNode) node).getUserObject()).setName(name);
            nodeChanged((DefaultMutableTreeNode) node);
        } else {
            super.valueForPathChanged(path, newValue);
        }
    }

    // ------------------------------------------------------------------

    /** Tells whether a node belongs to the tree of this model. */
    private boolean isInTree(IlvMapLayerTreeNode node) {
        return node != null && node.getRoot() == getRoot();
    }

    private void listenTo(IlvMapLayer layer) {
        if (!layer.hasPropertyListener(layerListener)) {
            layer.addPropertyChangeListener(layerListener);
        }
    }

    /**
     * The layers of a subtree have joined the tree: each learns its node and
     * joins the manager; its style inherits from the style of its parent
     * layer if it has no parent style; its alpha and visibility are updated.
     */
    void layersInserted(DefaultMutableTreeNode subtree) {
        for (Enumeration e = subtreeNodes(subtree); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            Object userObject = node.getUserObject();
            if (!(userObject instanceof IlvMapLayer) || !(node instanceof IlvMapLayerTreeNode)) {
                continue;
            }
            IlvMapLayer layer = (IlvMapLayer) userObject;
            layer.setNode((IlvMapLayerTreeNode) node);
            listenTo(layer);
            IlvMapStyle style = layer.getStyle();
            IlvMapLayer parent = layer.getParent();
            if (style != null && style.getParent() == null && parent != null
                && parent.getStyle() != null && parent.getStyle() != style) {
                style.setParent(parent.getStyle());
            }
            if (manager != null) {
                IlvManagerLayer ml = layer.getManagerLayer();
                if (layer.getManager() != manager || (ml != null && ml.getIndex() == -1)) {
                    layer.setManager(manager);
                }
            }
            layer.setManagerLayerAlpha(layer.getStyleAlpha());
            layer.updateMainVisibility();
            layer.updateOverviewVisibility();
        }
    }

    /**
     * The layers of a subtree have left the tree: their manager layers leave
     * the manager.
     */
    void layersRemoved(DefaultMutableTreeNode subtree) {
        for (Enumeration e = subtreeNodes(subtree); e.hasMoreElements();) {
            Object userObject = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (userObject instanceof IlvMapLayer) {
                IlvMapLayer layer = (IlvMapLayer) userObject;
                layer.removePropertyChangeListener(layerListener);
                layer.removeAllLayers();
            }
        }
    }

    private static Enumeration subtreeNodes(DefaultMutableTreeNode subtree) {
        Vector nodes = new Vector();
        collectNodes(subtree, nodes);
        return nodes.elements();
    }

    /**
     * The style of a layer was replaced: the styles of its children that
     * inherited from the old style (or from none) now inherit from the new
     * one.
     */
    void styleReplaced(IlvMapLayer layer, IlvMapStyle oldStyle, IlvMapStyle newStyle) {
        IlvMapLayerTreeNode node = layer.getNode();
        if (node == null || !isInTree(node)) {
            return;
        }
        IlvMapLayer[] children = getChildren(layer);
        for (int i = 0; i < children.length; i++) {
            IlvMapStyle style = children[i].getStyle();
            if (style != null && style != newStyle
                && (style.getParent() == null || style.getParent() == oldStyle)) {
                style.setParent(newStyle);
            }
        }
        IlvMapLayer.propagateAlpha(layer, layer.getStyleAlpha());
        nodeChanged(node);
    }
}
