package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvAltitudeProvider;
import ilog.views.maps.IlvAltitudeProviderProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

/**
 * A viewer component for the mouse coordinates.
 * This component displays the mouse coordinates in the DMS format
 * or in the format specified by the coordinate formatter
 * set on a {@link ilog.views.maps.IlvDisplayPreferencesProperty}
 * on the content of the view displayed.<br>
 * The coordinates are displayed in HTML to be able to display
 * the N,S,W,E information as a superscript on the DMS format.
 *
 * <p> Below is an example of the html result displayed. It is possible to
 * change the style tag of the HTML table elements by calling the
 * {@link #setHtmlTableProperties(String) setHtmlTableProperties}
 * method.
 * <pre>
 * &lt;HTML&gt;
 * &lt;TABLE STYLE="font-family: comic sans ms;" &gt;
 * &lt;TR&gt;&lt;TD&gt;34&lt;/TD&gt;&lt;TD&gt;20.9&lt;/TD&gt;
 * &lt;TD&gt;&lt;TABLE&gt;&lt;TR&gt;&lt;TD&gt;N,S&lt;/TD&gt;&lt;/TR&gt;
 *          &lt;TR&gt;&lt;TD&gt;E,W&lt;/TD&gt;&lt;/TR&gt;&lt;/TABLE&gt;&lt;/TD&gt;&lt;/TR&gt;
 * &lt;TR&gt;&lt;TD&gt;77&lt;/TD&gt;&lt;TD&gt;39.5&lt;/TD&gt;
 * &lt;TD&gt;&lt;TABLE&gt;&lt;TR&gt;&lt;TD&gt;N,S&lt;/TD&gt;&lt;/TR&gt;
 *          &lt;TR&gt;&lt;TD&gt;E,W&lt;/TD&gt;&lt;/TR&gt;&lt;/TABLE&gt;&lt;/TD&gt;&lt;/TR&gt;
 * &lt;/TABLE&gt;
 * &lt;/HTML&gt;
 * </pre>
 * The mouse coordinates are computed only when the mouse is moved on the
 * view.
 */
public class IlvJMouseCoordinateViewer extends JLabel
{
    /**
     * Begin of the Html tag to be used at the beginning of the viewer.
     */
    private static final String htmlStart = "<HTML><TABLE ";
    /**
     * End of the Html tag to be used at the end of the first cell.
     */
    private static final String tableHeaderEnd = " WIDTH=100% ><TR><TD>";
    /**
     * Html tag to be used at the end of the viewer.
     */
    private static final String htmlEnd = "</TD></TR></TABLE></HTML>";
    /**
     * Html tag to be used between two cells.
     */
    private static final String columnSeparator = "</TD><TD>";
    /**
     * Html tag to be used between two rows.
     */
    private static final String rowSeparator = "</TD></TR><TR><TD>";
    /**
     * Value displayed for empty coordinates.
     */
    private static final String emptyCoordinate = "000.00";
    /**
     * Style to apply to the html table of this component.
     */
    private String htmlTableProperties = "";

    /**
     * View displayed in the viewer.
     */
    private IlvManagerView view = null;
    /**
     * True is the coordinates are displayed vertically.
     */
    private boolean vertical = false;
    /**
     * Save of the viewer point used when inverting the map coordinates.
     */
    private IlvPoint viewPoint = new IlvPoint();
    /**
     * Tells if the altitudes should be shown in the coordinate viewer.
     */
    private boolean showingAltitudes = true;
    /**
     * Last mouse coordinate from an event, used to update the coordinates
     * shown when the system of the map change.
     */
    int lastX = -1,
        lastY = -1;

    /**
     * A single listener instance is kept so setView can remove exactly what it added.
     */
    private MyMouseMotionListener mouseMotionListener = new MyMouseMotionListener();

    private MyNamedPropertyChangeListener namedPropertyListener = new MyNamedPropertyChangeListener();


    /**
     *  Returns true if altitudes are shown in the coordinate viewer.
     */
    public boolean isShowingAltitudes()
    {
        return showingAltitudes;
    }

    /**
     *  Sets whether the altitudes should be shown in the coordinate viewer.
     *  By default, its value is <code>true</code>.
     *  @param value the new value
     */
    public void setShowingAltitudes(boolean value)
    {
        showingAltitudes = value;
    }

    /**
     * Create a coordinate viewer.
     */
    public IlvJMouseCoordinateViewer()
    {
        super();
        // lastX of -1 means no mouse position yet, so the label starts with placeholder
        // coordinates.
        setText(getCoordinateText(lastX, lastY));
    }

    /**
     * Set the manager view to look at.
     *
     * @param view the manager view.
     */
    public void setView(IlvManagerView view)
    {
        // Unhooks from the previous view and its manager before switching.
        if (this.view != null)
        {
            this.view.removeMouseMotionListener(mouseMotionListener);
            this.view.getManager().removeNamedPropertyListener(namedPropertyListener);
        }
        this.view = view;
        // Forget the last position so a refresh before the next mouse move shows placeholders
        // rather than a point from the old view.
        lastX = -1;
        lastY = -1;
        if (view != null)
        {
            this.view.addMouseMotionListener(mouseMotionListener);
            view.getManager().addNamedPropertyListener(namedPropertyListener);
        }
    }

    /**
     * Get the manager view this viewer looks at.
     * @return The manager view this viewer looks at.
     */
    public IlvManagerView getView()
    {
        return view;
    }

    /**
     * Set whether the coordinates are displayed vertically.
     *
     * @param isVertical If <code>true</code> the coordinates
     * are displayed vertically, otherwise the coordinates are
     * displayed horizontally.
     */
    public void setVertical(boolean isVertical)
    {
        this.vertical = isVertical;
        setText(getCoordinateText(lastX, lastY));
    }

    /**
     * Check whether the coordinates are displayed vertically.
     *
     * @return If <code>true</code> the coordinates
     * are displayed vertically, otherwise the coordinates are
     * displayed horizontally.
     */

    public boolean isVertical()
    {
        return vertical;
    }

    /**
     * Returns the coordinate text in HTML.
     * @param x the X mouse coordinate
     * @param y the Y mouse coordinate
     * @return a non-null String
     */
    public String getCoordinateText(int x, int y)
    {
        // As a side effect, x and y are stored as the last position so later refreshes can redraw
        // it. x == -1 is the "no position" sentinel. The separator decides whether values go in
        // rows (vertical) or columns.
        String separator =
            (isVertical()) ? rowSeparator : columnSeparator;
        // viewPoint is reused; it is moved to the mouse position and then converted in place.
        viewPoint.move(x, y);
        lastX = x;
        lastY = y;

        IlvCoordinate dataCoord = null;

        IlvAltitudeProvider ap = null;
        double altitude = Double.NaN;
        String text = htmlStart + htmlTableProperties + tableHeaderEnd;
        if (view != null && x != -1)
        {
            // Converts view pixels to manager coordinates in place, then applies invertY before
            // the point is read in the map's coordinate system.
            view.getTransformer().inverse(viewPoint);

            IlvProjectionUtil.invertY(viewPoint);
            try
            {
                IlvCoordinateSystem cs =
                    IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
                // Without a coordinate system, raw X and Y are printed. dataCoord stays null, so
                // no altitude or formatter output follows.
                if (cs == null)
                {
                    text += "X = " + viewPoint.x +
                        separator +
                        "Y = " + viewPoint.y;
                }
                else
                {
                    // dataCoord is converted in place, as source and target are the same object.
                    // It is later passed to RadianToDMS, so its values are read as radians.
                    IlvCoordinateTransformation transformation = IlvCoordinateTransformation.CreateTransformation(
                        cs, IlvGeographicCoordinateSystem.KERNEL);
                    if (transformation == null)
                    {
                        text += emptyCoordinate + separator + emptyCoordinate;
                    }
                    else
                    {
                        dataCoord = new IlvCoordinate(viewPoint.x, viewPoint.y);
                        transformation.transform(dataCoord, dataCoord);
                    }
                }
            }
            catch (Exception ex)
            {
                // If there's a problem, we just don't display
                // the coordinates.
                dataCoord = null;
            }
        }
        else
        {
            text += emptyCoordinate + separator + emptyCoordinate;
        }

        // The altitude provider is only used once a geographic coordinate exists.
        if (view != null)
        {
            ap = IlvAltitudeProviderProperty.GetAltitudeProvider(view.getManager());
        }

        if (dataCoord != null)
        {
            if (ap != null)
            {
                // Altitude stays NaN when the manager has no altitude provider.
                altitude = ap.getAltitude(view.getManager(),
                                          dataCoord.x,
                                          dataCoord.y,
                                          0);
            }
            // We try to get a IlvDisplayPreferences property.
            IlvDisplayPreferences prefs =
                IlvDisplayPreferencesProperty.GetDisplayPreferences(view.getManager());

            String altitudeText = "";
            if (prefs == null)
            {
                // If there's no coordinate formatter specified, we use
                // the default
                // formatting in DMS.
                text += IlvProjectionUtil.RadianToDMS(dataCoord.x,
                                                      false) + separator +
                    IlvProjectionUtil.RadianToDMS(dataCoord.y,
                                                  true);
                // In the DMS fallback an unknown (NaN) altitude is simply left out. Known
                // altitudes are shown in metres.
                if (isShowingAltitudes())
                {
                    if (!Double.isNaN(altitude))
                    {
                        altitudeText = separator +
                            altitude +
                            " " + IlvLinearUnit.METER.getAbbreviation();
                    }
                    text += altitudeText;
                }
            }
            else
            {
                IlvCoordinateFormatter cf = prefs.getCoordinateFormatter();
                // The formatter belongs to the shared display preferences, so its separator is
                // swapped for this call and put back afterwards.
                String oldSeparator = cf.getOutputSeparator();
                cf.setOutputSeparator(separator);
                cf.setLonLat(dataCoord.x,
                             dataCoord.y);
                text += cf.toString();
                if (isShowingAltitudes())
                {
                    // Unlike the DMS branch, NaN is passed on, and the preferences decide how an
                    // unknown altitude reads.
                    String altitudeString =
                        separator + prefs.formatAltitude(altitude);
                    text += altitudeString;
                }
                cf.setOutputSeparator(oldSeparator);
            }
        }
        text += htmlEnd;
        return text;
    }

    /**
     * Get the style to apply to the html table of this component.
     * @return The style to apply to the html table of this component.
     */
    public String getHtmlTableProperties()
    {
        return htmlTableProperties;
    }

    /**
     * Set the style to apply to the html table of this component.
     * @param htmlTableProperties The style to apply to the html table
     * of this component.
     */
    public void setHtmlTableProperties(String htmlTableProperties)
    {
        this.htmlTableProperties = htmlTableProperties;
        // Redraws at once using the last known mouse position.
        setText(getCoordinateText(lastX, lastY));
    }

    final class MyMouseMotionListener
        implements MouseMotionListener
    {
        private final IlvJMouseCoordinateViewer viewer;

        MyMouseMotionListener()
        {
            viewer = IlvJMouseCoordinateViewer.this;
        }

        /**
         * This method implements the MouseMotionListener interface.
         */
        public void mouseDragged(MouseEvent event)
        {
            // Dragging also updates the label, so the coordinates follow the mouse during pans.
            viewer.setText(viewer.getCoordinateText(event.getX(),
                                                    event.getY()));
        }

        /**
         * This method implements the MouseMotionListener interface.
         */
        public void mouseMoved(MouseEvent event)
        {
            viewer.setText(viewer.getCoordinateText(event.getX(),
                                                    event.getY()));
        }
    }

    final class MyNamedPropertyChangeListener
        implements NamedPropertyListener
    {
        private final IlvJMouseCoordinateViewer viewer;

        MyNamedPropertyChangeListener()
        {
            viewer = IlvJMouseCoordinateViewer.this;
        }

        /**
         * Implements the NamedPropertyListener interface
         * to refresh the coordinates when the
         * display preferences on the manager content change.
         * @param event The event to listen.
         */
        public void propertyChanged(NamedPropertyEvent event)
        {
            // Only a change of display preferences triggers a redraw; other named properties are
            // ignored.
            if (event.getNewValue() instanceof IlvDisplayPreferencesProperty)
            {
                viewer.setText(viewer.getCoordinateText(lastX,
                                                        lastY));
            }
        }
    }
}
