package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * This renderer generates Views graphics for the
 * <code>IlvMapMultiPoint</code> geometries.
 * <p>
 * Each point is rendered by the point renderer of this renderer (by
 * default an {@link IlvDefaultPointRenderer}), and the graphics are grouped
 * in an {@link ilog.views.graphic.IlvGraphicSet}.
 *
 * @see IlvDefaultPointRenderer
 * @see ilog.views.maps.geometry.IlvMapMultiPoint
 * @see IlvFeatureRenderer
 */
public class IlvDefaultMultiPointRenderer
	implements IlvFeatureRenderer
{
    // Renders each point of the multi point.
    private IlvFeatureRenderer pointRenderer = null;

    /**
     * Creates a default renderer for rendering geometric multi points.
     */
    public IlvDefaultMultiPointRenderer() {
    }

    /**
     * Reads a renderer from an <code>IlvInputStream</code>.
     */
    public IlvDefaultMultiPointRenderer(IlvInputStream istream)
	throws IlvReadFileException {
	// An absent field means no point renderer was written. getPointRenderer then creates the
	// default one on first use.
	try {
	    pointRenderer = (IlvFeatureRenderer)
		istream.readPersistentObject("pointRenderer");
	} catch (IlvFieldNotFoundException e) {
	    pointRenderer = null;
	}
    }

    /**
     * Stores this object in the given output stream. The point renderer is
     * written only if it is persistent.
     * @param ostream The <code>IlvOutputStream</code> used for saving this
     * renderer.
     * @throws IOException if the save fails.
     */
    public void write(IlvOutputStream ostream)
	throws IOException {
	// A non-persistent point renderer is left out, so a renderer read back falls back to the
	// default point renderer.
	if (pointRenderer != null && pointRenderer.isPersistent())
	    ostream.write("pointRenderer", pointRenderer);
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
     * Sets the renderer used for each point of a multi point.
     * @param pointRenderer The point renderer.
     * @see #getPointRenderer
     */
    public void setPointRenderer(IlvFeatureRenderer pointRenderer) {
	this.pointRenderer = pointRenderer;
    }

    /**
     * Returns the renderer used for each point of a multi point; a default
     * one is created if none has been set.
     * @see #setPointRenderer
     */
    public IlvFeatureRenderer getPointRenderer() {
	// The default renderer is created once and kept, so later calls return the same instance.
	if (pointRenderer == null)
	    pointRenderer = new IlvDefaultPointRenderer();
	return pointRenderer;
    }

    /**
     * Returns a Views graphic object for the multi point located in the
     * <code>IlvMapFeature</code> object <code>mapfeature</code>.
     * A multi point with a single point is rendered as that point; otherwise
     * the graphics of the points are grouped in a graphic set.
     *
     * @param mapfeature The <code>IlvMapFeature</code> containing the
     * <code>IlvMapMultiPoint</code> geometry to render.
     * @param transformation The coordinate transformation between the
     * <code>IlvMapFeature</code> source geometry and the rendering
     * coordinate system.
     * @return The graphic, or <code>null</code> if the feature has no
     * geometry or no point gave a graphic.
     * @throws IlvMapRenderException if the geometry is not a multi point.
     * @throws IlvCoordinateTransformationException if an error occurred during
     * the coordinate transformation.
     */
    public IlvGraphic makeGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	final IlvMapGeometry geom = mapfeature.getGeometry();
	if (geom == null)
	    return null;
	if (!(geom instanceof IlvMapMultiPoint))
	    throw new IlvMapRenderException("Not an IlvMapMultiPoint geometry");

	final IlvMapMultiPoint multipoint = (IlvMapMultiPoint)geom;
	final IlvFeatureRenderer renderer = getPointRenderer();
	final int count = multipoint.getPointCount();
	IlvGraphic single = null;
	IlvGraphicSet gset = null;
	// Each point is put in the feature in turn; the multi point is put back
	// even when a point fails.
	try {
	    for (int i = 0; i < count; i++) {
		// The point renderer sees the same feature, attributes included, with only its geometry
		// swapped for the current point.
		mapfeature.setGeometry(new IlvMapPoint(multipoint.getPoint(i)));
		IlvGraphic graphic = renderer.makeGraphic(mapfeature, transformation);
		if (graphic == null)
		    continue;
		// The first graphic is kept alone and a set is made only when a second one arrives, so a
		// single rendered point is not wrapped in a set.
		if (single == null && gset == null) {
		    single = graphic;
		} else {
		    if (gset == null) {
			gset = new IlvGraphicSet();
			gset.addObject(single, false);
		    }
		    gset.addObject(graphic, false);
		}
	    }
	} finally {
	    mapfeature.setGeometry(multipoint);
	}
	// This is null when the multi point has no points or when every point rendered to null.
	return (gset != null) ? gset : single;
    }
}
