/*
 * Stand-in for the graphics framework's PNG encoder: it hands the encoding on to javax.imageio.
 * It holds only the members the maps library calls.
 */
package ilog.views.util.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGImageEncoder {

    private final OutputStream output;

    /** Creates an encoder writing to the stream; the parameters (none are used) may be null. */
    public PNGImageEncoder(OutputStream output, Object parameters) {
        this.output = output;
    }

    public void encode(BufferedImage image) throws IOException {
        if (!ImageIO.write(image, "png", output))
            throw new IOException("no PNG writer");
    }
}
