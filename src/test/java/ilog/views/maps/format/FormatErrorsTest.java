package ilog.views.maps.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.IlvManager;
import ilog.views.maps.LicenceGuard;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatErrorsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Loads a file of the given content; returns the error message. */
    String loadError(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        // ISO-8859-1 writes one byte per character, so the file length equals the string length.
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        IlvManager manager = new IlvManager();
        try {
            new IlvMapLoader(manager).load(file.getPath());
        } catch (IlvMapFormatException e) {
            return e.getMessage();
        }
        // Reached only when load() returned without an exception.
        fail(name + " was read");
        return null;
    }

    static final String HEADER =
        "Version 300\nDelimiter \",\"\nColumns 1\n  NAME Char(10)\nData\n";

    @Test
    public void wrongFilesGiveFormatException() throws Exception {
        // A shapefile whose file code is not 9994.
        StringBuffer text = new StringBuffer();
        // At least 200 bytes, past a shapefile's 100-byte header, so the failure is the file code
        // rather than a short file.
        while (text.length() < 200)
            text.append("not a shapefile ");
        assertEquals("Not a Shapefile (bad file code)", loadError("text.shp", text.toString()));

        // MIF files cut in the header, in an object, in a style clause and in a string.
        assertEquals("Unexpected end of file, line 3",
                     loadError("header.mif", "Version 300\nDelimiter \",\"\nColumns"));
        assertEquals("Unexpected end of file, line 9",
                     loadError("pline.mif", HEADER + "Point 1 2\nPline 3\n0 0\n1 1"));
        assertEquals("Unexpected end of file, line 9",
                     loadError("pen.mif", HEADER + "Pline 2\n0 0\n1 1\n  Pen (1,"));
        assertEquals("Unexpected end of file, line 6",
                     loadError("text.mif", HEADER + "Text \""));
        // A region of no polygon.
        assertEquals("Region count expected to be greater than 0, line 7",
                     loadError("region.mif", HEADER + "Region 0\nPoint 1 2\n"));
    }
}
