package ilog.views.maps.faces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.LicenceGuard;
import ilog.views.maps.servlet.WebTier;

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
 * The JSF page map.faces of the test web application (WebTier), with the
 * map view of IlvManagerTilerTest's map (form:map) and the layer visibility tool on it
 * (form:layers).
 */
public class MapFacesTest {

    /**
     * A class rule, so the folder exists before start() builds the web tier in it and lasts until
     * stop().
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static WebTier web;

    @BeforeClass
    public static void start() throws Exception {
        LicenceGuard.pass();
        web = new WebTier(folder.getRoot());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start() failed before the web tier was built.
        if (web != null)
            web.stop();
    }

    static WebTier.Response page() throws Exception {
        WebTier.Response page = web.get("/map.faces", null);
        // The page text is the failure message, so a server error shows what it returned.
        assertEquals(page.text(), 200, page.status);
        return page;
    }

    static String layers(String session) throws Exception {
        // One line per layer: index, visibility and name, tab-separated. The session cookie picks
        // the view whose layers are listed.
        WebTier.Response r = web.get("/IlvFacesMapsServlet?id=form:map&request=layers", session);
        assertEquals(200, r.status);
        return r.text();
    }

    /**
     * Job 3: the page shows the map view (its images in a 200 x 100 div), its client pointed at
     * the maps servlet; the view's session holds the map's layers.
     */
    @Test
    public void mapViewPage() throws Exception {
        WebTier.Response page = page();
        String html = page.text();
        assertTrue(html, html.contains("<div id=\"form:map\" style=\"position:relative;width:200px;height:100px\"><img id=\"form:map_image\""));
        assertTrue(html, html.contains("var form_map = new IlvFacesDiagrammerView(\"form:map\", \"/maps\", 200, 100);"));
        assertTrue(html, html.contains("form_map.setServletClass(\"ilog.views.maps.servlet.IlvFacesMapsServlet\");"));
        // Hidden starts invisible, between Land and Roads.
        assertTrue(layers(page.cookie).startsWith("0\ttrue\tLand\n1\tfalse\tHidden\n2\ttrue\tRoads\n"));
    }

    /**
     * Job 4: the page has the tool's layer list (its div), its script (served) and its proxy on
     * the view; a posted visibility change hides Land, which the static image no longer shows.
     */
    @Test
    public void layerVisibilityTool() throws Exception {
        WebTier.Response page = page();
        String html = page.text();
        String script = "/ilog/views/maps/faces/dhtml/scripts/IlvFacesLayerVisibilityTool.js";
        assertTrue(html, html.contains("<script type=\"text/javascript\" src=\"/maps" + script + "\"></script>\n"
                                       + "<div id='form_layers_layers'></div>"));
        assertTrue(html, html.contains("var form_layers = new IlvFacesLayerVisibilityTool(\"form_layers_layers\");"));
        assertTrue(html, html.contains("form_layers.setTitle(\"Layers\");"));
        assertTrue(html, html.contains("form_layers.setView(form_map);"));
        WebTier.Response js = web.get(script, null);
        assertEquals(200, js.status);
        assertTrue(js.text().contains("function IlvFacesLayerVisibilityTool(layersElementId)"));

        // A 40 x 20 image whose middle pixel is the one middle() reads.
        String image = "/IlvFacesMapsServlet?id=form:map&width=40&height=20&bbox=-40,-20,80,40";
        assertTrue(red(web.get(image, page.cookie)));
        // Posted with the page's cookie, so it changes the same session's view that the image
        // requests draw.
        WebTier.Response posted = web.post("/IlvFacesMapsServlet?id=form:map", "request=visibility&layer=Land&visible=false", page.cookie);
        assertEquals(200, posted.status);
        assertTrue(layers(page.cookie).startsWith("0\tfalse\tLand\n"));
        assertTrue(!red(web.get(image, page.cookie)));

        // shown again after an image drawn while hidden; so is the layer hidden in the saved map
        web.post("/IlvFacesMapsServlet?id=form:map", "request=visibility&layer=Land&visible=true", page.cookie);
        assertTrue(red(web.get(image, page.cookie)));
        web.post("/IlvFacesMapsServlet?id=form:map", "request=visibility&layer=Hidden&visible=true", page.cookie);
        // With Hidden visible, the middle turns green instead of red.
        Color c = middle(web.get(image, page.cookie));
        assertTrue(c.toString(), c.getGreen() > 100 && c.getRed() < 60 && c.getBlue() < 60);
    }

    /** Whether the JPEG has red in its middle. */
    static boolean red(WebTier.Response r) throws Exception {
        Color c = middle(r);
        // Thresholds rather than exact values, because JPEG compression shifts colours.
        return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
    }

    /** The colour in the middle of the JPEG. */
    static Color middle(WebTier.Response r) throws Exception {
        assertEquals(200, r.status);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body));
        // 20, 10 is the centre of the 40 x 20 image requested in layerVisibilityTool; change both
        // together.
        return new Color(image.getRGB(20, 10));
    }
}
