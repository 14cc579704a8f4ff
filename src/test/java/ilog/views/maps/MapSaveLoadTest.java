package ilog.views.maps;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvTransformer;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.DataSourcesTest;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.image.IlvRasterBasicImageReader;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.raster.datasource.IlvRasterDataSourceFactory;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapSaveLoadTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts a data source in the manager and puts its layer, named, at the top of the tree. */
    static void add(IlvManager manager, IlvMapDataSource source, String name) throws Exception {
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        source.start();
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        source.getInsertionLayer().setName(name);
    }

    /** Towns and rivers from shapefiles (blue rivers), and, if asked, a red and black raster. */
    IlvManager map(boolean raster) throws Exception {
        File dir = folder.getRoot();
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        if (raster) {
            BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, Color.red.getRGB());
            image.setRGB(3, 1, Color.red.getRGB());
            ImageIO.write(image, "png", new File(dir, "relief.png"));
            IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
            reader.addMap(new File(dir, "relief.png").getPath());
            reader.setImageBounds(0, Math.toRadians(-5), Math.toRadians(55), Math.toRadians(15), Math.toRadians(45));
            add(manager, IlvRasterDataSourceFactory.buildImageDataSource(manager, reader, null), "Relief");
        }
        add(manager, new IlvShapeDataSource(
            DataSourcesTest.writeShapefile(dir, "towns", DataSourcesTest.towns()), true), "Towns");
        IlvShapeDataSource rivers = new IlvShapeDataSource(
            DataSourcesTest.writeShapefile(dir, "rivers", DataSourcesTest.rivers()), true);
        add(manager, rivers, "Rivers");
        IlvPolylineStyle blue = new IlvPolylineStyle();
        blue.setForeground(Color.blue);
        blue.setLineWidth(3);
        rivers.getInsertionLayer().setStyle(blue);
        return manager;
    }

    static IlvManager saveAndLoad(IlvManager manager, File file, boolean contents) throws Exception {
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(contents);
        out.write(manager, false);
        out.close();
        IlvManager read = new IlvManager();
        new IlvMapInputStream(file.getPath()).read(read);
        return read;
    }

    /** The top-level layers of the tree: name, style class and graphics count. */
    static List tree(IlvManager manager) {
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        IlvMapLayer[] layers = model.getChildren(null);
        List list = new ArrayList();
        for (int i = 0; i < layers.length; i++) {
            IlvManagerLayer ml = layers[i].getManagerLayer();
            String style = layers[i].getStyle() == null ? "-" : layers[i].getStyle().getClass().getSimpleName();
            list.add(layers[i].getName() + " " + style + " " + ml.getCardinal());
        }
        return list;
    }

    /** Draws both managers the same way, compares them, and returns the drawing. */
    static BufferedImage assertSameDrawing(IlvManager expected, IlvManager read) {
        // lon -6 to 16, lat 44 to 56
        IlvTransformer t = new IlvTransformer(9, 0, 0, 9, 54, 504);
        BufferedImage a = draw(expected, t);
        BufferedImage b = draw(read, t);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                assertEquals("pixel " + x + ", " + y, a.getRGB(x, y), b.getRGB(x, y));
        return b;
    }

    /**
     * Job 6: a map of a raster and two shapefile layers, saved with its contents (the pixels go
     * to the .img side file), loads into a new manager with the same tree, styles and graphics;
     * each layer comes back with its data source as one object. The new manager's own default
     * layer, a plain layer, is wrapped in a map layer of its own.
     */
    @Test
    public void mapSavedWithContentsLoadsTheSame() throws Exception {
        IlvManager manager = map(true);
        List tree = tree(manager);
        assertEquals("[Relief IlvRasterStyle 1, Towns IlvPointStyle 3, Rivers IlvPolylineStyle 3]", tree.toString());
        File file = new File(folder.getRoot(), "europe.ivl");
        IlvManager read = saveAndLoad(manager, file, true);
        assertTrue(new File(folder.getRoot(), "europe.img").length() > 0);

        List readTree = tree(read);
        assertEquals(tree, readTree.subList(0, 3));
        assertEquals(4, readTree.size());
        assertTrue((String) readTree.get(3), ((String) readTree.get(3)).endsWith(" - 0"));
        BufferedImage drawn = assertSameDrawing(manager, read);
        // the red corners of the raster, read back from the .img file
        assertEquals(Color.red.getRGB(), drawn.getRGB(30, 30));
        assertEquals(Color.red.getRGB(), drawn.getRGB(160, 80));
        assertEquals(Color.black.getRGB(), drawn.getRGB(160, 30));
        IlvMapLayer[] layers = IlvMapLayerTreeProperty.GetMapLayerTreeModel(read).getChildren(null);
        for (int i = 0; i < 3; i++) {
            IlvMapDataSource source = layers[i].getDataSource();
            assertSame(layers[i], source.getInsertionLayer());
            assertSame(source, IlvMapDataSourceProperty.GetMapDataSourceModel(read).getDataSource(source.getName()));
        }
        assertEquals(Color.blue, ((IlvPolylineStyle) layers[2].getStyle()).getForeground());
    }

    /** Job 6: saved without contents, the map loads by running its data sources again. */
    @Test
    public void mapSavedWithoutContentsRunsItsDataSources() throws Exception {
        IlvManager manager = map(false);
        File file = new File(folder.getRoot(), "europe.ivl");
        IlvManager read = saveAndLoad(manager, file, false);
        assertFalse(new File(folder.getRoot(), "europe.img").exists());
        assertEquals(tree(manager), tree(read).subList(0, 2));
        assertSameDrawing(manager, read);
    }
}
