package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

/**
 * A component utility that displays the coordinates of the associated
 * manager view.
 * <p>
 * This component is easily installed in a JViews manager application.
 * Just call the
 * {@link #setView(ilog.views.IlvManagerView) setView} method
 * with a manager view.
 * <p>
 * The display format of this component depends on the mode: cartesian
 * coordinates are displayed in <code>CARTESIAN_MODE</code>, and DMS
 * coordinates computed from the coordinate system of the manager are
 * displayed in <code>DMS_MODE</code>.
 *
 */
public class IlvJCoordinateViewer
    extends JLabel
{
    private IlvManagerView        view = null;
    private boolean               displayNorthing = true;
    private boolean               displayEasting = true;
    private String                northingLabel = null;
    private String                eastingLabel = null;
    private String                separator=" ";
    private boolean               vertical = false;
    /**
     * Widest easting part seen so far in horizontal layout; it only grows, so later shorter values
     * get padded and the northing column stays put.
     */
    private int                   alignWidth = 0;
    private IlvPoint              point=new IlvPoint();
    private int                   mode = CARTESIAN_MODE;
    private IlvGeographicCoordinateSystem geographicSystem =
        IlvGeographicCoordinateSystem.KERNEL;
    /**
     * Reused buffers, so building the text on every mouse move creates no new buffers.
     */
    private final StringBuffer    lineBuffer = new StringBuffer(128);
    private final StringBuffer    textBuffer = new StringBuffer(256);
    private String                noProjectionMessage = "No projection is defined";
    /**
     * One listener instance, so setView can remove exactly the listener it added.
     */
    private MyMouseMotionListener mouseListener=new MyMouseMotionListener();

    /**
     * Displays the coordinate in cartesian values.
     */
    public static final int CARTESIAN_MODE = 0;

    /**
     * Displays the coordinate in geographic values.
     */
    public static final int DMS_MODE = 1;

    final class MyMouseMotionListener implements MouseMotionListener {
        private final IlvJCoordinateViewer viewer;

        MyMouseMotionListener() {
            this.viewer = IlvJCoordinateViewer.this;
        }

        public void mouseDragged(MouseEvent event) {
            forwardMouseEvent(viewer, event);
        }

        public void mouseMoved(MouseEvent event) {
            forwardMouseEvent(viewer, event);
        }
    }

    /**
     * Constructor.
     */
    public IlvJCoordinateViewer() {
        super();
        // Sample text of typical width, so the initial preferred size leaves room for the
        // coordinates.
        setText(        // Compute line width
                "X = 0.0000000000" +
                separator +
                "Y = 0.0000000000");
    }

    /**
     * Modifies the message used when the associated manager has no projection defined.
     * @param noProjectionMessage The message
     * @see #getNoProjectionMessage
     */
    public void setNoProjectionMessage(String noProjectionMessage) {
        this.noProjectionMessage = noProjectionMessage;
    }
    /**
     * Retrieves the message used when the associated manager has no projection
     * defined.
     * @return The message.
     * @see #setNoProjectionMessage
     */
    public String getNoProjectionMessage() {
        return noProjectionMessage;
    }

    /**
     * Modifies the label shown at the front of the easting value.
     * @param label The label,
     *              or <code>null</code> to use the axis name as label
     *              (default).
     * @see #getEastingLabel
     * @see IlvCoordinateSystem#getAxisName
     */
    public void setEastingLabel(String label) {
        eastingLabel = label;
    }

    /**
     * Retrieves the label shown at the front of the easting value.
     * @return The label,
     *         or <code>null</code> if using the default axis name as label.
     * @see #setEastingLabel
     * @see IlvCoordinateSystem#getAxisName
     */
    public String getEastingLabel() {
        return eastingLabel;
    }

    /**
     * Modifies the label shown at the front of the northing value.
     * @param label The label,
     *              or <code>null</code> to use the axis name as label
     *              (default).
     * @see #getNorthingLabel
     * @see IlvCoordinateSystem#getAxisName
     */
    public void setNorthingLabel(String label) {
        northingLabel = label;
    }

    /**
     * Retrieves the label shown at the front of the northing value.
     * @return The label,
     *         or <code>null</code> if using the default axis name as label.
     * @see #setNorthingLabel
     * @see IlvCoordinateSystem#getAxisName
     */
    public String getNorthingLabel() {
        return northingLabel;
    }

    /**
     * Modifies whether the easting value should be displayed.
     * @param flag <code>true</code> for displaying the easting
     * @see #isDisplayEasting
     */
    public void setDisplayEasting(boolean flag) {
        displayEasting = flag;
    }

    /**
     * Retrieves whether the easting value is displayed.
     * @return <code>true</code> whether the easting value is displayed.
     * @see #setDisplayEasting
     */
    public boolean isDisplayEasting() {
        return displayEasting;
    }

    /**
     * Modifies whether the northing value should be displayed.
     * @param flag <code>true</code> for displaying the northing
     * @see #isDisplayNorthing
     */
    public void setDisplayNorthing(boolean flag) {
        displayNorthing = flag;
    }

    /**
     * Retrieves whether the northing value is displayed.
     * @return <code>true</code> whether the northing value is displayed.
     * @see #setDisplayNorthing
     */
    public boolean isDisplayNorthing() {
        return displayNorthing;
    }

    /**
     * Modifies the display mode of this component.
     * @param mode one of {@link #CARTESIAN_MODE CARTESIAN_MODE} or
     *             {@link #DMS_MODE DMS_MODE}
     */
    public void setMode(int mode) {
        // Only the two defined modes are accepted; any other value throws
        // IllegalArgumentException.
        if (mode != CARTESIAN_MODE && mode != DMS_MODE) {
            throw new IllegalArgumentException("Unknown mode");
        }
        this.mode = mode;
    }

    /**
     * Retrieves the display mode of this component.
     * @return the display mode: one of {@link #CARTESIAN_MODE CARTESIAN_MODE} or
     *          {@link #DMS_MODE DMS_MODE}
     */
    public int getMode() {
        return mode;
    }

    /**
     * If <code>DMS_MODE</code> is set, this value is used to map the
     * cartesian position in the associated manager to the geographic
     * position.
     * @param geographicSystem The geographic coordinate system
     * @see #getGeographicCoordinateSystem
     */
    public void setGeographicCoordinateSystem(IlvGeographicCoordinateSystem geographicSystem) {
        this.geographicSystem = geographicSystem;
    }

    /**
     * Retrieves the geographic coordinate system to use for
     * converting the cartesian coordinates to DMS.
     * @return The geographic coordinate system
     * @see #setGeographicCoordinateSystem
     */
    public IlvGeographicCoordinateSystem getGeographicCoordinateSystem() {
        return geographicSystem;
    }

    /**
     * Modifies the view whose coordinates are displayed by this component.
     * @param view The view
     */
    public void setView(IlvManagerView view) {
        // Unregisters from the previous view before attaching, so updates come from one view only.
        if (this.view != null) {
            this.view.removeMouseMotionListener(mouseListener);
        }
        this.view = view;
        if (view != null) {
            this.view.addMouseMotionListener(mouseListener);
        }
    }

    /**
     * Retrieves the view whose coordinates are displayed by this component.
     * @return The view
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Modifies whether the easting and northing values are displayed vertically.
     * @param flag <code>true</code> to display vertically.
     * @see #isVertical
     */
    public void setVertical(boolean flag) {
        vertical=flag;
        if (flag) {
            // An HTML line break; it takes effect because setText wraps the text in HTML when
            // vertical is on.
            separator = "<br>";
        }
        else {
            separator = " ";
        }
        // Labels that are still null are turned into the text "null" here.
        setText(getEastingLabel() + separator + getNorthingLabel());
        repaint();
    }

    /**
     * Retrieves whether the easting and northing values are displayed vertically.
     * @return <code>true</code> if displays vertically.
     * @see #setVertical
     */
    public boolean isVertical() {
        return vertical;
    }

    /**
     * Sets the text for this label.
     * @param text The string to be displayed.
     */
    public void setText(String text) {
        Font font=getFont();
        // Before a font is set, the text is passed through without HTML wrapping.
        if (font==null) {
            super.setText(text);
        }
        else {
            textBuffer.setLength(0);
            if (vertical) {
                // In vertical mode the text is wrapped in HTML that uses the label's font, so the
                // separator's <br> gives a line break.
                textBuffer.append("<html><b><p style=font-family:\"" +
                            font.getFontName() +
                            "\";font-size:" +
                            font.getSize() +
                            "pt\">");
            }
            textBuffer.append(text);
            if (vertical) {
                textBuffer.append("</p></b></html>");
            }
            super.setText(textBuffer.toString());
        }
    }

    private final String getEastingAxisName(IlvCoordinateSystem system) {
        if (mode == DMS_MODE) {
            // DMS mode always names axes after the geographic system, whatever system the manager
            // uses.
            return geographicSystem.getAxisName(0);
        } else if (system != null) {
            return system.getAxisName(0);
        } else {
            return "";
        }
    }

    private final String getNorthingAxisName(IlvCoordinateSystem system) {
        if (mode == DMS_MODE) {
            return geographicSystem.getAxisName(1);
        } else if (system != null) {
            return system.getAxisName(1);
        } else {
            return "";
        }
    }

    private void updateCoordinates(MouseEvent evt) {
        if (view == null) {
            this.setText(" ");
            return;
        }
        point.move(evt.getX(), evt.getY());
        // Converts view pixels to manager coordinates, then flips Y to get the cartesian value.
        view.getTransformer().inverse(point);
        IlvProjectionUtil.invertY(point);
        String x, y;

        IlvCoordinateSystem currentSystem = null;
        switch(mode) {
        case CARTESIAN_MODE:
            // the axis names come from the map's system
            currentSystem = IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
            x = String.valueOf(point.x);
            y = String.valueOf(point.y);
            break;
        case DMS_MODE:
        // Any mode other than CARTESIAN_MODE is handled as DMS.
        default:
            try {
                currentSystem = IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
                if (currentSystem == null) {
                    this.setText("No coordinate system is defined");
                    return;
                }
                IlvCoordinateTransformation t =
                    IlvCoordinateTransformation.CreateTransformation(currentSystem, geographicSystem);
                if (t != null) {
                    IlvCoordinate c = new IlvCoordinate(point.x, point.y);
                    // Transforms in place; the result is taken as radians and formatted as DMS,
                    // with the boolean telling the formatter whether the value is latitude.
                    t.transform(c, c);
                    x = IlvProjectionUtil.RadianToDMS(c.x, false);
                    y = IlvProjectionUtil.RadianToDMS(c.y, true);
                } else {
                    this.setText("Cannot convert to geographic coordinates");
                    return;
                }
            } catch (Exception e) {
                x = "?";
                y = "?";
            }
        }


        lineBuffer.setLength(0);

        if (displayEasting) {
            if (eastingLabel != null) {
                lineBuffer.append(eastingLabel);
            } else {
                lineBuffer.append(getEastingAxisName(currentSystem)).append(" ");
            }
            lineBuffer.append(x);
            if (!vertical) {
                // Pads the easting part to the widest width seen, plus one space. Example: widest
                // 20, current 17, so 4 spaces are added.
                int endToStart = lineBuffer.length();
                // A new widest value raises the mark and gets no trailing space.
                if (alignWidth < endToStart) {
                    alignWidth = endToStart;
                } else if (alignWidth > endToStart) {
                    int i = alignWidth - endToStart + 1;
                    for (int j = 0; j < i; j++) {
                        lineBuffer.append(" ");
                    }
                } else {
                    // A value that is exactly the widest still gets one space, so it matches the
                    // padded case.
                    lineBuffer.append(" ");
                }
            }
        }
        if (displayNorthing) {
            if (displayEasting) {
                // The separator is added only when both values are shown.
                lineBuffer.append(separator);
            }
            if (northingLabel != null) {
                lineBuffer.append(northingLabel);
            } else {
                lineBuffer.append(getNorthingAxisName(currentSystem)).append(" ");
            }
            lineBuffer.append(y);
        }

        this.setText(lineBuffer.toString());
    }

    static void forwardMouseEvent(IlvJCoordinateViewer coordView,
                                  MouseEvent event) {
        coordView.updateCoordinates(event);
    }
}
