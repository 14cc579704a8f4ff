/*
 * Stand-in for the graphics framework's IlvObjectInteractorContext: what an object interactor
 * works through, the view the event happened in. It holds only the members the maps library
 * calls (and those IlvPolyPointsEdition needs).
 */
package ilog.views;

public class IlvObjectInteractorContext {

    private final IlvManagerView view;

    public IlvObjectInteractorContext(IlvManagerView view) {
        this.view = view;
    }

    public IlvManagerView getManagerView() {
        return view;
    }

    /** The transformer of the view (manager coordinates to view pixels). */
    public IlvTransformer getTransformer() {
        return view.getTransformer();
    }
}
