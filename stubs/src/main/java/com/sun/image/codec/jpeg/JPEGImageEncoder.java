/*
 * Stand-in for the old JDK's com.sun.image.codec.jpeg.JPEGImageEncoder (gone from the JDK). It
 * holds only the members the maps library calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    /**
     * Writes the image as JPEG to the encoder's stream.
     */
    void encode(BufferedImage image) throws IOException;
}
