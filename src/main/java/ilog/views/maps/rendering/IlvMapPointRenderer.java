/*
 * Renders point features as IlvMapMarker graphics; both creation hooks ignore the style argument
 * and differ only in the integer passed with the point.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvMapMarker;

/**
 * A <code>PointRenderer</code> that defines a renderer rendering
 * point data with a marker.
 */
public class IlvMapPointRenderer extends IlvDefaultPointRenderer
{
    /**
     * Default constructor.
     */
    public IlvMapPointRenderer()
    {
    }

    public IlvMapPointRenderer(IlvInputStream stream)
	throws IlvReadFileException 
    {
	// The superclass reads all persisted settings, since this class adds no fields of its own.
	super(stream);
    }

    IlvGraphic createMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
	return new IlvMapMarker(point, 1024);
    }

    IlvGraphic createDotMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
	return new IlvMapMarker(point, 1);
    }
}
