package ilog.views.maps.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.event.MouseEvent;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvMakeMeasureInteractorTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static void mouse(IlvManagerView view, int id, int x, int y) {
        // Button 1 is held down for the press and the drag. The release carries no button mask.
        int mask = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), mask, x, y, 1, false,
                                          MouseEvent.BUTTON1));
    }

    /**
     * A drag from 2E 48N to 13E 52N on a WGS84 map makes, in the measure layer, a path between
     * the two points whose distance and azimuth are those of the great circle between them on
     * the sphere the library measures geographic maps with.
     */
    @Test
    public void aDragMakesAPathWithTheDistanceAndAzimuthOfTheGeodesic() throws Exception {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        // 10 pixels a degree, 0E 55N at the top left corner
        view.setTransformer(new IlvTransformer(10, 0, 0, 10, 0, 550));
        view.setInteractor(new IlvMakeMeasureInteractor());
        // Pixel x/10 is degrees east and 55 - y/10 is degrees north. So (20,70), (80,50) and
        // (130,30) are 2E 48N, 8E 50N and 13E 52N.
        mouse(view, MouseEvent.MOUSE_PRESSED, 20, 70);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 80, 50);
        mouse(view, MouseEvent.MOUSE_RELEASED, 130, 30);

        IlvMapOrthodromyPath path = null;
        // Every layer is searched because the interactor picks the layer. The path must be found
        // in the one named Measures.
        for (int i = 0; i < manager.getLayersCount(); i++)
            for (Enumeration e = manager.getManagerLayer(i).getElements(); e.hasMoreElements();) {
                IlvGraphic g = (IlvGraphic) e.nextElement();
                if (g instanceof IlvMapOrthodromyPath) {
                    path = (IlvMapOrthodromyPath) g;
                    assertEquals("Measures", IlvMapLayer.get(manager.getManagerLayer(i)).getName());
                }
            }
        IlvPoint start = path.getPointAt(0, null), end = path.getPointAt(path.getPointsCardinal() - 1, null);
        assertEquals(2, start.x, 1e-3);
        // With a positive y scale, pixel y = 10 * y + 550, so 48N is stored as -48.
        assertEquals(-48, start.y, 1e-3);
        assertEquals(13, end.x, 1e-3);
        assertEquals(-52, end.y, 1e-3);

        // Spherical law of cosines for the central angle, and the initial bearing formula. The
        // inputs are latitudes 48 and 52 and a longitude difference of 11 degrees.
        double p1 = Math.toRadians(48), p2 = Math.toRadians(52), dl = Math.toRadians(11);
        double angle = Math.acos(Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl));
        double azimuth = Math.atan2(Math.sin(dl) * Math.cos(p2),
                                    Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl));
        IlvAttributeProperty attributes = (IlvAttributeProperty) path.getNamedProperty(IlvAttributeProperty.NAME);
        IlvDistanceAttribute distance =
            (IlvDistanceAttribute) attributes.getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY);
        IlvAngleAttribute bearing = (IlvAngleAttribute) attributes.getValue(IlvMapOrthodromyPath.BEARING_PROPERTY);
        // The distance is the central angle times the radius of IlvEllipsoid.SPHERE, within 1. The
        // bearing is compared in radians.
        assertEquals(angle * IlvEllipsoid.SPHERE.getA(), distance.getValue(), 1);
        assertEquals(azimuth, bearing.getValue(), 1e-6);
        // The text form must begin with the digits 901.
        assertTrue(distance.toString(), distance.toString().startsWith("901"));
    }
}
