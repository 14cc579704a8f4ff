package ilog.views.maps.beans;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of an {@link IlvMapLayerTreeModel}. The user object of a node is
 * its {@link IlvMapLayer}; the root of the model holds no layer.
 * <p>
 * A layer whose style is not visible in the tree (see
 * {@link ilog.views.maps.graphic.style.IlvMapStyle#setVisibleInTree(boolean)})
 * is hidden by its parent node: the usual child access of a tree node
 * ({@link #getChildCount()}, {@link #getChildAt(int)},
 * {@link #getIndex(TreeNode)}, {@link #children()}, and the child indexes
 * given to {@link #insert(MutableTreeNode, int)} and {@link #remove(int)})
 * sees only the visible children, so that a tree view shows only them. The
 * "Real" methods ({@link #getRealChildCount()}, {@link #getRealChildAt(int)},
 * {@link #isReallyLeaf()}) see all the children.
 * <p>
 * A node also has a checked flag: whether the user wants the layer shown in
 * the views.
 */
public class IlvMapLayerTreeNode
    extends DefaultMutableTreeNode
    implements IlvPersistentObject
{
    /**
     * Keys of the fields written by write and read back by the stream constructor; changing one
     * makes earlier files unreadable.
     */
    private static final String LAYER_KEY = "layer";
    private static final String CHECKED_KEY = "checked";
    private static final String CHILDREN_KEY = "children";

    /**
     * Defaults to true, which is also what a node read from a stream without a "checked" field
     * gets.
     */
    private boolean checked = true;

    /**
     * Creates a node without a layer.
     */
    public IlvMapLayerTreeNode() {
        super();
    }

    /**
     * Creates a node.
     * @param userObject The layer of the node, usually an
     * {@link IlvMapLayer}.
     */
    public IlvMapLayerTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * Reads a node and its subtree from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the node cannot be read.
     */
    public IlvMapLayerTreeNode(IlvInputStream stream) throws IlvReadFileException {
        super();
        try {
            // Each field is optional: a missing one leaves the default (no layer, checked).
            setUserObject(stream.readPersistentObject(LAYER_KEY));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            checked = stream.readBoolean(CHECKED_KEY);
        } catch (IlvFieldNotFoundException e) {
        }
        IlvPersistentObject[] nodes = null;
        try {
            nodes = stream.readPersistentObjects(CHILDREN_KEY);
        } catch (IlvFieldNotFoundException e) {
        }
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                // Entries that are not tree nodes are skipped rather than failing the read.
                if (nodes[i] instanceof IlvMapLayerTreeNode) {
                    // The index counts all children, so each child is appended in stream order
                    // with hidden ones kept in place; the overridden insert would read the index
                    // as a visible position.
                    super.insert((IlvMapLayerTreeNode) nodes[i], getRealChildCount());
                }
            }
        }
    }

    /**
     * Writes this node and its whole subtree, hidden children included.
     * @param stream The output stream.
     * @exception IOException If an error occurs while writing.
     */
    public void write(IlvOutputStream stream) throws IOException {
        Object userObject = getUserObject();
        // A layer that is not persistent is not written, so the node reads back with no user
        // object.
        if (userObject instanceof IlvPersistentObject) {
            stream.write(LAYER_KEY, userObject);
        }
        stream.write(CHECKED_KEY, checked);
        // Hidden children are written too; each child must be an IlvPersistentObject or the cast
        // fails.
        IlvPersistentObject[] nodes = new IlvPersistentObject[getRealChildCount()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = (IlvPersistentObject) getRealChildAt(i);
        }
        stream.write(CHILDREN_KEY, nodes);
    }

    /**
     * Tells whether a node is visible in the tree: it is, unless its layer has
     * a style that is not visible in the tree.
     * @param node The node.
     * @return <code>true</code> if the node is visible in the tree.
     */
    public static boolean isNodeVisible(DefaultMutableTreeNode node) {
        // Visibility is read from the style at each call, so a style change shows at the next
        // child access. A node with no layer or no style is visible.
        Object userObject = node.getUserObject();
        if (userObject instanceof IlvMapLayer) {
            IlvMapStyle style = ((IlvMapLayer) userObject).getStyle();
            if (style != null) {
                return style.isVisibleInTree();
            }
        }
        return true;
    }

    /**
     * Tells whether the layer of this node is checked, that is, wanted in the
     * views.
     * @return The checked flag; <code>true</code> by default.
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the checked flag.
     * @param checked The new flag.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the layer name for a node holding a layer.
     */
    public String toString() {
        Object userObject = getUserObject();
        if (userObject instanceof IlvMapLayer) {
            return ((IlvMapLayer) userObject).getName();
        }
        return super.toString();
    }

    // ------------------------------------------------------------------
    // All the children

    /**
     * Returns the number of children, hidden ones included.
     * @return The number of children.
     */
    public int getRealChildCount() {
        // The children vector is created on the first insert and stays null until then.
        return (children == null) ? 0 : children.size();
    }

    /**
     * Returns a child, counting hidden children too.
     * @param index The index of the child among all the children.
     * @return The child.
     * @exception ArrayIndexOutOfBoundsException If there is no such child.
     */
    public TreeNode getRealChildAt(int index) {
        // Needed because children is null before any insert.
        if (children == null) {
            throw new ArrayIndexOutOfBoundsException("node has no children");
        }
        return (TreeNode) children.elementAt(index);
    }

    /**
     * Tells whether this node has no children at all, hidden ones included.
     * @return <code>true</code> if the node has no children.
     */
    public boolean isReallyLeaf() {
        return getRealChildCount() == 0;
    }

    /**
     * Converts an index among the visible children into an index among all
     * the children. An index past the visible children gives the number of
     * children.
     */
    private int toRealIndex(int visibleIndex) {
        // For children A, B (hidden), C: visible 0 gives 0, 1 gives 2, and 2 or any negative index
        // gives 3, the number of children.
        int count = getRealChildCount();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (isNodeVisible((DefaultMutableTreeNode) children.elementAt(i))) {
                if (visible == visibleIndex) {
                    return i;
                }
                visible++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------
    // The visible children

    /**
     * Returns the number of visible children.
     * @return The number of children visible in the tree.
     */
    public int getChildCount() {
        int count = getRealChildCount();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            if (isNodeVisible((DefaultMutableTreeNode) children.elementAt(i))) {
                visible++;
            }
        }
        return visible;
    }

    /**
     * Returns a visible child.
     * @param index The index of the child among the visible children.
     * @return The child.
     * @exception ArrayIndexOutOfBoundsException If there is no such child.
     */
    public TreeNode getChildAt(int index) {
        // A negative index maps to the child count so that it fails the check below.
        int real = (index < 0) ? getRealChildCount() : toRealIndex(index);
        if (real >= getRealChildCount()) {
            throw new ArrayIndexOutOfBoundsException("no visible child at index " + index);
        }
        return (TreeNode) children.elementAt(real);
    }

    /**
     * Returns the index of a child among the visible children.
     * @param child The child.
     * @return Its index, or -1 if it is not a visible child of this node.
     */
    public int getIndex(TreeNode child) {
        if (child == null) {
            throw new IllegalArgumentException("argument is null");
        }
        int count = getRealChildCount();
        int visible = 0;
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.elementAt(i);
            boolean isVisible = isNodeVisible(node);
            // A hidden child gives -1 even though it is a child of this node.
            if (node == child) {
                return isVisible ? visible : -1;
            }
            if (isVisible) {
                visible++;
            }
        }
        return -1;
    }

    /**
     * Returns the visible children.
     * @return An enumeration of the visible children.
     */
    public Enumeration children() {
        // The enumeration is a snapshot; later changes to the children are not seen through it.
        Vector visible = new Vector();
        int count = getRealChildCount();
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.elementAt(i);
            if (isNodeVisible(node)) {
                visible.add(node);
            }
        }
        return visible.elements();
    }

    /**
     * Inserts a child. It is first removed from its former parent.
     * @param newChild The child to insert.
     * @param index The position among the visible children before which the
     * child is inserted; the number of visible children appends it after all
     * the children.
     */
    public void insert(MutableTreeNode newChild, int index) {
        if (newChild == null) {
            throw new IllegalArgumentException("new child is null");
        }
        // Also true when newChild is this node, so a node cannot become its own child.
        if (isNodeAncestor(newChild)) {
            throw new IllegalArgumentException("new child is an ancestor");
        }
        MutableTreeNode oldParent = (MutableTreeNode) newChild.getParent();
        if (oldParent != null) {
            // The removal must come before toRealIndex: when the old parent is this node, the
            // index is then counted without the moved child.
            oldParent.remove(newChild);
        }
        // With A and B hidden, index 1 gives 2: a node appended at the end goes after trailing
        // hidden children.
        super.insert(newChild, toRealIndex(index));
    }

    /**
     * Removes a visible child.
     * @param index The index of the child among the visible children.
     */
    public void remove(int index) {
        int real = toRealIndex(index);
        // Both checks are needed because toRealIndex gives the child count, not an error, for a
        // bad index.
        if (index < 0 || real >= getRealChildCount()) {
            throw new ArrayIndexOutOfBoundsException("no visible child at index " + index);
        }
        removeRealChild(real);
    }

    /**
     * Removes a child, visible or not.
     * @param child The child to remove.
     * @exception IllegalArgumentException If it is not a child of this node.
     */
    public void remove(MutableTreeNode child) {
        if (child == null) {
            throw new IllegalArgumentException("argument is null");
        }
        int real = -1;
        // The search runs over all children by identity, because getIndex gives -1 for a hidden
        // child and cannot locate it.
        for (int i = 0; i < getRealChildCount(); i++) {
            if (children.elementAt(i) == child) {
                real = i;
                break;
            }
        }
        if (real < 0) {
            throw new IllegalArgumentException("argument is not a child");
        }
        removeRealChild(real);
    }

    /**
     * Removes all the children, hidden ones included.
     */
    public void removeAllChildren() {
        // Going from the last index down keeps the remaining indexes valid while removing.
        for (int i = getRealChildCount() - 1; i >= 0; i--) {
            removeRealChild(i);
        }
    }

    /**
     * Removes the child at an index among all the children. (The inherited
     * remove(int) looks the child up through getChildAt, which counts the
     * visible children only.)
     */
    private void removeRealChild(int index) {
        MutableTreeNode child = (MutableTreeNode) children.elementAt(index);
        children.removeElementAt(index);
        // Clearing the parent lets the child be inserted elsewhere.
        child.setParent(null);
    }

    /**
     * Tells whether a node is a child of this node, visible or not.
     */
    public boolean isNodeChild(TreeNode node) {
        // Inherited code would answer through the visible children, so a hidden child would not
        // count as a child.
        return node != null && node.getParent() == this;
    }
}
