package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAreaOfInterest;
import ilog.views.maps.IlvAreasOfInterestProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.WindowTestSupport;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.GraphicsEnvironment;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8, in a window: the areas of interest panel under a view of a small map, its dialogs
 * answered with the keyboard.
 */
public class AreaOfInterestPanelWindowTest extends WindowTestSupport {

    @BeforeClass
    public static void behindLicenceCheck() {
        Assume.assumeFalse("a window needs a display", GraphicsEnvironment.isHeadless());
        LicenceGuard.pass();
    }

    private JFrame frame;

    @After
    public void close() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
    }

    void click(final Component c) throws Exception {
        Point p = onEdt(new Callable<Point>() {
            public Point call() {
                Point q = c.getLocationOnScreen();
                return new Point(q.x + c.getWidth() / 2, q.y + c.getHeight() / 2);
            }
        });
        robot.mouseMove(p.x, p.y);
        settle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
    }

    /** The dialog now open, and the text field in it, if any. */
    JDialog dialog() throws Exception {
        for (int i = 0; i < 50; i++) {
            JDialog d = onEdt(new Callable<JDialog>() {
                public JDialog call() {
                    Window[] all = Window.getWindows();
                    for (int j = 0; j < all.length; j++)
                        if (all[j] instanceof JDialog && all[j].isShowing())
                            return (JDialog) all[j];
                    return null;
                }
            });
            if (d != null) {
                settle();
                return d;
            }
            robot.delay(100);
        }
        throw new AssertionError("no dialog");
    }

    static JTextField field(Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (child instanceof JTextField)
                return (JTextField) child;
            if (child instanceof Container) {
                JTextField f = field((Container) child);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    /** Types a name in the input dialog now open, replacing the proposed one, and hits Enter. */
    void answer(String name) throws Exception {
        final JTextField f = field(dialog().getContentPane());
        assertNotNull(f);
        click(f);
        robot.keyPress(KeyEvent.VK_CONTROL);
        type(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        for (int i = 0; i < name.length(); i++)
            type(KeyEvent.getExtendedKeyCodeForChar(name.charAt(i)));
        type(KeyEvent.VK_ENTER);
    }

    static String areas(IlvManager manager) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < IlvAreasOfInterestProperty.GetAreasOfInterest(manager).size(); i++)
            b.append(i == 0 ? "" : ",")
                .append(((IlvAreaOfInterest) IlvAreasOfInterestProperty.GetAreasOfInterest(manager).get(i)).getName());
        return b.toString();
    }

    @Test
    public void storesZoomsBackRenamesAndRemovesAnArea() throws Exception {
        final IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        manager.addObject(new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-100, -50), new IlvPoint(100, 50) }), false);
        final IlvManagerView view = new IlvManagerView(manager);
        final IlvJAreaOfInterestPanel panel = onEdt(new Callable<IlvJAreaOfInterestPanel>() {
            public IlvJAreaOfInterestPanel call() {
                IlvJAreaOfInterestPanel p = new IlvJAreaOfInterestPanel(view, true, true, true);
                frame = new JFrame("areas of interest");
                frame.getContentPane().add(view, BorderLayout.CENTER);
                frame.getContentPane().add(p, BorderLayout.SOUTH);
                frame.setSize(400, 400);
                frame.setLocation(40, 40);
                frame.setVisible(true);
                view.setTransformer(new IlvTransformer(3, 0, 0, 3, 120, 90));
                return p;
            }
        });
        robot = new Robot();
        robot.setAutoDelay(20);
        settle();
        final IlvTransformer stored = view.getTransformer();

        // store: the visible area, under the name typed in the dialog
        click(panel.getToolbar().getComponent(0));
        answer("paris");
        assertEquals("paris", areas(manager));
        assertEquals(1, panel.getList().getModel().getSize());

        // elsewhere, then back: select the area and press Go
        onEdt(new Callable<Object>() {
            public Object call() {
                view.setTransformer(new IlvTransformer(0.5, 0, 0, 0.5, 10, 10));
                return null;
            }
        });
        click(panel.getList());
        click(panel.getGoButton());
        IlvTransformer t = view.getTransformer();
        assertEquals(stored.getx11(), t.getx11(), 1e-3);
        assertEquals(stored.getx22(), t.getx22(), 1e-3);
        assertEquals(stored.getx0(), t.getx0(), 0.5);
        assertEquals(stored.gety0(), t.gety0(), 0.5);

        // rename (the area selected again: zooming may have cleared the selection)
        click(panel.getList());
        click(panel.getRenameButton());
        answer("lyon");
        assertEquals("lyon", areas(manager));

        // remove, confirmed
        click(panel.getList());
        click(panel.getRemoveButton());
        dialog();
        type(KeyEvent.VK_ENTER);
        assertEquals("", areas(manager));
        assertEquals(0, panel.getList().getModel().getSize());
        assertFalse(panel.getGoButton().isEnabled());
    }

}
