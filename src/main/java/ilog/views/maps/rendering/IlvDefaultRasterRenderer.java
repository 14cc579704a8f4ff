package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * A renderer to draw {@link IlvMapRaster}.
 * <p>
 * This renderer builds an icon from a {@link ilog.views.maps.geometry.IlvMapRaster IlvMapRaster}
 * located in the {@link ilog.views.maps.IlvMapFeature#getGeometry() geometry} of an
 * {@link ilog.views.maps.IlvMapFeature IlvMapFeature} then transforms the upper left and lower
 * right corner of the raster's geographic envelope into view coordinates in order to position
 * the icon.
 * <p>
 * To render a raster with this renderer, instantiate it and register it as one of the renderer of a
 * {@link ilog.views.maps.IlvMapLayer IlvMapLayer}. All the {@link ilog.views.maps.IlvMapFeature
 * IlvMapFeature}s which hold a {@link ilog.views.maps.geometry.IlvMapRaster IlvMapRaster} will be
 * rendered accordingly.
 * <p>
 * This renderer does not provide any cache mechanism, it regenerates the icon at each request.
 * 
 */
public class IlvDefaultRasterRenderer implements IlvFeatureRenderer {

    /**
     * Null until getColorModel() is first called, which then creates the elevation color model; a
     * null here is also written as "absent" by write().
     */
    private ColorModel colorModel = null;
    /**
     * Reused by every makeGraphic call, so one renderer instance must not render from several
     * threads at once.
     */
    private IlvRect bounds = new IlvRect();
    private IlvPoint viewPoint = new IlvPoint();
    private boolean synchronous;
    private MediaTracker mediaTracker;

    /**
     * Creates a raster renderer with a default color model and loads its images
     * asynchronously.
     * 
     * @see #isSynchronousImageLoading()
     */
    public IlvDefaultRasterRenderer() {
    }

    /**
     * Creates a raster renderer with values from
     * an IlvInputStream.
     * @param is The specified stream.
     * @exception ilog.views.io.IlvReadFileException
     */
    public IlvDefaultRasterRenderer(IlvInputStream is)
        throws IlvReadFileException {
        // Each field is optional in the stream; a missing one keeps its default so older files
        // still load.
        try {
            colorModel =
                (ColorModel)is.readPersistentObject("colorModel");
        }
        catch (IlvFieldNotFoundException e) {
            colorModel = null;
        }
        try {
            synchronous =
                is.readBoolean("synchronous");
        }
        catch (IlvFieldNotFoundException e) {
            synchronous = false;
        }
        try {
            // When absent, imageRenderingStyle stays null and getImageRenderingStyle() creates a
            // default on first use.
            imageRenderingStyle = (IlvMapImageRenderingStyle)
                    is.readPersistentObject("imageStyle");
        }
        catch (IlvFieldNotFoundException e){
        }
    }

    /**
     * Converts an {@link ilog.views.maps.IlvMapFeature IlvMapFeature} storing an
     * {@link ilog.views.maps.geometry.IlvMapRaster IlvMapRaster} into a
     * {@link ilog.views.graphic.IlvIcon IlvIcon} that displays the raster.
     * 
     * @param feature
     *        The feature to render
     * @param ct
     *        The transformation to use
     * @exception IlvMapRenderException
     *            if the geometry is not a {@link ilog.views.maps.geometry.IlvMapRaster IlvMapRaster}
     * @exception IlvCoordinateTransformationException
     *            if the geometry coordinates could not be transformed according to the specified
     *            coordinate transformation.
     * @return a raster icon
     * @see ilog.views.maps.IlvFeatureRenderer#makeGraphic(
     *      ilog.views.maps.IlvMapFeature, ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation)
     */
    @Override
	public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation ct)
        throws IlvMapRenderException, IlvCoordinateTransformationException {

        final IlvMapRaster mapRaster;
        try {
            // A geometry of another type makes the cast throw ClassCastException, reported as a
            // render exception; a null geometry passes the cast.
            mapRaster = (IlvMapRaster) feature.getGeometry();
        }
        catch (Exception e) {
            throw new IlvMapRenderException("Not a raster");
        }
        // A feature with no geometry yields no graphic rather than an error.
        if (mapRaster == null) {
            return null;
        }
        
        IlvIcon icon = null;
        // The image is built before the corners are transformed, so a transform failure still pays
        // for the pixel copy.
        final Image image = MakeImage(mapRaster, getColorModel());

        IlvCoordinate mo = mapRaster.getUpperLeftCorner();
        try {
            // The upper left corner fixes the icon origin in view coordinates.
            IlvProjectionUtil.ToViews(ct, mo, viewPoint);
        }
        catch (IlvCoordinateTransformationException e) {
            throw new IlvMapRenderException("transform exception " +
                                            e.getMessage());
        }

        bounds.x = viewPoint.x;
        bounds.y = viewPoint.y;

        mo = mapRaster.getLowerRightCorner();
        try {
            IlvProjectionUtil.ToViews(ct, mo, viewPoint);
        }
        catch (IlvCoordinateTransformationException e) {
            throw new IlvMapRenderException("transform exception " +
                                            e.getMessage());
        }
        // Width and height are the difference of the two transformed corners; for example corners
        // at (10,20) and (110,70) give a 100 by 50 rectangle. They can be negative if the
        // transformation flips an axis.
        bounds.width = viewPoint.x - bounds.x;
        bounds.height = viewPoint.y - bounds.y;

        if (synchronous) { // wait for the image to be loaded
            // One tracker is created lazily and kept; the anonymous Component only serves as the
            // tracker's required owner.
            if (mediaTracker == null)
                mediaTracker =
                    new MediaTracker(new Component(){});

            // The image is tracked under id 0, waited on, then removed so the tracker does not
            // keep every rendered image.
            mediaTracker.addImage(image, 0);
            try {
                mediaTracker.waitForID(0);
            }
            catch (InterruptedException ie) {
                // An interrupt just stops waiting; the icon is still built and the interrupt flag
                // is not restored.
                ; // cancelled
            }
            mediaTracker.removeImage(image);
        }

        // IlvIcon is given the shared bounds object, reused on the next call.
        icon = new IlvIcon(image, bounds);
        icon.setHighQualityRendering(getImageRenderingStyle().isHighQualityRendering());
        return icon;
    }

    /**
     * Cached once per class; the toolkit check runs on the first MakeImage call only. The
     * unsynchronized lazy set is harmless because every thread computes the same value.
     */
    private static Boolean msToolkit = null;  
    /**
     * Makes an image out of the specified {@link ilog.views.maps.geometry.IlvMapRaster IlvMapRaster
     * }. This method uses the specified color model to generate the pixels.
     * 
     * @param raster
     *        the raster from which the image is built
     * @param colorModel
     *        the color model to use
     * @return an image representing the IlvMapRaster
     * @see #getColorModel()
     */
    public static Image MakeImage(IlvMapRaster raster, ColorModel colorModel) {
        // The raster is assumed to hold at least rows*columns values; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        final int length = raster.getRows() * raster.getColumns();
        final int[] pixels = new int[length];
        final short[] rs = raster.getValues();
        // The short values are widened to int because the image source takes an int pixel array;
        // each value is an index or pixel for the color model.
        for (int i = 0; i < length; i++) {
            pixels[i] = rs[i]; // copy values to match the expected array
        }
        if (msToolkit == null) {
        	// A toolkit whose class name starts with "com.ms.awt" gets the package's own image
        	// source instead of MemoryImageSource.
        	if (Toolkit.getDefaultToolkit().toString().startsWith("com.ms.awt")){
        		msToolkit = new Boolean(true);
        	}
        	else{
        		msToolkit = new Boolean(false);
        	}
        }
        
        Image img = null;
        if (msToolkit.booleanValue()) {
        	img = Toolkit.getDefaultToolkit().createImage
                (new  _IlvRasterImageSource (raster.getColumns(),
                                              raster.getRows(),
                                              colorModel,
                                              pixels,
                                              0,
                                              raster.getColumns())); 
        }
        else{
	        // Scan line length equals the column count with offset 0, so pixels are read row by
	        // row with no padding.
	        img = Toolkit.getDefaultToolkit().createImage
	            (new MemoryImageSource(raster.getColumns(),
	                                   raster.getRows(),
	                                   colorModel,
	                                   pixels,
	                                   0,
	                                   raster.getColumns()));
        }
        return img;
    }

    /**
     * Sets a new color model to generate the final image. By default an elevation color
     * model from <code>IlvIntervalColorModel.MakeElevationColorModel()</code> is created the
     * first time <code>getColorModel</code> is called.
     * 
     * @param cm
     *        the new color model
     */
    public void setColorModel(ColorModel cm) {
        colorModel = cm;
    }

    /**
     * Gets the color model used to generate the final image. If no color model has been set, it
     * creates, if needed, a default color model. This default model uses a set of color matching a
     * standard elevation scale.
     * 
     * @return the color model used to generate the final image.
     */
    public ColorModel getColorModel() {
        // Lazy default: the elevation model is created once and kept, so later calls return the
        // same instance.
        if (colorModel == null) {
            colorModel = IlvIntervalColorModel.MakeElevationColorModel();
        }
        return colorModel;
    }

    /**
     * Sets whether the <code>MediaTracker</code> should be used to be sure that
     * the images are fully loaded before making the IlvIcon. If false the images
     * are loaded asynchronously. If true, the call <code>makeGraphic</code>
     * remains long until all the image is loaded.
     * 
     * @param value
     *        true to load the images synchronously
     */
    public void setSynchronousImageLoading(boolean value) {
        synchronous = value;
    }

    /**
     * Gets whether the <code>MediaTracker</code> should be used to be sure that
     * images are fully loaded before making the IlvIcon. If false the images
     * are loaded asynchronously. If true, the call <code>makeGraphic</code>
     * remains long until all the image is loaded.
     * 
     * @return false by default
     */
    public boolean isSynchronousImageLoading() {
        return synchronous;
    }
    
    /**
     * Writes the renderer to an output stream.
     * 
     * @param os
     *        The stream where the renderer is written.
     * @exception java.io.IOException
     * 
     */
    @Override
	public void write(IlvOutputStream os) throws IOException {
        // A color model that is not an IlvPersistentObject is silently not saved; reading back
        // then falls back to the default model.
        if (colorModel != null) {
            if (colorModel instanceof IlvPersistentObject) {
                os.write("colorModel",
                         (IlvPersistentObject)colorModel);
            }
        }
        os.write("synchronous",
                 synchronous);
        // Only a style that was set or already requested is saved.
        if (imageRenderingStyle != null){
            os.write("imageStyle",imageRenderingStyle);
        }
    }

    @Override
	public boolean isPersistent() {
        return true;
    }

    private IlvMapImageRenderingStyle imageRenderingStyle = null;
    public IlvMapImageRenderingStyle getImageRenderingStyle(){
        // Lazily created, so the returned style can be modified in place and affects later icons.
        if (imageRenderingStyle==null) imageRenderingStyle = new IlvMapImageRenderingStyle();
        return imageRenderingStyle;
    }
    
    public void setImageRenderingStyle(IlvMapImageRenderingStyle imgStyle){
        imageRenderingStyle = imgStyle;
    }

}
