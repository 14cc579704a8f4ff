/*
 * Decodes one CADRG frame file into image features, one per 256 by 256 pixel sub-frame. The
 * constructor finds the signature, reads the location table of section types and file locations,
 * then handles sections in increasing location order, filling georeference values, color tables,
 * palette and sub-frame offsets until the image section is reached; the input is left at the start
 * of that section. getNextFeature decodes the sub-frames of a six by six grid one after another
 * from there and returns the same feature object each time with a new raster and corners, so each
 * result must be used before the next call. dispose releases the input.
 */
package ilog.views.maps.format.cadrg;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.projection.IlvAzimuthalEquidistantProjection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * This class reads features from a CADRG frame file.
 * To read features from a frame file,
 * first create a <code>IlvCADRGFrameReader</code> and
 * use it to iterate over the features, as follows:
 *
 * <pre>
 * IlvCADRGFrameReader reader = new IlvCADRGFrameReader(fileName, false);
 * IlvMapFeature feature;
 * while((feature=reader.getNextFeature())!=null){
 *     // add the feature to a layer.
 *     layer.addFeature(feature);
 * }
 * // dispose the reader
 * reader.dispose();
 * </pre>
 */
public class IlvCADRGFrameReader implements IlvMapFeatureIterator {

    /**
     * Shared read position for every step: header handlers seek to their sections, and raster
     * decoding continues from wherever the image section left it.
     */
    private IlvMapInput input;
    /**
     * Kept only so dispose can close the underlying input; which of the two is set depends on the
     * constructor used.
     */
    private IlvBufferedRandomAccessFile randomFile;
    private DataInputStream urlStream;

    /**
     * Four tables of 4096 ints indexed by a 12-bit code; table k gives one row of a 4 by 4 pixel
     * block, each int packing four palette indexes.
     */
    private int[][] colorTables;

    /**
     * Palette components for 217 entries: 216 read from the file plus entry 216, which is black
     * and becomes transparent when intensifyColors is set.
     */
    private byte alphas[];
    private byte reds[];
    private byte greens[];
    private byte blues[];
    private byte extraBytes[];

    private boolean sectionDone[];

    /**
     * One entry per section: [0] is the section type, [1] its location in the file.
     */
    private long sections[][];
    private int sectionCount;
    /**
     * Bytes skipped before the 36 sub-frame offsets; replaced by readDataOffset only if that
     * section lies before the offsets section in the file, since sections are handled in file
     * order.
     */
    private long sectionOffset = 7;
    /**
     * One offset per sub-frame of the six by six grid, in row order.
     */
    private long subFrameOffsets[] = null;

    private double upperLeftLat; // 1
    private double upperLeftLon; // 2
    private double thirdLat; // 5
    private double thirdLon; // 6
    private double lowerRightLat; // 7
    private double lowerRightLon; // 8
    private double secondLat; // 3
    private double secondLon; // 4
    /**
     * Also serves as the georeference flag: zero means no coordinate system and corners in pixels.
     */
    private double rotation;
    private double shear;
    private IlvCoordinateSystem coordinateSystem;
    private IlvCoordinate upperLeftCorner = null;
    private IlvCoordinate lowerRightCorner = null;
    /**
     * Size of one sub-frame in the units of the corners, a sixth of the frame size.
     */
    private double subFrameWidth;
    private double subFrameHeight;

    private boolean transparent = false;

    /**
     * Index from 0 to 36 of the next sub-frame to return; 36 means the frame is exhausted.
     */
    private int nextSubFrame;

    /**
     * Created once in initImage and reused by every getNextFeature call.
     */
    private IlvMapFeature feature = null;
    private IlvMapImage image = null;

    private IndexColorModel colorModel;

    /**
     * Shared by all readers, so the property change fires only when the first reader is
     * constructed.
     */
    private static boolean initialized = false;

    /**
     * Creates a reader on a frame file.
     * @param fileName The name of the file to load.
     * @param intensifyColors if true, the null color of the palette is transparent.
     * @exception FileNotFoundException thrown when the file cannot be found.
     * @exception IOException thrown when an I/O error occurs.
     * @exception IlvMapFormatException thrown when the format of the file is incorrect.
     */
    public IlvCADRGFrameReader(String fileName, boolean intensifyColors)
        throws FileNotFoundException, IOException, IlvMapFormatException {
        this(new IlvBufferedRandomAccessFile(fileName), intensifyColors);
        // Keeps the file so dispose can close it.
        randomFile = (IlvBufferedRandomAccessFile)input.getInput();
    }

    public IlvCADRGFrameReader(URL url, boolean intensifyColors)
        throws IOException, IlvMapFormatException {
        this(new DataInputStream(url.openStream()), intensifyColors);
        urlStream = (DataInputStream)input.getInput();
    }

    public IlvCADRGFrameReader(DataInput dataStream, boolean intensifyColors)
        throws IOException, IlvMapFormatException {
        if (!initialized) {
            Jlm.fireIntegerPropertyChanged("Module-Maps",
                                           IlvMapsProduct.class,
                                           IlvMapsProduct.getReleaseDate());
            initialized = true;
        }
        transparent = intensifyColors;
        input = new IlvMapInput(dataStream);
        // Headers are read eagerly; coordinate transformation failures and end of input during the
        // headers both surface as IlvMapFormatException.
        try {
            readHeaders();
        } catch (IlvCoordinateTransformationException ex) {
            throw new IlvMapFormatException(ex.getMessage());
        } catch (EOFException ex) {
            throw new IlvMapFormatException("truncated CADRG frame");
        }
    }

    private boolean processNextSection()
        throws IOException,
               IlvMapFormatException,
               IlvCoordinateTransformationException {
        int nextSection = 0;
        boolean sectionFound = false;
        long[][] sections = this.sections;
        // Picks the unprocessed section with the lowest file location; ties keep the lower index
        // because the comparison is strict. Example: locations 500, 100 and 300 are handled in the
        // order 1, 2, 0.
        for (int i = 0; i < sectionCount; i++) {
            if (!sectionDone[i]) {
                if (!sectionFound || sections[i][1] < sections[nextSection][1]) {
                    nextSection = i;
                    sectionFound = true;
                }
            }
        }
        if (!sectionFound)
            return false;
        sectionDone[nextSection] = true;
        // Each handler starts reading at the beginning of its own section.
        input.setLocation(sections[nextSection][1]);
        // Types without a case are ignored; only the image type returns true, which stops header
        // reading with the input positioned at that section.
        switch ((int)sections[nextSection][0]) {
        case 130:
            readGeoreference();
            break;
        case 131:
            readCompressionHeader();
            break;
        case 132:
            readColorTables();
            break;
        case 135:
            readColorPalette();
            break;
        case 136:
            readDataOffset();
            break;
        case 139:
        case 133:
        case 137:
        case 141:
        default:
            break;
        case 134:
            skipBlankSection();
            break;
        case 138:
            readSubFrameOffsets();
            break;
        case 140:
            // Returning here means any section located after the image section is never read.
            initImage();
            return true;
        }
        return false;
    }

    private void readHeaders()
        throws IOException,
               IlvMapFormatException,
               IlvCoordinateTransformationException {
        skipToSignature();
        readLocationTable();
        boolean stop = false;
        // At most sectionCount sections are handled; if no image section exists, all are read and
        // feature, image and color model stay null.
        sectionDone = new boolean[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            stop = processNextSection();
            if (stop)
                break;
        }
    }

    private void readDataOffset()
        throws IOException {
        input.skipBytes(20);
        // This value is what readSubFrameOffsets skips before reading the offsets.
        sectionOffset = input.readBigUnsignedInt();
    }

    private void skipBlankSection()
        throws IOException {
        // Nothing is read from this section.
    }

    private void readColorPalette()
        throws IOException {
        IlvMapInput input = this.input;
        input.skipBytes(57);

        // 216 palette colors plus one extra entry used as the null color.
        alphas = new byte[217];
        reds = new byte[217];
        greens = new byte[217];
        blues = new byte[217];
        extraBytes = new byte[217];

        int i;
        // Each of the 216 entries takes four bytes, red, green, blue and a fourth kept in
        // extraBytes, and is fully opaque.
        for (i = 0; i < 216; i++) {
            reds[i] = input.readByte();
            greens[i] = input.readByte();
            blues[i] = input.readByte();
            extraBytes[i] = input.readByte();
            alphas[i] = (byte)255;
        }

        reds[216] = 0;
        greens[216] = 0;
        blues[216] = 0;
        extraBytes[216] = 0;
        // intensifyColors decides whether the extra entry 216 is transparent or opaque black.
        if (transparent) {
            alphas[216] = 0;
        } else {
            alphas[216] = (byte)255;

        }
    }

    private void readSubFrameOffsets()
        throws IOException {
        IlvMapInput input = this.input;

        if (subFrameOffsets == null) {
            subFrameOffsets = new long[36];
        }

        // Skips sectionOffset bytes, 7 unless readDataOffset ran first, before the 36 offsets.
        input.skipBytes((int)sectionOffset);
        for (int i = 0; i < 36; i++) {
            subFrameOffsets[i] = input.readBigUnsignedInt();
        }
    }

    private void initImage()
        throws IlvCoordinateTransformationException {
        // The second longitude and third latitude stand for the upper-right longitude and
        // lower-left latitude in the coordinate-system test.
        initCoordinateSystem(upperLeftLon, secondLon, upperLeftLat, thirdLat);
        // The palette section must already have been handled, since the model takes its 217
        // entries from those arrays.
        colorModel = new IndexColorModel(8, 217, reds, greens, blues, alphas);
        // Decoding later starts at sub-frame 0 from the current input position, the start of the
        // image section.
        nextSubFrame = 0;
        feature = new IlvMapFeature();
        image = new IlvMapImage();
        feature.setGeometry(image);
        feature.setCoordinateSystem(coordinateSystem);
        computeFrameCorners();
    }

    private void computeFrameCorners()
        throws IlvCoordinateTransformationException {
        upperLeftCorner = new IlvCoordinate();
        lowerRightCorner = new IlvCoordinate();
        // Without georeferencing, corners are pixel coordinates: the frame is 6 × 256 = 1536
        // pixels wide with upper-left (0, 0), and since rows are subtracted from y, sub-frame 7
        // spans (256, -256) to (512, -512).
        if (!isGeoreferenced()) {
            lowerRightCorner.x = 1536;
            lowerRightCorner.y = 1536;
            subFrameWidth = 256;
            subFrameHeight = 256;
        } else {
            try {
                // This branch runs only when rotation is non-zero, so initCoordinateSystem has set
                // a non-null target; the corners go from degrees to radians and then into that
                // system.
                IlvCoordinateTransformation kernelToCoord =
                    IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                                                                     coordinateSystem);
                upperLeftCorner.x = IlvProjectionUtil.DegreeToRadian(upperLeftLon);
                upperLeftCorner.y = IlvProjectionUtil.DegreeToRadian(upperLeftLat);
                upperLeftCorner = kernelToCoord.transform(upperLeftCorner, null);
                lowerRightCorner.x = IlvProjectionUtil.DegreeToRadian(lowerRightLon);
                lowerRightCorner.y = IlvProjectionUtil.DegreeToRadian(lowerRightLat);
                lowerRightCorner = kernelToCoord.transform(lowerRightCorner, null);
            } catch (IlvProjectionException ex) {
            }
            // Each sub-frame covers a sixth of the frame width and height.
            subFrameWidth = (lowerRightCorner.x - upperLeftCorner.x) / 6;
            subFrameHeight = (upperLeftCorner.y - lowerRightCorner.y) / 6;
        }
    }

    private void readCompressionHeader()
        throws IOException, IlvMapFormatException {
        int compressionRatio = input.readBigUnsignedShort();
        // Compression algorithm version
        int compressionVersion = input.readBigUnsignedShort();
        // Any version other than 4 rejects the frame; the ratio is read only to move past it.
        if (compressionVersion != 4)
            throw new IlvMapFormatException("Bad compression Section");
    }

    private void readColorTables()
        throws IOException, IlvMapFormatException {
        IlvMapInput input = this.input;

        input.skipBytes(6);


        colorTables = new int[4][4096];
        int[][] colorTables = this.colorTables;
        int i;
        for (i = 0; i < 4; i++) {
            // Each of the four sub-section headers holds a value that is read and ignored, a count
            // that must be 4096, and eight skipped bytes.
            input.readBigUnsignedShort();
            long nbColorGroups = input.readBigUnsignedInt();
            if (nbColorGroups != 4096L)
                throw new IlvMapFormatException("Bad compression sub section");
            input.skipBytes(8);
        }
        // The four tables follow the headers back to back, table 0 first.
        for (i = 0; i < 4; i++)
            for (int j = 0; j < 4096; j++) {
                colorTables[i][j] = input.readBigInt();
            }
    }

    private void readLocationTable()
        throws IOException, IlvMapFormatException {
        IlvMapInput input = this.input;

        // Layout after six skipped bytes: section count, two skipped bytes, the total length to
        // check, then one type, length and location entry per section.
        input.skipBytes(6);
        sectionCount = input.readBigUnsignedShort();

        input.skipBytes(2);

        int locationTableLength = input.readBigInt();
        long sectionLength, sectionSize = 0;
        long[][] sections = new long[sectionCount][2];
        this.sections = sections;
        for (int i = 0; i < sectionCount; i++) {
            int sectionType = input.readBigUnsignedShort();
            sectionLength = input.readBigUnsignedInt();
            sections[i][0] = sectionType;

            sectionSize += sectionLength;
            // Physical location of the section in the file.
            sections[i][1] = input.readBigUnsignedInt();
        }

        // The sum of the entry lengths must equal the declared total; for example lengths 10 and
        // 20 require a total of 30.
        if (sectionSize != locationTableLength)
            throw new IlvMapFormatException("bad format: location section incorrect");

    }

    private void readGeoreference()
        throws IOException {
        IlvMapInput input = this.input;

        // Four latitude and longitude pairs in degrees, then two values that are skipped, then
        // rotation and shear.
        upperLeftLat = input.readBigDouble();
        upperLeftLon = input.readBigDouble();
        secondLat = input.readBigDouble();
        secondLon = input.readBigDouble();
        thirdLat = input.readBigDouble();
        thirdLon = input.readBigDouble();
        lowerRightLat = input.readBigDouble();
        lowerRightLon = input.readBigDouble();
        input.readBigDouble();
        input.readBigDouble();

        rotation = input.readBigDouble();
        shear = input.readBigDouble();
    }

    private void skipToSignature()
        throws IOException, IlvMapFormatException {
        // HEADER: SIGNATURE SECTION

        try {
            // Reads one byte at a time until the eleven signature characters appear in sequence;
            // after a mismatch a new attempt starts with the following byte.
            while (true) {
                if (input.readByte() == (byte)'M')
                    if (input.readByte() == (byte)'I')
                        if (input.readByte() == (byte)'L')
                            if (input.readByte() == (byte)'-')
                                if (input.readByte() == (byte)'C')
                                    if (input.readByte() == (byte)'-')
                                        if (input.readByte() == (byte)'8')
                                            if (input.readByte() == (byte)'9')
                                                if (input.readByte() == (byte)'0')
                                                    if (input.readByte() == (byte)'3')
                                                        if (input.readByte() == (byte)'8') {
                                                            break;
                                                        }
            }
        } catch (EOFException ex) {
            // Running out of input before the signature is found rejects the data as a frame.
            throw new IlvMapFormatException("not a CADRG frame");
        }

        // Skip the header fields up to the section offset.
        input.skipBytes(17);

        // SIGNATURE-SECTION-OFFSET
        int SECTION_OFFSET = input.readBigInt();

        // SKIP TO START OF NEXT SECTION
        input.setLocation(SECTION_OFFSET);
    }

    /**
     * With zero rotation no coordinate system is set, matching isGeoreferenced; otherwise the same
     * corner test as IlvCADRGCoverage chooses WGS84 geographic coordinates or a polar azimuthal
     * equidistant system built on a radian-based WGS84 geographic system.
     */
    private void initCoordinateSystem(double upperLeftLon,
                                      double upperRightLon,
                                      double upperLeftLat,
                                      double lowerLeftLat) {
        if (rotation == 0) {
            coordinateSystem = null;
            return;
        }
        if (upperLeftLon == upperRightLon && upperLeftLat == lowerLeftLat) {
            coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
        } else {
            IlvProjection projection =
                new IlvAzimuthalEquidistantProjection();
            if (upperLeftLat > 0)
                projection.setLLCenter(0, Math.PI / 2);
            else
                projection.setLLCenter(0, -(Math.PI / 2));
            IlvGeographicCoordinateSystem geoCs =
                new IlvGeographicCoordinateSystem("Earth coordinate",
                                                  IlvHorizontalShiftDatum.WGS84,
                                                  new IlvMeridian("", 0, IlvAngularUnit.RADIAN),
                                                  IlvAngularUnit.RADIAN,
                                                  null);
            coordinateSystem =
                new IlvProjectedCoordinateSystem("CADRG polar coordinate system",
                                                 geoCs, projection, projection.getUnit(),
                                                 "X", "Y");
        }
    }

    /**
     * Returns the coordinate system for the coordinates in the feature.
     * @return the coordinate system for the coordinates in the feature.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Returns the upper-left corner of the bounding box surrounding this feature.
     * @return the upper-left corner of the bounding box surrounding this feature.
     */
    public IlvCoordinate getUpperLeftCorner() {
        // A copy, so callers cannot move the stored corner; the corner exists only after initImage
        // has run.
        return new IlvCoordinate(upperLeftCorner);
    }

    public IlvCoordinate getLowerRightCorner() {
        return new IlvCoordinate(lowerRightCorner);
    }

    /**
     * Returns a renderer that knows how to paint this feature.
     * @return a renderer that knows how to paint this feature.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultImageRenderer();
    }

    /**
     * Disposes the <code>IlvCADRGFrameReader</code>.
     * <p>You should always call this method to release all the internal resources used
     * while reading the feature. In particular, it closes the file if the reader
     * is reading from a file.
     */
    public void dispose() {
        // FLUSH COLOR TABLES
        colorTables = null;
        sections = null;
        sectionDone = null;

        extraBytes = null;

        subFrameOffsets = null;
        // Both kinds of input are closed and cleared, and an IOException while closing is ignored;
        // input is cleared too, so later reads find no input.
        try {
            if (urlStream != null)
                urlStream.close();
            urlStream = null;
            if (randomFile != null)
                randomFile.finalize();
            randomFile = null;
        } catch (IOException ex) {
        }
        input = null;
    }

    public void finalize() {
        // Runs dispose on collection; if dispose already ran, the fields are null and nothing more
        // is closed.
        dispose();
    }

    // Methods implemented from IlvMapFeatureIterator
    public IlvMapFeature getNextFeature()
        throws IOException {
        // All 36 sub-frames done: null ends the iteration.
        if (nextSubFrame >= 36)
            return null;

        // Missing sub-frames are skipped without reading any bytes, recursing at most 36 times.
        if (!isSubFrameValid(nextSubFrame)) {
            nextSubFrame++;
            return getNextFeature();
        }
        // The raster is read sequentially from the current position; subFrameOffsets only decide
        // which sub-frames are skipped.
        byte[] imageArray = readNextSubFrameRaster();

        // sets the image raster.
        image.imageProducer =
            new MemoryImageSource(256, 256, colorModel, imageArray,
                                  0, 256);
        // Sets the image location
        image.upperLeftCorner = getUpperLeftCorner(nextSubFrame);
        image.lowerRightCorner = getLowerRightCorner(nextSubFrame);
        nextSubFrame++;
        return feature;
    }

    /**
     * Reads and decompresses the raster of the next sub-frame as
     * 256 x 256 color indexes.
     */
    public byte[] readNextSubFrameRaster()
        throws IOException {
        byte[] bytes = new byte[256 * 256];
        IlvMapInput input = this.input;
        int[][] colorTables = this.colorTables;

        int i, j, k;
        int offset;
        int color;
        // 64 by 64 blocks of 4 × 4 pixels make 256 × 256; each pass of j reads three bytes holding
        // two 12-bit codes for two adjacent blocks, 6144 bytes per sub-frame.
        for (i = 0; i < 64; i++) {
            for (j = 0; j < 64; j += 2) {

                int n0 = 0;
                int n1 = 0;
                int n2 = 0;
                int n3 = 0;

                n0 = input.readUnsignedByte();
                n1 = input.readUnsignedByte();
                n2 = input.readUnsignedByte();

                // Sets the first four pixels.
                n0 <<= 4;
                // The first code is the first byte followed by the high nibble of the second;
                // bytes 0x12, 0x34, 0x56 give codes 0x123 and 0x456.
                n0 |= ((n1 >> 4) & 0x0f);
                for (k = 0; k < 4; k++) {
                    color = colorTables[k][n0];
                    // Row k of the block lands on pixel row 4i + k; for i = 1, j = 2, k = 3 the
                    // offset is 7 × 256 + 8 = 1800.
                    offset = ((4 * i + k) * 256) + (4 * j);
                    // The int's bytes, highest first, become four adjacent palette indexes.
                    bytes[offset] = (byte)((color >> 24) & 0xff);
                    bytes[offset + 1] = (byte)((color >> 16) & 0xff);
                    bytes[offset + 2] = (byte)((color >> 8) & 0xff);
                    bytes[offset + 3] = (byte)(color & 0xff);
                }

                // Sets the following four pixels.
                n3 = (n1 & 0x0f);
                n3 <<= 8;
                n3 |= n2;
                for (k = 0; k < 4; k++) {
                    color = colorTables[k][n3];
                    offset = ((4 * i + k) * 256) + (4 * j);
                    // The second block starts four pixels to the right of the first.
                    bytes[offset + 4] = (byte)((color >> 24) & 0xff);
                    bytes[offset + 5] = (byte)((color >> 16) & 0xff);
                    bytes[offset + 6] = (byte)((color >> 8) & 0xff);
                    bytes[offset + 7] = (byte)(color & 0xff);
                }
            }
        }
        return bytes;
    }

    /**
     * Returns true if the frame has a non-zero georeference value.
     */
    public boolean isGeoreferenced() {
        return rotation != 0;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Returns the upper-left corner of the selected sub-frame.
     */
    public IlvCoordinate getUpperLeftCorner(int i) {
        // Sub-frames are numbered row by row, column i % 6 and row i / 6; for i = 8, column 2 and
        // row 1 give (x + 2w, y - h).
        return new IlvCoordinate(upperLeftCorner.x + (i % 6) * subFrameWidth,
                                 upperLeftCorner.y - (i / 6) * subFrameHeight);
    }

    /**
     * Returns the lower-right corner of the selected sub-frame.
     */
    public IlvCoordinate getLowerRightCorner(int i) {
        // For i = 8 the lower-right corner is (x + 3w, y - 2h).
        return new IlvCoordinate(upperLeftCorner.x + ((i % 6) + 1) * subFrameWidth,
                                 upperLeftCorner.y - ((i / 6) + 1) * subFrameHeight);
    }

    /**
     * Returns false if the sub-frame at the given index is marked as missing.
     */
    public boolean isSubFrameValid(int index) {
        // Treated as present when no offsets were read or the index is outside 0 to 35; only the
        // value 4294967295, which is 2^32 - 1, marks a sub-frame as missing.
        if (subFrameOffsets != null && index >= 0 && index < 36)
            if (subFrameOffsets[index] == 4294967295L)
                return false;
        return true;
    }

}
