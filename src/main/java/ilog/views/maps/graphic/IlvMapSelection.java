/*
 * Draws selection feedback for graphics that cannot be edited: small filled squares at their
 * vertices or corners, in a dark red. The constructor registers one SelectionDrawer per graphic
 * class in a DrawerFactory. draw asks that factory for the first drawer whose class matches the
 * selected object and hands it the Graphics and transformer. Polyline, graphic-path and
 * general-path drawers share the static points list, clearing it, filling it with thinned
 * view-space points, then painting a square per point. boundingBox widens the object's box so the
 * squares fit inside.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvIcon;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyPoints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

/**
 * This class implements the selection handler for objects which cannot be
 * edited by the user.
 */
public class IlvMapSelection
    extends IlvSelection
{
    /**
     * Scratch list shared by every instance; each vertex drawer clears it first, so it only ever
     * holds the points of the object being drawn.
     */
    static ArrayList points = new ArrayList();
    /**
     * Side of each square in pixels; the (int) casts in fillRect turn it into 3.
     */
    static float markerSize = 3;
    /**
     * Equals (3 + 5)^2 = 64, so a kept point must be more than 8 pixels from the previous kept
     * one: an offset of (6, 6) gives 72 and is kept, (5, 5) gives 50 and is dropped.
     */
    private static final float minStepSquared =
	(markerSize + 5) * (markerSize + 5);

    /**
     * Drawers are searched in registration order, so the order of the addDrawer calls below
     * decides which drawer wins when a class matches several.
     */
    DrawerFactory drawers = new DrawerFactory();

    public IlvMapSelection(IlvGraphic object) {
        super(object);
        // Each Class is loaded once and cached in its static field. This drawer thins the
        // polyline's vertices in view coordinates, then centres a square on each.
        drawers.addDrawer(new SelectionDrawer(polylineClass == null ?
	                                      (polylineClass =
	     loadClass("ilog.views.graphic.IlvPolyline")) : polylineClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                points.clear();
                IlvPolyPoints poly = (IlvPolyPoints)obj;
                IlvPoint prev = null;
                for (int i = 0; i < poly.getPointsCardinal(); i++) {
                    IlvPoint p = poly.getPointAt(i, t);
                    if (isFarEnough(p, prev)) {
                        points.add(p);
                        prev = p;
                    }
                }
                for (int i = 0; i < points.size(); i++) {
                    IlvPoint p = (IlvPoint)points.get(i);
                    // Shifting by 1.5 and rounding centres the 3-pixel square: x = 10 becomes 8.5,
                    // then (int)9.0 = 9, covering 9 to 11 around 10.
                    p.x -= markerSize / 2f;
                    p.y -= markerSize / 2f;
                    g.fillRect((int)(p.x + 0.5), (int)(p.y + 0.5),
                               (int)markerSize, (int)markerSize);
                }
            }
        });
        drawers.addDrawer(new SelectionDrawer(graphicPathClass == null ?
	                                      (graphicPathClass =
                                               loadClass("ilog.views.graphic.IlvGraphicPath")) : graphicPathClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                IlvGraphicPath path = (IlvGraphicPath)obj;
                IlvPointArray[] pointarrays = path.getPaths();
                points.clear();
                IlvPoint prev = null;
                for (int i = 0; i < pointarrays.length; i++) {
                    IlvPointArray pia = pointarrays[i];
                    for (int j = 0; j < pia.getNumberOfPoints(); j++) {
                        IlvPoint pt = pia.getPoint(j);
                        // The transform is applied to a copy, so the point returned by getPoint is
                        // left as it was.
                        pt = new IlvPoint(pt);
                        t.apply(pt);
                        // prev is not reset between point arrays, so thinning carries across the
                        // boundaries between sub-paths.
                        if (isFarEnough(pt, prev)) {
                            points.add(pt);
                            prev = pt;
                        }
                    }
                }
                for (int i = 0; i < points.size(); i++) {
                    IlvPoint p = (IlvPoint)points.get(i);
                    p.x -= markerSize / 2f;
                    p.y -= markerSize / 2f;
                    g.fillRect((int)(p.x + 0.5), (int)(p.y + 0.5),
                               (int)markerSize, (int)markerSize);
                }
            }
        });
        drawers.addDrawer(new SelectionDrawer(graphicSetClass == null ?
	                                      (graphicSetClass =
                                               loadClass("ilog.views.graphic.IlvGraphicSet")) : graphicSetClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                IlvGraphicSet gset = (IlvGraphicSet)obj;
                for (int i = 0; i < gset.getCardinal(); i++) {
                    IlvGraphic g2 = gset.getObject(i);
                    // Each child goes through the same factory, so nested sets recurse and
                    // children with no drawer get no feedback.
                    SelectionDrawer drawer = drawers.findDrawer(g2);
                    if (drawer != null) {
                        drawer.drawSelection(g2, g, t);
                    }
                }
            }
        });
        drawers.addDrawer(new SelectionDrawer(markerClass == null ?
	                                      (markerClass =
                                               loadClass("ilog.views.graphic.IlvMarker")) : markerClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                IlvMarker marker = (IlvMarker)obj;
                IlvPoint pt = marker.getPoint();
                // Squares go on the corners of a box of side dist centred on the marker point.
                // With size 4 and the point at (100, 100): dist 8, off 5.5, first square at 94.5,
                // rounded to 95, so it is centred on 96, i.e. 100 minus dist / 2.
                float dist = marker.getSize() * 2;
                float off = dist / 2 + markerSize / 2;
                t.apply(pt);
                pt.x -= off; pt.y -= off;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x += dist;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.y += dist;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x -= dist;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
            }
        });
        drawers.addDrawer(new SelectionDrawer(iconClass == null ?
	                                      (iconClass = loadClass("ilog.views.graphic.IlvIcon")) : iconClass) {
            void drawSelection(IlvGraphic obj, Graphics g, IlvTransformer t)
            {
                IlvIcon icon = (IlvIcon)obj;
                // Squares are centred on the icon's four view-space corners, in the order
                // top-left, top-right, bottom-right, bottom-left.
                IlvRect bbox = icon.boundingBox(t);
                IlvPoint pt = new IlvPoint(bbox.x, bbox.y);
                float off = markerSize / 2;
                pt.x -= off; pt.y -= off;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x += bbox.width;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.y += bbox.height;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x -= bbox.width;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
            }
        });
        drawers.addDrawer(new SelectionDrawer(mapLabelClass == null ?
					      (mapLabelClass =
                                               loadClass("ilog.views.maps.graphic.IlvMapLabel")) : mapLabelClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                // Same corner scheme as for icons, applied to the label's view-space bounding box.
                IlvMapLabel label = (IlvMapLabel)obj;
                IlvRect bbox = label.boundingBox(t);
                IlvPoint pt = new IlvPoint(bbox.x, bbox.y);
                float off = markerSize / 2;
                pt.x -= off; pt.y -= off;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x += bbox.width;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.y += bbox.height;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
                pt.x -= bbox.width;
                g.fillRect((int)(pt.x + 0.5), (int)(pt.y + 0.5),
                           (int)markerSize, (int)markerSize);
            }
        });
        drawers.addDrawer(new SelectionDrawer(generalPathClass == null ?
	                                      (generalPathClass =
                                               loadClass("ilog.views.graphic.IlvGeneralPath")) : generalPathClass) {
            public void drawSelection(IlvGraphic obj, Graphics g,
                                      IlvTransformer t)
            {
                points.clear();
                IlvPoint prev = null;

                IlvGeneralPath ipath = (IlvGeneralPath)obj;
                // The path's own transformer is composed with the view transformer; when t is null
                // only the path's transformer applies.
                IlvTransformer t2 = ipath.getTransformer();
                if (t != null) {
                    t2.compose(t);
                }

                AffineTransform t3 = new AffineTransform();
                PathIterator hi;
                // An identity transform passes null to getPathIterator, so no AffineTransform is
                // applied.
                if (t2.isIdentity()) {
                    hi = ipath.getShape().getPathIterator(null);
                } else {
                    // AffineTransform takes m00, m10, m01, m11, m02, m12, so x11, x21, x12 and x22
                    // fill the linear part column by column, and x0 and y0 fill the translation.
                    t3.setTransform(t2.getx11(), t2.getx21(),
                                    t2.getx12(), t2.getx22(),
                                    t2.getx0(), t2.gety0());
                    hi = ipath.getShape().getPathIterator(t3);
                }

                int pointNumber = -1;
                float coords[] = new float[6];
                // pt is a reused scratch point, which is why it is copied before being stored.
                IlvPoint pt = new IlvPoint();
                while (!hi.isDone()) {
                    pointNumber = hi.currentSegment(coords);
                    // get the number of points for the segment
                    int n = pointCount(pointNumber);

                    // Quadratic and cubic segments also yield their control points, so squares can
                    // appear off the curve; a close segment yields none.
                    for (int i = 0; i < n; i++) {
                        pt.x = coords[i * 2];
                        pt.y = coords[i * 2 + 1];

                        if (isFarEnough(pt, prev)) {
                            IlvPoint pclone = new IlvPoint(pt);
                            points.add(pclone);
                            prev = pclone;
                        }
                    }

                    hi.next();
                }
                for (int i = 0; i < points.size(); i++) {
                    IlvPoint p = (IlvPoint)points.get(i);
                    p.x -= markerSize / 2f;
                    p.y -= markerSize / 2f;
                    g.fillRect((int)(p.x + 0.5), (int)(p.y + 0.5),
                               (int)markerSize, (int)markerSize);
                }
            }
        });
    }

    /**
     * Gives the number of (x, y) pairs that currentSegment wrote into coords: 1 for move and line,
     * 2 for quad, 3 for cubic, and 0 for close or any other code.
     */
    int pointCount(int pointNumber) {
        int n = 0;
        switch (pointNumber) {
          case PathIterator.SEG_MOVETO:
          case PathIterator.SEG_LINETO:
              n = 1;
              break;
          case PathIterator.SEG_QUADTO:
              n = 2;
              break;
          case PathIterator.SEG_CUBICTO:
              n = 3;
              break;
          default:
              break;
        }
        return n;
    }

    /**
     * The first point is always kept. The comparison is with the last kept point, not the last one
     * seen, so a run of tightly spaced points still gets a square roughly every 8 pixels.
     */
    static boolean isFarEnough(IlvPoint p, IlvPoint prev) {
        if (prev == null) return true;
        float dx = prev.x - p.x;
        float dy = prev.y - p.y;

        return (dx * dx + dy * dy > minStepSquared);
    }

    /**
     * The colour is red darkened twice and the caller's colour is restored afterwards. An object
     * with no matching drawer gets nothing drawn.
     */
    public void draw(Graphics g, IlvTransformer t) {
        Color c = g.getColor();
        g.setColor(Color.red.darker().darker());

        IlvGraphic object = getObject();
        SelectionDrawer drawer = drawers.findDrawer(object);
        if (drawer != null) {
            drawer.drawSelection(object, g, t);
        }

        g.setColor(c);
    }

    /**
     * Grows the box by half a square on every side, so squares centred on its edges fit: x = 10,
     * width 20 becomes x = 8.5, width 23.
     */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = getObject().boundingBox(t);

        r.width += markerSize;
        r.height += markerSize;
        r.x -= markerSize / 2;
        r.y -= markerSize / 2;

        return r;
    }

    /**
     * Class caches, set on first use by the constructor and then reused by every later instance.
     */
    static Class polylineClass;
    static Class graphicPathClass;
    static Class graphicSetClass;
    static Class markerClass;
    static Class iconClass;
    static Class mapLabelClass;
    static Class generalPathClass;

    /**
     * The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError that
     * keeps the original as its cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().
                initCause(e);
        }
    }

    static class DrawerFactory {
        ArrayList drawers = new ArrayList();
        void addDrawer(SelectionDrawer drawer) {
            drawers.add(drawer);
        }

        /**
         * A linear scan where the first drawer whose class is the object's class or one of its
         * supertypes wins; it returns null when none matches.
         */
        SelectionDrawer findDrawer(IlvGraphic g) {
            SelectionDrawer drawer;
            for (int i = 0; i < drawers.size(); i++) {
                drawer = (SelectionDrawer)drawers.get(i);
                if (drawer.getGraphicClass().isAssignableFrom(g.getClass())) {
                    return drawer;
                }
            }

            return null;
        }
    }

    static abstract class SelectionDrawer {

        /**
         * A drawer can only be built with the class it handles; this no-argument path throws.
         */
        private SelectionDrawer() {
            throw new IllegalArgumentException();
        }

        SelectionDrawer(Class graphicClass) {
            this.graphicClass = graphicClass;
        }

        abstract void drawSelection(IlvGraphic obj, Graphics g,
                                    IlvTransformer t);

        Class getGraphicClass() {
            return graphicClass;
        }

        /**
         * The graphic class that findDrawer tests with isAssignableFrom.
         */
        Class graphicClass;
    }
}
