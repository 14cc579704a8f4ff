package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.internalutil.IlvByteStringFactory;
import ilog.views.maps.internalutil.IlvCollectedByteStringFactory;
import ilog.views.maps.internalutil.IlvDefaultByteStringFactory;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;
import ilog.views.maps.internalutil.IlvRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

/**
 * Enables feature records in a .dbf file, in shapefile format, to be read.
 */

public class IlvDBFReader {

    private IlvRandomAccessDataInput randomAccessInput = null;
    private DataInputStream          inputStream = null;
    private DataInput                dataInput = null;
    private boolean                  randomAccess;
    private IlvMapInput              mapInput = null;
    private int                      recordCount;
    private int                      headerSize;
    private int                      recordLength;
    private int                      fieldCount;
    private IlvFeatureAttributeProperty recordProperty;
    private int[]                    attributeSizes;
    private String[]                 attributeNames;
    private AttributeReader[]        attributeReaders;
    private Class[]                  attributeClasses;
    private long                     dataStart;
    private long                     currentPosition;
    private int                      recordIndex;
    private boolean                  trimmingStringAttributes = false;
    private String                   stringEncoding = null;
    private IlvByteStringFactory     byteStringFactory = new IlvDefaultByteStringFactory(null);
    private boolean                  interningStringAttributes = false;
    
    /**
     * Constructor for an {@link IlvDBFReader} specifying the location of the file as a URL.
     * @param url The URL of the shapefile.
     * @exception IOException if there is a problem accessing the URL.
     */
    public IlvDBFReader(URL url) throws IOException {
        inputStream = new DataInputStream(new BufferedInputStream(url.openStream()));
        dataInput = inputStream;
        randomAccess = false;
        mapInput = new IlvMapInput(dataInput);
        readHeader();
    }

    /**
     * Constructor for an {@link IlvDBFReader} specifying the name of the file to be read.
     * @param name The name of the shapefile.
     * @exception IOException if there is a problem accessing the shapefile.
     */
    public IlvDBFReader(String name) throws IOException {
        randomAccessInput = new IlvRandomAccessFile(name, "r");
        dataInput = randomAccessInput;        
        randomAccess = true;
        mapInput = new IlvMapInput(dataInput);
        readHeader();
    }
    
    /**
     * Constructor for an {@link IlvDBFReader} specifying the input source for the shapefile.
     * @param dataInput The input source.
     * @exception IOException if there is a problem accessing the shapefile.
     */
    public IlvDBFReader(DataInput dataInput)
        throws IOException
    {
        this.dataInput = dataInput;
        randomAccess = false;
        mapInput = new IlvMapInput(this.dataInput);
        readHeader();
    }

    /**
     * Specifies whether string attributes are trimmed, i.e. leading and trailing white spaces are 
     * removed before the string are read.
     * <p>
     * By default, only trailing white spaces of a string attribute are removed.
     */
    public void setTrimmingStringAttributes(boolean flag) {
        if (trimmingStringAttributes == flag)
            return;
        
        trimmingStringAttributes = flag;
        for (int i = 0; i < attributeReaders.length; i++) {
            if (attributeReaders[i] instanceof StringAttributeReader)
                ((StringAttributeReader)attributeReaders[i]).setTrimmingStringAttributes(flag);
         }
    }
    
    /**
     * Returns <code>true</code> if string attributes are trimmed.
     * @see #setTrimmingStringAttributes(boolean)
     */
    public boolean isTrimmingStringAttributes() {
        return trimmingStringAttributes;
    }
    
    /**
     * Specifies whether string interning is enabled for string attributes.
     * @see String#intern
     */
    public void setInterningStringAttributes(boolean flag) {
        interningStringAttributes = flag;
        if (interningStringAttributes)
            byteStringFactory = new IlvCollectedByteStringFactory(stringEncoding);
        else
            byteStringFactory = new IlvDefaultByteStringFactory(stringEncoding);
    }
    
    /**
     * Returns <code>true</code> if string interning by default is enabled on string attributes.
     * @see #setInterningStringAttributes(boolean)
     */
    public boolean isInterningStringAttributes() {
        return interningStringAttributes;
    }
    
    /**
     * Specifies the string encoding used to decode the string attributes.
     * @see #getStringEncoding
     */
    public void setStringEncoding(String encoding) {
        stringEncoding = encoding;
        if (interningStringAttributes)
            byteStringFactory = new IlvCollectedByteStringFactory(stringEncoding);
        else
            byteStringFactory = new IlvDefaultByteStringFactory(stringEncoding);
    }
    
    /**
     * Returns the string encoding used to decode the string attributes.
     * @see #setStringEncoding
     */
    public String getStringEncoding() {
        return stringEncoding;
    }
    
    /**
     * Specifies whether an attribute should be read.
     * By default, all attributes are read.
     * @param attributeName The name of the attribute.
     * @param value <code>true</code> if the attribute should be part of read records.
     * @exception IllegalArgumentException if the attribute does not exist.
     */
    public void setReadingAttribute(String attributeName, boolean value) {
        for (int i = 0; i < attributeReaders.length; i++) {
            if (attributeReaders[i]._attributeName.equalsIgnoreCase(attributeName)) {
                attributeReaders[i].setIgnoring(!value);
                return;
            }
        }
        throw new IllegalArgumentException("No such attribute");
    }
    
    /**
     * Returns <code>true</code> if the attribute will be read.
     * @param attributeName The name of the attribute.
     * @exception IllegalArgumentException if the attribute does not exist.
     */
    public boolean isReadingAttribute(String attributeName) {
        for (int i = 0; i < attributeReaders.length; i++) {
            if (attributeReaders[i]._attributeName.equalsIgnoreCase(attributeName)) {
                return !attributeReaders[i].isIgnoring();
            }
        }
        throw new IllegalArgumentException("No such attribute");
    }
    
    /**
     * Specifies whether an attribute should be read.
     * By default, all attributes are read.
     * @param index The index of the attribute in the record.
     * @param value <code>true</code> if the attribute should be part of read records.
     * @exception ArrayIndexOutOfBoundsException if the index is not in interval 
     * [0,{@link IlvFeatureAttributeProperty#getAttributesCount()}[.
     */
    public void setReadingAttribute(int index, boolean value) {
        attributeReaders[index].setIgnoring(!value);
    }
    
    /**
     * Returns <code>true</code> if the attribute will be read.
     * @param index The index of the attribute in the record.
     * @exception ArrayIndexOutOfBoundsException if the index is not in interval 
     * [0,{@link IlvFeatureAttributeProperty#getAttributesCount()}[.
     */
    public boolean isReadingAttribute(int index) {
        return !attributeReaders[index].isIgnoring();
    }
    
    /**
     * Parses the fixed header and the 32-byte field descriptors, builds one reader per field and
     * leaves the input positioned at the first record.
     */
    private void readHeader() throws IOException {
        byte[]  nameBuffer = new byte[11];
        char    type;

        //  Skip the first four header bytes
        dataInput.skipBytes(4);
        // Header integers are little-endian, so they go through mapInput rather than the
        // big-endian DataInput methods.
        recordCount = mapInput.readLittleInt();
        headerSize = mapInput.readLittleShort();
        recordLength = mapInput.readLittleShort();
        if (headerSize < 33)
            throw new IOException("Invalid DBF header size: " + headerSize);
        if (recordLength < 1)
            throw new IOException("Invalid DBF record length: " + recordLength);
        // The header is a 32-byte fixed part, 32 bytes per field descriptor and one terminator
        // byte; for example a headerSize of 161 gives (161 - 33) / 32 = 4 fields.
        fieldCount = (headerSize - 33) / 32;
        attributeSizes = new int[fieldCount];

        // Together with the 12 bytes already consumed this finishes the 32-byte fixed header part.
        dataInput.skipBytes(20);

        //  Read in all field descriptions
        attributeNames = new String[fieldCount];
        attributeReaders = new AttributeReader[fieldCount];
        attributeClasses = new Class[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            //  Read in the field name
            dataInput.readFully(nameBuffer, 0, 11);
            // A name that fills all 11 bytes with no zero byte leaves j at 0, giving an empty
            // name.
            int j = 0;
            for (int k = 0; k < nameBuffer.length; k++) {
                if (nameBuffer[k] == 0) {
                    j = k;
                    break;
                }
            }
            attributeNames[i] = new String(nameBuffer, 0, j);

            //  Read in field type
            type = (char)dataInput.readByte();

            //  Skip field data address
            dataInput.skipBytes(4);

            //  Read in field length
            attributeSizes[i] = dataInput.readUnsignedByte();
            attributeReaders[i] = null;
            //  Create the reader matching the field type
            switch (type) {
            // Character fields, and further down any unknown type code, are read as strings; 'F'
            // and 'N' both map to doubles.
            case 'C':
                attributeReaders[i] = new StringAttributeReader(attributeNames[i], attributeSizes[i]);
                attributeClasses[i] = IlvStringAttribute.class;
                break;

            case 'L':
                attributeReaders[i] = new BooleanAttributeReader(attributeNames[i], attributeSizes[i]);
                attributeClasses[i] = IlvBooleanAttribute.class;
                break;
                
            case 'F':
            case 'N':
                attributeReaders[i] = new DoubleAttributeReader(attributeNames[i], attributeSizes[i]);
                attributeClasses[i] = IlvDoubleAttribute.class;
                break;
                
            default:
                //  The field is of a type not understood; treat it as
                //  an unformatted string
                attributeReaders[i] = new StringAttributeReader(attributeNames[i], attributeSizes[i]);
                attributeClasses[i] = IlvStringAttribute.class;
                break;
            }
            //  Skip the rest of the field description
            dataInput.skipBytes(15);
        }

        //  The deletion flag and all fields must fit in a record
        long fieldsLength = 1L;
        for (int i = 0; i < fieldCount; i++)
            fieldsLength += attributeSizes[i];
        if (fieldsLength > recordLength)
            throw new IOException("DBF field sizes exceed record length");

        //  Skip the flag byte
        dataInput.readByte();

        // Only a random-access input can report its position; stream input tracks progress by
        // counting records instead.
        if (randomAccess) {
            dataStart = ((IlvRandomAccessDataInput)dataInput).getFilePointer();
            currentPosition = dataStart;
            recordIndex = 0;
        } else {
            dataStart = 0L;
            currentPosition = 0L;
            recordIndex = 0;
        }
        
        //  Initialize the record property
        boolean[] groupAttributes = new boolean[fieldCount];
        for (int i = 0; i < fieldCount; i++)
            groupAttributes[i] = true;
        IlvAttributeInfoProperty attributeInfoProperty =
            new IlvAttributeInfoProperty(attributeNames,
                                         attributeClasses,
                                         groupAttributes);
        // The attribute array starts full of nulls; one record property is shared and overwritten
        // on every read.
        IlvFeatureAttribute[] attributes =
            new IlvFeatureAttribute[attributeInfoProperty.getAttributesCount()];
        recordProperty = new IlvFeatureAttributeProperty(attributeInfoProperty,
                                                         attributes);

    }

                                        
    /**
     * Returns the number of feature records contained in the shapefile.
     * @return The number of feature records in the shapefile.
     */
    public final int getRecordCount() {
        return recordCount;
    }

    /**
     * Returns the attribute information derived from the shapefile.
     * @return The attribute information.
     */
    public final IlvAttributeInfoProperty getAttributeInfo() {
        return recordProperty.getInfo();
    }

    /**
     * Returns the size in bytes of a given attribute of the data records
     * in the shapefile.
     * @param index The index of the attribute.
     */
    public int getAttributeSize(int index) {
        return attributeSizes[index];
    }

    /**
     * Returns the index of the next record to read.
     * @return The index of the next record to read.
     */
    public int getCurrentIndex() {
        // For random access the index is derived from the byte position, e.g. dataStart 161,
        // recordLength 50 and position 311 give (311 - 161) / 50 = 3.
        if (randomAccess)
            return (int)((currentPosition - dataStart) / recordLength);
        else
            return recordIndex;
    }

    /**
     * Reads and returns the next feature record.
     * @exception IOException If an I/O error occurs 
     * while reading the feature record.
     */
    public IlvFeatureAttributeProperty getNextRecord() throws IOException {
        // The returned object is the same instance on every call, so its values change at the next
        // read; callers must copy what they keep.
        readRecordValues();
        return recordProperty;
    }

    /**
     * Reads and returns the feature record at a given index in the shapefile.
     * @param index The specified index.
     * @exception IOException If an I/O error occurs 
     * while reading the feature record.
     */
    public IlvFeatureAttributeProperty readRecord(int index)
        throws IOException
    {
        // Only the upper bound is checked; a negative index is not rejected here.
        if (index >= recordCount)
            throw new EOFException("Number of records exceeded");
        if (randomAccess)
            ((IlvRandomAccessDataInput)dataInput).seek(dataStart + ((long)index)
                                                   * recordLength);
        else {
            // Stream input can only move forward: an index before the current one yields a
            // negative skip, which skipBytes does not move backwards.
            int skip = (index - getCurrentIndex()) * recordLength;
            dataInput.skipBytes(skip);
            recordIndex = index;
        }
        readRecordValues();
        return recordProperty;
    }

    private void readRecordValues() throws IOException {
		// The whole record, deletion flag included, is read at once and fields are decoded from
		// that buffer.
		DataInput input = dataInput;
        // read the entire record in one operation
        byte[] s = new byte[recordLength];
        input.readFully(s);
        
        // Offset 1 skips the deletion-flag byte; the flag itself is never examined, so deleted
        // records are returned like any other.
        int pos = 1;
        
        // process each attribute
        for (int i = 0; i < fieldCount; i++) {
            AttributeReader reader = attributeReaders[i];
            IlvFeatureAttribute attribute;
            // The previous attribute is passed in so that it can be reused when its class matches,
            // avoiding an allocation per field per record.
            if (!reader.isIgnoring()) {
                attribute = reader.read(recordProperty.getAttribute(i), s, pos);
            } else {
                attribute = null;
            }
            recordProperty.unsafeSetValue(i, attribute);
            // The offset advances even for ignored fields so that later fields stay aligned.
            pos += reader.getAttributeSize();
        }
        if (randomAccess)
        	currentPosition = ((IlvRandomAccessDataInput)input).getFilePointer();
        else
            ++recordIndex;
    }
        
    /**
     * Disposes the reader.
     */
    public void dispose() {
        // Close failures are swallowed so that dispose, which also runs from finalize, never
        // throws.
        try {
            if (randomAccessInput != null)
                randomAccessInput.close();
            randomAccessInput = null;
            if (inputStream != null)
                inputStream.close();
            inputStream = null;
        } catch (Exception exc) {}
        mapInput = null;
    }

    /**
     * Finalize the reader.
     */
    public void finalize() {
        dispose();
    }
    
    private abstract class AttributeReader {
        
        
        protected AttributeReader(String attributeName,
                                  int size,
                                  Class attributeClass) {
            _attributeName = attributeName;
            _attributeSize = size;
            _attributeClass = attributeClass;
            _ignoring = false;
            // _readBytes is only used by the single-argument read, which pulls the field straight
            // from dataInput instead of from a record buffer.
            _readBytes = new byte[size];
        }
                
        /**
         * Reads an attribute value.
         * @param value The attribute to reuse, if possible.
         * @return The attribute read from the input source.
         * @exception IOException If an I/O error occurs while reading the attribute.
         */
        public final IlvFeatureAttribute read(IlvFeatureAttribute value) throws IOException {
            IlvFeatureAttribute attribute;
            if (value != null && value.getClass().equals(_attributeClass)) {
                attribute = value;
            } else {
                attribute = getNewAttributeInstance();
            }
            dataInput.readFully(_readBytes, 0, _attributeSize);
            // endIndex is inclusive, hence the minus one; e.g. a 10-byte field gives the range 0
            // to 9.
            return decodeData(attribute, _readBytes, 0, _attributeSize - 1);
        }

        /**
         * Reads an attribute value.
         * @param value The attribute to reuse, if possible.
         * @param bytes The buffer containing the attribute data.
         * @param start The offset of the attribute data within the buffer.
         * @return The attribute read from the input source.
         * @exception IOException If an I/O error occurs while reading the attribute.
         */
        public final IlvFeatureAttribute read(IlvFeatureAttribute value, byte[] bytes, int start) throws IOException {
            IlvFeatureAttribute attribute;
            if (value != null && value.getClass().equals(_attributeClass)) {
                attribute = value;
            } else {
                attribute = getNewAttributeInstance();
            }
            return decodeData(attribute, bytes, start, start + _attributeSize - 1);
        }

        /**
         * Specifies whether the attribute should be skipped.
         * @param flag <code>true</code> if the attribute should not be read.
         */
        public final void setIgnoring(boolean flag) {
            _ignoring = flag;
        }
        
        /**
         * Returns <code>true</code> if the attribute will not be read.
         */
        public final boolean isIgnoring() {
            return _ignoring;
        }
        
        /**
         * Returns attribute size of the data in the shapefile.
         */
        public final int getAttributeSize() {
        	return _attributeSize;
        }
        
        /**
         * @return Returns the _readBytes.
         */
        public final byte[] getBuffer() {
            return _readBytes;
        }
        
        /**
         * @return Returns the attribute class.
         */
        public final Class getAttributeClass() {
            return _attributeClass;
        }
        
        /**
         * Returns a new instance of the attribute.
         */
        protected abstract IlvFeatureAttribute getNewAttributeInstance();
        
        /**
         * Decodes the attribute value.
         * @param value The attribute to reuse.
         * @param bytes The array containing the data to read the attribute value.
         * @param startIndex The start offset of the attribute data in the array.
         * @param endIndex The inclusive end offset of the attribute data in the array.
         */
        protected abstract IlvFeatureAttribute decodeData(IlvFeatureAttribute value, byte[] bytes, int startIndex, int endIndex) 
            throws IOException;
        
        protected String _attributeName;
        protected int _attributeSize;
        protected Class _attributeClass;
        protected boolean _ignoring;
        protected byte[] _readBytes;
        
    }
    
    private class StringAttributeReader extends AttributeReader {
    
        public StringAttributeReader(String attributeName,
                									int size) {
            super(attributeName,
                    size,
                    IlvStringAttribute.class);
            buffer = new byte[size + 1];
            buffer[size] = 0;
        }
        
        public void setTrimmingStringAttributes(boolean flag) {
            trimStrings = flag;
        }
        
        protected IlvFeatureAttribute getNewAttributeInstance() {
            return new IlvStringAttribute();
        }
        
        /**
         * Trailing spaces and zero bytes are always stripped; leading ones only when trimming is
         * enabled. The bufferLength and newBufferLength values are not used to build the string.
         */
        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute value, byte[] bytes, int startIndex, int endIndex) throws IOException {
            int bufferLength = endIndex - startIndex;
            
            String string = null;
            int start = startIndex;
            int stop = endIndex;
            if (trimStrings) {
                while (stop >= start &&
                            (bytes[stop] == 0x20 ||
                            bytes[stop] == 0x0)) {
                    stop--;
                }
                // start < stop keeps at least one byte here, so a field that is all padding still
                // passes the range start to start - 1 to the factory only when the trailing loop
                // went below start.
                while (start < stop &&
                            (bytes[start] == 0x20 ||
                            bytes[start] == 0x0)) {
                    start++;
                }
                int newBufferLength = stop - start + 1;
                if (newBufferLength < 0)
                    newBufferLength = 0;
                string = byteStringFactory.getString(bytes, start, stop);
            } else {
                while (stop >= start &&
                            (bytes[stop] == 0x20 ||
                            bytes[stop] == 0x0)) {
                    stop--;
                }
                int newBufferLength = stop + 1 - start;
                if (newBufferLength < 0)
                    newBufferLength = 0;
                string = byteStringFactory.getString(bytes, start, stop);
            }

            IlvStringAttribute attribute = (IlvStringAttribute)value;
            attribute.setString(string);
            return attribute;
        }

        
        private byte[] buffer = null;
        private boolean trimStrings = false;
        
    }
    
    private class DoubleAttributeReader extends AttributeReader {
        public DoubleAttributeReader(String attributeName,
                                    int size) {
            super(attributeName, 
                    size,
                    IlvDoubleAttribute.class);
            charBuffer = new char[size];
        }
        
        protected IlvFeatureAttribute getNewAttributeInstance() {
            return new IlvDoubleAttribute(0.0);
        }
        
        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute value, byte[] bytes, int startIndex, int endIndex) throws IOException {
            char[] chars = charBuffer;
            double floatValue = 0;
            
            // fill the character buffer
            int j = 0;
            // Each byte is widened to char with no charset decoding, which suits the ASCII digits,
            // sign, point and exponent of numeric fields.
            for (int i = startIndex, l = endIndex - startIndex + 1; j < l; ++i) {
                chars[j++] = (char)bytes[i];
            }

            // parse the floating-point value
            try {
                // Numeric fields are space-padded; a value that does not parse, including an
                // all-blank field, becomes a null attribute rather than an error.
                floatValue = Double.parseDouble(String.valueOf(chars));
            } catch (NumberFormatException exc) {
                return null;
            }
            IlvDoubleAttribute attribute = (IlvDoubleAttribute)value;
            attribute.setValue(floatValue);
            return value;
        }
        
        char[] charBuffer = null;
    }
    
    private class BooleanAttributeReader extends AttributeReader {
        
        public BooleanAttributeReader(String attributeName,
                								 int size) {
            super(attributeName, 
                    size,
                    IlvBooleanAttribute.class);
        }
        
        protected IlvFeatureAttribute getNewAttributeInstance() {
            return new IlvBooleanAttribute(Boolean.FALSE);
        }

        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute value, byte[] bytes, int startIndex, int endIndex) throws IOException {
            // Only the first byte of the field decides the value; any byte other than T, Y, F or N
            // in either case, such as '?', yields a null attribute.
            char ch = (char)bytes[startIndex];
            IlvBooleanAttribute attribute = (IlvBooleanAttribute)value;
            switch (ch) {
            case 'T':
            case 'Y':
            case 't':
            case 'y':
                attribute.setValue(Boolean.TRUE);
                break;
                
            case 'F':
            case 'N':
            case 'f':
            case 'n':
                attribute.setValue(Boolean.FALSE);
                break;
                
            default:
                // null value
                return null;
            }
            return attribute;
        }
    }
    
}
