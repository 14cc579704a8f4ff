package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 9: the panels that set the display preferences and the coordinate system of a map, and
 * the panel that assigns features to layers, used through their combo boxes and tree.
 */
public class SettingPanelsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The distance and altitude units and the formatter picked in the panel reach the map. */
    @Test
    public void displayPreferencesPanelChangesUnitsAndFormatter() throws Exception {
        final IlvManager manager = new IlvManager();
        IlvJDisplayPreferencesEditorPanel panel = new IlvJDisplayPreferencesEditorPanel();
        // The panel only reports the new preferences; this listener is what stores them on the
        // manager.
        panel.addDisplayPreferencesChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                manager.setNamedProperty(new IlvDisplayPreferencesProperty((IlvDisplayPreferences) e.getNewValue()));
            }
        });
        panel.getDistanceUnitList().setSelectedItem(IlvLinearUnit.KILOMETER);
        panel.getAltitudeUnitList().setSelectedItem(IlvLinearUnit.FT);
        panel.getCoordinateFormatterList().setSelectedItem("Decimal");
        IlvDisplayPreferences prefs = IlvDisplayPreferencesProperty.GetDisplayPreferences(manager);
        // Distances are given in metres: 12000 m shows as 12 km.
        assertEquals("12 km", prefs.formatDistance(12000));
        // 100 m is 328.08 ft, shown rounded. The text may hold a no-break space, so it is turned
        // into a plain space before comparing.
        assertEquals("328 ft", prefs.formatAltitude(100).replace('\u00a0', ' ').trim());
        // Longitude is the first argument, but latitude comes first in the text, with five
        // decimals.
        assertEquals("48.85000 2.35000", prefs.formatCoordinates(Math.toRadians(2.35), Math.toRadians(48.85)));
    }

    /** Projection, ellipsoid and datum picked in the panel make the system the map projects with. */
    @Test
    public void coordinateSystemPanelBuildsASystemFromItsChoices() throws Exception {
        IlvJCoordinateSystemEditorPanel panel = new IlvJCoordinateSystemEditorPanel();
        panel.getProjectionList().setSelectedItem("Mercator");
        panel.getEllipsoidList().setSelectedItem("clrk66");
        // Longitude 10 degrees and latitude 0, in radians. With a = 6378206.4 m, x is about 1 113
        // 207 m.
        IlvCoordinate lon10 = new IlvCoordinate(Math.toRadians(10), 0);
        // Mercator on the Clarke 1866 ellipsoid: x = a * longitude
        assertEquals(6378206.4 * Math.toRadians(10), project(panel.getCoordinateSystem(), lon10).x, 0.01);

        // a datum brings its ellipsoid and its shift (NAD27 to WGS 84: 176 m along z)
        panel.getDatumList().setSelectedItem("NAD27");
        // Once a datum is picked its ellipsoid is fixed, so the ellipsoid list is disabled.
        assertFalse(panel.getEllipsoidList().isEnabled());
        IlvCoordinateSystem cs = panel.getCoordinateSystem();
        assertEquals("NAD27", ((IlvProjectedCoordinateSystem) cs).getGeographicCoordinateSystem().getDatum().getName());
        // At latitude 0 only the datum shift moves y off 0, here by 176 m within 1 m.
        assertEquals(-176, project(cs, lon10).y, 1);

        // Choosing "Geographic" drops the projection altogether.
        panel.getProjectionList().setSelectedItem("Geographic");
        assertTrue(panel.getCoordinateSystem() instanceof IlvGeographicCoordinateSystem);
    }

    /**
     * Transforms from the kernel geographic system. A null result argument lets the transformation
     * make the coordinate.
     */
    static IlvCoordinate project(IlvCoordinateSystem cs, IlvCoordinate lonLat) throws Exception {
        return IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, cs)
            .transform(lonLat, null);
    }

    /**
     * Searches the component tree depth-first. Returns the first check box found, or null when
     * there is none.
     */
    static JCheckBox checkBox(Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JCheckBox)
                return (JCheckBox) c.getComponent(i);
            if (c.getComponent(i) instanceof Container) {
                JCheckBox b = checkBox((Container) c.getComponent(i));
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * A click on a feature puts it on the first new layer; with the layer choice shown, the combo
     * puts the selected feature on a layer of the manager.
     */
    @Test
    public void featureSelectorAssignsFeaturesToLayers() throws Exception {
        File xml = folder.newFile("features.xml");
        FileWriter w = new FileWriter(xml);
        w.write("<?xml version=\"1.0\"?>\n<FeatureClass>\n"
                + " <Group name=\"Roads\"><Feature id=\"A11\" name=\"Highway\"/><Feature id=\"A41\" name=\"Local\"/></Group>\n"
                + " <Group name=\"Water\"><Feature id=\"H11\" name=\"River\"/></Group>\n"
                + "</FeatureClass>\n");
        w.close();
        IlvManager manager = new IlvManager();
        // Names the manager's existing layer 0 so the combo can offer "Base".
        manager.getManagerLayer(0).setName("Base");
        IlvFeatureSelectorPanel panel = new IlvFeatureSelectorPanel(manager, xml.getPath());
        JTree tree = panel.getTree();
        // Sizing and layout give real row bounds, so the synthetic click lands on a row.
        panel.setSize(300, 300);
        panel.doLayout();
        tree.setSize(280, 200);
        // Rows are 0 Roads, 1 Highway, 2 Local and 3 Water. Expanding row 3 adds River as row 4,
        // five rows in all.
        tree.expandRow(0);
        tree.expandRow(3);
        assertEquals(5, tree.getRowCount());
        assertEquals("Highway", tree.getPathForRow(1).getLastPathComponent().toString());

        Rectangle r = tree.getRowBounds(1);
        // A single left click in the middle of Highway's row puts it on the first new layer.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));

        // the layer choice: River goes on the manager's layer "Base"
        checkBox(panel).doClick();
        tree.setSelectionRow(4);
        JComboBox combo = null;
        // Climbs from the check box to the nearest ancestor holding a combo. This picks the combo
        // tied to the layer choice, not the first one in the panel.
        for (Container c = checkBox(panel).getParent(); combo == null; c = c.getParent())
            combo = combo(c);
        assertEquals("River", tree.getPathForRow(4).getLastPathComponent().toString());
        combo.setSelectedItem("Base");

        IlvFeatureSelectorPanel.Feature[] chosen = panel.getSelectedFeatures();
        assertEquals(2, chosen.length);
        assertEquals("Highway", chosen[0].getName());
        assertEquals("A11", chosen[0].getMinorCode());
        // Layer numbers start at 1 for the first new layer.
        assertEquals(1, chosen[0].getLayerNum());
        assertEquals("River", chosen[1].getName());
        // For a manager layer the index points into the combo items, here at "Base".
        assertEquals("Base", combo.getItemAt(chosen[1].getLayerIndex()));
        assertEquals("River [Base]", chosen[1].toString());
    }

    /**
     * A new feature file replaces the features and keeps the codes it gives; selecting all puts
     * its group on the first new layer.
     */
    @Test
    public void featureSelectorTakesANewFeatureFile() throws Exception {
        File first = folder.newFile("first.xml"), second = folder.newFile("second.xml");
        FileWriter w = new FileWriter(first);
        w.write("<FeatureClass><Group name=\"Water\"><Feature id=\"H11\" name=\"River\"/></Group></FeatureClass>");
        w.close();
        w = new FileWriter(second);
        w.write("<FeatureClass><Group name=\"Roads\">"
                + "<Feature id=\"0\" name=\"Major\" majorCode=\"1\" minorCode=\"3\"/></Group></FeatureClass>");
        w.close();
        // A null manager is accepted; the combo still offers "New layer".
        IlvFeatureSelectorPanel panel = new IlvFeatureSelectorPanel(null, first.getPath());
        // Replaces the features of the first file, so River must not remain.
        panel.setFeatures(second.getPath());
        panel.selectAllFeatures();
        IlvFeatureSelectorPanel.Feature[] chosen = panel.getSelectedFeatures();
        assertEquals(1, chosen.length);
        // Selecting all puts the whole Roads group in as one entry, with its features as children.
        assertEquals("Roads", chosen[0].getName());
        assertEquals("New layer", combo(panel).getItemAt(chosen[0].getLayerIndex()));
        IlvFeatureSelectorPanel.Feature major = (IlvFeatureSelectorPanel.Feature) chosen[0].getChildAt(0);
        // The codes come from the majorCode and minorCode attributes, not from the id.
        assertEquals("1", major.getMajorCode());
        assertEquals("3", major.getMinorCode());
    }

    /**
     * Same depth-first search as checkBox, for the first combo box; null when there is none.
     */
    static JComboBox combo(Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JComboBox)
                return (JComboBox) c.getComponent(i);
            if (c.getComponent(i) instanceof Container) {
                JComboBox b = combo((Container) c.getComponent(i));
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
