package ilog.views.maps.format.geotiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.image.IlvRasterBasicImageReader;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGeotiffWriterTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00, YELLOW = 0xffff00;

    /**
     * Writes a 4 x 2 image placed on 10..14 E, 48..50 N (red and blue on the upper line,
     * green and yellow on the lower one) as a GeoTIFF, for a manager in the given system.
     */
    File writeGeotiff(IlvCoordinateSystem managerCS) throws Exception {
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            image.setRGB(x, 0, x < 2 ? RED : BLUE);
            image.setRGB(x, 1, x < 2 ? GREEN : YELLOW);
        }
        File png = folder.newFile("image.png");
        ImageIO.write(image, "png", png);
        IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
        // The transformation runs from the manager's system to KERNEL. The projected test below
        // relies on that system coming back from the written file.
        reader.setTransformation(IlvCoordinateTransformation.CreateTransformation(
                managerCS, IlvGeographicCoordinateSystem.KERNEL));
        assertTrue(reader.addMap(png.getPath()));
        // The bounds are west, north, east and south in radians; the readers below report degrees.
        reader.setImageBounds(0, Math.toRadians(10), Math.toRadians(50), Math.toRadians(14), Math.toRadians(48));
        File tif = new File(folder.getRoot(), "image.tif");
        assertTrue(new IlvGeotiffWriter().writeImage(reader.getTileLoader(0), tif.getPath()));
        return tif;
    }

    static IlvMapFeature read(File tif) throws Exception {
        IlvGeotiffReader reader = new IlvGeotiffReader(tif.getPath());
        reader.setInteractiveProjectionInputEnabled(false);
        IlvMapFeature feature = reader.getNextFeature();
        IlvMapImage image = (IlvMapImage) feature.getGeometry();
        // The corners must come back to within 1e-6 degree in either coordinate system.
        assertEquals(10, image.upperLeftCorner.x, 1e-6);
        assertEquals(50, image.upperLeftCorner.y, 1e-6);
        assertEquals(14, image.lowerRightCorner.x, 1e-6);
        assertEquals(48, image.lowerRightCorner.y, 1e-6);
        return feature;
    }

    @Test
    public void geographicImageRoundTrips() throws Exception {
        File tif = writeGeotiff(IlvGeographicCoordinateSystem.WGS84);
        IlvMapFeature feature = read(tif);
        assertTrue(feature.getCoordinateSystem() instanceof IlvGeographicCoordinateSystem);

        IlvRasterGeoTiffReader raster = new IlvRasterGeoTiffReader();
        raster.addMap(tif.getPath());
        IlvRasterProperties p = raster.getRasterProperties(0);
        assertEquals(10, p.getX(), 1e-6);
        assertEquals(50, p.getY(), 1e-6);
        // 4 pixels over 4 degrees and 2 lines over 2 degrees give one-degree pixels. The height is
        // negative because lines run from north to south.
        assertEquals(4, p.getWidth(), 1e-6);
        assertEquals(-2, p.getHeight(), 1e-6);
        // (10.5, 49.5) is pixel (0, 0), (13.5, 49.5) is column 3 of the upper line, and (13.5,
        // 48.5) is column 3 of the lower line.
        assertEquals(RED, rgb(raster, 10.5, 49.5));
        assertEquals(BLUE, rgb(raster, 13.5, 49.5));
        assertEquals(YELLOW, rgb(raster, 13.5, 48.5));
    }

    static int rgb(IlvRasterGeoTiffReader raster, double x, double y) {
        IlvRasterProperties p = raster.getRasterProperties(0);
        int pixel = raster.getRasterMappedBuffer(0).getIntPixel(p.computePixelIndex(new IlvCoordinate(x, y)), 0);
        // The mask drops alpha so the result compares with the 24-bit colour constants.
        return p.getColorModel().getRGB(pixel) & 0xffffff;
    }

    /**
     * A manager in Transverse Mercator: the projection and its parameters come back (the tie
     * point and the scale stay in degrees, as the writer writes them).
     */
    @Test
    public void projectedImageRoundTrips() throws Exception {
        IlvTransverseMercatorProjection tm = new IlvTransverseMercatorProjection();
        // The central meridian is set in radians here and compared in degrees below.
        tm.setCentralMeridian(Math.toRadians(12));
        tm.setFalseEasting(500000);
        tm.setScaleFactor(0.9996);
        File tif = writeGeotiff(new IlvProjectedCoordinateSystem("TM", tm));
        IlvMapFeature feature = read(tif);
        IlvProjectedCoordinateSystem cs = (IlvProjectedCoordinateSystem) feature.getCoordinateSystem();
        IlvTransverseMercatorProjection back = (IlvTransverseMercatorProjection) cs.getProjection();
        assertEquals(12, Math.toDegrees(back.getCentralMeridian()), 1e-9);
        assertEquals(500000, back.getFalseEasting(), 1e-6);
        assertEquals(0.9996, back.getScaleFactor(), 1e-9);
    }

    /** A GeoTIFF added to the raster reader comes back on every reload. */
    @Test
    public void rasterReaderReloadKeepsTheImage() throws Exception {
        IlvRasterGeoTiffReader raster = new IlvRasterGeoTiffReader();
        raster.addMap(writeGeotiff(IlvGeographicCoordinateSystem.WGS84).getPath());
        for (int i = 0; i < 2; i++) {
            raster.reload(null);
            assertEquals(1, raster.getImageCount());
        }
    }
}
