/*
 * Stand-in for the graphics framework's IlvPointArray: an array of points, one part of an
 * IlvGraphicPath. It holds only the members the maps library calls.
 */
package ilog.views.graphic;

import ilog.views.IlvPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

public class IlvPointArray {

    private IlvPoint[] points;

    /**
     * Creates an array of points.
     * @param points the points.
     * @param copy true to hold copies of the points, false to hold the given array itself.
     */
    public IlvPointArray(IlvPoint[] points, boolean copy) {
        setPoints(points, copy);
    }

    /**
     * Replaces the points.
     * @param points the points (null for none).
     * @param copy true to hold copies of the points, false to hold the given array itself.
     */
    public void setPoints(IlvPoint[] points, boolean copy) {
        if (points == null)
            points = new IlvPoint[0];
        if (copy) {
            IlvPoint[] c = new IlvPoint[points.length];
            for (int i = 0; i < c.length; i++)
                c[i] = new IlvPoint(points[i]);
            points = c;
        }
        this.points = points;
    }

    /** The points themselves (not copies). */
    public IlvPoint[] getPoints() {
        return points;
    }

    public int getNumberOfPoints() {
        return points.length;
    }

    /** Point i itself (not a copy). */
    public IlvPoint getPoint(int i) {
        return points[i];
    }

    /** The parts as one path: each part is a closed sub-path; the even-odd rule makes holes. */
    static GeneralPath toPath(IlvPointArray[] paths, boolean close) {
        GeneralPath p = new GeneralPath(Path2D.WIND_EVEN_ODD);
        if (paths == null)
            return p;
        for (int i = 0; i < paths.length; i++) {
            IlvPoint[] pts = paths[i].points;
            if (pts.length == 0)
                continue;
            p.moveTo(pts[0].x, pts[0].y);
            for (int j = 1; j < pts.length; j++)
                p.lineTo(pts[j].x, pts[j].y);
            if (close)
                p.closePath();
        }
        return p;
    }

    /**
     * Fills the area the paths enclose (coordinates of the Graphics), later paths making holes in
     * earlier ones (even-odd rule).
     * @param g the Graphics.
     * @param color the fill colour, or null to fill with the current paint of g.
     * @param paths the paths.
     */
    public static void FillPaths(Graphics g, Color color, IlvPointArray[] paths) {
        if (paths == null || paths.length == 0)
            return;
        if (color != null)
            g.setColor(color);
        ((Graphics2D) g).fill(toPath(paths, true));
    }
}
