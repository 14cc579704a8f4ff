package ilog.views.maps.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class GridsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * Colours as 0xRRGGBB, compared after the alpha byte is masked off.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00;

    /**
     * A 200 x 200 view of a WGS84 manager (map x = longitude, y = - latitude, in degrees),
     * showing `degrees` from (lon0, lat0) at its top left corner, and a grid drawn over it in a
     * map layer styled with red lines and green texts.
     */
    static IlvManagerView view(double lon0, double lat0, double degrees, IlvManagerLayer grid) {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        // Pixels per degree: 200 / 20 = 10.
        double s = 200 / degrees;
        // Longitude lon0 maps to x = 0, and latitude lat0 (map y = -lat0) maps to y = 0. For (0,
        // 20, 20), 10 E and 10 N fall on pixel (100, 100).
        view.setTransformer(new IlvTransformer(s, 0, 0, s, -s * lon0, s * lat0));
        IlvMapLayer layer = new IlvMapLayer();
        IlvGridStyle style = new IlvGridStyle();
        style.setGridColor(Color.red);
        style.setTextColor(Color.green);
        // The outline is green too, so every pixel of a name counts as green.
        style.setTextOutlineColor(Color.green);
        layer.setStyle(style);
        layer.insert(grid);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        return view;
    }

    static BufferedImage paint(IlvManagerView view, String file) throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        // With a file name, the image is also written to the temporary directory to be looked at;
        // with null it is not.
        if (file != null)
            ImageIO.write(image, "png", new File(System.getProperty("java.io.tmpdir"), file));
        return image;
    }

    /**
     * Only exact colour matches count, so blended edge pixels are left out.
     */
    static int count(BufferedImage image, Rectangle r, int rgb) {
        int n = 0;
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    n++;
        return n;
    }

    static Rectangle column(int x) {
        return new Rectangle(x, 0, 1, 200);
    }

    static Rectangle row(int y) {
        return new Rectangle(0, y, 200, 1);
    }

    /**
     * Over 0..20 E, 0..20 N, the grid steps by 10 degrees: lines at 10 E and 10 N (and on the
     * edges), none between, with their names.
     */
    @Test
    public void latLonGridLinesAtTheVisibleDegrees() throws Exception {
        IlvLatLonGrid grid = new IlvLatLonGrid();
        // 0..20 E and 0..20 N at 10 pixels a degree: 10 E is column 100, 10 N is row 100, and 5 E
        // / 5 N are column and row 50.
        BufferedImage image = paint(view(0, 20, 20, grid), "latlon-grid.png");
        // The step is in radians.
        assertEquals(10, Math.toDegrees(grid.getStep()), 1e-9);
        // More than 150 of 200 pixels means a line crosses most of the view, not just a name.
        assertTrue(count(image, column(100), RED) > 150);
        assertTrue(count(image, row(100), RED) > 150);
        assertTrue(count(image, column(50), RED) < 5);
        assertTrue(count(image, row(50), RED) < 5);
        assertTrue(count(image, new Rectangle(0, 0, 200, 200), GREEN) > 100);
    }

    /** With 5 samples per step and the grid from 85 S, lines still fall on 10 E and 10 N. */
    @Test
    public void smoothLatLonGridLinesStayOnTheDegrees() throws Exception {
        IlvLatLonGrid grid = new IlvLatLonGrid();
        // Five samples per 10-degree step are 2 degrees apart, so 8 E (column 80) and 8 N (row
        // 120) are samples but must not become lines.
        grid.setSmoothness(5);
        grid.setLatMin(Math.toRadians(-85));
        BufferedImage image = paint(view(0, 20, 20, grid), null);
        assertTrue(count(image, column(100), RED) > 150);
        assertTrue(count(image, row(100), RED) > 150);
        assertTrue(count(image, column(80), RED) < 5);
        assertTrue(count(image, row(120), RED) < 5);
    }

    /**
     * Over 0..12 E, 38..50 N: the boundary of UTM zones 31 and 32 at 6 E, those of bands S, T
     * and U at 40 and 48 N, and the names 31T and 32T in the two halves of band T.
     */
    @Test
    public void mgrsGridLinesAtTheZoneBoundaries() throws Exception {
        IlvMGRSGrid grid = new IlvMGRSGrid();
        IlvMGRSGridZone.addAllZones(grid);
        // 200 / 12 is about 16.7 pixels a degree, so 6 E falls on column 100.
        BufferedImage image = paint(view(0, 50, 12, grid), "mgrs-grid.png");
        assertTrue(count(image, column(100), RED) > 150);
        // y48 = round(33.3) = 33 and y40 = round(166.7) = 167.
        int y48 = (int) Math.round((50 - 48) * 200 / 12.0), y40 = (int) Math.round((50 - 40) * 200 / 12.0);
        // Rounding can put a line on the row above, so both rows are counted.
        assertTrue(count(image, row(y48), RED) + count(image, row(y48 - 1), RED) > 150);
        assertTrue(count(image, row(y40), RED) + count(image, row(y40 - 1), RED) > 150);
        // Column 50 is 3 E, inside zone 31, and row 100 is 44 N, inside band T; neither holds a
        // boundary.
        assertTrue(count(image, column(50), RED) < 5);
        assertTrue(count(image, row(100), RED) < 5);
        // The inside of band T, 5 pixels clear of its edges, first in zone 31 (left half) and then
        // in zone 32 (right half).
        assertTrue(count(image, new Rectangle(5, y48 + 5, 90, y40 - y48 - 10), GREEN) > 20);
        assertTrue(count(image, new Rectangle(105, y48 + 5, 90, y40 - y48 - 10), GREEN) > 20);
    }

    /** South of the equator, northings count down from 10000 km: 10 S on zone 31's meridian. */
    @Test
    public void mgrsZoneNorthingsSouthOfTheEquator() throws Exception {
        // Input is in radians. 3 E is the central meridian of zone 31, where easting is 500000 m.
        IlvCoordinate c = new IlvCoordinate(Math.toRadians(3), Math.toRadians(-10));
        // forward writes the projected result back into c.
        new IlvMGRSGridZone(31, 'L').getProjection().forward(c);
        assertEquals(500000, c.x, 1);
        // About 1105 km from the equator to 10 S, subtracted from the 10000 km false northing, to
        // within 100 m.
        assertEquals(10000000 - 1105412, c.y, 100);
    }

    /** A delayed grid paints its lines only first, then, after its delay, its names too. */
    @Test
    public void delayedDecorationPaintsLightThenFull() throws Exception {
        IlvDelayedDecoration delayed = new IlvDelayedDecoration(100);
        delayed.setDecoration(new IlvLatLonGrid());
        IlvManagerView view = view(0, 20, 20, delayed);
        BufferedImage light = paint(view, null);
        assertTrue(count(light, column(100), RED) > 150);
        // Before the delay, the paint has grid lines but not a single green pixel.
        assertEquals(0, count(light, new Rectangle(0, 0, 200, 200), GREEN));
        // The second paint comes 500 ms later, past the delay given as 100.
        Thread.sleep(500);
        BufferedImage full = paint(view, null);
        assertTrue(count(full, column(100), RED) > 150);
        assertTrue(count(full, new Rectangle(0, 0, 200, 200), GREEN) > 100);
    }
}
