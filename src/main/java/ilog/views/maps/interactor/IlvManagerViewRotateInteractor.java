package ilog.views.maps.interactor;

import ilog.views.IlvGraphicUtil;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.IlvUtil;
import ilog.views.maps.beans.IlvJCompass;
import ilog.views.util.IlvImageUtil;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

/**
 * This class defines a compass that allows the user to rotate an 
        IlvManagerView graphically.  The view can be rotated dynamically by
        dragging the compass with the left mouse button, or statically by simply 
        pressing a mouse button.  The view can be returned to its original 
        orientation by pressing another mouse button.  
 * <p>
        <strong>Static rotation.</strong> When the interactor is in static mode, 
        the compass does not move with cursor.  The first time mouse button n 
        (by default, n=1, the left mouse button) is pressed, the rotation of the 
        compass is initiated. The clockwise rotation key (by default, the right
        arrow key) causes the view to rotate clockwise. The counterclockwise
        rotation key (by default, the left arrow key) causes the view to rotate
        counter-clockwise. The reset key (by default, ESCAPE) resets the
        rotation.  The mouse button n can be released at 
        any time, but remember that the rotation is still active.  Click mouse 
        button n again to deactivate the compass.  Clicking any other mouse button,
        on the other hand, immediately deactivates and resets the compass.   
 * <p>
        <strong>Dynamic rotation.</strong> This mode is active when the interactor
        is in either dynamic mode ({@link #DYNAMIC_MODE DYNAMIC_MODE}) or dynamic 
        continuous mode ({@link #DYNAMIC_CONTINUOUS_MODE DYNAMIC_CONTINUOUS_MODE}).  
        The mouse button n can be pressed and dragged. The rotation of the compass
        is initiated when the drag starts and ends when the mouse button is released.
        Pressing any other mouse button aborts the rotation and recenters the view. 
        
        The <strong>mode</strong> of the interactor can be set using method {@link #setMode(int) 
        setMode}. The constants available are {@link #DYNAMIC_MODE DYNAMIC_MODE}, 
        {@link #DYNAMIC_CONTINUOUS_MODE DYNAMIC_CONTINUOUS_MODE}, {@link #STATIC_MODE 
        STATIC_MODE} and {@link #STATIC_AUTOCENTER_MODE STATIC_AUTOCENTER_MODE}. The 
        default mode is <code>DYNAMIC_MODE</code>.  Note that in 
        static-autocenter mode, the <code>IlvManagerViewRotateInteractor</code> is 
        objectified while the interactor is in effect.
 * <p>
        <strong>Change the rotating compass's appearance.</strong> The default 
        appearance of the rotating compass can be changed by creating an {@link 
        IlvPublicCompass} object and calling method {@link #setCompass setCompass} 
        to associate it with the interactor. Calls to 
        {@link ilog.views.maps.decoration.IlvCompass} methods can then be used to
        change its appearance. 
 * <p>
        <strong>Note.</strong> The IlvManagerViewRotateInteractor can only be
        attached to an {@link IlvManagerView}.
 * @see ilog.views.maps.decoration.IlvCompass
 */
public class IlvManagerViewRotateInteractor extends IlvManagerViewInteractor
{
    private static final long serialVersionUID = -3536609354960689051L;
    IlvPoint center = new IlvPoint();
    boolean active;
    IlvPublicCompass compass;
    Image ghostImage;
    int width = 64;
    int height = 64;
    private Listener listener = new Listener(this);
    private double rotationAngle;
    private double angleDelta;
    private int savedScreenX;
    private int savedScreenY;
    private FontRenderContext fontContext =
        new FontRenderContext(null, true, true);
    private int labelHeight = height/4;
    boolean pending;
    private int mode = DYNAMIC_MODE;

    /**
     * Dynamic mode: the mouse button can be pressed, then dragged and released. 
     * The interaction ends when the mouse button is released.
     */
    public final static int DYNAMIC_MODE = 0;

    /**
     * Dynamic continuous mode: the mouse button can be pressed, then dragged and released. 
     * Pressing the mouse button again stops the interaction. (The 
     * {@link #DYNAMIC_MODE DYNAMIC_MODE} mode is inactive in this mode.)
     */
    public final static int DYNAMIC_CONTINUOUS_MODE = 1;

    /**
     * Static mode: the mouse button can be pressed and released w/o dragging. 
     * Pressing the mouse button again causes the compass to recenter in the 
     * view and the interaction to end.
     */
    public final static int STATIC_MODE = 2;

    /**
     * Static autocenter mode: the  <code>IlvManagerViewRotateInteractor</code> 
     * is objectified while the interactor is in effect.
     */
    public final static int STATIC_AUTOCENTER_MODE = 3;

    private boolean robotActive;
    private double rotateStep = 5.0;
    private int rotateCounterClockCode = KeyEvent.VK_LEFT;
    private int rotateClockCode = KeyEvent.VK_RIGHT;
    private int resetCode = KeyEvent.VK_ESCAPE;
    private int rotateButton = MouseEvent.BUTTON1;
    private int resetButton = MouseEvent.BUTTON3;
    private boolean ghostVisible;
    private boolean useImageGhost = true;
    static DecimalFormat degreeFormat = new DecimalFormat("000");
    static DecimalFormat minuteFormat = new DecimalFormat("00");
    private boolean repaintOnAttach;

    /**
     * Creates a new <code>IlvManagerViewRotateInteractor</code>.
     * <p>
     * When creating a static interactor with this method, the view attached 
     * to this interactor MUST have focus. If the view cannot have focus, key 
     * events (the rotation keys and the reset key can be used to rotate the view)
     * will not be sent to the interactor.
     * @see #setMode
     */
    public IlvManagerViewRotateInteractor() {
	addMouseListener(listener);
	addMouseMotionListener(listener);
	addKeyListener(listener);
	compass = new IlvPublicCompass();
	compass.setCartographicNeedleStyle(IlvJCompass.NEEDLE_STYLE_COMPASS_ROSE);
	compass.setGeographicNeedleStyle(IlvJCompass.NEEDLE_STYLE_COMPASS);
	compass.setSize(width, height);
	compass.setDecorationBackground(null);
	setXORGhost(false);
    }

    boolean isGhostVisible() {
	return ghostVisible;
    }
    
    /**
     * Sets the compass to be used by this rotate interactor.
     * You may declare an instance of a renderable compass, modify its
     * look and associate it with the <code>IlvManagerViewRotateInteractor</code> using this
     * method.
     */
    public void setCompass(IlvPublicCompass compass) {
	this.compass = compass;
    }

    /**
     * Returns a reference to the compass that is used by the interactor
     * when interacting with a view. You can used this reference to alter
     * how the compass looks.
     * <pre><code>
     * IlvManagerViewRotateInteractor rotateInter =
     *     new IlvManagerViewRotateInteractor();
     *
     * IlvPublicCompass compass = rotateInter.getCompass();
     * compass.setCartographicForeground(Color.red);
     *
     * // ...
     * </code></pre>
     *
     * @return The compass.
     */
    public IlvPublicCompass getCompass() {
	return compass;
    }

    /**
     * Returns the mouse button used to turn the compass. By default, 
     * it is the left mouse button (1).
     * @see #setRotateButton
     */
    public int getRotateButton() {
	return rotateButton;
    }

    /**
     * Sets the mouse button used to turn the compass.
     * @param b can be 1 (left button), 2 (middle button) or 3 (right
     * button).
     * @see #getRotateButton
     */
    public void setRotateButton(int b) {
	rotateButton = b;
    }

    /**
     * Returns the mouse button used to reset the compass. By default, 
     * it is the right mouse button (3).
     * @see #setResetButton
     */
    public int getResetButton() {
	return resetButton;
    }

    /**
     * Sets the mouse button used to reset the compass.
     * @param b can be 1 (left button), 2 (middle button) or 3 (right
     * button).
     * @see #getResetButton
     */
    public void setResetButton(int b) {
	resetButton = b;
    }

    /**
     * The keystroke used to peform incremental counterclockwise 
     * rotations. By default this is the KeyEvent.VK_LEFT key. 
     * @see #setRotateCounterClockCode
     */
    public int getRotateCounterClockCode() {
	return rotateCounterClockCode;
    }

    /**
     * Sets the key used to perform counterclockwise rotations.
     * This code is compared with the KeyEvent.getKeyCode() value.
     * @param code can be KeyEvent.VK_LEFT or any other valid
     * key code.
     * @see #getRotateCounterClockCode
     */
    public void setRotateCounterClockCode(int code) {
	rotateCounterClockCode = code;
    }

    /**
     * Returns the keystroke used to perform incremental clockwise 
     * rotations. Default is KeyEvent.VK_RIGHT.
     * @see #setRotateClockCode
     */
    public int getRotateClockCode() {
	return rotateClockCode;
    }

    /**
     * Sets the key used to perform clockwise rotations.
     * This code is compared with the KeyEvent.getKeyCode() value.
     * @param code can be KeyEvent.VK_RIGHT or any other valid
     * key code.
     * @see #getRotateClockCode
     */
    public void setRotateClockCode(int code) {
	rotateClockCode = code;
    }

    /**
     * Returns the key used to reset the compass. Default 
     * is KeyEvent.VK_ESCAPE.
     * @see #setResetCode
     */
    public int getResetCode() {
	return resetCode;
    }

    /**
     * Sets the key used to reset the rotation to zero. 
     * This code is compared with the KeyEvent.getKeyCode() value.
     * @param code can be KeyEvent.VK_ESCAPE or any other valid
     * key code.
     * @see #getResetCode
     */
    public void setResetCode(int code) {
	resetCode = code;
    }

    /**
     * Rotates the view about window point (x, y) by angle degrees, composed onto the current
     * transformer, then repaints the whole view.
     */
    void rotateView(int x, int y, double angle) {
	IlvTransformer rot = new IlvTransformer();
       	rot.rotate(x, y, angle);
	getManagerView().addTransformer(rot);
	IlvTransformer t = getManagerView().getTransformer();
	// Rotating by a multiple of 90 degrees leaves tiny rounding residue in the off-diagonal terms;
	// zeroing them below 1e-5 keeps the transformer axis-aligned so later axis-aligned drawing and
	// fit operations stay exact.
	if (Math.abs(t.getx12()) < 0.00001 && Math.abs(t.getx21()) < 0.00001) {
	    t.setValues(t.getx11(), 0, 0, t.getx22());
	    getManagerView().setTransformer(t);
	}
	getManagerView().repaint();
    }

    /**
     * Rotates by the compass's cartographic north, in degrees, about (x, y); used to bring the
     * view back toward zero rotation.
     */
    void rotateToNorth(int x, int y) {
	rotateView(x, y,
		   IlvUtil.radiansToDegrees(compass.getCartographicNorth()));
    }

    /**
     * One keyboard step of rotateStep degrees (5 by default) about the compass center; positive is
     * clockwise, negative counterclockwise.
     */
    void rotateStep(boolean clockwise) { 
	rotateView((int)center.x, (int)center.y,
		   clockwise ? rotateStep : -rotateStep);
    }

    /**
     * Sets the mode of this interactor.
     * @param mode It can be any of the {@link #DYNAMIC_MODE DYNAMIC_MODE},
     * {@link #DYNAMIC_CONTINUOUS_MODE DYNAMIC_CONTINUOUS_MODE},
     * {@link #STATIC_MODE STATIC_MODE} and {@link #STATIC_AUTOCENTER_MODE
     * STATIC_AUTOCENTER_MODE} modes.
     * <p>
     * The default mode is {@link #DYNAMIC_MODE DYNAMIC_MODE}.
     */
    public void setMode(int mode) {
	// Changing mode while attached detaches first so the old mode's cleanup (ghost repaint, cursor
	// restore) runs, then reattaches so the new mode's setup runs.
	IlvManagerView view = getManagerView();
	if (view != null) {
	    detach();
	    this.mode = mode;
	    attach(view);
	}
	else {
	    this.mode = mode;
	}
    }

    /**
     * Gets the mode of this interactor.
     */
    public int getMode() {
	return mode;
    }

    boolean isStaticMode() {
	return mode == STATIC_MODE || mode == STATIC_AUTOCENTER_MODE;
    }

    boolean isDynamicMode() {
	return mode == DYNAMIC_MODE||mode == DYNAMIC_CONTINUOUS_MODE;
    }

    protected void drawGhost(Graphics g) {
	drawCompass((Graphics2D)g);
    }

    void updateNeedle() {
	compass.setGeographicNorth(new Double(getViewAngle()));
    }

    /**
     * Draws nothing while the ghost is hidden. The compass is drawn in its own frame, so the
     * graphics are translated by the top-left of a width x height box centred on center and
     * translated back before the label is drawn in window coordinates.
     */
    void drawCompass(Graphics2D g) {
	if (!ghostVisible) {
	    return;
	}
	IlvGraphicUtil.StartAntiAliasing(g);
	int dx = (int)center.x - width/2;
        int dy = (int)center.y - height/2;
        g.translate(dx, dy);
        compass.drawDecorations(g);
        compass.drawNeedle(compass.getCartographicNeedleStyle(),
                           compass.getCartographicNorth(),
                           compass.getCartographicForeground(),
                           compass.getCartographicBackground(),
                           width/2, height/2, g);
        compass.drawNeedle(compass.getGeographicNeedleStyle(),
                           compass.getGeographicNorth(),
                           compass.getGeographicForeground(),
                           compass.getGeographicBackground(),
                           width/2, height/2, g);
        g.translate(-dx, -dy);
	drawLabel(g);
	IlvGraphicUtil.StopAntiAliasing(g);
    }

    /**
     * Redraws the image of the compass.
     */
    void refreshGhost() {
	// With image ghosting, the view content under the compass is painted into an off-screen image
	// and copied back at the same top-left, offset 2 pixels to match the 4-pixel margin of
	// createGhostImage.
	Graphics2D g2d = (Graphics2D)getManagerView().getGraphics();
	if (useImageGhost) {
	    Image ghost = createGhostImage(ghostImage);
	    Component comp = new Component() {};
	    g2d.drawImage(ghost,
			  (int)(center.x - width/2.0 - 2.0),
			  (int)(center.y - height/2.0 - 2.0),
			  comp);
	} else {
	    drawCompass(g2d);
	}
    }

    void drawLabel(Graphics2D g) {
	Double degrees;
	// Dynamic mode shows the mouse-driven rotation, offset by 360 so a small clockwise turn reads
	// below 360 in formatDegrees; other modes show the view's actual angle, e.g. a view angle of
	// -PI/2 radians reads 90.
	if (mode == DYNAMIC_MODE) {
	    degrees = new Double(360.0 + getRotationDegrees());
	} else {
	    degrees = new Double(-(180.0 * getViewAngle())/Math.PI);
	}
        drawLabelText(g,
		      formatDegrees(degrees.doubleValue()),
		      new Rectangle2D.Float(center.x - width/2.0f,
					    center.y + height/2.0f,
					    width, labelHeight));
    }

    /**
     * Measures the view rotation by mapping a horizontal segment from (0,0) to (1000,0); the long
     * segment keeps atan2 accurate. The sign is flipped so the result grows counterclockwise on
     * screen, whose y axis points down.
     */
    double getViewAngle() {
	IlvTransformer t = getManagerView().getTransformer();
	IlvPoint p1 = new IlvPoint(0, 0);
	IlvPoint p2 = new IlvPoint(1000, 0);

	t.apply(p1);
	t.apply(p2);
	return -Math.atan2(p2.y - p1.y, p2.x - p1.x);
    }

    /**
     * Builds a scale-and-translate transform mapping src onto dst, with no aspect preservation.
     * E.g. src (0,-10,40,12) into dst (100,200,64,16) gives sx 1.6, sy 1.333, so (0,-10) lands on
     * (100,200). A zero-width or zero-height src gives infinite scale.
     */
    static AffineTransform createRectTransform(Rectangle2D src, Rectangle2D dst) {
	double ix = src.getX();
	double iy = src.getY();
	double iw = src.getWidth();
	double ih = src.getHeight();
	
	double ox = dst.getX();
	double oy = dst.getY();
	double ow = dst.getWidth();
	double oh = dst.getHeight();
	
	double sx = ow / iw;
	double sy = oh / ih;
	
	return new AffineTransform(sx, 0, 0, sy, ox - sx * ix, oy - sy * iy);
    }
    
    /**
     * Fills the text's outline stretched to exactly fill target, so the label is always the
     * compass width and labelHeight tall whatever the font size.
     */
    void drawLabelText(Graphics2D g2d, 
		       String text,
		       Rectangle2D target) {
	Font font = g2d.getFont();
	Rectangle2D source = font.getStringBounds(text, fontContext);
	AffineTransform aft = 
	    createRectTransform(source, target);
	GlyphVector gl = font.createGlyphVector(fontContext, text);
	Shape shape = gl.getOutline();
	shape = aft.createTransformedShape(shape);
	g2d.fill(shape);
    }

    /**
     * Repaints the area under the compass with the compass hidden.
     */
    void repaintGhost() {
	// The ghost flag is cleared during the redraw so the compass is not painted into the area
	// being repaired, and the caller's visibility and redraw mode are restored afterwards.
	IlvManagerView view = getManagerView();
	boolean visible = ghostVisible;
	ghostVisible = false;
	int mode = view.getRedrawMode();
	view.setRedrawMode(1);
	view.invalidateRect(getGhostBounds());
	view.reDrawViews();
	view.setRedrawMode(mode);
	ghostVisible = visible;
    }

    /**
     * Covers the compass square plus the label strip below it, in window coordinates.
     */
    IlvRect getGhostBounds() {
	return new IlvRect(center.x - width/2.0f,
			   center.y - height/2.0f,
			   width, height + labelHeight);
    }
    
    /**
     * The center of the compass is at <code>[x, y]</code>
     * (in window coordinates).
     */
    void setCenter(int x, int y) {
	center.setLocation(x, y);
    }

    /**
     * atan2 takes (dx, dy) rather than (dy, dx), so the angle is measured from the downward
     * vertical; adding PI makes a cursor straight above the center give 0 or 2*PI. angleDelta
     * keeps the change since the last call.
     */
    void updateAngleFromMouse(int x, int y) {
        double angle=
	    Math.atan2(x - center.x, y - center.y) + Math.PI;
	angleDelta = angle - rotationAngle;
	rotationAngle = angle;
	compass.setGeographicNorth(new Double(angle));
    }

    void startRotation(int x, int y) {
	if (isDynamicMode()) {
	    setCenter(x, y);	
	    showGhost();
	} else {
	    // Static modes rotate about the fixed compass center, not the mouse point.
	    x = (int)center.x;
	    y = (int)center.y;
	}
	compass.setView(getManagerView());
	rotationAngle = 0.0;
	compass.setCartographicNorth(null);
	compass.setGeographicNorth(null);
	int cnt = 10;
        // Undoing the rotation by cartographic north may not land exactly on zero because of
        // rounding, so it repeats, but at most 11 times so a value that never reaches exactly 0
        // cannot loop forever.
        while(getViewAngle() != 0) {
	    rotateToNorth(x, y);
	    if (--cnt < 0) {
		break;
	    }
	}
	refreshGhost();
    }

    void endRotation() {
	if (isDynamicMode()) {
	    hideGhost();
	    repaintGhost();
	} else {
	    refreshGhost();
	}
    }

    void resetRotation() {
	rotationAngle = 0.0;
	rotateToNorth((int)center.x, (int)center.y);
	refreshGhost();
    }

    /**
     * The ghost buffer is the compass box plus a 2-pixel margin on every side and the label strip;
     * it is created only when none is passed in.
     */
    Image createGhostImage(Image ghost) {
	if (ghost == null) {
	    ghost = new BufferedImage(width + 4, height + labelHeight + 4,
				      BufferedImage.TYPE_INT_RGB);
	}

	IlvManagerView view = getManagerView();
	Graphics g = ghost.getGraphics();
        int x = (int)(center.x - width/2.0 - 2.0);
	int y = (int)(center.y - height/2.0 - 2.0);
	g.translate(-x, -y);
	view.paint(g);
	g.translate(x, y);
	return ghost;
    }

    void showGhost() {
	ghostVisible = true;
    }

    boolean hasGhost() {
	return ghostVisible;
    }
    
    /**
     * With moveMouse, the pointer is moved to just above the center so dragging starts on the
     * compass rim, and its screen position is saved so hideGhost can put it back.
     */
    void beginRotation(int x, int y, boolean moveMouse) {
	showGhost();
	setCenter(x, y);	
	compass.setView(getManagerView());
	rotationAngle = 0.0;
	if (moveMouse) {
	    robotActive = true;
	    try {
		Robot robot = new Robot();
		Point point = new Point(x, y);
		SwingUtilities.convertPointToScreen(point, getView());
		savedScreenX = point.x;
		savedScreenY = point.y;
		robot.mouseMove(point.x, point.y - height/2);
	    } catch (AWTException exc) {
		exc.printStackTrace();
	    } 
	}
    }

    void hideGhost() {
	ghostVisible = false;
	// Puts the pointer back only if beginRotation moved it, and clears the flag so this happens
	// once.
	if (robotActive) {
	    robotActive = false;
	    try {
		Robot robot = new Robot();
		robot.mouseMove(savedScreenX, savedScreenY);
	    } catch (AWTException exc) {
		exc.printStackTrace();
	    } 
	}
    }

    double getRotationDegrees() {
	return -(180.0 * rotationAngle)/Math.PI;
    }

    double getDeltaDegrees() {
	return -(180.0 * angleDelta)/Math.PI;
    }

    IlvTransformer getRotationTransformer() {
	double angle = getRotationDegrees();
	return new IlvTransformer(center, angle);
    }

    IlvTransformer getDeltaTransformer() {
	double angle = getDeltaDegrees();
	return new IlvTransformer(center, angle);
    }

    IlvManagerView getView() {
	return getManagerView();
    }

    /**
     * Formats as signed degrees, minutes and seconds. Values above 180 are shown as negative after
     * subtracting 360, e.g. 350.5 gives "-009D30'00"". Rounding seconds to 60 carries into minutes
     * and then degrees, e.g. 10.99999 gives "+011D00'00"".
     */
    static String formatDegrees(double d) {
	String sign = "+";
	if (d > 180) {
	    d -= 360;
	    sign = "-";
	}
	StringBuffer buf = new StringBuffer();
	double val = Math.abs(d);
	double z = Math.floor(val);
	int deg = (int)z;
	val = (val - z) * 60.0;
	z = Math.floor(val);
	int min = (int)z;
	val = (val - z) * 60.0;
	int sec = (int)Math.round(val);
	if (sec == 60) {
	    sec = 0;
	    min += 1;
	    if (min == 60) {
		min = 0;
		deg += 1;
	    }
	}
	buf.append(sign + degreeFormat.format(deg) + "D");
	buf.append(minuteFormat.format(min) + "'");
	buf.append(minuteFormat.format(sec) + "\"");
	return buf.toString();
    }
    
    static Class resourceClass;
    private Cursor rotateCursor;
    private Cursor savedCursor;
    
    /**
     * The cursor image is loaded once and waited for with a MediaTracker so its size is known for
     * the centred hot spot. The view's cursor is saved on every call so restoreCursor can put it
     * back.
     */
    void loadCursor() {
	if (rotateCursor == null) {
	    try {
		Image img = 
		    IlvImageUtil.
		    getImageFromFile((resourceClass != null) ?
				     resourceClass :
				     (resourceClass = 
				      loadClass("ilog.views.maps.interactor.IlvManagerViewRotateInteractor")),
				     "/images/rotateCursor.gif");
		
		Component comp = new Component() {};
		MediaTracker tracker = new MediaTracker(comp);
		tracker.addImage(img, comp.hashCode());
		try {
		    tracker.waitForID(comp.hashCode());
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		tracker.removeImage(img);

		Point pt = new Point(img.getWidth(comp)/2, 
				     img.getHeight(comp)/2);
		rotateCursor = 
		    Toolkit.getDefaultToolkit().
		    createCustomCursor(img, pt, "Resize Cursor");
	    } catch (IOException exc) {
		exc.printStackTrace();
	    }
	}
	savedCursor = getManagerView().getCursor();
	getManagerView().setCursor(rotateCursor);
    }

    void restoreCursor() {
	getManagerView().setCursor(savedCursor);
    }

    protected void attach(IlvManagerView view) {
	super.attach(view);
	loadCursor();
	updateNeedle();
        switch(mode) {
	// Autocenter mode places the compass in the middle of the view as soon as it is attached,
	// without moving the pointer.
	case STATIC_AUTOCENTER_MODE: {
	    Dimension d = view.getSize();
	    beginRotation(d.width/2, d.height/2, false);
	    IlvRect r = getGhostBounds();
	    view.repaint(0L, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
        } break;
        default:
            break;
        }
	// Focus is requested because the rotation and reset keys reach the interactor only through the
	// view's key events.
	view.requestFocus();
	view.addTransformerListener(listener);
	if (isRepaintOnAttach()) {
	    view.repaint();
	}
    }

    protected void detach() {
         restoreCursor();
         // Static modes leave the compass drawn on the view, so its area is repaired before the
         // ghost is hidden; dynamic modes hide it when the drag ends.
         switch(mode) {
	 case STATIC_MODE:
	     repaintGhost();
	     hideGhost();
	     break;
	 case STATIC_AUTOCENTER_MODE:
	     repaintGhost();
	     hideGhost();
	     break;
	 default:
	     break;
         }
         // The view is fetched before super.detach() so it can still be repainted afterwards.
         IlvManagerView view = getManagerView();
	 view.removeTransformerListener(listener);
	 super.detach();
	 if (isRepaintOnDetach()) {
	     view.repaint();
	}
    }

    /**
     * Returns the repaintOnAttach property. By default, it is false.
     * When this property if true, the manager view is repainted when
     * this interactor is attached to the manager view.
     */
    boolean isRepaintOnAttach() {
	return repaintOnAttach;
    }

    /**
     * Returns the repaintOnDetach property. By default, it is false.
     * When this property if true, the manager view is repainted when
     * this interactor is detached from the manager view.
     */
    boolean isRepaintOnDetach() {
	return repaintOnAttach;
    }

    /**
     * Only static modes keep a compass on screen, so only they repaint its area.
     */
    public void repaint() {
	if (mode == STATIC_AUTOCENTER_MODE || mode == STATIC_MODE) {
	    IlvManagerView view = getManagerView();
	    IlvRect r = getGhostBounds();
	    view.repaint(0L, (int)r.x, (int)r.y, (int)r.width, (int)r.height);
	}
    }
    
    /**
     * Turns a missing class into an Error carrying the original exception as its cause.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
	}
    }
    
}
