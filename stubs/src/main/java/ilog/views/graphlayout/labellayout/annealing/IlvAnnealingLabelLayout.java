/*
 * Stand-in for the graphics framework's IlvAnnealingLabelLayout, as a plain label placer. It
 * holds only the members the maps library calls.
 *
 * performLayout takes the labels of the attached labeling model in order. Each label with a
 * descriptor goes to the first of the descriptor's candidate places around its reference that
 * overlaps no label placed before it (kept labelOffset apart) and no obstacle (kept
 * obstacleOffset apart); when every candidate overlaps something, it goes to the candidate that
 * overlaps least. The model is told each place through moveLabel. Boxes come from the model,
 * once per object.
 */
package ilog.views.graphlayout.labellayout.annealing;

import ilog.views.IlvRect;
import ilog.views.graphlayout.labellayout.IlvLabelLayoutReport;
import ilog.views.graphlayout.labellayout.IlvLabelingModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

public class IlvAnnealingLabelLayout {

    private IlvLabelingModel model;
    private boolean inputCheckEnabled = true;
    private float labelOffset = 0f;
    private float obstacleOffset = 0f;
    /** Label to its descriptor. */
    private final Map descriptors = new IdentityHashMap();

    public IlvAnnealingLabelLayout() {
    }

    /** Lays out the labels of model from now on. */
    public void attach(IlvLabelingModel model) {
        this.model = model;
    }

    /**
     * When enabled (the default), a label of the model without a descriptor makes performLayout
     * fail; otherwise such a label is left where it is.
     */
    public void setInputCheckEnabled(boolean enabled) {
        inputCheckEnabled = enabled;
    }

    /** Sets the descriptor of label (null: removes it). */
    public void setLabelDescriptor(Object label, IlvAnnealingPointLabelDescriptor descriptor) {
        if (descriptor == null)
            descriptors.remove(label);
        else
            descriptors.put(label, descriptor);
    }

    /** The least distance kept between two labels. */
    public void setLabelOffset(float offset) {
        labelOffset = offset;
    }

    /** The least distance kept between a label and an obstacle. */
    public void setObstacleOffset(float offset) {
        obstacleOffset = offset;
    }

    /**
     * Places the labels of the attached model. The labels are always placed again (force) and
     * the caller redraws them (redraw is left to the model's moveLabel).
     */
    public IlvLabelLayoutReport performLayout(boolean force, boolean redraw) {
        if (model == null)
            throw new IllegalStateException("no labeling model attached");
        // The model may change an object when it computes its box, so each box is asked once.
        Map boxes = new IdentityHashMap();
        ArrayList obstacles = new ArrayList();
        for (Enumeration e = model.getObstacles(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o == null || boxes.containsKey(o) || !model.isObstacle(o))
                continue;
            IlvRect box = model.boundingBox(o);
            boxes.put(o, box);
            if (box != null)
                obstacles.add(o);
        }
        ArrayList placed = new ArrayList();
        ArrayList placedBoxes = new ArrayList();
        for (Enumeration e = model.getLabels(); e.hasMoreElements();) {
            Object label = e.nextElement();
            if (label == null || !model.isLabel(label))
                continue;
            IlvAnnealingPointLabelDescriptor d =
                (IlvAnnealingPointLabelDescriptor) descriptors.get(label);
            if (d == null) {
                if (inputCheckEnabled)
                    throw new IllegalArgumentException("no label descriptor for " + label);
                continue;
            }
            IlvRect lbox = model.boundingBox(label);
            if (lbox == null)
                continue;
            IlvRect ref = referenceBox(d, lbox, boxes);
            IlvRect[] candidates = d.candidates(ref, lbox.width, lbox.height);
            IlvRect best = null;
            double bestOverlap = Double.POSITIVE_INFINITY;
            // Each label is placed once, at the first candidate that overlaps nothing or else the
            // least overlapping one. The framework's layout instead keeps moving all labels by
            // simulated annealing, so its placements can differ from these.
            for (int i = 0; i < candidates.length; i++) {
                IlvRect c = candidates[i];
                double overlap = 0;
                for (int j = 0; j < placed.size(); j++)
                    overlap += model.getLabelOverlap(label, c, placed.get(j),
                                                     (IlvRect) placedBoxes.get(j), labelOffset);
                for (int j = 0; j < obstacles.size(); j++) {
                    Object o = obstacles.get(j);
                    overlap += model.getObstacleOverlap(label, c, o, (IlvRect) boxes.get(o),
                                                        obstacleOffset);
                }
                if (overlap < bestOverlap) {
                    best = c;
                    bestOverlap = overlap;
                    if (overlap <= 0)
                        break;
                }
            }
            if (best == null)
                continue;
            model.moveLabel(label, best.x, best.y, true);
            placed.add(label);
            placedBoxes.add(best);
        }
        return new IlvLabelLayoutReport();
    }

    /**
     * The box the label is placed around: that of its graphic or point reference, or, with
     * neither, the centre of the label's own box.
     */
    private IlvRect referenceBox(IlvAnnealingPointLabelDescriptor d, IlvRect lbox, Map boxes) {
        Object ref = d.getGraphicReference() != null
            ? (Object) d.getGraphicReference()
            : (Object) d.getPointReference();
        if (ref != null) {
            IlvRect box;
            if (boxes.containsKey(ref)) {
                box = (IlvRect) boxes.get(ref);
            } else {
                box = model.boundingBox(ref);
                boxes.put(ref, box);
            }
            if (box != null)
                return box;
        }
        return new IlvRect(lbox.x + lbox.width / 2, lbox.y + lbox.height / 2, 0, 0);
    }
}
