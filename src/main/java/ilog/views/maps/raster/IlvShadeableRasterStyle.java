package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.raster.datasource.IlvRasterStyle;

import java.io.IOException;

/**
 * A style to define shading parameters for elevation raster maps.
 * This style lets you specify a shading orientation.
 */
public class IlvShadeableRasterStyle extends IlvRasterStyle {
    /**
     * Specifies that the raster is not shaded.
     */
    public static final int NONE = 0;
    
    /**
     * Specifies that the raster is shaded from the upper-left of the screen to the lower-right.
     */    
    public static final int SOUTH_EAST = 1;
    
    /**
     * Specifies that the raster is shaded from the top of the screen to the bottom.
     */    
    public static final int SOUTH = 2;
 
    /**
     * Specifies that the raster is shaded from the upper-right of the screen to the lower-left.
     */    
    public static final int SOUTH_WEST = 3;

    /**
     * Specifies that the raster is shaded from the left of the screen to the right.
     */    
    public static final int EAST = 4;
 
    /**
     * Specifies that the raster is shaded from the right of the screen to the left.
     */    
    public static final int WEST = 5;
   
    /**
     * Specifies that the raster is shaded from the lower-left of the screen to the upper-right.
     */    
    public static final int NORTH_EAST = 6;

    /**
     * Specifies that the raster is shaded from the bottom of the screen to the top.
     */    
    public static final int NORTH = 7;

    /**
     * Specifies that the raster is shaded from the lower-right of the screen to the upper-left.
     */    
    public static final int NORTH_WEST = 8;
    
    /**
     * Constant used to set/get the orientation attribute.
     */
    public static final String ORIENTATION = "orientation";
 
    /**
     * Offset added to shaded altitudes by the loader; the color model gets the same value as its
     * shade limit, so the two must stay equal.
     */
    private static final int shadeStep = 10000;
    
    /**
     * Creates a shaded raster style.
     */
    public IlvShadeableRasterStyle() {
        initDefaults();
    }

    /**
     * Creates a new shaded raster style from a given raster reader.
     * @param reader The reader.
     */
    public IlvShadeableRasterStyle(IlvRasterAbstractReader reader) {
        super(reader);
        initDefaults();
    }

    /**
     * Creates a shaded raster style read from an input stream.
     * @param in The input stream.
     * @throws IlvReadFileException If something went wrong.
     */
    public IlvShadeableRasterStyle(IlvInputStream in)
        throws IlvReadFileException {
        super(in);
        initDefaults();
        try {
            // Older streams without an orientation keep the NONE default.
            setOrientation(in.readInt(ORIENTATION));
        } catch (IlvFieldNotFoundException ex) {
        }
    }


    /**
     * Writes the style to the specified output stream.
     * @param out The output stream.
     * @throws IOException If something went wrong.
     */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        // Only an orientation that was set explicitly is written; the default is not stored.
        Integer orientation = (Integer) getAttribute(ORIENTATION, false);
        if (orientation != null) {
            out.write(ORIENTATION, orientation.intValue());
        }
    }

    /**
     * Creates a shaded raster style by copying the given one.
     * All the style attributes values are copied into the newly created style.
     * @param style The style to be copied.
     */
    public IlvShadeableRasterStyle(IlvShadeableRasterStyle style) {
        super(style);
        initDefaults();
        // Copies the explicit value, which may be null, so a copy keeps falling back to the
        // default.
        setAttribute(ORIENTATION, style.getAttribute(ORIENTATION, false));
    }

    /**
     * {@inheritDoc}
     */
    public IlvMapStyle copy() {
        return new IlvShadeableRasterStyle(this);
    }

    private void initDefaults() {
        // Unshaded by default, and hidden in the 3D view.
        getDefaultValues().put(ORIENTATION, new Integer(NONE));
        getDefaultValues().put("visibleIn3DView", Boolean.FALSE);
    }

    /**
     * Returns the value of the <code>orientation</code> attribute.
     * @return The orientation.
     */
    public int getOrientation() {
        return ((Integer) getAttribute(ORIENTATION, true)).intValue();
    }

    /**
     * Sets the value of the <code>orientation</code> attribute.
     * @param orientation The orientation.
     */
    public void setOrientation(int orientation) {
        setAttribute(ORIENTATION, new Integer(orientation));
    }

    /**
     * {@inheritDoc}
     */
    public void updateLoader(IlvRasterTileLoader loader) {
        // Sets a vertical scale of 20 and the shared shade step; orientation NONE turns shading
        // off in the loader.
        loader.setShadeParameters(20, shadeStep, getOrientation());
    }

    /**
     * {@inheritDoc}
     */
    public void updateReader(IlvRasterProperties rasterProperties) {
        super.updateReader(rasterProperties);
        if (rasterProperties != null) {
            rasterProperties.getColorModel().setShadeLimit(shadeStep);
        }
    }

    /**
     * Compares this object against the specified object. 
     * The result is true if the objects are the same objects.
     * @param obj The object to be compared with this style.
     * @return true if the two objects are equal.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof IlvShadeableRasterStyle)) {
            return false;
        }
        IlvShadeableRasterStyle style = (IlvShadeableRasterStyle) obj;
        // Compares explicit values only, so an unset orientation and an explicit NONE are not
        // equal.
        if (!objectEquals(getAttribute(ORIENTATION, false), style.getAttribute(ORIENTATION, false))) {
            return false;
        }
        return true;
    }
}
