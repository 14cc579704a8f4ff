package ilog.views.maps.format.cadrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvManager;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRendererTest;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvGeographicProjection;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A table of contents with one boundary rectangle (1 row, 2 columns of frames, lon 0..2, lat
 * 0..1) and one frame, at column 1, whose only sub-frame (7: column 1, row 1) is red.
 */
public class CADRGTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String FRAME = "FRAME001.TL1";
    static final int RED = 0xff0000;

    /** The 48-byte file header: the standard name, then the location section's position. */
    static void header(DataOutputStream out, String name, String standard, int next)
        throws IOException {
        // 1 + 2 + 12 + 1 + 15 + 8 + 1 + 2 + 2 + 4 bytes make up the 48 of the header; next is its
        // last int.
        out.write(0);
        out.writeShort(48);
        out.writeBytes(pad(name, 12));
        out.write('0');
        out.writeBytes(pad(standard, 15));
        out.writeBytes("20240101");
        out.writeBytes("U");
        out.writeBytes("US");
        out.writeBytes("  ");
        out.writeInt(next);
    }

    static String pad(String s, int n) {
        // Never truncates: a longer string is written as it is and shifts every later field.
        while (s.length() < n)
            s += " ";
        return s;
    }

    /** Corners in file order: north-west, south-west, north-east, south-east (lat, lon). */
    static void corners(DataOutputStream out, double n, double w, double s, double e)
        throws IOException {
        double[] v = { n, w, s, w, n, e, s, e };
        for (int i = 0; i < v.length; i++)
            out.writeDouble(v[i]);
    }

    public static File writeToc(File dir) throws IOException {
        File toc = new File(dir, "A.TOC");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(toc));
        // Next is 48, so the location section starts right after the header.
        header(out, "A.TOC", "MIL-STD-2411", 48);
        out.writeShort(4); // header section: its length, counting itself
        out.writeShort(0);
        // boundary rectangles
        out.writeInt(0);
        out.writeShort(1);
        // 132 bytes per rectangle: 28 of text, 64 of corners, 32 of resolutions and 8 of rows and
        // columns.
        out.writeShort(132);
        out.writeBytes(pad("CADRG", 5) + pad("55:1", 5) + pad("1:1M", 12) + "1" + pad("USGOV", 5));
        // Lat 1 to 0 and lon 0 to 2 give two one-degree columns in one row.
        corners(out, 1, 0, 0, 2);
        double[] res = { 100, 100, 1.0 / 1536, 1.0 / 1536 };
        for (int i = 0; i < res.length; i++)
            out.writeDouble(res[i]);
        out.writeInt(1); // rows
        out.writeInt(2); // columns
        // frame index
        out.write(new byte[5]);
        out.writeInt(1);
        out.writeShort(1);
        out.writeShort(33);
        out.writeShort(0); // boundary rectangle
        out.writeShort(0); // row
        out.writeShort(1); // column
        out.writeInt(33); // name entry, from the start of the frame entries
        out.writeBytes(FRAME);
        out.write(new byte[11]);
        String path = "./RPF/";
        out.writeShort(path.length());
        out.writeBytes(path);
        out.close();
        new File(dir, "RPF").mkdir();
        // The frame at column 1 covers lon 1 to 2 of the TOC's 0 to 2.
        writeFrame(new File(dir, "RPF/" + FRAME), 1, 1, 0, 2);
        return toc;
    }

    /** A frame with one valid sub-frame (7), all of palette colour 5 (red). */
    static void writeFrame(File file, double n, double w, double s, double e) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        header(out, file.getName(), "MIL-C-89038", 48);
        int[] ids = { 130, 131, 132, 135, 136, 138, 140 };
        // Each length is what the matching section below writes. For example, 96 is 8 corner
        // doubles plus 4 resolution doubles, and 132's is 6 + 4 records of 14 + four tables of
        // 4096 ints.
        int[] lengths = { 96, 4, 6 + 4 * 14 + 4 * 4096 * 4, 57 + 216 * 4, 24, 4 + 36 * 4, 6144 };
        int tableLength = 0;
        for (int i = 0; i < lengths.length; i++)
            tableLength += lengths[i];
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(ids.length);
        out.writeShort(10);
        out.writeInt(tableLength);
        // Sections start after the 48-byte header, the 14-byte location header and 10 bytes per
        // record: 48 + 14 + 70 = 132.
        int location = 48 + 14 + 10 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            out.writeShort(ids[i]);
            out.writeInt(lengths[i]);
            out.writeInt(location);
            location += lengths[i];
        }
        // 130 coverage
        corners(out, n, w, s, e);
        double[] res = { 100, 100, 1.0 / 1536, 1.0 / 1536 };
        for (int i = 0; i < res.length; i++)
            out.writeDouble(res[i]);
        // 131 compression
        out.writeShort(1);
        out.writeShort(4);
        // 132 lookup tables: code 0 gives four pixels of colour 5
        out.write(new byte[6]);
        for (int i = 0; i < 4; i++) {
            out.writeShort(i + 1);
            out.writeInt(4096);
            out.write(new byte[8]);
        }
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4096; j++)
                out.writeInt(j == 0 ? 0x05050505 : 0);
        // 135 palette
        out.write(new byte[57]);
        for (int i = 0; i < 216; i++)
            out.writeInt(i == 5 ? 0xff000000 : 0);
        // 136 data offset: 4 bytes before the sub-frame offsets
        out.write(new byte[20]);
        out.writeInt(4);
        // 138 sub-frame offsets: only 7 is there
        out.write(new byte[4]);
        for (int i = 0; i < 36; i++)
            out.writeInt(i == 7 ? 0 : 0xffffffff);
        // 140 image: the codes of sub-frame 7
        out.write(new byte[6144]);
        out.close();
    }

    /** The table of contents gives the coverage; its frame reads as its sub-frame images. */
    @Test
    public void tocAndFrameRead() throws Exception {
        File toc = writeToc(folder.getRoot());
        IlvCADRGTocReader reader = new IlvCADRGTocReader(toc.getPath());
        IlvCADRGCoverage[] coverages = reader.getCoverages();
        assertEquals(1, coverages.length);
        IlvCADRGCoverage coverage = coverages[0];
        assertEquals(1, coverage.getRows());
        assertEquals(2, coverage.getColumns());
        // a lat/lon grid: geographic, the corners are the north-west and south-east ones
        assertTrue(coverage.getProjection() instanceof IlvGeographicProjection);
        IlvCoordinate ul = coverage.getUpperLeftCorner();
        IlvCoordinate lr = coverage.getLowerRightCorner();
        // Lon 0 to 2 against lat 0 to 1 is twice as wide as tall, within a tolerance relative to
        // lr.x.
        assertEquals(2 * (ul.y - lr.y), lr.x - ul.x, 1e-6 * lr.x);
        // No frame entry was written for column 0.
        assertNull(coverage.getFrame(0, 0));
        IlvCADRGFrame frame = coverage.getFrame(0, 1);
        assertEquals(FRAME, frame.getFileName());
        assertEquals("./RPF/", frame.getPathName());
        // Drops the five characters of A.TOC and keeps the folder path with its separator.
        String dir = toc.getPath().substring(0, toc.getPath().length() - 5);
        assertEquals(dir + "RPF/", coverage.getName());

        IlvCADRGFrameReader frames = frame.makeReader(false);
        assertTrue(frames.isGeoreferenced());
        IlvMapFeature f = frames.getNextFeature();
        assertNotNull(f);
        IlvMapImage image = (IlvMapImage)f.getGeometry();
        IlvCoordinate corner = frames.getUpperLeftCorner();
        IlvCoordinate end = frames.getLowerRightCorner();
        // One sub-frame's size, since a frame is 6 x 6 of them; sub-frame 7 begins one across and
        // one down.
        double w = (end.x - corner.x) / 6, h = (corner.y - end.y) / 6;
        assertEquals(corner.x + w, image.upperLeftCorner.x, 1e-9);
        assertEquals(corner.y - h, image.upperLeftCorner.y, 1e-9);
        assertEquals(corner.x + 2 * w, image.lowerRightCorner.x, 1e-9);
        int[] pixels = new int[256 * 256];
        new PixelGrabber(image.imageProducer, 0, 0, 256, 256, pixels, 0, 256).grabPixels();
        assertEquals(RED, pixels[0] & 0xffffff);
        assertEquals(RED, pixels[pixels.length - 1] & 0xffffff);
        // Only sub-frame 7 is valid, so the frame gives a single feature.
        assertNull(frames.getNextFeature());
        frames.dispose();
        reader.dispose();
    }

    /** The layer tiles the coverage by frames; the visible frame draws its red sub-frame. */
    @Test
    public void layerTilesTheCoverage() throws Exception {
        IlvCADRGCoverage coverage =
            new IlvCADRGTocReader(writeToc(folder.getRoot()).getPath()).getCoverages()[0];
        IlvCADRGLayer layer = new IlvCADRGLayer(coverage);
        IlvManager manager = new IlvManager();
        manager.addLayer(layer, -1);
        IlvRect size = layer.getSize();
        // the coverage fills the 200 x 100 middle band of the view
        double k = 200 / size.width;
        // Maps the layer's x origin to 0 and its y origin to 50 at 200 pixels across, so the 2:1
        // coverage is 100 high.
        IlvTransformer t = new IlvTransformer(k, 0, 0, k, -k * size.x, 50 - k * size.y);
        BufferedImage drawn = IlvDefaultFeatureRendererTest.draw(manager, t);
        Rectangle inked = IlvDefaultFeatureRendererTest.inked(drawn);
        // sub-frame 7 of the frame at column 1: x 100 + 100/6 .. 100 + 200/6, y 50 + 100/6 ..
        assertNotNull(inked);
        // 100/6 is about 16.7, so the sub-frame spans x 116.7 to 133.3 and y 66.7 to 83.3, each
        // checked to within a pixel.
        assertEquals(117, inked.x, 1);
        assertEquals(67, inked.y, 1);
        assertEquals(17, inked.width, 1);
        assertEquals(17, inked.height, 1);
        // 125, 75 lies inside that sub-frame.
        assertEquals(RED, drawn.getRGB(125, 75) & 0xffffff);
    }

    /** A file cut to its first n bytes. */
    File cut(File file, int n) throws IOException {
        File f = folder.newFile();
        // Keeps only the first n bytes.
        Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), n));
        return f;
    }

    /** A file that is not CADRG, or one cut short, is a format error. */
    @Test
    public void wrongOrTruncatedFilesAreFormatErrors() throws Exception {
        File toc = writeToc(folder.getRoot());
        File frame = new File(folder.getRoot(), "RPF/" + FRAME);
        File text = folder.newFile();
        Files.write(text.toPath(), "not a raster file".getBytes());
        // 100 bytes ends the TOC inside its boundary rectangle, which runs from byte 60 to 192.
        File[] tocs = { text, cut(toc, 100) };
        for (int i = 0; i < tocs.length; i++)
            try {
                new IlvCADRGTocReader(tocs[i].getPath());
                fail("table of contents " + i);
            } catch (IlvMapFormatException e) {
            }
        // 2000 bytes ends the frame inside its lookup tables, which start at byte 232 and run
        // 65,598 bytes.
        File[] frames = { text, cut(frame, 2000) };
        for (int i = 0; i < frames.length; i++)
            try {
                new IlvCADRGFrameReader(frames[i].getPath(), false);
                fail("frame " + i);
            } catch (IlvMapFormatException e) {
            }
    }
}
