/*
 * Builds a Swing editor for an interval color model, which maps altitude limits, highest first, to
 * colors. On the left, a full-range color strip, a linking overlay and a zoomed strip show the
 * model. In the middle, a list of limit/color rows has an edit field, and a color chooser sits on
 * the right. Limit edits, row inserts and row deletes build a new model through createModel and
 * pass it to the property editor with setValue, while a color change installs the new model in
 * both strips and in colorModel directly. setColorModel reloads the strips and the list from a
 * given model, and each strip reports its visible window to its pair of limit fields through
 * LimitChangedListener callbacks.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.rendering.IlvIntervalColorModel;
import ilog.views.util.swing.color.IlvColorChooserPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.lang.reflect.Constructor;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IlvIntervalColorModelEditor extends JComponent
    implements IlvColorModelEditor {

    // model being edited
    IlvIntervalColorModel colorModel = (IlvIntervalColorModel)
        IlvIntervalColorModel.MakeElevationColorModel();

    /**
     * Holds both strips and the overlay between the two rows of limit fields; setColorModel hides
     * it as a whole for a format model that forbids limit changes.
     */
    JPanel colorPanel;
    JPanel upperLimitPanel;
    JPanel lowerLimitPanel;
    JPanel displayPanel;
    JPanel spacerPanel;
    /**
     * Strip showing the model's whole range; its window is reset to the full range whenever
     * setColorModel installs a model.
     */
    IntervalColorModelDisplay colorDisplay;
    /**
     * The line-start fields show colorDisplay's high and low window limits, kept current by its
     * listener.
     */
    JTextField colorLowField;
    JTextField colorHighField;
    /**
     * Draws the bracket linking the zoomed window's place in the full strip to the zoomed strip,
     * and takes the clicks and drags that move that window.
     */
    JPanel overlayPanel;
    /**
     * Strip showing only a zoomed window of the range; altitudeHighField and altitudeLowField echo
     * its limits.
     */
    IntervalColorModelDisplay zoomDisplay;
    JTextField altitudeLowField;
    JTextField altitudeHighField;

    JPanel altitudeListPanel;
    /**
     * Each row pairs limits[i] with colors[i + 1], as built by refreshAltitudeList.
     */
    JList altitudeList;
    JPanel altitudeEditPanel;
    JLabel altitudeLabel;
    JTextField altitudeField;

    JPanel colorChooserPanel;
    JColorChooser colorChooser;

    /**
     * Built on the first popup request, so its item listeners are attached only once.
     */
    JPopupMenu popupMenu = null;
    JMenuItem deleteItem;
    JMenuItem insertItem;

    /**
     * Receives each model built by a limit edit, an insert or a delete, through setValue.
     */
    IlvColorModelPropertyEditor propertyEditor;

    /**
     * Lays out three titled panels across the editor: the color strips at the line start, the
     * limit list in the center and the color chooser at the line end.
     */
    public IlvIntervalColorModelEditor(IlvColorModelPropertyEditor editor) {
        propertyEditor = editor;
        setLayout(new BorderLayout());
        colorPanel = new JPanel();
        colorPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                              IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                                   "IlvIntervalColorModelEditor.Color")));
        colorPanel.setLayout(new BorderLayout());
        upperLimitPanel = new JPanel();
        upperLimitPanel.setLayout(new BorderLayout());
        colorPanel.add(upperLimitPanel,
                                 BorderLayout.NORTH);
        colorHighField = new JTextField();
        colorHighField.setColumns(5);
        colorHighField.setEditable(false);
        upperLimitPanel.add(colorHighField, BorderLayout.BEFORE_LINE_BEGINS);

        altitudeHighField = new JTextField();
        altitudeHighField.setColumns(5);
        altitudeHighField.setEditable(false);
        upperLimitPanel.add(altitudeHighField, BorderLayout.AFTER_LINE_ENDS);

        lowerLimitPanel = new JPanel();
        lowerLimitPanel.setLayout(new BorderLayout());
        colorPanel.add(lowerLimitPanel, BorderLayout.SOUTH);
        colorLowField = new JTextField();
        colorLowField.setColumns(5);
        colorLowField.setEditable(false);
        lowerLimitPanel.add(colorLowField, BorderLayout.BEFORE_LINE_BEGINS);
        altitudeLowField = new JTextField();
        altitudeLowField.setColumns(5);
        altitudeLowField.setEditable(false);
        lowerLimitPanel.add(altitudeLowField, BorderLayout.AFTER_LINE_ENDS);
        displayPanel = new JPanel();
        // GridLayout with no arguments puts every child in one row of equal cells, so
        // colorDisplay, overlayPanel and zoomDisplay share one height; the overlay relies on this
        // when it maps altitudes with colorDisplay's size.
        displayPanel.setLayout(new GridLayout());
        colorPanel.add(displayPanel, BorderLayout.CENTER);
        colorDisplay = new IntervalColorModelDisplay(colorModel);
        // The listener repaints overlayPanel, which is created further down; it only runs once
        // colorDisplay fires a limit change, and the constructor never triggers one on
        // colorDisplay.
        colorDisplay.addLimitChangedListener(new LimitChangedListener() {
                public void limitChanged(LimitChangedEvent event) {
                    colorHighField.setText(formatLimit(event.getHighLimit()));
                    colorLowField.setText(formatLimit(event.getLowLimit()));
                    overlayPanel.repaint();
                }
            });

        displayPanel.add(colorDisplay);

        // No event has fired yet, so the fields are filled from the initial window, which equals
        // the model's full range.
        colorHighField.setText(formatLimit(colorDisplay.getHighLimit()));
        colorLowField.setText(formatLimit(colorDisplay.getLowLimit()));

        // Maps the zoomed window's high and low limits to pixel rows of the full strip. It then
        // draws a bracket from those rows at the left edge to the top and bottom corners at the
        // right edge, where the zoomed strip begins.
        overlayPanel = new JPanel() {
                public void paint(Graphics g) {
                    super.paint(g);
                    Dimension d = colorDisplay.getSize();
                    Insets insets =
                        colorDisplay.getBorder().getBorderInsets(colorDisplay);

                    // Shrinks the size by the border insets less two pixels, the same area the
                    // strips paint into.
                    d.width -= insets.left+insets.right-2;
                    d.height -= insets.top+insets.bottom-2;

                    // Pixels per altitude unit in the full strip. A full window of 1000 to -500
                    // over 300 pixels gives 0.2, so a zoom window of 500 to -500 maps to y1 = 100
                    // and y2 = 300.
                    double scale = (double) d.height /
                        (colorDisplay.getHighLimit() -
                                     colorDisplay.getLowLimit());
                    int y1 =
                        (int) ((colorDisplay.getHighLimit() -
                                            zoomDisplay.getHighLimit()) *
                                           scale);
                    int y2 =
                        (int) ((colorDisplay.getHighLimit() -
                                            zoomDisplay.getLowLimit()) *
                                           scale);
                    Dimension panelSize = getSize();

                    g.setColor(getForeground());
                    // Clamps both rows into the panel, so the bracket stays inside it when the
                    // zoom window reaches beyond the full strip's window.
                    if (y1 < 0) {
                        y1 = 0;
                    }
                    if (y1>=panelSize.height) {
                        y1 = panelSize.height;
                    }
                    if (y2 < 0) {
                        y2 = 0;
                    }
                    if (y2>=panelSize.height) {
                        y2 = panelSize.height;
                    }
                    g.drawLine(0, y1, 5, y1);
                    g.drawLine(5, y1, panelSize.width-5, 0);
                    g.drawLine(panelSize.width-5, 0, panelSize.width, 0);
                    g.drawLine(0, y2, 5, y2);
                    g.drawLine(5, y2, panelSize.width-5, panelSize.height);
                    g.drawLine(panelSize.width-5, panelSize.height,
                               panelSize.width, panelSize.height);
                    // A small filled triangle at the left edge marks the middle of the zoomed
                    // window, row 200 in the example above.
                    int y = (y1+y2)/2;
                    int[] px = new int[]{0,5,5};
                    int[] py = new int[]{y,y+5,y-5};
                    g.fillPolygon(px, py, 3);
                }
            };
        // One listener takes both clicks and drags on the overlay, and each of them recentres the
        // zoom window.
        ZoomZoneEventListener zzel = new ZoomZoneEventListener();
        overlayPanel.addMouseListener(zzel);
        overlayPanel.addMouseMotionListener(zzel);
        overlayPanel.setLayout(new BorderLayout());
        displayPanel.add(overlayPanel);

        zoomDisplay = new IntervalColorModelDisplay(colorModel);
        displayPanel.add(zoomDisplay);
        zoomDisplay.addLimitChangedListener(new LimitChangedListener() {
                public void limitChanged(LimitChangedEvent event) {
                    altitudeHighField.setText(formatLimit(event.getHighLimit()));
                    altitudeLowField.setText(formatLimit(event.getLowLimit()));
                    overlayPanel.repaint();
                }
            });
        // setDisplayLimits clamps the request to the model's range, so with a range of 0 to 3000
        // it becomes 0 to 1000. It also fires the listener just added, which fills the altitude
        // fields.
        zoomDisplay.setDisplayLimits(-500, 500);

        altitudeHighField.setText(formatLimit(zoomDisplay.getHighLimit()));
        altitudeLowField.setText(formatLimit(zoomDisplay.getLowLimit()));
        add(colorPanel, BorderLayout.BEFORE_LINE_BEGINS);

        altitudeListPanel = new JPanel();
        altitudeListPanel
            .setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                        IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                             "IlvIntervalColorModelEditor.AltitudeList")));
        altitudeListPanel.setLayout(new BorderLayout());
        altitudeList = new JList();
        altitudeList.setCellRenderer(new AltitudeColorRenderer());
        altitudeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fills the list from the initial model, before the selection and mouse listeners are
        // attached.
        refreshAltitudeList();
        altitudeList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Selecting a row loads its color into the chooser and its limit into the edit
                    // field. When the color differs from the chooser's current one, the chooser's
                    // change listener below runs and rebuilds the model with that same color.
                    AltitudeColor ph = (AltitudeColor) altitudeList
                        .getSelectedValue();
                    if (ph != null) {
                        colorChooser.setColor(ph.color);
                        altitudeField.setText(formatLimit(ph.altitude));
                    }
                }
            });
        altitudeList.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent event) {
                    // Modifiers are compared for equality, so the popup opens only for a middle or
                    // right press with no other modifier bits set.
                    final int mods = event.getModifiers();
                    if (mods == InputEvent.BUTTON2_MASK ||
                        mods == InputEvent.BUTTON3_MASK) {
                        // locationToIndex gives the nearest row, or -1 for an empty list;
                        // selecting it first makes the menu act on the clicked row.
                        int row = altitudeList.locationToIndex(event.getPoint());
                        altitudeList.setSelectedIndex(row);
                        showPopupMenu(event.getPoint());
                    }
                }
            });
        JScrollPane sp = new JScrollPane(altitudeList);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        altitudeListPanel.add(sp, BorderLayout.CENTER);

        altitudeEditPanel = new JPanel();
        altitudeEditPanel.setLayout(new BorderLayout());
        altitudeListPanel.add(altitudeEditPanel, BorderLayout.SOUTH);
        altitudeLabel = new JLabel(IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                        "IlvIntervalColorModelEditor.Altitude"));
        altitudeEditPanel.add(altitudeLabel, BorderLayout.BEFORE_LINE_BEGINS);
        altitudeField = new JTextField();
        altitudeEditPanel.add(altitudeField, BorderLayout.CENTER);
        // Pressing Enter replaces the selected row's limit. Because rows run from the highest
        // limit down, the new value must lie between the neighbouring limits.
        altitudeField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int row = altitudeList.getSelectedIndex();
                if (row >= 0) {
                    int alt = 0;
                    // A model implementing IlvColorIntervalLimitFormat parses its own text; any
                    // other model takes a plain decimal integer.
                    if (colorModel instanceof IlvColorIntervalLimitFormat) {
                        alt = ((IlvColorIntervalLimitFormat) colorModel)
                            .parse(altitudeField.getText());
                    }
                    else {
                        // Unparsable text is replaced by the row's current limit and the edit is
                        // dropped.
                        try {
                            alt = Integer.parseInt(altitudeField.getText());
                        }
                        catch (NumberFormatException nfe) {
                            AltitudeColor ph = (AltitudeColor)
                                altitudeList.getSelectedValue();
                            if (ph != null) {
                                altitudeField.setText(String.valueOf(ph.altitude));
                            }
                            return;
                        }
                    }
                    // Rejects a value above the row before it or below the row after it. With
                    // limits 1000, 0, -500 and row 1 selected, values from -500 to 1000 pass. Both
                    // checks throw into the catch, which restores the field text.
                    try {
                        short[] limits = colorModel.getLimits();
                        if (row > 0 && alt > limits[row - 1]) {
                            throw new Exception("out of limits");
                        }
                        if (row < limits.length - 1 &&
                                alt < limits[row + 1]) {
                            throw new Exception("out of limits");
                        }
                    }
                    catch (Exception ex) {
                        AltitudeColor ph = (AltitudeColor)
                            altitudeList.getSelectedValue();
                        if (ph != null) {
                            altitudeField.setText(formatLimit(ph.altitude));
                        }
                        return;
                    }
                    short[] limits = colorModel.getLimits();
                    Color[] colors = colorModel.getColors();
                    // The value is cast to short, so a value beyond the short range wraps.
                    limits[row] = (short) alt;
                    // The new model goes to the property editor and is not stored in colorModel
                    // here; the selection is then set back to the edited row.
                    propertyEditor.setValue(createModel(colors, limits));
                    altitudeList.setSelectedIndex(row);
                }
            }
        });

        add(altitudeListPanel, BorderLayout.CENTER);

        colorChooserPanel = new JPanel();
        colorChooserPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                                     IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Colors")));
        colorChooserPanel.setLayout(new BorderLayout());
        add(colorChooserPanel, BorderLayout.AFTER_LINE_ENDS);
        colorChooser =  new JColorChooser();
        colorChooser.addChooserPanel(new IlvColorChooserPanel());
        colorChooserPanel.add(colorChooser, BorderLayout.CENTER);
        // A color change is copied into the selected row and into each color slot whose limit
        // equals that row's altitude, and a new model is then built from the arrays.
        colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    AltitudeColor ph = (AltitudeColor)
                        altitudeList.getSelectedValue();
                    if (ph != null) {
                        ph.color = colorChooser.getColor();
                        altitudeList.repaint();
                        short[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        // Row i's color sits at colors[i + 1], so the loop writes one slot past
                        // the matching limit's index.
                        for (int i = 0; i < limits.length; i++) {
                            if (ph.altitude == limits[i]) {
                                colors[i + 1] = ph.color;
                            }
                        }
                        // The first color slot, which no list row shows, follows the top limit's
                        // color.
                        if (ph.altitude == limits[0]) {
                            colors[0] = ph.color;
                        }
                        if (ph.altitude == limits[limits.length - 1]) {
                            colors[colors.length -1] = ph.color;
                        }
                        // Unlike the limit edits, this path does not call propertyEditor.setValue.
                        // It installs the model in both strips and in colorModel, and resets
                        // colorDisplay to its full range.
                        IlvIntervalColorModel model = createModel(colors,
                                                                  limits);
                        colorDisplay.setColorModel(model);
                        colorDisplay.setDisplayLimits(colorDisplay.getMinLimit(),
                                                      colorDisplay.getMaxLimit());
                        zoomDisplay.setColorModel(model);
                        colorModel = model;
                    }
                }
            });
    }

    /**
     * Turns a limit into display text: the model's own format when it implements
     * IlvColorIntervalLimitFormat, otherwise the decimal value.
     */
    String formatLimit(int altitude) {
        if (colorModel instanceof IlvColorIntervalLimitFormat) {
            return ((IlvColorIntervalLimitFormat) colorModel)
                .format(altitude);
        }
        else {
            return String.valueOf(altitude);
        }
    }

    /**
     * Shows the insert/delete menu at the given point in the list, unless the model is a limit
     * format that forbids limit changes. The menu and its listeners are built on the first call
     * only; each call then enables delete only while the model has more than two limits.
     */
    void showPopupMenu(Point p) {
        if (colorModel instanceof IlvColorIntervalLimitFormat &&
            !((IlvColorIntervalLimitFormat) colorModel).allowLimitChange()) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new JPopupMenu(IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                            "IlvIntervalColorModelEditor.ColorAction"));
            insertItem = new JMenuItem(IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                            "IlvIntervalColorModelEditor.InsertItem"));
            popupMenu.add(insertItem);
            deleteItem = new JMenuItem(IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                            "IlvIntervalColorModelEditor.DeleteItem"));
            popupMenu.add(deleteItem);
            popupMenu.setInvoker(altitudeList);
            // Insert adds a limit just above the selected row. For the top row it is the top limit
            // plus 500, otherwise the midpoint of the row's limit and the one above. With limits
            // 1000, 0, -500 and row 1 selected, the limits become 1000, 500, 0, -500, and the new
            // row takes the color the current model gives altitude 500.
            insertItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        AltitudeColor ph = (AltitudeColor)
                            altitudeList.getSelectedValue();
                        if (ph == null) {
                            return;
                        }
                        short[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        short[] newLimits = new short[limits.length + 1];
                        Color[] newColors = new Color[colors.length + 1];
                        int n = 0;
                        for (int i = 0; i < limits.length; i++) {
                            if (i == altitudeList.getSelectedIndex()) {
                                if (i == 0) {
                                    newLimits[n] =
                                        (short) (limits[0] + 500);
                                }
                                else {
                                    newLimits[n] = (short) ((limits[i] + limits[i - 1]) / 2);
                                }
                                newColors[n + 1] = new Color(colorModel
                                                             .getRGB(newLimits[n]));
                                n++;
                            }
                            newLimits[n] = limits[i];
                            newColors[n + 1] = colors[i + 1];
                            n++;
                        }
                        // The two end slots copy their neighbours, so the outer colors follow the
                        // first and last rows.
                        newColors[0] = newColors[1];
                        newColors[newColors.length - 1] = newColors[newColors.length - 2];
                        propertyEditor.setValue(createModel(newColors, newLimits));
                    }
                });
            // Delete copies each limit except the selected row's, with its color at the same
            // one-slot offset. It then refills the end color slots from their neighbours before
            // handing the new model to the property editor.
            deleteItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        AltitudeColor ph = (AltitudeColor) altitudeList
                            .getSelectedValue();
                        short[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        // Only the limit of the selected row is removed. No selection leaves the
                        // arrays short or out of step.
                        short[] newLimits = new short[limits.length - 1];
                        Color[] newColors = new Color[colors.length - 1];
                        int n = 0;
                        for (int i = 0; i < limits.length; i++) {
                            if (i != altitudeList.getSelectedIndex()) {
                                newLimits[n] = limits[i];
                                newColors[n + 1] = colors[i + 1];
                                n++;
                            }
                        }
                        newColors[0] = newColors[1];
                        newColors[newColors.length - 1] = newColors[newColors.length - 2];
                        propertyEditor.setValue(createModel(newColors, newLimits));
                    }
                });
        }
        // With two limits or fewer delete is disabled, so this menu never takes the list below two
        // rows.
        if (colorModel.getLimits().length <= 2) {
            if (deleteItem.isEnabled()) {
                deleteItem.setEnabled(false);
            }
        }
        else {
            if (!deleteItem.isEnabled()) {
                deleteItem.setEnabled(true);
            }
        }
        popupMenu.show(popupMenu.getInvoker(), p.x, p.y);
    }

    /**
     * Builds a model of the same class as colorModel by calling its public (Color[], short[])
     * constructor reflectively, so a subclass survives edits. If that constructor is missing or
     * fails, the stack trace is printed and a plain IlvIntervalColorModel is built instead; with
     * colorModel null the base class is used from the start.
     */
    IlvIntervalColorModel createModel(Color[] colors, short[] limits) {
        Class clazz = IlvIntervalColorModel.class;
        IlvIntervalColorModel model = null;
        if (colorModel != null) {
            clazz = colorModel.getClass();
        }
        try {
            Constructor c =
                clazz.getConstructor(new Class[]{colors.getClass(),
                                                 limits.getClass()});
            model = (IlvIntervalColorModel) c
                .newInstance(new Object[]{colors, limits});
        }
        catch (Exception e) {
            e.printStackTrace();
            model = new IlvIntervalColorModel(colors, limits);
        }
        return model;
    }

    /**
     * Rebuilds the list rows from colorModel, pairing each limit i with color i + 1, so colors[0]
     * never appears in the list.
     */
    private void refreshAltitudeList() {
        short[] limits = colorModel.getLimits();
        Color[] colors = colorModel.getColors();
        AltitudeColor[] ph = new AltitudeColor[limits.length];
        for (int i = 0; i < ph.length; i++) {
            ph[i] = new AltitudeColor(limits[i], colors[i + 1]);
        }
        altitudeList.setListData(ph);
    }

    public IlvIntervalColorModel getIntervalColorModel() {
        return colorModel;
    }

    /**
     * Installs the model only if it is an IlvIntervalColorModel and ignores any other ColorModel.
     * Both strips take the model, colorDisplay then shows its full range, the list is rebuilt, and
     * the list title and field label are looked up under keys built from the model's simple class
     * name.
     */
    public void setColorModel(ColorModel model) {
        if (model instanceof IlvIntervalColorModel) {
            colorDisplay.setColorModel((IlvIntervalColorModel) model);
            colorDisplay.setDisplayLimits(colorDisplay.getMinLimit(),
                                          colorDisplay.getMaxLimit());
            zoomDisplay.setColorModel((IlvIntervalColorModel) model);
            colorModel = (IlvIntervalColorModel) model;
            refreshAltitudeList();
            altitudeListPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                                         IlvMapUtil.getString(colorModel.getClass(),
                                                                              getModelSimpleName() + "Editor.LimitList")));
            altitudeLabel.setText(IlvMapUtil.getString(colorModel.getClass(),
                                                       getModelSimpleName() + "Editor.Limit"));
            // The field stays editable unless the model is a limit format that forbids limit
            // changes.
            altitudeField.setEnabled(!(colorModel instanceof IlvColorIntervalLimitFormat) ||
                                     ((IlvColorIntervalLimitFormat) colorModel).allowLimitChange());
            if (colorModel instanceof IlvColorIntervalLimitFormat) {
                if (((IlvColorIntervalLimitFormat) colorModel).allowLimitChange() == true) {
                    altitudeField
                        .setEnabled(((IlvColorIntervalLimitFormat) colorModel)
                                    .allowLimitChange());
                    // For a limit format that allows changes, the zoom strip, overlay and zoom
                    // limit fields are hidden and colorDisplay alone fills the display panel. For
                    // one that forbids changes, the whole strip panel is hidden.
                    zoomDisplay.setVisible(false);
                    overlayPanel.setVisible(false);
                    altitudeHighField.setVisible(false);
                    altitudeLowField.setVisible(false);
                    displayPanel.setLayout(new BorderLayout());
                    displayPanel.add(colorDisplay, BorderLayout.CENTER);

                }
                else {
                    colorPanel.setVisible(false);
                }
            }
        }

    }

    /**
     * Returns the class name after the last dot, such as Foo for a.b.Foo; a name with no dot is
     * returned whole.
     */
    private String getModelSimpleName() {
        String name = colorModel.getClass().getName();
        int n = name.lastIndexOf('.');
        if (n != -1) {
            name = name.substring(n + 1);
        }
        return name;
    }

    /**
     * The editor panel itself is the component to embed.
     */
    public Component getComponent() {
        return this;
    }

    /**
     * This interface defines the methods that must be implemented by a
     * class handling limit change event.
     * @see ilog.views.maps.beans.editor.IlvIntervalColorModelEditor.LimitChangedEvent
     */
    public interface LimitChangedListener extends EventListener  {
	/**
	 * This method is called when the altitude range is changed
	 * @param e the changed limit event.
	 */
        public void limitChanged(LimitChangedEvent e);
    }

    /**
     * This class is the event class for limit event change.
     * @see ilog.views.maps.beans.editor.IlvIntervalColorModelEditor.LimitChangedListener
     */
    public static class LimitChangedEvent extends EventObject {
        /**
         * Window limits captured when the event is created; later changes to the display leave
         * them as they are.
         */
        private int lowLimit;
        private int highLimit;

        LimitChangedEvent(Object source, int low, int high) {
            super(source);
            lowLimit = low;
            highLimit = high;
        }

        /**
         * The lower limit.
         * @return an <code>int</code>
         */
        int getLowLimit() {
            return lowLimit;
        }

        /**
         * The upper limit.
         * @return an <code>int</code>
         */
        int getHighLimit() {
            return highLimit;
        }
    }

    /**
     * A beveled vertical strip that paints the model's colors for a window from lowLimit to
     * highLimit inside the full range minLimit to maxLimit, with the high end at the top. Vertical
     * drags scroll the window, and each change made through setDisplayLimits notifies the
     * registered LimitChangedListeners.
     */
    private static class IntervalColorModelDisplay extends JPanel {

        private IlvIntervalColorModel model;
        /**
         * A rendered column one pixel wide, rebuilt on the next paint after a resize, a model
         * change or a limit change sets it to null.
         */
        Image cachedImage = null;
        int lowLimit;
        int highLimit;
        private int maxLimit;
        private int minLimit;
        private Vector limitListeners = new Vector();
        /**
         * Press position and window at press time; each drag event is measured against these
         * rather than against the previous drag event.
         */
        Point dragPoint = null;
        int dragStartHigh;
        int dragSpan;

        /**
         * The window starts at the model's full range, with limits[0] as the top and the last
         * limit as the bottom.
         */
        public IntervalColorModelDisplay(IlvIntervalColorModel model) {
            setBorder(new BevelBorder(BevelBorder.LOWERED));
            addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent event) {
                        dragPoint = event.getPoint();
                        dragStartHigh = highLimit;
                        dragSpan = highLimit - lowLimit;
                    }
                    public void mouseReleased(MouseEvent event) {
                        dragPoint = null;
                    }
                });
            addMouseMotionListener(new MouseMotionAdapter() {
                    public void mouseDragged(MouseEvent event) {
                        // dragPoint is set by mousePressed, which comes before the drags of the
                        // same gesture.
                        int dy = event.getPoint().y - dragPoint.y;
                        Dimension d = getSize();
                        Insets insets = getBorder()
                            .getBorderInsets(event.getComponent());

                        d.width -= insets.left+insets.right-2;
                        d.height -= insets.top+insets.bottom-2;

                        // Converts the pixel offset into altitude units at the window's own scale,
                        // so dragging down raises the window. With a span of 1000 over 200 pixels,
                        // a 20-pixel drag adds 100 to both limits before setDisplayLimits clamps
                        // them.
                        int newHigh = (int)
                            (dragStartHigh + (double) dragSpan*dy/d.height);
                        setDisplayLimits(newHigh-dragSpan,
                                         newHigh);
                    }
                });
            addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent event) {
                        cachedImage = null;
                        repaint();
                    }
                });
            this.model = model;
            short[] limits = model.getLimits();
            lowLimit = limits[limits.length - 1];
            highLimit = limits[0];
            maxLimit = highLimit;
            minLimit = lowLimit;
        }

        /**
         * Keeps the current window span where it fits the new model's range and slides the window
         * inside that range, without firing listeners. A window of 500 to 1500 on a new range of
         * -500 to 1000 keeps span 1000 and moves to 0 to 1000.
         */
        public void setColorModel(IlvIntervalColorModel model) {
            short[] limits = model.getLimits();
            short min = limits[limits.length - 1];
            short max = limits[0];
            int lo = min;
            int hi = max;
            int span = highLimit - lowLimit;
            if (span > hi - lo) {
                span = hi - lo;
            }
            if (lowLimit < lo) {
                lowLimit = lo;
                highLimit = lo + span;
            }
            if (highLimit > hi) {
                highLimit = hi;
                lowLimit = hi - span;
            }
            maxLimit = hi;
            minLimit = lo;

            this.model = model;
            cachedImage = null;
            repaint();
        }

        public int getMaxLimit() {
            return maxLimit;
        }

        public int getMinLimit() {
            return minLimit;
        }

        public int getHighLimit() {
            return highLimit;
        }

        public int getLowLimit() {
            return lowLimit;
        }

        /**
         * Requires hi above lo, otherwise it throws IllegalArgumentException. It caps the span at
         * the full range and slides the window inside it: with a full range of -500 to 1000, a
         * request of 800 to 1300 keeps span 500 and becomes 500 to 1000. The cached image is then
         * dropped and the listeners are told.
         */
        public void setDisplayLimits(int lo, int hi) {
            if (hi <= lo) {
                throw new IllegalArgumentException("high limit lower than low limit");
            }

            int span = hi - lo;
            if (span > maxLimit - minLimit) {
                span = maxLimit - minLimit;
            }
            if (lo < minLimit) {
                lo = minLimit;
                hi = lo + span;
            }
            if (hi > maxLimit) {
                hi = maxLimit;
                lo = hi - span;
            }
            lowLimit = lo;
            highLimit = hi;
            cachedImage = null;
            repaint();
            fireLimitChanged();
        }

        /**
         * A listener that is already registered is not added again.
         */
        public synchronized void addLimitChangedListener(LimitChangedListener s) {
            if (!limitListeners.contains(s))
                limitListeners.addElement(s);
        }

        /**
         * Copies the listener list under the lock, so a listener may register during dispatch;
         * each listener in the copy gets the same event, in registration order.
         */
        void fireLimitChanged() {
            LimitChangedEvent event = new LimitChangedEvent(this, lowLimit, highLimit);
            Vector s;

            synchronized (this) {
                s = (Vector) limitListeners.clone();
            }
            int sz = s.size();
            for (int i = 0; i < sz; i++) {
                LimitChangedListener listener = (LimitChangedListener) s.elementAt(i);
                listener.limitChanged(event);
            }
        }

        /**
         * Draws the cached column stretched across the inner width: the source rectangle is one
         * pixel wide and as tall as the destination.
         */
        public void paint(Graphics g) {
            super.paint(g);

            Dimension d = getSize();
            Insets insets = getBorder().getBorderInsets(this);

            d.width -= insets.left+insets.right-2;
            d.height -= insets.top+insets.bottom-2;
            if (cachedImage == null) {
                renderImage(d);
            }

            g.drawImage(cachedImage,
                        insets.left, insets.top,  d.width, d.height,
                        0,           0,           1,           d.height,
                        getBackground(), null);
        }

        /**
         * Builds a raster one pixel wide whose row i holds high - (high - low) * i / height, so
         * row 0 holds the high limit; with 1000 to 0 over 100 rows, row 50 holds 500.
         * IlvDefaultRasterRenderer turns it into an image colored by the model.
         */
        private void renderImage(Dimension d) {
            short[] altitude = new short[d.height];
            double delta = (double) (highLimit-lowLimit);
            for (int i = 0; i < d.height; i++) {
                altitude[i] = (short) (highLimit - (int)
                                       (delta * ((double) i/d.height)));
            }
            cachedImage =
                IlvDefaultRasterRenderer.MakeImage(new IlvMapRaster(new IlvCoordinate(0.0, 0.0),
                                                                    new IlvCoordinate(1.0, 1.0),
                                                                    1,
                                                                    d.height,
                                                                    altitude),
                                                   model);
        }
    }

    //One altitude-color pair
    private static class AltitudeColor {
        /**
         * The chooser listener updates color in place, and the list is then repainted.
         */
        int altitude = 0;
        Color color = null;

        AltitudeColor(int alt, Color col) {
            altitude = alt;
            color = col;
        }

    }

    //Renderer to show both altitude and color of an entry of the
    //colorModel
    private class AltitudeColorRenderer extends JPanel implements ListCellRenderer {
        JLabel label;
        JPanel swatch;
        Color defaultBackground = null;
        Color selectedBackground = null;

        /**
         * One panel is reused for every cell: a right-aligned label with the limit text and a
         * swatch in the row's color sit side by side in equal grid cells.
         */
        AltitudeColorRenderer() {
            setOpaque(true);
            setLayout(new GridLayout(1, 0, 5, 5));
            setBorder(new EmptyBorder(2, 2, 5, 5));

            label = new JLabel();
            label.setHorizontalAlignment(JLabel.TRAILING);
            label.setOpaque(true);
            add(label);
            // The selected background is the label's default foreground, so a selected row swaps
            // the two colors.
            defaultBackground = label.getBackground();
            selectedBackground = label.getForeground();
            setBackground(defaultBackground);
            swatch = new JPanel();
            add(swatch);
        }

        /**
         * Refills the shared panel for the given row's text, selection colors and swatch, then
         * returns it.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            AltitudeColor ph = (AltitudeColor) value;
            if (ph.altitude == Integer.MAX_VALUE) {
                label.setText(IlvMapUtil.getString(getClass(), IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                                                    "IlvIntervalColorModelEditor.Max")));
            }
            else if (ph.altitude == Integer.MIN_VALUE) {
                label.setText(IlvMapUtil.getString(getClass(), IlvMapUtil.getString(IlvIntervalColorModelEditor.class,
                                                                                    "IlvIntervalColorModelEditor.Min")));
            }
            else {
                label.setText(formatLimit(ph.altitude));
            }
            label.setBackground(isSelected ? selectedBackground : defaultBackground);
            label.setForeground(isSelected ? defaultBackground : selectedBackground);
            setBackground(isSelected ? selectedBackground : defaultBackground);
            swatch.setBackground(((AltitudeColor) value).color);
            return this;
        }
    }

    /**
     * Clicks and drags on the overlay recentre the zoom window; plain moves do nothing.
     */
    private class ZoomZoneEventListener extends MouseAdapter implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {
            zoomTo(e);
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
            zoomTo(e);
        }

        /**
         * Maps the pointer row to an altitude in the full strip and centres the zoom window's
         * current span on it. With a full strip of 1000 to -500 over 300 pixels, y = 60 gives 700,
         * and a span of 1000 asks for 200 to 1200, which setDisplayLimits moves to 0 to 1000. With
         * an odd span the halves lose one unit, so 1001 becomes 1000.
         */
        private void zoomTo(MouseEvent e) {
            Dimension size = colorDisplay.getSize();
            int span = zoomDisplay.getHighLimit()-zoomDisplay.getLowLimit();
            int alt =
                (int) (colorDisplay.getHighLimit() -
                       (colorDisplay.getHighLimit() -
                        colorDisplay.getLowLimit()) *
                       ((double) e.getY() / size.height));
            zoomDisplay.setDisplayLimits(alt-span/2,alt+span/2);
        }
    }

}
