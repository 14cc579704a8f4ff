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
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapEllipseRing;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * <p>
 * This is the default implementation of the
 * {@link ilog.views.maps.IlvFeatureRenderer} interface for
 * geometries that are instances of the {@link IlvMapArea} interface
 * or of {@link IlvMapMultiArea}.
 * </p>
 *
 * <p>
 * The transformation applied to the geometry is given by
 * an {@link IlvCoordinateTransformation}. The
 * {@link IlvMapAreaRenderingStyle} object attached to this renderer
 * specifies how areas are drawn.
 *
 * <p>
 * Elliptic polygons are rendered as
 * {@link ilog.views.graphic.IlvArc} or
 * {@link ilog.views.graphic.IlvEllipse} graphics; multi areas are
 * rendered as {@link ilog.views.graphic.IlvGraphicSet} objects.
 * Other areas are parsed using a {@link IlvMapCurveParser} object.
 * To have the curve parser use general paths,
 * call <code>setUsingGeneralPath(true)</code>.
 *
 * @see IlvMapCurveParser
 * @see IlvCoordinateTransformation
 * @see IlvMapAreaRenderingStyle
 * @see IlvMapMultiArea
 * @see IlvFeatureRenderer
 *
 */
public class IlvDefaultAreaRenderer
	implements IlvFeatureRenderer
{

    // Used to flatten curves
    private IlvMapCurveParser curveParser;

    // Defines rendering styles for areas.
    private IlvMapAreaRenderingStyle areaRenderingStyle;

    // Defines whether the curve parser uses general paths.
    private boolean useGeneralPath = false;

    /**
     * Creates a default renderer for rendering geometric areas.
     */
    public IlvDefaultAreaRenderer() {

    }

    /**
     * Creates a default renderer for rendering geometric areas.
     *
     * @param useGeneralPath if <code>true</code>, the curve parser
     * uses general paths.
     */
    public IlvDefaultAreaRenderer(boolean useGeneralPath) {

	// Passing false leaves the parser untouched, because the field already defaults to false.
	setUsingGeneralPath(useGeneralPath);
    }

    /**
     * Specifies how <code>IlvMapArea</code> objects are rendered.
     * @param areaRenderingStyle The area rendering style.
     */
    public void setAreaRenderingStyle(IlvMapAreaRenderingStyle areaRenderingStyle) {

	this.areaRenderingStyle = areaRenderingStyle;
    }

    /**
     * Returns the style used to render the <code>IlvMapArea</code> objects.
     *
     * If no style is defined, the default one is created and returned.
     * @return The style used to render the <code>IlvMapArea</code> objects.
     */
    public IlvMapAreaRenderingStyle getAreaRenderingStyle() {

        // The default style is created lazily and kept. Once this getter has run, write() also
        // saves that style.
        if (areaRenderingStyle == null)
            areaRenderingStyle = new IlvMapAreaRenderingStyle();

        return areaRenderingStyle;
    }

	/**
	 * Returns a Views graphic object for the area geometry located in
	 * the <code>IlvMapFeature</code> <code>mapfeature</code>.
	 * The<code> IlvMapFeature</code> geometry can be an
	 * <code>IlvMapMultiArea</code> or an <code>IlvMapArea</code>.
	 *
	 * @param mapfeature The <code>IlvMapFeature</code> containing
	 * the geometry to render.
	 * @param transformation The coordinate transformation between
	 * the <code>IlvMapFeature</code> source geometry and the rendering
	 * coordinate system.
	 * @return The Views versions of the given geometry, or <code>null</code>
	 * if the feature has no geometry.
	 * @throws IlvMapRenderException if the geometry is not an area.
	 * @throws IlvCoordinateTransformationException if a problem occurred
	 * during coordinate transformation.
	 */
    public IlvGraphic makeGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	// A feature without geometry yields no graphic rather than an error. Multi areas are tested
	// before single areas, so a geometry that is both is split into its parts.
	IlvMapGeometry geom = mapfeature.getGeometry();
	if (geom == null)
	    return null;
	else if (geom instanceof IlvMapMultiArea) {
	    return makeMultiAreaGraphic(mapfeature, transformation);
	}
	else if (geom instanceof IlvMapArea) {
	    return makeAreaGraphic(mapfeature, transformation);
	}
	else {
	    throw new IlvMapRenderException("Not an IlvMapArea geometry");
	}
    }

    /**
     * Returns a Views graphic object for the <code>IlvMapMultiArea</code>
     * geometry located in the given <code>IlvMapFeature</code>.
     *
     * A single area is rendered directly. Otherwise this method creates
     * one <code>IlvGraphicSet</code> and adds Views graphics
     * for every <code>IlvMapArea</code> composing the <code>IlvMapMultiArea</code>.
     *
     * @param mapfeature The <code>IlvMapFeature</code> containing the
     * <code>IlvMapMultiArea</code> geometry to render.
     * @param transformation The coordinate transformation
     * between the <code>IlvMapFeature</code> source geometry and
     * the rendering coordinate system.
     * @return The Views versions of the given <code>IlvMapMultiArea</code> geometry,
     * or <code>null</code> if no area produced a graphic.
     * @throws IlvMapRenderException
     * @throws IlvCoordinateTransformationException
     */
    IlvGraphic makeMultiAreaGraphic(IlvMapFeature mapfeature,
				    IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

     	// Each sub-area is rendered by placing it in the feature temporarily and calling
     	// makeGraphic again. The multi area is put back before returning, so the caller sees the
     	// feature unchanged.
     	final IlvMapMultiArea multicurve = (IlvMapMultiArea) mapfeature.getGeometry();
	final int count = multicurve.getCardinal();

	// An empty multi area is rejected outright instead of returning null.
	if (count == 0)
	    throw new IllegalArgumentException("MultiArea with no area");
	// A single area is returned without a graphic set around it.
	if (count == 1) {
	    final IlvMapGeometry geom = multicurve.getArea(0);
	    mapfeature.setGeometry(geom);

	    // This goes through makeGraphic rather than makeAreaGraphic, so a nested multi area or
	    // ellipse polygon gets the same dispatch.
	    try {
		return makeGraphic(mapfeature, transformation);
	    } finally {
		mapfeature.setGeometry(multicurve);
	    }
	}

	IlvGraphicSet gset = createGraphicSet();

	try {
	for(int i=0; i < count; i++) {
	    final IlvMapGeometry geom = multicurve.getArea(i);

	    mapfeature.setGeometry(geom);
	    final IlvGraphic graphic = makeGraphic(mapfeature, transformation);

	    // Sub-areas whose graphic is null are skipped.
	    if (graphic != null)
		gset.addObject(graphic, false);
	}
	} finally {
	    mapfeature.setGeometry(multicurve);
	}
	// If every sub-area yielded null, the empty set is dropped and null is returned, as
	// documented.
	if (gset.getCardinal() > 0)
	    return gset;
	else
	    return null;
    }

    /**
     * Returns a Views graphic object for the <code>IlvMapArea</code>
     * geometry located in the given <code>IlvMapFeature</code>.
     *
     * @param mapfeature The <code>IlvMapFeature</code> containing the
     * <code>IlvMapArea</code> geometry to render.
     * @param transformation The coordinate transformation between the
     * <code>IlvMapFeature</code> source geometry and the rendering
     * coordinate system.
     * @return The Views versions of the given <code>IlvMapArea</code> geometry.
     * @throws IlvMapRenderException
     * @throws IlvCoordinateTransformationException
     */
    IlvGraphic makeAreaGraphic(final IlvMapFeature mapfeature,
			       IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	IlvMapAreaRenderingStyle area = getAreaRenderingStyle();
	IlvMapCurveParser parser = getCurveParser(mapfeature, transformation);
	final IlvMapArea area_geom = (IlvMapArea) mapfeature.getGeometry();

	// Only the exterior ring is used on this path, so a polygon whose exterior ring is an ellipse
	// ring is drawn as one filled ellipse or arc. Its interior rings are not drawn.
	if (area_geom instanceof IlvMapPolygon &&
	    (((IlvMapPolygon)area_geom).getExteriorRing() instanceof IlvMapEllipseRing)) {

	    return makeEllipseGraphic(mapfeature, transformation);

	}

	// The parser is shared by all calls of this renderer. processCurve and createAreaGraphic must
	// run as a pair with no other parsing in between.
	parser.processCurve(area_geom.getOutline());
	return parser.createAreaGraphic(area);
    }

	/** Returns a filled IlvArc or IlvEllipse for a polygon whose exterior
	 * ring is an ellipse ring. The bounding rectangle is computed from the
	 * upper left and lower right corners of the ellipse.
	 */

    IlvGraphic makeEllipseGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	IlvMapAreaRenderingStyle area = getAreaRenderingStyle();
	IlvMapEllipseRing ring_geom =
	    (IlvMapEllipseRing) ((IlvMapPolygon)(mapfeature.getGeometry())).getExteriorRing();

	IlvMapEllipse ellipse_geom = ring_geom.getEllipse();


	IlvPoint xy0 = new IlvPoint();
	IlvPoint xy1 = new IlvPoint();

	// The two corners are projected separately. The projection can swap which corner ends up left
	// or top, so the rectangle is rebuilt from minima below.
	IlvProjectionUtil.ToViews(transformation, ellipse_geom.getUpperLeftCorner(), xy0);
	IlvProjectionUtil.ToViews(transformation, ellipse_geom.getLowerRightCorner(), xy1);

	IlvRect rect = new IlvRect();
 	// Example: xy0 = (10, 50) and xy1 = (30, 20) give x = 10, y = 20, width 20 and height 30.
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

	// Width and height are absolute differences, so they are never negative whatever the corner
	// order.
	rect.width = Math.abs(xy0.x - xy1.x);
	rect.height = Math.abs(xy0.y - xy1.y);

	// Process Arc

	float startAngle = (float)ellipse_geom.getBeginningAngle();
	float endAngle   = (float)ellipse_geom.getEndingAngle();

	// Both angles equal to zero mean a full ellipse. Any other pair becomes an arc whose sweep is
	// end minus start. For example, 30 and 120 give start 30 and sweep 90.
	if ( startAngle == 0 && endAngle == 0 ) {
	    IlvEllipse ellipse = new IlvEllipse(rect);
	    ellipse.setFillOn(true);
	    // The area fill colour is used as the foreground of a filled shape.
	    ellipse.setForeground(area.getFillColor());

	    return ellipse;
	} else {
	    IlvArc arc = new IlvArc(rect, startAngle, endAngle - startAngle);
	    arc.setFillOn(true);
	    arc.setForeground(area.getFillColor());

	    return arc;
	}
    }


    /**
     * Specifies whether the curve parser of this renderer
     * uses general paths.
     *
     * @param useGeneralPath Whether or not the curve parser
     * uses general paths.
     */
    public void setUsingGeneralPath(boolean useGeneralPath) {

	// The cached parser is dropped only when the flag actually changes. The next getCurveParser
	// call then builds one with the new setting.
	if (this.useGeneralPath != useGeneralPath) {
	    this.curveParser = null; // Flush previous curve parser
	    this.useGeneralPath = useGeneralPath;
	}
    }

    /**
     * Returns whether the curve parser of this renderer uses general paths.
     *
     * @return <code>true</code> if general paths are used.
     *
     * @see #setUsingGeneralPath
     */
    public boolean isUsingGeneralPath() {
	return useGeneralPath;
    }

    IlvMapCurveParser getCurveParser(IlvMapFeature mapfeature,
				     IlvCoordinateTransformation transformation) {
	/*- Creates the curve parser */
	if (curveParser == null) {
	    // The parser is created once with the current flag and then reused. Later calls only
	    // retarget it to the given transformation.
	    this.curveParser = IlvMapCurveParser.create(transformation,
							 useGeneralPath);
	} else { // Reset curve parser
	    curveParser.setTransformation(transformation);
	}

	return curveParser;
    }

    /**
     * For internal use.
     * Returns a new graphic set for a geometric feature.
     */
    IlvGraphicSet createGraphicSet() {
	return new IlvGraphicSet();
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
     * @throws IOException if the save fails.
     */
    public void write(IlvOutputStream ostream)
	throws IOException {

	// useGeneralPath is always saved. The style is saved only when set or created by the getter,
	// and on reading a missing style stays null until the getter creates a default.
	ostream.write("useGeneralPath", useGeneralPath);
	if (areaRenderingStyle != null)
	    ostream.write("areaRenderingStyle", areaRenderingStyle);
    }

    /**
     * Reads a renderer from an <code>IlvInputStream</code>.
     */
    public IlvDefaultAreaRenderer(IlvInputStream istream)
	throws IlvReadFileException {
	// useGeneralPath is read without a fallback, so it must be present in the stream. The style
	// field is optional.
	useGeneralPath = istream.readBoolean("useGeneralPath");
	try {
	    areaRenderingStyle =  (IlvMapAreaRenderingStyle)
		istream.readPersistentObject("areaRenderingStyle");
	} catch (IlvFieldNotFoundException e) {
	    areaRenderingStyle = null;
	}
    }



}
