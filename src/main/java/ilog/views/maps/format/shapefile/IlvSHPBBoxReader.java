package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.projection.IlvProjection;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Reads the bounding boxes of the records of a shape file.
 */
final class IlvSHPBBoxReader
{
    private IlvMapInput input;
    private DataInputStream dataStream = null;

    private int shapeType;
    private IlvCoordinate upperLeft = new IlvCoordinate();
    private IlvCoordinate lowerRight = new IlvCoordinate();
    private double zMin;
    private double zMax;
    private double minMeasure;
    private double maxMeasure;
    private IlvGeocodedRect rect = new IlvGeocodedRect();
    private IlvCoordinate point = new IlvCoordinate();

    /** Shape type code for a null shape. */
    public static final int    NULL         = 0;

    /** Shape type code for a point shape. */
    public static final int    POINT        = 1;

    /** Shape type code for a polyline shape. */
    public static final int    POLYLINE     = 3;

    /** Shape type code for a polygon shape. */
    public static final int    POLYGON      = 5;

    /** Shape type code for a multipoint shape. */
    public static final int    MULTIPOINT   = 8;

    /** Shape type code for a point shape with Z value (3D). */
    public static final int    POINTZ       = 11;

    /** Shape type code for a polyline shape with Z value (3D). */
    public static final int    POLYLINEZ    = 13;

    /** Shape type code for a polygon shape with Z value (3D). */
    public static final int    POLYGONZ     = 15;

    /** Shape type code for a multipoint shape with Z value (3D). */
    public static final int    MULTIPOINTZ  = 18;

    /** Shape type code for a point shape with measure (2D). */
    public static final int    POINTM       = 21;

    /** Shape type code for a polyline shape with measure (2D). */
    public static final int    POLYLINEM    = 23;

    /** Shape type code for a polygon shape with measure (2D). */
    public static final int    POLYGONM     = 25;

    /** Shape type code for a multipoint shape with measure (2D). */
    public static final int    MULTIPOINTM  = 28;

    /** Shape type code for a multipatch shape. */
    public static final int    MULTIPATCH   = 31;

    IlvSHPBBoxReader(String file)
        throws IOException, IlvMapFormatException
    {
        // Only the file and URL constructors keep the stream, so close releases nothing when a
        // caller gave its own DataInput.
        this(new DataInputStream(new BufferedInputStream(
                                     new FileInputStream(file))));
        dataStream = (DataInputStream)input.getInput();
    }

    IlvSHPBBoxReader(URL url)
        throws IOException, IlvMapFormatException
    {
	this(new DataInputStream(new BufferedInputStream(url.openStream())));
        dataStream = (DataInputStream)input.getInput();
    }


    IlvSHPBBoxReader(DataInput input)
        throws IOException, IlvMapFormatException
    {
        this.input = new IlvMapInput(input);
        // The header is read at once, so the input is left at the first record after construction.
        readHeader();
    }

    
    /**
     * Close the stream reference associated with
     * this reader in order to releave resources.
     */
    void close()
    {
        // Errors on close are swallowed so that close can also be called safely from finalize.
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
        } catch(Exception ex) {
           // ignore nasty errors
        }
        input = null;
    }

    public void finalize() {
        close();
    }
        
        


    private void readHeader()
        throws IOException, IlvMapFormatException
    {
        // The file code is big-endian while the version and the rest of the header are
        // little-endian; the byte order for each field must be kept.
        int fileCode = input.readBigInt();

        if (fileCode != 9994)
        {
            throw new IlvMapFormatException("Not a shape file (bad file code)");
        }

        // The five unused header integers take 20 bytes.
        input.skipBytes(20);
        // File length, not used.
        input.readBigInt();
        int version = input.readLittleInt();

        if (version != 1000)
        {
            throw new IlvMapFormatException("Bad shape file version number");
        }

        shapeType = input.readLittleInt();

        // The header stores xmin, ymin, xmax, ymax; ymin goes to the lower-right corner and ymax
        // to the upper-left.
        upperLeft.x = input.readLittleDouble();
        lowerRight.y = input.readLittleDouble();
        lowerRight.x = input.readLittleDouble();
        upperLeft.y = input.readLittleDouble();
        zMin = input.readLittleDouble();
        zMax = input.readLittleDouble();
        minMeasure = input.readLittleDouble();
        maxMeasure = input.readLittleDouble();
    }


    final int getShapeType()
    {
        return shapeType;
    }

    String getShapeTypeName()
    {
        switch (shapeType)
        {
          case NULL:         return "NULL";
          case POINT:        return "POINT";
          case POLYLINE:     return "POLYLINE";
          case POLYGON:      return "POLYGON";
          case MULTIPOINT:   return "MULTIPOINT";
          case POINTZ:       return "3D POINT";
          case POLYLINEZ:    return "3D POLYLINE";
          case POLYGONZ:     return "3D POLYGON";
          case MULTIPOINTZ:  return "3D MULTIPOINT";
          case POINTM:       return "VALUED POINT";
          case POLYLINEM:    return "VALUED POLYLINE";
          case POLYGONM:     return "VALUED POLYGON";
          case MULTIPOINTM:  return "VALUED MULTIPOINT";
          case MULTIPATCH:   return "MULTI PATCH SURFACE";
          default:           return "UNKNOWN";
        }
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



    double getZMin()
    {
        return zMin;
    }

    double getZMax()
    {
        return zMax;
    }

    double getMinMeasure()
    {
        return minMeasure;
    }

    double getMaxMeasure()
    {
        return maxMeasure;
    }




    /**
     * Returns null at end of input and also for a null shape. The rectangle returned is the same
     * object each time, so callers must copy it before the next read.
     */
    IlvGeocodedRect readRect()
        throws IOException, IlvMapFormatException
    {
        try {
            int recordLength = readRecordContentLength();
            long initialIndex = input.getIndex();

            rect = readShape();

            // Only the bounding box is read, so the rest of the record content has to be skipped
            // to reach the next record header.
            if (input.getIndex() < initialIndex + recordLength)
            {
                // Skip the rest of the record.
                int skipLength = recordLength -
                    (int)(input.getIndex()-initialIndex);
                input.skipBytes(skipLength);
            }
        }
        catch (EOFException e)
        {
            return null;
        }
        return rect;
    }



    final int readRecordContentLength()
        throws IOException
    {
        int recordLength;
        // Record number, not used.
        input.readBigInt();

        /* Content length is stored in 16-bit words; convert it to bytes.
         */

        recordLength = input.readBigInt() * 2;

        return recordLength;
    }

    private final IlvGeocodedRect readShape()
        throws IOException
    {
        int type = input.readLittleInt();

        switch (type)
        {
          case NULL:
            // A null shape has no content, so nothing else is read and the skip in readRect is not
            // needed.
            return null;

          case POINT:
          case POINTZ:
          case POINTM:
            // For a point the box has zero size, with both corners at that point; the Z and M
            // values are left to the skip in readRect.
            return readPointRect();

          case MULTIPOINT:
          case MULTIPOINTZ:
          case MULTIPOINTM:
          case POLYLINE:
          case POLYGON:
          case POLYLINEZ:
          case POLYGONZ:
          case POLYLINEM:
          case POLYGONM:
          case MULTIPATCH:
            // All these types begin with the same xmin, ymin, xmax, ymax box, so only that is
            // read.
            return readPolyRect();

          default:
            throw new IlvMapFormatException("unknown type "
                                            + Integer.toString(type)
                                            + "("+Integer.toHexString(type)+")"
                                            + " at position "
                                            + input.getIndex());
        }
    }

    /*
     * shape-specific records
     */

    IlvCoordinate boundsMin = new IlvCoordinate(0.0, 0.0);
    IlvCoordinate boundsMax = new IlvCoordinate(0.0, 0.0);


    private IlvGeocodedRect readPointRect()
        throws IOException
    {
        point.x = input.readLittleDouble();
        point.y = input.readLittleDouble(); 
        // rect may be null here if the record before was a null shape, so it is made again.
        if (rect == null)
            rect = new IlvGeocodedRect();
        rect.setCoordinates(point, point);
        return rect;
    }

    private IlvGeocodedRect readPolyRect()
        throws IOException
    {
        IlvMapInput mapInput = input;

        boundsMin.x = mapInput.readLittleDouble();
        boundsMin.y = mapInput.readLittleDouble();

        boundsMax.x = mapInput.readLittleDouble();
        boundsMax.y = mapInput.readLittleDouble();
        if (rect == null)
            rect = new IlvGeocodedRect();
        rect.setCoordinates(boundsMin, boundsMax);
        return rect;
    }

    protected IlvMapInput getInput()
    {
        return input;
    }

    IlvMapInput getMapInput() 
    {
        return input;
    }


    public IlvProjection getProjection()
    {
        return null;
    }

    public boolean isGeoreferenced()
    {
        return false;
    }



}
