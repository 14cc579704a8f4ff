package ilog.views.maps.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvMapStyleControllerTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * A map layer of a Mercator manager with themes up to 1/500,000 ("far")
     * and up to 1/50,000 ("near"), through the manager's controller attached
     * to a view: the view's scale picks the layer's style (finer than both:
     * the layer's own style), each switch is told to the listeners, and
     * removing the controller property detaches it from the view.
     */
    @Test
    public void themesSwitchWithTheViewScale() {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(
            new IlvProjectedCoordinateSystem("Mercator", new IlvMercatorProjection())));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(1000, 800);
        // The translation is half the 1000 by 800 view size, so manager origin 0,0 sits at the
        // centre of the view.
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 500, 400));
        IlvMapLayer layer = new IlvMapLayer();
        IlvMapStyle own = new IlvMapStyle();
        layer.setStyle(own);
        layer.setManager(manager);
        layer.insert(new IlvManagerLayer());

        IlvMapStyleController controller = IlvMapStyleControllerProperty.GetMapStyleController(manager);
        // The controller lives in a named property of the manager: a second call gives the same
        // one.
        assertSame(controller, IlvMapStyleControllerProperty.GetMapStyleController(manager));
        IlvMapStyle far = new IlvMapStyle(), near = new IlvMapStyle();
        // At a scale of 1/1,000,000 "far" applies; at 1/100,000 "near" applies; at 1/10,000, finer
        // than both, the layer's own style applies.
        controller.addTheme(layer, new IlvMapDynamicStyle(1 / 5e5, far, "far"));
        controller.addTheme(layer, new IlvMapDynamicStyle(1 / 5e4, near, "near"));
        final ArrayList themes = new ArrayList();
        controller.addDynamicStyleListener(new DynamicStyleListener() {
            public void dynamicStyleChanged(DynamicStyleEvent evt) {
                IlvMapDynamicStyle theme = evt.getDynamicStyle();
                // A null dynamic style stands for the layer's own style.
                themes.add(theme == null ? "own" : theme.getName());
            }
        });
        // The listener is added before the view is attached, so each switch below is recorded; the
        // expected list shows that attaching the view records none.
        controller.setView(view);

        IlvScaleController.SetScale(view, 1 / 1e6f, false);
        assertSame(far, layer.getStyle());
        IlvScaleController.SetScale(view, 1 / 1e5f, false);
        assertSame(near, layer.getStyle());
        IlvScaleController.SetScale(view, 1 / 1e4f, false);
        // the layer's own style, kept as a copy when the first theme came
        IlvMapStyle fallback = layer.getStyle();
        assertSame(controller.getStyle(layer, 1 / 1e4), fallback);
        // The fallback is a plain IlvMapStyle, not one of the theme styles.
        assertEquals(IlvMapStyle.class, fallback.getClass());
        IlvScaleController.SetScale(view, 1 / 1e6f, false);
        assertSame(far, layer.getStyle());
        assertEquals("[far, near, own, far]", themes.toString());

        manager.removeNamedProperty(IlvMapStyleControllerProperty.NAME);
        IlvScaleController.SetScale(view, 1 / 1e5f, false);
        // Once the property is removed, a change of scale no longer changes the style: "far"
        // stays.
        assertSame(far, layer.getStyle());
    }
}
