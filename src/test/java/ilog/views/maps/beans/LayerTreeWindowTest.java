package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.WindowTestSupport;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.GraphicsEnvironment;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7, in a window: the layer tree of a small map, used with the mouse and the keyboard.
 */
public class LayerTreeWindowTest extends WindowTestSupport {

    @BeforeClass
    public static void behindLicenceCheck() {
        // An assumption failing in a @BeforeClass method skips every test of the class, so a run
        // without a display reports them as skipped, and the licence step is not reached there.
        Assume.assumeFalse("a window needs a display", GraphicsEnvironment.isHeadless());
        LicenceGuard.pass();
    }

    private JFrame frame;
    private IlvLayerTree tree;

    @After
    public void close() throws Exception {
        // frame stays null when a test fails before the window is built. Disposal goes through
        // invokeAndWait so the window is gone before the next test opens its own.
        if (frame != null)
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
    }

    /**
     * Builds a named map layer with one manager layer holding a single polyline from (-50, y) to
     * (50, y + 20); the layer and the line share one style. The layer is not put in the tree
     * model: callers do that.
     */
    static IlvMapLayer layer(String name, IlvManager manager, Color color, int y) {
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName(name);
        IlvPolylineStyle style = new IlvPolylineStyle();
        style.setForeground(color);
        layer.setStyle(style);
        layer.setManager(manager);
        IlvManagerLayer ml = new IlvManagerLayer();
        layer.insert(ml);
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-50, y), new IlvPoint(50, y + 20) });
        line.setStyle(style);
        manager.addObject(line, ml.getIndex(), false);
        return layer;
    }

    /** The names of the manager layers of map layers, bottom first. */
    static String order(IlvManager manager) {
        // Manager layers that belong to no map layer, such as the manager's own first layer, are
        // left out; index 0 comes first. With none found the result is an empty string.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < manager.getLayersCount(); i++)
            if (IlvMapLayer.get(manager.getManagerLayer(i)) != null)
                b.append(b.length() == 0 ? "" : ",").append(manager.getManagerLayer(i).getName());
        return b.toString();
    }

    /** The texts of the rows of the tree, top first. */
    String rows() throws Exception {
        // Read on the event dispatch thread, as the tree is a Swing component. Only rows currently
        // shown count, so a hidden layer is absent.
        return onEdt(new Callable<String>() {
            public String call() {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < tree.getRowCount(); i++)
                    b.append(i == 0 ? "" : ",").append(tree.getPathForRow(i).getLastPathComponent());
                return b.toString();
            }
        });
    }

    /** The middle of a row, on the screen. */
    Point row(final String name) throws Exception {
        return onEdt(new Callable<Point>() {
            public Point call() {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    TreePath path = tree.getPathForRow(i);
                    if (path.getLastPathComponent().toString().equals(name)) {
                        Rectangle r = tree.getPathBounds(path);
                        Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
                        // The row's bounds are in the tree's own coordinates; the robot needs
                        // screen coordinates.
                        SwingUtilities.convertPointToScreen(p, tree);
                        return p;
                    }
                }
                // A row not shown, such as a hidden layer, cannot be clicked, so the search fails
                // here.
                throw new AssertionError("no row " + name);
            }
        });
    }

    /**
     * The move, press and release go through the real pointer; settle() runs between the move and
     * the press and again after the release, before any caller reads the result.
     */
    void click(Point p, int button) {
        robot.mouseMove(p.x, p.y);
        settle();
        robot.mousePress(button);
        robot.mouseRelease(button);
        settle();
    }

    /** Right-clicks a row and picks an item of the popup menu. */
    void menu(String row, final String item) throws Exception {
        // The right click opens the tree's popup menu for the row under the pointer.
        click(row(row), InputEvent.BUTTON3_DOWN_MASK);
        Point p = onEdt(new Callable<Point>() {
            public Point call() {
                MenuElement[] items = tree.getPopupMenu().getSubElements();
                for (int i = 0; i < items.length; i++) {
                    JMenuItem m = (JMenuItem) items[i];
                    // Only items showing count, as getLocationOnScreen throws for a component not
                    // showing. Separators are not MenuElements, so the cast meets only menu items.
                    if (m.getText().equals(item) && m.isShowing()) {
                        Point q = m.getLocationOnScreen();
                        return new Point(q.x + m.getWidth() / 2, q.y + m.getHeight() / 2);
                    }
                }
                throw new AssertionError("no menu item " + item);
            }
        });
        click(p, InputEvent.BUTTON1_DOWN_MASK);
    }

    void clearSelection() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // With no selected row, a right click on empty space opens the root's menu.
                tree.clearSelection();
                return null;
            }
        });
    }

    @Test
    public void menuItemsAndDragAndDropActOnTheManager() throws Exception {
        final IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        final IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        final IlvMapLayer roads = layer("Roads", manager, Color.red, -40);
        final IlvMapLayer rivers = layer("Rivers", manager, Color.blue, 0);
        final IlvMapLayer towns = layer("Towns", manager, Color.black, 40);
        onEdt(new Callable<Object>() {
            public Object call() {
                // Added under the root in this order; the tree's rows top down and the manager's
                // map layers bottom up are both Roads, Rivers, Towns, as the first assertions
                // show.
                model.addChild(null, roads);
                model.addChild(null, rivers);
                model.addChild(null, towns);
                tree = new IlvLayerTree();
                tree.setManager(manager);
                IlvManagerView view = new IlvManagerView(manager);
                // Zoom 2 about (150, 150): manager (x, y) shows at (2x + 150, 2y + 150), so the
                // lines span pixels 50..250 across; Roads covers 70..110 down and Towns 230..270.
                view.setTransformer(new IlvTransformer(2, 0, 0, 2, 150, 150));
                frame = new JFrame("layer tree");
                frame.getContentPane().add(new JScrollPane(tree), BorderLayout.WEST);
                frame.getContentPane().add(view, BorderLayout.CENTER);
                frame.setSize(500, 320);
                frame.setLocation(40, 40);
                frame.setVisible(true);
                return null;
            }
        });
        robot = new Robot();
        // The robot field comes from the base class; it waits 20 ms after each event it sends.
        robot.setAutoDelay(20);
        settle();
        assertEquals("Roads,Rivers,Towns", rows());
        assertEquals("Roads,Rivers,Towns", order(manager));

        // raise and lower swap a layer with its neighbour, in the tree and in the manager
        menu("Roads", "Raise");
        assertEquals("Rivers,Roads,Towns", rows());
        assertEquals("Rivers,Roads,Towns", order(manager));
        // Lower moves Towns from third to second in the manager; the rows are not checked here.
        menu("Towns", "Lower");
        assertEquals("Rivers,Towns,Roads", order(manager));

        // hide takes a layer out of the tree only; show all brings it back
        menu("Towns", "Hide Layer");
        assertEquals("Rivers,Roads", rows());
        // Hiding leaves the manager untouched.
        assertEquals("Rivers,Towns,Roads", order(manager));
        menu("Rivers", "Hide Layer");
        assertEquals("Roads", rows());
        clearSelection();
        // with nothing under the mouse the menu acts on the root: Show All Layers
        Point empty = onEdt(new Callable<Point>() {
            public Point call() {
                // Mid-width, 5 pixels above the tree's bottom edge: used as a point with no row
                // under it, here and again for New Layer below.
                Point p = new Point(tree.getWidth() / 2, tree.getHeight() - 5);
                SwingUtilities.convertPointToScreen(p, tree);
                return p;
            }
        });
        click(empty, InputEvent.BUTTON3_DOWN_MASK);
        Point show = onEdt(new Callable<Point>() {
            public Point call() {
                // On the root's menu the fourth item is Show All Layers, checked before use; it is
                // clicked 10 pixels in from its left edge.
                JMenuItem m = (JMenuItem) tree.getPopupMenu().getSubElements()[3];
                assertEquals("Show All Layers", m.getText());
                Point q = m.getLocationOnScreen();
                return new Point(q.x + 10, q.y + m.getHeight() / 2);
            }
        });
        click(show, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals("Rivers,Towns,Roads", rows());

        // rename: the menu starts the in-place editor, the typed name goes to the layer and its
        // manager layer
        menu("Rivers", "Rename");
        // End then six backspaces erase "Rivers", six letters; keys pressed without shift type
        // lower case, so the new name is "lakes".
        type(KeyEvent.VK_END);
        for (int i = 0; i < 6; i++)
            type(KeyEvent.VK_BACK_SPACE);
        type(KeyEvent.VK_L, KeyEvent.VK_A, KeyEvent.VK_K, KeyEvent.VK_E, KeyEvent.VK_S, KeyEvent.VK_ENTER);
        assertEquals("lakes", rivers.getName());
        assertEquals("lakes,Towns,Roads", order(manager));
        assertEquals("lakes,Towns,Roads", rows());
        // an empty name is refused
        menu("lakes", "Rename");
        type(KeyEvent.VK_END);
        // Five backspaces erase all of "lakes"; Enter then commits an empty name, which the layer
        // does not take.
        for (int i = 0; i < 5; i++)
            type(KeyEvent.VK_BACK_SPACE);
        type(KeyEvent.VK_ENTER);
        assertEquals("lakes", rivers.getName());
        assertEquals("lakes,Towns,Roads", rows());

        // drag and drop: Roads dropped on lakes goes before it, in the tree and the manager
        clearSelection();
        Point from = row("Roads"), to = row("lakes");
        robot.mouseMove(from.x, from.y);
        settle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Ten steps from Roads to lakes rather than one jump, so the tree gets a series of drag
        // events; with a 40-pixel gap each step is 4 pixels.
        for (int i = 1; i <= 10; i++)
            robot.mouseMove(from.x, from.y + (to.y - from.y) * i / 10);
        settle();
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
        assertEquals("Roads,lakes,Towns", rows());
        assertEquals("Roads,lakes,Towns", order(manager));

        // delete: the layer and its manager layer leave the manager; new (nothing under the
        // mouse): a layer of the manager added under the root
        menu("Towns", "Delete Layer");
        assertEquals("Roads,lakes", rows());
        assertEquals("Roads,lakes", order(manager));
        // Deleting also detaches the map layer from the manager.
        assertNull(towns.getManager());
        click(empty, InputEvent.BUTTON3_DOWN_MASK);
        Point newItem = onEdt(new Callable<Point>() {
            public Point call() {
                // The first item of the root's menu is taken as New without checking its text. The
                // new layer comes last under the root, named New Layer, on the same manager.
                JMenuItem m = (JMenuItem) tree.getPopupMenu().getSubElements()[0];
                Point q = m.getLocationOnScreen();
                return new Point(q.x + 10, q.y + m.getHeight() / 2);
            }
        });
        click(newItem, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals("Roads,lakes,New Layer", rows());
        IlvMapLayer[] top = model.getChildren(null);
        assertEquals(3, top.length);
        assertSame(manager, top[2].getManager());
    }
}
