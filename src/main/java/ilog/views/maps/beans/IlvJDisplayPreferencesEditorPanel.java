/*
 * Swing panel that edits display preferences with two linear-unit combo boxes, a coordinate
 * formatter combo and a geodetic-computation check box, laid out on a grid. Each control is built
 * lazily by its getter, which fills it, applies the current value through the matching setter and
 * only then attaches a listener that routes user choices back into that setter. Setters store the
 * value and, unless suppressEvents is set, call firePreferencesChanged, which discards the cached
 * IlvDisplayPreferences and sends listeners a freshly built one. suppressEvents stays true while
 * the constructor and setDisplayPreferences run, so those bulk updates do not fire per field.
 */
package ilog.views.maps.beans;

import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvCoordinateFormatterDictionary;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUnit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A bean which lets the end-user specify all <code>IlvDisplayPreferences</code>
 * object characteristics.
 * See {@link ilog.views.maps.IlvDisplayPreferences
 * IlvDisplayPreferences}
 */
public class IlvJDisplayPreferencesEditorPanel extends JPanel
{
    private JComboBox distanceUnitList;
    private Vector distanceUnits;
    private IlvLinearUnit distanceUnit;
    /**
     * These property names tell listeners which setter caused the change, while
     * PREFERENCES_CHANGED marks a whole-object update from setDisplayPreferences.
     */
    public static final String DISTANCE_UNIT_CHANGED = "DISTANCE_UNIT_CHANGED";
    private JComboBox altitudeUnitList;
    private Vector altitudeUnits;
    private IlvLinearUnit altitudeUnit;
    public static final String ALTITUDE_UNIT_CHANGED = "ALTITUDE_UNIT_CHANGED";
    private JCheckBox geodeticComputationCheckBox;
    private boolean usingGeodeticComputation;
    public static final String GEODETIC_STATE_CHANGED = "GEODETIC_STATE_CHANGED";
    private JComboBox coordinateFormatterList;
    Hashtable formatterByName;
    private Vector formatterNames;
    private IlvCoordinateFormatter coordinateFormatter;
    public static final String COORD_FORMATTER_CHANGED = "COORD_FORMATTER_CHANGED";
    private JLabel distanceUnitLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                              "IlvJDisplayPreferencesEditorPanel.DistanceUnit"));
    private JLabel altitudeUnitLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                              "IlvJDisplayPreferencesEditorPanel.AltitudeUnit"));
    private JLabel formattersLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                              "IlvJDisplayPreferencesEditorPanel.Formatters"));
    public static final String PREFERENCES_CHANGED = "PREFERENCES_CHANGED";
    /**
     * While this is true, setters skip firing and the inner listeners ignore control events; the
     * constructor and setDisplayPreferences set it and clear it again at their end.
     */
    boolean suppressEvents;
    /**
     * Built lazily by getDisplayPreferences and set back to null by every firePreferencesChanged
     * call, so it reflects the field values as of its last build.
     */
    private IlvDisplayPreferences cachedPreferences;
    /**
     * Receivers of firePreferencesChanged, kept in registration order; duplicates are allowed, and
     * each copy is notified.
     */
    private final Vector listeners = new Vector();

    /**
     * Creates an instance of <code>IlvJDisplayPreferencesEditorPanel</code>.
     */
    public IlvJDisplayPreferencesEditorPanel() {
        super();
        // Building the controls below calls the setters, so events stay muted until the layout is
        // done.
        suppressEvents = true;
        this.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        // Rows 1 to 3 pair a label in column 0 with its combo in column 1.
        c.gridy = 1;
        c.gridx = 0;
        add(distanceUnitLabel, c);
        c.gridx = 1;
        // The first getter call builds the combo and leaves distanceUnit at METER, because the
        // setter replaces the null field with METER.
        add(getDistanceUnitList(), c);
        c.gridy = 2;
        c.gridx = 0;
        add(altitudeUnitLabel, c);
        c.gridx = 1;
        add(getAltitudeUnitList(), c);
        c.gridy = 3;
        c.gridx = 0;
        add(formattersLabel, c);
        c.gridx = 1;
        // Builds the formatter combo; with no formatter set yet, the selection goes to the entry
        // whose formatter class is IlvDMSCoordinateFormatter, if there is one.
        add(getCoordinateFormatterList(), c);
        c.gridx = 0;
        c.gridy = 4;
        // The check box and the filler below span both columns, since gridwidth stays 2 for row 5.
        c.gridwidth = 2;
        add(getUsingGeodeticComputationCheckBox(), c);
        c.gridy = 5;
        // The empty label takes all extra vertical space, which keeps rows 1 to 4 at the top.
        c.weighty = 1.0;
        add(new JLabel(), c);
        suppressEvents = false;

    }

    /**
     * Returns the preferences edited by this panel.
     * The coordinate formatter is shared, not copied.
     *
     * @return the preferences edited by this panel.
     */

    public IlvDisplayPreferences getDisplayPreferences() {
        // Built from the current fields on the first request after a change; later calls return
        // the same object until the next fire clears it.
        if (cachedPreferences == null) {
            cachedPreferences =
                new IlvDisplayPreferences(getDistanceUnit(),
                				  getAltitudeUnit());
            cachedPreferences.setCoordinateFormatter(getCoordinateFormatter());
            cachedPreferences.setUsingGeodeticComputation(
                					isUsingGeodeticComputation());
        }
        return cachedPreferences;

    }

    /**
     * Sets the preferences edited by this InputBean and fires a
     * <b>PREFERENCES_CHANGED</b> property change.
     *
     * @param preferences The new display preferences.
     */
    public void setDisplayPreferences(IlvDisplayPreferences preferences) {
        // The four setters run silently, and the single PREFERENCES_CHANGED fire afterwards also
        // drops the stale cache; preferences must not be null.
        suppressEvents = true;
        setDistanceUnit(preferences.getDistanceUnit());
        setAltitudeUnit(preferences.getAltitudeUnit());
        setCoordinateFormatter(preferences.getCoordinateFormatter());
        setUsingGeodeticComputation(preferences.isUsingGeodeticComputation());
        // firePreferencesChanged does not check suppressEvents, so this event goes out even though
        // the flag is still set.
        firePreferencesChanged(PREFERENCES_CHANGED);
        suppressEvents = false;
    }

    /**
     * Returns the distance unit selected by this InputBean.
     *
     * @return The distance unit selected by this InputBean.
     */
    public IlvLinearUnit getDistanceUnit() {
        return distanceUnit;
    }

    public JComboBox getDistanceUnitList() {
        if (distanceUnitList == null) {
            distanceUnits = new Vector();
            Enumeration units = IlvUnit.GetRegisteredUnits();
            // METER always comes first and is skipped in the loop below, so it appears only once.
            distanceUnits.add(IlvLinearUnit.METER);
			while (units.hasMoreElements()) {
                IlvUnit temp = (IlvUnit) units.nextElement();
                // Only linear units are listed, in the order the registry enumerates them.
                if ((temp instanceof IlvLinearUnit) &&
                    !temp.equals(IlvLinearUnit.METER)) {
                    distanceUnits.add(temp);
                }
            }
            distanceUnitList = new JComboBox(distanceUnits);
            distanceUnitList.setToolTipText(
                IlvMapUtil.getString(
                    IlvJDisplayPreferencesEditorPanel.class,
                    "IlvJDisplayPreferencesEditorPanel.DistanceUnitComboTooltip"));
            // The combo is already stored in the field, so the getDistanceUnitList call inside
            // setDistanceUnit returns it instead of recursing; a null unit becomes METER here.
            setDistanceUnit(getDistanceUnit());
            // Attached after the initial selection, so that selection never reaches the handler.
            distanceUnitList.addItemListener(new DistanceUnitChangeListener());
        }
        return distanceUnitList;
    }

    /**
     * Sets the distance unit and fires a <b>DISTANCE_UNIT_CHANGED</b> property
     * change.
     *
     * @param distanceUnit The new distance unit.
     */
    public void setDistanceUnit(IlvLinearUnit distanceUnit) {
        // Null means METER, both for callers and for the combo listener when its lookup finds
        // nothing.
        if (distanceUnit == null) {
            distanceUnit = IlvLinearUnit.METER;
        }
        getDistanceUnitList().setSelectedItem(distanceUnit);
        this.distanceUnit = distanceUnit;
        if (!suppressEvents) {
            firePreferencesChanged(DISTANCE_UNIT_CHANGED);
        }

    }

    /**
     * Returns the altitude unit selected by this InputBean.
     *
     * @return The altitude unit selected by this InputBean.
     */
    public IlvLinearUnit getAltitudeUnit() {
        return altitudeUnit;
    }

    public JComboBox getAltitudeUnitList() {
        if (altitudeUnitList == null) {
            // Filled the same way as the distance list: METER first, then every other registered
            // linear unit.
            altitudeUnits = new Vector();
            Enumeration units = IlvUnit.GetRegisteredUnits();
            altitudeUnits.add(IlvLinearUnit.METER);
			while (units.hasMoreElements()) {
                IlvUnit temp = (IlvUnit) units.nextElement();
                if ((temp instanceof IlvLinearUnit) &&
                    !temp.equals(IlvLinearUnit.METER)) {
                    altitudeUnits.add(temp);
                }
            }
            altitudeUnitList = new JComboBox(altitudeUnits);
            altitudeUnitList.setToolTipText(
                IlvMapUtil.getString(
                    IlvJDisplayPreferencesEditorPanel.class,
                    "IlvJDisplayPreferencesEditorPanel.AltitudeUnitComboTooltip"));
            // As with the distance combo, a null altitude becomes METER here, and the listener is
            // attached only afterwards.
            setAltitudeUnit(getAltitudeUnit());
            altitudeUnitList.addItemListener(new AltitudeUnitChangeListener());
        }
        return altitudeUnitList;
    }

    /**
     * Sets the altitude unit and fires a <b>ALTITUDE_UNIT_CHANGED</b> property
     * change.
     *
     * @param altitudeUnit The new altitude unit.
     */
    public void setAltitudeUnit(IlvLinearUnit altitudeUnit) {
        if (altitudeUnit == null) {
            altitudeUnit = IlvLinearUnit.METER;
        }
        getAltitudeUnitList().setSelectedItem(altitudeUnit);
        this.altitudeUnit = altitudeUnit;
        if (!suppressEvents) {
            firePreferencesChanged(ALTITUDE_UNIT_CHANGED);
        }
    }

    /**
     * Indicates whether or not geodetic computation is used.
     *
     * @return <code>true</code> if geodetic computation is used,
     *   <code>false</code> otherwise.
     */
    public boolean isUsingGeodeticComputation() {
        return usingGeodeticComputation;
    }

    public JCheckBox getUsingGeodeticComputationCheckBox() {
        if (geodeticComputationCheckBox == null) {
            geodeticComputationCheckBox =
                new JCheckBox(IlvMapUtil.getString(
                                  IlvJDisplayPreferencesEditorPanel.class,
				  "IlvJDisplayPreferencesEditorPanel.GeodeticComputationCheckBoxLabel"),
                					usingGeodeticComputation);
            geodeticComputationCheckBox.setToolTipText(
                IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                    "IlvJDisplayPreferencesEditorPanel.GeodeticComputationCheckBoxTooltip"));
            setAltitudeUnit(getAltitudeUnit());
            // A ChangeListener reacts to every button-model change, such as arming or rollover,
            // and not only to selection; each call made while events are not suppressed stores the
            // state and fires GEODETIC_STATE_CHANGED.
            geodeticComputationCheckBox.addChangeListener(
                new GeodeticComputationChangeListener());
        }
        return geodeticComputationCheckBox;
    }

    /**
     * Sets whether or not geodetic computation is used and fires a
     * <b>GEODETIC_STATE_CHANGED</b> property change.
     *
     * @param using <code>true</code> if geodetic computation is used,
     *   <code>false</code> otherwise.
     */
    public void setUsingGeodeticComputation(boolean using) {
        // When this is called from the check-box listener, setSelected receives the value the box
        // already has.
        getUsingGeodeticComputationCheckBox().setSelected(using);
        this.usingGeodeticComputation = using;
        if (!suppressEvents) {
            firePreferencesChanged(GEODETIC_STATE_CHANGED);
        }
    }

    /**
     * Returns the coordinate formatter selected by this InputBean.
     *
     * @return The coordinate formatter selected by this InputBean.
     */
    public IlvCoordinateFormatter getCoordinateFormatter() {
        return coordinateFormatter;
    }

    public JComboBox getCoordinateFormatterList() {
        if (coordinateFormatterList == null) {
            // formatterNames holds the combo's items, which are formatter names in dictionary
            // order; formatterByName maps each name to one formatter instance created for it.
            formatterNames = new Vector();
            formatterByName = new Hashtable();
            IlvCoordinateFormatterDictionary coordinateFormatterDictionary =
                new IlvCoordinateFormatterDictionary();
            IlvCoordinateFormatterDictionary dict =
                new IlvCoordinateFormatterDictionary();
            for (Enumeration e = dict.getFormatterNames();e.hasMoreElements();) {
                String name = e.nextElement().toString();
                formatterByName.put(name,
                                    coordinateFormatterDictionary.createFormatter(name,
                                        null));
                formatterNames.add(name);
            }
            coordinateFormatterList = new JComboBox(formatterNames);
            coordinateFormatterList.setToolTipText(
                IlvMapUtil.getString(
                    IlvJDisplayPreferencesEditorPanel.class,
                    "IlvJDisplayPreferencesEditorPanel.CoordFormatterComboTooltip"));
            // formatterNames is already filled, so setCoordinateFormatter can match against it;
            // the still-null formatter becomes an IlvDMSCoordinateFormatter.
            setCoordinateFormatter(this.getCoordinateFormatter());
            coordinateFormatterList.addItemListener(
                new CoordFormatterChangeListener());
        }
        return coordinateFormatterList;
    }

    /**
     * Sets the coordinate formatter and fires a <b>COORD_FORMATTER_CHANGED</b>
     * property change.
     *
     * @param formatter The coordinate formatter.
     */
    public void setCoordinateFormatter(IlvCoordinateFormatter formatter) {
        // formatterNames must already be filled, which the constructor's call to
        // getCoordinateFormatterList ensures.
        if (formatter == null) {
            formatter = new IlvDMSCoordinateFormatter();
        }
        int count = formatterNames.size();
        // Every entry is compared. If none matches, the combo keeps its previous
        // selection while the field still takes formatter.
        for (int i = 0; i < count; i++) {
            String className = (String) formatterNames.elementAt(i);
            Object coordinateFormatter = formatterByName.get(className);
            // Matching is by runtime class, not identity: the first name whose stored formatter
            // has the same class as the argument is selected.
            if (coordinateFormatter.getClass().equals(formatter.getClass())) {
                getCoordinateFormatterList().setSelectedIndex(i);
                break;
            }
        }
        // The field keeps the caller's instance, so getCoordinateFormatter returns the argument
        // itself rather than the instance held in formatterByName.
        this.coordinateFormatter = formatter;
        if (!suppressEvents) {
            firePreferencesChanged(COORD_FORMATTER_CHANGED);
        }
    }

    /**
     * Fires a given property change when the panel is modified.
     * A new DisplayPreferences object is built only if there are
     * listeners to be notified.
     * @param property  The name of the event being fired.
     */
    public synchronized void firePreferencesChanged(final String property) {
        // The old value is the cached object, which is null if getDisplayPreferences was not
        // called since the previous fire; the new value is built here and becomes the cache, so
        // every listener and later getDisplayPreferences callers share that one object.
        if (listeners.size() > 0) {
            final IlvDisplayPreferences oldPreferences =
                cachedPreferences;
            cachedPreferences = null;
            PropertyChangeEvent event =
                new PropertyChangeEvent(
                    this,
                    property,
                    oldPreferences,
                    getDisplayPreferences()
                );
            // Listeners run on the calling thread while the panel's lock is held.
            for (int i = 0; i < listeners.size(); i++) {
                PropertyChangeListener listener =
                    (PropertyChangeListener) listeners.get(i);
                listener.propertyChange(event);
            }
        } else {
            // With no listeners nothing is built, but the cache is still cleared so that the next
            // getDisplayPreferences call reflects the change.
            cachedPreferences = null;
        }
    }

    /**
     * Adds a property change listener that will be notified when the panel is
     * modified.
     * The property change is fired with a
     * <code>IlvDisplayPreferences</code> object.
     *
     * @param listener The property change listener.
     */
    public synchronized void addDisplayPreferencesChangeListener(final PropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a property change listener.
     *
     * @param listener The property change listener.
     */
    public synchronized void removeDisplayPreferencesChangeListener(final PropertyChangeListener listener) {
        listeners.remove(listener);
    }

    private final class DistanceUnitChangeListener
        implements ItemListener
    {
        private final IlvJDisplayPreferencesEditorPanel panel;

        private DistanceUnitChangeListener() {
			super();
            panel = IlvJDisplayPreferencesEditorPanel.this;
        }

        public void itemStateChanged(final ItemEvent event) {
            if (!panel.suppressEvents) {
                // Each user choice raises DESELECTED for the old item and SELECTED for the new
                // one, and only the latter is handled.
                if (event.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                Object selected =
                    panel.getDistanceUnitList().getSelectedItem();
                IlvLinearUnit unit =
                    null;
                // The unit is looked up again in the unit registry by its string form; a null
                // selection or a null lookup result ends up as METER in setDistanceUnit.
                if (selected != null) {
                    unit =
                        (IlvLinearUnit)
                            IlvUnit.GetRegisteredUnit(
                                selected.toString());
                }
                panel.setDistanceUnit(unit);
            }
        }
    }

    private final class AltitudeUnitChangeListener
        implements ItemListener
    {
        private final IlvJDisplayPreferencesEditorPanel panel;

        private AltitudeUnitChangeListener() {
			super();
            this.panel = IlvJDisplayPreferencesEditorPanel.this;
        }

        public void itemStateChanged(final ItemEvent event) {
            if (!panel.suppressEvents) {
                if (event.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                Object selected = panel.getAltitudeUnitList().getSelectedItem();
                IlvLinearUnit unit =
                    null;
                // This is the same lookup as for distance, and a null result becomes METER in
                // setAltitudeUnit.
                if (selected != null) {
                    unit =
                        (IlvLinearUnit)
                            IlvUnit.GetRegisteredUnit(
                                selected.toString());
                }
                this.panel.setAltitudeUnit(unit);
            }
        }
    }

    private final class GeodeticComputationChangeListener
        implements ChangeListener
    {
        private final IlvJDisplayPreferencesEditorPanel panel;

        private GeodeticComputationChangeListener() {
			super();
            panel = IlvJDisplayPreferencesEditorPanel.this;
        }

        public void stateChanged(final ChangeEvent event) {
            // Copies the box's current state into the field each time the model changes while
            // events are not suppressed.
            if (!panel.suppressEvents) {
                panel.setUsingGeodeticComputation(
                    panel.getUsingGeodeticComputationCheckBox().isSelected());
            }
        }
    }

    private final class CoordFormatterChangeListener
        implements ItemListener
    {
        private final IlvJDisplayPreferencesEditorPanel panel;

        private CoordFormatterChangeListener() {
			super();
            panel = IlvJDisplayPreferencesEditorPanel.this;
        }

        public void itemStateChanged(final ItemEvent event) {
            if (!panel.suppressEvents) {
                if (event.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                Object selected =
                    panel.getCoordinateFormatterList().getSelectedItem();
                // Combo items are names, so the formatter is fetched from formatterByName; that
                // stored instance becomes the current formatter, and a missing entry makes
                // setCoordinateFormatter fall back to a new IlvDMSCoordinateFormatter.
                IlvCoordinateFormatter formatter =
                    (IlvCoordinateFormatter) panel.formatterByName.get(selected);
                panel.setCoordinateFormatter(formatter);
            }
        }
    }

}
