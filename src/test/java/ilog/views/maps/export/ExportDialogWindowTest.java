package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.maps.LicenceGuard;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportDialogWindowTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Job 7: the export dialog opens on a view with both exporters registered. */
    @Test
    public void exportDialogOpensWithBothExporters() throws Exception {
        assumeFalse("a dialog needs a display", GraphicsEnvironment.isHeadless());
        IlvManager manager = new IlvManager();
        ExportTest.towns(manager, folder.getRoot());
        IlvManagerView view = new IlvManagerView(manager);
        IlvMapExportDialog dialog = new IlvMapExportDialog(view);
        IlvShapeExporter shapes = new IlvShapeExporter();
        IlvKMLExporter kml = new IlvKMLExporter();
        dialog.registerVectorExporter(shapes);
        dialog.registerVectorExporter(kml);
        dialog.setModal(false);
        dialog.setVisible(true);
        try {
            // find returns the first combo box in depth-first order, so this assumes the vector
            // exporter list comes before any other combo box.
            JComboBox vector = (JComboBox) find(dialog.getContentPane(), JComboBox.class);
            assertNotNull(vector);
            // Besides the two registered exporters, the list holds one more entry at index 0; the
            // exporters follow in registration order.
            assertEquals(3, vector.getItemCount());
            assertEquals("Export to Shapefile", vector.getItemAt(1).toString());
            assertEquals("Export to KML", vector.getItemAt(2).toString());
        } finally {
            // Disposing in finally keeps a failed assertion from leaving the window open.
            dialog.dispose();
        }
    }

    /**
     * Searches depth first and returns the first match, or null if there is none. A matching
     * container is returned before its children are searched.
     */
    static java.awt.Component find(java.awt.Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            java.awt.Component child = c.getComponent(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof java.awt.Container) {
                java.awt.Component found = find((java.awt.Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
