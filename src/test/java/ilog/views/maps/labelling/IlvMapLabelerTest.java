package ilog.views.maps.labelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphlayout.labellayout.IlvLabelingModel;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.IlvAnchoredLabel;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvMapLabelerTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvMapFeature feature(IlvMapGeometry geometry, String name) {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(geometry);
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "name" }, new Class[] { IlvStringAttribute.class }, new boolean[] { false });
        f.setAttributeInfo(info);
        f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] { new IlvStringAttribute(name) }));
        return f;
    }

    static boolean meet(IlvRect a, IlvRect b) {
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * Four towns 10 pixels apart and a lake, made by the labelled renderers: the layout moves
     * each label next to its town or lake, over no other label and no town.
     */
    @Test
    public void layoutOfTheLabelsTheRenderersMake() throws Exception {
        IlvManager manager = new IlvManager();
        IlvLabeledPointRenderer points = new IlvLabeledPointRenderer(new String[] { "name" }, null);
        for (int i = 0; i < 4; i++)
            manager.addObject(points.makeGraphic(feature(new IlvMapPoint(new IlvCoordinate(-30 + 10 * i, 20)),
                                                         "Town" + i), null), 0, false);
        IlvMapLineString ring = new IlvMapLineString(new IlvCoordinate(10, -10));
        ring.lineTo(new IlvCoordinate(70, -10));
        ring.lineTo(new IlvCoordinate(70, -60));
        ring.lineTo(new IlvCoordinate(10, -60));
        ring.lineTo(new IlvCoordinate(10, -10));
        IlvLabeledAreaRenderer areas = new IlvLabeledAreaRenderer(new String[] { "name" }, null);
        manager.addObject(areas.makeGraphic(feature(new IlvMapPolygon(new IlvMapSegmentRing(ring)), "Lake"), null), 0, false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 100, 100));

        IlvMapLabeler labeler = new IlvMapLabeler();
        labeler.addManagerLayer(manager.getManagerLayer(0));
        assertNotNull(labeler.performLayout(view));

        IlvTransformer t = view.getTransformer();
        IlvAnchoredLabel[] all = new IlvAnchoredLabel[5];
        int n = 0;
        for (Enumeration e = manager.getManagerLayer(0).getElements(); e.hasMoreElements();)
            all[n++] = (IlvAnchoredLabel) e.nextElement();
        assertEquals(5, n);
        for (int i = 0; i < n; i++) {
            IlvRect label = all[i].getLabel().boundingBox(t);
            IlvRect own = new IlvRect(all[i].getReference().boundingBox(t));
            String what = all[i].getLabel().getLabel() + " at " + label + " for " + own;
            assertFalse(what, meet(label, own));
            own.reshape(own.x - 15, own.y - 15, own.width + 30, own.height + 30);
            assertTrue(what, meet(label, own));
            for (int j = 0; j < n; j++) {
                if (j == i)
                    continue;
                assertFalse(what, meet(label, all[j].getLabel().boundingBox(t)));
                if (j < 4)
                    assertFalse(what, meet(label, all[j].getReference().boundingBox(t)));
            }
        }
    }

    /** An attribute without a value is left out of the names the labelled renderers give. */
    @Test
    public void namesLeaveOutAttributesWithoutValue() throws Exception {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] { "name", "ref" },
            new Class[] { IlvStringAttribute.class, IlvStringAttribute.class }, new boolean[] { true, true });
        IlvMapFeature f = new IlvMapFeature();
        f.setAttributeInfo(info);
        f.setAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] { null, new IlvStringAttribute("75") }));
        String[] names = { "name", "ref" };
        assertEquals("75", new IlvLabeledPointRenderer(names, null).getName(f));
        assertEquals("75", new IlvLabeledAreaRenderer(names, null).getName(f));
    }

    /** The box of a point obstacle, as the layout asks it during a run, is the same each time. */
    @Test
    public void aPointObstacleHasTheSameBoxEachTimeItIsAsked() throws Exception {
        IlvMapLabeler labeler = new IlvMapLabeler();
        labeler.getLayoutParameters();
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 100, 100));
        Field f = IlvMapLabeler.class.getDeclaredField("view");
        f.setAccessible(true);
        f.set(labeler, view);
        f = IlvMapLabeler.class.getDeclaredField("labelingModel");
        f.setAccessible(true);
        IlvLabelingModel model = (IlvLabelingModel) f.get(labeler);
        IlvPoint anchor = new IlvPoint(10, 20);
        IlvRect first = model.boundingBox(anchor);
        assertEquals(first, model.boundingBox(anchor));
        assertEquals(new IlvPoint(10, 20), anchor);
    }
}
