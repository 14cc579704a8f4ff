package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.DataSourcesTest;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOLayer;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connection panel connects from its fields, and the
 * exporter writes a map layer into an object table that reads back the same.
 */
public class IlvSDOExporterTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The components of a class in a container, in depth-first order. */
    static List find(Container c, Class type, List found) {
        // A matching container is added before its own children, so the list follows the panel's
        // component tree depth first.
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                found.add(child);
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    @Test
    public void exportsALayerIntoAnObjectTable() throws Exception {
        IlvManager manager = new IlvManager();
        IlvShapeDataSource source = new IlvShapeDataSource(
            DataSourcesTest.writeShapefile(folder.getRoot(), "towns", DataSourcesTest.towns()), true);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
        IlvMapLayer towns = source.getInsertionLayer();
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, towns);
        towns.setName("Towns");

        IlvSDOExporter exporter = new IlvSDOExporter();
        assertEquals("Export to Oracle Spatial", exporter.toString());
        // user, password, driver, host, port, SID, then Connect
        List fields = find(exporter.connectionPanel, JTextField.class, new ArrayList());
        // Their order must match the text fields as find() returns them; only the first six fields
        // are filled.
        String[] values = { "scott", "tiger", "sdostandin", "localhost", "1521", "exporter" };
        for (int i = 0; i < values.length; i++)
            ((JTextField) fields.get(i)).setText(values[i]);
        ((JButton) find(exporter.connectionPanel, JButton.class, new ArrayList()).get(0)).doClick();
        assertTrue(exporter.connectionPanel.isConnected());
        // The URL is jdbc:oracle: plus the driver field, then @host:port:SID from the fields
        // above.
        assertEquals("jdbc:oracle:sdostandin:@localhost:1521:exporter", exporter.connectionPanel.getConnection().getUrl());

        IlvMapExportManager export = new IlvMapExportManager();
        export.setVectorialExporter(exporter);
        export.exportMapLayers(new IlvMapLayer[] { towns });

        IlvManager back = new IlvManager();
        // the exporter names the dimensions "x" and "y", the layer asks for "X" and "Y"
        IlvObjectSDOLayer layer = new IlvObjectSDOLayer(exporter.connectionPanel.getConnection(), "TOWNS", 10, 10, null);
        // Attributes are attached so each graphic carries the NAME property read below; the table
        // is read back as TOWNS from the layer named Towns.
        layer.setAttachingAttributes(true);
        back.addLayer(layer, -1);
        // the view shows lon -2 to 18, lat 40 to 60
        IlvDefaultFeatureRendererTest.draw(back, new IlvTransformer(10, 0, 0, 10, 20, 600));
        List centres = new ArrayList();
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();) {
            IlvGraphic g = e.nextElement();
            IlvRect b = g.boundingBox(null);
            // Manager y is the negated latitude, hence -getCenterY; both are rounded to two
            // decimals, e.g. 2.3522 gives 2.35.
            centres.add(((IlvFeatureAttributeProperty) g.getNamedProperty(IlvAttributeProperty.NAME)).getAttribute("NAME")
                        + " " + Math.round(b.getCenterX() * 100) / 100.0 + " " + Math.round(-b.getCenterY() * 100) / 100.0);
        }
        // Sorted so the comparison does not depend on the order in which the layer returns its
        // graphics.
        Collections.sort(centres);
        assertEquals("[Berlin 13.4 52.5, London -0.13 51.5, Paris 2.35 48.85]", centres.toString());
    }
}
