package ilog.views.maps.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.DataSourcesTest;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.kml.IlvKMLDataSource;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.geometry.IlvMapPoint;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;


import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A manager with the towns of the data source test in a layer named Towns. */
    static IlvMapLayer towns(IlvManager manager, File dir) throws Exception {
        IlvShapeDataSource source = new IlvShapeDataSource(
            DataSourcesTest.writeShapefile(dir, "towns", DataSourcesTest.towns()), true);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        // The exported shapefile takes its name from the layer, so the export test reads
        // Towns.shp.
        source.getInsertionLayer().setName("Towns");
        return source.getInsertionLayer();
    }

    /** The rounded centres of the graphics a KML file gives, as "lon lat" strings. */
    static Set readKml(File file) throws Exception {
        IlvManager manager = new IlvManager();
        IlvKMLDataSource source = new IlvKMLDataSource(file.getPath());
        source.setManager(manager);
        source.start();
        Set set = new TreeSet();
        IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).getChildren(source.getInsertionLayer());
        for (int i = 0; i < layers.length; i++)
            for (IlvGraphicEnumeration e = layers[i].getManagerLayer().getElements(); e.hasMoreElements();) {
                IlvRect b = e.nextElement().boundingBox(null);
                // Y is negated so the second number is the latitude. For example, a centre of
                // (2.3512, -48.8496) gives "2.35 48.85". The TreeSet sorts these as strings, not
                // numbers.
                set.add(Math.round(b.getCenterX() * 100) / 100.0 + " " + Math.round(-b.getCenterY() * 100) / 100.0);
            }
        return set;
    }

    /**
     * Job 7: the export manager exports the Towns layer, limited to a region around Paris (in
     * radians), to a shapefile that reads back Paris with its attributes; without a region, to a
     * .kml and a .kmz file that the KML data source reads back.
     */
    @Test
    public void exportsToShapefileAndKml() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapLayer towns = towns(manager, folder.getRoot());
        IlvMapExportManager export = new IlvMapExportManager();
        IlvShapeExporter shapes = new IlvShapeExporter();
        File out = new File(folder.getRoot(), "out");
        shapes.setExportDirectory(out.getPath());
        shapes.setWriteDBF(true);
        export.setVectorialExporter(shapes);
        // The region spans -1 to 3 degrees of longitude and 47 to 50 of latitude. Paris (2.35,
        // 48.85) falls inside. The towns at 51.5 and 52.5 latitude fall outside.
        export.setExportRegion(Math.toRadians(-1), Math.toRadians(47), Math.toRadians(3), Math.toRadians(50));
        export.exportMapLayers(new IlvMapLayer[] { towns });
        IlvShapeFileReader reader = new IlvShapeFileReader(new File(out, "Towns.shp").getPath(),
                                                           new File(out, "Towns.dbf").getPath());
        IlvMapFeature paris = reader.getNextFeature();
        // The region must have left exactly one feature.
        assertNull(reader.getNextFeature());
        reader.dispose();
        assertEquals("Paris", IlvStringAttribute.StringValue(paris.getAttributes(), "NAME"));
        assertEquals(2.35, ((IlvMapPoint) paris.getGeometry()).getPoint().x, 1e-9);
        assertEquals(48.85, ((IlvMapPoint) paris.getGeometry()).getPoint().y, 1e-9);

        // Without a region, all three towns reach the KML files.
        export.clearExportRegion();
        String[] files = { "towns.kml", "towns.kmz" };
        for (int i = 0; i < files.length; i++) {
            // Each file gets a new exporter. The .kml and .kmz files must read back the same three
            // towns.
            IlvKMLExporter kml = new IlvKMLExporter();
            kml.setFileName(new File(folder.getRoot(), files[i]).getPath());
            export.setVectorialExporter(kml);
            export.exportMapLayers(new IlvMapLayer[] { towns });
            // The expected order is string order, which puts "13.4" before "2.35".
            assertEquals(files[i], "[-0.13 51.5, 13.4 52.5, 2.35 48.85]",
                         readKml(new File(folder.getRoot(), files[i])).toString());
        }
    }

    /**
     * A layer the shapefile can't hold (a line after a point) leaves no files behind; the next,
     * good export of that layer keeps its files.
     */
    @Test
    public void failedShapeExportRemovesOnlyItsOwnFiles() throws Exception {
        IlvShapeExporter shapes = new IlvShapeExporter();
        shapes.setExportDirectory(folder.getRoot().getPath());
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName("Mixed");
        File shp = new File(folder.getRoot(), "Mixed.shp");
        shapes.initExport(new IlvMapLayer[] { layer });
        shapes.exportFeature(DataSourcesTest.point(2.35, 48.85, "Paris"), layer);
        // A shapefile holds one shape type, so adding a line after a point fails this layer's
        // export.
        shapes.exportFeature(DataSourcesTest.line("Seine", new double[] { 0, 0, 1, 1 }), layer);
        shapes.finishExport();
        assertFalse(shp.exists());
        // A failed export must not leave a renamed file behind either.
        assertFalse(new File(folder.getRoot(), "Mixed_0.shp").exists());

        // The same exporter is reused after the failure. Its good export must keep Mixed.shp.
        shapes.initExport(new IlvMapLayer[] { layer });
        shapes.exportFeature(DataSourcesTest.point(2.35, 48.85, "Paris"), layer);
        shapes.finishExport();
        assertTrue(shp.exists());
    }
}
