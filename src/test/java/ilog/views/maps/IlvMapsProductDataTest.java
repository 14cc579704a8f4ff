package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IlvMapsProductDataTest {

    /** The version program, started as a program, prints the version lines and exits. */
    @Test
    public void versionProgramPrintsVersionLines() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
                                       System.getProperty("java.class.path"),
                                       "ilog.views.maps.IlvMapsProductData")
            .redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("Version: 8.0.0"));
        assertTrue(out, out.contains("Patch Level: 0"));
        assertTrue(out, out.contains("Build Number: 746"));
        assertTrue(out, out.contains("Release Date: 20061102"));
    }
}
