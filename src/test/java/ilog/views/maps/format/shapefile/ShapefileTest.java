package ilog.views.maps.format.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ilog.views.IlvManager;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.internalutil.IlvRandomAccessURL;
import ilog.views.tiling.IlvTiledLayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapefileTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final IlvAttributeInfoProperty INFO = new IlvAttributeInfoProperty(
        new String[] { "NAME", "POP", "AREA" },
        new Class[] { IlvStringAttribute.class, IlvIntegerAttribute.class,
                      IlvDoubleAttribute.class },
        new boolean[] { true, true, true });

    static IlvCoordinate c(double x, double y) {
        return new IlvCoordinate(x, y);
    }

    static IlvMapLineString line(IlvCoordinate[] points) {
        IlvMapLineString l = new IlvMapLineString();
        for (int i = 0; i < points.length; i++)
            l.addPoint(points[i]);
        return l;
    }

    static IlvMapPolygon square(double x, double y, double size) {
        return new IlvMapPolygon(new IlvMapSegmentRing(line(new IlvCoordinate[] {
            c(x, y), c(x, y + size), c(x + size, y + size), c(x + size, y), c(x, y) })));
    }

    /** Writes the features with the project's writers: base.shp, base.shx and base.dbf. */
    String write(String base, IlvMapGeometry[] geometries) throws Exception {
        String path = new File(folder.getRoot(), base).getPath();
        IlvSHPWriter shp = new IlvSHPWriter(path + ".shp", path + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(INFO), path + ".dbf");
        for (int i = 0; i < geometries.length; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(geometries[i]);
            f.setAttributeInfo(INFO);
            f.setAttributes(new IlvFeatureAttributeProperty(INFO, new IlvFeatureAttribute[] {
                new IlvStringAttribute("f" + i), new IlvIntegerAttribute(100 + i),
                new IlvDoubleAttribute(i + 0.5) }));
            shp.writeFeature(f);
            dbf.writeAttributes(f.getAttributes());
        }
        shp.close();
        dbf.close();
        return path;
    }

    static String attr(IlvMapFeature f, String name) {
        return String.valueOf(f.getAttributes().getAttribute(name));
    }

    /** Points, polylines and polygons written by IlvSHPWriter/IlvDBFWriter read back the same. */
    @Test
    public void writesAndReadsBackPointsLinesAndPolygons() throws Exception {
        IlvMapGeometry[][] sets = {
            { new IlvMapPoint(c(1, 2)), new IlvMapPoint(c(-3, 4.5)) },
            { line(new IlvCoordinate[] { c(0, 0), c(10, 5), c(20, -5) }) },
            { square(0, 0, 10), square(20, 20, 5) },
        };
        for (int s = 0; s < sets.length; s++) {
            String path = write("set" + s, sets[s]);
            IlvShapeFileReader reader =
                new IlvShapeFileReader(path + ".shp", path + ".dbf", path + ".shx");
            for (int i = 0; i < sets[s].length; i++) {
                IlvMapFeature f = reader.getNextFeature();
                IlvMapGeometry expected = sets[s][i];
                IlvMapGeometry got = f.getGeometry();
                assertEquals(expected.getClass(), got.getClass());
                if (got instanceof IlvMapPoint)
                    assertEquals(((IlvMapPoint) expected).getPoint(), ((IlvMapPoint) got).getPoint());
                IlvMapLineString el = outline(expected), gl = outline(got);
                if (el != null) {
                    assertEquals(el.getPointCount(), gl.getPointCount());
                    for (int k = 0; k < el.getPointCount(); k++)
                        assertEquals(el.getPoint(k), gl.getPoint(k));
                }
                assertEquals("f" + i, attr(f, "NAME"));
                // the DBF reader reads every numeric field as a double
                assertEquals(100 + i, ((IlvDoubleAttribute) f.getAttributes().getAttribute("POP")).getValue(), 0);
                assertEquals(i + 0.5, ((IlvDoubleAttribute) f.getAttributes().getAttribute("AREA")).getValue(), 1e-9);
            }
            assertNull(reader.getNextFeature());
            // random access through the .shx
            IlvMapFeature last = reader.getFeatureAt(sets[s].length - 1);
            assertEquals("f" + (sets[s].length - 1), attr(last, "NAME"));
            reader.dispose();
        }
    }

    static IlvMapLineString outline(IlvMapGeometry g) {
        if (g instanceof IlvMapLineString)
            return (IlvMapLineString) g;
        if (g instanceof IlvMapPolygon)
            return (IlvMapLineString) ((IlvMapPolygon) g).getExteriorRing().getOutline();
        return null;
    }

    /** The tiler indexes the features by tile; the tile loader loads those of the tiles a view shows. */
    @Test
    public void tilerIndexesAndTileLoaderLoadsOneTile() throws Exception {
        // 3 squares along a diagonal, one per 10 x 10 tile
        String path = write("tiles", new IlvMapGeometry[] {
            square(0, 20, 5), square(10, 10, 5), square(20, 0, 5) });
        IlvShapeFileTiler.CreateShapeSpatialIndex(path + ".shp", path + ".idx", 10.0, 10.0);
        IlvShapeSpatialIndex index = new IlvShapeSpatialIndex(path + ".idx");
        assertEquals(1, index.getIdArray(0, 0).length);
        assertEquals(0, index.getIdArray(0, 0)[0]);
        assertEquals(2, index.getIdArray(2, 2)[0]);

        IlvShapeFileTileLoader loader = new IlvShapeFileTileLoader(
            path + ".shp", path + ".dbf", path + ".shx", path + ".idx");
        IlvManager manager = new IlvManager();
        IlvTiledLayer layer = new IlvTiledLayer(loader.getTileOrigin(), null);
        manager.addLayer(layer, -1);
        layer.setTileLoader(loader);
        // the view shows the tile of the middle square only: x 11..14, y -14..-11 (y down)
        IlvDefaultFeatureRendererTest.draw(manager, new IlvTransformer(50, 0, 0, 50, -550, 700));
        assertEquals(1, layer.getCardinal());
        IlvFeatureAttributeProperty a = (IlvFeatureAttributeProperty)
            layer.getElements().nextElement().getNamedProperty(IlvAttributeProperty.NAME);
        assertEquals("f1", String.valueOf(a.getAttribute("NAME")));
    }

    /** Each element of a collection is a record of its own, with its own entry in the .shx. */
    @Test
    public void collectionElementsGetTheirOwnIndexEntries() throws Exception {
        String path = new File(folder.getRoot(), "coll").getPath();
        IlvSHPWriter shp = new IlvSHPWriter(path + ".shp", path + ".shx");
        IlvMapGeometryCollection pair = new IlvMapGeometryCollection();
        pair.addGeometry(square(0, 0, 10));
        pair.addGeometry(square(20, 20, 5));
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(pair);
        shp.writeFeature(f);
        f.setGeometry(square(40, 40, 2));
        shp.writeFeature(f);
        shp.close();
        IlvSHPReader reader = new IlvSHPReader(path + ".shp", path + ".shx");
        assertEquals(c(20, 20), outline(reader.getFeatureAt(1).getGeometry()).getPoint(0));
        assertEquals(c(40, 40), outline(reader.getFeatureAt(2).getGeometry()).getPoint(0));
        reader.dispose();
    }

    /** A read error while a seek skips over a URL stream reaches the caller. */
    @Test
    public void seekOverABrokenURLStreamFails() throws Exception {
        URL url = new URL(null, "broken:data", new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        return new InputStream() {
                            public int read() throws IOException {
                                throw new IOException("connection lost");
                            }
                        };
                    }
                };
            }
        });
        IlvRandomAccessURL in = new IlvRandomAccessURL(url);
        try {
            in.seek(100);
            fail("seek moved to " + in.getFilePointer());
        } catch (IOException expected) {
        }
    }
}
