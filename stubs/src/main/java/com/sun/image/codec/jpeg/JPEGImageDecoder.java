/*
 * Stand-in for the old JDK's com.sun.image.codec.jpeg.JPEGImageDecoder (gone from the JDK). It
 * holds only the members the maps library calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
    /**
     * Reads a JPEG image from the decoder's stream.
     */
    BufferedImage decodeAsBufferedImage() throws IOException;
}
