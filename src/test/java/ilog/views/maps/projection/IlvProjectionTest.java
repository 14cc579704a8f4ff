package ilog.views.maps.projection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.LicenceGuard;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvProjectionTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** Every projection of the dictionary projects a lon/lat and inverts it back. */
    @Test
    public void eachProjectionForwardsAndInverts() throws Exception {
        IlvProjectionDictionary dictionary = new IlvProjectionDictionary();
        int count = 0;
        // count goes up after each projection, so it ends as the number of names. Adding or
        // removing a dictionary entry changes the 26 below.
        for (Enumeration e = dictionary.getProjectionNames(); e.hasMoreElements(); count++) {
            String name = (String) e.nextElement();
            IlvProjection p = dictionary.getProjection(name);
            assertNotNull(name, p);
            // UTM gets longitude 1 degree and UPS latitude 85 degrees, instead of 4 and 30. Angles
            // are in radians.
            double lon = Math.toRadians(p instanceof IlvUniversalTransverseMercatorProjection ? 1 : 4);
            double lat = Math.toRadians(p instanceof IlvUniversalPolarStereographicProjection ? 85 : 30);
            IlvCoordinate c = new IlvCoordinate(lon, lat);
            p.forward(c);
            // Only the geographic projection may leave the point unchanged. Every other must move
            // it by more than 1e-9.
            if (!(p instanceof IlvGeographicProjection))
                assertTrue(name, Math.abs(c.x - lon) > 1e-9 || Math.abs(c.y - lat) > 1e-9);
            p.inverse(c);
            assertEquals(name, lon, c.x, 1e-7);
            assertEquals(name, lat, c.y, 1e-7);
        }
        assertEquals(26, count);
    }

    @Test
    public void pointsOutsideTheDomainAreRefused() throws Exception {
        IlvProjection[] projections = {
            new IlvMercatorProjection(), new IlvOrthographicProjection(), new IlvGnomonicProjection()
        };
        // Paired by index: Mercator at the pole, and orthographic and gnomonic at longitudes 120
        // and 95 on the equator.
        IlvCoordinate[] outside = {
            new IlvCoordinate(0, Math.PI / 2),
            new IlvCoordinate(Math.toRadians(120), 0),
            new IlvCoordinate(Math.toRadians(95), 0)
        };
        for (int i = 0; i < projections.length; i++) {
            try {
                projections[i].forward(outside[i]);
                fail(projections[i] + " projected a point outside its domain");
            } catch (IlvToleranceConditionException expected) {
            }
        }
    }

    /** Robinson matches its table: x = 0.8487 R lambda on the equator, y = 1.3523 R at a pole. */
    @Test
    public void robinsonFollowsItsTable() throws Exception {
        IlvRobinsonProjection p = new IlvRobinsonProjection();
        // r is the semi-major axis. The tolerances are scaled by r, so they are relative.
        double r = p.getEllipsoid().getA();
        IlvCoordinate c = new IlvCoordinate(Math.PI, 0);
        p.forward(c);
        assertEquals(0.8487 * r * Math.PI, c.x, 1e-6 * r);
        c = new IlvCoordinate(0, Math.PI / 2);
        p.forward(c);
        assertEquals(1.3523 * r, c.y, 1e-6 * r);
        try {
            // 1.36 r lies beyond the pole's y of 1.3523 r.
            p.inverse(new IlvCoordinate(0, 1.36 * r));
            fail("inverse beyond the pole");
        } catch (IlvToleranceConditionException expected) {
        }
    }

    /** A "+proj=" string builds a projection, and toString writes it back. */
    @Test
    public void projectionFromStringAndBack() throws Exception {
        IlvProjection p = IlvProjection.GetProjection("+proj=lcc +lat_1=30 +lat_2=60 +lon_0=10 +ellps=intl +x_0=1000");
        assertTrue(p instanceof IlvLambertConformalConicProjection);
        // lon_0 is given in degrees, and getCentralMeridian answers in radians.
        assertEquals(Math.toRadians(10), p.getCentralMeridian(), 1e-12);
        // toString must give a string that GetProjection reads back to a projection forwarding the
        // same point within 1e-6.
        IlvProjection again = IlvProjection.GetProjection(p.toString());
        // Two separate coordinates, since forward writes its result into its argument.
        IlvCoordinate a = new IlvCoordinate(0.2, 0.8);
        IlvCoordinate b = new IlvCoordinate(0.2, 0.8);
        p.forward(a);
        again.forward(b);
        assertEquals(a.x, b.x, 1e-6);
        assertEquals(a.y, b.y, 1e-6);
        assertTrue(IlvProjection.GetProjection("+proj=robin") instanceof IlvRobinsonProjection);
        try {
            IlvProjection.GetProjection("+proj=nosuch");
            fail("unknown projection accepted");
        } catch (IlvBadProjectionParameter expected) {
        }
    }

    /** The kernel collections answer ellipsoids and datums by name. */
    @Test
    public void ellipsoidAndDatumCollectionsAnswerByName() {
        IlvEllipsoid intl = IlvEllipsoidCollection.GetKernelCollection().getEllipsoid("intl");
        assertEquals(6378388, intl.getA(), 1e-6);
        // International flattening: 1 - b/a = 1/297.
        assertEquals(1 / 297.0, 1 - intl.getB() / intl.getA(), 1e-12);
        IlvHorizontalShiftDatum nad27 =
            (IlvHorizontalShiftDatum) IlvHorizontalDatumCollection.GetKernelCollection().getDatum("NAD27");
        assertEquals(-8, nad27.getDX(), 1e-9);
        assertEquals(160, nad27.getDY(), 1e-9);
        assertEquals(176, nad27.getDZ(), 1e-9);
        // An unknown datum name gives null rather than an exception.
        assertEquals(null, IlvHorizontalDatumCollection.GetKernelCollection().getDatum("no such datum"));
    }

    /** A gnomonic projection centred on either pole inverts its points back. */
    @Test
    public void polarGnomonicInverts() throws Exception {
        // sign is -1, then 1: the south pole, then the north pole.
        for (int sign = -1; sign <= 1; sign += 2) {
            IlvGnomonicProjection p = new IlvGnomonicProjection();
            p.setLLCenter(0, sign * Math.PI / 2);
            IlvCoordinate c = new IlvCoordinate(Math.toRadians(30), sign * Math.toRadians(60));
            p.forward(c);
            p.inverse(c);
            assertEquals(Math.toRadians(30), c.x, 1e-9);
            assertEquals(sign * Math.toRadians(60), c.y, 1e-9);
        }
    }

    /** The center of an azimuthal projection inverts to the center. */
    @Test
    public void azimuthalCentersInvertToTheCenter() throws Exception {
        IlvStereographicProjection stereo = new IlvStereographicProjection();
        stereo.setEllipsoid(IlvEllipsoid.WGS84);
        stereo.setLLCenter(Math.toRadians(10), Math.toRadians(45));
        // Projected (0,0) is the centre, so it must invert to 10E 45N.
        IlvCoordinate c = new IlvCoordinate(0, 0);
        stereo.inverse(c);
        assertEquals(Math.toRadians(10), c.x, 1e-9);
        assertEquals(Math.toRadians(45), c.y, 1e-9);
        IlvOrthographicProjection ortho = new IlvOrthographicProjection();
        ortho.setLLCenter(0, Math.toRadians(45));
        // A point 1e-5 off the origin, so the inverse is exercised beside the centre rather than
        // exactly at it.
        c = new IlvCoordinate(1e-5, -1e-5);
        ortho.inverse(c);
        assertEquals(0, c.x, 1e-9);
        assertEquals(Math.toRadians(45), c.y, 1e-9);
    }

    /** Two points define the central line of an oblique Mercator, and k0 scales its output. */
    @Test
    public void obliqueMercatorFollowsItsDefinition() throws Exception {
        IlvCoordinate p1 = new IlvCoordinate(Math.toRadians(-10), Math.toRadians(40));
        IlvCoordinate p2 = new IlvCoordinate(Math.toRadians(20), Math.toRadians(50));
        IlvObliqueMercatorProjection p = new IlvObliqueMercatorProjection(p1, p2);
        // With rotation off, the central line runs along x, and both defining points project to y
        // = 0.
        p.setCoordinateRotation(false);
        IlvCoordinate a = new IlvCoordinate(p1);
        p.forward(a);
        assertEquals(0, a.y, 1e-3);
        IlvCoordinate b = new IlvCoordinate(p2);
        p.forward(b);
        assertEquals(0, b.y, 1e-3);
        // b was projected with the earlier scale factor. At 0.5, x must be exactly half of b.x.
        p.setScaleFactor(0.5);
        IlvCoordinate half = new IlvCoordinate(p2);
        p.forward(half);
        assertEquals(b.x / 2, half.x, 1e-3);
    }
}
