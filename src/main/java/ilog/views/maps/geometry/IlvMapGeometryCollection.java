/*
 * Ordered list of geometries whose bounds are the union of its members' bounds, or an empty
 * rectangle at the origin when it holds none.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class IlvMapGeometryCollection extends IlvMapGeometry
{
    private Vector geometries;

    public IlvMapGeometryCollection() {
        geometries = new Vector(0, 0);
    }

    public int getSubElementCount() {
        return geometries.size();
    }

    public IlvMapGeometry getSubElement(int i) {
        return (IlvMapGeometry)geometries.elementAt(i);
    }

    public void removeAll() {
        geometries.setSize(0);
    }

    public void addGeometry(IlvMapGeometry geometry) {
        // Stored as given and kept in insertion order, which getSubElement indexes.
        geometries.addElement(geometry);
    }

    public Rectangle2D getBounds(Rectangle2D bounds) {
        if (bounds == null) {
            bounds = new Rectangle2D.Double();
        }
        int loopEnd = geometries.size();
        if (loopEnd > 0) {
            Rectangle2D.Double geomBounds = new Rectangle2D.Double();
            ((IlvMapGeometry)geometries.firstElement()).getBounds(bounds);
            for (int i=1; i < loopEnd; i++) {
                bounds.add(((IlvMapGeometry) geometries.elementAt(i)).
                           getBounds(geomBounds));
            }
        }
        else {
            // An empty collection gives a zero rectangle at the origin.
            bounds.setFrame(0, 0, 0, 0);
        }
        return bounds;
    }
}
