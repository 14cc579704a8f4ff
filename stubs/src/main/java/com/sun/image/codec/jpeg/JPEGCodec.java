/*
 * Stand-in for the old JDK's com.sun.image.codec.jpeg.JPEGCodec (gone from the JDK): the encoder
 * and decoder it hands out pass the work on to javax.imageio. It holds only the members the maps
 * library calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
        return new JPEGImageEncoder() {
            public void encode(BufferedImage image) throws IOException {
                if (!ImageIO.write(image, "jpeg", out))
                    throw new IOException("no JPEG writer for this image");
                out.flush();
            }
        };
    }

    public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
        return new JPEGImageDecoder() {
            public BufferedImage decodeAsBufferedImage() throws IOException {
                BufferedImage image = ImageIO.read(in);
                if (image == null)
                    throw new IOException("not a JPEG image");
                return image;
            }
        };
    }
}
