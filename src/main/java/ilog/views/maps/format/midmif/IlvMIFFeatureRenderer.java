package ilog.views.maps.format.midmif;

import ilog.views.IlvGraphic;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.util.Hashtable;

/**
 * Class in charge of creating IlvGraphic objects representing the geometry
 * of MIF features.
 * <p> It is based on the IlvDefaultFeatureRenderer class.
 * To render IlvMapFeature objects carrying MIF style properties,
 * the IlvMIFFeatureRenderer modifies the
 * rendering styles of its PointRenderer, TextRenderer, AreaRenderer and CurveRenderer accordingly.
 */
public class IlvMIFFeatureRenderer extends IlvDefaultFeatureRenderer {

    /**
     * Maps each concrete geometry class seen so far to the base geometry class it is dispatched
     * as, so the instanceof chain runs once per concrete class. It is a synchronized Hashtable,
     * but the static class fields it works with are not guarded.
     */
    private Hashtable classCache = new Hashtable();

    /**
     * Creates a new IlvMIFFeatureRenderer.
     */
    public IlvMIFFeatureRenderer() {
	((IlvDefaultCurveRenderer) getCurveRenderer())
	    .setUsingGeneralPath(true);
	((IlvDefaultAreaRenderer) getAreaRenderer())
	    .setUsingGeneralPath(true);
    }

    /**
     * Picks the renderer for the feature's geometry and, for points, curves, areas and text, first
     * pushes the MIF style stored on the feature into that renderer. The style is set on the
     * shared renderer and stays there for later points, curves and texts that carry no style of
     * their own.
     */
    protected IlvGraphic dispatch(IlvMapFeature f, IlvCoordinateTransformation xForm) 
	throws IlvCoordinateTransformationException, IlvMapRenderException {
	// Get the geometry of the IlvMapFeature.
	IlvMapGeometry	gm = f.getGeometry();
	// A feature without geometry produces no graphic rather than an error.
	if (gm == null) return null;
	
	// Get the geometry type
	Class 		gmClass = (Class)classCache.get(gm.getClass());
	// The order of these tests decides the result when a geometry implements more than one base
	// type: the first match wins, and that mapping is then cached.
	if (gmClass == null) {
	    if (gm instanceof IlvMapPoint) {
		
		gmClass = (pointClass == null) ?
		    (pointClass = loadClass("ilog.views.maps.geometry.IlvMapPoint")) :
		    pointClass;		 
	    }
	    else if (gm instanceof IlvMapCurve) {
		gmClass = (curveClass == null) ?
		    (curveClass = loadClass("ilog.views.maps.geometry.IlvMapCurve")) :
		    curveClass;		
	    }
	    else if (gm instanceof IlvMapArea) {
		gmClass = (areaClass == null) ?
		    (areaClass = loadClass("ilog.views.maps.geometry.IlvMapArea")) :
		    areaClass;		
	    }
	    else if (gm instanceof IlvMapImage) {
		gmClass = (imageClass == null) ?
		    (imageClass = loadClass("ilog.views.maps.geometry.IlvMapImage")) :
		    imageClass;
	    }
	    else if (gm instanceof IlvMapMultiPoint) {
		gmClass = (multiPointClass == null) ?
		    (multiPointClass = loadClass("ilog.views.maps.geometry.IlvMapMultiPoint")) :
		    multiPointClass;
	    }
	    else if (gm instanceof IlvMapRaster) {
		gmClass = (rasterClass == null) ?
		    (rasterClass = loadClass("ilog.views.maps.geometry.IlvMapRaster")) :
		    rasterClass;
	    }
	    else if (gm instanceof IlvMapText) {
		gmClass = (textClass == null) ?
		    (textClass = loadClass("ilog.views.maps.geometry.IlvMapText")) :
		    textClass;
	    }
	    else if (gm instanceof IlvMapGeometryCollection) {
		gmClass = (collectionClass == null) ?
		    (collectionClass = loadClass("ilog.views.maps.geometry.IlvMapGeometryCollection")) :
		    collectionClass;
	    }	    
	    else {
		// Any geometry outside the eight known families is rejected here and is never cached, so
		// it fails the same way each time.
		throw new IlvMapRenderException("unknown geometry : " + gm);		
	    }
	    classCache.put(gm.getClass(),gmClass);
	}
	    	
	// The cached value is always one of the eight static class objects, so identity comparison is
	// enough. Each static field is loaded lazily here as well, in case this is the first use.
	if (gmClass == ((pointClass == null) ? 
			(pointClass = loadClass("ilog.views.maps.geometry.IlvMapPoint")) : 
			pointClass)) {

	    // this is a point
	    IlvMapPointRenderingStyle ps = (IlvMapPointRenderingStyle)f.getProperty("MIFSymbolStyle");
	    IlvFeatureRenderer pointRenderer = getPointRenderer();
	    // Only the default point renderer can switch font markers. A custom point renderer is used
	    // as it is, and the MIF symbol style is ignored.
	    if(pointRenderer instanceof IlvDefaultPointRenderer){
		if (ps != null) {			
		    // A symbol style with a font is drawn as a font marker; one without a font falls back
		    // to the plain marker.
		    if(ps.getFont() == null){
			((IlvDefaultPointRenderer)pointRenderer).setUsingFontMarker(false);
		    }else{
			((IlvDefaultPointRenderer)pointRenderer).setUsingFontMarker(true);
		    }
		    ((IlvDefaultPointRenderer)pointRenderer).
			setPointRenderingStyle(ps);
		}
	    }
	    return getPointRenderer().makeGraphic(f,xForm);
	} 
	
	else if (gmClass == ((curveClass == null) ? 
			     (curveClass = loadClass("ilog.views.maps.geometry.IlvMapCurve")) : 
			     curveClass)) {

	    // this is a curve
	    IlvMapLineRenderingStyle lrs = (IlvMapLineRenderingStyle)f.getProperty("MIFPenStyle");
	    // Without a MIFPenStyle the curve renderer keeps whatever line style the previous curve
	    // left on it.
	    if (lrs != null) 
		((IlvDefaultCurveRenderer)getCurveRenderer()).setLineRenderingStyle(lrs);
	    
	    return getCurveRenderer().makeGraphic(f,xForm);
	}

	else if (gmClass == ((areaClass == null) ? 
			     (areaClass = loadClass("ilog.views.maps.geometry.IlvMapArea")) : 
			     areaClass)) {
	    // this is an area
	    IlvMapAreaRenderingStyle ars = (IlvMapAreaRenderingStyle)f.getProperty("MIFBrushStyle");
	    // With no MIFBrushStyle, a fresh unfilled style is used, so the style the renderer holds
	    // (possibly an earlier feature's MIFBrushStyle) is left unchanged.
	    if (ars == null){
		ars = new IlvMapAreaRenderingStyle();
		ars.setFillingObject(false);
		
	    }
	    // check if it has a stroke
	    IlvMapLineRenderingStyle lrs = (IlvMapLineRenderingStyle)f.getProperty("MIFPenStyle");	    	    
	    // The outline is drawn only when the feature carries a MIFPenStyle, whatever the brush
	    // says.
	    if (lrs != null) {
		ars.setLineRenderingStyle(lrs);
		ars.setDrawingStroke(true);
	    }else{
		ars.setDrawingStroke(false);
	    }
	    // This reassigns a value that is already false, so the block leaves the style unchanged.
	    if(!ars.isFillingObject()){
		if(lrs != null){
		    ars.setFillingObject(false);
		}
	    }
	    ((IlvDefaultAreaRenderer)getAreaRenderer()).setAreaRenderingStyle(ars);	    
	    
	    return getAreaRenderer().makeGraphic(f,xForm);
	}     	
	
	else if (gmClass == ((imageClass == null) ? 
			     (imageClass = loadClass("ilog.views.maps.geometry.IlvMapImage")) : 
			     imageClass)) {
	    // this is an image
	    return getImageRenderer().makeGraphic(f,xForm);	    
	}

	else if (gmClass == ((multiPointClass == null) ? 
			     (multiPointClass = loadClass("ilog.views.maps.geometry.IlvMapMultiPoint")) : 
			     multiPointClass)) {
	    // this is a multipoint
	    return getMultiPointRenderer().makeGraphic(f,xForm);	    
	}


	else if (gmClass == ((rasterClass == null) ? 
			     (rasterClass = loadClass("ilog.views.maps.geometry.IlvMapRaster")) : 
			     rasterClass)) {
	    // this is a raster
	    return getRasterRenderer().makeGraphic(f,xForm);	    
	}
	
	else if (gmClass == ((textClass == null) ? 
			     (textClass = loadClass("ilog.views.maps.geometry.IlvMapText")) : 
			     textClass)) {
	    // this is a text
	    IlvMapTextRenderingStyle trs = (IlvMapTextRenderingStyle)f.getProperty("MIFTextStyle");
	    if (trs  != null) 
		((IlvDefaultTextRenderer)getTextRenderer()).setTextRenderingStyle(trs);	    
	    return getTextRenderer().makeGraphic(f,xForm);
	}	
	
	else if (gmClass == ((collectionClass == null) ? 
			     (collectionClass = loadClass("ilog.views.maps.geometry.IlvMapGeometryCollection")) : 
			     collectionClass)) {
	    
	    // Geometry collection required a specific rendering
	    return makeGraphicFromCollection(f,xForm);
	}		

	// This is reached only if the cache holds a class that none of the branches above matches.
	throw new IlvMapRenderException("unknown geometry : " + gm);
    }

    // Geometry classes, loaded by name on first use
    static Class pointClass = null;
    static Class curveClass = null;
    static Class areaClass = null;
    static Class imageClass = null;
    static Class multiPointClass = null;
    static Class rasterClass = null;
    static Class textClass = null;
    static Class collectionClass = null;

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError that keeps the original
     * exception as its cause, so dispatch does not have to declare it.
     */
    static Class loadClass(String classname) {
	try {
	    return Class.forName(classname);
	} catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }
}
