/*
 * Turns mouse, key and view-transformer events into calls on one rotate interactor, whose mode
 * decides what each gesture does. A rotate-button press starts a drag; drags update the angle, and
 * in the continuous and auto-center modes they add a delta transformer to the view at once, while
 * dynamic mode adds the whole rotation only on release. The reset button starts a rotation on
 * press and ends it on release. The pointer position recorded by plain moves becomes the rotation
 * center for key steps outside the two static modes, and transformer changes repaint the ghost's
 * old and new areas.
 */
package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Listener on the various input devices.
 */
class Listener
    implements MouseListener,
	       MouseMotionListener,
	       KeyListener,
	       TransformerListener
{

    IlvManagerViewRotateInteractor rotateInteractor;
    /**
     * Set by a rotate-button press and cleared at the end of its release; drags are ignored while
     * it is false.
     */
    private boolean dragging;
    IlvPoint mouseLocation = new IlvPoint();

    Listener(IlvManagerViewRotateInteractor r)
    {
	rotateInteractor = r;
    }
    public void mouseClicked(MouseEvent e)
    {}
    public void mouseEntered(MouseEvent e)
    {}
    public void mouseExited(MouseEvent e)
    {}
    public void mousePressed(MouseEvent e)
    {
	// The reset button is tested first, so if it equals the rotate button a press is handled as a
	// reset.
	if (e.getButton() == rotateInteractor.getResetButton()) {
	    rotateInteractor.startRotation(e.getX(), e.getY());
	    return;
	} else if (e.getButton() != rotateInteractor.getRotateButton()) 
	    return;
	dragging = true;
	switch (rotateInteractor.getMode()) {
	case IlvManagerViewRotateInteractor.DYNAMIC_MODE:
	    if (!rotateInteractor.hasGhost())
		rotateInteractor.beginRotation(e.getX(), e.getY(), true);
	    rotateInteractor.refreshGhost();
	    break;
	case IlvManagerViewRotateInteractor.DYNAMIC_CONTINUOUS_MODE:
	    if (!rotateInteractor.hasGhost())
		rotateInteractor.beginRotation(e.getX(), e.getY(), true);
	    rotateInteractor.refreshGhost();
	    break;
	case IlvManagerViewRotateInteractor.STATIC_MODE:
	    // dragging was set just above, so this is always true: the old ghost area is repainted
	    // before a new rotation begins at the press point.
	    if (dragging) 
		rotateInteractor.repaintGhost();
	    rotateInteractor.beginRotation(e.getX(), e.getY(), false);
	    rotateInteractor.updateNeedle();
	    rotateInteractor.refreshGhost();
	    break;
	}
    }

    public void mouseReleased(MouseEvent e)
    {
	if (e.getButton() == rotateInteractor.getResetButton()) {
	    rotateInteractor.endRotation();
	    return;
	} else if (e.getButton() != rotateInteractor.getRotateButton()) 
	    return;
	// In the dynamic modes a release with no matching press does nothing.
	if (rotateInteractor.isDynamicMode() && !dragging)
	    return;

	switch (rotateInteractor.getMode()) {
	case IlvManagerViewRotateInteractor.DYNAMIC_MODE:
	    rotateInteractor.hideGhost();
	    rotateInteractor.repaintGhost();
	    // During a DYNAMIC_MODE drag the view is not changed; the accumulated rotation is added to
	    // it only here, once.
	    IlvTransformer t = rotateInteractor.getRotationTransformer();
	    IlvManagerView view = rotateInteractor.getManagerView();
	    view.addTransformer(t);
	    view.repaint();
	    break;
	case IlvManagerViewRotateInteractor.DYNAMIC_CONTINUOUS_MODE:
	    rotateInteractor.hideGhost();
	    rotateInteractor.repaintGhost();
	    break;
	}

	// The static modes match no case in the switch and only clear the flag.
	dragging = false;
    }

    public void mouseDragged(MouseEvent e)
    {
	if (!dragging) return;
	switch (rotateInteractor.getMode()) {
	case IlvManagerViewRotateInteractor.DYNAMIC_MODE:
	    rotateInteractor.updateAngleFromMouse(e.getX(), e.getY());
	    rotateInteractor.refreshGhost();
	    break;
	case IlvManagerViewRotateInteractor.DYNAMIC_CONTINUOUS_MODE:
	    rotateInteractor.updateAngleFromMouse(e.getX(), e.getY());
	    // Each drag adds only the change since the previous drag, so the view follows the mouse
	    // step by step.
	    IlvTransformer t = rotateInteractor.getDeltaTransformer();
	    IlvManagerView view = rotateInteractor.getManagerView();
	    view.addTransformer(t);
	    view.repaint();
	    break;
	case IlvManagerViewRotateInteractor.STATIC_MODE:
	    rotateInteractor.repaintGhost();
	    rotateInteractor.beginRotation(e.getX(), e.getY(), false);
	    rotateInteractor.refreshGhost();
	    break;
	case IlvManagerViewRotateInteractor.STATIC_AUTOCENTER_MODE:
	    rotateInteractor.updateAngleFromMouse(e.getX(), e.getY());
	    IlvTransformer it = rotateInteractor.getDeltaTransformer();
	    IlvManagerView v = rotateInteractor.getManagerView();
	    v.addTransformer(it);
	    v.repaint();
	    break;
	}
    }

    public void mouseMoved(MouseEvent event) {
	// Only plain moves update this, so during a drag it keeps the last position before the press.
	mouseLocation.move(event.getX(), event.getY());
    }
    
    public void keyPressed(KeyEvent e) {
	if (e.getKeyCode() == rotateInteractor.getRotateClockCode()) {
	    // In the two static modes the ghost is not shown and the center is not moved to the
	    // pointer before the step.
	    if (rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_AUTOCENTER_MODE &&
		rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_MODE) {
		rotateInteractor.showGhost();
		rotateInteractor.setCenter((int) mouseLocation.x, (int) mouseLocation.y);
	    }
	    rotateInteractor.rotateStep(true);
	} else if (e.getKeyCode() == rotateInteractor.getRotateCounterClockCode()) {
	    if (rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_AUTOCENTER_MODE &&
		rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_MODE) {
		rotateInteractor.showGhost();
		rotateInteractor.setCenter((int) mouseLocation.x, (int) mouseLocation.y);
	    }
	    rotateInteractor.rotateStep(false);
	} else if (e.getKeyCode() == rotateInteractor.getResetCode()) {
	    if (rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_AUTOCENTER_MODE &&
		rotateInteractor.getMode() != IlvManagerViewRotateInteractor.STATIC_MODE) {
		rotateInteractor.showGhost();
		rotateInteractor.setCenter((int) mouseLocation.x, (int) mouseLocation.y);
	    }
	    rotateInteractor.resetRotation();
	}
	// after the key's rotation, so the needle shows the view's new angle
	rotateInteractor.updateNeedle();
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void transformerChanged(TransformerChangedEvent e)
    {
	IlvTransformer newTransformer = e.getNewValue();
	IlvTransformer oldTransformer = e.getOldValue();
	IlvManagerView view = rotateInteractor.getManagerView();
	IlvRect b = rotateInteractor.getGhostBounds();
					  
	// Repaints the ghost's old area, then maps its bounds back through the old view transformer
	// and forward through the new one, and repaints where the ghost now lies.
	view.repaint((int) b.x, (int) b.y, (int) b.width, (int) b.height);
	if (oldTransformer != null)
	    oldTransformer.inverse(b);
	if (newTransformer != null)
	    newTransformer.apply(b);
	view.repaint((int) b.x, (int) b.y, (int) b.width, (int) b.height);
	rotateInteractor.repaint();
    }
}
