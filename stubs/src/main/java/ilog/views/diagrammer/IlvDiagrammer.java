/*
 * Stand-in for the diagrammer framework's IlvDiagrammer: a Swing container holding a diagrammer
 * engine and the view (an IlvSDMView) that shows its grapher. It holds only the members the maps
 * library calls.
 */
package ilog.views.diagrammer;

import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMView;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JPanel;

public class IlvDiagrammer extends JPanel {

    private final IlvSDMEngine engine = new IlvSDMEngine();
    private final IlvSDMView view = new IlvSDMView(engine);
    private URL dataFile;
    private URL styleSheet;

    public IlvDiagrammer() {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
    }

    public IlvSDMEngine getEngine() {
        return engine;
    }

    public IlvSDMView getView() {
        return view;
    }

    /** The data file of the diagrammer; this stand-in records it only. */
    public void setDataFile(URL url) {
        dataFile = url;
    }

    /** The style sheet of the diagrammer; this stand-in records it only. */
    public void setStyleSheet(URL url) {
        styleSheet = url;
    }
}
