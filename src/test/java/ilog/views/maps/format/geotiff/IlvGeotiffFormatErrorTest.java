package ilog.views.maps.format.geotiff;

import static org.junit.Assert.fail;

import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.IlvMapFormatException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGeotiffFormatErrorTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A file that is not a TIFF, or a TIFF cut after its header, is a format error. */
    @Test
    public void wrongOrTruncatedFile() throws Exception {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "tiff", tiff);
        // A plain text file, and the first 20 bytes of a valid TIFF, which keep its header but not
        // the rest of the file.
        byte[][] contents = { "not a raster file".getBytes(), Arrays.copyOf(tiff.toByteArray(), 20) };
        for (int i = 0; i < contents.length; i++) {
            File f = folder.newFile(i + ".tif");
            Files.write(f.toPath(), contents[i]);
            try {
                // Only IlvMapFormatException counts as a pass; any other exception fails the test.
                // If addMap accepts the file, the name shows which content slipped through.
                new IlvRasterGeoTiffReader().addMap(f.getPath());
                fail(f.getName());
            } catch (IlvMapFormatException e) {
            }
        }
    }
}
