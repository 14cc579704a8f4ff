package ilog.views.maps.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tile generator, started from its main in a JVM of its own (main ends with
 * System.exit), behind the licence check.
 */
public class IlvManagerTilerTest {

    /** Passes the licence check, then starts the tiler's main. */
    public static class Harness {
        public static void main(String[] args) {
            LicenceGuard.pass();
            IlvManagerTiler.main(args);
        }
    }

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void addLayer(IlvManager manager, String name, Color color, boolean background, boolean visible) {
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName(name);
        IlvGeneralPathStyle style = new IlvGeneralPathStyle();
        style.setFillOn(true);
        style.setFillPaint(color);
        style.setStrokeOn(false);
        style.setThinClientBackground(background);
        layer.setStyle(style);
        layer.setManager(manager);
        layer.insert(new ilog.views.IlvManagerLayer());
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        int index = layer.getManagerLayer().getIndex();
        IlvMapGeneralPath box = new IlvMapGeneralPath(new Rectangle2D.Double(-40, -20, 80, 40));
        box.setStyle(style);
        manager.addObject(box, index, false);
        manager.setVisible(index, visible, false);
    }

    /**
     * A small map saved with IlvMapOutputStream into the file: a red background layer (Land), a
     * hidden green background layer (Hidden) and a blue layer that is no background (Roads), over
     * the same box; with, if asked, 64-pixel tiles and two scale levels.
     */
    public static File writeMap(File file, boolean withProperties) throws Exception {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection())));
        addLayer(manager, "Land", Color.red, true, true);
        addLayer(manager, "Hidden", Color.green, true, false);
        addLayer(manager, "Roads", Color.blue, false, true);
        if (withProperties) {
            manager.setNamedProperty(new IlvSingleValueNamedProperty(IlvManagerTiler.TILE_SIZE, 64));
            manager.setNamedProperty(new IlvSingleValueNamedProperty(IlvManagerTiler.SCALE_LEVELS,
                new double[] { SCALE_1, SCALE_2 }));
        }
        IlvMapOutputStream out = new IlvMapOutputStream(file.getPath(), false);
        out.setWritingObjects(true);
        out.write(manager, false);
        out.close();
        return file;
    }

    File map(boolean withProperties) throws Exception {
        return writeMap(new File(folder.getRoot(), "map.ivl"), withProperties);
    }

    static final double SCALE_1 = 2.5e-4;
    static final double SCALE_2 = 5e-4;

    /** Runs the tiler's main in a new JVM; returns its exit code and output. */
    static Object[] runTiler(String... args) throws Exception {
        String[] command = new String[5 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = Harness.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
        return new Object[] { Integer.valueOf(p.waitFor()), output };
    }

    /** The tiles written, counted by scale level (a level is the tile extent in the name). */
    static Map levels(File out) {
        Map levels = new TreeMap();
        String[] names = out.list();
        for (int i = 0; i < names.length; i++) {
            String[] parts = names[i].split("_");
            String extent = parts[3] + "_" + parts[4];
            Integer n = (Integer) levels.get(extent);
            levels.put(extent, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        }
        return levels;
    }

    /**
     * Job 1: the visible background layer (red) is drawn into 64-pixel JPEG tiles, 2 at the first
     * scale level and 3 x 2 at the second (twice as close); the hidden background layer (green)
     * and the layer that is no background (blue) are left out.
     */
    @Test
    public void tilesPerScaleLevelOfTheVisibleBackgroundLayers() throws Exception {
        File out = new File(folder.getRoot(), "tiles");
        Object[] run = runTiler(map(true).getPath(), out.getPath());
        assertEquals((String) run[1], 0, ((Integer) run[0]).intValue());
        assertEquals(Arrays.asList(new Integer[] { Integer.valueOf(6), Integer.valueOf(2) }),
            new ArrayList(levels(out).values()));
        String[] names = out.list();
        int red = 0;
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], names[i].endsWith(".jpg"));
            BufferedImage tile = ImageIO.read(new File(out, names[i]));
            assertEquals(64, tile.getWidth());
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++) {
                    Color c = new Color(tile.getRGB(x, y));
                    if (c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60)
                        red++;
                    assertTrue(names[i] + " has green or blue", c.getRed() > 100 || c.getGreen() < 150 && c.getBlue() < 150);
                }
        }
        assertTrue(red > 8000);
    }

    /** With a disk limit of one byte, each scale level stops after its first tile. */
    @Test
    public void aDiskLimitStopsEachLevelWhenTheCachePassesIt() throws Exception {
        File out = new File(folder.getRoot(), "tiles");
        Object[] run = runTiler(map(true).getPath(), out.getPath(), "1");
        assertEquals((String) run[1], 0, ((Integer) run[0]).intValue());
        assertEquals(Arrays.asList(new Integer[] { Integer.valueOf(1), Integer.valueOf(1) }),
            new ArrayList(levels(out).values()));
    }

    /** A map without the tile size and scale levels is refused with the tiler's message. */
    @Test
    public void aMapWithoutTheTwoPropertiesIsRefused() throws Exception {
        File out = new File(folder.getRoot(), "tiles");
        Object[] run = runTiler(map(false).getPath(), out.getPath());
        assertNotEquals(0, ((Integer) run[0]).intValue());
        assertTrue((String) run[1], ((String) run[1]).contains(
            "IllegalArgumentException: The map has no tile size: its manager must carry the named property __tileSizeProperty"));
        assertEquals(0, out.exists() ? out.list().length : 0);
    }
}
