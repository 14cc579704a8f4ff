package ilog.views.maps;

import java.awt.Robot;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Test helper: what the tests that work a window with the mouse and the keyboard share, their
 * robot, a call on the event dispatch thread, a wait for the window to settle and typing.
 */
public abstract class WindowTestSupport {

    protected Robot robot;

    static {
        // A tooltip shown while a test waits for the window to settle takes the next click.
        ToolTipManager.sharedInstance().setEnabled(false);
    }

    /** Calls c on the event dispatch thread and returns its result. */
    public static <T> T onEdt(final Callable<T> c) throws Exception {
        final AtomicReference<T> r = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    r.set(c.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return r.get();
    }

    /** Waits until the events sent so far are handled and the window is painted. */
    protected void settle() {
        robot.waitForIdle();
        robot.delay(200);
        robot.waitForIdle();
    }

    /** Presses and releases each key, then settles. */
    protected void type(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            robot.keyPress(keys[i]);
            robot.keyRelease(keys[i]);
        }
        settle();
    }
}
