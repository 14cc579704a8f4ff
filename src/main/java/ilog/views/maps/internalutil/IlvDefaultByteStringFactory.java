package ilog.views.maps.internalutil;

import java.io.UnsupportedEncodingException;

/**
 * A byte string factory that decodes a new string on every call.
 */
public class IlvDefaultByteStringFactory implements IlvByteStringFactory {

    String charset;

    /**
     * @param charset The name of the charset, or null for the platform
     * default charset.
     */
    public IlvDefaultByteStringFactory(String charset) {
	this.charset = charset;
    }

    /**
     * last is inclusive, so the length is last - offset + 1.
     */
    public String getString(byte[] bytes, int offset, int last)
	throws UnsupportedEncodingException {
	int length = last - offset + 1;
	// last == offset - 1 gives length 0 and so the empty string. A lower last gives a negative
	// length, which the String constructors would reject.
	if (length < 0) {
	    return null;
	}
	if (charset != null) {
	    return new String(bytes, offset, length, charset);
	}
	return new String(bytes, offset, length);
    }
}
