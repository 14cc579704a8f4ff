package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.interactor.IlvManagerViewRotateInteractor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map controls of beans/ in a window around a view of the small WGS84 map of
 * {@link MapControlsTest}, used with the mouse and the keyboard.
 */
public class MapControlsWindowTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /** Skipped where there is no display (e.g. when -Dtest picks it for the headless run). */
    @Before
    public void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    JFrame frame;
    IlvManagerView view;
    IlvJScaleBar scaleBar;
    IlvJAutomaticScaleBar automaticScaleBar;
    IlvJCompass compass;
    IlvJMapLegend legend;
    IlvJOverview overview;
    IlvJCoordinateViewer coordinateViewer;
    IlvJMouseCoordinateViewer mouseCoordinateViewer;
    IlvJMapScaleControl scaleControl;
    IlvJAdvancedZoomControl zoomControl;
    Robot robot;

    @After
    public void closeWindow() throws Exception {
        // frame is still null when the display assumption skipped the test, because @After methods
        // run even then.
        if (frame != null)
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
    }

    void open() throws Exception {
        // The map is built here; the Swing parts are built below on the event dispatch thread.
        view = MapControlsTest.map();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new JFrame("map controls");
                view.setPreferredSize(new java.awt.Dimension(400, 300));
                scaleBar = new IlvJScaleBar();
                scaleBar.setView(view);
                automaticScaleBar = new IlvJAutomaticScaleBar();
                automaticScaleBar.setView(view);
                compass = new IlvJCompass();
                compass.setView(view);
                legend = new IlvJMapLegend();
                // Made editable because the layers are later reordered by dragging legend
                // captions.
                legend.setEditable(true);
                legend.setView(view);
                legend.setPreferredSize(new java.awt.Dimension(200, 130));
                overview = new IlvJOverview();
                overview.setPreferredSize(new java.awt.Dimension(200, 150));
                overview.setView(view);
                coordinateViewer = new IlvJCoordinateViewer();
                coordinateViewer.setView(view);
                mouseCoordinateViewer = new IlvJMouseCoordinateViewer();
                mouseCoordinateViewer.setView(view);
                scaleControl = new IlvJMapScaleControl(view);
                zoomControl = new IlvJAdvancedZoomControl();
                zoomControl.setView(view);

                JPanel side = new JPanel(new BorderLayout());
                side.add(legend, BorderLayout.NORTH);
                side.add(overview, BorderLayout.CENTER);
                side.add(compass, BorderLayout.SOUTH);
                JPanel bottom = new JPanel(new GridLayout(0, 2));
                bottom.add(scaleBar);
                bottom.add(automaticScaleBar);
                bottom.add(coordinateViewer);
                bottom.add(mouseCoordinateViewer);
                bottom.add(scaleControl);
                bottom.add(zoomControl);
                frame.getContentPane().add(view, BorderLayout.CENTER);
                frame.getContentPane().add(side, BorderLayout.EAST);
                frame.getContentPane().add(bottom, BorderLayout.SOUTH);
                // pack sizes the window from the preferred sizes given above.
                frame.pack();
                frame.setLocation(0, 0);
                frame.setVisible(true);
            }
        });
        robot = new Robot();
        robot.setAutoDelay(30);
        // Waits for the window to appear; the view's transformer below is computed from its real
        // size.
        robot.waitForIdle();
        Thread.sleep(300);
        // (0, 0) in the middle of the view, 20 pixels a degree
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Puts map (0, 0) at the middle of the view at 20 pixels a degree; the overview is
                // reset to follow the new transformer.
                view.setTransformer(new IlvTransformer(20, 0, 0, 20, view.getWidth() / 2.0,
                                                       view.getHeight() / 2.0));
                overview.resetOverview();
            }
        });
        robot.waitForIdle();
    }

    /** The screen point at (x, y) of a component. */
    static Point at(Component c, double x, double y) {
        Point p = c.getLocationOnScreen();
        // Rounds the offset, so fractional points from transformers land on the nearest pixel.
        return new Point(p.x + (int) Math.round(x), p.y + (int) Math.round(y));
    }

    void drag(Point from, Point to) throws Exception {
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Five steps rather than one jump, so components that track the motion get intermediate
        // drag events.
        for (int i = 1; i <= 5; i++)
            robot.mouseMove(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** The view pixel a point of the map (lon, lat in degrees) shows at. */
    Point pixel(double lon, double lat) {
        // Manager y is -lat; the values are cast to float because IlvPoint holds floats.
        IlvPoint p = new IlvPoint((float) lon, (float) -lat);
        view.getTransformer().apply(p);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    @Test
    public void controlsWorkWithMouseAndKeyboard() throws Exception {
        open();

        // job 5: the lon/lat under the mouse
        Point p = pixel(5, 5);
        robot.mouseMove(at(view, p.x, p.y).x, at(view, p.x, p.y).y);
        robot.waitForIdle();
        assertEquals("longitude 5.0 latitude 5.0", coordinateViewer.getText());
        String text = mouseCoordinateViewer.getText();
        assertTrue(text, text.contains("N05°00'00.00\"") && text.contains("E005°00'00.00\""));

        // job 1: the bar stands for the distance its pixels cover on the view
        double metresPerPixel = 6378137 * Math.PI / 180 / 20;
        int length = MapControlsTest.barLength(MapControlsTest.paint(scaleBar));
        assertTrue(length > 20);
        assertEquals(scaleBar.scaleBarImpl.getDistance() / metresPerPixel, length, 1);

        // job 3: dragging the Lakes caption onto Land's puts Lakes under Land
        Container captions = (Container) ((JScrollPane) legend.getComponent(0)).getViewport().getView();
        // Layer 0 is the manager's own empty layer; Land is 1 and Lakes 2, in the order map() adds
        // them.
        IlvManagerLayer land = view.getManager().getManagerLayer(1);
        IlvManagerLayer lakes = view.getManager().getManagerLayer(2);
        Component lakesCaption = captions.getComponent(2);
        Component landCaption = captions.getComponent(1);
        // Pressed 40 pixels in from each caption's left edge, half-way down.
        drag(at(lakesCaption, 40, lakesCaption.getHeight() / 2),
             at(landCaption, 40, landCaption.getHeight() / 2));
        assertEquals(1, lakes.getIndex());
        assertEquals(2, land.getIndex());

        // job 4: dragging the overview's frame 15 pixels right moves the main view east
        IlvManagerView o = overview.getOverviewView();
        // Degrees a pixel of the overview. One such pixel is the tolerance, since a drag moves by
        // whole pixels.
        double degreesPerPixel = 1 / o.getTransformer().zoomFactor();
        IlvPoint middle = new IlvPoint(view.getWidth() / 2f, view.getHeight() / 2f);
        // Map (0, 0), the main view's middle, is where the overview draws the middle of its frame.
        IlvPoint frameMiddle = new IlvPoint(0, 0);
        o.getTransformer().apply(frameMiddle);
        drag(at(o, frameMiddle.x, frameMiddle.y), at(o, frameMiddle.x + 15, frameMiddle.y));
        view.getTransformer().inverse(middle);
        assertEquals(15 * degreesPerPixel, middle.x, degreesPerPixel);
        SwingUtilities.invokeAndWait(new Runnable() {
            // Back to the starting transformer, so the rotation below starts from no turn.
            public void run() {
                view.setTransformer(new IlvTransformer(20, 0, 0, 20, view.getWidth() / 2.0,
                                                       view.getHeight() / 2.0));
            }
        });

        // job 2: in static mode, after a click on the view, the rotate interactor turns the
        // view 5 degrees clockwise a right arrow key and back with escape; the compass follows
        final IlvManagerViewRotateInteractor rotate = new IlvManagerViewRotateInteractor();
        rotate.setMode(IlvManagerViewRotateInteractor.STATIC_MODE);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.pushInteractor(rotate);
            }
        });
        // The click on the view comes before the arrow keys, which it has to receive.
        robot.mouseMove(at(view, 200, 150).x, at(view, 200, 150).y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_RIGHT);
        robot.keyRelease(KeyEvent.VK_RIGHT);
        robot.keyPress(KeyEvent.VK_RIGHT);
        robot.keyRelease(KeyEvent.VK_RIGHT);
        robot.waitForIdle();
        // Two right arrows turn the view 2 x 5 degrees clockwise, so both needles read -10.
        assertEquals(-10, Math.toDegrees(compass.getCartographicNorth()), 1e-6);
        assertEquals(-10, Math.toDegrees(compass.getGeographicNorth()), 1e-6);
        robot.keyPress(KeyEvent.VK_RIGHT);
        robot.keyRelease(KeyEvent.VK_RIGHT);
        robot.waitForIdle();
        // The interactor has a compass of its own, which also follows: -15 after the third press.
        assertEquals(-15, Math.toDegrees(rotate.getCompass().getGeographicNorth()), 1e-6);
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        // Escape puts the view back to no turn.
        assertEquals(0, Math.toDegrees(compass.getCartographicNorth()), 1e-6);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.popInteractor();
            }
        });

        // job 6: "1/2000000" typed in the scale field is applied; the slider zooms in
        Component button = scaleControl.getSetButton();
        robot.mouseMove(at(button, button.getWidth() / 2, button.getHeight() / 2).x,
                        at(button, button.getWidth() / 2, button.getHeight() / 2).y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Component field = scaleControl.getScaleField();
        // After Set has made the field editable, this click gives it the focus.
        robot.mouseMove(at(field, 10, field.getHeight() / 2).x, at(field, 10, field.getHeight() / 2).y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // Ctrl+A selects the old text, so the typed scale replaces it.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        type("1/2000000\n");
        robot.waitForIdle();
        assertEquals(2e6, IlvMapUtil.computeViewScale(view), 1);
        assertEquals("1/2,000,000", scaleControl.getScaleField().getText());

        double before = view.getTransformer().zoomFactor();
        // The knob is taken at mid-width, a quarter of the control's height down. It is dragged to
        // 5 pixels short of the right edge and held there 300 ms.
        Point knob = at(zoomControl, zoomControl.getWidth() / 2, zoomControl.getHeight() / 4);
        robot.mouseMove(knob.x, knob.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(knob.x + zoomControl.getWidth() / 2 - 5, knob.y);
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        assertTrue(before + " -> " + view.getTransformer().zoomFactor(),
                   view.getTransformer().zoomFactor() > before * 1.06);
        // Once released, the slider springs back to 0.
        assertEquals(0, zoomControl.getValue());
    }

    void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only '/', newline and digits map. VK_0 to VK_9 are consecutive codes, so digit d is
            // VK_0 + d; any other character gives a wrong key.
            int code = c == '/' ? KeyEvent.VK_SLASH : c == '\n' ? KeyEvent.VK_ENTER
                : KeyEvent.VK_0 + (c - '0');
            robot.keyPress(code);
            robot.keyRelease(code);
        }
    }
}
