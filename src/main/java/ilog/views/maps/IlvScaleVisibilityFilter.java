package ilog.views.maps;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvZoomFactorVisibilityFilter;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This class defines a visibility filter whose parameters are expressed in a
 * particular scale unit.
 * The filter is visible when the layer has a scale included between
 * the minimum and the maximum scale <code>getMinScale()</code> and
 * <code>getMaxScale()</code>.
 * The scale unit is the one specified in the constructor.
 * @see ilog.views.maps.IlvScaleController#GetScale
 * @see ilog.views.maps.IlvScaleController#SetScale
 * @see ilog.views.IlvManagerLayer#setVisibilityFilter
 */
public class IlvScaleVisibilityFilter extends IlvZoomFactorVisibilityFilter {

    /**
     * Converts scales to and from the zoom factors held by the superclass. It stays null when a
     * stream holds neither unit field.
     */
    private IlvLinearUnit unit = null;

    /**
     * Creates a visibility filter with the scales and unit specified in
     * parameters. The filter is visible when the layer has a scale included
     * between the minimum and the maximum scale <code>minScale</code> and
     * <code>maxScale</code>.
     * A float value of -1 indicates an unbounded border.
     *
     * @param minScale the minimum scale of this filter. It can be
     * <code>-1</code> for no minimum.
     *
     * @param maxScale the maximum scale of this filter. It can be
     * <code>-1</code> for no maximum.
     *
     * @param unit the default linear unit in which the scales are specified.
     * Cannot be null
     */
    public IlvScaleVisibilityFilter(float minScale, float maxScale,
                                    IlvLinearUnit unit) {
        // -1 passes through unchanged as the unbounded marker; any other scale needs a non-null
        // unit.
        super(minScale != -1 ? IlvScaleController.GetZoomFactor(minScale, unit) : -1,
              maxScale != -1 ? IlvScaleController.GetZoomFactor(maxScale, unit) : -1);
        this.unit = unit;
    }

    /**
     * Creates a visibility filter from an input stream.
     * @param input the input stream
     * @throws IlvReadFileException An I/O problem has occurred
     */
    public IlvScaleVisibilityFilter(IlvInputStream input)
        throws IlvReadFileException {
        super(input);
        float minScale = Float.NaN;
        float maxScale = Float.NaN;
        // Stays false unless both fields are read. In that case the zoom factors read by the
        // superclass are kept as they are.
        boolean scales = false;
        try {
            minScale = input.readFloat("minScale");
            maxScale = input.readFloat("maxScale");
            scales = true;

        } catch (IlvFieldNotFoundException e) {
            ;
        }
        try {
            // A managerUnit field, if present, is turned into a linear unit, and a linearUnit
            // field read next replaces it. Any failure, including a missing field, leaves unit
            // unchanged.
            IlvUnitConverter managerUnit =
                    (IlvUnitConverter)input.readPersistentObject("managerUnit");
            unit = new IlvLinearUnit(managerUnit.getToMeters(),
                                     managerUnit.getUnit(),
                                     managerUnit.getDescription());
        }
        catch (Exception e) {}

        try {
            unit = (IlvLinearUnit)input.readPersistentObject("linearUnit");
        }
        catch (Exception e) {}
        // Runs after unit is resolved, because both setters convert through it.
        if (scales) {
            setMaxScale(maxScale);
            setMinScale(minScale);
        }
    }

    /**
     * Returns true if a layer is visible inside a view.
     * <p/>This method overrides
     * <code>IlvZoomFactorVisibilityFilter.isVisible</code>.
     * @param layer layer to process.
     * @param view view in which the layer is. If the manager to which the
     * layer is added is hold by several views, this parameter must be one
     * of these views.
     * @return true if the layer is visible in the view, false otherwise.
     */
    public boolean isVisible(IlvManagerLayer layer, IlvManagerView view) {
        return super.isVisible(layer, view);
    }

    public void write(IlvOutputStream output)
        throws IOException {
        super.write(output);
        // Only linearUnit is written, so a stream written here restores its unit from that field.
        if (unit != null)
            output.write("linearUnit", unit);
    }

    /**
	 * Returns the unit in which the minimum and maximum scales are expressed.
	 * @return the unit
	 */
	public IlvLinearUnit getUnit() {
		return unit;
	}
	
    /**
     * Returns the minimum scale of this filter with the unit of this filter.
     * @return the minimum scale, or -1 if the minimum scale is infinite.
     */
    public float getMinScale() {
        // -1 is compared exactly; it marks an unbounded side and is never converted.
        if (getMinZoomFactor() == -1) {
            return -1;
        }
        return toScale(getMinZoomFactor(), unit);
    }

    /**
     * Sets the minimum scale of this filter, in the unit of this filter.
     * <p/>
     * The minimum scale corresponds to the minimum zoom factor of the
     * underlying zoom factor filter.
     * @param scale the new minimum scale. Can be -1 to be infinite.
     */
    public void setMinScale(float scale) {
        if (scale == -1) {
            setMinZoomFactor(-1);
        } else {
            setMinZoomFactor(IlvScaleController.GetZoomFactor(scale, unit));
        }
    }

    /**
     * Gets the maximum scale of this filter, in the unit of this filter.
     * @return the maximum scale, or -1 if the maximum scale is infinite.
     */
    public float getMaxScale() {
        if (getMaxZoomFactor() == -1) {
            return -1;
        }
        return toScale(getMaxZoomFactor(), unit);
    }

    /**
     * Sets the maximum scale of this filter, in the unit of this filter.
     * <p/>
     * The maximum scale corresponds to the maximum zoom factor of the
     * underlying zoom factor filter.
     * @param scale the new maximum scale. Can be -1 to be infinite.
     */
    public void setMaxScale(float scale) {
        if (scale == -1) {
            setMaxZoomFactor(-1);
        } else {
            setMaxZoomFactor(IlvScaleController.GetZoomFactor(scale, unit));
        }
    }

    /**
     * Inverse of GetZoomFactor: z = 37.8 at 0.2646 mm per pixel gives 0.01 in metres.
     */
    private static float toScale(float z, IlvLinearUnit unit) {
        float sc = z * IlvScaleController.GetScreenPixelSizeMM() / 1000;
        return (float) unit.fromMeters(sc);
    }
}
