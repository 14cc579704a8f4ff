/*
 * Stand-in for the graphics framework's IlvAnnealingPointLabelDescriptor: says where a label
 * may go around the object it names, a graphic or a point. It holds only the constructor the
 * maps library calls, and what IlvAnnealingLabelLayout reads from it.
 *
 * The label moves around a path: the box of the reference (graphic, or point) grown by
 * halfPathWidth and halfPathHeight, a rectangle (shape 1) or the ellipse in it (shape 0). Its
 * candidate places are outside the path, from preferredDistFromPath to maxDistFromPath away,
 * nearest first; at each distance the preferred side comes first (1 left, 2 right, 4 top,
 * 8 bottom), then the corners beside it, the two other sides, the far corners and the opposite
 * side.
 */
package ilog.views.graphlayout.labellayout.annealing;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;

import java.util.ArrayList;

public class IlvAnnealingPointLabelDescriptor {

    private static final int ELLIPTIC_SHAPE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TOP = 4;
    private static final int BOTTOM = 8;
    /** Number of distances tried between the preferred and the maximum one. */
    private static final int RINGS = 4;

    // The eight places around the path.
    private static final int T = 0, B = 1, L = 2, R = 3, TL = 4, TR = 5, BL = 6, BR = 7;

    private final Object label;
    private final IlvGraphic graphicReference;
    private final IlvPoint pointReference;
    private final int obstacleShape;
    private final float halfPathWidth;
    private final float halfPathHeight;
    private final float maxDistFromPath;
    private final float preferredDistFromPath;
    private final int preferredDirection;

    public IlvAnnealingPointLabelDescriptor(Object label,
                                            IlvGraphic graphicReference,
                                            IlvPoint pointReference,
                                            int obstacleShape,
                                            float halfPathWidth,
                                            float halfPathHeight,
                                            float maxDistFromPath,
                                            float preferredDistFromPath,
                                            int preferredDirection) {
        this.label = label;
        this.graphicReference = graphicReference;
        this.pointReference = pointReference;
        this.obstacleShape = obstacleShape;
        this.halfPathWidth = halfPathWidth;
        this.halfPathHeight = halfPathHeight;
        this.maxDistFromPath = maxDistFromPath;
        this.preferredDistFromPath = preferredDistFromPath;
        this.preferredDirection = preferredDirection;
    }

    Object getLabel() {
        return label;
    }

    IlvGraphic getGraphicReference() {
        return graphicReference;
    }

    IlvPoint getPointReference() {
        return pointReference;
    }

    /** The order in which the places around the path are tried. */
    private int[] order() {
        switch (preferredDirection) {
        case BOTTOM: return new int[] { B, BR, BL, R, L, TR, TL, T };
        case LEFT: return new int[] { L, TL, BL, T, B, TR, BR, R };
        case RIGHT: return new int[] { R, TR, BR, T, B, TL, BL, L };
        case TOP:
        default: return new int[] { T, TR, TL, R, L, BR, BL, B };
        }
    }

    /**
     * The candidate boxes, of size w x h, for a label around the reference box ref, in the
     * order they are to be tried.
     */
    IlvRect[] candidates(IlvRect ref, float w, float h) {
        float x0 = ref.x - halfPathWidth;
        float y0 = ref.y - halfPathHeight;
        float x1 = ref.x + ref.width + halfPathWidth;
        float y1 = ref.y + ref.height + halfPathHeight;
        float cx = (x0 + x1) / 2;
        float cy = (y0 + y1) / 2;
        // Corner points of the path: the corners of the rectangle, or the points of the ellipse
        // at 45 degrees.
        float s = (float) Math.sqrt(0.5);
        float kx = obstacleShape == ELLIPTIC_SHAPE ? (x1 - x0) / 2 * s : (x1 - x0) / 2;
        float ky = obstacleShape == ELLIPTIC_SHAPE ? (y1 - y0) / 2 * s : (y1 - y0) / 2;

        ArrayList distances = new ArrayList();
        float d0 = Math.max(0f, preferredDistFromPath);
        distances.add(Float.valueOf(d0));
        if (maxDistFromPath > d0) {
            for (int k = 1; k <= RINGS; k++)
                distances.add(Float.valueOf(d0 + (maxDistFromPath - d0) * k / RINGS));
        }
        int[] order = order();
        IlvRect[] result = new IlvRect[distances.size() * order.length];
        int n = 0;
        for (int i = 0; i < distances.size(); i++) {
            float d = ((Float) distances.get(i)).floatValue();
            float dd = d * s;
            for (int j = 0; j < order.length; j++) {
                float x, y;
                switch (order[j]) {
                case T: x = cx - w / 2; y = y0 - d - h; break;
                case B: x = cx - w / 2; y = y1 + d; break;
                case L: x = x0 - d - w; y = cy - h / 2; break;
                case R: x = x1 + d; y = cy - h / 2; break;
                case TL: x = cx - kx - dd - w; y = cy - ky - dd - h; break;
                case TR: x = cx + kx + dd; y = cy - ky - dd - h; break;
                case BL: x = cx - kx - dd - w; y = cy + ky + dd; break;
                default: x = cx + kx + dd; y = cy + ky + dd; break;
                }
                result[n++] = new IlvRect(x, y, w, h);
            }
        }
        return result;
    }
}
