package ilog.views.maps.format.dted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.raster.IlvRasterProperties;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvDTEDReaderTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final int N = 121; // level 0: 121 x 121 posts, 30" apart
    static final double D = 1 / 120.0; // 30" in degrees

    /** The elevation of the post of column c (west to east) and row r (south to north). */
    static int elevation(int c, int r) {
        // Post (0, 0) is set below zero to exercise the signed magnitude encoding and the minimum.
        // The maximum is at (120, 120): 2 x 120 + 120 = 360.
        return c == 0 && r == 0 ? -5 : 2 * r + c;
    }

    /**
     * Pads s with spaces up to length bytes. s must be ASCII and no longer than length, or the
     * copy throws.
     */
    static byte[] ascii(String s, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) ' ');
        System.arraycopy(s.getBytes(), 0, b, 0, s.length());
        return b;
    }

    /** Writes a level 0 DTED cell: UHL, DSI and ACC records, then one data record a column. */
    static void writeDted(File file, String lon, String lat) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Longitude and latitude are given as degrees, minutes, seconds and hemisphere. The two
        // intervals and the two counts of 0121 must agree with D and N. The UHL record is 80
        // bytes.
        out.write(ascii("UHL1" + lon + lat + "0300" + "0300" + "NA  " + "U  " + "            "
                        + "0121" + "0121" + "0", 80));
        // DSI and ACC are padded to their full record lengths, so the data records start at byte
        // 80 + 648 + 2700 = 3428.
        out.write(ascii("DSIU", 648));
        out.write(ascii("ACC", 2700));
        for (int c = 0; c < N; c++) {
            // Each record holds 8 header bytes, 2 bytes a post and a 4-byte checksum: 8 + 242 + 4
            // = 254 bytes.
            byte[] record = new byte[8 + 2 * N + 4];
            record[0] = (byte) 0252;
            // The column number fits in one byte because c is at most 120.
            record[3] = (byte) c;
            record[5] = (byte) c;
            for (int r = 0; r < N; r++) {
                int e = elevation(c, r);
                // For example, -5 becomes 0x8005: the top bit carries the sign, and the value is
                // not in two's complement.
                int v = e < 0 ? 0x8000 | -e : e; // signed magnitude
                record[8 + 2 * r] = (byte) (v >> 8);
                record[9 + 2 * r] = (byte) v;
            }
            // The checksum is the sum of every unsigned byte before it, written high byte first.
            int sum = 0;
            for (int i = 0; i < 8 + 2 * N; i++)
                sum += record[i] & 0xff;
            record[8 + 2 * N] = (byte) (sum >> 24);
            record[9 + 2 * N] = (byte) (sum >> 16);
            record[10 + 2 * N] = (byte) (sum >> 8);
            record[11 + 2 * N] = (byte) sum;
            out.write(record);
        }
        file.getParentFile().mkdirs();
        FileOutputStream f = new FileOutputStream(file);
        out.writeTo(f);
        f.close();
    }

    /**
     * The cell of 10..11 E, 45..46 N: its posts lie on the whole half minutes, each
     * post in the middle of its pixel.
     */
    @Test
    public void readsLevel0Cell() throws Exception {
        File file = new File(folder.getRoot(), "e010/n45.dt0");
        writeDted(file, "0100000E", "0450000N");

        IlvDTEDReader reader = new IlvDTEDReader(file.getPath());
        IlvMapFeature feature = reader.getNextFeature();
        assertNull(reader.getNextFeature());
        IlvMapRaster raster = (IlvMapRaster) feature.getGeometry();
        assertEquals(N, raster.getColumns());
        assertEquals(N, raster.getRows());
        // The corners reach half a post spacing (1/240 degree) beyond the cell, because each post
        // is centred in its pixel.
        assertEquals(10 - D / 2, raster.getUpperLeftCorner().x, 1e-9);
        assertEquals(46 + D / 2, raster.getUpperLeftCorner().y, 1e-9);
        assertEquals(11 + D / 2, raster.getLowerRightCorner().x, 1e-9);
        assertEquals(45 - D / 2, raster.getLowerRightCorner().y, 1e-9);
        assertEquals(-5, raster.getValue(new IlvCoordinate(10, 45)));
        // 10.25 E is 0.25 x 120 = 30 posts east and 45.5 N is 60 posts north, giving 2 x 60 + 30 =
        // 150.
        assertEquals(elevation(30, 60), raster.getValue(new IlvCoordinate(10.25, 45.5)));
        assertEquals(elevation(120, 120), raster.getValue(new IlvCoordinate(11, 46)));
        assertEquals(-5, reader.getMinElevation());
        assertEquals(elevation(120, 120), reader.getMaxElevation());
        reader.dispose();

        // the raster reader loads the elevations when they are first asked for
        IlvRasterDTEDReader rasterReader = new IlvRasterDTEDReader();
        rasterReader.addMap(file.getPath());
        IlvRasterProperties p = rasterReader.getRasterProperties(0);
        assertEquals(10 - D / 2, p.getX(), 1e-9);
        assertEquals(46 + D / 2, p.getY(), 1e-9);
        assertEquals(elevation(30, 60),
                     p.getInterpolatedIntPixel(new IlvCoordinate(10.25, 45.5),
                                               rasterReader.getRasterMappedBuffer(0)), 1e-9);
    }

    /** The layer loads the cells of the visible area from the directory, in (lon, -lat) degrees. */
    @Test
    public void layerTilesDirectory() throws Exception {
        writeDted(new File(folder.getRoot(), "e010/n45.dt0"), "0100000E", "0450000N");
        writeDted(new File(folder.getRoot(), "e011/n45.dt0"), "0110000E", "0450000N");
        IlvManager manager = new IlvManager();
        manager.addLayer(new IlvDTEDLayer(folder.getRoot().getPath(), 0), -1);
        // 50 pixels a degree; 10..14 E, 43..47 N in view
        IlvTransformer t = new IlvTransformer(50, 0, 0, 50, -500, 47 * 50);
        Rectangle inked = IlvDefaultFeatureRendererTest.inked(IlvDefaultFeatureRendererTest.draw(manager, t));
        assertNotNull(inked);
        // Screen x = 50 lon - 500 and y = 50 (-lat) + 2350. So 10 E maps to 0, 12 E to 100, 46 N
        // to 50 and 45 N to 100: the two cells make a 100 x 50 box. The half-post margin is under
        // a pixel.
        assertEquals(0, inked.x, 1);
        assertEquals(100, inked.width, 1);
        assertEquals(50, inked.y, 1);
        assertEquals(50, inked.height, 1);
    }

    /** A cell added by URL comes back on reload once the reader is saved and read again. */
    @Test
    public void savedUrlCellReloads() throws Exception {
        File file = new File(folder.getRoot(), "e010/n45.dt0");
        writeDted(file, "0100000E", "0450000N");
        IlvRasterDTEDReader reader = new IlvRasterDTEDReader();
        reader.addMap(file.toURI().toURL());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes, false);
        // The URL must survive this write and the read below so that reload finds the cell again.
        out.write("reader", reader);
        out.flush();
        IlvInputStream in = new IlvInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        reader = (IlvRasterDTEDReader) in.readPersistentObject("reader");
        reader.reload(null);
        assertEquals(1, reader.getImageCount());
    }
}
