package ilog.views.maps.format.image;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A feature iterator that returns one image feature: an image file (any
 * format that <code>javax.imageio</code> reads, such as PNG, GIF, JPEG or
 * BMP) placed between an upper left and a lower right corner.
 * <p>
 * The image is not georeferenced: the corners are taken in the coordinate
 * system of the manager, with y growing upward
 * ({@link IlvImageTileLoader} passes the corners of its tiles).
 */
public class IlvImageReader
    implements IlvMapFeatureIterator
{
    private final IlvCoordinate upperLeftCorner;
    private final IlvCoordinate lowerRightCorner;
    private BufferedImage image;
    private boolean featureReturned = false;
    private IlvFeatureRenderer renderer;

    /**
     * Creates a reader for the image file of the specified name.
     * @param fileName The name of the image file.
     * @param upperLeftCorner The upper left corner of the image.
     * @param lowerRightCorner The lower right corner of the image.
     * @throws java.io.FileNotFoundException if the file does not exist.
     * @throws IlvMapFormatException if the file is not an image that can be
     * read.
     * @throws IOException if the file cannot be read.
     */
    public IlvImageReader(String fileName,
                          IlvCoordinate upperLeftCorner,
                          IlvCoordinate lowerRightCorner)
        throws IOException
    {
        // The stream is opened here and closed by the private constructor once the image has been
        // read.
        this(new FileInputStream(fileName), fileName,
             upperLeftCorner, lowerRightCorner);
    }

    /**
     * Creates a reader for the image at the specified URL.
     * @param url The URL of the image.
     * @param upperLeftCorner The upper left corner of the image.
     * @param lowerRightCorner The lower right corner of the image.
     * @throws java.io.FileNotFoundException if there is no image at the URL.
     * @throws IlvMapFormatException if the data is not an image that can be
     * read.
     * @throws IOException if the image cannot be read.
     */
    public IlvImageReader(URL url,
                          IlvCoordinate upperLeftCorner,
                          IlvCoordinate lowerRightCorner)
        throws IOException
    {
        this(url.openStream(), url.toExternalForm(),
             upperLeftCorner, lowerRightCorner);
    }

    private IlvImageReader(InputStream input,
                           String name,
                           IlvCoordinate upperLeftCorner,
                           IlvCoordinate lowerRightCorner)
        throws IOException
    {
        // The corners are copied, so the caller may reuse its coordinates.
        this.upperLeftCorner = new IlvCoordinate(upperLeftCorner);
        this.lowerRightCorner = new IlvCoordinate(lowerRightCorner);
        try {
            // ImageIO.read returns null, rather than throwing, when no installed reader recognises
            // the data.
            image = ImageIO.read(input);
        } finally {
            // The stream is closed before the null check, so a rejected file does not leave it
            // open.
            input.close();
        }
        if (image == null) {
            throw new IlvMapFormatException(name + ": not a readable image");
        }
    }

    /**
     * Returns the image feature on the first call, <code>null</code>
     * afterwards.
     */
    public IlvMapFeature getNextFeature()
        throws IOException
    {
        // At most one feature is returned. Later calls, and calls after dispose(), return null.
        if (featureReturned || image == null) {
            return null;
        }
        featureReturned = true;
        IlvMapImage geometry = new IlvMapImage();
        // The values are copied into the new geometry's own corners, so the feature and the reader
        // share no coordinates.
        geometry.upperLeftCorner.x = upperLeftCorner.x;
        geometry.upperLeftCorner.y = upperLeftCorner.y;
        geometry.lowerRightCorner.x = lowerRightCorner.x;
        geometry.lowerRightCorner.y = lowerRightCorner.y;
        geometry.setRenderedImage(image);
        IlvMapFeature feature = new IlvMapFeature();
        feature.setGeometry(geometry);
        return feature;
    }

    /**
     * Returns <code>false</code>: the corners are given in the coordinate
     * system of the manager.
     */
    public boolean isGeoreferenced()
    {
        return false;
    }

    /**
     * Returns <code>null</code>, since the image is not georeferenced.
     */
    public IlvCoordinateSystem getCoordinateSystem()
    {
        return null;
    }

    /**
     * Returns the upper left corner of the image.
     */
    public IlvCoordinate getUpperLeftCorner()
    {
        // A copy is returned so that callers cannot move the reader's corners.
        return new IlvCoordinate(upperLeftCorner);
    }

    /**
     * Returns the lower right corner of the image.
     */
    public IlvCoordinate getLowerRightCorner()
    {
        return new IlvCoordinate(lowerRightCorner);
    }

    /**
     * Returns an image renderer.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer()
    {
        // The renderer is created on the first request and returned again on later ones.
        if (renderer == null) {
            renderer = new IlvDefaultImageRenderer();
        }
        return renderer;
    }

    /**
     * Releases the image.
     */
    public void dispose()
    {
        // Once the image is dropped, getNextFeature() returns null even if the feature was never
        // returned. The corners remain available.
        image = null;
    }
}
