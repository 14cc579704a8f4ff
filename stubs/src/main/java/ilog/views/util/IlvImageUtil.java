/*
 * Stand-in for the graphics framework's IlvImageUtil: loads images from files, URLs and class
 * resources through javax.imageio. It holds only the members the maps library calls.
 */
package ilog.views.util;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class IlvImageUtil {

    private IlvImageUtil() {
    }

    /**
     * Loads an image from a file path, or from a URL when the text is one.
     * Returns null when nothing can be read.
     */
    public static Image loadImage(String location) {
        if (location == null)
            return null;
        try {
            File file = new File(location);
            if (file.isFile())
                return ImageIO.read(file);
            return loadImage(new URL(location));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image from a URL. Returns null when nothing can be read.
     */
    public static Image loadImage(URL url) {
        if (url == null)
            return null;
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image stored as a resource of a class: a relative name is looked up in the
     * package of the class, a name starting with "/" from the class path root.
     * @throws IOException if the resource does not exist or is not a readable image.
     */
    public static Image loadImageFromFile(Class clazz, String name) throws IOException {
        InputStream in = clazz.getResourceAsStream(name);
        if (in == null)
            throw new FileNotFoundException("no resource " + name + " for " + clazz.getName());
        try {
            Image image = ImageIO.read(in);
            if (image == null)
                throw new IOException("not a readable image: " + name);
            return image;
        } finally {
            in.close();
        }
    }

    /**
     * Same as {@link #loadImageFromFile(Class, String)}.
     */
    public static Image getImageFromFile(Class clazz, String name) throws IOException {
        return loadImageFromFile(clazz, name);
    }
}
