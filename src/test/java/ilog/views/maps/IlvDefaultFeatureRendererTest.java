package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.geometry.IlvMapArcString;
import ilog.views.maps.geometry.IlvMapBezierString;
import ilog.views.maps.geometry.IlvMapCircle;
import ilog.views.maps.geometry.IlvMapCircularRing;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapEllipseRing;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class IlvDefaultFeatureRendererTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * Every pixel that differs from this background color counts as drawn.
     */
    public static final int GREY = 0x808080;

    /** Draws a manager through a view on a grey background. */
    public static BufferedImage draw(IlvManager manager, IlvTransformer t) {
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        view.setBackground(new Color(GREY));
        view.setTransformer(t);
        // The image matches the 200 x 200 view size, so the view fills it exactly.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        return image;
    }

    /** The box of the pixels that are not grey, or null. */
    public static Rectangle inked(BufferedImage image) {
        Rectangle r = null;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xffffff) != GREY) {
                    if (r == null)
                        r = new Rectangle(x, y, 1, 1);
                    else
                        r.add(new Rectangle(x, y, 1, 1));
                }
        // The result is null when nothing differs from the background. render turns that into a
        // failure.
        return r;
    }

    static IlvCoordinate c(double x, double y) {
        return new IlvCoordinate(x, y);
    }

    /** The drawn box of one feature, with the map's (0, 0) at the middle of a 200 x 200 view. */
    static Rectangle render(IlvMapGeometry geometry) throws Exception {
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(geometry);
        // A null transformation is passed, and the expected boxes assume the coordinates are used
        // as given.
        IlvGraphic graphic = new IlvDefaultFeatureRenderer().makeGraphic(feature, null);
        assertNotNull(geometry.getClass().getName(), graphic);
        IlvManager manager = new IlvManager();
        manager.addObject(graphic, false);
        // Map y is flipped and the origin is shifted by 100, 100. For example, map (-50, 50) lands
        // near pixel (50, 50).
        Rectangle r = inked(draw(manager, new IlvTransformer(1, 0, 0, 1, 100, 100)));
        assertNotNull(geometry.getClass().getName() + " drew nothing", r);
        return r;
    }

    /**
     * Both corners are compared with the tolerance, so an error in position cannot be hidden by
     * one in size.
     */
    static void assertBox(String what, Rectangle expected, Rectangle drawn, int tolerance) {
        String msg = what + ": " + drawn + " for " + expected;
        assertEquals(msg, expected.x, drawn.x, tolerance);
        assertEquals(msg, expected.y, drawn.y, tolerance);
        assertEquals(msg, expected.x + expected.width, drawn.x + drawn.width, tolerance);
        assertEquals(msg, expected.y + expected.height, drawn.y + drawn.height, tolerance);
    }

    /** Each kind of geometry becomes a graphic that draws where its coordinates say (y up). */
    @Test
    public void eachGeometryDrawsWhereItsCoordinatesSay() throws Exception {
        Rectangle drawn = render(new IlvMapPoint(c(-50, 50)));
        // Only a small marker is expected around the point. The width limit catches a graphic that
        // spreads over the view.
        assertTrue(drawn.toString(), drawn.contains(50, 50) && drawn.width < 20);

        IlvMapMultiPoint multi = new IlvMapMultiPoint();
        multi.addPoint(c(-50, 50));
        multi.addPoint(c(50, -50));
        drawn = render(multi);
        assertTrue(drawn.toString(), drawn.contains(50, 50) && drawn.contains(150, 150));

        IlvMapLineString line = new IlvMapLineString(c(-60, 0));
        line.lineTo(c(60, 40));
        // The line (-60, 0) to (60, 40) gives x from 40 to 160 and y from 60 to 100 in pixels.
        assertBox("line", new Rectangle(40, 60, 120, 40), render(line), 3);

        IlvMapArcString arc = new IlvMapArcString(c(-50, 0));
        arc.arcTo(c(0, 50), c(50, 0));
        // The arc through (0, 50) rises 50 above the ends, so its top is at pixel y 50.
        assertBox("arc", new Rectangle(50, 50, 100, 50), render(arc), 3);

        IlvMapBezierString bezier = new IlvMapBezierString(c(-50, 0));
        bezier.bezierTo(c(-50, 40), c(50, 40), c(50, 0));
        // With both control points at 40, the cubic curve peaks at 0.75 × 40 = 30. Its top is
        // therefore at pixel y 70, not 60.
        assertBox("bezier", new Rectangle(50, 70, 100, 30), render(bezier), 3);

        IlvMapCurveString curve = new IlvMapCurveString();
        curve.joinSegment(new IlvMapLinearSegment(c(-50, -50), c(0, -50)));
        IlvMapArcString half = new IlvMapArcString(c(0, -50));
        half.arcTo(c(25, -25), c(0, 0));
        curve.joinSegment(half);
        // The half circle from (0, -50) to (0, 0) bulges to x = 25. Together with the segment this
        // gives pixels x 50 to 125 and y 100 to 150.
        assertBox("curve string", new Rectangle(50, 100, 75, 50), render(curve), 3);

        IlvMapLineString outer = new IlvMapLineString(c(-80, -80));
        outer.lineTo(c(80, -80));
        outer.lineTo(c(80, 80));
        outer.lineTo(c(-80, 80));
        outer.lineTo(c(-80, -80));
        IlvMapLineString inner = new IlvMapLineString(c(-20, -20));
        inner.lineTo(c(20, -20));
        inner.lineTo(c(20, 20));
        inner.lineTo(c(-20, 20));
        inner.lineTo(c(-20, -20));
        IlvMapPolygon polygon = new IlvMapPolygon(new IlvMapSegmentRing(outer));
        polygon.addInteriorRing(new IlvMapSegmentRing(inner));
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(polygon);
        IlvManager manager = new IlvManager();
        manager.addObject(new IlvDefaultFeatureRenderer().makeGraphic(feature, null), false);
        BufferedImage image = draw(manager, new IlvTransformer(1, 0, 0, 1, 100, 100));
        // The outer ring at ±80 gives pixels 20 to 180.
        assertBox("polygon", new Rectangle(20, 20, 160, 160), inked(image), 3);
        // the hole is not filled, the ring around it is
        assertEquals(GREY, image.getRGB(100, 100) & 0xffffff);
        // Pixel (50, 100) is map (-50, 0), which lies between the two rings.
        assertTrue((image.getRGB(50, 100) & 0xffffff) != GREY);

        IlvMapMultiArea areas = new IlvMapMultiArea();
        areas.addArea(new IlvMapPolygon(new IlvMapCircularRing(new IlvMapCircle(c(-50, 0), 20))));
        areas.addArea(new IlvMapPolygon(new IlvMapEllipseRing(new IlvMapEllipse(c(30, 20), c(70, -20), 0, 360))));
        drawn = render(areas);
        // The circle spans x 30 to 70 and the ellipse x 130 to 170. Both span y 80 to 120.
        assertBox("circle and ellipse", new Rectangle(30, 80, 140, 40), drawn, 3);

        drawn = render(new IlvMapText(c(-50, 50), "Map"));
        // Only an overlap near the anchor is checked, since the drawn extent of the text depends
        // on the font.
        assertTrue(drawn.toString(), drawn.intersects(new Rectangle(40, 40, 20, 20)));

        IlvMapImage mapImage = new IlvMapImage();
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        mapImage.setImage(red);
        mapImage.upperLeftCorner = c(-40, 40);
        mapImage.lowerRightCorner = c(40, -40);
        // The corners at ±40 give pixels 60 to 140. The tolerance is 2 here instead of 3.
        assertBox("image", new Rectangle(60, 60, 80, 80), render(mapImage), 2);
    }
}
