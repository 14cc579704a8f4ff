package ilog.views.maps.graphic;

import static ilog.views.maps.IlvDefaultFeatureRendererTest.GREY;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.draw;
import static ilog.views.maps.IlvDefaultFeatureRendererTest.inked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.LicenceGuard;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DecorationsAndLabelsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** The manager's (0, 0) at the middle of the 200 x 200 view. */
    private static final IlvTransformer CENTRED = new IlvTransformer(1, 0, 0, 1, 100, 100);

    private static BufferedImage drawAlone(IlvGraphic graphic) {
        IlvManager manager = new IlvManager();
        manager.addObject(graphic, false);
        return draw(manager, CENTRED);
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xffffff;
    }

    /** A path from (-60, 0) to (60, 0) drawn only through its decoration, in red. */
    private static BufferedImage decorated(IlvPathDecoration decoration) {
        IlvDecoratedPath path = new IlvDecoratedPath(new Line2D.Float(-60, 0, 60, 0));
        path.setStrokeOn(false);
        path.setFillOn(false);
        path.setStrokePaint(Color.red);
        path.setDecoration(decoration);
        path.setDecorationOn(true);
        return drawAlone(path);
    }

    /** The x ranges of the red runs along the row y. */
    private static List runs(BufferedImage image, int y) {
        List runs = new ArrayList();
        int start = -1;
        for (int x = 0; x <= image.getWidth(); x++) {
            boolean red = x < image.getWidth() && rgb(image, x, y) == 0xff0000;
            if (red && start < 0)
                start = x;
            if (!red && start >= 0) {
                runs.add(new int[] { start, x - 1 });
                start = -1;
            }
        }
        return runs;
    }

    /** Stroked, outlined, shaped and multiple decorations draw along the path. */
    @Test
    public void decoratedPathsDrawTheirDecoration() {
        // a band 10 wide, ends squared
        BufferedImage image = decorated(new IlvStrokedPathDecoration(10, 1, true));
        Rectangle drawn = inked(image);
        assertEquals(drawn.toString(), new Rectangle(35, 95, 130, 10), drawn);
        assertEquals(0xff0000, rgb(image, 100, 100));

        // the outline of such a band: its edges, not its inside
        image = decorated(new IlvOutlinedPathDecoration(10, 1, true));
        assertEquals(GREY, rgb(image, 100, 100));
        assertEquals(0xff0000, rgb(image, 100, 95));
        assertEquals(0xff0000, rgb(image, 100, 105));

        // a 6 x 6 square every 30 along the path, its left edge on the tag: four marks, 30 apart
        Shape square = new java.awt.Rectangle(-3, -3, 6, 6);
        image = decorated(new IlvShapedPathDecoration(square, 30, true));
        List marks = runs(image, 100);
        assertEquals(4, marks.size());
        assertEquals(40, ((int[]) marks.get(0))[0], 1);
        for (int i = 1; i < marks.size(); i++)
            assertEquals(30, ((int[]) marks.get(i))[0] - ((int[]) marks.get(i - 1))[0], 1);
        assertEquals(GREY, rgb(image, 100, 90));

        // both: the band with the marks on it
        IlvMultiPathDecoration both = new IlvMultiPathDecoration(new IlvPathDecoration[] {
            new IlvStrokedPathDecoration(2, 1, true), new IlvShapedPathDecoration(square, 30, true) });
        image = decorated(both);
        assertEquals(1, runs(image, 100).size());
        assertEquals(4, runs(image, 97).size());
    }

    /** A butt-capped outline drawn on a graphics without a clip leaves it without a clip. */
    @Test
    public void outlinedDecorationRestoresNoClip() {
        Graphics2D g = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB).createGraphics();
        new IlvOutlinedPathDecoration(4, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER,
                                      10, null, 0, 2, 1, true).draw(g, new Line2D.Float(10, 10, 190, 10), 0, null);
        assertNull(g.getClip());
        g.dispose();
    }

    /**
     * A clipped decoration is asked to draw only the parts of the path in the clip, each with its
     * distance from the start of the whole path.
     */
    @Test
    public void clippedDecorationDrawsTheVisibleParts() {
        final List starts = new ArrayList();
        IlvClippedPathDecoration recorder = new IlvClippedPathDecoration(1) {
            public void draw(Graphics2D g, Shape shape, float length, IlvTransformer t) {
                starts.add(new Float(length));
                g.draw(shape);
            }
            public IlvRect boundingBox(Shape path, IlvRect bbox, IlvTransformer t) {
                return bbox;
            }
            public float equivalentWidth(IlvTransformer t) {
                return 1;
            }
            public boolean isZoomable() {
                return true;
            }
        };
        GeneralPath path = new GeneralPath();
        path.moveTo(0, 10);
        path.lineTo(40, 10);
        path.lineTo(80, 10);
        path.lineTo(120, 10);
        BufferedImage image = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        // the clip shows the first and the last segment, not the middle one
        g.setClip(new java.awt.Rectangle(0, 0, 35, 20));
        recorder.draw(g, path, null);
        g.setClip(new java.awt.Rectangle(85, 0, 60, 20));
        recorder.draw(g, path, null);
        g.dispose();
        assertEquals(2, starts.size());
        assertEquals(0, ((Float) starts.get(0)).floatValue(), 0);
        assertEquals(80, ((Float) starts.get(1)).floatValue(), 0);
        assertEquals(0xffffff, image.getRGB(10, 10) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(100, 10) & 0xffffff);
        assertEquals(0, image.getRGB(60, 10) & 0xffffff);
    }

    /** A map label draws its text in its fill paint at its anchor. */
    @Test
    public void mapLabelDrawsAtItsAnchor() {
        IlvMapLabel label = new IlvMapLabel(new IlvPoint(-50, -50), "Label");
        label.setFont(new Font("Dialog", Font.BOLD, 20));
        label.setFillPaint(Color.blue);
        BufferedImage image = drawAlone(label);
        Rectangle drawn = inked(image);
        assertNotNull(drawn);
        assertTrue(drawn.toString(), drawn.width > 40 && drawn.height > 10 && drawn.height < 40);
        assertTrue(drawn.toString(), new Rectangle(0, 0, 100, 100).contains(drawn));
        assertTrue(drawn.toString(), drawn.intersects(new Rectangle(40, 40, 20, 20)));
        int blue = 0;
        for (int x = drawn.x; x < drawn.x + drawn.width; x++)
            for (int y = drawn.y; y < drawn.y + drawn.height; y++)
                if (rgb(image, x, y) == 0x0000ff)
                    blue++;
        assertTrue("blue pixels " + blue, blue > 40);
    }

    /** A path of two pieces is decorated piece by piece; a multiple decoration may hold another. */
    @Test
    public void decorationsFollowEachPieceAndNest() {
        GeneralPath two = new GeneralPath();
        two.moveTo(-60, -30);
        two.lineTo(60, -30);
        two.moveTo(-60, 30);
        two.lineTo(60, 30);
        IlvDecoratedPath path = new IlvDecoratedPath(two);
        path.setStrokeOn(false);
        path.setFillOn(false);
        path.setStrokePaint(Color.red);
        path.setDecoration(new IlvStrokedPathDecoration(4, 1, true));
        BufferedImage image = drawAlone(path);
        assertEquals(0xff0000, rgb(image, 100, 130));
        assertEquals(GREY, rgb(image, 160, 100));

        image = decorated(new IlvMultiPathDecoration(new IlvPathDecoration[] {
            new IlvMultiPathDecoration(new IlvPathDecoration[] { new IlvStrokedPathDecoration(2, 1, true) }),
            new IlvStrokedPathDecoration(2, 1, true) }));
        assertEquals(0xff0000, rgb(image, 100, 100));
    }

    /** An anchored label draws its reference, its label and a line in its colour from one to the other. */
    @Test
    public void anchoredLabelDrawsTheLeaderLine() {
        IlvMapMarker reference = new IlvMapMarker(new IlvPoint(-60, 60));
        IlvMapLabel label = new IlvMapLabel(new IlvPoint(50, -50), "X");
        label.setFont(new Font("Dialog", Font.PLAIN, 14));
        IlvAnchoredLabel anchored = new IlvAnchoredLabel(reference, label);
        anchored.setLineColor(Color.red);
        BufferedImage image = drawAlone(anchored);
        Rectangle labelBox = inked(drawAlone(label));
        Rectangle drawn = inked(image);
        assertTrue(drawn + " " + labelBox, drawn.contains(40, 160) && drawn.contains(labelBox));
        // the leader line runs diagonally between them, through the middle
        boolean red = false;
        for (int d = -2; d <= 2; d++)
            red |= rgb(image, 100 + d, 100) == 0xff0000;
        assertTrue(red);
        anchored.setLineVisible(false);
        assertEquals(GREY, rgb(drawAlone(anchored), 100, 100));
    }

    /** A font marker draws its character in its fill paint, centred on its point. */
    @Test
    public void fontMarkerDrawsItsCharacter() {
        IlvFontMarker marker = new IlvFontMarker(new IlvPoint(30, 30), new Font("Dialog", Font.BOLD, 40), 'W');
        marker.setFillPaint(Color.green);
        marker.setAntialiasing(false);
        BufferedImage image = drawAlone(marker);
        Rectangle drawn = inked(image);
        assertTrue(drawn.toString(), drawn.width > 20 && drawn.height > 20);
        assertEquals(130, drawn.getCenterX(), 4);
        assertEquals(130, drawn.getCenterY(), 4);
        for (int x = drawn.x; x < drawn.x + drawn.width; x++)
            for (int y = drawn.y; y < drawn.y + drawn.height; y++)
                assertTrue(rgb(image, x, y) == 0x00ff00 || rgb(image, x, y) == GREY);
    }
}
