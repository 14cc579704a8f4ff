package ilog.views.maps.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvGeodeticComputation;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvGeodeticPathComputationTest {

    /**
     * Shared by all tests and set once, before any of them runs.
     */
    static IlvMercatorProjection mercator;
    static IlvCoordinateSystem cs;

    /** A Mercator manager on WGS84 gives the coordinate system. */
    @BeforeClass
    public static void georeferencedManager() {
        LicenceGuard.pass();
        mercator = new IlvMercatorProjection();
        mercator.setEllipsoid(IlvEllipsoid.WGS84);
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", mercator)));
        cs = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
        assertNotNull(cs);
    }

    /** The manager point (y down) of a longitude and latitude in degrees. */
    static IlvPoint point(double lon, double lat) throws Exception {
        IlvCoordinate c = IlvCoordinateTransformation
            .CreateTransformation(IlvGeographicCoordinateSystem.WGS84, cs)
            .transform(new IlvCoordinate(lon, lat), null);
        // Manager y grows downward, so the projected northing is negated; the float cast loses
        // precision.
        return new IlvPoint((float) c.x, (float) -c.y);
    }

    /** The longitude and latitude in degrees of a manager point. */
    static IlvCoordinate lonLat(IlvPoint p) throws Exception {
        return IlvCoordinateTransformation
            .CreateTransformation(cs, IlvGeographicCoordinateSystem.WGS84)
            .transform(new IlvCoordinate(p.x, -p.y), null);
    }

    /**
     * Paris to New York: the path gets a point every 10 km along the
     * geodesic, so its k-th point is the end point of the forward problem
     * from Paris with the start azimuth and k steps.
     */
    @Test
    public void pathPointsLieOnTheGeodesic() throws Exception {
        IlvGeodeticPathComputation computation = new IlvGeodeticPathComputation(cs);
        IlvGeodeticPathComputation.PointVector path =
            computation.computePath(point(2.35, 48.85), point(-74.0, 40.7), true);

        IlvGeodeticComputation geodesic = new IlvGeodeticComputation(mercator.getEllipsoid());
        geodesic.setPoint1(Math.toRadians(2.35), Math.toRadians(48.85));
        geodesic.setPoint2(Math.toRadians(-74.0), Math.toRadians(40.7));
        geodesic.computeGeodeticInverse();
        // Total length within 1 m of the inverse problem's distance.
        assertEquals(geodesic.getDistance(), computation.getDistance(), 1);
        // about 5840 km: start, one point every 10 km, end
        int steps = (int) (geodesic.getDistance() / 1e4);
        // For example 5840 km gives 584 steps and 586 points.
        assertEquals(steps + 2, path.getPointCount());

        // Index 0 is Paris, so point k lies k times 10 km along.
        int k = steps / 2;
        geodesic.setDistance(k * 1e4);
        geodesic.computeGeodeticForward();
        IlvCoordinate middle = lonLat(path.getPoint(k));
        // float manager coordinates: a few metres
        assertEquals(Math.toDegrees(geodesic.getLongitude2()), middle.x, 1e-4);
        assertEquals(Math.toDegrees(geodesic.getLatitude2()), middle.y, 1e-4);
        // half-way, the great circle passes north of both ends, at 51.57 N 39.01 W
        assertEquals(51.57, middle.y, 0.2);
        assertEquals(-39.01, middle.x, 0.2);
    }

    /**
     * Tokyo to San Francisco crosses the date line: the path breaks in two
     * pieces, one ending at 180 E, the other starting at 180 W and going on
     * east without turning back.
     */
    @Test
    public void pathBreaksAtTheDateLine() throws Exception {
        IlvGeodeticPathComputation computation = new IlvGeodeticPathComputation(cs);
        computation.setStepDistance(5e5);
        IlvPointArray[] pieces = computation.computeOpenPath(
            new IlvPoint[] { point(139.7, 35.7), point(-122.4, 37.8) }, true);
        // Exactly two pieces: the path is cut once, at the crossing.
        assertEquals(2, pieces.length);
        IlvPoint[] west = pieces[0].getPoints();
        IlvPoint[] east = pieces[1].getPoints();
        assertEquals(180, lonLat(west[west.length - 1]).x, 0.01);
        assertEquals(-180, lonLat(east[0]).x, 0.01);
        // Strictly rising longitude: no point falls back west of the one before.
        for (int i = 1; i < east.length; i++)
            assertTrue("point " + i, lonLat(east[i]).x > lonLat(east[i - 1]).x);
    }

    /**
     * Two rings come back as two arrays; the pieces of a path are not joined across their gap,
     * and a closed piece closes on its own start.
     */
    @Test
    public void piecesStayApart() throws Exception {
        IlvGeodeticPathComputation computation = new IlvGeodeticPathComputation(cs);
        computation.setStepDistance(5e4);
        IlvPointArray first = new IlvPointArray(new IlvPoint[] { point(0, 0), point(1, 0), point(1, 1) }, false);
        IlvPointArray second = new IlvPointArray(new IlvPoint[] { point(10, 10), point(11, 10), point(11, 11) }, false);
        // One array per ring, none merged.
        assertEquals(2, computation.computeClosedPath(new IlvPointArray[] { first, second }, true).length);

        GeneralPath path = new GeneralPath();
        IlvPoint a = point(0, 0), b = point(1, 0), c = point(10, 10), d = point(11, 10);
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        path.moveTo(c.x, c.y);
        path.lineTo(d.x, d.y);
        // Closes the second subpath only, back to c at 10 E.
        path.closePath();
        float[] coords = new float[6];
        IlvPoint last = null;
        for (PathIterator it = computation.computePath(path, true).getPathIterator(null); !it.isDone(); it.next()) {
            it.currentSegment(coords);
            last = new IlvPoint(coords[0], coords[1]);
            // No point may fall in the gap between 1 E and 10 E; the 0.01 margin allows for float
            // error.
            double lon = lonLat(last).x;
            assertTrue("lon " + lon, lon < 1.01 || lon > 9.99);
        }
        // A close segment writes no coordinates, so last keeps the final point before it; 10 E
        // shows the piece ends back at c, not at a on 0 E.
        assertEquals(10, lonLat(last).x, 1e-3);
    }
}
