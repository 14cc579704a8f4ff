/*
 * Stand-in for the graphics framework's IlvThreadedTileLoader: wraps a tile loader so that its
 * load and release calls run in order on a worker thread instead of the caller's. It holds
 * only the members the maps library calls (and the persistence constructor).
 *
 * A tile handed to load counts as loaded once the wrapped loader's load has returned on the
 * worker (or the loader called loadComplete); an exception it throws goes to the tile's
 * notifyError. While the worker runs, the tiles add and remove their objects in the manager on
 * the Swing event thread (see IlvBaseTile). The worker is made when a task comes, with the
 * daemon flag given at construction and the thread priority set, and ends after a few idle
 * seconds (or when threading is turned off and nothing is left to do).
 *
 * Enqueue policies: by default every task is queued. With REPLACE_OPPOSITE_TASK, a task meets
 * the waiting tasks of the same tile: a waiting load and a new release (or a waiting release
 * and a new load) cancel each other, and a task of the same kind as a waiting one is dropped.
 */
package ilog.views.tiling;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class IlvThreadedTileLoader implements IlvTileLoader {

    /** The enqueue policy where opposite tasks of one tile cancel each other. */
    public static final int REPLACE_OPPOSITE_TASK = 1;
    /** The default policy: every task is queued. */
    static final int QUEUE_ALL_TASKS = 0;

    /** How long an idle worker waits for a task before it ends, in milliseconds. */
    private static final long IDLE_TIME = 5000;

    private final IlvTileLoader loader;
    private final boolean daemon;
    private int priority = Thread.NORM_PRIORITY;
    private int policy = QUEUE_ALL_TASKS;
    private boolean threaded = true;

    /** The waiting tasks, in order; also the lock of the fields below. */
    private final LinkedList queue = new LinkedList();
    private Worker worker;
    /** The task the worker is running, or null. */
    private Task running;

    /** Wraps loader; daemon tells whether the worker thread is a daemon thread. */
    public IlvThreadedTileLoader(IlvTileLoader loader, boolean daemon) {
        this.loader = loader;
        this.daemon = daemon;
    }

    public IlvThreadedTileLoader(IlvInputStream stream) throws IlvReadFileException {
        IlvTileLoader l = null;
        boolean d = true;
        try {
            l = (IlvTileLoader) stream.readPersistentObject("loader");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            d = stream.readBoolean("daemon");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            priority = stream.readInt("priority");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            policy = stream.readInt("policy");
        } catch (IlvFieldNotFoundException e) {
        }
        loader = l;
        daemon = d;
    }

    public void write(IlvOutputStream stream) throws IOException {
        if (loader != null && loader.isPersistent())
            stream.write("loader", loader);
        stream.write("daemon", daemon);
        stream.write("priority", priority);
        stream.write("policy", policy);
    }

    /** Persistent when the wrapped loader is. */
    public boolean isPersistent() {
        return loader != null && loader.isPersistent();
    }

    // ------------------------------------------------------------------
    // Settings

    /** Sets the enqueue policy (REPLACE_OPPOSITE_TASK, or 0 to queue every task). */
    public void setEnqueuePolicy(int policy) {
        synchronized (queue) {
            this.policy = policy;
        }
    }

    /** Sets the priority of the worker thread. */
    public void setThreadPriority(int priority) {
        synchronized (queue) {
            this.priority = priority;
            if (worker != null)
                worker.setPriority(priority);
        }
    }

    /**
     * Turns threading on or off: when off, load and release run in the caller's thread (the
     * worker ends once the waiting tasks are done). When wait is true, returns only after the
     * waiting tasks have been run.
     */
    public void setThreaded(boolean threaded, boolean wait) {
        synchronized (queue) {
            this.threaded = threaded;
            queue.notifyAll();
            if (wait && !isWorkerThread()) {
                while (!queue.isEmpty() || running != null) {
                    if (worker == null)
                        startWorker();
                    try {
                        queue.wait(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Loading

    public void load(IlvTile tile) throws Exception {
        if (!enqueue(new Task(tile, true))) {
            try {
                if (loader != null)
                    loader.load(tile);
            } finally {
                finished(tile);
            }
        }
    }

    public void release(IlvTile tile) {
        if (!enqueue(new Task(tile, false)) && loader != null)
            loader.release(tile);
    }

    /** Queues task; false when the caller is to run it itself (threading off). */
    private boolean enqueue(Task task) {
        IlvTile loadedAgain = null;
        synchronized (queue) {
            if (!threaded)
                return false;
            boolean add = true;
            if (policy == REPLACE_OPPOSITE_TASK) {
                for (Iterator i = queue.iterator(); i.hasNext();) {
                    Task t = (Task) i.next();
                    if (t.tile != task.tile)
                        continue;
                    if (t.load != task.load) {
                        i.remove();
                        // A release that never ran leaves the tile loaded.
                        if (task.load)
                            loadedAgain = task.tile;
                    }
                    add = false;
                    break;
                }
            }
            if (add) {
                queue.addLast(task);
                if (worker == null)
                    startWorker();
                queue.notifyAll();
            }
        }
        if (loadedAgain != null)
            finished(loadedAgain);
        return true;
    }

    private void startWorker() {
        worker = new Worker();
        worker.setDaemon(daemon);
        worker.setPriority(priority);
        worker.start();
    }

    private static void finished(IlvTile tile) {
        if (tile instanceof IlvBaseTile)
            ((IlvBaseTile) tile).loadFinished();
    }

    /** Runs one task on the worker. */
    private void run(Task task) {
        if (loader == null)
            return;
        if (task.load) {
            try {
                loader.load(task.tile);
            } catch (Exception e) {
                task.tile.notifyError(e);
            } finally {
                finished(task.tile);
            }
        } else {
            try {
                loader.release(task.tile);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Tells whether the current thread is the worker of a threaded tile loader. */
    static boolean isWorkerThread() {
        return Thread.currentThread() instanceof Worker;
    }

    /** A load (load true) or release of a tile. */
    private static final class Task {
        final IlvTile tile;
        final boolean load;

        Task(IlvTile tile, boolean load) {
            this.tile = tile;
            this.load = load;
        }
    }

    private final class Worker extends Thread {
        Worker() {
            super("IlvThreadedTileLoader");
        }

        public void run() {
            while (true) {
                Task task;
                synchronized (queue) {
                    running = null;
                    queue.notifyAll();
                    long idleSince = System.currentTimeMillis();
                    while (queue.isEmpty()) {
                        long left = IDLE_TIME - (System.currentTimeMillis() - idleSince);
                        if (!threaded || left <= 0) {
                            worker = null;
                            queue.notifyAll();
                            return;
                        }
                        try {
                            queue.wait(left);
                        } catch (InterruptedException e) {
                            worker = null;
                            return;
                        }
                    }
                    task = (Task) queue.removeFirst();
                    running = task;
                }
                try {
                    IlvThreadedTileLoader.this.run(task);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
