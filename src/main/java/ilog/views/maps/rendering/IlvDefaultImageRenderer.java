package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 *
 * This renderer generates images.
 * It can optionally wait until the images are fully loaded.
 *
 */

public class IlvDefaultImageRenderer
	implements IlvFeatureRenderer
{
    /**
     * Scratch objects are overwritten on every makeGraphic call, so calls on one renderer must not
     * overlap.
     */
    private IlvPoint point = new IlvPoint();
    private IlvRect bounds = new IlvRect();
    private boolean synchronousImageLoading;
    private MediaTracker mediaTracker;
    private IlvMapImageRenderingStyle imageRenderingStyle = null;

    /**
     * Builds a default image renderer.
     */
    public IlvDefaultImageRenderer() {
    }

    /**
     * Builds a default image renderer.
     * @param istream An input stream used to read the default image
     * renderer.
     */
    public IlvDefaultImageRenderer(IlvInputStream istream) throws IlvReadFileException {
	// Both fields are optional in the stream. Loading defaults to asynchronous, and a missing
	// style stays null until the getter creates one.
	try {
	    synchronousImageLoading = istream.readBoolean("synchronous");
	} catch (IlvFieldNotFoundException e) { // assume asynchronous
	    synchronousImageLoading = false;
	}
	try {
	    imageRenderingStyle = (IlvMapImageRenderingStyle) istream.readPersistentObject("imageStyle");
	} catch (IlvFieldNotFoundException e) { }
    }


    /* -Initializes the image graphic from the given mapobject */
    public IlvGraphic makeGraphic(IlvMapFeature mapfeature,
				  IlvCoordinateTransformation transformation)
	throws IlvMapRenderException, IlvCoordinateTransformationException {

	IlvMapImage mapimage;

	// A geometry of another type fails the cast and is reported as a render exception. A null
	// geometry passes the cast and yields no graphic.
	try {
	    mapimage = (IlvMapImage) mapfeature.getGeometry();
	} catch (Exception e) {
	    throw new IlvMapRenderException("Not an image geometry");
	}

	if (mapimage == null)
	    return null;


	final IlvCoordinate upperLeftCorner = mapimage.upperLeftCorner;
	try {
	    // Transformation failures are rethrown as render exceptions carrying only the message.
	    IlvProjectionUtil.ToViews(transformation, upperLeftCorner, point);
	} catch (IlvCoordinateTransformationException ce) {
	    throw new IlvMapRenderException("transform exception " + ce.getMessage());
	}
	bounds.x = point.x;
	bounds.y = point.y;

	final IlvCoordinate lowerRightCorner = mapimage.lowerRightCorner;
	try {
	    IlvProjectionUtil.ToViews(transformation, lowerRightCorner, point);
	} catch (IlvCoordinateTransformationException ce) {
	    throw new IlvMapRenderException("transform exception " + ce.getMessage());
	}

	// Width and height are plain differences, not absolute values. For example, upper left (100,
	// 200) and lower right (300, 350) give 200 by 150, but flipped corners give negative sizes.
	bounds.width = point.x - bounds.x;
	bounds.height = point.y - bounds.y;

	IlvIcon icon = null;
	java.awt.Image image = null;

	final RenderedImage renderedImage = mapimage.getRenderedImage();

	// A rendered image takes precedence, then a ready Image, then one built from the image
	// producer.
	if (renderedImage != null)
	    icon = new IlvIcon(renderedImage, bounds);
	else {
	    image = mapimage.getImage();
	    if (image == null) {
		if (mapimage.imageProducer != null)
		    image = Toolkit.getDefaultToolkit().createImage(mapimage.imageProducer);
	    }
	    // With synchronous loading the tracker waits for ID 0, then removes the image so the
	    // shared tracker holds nothing between calls. An interrupt is swallowed and the icon is
	    // built from whatever has loaded.
	    if (synchronousImageLoading) {
		if (mediaTracker == null) {
		    // MediaTracker requires a Component, so an empty anonymous one is created once and
		    // kept.
		    mediaTracker = new MediaTracker(new Component() {});
		}
		mediaTracker.addImage(image, 0);
		try {
		    mediaTracker.waitForID(0);
		} catch (InterruptedException ie) { }
		mediaTracker.removeImage(image);
	    }
	    icon = new IlvIcon(image, bounds);
	}

	if (icon != null)
	    icon.setHighQualityRendering(getImageRenderingStyle().isHighQualityRendering());

	return icon;
    }

    /**
     * Specifies whether the image renderer waits until images
     * are loaded before creating the graphic.
     * @param loading Whether the image is loaded synchronously or
     * asynchronously.
     * @see #isSynchronousImageLoading
     */
    public void setSynchronousImageLoading(boolean loading) {
	synchronousImageLoading = loading;
    }

    /**
     * @return whether the images are loaded synchronously
     * or asynchronously.
     * @see #setSynchronousImageLoading
     */
    public boolean isSynchronousImageLoading() {
	return synchronousImageLoading;
    }

    /**
     * Returns if this object is persistent
     * @return <code>true</code> because this object is persistent.
     */
    public boolean isPersistent() {
	return true;
    }

    /**
     * Writes this object to an output stream.
     * @param ostream The <code>IlvOutputStream</code> used to write
     * this object to a file.
     * @throws IOException
     */
    public void write(IlvOutputStream ostream)
      throws IOException {
        // The style is written only when it is not null, which matches the optional read in the
        // stream constructor.
        ostream.write("synchronous", synchronousImageLoading);
	if (imageRenderingStyle != null)
	    ostream.write("imageStyle", imageRenderingStyle);
   }

    /**
     * @return the image rendering style used while rendering
     * the <code>IlvMapImage</code> objects.
     * @see #setImageRenderingStyle
     */
    public IlvMapImageRenderingStyle getImageRenderingStyle() {

	// The default style is created lazily and kept, so write() saves it afterwards.
	if (imageRenderingStyle == null)
	    imageRenderingStyle = new IlvMapImageRenderingStyle();

	return imageRenderingStyle;
    }

    /**
     * Sets the image rendering style used while rendering
     * the <code>IlvMapImage</code> objects.
     * @param imageRenderingStyle The image rendering style used while rendering
     * the <code>IlvMapImage</code> objects.
     * @see #getImageRenderingStyle
     */
    public void setImageRenderingStyle(IlvMapImageRenderingStyle imageRenderingStyle) {
	this.imageRenderingStyle = imageRenderingStyle;
    }

}
