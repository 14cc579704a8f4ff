/*
 * Stand-in for the graphics framework's IlvApplyObject: a function applied to graphic objects
 * by a bag. It holds only the members the maps library calls.
 */
package ilog.views;

public interface IlvApplyObject {

    /** Applies the function to obj, with the argument given to the bag. */
    void apply(IlvGraphic obj, Object arg);
}
