package ilog.views.maps.servlet;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServletSupport;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.sdm.IlvSDMView;
import ilog.views.util.servlet.internal.IlvServletUtil;
import ilog.views.util.swing.IlvJHiddenPrintWindowFactory;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Faces maps servlet support.
 * <p>
 * This servlet support is designed to be used to process the various client
 * requests of the JSF maps components.
 * <p>
 * It can be instantiated using the following contructor :
 * 
 * <pre>
 * IlvFacesMapsServletSupport(javax.servlet.ServletContext servletContext)
 * </pre>
 * 
 * @see ilog.views.sdm.servlet.IlvSDMServletSupport
 * @see ilog.views.maps.servlet.IlvFacesMapsServlet
 */
public class IlvFacesMapsServletSupport extends IlvFacesDiagrammerServletSupport {

	private float dynamicJPEGQuality;
	private float staticJPEGQuality;

	/**
	 * Constructs a servlet support for processing requests.
	 */
	public IlvFacesMapsServletSupport() {
		// Without a servlet context, the superclass cannot resolve anything relative to the web
		// application.
		super(null);
		this.dynamicJPEGQuality = 1;
		// Static images default to lower quality (0.75) than dynamic ones (1.0), which favours
		// size for the layers drawn once.
		this.staticJPEGQuality = 0.75f;
	}

	/**
	 * Constructs a servlet support for processing requests.
	 * 
	 * @param context
	 *            the servlet's web context
	 */
	public IlvFacesMapsServletSupport(final ServletContext context) {
		super(context);
		this.dynamicJPEGQuality = 1;
		this.staticJPEGQuality = 0.75f;
	}

	/**
	 * Indicates if a layer is visible in overview mode.
	 * 
	 * @param request
	 *            the client request
	 * @param layer
	 *            the tested layer
	 * @return <code>true</code> the layer is visible in overview mode.
	 */
	protected boolean isOverviewLayer(final HttpServletRequest request, final IlvManagerLayer layer) {
		// Layers without a map layer are always shown in the overview. Map layers with no style
		// never are.
		IlvMapLayer mapLayer = IlvMapLayer.get(layer);
		if (mapLayer == null) {
			return true;
		} else {
			IlvMapStyle style = mapLayer.getStyle();
			if (style == null) {
				return false;
			} else {
				return style.isVisibleInOverview();
			}
		}
	}

	/**
	 * Prepares the manager view prior to querying it. May be overridden to
	 * perform some application-specific preparations.
	 * 
	 * @param request
	 *            the client request
	 * @param view
	 *            the manager view
	 * @throws ServletException
	 *             if there was an error initializing the manager view
	 */
	protected void prepareManagerView(final HttpServletRequest request, final IlvManagerView view) throws ServletException {
		super.prepareManagerView(request, view);
		IlvManager manager = view.getManager();

		// Maps that declare no coordinate system are treated as WGS84, so later geographic
		// conversions have one to work with.
		if (manager.getNamedProperty("__IlvCoordinateSystemProperty") == null) {
			IlvCoordinateSystem coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
			manager.setNamedProperty(new IlvCoordinateSystemProperty(coordinateSystem));
		}
		view.setKeepingAspectRatio(true);
		// The transformer is reset to identity before fitting, so every request starts from the
		// same full-content view. The resulting zoom factor becomes the engine's reference zoom.
		view.setTransformer(new IlvTransformer());
		view.fitTransformerToContent();
		((IlvSDMView) view).getSDMEngine().setReferenceZoom(((IlvSDMView) view).getTransformer().zoomFactor());

		Component comp = view;
		// When the view sits inside a diagrammer, the diagrammer is the component that must be
		// parented, not the bare view.
		if (view.getParent() instanceof IlvDiagrammer) {
			comp = (Component) view.getParent();
		}
		// Components need a window ancestor to lay out and render off-screen. A hidden window is
		// created only the first time, while there is no parent yet.
		if (comp.getParent() == null) {
			Container c = IlvJHiddenPrintWindowFactory.createHiddenPrintWindow();
			c.setLayout(null);
			c.add(comp);
			c.validate();
		}
	}

	/**
	 * Returns the dynamic layers that should be displayed for the specified
	 * request and manager view. This method can be overridden to support
	 * dynamic instantiation/reuse/termination of layers.
	 * 
	 * @param request
	 *            the request
	 * @param view
	 *            the manager view
	 * @return an array of layers
	 */
	public IlvManagerLayer[] getDynamicLayers(final HttpServletRequest request, final IlvManagerView view) {
		IlvManager manager = view.getManager();
		ArrayList layers = new ArrayList();
		for (int i = 0; i < manager.getLayersCount(); i++) {
			IlvManagerLayer layer = manager.getManagerLayer(i);
			IlvMapLayer mapLayer = IlvMapLayer.get(layer);
			// Thin-client background layers are left out here, because the tiler renders them into
			// tiles. Every other layer, styled or not, is drawn per request.
			if (mapLayer == null) {
				layers.add(layer);
			} else {
				IlvMapStyle style = mapLayer.getStyle();
				if (style == null) {
					layers.add(layer);
				} else {
					if (!style.isThinClientBackground()) {
						layers.add(layer);
					}
				}
			}
		}
		return (IlvManagerLayer[]) layers.toArray(new IlvManagerLayer[layers.size()]);
	}

	/**
	 * Converts the map's scale levels into zoom factors relative to a view of width x height
	 * fitted to the background layers. Returns null if the map has no scale levels or the request
	 * lacks width or height.
	 */
	public double[] getZoomLevels(final HttpServletRequest request, final IlvManagerView view) {
		IlvManager manager = view.getManager();
		IlvSingleValueNamedProperty property = (IlvSingleValueNamedProperty) manager.getNamedProperty(IlvManagerTiler.SCALE_LEVELS);
		if (property != null) {
			try {
				int width = IlvServletUtil.getIntParameter(request, "width");
				int height = IlvServletUtil.getIntParameter(request, "height");
				double[] scales = (double[]) property.getValue();
				double[] zooms = new double[scales.length];

				IlvManagerView tmpView = new IlvManagerView(manager);
				tmpView.setKeepingAspectRatio(true);
				tmpView.setSize(width, height);

				int n = manager.getLayersCount();
				boolean[] visibility = new boolean[n];
				// Only background layers that are currently visible stay visible (a map layer
				// without a style is no background). The original visibility is saved so that it
				// can be restored once the bounding box is computed.
				for (int i = 0; i < n; i++) {
					visibility[i] = manager.isVisible(i);
					IlvMapLayerProperty mplp = (IlvMapLayerProperty) manager.getManagerLayer(i).getNamedProperty("__IlvMapLayerProperty");
					boolean visible = false;
					if (mplp != null && mplp.getMapLayer().getStyle() != null) {
						if (mplp.getMapLayer().getStyle().isThinClientBackground()) {
							visible = manager.isVisible(i);
						}
					}
					// The final false avoids a redraw for each temporary visibility change.
					manager.setVisible(i, visible, false);

				}
				final IlvRect bbox = manager.computeBBox(null);
				for (int i = 0; i < n; i++) {
					manager.setVisible(i, visibility[i], false);
				}

				IlvTransformer transformer = new IlvTransformer();
				IlvTransformer.computeTransformer(bbox, new IlvRect(0, 0, width, height), transformer);
				tmpView.setTransformer(transformer);
				double ref = IlvScaleController.GetScale(tmpView);
				tmpView.setManager(null);
				for (int i = 0; i < zooms.length; i++) {
					// For example, a scale of 1/50000 with a fitted reference scale of 1/200000
					// gives a zoom of 4.
					zooms[i] = scales[i] / ref;
				}

				return zooms;
			} catch (ServletException se) {
				// Ignore
			}
		}
		return null;
	}

	/**
	 * Returns the JPEG quality of dynamic images.
	 * 
	 * @return the JPEG quality of dynamic images
	 */
	public float getDynamicJPEGQuality() {
		return dynamicJPEGQuality;
	}

	/**
	 * Changes the JPEG quality of dynamic images.
	 * 
	 * @param dynamicJPEGQuality
	 *            the new JPEG quality of dynamic images
	 */
	public void setDynamicJPEGQuality(final float dynamicJPEGQuality) {
		this.dynamicJPEGQuality = dynamicJPEGQuality;
	}

	/**
	 * Returns the JPEG quality of static images.
	 * 
	 * @return the JPEG quality of static images
	 */
	public float getStaticJPEGQuality() {
		return staticJPEGQuality;
	}

	/**
	 * Changes the JPEG quality of static images.
	 * 
	 * @param staticJPEGQuality
	 *            the new JPEG quality of static images
	 */
	public void setStaticJPEGQuality(final float staticJPEGQuality) {
		this.staticJPEGQuality = staticJPEGQuality;
	}

	public boolean handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
			ServletException {
		if (request != null) {
			if (request.getParameter("dynamic") != null) {
				// Any "dynamic" parameter, even an empty one, selects dynamic quality. The setting
				// lasts on this shared support until the next request.
				setJPEGQuality(dynamicJPEGQuality);
			} else {
				setJPEGQuality(staticJPEGQuality);
			}
		}
		return super.handleRequest(request, response);
	}

}
