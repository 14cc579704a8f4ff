/*
 * Stand-in for the graphics framework's IlvJHiddenPrintWindowFactory: makes a container that is
 * never on screen but counts as displayed, so that components put in it lay out and paint
 * (off-screen rendering, printing, also without a display). It holds only the members the maps
 * library calls.
 */
package ilog.views.util.swing;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

public class IlvJHiddenPrintWindowFactory {

    private IlvJHiddenPrintWindowFactory() {
    }

    /**
     * A new hidden container (a panel with a border layout, made displayable, that reports
     * itself visible and showing).
     */
    public static Container createHiddenPrintWindow() {
        HiddenWindow window = new HiddenWindow();
        window.addNotify();
        return window;
    }

    private static final class HiddenWindow extends JPanel {
        HiddenWindow() {
            super(new BorderLayout());
            setDoubleBuffered(false);
        }

        public boolean isVisible() {
            return true;
        }

        public boolean isShowing() {
            return isDisplayable();
        }
    }
}
