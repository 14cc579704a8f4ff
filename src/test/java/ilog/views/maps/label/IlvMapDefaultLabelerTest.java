package ilog.views.maps.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvMapDefaultLabelerTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvGraphic named(IlvGraphic g, String name) {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "name" }, new Class[] { String.class }, new boolean[] { false });
        g.setNamedProperty(new IlvAttributeProperty(info, new Object[] { name }));
        return g;
    }

    /** A map layer at the top of the layer tree, its style naming labelAttribute. */
    static IlvMapLayer layer(IlvManager manager, IlvMapStyle style, String labelAttribute,
                             IlvGraphic[] graphics) {
        IlvMapLayer layer = new IlvMapLayer();
        style.setLabelAttribute(labelAttribute);
        layer.setStyle(style);
        layer.insert(new IlvManagerLayer());
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        for (int i = 0; i < graphics.length; i++)
            manager.addObject(graphics[i], layer.getManagerLayer().getIndex(), false);
        return layer;
    }

    /** A 200 x 200 view, the map's (0, 0) in its middle, y up. */
    static IlvManagerView view(IlvManager manager) {
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        view.setTransformer(new IlvTransformer(1, 0, 0, -1, 100, 100));
        return view;
    }

    /** Labels while painting (as for an image), so the labels are there after one paint. */
    static IlvMapDefaultLabeler labeler(IlvManagerView view) {
        IlvMapDefaultLabeler labeler = new IlvMapDefaultLabeler();
        labeler.setGeneratingImage(true);
        labeler.setView(view);
        return labeler;
    }

    static BufferedImage paint(IlvManagerView view) {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        return image;
    }

    static IlvMapLabelManager labelManager(IlvMapDefaultLabeler labeler) throws Exception {
        Field f = IlvMapDefaultLabeler.class.getDeclaredField("labelManager");
        f.setAccessible(true);
        return (IlvMapLabelManager) f.get(labeler);
    }

    /** The box of each placed label text, by text; a label not placed has none. */
    static java.util.Map placed(IlvMapDefaultLabeler labeler) throws Exception {
        java.util.Map boxes = new java.util.TreeMap();
        ArrayList labels = labelManager(labeler).getLabels();
        for (int i = 0; i < labels.size(); i++) {
            IlvMapLabelingLabel l = (IlvMapLabelingLabel) labels.get(i);
            if (l.getLabelShapes().size() == 1)
                boxes.put(l.getText(), ((Shape) l.getLabelShapes().get(0)).getBounds());
        }
        return boxes;
    }

    static void assertNoOverlap(java.util.Map boxes) {
        Object[] r = boxes.values().toArray();
        for (int i = 0; i < r.length; i++)
            for (int j = i + 1; j < r.length; j++)
                assertFalse(boxes.toString(), ((Rectangle) r[i]).intersects((Rectangle) r[j]));
    }

    /**
     * Point, line and area layers whose style names "name": the names are placed beside the
     * town, along the road and inside the lake, apart from each other.
     */
    @Test
    public void labelsBesidePointsAlongLinesAndInsideAreas() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapGeneralPath lake = new IlvMapGeneralPath(new Rectangle(10, 10, 80, 60));
        IlvGeneralPathStyle water = new IlvGeneralPathStyle();
        water.setFillPaint(Color.cyan);
        lake.setStyle(water);
        layer(manager, water, "name", new IlvGraphic[] { named(lake, "Lake") });
        IlvMapPolyline road = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-90, -20), new IlvPoint(90, -20) });
        layer(manager, new IlvPolylineStyle(), "name", new IlvGraphic[] { named(road, "Road") });
        IlvMapMarker town = new IlvMapMarker(new IlvPoint(-50, 50));
        layer(manager, new IlvPointStyle(), "name", new IlvGraphic[] { named(town, "Town") });
        IlvManagerView view = view(manager);
        IlvMapDefaultLabeler labeler = labeler(view);
        labeler.performLabeling();
        ImageIO.write(paint(view), "png", new File(System.getProperty("java.io.tmpdir"), "labels.png"));

        java.util.Map boxes = placed(labeler);
        assertEquals(boxes.toString(), 3, boxes.size());
        assertNoOverlap(boxes);
        // the town is at (50, 50) in the view, the road at y = 120, the lake at (110, 30, 80, 60)
        Rectangle t = (Rectangle) boxes.get("Town");
        assertTrue(t.toString(), !t.contains(50, 50) && t.intersects(new Rectangle(30, 30, 40, 40)));
        Rectangle r = (Rectangle) boxes.get("Road");
        assertTrue(r.toString(), r.y + r.height <= 120 && r.y + r.height > 110 && r.x > 10 && r.x + r.width < 190);
        Rectangle l = (Rectangle) boxes.get("Lake");
        assertTrue(l.toString(), new Rectangle(110, 30, 80, 60).contains(l));

        // a view away from its parent's corner places the three names as well
        view.setLocation(150, 0);
        labeler.performLabeling();
        paint(view);
        assertEquals(placed(labeler).toString(), 3, placed(labeler).size());
    }

    static IlvManager towns() {
        IlvManager manager = new IlvManager();
        IlvGraphic[] towns = new IlvGraphic[6];
        for (int i = 0; i < towns.length; i++)
            towns[i] = named(new IlvMapMarker(new IlvPoint(-20 + 8 * (i % 3), 8 * (i / 3))), "Town" + i);
        layer(manager, new IlvPointStyle(), "name", towns);
        return manager;
    }

    /**
     * Six towns 8 pixels apart: with labels kept off the markers, those placed overlap neither
     * each other nor a town; after a zoom they are placed again, all of them.
     */
    @Test
    public void crowdedLabelsDoNotOverlapBeforeAndAfterAZoom() throws Exception {
        IlvManagerView view = view(towns());
        IlvMapDefaultLabeler labeler = labeler(view);
        labelManager(labeler).setAllowLabelPointOverlap(false);
        int before = 0;
        for (int zoom = 0; zoom < 2; zoom++) {
            if (zoom == 1)
                view.zoom(new IlvPoint(100, 100), 4, 4, true);
            labeler.performLabeling();
            paint(view);
            java.util.Map boxes = placed(labeler);
            // zoomed in, the towns are 32 pixels apart and more of them get their label
            assertTrue(boxes.toString(), zoom == 0 ? boxes.size() >= 2 : boxes.size() > before);
            before = boxes.size();
            assertNoOverlap(boxes);
            IlvTransformer t = view.getTransformer();
            for (int i = 0; i < 6; i++) {
                IlvPoint p = new IlvPoint(-20 + 8 * (i % 3), 8 * (i / 3));
                t.apply(p);
                Rectangle own = (Rectangle) boxes.get("Town" + i);
                assertTrue("Town" + i + " " + own + " " + p, own == null
                           || own.intersects(new Rectangle((int) p.x - 10, (int) p.y - 20, 20, 40)));
                Object[] all = boxes.values().toArray();
                for (int j = 0; j < all.length; j++)
                    assertFalse(p + " under " + all[j], ((Rectangle) all[j]).contains(p.x, p.y));
            }
        }
    }

    /**
     * The labeler is saved with the map (IlvMapLabelerProperty) and labels again when the map
     * is loaded into a manager that has a view. The reading of the labeler used to loop for
     * ever when it had labelled exactly one layer.
     */
    @Test(timeout = 30000)
    public void theLabelerIsSavedWithTheMapAndLabelsAgainWhenLoaded() throws Exception {
        IlvManager manager = towns();
        IlvMapDefaultLabeler labeler = labeler(view(manager));
        assertSame(labeler, IlvMapLabelerProperty.GetMapLabeler(manager));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvMapOutputStream out = new IlvMapOutputStream(bytes, null, false);
        out.setWritingObjects(true);
        out.write(manager, false);
        out.flush();

        IlvManager read = new IlvManager();
        IlvManagerView view = view(read);
        IlvMapInputStream in = new IlvMapInputStream(new ByteArrayInputStream(bytes.toByteArray()), (String) null);
        in.setGeneratingImage(Boolean.TRUE);
        in.read(read);
        IlvMapDefaultLabeler loaded = (IlvMapDefaultLabeler) IlvMapLabelerProperty.GetMapLabeler(read);
        assertSame(view, loaded.getView());
        IlvMapLayer towns = IlvMapLayer.get(read.getManagerLayer(0));
        assertNotNull(loaded.getLabelLayer(towns));
        BufferedImage image = paint(view);
        java.util.Map boxes = placed(loaded);
        assertTrue(boxes.toString(), boxes.size() >= 3);
        Rectangle box = (Rectangle) boxes.values().iterator().next();
        boolean inked = false;
        for (int x = box.x; x < box.x + box.width; x++)
            for (int y = box.y; y < box.y + box.height; y++)
                inked |= (image.getRGB(x, y) & 0xffffff) != 0xffffff;
        assertTrue(inked);
    }

    /** A layer whose style names no label attribute, or one its graphics lack, gets no labels. */
    @Test
    public void aLayerWithoutLabelAttributeGetsNoLabels() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapLayer plain = layer(manager, new IlvPointStyle(), null,
                                  new IlvGraphic[] { named(new IlvMapMarker(new IlvPoint(0, 0)), "Town") });
        IlvMapLayer other = layer(manager, new IlvPointStyle(), "population",
                                  new IlvGraphic[] { named(new IlvMapMarker(new IlvPoint(20, 0)), "Village") });
        IlvManagerView view = view(manager);
        IlvMapDefaultLabeler labeler = labeler(view);
        labeler.addLayer(plain);
        labeler.performLabeling();
        paint(view);
        assertTrue(labelManager(labeler).getLabels().isEmpty());
        assertNotNull(labeler.getLabelLayer(other));
    }

    /** A labeler taken off its view no longer follows that manager: removing a layer there is quiet. */
    @Test
    public void aLabelerTakenOffItsViewLeavesTheOldManager() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapLayer towns = layer(manager, new IlvPointStyle(), "name",
                                  new IlvGraphic[] { named(new IlvMapMarker(new IlvPoint(0, 0)), "Town") });
        IlvMapDefaultLabeler labeler = labeler(view(manager));
        assertNotNull(labeler.getLabelLayer(towns));
        labeler.setView(null);
        manager.removeLayer(towns.getManagerLayer().getIndex(), false);
    }

    /** A label stroke of its own, with a width other than 3, comes back from a stream as saved. */
    @Test
    public void aLabelStyleComesBackFromAStreamWithItsStroke() throws Exception {
        IlvMapLabelStyle style = new IlvMapLabelStyle();
        style.setStrokeWidth(5);
        BasicStroke round = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        style.setLabelStroke(round);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, false);
        out.write("style", style);
        out.flush();
        IlvInputStream in = new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        IlvMapLabelStyle read = (IlvMapLabelStyle) in.readPersistentObject("style");
        assertEquals(round, read.getLabelStroke());
        assertEquals(5f, read.getStrokeWidth(), 0f);
    }

    /**
     * A line label placed again keeps its still free place, and loses it once its line has
     * left the view.
     */
    @Test
    public void aLineLabelKeepsItsPlaceAndLosesItOffTheView() throws Exception {
        IlvMapPolyline road = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-90, -20), new IlvPoint(90, -20) });
        IlvMapLineLabel label = new IlvMapLineLabel("Road", new IlvMapLabelStyle(), road, null);
        IlvManagerView view = view(new IlvManager());
        label.placeLabels(view, new IlvLabelingAreas(view.getBounds()), true);
        assertEquals(1, label.getLabelShapes().size());
        Object placed = label.getLabelShapes().get(0);
        label.placeLabels(view, new IlvLabelingAreas(view.getBounds()), false);
        assertSame(placed, label.getLabelShapes().get(0));
        view.setTransformer(new IlvTransformer(1, 0, 0, -1, 100, 400));
        label.placeLabels(view, new IlvLabelingAreas(view.getBounds()), false);
        assertTrue(label.getLabelShapes().isEmpty());
    }

    /** A point label placed a second time, as on a repaint, goes to the same place. */
    @Test
    public void aPointLabelPlacedAgainStaysBesideItsPoint() throws Exception {
        IlvMapPointLabel label = new IlvMapPointLabel("Town", new IlvMapLabelStyle(),
                                                      new IlvPoint[] { new IlvPoint(-50, 50) }, null);
        IlvManagerView view = view(new IlvManager());
        label.placeLabels(view, new IlvLabelingAreas(view.getBounds()), true);
        Rectangle first = ((Shape) label.getLabelShapes().get(0)).getBounds();
        label.placeLabels(view, new IlvLabelingAreas(view.getBounds()), true);
        assertEquals(first, ((Shape) label.getLabelShapes().get(0)).getBounds());
    }
}
