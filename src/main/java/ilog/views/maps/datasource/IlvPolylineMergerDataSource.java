package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds merged polylines from another map data source: polylines that share an identifier are
 * chained end to end, and each chain becomes one IlvMapPolyline on the insertion layer. Only the
 * source data source is persisted; the merge distance and any custom identifier are not written.
 */
public class IlvPolylineMergerDataSource extends IlvGraphicLayerDataSource {

    public static interface IlvGraphicIdentifier {
        /**
         * Returns the name of the feature attribute containing the
         * identifier.
         * 
         * @return the name of the feature attribute containing the
         * identifier.
         */
        public String getIdentifierPropertyName();

        /**
         * Returns the identifier for a particular graphic.
         * 
         * @param graphic
         *            the graphic
         * @return the identifier for a particular graphic.
         */
        public Object getIdentifier(IlvGraphic graphic);
    }

    /**
     * Groups graphics by the NAME feature attribute. This is the fallback identifier whenever no
     * identifier is supplied, including after reading from a stream.
     */
    private static final class DefaultGraphicIdentifier implements
            IlvGraphicIdentifier {
        /**
         * @see IlvGraphicIdentifier#getIdentifierPropertyName()
         */
        public String getIdentifierPropertyName() {
            return "NAME";
        }

        /**
         * @see IlvGraphicIdentifier#getIdentifier(IlvGraphic)
         */
        public Object getIdentifier(IlvGraphic graphic) {
            if (graphic != null) {
                IlvAttributeProperty namedProperty = (IlvAttributeProperty) graphic
                        .getNamedProperty("__IlvAttributeProperty");
                // Graphics whose attribute property is not a feature attribute property get no
                // identifier, so collectGraphic drops them.
                if (namedProperty instanceof IlvFeatureAttributeProperty) {
                    try {
                        return ((IlvFeatureAttributeProperty) namedProperty)
                                .getAttribute(getIdentifierPropertyName());
                    } catch (IllegalArgumentException ex) {
                        return null;
                    }
                }
            }
            return null;
        }

    }

    IlvMapDataSource sourceDataSource;

    // Stocke le seuil d'union des tracés
    double mergeDistance = 0;

    IlvGraphicIdentifier componentIdentifier = null;

    /**
     * This is written by findNearestIndex and read right after it by mergeChain. It holds the
     * Manhattan distance of the last best match and is only valid between those two calls.
     */
    double minDistance;

    /**
     * Tells which endpoints findNearestIndex matched: 0 is start-start, 1 is end-start, 2 is
     * start-last, 3 is end-last. mergeChain reads it to decide where to add the points and in what
     * order.
     */
    int joinMode;

    public IlvPolylineMergerDataSource(IlvMapDataSource mds) {
        this(mds, null);
    }

    public IlvPolylineMergerDataSource(IlvInputStream is)
            throws IlvReadFileException {
        super(is);
        sourceDataSource = (IlvMapDataSource) is.readPersistentObject("datasource");
        // The stream holds no identifier, so a reloaded instance always groups by NAME.
        setComponentIdentifier(new DefaultGraphicIdentifier());
    }

    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("datasource", sourceDataSource);
    }

    /**
     * Constructs a polyline mergeur data source.
     * 
     * @param sourceDataSource
     *            the data source containing the polylines
     * @param componentIdentifier
     *            the identifier used to group polylines, or <code>null</code>
     *            to group them by their NAME attribute
     */
    public IlvPolylineMergerDataSource(IlvMapDataSource sourceDataSource,
            IlvGraphicIdentifier componentIdentifier) {
        this.sourceDataSource = sourceDataSource;
        if (componentIdentifier == null) {
            setComponentIdentifier(new DefaultGraphicIdentifier());
        } else {
            setComponentIdentifier(componentIdentifier);
        }
    }

    /**
     * Sets the identifier used to group polylines. Can be any object that
     * provides the desired object when applied to an {@link IlvGraphic}. If
     * <code>null</code>, the current identifier is kept; by default polylines
     * are grouped according to their NAME attributes.
     * 
     * @param identifier
     *            the new component identifier.
     */
    public void setComponentIdentifier(IlvGraphicIdentifier identifier) {
        // A null argument is ignored. This keeps componentIdentifier non-null after construction,
        // which collectGraphic and start rely on.
        if (identifier != null) {
            this.componentIdentifier = identifier;
        }
    }

    /**
     * @return the group identifier.
     * @see #setComponentIdentifier(IlvGraphicIdentifier)
     */
    public IlvGraphicIdentifier getComponentIdentifier() {
        return componentIdentifier;
    }

    /**
     * Sets the estimate of the distance threshold that separates polylines
     * that will be merged into one polyline.
     */
    public void setMergeDistance(double value) {
        // The value is compared with a Manhattan distance (|dx| + |dy|) in the coordinates the
        // renderer produced, not with a Euclidean distance.
        this.mergeDistance = value;
    }

    /**
     * Creates the graphics for the objects from the starting data source and
     * adds them to the data source.
     * 
     */
    public void start() throws Exception {

        IlvMapReusableFeatureIterator iterator = sourceDataSource
                .getFeatureIterator();
        iterator.restart();

        IlvMapLayer targetLayer = getInsertionLayer();
        final IlvManagerLayer targetManagerLayer = targetLayer
                .getManagerLayer();

        // Returns before clear(), so graphics from an earlier run stay in place until the layer is
        // inserted.
        if (targetManagerLayer == null) {
            return; // layer not inserted yet
        }

        Hashtable linkedPaths = new Hashtable(1000);

        IlvCoordinateSystem cs = IlvCoordinateSystemProperty
                .GetCoordinateSystem(getManager());
        // The features are those of the source data source: its coordinate system and its
        // renderer apply (this source renders only graphics, and has the manager's system).
        IlvCoordinateTransformation ct = IlvCoordinateTransformation
                .CreateTransformation(sourceDataSource.getCoordinateSystem(), cs);
        IlvMapFeature feature;
        while ((feature = iterator.getNextFeature()) != null) {
            IlvFeatureRenderer layerRenderer = sourceDataSource.getFeatureRenderer();
            try {
                IlvGraphic graphic = layerRenderer.makeGraphic(feature, ct);
                IlvNamedProperty p = feature.getAttributes();
                if (p != null) {
                    // The attributes are copied onto the graphic because the identifier reads them
                    // from the graphic, not from the feature.
                    graphic.setNamedProperty(p.copy());
                }
                // Passing null makes collectGraphic look up the group of this top-level graphic
                // itself.
                collectGraphic(graphic, linkedPaths, null);
            } catch (Exception e) {
                // features that cannot be rendered are skipped
            }

        }
        // Clears only after all source features have been collected. The merged results are then
        // added in place of the previous contents.
        clear();
        // For each group of polyline chain them and add them to the
        // graphics field
        Enumeration enumeration = linkedPaths.keys();
        for (; enumeration != null && enumeration.hasMoreElements();) {
            String namedProperty = (String) enumeration.nextElement();
            // Every merged polyline keeps only one string attribute: the group key under the
            // identifier's property name. All other source attributes are dropped.
            IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
                    new String[] { componentIdentifier
                            .getIdentifierPropertyName() }, new Class[] { IlvStringAttribute.class }, new boolean[] { true });
            IlvFeatureAttributeProperty fprop = new IlvFeatureAttributeProperty(
                    info, new IlvFeatureAttribute[] { new IlvStringAttribute(namedProperty) });
            // mergeGroups empties this vector as it goes, so the table cannot be merged a second
            // time.
            Vector graphics = mergeGroups(
                    (Vector) linkedPaths.get(namedProperty), fprop);

            for (int i = 0; i < graphics.size(); i++) {
                add((IlvGraphic) graphics.get(i));
            }
        }

        // add graphics from temp storage into the targetLayer
        int size = this.size();
        int idx = targetManagerLayer.getIndex();
        for (int i = 0; i < size; i++) {
            IlvGraphic g = get(i);
            // The first map graphic decides the layer style when the layer has none. After that,
            // every later graphic is given the layer's style.
            if (targetLayer.getStyle() == null) {
                if (g instanceof IlvMapGraphic) {
                    targetLayer.setStyle(((IlvMapGraphic) g).getStyle());
                }
            } else {
                if (g instanceof IlvMapGraphic) {
                    ((IlvMapGraphic) g).setStyle(targetLayer.getStyle());
                }
            }
            IlvMapStyle style = targetLayer.getStyle();
            if (style != null) {
                // Attribute info is taken from the first graphic that has an attribute property.
                // After merging, that is the single identifier attribute.
                if (style.getAttributeInfo() == null) {
                    IlvAttributeProperty aprop = (IlvAttributeProperty) g.getNamedProperty("__IlvAttributeProperty");
                    if (aprop != null) {
                        style.setAttributeInfo(aprop.getInfo());
                    }
                }
            }
            // All graphics go at the index of the target manager layer and are made immovable.
            getManager().addObject(g, idx, false);
            getManager().setMovable(g, false);
        }

        callListeners(new DataSourceEvent(this));
    }

    /**
     * Files polylines into linkedPaths by group. parentGroup is a group passed down from an enclosing
     * graphic set, so members of a set use the set's identifier instead of their own. Ungrouped
     * polylines are dropped.
     */
    void collectGraphic(IlvGraphic graphic, Hashtable linkedPaths,
            Object parentGroup) {
        Vector paths;
        Object groupName = parentGroup;

        // retrieve the group ID
        if (groupName == null) {
            groupName = componentIdentifier.getIdentifier(graphic);
        }

        // get the paths
        if (graphic instanceof IlvPolyPointsInterface) {
            if (groupName == null) {
                return;
            }
            paths = bucketFor(groupName, linkedPaths);
            paths.add(graphic);
        } else if (graphic instanceof IlvGraphicPath) {
            if (groupName == null) {
                return;
            }
            IlvPointArray[] coords = ((IlvGraphicPath) graphic).getPaths();

            // A path with several subpaths is skipped completely. Only single-path graphics are
            // turned into a polyline.
            if (coords.length == 1) { // simple polyline
                IlvPointArray array = coords[0];
                IlvPolyline l = new IlvPolyline(array.getPoints());
                paths = bucketFor(groupName, linkedPaths);
                paths.add(l);
            } // complex poyline
        } else if (graphic instanceof IlvGraphicSet) {
            IlvGraphicEnumeration e = ((IlvGraphicSet) graphic).getObjects();
            while (e.hasMoreElements()) {
                collectGraphic(e.nextElement(), linkedPaths, groupName);
            }
        }
    }

    Vector bucketFor(Object id, Hashtable linkedPaths) {
        Vector v;

        if (id == null) {
            return null;
        }
        // Keys are the identifier's toString(), so different identifier objects with equal text
        // share one group.
        String key = id.toString();

        v = (Vector) linkedPaths.get(key);
        if (v == null) {
            v = new Vector();
            linkedPaths.put(key, v);
        }
        return v;
    }

    /**
     * Merge the segments grouped with a common key to get one polyline per
     * chain.
     * 
     */
    private Vector mergeGroups(Vector polylines, IlvFeatureAttributeProperty fprop) {
        Vector result = new Vector();

        // Each call to mergeChain removes at least one polyline, so this loop ends. It gives one
        // graphic per disconnected chain.
        while (polylines.size() > 0) {
            IlvMapGraphic map = mergeChain(polylines, fprop);
            result.add(map);
        }
        return result;
    }

    /**
     * Starts from the first remaining polyline and keeps attaching the closest remaining piece to
     * either end until the closest one is farther than mergeDistance. Every piece it uses is
     * removed from polylines.
     */
    private IlvMapGraphic mergeChain(Vector polylines, IlvFeatureAttributeProperty fprop) {
        Vector chain = new Vector();
        IlvPolyPointsInterface first = (IlvPolyPointsInterface) polylines
                .get(0);
        polylines.remove(0);

        for (int i = 0; i < first.getPointsCardinal(); i++) {
            chain.add(first.getPointAt(i, null));
        }

        while (polylines.size() > 0) {
            // search for the nearest
            int selected = findNearestIndex(polylines, (IlvPoint) chain
                    .get(0), (IlvPoint) chain.get(chain.size() - 1));

            // This relies on the minDistance that findNearestIndex just set.
            if (minDistance > mergeDistance) {
                break;
            }

            IlvPolyPointsInterface nearest = (IlvPolyPointsInterface) polylines
                    .get(selected);
            if (joinMode == 1) { // end-start

                for (int i = 0; i < nearest.getPointsCardinal(); i++) {
                    chain.add(nearest.getPointAt(i, null));
                }

            } else if (joinMode == 3) { // end-end
                // Join at the end, reversed, so the nearest piece's last point comes right after
                // the chain's end.
                for (int i = nearest.getPointsCardinal() - 1; i >= 0; i--) {
                    chain.add(nearest.getPointAt(i, null));
                }
            } else if (joinMode == 2) { // start-end
                // Added at index 0 in reverse index order, so the piece ends up in its original
                // order before the chain's start.
                for (int i = nearest.getPointsCardinal() - 1; i >= 0; i--) {
                    chain.add(0, nearest.getPointAt(i, null));
                }
            } else if (joinMode == 0) { // start-start
                // Each point is inserted at the front, which reverses the piece. Its first point
                // ends up touching the chain's start.
                for (int i = 0; i < nearest.getPointsCardinal(); i++) {
                    chain.add(0, nearest.getPointAt(i, null));
                }
            }

            // remove the selected from the list
            polylines.remove(selected);
        }
        // store the chain
        IlvPoint[] points = new IlvPoint[chain.size()];
        chain.toArray(points);
        IlvMapPolyline resultPolyline = new IlvMapPolyline(points);
        resultPolyline.setNamedProperty(fprop);
        return resultPolyline;
    }

    /**
     * Checks all four endpoint pairings for each candidate. Ties keep the earlier match because
     * the comparison is strict. The search stops at the first exact contact (distance 0).
     */
    private int findNearestIndex(Vector polylines, IlvPoint start,
            IlvPoint end) {
        minDistance = Double.MAX_VALUE;
        int selected = 0;

        for (int i = 0; i < polylines.size(); i++) {
            IlvPolyPointsInterface polyline = (IlvPolyPointsInterface) polylines
                    .get(i);

            // first
            double dst = manhattanDistance(start, polyline.getPointAt(0, null));
            if (dst < minDistance) {
                minDistance = dst;
                selected = i;
                joinMode = 0;
            }

            // last
            dst = manhattanDistance(end, polyline.getPointAt(0, null));
            if (dst < minDistance) {
                minDistance = dst;
                selected = i;
                joinMode = 1;
            }

            // first last
            dst = manhattanDistance(start, polyline.getPointAt(polyline
                    .getPointsCardinal() - 1, null));
            if (dst < minDistance) {
                minDistance = dst;
                selected = i;
                joinMode = 2;
            }

            // end-end
            dst = manhattanDistance(end, polyline.getPointAt(polyline
                    .getPointsCardinal() - 1, null));
            if (dst < minDistance) {
                minDistance = dst;
                selected = i;
                joinMode = 3;
            }

            if (minDistance == 0.0) {
                break;
            }
        }
        return selected;
    }

    /**
     * For example, (0,0) to (3,4) gives 7, not 5.
     */
    private double manhattanDistance(IlvPoint from, IlvPoint to) {
        return Math.abs(to.x - from.x) + Math.abs(to.y - from.y);
    }

    /**
     * Returns true if the data is georeferenced.
     */
    public boolean isGeoreferenced() {
        return sourceDataSource.getFeatureIterator().isGeoreferenced();
    }
}
