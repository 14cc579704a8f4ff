/*
 * Stand-in for the graphics framework's IlvThreadedActivityMonitor: the monitor that activities
 * (reading a data source, saving a map, loading tiles) report their progress to. It records the
 * last progress and message of each activity under way, forgets an activity when it reaches
 * 100, and passes each report on to the "ilog.views.swing" logger (level FINE). It shows
 * nothing. It holds only the members the maps library calls.
 */
package ilog.views.swing;

import java.util.IdentityHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IlvThreadedActivityMonitor {

    private static final Logger LOGGER = Logger.getLogger("ilog.views.swing");

    /** Activity under way to its last report: {Integer progress, String message}. */
    private final IdentityHashMap activities = new IdentityHashMap();

    /**
     * Reports the progress of an activity.
     * @param activity the activity (the object doing the work).
     * @param progress the progress, from 0 to 100; 100 means the activity is over.
     * @param message the description of the activity at this point.
     */
    public void updateActivityProgress(Object activity, int progress, String message) {
        synchronized (activities) {
            if (progress >= 100)
                activities.remove(activity);
            else
                activities.put(activity, new Object[] {Integer.valueOf(progress), message});
        }
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine(message + " [" + progress + "%]");
    }
}
