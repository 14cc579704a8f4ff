package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvFontMarker;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Font;
import java.io.IOException;

/**
 * This renderer generates Views graphics for the
 * <code>IlvMapPoint</code> geometries.
 * <p>
 * A point is rendered as an {@link ilog.views.graphic.IlvMarker} whose
 * type, size and color are given by the {@link IlvMapPointRenderingStyle}
 * of this renderer. A style whose marker size is 1 or less gives a
 * dot marker. When font markers are used and the style has a
 * font, the point is rendered as an {@link IlvFontMarker} showing the
 * character of the style.
 *
 * @see IlvMapPointRenderingStyle
 * @see ilog.views.maps.geometry.IlvMapPoint
 * @see IlvFeatureRenderer
 */
public class IlvDefaultPointRenderer
	implements IlvFeatureRenderer
{
    // Defines rendering styles for points.
    private IlvMapPointRenderingStyle pointRenderingStyle = null;

    // Whether points are drawn with font markers when the style has a font.
    private boolean useFontMarker = false;

    /**
     * Creates a default renderer for rendering geometric points.
     */
    public IlvDefaultPointRenderer() {
    }

    /**
     * Reads a renderer from an <code>IlvInputStream</code>.
     */
    public IlvDefaultPointRenderer(IlvInputStream istream)
	throws IlvReadFileException {
	// Both fields are optional, matching write, which omits a null style.
	try {
	    // A stream that has no "useFontMarker" field reads as false, the same as a new renderer.
	    useFontMarker = istream.readBoolean("useFontMarker");
	} catch (IlvFieldNotFoundException e) {
	    useFontMarker = false;
	}
	try {
	    // A stream that has no style leaves the field null. The getter then creates a default
	    // style on first use.
	    pointRenderingStyle = (IlvMapPointRenderingStyle)
		istream.readPersistentObject("pointRenderingStyle");
	} catch (IlvFieldNotFoundException e) {
	    // Setting null here keeps the fallback clear even if the cast or read had started
	    // assigning.
	    pointRenderingStyle = null;
	}
    }

    /**
     * Stores this object in the given output stream.
     * @param ostream The <code>IlvOutputStream</code> used for saving this
     * renderer.
     * @throws IOException if the save fails.
     */
    public void write(IlvOutputStream ostream)
	throws IOException {
	ostream.write("useFontMarker", useFontMarker);
	// A null style is left out, not written. The reading constructor accepts its absence.
	if (pointRenderingStyle != null)
	    ostream.write("pointRenderingStyle", pointRenderingStyle);
    }

    /**
     * Returns whether this renderer is persistent.
     *
     * @return <code>true</code> because this renderer is persistent.
     */
    public boolean isPersistent() {
	return true;
    }

    /**
     * Sets the style used to render the points.
     * @param pointRenderingStyle The point rendering style.
     * @see #getPointRenderingStyle
     */
    public void setPointRenderingStyle(IlvMapPointRenderingStyle pointRenderingStyle) {
	this.pointRenderingStyle = pointRenderingStyle;
    }

    /**
     * Returns the style used to render the points.
     * If no style is defined, the default one is created and returned.
     * @return The point rendering style.
     * @see #setPointRenderingStyle
     */
    public IlvMapPointRenderingStyle getPointRenderingStyle() {
	// The default style is created once and kept, so later calls and later changes to it share one
	// instance. Because of this, makeGraphic never works with a null style.
	if (pointRenderingStyle == null)
	    pointRenderingStyle = new IlvMapPointRenderingStyle();
	return pointRenderingStyle;
    }

    /**
     * Specifies whether points are rendered as font markers when the point
     * rendering style has a font.
     * @param useFontMarker <code>true</code> to use font markers.
     * @see #isUsingFontMarker
     */
    public void setUsingFontMarker(boolean useFontMarker) {
	this.useFontMarker = useFontMarker;
    }

    /**
     * Returns whether points are rendered as font markers when the point
     * rendering style has a font.
     * @see #setUsingFontMarker
     */
    public boolean isUsingFontMarker() {
	return useFontMarker;
    }

    /**
     * Returns a Views graphic object for the point located in the
     * <code>IlvMapFeature</code> object <code>mapfeature</code>.
     *
     * @param mapfeature The <code>IlvMapFeature</code> containing the
     * <code>IlvMapPoint</code> geometry to render.
     * @param transformation The coordinate transformation between the
     * <code>IlvMapFeature</code> source geometry and the rendering
     * coordinate system.
     * @return The marker for the point, or <code>null</code> if the feature
     * has no geometry.
     * @throws IlvMapRenderException if the geometry is not a point, or if the
     * font of the style cannot display its character.
     * @throws IlvCoordinateTransformationException if an error occurred during
     * the coordinate transformation.
     */
    public IlvGraphic makeGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	final IlvMapGeometry geom = mapfeature.getGeometry();
	// A feature without geometry gives no graphic rather than an error. Callers must expect null.
	if (geom == null)
	    return null;
	if (!(geom instanceof IlvMapPoint))
	    throw new IlvMapRenderException("Not an IlvMapPoint geometry");

	IlvPoint point = new IlvPoint();
	// The point is moved into the rendering coordinate system before any style is read. A
	// transformation failure therefore throws before a marker is built.
	IlvProjectionUtil.ToViews(transformation, ((IlvMapPoint)geom).getPoint(), point);

	IlvMapPointRenderingStyle style = getPointRenderingStyle();
	Font font = style.getFont();
	// Font markers take priority over the marker size, but only when both the flag is set and the
	// style has a font. Otherwise the size rules below apply.
	if (useFontMarker && font != null) {
	    try {
		// The try also covers the setters. Any IllegalArgumentException from building the marker
		// becomes an IlvMapRenderException with the same message.
		IlvFontMarker marker = new IlvFontMarker(point, font, style.getChar());
		marker.setAntialiasing(style.isAntialiasing());
		marker.setFillPaint(style.getFillPaint());
		marker.setStrokePaint(style.getStrokePaint());
		marker.setRotation(style.getRotation());
		return marker;
	    } catch (IllegalArgumentException e) {
		// the font cannot display the character
		throw new IlvMapRenderException(e.getMessage());
	    }
	}
	// Sizes of 1, 0 or below all give the same one-unit dot. For example, size 0 still draws a
	// visible point.
	if (style.getMarkerSize() <= 1)
	    return createDotMarker(point, style);
	return createMarker(point, style);
    }

    /**
     * Creates the marker of a point, with the type, size and color of the
     * style.
     */
    IlvGraphic createMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
	// The style's size is used as given. From makeGraphic it is always above 1 here.
	IlvMarker marker = new IlvMarker(point, style.getMarkerType(), style.getMarkerSize());
	marker.setForeground(style.getMarkerColor());
	return marker;
    }

    /**
     * Creates a dot marker of a point (the smallest filled square), with the
     * color of the style.
     */
    IlvGraphic createDotMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
	// Type value 32 is the filled square.
	IlvMarker marker = new IlvMarker(point, 32, 1);
	// Only the color comes from the style. The type and size are fixed.
	marker.setForeground(style.getMarkerColor());
	return marker;
    }
}
