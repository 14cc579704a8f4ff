package ilog.views.maps.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.LicenceGuard;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The maps servlet in its container (WebTier), answering the client of
 * the map view of the JSF page map.faces (the view form:map of IlvManagerTilerTest's map).
 */
public class IlvFacesMapsServletTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static WebTier web;
    static String session;

    @BeforeClass
    public static void start() throws Exception {
        LicenceGuard.pass();
        web = new WebTier(folder.getRoot());
        WebTier.Response page = web.get("/map.faces", null);
        assertEquals(page.text(), 200, page.status);
        session = page.cookie;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (web != null)
            web.stop();
    }

    static BufferedImage image(WebTier.Response r, String type) throws Exception {
        assertEquals(r.text(), 200, r.status);
        assertEquals(type, r.type);
        return ImageIO.read(new ByteArrayInputStream(r.body));
    }

    static boolean blue(int rgb) {
        Color c = new Color(rgb, true);
        return c.getAlpha() > 200 && c.getBlue() > 200 && c.getRed() < 60 && c.getGreen() < 60;
    }

    /**
     * Job 2: the dynamic layers (Roads, blue; not the background layers) of the area 0,0 40x20 (a
     * quarter of the map, all road) as a 40 x 20 JPEG and PNG; the zoom levels of the map's two
     * scale levels for a 200 x 100 view, which shows the 80 x 40 m map at 2.5 pixels a metre.
     */
    @Test
    public void dynamicLayersImageAndZoomLevels() throws Exception {
        String area = "/IlvFacesMapsServlet?id=form:map&dynamic&width=40&height=20&bbox=0,0,40,20";
        String[] formats = { "", "&format=png" };
        String[] types = { "image/jpeg", "image/png" };
        for (int f = 0; f < formats.length; f++) {
            BufferedImage image = image(web.get(area + formats[f], session), types[f]);
            assertEquals(40, image.getWidth());
            assertEquals(20, image.getHeight());
            for (int x = 0; x < 40; x += 3)
                for (int y = 0; y < 20; y += 3)
                    assertTrue(types[f] + " " + x + ", " + y, blue(image.getRGB(x, y)));
        }

        WebTier.Response zooms = web.get("/IlvFacesMapsServlet?id=form:map&request=zoomlevels&width=200&height=100", session);
        assertEquals(200, zooms.status);
        String[] z = zooms.text().split(",");
        double fitted = 2.5 * 25.4 / 96 / 1000;
        assertEquals(IlvManagerTilerTest.SCALE_1 / fitted, Double.parseDouble(z[0]), 1e-6);
        assertEquals(IlvManagerTilerTest.SCALE_2 / fitted, Double.parseDouble(z[1]), 1e-6);
    }

    /** Job 5: a request for a view that is not in the session answers 404, and the servlet goes on. */
    @Test
    public void aMapThatIsNotThereAnswersNotFound() throws Exception {
        WebTier.Response r = web.get("/IlvFacesMapsServlet?id=form:nothere&width=40&height=30", session);
        assertEquals(404, r.status);
        assertEquals(404, web.get("/IlvFacesMapsServlet?id=form:map&width=40&height=30", null).status);
        image(web.get("/IlvFacesMapsServlet?id=form:map&width=40&height=30&bbox=0,0,40,20", session), "image/jpeg");
    }
}
