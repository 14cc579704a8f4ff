/*
 * Keeps map graphics added to a free tile styled by their map layer. The map layer is found
 * through a named property on the tile controller's manager layer. If that map layer has no style
 * yet, one is built from the first added graphic and stored on the layer, so later graphics share
 * it. Added graphics are made non-movable in their top-level manager, and removal detaches the
 * style again.
 */
package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvManager;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.tiling.IlvFreeTile;
import ilog.views.tiling.IlvTileController;

import java.awt.geom.Point2D;

/**
 * A tile whose graphic objects are not arranged in a grid.
 */
public class IlvMapFreeTile extends IlvFreeTile {

    public IlvMapFreeTile(Point2D p1, Point2D p2,
                       IlvTileController controller) {
        super(p1, p2, controller);
    }
    
    public IlvMapFreeTile(Point2D p1, Point2D p2,
                       IlvTileController controller, int w, int h){ 
	super(p1, p2, controller, w, h);
    }

    public IlvMapFreeTile(IlvInputStream input)
    throws IlvReadFileException {
	super(input);
    }

    /**
     * Only IlvMapGraphic instances receive a style; when the controller's layer has no
     * IlvMapLayerProperty, the object is added unstyled.
     */
    public synchronized void addObject(IlvGraphic object, Object obj) {
	if (object instanceof IlvMapGraphic) {
	    IlvMapLayerProperty layerProperty =
		(IlvMapLayerProperty)
		getController().getLayer().getNamedProperty("__IlvMapLayerProperty");
	    if (layerProperty != null) {
		IlvMapLayer mapLayer =
		    layerProperty.getMapLayer();
		IlvMapStyle style = mapLayer.getStyle();
		if (style == null) {
		    style = createStyle(object, mapLayer);
		    if (style != null)
			mapLayer.setStyle(style);
		}
		if (style != null) {
		    ((IlvMapGraphic)object).setStyle(style);
		}
	    }
	}
	super.addObject(object, obj);
	IlvGraphicBag bag = object.getTopLevelGraphicBag();
	if (bag instanceof IlvManager) {
	    ((IlvManager)bag).setMovable(object, false);
	}
    }

    /**
     * Sets are handled by recursing into sub-element 0, so a set holding a set of curves gets the
     * factory default for the curve class; an empty set gets a plain IlvMapStyle, and null gets
     * null.
     */
    private IlvMapStyle createStyle(IlvGraphic obj, IlvMapLayer layer) {
	IlvMapStyle style = null;
	if (obj instanceof IlvMapGraphicSet) {
	    if (((IlvMapGraphicSet)obj).getCardinal() == 0) {
		style = new IlvMapStyle();
	    } else {
		IlvGraphic sub = ((IlvMapGraphicSet)obj).getObject(0);
		style = createStyle(sub, layer);
	    }
	} else {
	    if (obj != null) {
		style = IlvDataSourceStylingFactory.getFactory().createDefaultFeatureStyle(obj.getClass(),
										     layer.getName(),
										     false);
	    }
	}
	return style;
    }

    public synchronized void removeObject(IlvGraphic obj) {
	// The style is cleared after removal, so the detached graphic stops holding the layer's shared
	// style.
	super.removeObject(obj);
	if (obj instanceof IlvMapGraphic) {
	    ((IlvMapGraphic)obj).setStyle(null);
	}
    }
}
