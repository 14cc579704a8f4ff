package ilog.views.maps.format.dem;

import static org.junit.Assert.fail;

import ilog.views.maps.LicenceGuard;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.raster.datasource.RasterDataSourceTest;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGTopo30FormatErrorTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A grid shorter than its header says, or a header that is not one, is a format error. */
    @Test
    public void truncatedGridOrWrongHeader() throws Exception {
        // The header is kept and the grid is cut to 5 bytes, shorter than the header describes.
        File hdr = RasterDataSourceTest.writeGrid(folder.getRoot(), "a", 0);
        RandomAccessFile dem = new RandomAccessFile(new File(folder.getRoot(), "a.dem"), "rw");
        dem.setLength(5);
        dem.close();
        try {
            new IlvGTopo30Reader().addMap(hdr.getPath());
            fail("truncated grid");
        } catch (IlvMapFormatException e) {
        }
        // A separate base name keeps this case away from the truncated a.dem. Only b.hdr is then
        // overwritten, leaving b.dem as written.
        RasterDataSourceTest.writeGrid(folder.getRoot(), "b", 0);
        FileWriter w = new FileWriter(new File(folder.getRoot(), "b.hdr"));
        w.write("not a header\n");
        w.close();
        try {
            // Given the .dem path, with b.dem intact, the error has to come from the rewritten
            // header.
            new IlvGTopo30Reader().addMap(new File(folder.getRoot(), "b.dem").getPath());
            fail("wrong header");
        } catch (IlvMapFormatException e) {
        }
    }
}
