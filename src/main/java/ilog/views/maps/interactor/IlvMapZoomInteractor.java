package ilog.views.maps.interactor;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.interactor.IlvDragRectangleInteractor;
import ilog.views.interactor.IlvPermanentInteractorInterface;
import ilog.views.interactor.IlvUnZoomViewInteractor;
import ilog.views.interactor.IlvZoomViewInteractor;
import ilog.views.interactor.RectangleDraggedEvent;
import ilog.views.interactor.RectangleDraggedListener;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * This interactor zooms in or out around a map. The user can do the following
 * actions with the mouse: 
 * <ul> 
 * <li>Click (press and release the mouse button
 * without moving it) to zoom in by a factor of 1.5. 
 * </li> 
 * <li>Click (press and
 * release the mouse button without moving it) with the Meta modifier (for
 * example, the right mouse button) to zoom out by a factor of 1.5.</li>
 * 
 *  <li>Click (press and release
 * the mouse button on one corner of a rectangle and drag it to the diagonal
 * corner) to zoom in around the area enclosed by the rectangle.</li> </ul> <p>
 * 
 * The center of the zoom is the pointer location, if the pointer is in the
 * view, or the center of the view otherwise.
 * 
 * <p>
 * By default, pressing the up arrow key zooms in by a factor of 1.5, 
 * pressing the down arrow key zooms out by the same factor. 
 * Call setZoomInKeyCode() and setZoomOutKeyCode() to change these keys.
 * 
 * <p>
 * If you want the interactor to stay in place after a zoom with the mouse, 
 * call the setPermanent(true) method. Otherwise the interactor is popped 
 * from the view after each zoom with the mouse.
 * 
 * For more information, see the IlvPermanentInteractorInterface class.
 * 
 * <p>
 * This interactor has an IlvUnZoomViewInteractor inside. Pressing 
 * the Ctrl key temporarily switches to a mode that zooms out. 
 */
public class IlvMapZoomInteractor
	extends IlvDragRectangleInteractor
	implements IlvPermanentInteractorInterface 
{

	private static final long   serialVersionUID         = 7000101656032478919L;

	// Attached together with this interactor; holds the permanent flag.
	ZoomViewInteractor zoomInteractor = new ZoomViewInteractor();
	private int                 zoomInKeyCode            = KeyEvent.VK_UP;
	private int                 zoomOutKeyCode           = KeyEvent.VK_DOWN;
	double                      zoomFactor               = 1.5;

	KListener                   keyHandler               = new KListener();
	MMListener                  mouseMotionHandler       = new MMListener();
	IlvPoint                    mouseLocation            = new IlvPoint();

	IlvUnZoomViewInteractor     unZoomInteractor;

	/**
	 * Build the interactor.
	 */
	public IlvMapZoomInteractor() {
		

		// The Meta bit is accepted so that a Meta click (for example, the right button) also
		// starts a drag and reaches the listener below as a zoom out.
		setStartDragModifier(MouseEvent.BUTTON1_MASK | MouseEvent.META_MASK);
		addRectangleDraggedListener(new RectangleDraggedListener() {
			public void rectangleDragged(RectangleDraggedEvent rde) {
				IlvRect rect = rde.getRectangle();
				// Only drags under 10 units in either direction count as clicks; larger rectangles
				// are handled by fireRectangleDraggedEvent as a zoom to the area.
				if (rect.width < 10.0f || rect.height < 10.0f) {
					if ((rde.getOriginalEvent().getModifiers() & MouseEvent.META_MASK) == 0) {
						zoomIn();
					} else {
						zoomOut();
					}
				}
			}

		});
	}

	/**
	 * Attach the interactor to the view.
	 */
	protected void attach(IlvManagerView view) {
		super.attach(view);
		// When the view keeps its aspect ratio, the dragged rectangle is constrained to the view's
		// proportions, e.g. 800x400 gives a ratio of 2.0; a zero dimension would divide by zero,
		// so the ratio is left unchanged then.
		if (view.isKeepingAspectRatio()) {
			Dimension viewSize = view.getSize();
			if (viewSize.height != 0 && viewSize.width != 0) {
				float ratio = (float) viewSize.width / (float) viewSize.height;
				setRectangleAspectRatio(ratio);
			}
		} else {
			// A ratio of 0 lets the user drag a rectangle of any shape.
			setRectangleAspectRatio(0);
		}
		zoomInteractor.attach(view);
		// Focus is requested so the zoom keys and the Ctrl switch receive key events without a
		// prior click.
		view.requestFocus();
		addKeyListener(keyHandler);
		addMouseMotionListener(mouseMotionHandler);
		installKeyListener(true);
	}

	/**
	 * Detach the interactor from the view.
	 */
	protected void detach() {
		// The Ctrl listener is removed before super.detach() because installKeyListener reads the
		// view through getManagerView().
		installKeyListener(false);
		super.detach();
		zoomInteractor.detach();
		removeKeyListener(keyHandler);
	}

	/**
	 * When a user has selected a portion of the view, this method sets the
	 * viewport to show this portion of the view with the current aspect ratio.
	 * 
	 * @param rect
	 *            The rectangle drawn by the user.
	 * @param event
	 *            The event received when the mouse has been released.
	 */
	protected void fireRectangleDraggedEvent(IlvRect rect, MouseEvent event) {
		IlvManagerView view = getManagerView();
		Dimension size = view.getSize();
		IlvRect rect_ = new IlvRect(rect);
		// The rectangle is mapped through the transformer before the 10-unit click test, so the
		// test, the zoom below and the listeners work on this copy (in view coordinates).
		getTransformer().boundingBox(rect_, false);
		// An empty view is also treated as a click, which keeps the ratios below from being
		// computed against a zero size.
		if (Math.min(size.width, size.height) == 0.0 || rect_.width < 10.0f || rect_.height < 10.0f) {
			// magnify and un-magnify
			rect_.width = 0;
			super.fireRectangleDraggedEvent(rect_, event); // => zoom in or out by the zoom factor
			// go back to previous interactor
			if ((!this.isPermanent()) && (getManagerView() != null)) {
				getManagerView().popInteractor();
			}
		} else {
			// zoom to the dragged rectangle
			IlvTransformer t = new IlvTransformer();
			// Scale so the rectangle fills the view, e.g. a 200x100 rectangle in an 800x600 view
			// gives 4.0 and 6.0.
			double ratiox = (double) size.width / (double) rect_.width;
			double ratioy = (double) size.height / (double) rect_.height;
			if (view.isKeepingAspectRatio()) {
				// With aspect kept, the smaller ratio (4.0 above) is used on both axes so the
				// whole rectangle stays visible.
				ratioy = ratiox = Math.min(ratiox, ratioy);
			}
			// The translation moves the rectangle's top-left corner to the view origin after
			// scaling.
			t.setValues(ratiox, 0.0, 0.0, ratioy, -ratiox * rect_.x, -ratioy * rect_.y);
			view.addTransformer(t);
			// Listeners are notified after the view has been transformed.
			super.fireRectangleDraggedEvent(rect_, event);
			// go back to previous interactor
			if ((!this.isPermanent()) && (getManagerView() != null)) {
				getManagerView().popInteractor();
			}
			view.repaint();
		}
	}

	/**
	 * Returns <code>true</code> if this interactor is a permanent interactor.
	 * 
	 * @see IlvZoomViewInteractor#isPermanent()
	 */
	public final boolean isPermanent() {
		// The permanent flag lives on the inner zoom interactor so both share one setting.
		return zoomInteractor.isPermanent();
	}

	/**
	 * Sets the permanent flag.
	 * 
	 * @param permanent
	 *            If <code>true</code>, this interactor is always in place.
	 * @see IlvZoomViewInteractor#setPermanent(boolean)
	 */
	public final void setPermanent(boolean permanent) {
		zoomInteractor.setPermanent(permanent);
	}

	/**
	 * Returns the key code bound to the procedure of zooming in. 
	 * By default, the <code>VK_UP</code> key zooms in.
	 * @return The key code.
	 */
	public int getZoomInKeyCode() {
		return zoomInKeyCode;
	}



	/**
	 * Changes the key code of the key bound to zooming in.
	 * 
	 * @param keyCode
	 *            The new key code.
	 */
	public void setZoomInKeyCode(int keyCode) {
		zoomInKeyCode = keyCode;
	}

	/**
	 * Returns the key code bound to the procedure of zooming out. 
	 * By default, the <code>VK_DOWN</code> code zooms out.
	 * @return The key code.
	 */
	public int getZoomOutKeyCode() {
		return zoomOutKeyCode;
	}



	/**
	 * Changes the key code of the key bound to zooming out.
	 * 
	 * @param keyCode
	 *            The new key code.
	 */
	public void setZoomOutKeyCode(int keyCode) {
		zoomOutKeyCode = keyCode;
	}
	
	/**
	 * Uses the last position from mouseMoved; 0 and the view width or height are excluded, so a
	 * location on the border or never set counts as outside.
	 */
	boolean isPointerInView(){
		IlvManagerView view = getManagerView();
		if (view == null)
			return false;
		else
			return mouseLocation.x > 0 && 
				mouseLocation.y > 0 &&
				mouseLocation.x < view.getWidth() && 
				mouseLocation.y < view.getHeight();
	}
	
	void zoomIn(){
		IlvManagerView view = getManagerView();
		IlvPoint center = null;
		if (isPointerInView())
			center = mouseLocation;
		else
			center = new IlvPoint(view.getWidth() / 2f, view.getHeight() / 2f);
		// A factor of 1.5 magnifies by 1.5 around the chosen center; zoomOut applies 1/1.5 to undo
		// it.
		getManagerView().zoom(center, zoomFactor, zoomFactor, true);
	}
	
	void zoomOut(){
		IlvManagerView view = getManagerView();
		IlvPoint center = null;
		if (isPointerInView())
			center = mouseLocation;
		else
			center = new IlvPoint(view.getWidth() / 2f, view.getHeight() / 2f);
		getManagerView().zoom(center, 1 / zoomFactor, 1 / zoomFactor, true);
	}
	
	void setMouseLocation(int x, int y){
		mouseLocation.setLocation(x, y);
	}
	
	IlvUnZoomViewInteractor getUnZoomInteractor(){
		// Created lazily on the first Ctrl press and then reused.
		if (unZoomInteractor == null)
			unZoomInteractor = createUnZoomInteractor();
		return unZoomInteractor;
	}
	
	private IlvUnZoomViewInteractor createUnZoomInteractor(){
		IlvUnZoomViewInteractor unZoom = new IlvUnZoomViewInteractor();
		unZoom.addRectangleDraggedListener(new RectangleDraggedListener() {
			public void rectangleDragged(RectangleDraggedEvent rde) {
				IlvRect rect = rde.getRectangle();
				// Only clicks are handled here; larger drags are left to the unzoom interactor
				// itself.
				if (rect.width < 10.0f || rect.height < 10.0f)
					zoomOut();
			}

		});
		// Permanent, so it stays until Ctrl is released and the key listener pops it.
		unZoom.setPermanent(true);
		return unZoom;
	}
	/**
	 * Pushes the unzoom interactor while Ctrl is held and pops it on release, so the interactor
	 * underneath comes back.
	 */
	KeyListener ctrlKeyListener = new KeyListener() {
		
		public void keyTyped(KeyEvent arg0) { }
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_CONTROL){
				IlvManagerView view = getManagerView();
				view.popInteractor();
			}
		}
		
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_CONTROL){
				IlvManagerView view = getManagerView();
				// Checking the current interactor keeps key auto-repeat from pushing the unzoom
				// interactor more than once.
				if (view.getInteractor() != unZoomInteractor)
					view.pushInteractor(getUnZoomInteractor());
			}
		}
		
	};
	
	// Installs or removes a key listener on the view that switches to an 
	// interactor that zooms out while the Ctrl key is pressed.  
	void installKeyListener(boolean onoff){
		IlvManagerView view = getManagerView();
		if (onoff)
			view.addKeyListener(ctrlKeyListener);
		else
			view.removeKeyListener(ctrlKeyListener);
	}
	
	private class KListener implements KeyListener {
		
		private final IlvMapZoomInteractor owner = IlvMapZoomInteractor.this;

		public void keyTyped(KeyEvent event){
			
		}

		public void keyPressed(KeyEvent event){
			int kc = event.getKeyCode();
			// The zoom-in key is checked first, so if both key codes are set to the same key it
			// zooms in.
			if (kc == owner.getZoomInKeyCode())
				zoomIn();
			else if (kc == owner.getZoomOutKeyCode())
				zoomOut();
		}
		
		public void keyReleased(KeyEvent event){
			
		}
	}
	
	private class MMListener implements MouseMotionListener {

		private final IlvMapZoomInteractor owner = IlvMapZoomInteractor.this;
		
		public void mouseDragged(MouseEvent e) {
			
		}

		public void mouseMoved(MouseEvent e) {
			// Tracked so click and key zooms center on the pointer.
			owner.setMouseLocation(e.getX(), e.getY());
		}
		
	}
	
	/**
	 * Widens attach and detach to public so the outer interactor can drive it directly.
	 */
	static class ZoomViewInteractor extends IlvZoomViewInteractor {
		
		public void attach(IlvManagerView view){
			super.attach(view);
		}
		public void detach(){
			super.detach();
		}
	}

}
