/*
 * Stand-in for the diagrammer framework's IlvSDMRenderer: a renderer installed in a diagrammer
 * engine, with a parameter (for the map renderer, the URL of its data). loadData is the hook the
 * engine calls to load the renderer's data; this plain one loads nothing. It holds only the
 * members the maps library calls.
 */
package ilog.views.sdm.renderer;

import ilog.views.sdm.IlvSDMEngine;

public class IlvSDMRenderer {

    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /** Loads the renderer's data into the engine's grapher. */
    public void loadData(IlvSDMEngine engine) throws Exception {
    }
}
