/*
 * Shows a modal-less Swing dialog for exporting map layers. It offers a latitude/longitude
 * rectangle, one vector and one raster exporter choice, and a tree of the map layers. The panel is
 * wrapped in a JOptionPane, whose value property drives the dialog: choosing the export button
 * runs doExport, which copies the chosen exporters and rectangle into a lazily created
 * IlvMapExportManager and hands it the layers behind the selected tree nodes. Exporters are
 * offered only after register calls add them to the combos. Each showing first resets the pane's
 * value and re-syncs the layer tree with the view's manager.
 */
package ilog.views.maps.export;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.beans.editor.IlvCoordinatePanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A dialog that lists the map layers and allows the user to choose the
 * exporters and the export region before performing the export operation.
 */
public class IlvMapExportDialog
    extends JDialog
{
    /**
     * Button and combo labels loaded once per class; the combos compare against the doNotExport
     * instance by identity, which works because that same String object is the item added to both
     * combos.
     */
    private static final String exportOptionText =
	IlvMapUtil.getString
	(IlvMapExportDialog.class, "IlvMapExportDialog.ExportOption");
    private static final String cancelOptionText =
	IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.CancelOption");
    private static final String resetOptionText =
	IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.ResetOption");
    private static final String doNotExportOptionText =
	IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.DoNotExportOption");

    private IlvManagerView view;
    /**
     * Created on the first export and reused afterwards; each export overwrites its exporters and
     * region.
     */
    private IlvMapExportManager exportManager;
    private JPanel contentPanel;
    private IlvCoordinatePanelFactory.CoordRectangleInputPanel coordRectanglePanel;
    /**
     * Holds the doNotExport string first, then whatever exporters were registered, in registration
     * order.
     */
    private JComboBox vectorialExporterCombo = new JComboBox();    
    private JComboBox rasterExporterCombo = new JComboBox();

    //a tree of the map layers; selecting a node also selects its children
    private JTree layerTree = null;


    /**
     * This dialog belongs to the view's parent frame.
     * @param view The view from which the map data will be exported.
     */
    public IlvMapExportDialog(IlvManagerView view)
	throws HeadlessException
    {
	// The owner is the frame found above the view, so the dialog stays with that window.
	super(JOptionPane.getFrameForComponent(view));
	this.view = view;
	// Must run before the JOptionPane is built, because it creates contentPanel.
	buildUi();
	final JOptionPane optionPane =
	    new JOptionPane(contentPanel,
			    JOptionPane.PLAIN_MESSAGE,
			    JOptionPane.OK_CANCEL_OPTION,
			    null,
			    new String[] {exportOptionText, cancelOptionText});
	setContentPane(optionPane);

	// The pane sets its value to the clicked button's label, and this listener reacts to that
	// value change.
	optionPane.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		// The isVisible test ignores the reset value set in setVisible(true), which happens before
		// the dialog is shown.
		if (isVisible()
		    && (e.getSource() == optionPane)
		    && (prop.equals(JOptionPane.VALUE_PROPERTY)))  {
		    if (optionPane.getValue().equals(exportOptionText)) {		
			doExport();
		    }

		    // Export and Cancel both hide the dialog; only the reset value, which is never a
		    // button, leaves it open.
		    if (!optionPane.getValue().equals(resetOptionText)) {
			setVisible(false);
		    }

		}
	    }
	});

	setTitle(IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.Title"));
	// The window's close control does nothing, so the dialog is left only through the two buttons.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	pack();

    }

    private void buildUi() {
	contentPanel = new JPanel(new BorderLayout());

	JPanel ctrlPanel = new JPanel(new GridBagLayout());
	// The display preferences supply the coordinate formatter used to show and parse the
	// rectangle's corners.
	IlvDisplayPreferences dp = IlvDisplayPreferencesProperty.GetDisplayPreferences(view.getManager());
	coordRectanglePanel =
	    IlvCoordinatePanelFactory.createCoordRectangleInputPanel(view, dp.getCoordinateFormatter());
	// Bounds are in radians: latitude from -π/2 to π/2, longitude from -π to π.
	coordRectanglePanel.setLatLonMax(Math.PI/2, Math.PI);
	coordRectanglePanel.setLatLonMin(-Math.PI/2, -Math.PI);
	
	// As the first item added, this entry is the initial selection, so by default nothing is
	// exported.
	vectorialExporterCombo.addItem(doNotExportOptionText);
	rasterExporterCombo.addItem(doNotExportOptionText);
	
 	final JButton vectorialSettingsButton =
 	    new JButton(IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.VectorialSettingsButton"));
	vectorialSettingsButton.setEnabled(false);
	// Preferred height is cut by 3 pixels; the same is done for the raster button below.
	Dimension d =vectorialSettingsButton.getPreferredSize();
	d.setSize(d.getWidth(), d.getHeight()-3);
	vectorialSettingsButton.setPreferredSize(d);
	vectorialExporterCombo.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    // Enabled exactly when a real exporter is chosen, which keeps the cast in the action
		    // listener from ever seeing the string.
		    vectorialSettingsButton.setEnabled(vectorialExporterCombo.getSelectedItem() != doNotExportOptionText);
		}
	    });
	vectorialSettingsButton.addActionListener
	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			((IlvMapExportManager.IlvMapExporter)vectorialExporterCombo.getSelectedItem()).showConfigurationDialog(IlvMapExportDialog.this);
		    }
		});

 	final JButton rasterSettingsButton =
 	    new JButton(IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.RasterSettingsButton"));
 	rasterSettingsButton.setEnabled(false);
	d =rasterSettingsButton.getPreferredSize();
	d.setSize(d.getWidth(), d.getHeight()-3);
	rasterSettingsButton.setPreferredSize(d);
 	rasterSettingsButton.addActionListener
 	    (new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			((IlvMapExportManager.IlvMapExporter)rasterExporterCombo.getSelectedItem()).showConfigurationDialog(IlvMapExportDialog.this);
		    }
 		});
 	rasterExporterCombo.addItemListener(new ItemListener() {
 		public void itemStateChanged(ItemEvent e) {
 		    rasterSettingsButton.setEnabled(rasterExporterCombo.getSelectedItem() != doNotExportOptionText);
 		}
 	    });	

	// The rectangle panel spans all three columns of row 0; rows 1 and 2 hold label, combo and
	// settings button.
	ctrlPanel.add
	    (coordRectanglePanel,
	     new GridBagConstraints(0,
				    0,
				    3,
				    1,
				    0,
				    0,
				    GridBagConstraints.CENTER,
				    GridBagConstraints.NONE,
				    new Insets(0, 0, 0, 0),
				    0,
				    0));
	
	String vectorialLabelStr =
	    IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.VectorExporterLabel");
	ctrlPanel.add(new JLabel(vectorialLabelStr),
		      new GridBagConstraints(0,
					     1,
					     1,
					     1,
					     0,
					     0,
					     GridBagConstraints.LINE_END,
					     GridBagConstraints.NONE,
					     new Insets(0, 5, 0, 10),
					     0,
					     0));
	// Weight 1 gives this combo the spare width; the raster combo shares column 1 and so widens
	// with it.
	ctrlPanel.add(vectorialExporterCombo,
		      new GridBagConstraints(1,
					     1,
					     1,
					     1,
					     1,
					     0,
					     GridBagConstraints.CENTER,
					     GridBagConstraints.HORIZONTAL,
					     new Insets(5, 0, 5, 0),
					     0,
					     0));
	ctrlPanel.add
	    (vectorialSettingsButton,
	     new GridBagConstraints(2,
				    1,
				    1,
				    1,
				    0,
				    0,
				    GridBagConstraints.LINE_START,
				    GridBagConstraints.NONE,
				    new Insets(0, 5, 0, 5),
				    0,
				    0));
	
	String rasterLabelStr =
	    IlvMapUtil.getString(IlvMapExportDialog.class, "IlvMapExportDialog.RasterExporterLabel");
	ctrlPanel.add(new JLabel(rasterLabelStr),
		      new GridBagConstraints(0,
					     2,
					     1,
					     1,
					     0,
					     0,
					     GridBagConstraints.LINE_END,
					     GridBagConstraints.NONE,
					     new Insets(0, 5, 0, 10),
					     0,
					     0));
	ctrlPanel.add(rasterExporterCombo,
		      new GridBagConstraints(1,
					     2,
					     1,
					     1,
					     0,
					     0,
					     GridBagConstraints.CENTER,
					     GridBagConstraints.HORIZONTAL,
					     new Insets(5, 0, 5, 0),
					     0,
					     0));
	ctrlPanel.add(rasterSettingsButton,
		      new GridBagConstraints(2,
					     2,
					     1,
					     1,
					     0,
					     0,
					     GridBagConstraints.LINE_START,
					     GridBagConstraints.NONE,
					     new Insets(0, 5, 0, 5),
					     0,
					     0));
	contentPanel.add(ctrlPanel, BorderLayout.NORTH);
	
	layerTree = new JTree();
	layerTree.setEditable(false);
	layerTree.setRootVisible(false);
	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	Font f = layerTree.getFont();
	// Tree labels use the tree font one point smaller, and the renderer shows no icons.
	renderer.setFont(new Font(f.getFamily(), f.getStyle(), f.getSize()-1));
	renderer.setLeafIcon(null);
	renderer.setClosedIcon(null);
	renderer.setOpenIcon(null);
	layerTree.setCellRenderer(renderer);

	
	// Extends selection to subtrees: adding, setting or removing one path applies the same change
	// to all its descendants. Only these three single-path calls propagate.
	DefaultTreeSelectionModel stm = new DefaultTreeSelectionModel() {
		void setPathSelectedRecursive(TreePath tp, boolean b) {
		    if (b) {
			// The isPathSelected guard ends the recursion: addSelectionPath calls back into this
			// method, so children are revisited, but already-selected paths are skipped. Selecting
			// A with child B and grandchild C adds A, then B, whose own call adds C.
			if (!this.isPathSelected(tp)) {
			    this.addSelectionPath(tp);
			}
		    } else {
			if (this.isPathSelected(tp)) {
			    this.removeSelectionPath(tp);
			}
		    }
		    TreeNode currentTreeNode = (TreeNode) tp.getLastPathComponent();

		    for (int i = 0; i < currentTreeNode.getChildCount(); i++) {
			TreePath childTreePath = tp.pathByAddingChild(currentTreeNode.getChildAt(i));
			setPathSelectedRecursive(childTreePath, b);
		    }	    
		}
		public void addSelectionPath(TreePath tp) {
		    super.addSelectionPath(tp);
		    setPathSelectedRecursive(tp, true);
		}
		public void setSelectionPath(TreePath tp) {
		    // The superclass call replaces the whole selection with this one path, then its
		    // descendants are added to it.
		    super.setSelectionPath(tp);
		    setPathSelectedRecursive(tp, true);
		}
		public void removeSelectionPath(TreePath tp) {
		    super.removeSelectionPath(tp);
		    setPathSelectedRecursive(tp, false);
		}
	    };
	layerTree.setSelectionModel(stm);
	// Allows a node, its descendants and unrelated paths to be selected together.
	layerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

	JScrollPane scrollPane = new JScrollPane(layerTree);
	contentPanel.add(scrollPane, BorderLayout.CENTER);

	// Called last, once layerTree exists.
	refreshLayerTree();
    }

    private void refreshLayerTree() {
	// The tree model is stored as a property of the view's manager, so it always reflects the
	// current layers.
	IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty.GetMapLayerTreeModel(view.getManager());
	// The model is replaced only when it differs, because setting a model on a JTree clears its
	// selection; keeping it preserves the user's choice between showings.
	if (layerTree.getModel() != treeModel) {
	    layerTree.setModel(treeModel);
	}

	// Starts at the hidden root so every level below it is expanded.
	setTreeExpanded(layerTree, new TreePath(layerTree.getModel().getRoot()), true);
    }
    
    /**
     * Visits children before the path itself, so expanding or collapsing reaches the whole subtree
     * under treepath.
     */
    private void setTreeExpanded(JTree tree, TreePath treepath, boolean expand) {
	TreeNode currentTreeNode = (TreeNode) treepath.getLastPathComponent();
	if (currentTreeNode.getChildCount() >= 0) {
	    Enumeration<?> e = currentTreeNode.children();
	    while (e.hasMoreElements()) {
		TreeNode node = (TreeNode)e.nextElement();
		TreePath  childTreePath = treepath.pathByAddingChild(node);
		setTreeExpanded(tree, childTreePath, expand);
	    }	   
	}

	if (expand) {
	    tree.expandPath(treepath);
	} else {
	    tree.collapsePath(treepath);
	}

    }
    
    private void doExport() {
	if (exportManager == null) {
	    exportManager = new IlvMapExportManager();
	}
	boolean doEnable = false;

	// Each combo maps to one exporter slot of the manager; null clears a slot so a previous
	// export's choice is not reused.
	if(vectorialExporterCombo.getSelectedItem() == doNotExportOptionText) {
	    //clear vectorial exporter
	    exportManager.setVectorialExporter(null);
	} else {
	    exportManager.setVectorialExporter((IlvMapExportManager.IlvMapExporter)vectorialExporterCombo.getSelectedItem());
	    doEnable = true;
	}
 
	if(rasterExporterCombo.getSelectedItem() == doNotExportOptionText) {
	    //clear raster exporter
	    exportManager.setRasterExporter(null);
	} else {
	    exportManager.setRasterExporter((IlvMapExportManager.IlvMapExporter)rasterExporterCombo.getSelectedItem());
	    doEnable = true;
	}

	
	// Longitude goes in as x and latitude as y; the manager orders the corners itself, so min and
	// max may come in either order.
	exportManager.setExportRegion(coordRectanglePanel.getLonMin(),
				      coordRectanglePanel.getLatMin(),
				      coordRectanglePanel.getLonMax(),
				      coordRectanglePanel.getLatMax());

	// With both combos on doNotExport the region is still stored, but nothing is exported.
	if (!doEnable) {
	    return;
	}

	ArrayList<Object> layerList = new ArrayList<Object>();
	// JTree returns null when nothing is selected, so an empty selection exports nothing.
	TreePath[] paths =  layerTree.getSelectionPaths();
	if (paths == null || paths.length == 0) {
	    return;
	}
	for (int i = 0; i < paths.length; i++) {
	    TreePath path = paths[i];
	    // The last component of each path is the selected node; its user object is taken as the
	    // layer. Because subtree selection adds both a parent and its children, a layer list can
	    // hold a parent with its children.
	    IlvMapLayerTreeNode node =
		(IlvMapLayerTreeNode)path.getPathComponent(path.getPathCount()-1);
	    // Keeps each user object once even if several selected paths carry it.
	    if (!layerList.contains(node.getUserObject())) {
		layerList.add(node.getUserObject());
	    }
	}
	// Every user object must be an IlvMapLayer, or the copy into the typed array fails.
	IlvMapLayer []layers = (IlvMapLayer[])layerList.toArray(new IlvMapLayer[]{});
	exportManager.exportMapLayers(layers);
    }


    /**
     * Registers a vector exporter, so it can be
     * used to export vector data.
     * @see #unregisterVectorExporter
     * @see #unregisterRasterExporter
     * @param exporter a non null exporter to register. 
     */
    public void registerVectorExporter(IlvMapExportManager.IlvMapExporter exporter) {
	// Appended after existing entries; registering the same exporter twice lists it twice. Its
	// toString gives the label shown.
	vectorialExporterCombo.addItem(exporter);
    }

    /**
     * Registers a raster exporter, so it can be
     * used to export raster data.
     * @see #unregisterRasterExporter
     * @see #unregisterVectorExporter
     * @param exporter a non null exporter to register. 
     */    
    public void registerRasterExporter(IlvMapExportManager.IlvMapExporter exporter) {
	rasterExporterCombo.addItem(exporter);
    }

    /**
     * Unregisters a vector exporter.
     * @see #registerVectorExporter
     * @see #unregisterRasterExporter
     * @see #registerRasterExporter
     */
    public void unregisterVectorExporter(IlvMapExportManager.IlvMapExporter exporter) {
	// If the removed exporter was selected, the combo moves its selection and the item listener
	// updates the settings button.
	vectorialExporterCombo.removeItem(exporter);
    }    

    /**
     * Unregisters a raster exporter.
     * @see #registerVectorExporter
     * @see #unregisterVectorExporter
     * @see #registerRasterExporter
     */
    public void unregisterRasterExporter(IlvMapExportManager.IlvMapExporter exporter) {
	rasterExporterCombo.removeItem(exporter);
    }    

    /**
     * Puts a value on the pane that is not a button label, so the next click on Export or Cancel
     * is a real change and fires the listener, even if the same button was pressed the last time.
     */
    private void selectResetOption() {
	((JOptionPane)getContentPane()).setValue(resetOptionText);
    }

    /**
     * Set the visibility of this dialog to b. 
     * When the dialog becomes visible, the Reset option is selected.
     * In both cases the layer tree is updated.
     * @param b true to make the dialog visible, and false otherwise
     */    
    public void setVisible (boolean b) {
	// The reset happens before super.setVisible, while isVisible is still false, so the listener
	// ignores it.
	if (b) {
	    selectResetOption();
	}
	// Runs when hiding as well as when showing, so the tree follows the manager's current layer
	// model.
	refreshLayerTree();
	super.setVisible(b);
    }
}
