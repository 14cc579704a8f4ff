package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * This class is used to produce renderings of geometric objects having area
 * (polygons and rectangles) in the maps library.
 * 
 * This class derives from
 * {@link ilog.views.maps.rendering.IlvDefaultAreaRenderer}.
 */
public class IlvMapAreaRenderer extends IlvDefaultAreaRenderer {
    /**
     * Stream field name. Files written before this field existed have no entry, so reading it
     * falls back to false.
     */
    private static final String geodeticComputationKey = "geodeticComputation";

    private IlvMapCurveParser curveParser;
    private boolean geodeticComputation;
    /**
     * Static, so the setting is shared by all renderers in the JVM rather than held per instance.
     */
    private static boolean geodeticInterpolationRendering = false;

    /**
     * Sets the fact that we are going to render (or not) geodetic geographic interpolation (each segment is interpolated
     * either with a geodesic or an orthodromic).
     * 
     * <p>This <b>only applies</b> if the geodetic computation is enabled in the given renderer
     * (see {@link #isGeodeticComputation()}).
     * 
     * @param geodeticInterpolationRendering Indicate whether the geodetic rendering is enabled.
     * 
     * @see #isGeodeticInterpolationRendering
     */
    public static void setGeodeticInterpolationRendering(boolean geodeticInterpolationRendering){
    	IlvMapAreaRenderer.geodeticInterpolationRendering = geodeticInterpolationRendering;
    }
    
    /**
     * Constructs an <code>IlvMapAreaRenderer</code> from an input stream.
     * @param is the input stream reading the file containing the renderer
     * @exception ilog.views.io.IlvReadFileException This exception is thrown
     * if an error occurs while reading the file.
     */
    public IlvMapAreaRenderer(IlvInputStream is)
        throws IlvReadFileException {
    	super(is);

    	try{
    		// An absent field leaves geodeticComputation at its default of false.
    		geodeticComputation = is.readBoolean(geodeticComputationKey);
    	}catch(IlvFieldNotFoundException e){
    		//Default: false
    	}
    }

    /**
     * Writes the renderer to the specified output stream.
     * @exception IOException if the renderer cannot be written.
     */
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
    	// Written only when true. The reading constructor treats a missing field as false, so the
    	// round trip keeps the value.
    	if(geodeticComputation){
    		os.write(geodeticComputationKey, geodeticComputation);
    	}
    }
    
    /**
     * Creates an <code>IlvMapAreaRenderer</code>.
     * @param isUsingGeneralPath  <code>true</code> if a
     * <code>java.awt.geom.GeneralPath</code> must be created,
     * <code>false</code> otherwise.
     * @param geodeticComputation Whether the area renderer should use or not the geodetic computations (if available).
     */
    public IlvMapAreaRenderer(boolean isUsingGeneralPath, boolean geodeticComputation) {
        super(isUsingGeneralPath);
        this.geodeticComputation = geodeticComputation;
    }

    /**
     * Indicates whether the renderer is using geodetic computation (if relevant);
     */
    boolean isGeodeticComputation(){
    	return this.geodeticComputation;
    }

    /**
     * The parser is created once, using the general-path setting in effect at that moment. Later
     * calls only swap its transformation and reuse the same parser.
     */
    IlvMapCurveParser getCurveParser(IlvMapFeature feature,
            IlvCoordinateTransformation transformation) {
        if (curveParser == null) {
            if (isUsingGeneralPath()) {
                curveParser = new CurveParser2(transformation);
            } else {
                curveParser = new CurveParser1(transformation);
            }
        }
        else{
        	curveParser.setTransformation(transformation);
        }
        return curveParser;
    }

    IlvGraphicSet createGraphicSet() {
    	return new IlvMapGraphicSet();
    }

    /**
     * @return Whether the geodetic interpolation rendering is enabled.
     * 
     * @see #setGeodeticInterpolationRendering
     */
    static boolean isGeodeticInterpolationRendering() {
    	return geodeticInterpolationRendering;
    }
    
    class CurveParser1 extends IlvMapCurveParser1 {
        IlvGeodeticPathComputation pathComputation;
        private final IlvMapAreaRenderer owner;
        
	    CurveParser1(IlvCoordinateTransformation mapTransformer) {
	        super(mapTransformer);
	        owner = IlvMapAreaRenderer.this;
	    }

	    /**
	     * A curve whose coordinates fail to transform is skipped rather than aborting the whole
	     * feature.
	     */
	    void processCurve(IlvMapCurve curve) {
	        try {
	            super.processCurve(curve);
	        } catch (IlvCoordinateTransformationException e) {
            // Exception ignored.
	        }
        }

        /**
         * The geodetic computation may drop every ring. In that case null is returned instead of
         * building an empty path.
         */
        IlvGraphic createPath(IlvMapAreaRenderingStyle style, IlvPointArray[] pa) {
            if(getPathComputation()!=null){
            	pa = pathComputation.computeClosedPath(pa, IlvMapAreaRenderer.isGeodeticInterpolationRendering());
            	if(pa==null || pa.length==0) return null;
            }
	        return new IlvMapGraphicPath(pa, false);
        }

        /**
         * Kept in step with the owner's flag on each call: created when the flag turns on and
         * dropped when it turns off. This way toggling takes effect on the next path.
         */
        IlvGeodeticPathComputation getPathComputation(){
        	if(owner.isGeodeticComputation()&&pathComputation==null){
        		// The computation is tied to the target coordinate system of the transformation
        		// current at first use.
        		pathComputation = new IlvGeodeticPathComputation(getTransformation().getTargetCS());
        	}
        	if(!owner.isGeodeticComputation()&&pathComputation!=null){
        		pathComputation = null;
        	}
        	return pathComputation;
        }
    }

    class CurveParser2 extends IlvMapCurveParser2 {
        IlvGeodeticPathComputation pathComputation;
        private final IlvMapAreaRenderer owner;

        CurveParser2(IlvCoordinateTransformation mapTransformer) {
            super(mapTransformer);
            owner = IlvMapAreaRenderer.this;
        }

        IlvGeodeticPathComputation getPathComputation(){
        	if(owner.isGeodeticComputation()&&pathComputation==null){
        		pathComputation = new IlvGeodeticPathComputation(getTransformation().getTargetCS());
        	}
        	if(!owner.isGeodeticComputation()&&pathComputation!=null){
        		pathComputation = null;
        	}
        	return pathComputation;
        }
        
        void processCurve(IlvMapCurve curve) {
            try {
                super.processCurve(curve);
            } catch (IlvCoordinateTransformationException e) {
                // Exception ignored.
            }
        }

        /**
         * Without geodetic computation the GeneralPath is wrapped unchanged.
         */
        IlvGraphic createPlainArea(GeneralPath gp, IlvMapAreaRenderingStyle style) {
            if(getPathComputation()!=null){
            	gp = pathComputation.computePath(gp, IlvMapAreaRenderer.isGeodeticInterpolationRendering());
            }
            return new IlvMapGeneralPath(gp);
        }

        IlvGraphic createDecoratedLine(GeneralPath gp, IlvMapLineRenderingStyle style) {
            if(getPathComputation()!=null){
            	gp = pathComputation.computePath(gp, IlvMapAreaRenderer.isGeodeticInterpolationRendering());
            }
            return new IlvMapGeneralPath(gp);
        }

        IlvGraphic createDecoratedArea(GeneralPath gp, IlvMapAreaRenderingStyle style) {
            if(getPathComputation()!=null){
            	gp = pathComputation.computePath(gp, IlvMapAreaRenderer.isGeodeticInterpolationRendering());
            }
            return new IlvMapGeneralPath(gp);
        }

        IlvGraphic createPath(IlvMapAreaRenderingStyle style, IlvPointArray[] pa) {
            if(getPathComputation()!=null){
            	// A null or empty result means nothing remains to draw, so no graphic is made.
            	pa = pathComputation.computeClosedPath(pa, IlvMapAreaRenderer.isGeodeticInterpolationRendering());
            	if(pa==null || pa.length==0) return null;
            }
            return new IlvMapGraphicPath(pa, false);
        }
    }
}
