/*
 * Stand-in for the graphics framework's IlvLabelingModel: what a label layout sees of the
 * labels it places and of the obstacles they must avoid. It holds only the members the maps
 * library implements (labelling/IlvMapLabeler subclasses it anonymously) and that the label
 * layout (annealing.IlvAnnealingLabelLayout) calls.
 *
 * Boxes are in the coordinates of getReferenceTransformer (view pixels). moveLabel receives the
 * top-left corner of the place chosen for the box that boundingBox gives for the label.
 */
package ilog.views.graphlayout.labellayout;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.util.Enumeration;

public abstract class IlvLabelingModel {

    public IlvLabelingModel() {
    }

    /** The labels to place. */
    public abstract Enumeration getLabels();

    /** The obstacles the labels must not cover. */
    public abstract Enumeration getObstacles();

    public abstract boolean isLabel(Object object);

    public abstract boolean isObstacle(Object object);

    /** The box of a label or an obstacle. */
    public abstract IlvRect boundingBox(Object object);

    /** Moves label so that the top-left corner of its box is at (x, y). */
    public abstract void moveLabel(Object label, float x, float y, boolean updatePositionState);

    /** The transformer from the objects' coordinates to those of the boxes. */
    public abstract IlvTransformer getReferenceTransformer();

    /** How much two labels overlap (0: not at all), keeping spacing between them. */
    public abstract double getLabelOverlap(Object label1, IlvRect bbox1,
                                           Object label2, IlvRect bbox2, float spacing);

    /** How much a label overlaps an obstacle (0: not at all), keeping spacing between them. */
    public abstract double getObstacleOverlap(Object label, IlvRect bbox1,
                                              Object obstacle, IlvRect bbox2, float spacing);
}
