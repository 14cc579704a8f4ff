package ilog.views.maps.format.tiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes fixed-column TIGER record files into its own temporary folder and reads them
 * back.
 */
public class TigerTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * A fresh folder per test, so the second test's folder holds only the RTI file it writes
     * itself.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A fixed-column record: each text is put at its 1-based column. */
    static String rec(int length, Object... columnsAndTexts) {
        // Starts as length blanks, then each text overwrites from its column: rec(6, 2, "ab")
        // gives " ab   ".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++)
            b.append(' ');
        // Arguments come in column, text pairs; an odd count fails on the missing text, and a
        // column that is not an Integer fails the cast.
        for (int i = 0; i < columnsAndTexts.length; i += 2) {
            int col = ((Integer) columnsAndTexts[i]).intValue() - 1;
            String text = (String) columnsAndTexts[i + 1];
            // A text running past length makes the record longer, since replace clips the end to
            // the current length; a column beyond length + 1 throws.
            b.replace(col, col + text.length(), text);
        }
        return b.toString();
    }

    /** An RT1 chain from (x1, y1) to (x2, y2), in millionths of a degree. */
    static String rt1(String tlid, String name, String cfcc,
                      String x1, String y1, String x2, String y2) {
        // Name and type sit in separate fields, and the test looks chains up as "Main St", so the
        // reader must join them. Coordinates are signed millionths of a degree: "-71000000" is 71
        // W.
        return rec(228, 1, "1", 6, tlid, 20, name, 50, "St", 56, cfcc,
                   191, x1, 201, y1, 210, x2, 220, y2);
    }

    /** An RTI record: the chain with polygon 1 of census file 11111 on its left. */
    static String rti(String tlid) {
        // File and polygon number together make the area key: "11111" + "1" = "111111", as looked
        // up below.
        return rec(97, 1, "I", 2, "0000", 6, "11111", 11, tlid, 21, "1", 31, "2",
                   41, "11111", 46, "1");
    }

    /**
     * Each record is one line ended by CRLF.
     */
    void write(String name, String... lines) throws IOException {
        FileWriter w = new FileWriter(new File(folder.getRoot(), name));
        for (int i = 0; i < lines.length; i++)
            w.write(lines[i] + "\r\n");
        // Closing flushes the writer; until then the file may be empty.
        w.close();
    }

    /**
     * A square park between 71 and 70.9 W, 41 and 41.1 N, bounded by four
     * streets (one bent by a shape point), with a school landmark in it.
     */
    @Test
    public void readsLinesAreasAndLandmarks() throws Exception {
        // Chains run counterclockwise round the square, so a chain's left side, where the RTI
        // records put polygon 1, is inside the park.
        write("TGR11111.RT1",
              rt1("1", "Main", "A41", "-71000000", "41000000", "-70900000", "41000000"),
              rt1("2", "East", "A41", "-70900000", "41000000", "-70900000", "41100000"),
              rt1("3", "North", "A41", "-70900000", "41100000", "-71000000", "41100000"),
              rt1("4", "West", "A41", "-71000000", "41100000", "-71000000", "41000000"));
        // Shape point 1 of chain 1 at 70.95 W, 40.99 N, just south of the square: Main St gains a
        // middle point and the bounds reach below 41 N.
        write("TGR11111.RT2",
              rec(208, 1, "2", 6, "1", 16, "1", 19, "-70950000", 29, " 40990000"));
        // Landmark 100 has no coordinates and becomes the area through RT8; landmark 200 has a
        // point and comes back as a point feature.
        write("TGR11111.RT7",
              rec(74, 1, "7", 11, "100", 22, "D85", 25, "Green Park"),
              rec(74, 1, "7", 11, "200", 22, "D43", 25, "Old School",
                  55, "-70950000", 65, " 41050000"));
        // Ties polygon 1 of file 11111 to landmark 100, which gives the area its name.
        write("TGR11111.RT8", rec(36, 1, "8", 11, "11111", 16, "1", 26, "100"));
        write("TGR11111.RTI", rti("1"), rti("2"), rti("3"), rti("4"));

        // Only the RT1 path is given; the other record types come from the files sharing its
        // TGR11111 name.
        IlvTigerReader reader = new IlvTigerReader(
            new File(folder.getRoot(), "TGR11111.RT1").toURI().toString());
        Map lines = new HashMap();
        IlvMapFeature area = null, landmark = null;
        IlvMapFeature f;
        while ((f = reader.getNextFeature()) != null) {
            if (f.getGeometry() instanceof IlvMapLineString)
                lines.put(IlvStringAttribute.StringValue(f.getAttributes(), "NAME"), f);
            else if (f.getGeometry() instanceof IlvMapPolygon) {
                // Exactly one polygon and one point feature are expected; a second one fails here.
                assertNull(area);
                area = f;
            } else {
                assertNull(landmark);
                landmark = f;
            }
        }
        reader.dispose();

        assertEquals(4, lines.size());
        IlvMapLineString main = (IlvMapLineString)
            ((IlvMapFeature) lines.get("Main St")).getGeometry();
        // Start, the RT2 shape point, end, in that order.
        assertEquals(3, main.getPointCount());
        assertEquals(-70.95, main.getPoint(1).x, 1e-9);
        assertEquals(40.99, main.getPoint(1).y, 1e-9);
        assertEquals(-70.9, main.getPoint(2).x, 1e-9);

        assertEquals("Green Park",
                     IlvStringAttribute.StringValue(area.getAttributes(), "LANAME"));
        IlvMapPolygon park = (IlvMapPolygon) area.getGeometry();
        assertEquals(0, park.getInteriorRingCount());
        assertTrue(park.contains(new IlvCoordinate(-70.95, 41.05)));

        assertEquals("Old School",
                     IlvStringAttribute.StringValue(landmark.getAttributes(), "LANAME"));
        IlvMapPoint school = (IlvMapPoint) landmark.getGeometry();
        assertEquals(-70.95, school.getPoint().x, 1e-9);
        assertEquals(41.05, school.getPoint().y, 1e-9);

        // The bounds, in radians, take in the shape point below the square.
        assertEquals(Math.toRadians(40.99), reader.getLowerRightCorner().y, 1e-12);
        // The west edge of the square, -71 degrees, also in radians.
        assertEquals(Math.toRadians(-71), reader.getUpperLeftCorner().x, 1e-12);
    }

    /** An island inside the area is a hole, whichever ring the chains list first. */
    @Test
    public void islandIsAHoleOfTheArea() throws Exception {
        // the island's three chains come before the four of the shore
        write("TGR11111.RTI", rti("5"), rti("6"), rti("7"),
              rti("1"), rti("2"), rti("3"), rti("4"));
        // Chains 1 to 4 are the square shore, 5 to 7 a small triangle round 70.95 W, 41.05 N; each
        // row is x1, y1, x2, y2 in degrees.
        double[][] chains = { { -71, 41, -70.9, 41 }, { -70.9, 41, -70.9, 41.1 },
            { -70.9, 41.1, -71, 41.1 }, { -71, 41.1, -71, 41 },
            { -70.96, 41.04, -70.94, 41.04 }, { -70.94, 41.04, -70.95, 41.06 },
            { -70.95, 41.06, -70.96, 41.04 } };
        Hashtable geometries = new Hashtable();
        for (int i = 0; i < chains.length; i++) {
            IlvMapLineString chain = new IlvMapLineString();
            chain.addPoint(new IlvCoordinate(chains[i][0], chains[i][1]));
            chain.addPoint(new IlvCoordinate(chains[i][2], chains[i][3]));
            // Keys must match the TLIDs of the RTI records.
            geometries.put(new Integer(i + 1), chain);
        }
        IlvTigerRTIPolygonReader reader = new IlvTigerRTIPolygonReader(
            new File(folder.getRoot(), "TGR11111.RT1").toURI().toString());
        IlvMapPolygon area = (IlvMapPolygon)
            ((IlvMapFeature) reader.buildAreas(geometries).get("111111")).getGeometry();
        assertEquals(1, area.getInteriorRingCount());
        // Near the south-west corner: inside the shore, well outside the island.
        assertTrue(area.contains(new IlvCoordinate(-70.99, 41.01)));
    }
}
