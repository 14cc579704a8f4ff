package ilog.views.maps.internalutil;

import java.io.UnsupportedEncodingException;

/**
 * Makes strings from ranges of bytes read from a file.
 */
public interface IlvByteStringFactory {

    /**
     * Decodes the bytes from offset to last, both included. last ==
     * offset - 1 gives the empty string, and anything lower gives null.
     */
    public String getString(byte[] bytes, int offset, int last)
	throws UnsupportedEncodingException;
}
