/*
 * Stand-in for the graphics framework's IlvLayerVisibilityFilter: a rule that may hide a layer
 * in a view (a layer shows in a view only when all its filters accept it). It holds only the
 * members the maps library calls.
 */
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public abstract class IlvLayerVisibilityFilter implements IlvPersistentObject {

    public IlvLayerVisibilityFilter() {
    }

    public IlvLayerVisibilityFilter(IlvInputStream stream) throws IlvReadFileException {
    }

    /** Tells whether layer may show in view. */
    public abstract boolean isVisible(IlvManagerLayer layer, IlvManagerView view);

    /** A filter has no fields of its own. */
    public void write(IlvOutputStream stream) throws IOException {
    }
}
