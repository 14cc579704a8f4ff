package ilog.views.maps.format.dxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DXFTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Group codes and values, one a line. */
    static String dxf(String[] groups) {
        // Each group code and each value is written on its own line.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < groups.length; i++)
            b.append(groups[i]).append('\n');
        return b.toString();
    }

    static final String DRAWING = dxf(new String[] {
        "0", "SECTION", "2", "TABLES",
        "0", "TABLE", "2", "LAYER",
        "0", "LAYER", "2", "ROADS", "62", "1",
        "0", "LAYER", "2", "HOUSES", "62", "5",
        "0", "ENDTAB", "0", "ENDSEC",
        "0", "SECTION", "2", "ENTITIES",
        "0", "LINE", "8", "ROADS", "10", "0", "20", "0", "11", "10", "21", "5",
        "0", "LWPOLYLINE", "8", "HOUSES", "90", "4", "70", "1",
        "10", "0", "20", "0", "10", "4", "20", "0", "10", "4", "20", "3", "10", "0", "20", "3",
        "0", "CIRCLE", "8", "HOUSES", "10", "20", "20", "20", "40", "2",
        "0", "ARC", "8", "ROADS", "10", "0", "20", "0", "40", "10", "50", "0", "51", "90",
        "0", "TEXT", "8", "NAMES", "10", "1", "20", "2", "40", "2.5", "1", "Main St",
        "0", "ENDSEC", "0", "EOF" });

    /** Lines, polylines, circles, arcs and text come as features with their layer. */
    @Test
    public void readsEntitiesByLayer() throws Exception {
        File file = folder.newFile("t.dxf");
        FileWriter w = new FileWriter(file);
        w.write(DRAWING);
        w.close();
        IlvMapDXFReader reader = new IlvMapDXFReader(file.getPath());
        HashMap names = reader.getLayerNameMap();
        List layers = new ArrayList(), graphics = new ArrayList();
        for (IlvMapFeature f; (f = reader.getNextFeature()) != null;) {
            // The Layer attribute holds a key into getLayerNameMap, not the name itself. NAMES has
            // no LAYER table entry, yet it is still expected in the map.
            layers.add(names.get(f.getAttributes().getAttribute("Layer").toString()));
            graphics.add(f.getId());
        }
        assertEquals("[ROADS, HOUSES, HOUSES, ROADS, NAMES]", layers.toString());

        IlvPoint[] line = ((IlvMapPolyline) graphics.get(0)).getPoints();
        assertEquals(2, line.length);
        // Group codes 11 and 21 give the end point (10, 5).
        assertEquals(new IlvPoint(10, -5), line[1]); // y negated
        IlvPoint[] house = ((IlvMapPolyline) graphics.get(1)).getPoints();
        assertEquals(5, house.length); // closed: the first point again at the end
        // The third vertex is (4, 3), with y negated.
        assertEquals(new IlvPoint(4, -3), house[2]);
        IlvRect circle = ((IlvGraphic) graphics.get(2)).boundingBox();
        // The centre is (20, 20) and the radius 2, so the box starts at x 18 and, after negating,
        // at y -22, and is 4 wide and 4 high. It is rounded because the box need not fall on whole
        // numbers.
        assertEquals(new IlvRect(18, -22, 4, 4), round(circle));
        // a quarter circle from (10, 0) to (0, 10)
        IlvPoint[] arc = ((IlvMapPolyline) graphics.get(3)).getPoints();
        // The arc runs from 0 to 90 degrees with radius 10. Its points are computed, hence the
        // tolerance.
        assertEquals(10, arc[0].x, 1e-4);
        assertEquals(0, arc[arc.length - 1].x, 1e-4);
        assertEquals(-10, arc[arc.length - 1].y, 1e-4);
        assertEquals("Main St", ((IlvMapGraphicText) graphics.get(4)).getLabel());

        // one layer only, through a derived reader
        String roads = null;
        // The derived reader takes the layer key, so the key is found by looking for ROADS among
        // the map's values.
        for (Object k : names.keySet())
            if (names.get(k).equals("ROADS"))
                roads = (String) k;
        IlvMapRegionOfInterestIterator derived =
            reader.deriveReader(new IlvFeatureClassInformation("ROADS", roads), null);
        // Only the LINE and the ARC are on ROADS, and they come in file order.
        assertEquals(graphics.get(0), derived.getNextFeature().getId());
        assertEquals(graphics.get(3), derived.getNextFeature().getId());
        assertNull(derived.getNextFeature());
    }

    static IlvRect round(IlvRect r) {
        return new IlvRect(Math.round(r.x), Math.round(r.y), Math.round(r.width), Math.round(r.height));
    }
}
