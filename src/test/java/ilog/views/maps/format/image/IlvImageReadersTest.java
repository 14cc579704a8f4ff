package ilog.views.maps.format.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvImageReadersTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a PNG: red upper line and green lower line, or all of one colour. */
    File png(String name, Color top, Color bottom) throws IOException {
        // The image is 4 x 2 pixels; passing the same colour for top and bottom gives an image of
        // one colour.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(top);
        g.fillRect(0, 0, 4, 1);
        g.setColor(bottom);
        g.fillRect(0, 1, 4, 1);
        g.dispose();
        File file = new File(folder.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The PNG is placed on 10..14 E, 48..50 N (in radians) by west, north, east, south. */
    @Test
    public void basicReaderPlacesPngByCorners() throws Exception {
        File file = png("image.png", Color.red, Color.green);
        IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
        assertTrue(reader.addMap(file.getPath()));
        double w = Math.toRadians(10), n = Math.toRadians(50), e = Math.toRadians(14), s = Math.toRadians(48);
        reader.setImageBounds(0, w, n, e, s);

        IlvMapFeature feature = reader.getNextFeature();
        IlvMapRasterGeometry geometry = (IlvMapRasterGeometry) feature.getGeometry();
        assertEquals(w, geometry.upperLeftCorner.x, 1e-12);
        assertEquals(n, geometry.upperLeftCorner.y, 1e-12);
        assertEquals(e, geometry.lowerRightCorner.x, 1e-12);
        assertEquals(s, geometry.lowerRightCorner.y, 1e-12);

        IlvRasterProperties p = reader.getRasterProperties(0);
        // (13.9, 49.9) is near the north-east corner, on the upper line; (10.1, 48.1) is near the
        // south-west corner, on the lower line.
        assertEquals(Color.red.getRGB(), colour(reader, Math.toRadians(13.9), Math.toRadians(49.9)));
        assertEquals(Color.green.getRGB(), colour(reader, Math.toRadians(10.1), Math.toRadians(48.1)));
        // 50.1 N is north of the image, so there is no pixel and the index is -1.
        assertEquals(-1, p.computePixelIndex(new IlvCoordinate(Math.toRadians(12), Math.toRadians(50.1))));
    }

    static int colour(IlvRasterBasicImageReader reader, double x, double y) {
        IlvRasterProperties p = reader.getRasterProperties(0);
        int pixel = reader.getRasterMappedBuffer(0).getIntPixel(p.computePixelIndex(new IlvCoordinate(x, y)), 0);
        // Alpha is forced to ff to match Color.getRGB, which is opaque for these colours.
        return p.getColorModel().getRGB(pixel) | 0xff000000;
    }

    /** Tile (c, r) shows tile_c_r.png; a tile with no image stays empty. */
    @Test
    public void tileLoaderLoadsImagesByColumnAndRow() throws Exception {
        png("tile_0_0.png", Color.red, Color.red);
        png("tile_1_0.png", Color.blue, Color.blue);
        // With the identity transformer each 100 x 100 tile covers 100 x 100 pixels, so tile (1,
        // 0) spans x 100..200.
        IlvTiledLayer layer = new IlvTiledLayer(new IlvRect(0, 0, 100, 100), null);
        layer.setTileLoader(new IlvImageTileLoader(folder.getRoot().getPath() + "/tile_%c_%r.png", "0", "0"));
        IlvManager manager = new IlvManager();
        manager.addLayer(layer, -1);
        BufferedImage drawn = IlvDefaultFeatureRendererTest.draw(manager, new IlvTransformer());
        assertEquals(Color.red.getRGB(), drawn.getRGB(50, 50));
        assertEquals(Color.blue.getRGB(), drawn.getRGB(150, 50));
        // There is no tile_0_1.png, so tile (0, 1) keeps the background colour.
        assertEquals(IlvDefaultFeatureRendererTest.GREY, drawn.getRGB(50, 150) & 0xffffff);
        // Only the two loaded tiles are inked, giving 200 x 100.
        assertEquals(new java.awt.Rectangle(0, 0, 200, 100), IlvDefaultFeatureRendererTest.inked(drawn));
    }

    /** An added image comes back on every reload. */
    @Test
    public void reloadKeepsTheImage() throws Exception {
        IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
        assertTrue(reader.addMap(png("image.png", Color.red, Color.green).getPath()));
        for (int i = 0; i < 2; i++) {
            reader.reload(null);
            assertEquals(1, reader.getImageCount());
        }
    }

    /** Two readers of one image placed alike report the same bounds. */
    @Test
    public void readersOfOneImageGetTheSameBounds() throws Exception {
        File file = png("image.png", Color.red, Color.green);
        Rectangle2D.Double[] bounds = new Rectangle2D.Double[2];
        for (int i = 0; i < 2; i++) {
            IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
            assertTrue(reader.addMap(file.getPath()));
            // The bounds are given as west, north, east, south.
            reader.setImageBounds(0, 0.1, 0.9, 0.2, 0.8);
            bounds[i] = reader.getImageBounds(0);
        }
        // A positive width stops two empty bounds from passing as equal.
        assertTrue(bounds[0].getWidth() > 0);
        assertEquals(bounds[0], bounds[1]);
    }
}
