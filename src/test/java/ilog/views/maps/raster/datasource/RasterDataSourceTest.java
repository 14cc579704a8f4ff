package ilog.views.maps.raster.datasource;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.GREY;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.dem.IlvGTopo30Reader;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterIcon;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterDataSourceTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A GTOPO30 grid of 2 x 2 one-degree cells over west..west+2 E, 0..2 N: 1000 and 200 m in
     * the north row, 0 m and no data in the south row. Returns the header file.
     */
    public static File writeGrid(File dir, String name, int west) throws IOException {
        File hdr = new File(dir, name + ".hdr");
        FileWriter w = new FileWriter(hdr);
        w.write("BYTEORDER M\nNROWS 2\nNCOLS 2\nNBITS 16\nNODATA -9999\n"
                + "ULXMAP " + (west + 0.5) + "\nULYMAP 1.5\nXDIM 1\nYDIM 1\n");
        w.close();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + ".dem")));
        short[] heights = { 1000, 200, 0, -9999 };
        for (int i = 0; i < heights.length; i++)
            out.writeShort(heights[i]);
        out.close();
        return hdr;
    }

    /** Lon/lat degrees to the pixels of a 200 x 200 view: 0..2 E, 0..2 N at 50..150. */
    public static final IlvTransformer VIEW = new IlvTransformer(50, 0, 0, 50, 50, 150);

    static IlvTiledRasterDataSource start(IlvManager manager, IlvGTopo30Reader reader) {
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvTiledRasterDataSource ds =
            IlvRasterDataSourceFactory.buildTiledImageDataSource(manager, reader, false, false, null);
        ds.start();
        return ds;
    }

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    public static int icons(IlvManagerLayer layer) {
        int n = 0;
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();)
            if (e.nextElement() instanceof IlvRasterIcon)
                n++;
        return n;
    }

    /**
     * Two grids (0..2 E and 10..12 E) in one tiled data source: the one in view loads as a raster
     * icon, coloured by elevation, the no-data cell left transparent; the other stays unloaded.
     */
    @Test
    public void visibleTilesLoadAsRasterIcons() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(writeGrid(folder.getRoot(), "a", 0).getPath());
        reader.addMap(writeGrid(folder.getRoot(), "b", 10).getPath());
        IlvManager manager = new IlvManager();
        IlvTiledRasterDataSource ds = start(manager, reader);
        BufferedImage image = draw(manager, VIEW);
        assertEquals(1, icons(ds.getTiledLayer()));
        assertEquals(0xb38000, rgb(image, 75, 75)); // 1000 m
        assertEquals(0xfcfc00, rgb(image, 125, 75)); // 200 m
        assertEquals(0x50b4f0, rgb(image, 75, 125)); // 0 m
        assertEquals(GREY, rgb(image, 125, 125)); // no data
        assertEquals(GREY, rgb(image, 45, 75));
    }

    /** Brightness, contrast and the transparent pixel of the colour model change the drawing. */
    @Test
    public void colorModelAdjustmentsChangeTheDrawing() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(writeGrid(folder.getRoot(), "a", 0).getPath());
        IlvManager manager = new IlvManager();
        IlvTiledRasterDataSource ds = start(manager, reader);
        draw(manager, VIEW);
        IlvRasterStyle style = (IlvRasterStyle)ds.getInsertionLayer().getStyle();
        style.setBrightness(Double.valueOf(0.5));
        BufferedImage image = draw(manager, VIEW);
        // (179, 128, 0) at half brightness
        assertEquals(0x5a4000, rgb(image, 75, 75));
        style.setBrightness(Double.valueOf(1));
        style.setContrast(Double.valueOf(0.5));
        image = draw(manager, VIEW);
        // halfway to grey 128
        assertEquals(0x998040, rgb(image, 75, 75));
        IlvAdjustableDelegateColorModel model = reader.getRasterProperties(0).getColorModel();
        model.setTransparentPixel(200);
        style.setContrast(Double.valueOf(1));
        image = draw(manager, VIEW);
        assertEquals(GREY, rgb(image, 125, 75));
        assertEquals(0xb38000, rgb(image, 75, 75));
    }
}
