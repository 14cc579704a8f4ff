package ilog.views.maps.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvObjectInteractorContext;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsEdition;
import ilog.views.IlvPolyPointsSelection;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.IlvMapSelectionFactory;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: the map interactors on a view of a small map, driven by the view's mouse and key
 * events.
 */
public class MapInteractorsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvManagerView view() {
        IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        // A diagonal line that shows from (50, 50) to (150, 150) under the view's transformer.
        manager.addObject(new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-50, -50), new IlvPoint(50, 50) }), false);
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(200, 200);
        // Scale 1, manager origin at the view's centre.
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 100, 100));
        return view;
    }

    static void mouse(IlvManagerView view, int id, int x, int y, int modifiers) {
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
                                          MouseEvent.BUTTON1));
    }

    /**
     * Press, one drag halfway, a drag to the end, then a release with no button down.
     */
    static void drag(IlvManagerView view, int x0, int y0, int x1, int y1) {
        mouse(view, MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON1_DOWN_MASK);
        mouse(view, MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, InputEvent.BUTTON1_DOWN_MASK);
        mouse(view, MouseEvent.MOUSE_DRAGGED, x1, y1, InputEvent.BUTTON1_DOWN_MASK);
        mouse(view, MouseEvent.MOUSE_RELEASED, x1, y1, 0);
    }

    /** A key event of the view, handed to its key listeners as to those of the focus owner. */
    static void key(IlvManagerView view, int id, int code) {
        // A Ctrl press carries the Ctrl mask; its release carries none, as after a real release.
        KeyEvent e = new KeyEvent(view, id, System.currentTimeMillis(),
                                  code == KeyEvent.VK_CONTROL && id == KeyEvent.KEY_PRESSED ? InputEvent.CTRL_DOWN_MASK : 0,
                                  code, KeyEvent.CHAR_UNDEFINED);
        // The listeners are called directly, so the event reaches them whether or not the view
        // holds the keyboard focus.
        KeyListener[] listeners = view.getKeyListeners();
        for (int i = 0; i < listeners.length; i++)
            if (id == KeyEvent.KEY_PRESSED)
                listeners[i].keyPressed(e);
            else
                listeners[i].keyReleased(e);
    }

    /** Where the manager point (x, y) shows in the view. */
    static IlvPoint shown(IlvManagerView view, float x, float y) {
        IlvPoint p = new IlvPoint(x, y);
        // apply changes p in place.
        view.getTransformer().apply(p);
        return p;
    }

    @Test
    public void zoomInteractorZoomsOnAClickOrARectangleAndOutWithCtrl() throws Exception {
        IlvManagerView view = view();
        // A base interactor, so the test can see whether the zoom interactor hands the view back.
        IlvManagerViewInteractor select = new IlvManagerViewInteractor();
        view.setInteractor(select);

        // a click zooms in by 1.5 around the mouse, then the interactor leaves the view
        IlvMapZoomInteractor zoom = new IlvMapZoomInteractor();
        view.pushInteractor(zoom);
        mouse(view, MouseEvent.MOUSE_MOVED, 60, 80, 0);
        mouse(view, MouseEvent.MOUSE_PRESSED, 60, 80, InputEvent.BUTTON1_DOWN_MASK);
        mouse(view, MouseEvent.MOUSE_RELEASED, 60, 80, 0);
        // Zooming by 1.5 around (60, 80) keeps manager (-40, -20), the point under the mouse, at
        // (60, 80).
        assertEquals(1.5, view.getTransformer().getx11(), 1e-9);
        IlvPoint fixed = new IlvPoint(60, 80);
        view.getTransformer().inverse(fixed);
        assertEquals(-40, fixed.x, 1e-6);
        assertEquals(-20, fixed.y, 1e-6);
        // Not permanent: after one click, the interactor that was there before is back.
        assertSame(select, view.getInteractor());

        // a rectangle dragged fills the view
        view.setTransformer(new IlvTransformer(1, 0, 0, 1, 100, 100));
        zoom.setPermanent(true);
        view.pushInteractor(zoom);
        // A 50-pixel square covers manager -50..0; filling 200 pixels gives a scale of 4, with
        // (-50, -50) at the view's corner.
        drag(view, 50, 50, 100, 100);
        assertEquals(4, view.getTransformer().getx11(), 1e-9);
        IlvPoint corner = shown(view, -50, -50);
        assertEquals(0, corner.x, 1e-6);
        assertEquals(0, corner.y, 1e-6);
        assertSame(zoom, view.getInteractor());

        // with Ctrl held a click zooms out; Ctrl released, the zoom interactor is back
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
        // While Ctrl is held, another interactor takes the view.
        assertTrue(view.getInteractor() != zoom);
        mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
        mouse(view, MouseEvent.MOUSE_RELEASED, 100, 100, InputEvent.CTRL_DOWN_MASK);
        // The click zooms out by 1.5: 4 / 1.5.
        assertEquals(4 / 1.5, view.getTransformer().getx11(), 1e-9);
        key(view, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
        assertSame(zoom, view.getInteractor());
        // With the zoom interactor back, the up key zooms in by 1.5 again: 4 / 1.5 * 1.5 = 4.
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
        assertEquals(4, view.getTransformer().getx11(), 1e-9);

        // a rectangle under 10 manager units (2 x 2 at 50 pixels a unit) fills the view, no more
        view.setTransformer(new IlvTransformer(50, 0, 0, 50, 100, 100));
        drag(view, 50, 50, 150, 150);
        // 200 pixels over 2 units is 100 pixels a unit.
        assertEquals(100, view.getTransformer().getx11(), 1e-9);
    }

    @Test
    public void spaceBarPansTheView() throws Exception {
        IlvManagerView view = view();
        IlvMapZoomInteractor zoom = new IlvMapZoomInteractor();
        zoom.setPermanent(true);
        view.setInteractor(zoom);
        // The pan interactor is attached to the view, not set as its interactor; only holding the
        // space bar brings it in.
        new IlvMapPanInteractor().setView(view);
        key(view, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
        drag(view, 100, 100, 130, 90);
        // A drag of (+30, -10) moves the translation from (100, 100) to (130, 90), and the scale
        // stays at 1.
        assertEquals(130, view.getTransformer().getx0(), 1e-9);
        assertEquals(90, view.getTransformer().gety0(), 1e-9);
        assertEquals(1, view.getTransformer().getx11(), 1e-9);
        key(view, KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
        assertSame(zoom, view.getInteractor());
    }

    @Test
    public void aSelectedMapGraphicHasItsPointsMoved() throws Exception {
        IlvManagerView view = view();
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-50, -50), new IlvPoint(50, 50) });
        view.getManager().addObject(line, false);
        IlvMapSelectionFactory factory = new IlvMapSelectionFactory();
        // The editable flag must be set before makeSelection; without it the factory gives no
        // point-edition selection.
        IlvMapSelectionFactory.setEditable(line, true);
        IlvSelection selection = factory.makeSelection(line);
        assertTrue(selection instanceof IlvPolyPointsSelection);
        // The edition interactor is built from the class name the selection gives.
        IlvPolyPointsEdition edition = (IlvPolyPointsEdition)
            Class.forName(((IlvPolyPointsSelection) selection).getDefaultInteractor()).newInstance();
        IlvObjectInteractorContext context = new IlvObjectInteractorContext(view);
        // the second point shows at (150, 150): drag its handle to (170, 120)
        assertTrue(edition.processEvent(selection, new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON1_DOWN_MASK, 150, 150, 1, false, MouseEvent.BUTTON1), context));
        edition.processEvent(selection, new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0,
            InputEvent.BUTTON1_DOWN_MASK, 170, 120, 1, false, MouseEvent.BUTTON1), context);
        edition.processEvent(selection, new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0,
            0, 170, 120, 1, false, MouseEvent.BUTTON1), context);
        // (170, 120) in the view, less the (100, 100) shift, is manager (70, 20).
        assertEquals(70, line.getPointAt(1, null).x, 1e-6);
        assertEquals(20, line.getPointAt(1, null).y, 1e-6);
        // Only the dragged point moves.
        assertEquals(-50, line.getPointAt(0, null).x, 1e-6);

        // not editable: a plain map selection, no point edition
        IlvMapSelectionFactory.setEditable(line, false);
        assertTrue(!(factory.makeSelection(line) instanceof IlvPolyPointsSelection));
    }
}
