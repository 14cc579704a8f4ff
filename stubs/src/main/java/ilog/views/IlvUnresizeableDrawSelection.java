/*
 * Stand-in for the graphics framework's IlvUnresizeableDrawSelection: the selection of an object
 * that cannot be resized, drawn as its four corner handles only. It holds only the members the
 * maps library calls.
 */
package ilog.views;

public class IlvUnresizeableDrawSelection extends IlvDrawSelection {

    public IlvUnresizeableDrawSelection(IlvGraphic object) {
        super(object);
    }

    boolean isHandle(int i, int j) {
        return i != 1 && j != 1;
    }
}
