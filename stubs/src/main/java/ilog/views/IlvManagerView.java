/*
 * Stand-in for the graphics framework's IlvManagerView: a Swing component that shows a manager
 * through a transformer. It holds only the members the maps library calls.
 */
package ilog.views;

import javax.swing.JComponent;

public class IlvManagerView extends JComponent {

    private IlvManager manager;
    private IlvTransformer transformer = new IlvTransformer();

    public IlvManagerView() {
        this(new IlvManager());
    }

    public IlvManagerView(IlvManager manager) {
        this.manager = manager;
    }

    public IlvManager getManager() {
        return manager;
    }

    public void setManager(IlvManager manager) {
        this.manager = manager;
        repaint();
    }

    public IlvTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(IlvTransformer t) {
        transformer = new IlvTransformer(t);
        repaint();
    }
}
