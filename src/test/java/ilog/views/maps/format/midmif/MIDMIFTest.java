package ilog.views.maps.format.midmif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIDMIFTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String DATA =
        "Delimiter \",\"\n"
        + "Columns 3\n  Name Char(10)\n  Pop Integer\n  Area Decimal(8,2)\n"
        + "Data\n"
        + "Point 1 2\n    Symbol (65,16711680,12,\"MapInfo Symbols\",0,0)\n"
        + "Point 3 4\n    Symbol (35,255,12)\n"
        + "Pline 3\n0 0\n10 5\n20 0\n    Pen (2,2,255)\n"
        + "Region 1\n  4\n0 0\n0 10\n10 10\n0 0\n    Pen (1,2,0)\n"
        + "    Brush (2,65280,16777215)\n    Center 5 5\n"
        + "Text\n    \"Hello\"\n    1 1 5 3\n    Font (\"Dialog\",0,0,255)\n    Angle 30\n";

    static final String MID = "\"pt\",1,1.5\n\"star\",5,5.5\n\"line\",2,2.5\n\"reg\",3,3.5\n\"txt\",4,4.5\n";

    IlvMIDMIFReader reader(String header) throws Exception {
        File mif = folder.newFile("t.mif"), mid = folder.newFile("t.mid");
        FileWriter w = new FileWriter(mif);
        w.write("Version 300\nCharset \"WindowsLatin1\"\n" + header + DATA);
        w.close();
        w = new FileWriter(mid);
        w.write(MID);
        w.close();
        return new IlvMIDMIFReader(mif.getPath(), mid.getPath());
    }

    /** Points, plines, regions and text with their styles and attributes, without a CoordSys. */
    @Test
    public void readsFeaturesStylesAndAttributes() throws Exception {
        IlvMIDMIFReader r = reader("");
        assertFalse(r.isGeoreferenced());

        IlvMapFeature f = r.getNextFeature();
        assertEquals(new IlvCoordinate(1, 2), ((IlvMapPoint) f.getGeometry()).getPoint());
        IlvMapPointRenderingStyle symbol =
            (IlvMapPointRenderingStyle) f.getProperty(IlvMIFReader.SYMBOL_STYLE_NAME);
        assertEquals('A', symbol.getChar());
        assertEquals(Color.red, symbol.getFillPaint());
        assertEquals("MapInfo Symbols", symbol.getFont().getName());
        assertEquals("pt", f.getAttributes().getAttribute("Name").toString());
        assertEquals(1, ((IlvIntegerAttribute) f.getAttributes().getAttribute("Pop")).getValue());

        // the three-value form: a marker
        f = r.getNextFeature();
        symbol = (IlvMapPointRenderingStyle) f.getProperty(IlvMIFReader.SYMBOL_STYLE_NAME);
        assertEquals(512, symbol.getMarkerType());
        assertEquals(Color.blue, symbol.getMarkerColor());

        f = r.getNextFeature();
        IlvMapLineString line = (IlvMapLineString) f.getGeometry();
        assertEquals(3, line.getPointCount());
        assertEquals(new IlvCoordinate(10, 5), line.getPoint(1));
        IlvMapLineRenderingStyle pen =
            (IlvMapLineRenderingStyle) f.getProperty(IlvMIFReader.PEN_STYLE_NAME);
        assertEquals(Color.blue, pen.getForeground());
        assertEquals(2.5, ((IlvDoubleAttribute) f.getAttributes().getAttribute("Area")).getValue(), 0);

        f = r.getNextFeature();
        IlvMapPolygon region = (IlvMapPolygon) f.getGeometry();
        assertEquals(4, ((IlvMapLineString) region.getExteriorRing().getOutline()).getPointCount());
        IlvMapAreaRenderingStyle brush =
            (IlvMapAreaRenderingStyle) f.getProperty(IlvMIFReader.BRUSH_STYLE_NAME);
        assertTrue(brush.isFillingObject());
        assertEquals(Color.green, brush.getPaint());
        assertEquals(Color.black,
            ((IlvMapLineRenderingStyle) f.getProperty(IlvMIFReader.PEN_STYLE_NAME)).getForeground());
        assertEquals("reg", f.getAttributes().getAttribute("Name").toString());

        f = r.getNextFeature();
        IlvMapText text = (IlvMapText) f.getGeometry();
        assertEquals("Hello", text.getText());
        assertEquals(new IlvCoordinate(1, 3), text.getPoint());
        IlvMapTextRenderingStyle font =
            (IlvMapTextRenderingStyle) f.getProperty(IlvMIFReader.TEXT_STYLE_NAME);
        assertEquals("Dialog", font.getFont().getName());
        assertEquals(Color.blue, font.getFillPaint());
        assertEquals(-30, font.getAngle(), 0);
        assertEquals("txt", f.getAttributes().getAttribute("Name").toString());

        assertNull(r.getNextFeature());
        r.dispose();
    }

    /** A CoordSys Earth clause gives the features a geographic or a projected coordinate system. */
    @Test
    public void readsCoordSysEarthProjection() throws Exception {
        IlvMIDMIFReader r = reader("CoordSys Earth Projection 1, 104\n");
        assertTrue(r.isGeoreferenced());
        assertTrue(r.getCoordinateSystem() instanceof IlvGeographicCoordinateSystem);
        IlvMapFeature f = r.getNextFeature();
        assertEquals(r.getCoordinateSystem(), f.getCoordinateSystem());
        assertEquals("pt", f.getAttributes().getAttribute("Name").toString());
        r.dispose();

        folder.delete();
        folder.create();
        r = reader("CoordSys Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0"
                   + " Bounds (0, 0) (1000000, 1000000)\n");
        IlvProjectedCoordinateSystem cs = (IlvProjectedCoordinateSystem) r.getCoordinateSystem();
        assertEquals(500000, cs.getProjection().getFalseEasting(), 1e-6);
        assertEquals(new IlvCoordinate(0, 1000000), r.getUpperLeftCorner());
        assertEquals(5, countFeatures(r));
    }

    static int countFeatures(IlvMIDMIFReader r) throws Exception {
        int n = 0;
        while (r.getNextFeature() != null)
            n++;
        r.dispose();
        return n;
    }

    /** A None object is returned without geometry and keeps its MID record; an empty last column reads as null. */
    @Test
    public void readsNoneObjectsAndEmptyLastColumns() throws Exception {
        File mif = folder.newFile("n.mif"), mid = folder.newFile("n.mid");
        FileWriter w = new FileWriter(mif);
        w.write("Version 300\nDelimiter \",\"\nColumns 3\n  Name Char(10)\n  Pop Integer\n"
                + "  Area Decimal(8,2)\nData\nPoint 1 2\nNone\nPoint 3 4\n");
        w.close();
        w = new FileWriter(mid);
        w.write("\"a\",1,\n\"none\",2,2.5\n\"b\",3,\n");
        w.close();
        IlvMIDMIFReader r = new IlvMIDMIFReader(mif.getPath(), mid.getPath());
        IlvMapFeature f = r.getNextFeature();
        assertEquals("a", f.getAttributes().getAttribute("Name").toString());
        assertNull(f.getAttributes().getAttribute("Area"));
        f = r.getNextFeature();
        assertNull(f.getGeometry());
        assertEquals("none", f.getAttributes().getAttribute("Name").toString());
        f = r.getNextFeature();
        assertEquals(new IlvCoordinate(3, 4), ((IlvMapPoint) f.getGeometry()).getPoint());
        assertEquals("b", f.getAttributes().getAttribute("Name").toString());
        assertNull(r.getNextFeature());
        r.dispose();
    }

    /** An area without a brush leaves the brush style of an area rendered before it filled. */
    @Test
    public void areaWithoutBrushKeepsEarlierBrush() throws Exception {
        IlvMapLineString ring = new IlvMapLineString(new IlvCoordinate(0, 0));
        ring.lineTo(new IlvCoordinate(10, 0));
        ring.lineTo(new IlvCoordinate(0, 10));
        ring.lineTo(new IlvCoordinate(0, 0));
        IlvMapFeature brushed = new IlvMapFeature(), bare = new IlvMapFeature();
        brushed.setGeometry(new IlvMapPolygon(new IlvMapSegmentRing(ring)));
        bare.setGeometry(brushed.getGeometry());
        IlvMapAreaRenderingStyle brush = new IlvMapAreaRenderingStyle();
        brushed.setProperty(IlvMIFReader.BRUSH_STYLE_NAME, brush);
        IlvMIFFeatureRenderer renderer = new IlvMIFFeatureRenderer();
        renderer.makeGraphic(brushed, null);
        renderer.makeGraphic(bare, null);
        assertTrue(brush.isFillingObject());
    }
}
