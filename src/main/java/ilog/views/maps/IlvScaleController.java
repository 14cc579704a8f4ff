package ilog.views.maps;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.security.AccessControlException;

/**
 * This class offers methods to get and set the scale of a view.
 */
public class IlvScaleController {

    /**
     * Set by SetScreenSizeMM. Once true, sizes come from the stored millimetre values instead of
     * the toolkit.
     */
    private static boolean screenSizeSet  = false;
    private static int     screenHeightMM;
    private static int     screenWidthMM;
    /**
     * The pixel size is computed on the first call to GetScreenPixelSizeMM and reused until
     * SetScreenSizeMM is called.
     */
    private static boolean pixelSizeCached = false;
    private static float   cachedPixelSizeMM;
    static int          defaultScreenDpi  = 96;
    static Dimension    defaultScreenSize = new Dimension(1280, 1024);
    private static boolean headless = false;

    static {
        // A security manager can refuse to read the property; the code then assumes a display is
        // present.
        try {
            String property = System.getProperty("java.awt.headless");
            headless = "true".equalsIgnoreCase(property);
        }
        catch (AccessControlException ex) {
            headless = false;
        }
    }

    private IlvScaleController() {
        super();
    }

    /**
     * Headless runs never touch the toolkit and use 96 dpi instead.
     */
    static int getScreenDpi()
    {
        if (headless)
            return 96;
        else            
            return Toolkit.getDefaultToolkit().getScreenResolution();
    }

    private static Dimension getScreenSize2()
    {
        if (headless)
            return new Dimension(1280, 1024);
        else
            return Toolkit.getDefaultToolkit().getScreenSize();

    }

    /**
     * Returns the approximate width of screen pixels in mm.  It assumes that
     * horizontal and vertical pixels have the same dimension.
     * 
     * @return the approximate width of screen pixels in mm.
     */
    public static float GetScreenPixelSizeMM() {
        // The result is kept until SetScreenSizeMM is called.
        if (pixelSizeCached) {
            return cachedPixelSizeMM;
        }
        float size;

        if (!screenSizeSet) {
            // At 96 dpi, 25.4 / 96 gives about 0.2646 mm per pixel.
            size = 1 / (float) getScreenDpi() * 25.4f;
        } else {
            Dimension screenSize = getScreenSize2();
            // Averages the millimetres per pixel of both axes. For example, 340 mm / 1280 px =
            // 0.2656 and 270 mm / 1024 px = 0.2637 average to 0.2646.
            size = ((float) screenHeightMM / (float) screenSize.height + (float) screenWidthMM / (float) screenSize.width) / 2.f;
        }
        pixelSizeCached = true;
        cachedPixelSizeMM = size;
        return size;

    }

    /**
     * Specifies the screen height and width in mm. Call this method if the
     * automatic computation has proved to be wrong.
     * @param sizeMM the width and height of the screen in mm
     */
    public static void SetScreenSizeMM(Dimension sizeMM) {
        screenSizeSet = true;
        pixelSizeCached = false;
        screenHeightMM = sizeMM.height;
        screenWidthMM = sizeMM.width;
    }

    /**
     * Gets the screen height and width in mm. If the method
     * SetScreenSizeMM(Dimension) has not been called, the size in mm is
     * computed from the screen size in pixels and the screen resolution.
     * @return a Dimension containing the screen sizes in mm. The height is the
     * x coordinate and the width the y coordinate
     */
    public static Dimension GetScreenSizeMM() {
        // Height comes first and width second, as the doc comment above states.
        if (screenSizeSet) {
            return new Dimension(screenHeightMM, screenWidthMM);
        }
        // At 96 dpi a 1280 x 1024 screen gives 338 x 270 mm after truncation.
        Dimension size = getScreenSize2();
        double width = (double) size.width / (double) getScreenDpi();
        double height = (double) size.height / (double) getScreenDpi();
        size.width = (int) (width * 25.4);
        size.height = (int) (height * 25.4);
        return size;
    }

    /**
     * Computes a zoom factor from a given scale with the specified unit.
     * @param scale a scale in the specified unit per meter
     * @param unit a linear unit whose conversion factor to meter is used to
     * compute the zoom factor
     * @return a zoom factor for the specified scale and unit
     */
    public static float GetZoomFactor(float scale, IlvLinearUnit unit) {
        // Inverse of GetScale. With metres as unit, scale 0.01 gives 10 / 0.2646 = about 37.8, and
        // GetScale turns 37.8 back into 0.01.
        return (float) unit.toMeters(scale * 1000) / GetScreenPixelSizeMM();
    }

    /**
     * Gets the scale for a given unit.
     * @param view a view
     * @param unit the unit in which the scale must be expressed
     * @return a float, the scale expressed in the given unit
     */
    public static float GetScale(IlvManagerView view, IlvLinearUnit unit) {
        // The square root of the absolute determinant is the uniform zoom factor. For unequal axes
        // it is their geometric mean, so factors 2 and 8 give 4.
        float s = (float) Math.sqrt(Math.abs(view.getTransformer().getDeterminant()));
        float scale = (float) unit.fromMeters(s * GetScreenPixelSizeMM()
                / 1000.0f);
        return scale;
    }

    /**
     * Gets the scale of the specified georeferenced view. Uses the linear unit
     * of the coordinate system of the manager.
     * @param view the view to get the scale from.
     * @return the scale of view in the unit defined by the manager of view
     * @throws IllegalArgumentException if the manager of the view is not
     * georeferenced
     */
    public static float GetScale(IlvManagerView view) {
        IlvCoordinateSystem cs = IlvCoordinateSystemProperty
                .GetCoordinateSystem(view.getManager());
        if (cs == null) {
            throw new IllegalArgumentException(
                    "The manager of the view is not georeferenced");
        }
        IlvLinearUnit unit = null;
        // Geographic systems have angular axes, so their equivalent linear unit is used.
        if (cs instanceof IlvGeographicCoordinateSystem) {
            unit = ((IlvGeographicCoordinateSystem) cs)
                    .equivalentLinearUnit();
        } else if (cs instanceof IlvProjectedCoordinateSystem) {
            unit = ((IlvProjectedCoordinateSystem) cs)
                    .getLinearUnit();
        } else {
            // Any other system must have a linear unit on axis 0, otherwise the cast throws
            // ClassCastException.
            unit = (IlvLinearUnit) cs
                    .getUnit(0);
        }
        return GetScale(view, unit);
    }

    /**
     * Sets the scale of the specified view.
     * @param view the view to set the scale to
     * @param unit the unit used to specify the scale
     * @param scale the new scale of the view. The fixed point to compute the
     * zoom factor is the center of the view
     * @param repaint true if the view has to be repainted
     */
    public static void SetScale(IlvManagerView view, IlvLinearUnit unit,
            float scale, boolean repaint) {
        Rectangle r = view.visibleRect();
        // fixed stays in view coordinates while center is mapped back to manager coordinates. The
        // manager point under the view centre therefore stays there after the zoom.
        IlvPoint fixed = new IlvPoint((float) r.x + ((float) r.width) / 2f,
                (float) r.y + ((float) r.height) / 2f);
        IlvPoint center = new IlvPoint((float) r.x + ((float) r.width) / 2f,
                (float) r.y + ((float) r.height) / 2f);
        view.getTransformer().inverse(center);
        double s = unit.toMeters(scale) * 1000 / GetScreenPixelSizeMM();
        // The new transformer has equal factors and no rotation or shear, so any rotation in the
        // previous transformer is dropped. The translation solves s * center + t = fixed on each
        // axis.
        IlvTransformer newt = new IlvTransformer(s, 0, 0, s, fixed.x - s
                * center.x, fixed.y - s * center.y);
        view.setTransformer(newt);
        if (repaint) {
            view.repaint();
        }
    }

    /**
     * Sets the scale of the specified georeferenced view. The scale is computed
     * as the scale of the specified view with the linear unit of the
     * coordinate system of the layer.
     * @param view the view to set the scale of
     * @param scale the new scale. The fixed point to compute the zoom factor is
     * the center of the view
     * @param repaint true if the view has to be repainted
     */
    public static void SetScale(IlvManagerView view, float scale,
            boolean repaint) {
        IlvCoordinateSystem cs = IlvCoordinateSystemProperty
                .GetCoordinateSystem(view.getManager());
        if (cs == null) {
            throw new IllegalArgumentException(
                    "The manager of the view is not georeferenced");
        }
        IlvLinearUnit unit = IlvProjectionUtil.GetLinearUnit(cs);
        SetScale(view, unit, scale, repaint);
    }

    /**
     * Sets the scale of the specified view given in the specified unit. The
     * specified point will be at the center of the current visible rectangle in
     * the view.
     * @param view the manager view to change
     * @param unit the unit in which the scale is specified
     * @param s the scale, in unit/meter
     * @param screenpt the point that has to be fit to the center of the view.
     * @param repaint true if the view has to be repainted
     */
    public static void FitTransformerToPoint(IlvManagerView view,
            IlvLinearUnit unit, double s, IlvPoint screenpt, boolean repaint) {
        Rectangle r = view.visibleRect();
        IlvPoint center = new IlvPoint((float) r.x + 0.5f * (float) r.width,
                (float) r.y + 0.5f * (float) r.height);

        // GetZoomFactor takes a float, so s loses double precision here.
        double newFactor = GetZoomFactor((float) s, unit);
        // The translation is chosen so that newFactor * screenpt + t equals the view centre, which
        // treats screenpt as a manager-coordinate point.
        IlvTransformer newt = new IlvTransformer(newFactor, 0, 0, newFactor,
                center.x - newFactor * screenpt.x, center.y - newFactor
                        * screenpt.y);
        view.setTransformer(newt);
        if (repaint) {
            view.repaint();
        }
    }

    /**
     * Sets the scale of the specified georeferenced view. The scale is
     * specified in the unit of the coordinate system of the view. The specified
     * point will be at the center of the current visible rectangle in the view.
     * @param view the manager view to change
     * @param s the new scale, in unit/meter
     * @param screenpt the point that has to be fit to the center of the view.
     * @param repaint true if the view has to be repainted
     */
    public static void FitTransformerToPoint(IlvManagerView view, double s,
            IlvPoint screenpt, boolean repaint) {
        IlvCoordinateSystem cs = IlvCoordinateSystemProperty
                .GetCoordinateSystem(view.getManager());
        if (cs == null) {
            throw new IllegalArgumentException(
                    "The manager of the view is not georeferenced");
        }
        IlvLinearUnit unit = IlvProjectionUtil.GetLinearUnit(cs);
        FitTransformerToPoint(view, unit, s, screenpt, repaint);
    }

}
