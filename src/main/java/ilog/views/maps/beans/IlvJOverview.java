package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.swing.IlvJManagerViewPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Class used to display a map overview in a JComponent
 **/
public class IlvJOverview
    extends JComponent
{
    private IlvManagerMagViewInteractor interactor = null;
    private IlvManagerView view = null;
    private IlvManagerView overviewView = null;
    private IlvJManagerViewPanel overviewPanel = null;
    private IlvManager overviewManager = null;
    private ManagerChangedListener managerListener = null;

    /**
     * Name set on the internal overview view, so it can be told apart by name from ordinary views.
     */
    public static final String MAPS_OVERVIEW_VIEW_NAME =
        "__IlvMapsOverviewViewname"; //$NON-NLS-1$

    /**
     * Constructs a new map overview in a JComponent
     */
    public IlvJOverview()
    {
        // initialize the overview
        overviewView = new IlvManagerView();
        overviewView.setName(MAPS_OVERVIEW_VIEW_NAME);
        overviewPanel = new IlvJManagerViewPanel(overviewView);
        overviewPanel.setDoubleBuffered(true);
        // 100x100 preferred size, with the aspect ratio kept so the map is not stretched.
        overviewView.setPreferredSize(new Dimension(100, 100));
        overviewManager = overviewView.getManager();
        overviewView.setKeepingAspectRatio(true);
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, overviewPanel);

        // Must come before the setters below, which act on the interactor field. It also creates
        // the manager listener that setView registers.
        setInteractor(new IlvManagerMagViewInteractor());
        interactor.setAutoZooming(true);
        interactor.setAutoTranslating(true);
        interactor.setAutoZoomConstrained(true);
        interactor.setBoundedByView(false);
    }

    /**
     * Set the interactor used to auto-synchronize the overview and
     * the manager view located behind.
     * @param interactor the interactor
     */
    public void setInteractor(IlvManagerMagViewInteractor interactor)
    {
        // The interactor is pushed onto the overview view, and a new manager listener is built.
        // That listener is attached to a target view only when setView runs.
        this.interactor = interactor;
        overviewView.pushInteractor(this.interactor);
        managerListener = new ManagerChangedListener()
        {
            @Override
            public void managerChanged(ManagerChangedEvent event)
            {
                // When the target view's manager is replaced, the overview adopts the new manager,
                // retargets the interactor and recomputes its transformation.
                if (interactorOf(IlvJOverview.this) != null)
                {
                    overviewViewOf(IlvJOverview.this).
                        setManager(viewOf(IlvJOverview.this).getManager());
                    if (viewOf(IlvJOverview.this) != null)
                    {
                        interactorOf(IlvJOverview.this).
                            setTarget(viewOf(IlvJOverview.this));
                    }
                    interactorOf(IlvJOverview.this).resetOverview();
                }
            }
        };
    }

    /**
     * Returns the overview interactor
     * @return the overview interactor
     */
    public IlvManagerMagViewInteractor getInteractor()
    {
        return interactor;
    }

    /**
     * Defines whether the magnifier should automatically translate so as
     * to keep the target area visible.
     * @param enable if <code>true</code>, the magnifier automatically translates so
     * as to keep the target area visible.
     */
    public void setAutoTranslating(boolean enable)
    {
        interactor.setAutoTranslating(enable);
    }

    /**
     * Returns whether the magnifier automatically translates so as to keep
     * the target area visible.
     * @return <code>true</code> if the magnifier automatically
     * translates so as to keep the target area visible.
     */
    public boolean isAutoTranslating()
    {
        return interactor.isAutoTranslating();
    }

    /**
     * Defines whether the auto zooming feature is
     * contrained by the ratio between the view height and view width.
     * @param enable if <code>true</code>, the magnifier automatically zooms so
     * that the target area and the magnifier frame have the same ratio.
     */
    public void setAutoZoomConstrained(boolean enable)
    {
        interactor.setAutoZoomConstrained(enable);
    }

    /**
     * Returns whether the auto zooming feature should keep the ratio
     * between the view height and width.
     * @return <code>true</code> if the magnifier automatically zooms
     * so that the target area and the magnifier frame
     * have the same ratio.
     */
    public boolean isAutoZoomConstrained()
    {
        return interactor.isAutoZoomConstrained();
    }

    /**
     * Defines whether the magnifier should automatically zoom so as
     * to keep size of the target area constant.
     * @param enable if <code>true</code>, the magnifier automatically zooms so
     * that  the target area has the same size.
     */
    public void setAutoZooming(boolean enable)
    {
        interactor.setAutoZooming(enable);
    }

    /**
     * Returns whether the magnifier should automatically zoom so as
     * to keep size of the target area  constant.
     * @return <code>true</code> if the magnifier automatically zooms so
     * that  the target area has the same size.
     */
    public boolean isAutoZooming()
    {
        return interactor.isAutoZooming();
    }

    /**
     * Sets the overview to be bounded by the target view.  If the
     * target view is a magnifier, the overview displays the map that
     * embeds the magnifier.
     * @param enable if <code>true</code>, the overview is bounded by the
     * parent view.
     */
    public void setBoundedByView(boolean enable)
    {
        interactor.setBoundedByView(enable);
    }

    /**
     * Returns whether the overview is bounded by the parent view.
     * when the view is set by setView.
     * @return <code>true</code> if the overview is bounded by the parent
     * view.
     */
    public boolean isBoundedByView()
    {
        return interactor.isBoundedByView();
    }

    /**
     * Defines whether the magnifier can be resized.
     * @param enable if <code>true</code>, the magnifier can be resized.
     * <code>false</code> if the magnifier cannot be resized.
     */
    public void setResizingAllowed(boolean enable)
    {
        interactor.setResizingAllowed(enable);
    }

    /**
     * Returns whether the magnifier can be resized.
     * @return <code>true</code> if the magnifier can be resized.
     * <code>false</code> if the magnifier cannot be resized.
     */
    public boolean isResizingAllowed()
    {
        return interactor.isResizingAllowed();
    }

    /**
     * Sets the drawing style of the magnifier.
     * @param style <code>IlvManagerMagViewInteractor.RECTANGLE</code> draws an
     * outlined rectangle.
     * <code>IlvManagerMagViewInteractor.DOUBLE_RECTANGLE</code> draws
     * two outlined rectangles.
     * <code>IlvManagerMagViewInteractor.DOUBLE_ELLIPSE</code> draws an
     * outlined ellispe and a line indicating the direction.
     */
    public void setDrawingStyle(int style)
    {
        interactor.setDrawingStyle(style);
    }

    /**
     * Gets the drawing style of the magnifier.
     * @return <code>IlvManagerMagViewInteractor.RECTANGLE</code> draws an
     * outlined rectangle.
     * @return <code>IlvManagerMagViewInteractor.DOUBLE_RECTANGLE</code> draws two
     * outlined rectangles.
     * @return <code>IlvManagerMagViewInteractor.DOUBLE_ELLIPSE</code> draws an
     * outlined ellispe and a line indicating the direction.
     */
    public int getDrawingStyle()
    {
        return interactor.getDrawingStyle();
    }

    /**
     * Defines the size in pixels allocated to the magnifier handles.
     * @param handleSize the handle size in pixels.
     */
    public void setResizeHandleSize(final int handleSize)
    {
        // Negative sizes are ignored and the current size is kept.
        if (handleSize >= 0)
        {
            interactor.setResizeHandleSize(handleSize);
        }
    }

    /**
     * Returns the size in pixels allocated to the magnifier handles.
     * @return the handle size in pixels.
     */
    public int getResizeHandleSize()
    {
        return interactor.getResizeHandleSize();
    }

    /**
     * Sets the width of the magnifier frame lines.
     * @param lineWidth the line width in pixels.
     */
    public void setLineWidth(int lineWidth)
    {
        // Negative widths are ignored and the current width is kept.
        if (lineWidth >= 0)
        {
            interactor.setLineWidth(lineWidth);
        }
    }

    /**
     * Returns the width of the magnifier frame lines.
     * @return the line width in pixels.
     */
    public int getLineWidth()
    {
        return interactor.getLineWidth();
    }


    /**
     * Returns the view this interactor is associated to.
     * @return the target view.
     */
    public IlvManagerView getView()
    {
        return view;
    }

    /**
     * Sets the view associated to the overview.
     * @param v the view associated to the overview.
     */
    public void setView(IlvManagerView v)
    {
        // Null is refused, so there is no way to detach the overview once set.
        if (v == null)
        {
            throw new IllegalArgumentException("View cannot be null"); //$NON-NLS-1$
        }
        // Detach from the previous view so its manager changes no longer reach this overview.
        if (view != null)
        {
            view.removeManagerChangedListener(managerListener);
        }
        if (interactor != null)
        {
            // The overview displays the target's own manager object. The reset recomputes the
            // overview framing for it.
            overviewView.setManager(v.getManager());
            interactor.setTarget(v);
            interactor.resetOverview();
        }
        view = v;
        if (view != null)
        {
            view.addManagerChangedListener(managerListener);
        }
    }

    /**
     * Returns the overview view.
     * @return the overview view.
     */
    public IlvManagerView getOverviewView()
    {
        return overviewView;
    }

    /**
     * Resets the initial transformation of the overview view.
     * This method should be called:
     * <ol>
     * <li> after the manager changed (load or reload)</li>
     * <li> after applying a projection faking Mercator projection</li>
     * <li> after applying a projection creating a new coordinate system</li>
     * <li> after changing from a Mercator fake projection to another or to
     * a projection creating a new coordinate system.</li>
     * </ol>
     */
    public void resetOverview()
    {
        if (interactor != null)
        {
            interactor.resetOverview();
        }
    }

    /**
     * Static accessors used by the anonymous manager listener to reach this instance's current
     * fields.
     */
    static IlvManagerMagViewInteractor interactorOf(IlvJOverview instance)
    {
        return instance.interactor;
    }

    static IlvManagerView viewOf(IlvJOverview instance)
    {
        return instance.view;
    }

    static IlvManagerView overviewViewOf(IlvJOverview instance)
    {
        return instance.overviewView;
    }
}
