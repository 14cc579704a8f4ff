/*
 * Tree node describing one map layer: string attributes, a lat/lon box, style maps, reference
 * systems and bounding boxes keyed by reference system. The lat/lon box, both scale denominators
 * and bounding boxes fall back to the parent node when this node lacks them, recursing up through
 * parents that are also layer nodes. getAvailableRS merges this node's systems with those of every
 * layer ancestor, while isRSSupported looks only at this node. Attributes and bounding boxes are
 * filled through package-private methods, and styles and systems through public add methods.
 */
package ilog.views.maps.format.wms;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class IlvWMSLayerNode
    extends DefaultMutableTreeNode
{

    /**
     * Lookups use the keys "name", "title", "minscaledenominator" and "maxscaledenominator";
     * toString prints every entry.
     */
    private Hashtable attributes = new Hashtable();
    /**
     * Holds minx, miny, maxx, maxy in that order; stays null until set, and then the getter defers
     * to the parent.
     */
    private float[] latLonBoundingBox;
    /**
     * Each element is a HashMap read with the keys "name", "title" and "abstract"; the list is
     * null until the first addStyle.
     */
    private ArrayList styles;
    private ArrayList refSystems;
    /**
     * Keys are reference system codes with any leading "epsg:" removed, compared
     * case-insensitively, so "EPSG:4326" is stored as "4326"; values are Rectangle2D.Float.
     */
    HashMap boundingBoxes;

    IlvWMSLayerNode() {
    }

    public void setLatLonBoundingBox(float minx,
                                     float miny,
                                     float maxx,
                                     float maxy)
    {
        latLonBoundingBox = new float[]{minx, miny, maxx, maxy};
    }

    public float[] getLatLonBoundingBox() {
        // A null box is taken from the nearest layer parent, recursively; a non-layer parent or no
        // parent gives null.
        if (latLonBoundingBox == null &&
            getParent() instanceof IlvWMSLayerNode) {
            return ((IlvWMSLayerNode)getParent()).getLatLonBoundingBox();
        }
        return latLonBoundingBox;
    }

    void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    String getAttribute(String key) {
        return (String)attributes.get(key);
    }

    /**
     * Returns the <code>String</code> representation of this node.
     */
    public String toString() {
        String s = "Layer";
        for (Enumeration keys = attributes.keys();
             keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            s += "\n  " + key + " " + attributes.get(key);
        }
        if (styles != null) {
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                HashMap attr = (HashMap)it.next();
                s += "\n  Styles";
                s += "\n    name " + attr.get("name");
                s += "\n    title " + attr.get("title");
                s += "\n    abstract " + attr.get("abstract");
            }
        }
        if (refSystems != null) {
            for (Iterator it = refSystems.iterator(); it.hasNext(); ) {
                String rs = (String)it.next();
                s += "\n  Available Ref Systems ";
                s += "\n    rs " + rs;
            }
        }
        if ("".equals(s)) {
            return super.toString();
        }
        return s;
    }

    public void addStyle(HashMap style) {
        if (styles == null) {
            styles = new ArrayList();
        }
        styles.add(style);
    }

    public String[] getAvailableStyles() {
        if (styles == null) {
            return new String[]{};
        }
        // Each style is a HashMap: its name is returned.
        String[] names = new String[styles.size()];
        // A style map with no "name" entry leaves null in that slot.
        for (int i = 0; i < names.length; i++)
            names[i] = (String)((HashMap)styles.get(i)).get("name");
        return names;
    }

    public void addRS(String rs) {
        if (refSystems == null) {
            refSystems = new ArrayList();
        }
        refSystems.add(rs);
    }

    public String[] getAvailableRS() {
        // Result order puts the farthest ancestor's systems first: this node [A], parent [B],
        // grandparent [C] gives [C, B, A], and duplicates are kept.
        ArrayList rs = new ArrayList();
        if (refSystems != null) {
            rs.addAll(refSystems);
        }
        TreeNode target = this;
        // The walk stops at the first parent that is not a layer node, or at the root.
        while ((target = target.getParent()) != null) {
            if (target instanceof IlvWMSLayerNode) {
                IlvWMSLayerNode node = (IlvWMSLayerNode)target;
                if (node.refSystems != null) {
                    rs.addAll(0, node.refSystems);
                }
            }
            else {
                break;
            }
        }
        return (String[])rs.toArray(new String[rs.size()]);
    }

    public String getName() {
        return getAttribute("name");
    }

    public String getTitle() {
        return getAttribute("title");
    }

    String getMinScaleDenominator() {
        String s = getAttribute("minscaledenominator");
        if (s != null) {
            return s;
        }
        else if (getParent() instanceof IlvWMSLayerNode) {
            return ((IlvWMSLayerNode)getParent()).getMinScaleDenominator();
        }
        return null;
    }

    public double getMinScale() {
        String s = getMinScaleDenominator();
        if (s == null) {
            return 0.;
        }
        // Scale is the inverse of the denominator: "25000" gives 0.00004, "0" gives Infinity, and
        // non-numeric text throws NumberFormatException.
        double min = 1/Double.parseDouble(s);
        return min;
    }

    String getMaxScaleDenominator() {
        String s = getAttribute("maxscaledenominator");
        if (s != null ) {
            return s;
        }
        else if (getParent() instanceof IlvWMSLayerNode) {
            return ((IlvWMSLayerNode)getParent()).getMaxScaleDenominator();
        }
        return null;
    }

    public double getMaxScale() {
        String s = getMaxScaleDenominator();
        if (s == null) {
            return 0.;
        }
        // Same inversion as getMinScale, applied to the inherited max denominator; a missing one
        // gives 0.
        double max = 1/Double.parseDouble(s);
        return max;
    }

    public boolean isRSSupported(String rs) {
        // Only this node's own list is checked, so systems inherited from parents count as
        // unsupported here.
        return refSystems == null ? false : refSystems.contains(rs);
    }

    void addBoundingBox(String rs, float minx, float miny, float maxx, float maxy) {
        // A null rs throws NullPointerException here; codes without the "epsg:" prefix, in any
        // case, are stored unchanged.
        if (rs.toLowerCase().startsWith("epsg:")) {
            rs = rs.substring("epsg:".length());
        }
        if (boundingBoxes == null) {
            boundingBoxes = new HashMap();
        }
        // Corners become origin plus size: (0, 10, 5, 20) gives x 0, y 10, width 5, height 10. A
        // second box for the same code replaces the first.
        Rectangle2D.Float r = new Rectangle2D.Float(minx, miny, maxx-minx, maxy-miny);
        boundingBoxes.put(rs, r);
    }

    Rectangle2D getBoundingBox(String rs) {
        if (rs.toLowerCase().startsWith("epsg:")) {
            rs = rs.substring("epsg:".length());
        }
        if (boundingBoxes != null) {
            Rectangle2D b = (Rectangle2D)boundingBoxes.get(rs);
            if (b != null) {
                return b;
            }
        }
        // The parent is asked only when this node has no boxes at all; a node holding boxes for
        // other systems returns null for a missing one.
        if (boundingBoxes == null &&
            getParent() instanceof IlvWMSLayerNode) {
            Rectangle2D b = ((IlvWMSLayerNode)getParent()).getBoundingBox(rs);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /**
     * Pairs a reference system name with its corners as given, not converted to width and height.
     */
    class BoundingBox {
        String crs;
        float minX, minY, maxX, maxY;

        BoundingBox(String crs, float minx, float miny, float maxx, float maxy) {
            this.crs = crs;
            this.minX = minx;
            this.minY = miny;
            this.maxX = maxx;
            this.maxY = maxy;
        }
    }
}
