/*
 * Writes map features as shapefile records. Each supported geometry becomes one record, and a
 * geometry collection becomes one record per element. Records are appended to a main file after a
 * 100-byte placeholder header, and an optional index file gets each record's offset and length.
 * The writer keeps file-wide state across calls: the record counter, the single shape type fixed
 * by the first record, and running X/Y, Z and measure bounds fed by the points, Z values and
 * measures written. Callers construct the writer, call writeFeature any number of times, then call
 * close, which closes the streams and reopens each file to overwrite its placeholder with the real
 * header.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.internalutil.IlvMapOutput;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes one or two files in a single pass; their headers are only correct once close has run, and
 * Z and measure sections are added to a record when the feature declares attributes named Z_shp or
 * Measure_shp.
 */
public class IlvSHPWriter
{
    /**
     * Kept so that close can reopen the file by name with random access and rewrite its header.
     */
    String shpFileName = null;
    /**
     * Null when the one-argument constructor was used; every index write in writeFeature and in
     * the collection branch is guarded by this null check.
     */
    String dbfFileName = null;
    /**
     * The buffered data stream owns the file handle, while shpOutput wraps it and is the object
     * every record write goes through.
     */
    DataOutputStream shpStream = null;
    IlvMapOutput shpOutput = null;
    DataOutputStream dbfStream = null;
    IlvMapOutput dbfOutput = null;
    /**
     * Number of the record being written; writeFeature increments it before writing, so the first
     * record is numbered 1.
     */
    int featureCount = 0;
    int shapeType = -1; // -1 until the first feature sets it
    /**
     * File-wide bounds start at the infinities so the first value seen replaces both ends; Z and
     * measure bounds still infinite at the end are written as 0 by writeHeader and returned as 0
     * by the getters.
     */
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    double minMeasure = Double.POSITIVE_INFINITY;
    double maxMeasure = Double.NEGATIVE_INFINITY;

    /**
     * Create a SHPWriter for the given file.
     * Only the SHP file is created.
     */
    public IlvSHPWriter(String shpFileName) throws IOException
    {
        this.shpFileName = shpFileName;
        shpStream =
            new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(shpFileName)));
        shpOutput = new IlvMapOutput(shpStream);
        // Write empty header so that we can later seek back to it
        byte[] header = new byte[100];
        // Records in the main file therefore start at byte offset 100, which is the first offset
        // written to the index.
        shpOutput.write(header, 0, 100);
    }

    /**
     * Create a SHPWriter for the given file.
     * Both the SHP file and the index file that records the offset and
     * length of each record are created.
     */
    public IlvSHPWriter(String shpFileName, String dbfFileName)
        throws IOException
    {
        this.shpFileName = shpFileName;
        shpStream =
            new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(shpFileName)));
        shpOutput = new IlvMapOutput(shpStream);
        // Write empty header so that we can later seek back to it
        byte[] header = new byte[100];
        shpOutput.write(header, 0, 100);

        this.dbfFileName = dbfFileName;
        dbfStream =
            new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(dbfFileName)));
        dbfOutput = new IlvMapOutput(dbfStream);
        // The same zero block reserves the index file's 100-byte header, so index entries start at
        // offset 100.
        dbfOutput.write(header, 0, 100);
    }

    /**
     * Closes the files and writes their headers.
     */
    public void close() throws IOException
    {
        // SHP File
        long size = shpOutput.size();
        // The size is read before closing because shpOutput is discarded afterwards; flushing and
        // closing pushes the buffered records to disk so the reopened file holds them.
        shpStream.flush();
        shpStream.close();
        // With shpOutput set to null, any writeFeature call after close fails.
        shpOutput = null;
        // Mode rw opens the existing file without truncating it, and seeking to 0 makes the header
        // overwrite exactly the 100 placeholder bytes, leaving the records after them intact.
        RandomAccessFile raf = new RandomAccessFile(shpFileName, "rw");
        raf.seek(0L);
        IlvMapOutput output = new IlvMapOutput(raf);
        // The bounds are passed as min/max pairs per axis to match writeHeader's parameter order;
        // writeHeader then writes them to disk as minX, minY, maxX, maxY.
        writeHeader(
            output,
            size,
            shapeType,
            minX,
            maxX,
            minY,
            maxY,
            minZ,
            maxZ,
            minMeasure,
            maxMeasure);
        raf.close();

        // Index file
        if (dbfFileName != null)
        {
            // The index file gets its own size but the same shape type and bounds as the main
            // file, so the two headers differ only in the length field.
            size = dbfOutput.size();
            dbfStream.flush();
            dbfStream.close();
            dbfOutput = null;
            raf = new RandomAccessFile(dbfFileName, "rw");
            raf.seek(0L);
            output = new IlvMapOutput(raf);
            writeHeader(
                output,
                size,
                shapeType,
                minX,
                maxX,
                minY,
                maxY,
                minZ,
                maxZ,
                minMeasure,
                maxMeasure);
            raf.close();
        }
    }

    /**
     * Writes the header for the SHP or SHX file.
     * @param fileSize The size of the file, including the header.
     * @param bbminx, bbminy, bbmaxx, bbmaxy The overall bounding box.
     * @param bbminz, bbmaxz The overall bounding box in Z.
     * @param bbminm, bbmaxm The overall bounding box in M.
     */
    static void writeHeader(
        IlvMapOutput output,
        long fileSize,
        int shapeType,
        double bbminx,
        double bbmaxx,
        double bbminy,
        double bbmaxy,
        double bbminz,
        double bbmaxz,
        double bbminm,
        double bbmaxm)
        throws IOException
    {
        // The first seven integers are big-endian and the rest little-endian; the header totals
        // 100 bytes (seven ints, two ints, eight doubles), exactly the placeholder the
        // constructors wrote.
        output.writeBigInt(9994); // 0-3     File Code
        output.writeBigInt(0); // 4-7     Unused
        output.writeBigInt(0); // 8-11    Unused
        output.writeBigInt(0); // 12-15   Unused
        output.writeBigInt(0); // 16-19   Unused
        output.writeBigInt(0); // 20-23   Unused
        // Example: a 100-byte header plus one point record of 8 header bytes and 20 content bytes
        // gives 128 bytes, written as 64.
        output
            .writeBigInt((int) (fileSize / 2)); // 24-27  File Length (in 16 bit words)
        output.writeLittleInt(1000); // 28-31  Version
        output.writeLittleInt(shapeType); // 32-35  ShapeType
        output.writeLittleDouble(bbminx); // 36-43  Bounding box
        output.writeLittleDouble(bbminy);
        output.writeLittleDouble(bbmaxx);
        output.writeLittleDouble(bbmaxy);
        // An infinite end here means no Z value was ever recorded, since the fields start at
        // infinity, so 0 is written instead; the X/Y bounds get no such substitution.
        if (bbminz == Double.POSITIVE_INFINITY
            || bbmaxz == Double.NEGATIVE_INFINITY)
        {
            bbminz = 0;
            bbmaxz = 0;
        }
        if (bbminm == Double.POSITIVE_INFINITY
            || bbmaxm == Double.NEGATIVE_INFINITY)
        {
            bbminm = 0;
            bbmaxm = 0;
        }
        output.writeLittleDouble(bbminz); // 68-75 Bounding box
        output.writeLittleDouble(bbmaxz);
        output.writeLittleDouble(bbminm); // 84-91 Bounding box
        output.writeLittleDouble(bbmaxm);
    }

    /**
     * Built from the file-wide bounds, so it covers every point written so far; before any point
     * it holds infinite coordinates.
     */
    public IlvCoordinate getUpperLeftCorner()
    {
        return new IlvCoordinate(minX, maxY);
    }

    public IlvCoordinate getLowerRightCorner()
    {
        return new IlvCoordinate(maxX, minY);
    }

    /**
     * Returns 0 instead of the infinite start value when no measure has been recorded;
     * getMinMeasure, getZMax and getZMin follow the same rule.
     */
    public double getMaxMeasure()
    {
        if (maxMeasure == Double.NEGATIVE_INFINITY)
        {
            return 0;
        }
        return maxMeasure;
    }

    public double getMinMeasure()
    {
        if (minMeasure == Double.POSITIVE_INFINITY)
        {
            return 0;
        }
        return minMeasure;
    }

    public double getZMax()
    {
        if (maxZ == Double.NEGATIVE_INFINITY)
        {
            return 0;
        }
        return maxZ;
    }

    public double getZMin()
    {
        if (minZ == Double.POSITIVE_INFINITY)
        {
            return 0;
        }
        return minZ;
    }

    public int getShapeType()
    {
        return shapeType;
    }

    /**
     * Appends a feature to the Shape. If the shapeType has not already been
     * determined, it is set from this feature. In this case subsequent
     * features must be of the same type.
     *
     * Handles points, multi points, line strings, multi curves, polygons,
     * multi areas and geometry collections. The elements of a geometry
     * collection are written one after the other.
     */
    public void writeFeature(IlvMapFeature feature) throws IOException
    {
        // Incremented before writing because writeRecordHeader stamps the current value as the
        // record number.
        featureCount++;
        long dpos = 0;
        // A collection writes the index entry of each of its elements itself.
        boolean collection =
            feature.getGeometry() instanceof IlvMapGeometryCollection;
        if (dbfFileName != null)
        {
            // Taken before anything is written, so the difference after writing is the full record
            // size including its 8-byte record header.
            dpos = shpOutput.size();
        }
        writeFeatureGeometry(feature);
        // Collections are skipped here because the collection branch writes one index entry per
        // element itself.
        if (dbfFileName != null && !collection)
        {
            long newdpos = shpOutput.size();
            // Write record offset and length to the index file
            dbfOutput.writeBigInt((int) dpos / 2);
            // Both values are in 16-bit words: the offset is halved, and the length drops the 4
            // words of record header. Example: a point record at byte 100 spanning 28 bytes gives
            // offset 50 and length 28/2 - 4 = 10, the same content length its record header holds.
            dbfOutput.writeBigInt((int) (newdpos - dpos) / 2 - 4);
        }
    }

    /**
     * Dispatches on the runtime geometry class; each branch writes one record except the
     * collection branch, and any other geometry throws IllegalArgumentException before anything is
     * written.
     */
    private void writeFeatureGeometry(IlvMapFeature feature) throws IOException
    {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry instanceof IlvMapPoint)
        {
            writePointFeature(feature);
        }
        else if (geometry instanceof IlvMapMultiPoint)
        {
            writeMultiPointFeature(feature);
        }
        else if (geometry instanceof IlvMapLineString)
        {
            writeLineFeature(feature);
        }
        else if (geometry instanceof IlvMapMultiCurve)
        {
            writeMultiCurveFeature(feature);
        }
        else if (geometry instanceof IlvMapPolygon)
        {
            writePolygonFeature(feature);
        }
        else if (geometry instanceof IlvMapMultiArea)
        {
            writeMultiAreaFeature(feature);
        }
        else if (geometry instanceof IlvMapGeometryCollection)
        {
            IlvMapGeometry[] geoms = null;
            int n = 1;
            if (feature.getGeometry() instanceof IlvMapGeometryCollection)
            {
                IlvMapGeometryCollection coll =
                    (IlvMapGeometryCollection) feature.getGeometry();
                n = coll.getSubElementCount();
                geoms = new IlvMapGeometry[n];
                for (int i = 0; i < n; i++)
                {
                    geoms[i] = coll.getSubElement(i);
                }
            }
            // Each element becomes its own record: the feature's geometry is swapped to the
            // element and this method recurses, so afterwards the feature holds the last element's
            // geometry.
            for (int i = 0; i < geoms.length; i++)
            {
                // The first element keeps the number writeFeature already assigned, and later
                // elements take the following numbers, so record numbers stay consecutive.
                if (i > 0)
                {
                    featureCount++;
                }
                long dpos = shpOutput.size();
                feature.setGeometry(geoms[i]);
                writeFeatureGeometry(feature);
                // A nested collection writes its own elements' index entries in the recursive
                // call, so none is written for it here.
                if (dbfFileName != null
                    && !(geoms[i] instanceof IlvMapGeometryCollection))
                {
                    dbfOutput.writeBigInt((int) dpos / 2);
                    dbfOutput.writeBigInt(
                        (int) (shpOutput.size() - dpos) / 2 - 4);
                }
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "Unknown geometry " + geometry);
        }
    }

    /**
     * Writes the 8-byte record header: record number and content length, both big-endian, the
     * length counted in 16-bit words and excluding these 8 bytes.
     */
    private void writeRecordHeader(int length) throws IOException
    {
        shpOutput.writeBigInt(featureCount);
        shpOutput.writeBigInt(length);
    }

    /**
     * Writes x then y little-endian without touching the file-wide bounds; callers update those.
     */
    private void writePoint(IlvCoordinate pt) throws IOException
    {
        shpOutput.writeLittleDouble(pt.x);
        shpOutput.writeLittleDouble(pt.y);
    }

    /**
     * The first record fixes the type for the whole file, and any later record of a different type
     * throws, so a file holds only one shape type.
     */
    private void checkShapeType(int type)
    {
        if (shapeType == -1)
        {
            shapeType = type;
        }
        else if (type != shapeType)
        {
            throw new IllegalArgumentException(
                "Multi type shape file unsupported");
        }
    }

    /**
     * Writes one multipoint record: type, record bounding box, point count, the points, then the
     * optional Z and measure blocks. The 20 base words are the 40 bytes of type, box and count;
     * each point adds 8 words, and each optional block adds 8 words for its min/max plus 4 per
     * value. Example: 4 points with Z give 20 + 32 + 8 + 16 = 76 words.
     */
    private void writeMultiPointFeature(IlvMapFeature feature)
        throws IOException
    {
        IlvMapMultiPoint ml = (IlvMapMultiPoint) feature.getGeometry();
        int type = 8; // MultiPoint.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty = feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        // When both attributes are declared, the Z type wins because its check runs last, yet both
        // blocks are still written and counted in the length.
        if (zm)
        {
            type = 28;
        }
        if (zz)
        {
            type = 18;
        }
        writeRecordHeader(
            20
                + (zm ? 8 + ml.getPointCount() * 4 : 0)
                + (zz ? 8 + ml.getPointCount() * 4 : 0)
                + ml.getPointCount() * 8);
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        // XMin YMin XMax YMax
        writePartBounds(ml); // 4-35  Bounding box
        shpOutput.writeLittleInt(ml.getPointCount()); // 36-39 NumPoints
        writePoints(ml);
        // The Z block precedes the measure block, matching the order of the size terms; the length
        // assumes each attribute array holds one value per point.
        if (zz)
        {
            IlvAttributeArray zs =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Z_shp");
            writeZValues(zs);
        }
        if (zm)
        {
            IlvAttributeArray values =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Measure_shp");
            writeMeasures(values);
        }
    }

    /**
     * Point records have no bounding box or count: 10 words hold type, x and y, and each declared
     * Z or measure adds 4 words for one double. Example: a point with Z only takes 14 words.
     */
    private void writePointFeature(IlvMapFeature feature) throws IOException
    {
        IlvMapPoint pr = (IlvMapPoint) feature.getGeometry();
        int type = 1; // Point.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty =
            feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        if (zm)
        {
            type = 21;
        }
        if (zz)
        {
            type = 11;
        }
        writeRecordHeader(10 + (zm ? 4 : 0) + (zz ? 4 : 0));
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        IlvCoordinate pt = pr.getPoint(); // 4-11  x
        // The point is folded into the file-wide bounds here because writePoint does not do it.
        if (pt.x > maxX)
        {
            maxX = pt.x;
        }
        if (pt.x < minX)
        {
            minX = pt.x;
        }
        if (pt.y > maxY)
        {
            maxY = pt.y;
        }
        if (pt.y < minY)
        {
            minY = pt.y;
        }
        writePoint(pt); // 12-19 y
        if (zz)
        {
            // Z and measure come from single double attributes, not arrays, and update the
            // file-wide ranges directly instead of going through writeZValues or writeMeasures.
            double z =
                ((IlvDoubleAttribute) feature
                    .getAttributes()
                    .getAttribute("Z_shp"))
                    .getValue();
            if (z > maxZ)
            {
                maxZ = z;
            }
            if (z < minZ)
            {
                minZ = z;
            }
            shpOutput.writeLittleDouble(z);
        }
        if (zm)
        {
            double z =
                ((IlvDoubleAttribute) feature
                    .getAttributes()
                    .getAttribute("Measure_shp"))
                    .getValue();
            if (z > maxMeasure)
            {
                maxMeasure = z;
            }
            if (z < minMeasure)
            {
                minMeasure = z;
            }
            shpOutput.writeLittleDouble(z);
        }
    }

    /**
     * Each curve becomes one part. The 22 base words cover type, box, part count and point count,
     * and each part adds 2 words for its start index. Example: curves of 3 and 4 points give 22 +
     * 4 + 56 = 82 words and start indices 0 and 3.
     */
    private void writeMultiCurveFeature(IlvMapFeature feature)
        throws IOException
    {
        IlvMapMultiCurve mc = (IlvMapMultiCurve) feature.getGeometry();
        int type = 3; // PolyLine.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty =
            feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        if (zm)
        {
            type = 23;
        }
        if (zz)
        {
            type = 13;
        }
        int numPoints = 0;
        // Counting points first lets the length be written up front, and a curve that is not a
        // point list throws before any byte of this record is written.
        for (int i = 0; i < mc.getCardinal(); i++)
        {
            IlvMapCurve c = mc.getCurve(i);
            if (c instanceof IlvMapMultiPointInterface)
            {
                numPoints += ((IlvMapMultiPointInterface) c).getPointCount();
            }
            else
            {
                throw new IllegalArgumentException(
                    "Not an IlvMapMultiPointInterface");
            }
        }
        writeRecordHeader(
            22
                + (zm ? 8 + numPoints * 4 : 0)
                + (zz ? 8 + numPoints * 4 : 0)
                + 2 * mc.getCardinal()
                + numPoints * 8);
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        // XMin YMin XMax YMax
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        double ymin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        // The record box is computed here without touching the file-wide bounds, which writePoints
        // updates afterwards.
        for (int i = 0; i < mc.getCardinal(); i++)
        {
            IlvMapMultiPointInterface ml =
                (IlvMapMultiPointInterface) mc.getCurve(i);
            for (int j = 0; j < ml.getPointCount(); j++)
            {
                IlvCoordinate pt = ml.getPoint(j);
                if (pt.x > xmax)
                {
                    xmax = pt.x;
                }
                if (pt.x < xmin)
                {
                    xmin = pt.x;
                }
                if (pt.y > ymax)
                {
                    ymax = pt.y;
                }
                if (pt.y < ymin)
                {
                    ymin = pt.y;
                }
            }
        }
        shpOutput.writeLittleDouble(xmin); // 4-35  Bounding box
        shpOutput.writeLittleDouble(ymin);
        shpOutput.writeLittleDouble(xmax);
        shpOutput.writeLittleDouble(ymax);
        shpOutput.writeLittleInt(mc.getCardinal()); // 36-39  NumParts
        shpOutput.writeLittleInt(numPoints); // 40-43  NumPoints
        int index = 0;
        // Start indices are running sums of the earlier parts' point counts, in the same order the
        // points are written below.
        for (int i = 0; i < mc.getCardinal(); i++)
        {
            shpOutput.writeLittleInt(index); // index for part
            index += ((IlvMapMultiPointInterface) mc.getCurve(i)).getPointCount();
        }
        for (int i = 0; i < mc.getCardinal(); i++)
        {
            IlvMapMultiPointInterface ml =
                (IlvMapMultiPointInterface) mc.getCurve(i);
            writePoints(ml);
        }
        if (zz)
        {
            IlvAttributeArray zs =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Z_shp");
            writeZValues(zs);
        }
        if (zm)
        {
            IlvAttributeArray values =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Measure_shp");
            writeMeasures(values);
        }
    }

    /**
     * A single line string is written as a polyline with one part, so the base is 24 words: the 22
     * of the multi-curve layout plus 2 for the one start index 0. Example: 3 points give 24 + 24 =
     * 48 words.
     */
    private void writeLineFeature(IlvMapFeature feature) throws IOException
    {
        IlvMapLineString ml = (IlvMapLineString) feature.getGeometry();
        int type = 3; // PolyLine.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty =
            feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        if (zm)
        {
            type = 23;
        }
        if (zz)
        {
            type = 13;
        }
        writeRecordHeader(
            24
                + (zm ? ml.getPointCount() * 4 + 8 : 0)
                + (zz ? ml.getPointCount() * 4 + 8 : 0)
                + ml.getPointCount() * 8);
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        // XMin YMin XMax YMax
        writePartBounds(ml); // 4-35  Bounding box
        shpOutput.writeLittleInt(1); // 36-39  NumParts
        shpOutput.writeLittleInt(ml.getPointCount()); // 40-43  NumPoints
        shpOutput.writeLittleInt(0); // 44-47  index for part
        writePoints(ml);
        if (zz)
        {
            IlvAttributeArray zs =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Z_shp");
            writeZValues(zs);
        }
        if (zm)
        {
            IlvAttributeArray values =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Measure_shp");
            writeMeasures(values);
        }
    }

    /**
     * Writes the exterior ring and then each interior ring as consecutive parts, with parts
     * holding each ring's start index. Example: an exterior of 5 points and two holes of 4 give
     * parts 0, 5, 9, 13 points in all, and length 22 + 6 + 104 = 132 words.
     */
    private void writePolygonFeature(IlvMapFeature feature) throws IOException
    {
        IlvMapPolygon lr = (IlvMapPolygon) feature.getGeometry();
        int type = 5; // Polygon.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty =
            feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        if (zm)
        {
            type = 25;
        }
        if (zz)
        {
            type = 15;
        }
        // The ring outlines must implement the point-list interface, or these casts throw.
        int hsize = lr.getInteriorRingCount();
        int[] parts = new int[hsize + 1];
        parts[0] = 0;
        int pts = 0;
        IlvMapMultiPointInterface ml =
            (IlvMapMultiPointInterface) lr.getExteriorRing().getOutline();
        pts = ml.getPointCount();
        for (int i = 0; i < hsize; i++)
        {
            ml = (IlvMapMultiPointInterface) lr.getInteriorRing(i).getOutline();
            parts[i + 1] = pts;
            pts += ml.getPointCount();
        }
        // XMin YMin XMax YMax
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        double ymin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        // The record box spans the exterior and every interior ring, while the file-wide bounds
        // are left to writePoints.
        ml = (IlvMapMultiPointInterface) lr.getExteriorRing().getOutline();
        for (int j = 0; j < ml.getPointCount(); j++)
        {
            IlvCoordinate pt = ml.getPoint(j);
            if (pt.x > xmax)
            {
                xmax = pt.x;
            }
            if (pt.x < xmin)
            {
                xmin = pt.x;
            }
            if (pt.y > ymax)
            {
                ymax = pt.y;
            }
            if (pt.y < ymin)
            {
                ymin = pt.y;
            }
        }

        for (int i = 0; i < lr.getInteriorRingCount(); i++)
        {
            ml = (IlvMapMultiPointInterface) lr.getInteriorRing(i).getOutline();
            for (int j = 0; j < ml.getPointCount(); j++)
            {
                IlvCoordinate pt = ml.getPoint(j);
                if (pt.x > xmax)
                {
                    xmax = pt.x;
                }
                if (pt.x < xmin)
                {
                    xmin = pt.x;
                }
                if (pt.y > ymax)
                {
                    ymax = pt.y;
                }
                if (pt.y < ymin)
                {
                    ymin = pt.y;
                }
            }
        }

        writeRecordHeader(
            22
                + (zm ? 8 + pts * 4 : 0)
                + (zz ? 8 + pts * 4 : 0)
                + parts.length * 2
                + pts * 8);
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        shpOutput.writeLittleDouble(xmin); // 4-35  Bounding box
        shpOutput.writeLittleDouble(ymin);
        shpOutput.writeLittleDouble(xmax);
        shpOutput.writeLittleDouble(ymax);
        shpOutput.writeLittleInt(parts.length); // 36-39  NumParts
        shpOutput.writeLittleInt(pts); // 40-43  NumPoints
        for (int i = 0; i < parts.length; i++)
        {
            shpOutput.writeLittleInt(parts[i]); // index for part
        }

        // Points follow the same ring order as the parts array, so each start index lands on its
        // ring's first point.
        ml = (IlvMapMultiPointInterface) lr.getExteriorRing().getOutline();
        writePoints(ml);
        for (int i = 0; i < hsize; i++)
        {
            ml = (IlvMapMultiPointInterface) lr.getInteriorRing(i).getOutline();
            writePoints(ml);
        }
        if (zz)
        {
            IlvAttributeArray zs =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Z_shp");
            writeZValues(zs);
        }
        if (zm)
        {
            IlvAttributeArray values =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Measure_shp");
            writeMeasures(values);
        }
    }

    /**
     * Flattens all areas into one polygon record: every exterior and interior ring of every area
     * becomes a part, in area order with each exterior before its holes. Example: a 5-point
     * polygon with one 4-point hole plus a 6-point polygon give 3 parts, 15 points, start indices
     * 0, 5, 9 and length 22 + 6 + 120 = 148 words.
     */
    private void writeMultiAreaFeature(IlvMapFeature feature)
        throws IOException
    {
        IlvMapMultiArea lr = (IlvMapMultiArea) feature.getGeometry();
        int type = 5; // Polygon.
        boolean zm = false;
        boolean zz = false;
        IlvAttributeInfoProperty infoProperty =
            feature.getAttributeInfo();
        if (infoProperty != null)
        {
            for (int i = 0; i < infoProperty.getAttributesCount(); i++)
            {
                if (infoProperty.getAttributeName(i).equals("Measure_shp"))
                {
                    zm = true;
                }
                if (infoProperty.getAttributeName(i).equals("Z_shp"))
                {
                    zz = true;
                }
            }
        }
        if (zm)
        {
            type = 25;
        }
        if (zz)
        {
            type = 15;
        }
        int parts = 0;
        int pts = 0;
        // A first pass counts parts and points so the length can be written before the body; areas
        // must be polygons with line-string outlines, or the casts throw.
        for (int i = 0; i < lr.getCardinal(); i++)
        {
            parts++;
            IlvMapLineString ml =
                (IlvMapLineString) ((IlvMapPolygon) lr
                    .getArea(i))
                    .getExteriorRing()
                    .getOutline();
            pts += ml.getPointCount();
            for (int j = 0;
                j < ((IlvMapPolygon) lr.getArea(i)).getInteriorRingCount();
                j++)
            {
                parts++;
                ml =
                    (IlvMapLineString) ((IlvMapPolygon) lr
                        .getArea(i))
                        .getInteriorRing(j)
                        .getOutline();
                pts += ml.getPointCount();
            }
        }
        writeRecordHeader(
            22
                + 2 * parts
                + (zm ? 8 + pts * 4 : 0)
                + (zz ? 8 + pts * 4 : 0)
                + pts * 8);
        checkShapeType(type);
        shpOutput.writeLittleInt(type); // 0-3   Type
        // XMin YMin XMax YMax
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        double ymin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        // The record box covers every ring of every area, while the file-wide bounds are left to
        // writePoints.
        for (int i = 0; i < lr.getCardinal(); i++)
        {
            IlvMapPolygon poly = (IlvMapPolygon) lr.getArea(i);
            IlvMapLineString ml =
                (IlvMapLineString) poly.getExteriorRing().getOutline();
            for (int j = 0; j < ml.getPointCount(); j++)
            {
                IlvCoordinate pt = ml.getPoint(j);
                if (pt.x > xmax)
                {
                    xmax = pt.x;
                }
                if (pt.x < xmin)
                {
                    xmin = pt.x;
                }
                if (pt.y > ymax)
                {
                    ymax = pt.y;
                }
                if (pt.y < ymin)
                {
                    ymin = pt.y;
                }
            }
            for (int k = 0;
                k < ((IlvMapPolygon) lr.getArea(i)).getInteriorRingCount();
                k++)
            {
                ml =
                    (IlvMapLineString) ((IlvMapPolygon) ((IlvMapMultiArea) feature
                        .getGeometry())
                        .getArea(i))
                        .getInteriorRing(k)
                        .getOutline();
                for (int j = 0; j < ml.getPointCount(); j++)
                {
                    IlvCoordinate pt = ml.getPoint(j);
                    if (pt.x > xmax)
                    {
                        xmax = pt.x;
                    }
                    if (pt.x < xmin)
                    {
                        xmin = pt.x;
                    }
                    if (pt.y > ymax)
                    {
                        ymax = pt.y;
                    }
                    if (pt.y < ymin)
                    {
                        ymin = pt.y;
                    }
                }
            }
        }
        shpOutput.writeLittleDouble(xmin); // 4-35  Bounding box
        shpOutput.writeLittleDouble(ymin);
        shpOutput.writeLittleDouble(xmax);
        shpOutput.writeLittleDouble(ymax);
        shpOutput.writeLittleInt(parts); // 36-39  NumParts
        shpOutput.writeLittleInt(pts); // 40-43  NumPoints
        // Start indices are running point totals across all rings, in the same order the points
        // are written below.
        int index = 0;
        for (int i = 0; i < lr.getCardinal(); i++)
        {
            IlvMapPolygon poly = (IlvMapPolygon) lr.getArea(i);
            shpOutput.writeLittleInt(index); // index of first part
            index +=
                ((IlvMapLineString) poly
                    .getExteriorRing()
                    .getOutline())
                    .getPointCount();
            for (int k = 0;
                k < ((IlvMapPolygon) lr.getArea(i)).getInteriorRingCount();
                k++)
            {
                shpOutput.writeLittleInt(index); // index
                index +=
                    ((IlvMapLineString) ((IlvMapPolygon) ((IlvMapMultiArea) feature
                        .getGeometry())
                        .getArea(i))
                        .getInteriorRing(k)
                        .getOutline())
                        .getPointCount();
            }
        }
        for (int i = 0; i < lr.getCardinal(); i++)
        {
            IlvMapPolygon poly = (IlvMapPolygon) lr.getArea(i);
            writePoints(
                (IlvMapLineString) poly.getExteriorRing().getOutline());
            for (int k = 0;
                k < ((IlvMapPolygon) lr.getArea(i)).getInteriorRingCount();
                k++)
            {
                writePoints(
                    (IlvMapLineString) ((IlvMapPolygon) ((IlvMapMultiArea) feature
                        .getGeometry())
                        .getArea(i))
                        .getInteriorRing(k)
                        .getOutline());
            }
        }
        if (zz)
        {
            IlvAttributeArray zs =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Z_shp");
            writeZValues(zs);
        }
        if (zm)
        {
            IlvAttributeArray values =
                (IlvAttributeArray) feature
                    .getAttributes()
                    .getAttribute("Measure_shp");
            writeMeasures(values);
        }
    }

    /**
     * Writes every point in order and widens the file-wide X/Y bounds with each one; multipoint,
     * line, curve and polygon records update those bounds only through here.
     */
    private void writePoints(IlvMapMultiPointInterface ml) throws IOException
    {
        int npts = ml.getPointCount();
        for (int i = 0; i < npts; i++)
        {
            IlvCoordinate pt = ml.getPoint(i);
            if (pt.x > maxX)
            {
                maxX = pt.x;
            }
            if (pt.x < minX)
            {
                minX = pt.x;
            }
            if (pt.y > maxY)
            {
                maxY = pt.y;
            }
            if (pt.y < minY)
            {
                minY = pt.y;
            }
            writePoint(pt);
        }
    }

    /**
     * Computes one record's box from its own points and writes it without changing the file-wide
     * bounds; with no points, the four values written are the infinite start values.
     */
    private void writePartBounds(IlvMapMultiPointInterface ml)
        throws IOException
    {
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        double ymin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        int npts = ml.getPointCount();
        for (int i = 0; i < npts; i++)
        {
            IlvCoordinate pt = ml.getPoint(i);
            if (pt.x > xmax)
            {
                xmax = pt.x;
            }
            if (pt.x < xmin)
            {
                xmin = pt.x;
            }
            if (pt.y > ymax)
            {
                ymax = pt.y;
            }
            if (pt.y < ymin)
            {
                ymin = pt.y;
            }
        }
        shpOutput.writeLittleDouble(xmin); // 4-35  Bounding box
        shpOutput.writeLittleDouble(ymin);
        shpOutput.writeLittleDouble(xmax);
        shpOutput.writeLittleDouble(ymax);
    }

    /**
     * Writes a measure block: the record's own min and max, then every value in order. An empty
     * array writes infinite min and max and leaves the file-wide range unchanged, since no
     * comparison with the infinities succeeds.
     */
    private void writeMeasures(IlvAttributeArray zs) throws IOException
    {
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        int size = zs.getSize();
        for (int i = 0; i < size; i++)
        {
            double z = ((IlvDoubleAttribute) zs.getAttribute(i)).getValue();
            if (z > xmax)
            {
                xmax = z;
            }
            if (z < xmin)
            {
                xmin = z;
            }
        }
        shpOutput.writeLittleDouble(xmin); // Min M
        shpOutput.writeLittleDouble(xmax); // Max M
        for (int i = 0; i < size; i++)
        {
            shpOutput.writeLittleDouble(
                (((IlvDoubleAttribute) zs.getAttribute(i)).getValue()));
        }
        // Merging the record's range into the file-wide range lets the header written by close
        // cover every record.
        if (xmax > maxMeasure)
        {
            maxMeasure = xmax;
        }
        if (xmin < minMeasure)
        {
            minMeasure = xmin;
        }
    }

    /**
     * Same layout as writeMeasures but for Z values, merging each record's range into the
     * file-wide Z range.
     */
    private void writeZValues(IlvAttributeArray zs) throws IOException
    {
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        int size = zs.getSize();
        for (int i = 0; i < size; i++)
        {
            double z = ((IlvDoubleAttribute) zs.getAttribute(i)).getValue();
            if (z > xmax)
            {
                xmax = z;
            }
            if (z < xmin)
            {
                xmin = z;
            }
        }
        shpOutput.writeLittleDouble(xmin);
        shpOutput.writeLittleDouble(xmax);
        for (int i = 0; i < size; i++)
        {
            shpOutput.writeLittleDouble(
                (((IlvDoubleAttribute) zs.getAttribute(i)).getValue()));
        }
        if (xmax > maxZ)
        {
            maxZ = xmax;
        }
        if (xmin < minZ)
        {
            minZ = xmin;
        }
    }
}
