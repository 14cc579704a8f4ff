package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A map file index reader.
 * The index file starts with a 100-byte header, followed by one
 * 8-byte entry per record: the record offset and its content length,
 * both in 16-bit words.
 */
public class
IlvShapeFileIndex  {

    // reader can be file or data in flow.
    private DataInput input = null;

    // true when the input supports seeking.
    private boolean randomAccess = false;

    // wrapper used to read the input.
    private IlvMapInput mapInput = null;

    // stream opened from a URL, owned by this reader.
    private DataInputStream urlStream = null;

    // header info
    private int             shapeType;
    private IlvCoordinate   upperLeft           = new IlvCoordinate();
    private IlvCoordinate   lowerRight          = new IlvCoordinate();
    private double          zMin;
    private double          zMax;
    private double          minMeasure;
    private double          maxMeasure;
    private int                     fileLength;

    // record's buffered info
    private int                     currentRecord       = -1;
    private long            recordOffset        = 0;
    private int                     recordContentLength = 0;

    /**
     * Instanciates a map file index reader and reads the index file's header.
     *
     * @param indexFileName the path of the index file to read in.
     * @exception IOException An I/O error occured.
     * @exception IlvMapFormatException format related exception.
     */
    public IlvShapeFileIndex(String indexFileName)
        throws IOException, IlvMapFormatException
    {
        this(new IlvBufferedRandomAccessFile(indexFileName, 2048));
    }

    /**
     * Reads the index from a random access input.
     */
    IlvShapeFileIndex(IlvRandomAccessDataInput reader)
        throws IOException,
               IlvMapFormatException
    {
        input        = reader;
        randomAccess = true;
        mapInput     = new IlvMapInput(input);
        readHeader();
    }

    /**
     * Reads the index from a forward-only data input.
     */
    public IlvShapeFileIndex(DataInput reader)
        throws IOException,
               IlvMapFormatException
    {
        input = reader;
        randomAccess = false;
        mapInput     = new IlvMapInput(input);
        readHeader();
    }

    /**
     * Reads the index from a URL.
     */
    public IlvShapeFileIndex(URL url)
        throws IOException,
               IlvMapFormatException
    {
        urlStream = new DataInputStream(url.openStream());
        input = urlStream;
        randomAccess = false;
        mapInput     = new IlvMapInput(input);
        boolean ok = false;
        try {
            readHeader();
            ok = true;
        } finally {
            if (!ok)
                dispose();
        }
    }

    public void dispose() {
        try  {
            if (input!=null && input instanceof IlvRandomAccessDataInput)
                ((IlvRandomAccessDataInput)input).close();

            input = null;
            if (urlStream != null) {
                DataInputStream s = urlStream;
                urlStream = null;
                s.close();
            }
        } catch (Exception exc) {
            // ignore...
        }
    }

    /**
     * we don't want dangling descriptors...
     */
    public void finalize() {
        dispose();
    }

    /**
     * Gets the byte offset of a record in the shape file.
     *
     * @param recordNumber the desired record number.
     * @return the position in bytes where the record begins.
     */
    public long getRecordOffset( int recordNumber )
        throws IOException,
               UnsupportedOperationException
    {
        // The record values are cached, so asking again for the same record does no I/O.
        if ( recordNumber != currentRecord )
        {
            loadRecord(recordNumber);
        }

        // Offsets are stored in 16-bit words; a value of 50 is byte 100, the first byte after the
        // header.
        return recordOffset * 2L;
    }

    /* content length of the record in bytes */

    public int getRecordLength( int recordNumber  )
        throws IOException,
               UnsupportedOperationException
    {
        if ( recordNumber   != currentRecord )
        {
            loadRecord(recordNumber);
        }

        return recordContentLength * 2;
    }




    /**
     * Loads a record from the index.
     */
    private void loadRecord(int recordNumber)
        throws IOException,UnsupportedOperationException
    {
        // currentRecord is set before the sequential check below, so recordNumber always differs
        // from currentRecord + 1 and a random-access input always seeks.
        currentRecord = recordNumber;

        // Each index entry is 8 bytes after a 100-byte header; record 2 begins at byte 116.
        long    seek = recordNumber * 8 + 100;

        if (randomAccess) {
            if ( recordNumber != currentRecord + 1 )
                ((IlvRandomAccessDataInput)input).seek(seek);
        } else { // forward only.
            // A forward-only input can only skip ahead; going back to an earlier entry fails.
            if (seek<mapInput.getIndex()) {
                // A forward-only input cannot read backwards.
                throw new UnsupportedOperationException("Input stream is not a file.");
            }
            else
                mapInput.setLocation(seek);
        }

        // Both values are big-endian and in 16-bit words; the getters turn them into bytes.
        recordOffset        = mapInput.readBigInt();
        recordContentLength = mapInput.readBigInt();
    }

    /** Reads the shape file header. */
    private void readHeader()
        throws IOException, IlvMapFormatException
    {
        int             fileCode;
        /* Read file code.
         */
        fileCode = mapInput.readBigInt();
        if (fileCode != 9994)
        {
            throw new IlvMapFormatException("Not a shape file (bad file code)");
        }

        /* Ignore next 5 integers in file header.
         */
        mapInput.skipBytes(20);

        /* Read file length in 16-bit words.
         */
        fileLength = mapInput.readBigInt();

        int version = mapInput.readLittleInt();
        if (version != 1000)
        {
            throw new IlvMapFormatException("Bad shape file version number");
        }

        shapeType = mapInput.readLittleInt();

        upperLeft.x = mapInput.readLittleDouble();
        lowerRight.y = mapInput.readLittleDouble();
        lowerRight.x = mapInput.readLittleDouble();
        upperLeft.y = mapInput.readLittleDouble();
        zMin = mapInput.readLittleDouble();
        zMax = mapInput.readLittleDouble();
        minMeasure = mapInput.readLittleDouble();
        maxMeasure = mapInput.readLittleDouble();
    }

    /** Gets the shape's upper-left corner.
     * Returns the upper-left corner of the shape.
     */
    public IlvCoordinate getUpperLeftCorner()
    {
        return new IlvCoordinate(upperLeft);
    }

    /** Gets the shape's lower-right corner.
     * Returns the lower-right corner of the shape.
     */
    public IlvCoordinate getLowerRightCorner()
    {
        return new IlvCoordinate(lowerRight);
    }

    public double getZMin() {
        return zMin;
    }

    public double getZMax() {
        return zMax;
    }

    public double getMinMeasure() {
        return minMeasure;
    }

    public double getMaxMeasure() {
        return maxMeasure;
    }

    /**
     * Get number of records in the shapefile
     */
    public int getRecordCount() {
        // Each entry is 4 words; a file length of 58 words gives (58 - 50) / 4 = 2 records.
        return ((fileLength - 50) / 4) ;
    }
}
