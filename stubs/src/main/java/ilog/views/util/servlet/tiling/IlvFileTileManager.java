/*
 * Stand-in for the graphics framework's IlvFileTileManager: stores the tiles of a thin-client map
 * as image files (JPEG or PNG) in a directory, each under a file name made from its key, and
 * counts their bytes in its cache. It holds only the members the maps library calls.
 */
package ilog.views.util.servlet.tiling;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class IlvFileTileManager {

    /** Tiles are written as JPEG files (.jpg). */
    public static final int JPEG_FORMAT = 0;

    /** Tiles are written as PNG files (.png). */
    public static final int PNG_FORMAT = 1;

    private final IlvDefaultFileTileCache cache;
    private int imageFormat = JPEG_FORMAT;

    /**
     * A manager writing its tiles into a directory (made if missing). The tile count and disk
     * size limits are recorded only: this stand-in never removes a tile (its one caller asks for
     * no limit and checks the size itself).
     */
    public IlvFileTileManager(File directory, int maxTileCount, long maxDiskSize) {
        directory.mkdirs();
        cache = new IlvDefaultFileTileCache(directory);
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public IlvDefaultFileTileCache getCache() {
        return cache;
    }

    /**
     * Writes the image as the tile of the key (the image is encoded at once, so the caller may
     * reuse it). A tile already stored under the same key is replaced.
     */
    public void putImage(Rectangle2D key, BufferedImage image) throws IOException {
        String extension = imageFormat == PNG_FORMAT ? "png" : "jpg";
        File file = new File(cache.getDirectory(), fileName(key) + "." + extension);
        long previous = file.length();
        if (!ImageIO.write(image, imageFormat == PNG_FORMAT ? "png" : "jpeg", file))
            throw new IOException("no image writer for " + extension);
        cache.added(file.length() - previous);
    }

    /** The file name of a key: tile_x_y_width_height, made of the key's numbers. */
    static String fileName(Rectangle2D key) {
        String name = "tile_" + key.getX() + "_" + key.getY() + "_" + key.getWidth() + "_" + key.getHeight();
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
