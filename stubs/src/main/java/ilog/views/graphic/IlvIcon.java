/*
 * Stand-in for the graphics framework's IlvIcon: an image drawn stretched over a rectangle (the
 * definition rectangle, manager coordinates). It holds only the members the maps library calls,
 * and those needed for them to work.
 *
 * An icon made from an image name loads the image (a URL, a file, or a resource of the class
 * path) and saves the name; an icon made from an image in memory saves the image itself, as PNG
 * data in a string.
 */
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class IlvIcon extends IlvGraphic {

    private final IlvRect rect = new IlvRect();
    private Image image;
    private String imageName;
    private boolean highQualityRendering;
    private boolean autoResizing;

    /**
     * Creates an icon showing the image at the location named (a URL, a file name, or a resource
     * of the class path), over a copy of rect.
     */
    public IlvIcon(String imageName, IlvRect rect) {
        this.rect.setRect(rect);
        this.imageName = imageName;
        image = load(imageName, null);
    }

    /** Creates an icon showing the image at url, over a copy of rect. */
    public IlvIcon(URL url, IlvRect rect) {
        this(url.toExternalForm(), rect);
    }

    /** Creates an icon showing the image, over a copy of rect. */
    public IlvIcon(Image image, IlvRect rect) {
        this.rect.setRect(rect);
        this.image = image;
    }

    /** Creates an icon showing the rendered image, over a copy of rect. */
    public IlvIcon(RenderedImage image, IlvRect rect) {
        this(toImage(image), rect);
    }

    /** Copy constructor: the image is shared. */
    public IlvIcon(IlvIcon source) {
        super(source);
        rect.setRect(source.rect);
        image = source.image;
        imageName = source.imageName;
        highQualityRendering = source.highQualityRendering;
        autoResizing = source.autoResizing;
    }

    /** Reads the icon that write(IlvOutputStream) wrote. */
    public IlvIcon(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        rect.setRect(stream.readRect("rect"));
        highQualityRendering = GraphicSupport.readBoolean(stream, "highQualityRendering", false);
        autoResizing = GraphicSupport.readBoolean(stream, "autoResizing", false);
        try {
            imageName = stream.readString("imageName");
        } catch (IlvFieldNotFoundException e) {
            imageName = null;
        }
        if (imageName != null) {
            image = load(imageName, stream.getDocumentBase());
        } else {
            String data = null;
            try {
                data = stream.readString("imageData");
            } catch (IlvFieldNotFoundException e) {
                // no image
            }
            if (data != null) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
                } catch (IOException | IllegalArgumentException e) {
                    throw new IlvReadFileException("bad image data: " + e.getMessage());
                }
            }
        }
    }

    public IlvGraphic copy() {
        return new IlvIcon(this);
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("rect", rect);
        stream.write("highQualityRendering", highQualityRendering);
        stream.write("autoResizing", autoResizing);
        if (imageName != null) {
            stream.write("imageName", imageName);
        } else {
            BufferedImage b = toBuffered(image);
            if (b != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(b, "png", bytes);
                stream.write("imageData", Base64.getEncoder().encodeToString(bytes.toByteArray()));
            }
        }
    }

    /** Loads an image by name: a URL, a file, or a resource; null when none is found. */
    private static Image load(String name, URL base) {
        if (name == null)
            return null;
        try {
            URL url = null;
            try {
                url = base == null ? new URL(name) : new URL(base, name);
            } catch (IOException e) {
                File f = new File(name);
                if (f.exists())
                    url = f.toURI().toURL();
                else {
                    String r = name.startsWith("/") ? name.substring(1) : name;
                    url = IlvIcon.class.getClassLoader().getResource(r);
                }
            }
            return url == null ? null : ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    private static Image toImage(RenderedImage r) {
        if (r == null || r instanceof BufferedImage)
            return (BufferedImage) r;
        ColorModel cm = r.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(r.getWidth(), r.getHeight());
        r.copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), new Hashtable());
    }

    private static BufferedImage toBuffered(Image image) {
        if (image == null || image instanceof BufferedImage)
            return (BufferedImage) image;
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w <= 0 || h <= 0)
            return null;
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return b;
    }

    /** The image, or null. */
    public Image getImage() {
        return image;
    }

    /**
     * Replaces the image (null for none); with auto resizing on, the rectangle takes the size of
     * the image.
     */
    public void setImage(Image image) {
        this.image = image;
        imageName = null;
        if (autoResizing && image != null) {
            int w = image.getWidth(null), h = image.getHeight(null);
            if (w > 0 && h > 0)
                rect.reshape(rect.x, rect.y, w, h);
        }
    }

    /** Sets whether the rectangle takes the size of each new image. */
    public void setAutoResizing(boolean on) {
        autoResizing = on;
    }

    /** A copy of the rectangle the image is stretched over, in manager coordinates. */
    public IlvRect getDefinitionRect() {
        return new IlvRect(rect);
    }

    /**
     * The shape (manager coordinates) the drawing of the icon is clipped to, or null for none;
     * nothing in this library gives an icon a clip, so it is null.
     */
    public java.awt.Shape getClip() {
        return null;
    }

    public boolean isHighQualityRendering() {
        return highQualityRendering;
    }

    /** Sets whether the image is drawn with bicubic interpolation (instead of nearest pixel). */
    public void setHighQualityRendering(boolean on) {
        highQualityRendering = on;
    }

    public void draw(Graphics g, IlvTransformer t) {
        Image img = getImage();
        if (img == null)
            return;
        int w = img.getWidth(null), h = img.getHeight(null);
        if (w <= 0 || h <= 0)
            return;
        Graphics2D g2 = (Graphics2D) g;
        Object old = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            isHighQualityRendering() ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                                                     : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        AffineTransform at = GraphicSupport.toAffine(t);
        at.translate(rect.x, rect.y);
        at.scale(rect.width / w, rect.height / h);
        g2.drawImage(img, at, null);
        if (old != null)
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, old);
    }

    /** The rectangle seen through t. */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvRect r = new IlvRect(rect);
        if (t != null)
            t.boundingBox(r, false);
        return r;
    }

    public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t) {
        return rect.inside(p.x, p.y);
    }

    /** Replaces the rectangle by the bounds of its image through t. */
    public void applyTransform(IlvTransformer t) {
        if (t != null)
            t.boundingBox(rect, false);
    }
}
