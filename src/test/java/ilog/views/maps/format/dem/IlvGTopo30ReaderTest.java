package ilog.views.maps.format.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGTopo30ReaderTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 3 x 2 grid of one-degree cells whose upper left cell is centred on
     * (10.5, 45.5): it covers 10..13 E, 44..46 N.
     */
    @Test
    public void readsHeaderAndElevationGrid() throws IOException {
        // The .DEM data is found beside the header because both share the base name W010N46.
        File hdr = folder.newFile("W010N46.HDR");
        FileWriter w = new FileWriter(hdr);
        // ULXMAP and ULYMAP give the centre of the upper left cell, so with XDIM 1 the raster
        // starts half a cell further out: x = 10.5 - 0.5 = 10, y = 45.5 + 0.5 = 46.
        w.write("BYTEORDER      M\nLAYOUT       BIL\nNROWS         2\nNCOLS         3\n"
                + "NBANDS        1\nNBITS         16\nNODATA        -9999\n"
                + "ULXMAP        10.5\nULYMAP        45.5\nXDIM          1\nYDIM          1\n");
        w.close();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), "W010N46.DEM")));
        // The values are row by row from the north: the 45..46 N row is 100, 200, 300 and the
        // 44..45 N row is -9999, 500, 600. DataOutputStream writes each short high byte first,
        // which matches BYTEORDER M.
        short[] heights = { 100, 200, 300, -9999, 500, 600 };
        for (int i = 0; i < heights.length; i++)
            out.writeShort(heights[i]);
        out.close();

        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(hdr.getPath());
        assertEquals(1, reader.getImageCount());
        IlvRasterProperties p = reader.getRasterProperties(0);
        assertEquals(10, p.getX(), 1e-9);
        assertEquals(46, p.getY(), 1e-9);
        assertEquals(3, p.getWidth(), 1e-9);
        // The height is negative because lines run from north to south: 2 rows of YDIM 1 give -2.
        assertEquals(-2, p.getHeight(), 1e-9);
        assertEquals(3, p.getNumColumns());
        assertEquals(2, p.getNumLines());

        IlvRasterMappedBuffer buffer = reader.getRasterMappedBuffer(0);
        // (12.5, 45.5) lies in column 2 of row 0, and (11.2, 44.1) lies in column 1 of row 1.
        assertEquals(300, buffer.getIntPixel(p.computePixelIndex(new IlvCoordinate(12.5, 45.5)), 0));
        assertEquals(500, buffer.getIntPixel(p.computePixelIndex(new IlvCoordinate(11.2, 44.1)), 0));
        // the centre of a cell gives its value, the no-data cell and the outside give NaN
        assertEquals(600, p.getInterpolatedIntPixel(new IlvCoordinate(12.5, 44.5), buffer), 1e-9);
        // This cell holds -9999, which equals NODATA, so it has no value.
        assertTrue(Double.isNaN(p.getInterpolatedIntPixel(new IlvCoordinate(10.5, 44.5), buffer)));
        assertTrue(Double.isNaN(p.getInterpolatedIntPixel(new IlvCoordinate(14, 45), buffer)));
    }

    /** A .bil grid with its bytes least significant first, read from a URL. */
    @Test
    public void readsLittleEndianBilFromUrl() throws IOException {
        FileWriter w = new FileWriter(folder.newFile("grid.hdr"));
        // The keys are lower case and there is no NODATA line, and the header must still be read.
        // A centre of -0.25 with a 0.5 step puts the west edge at -0.5 and gives a width of 2 x
        // 0.5 = 1.
        w.write("byteorder I\nnrows 1\nncols 2\nnbits 16\nulxmap -0.25\nulymap 0.25\nxdim 0.5\nydim 0.5\n");
        w.close();
        File bil = folder.newFile("grid.bil");
        FileOutputStream out = new FileOutputStream(bil);
        // These bytes are least significant first: 34 12 reads as 0x1234, and fe ff reads as
        // 0xfffe, which is -2 as a signed 16-bit value.
        out.write(new byte[] { 0x34, 0x12, (byte) 0xfe, (byte) 0xff });
        out.close();

        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(bil.toURI().toURL());
        IlvRasterProperties p = reader.getRasterProperties(0);
        assertEquals(-0.5, p.getX(), 1e-9);
        assertEquals(0.5, p.getY(), 1e-9);
        assertEquals(1, p.getWidth(), 1e-9);
        assertEquals(-0.5, p.getHeight(), 1e-9);
        assertEquals(0x1234, reader.getRasterMappedBuffer(0).getIntPixel(0, 0));
        assertEquals(-2, reader.getRasterMappedBuffer(0).getIntPixel(1, 0));
    }

    /** Maps added by path and by URL come back on every reload. */
    @Test
    public void reloadKeepsEveryMap() throws IOException {
        FileWriter w = new FileWriter(folder.newFile("grid.hdr"));
        w.write("byteorder M\nnrows 1\nncols 1\nnbits 16\nulxmap 0\nulymap 0\nxdim 1\nydim 1\n");
        w.close();
        File bil = folder.newFile("grid.bil");
        FileOutputStream out = new FileOutputStream(bil);
        // One 16-bit sample of zero fills the 1 x 1 grid.
        out.write(new byte[2]);
        out.close();

        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        // The same file added twice counts as two images. Reloading twice checks that neither is
        // dropped or doubled.
        reader.addMap(bil.getPath());
        reader.addMap(bil.toURI().toURL());
        for (int i = 0; i < 2; i++) {
            reader.reload(null);
            assertEquals(2, reader.getImageCount());
        }
    }
}
