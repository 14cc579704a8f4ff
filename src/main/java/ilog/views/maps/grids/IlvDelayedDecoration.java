package ilog.views.maps.grids;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewDecoration;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;

/**
 * The <CODE>IlvDelayedDecoration</CODE> class is a decoration layer
 * to decorate <CODE>IlvMapLayer</CODE> with another decoration delayed.
 * It paints immediatly the decoration if it is possible and paints after
 * a delay otherwise (the refresh is asynchronous, like for worker threads
 * in map layers).
 */
public class IlvDelayedDecoration
        extends IlvManagerLayer
        implements IlvManagerViewDecoration, ActionListener {

    private IlvManagerViewDecoration decoration;
    /**
     * Views waiting for the timer to fire; each is stored only once.
     */
    private Vector pendingViews = new Vector();
    /**
     * Views repainted by the timer whose next paint should draw the full decoration. A view is
     * removed again once that paint is done.
     */
    private Vector paintedViews = new Vector();

    private int refreshDelay;
    private final Timer refreshTimer;

    /**
     * Create a new delayed decoration layer given its refresh delay
     * @param refreshDelay int
     */
    public IlvDelayedDecoration(int refreshDelay) {
        this.refreshDelay = refreshDelay;
        refreshTimer = new Timer(refreshDelay, this);
        // The timer fires once per scheduled burst; paint restarts it on each new request, so
        // repeated paints within the delay lead to a single full repaint.
        refreshTimer.setRepeats(false);
    }

    /**
     * Constructs a new <code>IlvDelayedDecoration</code> from its persistent form.
     * @param stream The input stream from which the layer is read.
     */
    public IlvDelayedDecoration(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
        try {
            this.refreshDelay = stream.readInt("delay");
        } catch (IlvReadFileException e) {
        }
        try {
            this.decoration =
                    (IlvManagerViewDecoration) stream.readPersistentObject("decoration");
        } catch (IlvReadFileException e) {
        }
        // The timer is created after the delay is read, so it uses the saved value, or 0 when the
        // entry is missing.
        refreshTimer = new Timer(refreshDelay, this);
        refreshTimer.setRepeats(false);
    }

    /**
     * Writes the object in a file.
     * @param file The writing stream file.
     */
    public void write(IlvOutputStream file)
            throws IOException {
        file.write("delay", refreshDelay);
        // The decoration is saved only when it is persistent; otherwise it is absent on reload and
        // the layer paints nothing.
        if (decoration instanceof IlvPersistentObject) {
            file.write("decoration", (IlvPersistentObject) decoration);
        }
        super.write(file);
    }

    /**
     * Action code by timer to repaint the updated views
     * @param event Action event
     */
    public void actionPerformed(ActionEvent event) {
        if (getDecoration() == null) {
            return;
        }
        // paint all views
        IlvManagerView[] tmp =
                (IlvManagerView[]) pendingViews.toArray(new IlvManagerView[0]);
        for (int i = 0; i < tmp.length; i++) {
            // Marking a view as painted before repainting it makes its next paint call draw the
            // full decoration instead of scheduling again.
            if (!paintedViews.contains(tmp[i])) {
                // set view to painted
                paintedViews.add(tmp[i]);
                // and repaint
                tmp[i].repaint();
            }
        }
        pendingViews.clear();
    }

    /**
     * Return internal decoration used to paint.
     * @return decoration
     */
    public IlvManagerViewDecoration getDecoration() {
        return decoration;
    }

    /**
     * Return the refresh delay
     * @return int
     */
    public int getRefreshDelay() {
        return refreshDelay;
    }

    /**
     * Paints the components in a decoration pass.
     * @param g The graphic context to paint with.
     * @param view The view to paint the grid for.
     */
    public void paint(Graphics g, IlvManagerView view) {
        if (getDecoration() == null) {
            return;
        }
        if (getDecoration() instanceof IlvManagerLayer) {
            // The map layer property is passed on so a grid decoration takes its style from the
            // same map layer as this layer.
            IlvNamedProperty p = getNamedProperty("__IlvMapLayerProperty");
            if (p != null) {
                ((IlvManagerLayer) decoration).setNamedProperty(p);
            }
        }
        // is it already painted for this view
        if (paintedViews.contains(view)) {
            // yes, paint decoration
            getDecoration().paint(g, view);
            // and set as modified again
            paintedViews.remove(view);
        } else {
            // first paint light immediatly
            if (getDecoration() instanceof IlvManagerLightViewDecoration) {
                ((IlvManagerLightViewDecoration) getDecoration()).paintLight(g,
                        view);
            }
            // and schedule a delayed repaint of the view
            if (refreshTimer.isRunning()) {
                // Restarting the timer pushes the full repaint back until paint requests stop
                // arriving for the whole delay.
                refreshTimer.stop();
            }
            if (!pendingViews.contains(view)) {
                pendingViews.add(view);
            }
            refreshTimer.start();
        }
    }

    /**
     * This method is provided to draw a layer using the specified
     * graphic context and manager view. First, it calls the parent class
     * <code>draw</code> to draw the contents of the layer.
     * Then, if the layer is visible in the view, it paints the decoration.
     *
     * @param g    The graphic context to draw with.
     * @param view The view to draw into.
     */
    public void draw(Graphics g, IlvManagerView view) {
        // The layer's own contents are drawn even when the decoration is hidden in this view.
        super.draw(g, view);

        if (!isVisible(view)) {
            return;
        }
        paint(g, view);
    }

    /**
     * Paints the grid in a printing context.
     * @param g The graphic context to paint with.
     * @param world Visible printable area bounding box, in map coordinates.
     * @param t Transformer to transform world into view coordinates.
     */
    public void print(Graphics g, IlvRect world, IlvTransformer t) {
        if (getDecoration() == null) {
            return;
        }
        // Printing bypasses the delay and draws the full decoration at once, but only when it is a
        // manager layer.
        if (getDecoration() instanceof IlvManagerLayer) {
            ((IlvManagerLayer) getDecoration()).print(g, world, t);
        }
    }

    /**
     * Set the decoration to be delayed
     * @param deco decoration
     */
    public void setDecoration(IlvManagerViewDecoration deco) {
        this.decoration = deco;
    }

    /**
     * Set new refresh delay in ms
     * @param i delay
     */
    public void setRefreshDelay(int i) {
        this.refreshDelay = i;
        refreshTimer.setInitialDelay(i);
        refreshTimer.setDelay(i);
    }

}
