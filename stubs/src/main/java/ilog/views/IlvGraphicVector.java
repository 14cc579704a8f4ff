/*
 * Stand-in for the graphics framework's IlvGraphicVector: a growable list of graphic objects.
 * It holds only the members the maps library calls.
 */
package ilog.views;

import java.util.ArrayList;

public class IlvGraphicVector {

    private final ArrayList list = new ArrayList();

    public IlvGraphicVector() {
    }

    public void addElement(IlvGraphic g) {
        list.add(g);
    }

    public IlvGraphic elementAt(int index) {
        return (IlvGraphic) list.get(index);
    }

    public int size() {
        return list.size();
    }
}
