package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;

/**
 * The georeferenced description of one raster image: where the image lies
 * (the upper left corner <code>x</code>, <code>y</code> and the extent
 * <code>width</code>, <code>height</code>, in the raster coordinate system),
 * how many pixels it holds, the size of a pixel (the pixel densities), the
 * size of the tiles it is cut into, its colour model and the pixel value that
 * is drawn transparent.
 * <p>
 * The pixels are stored line by line, from the upper left corner: the pixel
 * of column <code>c</code> and line <code>l</code> has the index
 * <code>l * columnPixelCount + c</code> in the
 * {@link IlvRasterMappedBuffer} of the image.
 * The pixel densities are signed: for a raster whose lines run southward,
 * <code>y</code> is the northern edge, the height is negative and so is the
 * vertical pixel density.
 */
public class IlvRasterProperties implements IlvPersistentObject {

    /**
     * These keys are shared by write and the stream constructor, so renaming one keeps saved files
     * from being read back.
     */
    private static final String colorModelKey = "colorModel";
    private static final String xKey = "x";
    private static final String yKey = "y";
    private static final String widthKey = "width";
    private static final String heightKey = "height";
    private static final String tileWidthKey = "tileWidth";
    private static final String tileHeightKey = "tileHeight";
    private static final String columnPixelCountKey = "columnPixelCount";
    private static final String linePixelCountKey = "linePixelCount";
    private static final String horizontalPixelDensityKey = "horizontalPixelDensity";
    private static final String verticalPixelDensityKey = "verticalPixelDensity";
    private static final String transparentColorIndexKey = "transparentColorIndex";
    private static final String bitPixelValueKey = "bitPixelValue";
    private static final String baseNameKey = "baseName";

    /**
     * Tile side used until a reader sets the tile size.
     */
    private static final int DEFAULT_TILE_SIZE = 256;

    private IlvAdjustableDelegateColorModel colorModel;

    private double x;
    private double y;
    private double width;
    private double height;

    private int tileWidth = DEFAULT_TILE_SIZE;
    private int tileHeight = DEFAULT_TILE_SIZE;

    private int columnPixelCount;
    private int linePixelCount;

    /**
     * The densities start at 1 so that the divisions in computePixelIndex and
     * getInterpolatedIntPixel do not give infinite or NaN positions before a reader sets them.
     */
    private double horizontalPixelDensity = 1.0;
    private double verticalPixelDensity = 1.0;

    /**
     * Also the value returned for the pixels that lie outside the image. The
     * default 0 is a fully transparent pixel for int (ARGB) images.
     */
    private int transparentColorIndex = 0;

    private int bitPixelValue = 8;

    private String baseName;

    /**
     * Creates the properties of an image whose pixels are drawn with the
     * specified colour model.
     * @param colorModel The colour model of the image.
     */
    public IlvRasterProperties(IlvAdjustableDelegateColorModel colorModel) {
        this.colorModel = colorModel;
    }

    /**
     * Reads the properties from a stream.
     * @param stream The input stream.
     * @throws IlvReadFileException if a field cannot be read.
     */
    public IlvRasterProperties(IlvInputStream stream) throws IlvReadFileException {
        // Fields are read in the order write stores them. Only the base name is optional; every
        // other field must be in the stream.
        colorModel = (IlvAdjustableDelegateColorModel) stream.readPersistentObject(colorModelKey);
        x = stream.readDouble(xKey);
        y = stream.readDouble(yKey);
        width = stream.readDouble(widthKey);
        height = stream.readDouble(heightKey);
        tileWidth = stream.readInt(tileWidthKey);
        tileHeight = stream.readInt(tileHeightKey);
        columnPixelCount = stream.readInt(columnPixelCountKey);
        linePixelCount = stream.readInt(linePixelCountKey);
        horizontalPixelDensity = stream.readDouble(horizontalPixelDensityKey);
        verticalPixelDensity = stream.readDouble(verticalPixelDensityKey);
        transparentColorIndex = stream.readInt(transparentColorIndexKey);
        bitPixelValue = stream.readInt(bitPixelValueKey);
        // The base name is written only when there is one.
        try {
            baseName = stream.readString(baseNameKey);
        } catch (IlvFieldNotFoundException e) {
            baseName = null;
        }
    }

    /**
     * Writes the properties to a stream.
     * @param stream The output stream.
     * @throws IOException if a field cannot be written.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(colorModelKey, colorModel);
        stream.write(xKey, x);
        stream.write(yKey, y);
        stream.write(widthKey, width);
        stream.write(heightKey, height);
        stream.write(tileWidthKey, tileWidth);
        stream.write(tileHeightKey, tileHeight);
        stream.write(columnPixelCountKey, columnPixelCount);
        stream.write(linePixelCountKey, linePixelCount);
        stream.write(horizontalPixelDensityKey, horizontalPixelDensity);
        stream.write(verticalPixelDensityKey, verticalPixelDensity);
        stream.write(transparentColorIndexKey, transparentColorIndex);
        stream.write(bitPixelValueKey, bitPixelValue);
        // A null base name is not written, and the stream constructor then restores it as null.
        if (baseName != null) {
            stream.write(baseNameKey, baseName);
        }
    }

    /**
     * Returns the colour model of the image.
     */
    public IlvAdjustableDelegateColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Sets the colour model of the image.
     */
    public void setColorModel(IlvAdjustableDelegateColorModel colorModel) {
        this.colorModel = colorModel;
    }

    /**
     * Returns the x coordinate of the upper left corner of the image.
     */
    public double getX() {
        return x;
    }

    /**
     * Sets the x coordinate of the upper left corner of the image.
     */
    public void setX(double x) {
        this.x = x;
    }

    /**
     * Returns the y coordinate of the upper left corner of the image.
     */
    public double getY() {
        return y;
    }

    /**
     * Sets the y coordinate of the upper left corner of the image.
     */
    public void setY(double y) {
        this.y = y;
    }

    /**
     * Returns the width of the image, in raster coordinates.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Sets the width of the image, in raster coordinates.
     */
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * Returns the height of the image, in raster coordinates. It is negative
     * when the lines of the image run toward decreasing y.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets the height of the image, in raster coordinates.
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns the width of the tiles, in pixels. The default is 256.
     */
    public int getTileWidth() {
        return tileWidth;
    }

    /**
     * Sets the width of the tiles, in pixels.
     */
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * Returns the height of the tiles, in pixels. The default is 256.
     */
    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Sets the height of the tiles, in pixels.
     */
    public void setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
    }

    /**
     * Returns the number of pixels of a line of the image, that is, its
     * number of columns.
     */
    public int getColumnPixelCount() {
        return columnPixelCount;
    }

    /**
     * Sets the number of pixels of a line of the image, that is, its number
     * of columns.
     */
    public void setColumnPixelCount(int count) {
        columnPixelCount = count;
    }

    /**
     * Returns the number of pixels of a column of the image, that is, its
     * number of lines.
     */
    public int getLinePixelCount() {
        return linePixelCount;
    }

    /**
     * Sets the number of pixels of a column of the image, that is, its number
     * of lines.
     */
    public void setLinePixelCount(int count) {
        linePixelCount = count;
    }

    /**
     * Returns the number of columns of the image.
     * @see #getColumnPixelCount
     */
    public int getNumColumns() {
        return columnPixelCount;
    }

    /**
     * Returns the number of lines of the image.
     * @see #getLinePixelCount
     */
    public int getNumLines() {
        return linePixelCount;
    }

    /**
     * Returns the width of a pixel, in raster coordinates.
     */
    public double getHorizontalPixelDensity() {
        return horizontalPixelDensity;
    }

    /**
     * Sets the width of a pixel, in raster coordinates.
     */
    public void setHorizontalPixelDensity(double density) {
        horizontalPixelDensity = density;
    }

    /**
     * Returns the height of a pixel, in raster coordinates; it has the sign of
     * the height of the image.
     */
    public double getVerticalPixelDensity() {
        return verticalPixelDensity;
    }

    /**
     * Sets the height of a pixel, in raster coordinates.
     */
    public void setVerticalPixelDensity(double density) {
        verticalPixelDensity = density;
    }

    /**
     * Returns the pixel value that is drawn transparent. It is also the value
     * given for the points that lie outside the image.
     */
    public int getTransparentColorIndex() {
        return transparentColorIndex;
    }

    /**
     * Sets the pixel value that is drawn transparent (for example the
     * "no data" value of an elevation grid). The colour model of the image,
     * if any, is set to draw this value transparent.
     */
    public void setTransparentColorIndex(int index) {
        transparentColorIndex = index;
        // With no colour model only the index is kept. A colour model set later is not updated to
        // this value.
        if (colorModel != null) {
            colorModel.setTransparentPixel(index);
        }
    }

    /**
     * Sets the number of bits of a pixel value in the source data.
     */
    public void setBitPixelValue(int bits) {
        bitPixelValue = bits;
    }

    /**
     * Returns the name of the source of the image (a file name or a URL), as
     * set by the reader.
     */
    public String getBaseName() {
        return baseName;
    }

    /**
     * Sets the name of the source of the image (a file name or a URL).
     */
    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /**
     * Returns a short name for the image, usable in a file name: the last
     * part of the base name without its extension, where the characters
     * other than letters, digits, '-' and '_' are replaced by '_'.
     * Returns "raster" when there is no base name.
     */
    public String getName() {
        String name = baseName;
        if (name == null || name.length() == 0) {
            return "raster";
        }
        // The last element of a path or URL, without the extension:
        // "file:/data/W100N40.DEM" gives "W100N40".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // Testing dot > 0 keeps a leading dot, so ".hidden" is kept whole and becomes "_hidden".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        StringBuffer buffer = new StringBuffer(name.length());
        // Only ASCII letters and digits are kept, so accented letters also become '_'.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                buffer.append(c);
            } else {
                buffer.append('_');
            }
        }
        // A base name ending in a separator leaves nothing here, which also gives "raster".
        return buffer.length() == 0 ? "raster" : buffer.toString();
    }

    /**
     * Returns the index in the raster buffer of the pixel of the specified
     * column and line, or -1 if there is no such pixel in the image.
     * @param column The column of the pixel, from the left edge.
     * @param line The line of the pixel, from the upper edge.
     */
    public int computePixelIndex(int column, int line) {
        // Without this check an index could alias another pixel. Column 5 of a 4-column image
        // would read column 1 of the next line.
        if (column < 0 || column >= columnPixelCount
            || line < 0 || line >= linePixelCount) {
            return -1;
        }
        return line * columnPixelCount + column;
    }

    /**
     * Returns the index in the raster buffer of the pixel that contains the
     * specified point, or -1 if the point is outside the image.
     * @param coordinate A point in the raster coordinate system.
     */
    public int computePixelIndex(IlvCoordinate coordinate) {
        double column = (coordinate.x - x) / horizontalPixelDensity;
        double line = (coordinate.y - y) / verticalPixelDensity;
        // NaN fails both tests.
        if (!(column >= 0 && column < columnPixelCount
              && line >= 0 && line < linePixelCount)) {
            return -1;
        }
        // The range test is made on the doubles before the casts. The casts truncate toward zero,
        // so column -0.5 would otherwise become 0 and land inside the image.
        return computePixelIndex((int) column, (int) line);
    }

    /**
     * Returns the pixel value at the specified point, interpolated bilinearly
     * between the centres of the four nearest pixels. When one of these pixels
     * holds the transparent value, the value of the pixel that contains the
     * point is returned instead.
     * Returns <code>NaN</code> when the point is outside the image or when
     * the pixel that contains it holds the transparent value.
     * <p>
     * If the buffer holds no pixels yet and has a just-in-time loader, the
     * loader is asked for the pixels first, as the tile loaders do.
     * @param coordinate A point in the raster coordinate system.
     * @param buffer The buffer holding the pixels of the image.
     */
    public double getInterpolatedIntPixel(IlvCoordinate coordinate,
                                          IlvRasterMappedBuffer buffer) {
        double column = (coordinate.x - x) / horizontalPixelDensity;
        double line = (coordinate.y - y) / verticalPixelDensity;
        if (!(column >= 0 && column < columnPixelCount
              && line >= 0 && line < linePixelCount)) {
            return Double.NaN;
        }
        // Only an empty buffer is loaded here; a buffer that already holds pixels is read as it
        // is.
        if (buffer.getArraySize() == 0 && buffer.getLoader() != null) {
            buffer.getLoader().loadData(buffer, this);
        }
        // The transparent value is also passed to getIntPixel as the value for pixels outside the
        // image.
        int transparent = transparentColorIndex;
        int nearest = buffer.getIntPixel(computePixelIndex((int) column, (int) line),
                                         transparent);
        // A transparent pixel under the point gives NaN even when its neighbours hold data.
        if (nearest == transparent) {
            return Double.NaN;
        }
        // Pixel centres are at half-integer positions; the neighbours beyond
        // the edges are the edge pixels themselves.
        double u = column - 0.5;
        double v = line - 0.5;
        // Example: column 3.2 gives u = 2.7, c0 = 2 and tu = 0.7, so the result is 30% of pixel 2
        // and 70% of pixel 3.
        int c0 = (int) Math.floor(u);
        int l0 = (int) Math.floor(v);
        double tu = u - c0;
        double tv = v - l0;
        // c1 and l1 come from the unclamped c0 and l0. In column 0.2, u = -0.3 and c0 = -1, so c1
        // = 0 and c0 is clamped to 0, and both neighbours are pixel 0. Clamping first would
        // wrongly blend in pixel 1 at the left edge.
        int c1 = Math.min(c0 + 1, columnPixelCount - 1);
        int l1 = Math.min(l0 + 1, linePixelCount - 1);
        c0 = Math.max(c0, 0);
        l0 = Math.max(l0, 0);
        int p00 = buffer.getIntPixel(computePixelIndex(c0, l0), transparent);
        int p10 = buffer.getIntPixel(computePixelIndex(c1, l0), transparent);
        int p01 = buffer.getIntPixel(computePixelIndex(c0, l1), transparent);
        int p11 = buffer.getIntPixel(computePixelIndex(c1, l1), transparent);
        // One transparent neighbour is enough to stop the blend, so the no-data value never mixes
        // into the result.
        if (p00 == transparent || p10 == transparent
            || p01 == transparent || p11 == transparent) {
            return nearest;
        }
        // The result is not rounded: values 10 and 20 at tu = 0.5 give 15.0.
        double top = p00 + (p10 - p00) * tu;
        double bottom = p01 + (p11 - p01) * tu;
        return top + (bottom - top) * tv;
    }
}
