/*
 * Stand-in for the graphics framework's IlvGraphicBag: something that holds graphic objects
 * (a manager, a graphic set). It holds only the members the maps library calls.
 */
package ilog.views;

public interface IlvGraphicBag {

    /** Adds obj to the bag, repainting it if redraw. */
    void addObject(IlvGraphic obj, boolean redraw);

    /** Removes obj from the bag, repainting its place if redraw. */
    void removeObject(IlvGraphic obj, boolean redraw);

    /**
     * Applies f to obj (with arg) while keeping the bag's indexes and bounds right; repaints
     * the old and new places if redraw.
     */
    void applyToObject(IlvGraphic obj, IlvApplyObject f, Object arg, boolean redraw);

    /** The bag holding this bag, or null for a top-level bag. */
    IlvGraphicBag getGraphicBag();
}
