package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvMapUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The {@link IlvLayerTree} subclass of a {@link IlvEditableTree} displays
 * map layers as a tree of {@link IlvMapLayerTreeNode} nodes.
 * <p>
 * Each {@link IlvMapLayer} layer is displayed using an
 * {@link IlvMapLayerTreeNode} node in the tree. Nodes can be renamed in place
 * when renaming is allowed.
 * <p>
 * You can specify the layers which are visible in the tree using the style's
 * <code>isVisibleInTree</code> property. See
 * {@link ilog.views.maps.graphic.style.IlvMapStyle#setVisibleInTree(boolean) setVisibleInTree}
 * for details.
 * <p>
 * When layer nodes are moved in the tree, the
 * {@link ilog.views.IlvManagerLayer manager layers} are rearranged accordingly.
 */
public class IlvLayerTree extends IlvEditableTree {

    private TreeModelListener   treeModelListener = null;

    private JPopupMenu          popupMenu = null;

    /* The node over which the current click is performed. */
    private IlvMapLayerTreeNode currentNode = null;

    private JMenuItem           newLayerItem = null;
    private JMenuItem           deleteLayerItem = null;
    private JMenuItem           hideLayerItem = null;
    private JMenuItem           showAllLayersItem = null;
    private JMenuItem           raiseLayerItem = null;
    private JMenuItem           lowerLayerItem = null;
    private JMenuItem           toFrontItem = null;
    private JMenuItem           toBackItem = null;
    private JMenuItem           renameLayerItem = null;

    private boolean             showNewLayerMenu = true;
    private boolean             showDeleteLayerMenu = true;
    private boolean             showHideLayerMenu = true;
    private boolean             showAllLayersMenu = true;
    private boolean             showArrangeLayerMenu = true;
    private boolean             showRenameLayerMenu = true;
    /**
     * Filled on first resource-string lookup and reused afterwards.
     */
    static Class ownClass = null ;
   

    /** The constructor of the Swing based layer tree. */
    public IlvLayerTree() {
        super();
        setEditable(true);
        setShowsRootHandles(true);

        addTreeEditionListener(new TreeEditionListener() {
            @Override
            public boolean editionPerformed(TreeEditionEvent evt) {
	        boolean consumed = true;
	        
                TreePath startPath = evt.getStartPath();
                boolean startPathSelected =
                              getSelectionModel().isPathSelected(startPath);
                TreePath endPath = evt.getEndPath();
                // check for moved nodes
                if ((startPath != null) && (endPath != null)) {
                    
            	    // DRAG only decides whether a drop is acceptable; the tree is changed only in
            	    // the DROP branch below.
            	    if (evt.getType() == TreeEditionEvent.DRAG) { // drag
                        if (endPath.equals(startPath.getParentPath())) {
                            consumed = false; // veto drop on parent
			    if (endPath.equals(getRootPath()))
			        consumed = true; // but accept drop on root
                        } else if (startPath.equals(endPath.getParentPath()))
			    consumed = false; // veto drop on its own child
			else if (!endPath.getParentPath().equals(startPath.getParentPath())) {
			    // here, we check the style
			    IlvMapLayerTreeNode node = (IlvMapLayerTreeNode) startPath.getLastPathComponent();
			    Object o = node.getUserObject();
			    // A layer without a data source may be dragged only within its own level.
			    if ((o instanceof IlvMapLayer) && (((IlvMapLayer) o).getDataSource() == null))
			    	consumed = false;
			} else if (!endPath.equals(getRootPath()))
			    consumed = true; // dropped on the same level
		    }
            	    if (evt.getType() == TreeEditionEvent.DROP) { // drop
                        // A drop on the node's own parent is refused, except at the root, where
                        // the node is re-appended as the root's last child.
                        if (endPath.equals(startPath.getParentPath())) {
                            consumed = false; // veto drop on parent
			    if (endPath.equals(getRootPath())) {
				IlvMapLayerTreeModel m = getModelManager();
				m.activateListener(false);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)startPath.getLastPathComponent();
				DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode)endPath.getLastPathComponent();
				// Expansion is recorded before the node is removed and re-inserted, because the
				// tree drops the expanded state of paths that leave the model.
				HashSet oldExpandedNodes = getExpandedNodes();
				((DefaultTreeModel)m).removeNodeFromParent(node);
				((DefaultTreeModel)m).insertNodeInto(node, targetNode, targetNode.getChildCount());
				consumed = true; // and node is inserted as last child of the root
				m.arrangeLayers();
				m.activateListener(true);
				restoreExpandedNodes(oldExpandedNodes);
				getManager().reDraw();
			    }
                        } else if (startPath.equals(endPath.getParentPath()))
			    consumed = false; // veto drop on its own child
			else if (!endPath.getParentPath().equals(startPath.getParentPath())) {
			    // here, we check the style
			    IlvMapLayerTreeNode node = (IlvMapLayerTreeNode) startPath.getLastPathComponent();
			    Object o = node.getUserObject();
			    // A move to another level happens only for layers that have a data source.
			    if ((o instanceof IlvMapLayer) && (((IlvMapLayer) o).getDataSource() != null)) {
				HashSet oldExpandedNodes = getExpandedNodes();
			    	// insertAfter is the inverse of isBeforeSibling: when the target comes after
			    	// the dragged node, the node lands after the target, otherwise before it.
			    	moveNode(startPath, endPath, !isBeforeSibling(startPath, endPath));
				restoreExpandedNodes(oldExpandedNodes);
				TreePath newPath = new TreePath(startPath);
				makeVisible(newPath);
			    }
			} else if (!endPath.equals(getRootPath())) {
			    // dropped on the same level
			    HashSet oldExpandedNodes = getExpandedNodes();
			    moveNode(startPath, endPath, !isBeforeSibling(startPath, endPath));
			    restoreExpandedNodes(oldExpandedNodes);
			    TreePath newPath = new TreePath(startPath);
			    makeVisible(newPath);
			}
                    }
	        }
                // The move can change the selection, so a node that was selected before is
                // selected again afterwards.
                if (startPathSelected)
                    getSelectionModel().setSelectionPath(startPath);
                return consumed;
             }
        } );
	
	// expands or collapses nodes when the tree model changes
	treeModelListener = new TreeModelListener() {
	    public void treeNodesChanged(TreeModelEvent e) {
		Object children[] = e.getChildren();
		for (int i=0; i<children.length; i++) {
		    // Every node the model reports is expected to be an IlvMapLayerTreeNode; any other
		    // node type fails the cast.
		    DefaultMutableTreeNode node = (IlvMapLayerTreeNode)children[i];
		    TreePath modifiedNodePath = new TreePath(node.getPath());
		    if (IlvMapLayerTreeNode.isNodeVisible(node))
			expandPath(modifiedNodePath);
		    else
			collapsePath(modifiedNodePath);
		}
	    }
	    public void treeNodesInserted(TreeModelEvent e) {
		   // The root is expanded after each insertion so new top-level nodes show at once.
		   IlvLayerTree.this.expandPath(new TreePath(getModel().getRoot()));
	    }
	    public void treeNodesRemoved(TreeModelEvent e) {}
	    public void treeStructureChanged(TreeModelEvent e) {}
	};

    }
    
    /**
     * Scans the start node's parent and reports whether end is met before start. With children
     * A,B,C, dropping A on C gives false (A is met first) and dropping C on A gives true. It also
     * returns true when end is not among start's siblings.
     */
    boolean isBeforeSibling(TreePath startPath, TreePath endPath) {
	DefaultMutableTreeNode start = (DefaultMutableTreeNode) startPath.getLastPathComponent();
	DefaultMutableTreeNode end   = (DefaultMutableTreeNode) endPath.getLastPathComponent();
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) start.getParent();
	for (int i=0; i<parent.getChildCount(); i++) {
	    DefaultMutableTreeNode child = (DefaultMutableTreeNode)(parent.getChildAt(i));
	    if (child == end)
		return true;
	    if (child == start)
		return false;
	}
	return true;
    }

    void moveNode(TreePath startPath, TreePath endPath, boolean insertAfter) {
	DefaultMutableTreeNode start = (DefaultMutableTreeNode) startPath.getLastPathComponent();
	DefaultMutableTreeNode end   = (DefaultMutableTreeNode) endPath.getLastPathComponent();
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) start.getParent();

	// Let's see if we dropped a layer inside a compositeStyle and we should insert it inside instead of hidding
	Object endObject = end.getUserObject();
	IlvMapLayer endLayer=null;
	
	if (endObject instanceof IlvMapLayer) 
	  endLayer  = (IlvMapLayer) endObject;
	
	DefaultMutableTreeNode newParent;
	// The node stays under its old parent when the target is a sibling. It goes into the target
	// itself when the target layer has a composite style, and otherwise under the target's parent.
	if (start.getParent() == end.getParent()) {
	    newParent = parent;	    
	}
	else if (endLayer !=null && endLayer.getStyle() instanceof ilog.views.maps.graphic.style.IlvMapCompositeStyle)
	    newParent = end;	
	else 	     
	    newParent = (DefaultMutableTreeNode) end.getParent();
       
	IlvMapLayerTreeModel m = getModelManager();
	// The model listener stays off from the removal until arrangeLayers has run, and is switched
	// back on only after that.
	m.activateListener(false);
	((DefaultTreeModel)m).removeNodeFromParent(start);
	// The index is taken after the removal because removing start shifts later siblings down by
	// one. With A,B,C, moving A after C removes A, C is then at index 1, so A is inserted at 2,
	// giving B,C,A.
	int index = newParent.getIndex(end);
	if (insertAfter)
	    index++;
	     

	((DefaultTreeModel)m).insertNodeInto(start, newParent, index);
	// if style has been inherited by other layers move style throw layers children
	IlvMapLayerTreeModel.inheritStyle((IlvMapLayerTreeNode) start);
	// Brings the manager layers into line with the new tree order before the view is redrawn.
	m.arrangeLayers();
	m.activateListener(true);
	getManager().reDraw();
    }
    
    void makeNodeVisible(DefaultMutableTreeNode node) {
	TreePath modifiedNodePath = new TreePath(node.getPath());
	makeVisible(modifiedNodePath);
    }
	   
    /**
     * 
     * Processes mouse events occurring on this component.
     * @param event The mouse event.
     */
    public void processMouseEvent(MouseEvent event) {
      if (event.isPopupTrigger()) {
            JPopupMenu pop = getPopupMenu();
            if (pop != null) {
                int x = event.getX();
                int y = event.getY();
                TreePath path = getPathForLocation(x, y);
                // A right-click on empty space acts on the selected node, or on the root when
                // nothing is selected.
                if (path == null) {
                    TreePath selPath = getSelectionModel().getSelectionPath();
                    if (selPath != null) {
			currentNode = (IlvMapLayerTreeNode)
			    selPath.getLastPathComponent();
                    } else {
			currentNode = (IlvMapLayerTreeNode) getModel().getRoot();
                    }
                } else {
		    currentNode = (IlvMapLayerTreeNode) path.getLastPathComponent();
		    // A click over a row also selects that row, so the menu and the selection refer to the
		    // same node.
		    getSelectionModel().setSelectionPath(new TreePath(currentNode.getPath()));
                }
                if (deleteLayerItem != null) {
		    deleteLayerItem.setEnabled(currentNode != null &&
                		currentNode.getUserObject() instanceof IlvMapLayer);
		    deleteLayerItem.setVisible(isShowDeleteLayerMenu());
                }
                if (hideLayerItem != null) {
		    hideLayerItem.setEnabled(currentNode != null &&
                		currentNode.getUserObject() instanceof IlvMapLayer);
		    hideLayerItem.setVisible(isShowHideLayerMenu());
                }
                if (showAllLayersItem != null) {
                    String text;
                    if (currentNode != null) {
                        if (currentNode.getUserObject() instanceof IlvMapLayer) {
			    // The label depends on the node: one text for a layer node, another for the root.
			    text = IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
					    "IlvLayerTree.ShowAllSubLayerMenuItem");
                        } else {
			    text = IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
					    "IlvLayerTree.ShowAllLayerMenuItem");
                        }
			// Enabled only when some real children are hidden, that is, when the visible child
			// count differs from the real one.
			showAllLayersItem.setEnabled(currentNode.getRealChildCount() != 0 &&
					currentNode.getChildCount() != currentNode.getRealChildCount());
                        showAllLayersItem.setText(text);
			showAllLayersItem.setVisible(isShowAllLayersMenu());
                    }
                }

                if (newLayerItem != null) {
		    newLayerItem.setVisible(isShowNewLayerMenu());
                }
                if (raiseLayerItem != null) {
		    // Raise is offered only when a next sibling exists, and Lower only when a previous one
		    // exists.
		    raiseLayerItem.setEnabled(hasNextSibling(currentNode));
		    raiseLayerItem.setVisible(isShowArrangeLayerMenu());
                }
                if (lowerLayerItem != null) {
		    lowerLayerItem.setEnabled(hasPreviousSibling(currentNode));
		    lowerLayerItem.setVisible(isShowArrangeLayerMenu());
                }
                if (toFrontItem != null) {
		    toFrontItem.setEnabled(hasLastSibling(currentNode));
		    toFrontItem.setVisible(isShowArrangeLayerMenu());
                }
                if (toBackItem != null) {
		    toBackItem.setEnabled(hasFirstSibling(currentNode));
		    toBackItem.setVisible(isShowArrangeLayerMenu());
                }
                if (renameLayerItem != null) {
		    renameLayerItem.setEnabled(canRename(currentNode));
                }

                // The menu is shown before the event reaches the superclass.
                pop.show(this, x, y);
            }
        }
        try {
            super.processMouseEvent(event);
        } catch (NullPointerException exc) {
        	
        }
    }
    

    /**
     * The menu is built once, on first request.
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            populatePopup();
        }
        return popupMenu;
    }

    /**
     * popupMenu must already exist. Each call creates a new set of items, stores them in the
     * fields and adds them to that menu.
     */
    public void populatePopup() {
    	

        newLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			     "IlvLayerTree.NewLayerMenuItem"));
        newLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		IlvMapLayer layer = new IlvMapLayer();
		// A composite style lets other layers be dropped into this layer, since moveNode nests
		// nodes under layers with that style.
		layer.setStyle(new ilog.views.maps.graphic.style.IlvMapCompositeStyle());

		layer.setName(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
				"IlvLayerTree.NewLayerName"));
		IlvMapLayerTreeNode n = new IlvMapLayerTreeNode(layer);
		DefaultTreeModel model = (DefaultTreeModel) getModel();
	        // currentNode is set only by processMouseEvent, so this action relies on a popup
	        // having been opened first.
	        IlvMapLayerTreeNode cu= getCurrentNode(IlvLayerTree.this);   

		// The new layer becomes the last child of the node the menu was opened on.
		model.insertNodeInto(n, cu, cu.getChildCount());
	    }
        });
        popupMenu.add(newLayerItem);

        deleteLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			       "IlvLayerTree.DeleteLayerMenuItem"));
        deleteLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (getCurrentNode(IlvLayerTree.this) != null) {
                    Object obj = getCurrentNode(IlvLayerTree.this).getUserObject();
		    if (obj instanceof IlvMapLayer) {
			IlvMapLayer layer = (IlvMapLayer)obj;
			// The layer is removed from the model first, then detached from its manager, and the
			// view is redrawn last.
			getModelManager().removeChild(layer);
			layer.setManager(null);
			getManager().reDraw();
		    }
                }
	    }
        });
        popupMenu.add(deleteLayerItem);

        hideLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
				    "IlvLayerTree.HideLayerMenuItem"));
        hideLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (getCurrentNode(IlvLayerTree.this) != null) {
                    Object obj = getCurrentNode(IlvLayerTree.this).getUserObject();
		    if (obj instanceof IlvMapLayer) {
			ilog.views.maps.graphic.style.IlvMapStyle style = ((IlvMapLayer)obj).getStyle();
			if (style != null) {
			    // Hiding is done through the style; the model is reloaded so child counts reflect
			    // it, and the reload's collapse is undone afterwards.
			    style.setVisibleInTree(false);
			    HashSet oldExpandedNodes = getExpandedNodes();
			    ((DefaultTreeModel) getModel()).reload();
			    restoreExpandedNodes(oldExpandedNodes);
			}
		    }
                }
	    }
        });
        popupMenu.add(hideLayerItem);

        showAllLayersItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
                			   "IlvLayerTree.ShowAllLayerMenuItem"));
        showAllLayersItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		HashSet oldExpandedNodes = getExpandedNodes();
		IlvMapLayerTreeNode cu = getCurrentNode(IlvLayerTree.this);
        	if (cu != null)
		    	makeAllLayersVisibleInTree(cu);
        	else
                    makeAllLayersVisibleInTree((IlvMapLayerTreeNode) getModel().getRoot());
		((DefaultTreeModel) getModel()).reload();
		restoreExpandedNodes(oldExpandedNodes);
	    }
        });
        popupMenu.add(showAllLayersItem);
        
        raiseLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			    "IlvLayerTree.RaiseLayer"));
        raiseLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		HashSet oldExpandedNodes = getExpandedNodes();
         	raiseNode(getCurrentNode(IlvLayerTree.this));
		restoreExpandedNodes(oldExpandedNodes);
	    }
        });
        popupMenu.add(this.raiseLayerItem);

        lowerLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			    "IlvLayerTree.LowerLayer"));
        lowerLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		HashSet oldExpandedNodes = getExpandedNodes();
         	lowerNode(getCurrentNode(IlvLayerTree.this));
		restoreExpandedNodes(oldExpandedNodes);
	    }
        });
        popupMenu.add(this.lowerLayerItem);

        toFrontItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			    "IlvLayerTree.ToFrontLayer"));
        toFrontItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		HashSet oldExpandedNodes = getExpandedNodes();
         	bringToFront(getCurrentNode(IlvLayerTree.this));
		restoreExpandedNodes(oldExpandedNodes);
	    }
        });
        popupMenu.add(this.toFrontItem);

        toBackItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			    "IlvLayerTree.ToBackLayer"));
        toBackItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
		HashSet oldExpandedNodes = getExpandedNodes();
         	sendToBack(getCurrentNode(IlvLayerTree.this));
		restoreExpandedNodes(oldExpandedNodes);
	    }
        });
        popupMenu.add(this.toBackItem);

        renameLayerItem = new JMenuItem(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass),
        			    "IlvLayerTree.RenameLayer"));
        renameLayerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
			 startRenaming(getCurrentNode(IlvLayerTree.this));
	    }
        });
        popupMenu.add(this.renameLayerItem);
    }

    // arrange operations on layers
    
    boolean hasNextSibling(IlvMapLayerTreeNode node) {
	return getNextSibling(node) != null;
    }

    void raiseNode(IlvMapLayerTreeNode node) {
	swapWithNext(node);
    }

    /**
     * Returns the tree node of the map layer that owns the manager layer at the next index, or
     * null if there is none. This works only when the layer maps to exactly one manager layer.
     */
    IlvMapLayerTreeNode getForwardNeighbor(IlvMapLayerTreeNode node) {
	Object obj = node.getUserObject();
	if (obj instanceof IlvMapLayer) {
	    IlvMapLayer layer = (IlvMapLayer)obj;
	    // we can arrange only layers that are associated to a single manager layer
	    IlvManagerLayer[] ml = layer.getManagerLayers();
	    if (ml.length == 1) {
		IlvManagerLayer managerLayer = ml[0];
		int index = managerLayer.getIndex();
		// An index of -1 means the manager layer is not in a manager.
		if (index == -1)
		    return null;
		IlvManager manager = managerLayer.getManager();
		if (manager == null)
		    return null;
		if (index >= manager.getLayersCount())
		    return null;
		managerLayer = manager.getManagerLayer(index+1);
		IlvMapLayer l = IlvMapLayer.get(managerLayer);
		if (l == null)
		    return null;
		return l.getNode();
	    }
	}
	return null;
    }

    IlvMapLayerTreeNode getNextSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)node.getParent();
	if (parent == null)
	    return null;
	int index = parent.getIndex(node);
	if (index >= parent.getChildCount() - 1)
	    return null;	
	return (IlvMapLayerTreeNode) parent.getChildAt(index+1);
    }

    void moveForward(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode ref = getForwardNeighbor(node);
	if(ref == null)
	    return;
	TreePath startPath = new TreePath(node.getPath());
	TreePath endPath = new TreePath(ref.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(startPath);
	moveNode(startPath, endPath, true);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(startPath);
    }

    /**
     * Moves node after its next sibling: with A,B,C, raising A gives B,A,C.
     */
    void swapWithNext(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode sibling = getNextSibling(node);
	if (sibling == null)
	    return;

	// moveNode reads only the last component of each path, so a one-element path built from the
	// sibling is enough here and in the other swap methods.
	TreePath startPath = new TreePath(sibling);
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, true);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    boolean hasPreviousSibling(IlvMapLayerTreeNode node) {
	return getPreviousSibling(node) != null;
    }

    void lowerNode(IlvMapLayerTreeNode node) {
	swapWithPrevious(node);
    }

    /**
     * Same as getForwardNeighbor, but for the manager layer at the previous index. Index 0 has no
     * backward neighbor.
     */
    IlvMapLayerTreeNode getBackwardNeighbor(IlvMapLayerTreeNode node) {
	Object obj = node.getUserObject();
	if (obj instanceof IlvMapLayer) {
	    IlvMapLayer layer = (IlvMapLayer)obj;
	    // we can arrange only layers that are associated to a single manager layer
	    IlvManagerLayer[] ml = layer.getManagerLayers();
	    if (ml.length == 1) {
		IlvManagerLayer managerLayer = ml[0];
		int index = managerLayer.getIndex();
		if (index == -1)
		    return null;
		IlvManager manager = managerLayer.getManager();
		if (manager == null)
		    return null;
		if (index <= 0)
		    return null;
		managerLayer = manager.getManagerLayer(index-1);
		IlvMapLayer l = IlvMapLayer.get(managerLayer);
		if (l == null)
		    return null;
		return l.getNode();
	    }
	}
	return null;
    }
    
    void moveBackward(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode ref = getBackwardNeighbor(node);
	if(ref == null)
	    return;
	TreePath startPath = new TreePath(node.getPath());
	TreePath endPath = new TreePath(ref.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(startPath);
	moveNode(startPath, endPath, false);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(startPath);
    }

    IlvMapLayerTreeNode getPreviousSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)node.getParent();
	if (parent == null)
	    return null;
	int index = parent.getIndex(node);
	if (index <= 0)
	    return null;	
	return (IlvMapLayerTreeNode) parent.getChildAt(index-1);
    }

    /**
     * Moves node before its previous sibling: with A,B,C, lowering C gives A,C,B.
     */
    void swapWithPrevious(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)node.getParent();
	if (parent == null)
	    return;
	int index = parent.getIndex(node);
	if (index <= 0)
	    return;	
	TreePath startPath = new TreePath(parent.getChildAt(index-1));
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, false);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    boolean hasLastSibling(IlvMapLayerTreeNode node) {
	return getLastSibling(node) != null;
    }

    void bringToFront(IlvMapLayerTreeNode node) {
	swapWithLastSibling(node);
    }

    IlvMapLayerTreeNode getLastSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)node.getParent();
	if (parent == null)
	    return null;
	int index = parent.getIndex(node);
	int count = parent.getChildCount();
	if (index >= count - 1)
	    return null;	
	return (IlvMapLayerTreeNode) parent.getChildAt(count - 1);
    }

    /**
     * Returns the tree node of the map layer owning the manager's last (highest index) manager
     * layer.
     */
    IlvMapLayerTreeNode getTopNode(IlvMapLayerTreeNode node) {
	Object obj = node.getUserObject();
	if (obj instanceof IlvMapLayer) {
	    IlvMapLayer layer = (IlvMapLayer)obj;
	    // we can arrange only layers that are associated to a single manager layer
	    IlvManagerLayer[] ml = layer.getManagerLayers();
	    if (ml.length == 1) {
		IlvManagerLayer managerLayer = ml[0];
		int index = managerLayer.getIndex();
		if (index == -1)
		    return null;
		IlvManager manager = managerLayer.getManager();
		if (manager == null)
		    return null;
		int layerCount = manager.getLayersCount();
		if (index >= layerCount)
		    return null;
		managerLayer = manager.getManagerLayer(layerCount-1);
		IlvMapLayer l = IlvMapLayer.get(managerLayer);
		if (l == null)
		    return null;
		return l.getNode();
	    }
	}
	return null;
    }

    /**
     * Moves node after the last sibling: with A,B,C, bringing A to front gives B,C,A.
     */
    void swapWithLastSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode sibling = getLastSibling(node);
	if (sibling == null)
	    return;
	TreePath startPath = new TreePath(sibling);
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, true);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    void swapWithTopNode(IlvMapLayerTreeNode node) {
	DefaultMutableTreeNode topNode = getTopNode(node);
	if (topNode == null)
	    return;
	TreePath startPath = new TreePath(topNode.getPath());
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, true);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    boolean hasFirstSibling(IlvMapLayerTreeNode node) {
	return getFirstSibling(node) != null;
    }

    void sendToBack(IlvMapLayerTreeNode node) {
	swapWithFirstSibling(node);
    }

    /**
     * Returns the tree node of the map layer owning manager layer 0, or null when this layer is
     * already at index 0.
     */
    IlvMapLayerTreeNode getBottomNode(IlvMapLayerTreeNode node) {
	Object obj = node.getUserObject();
	if (obj instanceof IlvMapLayer) {
	    IlvMapLayer layer = (IlvMapLayer)obj;
	    // we can arrange only layers that are associated to a single manager layer
	    IlvManagerLayer[] ml = layer.getManagerLayers();
	    if (ml.length == 1) {
		IlvManagerLayer managerLayer = ml[0];
		int index = managerLayer.getIndex();
		if (index == -1)
		    return null;
		IlvManager manager = managerLayer.getManager();
		if (manager == null)
		    return null;
		if (index <= 0)
		    return null;
		managerLayer = manager.getManagerLayer(0);
		IlvMapLayer l = IlvMapLayer.get(managerLayer);
		if (l == null)
		    return null;
		return l.getNode();
	    }
	}
	return null;
    }

    IlvMapLayerTreeNode getFirstSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode parent = (IlvMapLayerTreeNode)node.getParent();
	if (parent == null)
	    return null;
	int index = parent.getIndex(node);
	if (index <= 0)
	    return null;	
	return (IlvMapLayerTreeNode) parent.getChildAt(0);
    }

    /**
     * Moves node before the first sibling: with A,B,C, sending C to back gives C,A,B.
     */
    void swapWithFirstSibling(IlvMapLayerTreeNode node) {
	IlvMapLayerTreeNode sibling = getFirstSibling(node);
	if (sibling == null)
	    return;
	TreePath startPath = new TreePath(sibling);
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, false);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    void moveToBottom(IlvMapLayerTreeNode node) {
	DefaultMutableTreeNode bottomNode = getBottomNode(node);
	if (bottomNode == null)
	    return;
	TreePath startPath = new TreePath(bottomNode.getPath());
	TreePath endPath = new TreePath(node.getPath());
	boolean startPathSelected =
	    getSelectionModel().isPathSelected(endPath);
	moveNode(endPath, startPath, false);
	if (startPathSelected)
	    getSelectionModel().setSelectionPath(endPath);
	makeVisible(new TreePath(endPath));		    
    }

    // rename operation

    boolean canRename(IlvMapLayerTreeNode node) {
	// The root has no parent, so it can never be renamed.
	return (node != null) && (node.getParent() != null) && isAllowRename();
    }

    /**
     * Starts in-place editing by queueing an F2 press and release, F2 being the JTree key for
     * starting an edit.
     */
    void startRenaming(IlvMapLayerTreeNode node) {
	if (node == null)
	    return;
	// simulates an F2 key stroke to start in-place editing
	KeyEvent keyPressedEvent =
	    new KeyEvent(IlvLayerTree.this,
			 KeyEvent.KEY_PRESSED,
			 System.currentTimeMillis(),
			 0,
			 KeyEvent.VK_F2,
			 KeyEvent.CHAR_UNDEFINED);
	// postEvent only queues the event. When called on the event thread, both events are dispatched
	// after this method returns.
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(keyPressedEvent);  
	try {
		// The pause separates the timestamps of the press and the release by at least 64 ms. An
		// interrupt just ends the pause early.
		Thread.sleep(64);
	    } catch (InterruptedException e) {
	}
	KeyEvent keyReleasedEvent =
	    new KeyEvent(IlvLayerTree.this,
			 KeyEvent.KEY_RELEASED,
			 System.currentTimeMillis(),
			 0,
			 KeyEvent.VK_F2,
			 KeyEvent.CHAR_UNDEFINED);
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(keyReleasedEvent);
    }

    /**
     * Returns whether the map layer tree must show the All Layers item. It is
     * true by default.
     * @see #setShowAllLayersMenu
     * @return Whether the popup menu must show a All Layers menu item.
     */
    public boolean isShowAllLayersMenu() {
        return showAllLayersMenu;
    }

    /**
     * Defines whether the map layer tree must show the All Layers item in the popup
     * menu.
     * @see #isShowAllLayersMenu
     * @param show If true shows a All Layers menu item in the popup menu.
     */
    public void setShowAllLayersMenu(boolean show) {
        this.showAllLayersMenu = show;
    }

    /**
     * Returns whether the map layer tree must show the Hide Layer item. It is
     * true by default.
     * @see #setShowHideLayerMenu
     * @return Whether the popup menu must show a Hide Layer menu item.
     */
    public boolean isShowHideLayerMenu() {
        return showHideLayerMenu;
    }

    /**
     * Defines whether the map layer tree must show the Hide Layer item in the popup
     * menu.
     * @see #isShowHideLayerMenu
     * @param show If true shows a Hide Layer menu item in the popup menu.
     */
    public void setShowHideLayerMenu(boolean show) {
        this.showHideLayerMenu = show;
    }

    /**
     * Returns whether the map layer tree must show the New Layer item. It is
     * true by default.
     * @see #setShowNewLayerMenu
     * @return Whether the popup menu must show a New Layer menu item.
     */
    public boolean isShowNewLayerMenu() {
        return showNewLayerMenu;
    }

    /**
     * Defines whether the map layer tree must show the New Layer item in the popup
     * menu.
     * @see #isShowNewLayerMenu
     * @param show If true shows a New Layer menu item in the popup menu.
     */
    public void setShowNewLayerMenu(boolean show) {
        this.showNewLayerMenu = show;
    }

    /**
     * Returns whether the map layer tree must show the Remove Layer item. It is
     * true by default.
     * @see #setShowDeleteLayerMenu
     * @return Whether the popup menu must show a Remove Layer menu item.
     */
    public boolean isShowDeleteLayerMenu() {
        return showDeleteLayerMenu;
    }

    /**
     * Defines whether the map layer tree must show the Remove Layer item in the popup
     * menu.
     * @see #isShowDeleteLayerMenu
     * @param show If true shows a Remove Layer menu item in the popup menu.
     */
    public void setShowDeleteLayerMenu(boolean show) {
        this.showDeleteLayerMenu = show;
    }

    /**
     * Returns whether the map layer tree must show the items for arranging layers. It is
     * true by default.
     * @see #setShowArrangeLayerMenu
     * @return Whether the popup menu must show the Arrange Layer items.
     */
    public boolean isShowArrangeLayerMenu() {
        return showArrangeLayerMenu;
    }

    /**
     * Defines whether the map layer tree must show the items for arranging layers in the popup
     * menu.
     * @see #isShowArrangeLayerMenu
     * @param show If true shows the Arrange Layer items in the popup menu.
     */
    public void setShowArrangeLayerMenu(boolean show) {
        this.showArrangeLayerMenu = show;
    }

    /**
     * Returns whether the map layer tree must show the Rename item. It is
     * true by default.
     * @see #setShowRenameLayerMenu
     * @return Whether the popup menu must show a Rename menu item.
     */
    public boolean isShowRenameLayerMenu() {
        return showRenameLayerMenu;
    }

    /**
     * Defines whether the map layer tree must show the rename item in the popup
     * menu.
     * @see #isShowRenameLayerMenu
     * @param show If true shows a Rename menu item in the popup menu.
     */
    public void setShowRenameLayerMenu(boolean show) {
        this.showRenameLayerMenu = show;
    }

    /* retrieves expanded nodes */
    HashSet getExpandedNodes() {
	HashSet result = new HashSet();
	IlvMapLayerTreeNode root = (IlvMapLayerTreeNode)((DefaultTreeModel)getModel()).getRoot();
	Enumeration nodes = root.preorderEnumeration();
	while(nodes.hasMoreElements()) {
	    DefaultMutableTreeNode node =
		(IlvMapLayerTreeNode)nodes.nextElement();
	    TreePath nodePath = new TreePath(node.getPath());
	    if(isExpanded(nodePath))
		result.add(node);
	}
	return result;
    }

    /* restores expanded nodes */
    void restoreExpandedNodes(HashSet oldExpandedNodes) {
	IlvMapLayerTreeNode root = (IlvMapLayerTreeNode)((DefaultTreeModel)getModel()).getRoot();
	Enumeration nodes = root.preorderEnumeration();
	while(nodes.hasMoreElements()) {
	    DefaultMutableTreeNode node =
		(IlvMapLayerTreeNode)nodes.nextElement();
	    if(oldExpandedNodes.contains(node)) {
		// Only nodes that are still visible in the tree are re-expanded; hidden nodes stay
		// collapsed even if they were expanded before.
		if (IlvMapLayerTreeNode.isNodeVisible(node)) {
		    TreePath nodePath = new TreePath(node.getPath());
		    setExpandedState(nodePath, true);
		}
	    }
	}
    }

    public String getToolTipText(MouseEvent event) {
	TreePath treePath = getPathForLocation(event.getX(), event.getY());
	if (treePath != null) {
	    Object c = treePath.getLastPathComponent();
	    if (c instanceof IlvMapLayerTreeNode) {
		IlvMapLayerTreeNode tipNode = (IlvMapLayerTreeNode)c;
		if(tipNode != null) {
		    Object o = tipNode.getUserObject();
		    if(o instanceof IlvMapLayer) {
			    	IlvMapLayer layer = (IlvMapLayer)o;
				// The tooltip names the layer's data source. Nodes without one fall back to the
				// superclass tooltip.
				if(layer.getDataSource() != null)
					return MessageFormat.format(IlvMapUtil.getString((ownClass == null?(ownClass = loadClass("ilog.views.maps.beans.IlvLayerTree")):ownClass), "IlvLayerTree.LayerInfo"), layer.getDataSource().getName());
			    	
		    }
		}	    
	    }
	}
	return super.getToolTipText(event);
    }

    static void makeAllLayersVisibleInTree(IlvMapLayerTreeNode node) {
	Object obj = node.getUserObject();
	if (obj instanceof IlvMapLayer) {
	    IlvMapLayer layer = (IlvMapLayer)obj;
	    ilog.views.maps.graphic.style.IlvMapStyle style = layer.getStyle();
	    if (style != null)
		style.setVisibleInTree(true);
	}
	// Recurses over real children, so nodes that are currently hidden in the tree are reached too.
	for(int i = 0; i < node.getRealChildCount(); i++) {
	    makeAllLayersVisibleInTree(
	        (IlvMapLayerTreeNode) (node.getRealChildAt(i)));
	}
    }

    /**
     * Returns the index of the
     * {@link ilog.views.IlvManagerLayer IlvManagerLayer} object
     * <code>layer</code> among the manager layers of all map layers of the
     * tree model, or -1 if it is not found.
     */
    int indexOfLayerNode(IlvManagerLayer layer) {
	int result = 0;
	Enumeration nodes = getModelManager().getEnumeration();
	while (nodes.hasMoreElements()) {
	    Object obj = ((DefaultMutableTreeNode)(nodes.nextElement())).getUserObject();
	    if(obj instanceof IlvMapLayer) {
		IlvMapLayer mapLayer = (IlvMapLayer)obj;
		IlvManagerLayer[] managerLayers = mapLayer.getManagerLayers();
		for(int i = 0; i < managerLayers.length; i++) {
		    if(managerLayers[i] == layer)
			return result;
		    result++;
		}
	    }
	}
	return -1;
    }
	
	/**
	 * The tree model listener is moved from the old model to the new one, and the root row is
	 * hidden for any non-null model.
	 */
	public void setModel(final TreeModel newModel) {
			TreeModel oldModel = getModel();
			if (oldModel != null)
				oldModel.removeTreeModelListener(treeModelListener);
			super.setModel(newModel);
			if (newModel != null) {
				setRootVisible(false);
				newModel.addTreeModelListener(treeModelListener);
			}
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause, so callers need no checked handling.
     */
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}

    /**
     * Static accessor so the menu action classes can read the node the popup was opened on.
     */
    static IlvMapLayerTreeNode getCurrentNode(IlvLayerTree tree) {
	return tree.currentNode;
    }

}
