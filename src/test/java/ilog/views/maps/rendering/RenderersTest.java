package ilog.views.maps.rendering;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.GREY;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapCSSRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvFontMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RenderersTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The map's (0, 0) at the middle of the 200 x 200 view, y up. */
    private static final IlvTransformer CENTRED = new IlvTransformer(1, 0, 0, 1, 100, 100);

    private static IlvMapFeature feature(IlvMapGeometry geometry) {
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(geometry);
        return feature;
    }

    private static BufferedImage render(IlvFeatureRenderer renderer, IlvMapFeature feature) throws Exception {
        IlvGraphic graphic = renderer.makeGraphic(feature, null);
        assertNotNull(graphic);
        IlvManager manager = new IlvManager();
        manager.addObject(graphic, false);
        return draw(manager, CENTRED);
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    private static IlvMapLineString line(double x1, double y1, double x2, double y2) {
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(x1, y1));
        line.lineTo(new IlvCoordinate(x2, y2));
        return line;
    }

    /** A line style's colour and width reach the curve graphic. */
    @Test
    public void curveRendererDrawsInTheLineStyle() throws Exception {
        IlvDefaultCurveRenderer renderer = new IlvDefaultCurveRenderer();
        IlvMapLineRenderingStyle style = new IlvMapLineRenderingStyle();
        style.setForeground(Color.red);
        style.setLineWidth(9);
        renderer.setLineRenderingStyle(style);
        BufferedImage image = render(renderer, feature(line(-50, 0, 50, 0)));
        assertEquals(0xff0000, rgb(image, 100, 100));
        assertEquals(0xff0000, rgb(image, 100, 103));
        Rectangle drawn = inked(image);
        assertEquals(drawn.toString(), 100, drawn.width, 10);
        assertTrue(drawn.toString(), drawn.height >= 8 && drawn.height <= 12);
    }

    /** A line style drawing only its decoration is still so after a trip through a stream. */
    @Test
    public void decorationOnlyLineStyleComesBackFromAStream() throws Exception {
        IlvMapLineRenderingStyle style = new IlvMapLineRenderingStyle();
        style.setDecorationOnly(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, false);
        out.write("style", style);
        out.flush();
        IlvInputStream in = new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(((IlvMapLineRenderingStyle) in.readPersistentObject("style")).isDecorationOnly());
    }

    /** An area style's fill colour fills the polygon; with the stroke on, the outline takes the line colour. */
    @Test
    public void areaRendererFillsWithTheAreaStyle() throws Exception {
        IlvMapLineString ring = line(-40, -40, 40, -40);
        ring.lineTo(new IlvCoordinate(40, 40));
        ring.lineTo(new IlvCoordinate(-40, 40));
        ring.lineTo(new IlvCoordinate(-40, -40));
        IlvMapFeature square = feature(new IlvMapPolygon(new IlvMapSegmentRing(ring)));
        IlvDefaultAreaRenderer renderer = new IlvDefaultAreaRenderer();
        IlvMapAreaRenderingStyle style = new IlvMapAreaRenderingStyle();
        style.setFillColor(Color.blue);
        style.setDrawingStroke(true);
        style.getLineRenderingStyle().setForeground(Color.yellow);
        renderer.setAreaRenderingStyle(style);
        BufferedImage image = render(renderer, square);
        assertEquals(0x0000ff, rgb(image, 100, 100));
        assertEquals(0xffff00, rgb(image, 60, 100));
        assertEquals(GREY, rgb(image, 50, 100));
    }

    /** A point style gives the marker its colour, type and size; with a font, a font marker. */
    @Test
    public void pointRendererMakesTheStyledMarker() throws Exception {
        IlvDefaultPointRenderer renderer = new IlvDefaultPointRenderer();
        IlvMapPointRenderingStyle style = renderer.getPointRenderingStyle();
        style.setMarkerColor(Color.green);
        style.setMarkerType(32);   // filled square
        style.setMarkerSize(6);
        IlvMapFeature point = feature(new IlvMapPoint(new IlvCoordinate(-50, 50)));
        BufferedImage image = render(renderer, point);
        assertEquals(0x00ff00, rgb(image, 50, 50));
        Rectangle drawn = inked(image);
        assertEquals(drawn.toString(), 13, drawn.width, 1);

        style.setFont(new Font("Dialog", Font.BOLD, 40));
        style.setChar('W');
        style.setFillPaint(Color.red);
        renderer.setUsingFontMarker(true);
        IlvGraphic marker = renderer.makeGraphic(point, null);
        assertTrue(marker instanceof IlvFontMarker);
        image = render(renderer, point);
        drawn = inked(image);
        assertTrue(drawn.toString(), drawn.contains(50, 50) && drawn.width > 20);
        int red = 0;
        for (int x = drawn.x; x < drawn.x + drawn.width; x++)
            for (int y = drawn.y; y < drawn.y + drawn.height; y++)
                if (rgb(image, x, y) == 0xff0000)
                    red++;
        assertTrue("red pixels " + red, red > 50);
    }

    /** A text style gives the label its font and colour. */
    @Test
    public void textRendererUsesTheTextStyle() throws Exception {
        IlvDefaultTextRenderer renderer = new IlvDefaultTextRenderer();
        IlvMapTextRenderingStyle style = new IlvMapTextRenderingStyle();
        style.setFillPaint(Color.blue);
        style.setFont(new Font("Dialog", Font.BOLD, 12));
        renderer.setTextRenderingStyle(style);
        IlvMapFeature text = feature(new IlvMapText(new IlvCoordinate(0, 0), "MMMM"));
        Rectangle small = inked(render(renderer, text));

        style.setFont(new Font("Dialog", Font.BOLD, 36));
        BufferedImage image = render(renderer, text);
        Rectangle big = inked(image);
        assertTrue(small + " then " + big, big.width > 2 * small.width && big.height > 2 * small.height);
        assertTrue(big.toString(), big.intersects(new Rectangle(90, 90, 20, 20)));
        boolean blue = false;
        for (int x = big.x; x < big.x + big.width; x++)
            blue |= rgb(image, x, big.y + big.height / 2) == 0x0000ff;
        assertTrue(blue);
    }

    /** A stream with only the legacy text colour and font fields gives the renderer's style them. */
    @Test
    public void textRendererReadsLegacyColorAndFont() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, false);
        out.write("textColor", Color.blue);
        out.write("font", new Font("Dialog", Font.BOLD, 30));
        out.flush();
        IlvDefaultTextRenderer renderer =
            new IlvDefaultTextRenderer(new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(Color.blue, renderer.getTextRenderingStyle().getFillPaint());
        assertEquals(30, renderer.getTextRenderingStyle().getFont().getSize());
    }

    /** The icon renderer puts the image file's picture, centred, on the point. */
    @Test
    public void iconRendererDrawsTheIcon() throws Exception {
        BufferedImage icon = new BufferedImage(10, 6, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 10, 6);
        g.dispose();
        File file = folder.newFile("icon.png");
        ImageIO.write(icon, "png", file);

        IlvIconPointRenderer renderer = new IlvIconPointRenderer(file.getPath());
        BufferedImage image = render(renderer, feature(new IlvMapPoint(new IlvCoordinate(30, -20))));
        assertEquals(new Rectangle(125, 117, 10, 6), inked(image));
        assertEquals(0xff0000, rgb(image, 130, 120));
    }

    private static IlvMapFeature road(String kind, double y) {
        IlvMapFeature road = feature(line(-50, y, 50, y));
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "KIND" }, new Class[] { IlvStringAttribute.class }, new boolean[] { true });
        IlvFeatureAttributeProperty attributes = new IlvFeatureAttributeProperty(
            info, new IlvFeatureAttribute[] { new IlvStringAttribute(kind) });
        road.setAttributes(attributes);
        return road;
    }

    /**
     * A style sheet rule that selects features by an attribute value sets a renderer property
     * for them only: the motorway is drawn as a general path, the lane as a polyline, and the
     * renderer is left as it was.
     */
    @Test
    public void cssRendererStylesByFeatureAttributes() throws Exception {
        File css = folder.newFile("roads.css");
        FileWriter out = new FileWriter(css);
        out.write("IlvMapFeature.roads[KIND=motorway] { usingGeneralPath: true; }\n");
        out.close();
        IlvDefaultCurveRenderer curves = new IlvDefaultCurveRenderer();
        IlvMapCSSRenderer renderer = new IlvMapCSSRenderer(curves, "roads", new String[] { css.getPath() });

        IlvGraphic motorway = renderer.makeGraphic(road("motorway", 0), null);
        IlvGraphic lane = renderer.makeGraphic(road("lane", 20), null);
        assertTrue(motorway.getClass().getName(), motorway instanceof IlvGeneralPath);
        assertTrue(lane.getClass().getName(), lane instanceof IlvPolyline);
        assertFalse(curves.isUsingGeneralPath());
    }
}
