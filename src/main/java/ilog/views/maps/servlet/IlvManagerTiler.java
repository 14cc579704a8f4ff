package ilog.views.maps.servlet;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvReadFileException;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.servlet.tiling.IlvDefaultFileTileCache;
import ilog.views.util.servlet.tiling.IlvFileTileManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * The class IlvManagerTiler can be used to generate tiles of maps.
 */
public class IlvManagerTiler {

	/**
	 * The name of the property that must store the size of the tile in the
	 * maps file.
	 */
	public static String TILE_SIZE = "__tileSizeProperty";

	/**
	 * The name of the property that must store the array of scale levels in
	 * the map file.
	 */
	public static String SCALE_LEVELS = "__scaleLevelsProperty";

	/**
	 * The messages are resolved once, when the class loads.
	 */
	private static String missingTileSizeMessage = IlvMapUtil.getString(class$("ilog.views.maps.servlet.IlvManagerTiler"), //$NON-NLS-1$
			"IlvManagerTiler.MissingTileSize"); //$NON-NLS-1$

	private static String missingScaleLevelsMessage = IlvMapUtil.getString(class$("ilog.views.maps.servlet.IlvManagerTiler"), //$NON-NLS-1$
			"IlvManagerTiler.MissingScaleLevels"); //$NON-NLS-1$

	/**
	 * A single image buffer is reused for every tile, so it is overwritten on each render.
	 */
	BufferedImage tileImage;
	private int imageFormat = IlvFileTileManager.JPEG_FORMAT;

	/**
	 * Generates all the tiles for a map, storing them within the specified
	 * output directory.
	 * 
	 * @param mapFilename
	 *            the name of the file containing the map
	 * @param area
	 *            the area to process, in geographic coordinates, or null to
	 *            process the whole map
	 * @param outputDirectory
	 *            the location where the tile files must be stored
	 * @param maxDiskSize
	 *            the maximum size on disk for a cache
	 * @throws IOException
	 *             when a file cannot be open
	 * @throws IlvReadFileException
	 *             when a map cannot be completely loaded
	 * @throws IlvCoordinateTransformationException
	 *             if a coordinate transformation cannot be performed
	 */
	public void createTiles(final String mapFilename, final IlvRect area, final File outputDirectory, final long maxDiskSize)
			throws IOException, IlvReadFileException, IlvCoordinateTransformationException {
		// A tile size of -1 is harmless, because null scale levels force the tile size to be read
		// from the map file.
		createTiles(mapFilename, area, outputDirectory, maxDiskSize, -1, null);
	}

	/**
	 * Generates all the tiles for each zoom level or scale level, storing them
	 * within the specified output directory.
	 * 
	 * @param mapFilename
	 *            the name of the file containing the map
	 * @param area
	 *            the area to process, in geographic coordinates, or null to
	 *            process the whole map
	 * @param outputDirectory
	 *            the location where the tile files must be stored
	 * @param maxDiskSize
	 *            the maximum size on disk for a cache
	 * @param tileSize
	 *            the size of the tiles, used only when scale levels are given
	 * @param scaleLevels
	 *            the scale levels, or null to read the tile size and scale
	 *            levels from the map file
	 * @throws IOException
	 *             when a file cannot be open
	 * @throws IlvReadFileException
	 *             when a map cannot be completely loaded
	 * @throws IlvCoordinateTransformationException
	 *             if a coordinate transformation cannot be performed
	 */
	public void createTiles(final String mapFilename, final IlvRect area, final File outputDirectory, final long maxDiskSize,
			final int tileSize, double[] scaleLevels) throws IOException, IlvReadFileException, IlvCoordinateTransformationException {
		IlvManager manager = new IlvManager();
		IlvManagerView view = new IlvManagerView(manager);
		view.setKeepingAspectRatio(true);
		IlvMapInputStream imis = new IlvMapInputStream(mapFilename);
		// The map is loaded with image generation enabled, since it will be drawn off-screen.
		imis.setGeneratingImage(Boolean.TRUE);
		imis.read(manager);

		int tileWidth = tileSize;
		// Tiles are always square.
		int tileHeight = tileWidth;
		if (scaleLevels == null) {
			IlvSingleValueNamedProperty tileSizeProperty = (IlvSingleValueNamedProperty) manager.getNamedProperty(TILE_SIZE);
			IlvSingleValueNamedProperty scaleLevelsProperty = (IlvSingleValueNamedProperty) manager.getNamedProperty(SCALE_LEVELS);

			if (tileSizeProperty == null) {
				throw new IllegalArgumentException(missingTileSizeMessage);
			}
			if (scaleLevelsProperty == null) {
				throw new IllegalArgumentException(missingScaleLevelsMessage);
			}
			tileWidth = (Integer) tileSizeProperty.getValue();
			tileHeight = tileWidth;
			scaleLevels = (double[]) scaleLevelsProperty.getValue();
		}

		int n = manager.getLayersCount();
		// As in getDynamicLayers, only thin-client background layers that were already visible are
		// drawn into tiles (a map layer without a style is no background).
		for (int i = 0; i < n; i++) {
			IlvMapLayerProperty mplp = (IlvMapLayerProperty) manager.getManagerLayer(i).getNamedProperty("__IlvMapLayerProperty");
			boolean visible = false;
			if (mplp != null && mplp.getMapLayer().getStyle() != null) {
				if (mplp.getMapLayer().getStyle().isThinClientBackground()) {
					visible = manager.isVisible(i);
				}
			}
			manager.setVisible(view, i, visible, false);
		}

		tileImage = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_RGB);

		// The tile manager is created without its own size limit. The disk limit is enforced by
		// the check below instead.
		IlvFileTileManager tileManager = new IlvFileTileManager(outputDirectory, Integer.MAX_VALUE, 0L);
		tileManager.setImageFormat(getImageFormat());
		IlvDefaultFileTileCache cache = tileManager.getCache();
		// The bounds are computed after the layer filtering, so they cover only the background
		// layers.
		IlvRect bbox = view.getManager().computeBBox(null);

		for (int scaleIndex = 0; scaleIndex < scaleLevels.length; scaleIndex++) {
			IlvScaleController.SetScale(view, (float) scaleLevels[scaleIndex], true);
			IlvTransformer t = view.getTransformer();
			IlvRect trBbox = new IlvRect(bbox);
			t.boundingBox(trBbox, false);

			// Floor plus one ensures that the tiles cover the whole view. For example, a
			// 1000-pixel width with 256-pixel tiles gives 4 columns covering 1024 pixels.
			int nx = (int) (Math.floor(trBbox.getWidth()) / tileWidth) + 1;
			int ny = (int) (Math.floor(trBbox.getHeight()) / tileHeight) + 1;

			IlvRect newBox = new IlvRect(0, 0, nx * tileWidth, ny * tileHeight);
			// The pixel grid is mapped back to manager coordinates to obtain the tile extent on
			// the map.
			t.boundingBox(newBox, true);

			float x0 = bbox.x;
			float y0 = bbox.y;
			double tileWidthOnMap = newBox.getWidth() / nx;
			double tileHeightOnMap = newBox.getHeight() / ny;
			IlvRect tileBox = new IlvRect();
			int startTileY = 0;
			int endTileY = ny - 1;
			int startTileX = 0;
			int endTileX = nx - 1;
			if (area != null) {
				IlvCoordinateSystem coordinateSystem = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
				IlvCoordinateTransformation trans = IlvCoordinateTransformation.CreateTransformation(
						IlvGeographicCoordinateSystem.KERNEL, coordinateSystem);
				IlvRect box = IlvMapUtil.transform(area, trans);
				// The Y range is negated, which matches a manager Y axis pointing the opposite way
				// to the geographic one.
				double minY = -box.getMaxY();
				double maxY = -box.getMinY();
				// The tile indices are clamped to the grid, so an area partly outside the map
				// still yields valid indices.
				startTileX = Math.max(0, (int) ((box.getX() - x0) / tileWidthOnMap));
				startTileY = Math.max(0, (int) ((minY - y0) / tileHeightOnMap));
				endTileX = Math.min(nx - 1, (int) ((box.getMaxX() - x0) / tileWidthOnMap));
				endTileY = Math.min(ny - 1, (int) ((maxY - y0) / tileHeightOnMap));
			}

			try {
				for (int i = startTileX; i <= endTileX; i++) {
					for (int j = startTileY; j <= endTileY; j++) {
						tileBox.setRect(x0 + i * tileWidthOnMap, y0 + j * tileHeightOnMap, tileWidthOnMap, tileHeightOnMap);
						renderTile(view, tileBox, tileImage, view.getBackground(), false);
						// The key holds tile indices plus the map-space tile extent, so tiles with
						// the same indices at different scales stay distinct.
						tileManager.putImage(new Rectangle2D.Double(i, j, tileWidthOnMap, tileHeightOnMap), tileImage);
						if (cache != null && cache.getCurrentSize() > maxDiskSize) {
							// Reaching the limit ends only this scale level. The catch then lets
							// the next level start, and it swallows any other failure in the same
							// way.
							throw new Exception("Max size reached");
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Renders a tile according to the specified attributes
	 * 
	 * @param view
	 *            the view
	 * @param region
	 *            the region to render
	 * @param img
	 *            the image in which to render the region
	 * @param background
	 *            the background color
	 * @param antiAliasing
	 *            indicates whether or not anti-aliasing is applied.
	 */
	private void renderTile(final IlvManagerView view, final IlvRect region, final BufferedImage img, final Color background,
			final boolean antiAliasing) {
		Graphics g = img.getGraphics();
		Graphics2D g2d = (Graphics2D) g;
		if (antiAliasing) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}
		int width = img.getWidth();
		int height = img.getHeight();
		g.setColor(background);
		// The clip and fill clear the previous tile's content out of the reused image.
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
		view.setBounds(0, 0, width, height);

		IlvTransformer t = IlvTransformer.computeTransformer(region, new IlvRect(0, 0, width, height), null);
		// Wait for pending events on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		view.setTransformer(t);
		view.getManager().draw(g, view);
		g.dispose();
	}

	/**
	 * Set the format of the created images.
	 * 
	 * @param imageFormat
	 *            one of {@link IlvFileTileManager#JPEG_FORMAT} or
	 *            {@link IlvFileTileManager#PNG_FORMAT}
	 */
	public void setImageFormat(final int imageFormat) {
		// Only 0 and 1 are accepted. Any other value silently falls back to JPEG.
		if (imageFormat < 0 || imageFormat > 1) {
			this.imageFormat = IlvFileTileManager.JPEG_FORMAT;
		} else {
			this.imageFormat = imageFormat;
		}
	}

	/**
	 * Returns the format of the created images.
	 * 
	 * @return one of {@link IlvFileTileManager#JPEG_FORMAT} or
	 *         {@link IlvFileTileManager#PNG_FORMAT}
	 */
	public int getImageFormat() {
		return this.imageFormat;
	}

	/**
	 * Entry point of the application. The application takes two arguments
	 * and an optional third one:
	 * <ul>
	 * <li>the name of the map file</li>
	 * <li>the name of the output directory</li>
	 * <li>the maximum size on disk for the cache</li>
	 * </ul>
	 */
	public static void main(final String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: java IlvManagerTiler mapFilename outputDirectory [maxDiskSize]");
			return;
		}
		String mapFilename = args[0];
		File outputDirectory = new File(args[1]);
		long maxDiskSize = Long.MAX_VALUE;
		// The size limit is read only when exactly three arguments are given. An unparsable value
		// leaves it unlimited.
		if (args.length == 3) {
			try {
				maxDiskSize = Long.parseLong(args[2]);
			} catch (NumberFormatException e) {
			}
		}

		try {
			IlvManagerTiler tiler = new IlvManagerTiler();
			tiler.createTiles(mapFilename, null, outputDirectory, maxDiskSize);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IlvReadFileException e) {
			e.printStackTrace();
		} catch (IlvCoordinateTransformationException e) {
		}
		// The exit ends the program even if AWT or Swing threads were started by the rendering.
		System.exit(0);
	}

	static Class class$(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
