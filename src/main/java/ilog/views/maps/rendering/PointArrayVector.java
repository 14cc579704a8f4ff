package ilog.views.maps.rendering;

import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPointArray;

import java.util.ArrayList;

/**
 * Accumulates the point arrays (polylines, or the rings of a path) built by
 * a curve parser: {@link #startArray} opens a new array and
 * {@link #addPoint} adds a point to the last opened one.
 */
class PointArrayVector {
    // One ArrayList of IlvPoint per array.
    private ArrayList arrays = new ArrayList();
    /**
     * This is either null or the last element of arrays. addPoint relies on that to append to the
     * newest array.
     */
    private ArrayList current = null;

    /**
     * Opens a new, empty array that the next points are added to.
     */
    void startArray() {
        current = new ArrayList();
        arrays.add(current);
    }

    /**
     * Adds a point to the last opened array; an array is opened if there is
     * none. The point is stored, not copied.
     */
    void addPoint(IlvPoint point) {
        // Opening an array implicitly lets a parser add points without calling startArray first.
        if (current == null)
            startArray();
        // The same IlvPoint object is kept, so changing it afterwards changes the stored array.
        current.add(point);
    }

    /**
     * Returns the number of arrays.
     */
    int getArrayCount() {
        return arrays.size();
    }

    /**
     * Returns the points of the last opened array, or an empty array if there
     * is none.
     */
    IlvPoint[] getPoints() {
        if (current == null)
            return new IlvPoint[0];
        // Only the last opened array is returned, as a new array. Earlier arrays are reached
        // through getPointArrays.
        return (IlvPoint[]) current.toArray(new IlvPoint[current.size()]);
    }

    /**
     * Returns all the arrays as point arrays.
     */
    IlvPointArray[] getPointArrays() {
        int count = arrays.size();
        IlvPointArray[] result = new IlvPointArray[count];
        for (int i = 0; i < count; i++) {
            ArrayList points = (ArrayList) arrays.get(i);
            // Each list is copied into a new IlvPoint array, while the points themselves stay
            // shared.
            result[i] = new IlvPointArray((IlvPoint[])
                points.toArray(new IlvPoint[points.size()]), false);
        }
        return result;
    }

    /**
     * Removes all the arrays.
     */
    void clear() {
        arrays.clear();
        // Resetting current makes the next addPoint open a new array instead of appending to a
        // list that was just removed.
        current = null;
    }
}
