/*
 * Stand-in for the diagrammer framework's IlvSDMView: the manager view of a diagrammer engine,
 * showing the engine's grapher. It holds only the members the maps library calls.
 */
package ilog.views.sdm;

import ilog.views.IlvManagerView;

public class IlvSDMView extends IlvManagerView {

    private final IlvSDMEngine engine;

    public IlvSDMView(IlvSDMEngine engine) {
        super(engine.getGrapher());
        this.engine = engine;
    }

    public IlvSDMEngine getSDMEngine() {
        return engine;
    }
}
