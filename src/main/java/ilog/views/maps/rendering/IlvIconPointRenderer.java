package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvFixedSizeGraphic;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A renderer to draw points represented through an icon.
 * <p>
 * This renderer builds an {@link ilog.views.graphic.IlvIcon IlvIcon} from a
 * {@link ilog.views.maps.geometry.IlvMapPoint IlvMapPoint} located in the
 * {@link ilog.views.maps.IlvMapFeature#getGeometry() geometry} of an
 * {@link ilog.views.maps.IlvMapFeature IlvMapFeature}.
 * <p>
 * To use this renderer, instantiate it passing the location of the icon image and register
 * it as a renderer in a {@link ilog.views.maps.IlvMapLayer layer}.
 * All the {@link ilog.views.maps.IlvMapFeature IlvMapFeature}s which hold a
 * {@link ilog.views.maps.geometry.IlvMapPoint IlvMapPoint} will be rendered accordingly.
 * 
 */
public class IlvIconPointRenderer implements IlvFeatureRenderer {

    private int iconWidth = 0;
    private int iconHeight = 0;
    private URL iconURL = null;
    private String iconFileName = null;
    private IlvMapImageRenderingStyle imageRenderingStyle = null;
    
    private IlvPoint viewPoint = new IlvPoint();

    /**
     * Creates an icon point renderer for the specified icon.
     * 
     * @param fileName The file name pointing to the image used
     *        to build the icon.
     */
    public IlvIconPointRenderer(String fileName){
        iconFileName = fileName;
    }

    /**
     * Creates an icon point renderer for the specified icon.
     * 
     * @param url The URL of the image used
     *        to build the icon.
     */
    public IlvIconPointRenderer(URL url){
        iconURL = url;
    }
    
    /**
     * Creates an icon point renderer from values in an input stream.
     * 
     * @param is The input stream to read from.
     * @exception ilog.views.io.IlvReadFileException
     */
     public IlvIconPointRenderer(IlvInputStream is) throws IlvReadFileException {
        // Width, height and location are required; only imageStyle is optional.
        iconWidth  = is.readInt("width");
        iconHeight = is.readInt("height");
        final String location = is.readString("iconLocation");
        // The location is tried as an absolute URL, then relative to the document base; if both
        // fail it is kept as a file name.
        try {
	     iconURL = new URL(location);
        }
        catch (MalformedURLException e){
	     iconURL  = null;
	     if (is.getDocumentBase() != null){
	         try {
		     iconURL  = new URL(is.getDocumentBase(),location);
		 }catch (MalformedURLException e2){
	             iconURL  = null;
		 }
	     }
	 }
	 if (iconURL == null) {
	     iconFileName = location;
	 }
	 try { 
	     imageRenderingStyle=(IlvMapImageRenderingStyle)is.
	                                  readPersistentObject("imageStyle");
	 } catch (IlvFieldNotFoundException e) {
	 }
    }


    /**
     * Writes the renderer to an output stream.
     * 
     * @param os
     *        The stream where the renderer will be written.
     * @exception java.io.IOException
     */
    @Override
	public void write(IlvOutputStream os)
	throws IOException {
        
	os. write("width",iconWidth);
	os.write("height",iconHeight);
	String toWrite = null;
	if (iconURL != null) toWrite = iconURL.toString();
	else toWrite = iconFileName;
	os.write("iconLocation",toWrite);
	if (imageRenderingStyle != null)
	    os.write("imageStyle",imageRenderingStyle);
    }

    /**
     * Converts an {@link ilog.views.maps.IlvMapFeature IlvMapFeature} storing an
     * {@link ilog.views.maps.geometry.IlvMapPoint IlvMapPoint} into an
     * {@link ilog.views.graphic.IlvIcon IlvIcon} that displays the point.
     * <p>
     * The location of the point is converted into view coordinates.
     * To display the icon, the coordinates are adjusted to center the icon on the location.
     * 
     * @param ft
     *        the feature holding the point
     * @param transformation
     *        the transformer that converts geographical coordinates into view coordinates
     * @return the point represented as an icon
     * @exception IlvMapRenderException
     *            if the geometry retrieved in the feature is not a {@link ilog.views.maps.geometry.IlvMapPoint IlvMapPoint}
     * @exception IlvCoordinateTransformationException
     *            if the geometry coordinates could not be transformed according to the specified
     *            coordinate transformation.
     * @see ilog.views.maps.IlvFeatureRenderer#makeGraphic(ilog.views.maps.IlvMapFeature,
     *      ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation)
     */
    @Override
	public IlvGraphic makeGraphic(IlvMapFeature ft,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        
        // A non-positive size means unknown, so the image is loaded to measure it; setIconFileName
        // and setIconURL reset the size to -1 to force this.
        if (iconWidth <= 0 || iconHeight <= 0)
        {
	    final Toolkit toolkit = Toolkit.getDefaultToolkit();
	    final Image image;
	    if (iconURL != null) image = toolkit.getImage(iconURL);
	    else image = toolkit.getImage(iconFileName);

	    // Starts loading so the size becomes available; the loop below polls every 100 ms until
	    // both are known.
	    toolkit.prepareImage(image, -1, -1, null);
	    iconWidth = image.getWidth(null);
	    iconHeight = image.getHeight(null);

	    while (iconWidth <= 0 || iconHeight <= 0) {
		try {
		    Thread.yield();
		    Thread.sleep(100);
		}
		catch (InterruptedException e) {
		    // An interrupt while waiting aborts rendering.
		    throw new IlvMapRenderException(e.getMessage());
		}
		// The observers return false on ERROR so the toolkit stops reporting for a broken image.
		final ImageObserver observer1 = new ImageObserver() {
	                public boolean imageUpdate(Image img,
						   int infoflags,
						   int x,
						   int y,
						   int w,
						   int h) {
			    if ((infoflags & ImageObserver.ERROR) > 0) {
			        return false;
			    }
			    return true;
			}
		    };
		if (iconWidth <= 0) {
		    iconWidth = image.getWidth(observer1);
		}
		final ImageObserver observer2 = new ImageObserver() {
	                public boolean imageUpdate(Image img,
						   int infoflags,
						   int x,
						   int y,
						   int w,
						   int h) {
			    if ((infoflags & ImageObserver.ERROR) > 0) {
			        return false;
			    }
			    return true;
			}
		    };
		if (iconHeight <= 0) {
		    iconHeight = image.getHeight(observer2);
		}		
                // After one wait a still unknown width becomes 16; a height of exactly 0 is not
                // replaced, so the loop can poll again.
                if (iconWidth <= 0) iconWidth = 16;		 
		if (iconHeight < 0) iconHeight = 16;
		
	    }
	}

        final IlvCoordinate o;
        try {
            // A geometry of another type makes the cast throw, reported as "not a point"; null
            // gives no graphic.
            final IlvMapPoint mapPt = (IlvMapPoint) ft.getGeometry();
            if (mapPt == null) {
                return null;
            }
            else
            {
	        o = mapPt.getPoint();
            }
        } catch (Exception e) {
            throw new IlvMapRenderException("not a point");
        }


        IlvProjectionUtil.ToViews(transformation,o, viewPoint);

        // The icon is centred on the point; for example a 32 by 16 icon at (100,50) spans (84,42)
        // to (116,58).
        final IlvRect bounds = new IlvRect(viewPoint.x - iconWidth / 2.0F, viewPoint.y - iconHeight / 2.0F, iconWidth, iconHeight);
	final IlvIcon icon;
	if (iconURL != null) icon = new IlvIcon(iconURL,bounds);
	else icon = new IlvIcon(iconFileName,bounds);
	icon.setHighQualityRendering(getImageRenderingStyle().isHighQualityRendering());
	// The icon is wrapped so its size stays fixed while zooming, using 16 and the projected point.
	return new IlvFixedSizeGraphic(icon,16,viewPoint);
    }

    
    @Override
	public boolean isPersistent() {
        return true;
    }

    public void setIconWidth(int value) {
        iconWidth = value;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconHeight(int value) {
        iconHeight = value;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    /**
     * Gets the name of the file containing the IlvIcon.
     * @return The name of the file containing the IlvIcon.
     */
    public String getIconFileName() {
        return iconFileName;
    }

    /**
     * Sets the name of file containing the IlvIcon.
     * @param fileName The name of the file.
     */
    public void setIconFileName(String fileName) {
        // Switching source clears the other one and resets the size so the next render measures
        // the new image.
        iconURL = null;
        iconFileName = fileName;
        iconWidth = -1 ;
        iconHeight = -1;
    }

    /**
     * Gets the URL containing the IlvIcon.
     * @return The name of the url containing the IlvIcon.
     */
    public URL getIconURL() {
        return iconURL;
    }

    /**
     * Sets the url for the icon
     * @param url the url used to load the icon.
     */
    public void setIconURL(URL url){
        iconURL = url;
        iconFileName = null;
        iconWidth = -1 ;
        iconHeight = -1;
    }

    
    /**
     * Gets the image rendering style.
     * @return the image rendering style.
     */
    public IlvMapImageRenderingStyle getImageRenderingStyle(){
        if (imageRenderingStyle==null) imageRenderingStyle = new IlvMapImageRenderingStyle();
        return imageRenderingStyle;
        
    }
    /**
     * Sets the image rendering style.
     * @param imgStyle the image rendering style.
     */
    public void setImageRenderingStyle(IlvMapImageRenderingStyle imgStyle){
        imageRenderingStyle = imgStyle;
    }
}
