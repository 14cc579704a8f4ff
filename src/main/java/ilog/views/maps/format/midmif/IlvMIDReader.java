package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.internalutil.TextFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This class can read the attributes associated to Mid files.
 */
public class IlvMIDReader {
	private InputStream input = null;	
	private IlvFeatureAttributeProperty attributeRecord;
	// Buffer to fetch lines.
	private byte[] buffer;
	/**
	 * Number of bytes of the current line held in the buffer; always reset to 0 at the start of
	 * each record.
	 */
	private int bufferLength = 0;
	private IlvAttributeInfoProperty attributeInfo;
	// Column separator. 
	private char delimiter;
	/**
	 * One decoder per column, in column order; each decoder reuses a single attribute instance.
	 */
	private AttributeDecoder[] decoders;
	private String charsetName;

	/**
	 * Create a MID reader.
	 * @param filename The path of the MID file.
	 * @param info The attribute info for the records.
	 * @throws IOException if an io error occurs.
	 */
	public IlvMIDReader(String filename, IlvAttributeInfoProperty info) throws IOException {
		// Defaults to tab-separated columns and the platform charset.
		this(filename, info, '\t', null);
	}
	/**
	 * Create a MID reader.
	 * @param filename The path of the MID file.
	 * @param info The attribute info for the records.
	 * @param delimiter The delimiter character.
	 * @param charsetName The charset name.
	 * @throws IOException if an io error occurs.
	 */
	public IlvMIDReader(String filename, IlvAttributeInfoProperty info, char delimiter, String charsetName) throws IOException {
		initialize(new FileInputStream(filename), info, delimiter, charsetName);
	}
	
	/**
	 * Create a MID reader.
	 * @param url The url of the MID file.
	 * @param info The attribute info for the records.
	 * @param delimiter The delimiter character.
	 * @param charsetName The charset name.
	 * @throws IOException if an io error occurs.
	 */	
	public IlvMIDReader(URL url, IlvAttributeInfoProperty info, char delimiter, String charsetName) throws IOException {
		initialize(url.openStream(), info, delimiter, charsetName);
	}
	
	private void initialize(InputStream input, IlvAttributeInfoProperty info, char delimiter, String charsetName) {
		this.charsetName = charsetName;
		this.attributeInfo = info;
		this.delimiter = delimiter;
		this.input = input;
		// This wrapper is never read from; records are read unbuffered from the raw stream.
		@SuppressWarnings("unused")
		DataInputStream dis = new DataInputStream(new BufferedInputStream(this.input));
		int count = info.getAttributesCount();
		IlvFeatureAttribute[] attrs = new IlvFeatureAttribute[count];
		// A single record object is filled in place for every line, so callers must copy values
		// they want to keep across calls.
		this.attributeRecord = new IlvFeatureAttributeProperty(info, attrs);
		this.decoders = new AttributeDecoder[count];
		for (int i=0; i<count; i++) {
			Class clazz = info.getAttributeClass(i);
			if (clazz == IlvIntegerAttribute.class)
				decoders[i] = new IntegerAttributeDecoder();
			else if (clazz == IlvDoubleAttribute.class)
				decoders[i] = new DoubleAttributeDecoder();
			else if (clazz == IlvBooleanAttribute.class)
				decoders[i] = new BooleanAttributeDecoder();
			else if (clazz == IlvStringAttribute.class)
				decoders[i] = new StringAttributeDecoder(this.charsetName);
			else
				throw new IllegalArgumentException("Attribute class "+clazz+" cannot be produced by this reader");
		}
	}
	
	/**
	 * Dispose this MID reader and release the associated resources.
	 */
	public void dispose(){
	    // Close errors are ignored so that dispose and finalize never throw; the stream field is
	    // not cleared.
	    try {
		if (input != null)
		    input.close();
	    }
	    catch (Exception e) {
	    }
	}
	
	/**
	 * Dispose this MID reader and release the associated resources.
	 */
	public void finalize(){
	    dispose();
	}
	
	/**
	 * Get the attribute info associated with the MID file.
	 * @return A valid attribute info for the MID file.
	 */
	public IlvAttributeInfoProperty getAttributeInfo(){
		return attributeRecord.getInfo();
	}
	
	/**
	 * Fetch next record in MID file or null if end of file reached.
	 * @return A valid feature attribute record containing the fetched data.
	 * @throws IOException If a parse error is triggered.
	 */
	public IlvFeatureAttributeProperty getNextRecord() throws IOException {
		try {
			readRecord();
		} catch (EOFException eof) {
			// End of file is reported as null rather than as an exception.
			return null;
		}
		return attributeRecord;
	}
	
	private void readRecord() throws IOException {
		if (buffer == null) {
			buffer = new byte[100];
		}
		bufferLength = 0;
		int c = 0;
		// Both CR and LF end a line, and empty lines are skipped, so CRLF and blank lines do not
		// yield empty records.
		while (c != -1) {
			c = input.read();
			if ((c != '\n') && (c != '\r') && (c != -1)) {
				ensureCapacity(bufferLength);
				buffer[bufferLength] = (byte) c;
				bufferLength++;
			}
			if (((c == '\n') || (c == '\r')) && (bufferLength != 0))
				break;
		}
		// An empty line can only occur at end of stream, so it signals the end of records.
		if (bufferLength == 0)
			throw new EOFException("");
		int index = 0;
		int first = 0;
		int last = 0;
		byte delimiter = (byte) this.delimiter;
		while (first <= bufferLength) {
			// A quoted value may contain the delimiter; the scan jumps past the closing quote
			// before looking for the column end. Quotes are not escaped, so a value cannot contain
			// a quote.
			if ((last < bufferLength) && (buffer[last] == '"')) {
				last++;
				while ((last < bufferLength) && (buffer[last]!='"')) 
					last++; // skip string attribute value that contains quotes
			}
			while ((last < bufferLength) && 
					(buffer[last]!=delimiter)) 
				last++; // look for the end of the column
			
			// The column spans [first, last), with last on the delimiter or at line end. For
			// "12,ab" with ',', column 0 is [0,2) and column 1 is [3,5).
			IlvFeatureAttribute attribute = decoders[index].decode(buffer, first, last);
			attributeRecord.unsafeSetAttribute(index, attribute);
			index++;
			// A trailing delimiter yields a final empty column, so "1,2," yields three columns.
			first = last+1;
			last = first;
		}
		// Too few columns raise an IOException; too many overrun the decoder array.
		if (index != attributeInfo.getAttributesCount())
			throw new IOException("Not enough attributes : "+index+" attributes found and expected "+attributeInfo.getAttributesCount());
	}
	
	private void ensureCapacity(int capacity) {
		if (buffer.length <= capacity) {
			int length = 2 * buffer.length;
			// Capacity doubles, or grows to the requested size if doubling is not enough. Growing
			// from 100 bytes gives 200.
			if (length <= capacity) length = capacity;
			byte[] buf = new byte[length];
			if (bufferLength > 0) System.arraycopy(buffer, 0, buf, 0, bufferLength);
			buffer = buf;
		}
	}
	
	private abstract class AttributeDecoder {
		public abstract IlvFeatureAttribute decode(byte[] buffer, int first, int last) throws IOException;
	}
	
	private class IntegerAttributeDecoder extends AttributeDecoder {
		IlvIntegerAttribute attribute = new IlvIntegerAttribute(0);
		@Override
		public IlvFeatureAttribute decode(byte[] buffer, int first, int last) throws IOException {
			// An empty column decodes to null, which leaves that attribute slot null in the shared
			// record.
			if (first >  last-1) 
				return null;
			int value = TextFormat.IntValue(buffer, first, last-1);
			attribute.setValue(value);
			return attribute;
		}
	}
	
	private class DoubleAttributeDecoder extends AttributeDecoder {
		IlvDoubleAttribute attribute = new IlvDoubleAttribute(0.0d);
		@Override
		public IlvFeatureAttribute decode(byte[] buffer, int first, int last) throws IOException {
			if (first >  last-1) 
				return null;
			double value = TextFormat.DoubleValue(buffer, first, last-1);
			attribute.setValue(value);
			return attribute;
		}
	}
	
	private class BooleanAttributeDecoder extends AttributeDecoder {
		IlvBooleanAttribute attribute = new IlvBooleanAttribute(true);
		Boolean value = null;
		@Override
		public IlvFeatureAttribute decode(byte[] buffer, int first, int last) throws IOException {
			// A boolean needs at least two bytes, because the letter is read at first+1, after an
			// assumed leading quote or space. "T" alone decodes to null; "\"T\"" decodes to true.
			if (first >=  last-1) 
				return null;
			byte b = buffer[first+1];
			boolean val = (b == 't') || (b == 'T');
			attribute.setValue(val);
			return attribute;
		}
	}
	
	private class StringAttributeDecoder extends AttributeDecoder {
		IlvStringAttribute attribute = new IlvStringAttribute();
		String charsetName = null;
		public StringAttributeDecoder(String charsetName) {
			this.charsetName = charsetName;
		}
		@Override
		public IlvFeatureAttribute decode(byte[] buffer, int first, int last) throws IOException {
			if (first >  last-1) 
				return null;
			int f = first;
			int l = last-1;
			// Surrounding quotes are stripped. A lone "\"" gives f > l, so the value becomes null.
			if (buffer[f] == '"')
				f++;
			if (buffer[l] == '"')
				l--;
			if (f <= l) {
				// Without a charset name the platform default charset is used. An unknown name
				// throws UnsupportedEncodingException.
				String value = (charsetName != null) 
					? new String(buffer, f, l-f+1, charsetName)
					: new String(buffer, f, l-f+1);
				attribute.setString(value);
			} else
				attribute.setString(null);
			return attribute;
		}

	}
}
