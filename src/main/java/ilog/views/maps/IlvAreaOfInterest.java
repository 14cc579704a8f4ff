package ilog.views.maps;

import com.sun.image.codec.jpeg.JPEGCodec;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A node containing the image and various properties of a geographic area.
 */
public class IlvAreaOfInterest implements IlvPersistentObject {

    private double rotation;

    private String name;

    private IlvRect rectangle;

    private Image image;

    // Keys for persistency
    static final String NAME_KEY = "name";

    static final String POINTS_KEY = "points";

    static final String ANGLE_KEY = "angle";

    static final String IMAGE_KEY = "image";

    // Accessors
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns a copy so callers cannot change the stored rectangle.
     */
    public IlvRect getRectangle() {
        return new IlvRect(rectangle);
    }

    /**
     * @param name
     *            The initial name of the area of interest
     * @param rect
     *            the associated rectangle
     * @param rotation
     *            its rotation
     * @param image
     *            the image to be displayed over this area of interrest
     *
     */
    public IlvAreaOfInterest(String name,
                             IlvRect rect,
                             double rotation,
                             Image image) {
        // The rectangle is kept without copying, so the caller's later edits change this area.
        this.rectangle = rect;
        this.name = name;
        this.rotation = rotation;
        this.image = image;
    }

    public String toString() {
        return name;
    }

    /**
     * Changes the view transformer of the input view to display this area of interest interactively.
     */
    public void zoomTo(IlvManagerView view) {
        // A view with no size yet would give zero ratios, so nothing is done.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        IlvTransformer xf = new IlvTransformer();
        xf.rotate(0, 0, Math.toDegrees(rotation));
        IlvCoordinateSystem newCS = IlvCoordinateSystemProperty
                .GetCoordinateSystem(view.getManager());

        // The rectangle is in the kernel geographic system and is projected into the manager's
        // coordinate system before fitting.
        IlvRect boundsRect = IlvMapUtil.computeTransformedBounds(IlvCoordinateTransformation
                .CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                                      newCS).getTransform(), rectangle.x,
                                                             rectangle.y,
                                                             rectangle.x
                                                                     + rectangle.width,
                                                             rectangle.y
                                                                     + rectangle.height);
        xf.apply(boundsRect);

        IlvRect viewBounds = new IlvRect(0, 0, view.getWidth(), view.getHeight());
        xf.apply(viewBounds);

        // Ratios are measured in the rotated frame so that the fit matches the rotated display.
        double ratioX = (double) viewBounds.width / boundsRect.width;
        double ratioY = (double) viewBounds.height / boundsRect.height;

        xf.inverse(viewBounds);
        xf.inverse(boundsRect);

        IlvTransformer t = null;

        if (view.isKeepingAspectRatio()) {
            // The smaller ratio makes the whole area fit; the slack on the other axis is split
            // evenly to center it.
            double scale = Math.min(ratioX, ratioY);
            double translateX = viewBounds.x - scale * boundsRect.x
                    + ((ratioX > ratioY) ? ((viewBounds.width - scale
                                                          * boundsRect.width)
                                                                              / 2)
                                         : 0.0);
            double translateY = viewBounds.y - scale * boundsRect.y
                    + ((ratioX <= ratioY) ? ((viewBounds.height - scale
                                                            * boundsRect.height)
                                                                                / 2)
                                          : 0.0);

            IlvPoint translatePoint = new IlvPoint((float) translateX,
                                                   (float) translateY);

            xf.apply(translatePoint);

            t = new IlvTransformer(scale, 0, 0, scale, translatePoint.x,
                                   translatePoint.y);
        } else {
            double translateX = viewBounds.x - ratioX * boundsRect.x;
            double translateY = viewBounds.y - ratioY * boundsRect.y;
            t = new IlvTransformer(ratioX, 0, 0, ratioY, translateX, translateY);
        }
        xf.compose(t);
        view.setTransformer(xf);
        view.repaint();
    }

    /**
     * @param os
     *            the output stream
     */
    public void write(IlvOutputStream os) throws IOException {
        os.write(POINTS_KEY, rectangle);
        os.write(NAME_KEY, name);
        os.write(ANGLE_KEY, rotation);
        if (image != null) {
            // A null observer gives -1 for images not yet loaded, and then no image is written.
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            if (width > 0 && height > 0) {
                BufferedImage buff = new BufferedImage(width, height,
                                                       BufferedImage.TYPE_INT_RGB);
                buff.getGraphics().drawImage(image, 0, 0, null);
                // Encode to byte array
                JPEGCodec.createJPEGEncoder(out).encode(buff);

                // Output in a StringBuffer need to convert to String
                byte[] bytes = out.toByteArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < bytes.length; ++i) {
                    // Each byte becomes one char from 0 to 255, so the reader can get the bytes
                    // back one per char.
                    int cc = ((int) bytes[i]) & 255; // keep the unsigned byte value
                    sb.append((char) cc);
                }
                os.write(IMAGE_KEY, new String(sb));
            }
        }
    }

    /**
     * @param is
     *            the input stream
     * @exception IlvReadFileException
     *                Thrown if a read error occur.
     */
    public IlvAreaOfInterest(IlvInputStream is) throws IlvReadFileException {
        rectangle = is.readRect(POINTS_KEY);
        name = is.readString(NAME_KEY);
        rotation = is.readDouble(ANGLE_KEY);
        try {
            String data = is.readString(IMAGE_KEY);
            byte[] imageData = new byte[data.length()];
            // This deprecated getBytes keeps the low 8 bits of each char, reversing the encoding
            // in write.
            data.getBytes(0, imageData.length, imageData, 0);
            BufferedImage buff = JPEGCodec
                    .createJPEGDecoder(new ByteArrayInputStream(imageData))
                    .decodeAsBufferedImage();
            image = buff;
        } catch (IlvReadFileException ex) {
            image = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            image = null;
        }
    }

    /**
     * @param original
     *            Copy constructor.
     */
    public IlvAreaOfInterest(IlvAreaOfInterest original) {
        // The image is not copied, so copies and persisted-then-read copies differ: copies have no
        // image.
        name = original.name;
        rotation = original.rotation;
        rectangle = new IlvRect(original.rectangle);
    }

    public IlvAreaOfInterest copy() {
        return new IlvAreaOfInterest(this);
    }

}
