/*
 * Chooses and builds a default rendering style for a map feature from the feature's class, and
 * builds a default set of renderers. One shared factory is reached through getFactory and can be
 * swapped with setFactory. createDefaultFeatureStyle reads per-provider colors, icon source and
 * fill or stroke flags from named attribute tables and falls back to random colors. It caches the
 * finished style per attributes provider in defaultStyles, so later calls for that provider reuse
 * it, either as the same object or as a copy depending on shareDefaultStyles. Feature classes are
 * loaded by name on first use and kept in static fields.
 */
package ilog.views.maps.datasource;

import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderer;
import ilog.views.maps.rendering.IlvMapCurveRenderer;
import ilog.views.maps.rendering.IlvMapPointRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderer;

import java.awt.Color;
import java.util.HashMap;

/**
 * This class is responsible to elect the underlying rendering style
 * according to feature type.
 */
public class IlvDataSourceStylingFactory
{

    /**
     * Shared instance, created lazily by getFactory and replaceable, or resettable to null,
     * through setFactory.
     */
    private static IlvDataSourceStylingFactory factory;
    /**
     * Maps an attribute table name such as ATTRIBUTETABLE_FILL to a HashMap keyed by attributes
     * provider; tables are created on demand by getDefaultAttributeTable.
     */
    private HashMap attributeTables;
    private boolean shareDefaultStyles = false;
    /**
     * Cache from attributes provider to the style built for it, filled only when a non-null
     * provider is passed to createDefaultFeatureStyle.
     */
    private HashMap defaultStyles;

    /**
     * Keys for getDefaultAttributeTable; createDefaultFeatureStyle casts Background and Foreground
     * values to Color, Fill and Stroke values to Boolean and Icon values to String, so other value
     * types fail with a ClassCastException.
     */
    public static final String ATTRIBUTETABLE_BACKGROUND = "Background";
    public static final String ATTRIBUTETABLE_FILL = "Fill";
    public static final String ATTRIBUTETABLE_ICON = "Icon";
    public static final String ATTRIBUTETABLE_FOREGROUND = "Foreground";
    public static final String ATTRIBUTETABLE_STROKE = "Stroke";

    private IlvDataSourceStylingFactory()
    {
	attributeTables = new HashMap();
	defaultStyles = new HashMap();
    }

    public static IlvDataSourceStylingFactory getFactory()
    {
	if (factory == null) {
	    factory  = new IlvDataSourceStylingFactory();
	}
	return factory;
    }

    /**
     * Sets the shared styling factory.
     */
    public static void setFactory(IlvDataSourceStylingFactory factory)
    {
        // Passing null makes the next getFactory call build a new default factory.
        IlvDataSourceStylingFactory.factory = factory;
    }

    /**
     * Creates an appropriate style for the given map feature.
     * @param fclass The class of the given map feature
     * @param attributesProvider The provider representing the feature and its attributes
     * @param filled Flag indicating whether the style should be filled or not
     */
    public IlvMapStyle createDefaultFeatureStyle(Class fclass,
						 Object   attributesProvider,
						 boolean filled)
    {
	IlvMapStyle s = null;

	if (attributesProvider != null) {
	     // A cached style wins over any later change to the attribute tables; the first call for a
	     // provider returns the very instance it stores, and later calls return that instance or a
	     // copy according to shareDefaultStyles.
	     s = (IlvMapStyle) defaultStyles.get(attributesProvider);
	    if (s != null) {
		if (isShareDefaultStyles()) {
		    return s;
		} else {
		    return s.copy();
		}
	    }
	}

	// Names of style attributes to set below; a null name means that attribute is not applied to
	// the chosen style.
	String foregroundRes = null;
	String backgroundRes = null;
	String fillOnRes = null;
	String strokeOnRes = null;
	// feature classes are resolved lazily on first use
	if ((pointClass == null
	     ? (pointClass = classForName("ilog.views.maps.geometry.IlvMapPoint"))
	     : pointClass).isAssignableFrom(fclass) ||
	    (multiPointClass == null
	     ? (multiPointClass = classForName("ilog.views.maps.geometry.IlvMapMultiPoint"))
	     : multiPointClass).isAssignableFrom(fclass) ||
	    (markerClass == null
	     ? (markerClass = classForName("ilog.views.maps.graphic.IlvMapMarker"))
	     : markerClass).isAssignableFrom(fclass)) {

	    IlvPointStyle style = new IlvPointStyle();
	    s = style;
	    foregroundRes = "foreground";
	    if (attributesProvider != null)
	    {
		String iconsrc = (String)
		    getDefaultAttributeTable(ATTRIBUTETABLE_ICON).get(attributesProvider);
		if (iconsrc != null)
		{
		    style.setImageSource(iconsrc);
		    // Size and type are applied only when the icon source yields a non-null image, so an
		    // icon source that gives no image leaves the point style's defaults.
		    if (style.getImage() != null)
		    {
			style.setSize(8);
			style.setType(4096);
		    }
		}
	    }
	} else if ((textClass == null
		    ? (textClass = classForName("ilog.views.maps.geometry.IlvMapText"))
		    : textClass).isAssignableFrom(fclass) ||
		   (graphicTextClass == null
		    ? (graphicTextClass = classForName("ilog.views.maps.graphic.IlvMapGraphicText"))
		    : graphicTextClass).isAssignableFrom(fclass)) {
	    IlvMapTextStyle style =  new IlvMapTextStyle();
	    s = style;
	    foregroundRes = "fillPaint";

	} else if ((curveClass == null
		    ? (curveClass = classForName("ilog.views.maps.geometry.IlvMapCurve"))
		    : curveClass).isAssignableFrom(fclass) ||
		   (polylineClass == null
		    ? (polylineClass = classForName("ilog.views.maps.graphic.IlvMapPolyline"))
		    : polylineClass).isAssignableFrom(fclass)) {
	    s = new IlvPolylineStyle();
	    foregroundRes = "foreground";
	    backgroundRes = "background";
	} else if ((rasterGeometryClass == null
		    ? (rasterGeometryClass = classForName("ilog.views.maps.raster.IlvMapRasterGeometry"))
		    : rasterGeometryClass).isAssignableFrom(fclass)) {
	    s = new IlvRasterStyle();
	} else if ((areaClass == null
		    ? (areaClass = classForName("ilog.views.maps.geometry.IlvMapArea"))
		    : areaClass).isAssignableFrom(fclass) ||
		   (generalPathClass == null
		    ? (generalPathClass = classForName("ilog.views.maps.graphic.IlvMapGeneralPath"))
		    : generalPathClass).isAssignableFrom(fclass) ||
		   (graphicPathClass == null
		    ? (graphicPathClass = classForName("ilog.views.maps.graphic.IlvMapGraphicPath"))
		    : graphicPathClass).isAssignableFrom(fclass)) {
	    // elect style according to feature class and filled flag
	    boolean gpath = (areaClass == null
			     ? (areaClass = classForName("ilog.views.maps.geometry.IlvMapArea"))
			     : areaClass).isAssignableFrom(fclass) && filled
		|| (generalPathClass == null
		    ? (generalPathClass = classForName("ilog.views.maps.graphic.IlvMapGeneralPath"))
		    : generalPathClass).isAssignableFrom(fclass) ;


	    // Since && binds tighter than ||, gpath is true for a general path, or for an area when
	    // filled is set; e.g. an area with filled false, or a graphic path that is not a general
	    // path, gets IlvGraphicPathStyle with the filling and drawingStroke attributes instead.
	    if (gpath) {
		s = new IlvGeneralPathStyle();
		foregroundRes = "foreground";
		backgroundRes = "fillPaint";
		fillOnRes = "fillOn";
		strokeOnRes = "strokeOn";
	    } else {
		s = new IlvGraphicPathStyle();
		foregroundRes = "foreground";
		backgroundRes = "background";
		fillOnRes = "filling";
		strokeOnRes = "drawingStroke";
	    }

	} else { // use a default style here
	    s = new IlvMapStyle();
	}

	// Raster and fallback styles leave every attribute name null, so none of these steps touches
	// them.
	if (foregroundRes != null) {
	    Color c = null;
	    if (attributesProvider != null)
	        c = (Color)
		    getDefaultAttributeTable(ATTRIBUTETABLE_FOREGROUND).get(attributesProvider);
	    // Without a table entry each call picks a new random color, so styles for different
	    // providers, or repeated calls with a null provider, usually differ.
	    if (c == null)
		c = IlvMapUtil.RandomDarkColor();
	    s.setAttribute(foregroundRes, c);
	}
	if (backgroundRes != null) {
	    Color c = null;
	    if (attributesProvider != null)
	        c = (Color)  getDefaultAttributeTable(ATTRIBUTETABLE_BACKGROUND).get(attributesProvider);
	    if (c == null)
		c = IlvMapUtil.RandomLightColor();
	    s.setAttribute(backgroundRes, c);
	}
	// Fill and stroke flags are set only when the table holds a value for this provider; otherwise
	// the style keeps its own defaults.
	if (attributesProvider != null) {
	    if (fillOnRes != null)
	    {
		Boolean filling = (Boolean)
		    getDefaultAttributeTable(ATTRIBUTETABLE_FILL).get(attributesProvider);
		if (filling != null)
		    s.setAttribute(fillOnRes, filling);
	    }
	    if (strokeOnRes != null)
	    {
		Boolean stroking = (Boolean)
		    getDefaultAttributeTable(ATTRIBUTETABLE_STROKE).get(attributesProvider);
		if (stroking != null)
		    s.setAttribute(strokeOnRes, stroking);

	    }
	    // Only non-null providers are cached; a call with a null provider always builds a fresh
	    // style.
	    defaultStyles.put(attributesProvider, s);
	}
        return s;
    }

    /**
     * Creates a default feature renderer.
     */
    public IlvDefaultFeatureRenderer createDefaultRenderer(boolean usingGeneralPath,
							   boolean useGeodeticInterpolation)
    {
	IlvDefaultFeatureRenderer defaultRenderer = new IlvDefaultFeatureRenderer();


	// The two flags configure only the area and curve renderers; the point, multi-point, text and
	// image renderers take no options.
	IlvMapAreaRenderer r  = new IlvMapAreaRenderer(usingGeneralPath, useGeodeticInterpolation);
	IlvMapCurveRenderer ncr = new IlvMapCurveRenderer(useGeodeticInterpolation);
	IlvDefaultMultiPointRenderer dmpR =new IlvDefaultMultiPointRenderer();
	IlvMapPointRenderer pr = new IlvMapPointRenderer();
	// The multi-point renderer gets its own point renderer, separate from the one set on the
	// default renderer below.
	dmpR.setPointRenderer(pr);

	defaultRenderer.setAreaRenderer(r);
	defaultRenderer.setCurveRenderer(ncr);
	defaultRenderer.setMultiPointRenderer(dmpR);
  	defaultRenderer.setTextRenderer(new IlvMapTextRenderer());
	defaultRenderer.setPointRenderer(new IlvMapPointRenderer());

	defaultRenderer.setImageRenderer(new IlvRasterImageRenderer());

        return defaultRenderer;
    }


    /**
     * Get the attribute table corresponding to the specified property. If no such
     * table exists, an empty table is created, added to the factory
     * and returned.
     */
    public HashMap getDefaultAttributeTable(String property)
    {

	// Never returns null: a missing table is created empty and stored, so later lookups and all
	// callers share the same map.
	HashMap res = (HashMap) attributeTables.get(property);
	if (res == null)
	{
	    res = new HashMap();
	    attributeTables.put(property, res);
	}
	return res;
    }

    /**
     * Returns a table mapping the provider with its corresponding style.
     * those tables are filled when calling <code>createDefaultFeatureStyle</code>
     */
    public HashMap getDefaultStyleTable()
    {
	// Returns the live cache, so removing an entry makes the next createDefaultFeatureStyle call
	// for that provider build a new style.
	return defaultStyles;
    }

    /**
     * @return  Returns the shareDefaultStyles.
     */
    public boolean isShareDefaultStyles() {
	return shareDefaultStyles;
    }
    /**
     * @param shareDefaultStyles  The shareDefaultStyles to set.
     */
    public void setShareDefaultStyles(boolean shareDefaultStyles) {
	this.shareDefaultStyles = shareDefaultStyles;
    }

    /**
     * Resolved lazily by the class tests in createDefaultFeatureStyle and null until first needed.
     */
    static Class pointClass;
    static Class multiPointClass;
    static Class markerClass;
    static Class textClass;
    static Class graphicTextClass;
    static Class curveClass;
    static Class polylineClass;
    static Class rasterGeometryClass;
    static Class areaClass ;

    static Class generalPathClass;
    static Class graphicPathClass;

    static Class classForName(String name) {
	try {
	    return Class.forName(name);
        } catch (ClassNotFoundException e) {
	    // A missing feature class surfaces as an Error with the original exception attached as its
	    // cause, not as a checked exception.
	    throw (NoClassDefFoundError)
		new NoClassDefFoundError().initCause(e);
        }
    }

}
