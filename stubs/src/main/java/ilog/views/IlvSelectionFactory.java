/*
 * Stand-in for the graphics framework's IlvSelectionFactory: makes the selection object of a
 * graphic. It holds only the members the maps library calls.
 */
package ilog.views;

public interface IlvSelectionFactory {

    /** The selection that shows obj selected. */
    IlvSelection makeSelection(IlvGraphic obj);
}
