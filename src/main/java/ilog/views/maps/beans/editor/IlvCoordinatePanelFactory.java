package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvRect;
import ilog.views.interactor.IlvDragRectangleInteractor;
import ilog.views.interactor.RectangleDraggedEvent;
import ilog.views.interactor.RectangleDraggedListener;
import ilog.views.maps.IlvAbstractCoordinateFormatter;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDecimalCoordinateFormatter;
import ilog.views.maps.IlvGeocentricCoordinateFormater;
import ilog.views.maps.IlvGeodesicCoordinateFormatter;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUTMCoordinateFormatter;
import ilog.views.maps.IlvUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Static-only factory for the coordinate panels, plus the layout and localization helpers the
 * nested panel classes share.
 */
public class IlvCoordinatePanelFactory {

    /**
     * Outer inset, in pixels, placed on the outside edge of a label/field/unit group so that
     * neighbouring groups are separated.
     */
    private static final int wideMargin = 5;
    /**
     * Inset, in pixels, between the cells inside a group.
     */
    private static final int narrowMargin = 1;

    /**
     * Class objects cached on first use by the idiom "x == null ? x = loadClass(name) : x". Each
     * one is resolved at most once, and later uses read the cached field.
     */
    static Class factoryClass;
    static Class abstractFormatterClass;
    static Class coordInputPanelClass;
    static Class managerViewClass;
    static Class decimalFormatterClass;
    static Class latLonDecimalPanelClass;
    static Class dmsFormatterClass;
    static Class latLonDMSPanelClass;
    static Class geodesicFormatterClass;
    static Class latLonGeoPanelClass;
    static Class geocentricFormatterClass;
    static Class xyzPanelClass;
    static Class utmFormatterClass;
    static Class utmPanelClass;

    /**
     * Keys are exact formatter classes and values are CoordInputPanel subclasses. Lookups use
     * formatter.getClass(), so a subclass of a listed formatter finds no entry and gets the
     * decimal panel.
     */
    private static final Hashtable formatterToPanelType = new Hashtable();
    static {
        // A listed class that cannot be found makes loadClass throw NoClassDefFoundError, which
        // fails the initialization of the whole factory class.
        formatterToPanelType.put(
            decimalFormatterClass == null ? decimalFormatterClass = loadClass("ilog.views.maps.IlvDecimalCoordinateFormatter") : decimalFormatterClass,
            latLonDecimalPanelClass == null ? latLonDecimalPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$LatLonDecimalPanel") : latLonDecimalPanelClass);
        formatterToPanelType.put(
            dmsFormatterClass == null ? dmsFormatterClass = loadClass("ilog.views.maps.IlvDMSCoordinateFormatter") : dmsFormatterClass,
            latLonDMSPanelClass == null ? latLonDMSPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$LatLonDMSPanel") : latLonDMSPanelClass);
        formatterToPanelType.put(
            geodesicFormatterClass == null ? geodesicFormatterClass = loadClass("ilog.views.maps.IlvGeodesicCoordinateFormatter") : geodesicFormatterClass,
            latLonGeoPanelClass == null ? latLonGeoPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$LatLonGeoPanel") : latLonGeoPanelClass);
        formatterToPanelType.put(
            geocentricFormatterClass == null ? geocentricFormatterClass = loadClass("ilog.views.maps.IlvGeocentricCoordinateFormater") : geocentricFormatterClass,
            xyzPanelClass == null ? xyzPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$XYZPanel") : xyzPanelClass);
        formatterToPanelType.put(
            utmFormatterClass == null ? utmFormatterClass = loadClass("ilog.views.maps.IlvUTMCoordinateFormatter") : utmFormatterClass,
            utmPanelClass == null ? utmPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$UTMPanel") : utmPanelClass);
    }

    /**
     * Creates and return a new coordinate panel using the specified coordinate
     * formatter. For example if the formatter is an
     * <code>IlvDecimalCoordinateFormatter</code>, then the formatter used will
     * be using degrees in decimal form.
     * 
     * @param view the view in which a point can be picked, or null for no pick button.
     * @param formatter the coordinate formatter to use
     * @return a new coordinate panel using the specified coordinate formatter.
     */
    public static CoordPointInputPanel createCoordPointInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
        // The formatter determines which inner panel CoordPointInputPanel builds, through
        // createInputPanel.
        return new CoordPointInputPanel(view, formatter);
    }

    /**
     * Creates and return a new coordinate rectangle panel using the specified
     * coordinate formatter. For example if the formatter is an
     * <code>IlvDecimalCoordinateFormatter</code>, then the formatter used will
     * be using degrees in decimal form.
     * 
     * @param view the view in which an area can be picked, or null for no pick button.
     * @param formatter the coordinate formatter to use
     * @return a new coordinate rectangle panel using the specified coordinate
     *         formatter.
     */
    public static CoordRectangleInputPanel createCoordRectangleInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
        // Both corners of the rectangle panel use the same formatter.
        return new CoordRectangleInputPanel(view, formatter);
    }

    /**
     * Returns an ImageIcon when the localized string for key names a resource that can be located,
     * and otherwise returns the string itself, so one resource key can hold either a label or an
     * icon path.
     */
    private static Object loadIconOrText(String key) {
        String str = IlvMapUtil.getString(factoryClass == null ? factoryClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory") : factoryClass, key);

        // The localized value is tried as a resource path first. If no resource matches, it is
        // shown as text.
        URL url = findResourceUrl(str);
        if (url != null) {
            return new ImageIcon(url);
        }

        return str;
    }

    /**
     * Searches the system class path first, then resolves the name against the root of this
     * class's loader by prefixing "/". Returns null when neither search finds it.
     */
    private static URL findResourceUrl(String name) {
        URL url = ClassLoader.getSystemResource(name);
        if (url == null) {
            url = (factoryClass == null ? factoryClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory") : factoryClass).getResource("/" + name);
        }
        return url;
    }

    /**
     * Places component at grid column 15 of the given row. That column is right of every cell
     * addLabeledField uses, since column 3 reaches at most cell 11.
     */
    static void addTrailingComponent(JPanel outerPanel, int row, JComponent component) {
        // The wide right margin separates the trailing component from the panel edge.
        Insets insets = new Insets(narrowMargin, narrowMargin, narrowMargin, wideMargin);

        GridBagConstraints gc = new GridBagConstraints(15, row, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        outerPanel.add(component, gc);
    }

    /**
     * Each logical column takes three grid cells: the label at column*3, the stretching field at
     * column*3+1 and the optional unit label at column*3+2. For example, column 2 uses cells 6, 7
     * and 8.
     */
    static void addLabeledField(JPanel outerPanel, int row, int column, String labelKey, IlvLinearUnit unit, JComponent component) {
        // The wide left margin separates this group from the group to its left.
        Insets insets = new Insets(narrowMargin, wideMargin, narrowMargin, narrowMargin);

        JLabel label = new JLabel();
        // The key may resolve to an icon instead of text. See loadIconOrText.
        setLabelText(label, labelKey);

        GridBagConstraints gc = new GridBagConstraints(column * 3, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
        outerPanel.add(label, gc);

        // The wide right margin goes on whichever cell ends the group: the unit label when there
        // is one, otherwise the field.
        if (unit != null) {
            insets = new Insets(narrowMargin, narrowMargin, narrowMargin, narrowMargin);
        } else {
            insets = new Insets(narrowMargin, narrowMargin, narrowMargin, wideMargin);
        }
        // weightx 1 lets the field absorb extra horizontal space, while labels and unit cells keep
        // their preferred width.
        gc = new GridBagConstraints(column * 3 + 1, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0);
        outerPanel.add(component, gc);

        if (unit != null) {
            insets = new Insets(narrowMargin, narrowMargin, narrowMargin, wideMargin);
            gc = new GridBagConstraints(column * 3 + 2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0);
            // Shows the unit's abbreviation next to the field, for example the metre abbreviation
            // after the X, Y, Z, easting and northing fields.
            outerPanel.add(new JLabel(((IlvUnit) unit).getAbbreviation()), gc);
        }
    }

    /**
     * Picks the panel class registered for the formatter's exact class, or the decimal panel when
     * the formatter is null, unregistered, or mapped to a non-CoordInputPanel class. The class is
     * then instantiated through its public (IlvManagerView, IlvAbstractCoordinateFormatter)
     * constructor.
     */
    static CoordInputPanel createInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
        Class type = null;

        if (formatter != null) {
            type = (Class)formatterToPanelType.get(formatter.getClass());
        }

        // Guards the cast to CoordInputPanel below against a table entry of another type.
        if (type == null || !((coordInputPanelClass == null ? coordInputPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$CoordInputPanel") : coordInputPanelClass)).isAssignableFrom(type)) {
            type = latLonDecimalPanelClass == null ? latLonDecimalPanelClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory$LatLonDecimalPanel") : latLonDecimalPanelClass;
        }
        try {
            // The constructor is looked up by its declared parameter types, so each registered
            // panel class must declare this exact public constructor.
            Constructor c = type.getConstructor(new Class[] { managerViewClass == null ? managerViewClass = loadClass("ilog.views.IlvManagerView") : managerViewClass, abstractFormatterClass == null ? abstractFormatterClass = loadClass("ilog.views.maps.IlvAbstractCoordinateFormatter") : abstractFormatterClass});
            // If formatter is not an IlvAbstractCoordinateFormatter, the argument does not match
            // the parameter type, newInstance throws IllegalArgumentException, and control reaches
            // the fallback below.
            return (CoordInputPanel)c.newInstance(new Object[] { view, formatter});
        } catch (InstantiationException e) {
            // A reflective failure is printed and falls through to the decimal panel, so the
            // caller always receives a usable panel.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The fallback gets no formatter, so LatLonDecimalPanel creates its own default decimal
        // formatter.
        return new LatLonDecimalPanel(view, null);
    }

    /**
     * Pushes a one-shot interactor onto the view. PICK_AREA installs a rectangle drag that reports
     * areaPicked. Any other type installs a click handler that reports pointPicked. Either one
     * pops itself after reporting once, which restores the interactor that was active before.
     */
    static void startPicking(final IlvManagerView managerView, final IlvPickCoordinateListener listener, IlvPickCoordinateEvent.PickType type) {
        IlvManagerViewInteractor inter = null;
        if (type == IlvPickCoordinateEvent.PICK_AREA) {
            IlvDragRectangleInteractor dri = new IlvDragRectangleInteractor();
            dri.addRectangleDraggedListener(new RectangleDraggedListener() {

                public void rectangleDragged(RectangleDraggedEvent event) {
                    IlvRect r = event.getRectangle();
                    // Converts the dragged rectangle with the view's transformer before its
                    // corners (x, y) and (x+width, y+height) are put into the event.
                    managerView.getTransformer().boundingBox(r, false);
                    listener.areaPicked(new IlvPickCoordinateEvent(managerView, r.x, r.y, r.x + r.width, r.y + r.height));
                    // Popping after the listener call returns the view to its earlier interactor,
                    // so each pick handles exactly one gesture.
                    managerView.popInteractor();
                }
            });
            dri.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR));
            inter = dri;
        } else {
            // The point interactor sets a crosshair cursor while it is attached and restores the
            // view's earlier cursor when it is detached.
            inter = new IlvManagerViewInteractor() {

                Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                // Holds the cursor to restore on detach. It stays null when the view already
                // showed the crosshair, so detach then leaves the cursor as it is.
                Cursor previousCursor;

                protected void attach(IlvManagerView view) {
                    super.attach(view);
                    // The cursor is saved and replaced only when it differs from the crosshair.
                    // Saving an existing crosshair would otherwise restore a crosshair on detach.
                    if (!cursor.equals(view.getCursor())) {
                        previousCursor = view.getCursor();
                        view.setCursor(cursor);
                    }
                }

                protected void detach() {
                    if (previousCursor != null) {
                        getManagerView().setCursor(previousCursor);
                        // Cleared so a later detach cannot restore a stale cursor.
                        previousCursor = null;
                    }
                    // Calls super.detach only after the cursor reset, because getManagerView is
                    // used above.
                    super.detach();
                }
            };
            inter.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    // Passes the mouse position in view coordinates. The event's LATLON getters
                    // give the geographic value to the listener.
                    listener.pointPicked(new IlvPickCoordinateEvent(managerView, e.getX(), e.getY()));
                    managerView.popInteractor();
                }
            });
        }
        managerView.pushInteractor(inter);
    }

    /**
     * Gives the button an icon when the localized value names a resource, and text otherwise.
     */
    static void setButtonLabel(AbstractButton button, String key) {
        Object o = loadIconOrText(key);
        if (o instanceof Icon) {
            button.setIcon((Icon)o);
        } else {
            button.setText((String)o);
        }
    }

    /**
     * Same icon-or-text choice as setButtonLabel, applied to a label.
     */
    static void setLabelText(JLabel label, String key) {
        Object o = loadIconOrText(key);
        if (o instanceof Icon) {
            label.setIcon((Icon)o);
        } else {
            label.setText((String)o);
        }
    }

    /**
     * Text field that reports its edits to the owning CoordInputPanel both on Enter and when focus
     * leaves it, and shows parse failures by turning its text red.
     */
    private static final class ActiveCoordField extends JTextField implements FocusListener {

        final CoordInputPanel owner;
        /**
         * Set by the owner's listener when parsing fails and cleared on a successful parse or any
         * setText call. The owner's isError combines these flags across its fields.
         */
        boolean error = false;

        public ActiveCoordField(int columns, CoordInputPanel owner) {
            super(columns);
            this.owner = owner;
            // Applies the initial colour, black, to match the flag.
            setError(error);
            addFocusListener(this);
            // All fields and the pick button of one panel share the single listener that
            // getActionListener creates lazily.
            addActionListener(this.owner.getActionListener());
        }

        public void focusGained(FocusEvent arg0) {
            // Selecting all text on focus lets a typed value replace the old one.
            selectAll();
        }

        public void focusLost(FocusEvent arg0) {
            if (owner != null) {
                // Sends a synthetic ACTION_PERFORMED, so that leaving the field parses it exactly
                // as pressing Enter does.
                owner.getActionListener().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            }
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
            if (error) {
                setForeground(Color.red);
            } else {
                setForeground(Color.black);
            }
        }

        public void setText(String s) {
            super.setText(s);
            // Any text set through this method, including the values a panel writes back after a
            // parse or a reset, clears the red error state.
            setError(false);
        }
    }

    /**
     * Edits a location as geocentric X, Y and Z in metres. The conversion to and from latitude and
     * longitude goes through the geocentric formatter.
     */
    private static class XYZPanel extends CoordInputPanel {

        private final IlvGeocentricCoordinateFormater geocentricFormatter;
        /**
         * Shows at most two decimals and at least one integer digit. For example, 6378137.456 is
         * shown as "6378137.46" and 0.5 as "0.5".
         */
        private static DecimalFormat decimalFormat = new DecimalFormat("#0.##");

        private ActiveCoordField xField = new ActiveCoordField(10, this);
        private ActiveCoordField yField = new ActiveCoordField(10, this);
        private ActiveCoordField zField = new ActiveCoordField(10, this);

        public XYZPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
            super(view);
            // A formatter of another kind is not used here. The panel then builds its own default
            // geocentric formatter.
            if (formatter instanceof IlvGeocentricCoordinateFormater) {
                geocentricFormatter = (IlvGeocentricCoordinateFormater)formatter;
            } else {
                geocentricFormatter = new IlvGeocentricCoordinateFormater();
            }
            // All three fields sit on row 0 in logical columns 0 to 2, that is, grid cells 0 to 8,
            // each followed by a metre unit label.
            addLabeledField(this, 0, 0, "LatLonInputPanel.Label.X", IlvLinearUnit.METER, xField);
            addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Y", IlvLinearUnit.METER, yField);
            addLabeledField(this, 0, 2, "LatLonInputPanel.Label.Z", IlvLinearUnit.METER, zField);
        }

        public boolean isError() {
            return xField.isError() || yField.isError() || zField.isError();
        }

        public void resetLatLon() {
            // Resets the stored latitude and longitude to NaN first, then blanks the fields. The
            // setText calls also clear any error colouring.
            super.resetLatLon();
            xField.setText("");
            yField.setText("");
            zField.setText("");
        }

        public void setEnabled(boolean enabled) {
            // btn is null when the panel was built without a view.
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            xField.setEnabled(enabled);
            yField.setEnabled(enabled);
            zField.setEnabled(enabled);
        }

        public void setLatLon(double lat, double lon) {
            super.storeLatLon(lat, lon);
            // The formatter takes longitude first, the reverse of this method's parameter order.
            geocentricFormatter.setLonLat(lon, lat);
            xField.setText(decimalFormat.format(geocentricFormatter.getX()));
            yField.setText(decimalFormat.format(geocentricFormatter.getY()));
            zField.setText(decimalFormat.format(geocentricFormatter.getZ()));
        }

        protected void parseLatLon() throws ParseException {
            try {
                // Builds the text in the form the geocentric formatter parses. For example, fields
                // 1, 2 and 3 give "X:1,Y:2,Z:3".
                geocentricFormatter.parse("X:" + xField.getText() + ",Y:" + yField.getText() + ",Z:" + zField.getText());
                storeLatLon(geocentricFormatter.getLatitude(), geocentricFormatter.getLongitude());
            } catch (IllegalArgumentException e) {
                // Rethrown as ParseException at offset 0, the only failure the shared listener
                // catches, so the edited field is marked red.
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Edits a location as a UTM zone number, zone letter, easting and northing. The conversion
     * goes through the UTM formatter.
     */
    private static class UTMPanel extends CoordInputPanel {

        private final IlvUTMCoordinateFormatter utmFormatter;
        private static DecimalFormat decimalFormat = new DecimalFormat("#0.##");

        private ActiveCoordField zoneLetterField = new ActiveCoordField(1, this);
        private ActiveCoordField zoneNumberField = new ActiveCoordField(2, this);
        private ActiveCoordField eastingField = new ActiveCoordField(10, this);
        private ActiveCoordField northingField = new ActiveCoordField(10, this);

        public UTMPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
            super(view);
            if (formatter instanceof IlvUTMCoordinateFormatter) {
                utmFormatter = (IlvUTMCoordinateFormatter)formatter;
            } else {
                utmFormatter = new IlvUTMCoordinateFormatter();
            }
            // The zone number and letter fields share one "UTM" label: the letter column is given
            // a null label key and no unit.
            addLabeledField(this, 0, 0, "LatLonInputPanel.Label.UTM", null, zoneNumberField);
            addLabeledField(this, 0, 1, null, null, zoneLetterField);
            addLabeledField(this, 0, 2, "LatLonInputPanel.Label.Easting", IlvLinearUnit.METER, eastingField);
            addLabeledField(this, 0, 3, "LatLonInputPanel.Label.Northing", IlvLinearUnit.METER, northingField);
        }

        public boolean isError() {
            return eastingField.isError() || northingField.isError() || zoneNumberField.isError() || zoneLetterField.isError();
        }

        public void resetLatLon() {
            super.resetLatLon();
            eastingField.setText("");
            northingField.setText("");
            zoneLetterField.setText("");
            zoneNumberField.setText("");
        }

        public void setEnabled(boolean enabled) {
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            zoneLetterField.setEnabled(enabled);
            zoneNumberField.setEnabled(enabled);
            eastingField.setEnabled(enabled);
            northingField.setEnabled(enabled);
        }

        public void setLatLon(double lat, double lon) {
            // Formats the fields before storing. If storeLatLon clamps the value, its redisplay
            // then runs after this call and overwrites these fields with the clamped location.
            utmFormatter.setLonLat(lon, lat);
            // Appending "" turns the zone number and letter into strings.
            zoneNumberField.setText(utmFormatter.getZoneNumber() + "");
            zoneLetterField.setText(utmFormatter.getZoneLetter() + "");
            eastingField.setText(decimalFormat.format(utmFormatter.getEasting()));
            northingField.setText(decimalFormat.format(utmFormatter.getNorthing()));
            super.storeLatLon(lat, lon);
        }

        protected void parseLatLon() throws ParseException {
            try {
                // Joins the fields with spaces after a "UTM" prefix. For example, zone 31, letter
                // U, easting 500000 and northing 5000000 give "UTM 31 U 500000 5000000".
                utmFormatter.parse("UTM " + zoneNumberField.getText() + " " + zoneLetterField.getText() + " " + eastingField.getText() + " " + northingField.getText());
                storeLatLon(utmFormatter.getLatitude(), utmFormatter.getLongitude());
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Edits latitude and longitude as separate strings in the notation of a geodesic coordinate
     * formatter.
     */
    private static class LatLonGeoPanel extends CoordInputPanel {

        private final IlvGeodesicCoordinateFormatter geodesicFormatter;
        private ActiveCoordField latField = new ActiveCoordField(10, this);
        private ActiveCoordField lonField = new ActiveCoordField(10, this);

        public LatLonGeoPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
            super(view);
            if (formatter instanceof IlvGeodesicCoordinateFormatter) {
                geodesicFormatter = (IlvGeodesicCoordinateFormatter)formatter;
            } else {
                geodesicFormatter = new IlvGeodesicCoordinateFormatter();
            }
            addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
            addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
        }

        public boolean isError() {
            return latField.isError() || lonField.isError();
        }

        public void resetLatLon() {
            super.resetLatLon();
            latField.setText("");
            lonField.setText("");
        }

        public void setEnabled(boolean enabled) {
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            latField.setEnabled(enabled);
            lonField.setEnabled(enabled);
        }

        public void setLatLon(double lat, double lon) {
            super.storeLatLon(lat, lon);
            geodesicFormatter.setLonLat(lon, lat);
            latField.setText(geodesicFormatter.getLatitudeString());
            lonField.setText(geodesicFormatter.getLongitudeString());
        }

        protected void parseLatLon() throws ParseException {
            try {
                // Latitude and longitude text are joined with one space, the order in which the
                // formatter parses them.
                geodesicFormatter.parse(latField.getText() + " " + lonField.getText());
                storeLatLon(geodesicFormatter.getLatitude(), geodesicFormatter.getLongitude());
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Edits latitude and longitude in degrees-minutes-seconds notation through a DMS formatter.
     */
    private static class LatLonDMSPanel extends CoordInputPanel {

        private final IlvDMSCoordinateFormatter dmsFormatter;
        private ActiveCoordField latField = new ActiveCoordField(10, this);
        private ActiveCoordField lonField = new ActiveCoordField(10, this);

        public LatLonDMSPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
            super(view);
            if (formatter instanceof IlvDMSCoordinateFormatter) {
                dmsFormatter = (IlvDMSCoordinateFormatter)formatter;
            } else {
                dmsFormatter = new IlvDMSCoordinateFormatter();
            }
            addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
            addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
        }

        public boolean isError() {
            return latField.isError() || lonField.isError();
        }

        public void resetLatLon() {
            super.resetLatLon();
            latField.setText("");
            lonField.setText("");
        }

        public void setEnabled(boolean enabled) {
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            latField.setEnabled(enabled);
            lonField.setEnabled(enabled);
        }

        public void setLatLon(double lat, double lon) {
            super.storeLatLon(lat, lon);
            dmsFormatter.setLonLat(lon, lat);
            latField.setText(dmsFormatter.getLatitudeString());
            lonField.setText(dmsFormatter.getLongitudeString());
        }

        protected void parseLatLon() throws ParseException {
            try {
                // Parses the two fields as one "latitude longitude" string and stores the parsed
                // values in radians.
                dmsFormatter.parse(latField.getText() + " " + lonField.getText());
                storeLatLon(dmsFormatter.getLatitude(), dmsFormatter.getLongitude());
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Edits latitude and longitude as decimal degrees. It is also the fallback panel for unknown
     * or missing formatters.
     */
    private static class LatLonDecimalPanel extends CoordInputPanel {

        private final IlvDecimalCoordinateFormatter decimalFormatter;

        private ActiveCoordField latField = new ActiveCoordField(10, this);
        private ActiveCoordField lonField = new ActiveCoordField(10, this);

        public LatLonDecimalPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
            super(view);
            if (formatter instanceof IlvDecimalCoordinateFormatter) {
                decimalFormatter = (IlvDecimalCoordinateFormatter)formatter;
            } else {
                decimalFormatter = new IlvDecimalCoordinateFormatter();
            }
            addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
            addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
        }

        public boolean isError() {
            return latField.isError() || lonField.isError();
        }

        public void resetLatLon() {
            super.resetLatLon();
            latField.setText("");
            lonField.setText("");
        }

        public void setEnabled(boolean enabled) {
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            latField.setEnabled(enabled);
            lonField.setEnabled(enabled);
        }

        public void setLatLon(double lat, double lon) {
            super.storeLatLon(lat, lon);
            decimalFormatter.setLonLat(lon, lat);
            latField.setText(decimalFormatter.getLatitudeString());
            lonField.setText(decimalFormatter.getLongitudeString());
        }

        protected void parseLatLon() throws ParseException {
            try {
                // A parse error becomes a ParseException below, which marks the edited field red.
                decimalFormatter.parse(latField.getText() + " " + lonField.getText());
                storeLatLon(decimalFormatter.getLatitude(), decimalFormatter.getLongitude());
            } catch (IllegalArgumentException e) {
                throw new ParseException(e.getMessage(), 0);
            }
        }
    }

    /**
     * Borderless button whose label or icon comes from a resource key. It sends its clicks to the
     * given listener.
     */
    private static final class PointInputButton extends JButton {

        PointInputButton(String key, ActionListener listener) {
            setButtonLabel(this, key);
            // Zero margins keep an icon button as small as the icon.
            setMargin(new Insets(0, 0, 0, 0));
            addActionListener(listener);
        }
    }

    /**
     * Base for the panels that edit one location. It keeps latitude and longitude in radians (NaN
     * when unset), lays its parts out in a GridBagLayout and routes field edits and pick results
     * through storeLatLon. Subclasses supply the fields, parseLatLon and setLatLon.
     */
    private static abstract class CoordInputPanel extends JPanel {

        final IlvManagerView view;
        protected final JButton btn;
        /**
         * NaN means no location. resetLatLon restores it, and storeLatLon keeps it, because every
         * clamp comparison is false for NaN.
         */
        private double lat = Double.NaN;
        private double lon = Double.NaN;
        private ActionListener actionListener;

        CoordInputPanel(IlvManagerView view) {
            super(new GridBagLayout());

            this.view = view;
            if (view != null) {
                // The pick button is added before any subclass field, so it is the first child,
                // and the fields follow in the order subclasses add them.
                btn = new PointInputButton("LatLonInputPanel.Label.BtnPoint", getActionListener());
                addTrailingComponent(this, 0, btn);
            } else {
                btn = null;
            }
        }

        /**
         * Listeners are notified in the order they were added, and one listener added twice is
         * called twice.
         */
        private Vector listeners = new Vector();

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            listeners.add(listener);
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public abstract boolean isError();

        public void removeChangeListener(PropertyChangeListener listener) {
            listeners.remove(listener);
        }

        public void resetLatLon() {
            lat = Double.NaN;
            lon = Double.NaN;
        }

        public abstract void setEnabled(boolean enabled);

        public void setLat(double lat) {
            // Keeps the current longitude. If the longitude is still NaN, NaN is passed on with
            // the new latitude.
            setLatLon(lat, lon);
        }

        public abstract void setLatLon(double lat, double lon);

        public void setLon(double lon) {
            // Keeps the current latitude, as setLat keeps the longitude.
            setLatLon(lat, lon);
        }

        private void fireLocationChanged() {
            // The event carries no old or new value, so listeners read getLat and getLon
            // themselves.
            PropertyChangeEvent event = new PropertyChangeEvent(this, "Location", null, null);
            for (int i = 0; i < listeners.size(); i++) {
                ((PropertyChangeListener)listeners.get(i)).propertyChange(event);
            }
        }

        /**
         * Reads the panel's fields, converts them through its formatter and calls storeLatLon.
         * Throws ParseException when the text cannot be parsed.
         */
        protected abstract void parseLatLon() throws ParseException;

        // Clamps the location (in radians) to the valid range; a clamped value is redisplayed.
        protected void storeLatLon(double lat, double lon) {
            // Clamps latitude to [-PI/2, PI/2] and longitude to [-PI, PI]. For example, lat 2.0
            // becomes PI/2, about 1.5708, and sets outOfBounds.
            boolean outOfBounds = false;
            if (lat > Math.PI / 2) {
                lat = Math.PI / 2;
                outOfBounds = true;
            }
            if (lat < -Math.PI / 2) {
                lat = -Math.PI / 2;
                outOfBounds = true;
            }
            if (lon > Math.PI) {
                lon = Math.PI;
                outOfBounds = true;
            }
            if (lon < -Math.PI) {
                lon = -Math.PI;
                outOfBounds = true;
            }
            this.lat = lat;
            this.lon = lon;
            // Listeners are notified with the clamped values before the fields are redisplayed.
            fireLocationChanged();
            if (outOfBounds) {
                // The redisplay calls storeLatLon again with in-range values, so outOfBounds is
                // false on that pass and the recursion stops after one extra notification.
                setLatLon(this.lat, this.lon);
            }
        }

        /**
         * Single handler for both the pick button and the fields. A button click starts point
         * picking, and a field action parses the whole panel.
         */
        private class Listener implements ActionListener {

            private final CoordInputPanel owner;

            private Listener() {
                owner = CoordInputPanel.this;
            }

            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == owner.btn) {
                    startPicking(view, pickListener, IlvPickCoordinateEvent.PICK_POINT);
                } else {
                    if (evt.getSource() instanceof ActiveCoordField) {
                        try {
                            // A successful parse clears the error flag on every ActiveCoordField
                            // that is still a direct child of the panel. A failed parse marks only
                            // the field that triggered the action.
                            parseLatLon();
                            Component[] comp = owner.getComponents();
                            for (int i = 0; i < comp.length; i++) {
                                if (comp[i] instanceof ActiveCoordField) {
                                    ((ActiveCoordField)comp[i]).setError(false);
                                }
                            }
                        } catch (ParseException e) {
                            ((ActiveCoordField)evt.getSource()).setError(true);
                        }
                    }
                }
            }
        }

        /**
         * Receives the location picked for this panel. Canceled picks are ignored, and area
         * results are not used by a single-point panel.
         */
        IlvPickCoordinateListener pickListener = new IlvPickCoordinateListener() {

            public void pointPicked(IlvPickCoordinateEvent evt) {
                if (evt.getType() == IlvPickCoordinateEvent.PICK_CANCELED) {
                    return;
                }
                // Y is latitude and X is longitude, matching setLatLon's (lat, lon) order.
                setLatLon(evt.getY1(IlvPickCoordinateEvent.LATLON), evt.getX1(IlvPickCoordinateEvent.LATLON));
            }

            public void areaPicked(IlvPickCoordinateEvent evt) {
            }
        };

        /**
         * Created on first call, so the pick button in this constructor and the fields built in
         * subclass field initializers all receive the same Listener instance.
         */
        ActionListener getActionListener() {
            if (actionListener == null) {
                actionListener = new Listener();
            }
            return actionListener;
        }
    }

    /**
     * Edits an area as two corner panels: cornerPanels[0] holds the minimum latitude and
     * longitude, and cornerPanels[1] holds the maximum. With a view it adds an area pick button
     * that fills both corners from one dragged rectangle.
     */
    public static class CoordRectangleInputPanel extends JPanel {

        final CoordInputPanel[] cornerPanels;
        final JPanel coordinatesPanel;
        final IlvManagerView view;
        protected final JButton btn;
        /**
         * Read only in setSystem, so a change made through setUsingErgonomicPlacement takes effect
         * at the next setSystem call.
         */
        boolean ergonomicPlacement = true;

        public CoordRectangleInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
            this.view = view;
            cornerPanels = new CoordInputPanel[2];
            coordinatesPanel = new JPanel(new GridBagLayout());

            // Runs with both corners still null, so both are created fresh and no earlier values
            // are copied.
            setSystem(formatter);
            if (view != null) {
                btn = new PointInputButton("LatLonInputPanel.Label.BtnArea", getActionListener());
            } else {
                btn = null;
            }
            addTrailingComponent(this, 0, coordinatesPanel);
            if (btn != null) {
                addTrailingComponent(this, 0, btn);
            }
            // The titled border text comes from the resource key, not from loadIconOrText, so it
            // is always text.
            setBorder(BorderFactory.createTitledBorder(IlvMapUtil.getString(factoryClass == null ? factoryClass = loadClass("ilog.views.maps.beans.editor.IlvCoordinatePanelFactory") : factoryClass, "LatLonInputPanel.Title")));
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            // The same listener is registered on both corners and is called for a change to either
            // corner.
            cornerPanels[0].addPropertyChangeListener(listener);
            cornerPanels[1].addPropertyChangeListener(listener);
        }

        public double getLatMax() {
            // The max getters read corner 1, and the min getters read corner 0.
            return cornerPanels[1].getLat();
        }

        public double getLatMin() {
            return cornerPanels[0].getLat();
        }

        public double getLonMax() {
            return cornerPanels[1].getLon();
        }

        public double getLonMin() {
            return cornerPanels[0].getLon();
        }

        public boolean isInvalid() {
            // True when any field in either corner shows a parse error.
            return cornerPanels[0].isError() || cornerPanels[1].isError();
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            cornerPanels[0].removeChangeListener(listener);
            cornerPanels[1].removeChangeListener(listener);
        }

        public void resetLatLon() {
            cornerPanels[0].resetLatLon();
            cornerPanels[1].resetLatLon();
        }

        public void setEnabled(boolean enabled) {
            if (btn != null) {
                btn.setEnabled(enabled);
            }
            cornerPanels[0].setEnabled(enabled);
            cornerPanels[1].setEnabled(enabled);
        }

        public void setLatLonMax(double lat, double lon) {
            cornerPanels[1].setLatLon(lat, lon);
        }

        public void setLatLonMin(double lat, double lon) {
            cornerPanels[0].setLatLon(lat, lon);
        }

        public void setLatMax(double lat) {
            cornerPanels[1].setLat(lat);
        }

        public void setLatMin(double lat) {
            cornerPanels[0].setLat(lat);
        }

        public void setLonMax(double lon) {
            cornerPanels[1].setLon(lon);
        }

        public void setLonMin(double lon) {
            cornerPanels[0].setLon(lon);
        }

        public void setSystem(IlvCoordinateFormatter formatter) {
            coordinatesPanel.removeAll();

            // Rebuilds each corner with the new formatter. A corner that already exists has its
            // latitude and longitude copied to its replacement, so switching notation keeps the
            // area.
            for (int i = 0, iSize = cornerPanels.length; i < iSize; i++) {
                if (cornerPanels[i] != null) {
                    double lat = cornerPanels[i].getLat();
                    double lon = cornerPanels[i].getLon();
                    cornerPanels[i] = createInputPanel(view, formatter);
                    cornerPanels[i].setLatLon(lat, lon);
                } else {
                    cornerPanels[i] = createInputPanel(view, formatter);
                }
            }
            int leftCount = 0;
            int rightCount = 0;
            ActiveCoordField lCF = null, l2CF = null, r2CF = null, rCF = null;

            // Collects the first and second ActiveCoordField of each corner in child order, which
            // for the two-field panels is latitude then longitude. For example, the right corner
            // gives rCF = max latitude and r2CF = max longitude.
            if (isUsingErgonomicPlacement()) {
                Component[] componentsLeft = cornerPanels[0].getComponents();
                Component[] componentsRight = cornerPanels[1].getComponents();
                for (int i = 0; i < componentsLeft.length; i++) {
                    if (componentsLeft[i] instanceof ActiveCoordField) {
                        leftCount++;
                        if (lCF == null) {
                            lCF = (ActiveCoordField)componentsLeft[i];
                        } else {
                            l2CF = (ActiveCoordField)componentsLeft[i];
                        }
                    }
                }
                for (int i = 0; i < componentsLeft.length; i++) {
                    if (componentsRight[i] instanceof ActiveCoordField) {
                        rightCount++;
                        if (rCF == null) {
                            rCF = (ActiveCoordField)componentsRight[i];
                        } else {
                            r2CF = (ActiveCoordField)componentsRight[i];
                        }
                    }
                }
            }

            // With two fields per corner, lay them out around the rectangle; otherwise stack both corner panels.
            if (rightCount == 2 && leftCount == 2) {
                addLabeledField(coordinatesPanel, 0, 1, "LatLonInputPanel.Label.Lat", null, rCF);
                addLabeledField(coordinatesPanel, 1, 0, "LatLonInputPanel.Label.Lon", null, l2CF);
                addLabeledField(coordinatesPanel, 1, 2, "LatLonInputPanel.Label.Lon", null, r2CF);
                addLabeledField(coordinatesPanel, 2, 1, "LatLonInputPanel.Label.Lat", null, lCF);
            } else {
                // Stacked layout, used for the three- and four-field panels or when ergonomic
                // placement is off. The top-right corner goes on row 0, above the bottom-left
                // corner on row 1, each with its own pick button when a view exists.
                addLabeledField(coordinatesPanel, 1, 0, "LatLonInputPanel.Label.BottomLeft", null, cornerPanels[0]);
                addLabeledField(coordinatesPanel, 0, 0, "LatLonInputPanel.Label.TopRight", null, cornerPanels[1]);
            }
        }

        private ActionListener actionListener;

        /**
         * Lazily created so the button built in the constructor and any later uses share one
         * Listener.
         */
        private ActionListener getActionListener() {
            if (actionListener == null) {
                actionListener = new Listener();
            }
            return actionListener;
        }

        private class Listener implements ActionListener {

            private final CoordRectangleInputPanel owner;

            private Listener() {
                owner = CoordRectangleInputPanel.this;
            }

            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == owner.btn) {
                    // Only the area button reaches this listener, and it starts a rectangle drag
                    // that reports areaPicked.
                    startPicking(owner.view, pickListener, IlvPickCoordinateEvent.PICK_AREA);
                }
            }
        }

        /**
         * Receives dragged rectangles. Point results are not used here, and canceled picks leave
         * both corners unchanged.
         */
        IlvPickCoordinateListener pickListener = new IlvPickCoordinateListener() {

            public void pointPicked(IlvPickCoordinateEvent evt) {
            }

            public void areaPicked(IlvPickCoordinateEvent evt) {
                if (evt.getType() == IlvPickCoordinateEvent.PICK_CANCELED) {
                    return;
                }
                double lat1 = evt.getY1(IlvPickCoordinateEvent.LATLON);
                double lon1 = evt.getX1(IlvPickCoordinateEvent.LATLON);
                double lat2 = evt.getY2(IlvPickCoordinateEvent.LATLON);
                double lon2 = evt.getX2(IlvPickCoordinateEvent.LATLON);
                // Taking min and max of each axis makes the stored corners independent of the drag
                // direction. For example, latitudes 0.8 and 0.5 give min 0.5 and max 0.8.
                setLatLonMin(Math.min(lat1, lat2), Math.min(lon1, lon2));
                setLatLonMax(Math.max(lat1, lat2), Math.max(lon1, lon2));
            }
        };

        public boolean isUsingErgonomicPlacement() {
            return ergonomicPlacement;
        }

        public void setUsingErgonomicPlacement(boolean ergonomicPlacement) {
            this.ergonomicPlacement = ergonomicPlacement;
        }
    }

    /**
     * Point editor that delegates every call to one inner CoordInputPanel, replaced whenever the
     * coordinate system changes.
     */
    public static class CoordPointInputPanel extends JPanel implements IlvSymbolLocationEditor {

        private final IlvManagerView view;
        /**
         * Null until setSystem first runs in the constructor, and replaced by each later setSystem
         * call.
         */
        private CoordInputPanel inputPanel;

        public CoordPointInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
            super(new GridBagLayout());
            this.view = view;
            setBorder(BorderFactory.createEtchedBorder());
            setSystem(formatter);
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
            inputPanel.addPropertyChangeListener(listener);
        }

        public double getLat() {
            return inputPanel.getLat();
        }

        public double getLon() {
            return inputPanel.getLon();
        }

        public boolean isInvalid() {
            return inputPanel.isError();
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            inputPanel.removeChangeListener(listener);
        }

        public void resetLatLon() {
            inputPanel.resetLatLon();
        }

        public void setLat(double lat) {
            inputPanel.setLat(lat);
        }

        public void setLatLon(double lat, double lon) {
            inputPanel.setLatLon(lat, lon);
        }

        public void setLon(double lon) {
            inputPanel.setLon(lon);
        }

        public void setSystem(IlvCoordinateFormatter formatter) {
            // Removes the old inner panel before its replacement is added, so only one is ever
            // shown.
            removeAll();
            if (inputPanel != null) {
                double lat = inputPanel.getLat();
                double lon = inputPanel.getLon();
                inputPanel = createInputPanel(view, formatter);
                // Copies the location into the new panel, so changing notation keeps the point.
                inputPanel.setLatLon(lat, lon);
            } else {
                inputPanel = createInputPanel(view, formatter);
            }
            add(inputPanel);
        }

        public JComponent getComponent() {
            // The panel is itself the editing component.
            return this;
        }
    }

    /**
     * Only the static members are meant to be used.
     */
    private IlvCoordinatePanelFactory() {
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached, so a missing
     * class surfaces as an unchecked error wherever the lazy class caches are filled.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
