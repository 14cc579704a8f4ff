/*
 * A Swing panel that lists map areas of interest, each with a thumbnail, and binds them to the
 * areas-of-interest property of a view's manager. A toolbar can store, rename, remove, refresh,
 * reorder and zoom to these areas. setAreasOfInterest builds a new JList and scroll pane each time
 * it runs; the constructor calls it first, and a named property listener calls it again when that
 * manager property is set, replaced or cleared. valueChanged enables the buttons to match the
 * selection, and keys and double-clicks on the list trigger the same buttons. Static helpers
 * render thumbnails and capture the view's lat/lon bounds and rotation into a new area.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvAreaOfInterest;
import ilog.views.maps.IlvAreaOfInterestVector;
import ilog.views.maps.IlvAreasOfInterestProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.util.IlvImageUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <code>IlvJAreaOfInterestPanel</code> is a panel which can be plugged under the JViews Maps view. It can be used
 * to let the user keep a list of areas of interest in memory. When the user
 * double-clicks on a predefined view in the list, the view is then
 * zoomed to the corresponding area.
 */
public class IlvJAreaOfInterestPanel
    extends JPanel
    implements ListSelectionListener
{

    private JToolBar toolbar = new JToolBar();

    /**
     * Replaced by each setAreasOfInterest call, so code should read it through getList rather than
     * keep its own reference.
     */
    private JList list;
    private JScrollPane listScrollPane;
    private IlvManagerView view;

    /**
     * Instance field initializers run before the constructor body, so every button already exists
     * when the constructor's call to setAreasOfInterest enables or disables them.
     */
    private JButton removeButton
    = createButton("/icons/remove_action_icon.gif",
                   "IlvJAreaOfInterestPanel.Remove"); // NOI18N
    private JButton renameButton
    = createButton("/icons/rename_action_icon.gif",
                   "IlvJAreaOfInterestPanel.Rename"); // NOI18N
    private JButton refreshButton
    = createButton("/icons/refresharea_action_icon.gif",
                   "IlvJAreaOfInterestPanel.Refresh"); // NOI18N
    private JButton raiseButton =
    createButton("/icons/raisearea_action_icon.gif",
                 "IlvJAreaOfInterestPanel.Raise"); // NOI18N
    private JButton lowerButton =
    createButton("/icons/lowerarea_action_icon.gif",
                 "IlvJAreaOfInterestPanel.Lower"); // NOI18N
    private JButton goButton =
    createButton("/icons/zoomtoarea_action_icon.gif",
                 "IlvJAreaOfInterestPanel.Go"); // NOI18N

    private JButton storeButton =
    createButton("/icons/storearea_action_icon.gif",
                 "IlvJAreaOfInterestPanel.Store"); // NOI18N

    /**
     * One listener instance is added to each list that setAreasOfInterest builds.
     */
    private DoubleClickListener doubleClickListener = new DoubleClickListener();

    /**
     * The cell renderer reads this flag on every paint, so a change takes effect the next time
     * cells are rendered.
     */
    private boolean showLabels = true;

    /**
     * Filled lazily at each use site; it is the class used to find icon resources and localized
     * strings.
     */
    static Class panelClass;

    /**
     * Loads the icon relative to the panel class; if that throws IOException, the button shows the
     * localized text for key instead. The tooltip always comes from key plus "Tip", so
     * "IlvJAreaOfInterestPanel.Remove" reads its tooltip from "IlvJAreaOfInterestPanel.RemoveTip".
     */
    static JButton createButton(String iconName, String key)
    {
        JButton result;
        try {
            Image img = null;
            img = ilog.views.util.IlvImageUtil
                    .getImageFromFile(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass, iconName);
            result = new JButton(new ImageIcon(img));
        } catch (IOException e) {
            result = new JButton(IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass, key));
        }
        result.setToolTipText(IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass,
                                                   key
                                                       + "Tip")); // NOI18N
        result.setMargin(new Insets(2, 2, 2, 2));
        return result;
    }

    /**
     * Returns the JList that displays the areas of interest
     * in this panel.
     */
    public JList getList()
    {
        return list;
    }

    /**
     * Returns the toolbar of this panel.
     */
    public JToolBar getToolbar()
    {
        return toolbar;
    }

    /**
     * Package-private; the scroll pane is replaced together with the list on each rebuild.
     */
    JScrollPane getListScrollPane()
    {
        return listScrollPane;
    }

    /**
     * Returns the button to remove the currently selected area of interest
     * from the list
     */
    public JButton getRemoveButton()
    {
        return removeButton;
    }

    /**
     * Returns the button to refresh the image associated to the
     * current view of the current area of interest
     */
    public JButton getRefreshButton()
    {
        return refreshButton;
    }

    /**
     * Returns the button to set the current view to the currently selected
     * area of interest.
     */
    public JButton getGoButton()
    {
        return goButton;
    }

    /**
     * Returns the button to move up the selected area in the list.
     */
    public JButton getRaiseButton()
    {
        return raiseButton;
    }

    /**
     * Returns the button to move down the selected area in the list.
     */
    public JButton getLowerButton()
    {
        return lowerButton;
    }

    /**
     * Returns the button to rename the label of the currently selected area.
     */
    public JButton getRenameButton()
    {
        return renameButton;
    }

    /**
     * Returns the view associated to this panel.
     */
    IlvManagerView getView()
    {
        return view;
    }

    /**
     * Default panel constructor.
     *
     * @param view              The ManagerView for which this panel is created.
     * @param addStoreButton  Whether to add the store button.
     * @param addRemoveButton Whether to add the remove button.
     * @param addRenameButton Whether to add the rename button.
     */
    public IlvJAreaOfInterestPanel(IlvManagerView view,
                                   boolean addStoreButton,
                                   boolean addRemoveButton,
                                   boolean addRenameButton)
    {
        super(new BorderLayout());
        this.view = view;
        // Must run before the listener registration below, because it creates the list those lines
        // use.
        setAreasOfInterest(IlvAreasOfInterestProperty
                           .GetAreasOfInterest(this.view.getManager()));

        // Listen to add/replace/remove areasOfInterest events in manager.
        this.view.getManager().addNamedPropertyListener(new NamedPropertyListener()
        {
            public void propertyChanged(NamedPropertyEvent event)
            {
                // Three cases: a new property value reloads the areas; an old property value with
                // a null new value (property removed) shows an empty vector; an old property value
                // replaced by something else reloads from the manager.
                if (event.getNewValue()instanceof IlvAreasOfInterestProperty) {
                    setAreasOfInterest(IlvAreasOfInterestProperty.GetAreasOfInterest(getView().getManager()));
                } else if (event.getOldValue()instanceof IlvAreasOfInterestProperty) {
                    if (event.getNewValue() == null) {
                        setAreasOfInterest(new IlvAreaOfInterestVector());
                    } else {
                        setAreasOfInterest(IlvAreasOfInterestProperty.GetAreasOfInterest(getView().getManager()));
                    }
                }
            }
        });
        toolbar.setFloatable(false);
        this.add(toolbar, BorderLayout.NORTH);

        list.getSelectionModel().addListSelectionListener(this);
        if (addStoreButton) {
            // Add the "store" button
            toolbar.add(storeButton);
            storeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Takes a 64-pixel thumbnail of the current view and asks for a name; a
                    // cancelled or empty name gives null and nothing is stored.
                    IlvAreaOfInterest aoi =
                    createLocationFromView(getView(),
                                           64,
                                           true);
                    if (aoi != null) {
                        ((DefaultListModel) IlvAreasOfInterestProperty
                         .GetAreasOfInterest(getView().getManager())).addElement(aoi);
                    }
                }
            });
        }
        if (addRenameButton) {
            // Add the "rename" button
            toolbar.add(renameButton);
            renameButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    IlvAreaOfInterest pi =
                    getSelectedAreaOfInterest();
                    if (pi == null) {
                        return;
                    }
                    // The dialog is pre-filled with the current name; cancelling returns null and
                    // an empty answer leaves the name as it was.
                    String s = (String) JOptionPane
                            .showInputDialog(IlvJAreaOfInterestPanel.this,
                                             IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass, // NOI18N
                                                                  "IlvJAreaOfInterestPanel.NameInvite"), // NOI18N
                                             IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass, // NOI18N
                                                                  "IlvJAreaOfInterestPanel.RenameTitle"), // NOI18N
                                             JOptionPane.QUESTION_MESSAGE,
                                             null,
                                             null,
                                             pi.getName());
                    if (s != null && s.length() > 0) {
                        pi.setName(s);
                    }
                    // Repaints so the renamed cell is rendered with its new text.
                    getList().repaint();
                }
            });
        }
        if (addRemoveButton) {

            // Add the "remove" button
            toolbar.add(removeButton);
            removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    IlvAreaOfInterest pi = getSelectedAreaOfInterest();
                    if (pi != null) {
                        // Confirm
                        int result =
                        JOptionPane.showConfirmDialog(IlvJAreaOfInterestPanel.this,
                                                      IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass, // NOI18N
                                                                           "IlvJAreaOfInterestPanel.RemoveConfirm") // NOI18N
                                                          + "\n" + pi, IlvMapUtil
                                                                  .getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass,
                                                                             "IlvJAreaOfInterestPanel.RemoveTitle"), // NOI18N
                                                      JOptionPane.YES_NO_OPTION);
                        if (result != JOptionPane.YES_OPTION) {
                            return;
                        }
                        // select the next available location
                        int index =
                        getList().getSelectedIndex() + 1;
                        while (index >= getList().getModel().getSize() - 1) {
                            index--;
                        }
                        if (index < 0) {
                            getRemoveButton().setEnabled(false);
                            getRenameButton().setEnabled(false);
                            getGoButton().setEnabled(false);
                            getRaiseButton().setEnabled(false);
                            getLowerButton().setEnabled(false);
                            getList().setSelectedIndex(-1);
                        } else {
                            getList().setSelectedIndex(index);
                        }
                        ((IlvAreaOfInterestVector) getList().getModel()).removeElement(pi);
                        getList().repaint();
                    }
                }
            });
        }

        // Add the "refresh" button
        toolbar.add(refreshButton);
        refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                IlvAreaOfInterest a =
                (IlvAreaOfInterest) getList().getSelectedValue();
                if (a != null) {
                    // refreshPreview zooms the view to the area to capture the image, then
                    // restores the previous transformer.
                    refreshPreview(getView(), a, 64);
                    getList().repaint();
                }
            }
        });

        // Add the separator
        toolbar.add(new JComponent()
        {
        });

        // Add the "raise" button
        toolbar.add(raiseButton);
        raiseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Moves the selected item one place toward the end of the list: index 1 of 3 goes
                // to 2, and the last item stays put. setSelectedValue keeps the moved item
                // selected and scrolls to it.
                int index = getList().getSelectedIndex();
                IlvAreaOfInterestVector data =
                (IlvAreaOfInterestVector) getList().getModel();
                if (index != -1) {
                    if (index < data.size() - 1) {
                        Object obj = data.remove(index);
                        data.add(index + 1, obj);
                        getList().setSelectedValue(obj,
                                                   true);
                    }
                }
            }
        });

        // Add the "lower" button
        toolbar.add(lowerButton);
        lowerButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Moves the selected item one place toward the start of the list; index 0, or no
                // selection (-1), does nothing.
                int index = getList().getSelectedIndex();
                IlvAreaOfInterestVector data =
                (IlvAreaOfInterestVector) getList().getModel();
                if (index > 0) {
                    Object obj = data.remove(index);
                    data.add(index - 1, obj);
                    getList().setSelectedValue(obj,
                                               true);
                }
            }
        });

        // Add the separator
        toolbar.add(new JComponent()
        {
        });

        // Add the "go" button
        toolbar.add(goButton);
        goButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                IlvAreaOfInterest rl =
                (IlvAreaOfInterest) getList().getSelectedValue();
                if (rl != null) {
                    rl.zoomTo(getView());
                }
            }
        });
    }

    /**
     * Returns null for an empty model as well as when nothing is selected.
     */
    IlvAreaOfInterest getSelectedAreaOfInterest()
    {
        if (list.getModel().getSize() == 0) {
            return null;
        }
        return (IlvAreaOfInterest) list.getSelectedValue();
    }

    /**
     * Each call builds a new JList over data and swaps its scroll pane into the CENTER position.
     * The previous list and its listeners are no longer shown. When data is empty all action
     * buttons are disabled; otherwise their states are left as they are until the selection
     * changes.
     */
    void setAreasOfInterest(IlvAreaOfInterestVector data)
    {
        list = new JList(data);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.getSelectionModel().addListSelectionListener(this);
        list.setCellRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList komp,
                                                          Object val,
                                                          int i,
                                                          boolean b1,
                                                          boolean b2)
            {
                Image img = null;
                if (val != null) {
                    img = ((IlvAreaOfInterest) val).getImage();
                }
                // The superclass call goes first because DefaultListCellRenderer resets the icon
                // and sets the value's text; setting the icon afterward keeps it. Areas without an
                // image show their text only, whatever showLabels is.
                super.getListCellRendererComponent(komp,
                                                   val,
                                                   i,
                                                   b1,
                                                   b2);
                if (img != null) {
                    setIcon(new ImageIcon(img));
                    if (!isShowLabels()) {
                        setText(null);
                    }
                }
                return this;
            }
        });

        if (data.size() == 0) {
            getRemoveButton().setEnabled(false);
            getRenameButton().setEnabled(false);
            getRefreshButton().setEnabled(false);
            getGoButton().setEnabled(false);
            getRaiseButton().setEnabled(false);
            getLowerButton().setEnabled(false);
        }
        if (listScrollPane != null) {
            this.remove(listScrollPane);
        }
        listScrollPane = new JScrollPane(list);
        this.add(listScrollPane, BorderLayout.CENTER);

        list.addMouseListener(doubleClickListener);

        // Delete triggers remove, Enter triggers go, Shift+Up triggers lower (toward the start)
        // and Shift+Down triggers raise (toward the end). Consuming the shifted arrows stops the
        // list from also moving its selection. Remove has an action only if the constructor added
        // that button.
        list.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
                if (getList().isEnabled()) {
                    if (event.getKeyCode() == KeyEvent.VK_DELETE) {
                        getRemoveButton().doClick();
                    }

                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        getGoButton().doClick();
                    }

                    if (event.getKeyCode() == KeyEvent.VK_UP &&
                        (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) !=
                        0) { // Shift-up
                        getLowerButton().doClick();
                        event.consume();
                    }

                    if (event.getKeyCode() == KeyEvent.VK_DOWN &&
                        (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) !=
                        0) { // Shift-down
                        getRaiseButton().doClick();
                        event.consume();
                    }
                }
            }
        });
    }

    /**
     * The transformer is saved first and restored last, so the image shows the area while the
     * user's view comes back unchanged.
     */
    public static void refreshPreview(IlvManagerView view,
                                      IlvAreaOfInterest ai,
                                      int maxSize)
    {
        IlvTransformer savT = view.getTransformer();
        ai.zoomTo(view);
        ai.setImage(makePreview(view,
                                maxSize));
        view.setTransformer(savT);
    }

    /**
     * Raise is enabled only when the selection is not the last item, and Lower only when it is not
     * the first: with 3 items and index 2 selected, Raise is off and Lower is on.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        // Switch on buttons
        int index = getList().getSelectedIndex();
        getRemoveButton().setEnabled(index >= 0);
        getRefreshButton().setEnabled(index >= 0);
        getRenameButton().setEnabled(index >= 0);
        getGoButton().setEnabled(index >= 0);
        getRaiseButton().setEnabled(index != -1 &&
                                    index < getList().getModel().getSize() - 1);
        getLowerButton().setEnabled(index > 0);
    }

    /**
     * Returns an image that can be set as the specified
     * IlvAreaOfInterest's image in the AreaOfInterest panel
     * using IlvAreaOfInterest#setImage(Image image).
     */
    public static Image makePreview(IlvManagerView view, int maxSize)
    {
        Image preview = null;
        // A maxSize of zero or less gives a null image.
        if (maxSize > 0) {
            // The scale fits the view into a maxSize square and keeps its aspect ratio: an 800x400
            // view with maxSize 64 gives scale 0.08 and a 64x32 image.
            double scale = Math.min((double) maxSize / (double) view.getWidth(),
                                    (double) maxSize / (double) view.getHeight());
            preview =
            new BufferedImage((int) (scale * view.getWidth()),
                              (int) (scale * view.getHeight()),
                              BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = (Graphics2D) preview.getGraphics();
            g2D.setColor(view.getBackground());
            g2D.setClip(0, 0, view.getWidth(), view.getHeight());
            // Filled in unscaled coordinates over the view's full size, which covers the whole
            // smaller image; the scale is applied only afterward, for the manager drawing.
            g2D.fillRect(0,
                         0,
                         view.getWidth(),
                         view.getHeight());
            g2D.setClip(null);
            g2D.scale(scale,
                      scale);
            view.getManager().draw(g2D,
                                   view);
        }
        return preview;
    }

    /**
     * Creates an IlvAreaOfInterest corresponding to the coordinate bounds of
     * the specified view.
     *
     * @param view    The manager view
     * @param maxSize The maximum width for the bitmap.
     * @param askName Prompt to set the tracklocation's name.
     */
    public static IlvAreaOfInterest createLocationFromView(IlvManagerView view,
                                                           int maxSize,
                                                           boolean askName)
    {
        // The preview is rendered before the name is asked for, so it is computed even if the
        // dialog is cancelled.
        Image preview = makePreview(view, maxSize);

        IlvCoordinateTransformation transformation =
        IlvCoordinateTransformation.CreateTransformation(IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()),
                                                         IlvGeographicCoordinateSystem.KERNEL);
        // The view's pixel rectangle is mapped back to manager coordinates, then converted from
        // the manager's coordinate system to lat/lon bounds.
        IlvRect rectBounds =
        new IlvRect(0, 0, view.getWidth(), view.getHeight());
        view.getTransformer().inverse(rectBounds);
        rectBounds =
        IlvMapUtil.computeLatLonBounds(transformation.getTransform(), rectBounds);
        IlvTransformer t = view.getTransformer();
        // For a transformer that rotates by angle a with scale s, x11 is s cos a and x21 is s sin
        // a, so atan2 gives back a; an unrotated view gives 0.
        double rotation = Math.atan2(t.getx21(), t.getx11());
        // The localized default name is used as is when askName is false, and as the dialog's
        // initial value otherwise.
        String name = IlvMapUtil
                .getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass,
                           "IlvJAreaOfInterestPanel.DefaultName");
        if (askName) {
            name =
            (String) JOptionPane.showInputDialog(view,
                                                 IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass,
                                                                      "IlvJAreaOfInterestPanel.NameInvite"), // NOI18N
                                                 IlvMapUtil.getString(panelClass == null?(panelClass = loadClass("ilog.views.maps.beans.IlvJAreaOfInterestPanel")):panelClass,
                                                                      "IlvJAreaOfInterestPanel.NameTitle"), // NOI18N
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 null,
                                                 name);
        }
        // A cancelled dialog returns null, and a null or empty name gives no area.
        if (name != null && name.length() > 0) {
            return new IlvAreaOfInterest(name,
                                         rectBounds,
                                         rotation,
                                         preview);
        } else {
            return null;
        }
    }

    private class DoubleClickListener
        extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent event)
        {
            if (SwingUtilities.isLeftMouseButton(event)) {
                // Only exactly two clicks count; a triple click reports 3 and is ignored.
                if (event.getClickCount() == 2) {
                    IlvAreaOfInterest ai = getSelectedAreaOfInterest();
                    if (ai != null) {
                        ai.zoomTo(getView());
                    }
                }
            }
        }
    }

    /**
     * Sets whether the list shows the names of the areas next to their
     * images. The default value is <code>true</code>.
     *
     * @param showLabels Specifies whether to show the names.
     */
    public void setShowLabels(boolean showLabels)
    {
        this.showLabels = showLabels;
    }

    /**
     * Returns <code>true</code> if the names of the areas are shown next to
     * their images.
     *
     * @return The visibility state.
     */
    public boolean isShowLabels()
    {
        return this.showLabels;
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error, keeping it as the cause, so
     * that the panelClass expressions can be used inside field initializers and listeners.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            final NoClassDefFoundError e = new NoClassDefFoundError();
            e.initCause(ex);
            throw e;
        }
    }
}
