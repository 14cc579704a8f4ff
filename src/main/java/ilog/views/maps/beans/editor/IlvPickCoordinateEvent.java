package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.util.EventObject;

/**
 * An event describing a point or an area picked in a manager view, or a canceled pick.
 */
public class IlvPickCoordinateEvent extends EventObject {

    /**
     * Converts a stored screen position into the space the caller asks for, writing the result
     * into p as floats.
     */
    public static abstract class CoordType {
        public abstract void convertFromScreen (IlvManagerView view, double x, double y, IlvPoint p);
    }
    
    public static final CoordType SCREEN = new CoordType() {
        public void convertFromScreen(IlvManagerView view, double x, double y, IlvPoint p) {
            p.x = (float) x;
            p.y = (float) y;
        }
    };
    
    /**
     * Applies the inverse of the view transformer. With no transformer, screen and manager
     * coordinates are taken as equal.
     */
    public static final CoordType VIEW = new CoordType() { 
        public void convertFromScreen(IlvManagerView view, double x, double y, IlvPoint p) {
            p.setLocation((float) x, (float) y);
            IlvTransformer t = view.getTransformer();
            if (t!=null) {
                t.inverse(p);
            }
        }
    };
    
    public static final CoordType LATLON = new CoordType() { 
        public void convertFromScreen(IlvManagerView view, double x, double y, IlvPoint p) {
            p.setLocation((float) x, (float) y);
            IlvTransformer t = view.getTransformer();
            if (t!=null) {
                t.inverse(p);
            }
            // The y axis is flipped before transforming into the geographic kernel system. If the
            // transformation fails, the trace is printed and c keeps the flipped manager
            // coordinates.
            IlvCoordinate c = new IlvCoordinate(p.x, -p.y);
            IlvCoordinateTransformation ct =
                        IlvCoordinateTransformation.CreateTransformation(
                                IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager()),
                                IlvGeographicCoordinateSystem.KERNEL);
            try {
                ct.transform(c, c);
            } catch (IlvCoordinateTransformationException e) {
                e.printStackTrace();
            }
            p.setLocation(c.x, c.y);
        }
    };
    
    public static class PickType {
        /**
         * The constructor is package-private, so outside this package only the three constants
         * below exist. Types are compared by identity.
         */
        PickType () {}
    }
    
    public static final PickType PICK_CANCELED = new PickType();
    public static final PickType PICK_POINT = new PickType();
    public static final PickType PICK_AREA = new PickType();
    
    /**
     * Shared by every event, and each getter overwrites it before reading. A returned value must
     * be taken before the next getter call.
     */
    private static final IlvPoint tempPoint = new IlvPoint();
    
    private final double x1;    
    private final double x2;    
    private final double y1;    
    private final double y2;
    private final PickType type;

    /**
     * Constructs a new canceled pick coordinate event.
     * @param src the source of this element
     */
    IlvPickCoordinateEvent(IlvManagerView src) {
        super(src);
        // A canceled pick carries no position, so all four coordinates are NaN.
        x1 = Double.NaN;
        y1 = Double.NaN;
        x2 = Double.NaN;
        y2 = Double.NaN;
        type = PICK_CANCELED;
    }
    
    /**
     * Constructs a new point pick coordinate event.
     * @param src the source of this element
     * @param x1 x coordinate
     * @param y1 y coordinate
     */
    IlvPickCoordinateEvent(IlvManagerView src, double x1, double y1) {
        super(src);
        this.x1 = x1;
        this.y1 = y1;
        // A point pick stores the same corner twice, so width and height are 0.
        this.x2 = x1;
        this.y2 = y1;
        type = PICK_POINT;
    }
    
    /**
     * Constructs a new area pick coordinate event.
     * @param src the source of this element
     * @param x1 x1 coordinate
     * @param y1 y1 coordinate
     * @param x2 x2 coordinate
     * @param y2 y2 coordinate
     */
    IlvPickCoordinateEvent(IlvManagerView src, double x1, double y1, double x2, double y2) {
        super(src);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        type = PICK_AREA;
    }

    /**
     * Get the source of this event.
     */
    public IlvManagerView getContext() {
        return (IlvManagerView) getSource();
    }
    
    public PickType getType() {
        return type;
    }
    
    /**
     * Get the width of this event.
     * @param coordType The desired coordinate type
     * @return The width
     */
    public double getWidth(CoordType coordType) {
        // Corners are not reordered, so the width is negative when x2 lies left of x1; the height
        // behaves the same way.
        return getX2(coordType) - getX1(coordType);
    }
    
    /**
     * Get the height of this event.
     * @param coordType The desired coordinate type
     * @return The height
     */
    public double getHeight(CoordType coordType) {
        return getY2(coordType) - getY1(coordType);
    }
    
    /**
     * Get the x1 coordinate of this event.
     * @param coordType The desired coordinate type
     * @return The x coordinate
     */
    public double getX1(CoordType coordType) {
        // Both coordinates of the corner are passed, because a conversion can mix x and y.
        coordType.convertFromScreen(getContext(), x1, y1, tempPoint);
        return tempPoint.x;
    }
    
    /**
     * Get the y1 coordinate of this event.
     * @param coordType The desired coordinate type
     * @return The y coordinate
     */
    public double getY1(CoordType coordType) {
        coordType.convertFromScreen(getContext(), x1, y1, tempPoint);
        return tempPoint.y;
    }
    
    /**
     * Get the x2 coordinate of this event.
     * @param coordType The desired coordinate type
     * @return The x coordinate
     */
    public double getX2(CoordType coordType) {
        coordType.convertFromScreen(getContext(), x2, y2, tempPoint);
        return tempPoint.x;
    }
    
    /**
     * Get the y2 coordinate of this event.
     * @param coordType The desired coordinate type
     * @return The y coordinate
     */
    public double getY2(CoordType coordType) {
        coordType.convertFromScreen(getContext(), x2, y2, tempPoint);
        return tempPoint.y;
    }
    

}
