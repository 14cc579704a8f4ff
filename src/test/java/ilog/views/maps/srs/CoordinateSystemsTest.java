package ilog.views.maps.srs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.projection.IlvLambertConformalConicProjection;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemDictionary;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoordinateSystemsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** NAD27 lon/lat to WGS 84 UTM 17N shifts the datum and projects; the inverse comes back. */
    @Test
    public void transformationWithDatumShiftAndItsInverse() throws Exception {
        IlvWKTCoordinateSystemDictionary dictionary = new IlvWKTCoordinateSystemDictionary();
        // EPSG codes: 4267 is NAD27 longitude/latitude, 32617 is WGS 84 UTM zone 17N, 26717 is
        // NAD27 UTM zone 17N.
        IlvCoordinateSystem nad27 = dictionary.getCoordinateSystem(4267);
        IlvCoordinateSystem utm = dictionary.getCoordinateSystem(32617);
        IlvCoordinateSystem nad27utm = dictionary.getCoordinateSystem(26717);
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(nad27, utm);
        IlvCoordinate p = ct.transform(new IlvCoordinate(-81, 40), null);
        // the central meridian of zone 17 is 81 W: the easting is near the false easting
        assertEquals(500000, p.x, 30);
        // The point lies on the central meridian, so only the northing depends on the latitude;
        // both axes are held to 30 m.
        assertEquals(4427757, p.y, 30);
        // the datum shift moves the point by some 200 m against the same projection on NAD27
        IlvCoordinate q = IlvCoordinateTransformation.CreateTransformation(nad27, nad27utm)
            .transform(new IlvCoordinate(-81, 40), null);
        double shift = Math.hypot(p.x - q.x, p.y - q.y);
        // Between 100 and 300 m, so a transformation that skipped the datum shift (near 0 m) or
        // applied it wrongly fails.
        assertTrue("shift " + shift, shift > 100 && shift < 300);
        IlvCoordinate back = ct.getInverse().transform(p, null);
        // The inverse must return the starting longitude and latitude to within 1e-6 degrees.
        assertEquals(-81, back.x, 1e-6);
        assertEquals(40, back.y, 1e-6);
    }

    /** A GEOGCS and a PROJCS parse, and are written back to WKT that parses the same. */
    @Test
    public void wktParsesAndWritesBack() throws Exception {
        IlvWKTCoordinateSystemFactory factory = new IlvWKTCoordinateSystemFactory();
        // ED50 on the International 1924 ellipsoid: semi-major axis 6378388 m, inverse flattening
        // 297.
        IlvCoordinateSystem geo = factory.fromWKT(
            "GEOGCS[\"ED50\",DATUM[\"European_Datum_1950\",SPHEROID[\"International 1924\",6378388,297]],"
            + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]");
        assertTrue(geo instanceof IlvGeographicCoordinateSystem);
        assertEquals(6378388, ((IlvGeographicCoordinateSystem) geo).getDatum().getEllipsoid().getA(), 1e-6);
        // EPSG 2154 is RGF93 Lambert 93; it goes through toWKT and fromWKT before use, so the
        // written form must hold its projection parameters.
        IlvCoordinateSystem proj = factory.fromWKT(factory.toWKT(new IlvWKTCoordinateSystemDictionary()
                                                                 .getCoordinateSystem(2154)));
        assertTrue(proj instanceof IlvProjectedCoordinateSystem);
        IlvProjection lcc = ((IlvProjectedCoordinateSystem) proj).getProjection();
        assertTrue(lcc instanceof IlvLambertConformalConicProjection);
        // The point is projected from the system's own geographic system, so no datum shift moves
        // it: 3 E, 46.5 N must land on the false origin 700000, 6600000.
        IlvCoordinate origin = IlvCoordinateTransformation.CreateTransformation(geo, proj) == null ? null
            : IlvCoordinateTransformation.CreateTransformation(
                  ((IlvProjectedCoordinateSystem) proj).getGeographicCoordinateSystem(), proj)
                  .transform(new IlvCoordinate(3, 46.5), null);
        assertEquals(700000, origin.x, 1e-3);
        assertEquals(6600000, origin.y, 1e-3);
        // Writing must be stable: writing, parsing and writing again gives the same text.
        String again = factory.toWKT(factory.fromWKT(factory.toWKT(geo)));
        assertEquals(factory.toWKT(geo), again);
        // Lookup by name as well as by EPSG code.
        assertNotNull(new IlvWKTCoordinateSystemDictionary().getCoordinateSystem("WGS 84"));
    }

    /** A projection, a coordinate system and a transformation come back equal through a stream. */
    @Test
    public void persistenceRoundTripsTextAndBinary() throws Exception {
        IlvCoordinateSystem utm = new IlvWKTCoordinateSystemDictionary().getCoordinateSystem(26717);
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.WGS84, utm);
        IlvProjection lcc = IlvProjection.GetProjection("+proj=lcc +lat_1=30 +lat_2=60 +lon_0=10 +ellps=intl");
        // Pass 0 writes text, pass 1 binary; both are read with the same IlvInputStream
        // constructor, so the test expects the reader to tell the format from the bytes.
        for (int binary = 0; binary < 2; binary++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IlvOutputStream out = new IlvOutputStream(bytes, binary == 1);
            out.write("projection", lcc);
            out.write("cs", utm);
            out.write("ct", ct);
            out.flush();
            IlvInputStream in = new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            IlvProjection lcc2 = (IlvProjection) in.readPersistentObject("projection");
            // Projections are compared by their text form.
            assertEquals(lcc.toString(), lcc2.toString());
            IlvCoordinateSystem utm2 = (IlvCoordinateSystem) in.readPersistentObject("cs");
            IlvWKTCoordinateSystemFactory factory = new IlvWKTCoordinateSystemFactory();
            // Coordinate systems are compared by their WKT.
            assertEquals(factory.toWKT(utm), factory.toWKT(utm2));
            IlvCoordinateTransformation ct2 = (IlvCoordinateTransformation) in.readPersistentObject("ct");
            // The transformations are compared by their results at one point, 80 W 35 N, to within
            // 1e-6 m.
            IlvCoordinate a = ct.transform(new IlvCoordinate(-80, 35), null);
            IlvCoordinate b = ct2.transform(new IlvCoordinate(-80, 35), null);
            assertEquals(a.x, b.x, 1e-6);
            assertEquals(a.y, b.y, 1e-6);
        }
    }

    /** A Lambert 1SP system maps its latitude of origin and central meridian to the false origin. */
    @Test
    public void lambertOneParallelOriginIsTheFalseOrigin() throws Exception {
        // With one standard parallel at the latitude of origin, the point 2 E, 46.8 N must map
        // exactly to the false easting and northing.
        IlvProjectedCoordinateSystem lcc = (IlvProjectedCoordinateSystem) new IlvWKTCoordinateSystemFactory().fromWKT(
            "PROJCS[\"LCC 1SP\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
            + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Lambert_Conformal_Conic_1SP\"],"
            + "PARAMETER[\"latitude_of_origin\",46.8],PARAMETER[\"central_meridian\",2],"
            + "PARAMETER[\"false_easting\",600000],PARAMETER[\"false_northing\",200000],UNIT[\"Meter\",1]]");
        IlvCoordinate origin = IlvCoordinateTransformation.CreateTransformation(
            lcc.getGeographicCoordinateSystem(), lcc).transform(new IlvCoordinate(2, 46.8), null);
        assertEquals(600000, origin.x, 1e-3);
        assertEquals(200000, origin.y, 1e-3);
    }

    /** A written dictionary reads back with its EPSG codes, and sorted views leave it whole. */
    @Test
    public void dictionaryKeepsItsCodes() throws Exception {
        IlvWKTCoordinateSystemDictionary dictionary = new IlvWKTCoordinateSystemDictionary();
        // Building the sorted tree view must not remove codes from the dictionary itself.
        dictionary.makeTreeModel(IlvWKTCoordinateSystemDictionary.EPSG);
        assertNotNull(dictionary.getCoordinateSystem(32617));
        StringWriter text = new StringWriter();
        dictionary.write(new PrintWriter(text));
        // The text is written and read back as UTF-8.
        IlvWKTCoordinateSystemDictionary again = new IlvWKTCoordinateSystemDictionary(
            new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
        assertNotNull(again.getCoordinateSystem(32617));
    }
}
