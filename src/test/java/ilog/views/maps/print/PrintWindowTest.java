package ilog.views.maps.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.WindowTestSupport;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.print.IlvManagerPrintingController;

import java.awt.GraphicsEnvironment;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 12, in a window: the document setup dialog of a map view; its Map tab adds the legend
 * page, and the document prints its pages to images and to a PostScript file.
 */
public class PrintWindowTest extends WindowTestSupport {

    @BeforeClass
    public static void behindLicenceCheck() {
        Assume.assumeFalse("a window needs a display", GraphicsEnvironment.isHeadless());
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JFrame frame;
    private IlvMapDocumentSetupDialog dialog;

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (dialog != null)
                    dialog.dispose();
                if (frame != null)
                    frame.dispose();
            }
        });
    }

    void click(Point p) {
        robot.mouseMove(p.x, p.y);
        settle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        settle();
    }

    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static IlvMapLayer layer(String name, IlvManager manager, Color color, int y) {
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName(name);
        IlvPolylineStyle style = new IlvPolylineStyle();
        style.setForeground(color);
        style.setLineWidth(3);
        layer.setStyle(style);
        layer.setManager(manager);
        IlvManagerLayer ml = new IlvManagerLayer();
        layer.insert(ml);
        IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(-80, y), new IlvPoint(80, y + 30) });
        line.setStyle(style);
        manager.addObject(line, ml.getIndex(), false);
        return layer;
    }

    /** The number of pixels of an image near a colour. */
    static int count(BufferedImage image, Color c) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) {
                Color p = new Color(image.getRGB(x, y));
                if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
                    + Math.abs(p.getBlue() - c.getBlue()) < 60)
                    n++;
            }
        return n;
    }

    @Test
    public void legendPageFromTheSetupDialogIsPrinted() throws Exception {
        final IlvManager manager = new IlvManager();
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        final IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        model.addChild(null, layer("Roads", manager, Color.red, -40));
        model.addChild(null, layer("Rivers", manager, Color.blue, 20));
        final IlvManagerView view = new IlvManagerView(manager);
        final IlvMapPrintableDocument document = new IlvMapPrintableDocument("map", view);
        final IlvManagerPrintingController controller = new IlvManagerPrintingController(document);
        onEdt(new Callable<Object>() {
            public Object call() {
                frame = new JFrame("map");
                frame.getContentPane().add(view, BorderLayout.CENTER);
                frame.setSize(300, 300);
                frame.setLocation(20, 20);
                frame.setVisible(true);
                view.setTransformer(new IlvTransformer(1, 0, 0, 1, 140, 120));
                dialog = new IlvMapDocumentSetupDialog(frame, controller, false, true);
                dialog.setLocation(340, 20);
                dialog.setVisible(true);
                return null;
            }
        });
        robot = new Robot();
        robot.setAutoDelay(20);
        settle();
        assertEquals(1, document.getPageCount());

        // the Map tab, then its check box
        Point tab = onEdt(new Callable<Point>() {
            public Point call() {
                JTabbedPane tabs = (JTabbedPane) find(dialog.getContentPane(), JTabbedPane.class);
                int i = tabs.indexOfTab("Map");
                Rectangle r = tabs.getBoundsAt(i);
                Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
                SwingUtilities.convertPointToScreen(p, tabs);
                return p;
            }
        });
        click(tab);
        // on a slow display the tab may change a little after the click is handled
        for (int i = 0; i < 50 && !find(dialog.getContentPane(), JCheckBox.class).isShowing(); i++)
            robot.delay(100);
        Point box = onEdt(new Callable<Point>() {
            public Point call() {
                JCheckBox b = (JCheckBox) find(dialog.getContentPane(), JCheckBox.class);
                assertEquals("Print the legend on a separate page", b.getText());
                Point p = b.getLocationOnScreen();
                return new Point(p.x + 8, p.y + b.getHeight() / 2);
            }
        });
        click(box);
        assertEquals(2, document.getPageCount());

        // page 1: the map; page 2: the legend, with the layers' samples and names
        BufferedImage map = controller.printToImage(0, 1);
        BufferedImage legend = controller.printToImage(1, 1.5);
        assertTrue(count(map, Color.red) > 50);
        assertTrue(count(map, Color.blue) > 50);
        assertTrue(count(legend, Color.red) > 0);
        assertTrue(count(legend, Color.blue) > 0);
        assertTrue(count(legend, Color.darkGray) > 100); // the names

        // to a PostScript file
        File ps = folder.newFile("map.ps");
        FileOutputStream out = new FileOutputStream(ps);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out));
        job.setPageable(document);
        job.print();
        out.close();
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(ps);
        in.read(head);
        in.close();
        assertEquals("%!PS", new String(head, "ISO-8859-1"));
        assertTrue(ps.length() > 1000);

        // unchecked: the legend page goes
        click(box);
        assertEquals(1, document.getPageCount());
    }
}
