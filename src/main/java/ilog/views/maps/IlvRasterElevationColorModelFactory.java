package ilog.views.maps;

import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.rendering.IlvIntervalColorModel;

import java.awt.Color;

/**
 * Static factory for elevation color models. Each model it returns gets its own copies of the
 * color and limit arrays of the current default model.
 */
public class IlvRasterElevationColorModelFactory {

    static Color[] defaultElevationColors;
    static final short[] defaultElevationLimits;
    static Color[] altitudeColors;
    static final short[] altitudeLimits;

    static {
        // Holds two more colors than defaultElevationLimits has limits. The altitude tables keep
        // the same pairing (16 colors, 14 limits), so add or remove entries in both arrays of a
        // pair together. The float constructors take components from 0 to 1.
        defaultElevationColors = new Color[] {
                new Color(  0,   0,   0),
                new Color(  0,   0,   0),
                new Color(250, 250, 250),
                new Color( 0.4f, 0.3f, 0.0f ),
                new Color( 0.7f, 0.5f, 0.0f ),
                new Color( 0.99f, 0.6f, 0.0f),
                new Color( 0.99f, 0.99f, 0.0f),
                new Color( 0.1f,  0.4f, 0.1f),
                new Color( 80,  180, 240),
                new Color(  0,  150, 255),
                new Color(  0,    0, 255),
                new Color(  0,    0, 100),
                new Color(  0,    0,   0)
        };
        // Limits run in strictly decreasing order, and each must fit in a short (-32768 to 32767).
        defaultElevationLimits = new short[] {
                9000,
                4000,
                2000,
                1000,
                400,
                200,
                1,
                0,
                -500,
                -1500,
                -4000
        };
        altitudeColors = new Color[] {
                new Color(255, 255, 255),
                new Color(250, 250, 250),
                new Color(210, 210, 210),
                new Color(102, 102,  39),
                new Color(220, 115,  26),
                new Color(255, 205, 125),
                new Color( 20, 120,  20),
                new Color( 60, 170,  60),
                new Color( 60, 220,  60),
                new Color( 85, 240,  85),
                new Color(240, 240,  90),
                new Color( 30, 235, 245),
                new Color(  0, 150, 255),
                new Color(  0,   0, 255),
                new Color(  0,   0, 100),
                new Color(  0,   0,   0)
        };
        altitudeLimits = new short[] {
                4000,
                2500,
                2000,
                1500,
                1000,
                500,
                200,
                30,
                15,
                1,
                0,
                -500,
                -1500,
                -4000
        };
    }

    /**
     * This is declared after the static block, so the arrays exist when this initializer runs.
     * Placed above the block, clone() would meet null arrays and throw. The clones keep later
     * edits to the model away from the static tables.
     */
    static IlvIntervalColorModel defaultElevationModel =
            new IlvIntervalColorModel((Color[]) defaultElevationColors.clone(),
                                      (short[]) defaultElevationLimits.clone());


    /**
     * Sets the color model used by default for images
     * with an elevation color scheme.
     * <p>
     * This model can be retrieved using {@link #makeElevationColorModel()}
     * or {@link #makeAdjustableElevationColorModel()}.
     * @param elevationModel The new color model used by default.
     */
    public static void setDefaultElevationColorModel(IlvIntervalColorModel elevationModel) {
        // Stored as given, with no null check. A null makes both make methods throw
        // NullPointerException, and the passed model itself is what later calls read.
        defaultElevationModel = elevationModel;
    }

    /**
     * Creates a new IlvIntervalColorModel with default elevation colors.
     * <p>The model is based on the colors specified using {@link #setDefaultElevationColorModel(IlvIntervalColorModel)}.
     * @return The new color model created.
     */
    public static IlvIntervalColorModel makeElevationColorModel() {
        // Fresh arrays, so edits to the returned model never reach the default model.
        return new IlvIntervalColorModel((Color[]) defaultElevationModel.getColors().clone(),
                                         (short[]) defaultElevationModel.getLimits().clone());
    }
    
    /**
     * Creates a new IlvAdjustableDelegateColorModel with default
     * elevation colors.
     * <p>The model is based on the colors specified using {@link #setDefaultElevationColorModel(IlvIntervalColorModel)}.
     * @return The new color model created.
     */
    public static IlvAdjustableDelegateColorModel makeAdjustableElevationColorModel() {
        return new IlvAdjustableDelegateColorModel(makeElevationColorModel());
    }

    private IlvRasterElevationColorModelFactory() {
        // no instance
    }
}
