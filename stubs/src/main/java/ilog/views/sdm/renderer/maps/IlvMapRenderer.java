/*
 * Stand-in for the diagrammer framework's IlvMapRenderer: the renderer that shows a map in a
 * diagrammer. Its parameter is the URL of an .ivl map file; loadData reads that map into the
 * engine's grapher through IlvMapInputStream (an image side file next to a local map is found by
 * its name). It holds only the members the maps library calls.
 */
package ilog.views.sdm.renderer.maps;

import ilog.views.maps.IlvMapInputStream;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.renderer.IlvSDMRenderer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class IlvMapRenderer extends IlvSDMRenderer {

    /** The map renderer installed in the engine, or null. */
    public static IlvMapRenderer getInstance(IlvSDMEngine engine) {
        return (IlvMapRenderer) engine.getRenderer(IlvMapRenderer.class);
    }

    public void loadData(IlvSDMEngine engine) throws Exception {
        if (getParameter() == null)
            return;
        URL url = new URL(getParameter());
        if ("file".equals(url.getProtocol())) {
            new IlvMapInputStream(new File(url.toURI()).getPath()).read(engine.getGrapher());
        } else {
            InputStream in = url.openStream();
            try {
                new IlvMapInputStream(in, (String) null).read(engine.getGrapher());
            } finally {
                in.close();
            }
        }
    }
}
