package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvArc;
import ilog.views.graphic.IlvEllipse;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This renderer generates Views
 * graphics for the <code>IlvMapCurve</code>, <code>IlvMapEllipse</code>
 * and <code>IlvMapMultiCurve</code> geometries.
 *
 * <p>
 * The transformation applied to the geometry is given by an
 * {@link IlvCoordinateTransformation}. The
 * {@link IlvMapLineRenderingStyle} object
 * attached to this renderer specifies how curves are drawn.
 *
 * <p>
 * Ellipses are rendered as {@link ilog.views.graphic.IlvArc} or
 * {@link ilog.views.graphic.IlvEllipse} graphics, multi curves as
 * {@link ilog.views.graphic.IlvGraphicSet} objects.
 * Curves are parsed using a {@link IlvMapCurveParser} object.
 * To have the curve parser use general paths,
 * call <code>setUsingGeneralPath(true)</code>.
 *
 * @see IlvMapCurveParser
 * @see IlvCoordinateTransformation
 * @see IlvMapLineRenderingStyle
 * @see ilog.views.maps.geometry.IlvMapCurve
 * @see ilog.views.maps.geometry.IlvMapMultiCurve
 * @see IlvFeatureRenderer
 *
 */
public class IlvDefaultCurveRenderer
	implements IlvFeatureRenderer
{

    /**
     * The parser is built lazily and reset whenever useGeneralPath changes.
     */
    private IlvMapCurveParser curveParser = null;
    private IlvMapLineRenderingStyle lineRenderingStyle = null;
    private boolean useGeneralPath = false;

    // Maps a geometry class to the kind of rendering it needs.
    private java.util.Hashtable classCache = new java.util.Hashtable();
    private IlvCoordinateSystem sourceCoordinateSystem = null;
    private IlvCoordinateSystem targetCoordinateSystem = null;
    private IlvProjection sourceProjection = null;
    private IlvProjection targetProjection = null;

    /**
     * Creates a default renderer for rendering geometric curves.
     */
    public IlvDefaultCurveRenderer()
    {
    }

    /**
     * Creates a default renderer for rendering geometric curves.
     *
     * @param useGeneralPath if <code>true</code>, the curve parser
     * uses general paths.
     */
    public IlvDefaultCurveRenderer(boolean useGeneralPath)
    {

	this.useGeneralPath = useGeneralPath;
    }

    /**
     * Specifies whether the curve parser of this renderer
     * uses general paths.
     *
     * @param useGeneralPath Whether or not the curve parser
     * uses general paths.
     */
    public void setUsingGeneralPath(boolean useGeneralPath) {

	if (this.useGeneralPath != useGeneralPath) {
	    this.curveParser = null; // Flush previous curve parser
	    this.useGeneralPath = useGeneralPath;
	}
    }

    /**
     * @return Whether or not the curve parser of this renderer
     * uses general paths.
     *
     * @see #setUsingGeneralPath
     */
    public boolean isUsingGeneralPath() {
	return useGeneralPath;
    }

    /**
     * Returns a Views graphic object for the curve located in
     * the <code>IlvMapFeature</code> object <code>mapfeature</code>.
     *
     * @param mapfeature The <code>IlvMapFeature</code> containing the
     * <code>IlvMapCurve</code> geometry to render.
     * @param transformation The coordinate transformation between the
     * <code>IlvMapFeature</code> source geometry and the rendering
     * coordinate system.
     * @return The Views versions of the given <code>IlvMapCurve</code> geometry,
     * or <code>null</code> if the feature has no geometry.
     * @throws IlvMapRenderException if the geometry is not a curve.
     * @throws IlvCoordinateTransformationException if an error occurred during
     * the coordinate transformation.
     */
    public IlvGraphic makeGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	final IlvMapGeometry geom = mapfeature.getGeometry();
	if (geom == null)
	    return null;

	// Get rendering kind;
	final Hashtable cache = classCache;
	// Each renderer caches, per concrete geometry class, which of the three marker classes
	// applies, so the instanceof chain runs once per class.
	final Class     gclass = geom.getClass();
	Class           rclass = (Class)cache.get(gclass);

	if (rclass == null) {
	    // The tests run in the order multi curve, ellipse, curve. A class matching more than one
	    // is treated by the first match.
	    if (geom instanceof IlvMapMultiCurve)
		rclass = multiCurveClass == null ?
		    multiCurveClass = loadClass("ilog.views.maps.geometry.IlvMapMultiCurve") :
		    multiCurveClass;
	    else if (geom instanceof IlvMapEllipse)
		rclass = ellipseClass == null ?
		    ellipseClass = loadClass("ilog.views.maps.geometry.IlvMapEllipse") :
		    ellipseClass;
	    else if (geom instanceof IlvMapCurve)
		rclass = curveClass == null ?
		    curveClass = loadClass("ilog.views.maps.geometry.IlvMapCurve") :
		    curveClass;
	    else
		throw new IlvMapRenderException("Not an IlvMapCurve geometry");
	    // Unsupported classes throw before this point and are never cached, so they are tested
	    // again on every call.
	    cache.put(gclass, rclass);
	}

	// The cached value is always one of the three static marker classes, so comparing by identity
	// selects the branch. Each marker is loaded on first use if still unset.
	if (rclass == (multiCurveClass == null ?
			(multiCurveClass = loadClass("ilog.views.maps.geometry.IlvMapMultiCurve")) :
			multiCurveClass))
	    return makeMultiCurveGraphic(mapfeature,
					 transformation);
	if (rclass == (ellipseClass == null ?
			(ellipseClass = loadClass("ilog.views.maps.geometry.IlvMapEllipse")) :
			ellipseClass))
	    return makeEllipseGraphic(mapfeature,
				      transformation);
	if (rclass == (curveClass == null ?
			(curveClass = loadClass("ilog.views.maps.geometry.IlvMapCurve")) :
			curveClass))
	    return makeCurveGraphic(mapfeature, transformation);

	// Unreachable
	throw new IlvMapRenderException("Not an IlvMapCurve geometry");
    }

    /**
     * Ellipses use the same bounding-box rule as areas: take the minimum corner, with width and
     * height as absolute differences. Unlike areas they are not filled and take the line
     * foreground colour.
     */
    IlvGraphic makeEllipseGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	IlvMapEllipse geom = (IlvMapEllipse)mapfeature.getGeometry();

	IlvPoint xy0 = new IlvPoint();
	IlvPoint xy1 = new IlvPoint();

	IlvProjectionUtil.ToViews(transformation, geom.getUpperLeftCorner(), xy0);
	IlvProjectionUtil.ToViews(transformation, geom.getLowerRightCorner(), xy1);

	IlvRect rect = new IlvRect();
 	if ( xy0.x < xy1.x ) {
 	    rect.x = xy0.x;
 	} else {
 	    rect.x = xy1.x;
 	}

 	if ( xy0.y < xy1.y ) {
 	    rect.y = xy0.y;
 	} else {
 	    rect.y = xy1.y;
	}

	rect.width = Math.abs(xy0.x - xy1.x);
 	rect.height = Math.abs(xy0.y - xy1.y);

	// Process Arc

	final float startAngle = (float)geom.getBeginningAngle();
	final float endAngle   = (float)geom.getEndingAngle();

	// Zero for both angles means a full ellipse. Otherwise the arc sweeps from start to end, for
	// example 30 and 120 give a 90 degree sweep.
	if ( startAngle == 0 && endAngle == 0 ) {
	    IlvEllipse ellipse = new IlvEllipse(rect);
	    ellipse.setForeground(getLineRenderingStyle().getForeground());

	    return ellipse;
	} else {
	    IlvArc arc = new IlvArc(rect, startAngle, endAngle - startAngle);
	    arc.setForeground(getLineRenderingStyle().getForeground());

	    return arc;
	}
    }

    /*
     * Creates a IlvGraphic for a IlvMapCurve
     */
    IlvGraphic makeCurveGraphic(IlvMapFeature mapfeature,
				IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	final IlvMapCurveParser parser = getCurveParser(mapfeature, transformation);

	// The shared parser is reused, so processCurve and createLineGraphic must stay paired.
	parser.processCurve((IlvMapCurve)mapfeature.getGeometry());

	return parser.createLineGraphic(getLineRenderingStyle());
    }

    /*
     * Creates a IlvGraphic for a IlvMapMultiCurve
     */
    IlvGraphic makeMultiCurveGraphic(IlvMapFeature mapfeature,
				     IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	// The feature's geometry is swapped for each curve and restored afterwards, as in the area
	// renderer.
	final IlvMapMultiCurve multicurve = (IlvMapMultiCurve)mapfeature.getGeometry();
	final int count = multicurve.getCardinal();
	// An empty multi curve is rejected rather than rendered as nothing.
	if (count == 0)
	    throw new IllegalArgumentException("MultiCurve with no curve");
	// A single curve is returned without a graphic set around it.
	if (count == 1) {
	    // Returns the only curve.
	    IlvMapGeometry geom = multicurve.getCurve(0);

	    mapfeature.setGeometry(geom);

	    final IlvGraphic graphic = makeGraphic(mapfeature, transformation);

	    mapfeature.setGeometry(multicurve);
	    return graphic;
	}

	IlvGraphicSet gset = createGraphicSet();

	for(int i=0; i < count; i++) {
	    IlvMapGeometry geom = multicurve.getCurve(i);

	    mapfeature.setGeometry(geom);
	    final IlvGraphic graphic = makeGraphic(mapfeature, transformation);

	    if (graphic != null)
		gset.addObject(graphic, false);
	}

	mapfeature.setGeometry(multicurve);

	// The set is returned even when no curve produced a graphic. Area rendering returns null in
	// that case.
	return gset;
    }

    /**
     * For internal use.
     * Returns a new graphic set for a geometric feature.
     */
    IlvGraphicSet createGraphicSet() {
	return new IlvGraphicSet();
    }

    IlvMapCurveParser getCurveParser(IlvMapFeature mapfeature,
				     IlvCoordinateTransformation transformation) {
	/*- Creates the curve parser */
	if (curveParser == null) {
	    // Created once with the current flag, then only retargeted to each call's transformation.
	    this.curveParser = IlvMapCurveParser.create(transformation,
							 useGeneralPath);
	} else { // Reset curve parser
	    curveParser.setTransformation(transformation);
	}

	return curveParser;
    }

    /**
     * Returns the line rendering style. If no style is defined,
     * the default one is created and returned.
     * @return the line rendering style used while rendering curves.
     * @see #setLineRenderingStyle
     */
    public IlvMapLineRenderingStyle getLineRenderingStyle() {

	if (lineRenderingStyle == null)
	    lineRenderingStyle = new IlvMapLineRenderingStyle();

	return lineRenderingStyle;
    }

    /**
     * Sets the line rendering style used while rendering curves.
     * @param lineRenderingStyle The line rendering style used while rendering
     * curves.
     * @see #getLineRenderingStyle
     */
    public void setLineRenderingStyle(IlvMapLineRenderingStyle lineRenderingStyle) {
	this.lineRenderingStyle = lineRenderingStyle;
    }

    /**
     * Returns whether this renderer is persistent.
     *
     * @return <code>true</code> because this renderer is persistent.
     *
     */
    public boolean isPersistent() {
	return true;
    }

    /**
     * Stores this object in the given output stream.
     * @param ostream The <code>IlvOutputStream</code> used for saving this
     * renderer.
     * @throws IOException
     */
    public void write(IlvOutputStream ostream)
	throws IOException {

	// The style is written only when it is not null, and reading it back is optional.
	ostream.write("useGeneralPath", useGeneralPath);
	if (lineRenderingStyle != null)
	    ostream.write("lineRenderingStyle", lineRenderingStyle);
    }

    /**
     * Reads a renderer from an <code>IlvInputStream</code>.
     */
    public IlvDefaultCurveRenderer(IlvInputStream istream)
	throws IlvReadFileException {
	// useGeneralPath is required in the stream, while the line style may be absent and then
	// defaults lazily.
	useGeneralPath = istream.readBoolean("useGeneralPath");
	try {
	    lineRenderingStyle =  (IlvMapLineRenderingStyle)
		istream.readPersistentObject("lineRenderingStyle");
	} catch (IlvFieldNotFoundException e) {
	    lineRenderingStyle = null;
	}
    }

    /**
     * These markers are shared by all instances and filled lazily without locking. A concurrent
     * first use can only assign the same class again.
     */
    static private Class multiCurveClass;
    static private Class ellipseClass;
    static private Class curveClass;

    /**
     * A missing class is rethrown as the unchecked NoClassDefFoundError, with the original
     * exception kept as its cause, so callers need no checked exception.
     */
    static private Class loadClass(final String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError)
		(new NoClassDefFoundError()).initCause(e);
	}
    }

}
