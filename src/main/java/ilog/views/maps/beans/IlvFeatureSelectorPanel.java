package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvMapUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>IlvFeatureSelectorPanel</code> is a graphic bean that is used to
 * allow the user to select one or several features. The features are
 * displayed in a graphical tree, and the user selects or deselects a
 * feature by clicking on it. Selected features are put into the first layer.
 * <P>
 * When the layer choice check box at the bottom of the panel is checked,
 * a combo box is shown with which the selected feature of the tree can be
 * put onto another layer: a new layer or, if the bean is created with a
 * reference to an {@link ilog.views.IlvManager}, one of the layers defined
 * in this manager.
 * <P>
 * Selected features are displayed in bold, features whose parent is
 * selected in bold italic, and groups with selected children in italic.
 */
public class IlvFeatureSelectorPanel extends JPanel {

    private JPanel mainPanel = new JPanel();
    // Vector of possible layers the user might choose
    DefaultComboBoxModel layerModel = new DefaultComboBoxModel();
    // root node
    DefaultMutableTreeNode rootNode;
    // the tree widget
    JTree tree;
    // current number of layers defined
    int layerCount = 0;
    // Vector of possible features the user may choose
    Vector features;
    // boolean saying that we updating the combo-boxes
    // of available layers
    private boolean updatingLayers = false;
    // title border of frame
    private TitledBorder border;
    // zone where the user shows the layer combobox
    private JPanel layerPanel = new JPanel();
    // check-box saying he wants more details
    private JCheckBox moreLayersBox = new JCheckBox();
    // owner layout
    private BorderLayout layout = new BorderLayout();

    // possible layers for each feature
    private JComboBox layerCombo = new JComboBox();
    // label in from of layerComobo
    private JLabel layerLabel = new JLabel();
    // indicates whether we show the combobox (with the layer choices).
    boolean showLayers = false;

    Font selectedFont;
    Font partialFont;
    Font inheritedFont;

    private IlvManager manager;

    /**
     * Class used to look up the localized messages.
     */
    static Class panelClass;

    /**
     * Creates the feature selection panel. The feature classes and
     * set of features that the wizard uses is determined by the
     * <CODE>featureFile</CODE> argument.
     * @param manager The manager whose layers are proposed for the
     * selected features
     * @param featureFile The resource or file name that gives reference to
     * the features definitions.
     */
    public IlvFeatureSelectorPanel(IlvManager manager, String featureFile) {
	this.manager = manager;
	setFeatures(featureFile);
    }

    /**
     * Sets the set of features that the panel uses.
     * The feature file provides a way to define the tree.
     * Each <Group> defines a feature class that can be
     * selected by the user.
     * <br><pre>
     *  &lt;?xml version="1.0" encoding="ISO-8859-1" standalone="no" ?&gt;
     *  &lt; !DOCTYPE FeatureClass [
     *    &lt;!ELEMENT FeatureClass (Group*)&gt;
     *    &lt;!ATTLIST FeatureClass  >
     *    &lt;!ELEMENT Group (#PCDATA)&gt;
     *    &lt;!ATTLIST Group  name NMTOKEN #REQUIRED &gt;
     *    &lt;!ELEMENT Feature (#PCDATA)&gt;
     *    &lt;!ATTLIST Feature  id CDATA #REQUIRED name NMTOKEN #REQUIRED majorCode NMTOKEN #REQUIRED minorCode NMTOKEN #REQUIRED &gt;
     *  ]&gt;
     *  &lt;FeatureClass&gt;
     *     &lt;Group name="Road Networks" &gt;
     *     &lt;Feature id="0" name="Major Road" majorCode="1" minorCode="1" /&gt;
     *     &lt;Feature id="1" name="Another Major Road" majorCode="1" minorCode="1" /&gt;
     *     &lt;Feature id="2" name="(unknown)" majorCode="1" minorCode="3" /&gt;
     *     &lt;/Group&gt;
     *     &lt;Group name="Religions" &gt;
     *     &lt;Feature id="3" name="Christian" majorCode="3" minorCode="7" /&gt;
     *     &lt;Feature id="4" name="Muslim" majorCode="3" minorCode="2" /&gt;
     *     &lt;/Group&gt;
     *  &lt;/FeatureClass&gt;
     * </pre><br>
     * @param file the XML stream describing the features
     */
    public void setFeatures(InputStream file){
	if (features != null) {
	    features.clear();
	}
	rootNode = parseFeatures(new DefaultMutableTreeNode(), file);
	updateTree();
    }

    public void setFeatures(String file){
	if (features != null) {
	    features.clear();
	}
	rootNode = readFeatures(file);
	updateTree();
    }

    void updateTree(){
	if (tree == null) {
	    // create the tree
	    tree = new JTree(rootNode);

	    // create the gui if we are initializing
	    try {
		buildGui();
	    } catch(Exception e) {
		// This should not occur
		new IlvExceptionMessage(e,
		   IlvMapUtil.getString(panelClass == null? panelClass =
							loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
							          : panelClass,
					 "IlvFeatureSelectorPanel.CannotInitializeGUI"));
	    }
	} else {
	    // update the model in the tree
	    DefaultTreeModel model = new DefaultTreeModel(rootNode);
	    tree.setModel(model);

	    // reexpand the tree
	    for (int i=0; i<rootNode.getChildCount(); i++) {
		// A new model collapses every node, so each group is expanded again to keep the features
		// visible.
		TreePath tp = new TreePath(model.getPathToRoot(rootNode.getChildAt(i)));
		tree.expandPath(tp);
	    }
	    // nowthat the tree was recomputed,  reset the
	    // features from previous selection
	    if (features != null) {
		int sz = features.size();
		for (int i=0; i<sz; i++) {
		    ((Feature )features.get(i)).setLayerNum(0);
		}
	    }
	    repaintTree();
	}
    }

    /**
     * Returns the tree used in this panel.
     */
    public JTree getTree(){
	return tree;
    }

    private void buildGui() throws Exception{
	// build title (with border)
	border = new TitledBorder(BorderFactory.createTitledBorder(
	   IlvMapUtil.getString(panelClass == null? panelClass = 
						loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						   : panelClass,
				 "IlvFeatureSelectorPanel.FeatureChoice")));

	// layout the panel
	setLayout(new BorderLayout());
	updateLayerModel();
	
	// build tree and attribute it to scrollpane
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	// A toggle count of 0 stops double clicks from expanding groups, since clicks are used to
	// toggle selection instead.
	tree.setToggleClickCount(0);
	tree.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (isEnabled()) {
			onMouseClicked(e);
		    }
		}
	    });
	
	// single selection only
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tree.putClientProperty("JTree.lineStyle", "Angled");

	// create the renderer for the combobox of layer choices.
	// we show with different style (bold, italic...) the
	// new layers, the entry creating a new layer and the
	// existing layers of the manager.
	layerCombo.setRenderer(new DefaultListCellRenderer() {
		public Component getListCellRendererComponent(
		    JList list, Object value,int index,boolean	isSelected, boolean cellHasFocus
		    ) {
		    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		    // Indices 0..layerCount (blank and numbered layers) use bold italic, index
		    // layerCount+1 (the create entry) italic, and manager layers bold, which follows the
		    // index layout built by updateLayerModel.
		    if  (index <= layerCount) {
			setFont(inheritedFont);
		    } else if (index == layerCount+1) {
			setFont(partialFont);
		    } else {
			setFont(selectedFont);
		    }
		    return this;
		}
	    });

	// define the fonts for the selected elements.
	selectedFont  = tree.getFont().deriveFont(Font.BOLD);
	partialFont   = tree.getFont().deriveFont(Font.ITALIC);
	inheritedFont = tree.getFont().deriveFont(Font.ITALIC|Font.BOLD);

	// create the renderer for the features. it will
	// be something like a check-box and but will change
	// whether the feature is selected or not..
	DefaultTreeCellRenderer tR = new DefaultTreeCellRenderer() {
		CheckBoxIcon checkIcon = new CheckBoxIcon();
		{
		    setLeafIcon(null);
		    setClosedIcon(null);
		    setOpenIcon(null);
		}
		public Component getTreeCellRendererComponent(JTree tree, Object value,
							      boolean sel, boolean expanded, boolean leaf, 
							      int row, boolean hasFocus) 
		{
		    super.getTreeCellRendererComponent(tree, value, 
						       sel, expanded,leaf, row,hasFocus);
		    if (value instanceof Feature) {
			Feature node = (Feature)value;
			Font dFont = IlvFeatureSelectorPanel.this.tree.getFont().deriveFont(Font.PLAIN);
			// Now we select the font and icon to use
			if (node.hasLayer()) {
			    setFont(selectedFont);
			    checkIcon.setEnabled(true);
			    checkIcon.setChecked(true);
			} else if (node.parentHasLayer()) {
			    setFont(inheritedFont);
			    checkIcon.setEnabled(false);
			    checkIcon.setChecked(true);
			} else {
			    if (node.hasLayeredChild()) {
				setFont(partialFont);
				checkIcon.setEnabled(false);
				checkIcon.setChecked(true);
			    } else {
				setFont(dFont);
				checkIcon.setEnabled(false);
				checkIcon.setChecked(false);			    
			    }
			}
			setIcon(checkIcon);
		    }
		    return this;
		}
	    };
	tree.setCellRenderer(tR);
	tR.setLeafIcon(null);

	// update data to show in the combobox according to the
	// selected feature.
	tree.addTreeSelectionListener(new TreeSelectionListener(){
		public void valueChanged(TreeSelectionEvent e) {
		    onTreeSelectionChanged(e);
		}
	    });

	setBorder(border);

	moreLayersBox.setText(IlvMapUtil.getString(panelClass==null? panelClass = 
						   loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel") 
					       : panelClass,
					       "IlvFeatureSelectorPanel.MoreLayerChoice"));
	moreLayersBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    onMoreLayersToggled(e);
		}
	    });

	mainPanel.setLayout(layout);

	layerCombo.setEnabled(false);
	layerCombo.setEnabled(false);
	layerCombo.setBorder(null);
	layerCombo.setModel(layerModel);
	layerCombo.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    onLayerChanged(e);
		}
	    });

	layerLabel.setText(IlvMapUtil.getString(panelClass==null? panelClass =
						loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel") 
						: panelClass,
					"IlvFeatureSelectorPanel.PutOnLayer"));
	layerPanel.setVisible(false);
	layerPanel.add(layerLabel, null);
	layerPanel.add(layerCombo, null);
	
	mainPanel.add(moreLayersBox, BorderLayout.NORTH);
	mainPanel.add(layerPanel, BorderLayout.SOUTH);

	// now build the panel with the select/deselect buttons and the tree
	JPanel selectPanel = new JPanel(); 

	JButton selectButton = new JButton(IlvMapUtil.getString(panelClass==null? panelClass = 
					loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						       : panelClass,
					"IlvFeatureSelectorPanel.SelectAll"));
	selectButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
		    int sz = features.size();
		    for ( int i=0; i<sz; i++) {
			Feature f = (Feature )features.get(i);
			// Only groups (non-leaf nodes) get layer 1; their children then show as inherited
			// through parentHasLayer.
			if (!f.isLeaf()) {
			    f.setLayerNum(1);
			}
		    }
		    renumberLayers();
		    tree.repaint();
		}
	    });


	JButton deselectButton = new JButton(IlvMapUtil.getString(panelClass==null? panelClass = 
					 loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						       : panelClass,
					 "IlvFeatureSelectorPanel.DeselectAll"));

	deselectButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
		    int sz = features.size();
		    for ( int i=0; i<sz; i++) {
			Feature f = (Feature )features.get(i);
			f.setLayerNum(0);
		    }
		    renumberLayers();
		    tree.repaint();
		}
	    });

	selectPanel.add(selectButton);
	selectPanel.add(deselectButton);
      
	// the buttons sit between the layer choice check box and its combo box, at the bottom
	mainPanel.add(selectPanel, BorderLayout.CENTER);
	this.add(mainPanel, BorderLayout.SOUTH);
	this.add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    // update data to show in the combobox
    private void updateLayerModel() {

	// we do not wan to respond to events,
	// when some features are selected because
	// we are in the middle of updating the
	// combo-box elements.
	updatingLayers = true;

	layerModel.removeAllElements();
	layerModel.addElement(" ");

	// With exactly one numbered layer the single entry reads as a plain new layer instead of an
	// indexed one, so the combo indices stay the same: 0 blank, 1..layerCount numbered, then
	// "create", then manager layers.
	if (layerCount != 1) {
	    for (int i=0; i<layerCount; i++) {
		layerModel.addElement(IlvMapUtil.getString(panelClass==null? panelClass = 
						   loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						       : panelClass,
						   "IlvFeatureSelectorPanel.NewLayerIndex") + (i+1));
	    }
	} else {
	    layerModel.addElement(IlvMapUtil.getString(panelClass==null? panelClass = 
					       loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						       : panelClass,
					       "IlvFeatureSelectorPanel.NewLayer"));
	}
	layerModel.addElement(IlvMapUtil.getString(panelClass==null? panelClass = 
					   loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
						       : panelClass,
					   "IlvFeatureSelectorPanel.CreateNewLayer"));
	
	if (manager != null) {
	    int cnt = manager.getLayersCount();
	    for (int i=0; i<cnt; i++) {
		IlvManagerLayer tm = manager.getManagerLayer(i);
		layerModel.addElement(tm.getName());
	    }
	}
	layerCombo.setModel(layerModel);
	updatingLayers  = false;
    }

    private Feature getSelectedFeature() {
	TreePath tp = tree.getSelectionPath();
	if (tp!=null) {
	    return (Feature)(tp.getLastPathComponent());
	}
	return null;
    }

    void onTreeSelectionChanged(TreeSelectionEvent e) {
	Feature selectedNode = getSelectedFeature();
	if (selectedNode != null ) {
	    // The selected index is the combo position worked out from the stored layer number,
	    // negative manager values included.
	    layerCombo.setSelectedIndex(selectedNode.getLayerIndex());
	    layerCombo.setEnabled(true);
	    // update the whole tree
	    ((DefaultTreeModel)tree.getModel()).nodeChanged(rootNode);
	} else {
	    layerCombo.setEnabled(false);
	}
    }

    void onLayerChanged(ItemEvent e) {
	int item = layerCombo.getSelectedIndex();
	// Events caused by rebuilding the model in updateLayerModel are ignored.
	if (updatingLayers) {
	    return;
	}
	Feature selectedNode = getSelectedFeature();
	if (selectedNode != null ) {
	    // should repaint ?
	    boolean retVal = false;
	    // Manager layer at combo index item is stored as layerCount+1-item-100, so with layerCount
	    // 2 index 4 becomes -101; getLayerIndex inverts this, and any negative value stays apart
	    // from the positive numbered layers.
	    if (item > layerCount + 1) {
		// an existing layer of the manager: stored
		// as a negative layer number
		retVal = selectedNode.setLayerNum(layerCount + 1 - item - 100);
	    } else if (item == layerCount + 1) {
		// create a new layer
		retVal = selectedNode.setLayerNum(layerCount + 1);
		// Renumbering after taking layerCount+1 compacts the numbers and rebuilds the combo;
		// updatingLayers keeps the rebuild and the next setSelectedIndex from re-entering this
		// handler.
		renumberLayers();
		// selecting the created layer
		layerCombo.setSelectedIndex(selectedNode.getLayerNum());
	    } else {
		retVal = selectedNode.setLayerNum(item);
	    }
	    // Clearing a feature can leave a gap in the numbering, so the layers are compacted again
	    // to keep them 1..layerCount.
	    if (item == 0) {
		renumberLayers();
	    }
	    // repaint only if needed
	    if (retVal) {
		// Repainting is put off until the combo has finished handling the event, and happens only
		// if the layer number really changed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    repaintTree();
			}
		    });
	    }
	}
    }

    /**
     * Returns an array containing all the
     * <code>{@link Feature}</code>s that the user
     * has selected.
     * @return The selected features, or <code>null</code> if there are none.
     */
    public Feature[] getSelectedFeatures(){
	if (features == null) {
	    return null;
	}
	int sz = features.size();
	Vector fv = new Vector();
	for (int i = 0; i<sz; i++) {
	    Feature f = (Feature)features.get(i);
	    if (f.getLayerNum()!=0) {
		fv.add(f);
	    }
	}
	// An empty selection gives null instead of an empty array.
	if (fv.size() == 0) {
	    return null;
	}
	Feature [] retarr = new Feature[fv.size()];
	return (Feature[])fv.toArray(retarr);
    }

    /**
     * Selects all the features in the features tree.
     * This function can only be called when the feature tree is not empty.
     *
     */

    public void selectAllFeatures() {
       int sz = features.size();
       for ( int i=0; i<sz; i++) {
	    Feature f = (Feature )features.get(i);
	    if (!f.isLeaf()) {
		f.setLayerNum(1);
	    }
	}
       renumberLayers();
    }

    /**
     * A tree node that registers itself in the owner's features vector when it is built; layerNum
     * 0 means not selected, a positive value is a new-layer number, and a negative value encodes a
     * manager layer.
     */
    public class Feature extends DefaultMutableTreeNode {
	private final String name;
	private final String majorCode;
	private final String minorCode;
	private int layerNum = 0;
	private final IlvFeatureSelectorPanel owner;

	/**
	 * Returns whether the value changed, which callers use to skip needless repaints.
	 */
	public boolean setLayerNum(int val) {
	    if (layerNum != val) {
		layerNum = val;
		return true;
	    } 
	    return false;
	}

	public int getLayerNum() {
	    return layerNum;
	}
	public String getName() {
	    return name;
	}
	public int getLayerIndex() {
	    int layNum = getLayerNum();
	    if (layNum < 0) {
		// Inverse of the negative encoding in onLayerChanged: with layerCount 2, -101 gives 1+2+1
		// = 4, the combo index of the first manager layer. It depends on layerCount being
		// unchanged since the value was stored.
		layNum = -(100+layNum) + owner.layerCount + 1;
	    }
	    return layNum;
	}

	Feature(String name, String majorCode, 
		String minorCode){
	    super();
	    owner = IlvFeatureSelectorPanel.this;
	    if (owner.features == null) {
		owner.features = new Vector();
	    }
	    owner.features.add(this);
	    this.name = name;
	    this.majorCode = majorCode;
	    this.minorCode = minorCode;
	}
	Feature(String name, String majorCode){
	    this(name, majorCode, "-1");
	}
	boolean hasLayer() {
	    return getLayerNum() != 0;
	}
	/**
	 * Uses getLayerIndex rather than hasLayer, but both are nonzero exactly when layerNum is
	 * nonzero.
	 */
	boolean parentHasLayer() {
	    TreeNode tn = getParent();
	    return (tn instanceof Feature )
		&& (((Feature)tn).getLayerIndex() != 0);
	}
	boolean hasLayeredChild(){
	    for (int i=0; i<getChildCount(); i++) {
		Feature child = (Feature)getChildAt(i);
		if ( child.hasLayer()) {
		    return true;
		}
	    }
	    return false;
	}
	public String toString() {

	    String s="";
	    if (owner.showLayers) {
		if (hasLayer()) {
		    // Shows the layer label taken from the combo model, so the text follows the current
		    // layer numbering.
		    s=" [" + owner.layerModel.getElementAt(getLayerIndex())+"]";
		} else if (parentHasLayer()) {
		    s=" (" + 
			owner.layerModel.getElementAt(((Feature)getParent()).getLayerIndex())
			+")";
		} else if (hasLayeredChild()) {
		    s=" (*)";
		} 
	    }
	    return name + s;
	}
	public String	getMajorCode() { return majorCode;}

	public String	getMinorCode() { return minorCode;}

	
    }

    private DefaultMutableTreeNode readFeatures(String resource){
	DefaultMutableTreeNode n = new DefaultMutableTreeNode();

	if (resource == null) {
	    return n;
	}
	// The name is looked up first as a class-path resource and then as a file path; if neither
	// works an empty root is returned.
	InputStream is = getClass().getClassLoader().getResourceAsStream(resource);
	if (is == null) {
	    try {
		is =new FileInputStream(resource);
	    } catch(FileNotFoundException fne) {
		return n;
	    }
	}
	if (is == null) {
	    return n;
	}
	return parseFeatures(n, is);
    }

    // Parses the groups of features of the XML stream and adds
    // them as children of the given node.
    DefaultMutableTreeNode parseFeatures(DefaultMutableTreeNode n, InputStream is){
	if (is == null) {
	    return n;
	}
	DocumentBuilderFactory dbf;

	dbf = DocumentBuilderFactory.newInstance();
	dbf.setValidating(false);

	DocumentBuilder builder;
	try {
	    // external entities are not resolved
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    builder = dbf.newDocumentBuilder();
	    org.w3c.dom.Document doc = builder.parse(is);
	    NodeList listGroup = doc.getElementsByTagName("Group");

	    for (int i=0; i<listGroup.getLength(); i++) {
		Node groupNode = listGroup.item(i);
		NamedNodeMap nnm = groupNode.getAttributes();
		Node groupName = nnm.getNamedItem("name");

		// Groups get a majorCode of " "; features take the XML majorCode and minorCode
		// attributes, with "" and the feature id used when these are absent.
		Feature featu = new Feature(groupName.getNodeValue(), " ");

		NodeList listFeatures = groupNode.getChildNodes();
		for (int j=0; j<listFeatures.getLength(); j++) {
		    Node feature =  listFeatures.item(j);
		    nnm = feature.getAttributes();
		    // Only element children have attributes; text and whitespace nodes return null and are
		    // skipped.
		    if (nnm != null) {
			Node attrName = nnm.getNamedItem("name");
			Node attrStateId = nnm.getNamedItem("id");
			String name = attrName.getNodeValue();

			Node attrMajor = nnm.getNamedItem("majorCode");
			Node attrMinor = nnm.getNamedItem("minorCode");
			Feature f = new Feature(name,
						attrMajor == null ? "" : attrMajor.getNodeValue(),
						attrMinor == null ? attrStateId.getNodeValue() : attrMinor.getNodeValue());
			featu.add(f);
		    }
		}
		n.add(featu);
	    }
	    // The stream is closed only when parsing succeeds; after an exception it stays open.
	    is.close();
	} catch(Exception e) {
	    new IlvExceptionMessage
		(e, IlvMapUtil.getString(panelClass==null? panelClass =
								  loadClass("ilog.views.maps.beans.IlvFeatureSelectorPanel")
					     : panelClass, 
			       "IlvFeatureSelectorPanel.CannotReadFeatures"));
	}

	return n;
    }

    void repaintTree() {
	// updateUI rebuilds the renderer and can lose the selection, so the path is saved first and
	// restored afterwards.
	TreePath selectedPath = tree.getSelectionPath();
	tree.updateUI();
	if (selectedPath != null) {
	    tree.setSelectionPath(selectedPath);
	}
    }

    void onMouseClicked(MouseEvent e) {
	// While the layer combo is shown, layers are assigned only through the combo, so clicking does
	// not toggle.
	if (showLayers) return; // omit selection as directly done  in combo..
	// selection and unselection for the user:
	TreePath path = tree.getPathForLocation(e.getX(), e.getY());
	if (path != null) {
	    if (e.getClickCount()==1) { // selection
		Feature selectedNode = 
		    (Feature)path.getLastPathComponent();

		// toggle layer for feature
		if (selectedNode.getLayerNum()==0) {
		    selectedNode.setLayerNum(1);
		} else {
		    selectedNode.setLayerNum(0);
		}
		renumberLayers();
		repaintTree();
	    }
	}
    }

    /**
     * Maps the distinct positive layer numbers to 1..n in order of first appearance, so {3,3,7}
     * becomes {1,1,2} and layerCount becomes 2; negative manager layer numbers are left as they
     * are.
     */
    private void renumberLayers() {
	int sz = features.size();
	Vector layerVect = new Vector();
	for (int i=0; i<sz; i++) {
	    Feature f = (Feature)features.get(i);
	    int num = f.getLayerNum();
	    if (num > 0) {
		Integer layInt = new Integer(num);
		if (!layerVect.contains(layInt)) {
		    layerVect.add(layInt);
		}
	    }
	}
	layerCount = layerVect.size();
	// now update layer counts
	for (int i=0; i<sz; i++) {
	    Feature f = (Feature)features.get(i);
	    int num = f.getLayerNum();
	    if (num > 0) {
		// indexOf is never -1 here because every positive number was gathered in the first pass.
		f.setLayerNum(layerVect.indexOf(new Integer(num)) +1);
	    }
	}
	updateLayerModel();
    }

    void onMoreLayersToggled(ActionEvent e) {
	showLayers = moreLayersBox.isSelected();
	if (showLayers) {
	    layerPanel.setVisible(true);
	} else {
	    layerPanel.setVisible(false);
	} 
	repaintTree();
    }

    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // Turns the checked exception into an error that keeps the cause.
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

    /**
     * <code>CheckBoxIcon</code> is the icon which is put on the left of all
     * the features in the tree which can be selected
     */
    static public class CheckBoxIcon implements Icon {

	boolean checked;

	boolean enabled = false;
	/**
	 * Creates a new <code>CheckBoxIcon</code>.
	 */
	CheckBoxIcon(){
	    checked=false;
	}

	/**
	 * Sets the "checked" state.
	 */
	public void setChecked(boolean value){
	    checked=value;
	}

	/**
	 * Sets the "enabled" state.
	 */
	public void setEnabled(boolean value){
	    enabled = value;
	}

	protected int getControlSize() {
	    return 13;
	}

	/**
	 * If the icon is required in a cell renderer, the 
	 * <code>(x,y)</code> position specifies the position
	 * of the icon in the user space of the component.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) 
	{
	    int controlSize= getControlSize();

	    drawBox(g, x, y, controlSize, controlSize);

	    if(enabled)
		g.setColor(Color.red);
	    else
		g.setColor(SystemColor.controlShadow);

	    if (checked)
		drawCheckMark(g, x, y);
	}

	private void drawBox(Graphics g, int x, int y, int width, int height)
	{
	    g.translate(x,y);

	    g.setColor(SystemColor.controlDkShadow);
	    // Two rectangles offset by one pixel give a sunken look, and the corner lines soften the
	    // join between them.
	    g.drawRect(0, 0, width-2, height-2);

	    g.setColor(SystemColor.controlHighlight);
	    g.drawRect(1, 1, width-2, height-2);

	    g.setColor(SystemColor.control);
	    g.drawLine(  0, height-1, 1, height-2 );
	    g.drawLine( width-1,   0, width-2,  1 );

	    g.translate(-x,-y);
	}

	private void drawCheckMark(Graphics g, int x, int y)
	{
	    int controlSize= getControlSize();

	    // The check mark is laid out for a 13-pixel control: a vertical bar and two diagonal
	    // strokes.
	    g.fillRect( x+3, y+5, 2, controlSize-8 );
	    g.drawLine( x+(controlSize-4), y+3, x+5, y+(controlSize-6));
	    g.drawLine( x+(controlSize-4), y+4, x+5, y+(controlSize-5));
	}

	/**
	 * Returns the width of the icon, which is fixed.
	 */
	public int getIconWidth() {
	    return getControlSize();
	}

	/**
	 * Returns the height of the icon, which is fixed.
	 */
	public int getIconHeight() {
	    return getControlSize();
	}
    }

}
