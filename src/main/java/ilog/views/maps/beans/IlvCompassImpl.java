package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;

/**
 * Holds the state and the drawing logic of a compass: the
 * {@link IlvJCompass} component forwards its settings here and supplies its
 * size.
 * <br>
 * Angles are in radians and grow counterclockwise on the screen; 0 means
 * that the north points to the top of the view. A needle of angle
 * <code>a</code> points from the center towards
 * <code>(-sin a, -cos a)</code> in screen coordinates.
 * The cartographic north is the direction of the top of the manager
 * (decreasing manager y) in the view; the geographic north is the direction
 * of increasing latitude at the center of the view, computed through the
 * coordinate system of the manager.
 */
public class IlvCompassImpl {

    /**
     * Angle step, in radians, used to find the geographic north.
     */
    private static final double LATITUDE_STEP = 1e-4;

    IlvManagerView view;

    TransformerListener transformerListener;

    /**
     * The size of the component, set by the component before every drawing.
     */
    Dimension size = new Dimension(0, 0);

    double cartographicNorth;

    double geographicNorth;

    double lastCartographicNorth;

    double lastGeographicNorth;

    Color decorationForeground = Color.black;

    Color decorationBackground = Color.white;

    Color cartographicForeground = Color.black;

    Color cartographicBackground = Color.white;

    Color geographicForeground = Color.red;

    Color geographicBackground = Color.white;

    int cartographicNeedleStyle = IlvJCompass.NEEDLE_STYLE_COMPASS_ROSE;

    int geographicNeedleStyle = IlvJCompass.NEEDLE_STYLE_SIMPLE;

    /**
     * Creates a compass implementation with a compass rose for the
     * cartographic north and a simple arrow for the geographic north.
     */
    public IlvCompassImpl() {
    }

    public IlvManagerView getView() {
        return view;
    }

    public void setDecorationForeground(Color color) {
        decorationForeground = color;
    }

    public void setDecorationBackground(Color color) {
        decorationBackground = color;
    }

    public void setCartographicForeground(Color color) {
        cartographicForeground = color;
    }

    public void setCartographicBackground(Color color) {
        cartographicBackground = color;
    }

    public void setGeographicForeground(Color color) {
        geographicForeground = color;
    }

    public void setGeographicBackground(Color color) {
        geographicBackground = color;
    }

    /**
     * @throws IllegalArgumentException if the style is not one of the
     * needle styles of {@link IlvJCompass}.
     */
    public void setCartographicNeedleStyle(int style) {
        checkStyle(style);
        cartographicNeedleStyle = style;
    }

    /**
     * @throws IllegalArgumentException if the style is not one of the
     * needle styles of {@link IlvJCompass}.
     */
    public void setGeographicNeedleStyle(int style) {
        checkStyle(style);
        geographicNeedleStyle = style;
    }

    private static void checkStyle(int style) {
        if (style < IlvJCompass.NEEDLE_STYLE_SIMPLE ||
            style > IlvJCompass.NEEDLE_STYLE_COMPASS_ROSE) {
            throw new IllegalArgumentException("bad needle style " + style);
        }
    }

    /**
     * The preferred size is a 64 pixels square.
     */
    public Dimension getPreferredSize() {
        return new Dimension(64, 64);
    }

    public Dimension getMinimumSize() {
        return new Dimension(24, 24);
    }

    /**
     * Recomputes both north angles from the transformer of the view and the
     * coordinate system of its manager. Without a view both are 0.
     */
    public void refreshNorth() {
        if (view == null) {
            cartographicNorth = 0;
            geographicNorth = 0;
            return;
        }
        IlvTransformer t = view.getTransformer();
        // The top of the manager, seen on the screen.
        cartographicNorth = screenAngle(t, 0, -1);
        geographicNorth = computeGeographicNorth(t);
    }

    /**
     * Returns the angle of the screen image of the manager vector (dx, dy).
     */
    private static double screenAngle(IlvTransformer t, double dx, double dy) {
        if (t == null) {
            return Math.atan2(-dx, -dy);
        }
        double sx = t.getx11() * dx + t.getx12() * dy;
        double sy = t.getx21() * dx + t.getx22() * dy;
        if (sx == 0 && sy == 0) {
            return 0;
        }
        return Math.atan2(-sx, -sy);
    }

    /**
     * Returns the direction of the increasing latitudes at the center of the
     * view, or the cartographic north when it cannot be computed.
     */
    private double computeGeographicNorth(IlvTransformer t) {
        if (view.getManager() == null) {
            return cartographicNorth;
        }
        IlvCoordinateSystem cs =
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
        if (cs == null) {
            return cartographicNorth;
        }
        try {
            Dimension viewSize = view.getSize();
            IlvPoint center = new IlvPoint(viewSize.width / 2f, viewSize.height / 2f);
            if (t != null) {
                t.inverse(center);
            }
            IlvCoordinate c = new IlvCoordinate(center.x, center.y);
            // manager coordinates have their y axis pointing down
            IlvProjectionUtil.invertY(c);
            IlvCoordinateTransformation toGeo =
                IlvCoordinateTransformation.CreateTransformation(cs, IlvGeographicCoordinateSystem.KERNEL);
            IlvCoordinateTransformation fromGeo =
                IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL, cs);
            if (toGeo == null || fromGeo == null) {
                return cartographicNorth;
            }
            IlvCoordinate geo = toGeo.transform(c, new IlvCoordinate());
            // Steps towards the north, or away from it near the north pole.
            double step = LATITUDE_STEP;
            if (geo.y + step > Math.PI / 2) {
                step = -step;
            }
            IlvCoordinate p1 = fromGeo.transform(new IlvCoordinate(geo.x, geo.y),
                                                 new IlvCoordinate());
            IlvCoordinate p2 = fromGeo.transform(new IlvCoordinate(geo.x, geo.y + step),
                                                 new IlvCoordinate());
            // back to manager coordinates
            double dx = p2.x - p1.x;
            double dy = -(p2.y - p1.y);
            if (step < 0) {
                dx = -dx;
                dy = -dy;
            }
            if (Double.isNaN(dx) || Double.isNaN(dy) || (dx == 0 && dy == 0)) {
                return cartographicNorth;
            }
            return screenAngle(t, dx, dy);
        } catch (Exception e) {
            return cartographicNorth;
        }
    }

    /**
     * Draws the decorations and both needles, the geographic one on top.
     */
    public void paint(Graphics g) {
        drawDecorations(g);
        drawCartographicNorth(g);
        drawGeographicNorth(g);
    }

    private int radius() {
        return Math.max(1, Math.min(size.width, size.height) / 2 - 2);
    }

    /**
     * Draws the disc of the compass and a tick every 45 degrees.
     */
    public void drawDecorations(Graphics g) {
        int cx = size.width / 2;
        int cy = size.height / 2;
        int r = radius();
        if (decorationBackground != null) {
            g.setColor(decorationBackground);
            g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
        }
        if (decorationForeground != null) {
            g.setColor(decorationForeground);
            g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                double len = (i % 2 == 0) ? r * 0.2 : r * 0.1;
                double sin = Math.sin(a);
                double cos = Math.cos(a);
                g.drawLine((int) Math.round(cx + r * sin),
                           (int) Math.round(cy - r * cos),
                           (int) Math.round(cx + (r - len) * sin),
                           (int) Math.round(cy - (r - len) * cos));
            }
        }
    }

    public void drawCartographicNorth(Graphics g) {
        drawNeedle(cartographicNeedleStyle, cartographicNorth,
                   cartographicForeground, cartographicBackground,
                   size.width / 2, size.height / 2, g);
    }

    public void drawGeographicNorth(Graphics g) {
        drawNeedle(geographicNeedleStyle, geographicNorth,
                   geographicForeground, geographicBackground,
                   size.width / 2, size.height / 2, g);
    }

    /**
     * Draws a needle centered on (cx, cy), with a length that fits a box of
     * 2 * cx by 2 * cy pixels.
     * @param needleStyle One of the needle styles of {@link IlvJCompass}.
     * @param northAngle The angle of the needle.
     * @param foregroundColor The color of the north part and of the outline.
     * @param backgroundColor The color of the south part; may be null.
     * @param cx The x of the center, half the width of the compass.
     * @param cy The y of the center, half the height of the compass.
     */
    public void drawNeedle(int needleStyle, double northAngle,
                           Color foregroundColor, Color backgroundColor,
                           int cx, int cy, Graphics g) {
        double r = Math.max(1, Math.min(cx, cy) - 4);
        Color fg = foregroundColor != null ? foregroundColor : Color.black;
        Color bg = backgroundColor;
        // unit vectors of the needle direction and of its right side
        double ux = -Math.sin(northAngle);
        double uy = -Math.cos(northAngle);
        double vx = -uy;
        double vy = ux;
        switch (needleStyle) {
        case IlvJCompass.NEEDLE_STYLE_COMPASS: {
            double w = r * 0.18;
            Polygon north = polygon(cx, cy, ux, uy, vx, vy,
                                    new double[] {0, r, 0},
                                    new double[] {-w, 0, w});
            Polygon south = polygon(cx, cy, ux, uy, vx, vy,
                                    new double[] {0, -r, 0},
                                    new double[] {-w, 0, w});
            if (bg != null) {
                g.setColor(bg);
                g.fillPolygon(south);
            }
            g.setColor(fg);
            g.drawPolygon(south);
            g.fillPolygon(north);
            break;
        }
        case IlvJCompass.NEEDLE_STYLE_CROSS: {
            g.setColor(fg);
            drawSegment(g, cx, cy, ux, uy, vx, vy, -r * 0.8, 0, r * 0.8, 0);
            drawSegment(g, cx, cy, ux, uy, vx, vy, 0, -r * 0.8, 0, r * 0.8);
            // the north arm ends with an arrow head
            double w = r * 0.15;
            Polygon head = polygon(cx, cy, ux, uy, vx, vy,
                                   new double[] {r, r * 0.7, r * 0.7},
                                   new double[] {0, -w, w});
            g.fillPolygon(head);
            break;
        }
        case IlvJCompass.NEEDLE_STYLE_COMPASS_ROSE: {
            double w = r * 0.14;
            double[][] arms = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
            for (int i = 0; i < arms.length; i++) {
                double len = (i == 0) ? r : r * 0.7;
                double ax = arms[i][0];
                double ay = arms[i][1];
                // each arm is two triangles: one filled, one in the background color
                Polygon left = polygon(cx, cy, ux, uy, vx, vy,
                                       new double[] {0, len * ax, w * (ax - ay)},
                                       new double[] {0, len * ay, w * (ay + ax)});
                Polygon right = polygon(cx, cy, ux, uy, vx, vy,
                                        new double[] {0, len * ax, w * (ax + ay)},
                                        new double[] {0, len * ay, w * (ay - ax)});
                g.setColor(fg);
                g.fillPolygon(left);
                if (bg != null) {
                    g.setColor(bg);
                    g.fillPolygon(right);
                }
                g.setColor(fg);
                g.drawPolygon(right);
            }
            break;
        }
        case IlvJCompass.NEEDLE_STYLE_SIMPLE:
        default: {
            g.setColor(fg);
            Stroke oldStroke = null;
            if (g instanceof Graphics2D) {
                oldStroke = ((Graphics2D) g).getStroke();
                ((Graphics2D) g).setStroke(new BasicStroke(2f));
            }
            drawSegment(g, cx, cy, ux, uy, vx, vy, -r * 0.5, 0, r * 0.75, 0);
            if (oldStroke != null) {
                ((Graphics2D) g).setStroke(oldStroke);
            }
            double w = r * 0.15;
            Polygon head = polygon(cx, cy, ux, uy, vx, vy,
                                   new double[] {r, r * 0.65, r * 0.65},
                                   new double[] {0, -w, w});
            g.fillPolygon(head);
            break;
        }
        }
    }

    /**
     * Builds a polygon from points given along the needle (a) and across
     * it (b).
     */
    private static Polygon polygon(int cx, int cy, double ux, double uy,
                                   double vx, double vy, double[] a, double[] b) {
        Polygon p = new Polygon();
        for (int i = 0; i < a.length; i++) {
            p.addPoint((int) Math.round(cx + a[i] * ux + b[i] * vx),
                       (int) Math.round(cy + a[i] * uy + b[i] * vy));
        }
        return p;
    }

    private static void drawSegment(Graphics g, int cx, int cy, double ux, double uy,
                                    double vx, double vy,
                                    double a1, double b1, double a2, double b2) {
        g.drawLine((int) Math.round(cx + a1 * ux + b1 * vx),
                   (int) Math.round(cy + a1 * uy + b1 * vy),
                   (int) Math.round(cx + a2 * ux + b2 * vx),
                   (int) Math.round(cy + a2 * uy + b2 * vy));
    }
}
