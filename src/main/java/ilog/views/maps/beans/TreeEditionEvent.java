package ilog.views.maps.beans;

import java.util.EventObject;

import javax.swing.tree.TreePath;

/**
 * The event sent by an {@link IlvEditableTree} to its
 * {@link TreeEditionListener tree edition listeners} while a node is dragged
 * (<code>DRAG</code>) and when it is dropped (<code>DROP</code>).
 */
public class TreeEditionEvent extends EventObject {

    /**
     * The type of the events sent while a node is dragged over another one.
     */
    public static final int DRAG = 1;

    /**
     * The type of the event sent when a node is dropped on another one.
     */
    public static final int DROP = 2;

    /**
     * The type is not checked, so any int given to the constructor is stored.
     */
    private final int type;
    private final TreePath startPath;
    private final TreePath endPath;

    /**
     * Creates an event.
     * @param source The tree.
     * @param type <code>DRAG</code> or <code>DROP</code>.
     * @param startPath The path of the dragged node.
     * @param endPath The path of the node under the mouse.
     */
    public TreeEditionEvent(Object source, int type, TreePath startPath, TreePath endPath) {
        // EventObject rejects a null source with an IllegalArgumentException. The paths are not
        // checked and may be null.
        super(source);
        this.type = type;
        this.startPath = startPath;
        this.endPath = endPath;
    }

    /**
     * Returns <code>DRAG</code> (1) or <code>DROP</code> (2).
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the path of the dragged node.
     */
    public TreePath getStartPath() {
        return startPath;
    }

    /**
     * Returns the path of the node under the mouse.
     */
    public TreePath getEndPath() {
        return endPath;
    }
}
