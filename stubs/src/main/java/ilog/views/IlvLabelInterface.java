/*
 * Stand-in for the graphics framework's IlvLabelInterface: a graphic that shows a text label.
 * It holds only the members the maps library calls.
 */
package ilog.views;

public interface IlvLabelInterface {

    String getLabel();

    void setLabel(String label);

    /** Tells whether the label may hold several lines. */
    boolean supportMultiline();
}
