/*
 * Stand-in for the graphics framework's IlvGraphicEnumeration: an enumeration of graphic
 * objects (the objects of a layer or of a set). It holds only the members the maps library
 * calls.
 */
package ilog.views;

import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IlvGraphicEnumeration implements Enumeration {

    private final Object[] objects;
    private int next = 0;

    /** Enumerates a snapshot of the given graphics, so the source may change meanwhile. */
    public IlvGraphicEnumeration(Collection graphics) {
        objects = graphics.toArray();
    }

    public boolean hasMoreElements() {
        return next < objects.length;
    }

    public IlvGraphic nextElement() {
        if (next >= objects.length)
            throw new NoSuchElementException();
        return (IlvGraphic) objects[next++];
    }
}
