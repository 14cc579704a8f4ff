package ilog.views.maps;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvEllipse;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScaleTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** A 1000 x 800 view of a manager georeferenced in cs, with the map's (0, 0) in the middle. */
    static IlvManagerView view(IlvCoordinateSystem cs) {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(cs));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(1000, 800);
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 500, 400));
        return view;
    }

    /**
     * 1/1,000,000 set on a Mercator (metres) and on a WGS84 (degrees) view
     * reads back as set, gives one pixel (0.2646 mm at the headless 96 dpi)
     * 264.6 m on the ground, keeps the middle in place, and
     * IlvMapUtil.computeViewScale finds the same scale denominator.
     */
    @Test
    public void scaleIsSetAndReadBack() {
        IlvCoordinateSystem[] systems = {
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection()),
            IlvGeographicCoordinateSystem.WGS84
        };
        double[] metresPerUnit = { 1, 6378137 * Math.PI / 180 };
        for (int i = 0; i < systems.length; i++) {
            IlvManagerView view = view(systems[i]);
            assertEquals(systems[i], IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()));
            IlvScaleController.SetScale(view, 1e-6f, false);
            assertEquals(1e-6, IlvScaleController.GetScale(view), 1e-11);
            IlvTransformer t = view.getTransformer();
            assertEquals(264.583, metresPerUnit[i] / t.zoomFactor(), 0.01);
            assertEquals(500, t.getx0(), 1e-3);
            assertEquals(400, t.gety0(), 1e-3);
            // the span of 999 pixels divided by 1000
            assertEquals(1e6 * 0.999, IlvMapUtil.computeViewScale(view), 1);
        }
    }

    /**
     * A layer of a Mercator manager filtered to [1/2,000,000, 1/500,000]
     * metres shows (and draws) at 1/1,000,000, not at 1/10,000,000 nor
     * 1/100,000.
     */
    @Test
    public void scaleFilterHidesTheLayerOutOfRange() {
        IlvManagerView view = view(
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection()));
        IlvManager manager = view.getManager();
        // a disc filling the view at each scale
        IlvEllipse disc = new IlvEllipse(new IlvRect(-1e7f, -1e7f, 2e7f, 2e7f));
        disc.setFillOn(true);
        manager.addObject(disc, 0, false);
        IlvManagerLayer layer = manager.getManagerLayer(0);
        layer.addVisibilityFilter(
            new IlvScaleVisibilityFilter(1 / 2e6f, 1 / 5e5f, IlvLinearUnit.METER));
        float[] scales = { 1 / 1e7f, 1 / 1e6f, 1 / 1e5f };
        for (int i = 0; i < scales.length; i++) {
            IlvScaleController.SetScale(view, scales[i], false);
            boolean inRange = i == 1;
            assertEquals("1/" + Math.round(1 / scales[i]), inRange, layer.isVisible(view));
            Object ink = inked(draw(manager, view.getTransformer()));
            assertEquals("1/" + Math.round(1 / scales[i]), inRange, ink != null);
        }
    }
}
