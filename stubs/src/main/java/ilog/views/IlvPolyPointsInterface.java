/*
 * Stand-in for the graphics framework's IlvPolyPointsInterface: a graphic defined by a list of
 * points that can be edited one by one. It holds only the members the maps library calls (and
 * those IlvPolyPointsSelection and IlvPolyPointsEdition need to work).
 */
package ilog.views;

public interface IlvPolyPointsInterface {

    /** The number of points. */
    int getPointsCardinal();

    /** A new point: point index seen through t (null means identity). */
    IlvPoint getPointAt(int index, IlvTransformer t);

    /** Moves point index to (x, y), given in the coordinates seen through t. */
    void movePoint(int index, float x, float y, IlvTransformer t);

    /** Tells whether points may be inserted. */
    boolean allowsPointInsertion();

    /** Tells whether points may be removed. */
    boolean allowsPointRemoval();

    /** Inserts a point at index, at (x, y) given in the coordinates seen through t. */
    void insertPoint(int index, float x, float y, IlvTransformer t);

    /** Removes point index; t is the transformer of the view the edit is made in. */
    void removePoint(int index, IlvTransformer t);
}
