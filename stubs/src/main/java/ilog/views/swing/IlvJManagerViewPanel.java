/*
 * Stand-in for the graphics framework's IlvJManagerViewPanel: a Swing panel holding a manager
 * view, with scroll bars over the extent of the manager's contents. It holds only the members the
 * maps library calls (and those needed for them to work).
 *
 * The scroll bars cover, in view pixels, the union of the manager's contents (seen through the
 * view's transformer) and the visible area; moving one translates the view. They show only when
 * the contents reach beyond the view, and follow the view's transformer, size and manager.
 */
package ilog.views.swing;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.IlvTransformer;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class IlvJManagerViewPanel extends JPanel {

    private final IlvManagerView view;
    private final JScrollBar horizontal = new JScrollBar(JScrollBar.HORIZONTAL);
    private final JScrollBar vertical = new JScrollBar(JScrollBar.VERTICAL);
    /** Set while the panel itself sets the scroll bars, so that their events are not applied. */
    private boolean updating;
    private boolean updateQueued;

    /** A panel showing view. */
    public IlvJManagerViewPanel(IlvManagerView view) {
        super(new BorderLayout());
        this.view = view;
        add(view, BorderLayout.CENTER);
        add(horizontal, BorderLayout.SOUTH);
        add(vertical, BorderLayout.EAST);
        horizontal.setVisible(false);
        vertical.setVisible(false);
        AdjustmentListener scroll = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (!updating)
                    scrolled();
            }
        };
        horizontal.addAdjustmentListener(scroll);
        vertical.addAdjustmentListener(scroll);
        view.addTransformerListener(new TransformerListener() {
            public void transformerChanged(TransformerChangedEvent event) {
                queueUpdate();
            }
        });
        view.addManagerChangedListener(new ManagerChangedListener() {
            public void managerChanged(ManagerChangedEvent event) {
                queueUpdate();
            }
        });
        view.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                queueUpdate();
            }
        });
    }

    /** The view the panel holds. */
    public IlvManagerView getView() {
        return view;
    }

    /** Updates the scroll bars once the current event is handled. */
    private void queueUpdate() {
        if (updateQueued)
            return;
        updateQueued = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateQueued = false;
                updateScrollBars();
            }
        });
    }

    /** The union of the contents (view pixels) and the visible area. */
    private IlvRect extent() {
        IlvRect visible = new IlvRect(0, 0, view.getWidth(), view.getHeight());
        if (view.getManager() == null)
            return visible;
        IlvRect content = view.getManager().computeBBox(view.getTransformer());
        if (content != null && (content.width > 0 || content.height > 0))
            visible.add(content);
        return visible;
    }

    private void updateScrollBars() {
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0)
            return;
        IlvRect e = extent();
        updating = true;
        try {
            boolean needH = e.width > w + 1;
            boolean needV = e.height > h + 1;
            horizontal.setValues((int) Math.round(-e.x), w, 0, (int) Math.ceil(e.width));
            vertical.setValues((int) Math.round(-e.y), h, 0, (int) Math.ceil(e.height));
            horizontal.setBlockIncrement(Math.max(w - 10, 1));
            vertical.setBlockIncrement(Math.max(h - 10, 1));
            horizontal.setUnitIncrement(Math.max(w / 20, 1));
            vertical.setUnitIncrement(Math.max(h / 20, 1));
            if (horizontal.isVisible() != needH || vertical.isVisible() != needV) {
                horizontal.setVisible(needH);
                vertical.setVisible(needV);
                revalidate();
            }
        } finally {
            updating = false;
        }
    }

    /** The user moved a scroll bar: translate the view to match. */
    private void scrolled() {
        IlvRect e = extent();
        double dx = -e.x - horizontal.getValue();
        double dy = -e.y - vertical.getValue();
        if (Math.abs(dx) >= 1 || Math.abs(dy) >= 1)
            view.addTransformer(new IlvTransformer(1, 0, 0, 1, Math.round(dx), Math.round(dy)));
    }
}
