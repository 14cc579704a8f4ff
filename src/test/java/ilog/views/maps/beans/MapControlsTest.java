package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvAltitudeProvider;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.projection.IlvLambertConformalConicProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map controls of beans/, each on a view of a small WGS84 map. */
public class MapControlsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * Fill colours of the Land and Lakes polygons, compared with painted pixels after the alpha is
     * masked off.
     */
    static final Color LAND = new Color(0x40a040), LAKES = new Color(0x4060e0);

    /**
     * A 400 x 300 view at 10 pixels a degree, lon/lat (0, 0) in its middle, of a WGS84 map with
     * two map layers drawn by the default feature renderer: Land (lon/lat -10..10) and Lakes
     * (lon -3..3, lat -2..4) above it. The manager's own first layer stays empty.
     */
    static IlvManagerView map() throws Exception {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        addLayer(manager, "Land", LAND, -10, -10, 10, 10);
        addLayer(manager, "Lakes", LAKES, -3, -2, 3, 4);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(400, 300);
        // Manager x is lon and y is -lat, so a point shows at (10 lon + 200, 150 - 10 lat). Land
        // spans pixels 100..300 across and 50..250 down; Lakes spans 170..230 and 110..170.
        view.setTransformer(new IlvTransformer(10, 0, 0, 10, 200, 150));
        return view;
    }

    static void addLayer(IlvManager manager, String name, Color color,
                         double lon0, double lat0, double lon1, double lat1) throws Exception {
        // Each call puts the map layer under the root of the tree model after the ones before it,
        // with a manager layer of its own; in map() Land gets manager layer 1 and Lakes 2, above
        // the empty layer 0.
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName(name);
        layer.setManager(manager);
        layer.insert(new IlvManagerLayer());
        IlvGraphicPathStyle style = new IlvGraphicPathStyle();
        style.setFilling(true);
        style.setPaint(color);
        layer.setStyle(style);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
        // The ring goes round the box and comes back to its first corner, which closes it.
        IlvMapLineString ring = new IlvMapLineString(new IlvCoordinate(lon0, lat0));
        ring.lineTo(new IlvCoordinate(lon1, lat0));
        ring.lineTo(new IlvCoordinate(lon1, lat1));
        ring.lineTo(new IlvCoordinate(lon0, lat1));
        ring.lineTo(new IlvCoordinate(lon0, lat0));
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(new IlvMapPolygon(new IlvMapSegmentRing(ring)));
        // The default renderer's graphic for this polygon is taken to be a graphic path; its
        // background is the fill the tests read back.
        IlvGraphic graphic = new IlvDefaultFeatureRenderer().makeGraphic(feature, null);
        ((IlvGraphicPath) graphic).setBackground(color);
        manager.addObject(graphic, layer.getManagerLayer().getIndex(), false);
    }

    static BufferedImage paint(Component c) {
        // Paints without a window. The component needs a non-zero size, as BufferedImage refuses a
        // width or height of 0.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(image.getGraphics());
        return image;
    }

    /** Lays out a component tree that is not in a window. */
    static void layout(Component c) {
        // Without a window nothing lays out the component tree. Each container is laid out before
        // its children, so they have their sizes when their own turn comes.
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents())
                layout(child);
        }
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Alpha dropped, to compare with 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    /** The length of the bar a scale bar painted: its lowest line of other than the background. */
    static int barLength(BufferedImage image) {
        // Scans rows from the bottom up; the top-left pixel is taken as the background. The result
        // is the gap between the outermost other pixels of the lowest such row, which is one less
        // than their count, or 0 on a blank image.
        for (int y = image.getHeight() - 1; y >= 0; y--) {
            int first = -1, last = -1;
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) != image.getRGB(0, 0)) {
                    first = first < 0 ? x : first;
                    last = x;
                }
            if (first >= 0)
                return last - first;
        }
        return 0;
    }

    static boolean redNear(BufferedImage image, int x, int y) {
        // A 3 x 3 neighbourhood allows for a frame line that lands a pixel off. (x, y) must be at
        // least one pixel inside the image, because getRGB throws outside it.
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++)
                if (rgb(image, x + i, y + j) == 0xff0000)
                    return true;
        return false;
    }

    static void moveMouse(Component c, int x, int y) {
        // Dispatched straight to the component, with no window and no button down.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
    }

    static void mouse(Component c, int id, int x, int y) {
        // Button 1 is held in the modifiers of presses and drags only; a release reports it as up.
        c.dispatchEvent(new MouseEvent(c, id, 0,
                                       id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                                       x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Metres a pixel of the map view: 10 pixels a degree of the equator. */
    static final double METRES_PER_PIXEL = 6378137 * Math.PI / 180 / 10;

    /**
     * Job 1: the bar of a 200-pixel scale bar stands for the round distance (1000 km) its
     * length covers at the view's scale; a 2x zoom halves it (500 km on as many pixels).
     * The automatic bar takes its units from the display preferences (metres by default).
     */
    @Test
    public void scaleBarMatchesTheViewScaleAndFollowsZoom() throws Exception {
        IlvManagerView view = map();
        IlvJScaleBar bar = new IlvJScaleBar();
        bar.setSize(200, 40);
        bar.setFont(new Font("Dialog", Font.PLAIN, 11));
        bar.setBackground(Color.white);
        bar.setForeground(Color.black);
        bar.setView(view);
        IlvScaleBarImpl impl = bar.scaleBarImpl;
        BufferedImage image = paint(bar);
        assertEquals(1e6, impl.getDistance(), 1e-6);
        // At 10 pixels a degree one pixel is 6378137 x pi / 180 / 10, about 11132 m, so 1000 km
        // takes about 89.8 of the bar's 200 pixels.
        assertEquals(1e6 / METRES_PER_PIXEL, barLength(image), 1);
        // the first dash of the bar, under the labels
        assertEquals(0, rgb(image, 14 + barLength(image) / 8, 28));

        // Zoom 2 about the middle: a pixel now covers about 5566 m, so 500 km again takes about
        // 89.8 pixels.
        view.zoom(new IlvPoint(200, 150), 2, 2, true);
        assertEquals(5e5, impl.getDistance(), 1e-6);
        assertEquals(5e5 / METRES_PER_PIXEL * 2, barLength(paint(bar)), 1);

        IlvJAutomaticScaleBar auto = new IlvJAutomaticScaleBar();
        auto.setSize(200, 40);
        auto.setView(view);
        // Metres by default, with the distance printed as a plain number of metres.
        assertEquals(IlvLinearUnit.METER, auto.getFarUnit());
        assertEquals("500000 m", auto.scaleBarImpl.formatDistance(auto.scaleBarImpl.getDistance()));
    }

    /**
     * Job 2: the compass points up on a plain WGS84 view and turns with the view (30 degrees
     * clockwise: both needles at -30 degrees). On a Lambert conformal conic map, at lon 20 E,
     * the geographic north leans n * 20 degrees west of the grid north (the meridians' convergence).
     */
    @Test
    public void compassPointsNorthAndFollowsRotation() throws Exception {
        IlvManagerView view = map();
        IlvJCompass compass = new IlvJCompass();
        compass.setView(view);
        assertEquals(0, compass.getCartographicNorth(), 1e-9);
        assertEquals(0, compass.getGeographicNorth(), 1e-9);
        IlvTransformer rotation = new IlvTransformer();
        // A 30-degree turn about the view's middle. Both norths come back in radians, negative for
        // the clockwise turn.
        rotation.rotate(200, 150, 30);
        view.addTransformer(rotation);
        assertEquals(-30, Math.toDegrees(compass.getCartographicNorth()), 1e-6);
        assertEquals(-30, Math.toDegrees(compass.getGeographicNorth()), 1e-6);

        IlvProjectedCoordinateSystem lcc =
            new IlvProjectedCoordinateSystem("LCC", new IlvLambertConformalConicProjection());
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(lcc));
        IlvCoordinate xy = IlvCoordinateTransformation
            .CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, lcc)
            .transform(new IlvCoordinate(Math.toRadians(20), Math.toRadians(45)), null);
        IlvManagerView lccView = new IlvManagerView(manager);
        lccView.setSize(400, 300);
        // Scale 1e-4, with the offsets chosen so that this projected point lands on the view's
        // middle, (200, 150). The y offset is added because view y grows opposite to projected y.
        lccView.setTransformer(new IlvTransformer(1e-4, 0, 0, 1e-4, 200 - 1e-4 * xy.x, 150 + 1e-4 * xy.y));
        compass.setView(lccView);
        // standard parallels 33 N and 45 N
        double p1 = Math.toRadians(33), p2 = Math.toRadians(45);
        // The cone constant n of the projection is about 0.630 for 33 N and 45 N, so here the
        // geographic north leans about 12.6 degrees.
        double n = Math.log(Math.cos(p1) / Math.cos(p2))
            / Math.log(Math.tan(Math.PI / 4 + p2 / 2) / Math.tan(Math.PI / 4 + p1 / 2));
        // The view is not rotated, so the grid north stays straight up.
        assertEquals(0, compass.getCartographicNorth(), 1e-9);
        assertEquals(n * 20, Math.toDegrees(compass.getGeographicNorth()), 0.01);
    }

    /**
     * Job 3: the legend has a caption a layer (the manager's unnamed first layer, Land, Lakes),
     * each with the layer's name and a sample in its colour; unticking Land's box hides Land
     * in the view.
     */
    @Test
    public void legendListsLayersAndItsCheckBoxHidesOne() throws Exception {
        IlvManagerView view = map();
        IlvJMapLegend legend = new IlvJMapLegend();
        legend.setView(view);
        legend.setSize(220, 160);
        // The legend is not in a window, so it is laid out and painted once by hand before its
        // parts are read.
        layout(legend);
        paint(legend);
        // The legend's first child is a scroll pane whose view holds one caption for each manager
        // layer, layer 0 first.
        Container captions = (Container) ((JScrollPane) legend.getComponent(0)).getViewport().getView();
        String[] names = { "(No name)", "Land", "Lakes" };
        Color[] colors = { null, LAND, LAKES };
        assertEquals(3, captions.getComponentCount());
        for (int i = 0; i < 3; i++) {
            Container caption = (Container) captions.getComponent(i);
            // A caption holds its check box first, then a panel with the name label and a sample.
            Container content = (Container) caption.getComponent(1);
            assertEquals(names[i], ((JLabel) content.getComponent(0)).getText());
            Component sample = content.getComponent(1);
            assertTrue(sample instanceof DefaultMapRepresentation);
            // The empty first layer has no colour to check.
            if (colors[i] != null)
                assertEquals(colors[i].getRGB() & 0xffffff,
                             rgb(paint(sample), sample.getWidth() / 2, sample.getHeight() / 2));
        }

        // (120, 80) is lon -8, lat 7: inside Land and outside Lakes.
        assertEquals(LAND.getRGB() & 0xffffff, rgb(paint(view), 120, 80));
        JCheckBox land = (JCheckBox) ((Container) captions.getComponent(1)).getComponent(0);
        land.doClick();
        // Unticking Land hides manager layer 1. Its pixel turns to the white background, while
        // Lakes, at lon/lat (0, 0), still shows.
        assertFalse(view.isVisible(1));
        assertEquals(0xffffff, rgb(paint(view), 120, 80));
        assertEquals(LAKES.getRGB() & 0xffffff, rgb(paint(view), 200, 150));
    }

    /**
     * Job 4: the overview fits the whole map (20 degrees on 150 pixels) and frames the main
     * view's area; dragging the frame 15 pixels right moves the main view 2 degrees east.
     */
    @Test
    public void overviewShowsTheMapAndMovesTheMainView() throws Exception {
        IlvManagerView view = map();
        // At 40 pixels a degree the 400 x 300 view shows 10 x 7.5 degrees.
        view.setTransformer(new IlvTransformer(40, 0, 0, 40, 200, 150));
        IlvJOverview overview = new IlvJOverview();
        overview.setSize(150, 150);
        layout(overview);
        overview.setView(view);
        IlvManagerView o = overview.getOverviewView();
        // The overview fits Land's 20 degrees into 150 pixels, which is 7.5 pixels a degree.
        assertEquals(150 / 20.0, o.getTransformer().zoomFactor(), 1e-6);
        // the frame: the main view's 10 x 7.5 degrees, around the middle
        BufferedImage image = paint(overview);
        // Half of 7.5 degrees is 28.1 pixels above the middle, and half of 10 degrees is 37.5
        // pixels to its left. 32 pixels up lies inside the frame, where no line is drawn.
        assertTrue(redNear(image, 75, 75 - 28) && redNear(image, 75 - 38, 75));
        assertFalse(redNear(image, 75, 75 - 32));

        // A press, two drags and a release, all with button 1: 15 pixels right at 7.5 pixels a
        // degree is 2 degrees east.
        mouse(o, MouseEvent.MOUSE_PRESSED, 75, 75);
        mouse(o, MouseEvent.MOUSE_DRAGGED, 85, 75);
        mouse(o, MouseEvent.MOUSE_DRAGGED, 90, 75);
        mouse(o, MouseEvent.MOUSE_RELEASED, 90, 75);
        IlvPoint middle = new IlvPoint(200, 150);
        view.getTransformer().inverse(middle);
        assertEquals(2, middle.x, 1e-3);
        assertEquals(0, middle.y, 1e-3);
        // Moving the frame pans the main view without changing its zoom.
        assertEquals(40, view.getTransformer().zoomFactor(), 1e-6);
    }

    /**
     * Job 5: moving the mouse over lon 5 E, lat 5 N then lon 3.5 E, lat 2 S shows these in the
     * coordinate viewer (map units, then DMS) and in the mouse coordinate viewer (DMS, with the
     * altitude of the manager's provider).
     */
    @Test
    public void coordinateViewersShowLonLatAndAltitude() throws Exception {
        IlvManagerView view = map();
        // The provider gets radians and returns the latitude in degrees times 100, rounded: lat 5
        // N gives 500 m and lat 2 S gives -200 m.
        view.getManager().setNamedProperty(new IlvAltitudeProviderProperty(new IlvAltitudeProvider() {
            public double getAltitude(IlvManager m, double lon, double lat, double e) {
                return Math.round(Math.toDegrees(lat) * 100);
            }

            // A single provider, with no state to copy or write.
            public IlvAltitudeProvider copy() {
                return this;
            }

            public void write(IlvOutputStream os) {
            }
        }));
        IlvJCoordinateViewer viewer = new IlvJCoordinateViewer();
        viewer.setView(view);
        IlvJMouseCoordinateViewer mouseViewer = new IlvJMouseCoordinateViewer();
        mouseViewer.setView(view);

        // Pixel (250, 100) is lon (250 - 200) / 10 = 5 and lat (150 - 100) / 10 = 5.
        moveMouse(view, 250, 100);
        assertEquals("longitude 5.0 latitude 5.0", viewer.getText());
        String text = mouseViewer.getText();
        assertTrue(text, text.contains("N05°00'00.00\"") && text.contains("E005°00'00.00\"")
                   && text.contains("500 m"));

        viewer.setMode(IlvJCoordinateViewer.DMS_MODE);
        // Pixel (235, 170) is lon 3.5, that is 3 degrees 30 minutes, and lat -2.
        moveMouse(view, 235, 170);
        assertEquals("longitude 3D30'E latitude 2DS", viewer.getText());
        text = mouseViewer.getText();
        assertTrue(text, text.contains("S02°00'00.00\"") && text.contains("E003°30'00.00\"")
                   && text.contains("-200 m"));
    }

    /**
     * Job 6: "1/5,000,000" typed in the scale control is applied to the view, and the field
     * follows a zoom made elsewhere; holding the zoom slider at its right end zooms in about
     * the middle of the view, at its left end out.
     */
    @Test
    public void zoomControlsChangeTheScale() throws Exception {
        IlvManagerView view = map();
        IlvJMapScaleControl control = new IlvJMapScaleControl(view);
        // The field can be typed into only after the Set button; applying the typed scale makes it
        // read-only again.
        assertFalse(control.getScaleField().isEditable());
        control.getSetButton().doClick();
        assertTrue(control.getScaleField().isEditable());
        control.getScaleField().setText("1/5,000,000");
        control.getScaleField().postActionEvent();
        assertEquals(5e6, IlvMapUtil.computeViewScale(view), 1);
        assertEquals("1/5,000,000", control.getScaleField().getText());
        assertFalse(control.getScaleField().isEditable());
        // Zooming out by half doubles the scale denominator, and the field follows.
        view.zoom(new IlvPoint(200, 150), 0.5, 0.5, true);
        assertEquals("1/10,000,000", control.getScaleField().getText());

        final IlvJAdvancedZoomControl slider = new IlvJAdvancedZoomControl();
        slider.setView(view);
        double before = view.getTransformer().zoomFactor();
        // Held at 3, the slider keeps zooming in; once let go it returns to 0 and its timer stops.
        hold(slider, 3);
        double zoomed = view.getTransformer().zoomFactor();
        // A gain of more than 6% is required rather than an exact factor, because the amount
        // follows the time the slider was held.
        assertTrue(before + " -> " + zoomed, zoomed > before * 1.06);
        assertEquals(0, slider.getValue());
        assertFalse(slider.getTimer().isRunning());
        hold(slider, -3);
        assertTrue(zoomed + " -> " + view.getTransformer().zoomFactor(),
                   view.getTransformer().zoomFactor() < zoomed / 1.06);
        // The zoom is about the view's middle, so lon 0 stays there.
        IlvPoint middle = new IlvPoint(200, 150);
        view.getTransformer().inverse(middle);
        assertEquals(0, middle.x, 1e-3);
    }

    /** A scale of "1/0" typed in the scale control is refused: the view keeps its zoom. */
    @Test
    public void aZeroScaleLeavesTheView() throws Exception {
        IlvManagerView view = map();
        IlvJMapScaleControl control = new IlvJMapScaleControl(view);
        double before = view.getTransformer().zoomFactor();
        control.getSetButton().doClick();
        control.getScaleField().setText("1/0");
        control.getScaleField().postActionEvent();
        // Delta 0: the zoom must be left exactly as it was.
        assertEquals(before, view.getTransformer().zoomFactor(), 0);
    }

    /** Holds the slider at a value for a while, then lets it go. */
    static void hold(final IlvJAdvancedZoomControl slider, final int value) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Set on the event dispatch thread. The sleep between the two calls runs on the
                // calling thread, which leaves the event thread free while the value is held.
                slider.setValueIsAdjusting(true);
                slider.setValue(value);
            }
        });
        Thread.sleep(250);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                slider.setValueIsAdjusting(false);
            }
        });
    }
}
