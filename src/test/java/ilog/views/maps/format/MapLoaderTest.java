package ilog.views.maps.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapLineString;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapLoaderTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The NAME attributes of the graphics of a manager. */
    static Set names(IlvManager manager) {
        Set names = new HashSet();
        // Only layer 0 is read; both files are expected to load into it.
        IlvGraphicEnumeration e = manager.getManagerLayer(0).getElements();
        while (e.hasMoreElements()) {
            IlvGraphic g = e.nextElement();
            IlvAttributeProperty p = (IlvAttributeProperty)
                g.getNamedProperty(IlvAttributeProperty.NAME);
            names.add(IlvStringAttribute.StringValue(p, "NAME"));
        }
        return names;
    }

    @Test
    public void loadsShapefileAndMIFIntoManager() throws Exception {
        // A shapefile of two roads, written by the project's writers.
        String shp = new File(folder.getRoot(), "roads.shp").getPath();
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "NAME" }, new Class[] { IlvStringAttribute.class },
            new boolean[] { true });
        IlvSHPWriter shpWriter = new IlvSHPWriter(shp);
        IlvDBFWriter dbfWriter = new IlvDBFWriter(new IlvDBFAttributeInfo(info),
            new File(folder.getRoot(), "roads.dbf").getPath());
        String[] roads = { "High Road", "Low Road" };
        for (int i = 0; i < 2; i++) {
            // Road i runs from (-50, 10i) to (50, 10i + 20), so the second road tops out at y =
            // 30.
            IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(-50, 10 * i));
            line.lineTo(new IlvCoordinate(50, 10 * i + 20));
            IlvMapFeature feature = new IlvMapFeature();
            feature.setGeometry(line);
            shpWriter.writeFeature(feature);
            // Each DBF row is written after its shape, so record i of both files is the same road.
            dbfWriter.writeAttributes(new IlvFeatureAttributeProperty(info,
                new IlvFeatureAttribute[] { new IlvStringAttribute(roads[i]) }));
        }
        shpWriter.close();
        dbfWriter.close();

        // A MIF file with a town (point) and a river (pline), and its MID file.
        File mif = new File(folder.getRoot(), "places.mif");
        FileWriter w = new FileWriter(mif);
        w.write("Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
                + "Columns 1\n  NAME Char(20)\nData\n\n"
                + "Point -30 -40\n    Symbol (35,16711680,12)\n"
                + "Pline 3\n-60 -60\n0 -50\n60 -60\n    Pen (1,2,255)\n");
        w.close();
        w = new FileWriter(new File(folder.getRoot(), "places.mid"));
        // Rows follow the order of the MIF objects: the point is Town, the pline is River.
        w.write("\"Town\"\n\"River\"\n");
        w.close();

        IlvManager manager = new IlvManager();
        IlvMapLoader loader = new IlvMapLoader(manager);
        assertEquals(3, loader.load(shp));
        assertEquals(3, loader.load(mif.getPath()));

        // Two roads plus two MIF objects, all in layer 0.
        assertEquals(4, manager.getManagerLayer(0).getCardinal());
        Set expected = new HashSet();
        expected.add("High Road");
        expected.add("Low Road");
        expected.add("Town");
        expected.add("River");
        assertEquals(expected, names(manager));

        // Drawn with the map's (0, 0) at the middle of the view (y up): the roads
        // reach up to y = 30 (screen y 70) and the river down to y = -60.
        Rectangle inked = IlvDefaultFeatureRendererTest.inked(IlvDefaultFeatureRendererTest
            .draw(manager, new IlvTransformer(1, 0, 0, 1, 100, 100)));
        assertNotNull(inked);
        // 70 and 160 are the screen y of 30 and -60; the ranges leave a few pixels for line width.
        assertTrue(inked.toString(), inked.y <= 71 && inked.y >= 65);
        assertTrue(inked.toString(), inked.getMaxY() >= 159 && inked.getMaxY() <= 165);
    }
}
