/*
 * Stand-in for the graphics framework's TransformerChangedEvent: the transformer of a view
 * changed. It holds only the members the maps library calls.
 */
package ilog.views.event;

import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;

import java.util.EventObject;

public class TransformerChangedEvent extends EventObject {

    private final IlvTransformer oldValue;
    private final IlvTransformer newValue;

    public TransformerChangedEvent(IlvManagerView view, IlvTransformer oldValue,
                                   IlvTransformer newValue) {
        super(view);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public IlvTransformer getOldValue() {
        return oldValue;
    }

    public IlvTransformer getNewValue() {
        return newValue;
    }
}
