package ilog.views.maps.format.wms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.maps.LicenceGuard;

import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class WMSTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** A GetMap URL keeps its parameters, lets them change and rebuilds itself. */
    @Test
    public void urlKeepsAndRebuildsQueryParameters() throws Exception {
        // Carries a port, an empty STYLES value and a fragment, each checked after rebuilding.
        WMSURL url = new WMSURL("http://maps.example.org:8080/wms?SERVICE=WMS"
                                + "&REQUEST=GetMap&LAYERS=roads&STYLES=&BBOX=-10,40,10,50#top");
        // Parameter names are matched ignoring case.
        assertEquals("GetMap", url.getParameter("request"));
        // Replaces LAYERS; the expected map shows the stored name takes the new spelling.
        url.addParameter("layers", "rivers");
        // Removal also ignores case, so BBOX goes.
        url.removeParameter("Bbox");
        url.addParameter("FORMAT", "image/png");

        URL rebuilt = url.newURL();
        assertEquals("maps.example.org", rebuilt.getHost());
        assertEquals(8080, rebuilt.getPort());
        assertEquals("/wms", rebuilt.getPath());
        assertEquals("top", rebuilt.getRef());
        HashMap expected = new HashMap();
        expected.put("SERVICE", "WMS");
        expected.put("REQUEST", "GetMap");
        expected.put("layers", "rivers");
        // An empty value is kept, not dropped.
        expected.put("STYLES", "");
        expected.put("FORMAT", "image/png");
        // Parsing the rebuilt URL gives back the same names and values; as a map comparison, their
        // order does not count.
        assertEquals(expected, new WMSURL(rebuilt).getParameters());
    }

    /** A layer keeps its own parameters and inherits the missing ones from its parent layer. */
    @Test
    public void layerNodesKeepAndInheritParameters() throws Exception {
        IlvWMSServerNode server = new IlvWMSServerNode(new URL("http://maps.example.org/wms"));
        IlvWMSLayerNode world = new IlvWMSLayerNode();
        world.setLatLonBoundingBox(-180, -90, 180, 90);
        world.addRS("EPSG:4326");
        world.addBoundingBox("EPSG:4326", -180, -90, 180, 90);
        // A min scale denominator of 1000 reads back on the child as a min scale of 1 / 1000 =
        // 0.001.
        world.setAttribute("minscaledenominator", "1000");
        server.add(world);
        IlvWMSLayerNode roads = new IlvWMSLayerNode();
        roads.setAttribute("name", "roads");
        roads.addRS("EPSG:32631");
        HashMap style = new HashMap();
        style.put("name", "thin");
        style.put("title", "Thin lines");
        roads.addStyle(style);
        world.add(roads);

        assertEquals("roads", roads.getName());
        // roads sets no box of its own, so this one comes from world.
        assertArrayEquals(new float[] { -180, -90, 180, 90 }, roads.getLatLonBoundingBox(), 0f);
        // Inherited systems come first, then the layer's own.
        assertArrayEquals(new String[] { "EPSG:4326", "EPSG:32631" }, roads.getAvailableRS());
        // Found by the code without its EPSG: prefix; the rectangle is x, y, width, height, so
        // -180..180 by -90..90 gives 360 by 180.
        assertEquals(new Rectangle2D.Float(-180, -90, 360, 180), roads.getBoundingBox("4326"));
        assertEquals(0.001, roads.getMinScale(), 1e-12);
        // With no max scale set anywhere, 0 is returned.
        assertEquals(0, roads.getMaxScale(), 0);
        assertArrayEquals(new String[] { "thin" }, roads.getAvailableStyles());
        // Styles do not pass upward: the parent has none.
        assertArrayEquals(new String[0], world.getAvailableStyles());
        assertNull(world.getName());
    }
}
