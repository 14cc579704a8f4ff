package ilog.views.maps.graphic;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.GREY;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPointArray;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.projection.IlvEquidistantCylindricalProjection;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapGraphicsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * Scale 1 with a shift of (100, 100), so manager (0, 0) lands on pixel (100, 100), and a
     * graphic drawn around the origin shows in the middle of the image.
     */
    private static final IlvTransformer CENTRED = new IlvTransformer(1, 0, 0, 1, 100, 100);

    /**
     * A fresh manager each time, so a graphic drawn earlier never shows in a later image.
     */
    private static BufferedImage drawAlone(ilog.views.IlvGraphic graphic) {
        IlvManager manager = new IlvManager();
        manager.addObject(graphic, false);
        return draw(manager, CENTRED);
    }

    /**
     * Drops the alpha byte, so a pixel compares as 0xRRGGBB whatever alpha the image holds.
     */
    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    /** A new style changes the colour, width and fill a map graphic draws with. */
    @Test
    public void setStyleChangesHowTheyDraw() {
        // A horizontal line through the origin that shows from (50, 100) to (150, 100).
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-50, 0), new IlvPoint(50, 0) });
        BufferedImage image = drawAlone(line);
        Rectangle thin = inked(image);
        // With no style of its own, the line draws black.
        assertEquals(0x000000, rgb(image, 100, 100));
        IlvPolylineStyle red = new IlvPolylineStyle();
        red.setForeground(Color.red);
        red.setLineWidth(9);
        line.setStyle(red);
        image = drawAlone(line);
        assertEquals(0xff0000, rgb(image, 100, 100));
        // A 9-pixel line centred on row 100 covers about rows 96 to 104, so row 103 is red too.
        assertEquals(0xff0000, rgb(image, 100, 103));
        // The inked band must grow by at least 6 of the 8 extra pixels of width.
        assertTrue(thin + " then " + inked(image), inked(image).height >= thin.height + 6);

        // An 80 x 80 square centred on the origin, so its fill covers pixel (100, 100).
        IlvPointArray square = new IlvPointArray(new IlvPoint[] {
            new IlvPoint(-40, -40), new IlvPoint(40, -40), new IlvPoint(40, 40), new IlvPoint(-40, 40) }, false);
        IlvMapGraphicPath path = new IlvMapGraphicPath(new IlvPointArray[] { square }, false);
        IlvGraphicPathStyle blue = new IlvGraphicPathStyle();
        blue.setFilling(true);
        blue.setPaint(Color.blue);
        path.setStyle(blue);
        assertEquals(0x0000ff, rgb(drawAlone(path), 100, 100));

        IlvMapMarker marker = new IlvMapMarker(new IlvPoint(0, 0));
        IlvPointStyle green = new IlvPointStyle();
        green.setForeground(Color.green);
        green.setSize(10);
        green.setType(32); // filled square
        // Size 10 must still reach (108, 108), 8 pixels right of and below the marker's centre.
        marker.setStyle(green);
        image = drawAlone(marker);
        assertEquals(0x00ff00, rgb(image, 100, 100));
        assertEquals(0x00ff00, rgb(image, 108, 108));
        // a change of the style reaches the marker that uses it
        green.setForeground(Color.magenta);
        // The style is not set again: the marker draws with the changed colour of the same style
        // object.
        assertEquals(0xff00ff, rgb(drawAlone(marker), 100, 100));
    }

    /**
     * A graphic of a manager in geographic coordinates (degrees), copied through the
     * transformation to a manager in an equidistant cylindrical projection, lies where the
     * projection puts it.
     */
    @Test
    public void copyReprojects() throws Exception {
        IlvManager geographic = new IlvManager();
        geographic.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        IlvManager projected = new IlvManager();
        IlvEquidistantCylindricalProjection eqc = new IlvEquidistantCylindricalProjection();
        projected.setNamedProperty(new IlvCoordinateSystemProperty(new IlvProjectedCoordinateSystem("eqc", eqc)));
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvCoordinateSystemProperty.GetCoordinateSystem(geographic),
            IlvCoordinateSystemProperty.GetCoordinateSystem(projected));
        // With a = the ellipsoid's semi-major axis, a * pi / 180 is the length of one degree of
        // arc on the equator.
        double r = eqc.getEllipsoid().getA() * Math.PI / 180;   // metres a degree

        // manager y goes down: a point north of the equator has a negative y
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(0, 0), new IlvPoint(10, -5) });
        geographic.addObject(line, false);
        // Each point is mapped from degrees into the projected metres. The original line is left
        // as it was.
        IlvMapPolyline copy = (IlvMapPolyline) line.copy(ct);
        projected.addObject(copy, false);
        // x is checked to within a metre, while y is only checked to within a tenth of a degree's
        // span.
        assertEquals(0, copy.getPointAt(0, null).x, 1);
        assertEquals(10 * r, copy.getPointAt(1, null).x, 1);
        // The copy keeps the manager's downward y, so 5 degrees north stays negative.
        assertEquals(-5 * r, copy.getPointAt(1, null).y, 0.1 * r);
        assertEquals(10, line.getPointAt(1, null).x, 0);          // the source stays
        // The copy shares the same style object; the check is identity, not equality.
        assertTrue(copy.getStyle() == line.getStyle());             // the copy keeps the style

        IlvMapMarker marker = new IlvMapMarker(new IlvPoint(-20, 0));
        IlvPoint moved = ((IlvMapMarker) marker.copy(ct)).getPoint();
        // Degrees west give negative metres: -20 degrees becomes -20 * r.
        assertEquals(-20 * r, moved.x, 1);

        // A triangle that spans 10 degrees both ways, so the copy's box is about 10r wide and 10r
        // high.
        IlvPointArray triangle = new IlvPointArray(new IlvPoint[] {
            new IlvPoint(0, 0), new IlvPoint(10, 0), new IlvPoint(10, -10) }, false);
        IlvMapGraphicPath path = new IlvMapGraphicPath(new IlvPointArray[] { triangle }, false);
        IlvMapGraphicPath pathCopy = (IlvMapGraphicPath) path.copy(ct);
        IlvRect box = pathCopy.boundingBox(null);
        assertEquals(10 * r, box.width, 0.1 * r);
        assertEquals(10 * r, box.height, 0.2 * r);
    }

    /** makeGeometry gives the map geometry back, y up. */
    @Test
    public void makeGeometryGivesTheGeometryBack() {
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(1, 2), new IlvPoint(3, -4) });
        // makeGeometry flips the sign of y: (3, -4) comes back as (3, 4).
        IlvMapLineString string = (IlvMapLineString) line.makeGeometry();
        assertEquals(2, string.getPointCount());
        assertEquals(new IlvCoordinate(3, 4), string.getPoint(1));

        IlvMapPoint point = (IlvMapPoint) new IlvMapMarker(new IlvPoint(5, 6)).makeGeometry();
        // The flip works both ways: (5, 6) comes back as (5, -6).
        assertEquals(new IlvCoordinate(5, -6), point.getPoint());

        IlvPointArray outer = new IlvPointArray(new IlvPoint[] {
            new IlvPoint(0, 0), new IlvPoint(10, 0), new IlvPoint(10, -10) }, false);
        IlvPointArray hole = new IlvPointArray(new IlvPoint[] {
            new IlvPoint(6, -1), new IlvPoint(9, -1), new IlvPoint(9, -4) }, false);
        // The second ring of the path becomes the polygon's one interior ring.
        IlvMapPolygon polygon = (IlvMapPolygon)
            new IlvMapGraphicPath(new IlvPointArray[] { outer, hole }, false).makeGeometry();
        assertEquals(1, polygon.getInteriorRingCount());
        // The outer ring spans manager y 0 to -10, so the flipped bounds reach y = 10.
        assertEquals(10, polygon.getBounds(null).getMaxY(), 0);

        // a text anchored at a point and one fitted to a rectangle: both y up
        IlvMapText atPoint = (IlvMapText) new IlvMapGraphicText(new IlvPoint(20, -30), "A").makeGeometry();
        assertEquals(new IlvCoordinate(20, 30), atPoint.getPoint());
        // A text fitted to a rectangle is anchored at the rectangle's centre: (10 + 20/2, -40 +
        // 20/2) = (20, -30), flipped to (20, 30).
        IlvMapText inRect = (IlvMapText) new IlvMapGraphicText(new IlvRect(10, -40, 20, 20), "B").makeGeometry();
        assertEquals(new IlvCoordinate(20, 30), inRect.getPoint());
    }

    /** A child style takes its parent's value until it sets its own, and again once inherited. */
    @Test
    public void styleInheritance() {
        IlvPolylineStyle parent = new IlvPolylineStyle();
        parent.setForeground(Color.red);
        IlvPolylineStyle child = new IlvPolylineStyle();
        // Until the child sets its own value, it reads the parent's value live, not a copy taken
        // here.
        child.setParent(parent);
        assertEquals(Color.red, child.getForeground());
        parent.setForeground(Color.blue);
        assertEquals(Color.blue, child.getForeground());

        child.setForeground(Color.green);
        assertEquals(Color.green, child.getForeground());
        parent.setForeground(Color.yellow);
        // An own value hides any later change of the parent.
        assertEquals(Color.green, child.getForeground());

        // Marking the attribute as inherited again drops the own value, and the parent's yellow
        // shows.
        child.setInherited(IlvPolylineStyle.FOREGROUND, true);
        assertEquals(Color.yellow, child.getForeground());
        // no longer inherited: the value is pinned
        child.setInherited(IlvPolylineStyle.FOREGROUND, false);
        parent.setForeground(Color.black);
        assertEquals(Color.yellow, child.getForeground());

        // a graphic drawn with the child style follows the parent
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-50, 0), new IlvPoint(50, 0) });
        // Inheritance is turned back on before the style is set, so the line draws with the
        // parent's red.
        child.setInherited(IlvPolylineStyle.FOREGROUND, true);
        line.setStyle(child);
        parent.setForeground(Color.red);
        assertEquals(0xff0000, rgb(drawAlone(line), 100, 100));
    }

    /** A new text is laid out again when its style later gets another font. */
    @Test
    public void textFollowsTheFontOfItsStyle() {
        IlvMapGraphicText text = new IlvMapGraphicText(new IlvPoint(0, 0), "Hello");
        // Width with the default font. No relayout call follows, so a larger box later comes from
        // the style change alone.
        float width = text.boundingBox(null).width;
        ((IlvMapTextStyle) text.getStyle()).setFont(new Font("Dialog", Font.PLAIN, 60));
        assertTrue(text.boundingBox(null).width > 2 * width);
    }

    /** Style listeners and attribute listeners are told of a change, with the attribute and the new value. */
    @Test
    public void styleListenersGetEvents() {
        final List events = new ArrayList();
        StyleListener recorder = new StyleListener() {
            public void styleChanged(StyleEvent event) {
                events.add(event);
            }
        };
        IlvPolylineStyle parent = new IlvPolylineStyle();
        IlvPolylineStyle child = new IlvPolylineStyle();
        child.setParent(parent);
        child.addStyleListener(recorder);
        child.setLineWidth(3);
        // One setter call gives exactly one event.
        assertEquals(1, events.size());
        StyleEvent e = (StyleEvent) events.get(0);
        assertEquals(IlvPolylineStyle.LINE_WIDTH, e.getAttribute());
        // The width is reported boxed as a Float, not as an Integer.
        assertEquals(new Float(3), e.getNewValue());
        assertTrue(e.getSource() == child);

        // a change of the parent reaches the child that inherits the attribute (the parent has no
        // listener of its own)
        parent.setForeground(Color.red);
        assertEquals(2, events.size());
        e = (StyleEvent) events.get(1);
        assertEquals(IlvPolylineStyle.FOREGROUND, e.getAttribute());
        assertEquals(Color.red, e.getNewValue());
        // not when the child has its own value
        parent.setLineWidth(5);
        // The count stays at 2 because the child holds its own width of 3.
        assertEquals(2, events.size());

        // an attribute listener hears its attribute only
        final List widths = new ArrayList();
        IlvPolylineStyle style = new IlvPolylineStyle();
        style.addAttributeListener(IlvPolylineStyle.LINE_WIDTH, new StyleListener() {
            public void styleChanged(StyleEvent event) {
                widths.add(event.getNewValue());
            }
        });
        style.setForeground(Color.blue);
        // The foreground change above must not reach the width listener.
        style.setLineWidth(2);
        assertEquals(1, widths.size());
        assertEquals(new Float(2), widths.get(0));
        // A new style has no decoration.
        assertNull(style.getDecoration());
    }
}
