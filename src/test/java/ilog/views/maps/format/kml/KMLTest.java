package ilog.views.maps.format.kml;

import static org.junit.Assert.assertEquals;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KMLTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each KML coordinate is longitude, latitude and an optional altitude.
     */
    static final String KML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
        + " <Placemark><name>Town</name><Point><coordinates>2.35,48.85,0</coordinates></Point></Placemark>\n"
        + " <Folder><name>Roads</name>\n"
        + "  <Placemark><name>A1</name><LineString><coordinates>\n"
        + "   2,48 2.5,49 3,50\n  </coordinates></LineString></Placemark>\n"
        + " </Folder>\n"
        + " <Folder>\n"
        + "  <Placemark><name>Lake</name><Polygon>\n"
        + "   <outerBoundaryIs><LinearRing><coordinates>0,0 0,4 4,4 4,0 0,0</coordinates></LinearRing></outerBoundaryIs>\n"
        + "   <innerBoundaryIs><LinearRing><coordinates>1,1 1,2 2,2 1,1</coordinates></LinearRing></innerBoundaryIs>\n"
        + "  </Polygon></Placemark>\n"
        + " </Folder>\n"
        + " <Folder>\n"
        + "  <Placemark><name>Port</name><MultiGeometry>\n"
        + "   <Point><coordinates>5,5</coordinates></Point>\n"
        + "   <LineString><coordinates>5,5 6,6</coordinates></LineString>\n"
        + "  </MultiGeometry></Placemark>\n"
        + " </Folder>\n"
        + "</Document></kml>\n";

    static String attr(IlvMapFeature f, String name) {
        return f.getAttributes().getAttribute(name).toString();
    }

    static List read(IlvMapRegionOfInterestIterator reader) throws Exception {
        List features = new ArrayList();
        for (IlvMapFeature f; (f = reader.getNextFeature()) != null;)
            features.add(f);
        return features;
    }

    /** Placemarks of every geometry kind, with the folder and the name of each. */
    @Test
    public void readsPlacemarksAndFolders() throws Exception {
        File file = folder.newFile("t.kml");
        FileOutputStream out = new FileOutputStream(file);
        // The bytes are encoded as UTF-8 to match the XML declaration.
        out.write(KML.getBytes("UTF-8"));
        out.close();
        IlvKMLReader reader = new IlvKMLReader(file.getPath());
        List features = read(reader);
        assertEquals(4, features.size());

        IlvMapFeature town = (IlvMapFeature) features.get(0);
        assertEquals(new IlvCoordinate(2.35, 48.85), ((IlvMapPoint) town.getGeometry()).getPoint());
        assertEquals("Town", attr(town, "name"));
        // A placemark outside any folder gets the folder name Main section.
        assertEquals("Main section", attr(town, "folder"));

        IlvMapFeature a1 = (IlvMapFeature) features.get(1);
        IlvMapLineString road = (IlvMapLineString) a1.getGeometry();
        assertEquals(3, road.getPointCount());
        // This is the third point, read as (lon, lat).
        assertEquals(new IlvCoordinate(3, 50), road.getPoint(2));
        assertEquals("Roads", attr(a1, "folder"));

        IlvMapFeature lake = (IlvMapFeature) features.get(2);
        IlvMapPolygon polygon = (IlvMapPolygon) lake.getGeometry();
        // The outer ring keeps its closing point, so it has the 5 points as written.
        assertEquals(5, ((IlvMapLineString) polygon.getExteriorRing().getOutline()).getPointCount());
        assertEquals(1, polygon.getInteriorRingCount());

        IlvMapFeature port = (IlvMapFeature) features.get(3);
        IlvMapGeometryCollection multi = (IlvMapGeometryCollection) port.getGeometry();
        assertEquals(2, multi.getSubElementCount());
        assertEquals(IlvMapLineString.class, multi.getSubElement(1).getClass());
        // folders without a name are told apart by their index
        assertEquals("Folder 1", attr(lake, "folder"));
        // Folders are counted from 0 whether named or not: Roads is 0, the lake's folder is 1 and
        // the port's folder is 2.
        assertEquals("Folder 2", attr(port, "folder"));

        // one folder only, through a derived reader
        List roads = read(reader.deriveReader(new IlvFeatureClassInformation("Roads", "Roads"), null));
        // The derived reader reads the file from its start, even though this reader was read to
        // the end above.
        assertEquals(1, roads.size());
        assertEquals("A1", attr((IlvMapFeature) roads.get(0), "name"));
    }

    /** A .kmz is a zip holding a .kml. */
    @Test
    public void readsKmz() throws Exception {
        File file = folder.newFile("t.kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // A non-KML entry comes first, so the reader must find the .kml entry rather than take the
        // first one.
        zip.putNextEntry(new ZipEntry("images/readme.txt"));
        zip.write("not the document".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(KML.getBytes("UTF-8"));
        zip.close();
        List features = read(new IlvKMLReader(file.getPath()));
        assertEquals(4, features.size());
        // The features are the same, and in the same order, as from the plain .kml file.
        assertEquals("Lake", attr((IlvMapFeature) features.get(2), "name"));
    }

    /** A derived reader applies its filters to a linked document too, with its own place in it. */
    @Test
    public void derivedReaderFiltersLinkedDocument() throws Exception {
        FileOutputStream out = new FileOutputStream(folder.newFile("linked.kml"));
        out.write(KML.getBytes("UTF-8"));
        out.close();
        File file = folder.newFile("main.kml");
        out = new FileOutputStream(file);
        // The relative href is resolved against the folder of main.kml.
        out.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><NetworkLink>"
                   + "<Link><href>linked.kml</href></Link></NetworkLink></Document></kml>")
                  .getBytes("UTF-8"));
        out.close();
        IlvKMLReader reader = new IlvKMLReader(file.getPath());
        assertEquals(4, read(reader).size());
        IlvFeatureClassInformation roads = new IlvFeatureClassInformation("Roads", "Roads");
        // Two derived readers in turn both find A1, so each keeps its own place in the linked
        // document.
        for (int i = 0; i < 2; i++) {
            List features = read(reader.deriveReader(roads, null));
            assertEquals(1, features.size());
            assertEquals("A1", attr((IlvMapFeature) features.get(0), "name"));
        }
        IlvMapRegionOfInterestIterator far = reader.deriveReader(roads, null);
        // This is a 10..11 degree box, in radians, away from every feature (all lie within 0..6 E
        // and 0..50 N). Both the Roads filter and the region apply, so nothing is read.
        far.setRegionOfInterest(Math.toRadians(10), Math.toRadians(10),
                                Math.toRadians(11), Math.toRadians(11));
        assertEquals(0, read(far).size());
    }
}
