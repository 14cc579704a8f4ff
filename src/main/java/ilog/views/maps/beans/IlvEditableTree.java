package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.maps.IlvMapLayerTreeProperty;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of map layers whose nodes can be dragged onto other nodes and
 * renamed in place.
 * <p>
 * While a node is dragged with the mouse, each node it passes over is
 * submitted to the {@link TreeEditionListener tree edition listeners} in a
 * {@link TreeEditionEvent#DRAG DRAG} event; the node is highlighted when a
 * listener accepts it. When the mouse is released over an accepted node, a
 * {@link TreeEditionEvent#DROP DROP} event is sent: the listeners perform the
 * move. A node is never offered to itself or to its own descendants.
 * <p>
 * Renaming a node whose user object is an {@link IlvMapLayer} renames the
 * layer; the user object of the node is kept.
 */
public class IlvEditableTree extends JTree {

    /**
     * Number of pixels the mouse must move before a press becomes a drag.
     */
    private static final int DRAG_THRESHOLD = 5;

    private Vector treeEditionListeners = new Vector();

    private boolean allowRename = true;

    private IlvManager manager;

    /* The path of the node being dragged, or null. */
    private TreePath dragPath;

    /* The path of the accepted drop target, or null. */
    private TreePath dropPath;

    private int pressX;

    private int pressY;

    private boolean dragging;

    /**
     * Creates a tree showing an empty map layer tree model.
     */
    public IlvEditableTree() {
        super(new IlvMapLayerTreeModel());
        setEditable(true);
        setCellEditor(new RenameEditor(this, new DefaultTreeCellRenderer()));
        DragListener listener = new DragListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    /**
     * Adds a listener of the drag and drop operations.
     */
    public void addTreeEditionListener(TreeEditionListener listener) {
        if (listener != null && !treeEditionListeners.contains(listener)) {
            treeEditionListeners.addElement(listener);
        }
    }

    /**
     * Sends an event to the tree edition listeners.
     * @return <code>true</code> if a listener accepted the event.
     */
    protected boolean fireTreeEditionEvent(TreeEditionEvent event) {
        boolean consumed = false;
        Vector listeners = (Vector) treeEditionListeners.clone();
        for (int i = 0; i < listeners.size(); i++) {
            if (((TreeEditionListener) listeners.elementAt(i)).editionPerformed(event)) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Returns the path of the root node of the model, or null when the tree
     * has no model or an empty one.
     */
    public TreePath getRootPath() {
        TreeModel model = getModel();
        if (model == null || model.getRoot() == null) {
            return null;
        }
        return new TreePath(model.getRoot());
    }

    /**
     * Returns whether the nodes can be renamed in place.
     */
    public boolean isAllowRename() {
        return allowRename;
    }

    /**
     * Only the nodes other than the root can be renamed, and only when
     * renaming is allowed.
     */
    public boolean isPathEditable(TreePath path) {
        return allowRename && path != null && path.getParentPath() != null &&
            super.isPathEditable(path);
    }

    /**
     * Sets the manager whose map layers are shown, and shows the map layer
     * tree model of this manager.
     */
    public void setManager(IlvManager manager) {
        this.manager = manager;
        if (manager != null) {
            setModel(IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager));
        }
    }

    /**
     * Returns the manager whose map layers are shown: the one set by
     * {@link #setManager(IlvManager)}, or else the manager of the first map
     * layer of the model that has one.
     */
    public IlvManager getManager() {
        if (manager != null) {
            return manager;
        }
        TreeModel model = getModel();
        if (model != null && model.getRoot() instanceof DefaultMutableTreeNode) {
            Enumeration nodes =
                ((DefaultMutableTreeNode) model.getRoot()).preorderEnumeration();
            while (nodes.hasMoreElements()) {
                Object o = ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
                if (o instanceof IlvMapLayer && ((IlvMapLayer) o).getManager() != null) {
                    return ((IlvMapLayer) o).getManager();
                }
            }
        }
        return null;
    }

    /**
     * Returns the model of the tree when it is a map layer tree model,
     * otherwise null.
     */
    public IlvMapLayerTreeModel getModelManager() {
        TreeModel model = getModel();
        return (model instanceof IlvMapLayerTreeModel) ? (IlvMapLayerTreeModel) model : null;
    }

    /**
     * Paints the tree, then a frame around the accepted drop target.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (dragging && dropPath != null) {
            Rectangle r = getPathBounds(dropPath);
            if (r != null) {
                g.setColor(Color.blue);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
    }

    /**
     * Whether the node of <code>path</code> may be offered as a target for
     * the dragged node: it is neither the dragged node nor one of its
     * descendants.
     */
    boolean isCandidateTarget(TreePath path) {
        return dragPath != null && path != null && !dragPath.isDescendant(path);
    }

    void setDropPath(TreePath path) {
        if (path == null ? dropPath != null : !path.equals(dropPath)) {
            dropPath = path;
            repaint();
        }
    }

    void endDrag() {
        dragging = false;
        dragPath = null;
        dropPath = null;
        setCursor(Cursor.getDefaultCursor());
        repaint();
    }

    /**
     * Turns mouse drags on the tree into DRAG and DROP events.
     */
    final class DragListener implements MouseListener, MouseMotionListener {

        public void mousePressed(MouseEvent e) {
            dragging = false;
            dropPath = null;
            dragPath = null;
            if (e.getButton() != MouseEvent.BUTTON1 || e.isPopupTrigger()) {
                return;
            }
            TreePath path = getPathForLocation(e.getX(), e.getY());
            // the root cannot be moved
            if (path != null && path.getParentPath() != null) {
                dragPath = path;
                pressX = e.getX();
                pressY = e.getY();
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (dragPath == null) {
                return;
            }
            if (!dragging) {
                if (Math.abs(e.getX() - pressX) < DRAG_THRESHOLD &&
                    Math.abs(e.getY() - pressY) < DRAG_THRESHOLD) {
                    return;
                }
                dragging = true;
            }
            TreePath target = getPathForLocation(e.getX(), e.getY());
            boolean accepted = false;
            if (isCandidateTarget(target)) {
                accepted = fireTreeEditionEvent(
                    new TreeEditionEvent(IlvEditableTree.this,
                                         TreeEditionEvent.DRAG, dragPath, target));
            }
            setDropPath(accepted ? target : null);
            setCursor(accepted ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
        }

        public void mouseReleased(MouseEvent e) {
            if (dragging && dragPath != null) {
                TreePath target = getPathForLocation(e.getX(), e.getY());
                TreePath start = dragPath;
                if (isCandidateTarget(target)) {
                    boolean accepted = fireTreeEditionEvent(
                        new TreeEditionEvent(IlvEditableTree.this,
                                             TreeEditionEvent.DRAG, start, target));
                    if (accepted) {
                        fireTreeEditionEvent(
                            new TreeEditionEvent(IlvEditableTree.this,
                                                 TreeEditionEvent.DROP, start, target));
                    }
                }
            }
            endDrag();
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    /**
     * Edits the name of a node in place. For a map layer node the new text
     * becomes the name of the layer, and the node keeps the layer as user
     * object.
     */
    static final class RenameEditor extends DefaultTreeCellEditor {

        RenameEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }

        public boolean stopCellEditing() {
            TreePath path = lastPath;
            Object node = path == null ? null : path.getLastPathComponent();
            Object userObject = (node instanceof DefaultMutableTreeNode)
                ? ((DefaultMutableTreeNode) node).getUserObject() : null;
            if (!(userObject instanceof IlvMapLayer)) {
                return super.stopCellEditing();
            }
            Object value = getCellEditorValue();
            String name = value == null ? "" : value.toString().trim();
            // The model is not asked to store the text: the editing is
            // cancelled once the layer has its new name.
            cancelCellEditing();
            if (name.length() > 0) {
                ((IlvMapLayer) userObject).setName(name);
                if (tree.getModel() instanceof DefaultTreeModel) {
                    ((DefaultTreeModel) tree.getModel()).nodeChanged((DefaultMutableTreeNode) node);
                }
            }
            return true;
        }
    }
}
