package ilog.views.maps.format;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.io.IOException;

/** 
 * Implements a map tile loader.
 * <p>
 * This class is a prototype implementation that loads data into tiles.  The
 * purpose of this class is to provide a simple way to create new classes of
 * tile loaders.  The <code>getFeatureIterator()</code> method is called to
 * obtain the feature iterator for the tile.
 * 
 * <p> Optionally, you can specify the rendered objects will have attached attributes
 * (see <code>setAttachingAttributes()</code>).
 * 
 * @see IlvTileLoader
 */
public abstract class IlvMapTileLoader implements IlvTileLoader {

	private boolean attachingAttributes;
	private IlvFeatureRenderer featureRenderer;

	protected IlvMapTileLoader() {
		this.attachingAttributes = true;
		this.featureRenderer = null;
	}

	// ----------------------------------------------------------------------
	// Persistency support
	// ----------------------------------------------------------------------

	protected IlvMapTileLoader(IlvInputStream stream)
		throws IlvReadFileException {
		// Fields are read in the order write() emits them.
		attachingAttributes = stream.readBoolean("attachingAttributes");
		featureRenderer = null;
		// The renderer field is optional in the stream. When absent, the renderer stays null and
		// getFeatureRenderer() falls back to the default.
		try {
			featureRenderer = (IlvFeatureRenderer) stream.readPersistentObject("renderer");
		} catch (IlvFieldNotFoundException e) {
			featureRenderer = null;
		}
	}

	public void write(IlvOutputStream stream) throws IOException {
		// A non-persistent loader writes nothing, not even attachingAttributes.
		if (!this.isPersistent())
			return;

		stream.write("attachingAttributes", attachingAttributes);
		// A renderer that is unset or not persistent is omitted, which the reading constructor
		// tolerates.
		if (featureRenderer != null && featureRenderer.isPersistent())
			stream.write("renderer", featureRenderer);
	}

	public abstract boolean isPersistent();

	// ----------------------------------------------------------------------
	// Loading facility
	// ----------------------------------------------------------------------

	/**
	 * Loads <code>tile</code>.
	 * <p>
	 * This <code>load()</code> implementation renders all the graphics
	 * returned by the <code>IlvFeatureIterator</code> given by the
	 * <code>getFeatureIterator()</code> method. If the iterator is an
	 * IlvLookAheadFeatureIterator, the following objects are checked by looking
	 * for an identifier. If the object already exists, it is not rendered.
	 */
	public void load(IlvTile tile) throws Exception {
		IlvMapFeatureIterator iterator = getFeatureIterator(tile);
		// The tile is still marked complete when there is no iterator, so it is not left waiting
		// for data.
		if (iterator == null) {
			tile.loadComplete();
			return;
		}
		IlvLookAheadFeatureIterator laIterator = null;
		if (iterator instanceof IlvLookAheadFeatureIterator)
			laIterator = (IlvLookAheadFeatureIterator) iterator;

		IlvCoordinateSystem mapManagerCs = IlvCoordinateSystemProperty
			.GetCoordinateSystem(tile.getController().getManager());
		IlvFeatureRenderer renderer = getFeatureRenderer();

		// Must start non-null. A look-ahead skip's continue jumps to the while test before any
		// feature is read, and a null here would end the loop early.
		IlvMapFeature feature = new IlvMapFeature();
		Object featureId;
		IlvCoordinateTransformation currentTransform = null;
		boolean attach = isAttachingAttributes();
		int n = 0;

		do {
			// Check whether the next feature is already in the tile
			if (laIterator != null) {

				// Checking the id before reading lets duplicates be skipped without building the
				// full feature.
				featureId = laIterator.getNextFeatureId();
				if (featureId != null && tile.getObject(featureId) != null) {
					// If present, just skip
					laIterator.skipNextFeature();
					continue;
				}
			}

			feature = iterator.getNextFeature();
			n++;
			if (feature == null)
				break;
			// Create the transformation from the first feature's coordinate system
			if (n == 1) {
				currentTransform = IlvCoordinateTransformation.CreateTransformation(
						feature.getCoordinateSystem(),
						mapManagerCs);
				
			}
			// Skip features already present in the tile.
			Object id = feature.getId();
			// This check also covers plain iterators and look-ahead ids that were not known in
			// advance.
			if (id != null && tile.getObject(id) != null)
				continue;
			
			feature.setCoordinateSystem(null);

			IlvFeatureAttributeProperty attributes = feature.getAttributes();

			IlvGraphic graphic = renderer.makeGraphic(feature, currentTransform);
			if (graphic == null) {
				continue;
			}			
			if (attributes != null && attach)
				graphic.setNamedProperty(attributes.copy());
			// The graphic is registered under the feature id, possibly null. Later duplicate
			// checks on this tile find it through that id.
			tile.addObject(graphic, id);

		} while (feature != null);
		// Disposal, completion and redraw happen only when the loop ends normally.
		iterator.dispose();
		feature = null;
		tile.loadComplete();
		IlvManager manager = tile.getController().getManager();
		IlvRect region = new IlvRect();
		tile.boundingBox(region);
		manager.invalidateRegion(region);
	}

	public void release(IlvTile tile) {
		IlvManager manager = tile.getController().getManager();
		IlvRect region = new IlvRect();
		tile.boundingBox(region);
		tile.deleteAll();
		// The manager may be null. Graphics are still deleted, and only the redraw is skipped.
		if (manager != null) {
			manager.invalidateRegion(region);
		}
	}

	/**
	 * Returns the feature iterator associated with <code>tile</code>.
	 */
	public abstract IlvMapFeatureIterator getFeatureIterator(IlvTile tile)
		throws Exception;

	/**
	 * Returns the default feature renderer to use to render features loaded
	 * within each tile.
	 */
	public abstract IlvFeatureRenderer getDefaultFeatureRenderer();

	/**
	 * Specifies whether features loaded with this <code>IlvMapTileLoader</code>
	 * have attached attributes.
	 * <p>
	 * By default, this property is set to <code>true</code>.
	 * 
	 * @see IlvFeatureAttributeProperty
	 */
	public void setAttachingAttributes(boolean attachingAttributes) {
		this.attachingAttributes = attachingAttributes;
	}

	/**
	 * Indicates whether features loaded with this <code>IlvMapTileLoader</code>
	 * have attached attributes.
	 * 
	 * @see IlvFeatureAttributeProperty
	 */
	public boolean isAttachingAttributes() {
		return attachingAttributes;
	}

	/**
	 * Sets the feature renderer for this <code>IlvMapTileLoader</code>.
	 */
	public void setFeatureRenderer(IlvFeatureRenderer renderer) {
		this.featureRenderer = renderer;
	}

	/**
	 * Returns the feature renderer for this <code>IlvMapTileLoader</code>.
	 */
	public IlvFeatureRenderer getFeatureRenderer() {
		// The default renderer is fetched on first use and cached. Passing null to
		// setFeatureRenderer brings this fallback back.
		if (featureRenderer == null) {
			featureRenderer = getDefaultFeatureRenderer();
		}
		return featureRenderer;
	}

}
