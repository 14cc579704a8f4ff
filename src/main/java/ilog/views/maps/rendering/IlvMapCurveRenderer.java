package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.IOException;

/**
 * A <code>CurveRenderer</code> that can render line segments along
 * the geodetic path.
 * <p>
 * If geodetic computation is enabled, the line segments are converted into
 * geodetic paths in the target coordinate system of the transformation.
 * Otherwise, a plain polyline is created from the projected points.
 * @see		IlvDefaultCurveRenderer#IlvDefaultCurveRenderer
 * @see             IlvMapLineRenderingStyle
 */
public class IlvMapCurveRenderer extends IlvDefaultCurveRenderer
{
    /**
     * Field name under which the geodetic flag is stored, shared by the stream constructor and
     * write so the two stay symmetric.
     */
    private static final String geodeticComputationKey = "geodeticComputation";
    private IlvMapCurveParser parser;
    private boolean geodeticComputation;

    /**
     * Shared by every instance of this class; changing it affects all renderers at the next path
     * computation, not only new ones.
     */
    private static boolean geodeticInterpolationRendering = false;

    /**
     * Controls the rendering of the geodetic interpolation of line
     * segments.
     * <p>
     * If <code>geodeticInterpolation</code> is set to <code>false</code>, which
     * is the default, the renderer does not interpolate the geodetic path
     * between the end points of the segments.
     * <p>
     * If <code>geodeticInterpolation</code> is set to <code>true</code>, the
     * renderer  subdivides segments in order to  approximate the
     * geodetic path between segment end points. This increases the number
     * of points of the graphic object.
     *
     * @see IlvMapCurveRenderer
     */
    public static void setGeodeticInterpolationRendering(boolean b) {
	IlvMapCurveRenderer.geodeticInterpolationRendering = b;
    }

    /**
     * Reads a renderer from a stream after the superclass has read its own fields, so the read
     * order must match write.
     */
    public IlvMapCurveRenderer(IlvInputStream stream)
	throws IlvReadFileException {
	super(stream);
	// The flag is written only when true, so its absence in the stream means false, which is the
	// field's default.
	try {
	    geodeticComputation = stream.readBoolean(geodeticComputationKey);
	} catch (IlvFieldNotFoundException e) {
	    // the field is optional
	}
    }

    public void write(IlvOutputStream stream) throws IOException {
	super.write(stream);
	// Writing only the true value keeps output for non-geodetic renderers identical to streams
	// that never had this field.
	if (geodeticComputation)
	    stream.write(geodeticComputationKey, geodeticComputation);
    }

    boolean isGeodeticComputation() {
	return this.geodeticComputation;
    }

    /**
     * Constructor of <code>IlvMapCurveRenderer</code>
     * @param geodeticComputation Indicates if the spatial features
     *                            should be represented as an approximate geodetic
     *                            curve, or as a projected straight line.
     */
    public IlvMapCurveRenderer(boolean geodeticComputation) {
	this.geodeticComputation = geodeticComputation;
    }

    /**
     * A single parser is created lazily and reused; later calls only swap its transformation, so
     * it must not be held across calls expecting the old one.
     */
    IlvMapCurveParser getCurveParser(IlvMapFeature feature,
				     IlvCoordinateTransformation tr) {
	if (parser == null)
	    parser = new CurveParser(tr);
	else
	    parser.setTransformation(tr);
	return parser;
    }

    IlvGeodeticPathComputation createGeodeticPathComputation(IlvCoordinateSystem cs) {
	return new IlvGeodeticPathComputation(cs);
    }

    IlvGraphicSet createGraphicSet() {
        return new IlvMapGraphicSet();
    }

    /**
     * Parser that turns projected points into polylines, optionally splitting them along geodetic
     * paths.
     */
    class CurveParser extends IlvMapCurveParser1 {

	IlvGeodeticPathComputation geodeticPathComputation;
	private IlvMapCurveRenderer renderer;

	CurveParser(IlvCoordinateTransformation tr) {
	    super(tr);
	    this.renderer = IlvMapCurveRenderer.this;
	}

	/**
	 * Creates the path computation lazily from the target coordinate system of the transformation
	 * current at first use; later transformation changes do not rebuild it.
	 */
	IlvGeodeticPathComputation getGeodeticPathComputation() {
	    if (renderer.isGeodeticComputation()) {
		if (geodeticPathComputation == null) {
		    geodeticPathComputation =
			renderer.createGeodeticPathComputation(getTransformation().getTargetCS());
		}
	    }
	    // Drops a cached computation once geodetic mode is off, so a null return always means
	    // plain polylines.
	    if (!renderer.isGeodeticComputation() && geodeticPathComputation != null) {
		geodeticPathComputation = null;
	    }
	    return geodeticPathComputation;
	}

	/**
	 * Returns null when the geodetic computation yields no path; callers must handle a missing
	 * graphic.
	 */
	IlvGraphic createPolyline(IlvMapLineRenderingStyle style, IlvPoint[] destPoints) {
	    if (getGeodeticPathComputation() != null) {
		IlvPointArray[] pts = 
		    geodeticPathComputation.computeOpenPath(destPoints, isGeodeticInterpolationRendering());
		if (pts == null || pts.length == 0)
		    return null;
		IlvGraphic graphic = null;
		// One path gives a single polyline; several paths are grouped in a graphic set so the
		// feature stays one graphic.
		if (pts.length == 1) {
		    graphic = new IlvMapPolyline(pts[0].getPoints(), false);
		} else {
		    IlvGraphicSet gset = renderer.createGraphicSet();
		    for (int i = 0; i < pts.length; i++) {
			gset.addObject(new IlvMapPolyline(pts[i].getPoints(), false), false);
		    }
		    graphic = gset;
		}
		return graphic;
	    } else {
		return new IlvMapPolyline(destPoints, false);
	    }
	}
    }

    static boolean isGeodeticInterpolationRendering() {
	return geodeticInterpolationRendering;
    }
}
