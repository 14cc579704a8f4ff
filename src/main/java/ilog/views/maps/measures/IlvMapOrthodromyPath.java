/*
 * Represents a path between two points as a general path densified by IlvGeodeticPathComputation,
 * carrying the computed distance and bearing as named attributes. createMapOrthodromyPath computes
 * the path in the manager's coordinate system, fills distance and bearing through fillProperties,
 * and builds the shape. applyTransform and movePoint later rebuild it through updateShape from the
 * current end points, then relabel. Only the first and last vertices of the densified shape count
 * as the path's two points.
 */
package ilog.views.maps.measures;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsSelection;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;

import java.awt.Shape;

/**
 * This class represents a path between two geographical coordinates. The path is built in order to display an orthodromy.
 *
 * @see IlvMakeMeasureInteractor
 */
public class IlvMapOrthodromyPath
    extends IlvMapGeneralPath
{

    private static final long serialVersionUID = -8962758350314629323L;

    /** The property associated with the distance property of a map orthodromy path object.
     * The value of this property is of the type <code>IlvDistanceAttribute</code>.
     */
    public static final String DISTANCE_PROPERTY =
          IlvMapUtil.getString(IlvMapOrthodromyPath.orthodromyPathClass == null
            ? (IlvMapOrthodromyPath.orthodromyPathClass = loadClass("ilog.views.maps.measures.IlvMapOrthodromyPath"))
            : IlvMapOrthodromyPath.orthodromyPathClass, "IlvMapOrthodromyPath.Distance");

    /** The property associated with the bearing property of a map orthodromy path object.
     * The value of this property is of the type <code>IlvAngleAttribute</code>.
     */
    public static final String BEARING_PROPERTY =
          IlvMapUtil.getString(IlvMapOrthodromyPath.orthodromyPathClass == null
            ? (IlvMapOrthodromyPath.orthodromyPathClass = loadClass("ilog.views.maps.measures.IlvMapOrthodromyPath"))
            : IlvMapOrthodromyPath.orthodromyPathClass, "IlvMapOrthodromyPath.Bearing");

    /**
     * The info of the attributes associated with the orthodromy path object.
     */
    public static final IlvAttributeInfoProperty info =
        new IlvAttributeInfoProperty(new String[] {DISTANCE_PROPERTY,
                                                   BEARING_PROPERTY },
                                     new Class[] { IlvMapOrthodromyPath.distanceAttributeClass == null
                                       ? (IlvMapOrthodromyPath.distanceAttributeClass = loadClass("ilog.views.maps.measures.IlvDistanceAttribute"))
                                       : IlvMapOrthodromyPath.distanceAttributeClass,
                                       IlvMapOrthodromyPath.angleAttributeClass == null
                                         ? (IlvMapOrthodromyPath.angleAttributeClass = loadClass("ilog.views.maps.measures.IlvAngleAttribute"))
                                         : IlvMapOrthodromyPath.angleAttributeClass },
                                     new boolean[] { false, false });

    public IlvMapOrthodromyPath(IlvInputStream input)
        throws IlvReadFileException
    {
        super(input);
    }

    public IlvMapOrthodromyPath(IlvMapOrthodromyPath original)
    {
        super(original);
        setStyle(original.getStyle());
    }

    /**
     * The attribute property is attached as a named property, which updateShape later fetches and
     * refills.
     */
    public IlvMapOrthodromyPath(Shape shape, IlvAttributeProperty properties)
    {
        super(shape);
        setNamedProperty(properties);
    }

    public void applyTransform(IlvTransformer t)
    {
        // The transform moves every densified vertex. Re-deriving the path from the moved end
        // points keeps it a computed geodetic path and refreshes distance and bearing.
        super.applyTransform(t);
        updateShape(getPointAt(0, null), getPointAt(1, null));
        updateLabels();
    }

    public IlvGraphic copy()
    {
        return new IlvMapOrthodromyPath(this);
    }

    public boolean allowsPointInsertion()
    {
        return false;
    }

    /**
     * Reports two points to editors and selections whatever the vertex count. A path densified to
     * 50 vertices exposes vertex 0 as point 0 and vertex 49 as point 1.
     */
    public int getPointsCardinal()
    {
        return 2;
    }

    public IlvPoint getPointAt(int index, IlvTransformer t)
    {
        IlvPoint rep = null;
        // Any index other than 0, including out-of-range ones, returns the last vertex.
        if(index == 0)
            rep = super.getPointAt(0, t);
        else
            rep = super.getPointAt(super.getPointsCardinal() - 1, t);
        return rep;
    }

    public void movePoint(int    movedPoint,
                          float  x,
                          float  y,
                          IlvTransformer t)
    {
        IlvPoint pt1 = getPointAt(0, null);
        IlvPoint pt2 = getPointAt(1, null);
        IlvPoint vpoint = new IlvPoint(x, y);
        // The new point is mapped back through the inverse of this path's own transformer, while
        // the superclass still receives the raw x, y and t.
        this.getTransformer().inverse(vpoint);

        // A movedPoint other than 0 or 1 leaves both end points unchanged, so the shape is rebuilt
        // as it was.
        if(movedPoint == 0)
            pt1 = vpoint;
        else
        if(movedPoint == 1)
            pt2 = vpoint;

        // Whatever the superclass move does to the shape is replaced right after by updateShape.
        super.movePoint(movedPoint, x, y, t);
        updateShape(pt1, pt2);
        updateLabels();
    }

    void updateLabels() {
        // Labeling runs only if the top-level manager has a labeler.
        IlvMapLabeler labeler = IlvMapLabelerProperty.GetMapLabeler((IlvManager)getTopLevelGraphicBag());
        if(labeler != null) {
            labeler.performLabeling();
        }
    }

    void updateShape(IlvPoint pt1, IlvPoint pt2)  {
        IlvAttributeProperty namedProperty = (IlvAttributeProperty)getNamedProperty("__IlvAttributeProperty");
        IlvManager manager = (IlvManager)getGraphicBag();
        // A path not yet in a manager falls back on the manager kept in its distance attribute, so
        // a coordinate system can still be looked up.
        if(manager == null) {
            Object currentAttribute = namedProperty.getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY);
            if(currentAttribute instanceof IlvDistanceAttribute) {
                manager = ((IlvDistanceAttribute)currentAttribute).getManager();
            }
        }
        IlvGeodeticPathComputation geodeticComputation = new IlvGeodeticPathComputation(IlvCoordinateSystemProperty
            .GetCoordinateSystem(manager));

        // The same step distance as in createMapOrthodromyPath, so rebuilt paths match newly
        // created ones.
        geodeticComputation.setStepDistance(10000.0);
        IlvGeodeticPathComputation.PointVector pointVector = geodeticComputation.computePath(pt1, pt2, true);
        // fillProperties must follow computePath, because it reads distance and bearing from this
        // computation object.
        fillProperties(geodeticComputation, namedProperty);
        this.setShape(pointVector.makeShape());
    }

    public static IlvMapOrthodromyPath createMapOrthodromyPath(IlvManager manager,
                                                               IlvPoint start,
                                                               IlvPoint end) {
        // NaN values only carry the manager. fillProperties takes the manager from the distance
        // attribute and replaces both attributes with computed ones.
        IlvFeatureAttributeProperty properties = new IlvFeatureAttributeProperty(
                                                                                 info,
                                                                                 new IlvFeatureAttribute[] {
                                                                                     new IlvDistanceAttribute(
                                                                                                              manager,
                                                                                                              Double.NaN),
                                                                                     new IlvAngleAttribute(
                                                                                                           manager,
                                                                                                           Double.NaN) });
        IlvGeodeticPathComputation geodeticComputation = new IlvGeodeticPathComputation(IlvCoordinateSystemProperty
            .GetCoordinateSystem(manager));
        geodeticComputation.setStepDistance(10000.0);
        IlvGeodeticPathComputation.PointVector pointVector = geodeticComputation.computePath(start, end, true);
        fillProperties(geodeticComputation, properties);
        return new IlvMapOrthodromyPath(pointVector.makeShape(), properties);
    }

    public IlvSelection makeSelection()
    {
      return new IlvPolyPointsSelection(this);
    }

    /**
     * Replaces both attributes with new ones holding the computation's distance and bearing,
     * keeping the current distance attribute's manager. With null properties nothing happens.
     * Without a distance attribute, the new attributes get a null manager.
     */
    public static void fillProperties(IlvGeodeticPathComputation geodeticComputation, IlvAttributeProperty properties) {
        IlvManager manager = null;
        if(properties != null) {
            Object currentAttribute = properties.getValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY);
            if(currentAttribute instanceof IlvDistanceAttribute) {
                manager = ((IlvDistanceAttribute)currentAttribute).getManager();
            }

            properties.setValue(IlvMapOrthodromyPath.DISTANCE_PROPERTY, new IlvDistanceAttribute(manager,
                geodeticComputation.getDistance()));
            properties.setValue(IlvMapOrthodromyPath.BEARING_PROPERTY, new IlvAngleAttribute(manager,
                geodeticComputation.getBearing()));
        }
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError caused by the original
     * exception, so it can run inside static field initializers.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(ex);
            throw error;
        }
    }

    /**
     * Filled on first need by the static initializers, so the bearing name reuses the class loaded
     * for the distance name.
     */
    static Class orthodromyPathClass;
    static Class distanceAttributeClass;
    static Class angleAttributeClass;
}
