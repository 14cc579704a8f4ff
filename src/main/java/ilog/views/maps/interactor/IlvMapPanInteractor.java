package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.interactor.IlvPanInteractor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This class allows the user to switch easily  between a map interactor and
 * an  {@link ilog.views.interactor.IlvPanInteractor IlvPanInteractor} that
 * lets the user translate a
 * view by  keeping the space bar pressed. While the space bar is down,
 * the  pan interactor is
 * in effect.
 */
public class IlvMapPanInteractor
{
    boolean panning;
    IlvPanInteractor panInteractor;
    IlvManagerView view;

    public IlvMapPanInteractor() {}

    /**
     * Sets the view that this interactor applies to.
     * @param view The view.
     */
    public void setView(IlvManagerView view) {
        this.view = view;
        view.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {}
                public void keyPressed(KeyEvent e) {
                    // The space bar auto-repeats, so the panning flag makes only the first press
                    // push the pan interactor, and nothing is pushed if it is already current.
                    if (!panning && e.getKeyCode() == KeyEvent.VK_SPACE) {
                        IlvManagerViewInteractor curr = 
                            IlvMapPanInteractor.this.view.getInteractor();
                        if (curr == null ||curr != panInteractor) {
                            // Pushing rather than replacing keeps the previous interactor on the
                            // stack so release can pop back to it.
                            activatePan(false);
                            panning = true;
                        }
                    }
                }
                public void keyReleased(KeyEvent e) {
                    if (panning && e.getKeyCode() == KeyEvent.VK_SPACE) {
                        IlvMapPanInteractor.this.view.popInteractor();
                        panning = false;
                    }
                }
            });
        view.addFocusListener(new FocusListener() {
                // Losing focus means the space release may never arrive, so the pan interactor is
                // popped here to avoid staying in pan mode.
                public void focusLost(FocusEvent e) {
                    if (panning) {
                        IlvMapPanInteractor.this.view.popInteractor();
                        panning = false;
                    }
                }
                public void focusGained(FocusEvent e) { }
            });
    }

    protected IlvPanInteractor createPanInteractor() {
        return new IlvPanInteractor();
    }

    void activatePan(boolean replace) {
        if (replace) {
            view.setInteractor(getPanInteractor());
        } else {
            view.pushInteractor(getPanInteractor());
        }
    }

    /**
     * Created lazily through createPanInteractor so subclasses can supply their own, and reused
     * afterwards.
     */
    private IlvPanInteractor getPanInteractor() {
        if (panInteractor == null) {
            panInteractor = createPanInteractor();
        }
        return panInteractor;
    }
}
