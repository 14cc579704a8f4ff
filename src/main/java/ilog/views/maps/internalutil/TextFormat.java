package ilog.views.maps.internalutil;

import java.io.IOException;

/**
 * Reads numbers written as text in a byte buffer, as found in delimited
 * text files.
 */
public class TextFormat {

    /**
     * Reads the integer written in bytes first to last, both included.
     * Surrounding spaces and tabs are skipped, and a blank range reads as 0.
     * @exception IOException if the text is not an integer.
     */
    public static int IntValue(byte[] buffer, int first, int last)
	throws IOException {
	String s = trimmed(buffer, first, last);
	if (s.length() == 0) {
	    return 0;
	}
	// an explicit plus sign is accepted
	if (s.charAt(0) == '+') {
	    // Only the plus sign is removed; Integer.parseInt then checks the rest.
	    s = s.substring(1);
	}
	try {
	    return Integer.parseInt(s);
	} catch (NumberFormatException e) {
	    // Errors are reported as IOException, like the other read errors, with the trimmed text in
	    // the message.
	    throw new IOException("Not an integer: " + s);
	}
    }

    /**
     * Reads the decimal number written in bytes first to last, both
     * included, such as "-12", "3.5" or "1.2e3". Surrounding spaces and
     * tabs are skipped, and a blank range reads as 0.
     * @exception IOException if the text is not a number.
     */
    public static double DoubleValue(byte[] buffer, int first, int last)
	throws IOException {
	String s = trimmed(buffer, first, last);
	if (s.length() == 0) {
	    return 0;
	}
	try {
	    // Double.parseDouble also accepts forms such as "NaN" and "Infinity".
	    return Double.parseDouble(s);
	} catch (NumberFormatException e) {
	    throw new IOException("Not a number: " + s);
	}
    }

    /**
     * The bytes as ASCII characters, without the spaces and tabs at both
     * ends.
     */
    static String trimmed(byte[] buffer, int first, int last) {
	// An all-blank range ends with last = first - 1.
	while (first <= last && isBlank(buffer[first])) {
	    first++;
	}
	while (last >= first && isBlank(buffer[last])) {
	    last--;
	}
	// The capacity is never negative, even for an empty or all-blank range.
	StringBuffer sb = new StringBuffer(last - first + 1 > 0 ? last - first + 1 : 0);
	for (int i = first; i <= last; i++) {
	    // Each byte maps to the char with the same value, 0 to 255, with no charset decoding. The
	    // mask keeps bytes above 127 from turning negative.
	    sb.append((char)(buffer[i] & 0xff));
	}
	return sb.toString();
    }

    static boolean isBlank(byte b) {
	return b == ' ' || b == '\t';
    }
}
