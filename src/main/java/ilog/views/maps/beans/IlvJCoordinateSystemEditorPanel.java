/*
 * Swing panel for choosing a map coordinate system, with combo boxes for projection, datum and
 * ellipsoid and a property sheet that edits the selected projection. User picks in the combos
 * reach updateProjection, updateDatum and updateEllipsoid through item listeners. These methods
 * keep the projection, datum and ellipsoid fields in step with the combos and with each other. The
 * updating flags and initializing stop programmatic combo changes from looping back into the
 * listeners, and they hold back nested notifications. Each change ends in fireCoordSysChanged,
 * which clears the cached coordinate system, rebuilds it through getCoordinateSystem and sends a
 * PropertyChangeEvent to every registered listener.
 */
package ilog.views.maps.beans;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.editor.IlvI18nPropertySheet;
import ilog.views.maps.beans.editor.ReadPropertySheetPanel;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionDictionary;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.util.psheet.IlvPropertySheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A GUI which allows users to choose a projection.
 */
public class IlvJCoordinateSystemEditorPanel
    extends JPanel
{
    /**
     * Localized name put first in the projection combo and used by updateProjection when it is
     * given null; getProjectionList skips a dictionary entry with the same name so it is listed
     * once.
     */
    private static final String DEFAULT_PROJECTION_NAME
        =  IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                "IlvJCoordinateSystemEditorPanel.DefaultProjectionName");

    /**
     * Label of entry 0 of the datum combo and name of the zero-shift datum that updateDatum builds
     * for null; updateProjection tests this exact string reference with ==, which holds for that
     * built datum.
     */
    private static final String NO_SHIFT_NAME
        = IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class, "IlvJCoordinateSystemEditorPanel.NoShift");

    /**
     * Cancel.
     */
    public static final String CANCEL_DIALOG_COMMAND = "CANCEL";
    /**
     * Close. E.g. when applying the changes
     */
    public static final String OK_DIALOG_COMMAND = "OK";

    /**
     * Shared kernel datum collection: getDatumList lists its datum names and DatumChangedListener
     * looks datums up in it by name.
     */
    final static IlvHorizontalDatumCollection datumCollection = IlvHorizontalDatumCollection
        .GetKernelCollection();

    /**
     * Created on first use by getProjectionDictionary, through the overridable
     * createProjectionDictionary.
     */
    private IlvProjectionDictionary projectionDictionary;
    /**
     * Backing lists of the three combos, filled once when each combo is built; an index in a list
     * is the same index in its combo, and entry 0 is always the fixed first choice (no-shift,
     * sphere, default projection).
     */
    private final Vector datumNames = new Vector();
    private final Vector ellipsoidNames = new Vector();
    private final Vector projectionNames = new Vector();
    private JComboBox datumList;
    private JComboBox ellipsoidList;
    private JComboBox projectionList;
    /**
     * Its target is the panel's projection object, reset by each updateProjection call.
     */
    private final IlvPropertySheet propertySheet;

    /**
     * Cached result of getCoordinateSystem; null means stale, and fireCoordSysChanged sets it to
     * null after every change.
     */
    private IlvCoordinateSystem coordinateSystem;
    private IlvHorizontalDatum datum;
    private IlvEllipsoid ellipsoid;
    /**
     * Holds the object returned by copy() in updateProjection, and the property sheet edits that
     * object.
     */
    private IlvProjection projection;

    /**
     * Re-entrancy guards: each updating flag is true while its update method runs, so the matching
     * item listener ignores the combo events that method causes. initializing silences
     * notifications during the constructor and setCoordinateSystem.
     */
    boolean updatingDatum = false;
    boolean initializing = false;
    boolean updatingEllipsoid = false;
    boolean updatingProjection = false;

    /**
     * Advanced panels, shown or hidden together with the property sheet by
     * setAdvancedPanelsVisible.
     */
    private JPanel datumPanel = new JPanel();
    private JPanel ellipsoidPanel = new JPanel();
    private JComponent projectionPropertyComponent;

    private JButton ellipsoidInformationButton;
    private JButton datumInformationButton;
    /**
     * Starts selected, matching the advanced panels, which are visible when built.
     */
    JCheckBox advancedCheckBox =
        new JCheckBox(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                           "IlvJCoordinateSystemEditorPanel.Advanced"),
                      true);

    /**
     * Used to notify projection changes.
     */
    public static final String PROJECTION_CHANGED = "PROJECTION_CHANGED";
    /**
     * Used to notify ellipsoid changes.
     */
    public static final String ELLIPSOID_CHANGED = "ELLIPSOID_CHANGED";
    /**
     * Used to notify datum changes.
     */
    public static final String DATUM_CHANGED = "DATUM_CHANGED";
    /**
     * Used to notify coordinate system changes.
     */
    public static final String COORDINATE_SYSTEM_CHANGED = "COORDINATE_SYSTEM_CHANGED";

    /**
     * Used to notify changes of a projection property edited in the sheet.
     */
    public static final String PROJECTION_PROPERTY_CHANGED = "PROJECTION_PROPERTY_CHANGED";

    /**
     * Called in order of registration by fireCoordSysChanged; the same listener may appear more
     * than once.
     */
    private final Vector coordinateSystemListeners = new Vector();

    /**
     * Returns the button used to display information about the current
     * datum.
     * @return A JButton instance.
     */
    public JButton getDatumInformationButton() {
        return datumInformationButton;
    }

    /**
     * Returns the button used to display information about the current
     * ellipsoid.
     * @return A JButton instance.
     */
    public JButton getEllipsoidInformationButton() {
        return ellipsoidInformationButton;
    }

    /**
     * Creates a IlvJCoordinateSystemEditorPanel.
     */
    public IlvJCoordinateSystemEditorPanel() {
        // Kept true until the end so the updateProjection call below and the nested datum and
        // ellipsoid updates fire no events.
        initializing = true;
        // Set the beanInfo search path.
        try {
            // Lets the property sheet find the map BeanInfo classes for projections; under a
            // security manager that forbids it, the default search path stays.
            Introspector.setBeanInfoSearchPath(new String[]{"ilog.views.maps.beaninfo"});
        } catch (SecurityException e) {
            // IGNORE
        }
        setLayout(new GridBagLayout());
        // One constraints object is reused for every add below; only gridy and, last, weighty
        // change between adds.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;

        // Projection

        JPanel projectionPanel = new JPanel();
        projectionPanel.setLayout(new GridBagLayout());

        // Must exist before updateProjection runs below, because that method sets the sheet's
        // target.
        propertySheet = new IlvI18nPropertySheet(null);
        gridBagConstraints.gridy = 1;

        // Builds the projection combo and, through it, the projection dictionary.
        projectionPanel.add(getProjectionList(), gridBagConstraints);

        JTable propertyTable = propertySheet.getTable();
        // Column 0 holds the property names; painting it with the panel background makes the names
        // read as labels.
        TableColumn column = propertyTable.getColumnModel().getColumn(0);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setBackground(projectionPanel.getBackground());
        renderer.setHorizontalAlignment(SwingConstants.LEADING);
        column.setCellRenderer(renderer);

        // Shows eight rows of the table by default.
        propertyTable.setPreferredScrollableViewportSize(new Dimension(100,
                                                                       8 * propertyTable.getRowHeight()));
        projectionPropertyComponent = new JScrollPane(propertyTable);
        // The same size as minimum keeps GridBagLayout from shrinking the sheet below eight rows
        // when space is short.
        projectionPropertyComponent.setMinimumSize(new Dimension(100,
                                                                 8 * propertyTable.getRowHeight()));

        gridBagConstraints.gridy = 2;
        projectionPanel.add(projectionPropertyComponent, gridBagConstraints);
        projectionPanel.setBorder(new TitledBorder
                                  (IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                        "IlvJCoordinateSystemEditorPanel.Projection")));

        // Row 1 of this panel's own grid, not of the projection panel's.
        gridBagConstraints.gridy = 1;
        this.add(projectionPanel, gridBagConstraints);

        // Datum
        final Icon infoIcon = UIManager.getIcon("OptionPane.informationIcon");
        // Draws the look-and-feel information icon scaled to 16 by 16 pixels, and both info
        // buttons share this one icon.
        Icon icon = new Icon() {
                public int getIconHeight() {
                    return 16;
                }

                public int getIconWidth() {
                    return 16;
                }

                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Scale factor from the source icon down to 16 pixels; for a 32-pixel icon
                    // ratio is 2, so drawing is scaled by 0.5.
                    double ratio = (double) (infoIcon.getIconHeight())
                        / getIconHeight();
                    // Works on a copy so the scale and rendering hint do not leak into the
                    // caller's graphics; the copy is disposed after painting.
                    g = g.create();
                    ((Graphics2D) g).scale(1.0 / ratio, 1.0 / ratio);
                    ((Graphics2D) g)
                        .setRenderingHint(RenderingHints.KEY_RENDERING,
                                          RenderingHints.VALUE_RENDER_QUALITY);
                    // Position is multiplied by ratio because the scale shrinks it again: with
                    // ratio 2, x of 10 becomes 20 and lands at 10 on screen.
                    infoIcon.paintIcon(c, g, (int) (x * ratio), (int) (y * ratio));
                    g.dispose();
                }
            };
        datumInformationButton = new JButton(icon);
        datumInformationButton.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.DatumButtonTooltip"));
        datumPanel.setLayout(new BorderLayout());
        // getDatumList also builds the ellipsoid combo, because its first updateDatum call reaches
        // getEllipsoidList; the later getEllipsoidList call only returns that combo.
        datumPanel.add(getDatumList(), BorderLayout.CENTER);
        datumPanel.add(datumInformationButton, BorderLayout.AFTER_LINE_ENDS);
        datumInformationButton.addActionListener(new DatumInformationListener());
        datumPanel.setBorder(new TitledBorder(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.Datum")));

        add(datumPanel, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        // Container.add takes a child out of its old place before adding it, so the datum panel
        // ends up in row 2 below the projection panel.
        this.add(datumPanel, gridBagConstraints);

        // Ellipsoid
        ellipsoidPanel.setLayout(new BorderLayout());
        ellipsoidPanel.add(getEllipsoidList(), BorderLayout.CENTER);
        ellipsoidInformationButton = new JButton(icon);
        ellipsoidInformationButton.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                              "IlvJCoordinateSystemEditorPanel.EllipsoidButtonTooltip"));
        ellipsoidPanel.add(ellipsoidInformationButton, BorderLayout.AFTER_LINE_ENDS);
        ellipsoidPanel.setBorder(new TitledBorder(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                       "IlvJCoordinateSystemEditorPanel.Ellipsoid")));

        ellipsoidInformationButton
            .addActionListener(new EllipsoidInformationListener());
        gridBagConstraints.gridy = 3;
        this.add(ellipsoidPanel, gridBagConstraints);

        // One action toggles the sheet, datum and ellipsoid panels together.
        advancedCheckBox
            .addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        setAdvancedPanelsVisible(advancedCheckBox.isSelected());
                    }
                });
        gridBagConstraints.gridy = 4;
        this.add(advancedCheckBox, gridBagConstraints);
        // Selects the default projection, sets the sheet target and sets datum and ellipsoid
        // state; no event is sent while initializing is true.
        updateProjection(null);
        // Edits made in the sheet are notified as PROJECTION_PROPERTY_CHANGED, which refreshes the
        // sheet and rebuilds the coordinate system.
        propertySheet
            .addTargetPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        fireCoordSysChanged(PROJECTION_PROPERTY_CHANGED);
                    }
                });
        gridBagConstraints.gridy = 5;
        gridBagConstraints.weighty = 1.0;
        // The empty last row takes all extra height (weighty 1), so the rows above stay packed at
        // the top.
        this.add(new JLabel(), gridBagConstraints); // Needed by the grid bag layout
        initializing = false;
    }

    /**
     * Returns the currently selected coordinate system.
     * @return An object implementing the
     * {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem}
     * interface. If the current projection is an IlvGeographicProjection,
     * this method returns an
     * {@link ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem},
     * otherwise it returns an
     * {@link ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem}.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        // Builds the system once per change and caches it. A projection whose class is the
        // geographic projection gives a geographic system whose meridian is the projection's
        // central meridian in degrees. Any other projection gives a projected system over a
        // geographic system with a zero-radian meridian, using the projection's unit and two
        // localized axis names. Both use the current datum.
        if (coordinateSystem == null) {
            coordinateSystem = null;
            if (getProjection() != null &&
                getProjection()
                .getClass()
                .getName()
                .equals("ilog.views.maps.projection.IlvGeographicProjection")) {
                coordinateSystem = new IlvGeographicCoordinateSystem(getDatum(),
                                                                     new IlvMeridian("",
                                                                                     getProjection()
                                                                                     .getCentralMeridian(),
                                                                                     IlvAngularUnit.DEGREE));
            } else {
                // Base geographic system of the projected case, on the current datum with its
                // meridian at 0.
                IlvGeographicCoordinateSystem gcs = new IlvGeographicCoordinateSystem(getDatum(),
                                                                                      new IlvMeridian("",
                                                                                                      0,
                                                                                                      IlvAngularUnit.RADIAN));
                coordinateSystem = new IlvProjectedCoordinateSystem(null,
                                                                    gcs,
                                                                    getProjection(),
                                                                    getProjection().getUnit(),
                                                                    IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                                         "IlvJCoordinateSystemEditorPanel.ProjectedCoordinateSystemAxisName1"),
                                                                    IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                                         "IlvJCoordinateSystemEditorPanel.ProjectedCoordinateSystemAxisName2"));
            }
        }

        return coordinateSystem;
    }

    /**
     * Sets a different coordinateSystem.
     * This method updates the datum, projection, and ellipsoid following
     * the content of the coordinate system.
     * @param coordinateSystem An object implementing the
     * {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem}
     * interface.
     *
     * @see #getCoordinateSystem
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        // initializing holds back each step's own event, so callers get only the
        // COORDINATE_SYSTEM_CHANGED sent at the end. The projection goes first because
        // updateProjection may reset the datum and ellipsoid; the branches below then put in the
        // ones taken from the given system.
        initializing = true;
        updateProjection(IlvProjectionUtil.GetProjectionFromCoordinateSystem(coordinateSystem));
        if (coordinateSystem instanceof IlvProjectedCoordinateSystem) {
            // updateDatum also pushes this datum's ellipsoid into the ellipsoid combo.
            updateDatum(((IlvProjectedCoordinateSystem) coordinateSystem)
                        .getGeographicCoordinateSystem()
                        .getDatum());
        } else if (coordinateSystem instanceof IlvGeographicCoordinateSystem) {
            IlvGeographicCoordinateSystem gs =
                (IlvGeographicCoordinateSystem) coordinateSystem;
            updateEllipsoid(gs.getDatum().getEllipsoid());
            updateDatum(gs.getDatum());
        } else {
            // The ellipsoid is set before updateDatum(null) because the zero-shift datum it builds
            // takes the current ellipsoid.
            updateEllipsoid(getProjection().getEllipsoid());
            updateDatum(null);
        }

        // Sent directly, so it is not held back by initializing; it also clears the cache, so the
        // next getCoordinateSystem reflects the new selections.
        this.fireCoordSysChanged(COORDINATE_SYSTEM_CHANGED);
        initializing = false;
    }

    /**
     * Enables or disables this panel and all sub-components.
     * @param enabled true to enable, false to disable.
     */
    public void setEnabled(boolean enabled) {
        // updateDatum and updateProjection also read this enabled state when they re-enable the
        // datum and ellipsoid combos.
        super.setEnabled(enabled);
        getProjectionList().setEnabled(enabled);
        ((JTable) propertySheet.getTable()).setEnabled(enabled);
        getDatumList().setEnabled(enabled);
        getEllipsoidList().setEnabled(enabled);
        advancedCheckBox.setEnabled(enabled);
    }

    /**
     * Returns the currently selected datum.
     * @see #setCoordinateSystem
     * @return The currently selected datum.
     */
    public IlvHorizontalDatum getDatum() {
        return datum;
    }


    /**
     * Returns the JComboBox containing all the available datums.
     * @return The datum JComboBox.
     */
    public JComboBox getDatumList() {
        // Built once: entry 0 is the no-shift name, followed by every datum name of the kernel
        // collection in its iteration order.
        if (datumList == null) {
            datumNames.add(NO_SHIFT_NAME);
            for (Iterator it = datumCollection.getDatums(); it.hasNext();) {
                IlvHorizontalDatum elem = (IlvHorizontalDatum) it.next();
                datumNames.add(elem.getName());
            }
            datumList = new JComboBox(datumNames);
            datumList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                  "IlvJCoordinateSystemEditorPanel.DatumComboTooltip"));
            // Runs before the listener is attached, so the first selection causes no
            // DatumChangedListener call; with no datum yet, it selects entry 0.
            updateDatum(getDatum());
            datumList.addItemListener(new DatumChangedListener());
        }
        return datumList;
    }

    /**
     * Returns the current ellipsoid.
     * @see #getEllipsoidList
     * @return The currently selected ellipsoid.
     */
    public IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Returns the JComboBox containing all the available ellipsoids.
     * @return The ellipsoid combo box.
     */
    public JComboBox getEllipsoidList() {
        // Built once: the sphere comes first and is skipped inside the collection loop, so it is
        // listed once.
        if (ellipsoidList == null) {
            Iterator ellipsoids = IlvEllipsoidCollection.GetKernelCollection().getEllipsoids();
            ellipsoidNames.add(IlvEllipsoid.SPHERE.getName());
            while (ellipsoids.hasNext()) {
                IlvEllipsoid ell = (IlvEllipsoid) ellipsoids.next();
                if (!ell.equals(IlvEllipsoid.SPHERE)) {
                    ellipsoidNames.add(ell.getName());
                }
            }
            ellipsoidList = new JComboBox(ellipsoidNames);
            ellipsoidList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                              "IlvJCoordinateSystemEditorPanel.EllipsoidComboTooltip"));
            // As with the datum combo, the first selection is made before the listener is
            // attached.
            updateEllipsoid(getEllipsoid());
            ellipsoidList.addItemListener(new EllipsoidChangedListener());
        }
        return ellipsoidList;
    }

    /**
     * Returns the currently selected projection.
     * @see #setCoordinateSystem
     * @return The currently selected projection.
     */
    public IlvProjection getProjection() {
        return projection;
    }

    /**
     * Returns the JComboBox containing all the available projections.
     * @return The JComboBox containing all the available projections.
     */
    public JComboBox getProjectionList() {
        // Built once from the dictionary names, default name first. No selection is made here; the
        // constructor's updateProjection call makes it.
        if (projectionList == null) {
            projectionNames.addElement(DEFAULT_PROJECTION_NAME);

            Enumeration names = getProjectionDictionary().getProjectionNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                if (!name.equals(DEFAULT_PROJECTION_NAME)) {
                    projectionNames.addElement(name);
                }
            }
            projectionList = new JComboBox(projectionNames);
            projectionList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                               "IlvJCoordinateSystemEditorPanel.ProjectionComboTooltip"));
            projectionList.addItemListener(new ProjectionChangeListener());
        }
        return projectionList;
    }

    /**
     * Sets the current datum and syncs both combos. Null stands for no shift: a datum of that name
     * with zero offsets is built on the current ellipsoid, and entry 0 is selected. A name found
     * at index 1 or above is selected and locks the ellipsoid combo, since a named datum fixes its
     * own ellipsoid; otherwise the ellipsoid combo follows the panel's enabled state.
     */
    void updateDatum(IlvHorizontalDatum datum) {
        updatingDatum = true;
        if (datum == null) {

            String wholeWorld
                = IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                       "IlvJCoordinateSystemEditorPanel.WholeWorld");
            datum = new IlvHorizontalShiftDatum(NO_SHIFT_NAME, wholeWorld,
                                                getEllipsoid(), 0, 0, 0);
            // updatingDatum is already true, so the item event from this selection is ignored by
            // DatumChangedListener.
            getDatumList().setSelectedIndex(0);
        }
        getEllipsoidList().setEnabled(isEnabled());
        for (int nI = 1; nI < datumNames.size(); nI++) {
            if (((String) datumNames.elementAt(nI)).equals(datum.getName())) {
                getDatumList().setSelectedIndex(nI);
                getEllipsoidList().setEnabled(false);
                break;
            }
        }
        // The datum's ellipsoid is pushed while updatingDatum is still true, so updateEllipsoid
        // sends no event of its own and only DATUM_CHANGED goes out.
        this.datum = datum;
        this.updateEllipsoid(this.datum.getEllipsoid());
        // Inside a projection update or initialization, the outer call sends the single event.
        if (!this.updatingProjection && !this.initializing) {
            fireCoordSysChanged(DATUM_CHANGED);
        }
        updatingDatum = false;
    }

    /**
     * Sets the current ellipsoid, null standing for the sphere, and selects it in the combo by
     * name among entries from index 1 on; an unmatched name leaves the combo selection as it was
     * while the field still changes.
     */
    void updateEllipsoid(IlvEllipsoid ellipsoid) {
        updatingEllipsoid = true;
        if (ellipsoid == null) {
            ellipsoid = IlvEllipsoid.SPHERE;
        }

        for (int nI = 1, size = ellipsoidNames.size(); nI < size; nI++) {
            if (((String) ellipsoidNames.elementAt(nI))
                .equals(ellipsoid.getName())) {
                getEllipsoidList().setSelectedIndex(nI);
                break;
            }
        }
        this.ellipsoid = ellipsoid;
        // Sends ELLIPSOID_CHANGED only when called on its own, not nested in a projection or datum
        // update or during initialization.
        if (!updatingProjection && !this.initializing && !this.updatingDatum) {
            fireCoordSysChanged(ELLIPSOID_CHANGED);
        }
        this.updatingEllipsoid = false;
    }

    /**
     * Sets the current projection, null standing for the dictionary's default, selects its combo
     * entry, makes its copy the sheet target and sets datum and ellipsoid state.
     */
    void updateProjection(IlvProjection proj) {
        updatingProjection = true;
        if (proj == null) {
            proj = getProjectionDictionary()
                .getProjection(DEFAULT_PROJECTION_NAME);
        }

        // Matches by class, not by name: each listed name is looked up in the dictionary and the
        // first whose projection has the same class as proj is selected, so a projection with
        // edited parameters still selects its type.
        for (int nI = 0, size = projectionNames.size(); nI < size; nI++) {
            String name = (String) projectionNames.elementAt(nI);
            if (getProjectionDictionary()
                .getProjection(name)
                .getClass() == proj.getClass()) {
                // updatingProjection is true, so ProjectionChangeListener ignores this selection
                // event.
                getProjectionList().setSelectedIndex(nI);
                break;
            }
        }
        projection = proj.copy();
        propertySheet.setTarget(projection);
        // A projection with ellipsoids disabled forces the sphere and the no-shift datum. The
        // sphere is set first so the built datum carries it; the combos are disabled after
        // updateDatum, because updateDatum itself sets the ellipsoid combo's enabled state.
        if (!projection.isEllipsoidEnabled()) {
            updateEllipsoid(IlvEllipsoid.SPHERE);
            updateDatum(null);
            getEllipsoidList().setEnabled(false);
            getDatumList().setEnabled(false);

        } else {
            // The ellipsoid stays editable only with no datum or the built no-shift datum; a named
            // datum fixes the ellipsoid.
            getDatumList().setEnabled(isEnabled());
            getEllipsoidList().setEnabled(isEnabled()
                                          && (getDatum() == null || getDatum()
                                              .getName() == NO_SHIFT_NAME));
        }
        // Not sent while initializing; the datum and ellipsoid updates above stay silent because
        // updatingProjection is true.
        if(!this.initializing)
            fireCoordSysChanged(PROJECTION_CHANGED);
        updatingProjection = false;
    }

    /**
     * Notifies change to listeners.
     * @param notif The notification code.
     */
    public synchronized void fireCoordSysChanged(String notif) {
        // notif is compared by reference, so only the class constants trigger these refreshes. A
        // new projection needs the table relaid out for its rows; an edited property needs the
        // target's values read again.
        if (notif == PROJECTION_CHANGED) {
            propertySheet.getTable().revalidate();
            propertySheet.getTable().repaint();
        } else if (notif == PROJECTION_PROPERTY_CHANGED) {
            propertySheet.updateTarget();
            propertySheet.getTable().repaint();
        }

        // The cache is cleared in both branches. With listeners, the old value is kept and the new
        // one is built at once so the event carries both; the old value is null if nothing asked
        // for it since the last change.
        if (coordinateSystemListeners.size() > 0) {
            IlvCoordinateSystem old = coordinateSystem;
            coordinateSystem = null;
            PropertyChangeEvent event =
                new PropertyChangeEvent(this, notif,
                                        old,
                                        getCoordinateSystem());
            for (int nI = 0; nI < coordinateSystemListeners.size(); nI++) {
                ((PropertyChangeListener) coordinateSystemListeners.get(nI))
                    .propertyChange(event);
            }
        } else {
            coordinateSystem = null;
        }
    }

    /**
     * Adds a PropertyChangeListener to the JCoordinateSystemPanel.
     * PropertyChangeEvent with properties:
     * PROJECTION_CHANGED, ELLIPSOID_CHANGED, DATUM_CHANGED, COORDINATE_SYSTEM_CHANGED
     * fired when the selected datum change, ellipsod change or projection change.
     * @param listener the PropertyChangeListener to be added.
     */
    public synchronized void addCoordinateSystemChangeListener(PropertyChangeListener listener) {
        // Vector.add does not check for duplicates, so a listener added twice is called twice for
        // each event.
        coordinateSystemListeners.add(listener);
    }

    /**
     * Removes a PropertyChangeListener from the JCoordinateSystemPanel.
     * @param listener the PropertyChangeListener to be removed.
     * @see #addCoordinateSystemChangeListener
     */
    public synchronized void removeCoordinateSystemChangeListener(PropertyChangeListener listener) {
        // Removes only the first occurrence of the listener.
        coordinateSystemListeners.remove(listener);
    }

    /**
     * Checks the visibility of the datum information panel.
     * @return True if the datum information panel is visible, false otherwise.
     */
    public boolean isDatumPanelVisible() {
        // Reflects setDatumPanelVisible and the advanced checkbox.
        return datumPanel.isVisible();
    }

    /**
     * Shows the datum information panel if {@code visible} is
     * {@code true} and hides it otherwise.
     * @param visible If true, the datum information panel becomes visible. Invisible
     * otherwise.
     */
    public void setDatumPanelVisible(boolean visible) {
        datumPanel.setVisible(visible);
    }

    /**
     * Checks the visibility of the ellipsoid information panel.
     * @return True if the ellipsoid information panel is visible, false otherwise.
     */
    public boolean isEllipsoidPanelVisible() {
        return ellipsoidPanel.isVisible();
    }

    /**
     * Shows the ellipsoid information panel if {@code visible} is
     * {@code true} and hides it otherwise.
     * @param visible If true, the ellipsoid information panel becomes visible. Invisible
     * otherwise.
     */
    public void setEllipsoidPanelVisible(boolean visible) {
        ellipsoidPanel.setVisible(visible);
    }

    /**
     * Checks the visibility of the projection control panel (property sheet).
     * @return True if the projection control panel is visible, false otherwise.
     */
    public boolean isProjectionPropertySheetVisible() {
        // Only the scroll pane around the table is hidden, while the projection combo stays
        // visible.
        return projectionPropertyComponent.isVisible();
    }

    /**
     * Shows the checkbox that allows switching to the advanced mode if
     * {@code visible} is {@code true} and hides it otherwise.
     * @param visible If true, the advanced mode checkbox becomes visible.
     * Invisible otherwise.
     */
    public void setAdvancedCheckBoxVisible(boolean visible) {
        // Hiding the checkbox leaves the advanced panels in their current state.
        advancedCheckBox.setVisible(visible);
    }

    /**
     * Checks the visibility of the checkbox that allows switching to the
     * advanced mode.
     * @return True if the advanced mode checkbox is visible, false otherwise.
     */
    public boolean isAdvancedCheckBoxVisible() {
        return advancedCheckBox.isVisible();
    }

    /**
     * Shows the projection control panel if {@code visible} is
     * {@code true} and hides it otherwise.
     * @param visible If true, the projection control panel becomes visible. Invisible
     * otherwise.
     */
    public void setProjectionPropertySheetVisible(boolean visible) {
        projectionPropertyComponent.setVisible(visible);
    }

    /**
     * Shows the advanced panels if {@code visible} is
     * {@code true} and hides them otherwise.
     * @param visible If true, the advanced panels become visible. Invisible otherwise.
     */
    public void setAdvancedPanelsVisible(boolean visible) {
        // Also sets the checkbox so programmatic calls keep it in step; setSelected sends no
        // action event, so its listener is not called again.
        advancedCheckBox.setSelected(visible);
        setProjectionPropertySheetVisible(visible);
        setEllipsoidPanelVisible(visible);
        setDatumPanelVisible(visible);
    }

    /**
     * Builds a modal dialog containing the UI and the OK and Cancel buttons.
     * @param parent The parent component.
     * @param title The dialog title.
     * @param listener The action listener notified with
     * {@link #OK_DIALOG_COMMAND} or {@link #CANCEL_DIALOG_COMMAND}, may be null.
     * @return The created dialog containing the UI and the buttons.
     */
    public JDialog createDialog(JComponent parent,
                                String title,
                                final ActionListener listener) {
        // The panel itself is the dialog's message, with the standard OK and Cancel buttons and no
        // custom icon or options.
        final JOptionPane optionPane = new JOptionPane(this,
                                                       JOptionPane.PLAIN_MESSAGE,
                                                       JOptionPane.OK_CANCEL_OPTION,
                                                       null,
                                                       null);
        // The dialog is returned unshown; the caller decides when to show it.
        final JDialog dialog = optionPane.createDialog(parent, title);
        optionPane
            .addPropertyChangeListener(new PropertyChangeListener() {
                    // Turns the option pane's value into OK or CANCEL actions; a null listener
                    // gets nothing.
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (listener == null) {
                            return;
                        }
                        String prop = evt.getPropertyName();
                        // Only a VALUE_PROPERTY change of this pane while it is visible counts; a
                        // value that is not an Integer, or is neither the OK nor the Cancel code,
                        // sends no action.
                        if (optionPane.isVisible()
                            && evt.getSource() == optionPane
                            && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
                            Object value = evt.getNewValue();
                            if (value instanceof Integer) {
                                int result = ((Integer) value).intValue();
                                if (result == JOptionPane.OK_OPTION) {
                                    // The event source is the anonymous property listener, since
                                    // this refers to it here, not to the panel.
                                    listener
                                        .actionPerformed(new ActionEvent(this,
                                                                         ActionEvent.ACTION_PERFORMED,
                                                                         OK_DIALOG_COMMAND));
                                }
                                if (result == JOptionPane.CANCEL_OPTION) {
                                    listener
                                        .actionPerformed(new ActionEvent(this,
                                                                         ActionEvent.ACTION_PERFORMED,
                                                                         CANCEL_DIALOG_COMMAND));
                                }
                            }
                        }
                    }
                });
        return dialog;
    }

    /**
     * Creates the dictionary on first use. The first use happens in this class's constructor
     * through getProjectionList, so an overriding createProjectionDictionary runs before the
     * subclass constructor has set its fields.
     */
    IlvProjectionDictionary getProjectionDictionary() {
        if (projectionDictionary == null) {
            projectionDictionary = createProjectionDictionary();
        }
        return projectionDictionary;
    }

    /**
     * Creates the projection dictionary.
     * This method can be overridden if only part of the projections need to be
     * available.
     * @return The projection dictionary.
     */
    public IlvProjectionDictionary createProjectionDictionary() {
        // Every projection this dictionary names is offered in the combo, and its default name, if
        // present, is listed once.
        return new IlvProjectionDictionary();
    }

    private final class ProjectionChangeListener
        implements ItemListener {
        /**
         * Ignores programmatic selections and DESELECTED events, so each user pick is handled
         * once; the chosen name is looked up in the dictionary and a null selection falls back to
         * the default projection.
         */
        public void itemStateChanged(ItemEvent evt) {
            if (!updatingProjection) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    Object sel = getProjectionList().getSelectedItem();
                    IlvProjection proj = null;
                    if (sel != null) {
                        proj = getProjectionDictionary()
                            .getProjection(sel.toString());
                    }
                    updateProjection(proj);
                }
            }
        }
    }

    private final class EllipsoidChangedListener
        implements ItemListener {
        /**
         * A user-picked ellipsoid also resets the datum to no shift, and the built datum carries
         * the new ellipsoid. Two events follow: ELLIPSOID_CHANGED from updateEllipsoid, then
         * DATUM_CHANGED from updateDatum.
         */
        public void itemStateChanged(ItemEvent evt) {
            if (!updatingEllipsoid) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    Object sel = getEllipsoidList().getSelectedItem();
                    IlvEllipsoid ellipsoid = null;
                    if (sel != null) {
                        ellipsoid = IlvEllipsoidCollection
                            .GetKernelCollection()
                            .getEllipsoid(sel.toString());
                    }
                    updateEllipsoid(ellipsoid);
                    updateDatum(null);
                }
            }
        }
    }

    private final class DatumChangedListener
        implements ItemListener {
        /**
         * A user-picked datum name is looked up in the shared kernel collection and passed on to
         * updateDatum, which also syncs the ellipsoid.
         */
        public void itemStateChanged(ItemEvent evt) {
            if (!updatingDatum) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    Object sel = getDatumList().getSelectedItem();
                    IlvHorizontalDatum datum = null;
                    if (sel != null) {
                        datum = datumCollection
                            .getDatum(sel.toString());
                    }
                    updateDatum(datum);
                }
            }
        }
    }

    private final class DatumInformationListener
        implements ActionListener {
        /**
         * Each click opens a new non-modal dialog showing the current datum in a property sheet,
         * so it can stay open while editing; its title is the localized Datum label, a colon and
         * the datum name.
         */
        public void actionPerformed(ActionEvent evt) {
            IlvPropertySheet sheet = new ReadPropertySheetPanel(getDatum());
            sheet.getTable().setBackground(getBackground());
            JOptionPane pane = new JOptionPane(sheet,
                                               JOptionPane.INFORMATION_MESSAGE);
            JDialog dlg = pane.createDialog
                (IlvJCoordinateSystemEditorPanel.this,
                 IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                      "IlvJCoordinateSystemEditorPanel.Datum")
                 +":" +
                 getDatum().getName());
            dlg.setModal(false);
            dlg.setVisible(true);
        }

    }

    private final class EllipsoidInformationListener
        implements ActionListener {
        /**
         * Same as the datum information dialog, for the current ellipsoid; the table takes the
         * panel's background color.
         */
        public void actionPerformed(ActionEvent evt) {
            IlvPropertySheet sheet = new ReadPropertySheetPanel(getEllipsoid());
            sheet.getTable().setBackground(getBackground());
            JOptionPane pane = new JOptionPane(sheet,
                                               JOptionPane.INFORMATION_MESSAGE);
            JDialog dlg = pane.createDialog
                (IlvJCoordinateSystemEditorPanel.this,
                 IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                      "IlvJCoordinateSystemEditorPanel.Ellipsoid")
                 +":" +
                 getEllipsoid().getName());
            dlg.setModal(false);
            dlg.setVisible(true);
        }

    }
}
