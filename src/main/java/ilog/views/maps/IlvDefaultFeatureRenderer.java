package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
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
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * The <code>IlvDefaultFeatureRenderer</code> class is a default implementation
 * of the <code>IlvFeatureRenderer</code> interface. It handles renderers by
 * type of geometry. It uses default implementations of the renderers for all
 * the different geometry types.
 */
public class IlvDefaultFeatureRenderer implements IlvFeatureRenderer {

	/** the point renderer */
	private IlvFeatureRenderer pointRenderer = null;

	/** the image renderer */
	private IlvFeatureRenderer imageRenderer = null;

	/** the multi point renderer */
	private IlvFeatureRenderer multiPointRenderer = null;

	/** the raster renderer */
	private IlvFeatureRenderer rasterRenderer = null;

	/** the text renderer */
	private IlvFeatureRenderer textRenderer = null;

	/** the area renderer */
	private IlvFeatureRenderer areaRenderer = null;

	/** the curve renderer */
	private IlvFeatureRenderer curveRenderer = null;

	/**
	 * Constructs an <code>IlvDefaultFeatureRenderer</code>.
	 */
	public IlvDefaultFeatureRenderer() {
		super();
	}

	/**
	 * Read-file constructor.
	 * 
	 * @param stream The file the object is read from.
	 * @exception ilog.views.io.IlvReadFileException An I/O exception.
	 */
	public IlvDefaultFeatureRenderer(IlvInputStream stream)
			throws IlvReadFileException {
		super();
		try {
			// Each renderer field is read on its own, so a stream missing any field still loads; a
			// missing renderer stays null and the matching getter creates its default on first
			// use.
			this.pointRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("pointRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.pointRenderer = null;
		}
		try {
			this.imageRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("imageRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.imageRenderer = null;
		}
		try {
			this.multiPointRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("multiPointRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.multiPointRenderer = null;
		}
		try {
			this.rasterRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("rasterRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.rasterRenderer = null;
		}
		try {
			this.textRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("textRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.textRenderer = null;
		}
		try {
			this.areaRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("areaRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.areaRenderer = null;
		}
		try {
			this.curveRenderer = (IlvFeatureRenderer) stream
					.readPersistentObject("curveRenderer");
		} catch (IlvFieldNotFoundException exception) {
			this.curveRenderer = null;
		}
	}

	// implements IlvFeatureRenderer

	/**
	 * Returns a {@link ilog.views.IlvGraphic IlvGraphic} object associated with
	 * the given <code>IlvMapFeature</code> object. The graphic is created
	 * according to the feature geometry type.
	 * @param feature The <code>IlvMapFeature</code> object for which the graphic
	 *            is created.
	 * @param transformation The source coordinate transformer for the feature.
	 * @exception ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException
	 *                Thrown when the transformation fails.
	 * @see ilog.views.IlvGraphic
	 */
	public IlvGraphic makeGraphic(IlvMapFeature feature,
			IlvCoordinateTransformation transformation)
			throws IlvCoordinateTransformationException,
			IlvMapRenderException {
		// Routing goes through the overridable dispatch, so a subclass that changes dispatch also
		// changes makeGraphic, including the recursive calls made for collection members.
		return dispatch(feature, transformation);
	}

	/**
	 * Returns a {@link ilog.views.IlvGraphic IlvGraphic} object associated with
	 * the given <code>IlvMapFeature</code> object. The graphic is created
	 * according to the feature geometry type. Subclass can override this method
	 * to do more compex dispatching.
	 * @param feature The <code>IlvMapFeature</code> object for which the graphic
	 *            is created.
	 * @param transformation The source coordinate transformer for the feature.
	 * @exception ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException
	 *                Thrown when the transformation fails.
	 * @see ilog.views.IlvGraphic
	 */
	protected IlvGraphic dispatch(IlvMapFeature feature,
			IlvCoordinateTransformation transformation)
			throws IlvCoordinateTransformationException,
			IlvMapRenderException {
		// The order of the instanceof tests decides which renderer wins when a geometry class fits
		// more than one type; reordering them can change which renderer a geometry gets.
		IlvMapGeometry geometry = feature.getGeometry();
		if (geometry instanceof IlvMapPoint) {
			return getPointRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapCurve) {
			return getCurveRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapImage) {
			return getImageRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapRaster) {
			return getRasterRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapArea) {
			return getAreaRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapMultiPoint) {
			return getMultiPointRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapText) {
			return getTextRenderer().makeGraphic(feature, transformation);
		} else if (geometry instanceof IlvMapGeometryCollection) {
			// Collections are not given to a sub-renderer; each member is dispatched on its own,
			// and a nested collection recurses again.
			return makeGraphicFromCollection(feature, transformation);
		} else if (geometry == null) {
			return null;
		} else {
			// Any geometry type not listed above fails here, so a new geometry class needs its own
			// branch or an override of dispatch.
			throw new IlvMapRenderException("unknown geometry : " + geometry);
		}

	}

	/**
	 * Returns a {@link ilog.views.IlvGraphic IlvGraphic} object associated with
	 * the given <code>IlvMapFeature</code> object, when the feature geometry is
	 * a collection of geometries. A graphic set is created, containing the
	 * graphic object for each member of the collection. Subclass can override
	 * this method to do more compex collection management.
	 * @param feature The <code>IlvMapFeature</code> object for which the graphic
	 *            is created.
	 * @param transformation The source coordinate transformer for the feature.
	 * @exception ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException
	 *                Thrown when the transformation fails.
	 * @see ilog.views.IlvGraphic
	 */
	protected IlvGraphic makeGraphicFromCollection(IlvMapFeature feature,
			IlvCoordinateTransformation transformation)
			throws IlvCoordinateTransformationException,
			IlvMapRenderException {
		// if a geometry collection
		// create a SET, and process collection members
		IlvMapGeometryCollection collection = (IlvMapGeometryCollection) feature
				.getGeometry();
		// This temporarily swaps the feature's geometry for each member, so the feature is changed
		// while this runs and is not safe to share with other threads during the call.
		int size = collection.getSubElementCount();
		if (size == 0) {
			// An empty collection is an error, not an empty set, and the feature's geometry is
			// left as it was.
			throw new IllegalArgumentException("Zero count in collection");
		} else if (size == 1) {
			// A single-member collection returns that member's graphic directly, with no
			// one-element set around it.
			feature.setGeometry(collection.getSubElement(0));
			IlvGraphic graphic = makeGraphic(feature, transformation);
			// The collection is put back only on normal return; if makeGraphic throws, the feature
			// keeps the member geometry.
			feature.setGeometry(collection);
			return graphic;
		} else {
			IlvGraphicSet set = new IlvGraphicSet();
			for (int i = 0; i < size; i++) {
				feature.setGeometry(collection.getSubElement(i));
				IlvGraphic graphic = makeGraphic(feature, transformation);
				if (graphic != null) {
					// Null member graphics, from members with no geometry, are left out, so the
					// set may hold fewer graphics than the collection has members, and possibly
					// none.
					set.addObject(graphic, false);
				}
			}
			// The original collection geometry is put back after the loop so the caller sees the
			// feature unchanged.
			feature.setGeometry(collection);
			return set;
		}
	}

	/**
	 * Sets the object used to render <code>IlvMapPoint</code> geometries.
	 * @param pointRenderer The object that renders <code>IlvMapPoint</code> objects.
	 * @see ilog.views.maps.geometry.IlvMapPoint
	 * @see ilog.views.maps.rendering.IlvDefaultPointRenderer
	 */
	public void setPointRenderer(IlvFeatureRenderer pointRenderer) {
		// Passing null is allowed; the getter then creates a new default renderer on its next
		// call.
		this.pointRenderer = pointRenderer;
	}

	/**
	 * Returns the object used to render <code>IlvMapPoint</code> objects.
	 * @return An object to render <code>IlvMapPoint</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapPoint
	 * @see ilog.views.maps.rendering.IlvDefaultPointRenderer
	 */
	public IlvFeatureRenderer getPointRenderer() {
		// lazily create a default
		if (pointRenderer == null) {
			// Created on first use and kept, so later calls return the same instance.
			pointRenderer = new IlvDefaultPointRenderer();
		}
		return pointRenderer;
	}

	/**
	 * Sets the object that renders {@link ilog.views.maps.geometry.IlvMapMultiPoint IlvMapMultiPoint}
	 * geometries.
	 * @param multiPointRenderer An object that renders <code>IlvMapMultiPoint</code>
	 *            objects.
	 * @see ilog.views.maps.rendering.IlvDefaultMultiPointRenderer
	 */
	public void setMultiPointRenderer(IlvFeatureRenderer multiPointRenderer) {
		this.multiPointRenderer = multiPointRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapMultiPoint</code>
	 * geometries.
	 * @return An object to render <code>IlvMapMultiPoint</code> objects; a
	 *         default one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapMultiPoint
	 * @see ilog.views.maps.rendering.IlvDefaultMultiPointRenderer
	 */
	public IlvFeatureRenderer getMultiPointRenderer() {
		// lazily create a default
		if (multiPointRenderer == null) {
			multiPointRenderer = new IlvDefaultMultiPointRenderer();
		}
		return multiPointRenderer;
	}

	/**
	 * Sets the object that renders <code>IlvMapRaster</code> geometries.
	 * @param rasterRenderer The object to render <code>IlvMapRaster</code> objects.
	 * @see ilog.views.maps.geometry.IlvMapRaster
	 */
	public void setRasterRenderer(IlvFeatureRenderer rasterRenderer) {
		this.rasterRenderer = rasterRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapRaster</code>
	 * geometries.
	 * @return An object to render <code>IlvMapRaster</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapRaster
	 * @see ilog.views.maps.rendering.IlvDefaultRasterRenderer
	 */
	public IlvFeatureRenderer getRasterRenderer() {
		// lazily create a default
		if (rasterRenderer == null) {
			rasterRenderer = new IlvDefaultRasterRenderer();
		}
		return rasterRenderer;
	}

	/**
	 * Sets the object that renders <code>IlvMapText</code> geometries.
	 * @param textRenderer An object that renders <code>IlvMapText</code> objects.
	 * @see ilog.views.maps.geometry.IlvMapText
	 * @see ilog.views.maps.rendering.IlvDefaultTextRenderer
	 */
	public void setTextRenderer(IlvFeatureRenderer textRenderer) {
		this.textRenderer = textRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapText</code> geometries.
	 * @return An object to render <code>IlvMapText</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapText
	 * @see ilog.views.maps.rendering.IlvDefaultTextRenderer
	 */
	public IlvFeatureRenderer getTextRenderer() {
		// lazily create a default
		if (textRenderer == null) {
			textRenderer = new IlvDefaultTextRenderer();
		}
		return textRenderer;
	}

	/**
	 * Sets the object that renders <code>IlvMapCurve</code> geometries.
	 * @param curveRenderer The curve renderer.
	 * @see ilog.views.maps.geometry.IlvMapCurve
	 * @see ilog.views.maps.rendering.IlvDefaultCurveRenderer
	 */
	public void setCurveRenderer(IlvFeatureRenderer curveRenderer) {
		this.curveRenderer = curveRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapCurve</code> geometries.
	 * @return An object to render <code>IlvMapCurve</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapCurve
	 * @see ilog.views.maps.rendering.IlvDefaultCurveRenderer
	 */
	public IlvFeatureRenderer getCurveRenderer() {
		// lazily create a default
		if (curveRenderer == null) {
			curveRenderer = new IlvDefaultCurveRenderer();
		}
		return curveRenderer;
	}

	/**
	 * Sets the object that renders <code>IlvMapArea</code> geometries.
	 * @param areaRenderer The area renderer.
	 * @see ilog.views.maps.geometry.IlvMapArea
	 * @see ilog.views.maps.rendering.IlvDefaultAreaRenderer
	 */
	public void setAreaRenderer(IlvFeatureRenderer areaRenderer) {
		this.areaRenderer = areaRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapArea</code> geometries.
	 * @return An object to render <code>IlvMapArea</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapArea
	 * @see ilog.views.maps.rendering.IlvDefaultAreaRenderer
	 */
	public IlvFeatureRenderer getAreaRenderer() {
		// lazily create a default
		if (areaRenderer == null) {
			areaRenderer = new IlvDefaultAreaRenderer();
		}
		return areaRenderer;
	}

	/**
	 * Sets the object that renders <code>IlvMapImage</code> geometries.
	 * @param imageRenderer The image renderer.
	 */
	public void setImageRenderer(IlvFeatureRenderer imageRenderer) {
		this.imageRenderer = imageRenderer;
	}

	/**
	 * Returns the object that renders <code>IlvMapImage</code> geometries.
	 * @return An object to render <code>IlvMapImage</code> objects; a default
	 *         one is created if none has been installed.
	 * @see ilog.views.maps.geometry.IlvMapImage
	 */
	public IlvFeatureRenderer getImageRenderer() {
		// lazily create a default
		if (imageRenderer == null) {
			imageRenderer = new IlvDefaultImageRenderer();
		}
		return imageRenderer;
	}

	/**
	 * Stores a persistent representation of this renderer. If a child object is
	 * not represented by an object that is {@link #isPersistent persistent}
	 * itself, it hasn't been stored.
	 * @param output The output stream.
	 */
	@Override
	public void write(IlvOutputStream output) throws IOException {
		// Null or non-persistent renderers are not written; on reading, the missing field becomes
		// null and then a default, so a custom non-persistent renderer comes back as the default
		// one.
		if (pointRenderer != null && pointRenderer.isPersistent()) {
			output.write("pointRenderer", pointRenderer);
		}
		if (imageRenderer != null && imageRenderer.isPersistent()) {
			output.write("imageRenderer", imageRenderer);
		}
		if (multiPointRenderer != null && multiPointRenderer.isPersistent()) {
			output.write("multiPointRenderer", multiPointRenderer);
		}
		if (rasterRenderer != null && rasterRenderer.isPersistent()) {
			output.write("rasterRenderer", rasterRenderer);
		}
		if (textRenderer != null && textRenderer.isPersistent()) {
			output.write("textRenderer", textRenderer);
		}
		if (areaRenderer != null && areaRenderer.isPersistent()) {
			output.write("areaRenderer", areaRenderer);
		}
		if (curveRenderer != null && curveRenderer.isPersistent()) {
			output.write("curveRenderer", curveRenderer);
		}
	}

	@Override
	public boolean isPersistent() {
		// Always persistent, even when no renderer field is written, so this object can still be
		// saved as an empty entry.
		return true;
	}
	
}
