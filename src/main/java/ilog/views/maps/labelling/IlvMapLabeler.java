package ilog.views.maps.labelling;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphlayout.labellayout.IlvLabelLayoutReport;
import ilog.views.graphlayout.labellayout.IlvLabelingModel;
import ilog.views.graphlayout.labellayout.annealing.IlvAnnealingLabelLayout;
import ilog.views.graphlayout.labellayout.annealing.IlvAnnealingPointLabelDescriptor;
import ilog.views.maps.graphic.IlvAnchoredLabel;
import ilog.views.maps.graphic.IlvMapLabel;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class that enables to perform label-layout on {@link ilog.views.IlvManagerLayer}s.
 * You can perform labeling by calling the
 * {@link #performLayout(ilog.views.IlvManagerView)} method.
  */
public class IlvMapLabeler {

    /**
     * Only set for the duration of performLayout and reset to null afterwards, so the labeling
     * model's getReferenceTransformer can only be called while a layout is running.
     */
    private IlvManagerView view;

    // The map layers which will be labelled.
    private Vector managerLayers = new Vector();

    /**
     * Rebuilt on each performLayout call; holds only the IlvMapLabel instances that are visible
     * and intersect the view.
     */
    private Vector labels = new Vector();

    /**
     * Holds the graphic reference or the reference point of every anchored label collected,
     * including those whose label was skipped as invisible.
     */
    private Vector obstacles = new Vector();

    private IlvAnnealingLabelLayout labelLayout;

    private IlvLabelingModel labelingModel;

    private IlvMapLayoutParameters layoutParameters;

    /**
     * Never read or written after construction.
     */
    private IlvPoint tempPoint = new IlvPoint();

    private boolean enabled = true;

    /**
     * The constructor.
     */
    public IlvMapLabeler() {
        // The labeling model below adapts map labels to the annealing layout: it moves labels by
        // changing the anchored label's offset rather than the label itself.
        labelLayout = new IlvAnnealingLabelLayout();
        labelingModel = new IlvLabelingModel() {
          
            public void moveLabel(Object object,
                                  float x,
                                  float y,
                                  boolean updatePositionState) {
                IlvMapLabel label = (IlvMapLabel)object;
                // The new position (x, y) is the top-left corner of the label's bounding box in
                // view coordinates, so the offset is the difference from the current corner.
                IlvRect bbox = label.boundingBox(getReferenceTransformer());
                float dx = x - bbox.x;
                float dy = y - bbox.y;
                // GetAnchoredLabel is expected to find the anchored label that owns this map
                // label; the offset is stored there, not on the label.
                IlvAnchoredLabel anchoredLabel
                    = IlvAnchoredLabel.GetAnchoredLabel(label);
                anchoredLabel.setLabelOffset(dx, dy);
            }

          
            public Enumeration getLabels() {
                return IlvMapLabeler.this.labels.elements();
            }

          
            public Enumeration getObstacles() {
                return IlvMapLabeler.this.obstacles.elements();
            }

          
            public IlvRect boundingBox(Object o) {
                IlvRect res = null;
                IlvTransformer transformer = getReferenceTransformer();
                // Reads the field directly, so layoutParameters must already exist; performLayout
                // creates it through getLayoutParameters before the layout runs.
                float dist = IlvMapLabeler.this.layoutParameters.getDistFromOtherObstacles();
                if(o instanceof IlvGraphic) {
                    IlvGraphic g = (IlvGraphic)o;
                    // The box is copied before being enlarged by dist on each side, e.g. a 10x4
                    // box with dist 1 becomes 12x6 starting one unit up and left.
                    res = new IlvRect(g.boundingBox(transformer));
                    res.x -= dist;
                    res.y -= dist;
                    res.width += 2*dist;
                    res.height += 2*dist;
                } else if(o instanceof IlvPoint) {
                    // A copy is transformed, so the obstacle point, which is also the label's
                    // anchor, is left as it is.
                    IlvPoint pt = new IlvPoint((IlvPoint)o);
                    if(transformer != null)
                        transformer.apply(pt);
                    // A point obstacle becomes a square of side 2*dist centred on the point; with
                    // dist 0 it has zero area.
                    res = new IlvRect(pt.x - dist,
                                      pt.y - dist,
                                      2*dist,
                                      2*dist);
                }
                // Null for objects that are neither graphics nor points.
                return res;
            }

          
            public boolean isObstacle(Object object) {
                return object instanceof IlvGraphic ||
                           object instanceof IlvPoint;
            }

          
            public boolean isLabel(Object object) {
                return object instanceof IlvMapLabel;
            }

          
            public IlvTransformer getReferenceTransformer() {
                return IlvMapLabeler.this.view.getTransformer();
            }

          
            public double getLabelOverlap(Object label1,
                                          IlvRect bbox1,
                                          Object label2,
                                          IlvRect bbox2,
                                          float spacing) {
                // Each box is widened by half the spacing on each side, so two labels count as
                // overlapping when their gap is smaller than spacing. E.g. boxes at x 0..10 and
                // 12..20 with spacing 4 give minx 10, maxx 12, a width of 2.
                float minx = Math.max(bbox1.x, bbox2.x) - .5f * spacing;
                float maxx = Math.min(bbox1.x + bbox1.width,
                                      bbox2.x + bbox2.width) + .5f * spacing;
                float miny = Math.max(bbox1.y, bbox2.y) - .5f * spacing;
                float maxy = Math.min(bbox1.y + bbox1.height,
                                      bbox2.y + bbox2.height) + .5f * spacing;

                // Returns the area of the intersection, or 0 when the widened boxes do not meet.
                return (minx < maxx &&  miny < maxy)?
                    (double)(maxx - minx) * (double)(maxy - miny) : 0;
            }

          
            public double getObstacleOverlap(Object label,
                                             IlvRect bbox1,
                                             Object obstacle,
                                             IlvRect bbox2,
                                             float spacing) {
                // Only the label box is widened, by the full spacing on each side; the obstacle
                // box is used as given.
                float minx = Math.max(bbox1.x - spacing, bbox2.x);
                float maxx = Math.min(bbox1.x + bbox1.width + spacing,
                                      bbox2.x + bbox2.width);
                float miny = Math.max(bbox1.y - spacing, bbox2.y);
                float maxy = Math.min(bbox1.y + bbox1.height + spacing,
                                      bbox2.y + bbox2.height);

                return (minx < maxx &&  miny < maxy)?
                    (double)(maxx - minx) * (double)(maxy - miny) : 0;
            }
        };
        labelLayout.attach(labelingModel);
        // Input checking of the layout is turned off; labels and descriptors are supplied
        // consistently by addLabelGraphic.
        labelLayout.setInputCheckEnabled(false);
    }

    /**
     * Returns the IlvAnnealingLabelLayout instance used for performing
     * the label layout.
     * @return The IlvAnnealingLabelLayout instance.
     */
    public IlvAnnealingLabelLayout getLabelLayout() {
        return labelLayout;
    }

    /**
     * Retuns the IlvMapLayoutParameters associated with this IlvMapLabeler
     * instance.
     * @return The IlvMapLayoutParameters associated with this IlvMapLabeler
     * instance.
     */
    public IlvMapLayoutParameters getLayoutParameters() {
        // Created lazily with the defaults, so this never returns null.
        if (layoutParameters == null)
            layoutParameters = new IlvMapLayoutParameters();
        return layoutParameters;
    }

    /**
     * Sets the IlvMapLayoutParameters to use with this IlvMapLabeler instance.
     *
     * @param parameters The map layout parameters.
     */
    public void setLayoutParameters(IlvMapLayoutParameters parameters) {
        layoutParameters = parameters;
    }

    /**
     * Adds a IlvManagerLayer which will be labelled.
     * @param layer the map layer.
     */
    public void addManagerLayer(IlvManagerLayer layer) {
        // A layer added twice is kept only once, so it is labelled once.
        if (!managerLayers.contains(layer))
            managerLayers.add(layer);
    }

    /**
     * Removes a IlvManagerLayer from those which will be labelled.
     * @param layer the map layer.
     */
    public void removeManagerLayer(IlvManagerLayer layer) {
        managerLayers.remove(layer);
    }

    /**
     * Returns an Enumeration on the IlvManagerLayers which will be
     * included in the labelling process.
     * @return An Enumeration on the IlvManagerLayers which will be
     * included in the labelling process.
     */
    public Enumeration getManagerLayers() {
        return managerLayers.elements();
    }

    private void addLabelGraphic(IlvGraphic   obj,
                                 IlvTransformer view)
        throws IllegalArgumentException {
        // Callers pass only IlvAnchoredLabel instances; anything else fails this cast.
        IlvAnchoredLabel annotatedLabel = (IlvAnchoredLabel) obj;
        IlvMapLabel label = annotatedLabel.getLabel();
        // A label not visible in the view is not laid out, but its reference is still added as an
        // obstacle.
        if (label != null && !label.isVisible(view))
            label =null;
        IlvGraphic graphicReference = null;
        IlvPoint pointReference = null;

        // Reads the field directly; it is not null here because performLayout calls
        // getLayoutParameters first.
        if(layoutParameters.isUsingGraphicReference()) {
            graphicReference = annotatedLabel.getReference();
        } else {
            pointReference = annotatedLabel.getReferencePoint();
        }
        IlvMapLayoutParameters param = getLayoutParameters();

        if(label != null) {
            IlvAnnealingPointLabelDescriptor descriptor 
                = new IlvAnnealingPointLabelDescriptor(
                    label,
                    graphicReference,
                    pointReference,
                    param.getObstacleShape(),
                    param.getHalfPathWidth(),
                    param.getHalfPathHeight(),
                    param.getMaxDistFromPath(),
                    param.getPreferredDistFromPath(),
                    param.getPreferredDirection());
            labelLayout.setLabelDescriptor(label, descriptor);
            labels.add(label);
        }
        // When the graphic reference is used but is null, a null point reference is added to the
        // obstacles.
        if(graphicReference != null)
            obstacles.add(graphicReference);
        else
            obstacles.add(pointReference);
    }

    /**
     * Performs the labelling on the {@link IlvManagerLayer}s contained
     * in the specified {@link ilog.views.IlvManagerView}.
     * @param view the specified {@link ilog.views.IlvManagerView}.
     * @return A report on the layout.
     */
    public IlvLabelLayoutReport performLayout(IlvManagerView view) {
        // Returns null without touching the labels when disabled.
        if(!enabled) { return null; }
        
        IlvMapLayoutParameters parameters = getLayoutParameters();
        labelLayout.setLabelOffset(parameters.getLabelOffset());
        labelLayout.setObstacleOffset(parameters.getObstacleOffset());
        
        // The view must be set before the layout runs, since the labeling model reads its
        // transformer.
        this.view = view;
        labels.clear();
        obstacles.clear();
        Dimension viewSize = view.getSize();
        // The return value is not used.
        view.getManager();
        IlvTransformer transformer = view.getTransformer();
        
        // Create a bounding box that correspond to the view's visible area.
        IlvRect viewRect = new IlvRect(0,
                                       0,
                                       viewSize.width,
                                       viewSize.height);
        IlvRect boundingBox = new IlvRect(viewRect);
        // Converts the view's pixel rectangle into manager coordinates, so it can be tested
        // against the graphics.
        if (transformer != null)
            transformer.boundingBox(boundingBox, true);
        
        // numLayers and count are computed but not used by the result.
        int numLayers = managerLayers.size();
        int count = 0;
        Enumeration managerLayers = this.getManagerLayers();
        while(managerLayers.hasMoreElements()) {
            IlvManagerLayer managerLayer 
                = (IlvManagerLayer)managerLayers.nextElement();
            if(managerLayer.isVisible(view)) {
                IlvGraphicEnumeration graphics = managerLayer.getElements();
                while (graphics.hasMoreElements()) {
                    IlvGraphic   graphic = graphics.nextElement();
                    if (graphic.isVisible()) {
                        if (graphic instanceof IlvAnchoredLabel) {
                            if (graphic.intersects(boundingBox,
                                                   viewRect,
                                                   transformer)) {
                                IlvMapLabel label = ((IlvAnchoredLabel)graphic).getLabel();
                                // Each label's offset is reset before layout, so the layout starts
                                // from the anchor position rather than from the previous result.
                                if (label != null)
                                    label.setOffset(0,0);
                                addLabelGraphic(graphic, transformer);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        // Labels and obstacles collected above are what the labeling model hands to the layout.
        IlvLabelLayoutReport report = labelLayout.performLayout(false, false);
        // Cleared so the view is not retained between calls.
        this.view = null;
        return report;
    }

    /**
     * Sets the enabled state of this <code>IlvMapLabeler</code>. By default,
     * the labeler is enabled. If it is disabled, it will not be executed.
     * @param enabled The enabled state of this labeler.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the enabled state of this <code>IlvMapLabeler</code>. By default,
     * the labeler is enabled. If it is disabled, it will not be executed.
     * @return The enabled state of this labeler.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
