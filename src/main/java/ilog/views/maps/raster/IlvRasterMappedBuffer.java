package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the pixel values of an image.
 */
public class IlvRasterMappedBuffer implements IlvPersistentObject {
    private static final String performanceWarningKey = 
            IlvMapUtil.getString(IlvRasterMappedBuffer.class, 
                         "IlvRasterMappedBuffer.PerformanceWarning");
    
    /**
     * Access channel used to access the data. This access channel is not used if
     * value arrays were specified as parameter of the constructor.
     */
    private RandomAccessFile randomAccessFile;

    /**
     * Byte offset of the raster data in the access channel. In a persisted stream, -1 marks data
     * that could not be written.
     */
    private long position = 0;

    /**
     * Type constant used to indicate that the buffer stores byte values.
     * @see #getRasterDataType
     */
    public final static int BYTE_RASTER = 1;

    /**
     * Type constant used to indicate that the buffer stores int values.
     * @see #getRasterDataType
     */
    public final static int INT_RASTER  = 2;

    /**
     * Type constant used to indicate that the buffer stores short values.
     * @see #getRasterDataType
     */
    public final static int SHORT_RASTER = 3;

    private final static String sourceNameKey = "sourceName";

    private final static String typeKey = "type";

    private final static String swapKey = "swap";

    /**
     * Constant passed to setDefaultMemoryPolicy to request that memory mapped file be used to store pixel values.
     * @see #setDefaultMemoryPolicy
     */
    public static final int USE_MAP = 0;

    /**
     * Constant passed to setDefaultMemoryPolicy to request that pixel values be stored in memory arrays.
     * @see #setDefaultMemoryPolicy
     */
    public static final int USE_MEMORY = 1;

    private static int defaultMemoryPolicy = USE_MAP;

    /**
     * Pixel count below which buffers always stay in memory.
     */
    static private int memoryThreshold = 1000;

    private transient MappedByteBuffer mappedBuffer;

    private int arraySize;

    private transient byte[] bytes;
    
    /**
     * The array of int values (if the raster data are of INT_RASTER type) or null if the
     * provided data arrays belongs to a file.
     * @see #getRasterDataType
     */
    private transient int[] ints;

    private transient short[] shorts;

    /**
     * Determines whether the buffer is handled using a memory mapped file (USE_MAP)
     * or using arrays of pixels (USE_MEMORY).
     */
    protected int memoryManagement;

    /**
     * Determines whether the buffer store byte, int or short values. See BYTE_RASTER, INT_RASTER and SHORT_RASTER constants.
     * @see #getRasterDataType
     */
    private int rasterDataType;

    private final String sourceName;

    private transient File tempFile = null;

    private static final boolean debugEnabled = false;

    private final static String positionKey = "position";

    private final static String sizeKey = "size";

    /**
     * Shared by all buffers, so the performance warning is shown at most once.
     */
    static boolean showWarning = true;

    /**
     * Returns the default memory management policy used to access raster objects.
     * The default policy is USE_MAP.
     * Once the buffer are created, the policy cannot be changed.
     * @return {@link #USE_MAP} or {@link #USE_MEMORY}.
     * By default it returns {@link #USE_MAP}
     * @see #setDefaultMemoryPolicy
     */
    public static int getDefaultMemoryPolicy() {
        return defaultMemoryPolicy;
    }

    /**
     * Specifies the default memory management policy used to access raster objects.
     * This policy determines the memory management technique and the access methods used to access
     * the raster data of new IlvRasterMappedBuffer objects.
     * By default, the policy of the IlvRasterMappedBuffer objects is USE_MAP.
     * To disable the usage of memory mapped files, supply the policy 
     * {@link #USE_MEMORY}.
     * @param policy {@link #USE_MAP} or {@link #USE_MEMORY}.
     * @see #getDefaultMemoryPolicy
     */
    public static void setDefaultMemoryPolicy(int policy) {
        // Any value other than USE_MEMORY selects USE_MAP.
        if (policy == USE_MEMORY) {
            defaultMemoryPolicy = USE_MEMORY;
        } else {
            defaultMemoryPolicy = USE_MAP;
        }
    }

    /**
     * Constructor for Persistence.
     */
    public IlvRasterMappedBuffer(IlvInputStream stream) throws IlvReadFileException {
        sourceName = stream.readString(sourceNameKey);
        rasterDataType = stream.readInt(typeKey);

        position = stream.readLong(positionKey);

        // Position -1 is what write() stores when the pixels could not be written. No size field
        // follows it, so only the optional swap flag is read.
        if (position == -1) {
            arraySize = 0;
            try {
                // The swap field may be absent from the stream; in that case no byte swapping is
                // done.
                swapBytes = stream.readBoolean(swapKey);
            } catch (IlvFieldNotFoundException exc) {
                swapBytes = false;
            }
            return;
        }
        try {
            int size = stream.readInt(sizeKey);

            // try to use random access file.
            RandomAccessFile raf = null;
            boolean close = false;
            if (stream instanceof IlvMapInputStream) {
                String imageFile = ((IlvMapInputStream)stream).getImageFilename();
                if (imageFile != null) {
                    try {
                        // If the file cannot be opened, raf stays null, the stream is notified,
                        // and the NullPointerException path below runs.
                        raf = new RandomAccessFile(imageFile, "r");
                        close = true;
                    } catch (Exception e) {}
                } else {
                    raf = ((IlvMapInputStream)stream).getImageRandomAccessFile();
                }
                if (raf == null && position != -1) {
                    ((IlvMapInputStream)stream).notifyMissingRasterData();
                }
            }

            if (rasterDataType == SHORT_RASTER) {
                // The stream stores size in bytes, while arraySize counts pixels. For example, 800
                // bytes gives 400 SHORT pixels or 200 INT pixels.
                arraySize = size / 2;
            } else if (rasterDataType == INT_RASTER) {
                arraySize = size / 4;
            } else {
                arraySize = size;
            }
            try {
                if (raf == null) {
                    // Routes a missing file to the outer catch rather than the IOException
                    // handler, so the buffer ends with arraySize 0 and every read returns the pad
                    // value.
                    throw new NullPointerException();
                }
                FileChannel fc = raf.getChannel();
                // Maps size bytes starting at the raster's offset in the shared image file. A
                // mapping stays valid after its channel is closed, so closing the channel here is
                // safe when this constructor opened the file itself.
                mappedBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, position, size);
                if (close) {
                    fc.close();
                }
                raf = null;
            } catch (IOException mapException) {
                // The map failed, so the file is kept open and pixels are read by seeking to
                // position plus the pixel's byte offset.
                randomAccessFile = raf; // keep it open as we are going to access it
                if (showWarning) {
                    new IlvExceptionMessage(mapException, performanceWarningKey);
                    showWarning = false;
                }
            }
        } catch (Exception exc) {
            mappedBuffer = null;
            arraySize = 0;
            try {
                swapBytes = stream.readBoolean(swapKey);
            } catch (IlvFieldNotFoundException exc2) {
                swapBytes = false;
            }
            return;
        }
        try {
            // Read last because write() stores the swap flag after the size.
            swapBytes = stream.readBoolean(swapKey);
        } catch (IlvFieldNotFoundException exc2) {
            swapBytes = false;
        }
    }

    /**
     * Constructor for IlvRasterMappedBuffer.
     * @param sourceName Name used to create the temp file storing the raster data.
     * @param b Pixel values.
     */
    public IlvRasterMappedBuffer(String sourceName, byte b[]) {
        this.sourceName = sourceName;
        rasterDataType = BYTE_RASTER;
        setBytes(b);
    }

    public IlvRasterMappedBuffer(String sourceName, short s[]) {
        this.sourceName = sourceName;
        rasterDataType = SHORT_RASTER;
        setShorts(s);
    }

    public IlvRasterMappedBuffer(String sourceName, int rasterDataType, int size) {
        this.sourceName = sourceName;
        this.rasterDataType = rasterDataType;
        arraySize = size;
        // No pixel array is supplied. Storage is either the grown temp file mapping or arrays
        // loaded on first access.
        initMemoryManagement();
    }

    /**
     * Sets the array of byte values (not null only if the raster data are of BYTE_RASTER type)
     * @param a
     */
    public void setBytes(byte[] a) {
        bytes = a;
        arraySize = bytes.length;
        initMemoryManagement();
    }

    /**
     * Notify the creation of a buffer that store arraySize pixel values.
     */
    protected void initMemoryManagement() {
        // The policy is fixed when the buffer is created; changing the default later does not
        // affect existing buffers.
        memoryManagement = defaultMemoryPolicy;
        // Buffers under memoryThreshold pixels are always kept in arrays, whatever the default
        // policy.
        if (arraySize < memoryThreshold) {
            memoryManagement = USE_MEMORY;
        }

        if (memoryManagement != USE_MEMORY) {
            if (storeToTempFile()) {
                // Once the bytes are on disk, the array is released; reads then go through the map
                // or are reloaded by loadFromTempFile.
                bytes = null;
            } else {
                // If the temp file cannot be written, the buffer falls back to in-memory arrays.
                memoryManagement = USE_MEMORY;
            }
        }
    }

    /**
     * @return true if raster data has been correctly written to the temp file.
     */
    private boolean storeToTempFile() {
        try {
            FileOutputStream stream = new FileOutputStream(getTempFile());
            writeArray(stream);
            stream.close();
        } catch (IOException exc) {
            Logger logger = Logger.getLogger("ilog.views.maps", 
                                             "ilog.views.maps.messages");
            logger.log(Level.SEVERE, 
                       "RasterMappedBuffer.CannotWriteTempFile", 
                       new Object[] { exc });
            return false;
        }

        // Only USE_MAP maps the file; other policies just keep the data on disk until
        // loadFromTempFile reloads it.
        if (memoryManagement == USE_MAP) {
            // we memory map the temporary file
            int size = 0;
            if (bytes != null) {
                size = arraySize;
            } else if (shorts != null) {
                size = arraySize * 2;
            } else if (ints != null) {
                size = arraySize * 4;
            } else if (rasterDataType == BYTE_RASTER) {
                size = arraySize;
            } else if (rasterDataType == SHORT_RASTER) {
                size = arraySize * 2;
            } else {
                size = arraySize * 4;
            }

            try {
                randomAccessFile = new RandomAccessFile(getTempFile(), "rw");
            } catch (FileNotFoundException exc) {
                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.SEVERE, 
                           "RasterMappedBuffer.CannotWriteTempFile", 
                           new Object[] { exc });
                return false;
            }

            try {
                // Mapping READ_WRITE with a size beyond the file's length grows the file. This
                // gives the size-only constructor, whose temp file starts empty, room for
                // arraySize pixels.
                mappedBuffer = randomAccessFile.getChannel()
                    .map(FileChannel.MapMode.READ_WRITE, 0, size);
                // The mapping stays valid after the file is closed, so the file handle is released
                // immediately.
                randomAccessFile.close();
                randomAccessFile = null;

            } catch (FileNotFoundException exc) {

                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.SEVERE, 
                           "RasterMappedBuffer.CannotWriteTempFile", 
                           new Object[] { exc });
                return false;
            } catch (IOException mapException) {
                // The file stays open "rw" and true is still returned, so later reads and writes
                // go through seek on the temp file instead of the map.
                if (showWarning) {
                    new IlvExceptionMessage(mapException, performanceWarningKey);
                    showWarning = false;
                }
            }
        }

        return true;
    }

    /**
     * Writes ints and shorts high byte first, the same order used by readArray, by
     * MappedByteBuffer's default getInt/getShort and by RandomAccessFile. So swapBytes only
     * matters for data written in the other order.
     */
    private void writeArray(OutputStream stream) throws IOException {
        BufferedOutputStream output = new BufferedOutputStream(stream);
        if (rasterDataType == BYTE_RASTER) {
            if (bytes != null) {
                output.write(bytes);
            }
        } else if (rasterDataType == INT_RASTER) {
            if (ints != null) {
                for (int i = 0; i < arraySize; i++) {
                    int value = ints[i];
                    output.write((value >>> 24) & 0xFF);
                    output.write((value >>> 16) & 0xFF);
                    output.write((value >>>  8) & 0xFF);
                    output.write((value >>>  0) & 0xFF);
                }
            }
        } else if (rasterDataType == SHORT_RASTER) {
            if (shorts != null) {
                for (int i = 0; i < arraySize; i++) {
                    short value = shorts[i];
                    output.write((value >>> 8) & 0xFF);
                    output.write((value >>> 0) & 0xFF);
                }
            }
        }
        output.flush();
    }

    public void setShorts(short s[]) {
        shorts = s;
        arraySize = s.length;
        initMemoryManagement();
    }

    /**
     * Creates a buffer mapping the raster data stored in the specified file.
     */
    public IlvRasterMappedBuffer(String sourceName, int size, String filename, int rasterDataType) {
        this.sourceName = sourceName;
        arraySize = size;
        this.rasterDataType = rasterDataType;

        // Size is a pixel count and is converted to bytes before mapping.
        memoryManagement = USE_MAP;
        try {
            randomAccessFile = new RandomAccessFile(filename, "r");
            if (rasterDataType == SHORT_RASTER) {
                size *= 2;
            } else if (rasterDataType == INT_RASTER) {
                size *= 4;
            }
        } catch (IOException exc) {
            Logger logger = Logger.getLogger("ilog.views.maps", 
                                             "ilog.views.maps.messages");
            logger.log(Level.SEVERE, 
                       "RasterMappedBuffer.CannotWriteTempFile", 
                       new Object[] { exc });
            return;
        }

        try {
            mappedBuffer = randomAccessFile.getChannel()
                .map(FileChannel.MapMode.READ_ONLY, 0, size);
            randomAccessFile.close();
            randomAccessFile = null;
        } catch (IOException mapException) {
            if (showWarning) {
                new IlvExceptionMessage(mapException, performanceWarningKey);
                showWarning = false;
            }
        }
    }

    /**
     * Creates a buffer by copying the raster data read from the URL into a
     * temporary file and mapping that file.
     */
    public IlvRasterMappedBuffer(String sourceName, int size, URL url, int rasterDataType) {
        this.sourceName = sourceName;
        arraySize = size;
        this.rasterDataType = rasterDataType;

        memoryManagement = USE_MAP;
        try {
            InputStream stream = new BufferedInputStream(url.openStream());
            // The URL contents are copied into a temp file so they can be mapped like a local
            // file.
            File tempFile = IlvRasterTemporaryFileManager.createTempFile(this, sourceName);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile));

            byte[] buffer = new byte[size];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            stream.close();
            output.flush();
            output.close();
            randomAccessFile = new RandomAccessFile(tempFile, "r");
            if (rasterDataType == SHORT_RASTER) {
                size *= 2;
            } else if (rasterDataType == INT_RASTER) {
                size *= 4;
            }
        } catch (IOException exc) {
            Logger logger = Logger.getLogger("ilog.views.maps", 
                                             "ilog.views.maps.messages");
            logger.log(Level.SEVERE, 
                       "RasterMappedBuffer.CannotWriteTempFile", 
                       new Object[] { exc });
            return;
        }

        try {
            mappedBuffer = randomAccessFile.getChannel()
                .map(FileChannel.MapMode.READ_ONLY, 0, size);
            randomAccessFile.close();
            randomAccessFile = null;
        } catch (IOException mapException) {
            if (showWarning) {
                new IlvExceptionMessage(mapException, performanceWarningKey);
                showWarning = false;
            }
        }
    }

    public void setInts(int i[]) {
        ints = i;
        arraySize = i.length;
        initMemoryManagement();
    }

    /**
     * @return Number of pixel values stored in the IlvRasterMappedBuffer.
     */
    public int getArraySize() {
        return arraySize;
    }

    /**
     * Constructor for IlvRasterMappedBuffer.
     * @param sourceName Name used to create the temp file storing the raster data.
     * @param i Pixel values.
     */
    public IlvRasterMappedBuffer(String sourceName, int i[]) {
        this.sourceName = sourceName;
        rasterDataType = INT_RASTER;
        setInts(i);
    }

    /**
     * Clear all internal fields, close memory maped file and delete temporary file.
     */
    public void clear() {
        // The field is cleared before releasing, so a second clear (for example from finalize)
        // takes the other branch and does not release the same file twice.
        if (tempFile != null) {
            File tempFile = this.tempFile;
            this.tempFile = null;
            IlvRasterTemporaryFileManager.releaseBuffer(this, tempFile);
        } else {
            closeMap();
        }
        bytes = null;
        ints = null;
        shorts = null;
    }

    /**
     * Closes memory mapped file.
     */
    public void closeMap() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException exc) {
                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.WARNING, 
                           "RasterMappedBuffer.CannotClose", 
                           new Object[] { exc });
            }
            randomAccessFile = null;
        }
        mappedBuffer = null;
        tempFile = null;
    }

    /**
     * @return the byte pixel of the index-th stored pixel.
     * If the specified pixel does not exist in the buffer, returns the pad parameter value.
     */
    public int getBytePixel(int index, int pad) {
        if (rasterDataType != BYTE_RASTER) {
            throw new IllegalArgumentException("The raster data contains no byte pixel");
        }

        if (index < 0 || index >= arraySize) {
            return pad;
        }

        switch (memoryManagement) {
        case USE_MAP:
            if (randomAccessFile == null) {
                if (mappedBuffer == null) {
                    return pad;
                }
                return mappedBuffer.get(index);
            }
            try {
                // Position is the raster's offset inside a shared image file. For example, index
                // 10 at position 1000 seeks to 1010.
                randomAccessFile.seek(index + position);
                return (randomAccessFile.read() & 0xFF);
            } catch (IOException exc) {
                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.SEVERE, 
                           "RasterMappedBuffer.CannotRead", 
                           new Object[] { exc });
                return 0;
            }
            default: loadFromTempFile();
            return bytes[index];
        }
    }

    /**
     * Maps the raster data from the specified random access file, starting at the
     * specified position.
     * @param raf
     * @param pos
     */
    public void remap(RandomAccessFile raf, long pos) {
        if (raf == null) {
            return;
        }

        position = pos;

        int size = arraySize;
        if (rasterDataType == SHORT_RASTER) {
            size *= 2;
        } else if (rasterDataType == INT_RASTER) {
            size *= 4;
        }

        // The position is updated whatever the policy; only USE_MAP buffers are actually remapped.
        if (memoryManagement == USE_MAP) {
            // we memory map the temporary file
            try {
                mappedBuffer = raf.getChannel()
                    .map(FileChannel.MapMode.READ_ONLY, position, size);
                // The previous seek-access file is closed only once the new mapping succeeded.
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                randomAccessFile = null;
            } catch (IOException mapException) {
                // On failure the caller's file is adopted for seek access, so the caller must not
                // close it.
                randomAccessFile = raf;
                if (showWarning) {
                    new IlvExceptionMessage(mapException, performanceWarningKey);
                    showWarning = false;
                }
            }
        }
    }

    public void remap(String filename, long position) throws FileNotFoundException {
        RandomAccessFile raf = new RandomAccessFile(filename, "r");
        remap(raf, position);
        // The file is closed only when remap did not keep it for seek access.
        if (raf != null && randomAccessFile == null) {
            try {
                raf.close();
            } catch (IOException ioe) {}
        }
    }

    private boolean swapBytes;

    /**
     * Reverses the two bytes, e.g. 0x1234 becomes 0x3412. The mask stops the sign bit of a
     * negative value from leaking into the low byte.
     */
    static short swapShort(short value) {
        return (short)((value << 8) | ((value >> 8) & 0xff));
    }

    /**
     * Swaps each half and exchanges them, e.g. 0x11223344 becomes 0x44332211. The mask drops the
     * sign extension of the low result.
     */
    static int swapInt(int value) {
        return ((swapShort((short)value) << 16) | (swapShort((short)(value >> 16)) & 0xffff));
    }

    /**
     * @return True if short or int data must be swap. This is used to handle endianity conversions.
     */
    public boolean isSwapBytes() {
        return swapBytes;
    }

    /**
     * @param swapBytes Set whether short or int data is swap.
     */
    public void setSwapBytes(boolean swapBytes) {
        this.swapBytes = swapBytes;
    }

    /**
     * @return the int pixel of the index-th stored pixel.
     * If the specified pixel does not exist in the buffer, returns the pad parameter value.
     */
    public int getIntPixel(int index, int pad) {
        // Out-of-range indexes return pad instead of throwing.
        if (index < 0 || index >= arraySize) {
            return pad;
        }

        switch (memoryManagement) {
        case USE_MAP:
            if (randomAccessFile == null) {
                if (mappedBuffer == null) {
                    return pad;
                }
                if (rasterDataType == BYTE_RASTER) {
                    return (mappedBuffer.get(index) & 0xFF);
                }
                if (rasterDataType == INT_RASTER) {
                    // Byte offset is four times the index, e.g. index 10 reads bytes 40 to 43.
                    int res = mappedBuffer.getInt(index * 4); 
                    return swapBytes ? swapInt(res) : res;
                }
                short res = mappedBuffer.getShort(index * 2);
                return swapBytes ? swapShort(res) : res;
            }
            try {
                if (rasterDataType == BYTE_RASTER) {
                    randomAccessFile.seek(index + position);
                    return (randomAccessFile.read() & 0xFF);
                }
                if (rasterDataType == INT_RASTER) {
                    // For example, index 10 at position 1000 seeks to 1040.
                    randomAccessFile.seek(index * 4 + position);
                    int res = randomAccessFile.readInt();
                    return swapBytes ? swapInt(res) : res;
                }
                randomAccessFile.seek(index * 2 + position);
                short res = randomAccessFile.readShort();
                return swapBytes ? swapShort(res) : res;
            } catch (IOException exc) {
                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.SEVERE, 
                           "RasterMappedBuffer.CannotRead", 
                           new Object[] { exc });
                return pad;
            }
            // Covers USE_MEMORY; the array is reloaded from the temp file only if it is missing.
            default: loadFromTempFile();
            if (rasterDataType == BYTE_RASTER) {
                return bytes[index] & 0xFF;
            }
            if (rasterDataType == INT_RASTER) {
                return ints[index];
            }
            return shorts[index];
        }
    }

    /**
     * Determines whether the buffer stores byte, int or short values.
     * Possible values are: <ul><li>BYTE_RASTER</li><li>SHORT_RASTER</li><li>INT_RASTER.</li></ul>
     */
    public int getRasterDataType() {
        return rasterDataType;
    }

    /**
     * Writes the pixels into the map output stream's image stream and stores where they start and
     * how many bytes they take. If anything fails, position -1 is stored, which the persistence
     * constructor reads as no data.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(sourceNameKey, sourceName);
        stream.write(typeKey, rasterDataType);
        FileOutputStream out = null;
        boolean notifyInMap = false;
        try {
            // Pixels only go to the image stream when objects are being written. Otherwise out
            // stays null and the failure path stores -1.
            if (stream instanceof IlvMapOutputStream && ((IlvMapOutputStream)stream).isWritingObjects()) {
                out = ((IlvMapOutputStream)stream).getImageStream();
                notifyInMap = true;
            }
            if (out != null) {
                // Start offset of this raster inside the image file. It is later used as the base
                // for seek and map.
                position = out.getChannel().position();
            }
            stream.write(positionKey, position);
            if (notifyInMap) {
                ((IlvMapOutputStream)stream).registerMappedBufferPosition(this, position);
            }
            if (mappedBuffer != null) {
                // Sends the no-output-stream case to the catch below so position -1 is recorded.
                if (out == null) throw new NullPointerException();
                FileChannel channel = out.getChannel();
                // Rewinds so the whole mapping is copied from index 0, whatever relative puts
                // moved the buffer position.
                mappedBuffer.rewind();
                channel.write(mappedBuffer);
            } else {
                loadFromTempFile();
                writeArray(out);
            }
            // Bytes written since the start offset. For example, starting at 4096 with 1000 ints
            // ends at 8096, so size is 4000.
            stream.write(sizeKey, (int) (out.getChannel().position() - position));
        } catch (Exception exc) {
            stream.write(positionKey, -1L);
        }
        stream.write(swapKey, swapBytes);
    }

    /**
     * @return java.io.File
     */
    private File getTempFile() {
        // The temp file is created once and reused; null is returned if creation fails.
        if (tempFile == null) {
            try {
                tempFile = IlvRasterTemporaryFileManager.createTempFile(this, sourceName);
            } catch (IOException exc) {
                Logger logger = Logger.getLogger("ilog.views.maps", 
                                                 "ilog.views.maps.messages");
                logger.log(Level.SEVERE, 
                           "RasterMappedBuffer.CannotCreateTempFile", 
                           new Object[] { exc });
            }
        }
        return tempFile;
    }

    public interface JITDataLoader {
        public void loadData(IlvRasterMappedBuffer buffer, IlvRasterProperties properties);
        public void unloadData(IlvRasterMappedBuffer buffer, IlvRasterProperties properties);
    }

    JITDataLoader loader;

    public void setLoader(JITDataLoader loader) {
        this.loader = loader;
    }

    public JITDataLoader getLoader() {
        return loader;
    }

    private void loadFromTempFile() {
        try {
            // Reloads only when the array for the current type is missing, so repeated pixel
            // access reads the file once.
            if (rasterDataType == BYTE_RASTER && bytes == null || rasterDataType == INT_RASTER
                && ints == null || rasterDataType == SHORT_RASTER && shorts == null) {
                if (rasterDataType == BYTE_RASTER) {
                    // The array is allocated before the file is opened. If reading fails, it stays
                    // allocated with zeros, and later calls do not retry.
                    bytes = new byte[arraySize];
                }
                if (rasterDataType == SHORT_RASTER) {
                    shorts = new short[arraySize];
                }
                if (rasterDataType == INT_RASTER) {
                    ints = new int[arraySize];
                }

                FileInputStream stream = new FileInputStream(getTempFile());
                readArray(stream);

                stream.close();
            }
        } catch (FileNotFoundException exc) {
            Logger logger = Logger.getLogger("ilog.views.maps", 
                                             "ilog.views.maps.messages");
            logger.log(Level.SEVERE, 
                       "RasterMappedBuffer.CannotReadTempFile", 
                       new Object[] { exc });
        } catch (IOException exc) {
            Logger logger = Logger.getLogger("ilog.views.maps", 
                                             "ilog.views.maps.messages");
            logger.log(Level.SEVERE, 
                       "RasterMappedBuffer.CannotReadTempFile", 
                       new Object[] { exc });
        }
    }

    private void readArray(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream);
        if (rasterDataType == BYTE_RASTER) {
            in.read(bytes);
        }
        if (rasterDataType == INT_RASTER) {
            for (int i = 0; i < ints.length; i++) {
                int p1 = in.read();
                int p2 = in.read();
                int p3 = in.read();
                int p4 = in.read();
                if ((p1 | p2 | p3 | p4) < 0) {
                    break;
                }
                // Rebuilds a big-endian int, e.g. bytes 0x12 0x34 0x56 0x78 give 0x12345678.
                ints[i] = ((p1 << 24) + (p2 << 16) + (p3 << 8) + (p4 << 0));
            }
        }

        if (rasterDataType == SHORT_RASTER) {
            for (int i = 0; i < shorts.length; i++) {
                int p1 = in.read();
                int p2 = in.read();
                if ((p1 | p2) < 0) {
                    break;
                }
                shorts[i] = (short)((p1 << 8) + (p2 << 0));
            }
        }
    }

    /**
     * Releases the temp file or open file when the buffer is collected.
     */
    protected void finalize() throws Throwable {
        clear();
    }

    /**
     * Sets the pixel value at the specified index.
     * @param index
     * @param newInt
     * @exception IOException if values cannot be set.
     */
    public void putIntPixel(int index, int newInt) throws IOException {
        // Out-of-range indexes are ignored silently.
        if (index < 0 || index >= arraySize) {
            return;
        }

        switch (memoryManagement) {
        case USE_MAP:
            // Only a mapping created READ_WRITE over the buffer's own temp file accepts puts.
            // Read-only mappings throw ReadOnlyBufferException.
            if (randomAccessFile == null) {
                if (rasterDataType == BYTE_RASTER) {
                    if (index != -1) {
                        // The value is narrowed to its low bits, e.g. 0x1FF is stored as the byte
                        // 0xFF.
                        mappedBuffer.put(index, (byte)newInt);
                    } else {
                        mappedBuffer.put((byte)newInt);
                    }
                } else if (rasterDataType == INT_RASTER) {
                    if (index != -1) {
                        mappedBuffer.putInt(index * 4, newInt);
                    } else {
                        mappedBuffer.putInt(newInt);
                    }
                } else {
                    if (index != -1) {
                        mappedBuffer.putShort(index * 2, (short)newInt);
                    } else {
                        mappedBuffer.putShort((short)newInt);
                    }
                }
                return;
            }
            if (rasterDataType == BYTE_RASTER) {
                if (index != -1) {
                    randomAccessFile.seek(index + position);
                }
                randomAccessFile.writeByte(newInt);
            } else if (rasterDataType == INT_RASTER) {
                if (index != -1) {
                    randomAccessFile.seek(index * 4 + position);
                }
                randomAccessFile.writeInt(newInt);
            } else {
                if (index != -1) {
                    randomAccessFile.seek(index * 2 + position);
                }
                randomAccessFile.writeShort((short)newInt);
            }
            break;
            default: loadFromTempFile();
            if (rasterDataType == BYTE_RASTER) {
                bytes[index] = (byte)newInt;
            } else if (rasterDataType == INT_RASTER) {
                ints[index] = newInt;
            } else {
                shorts[index] = (short)newInt;
            }
            break;
        }
    }

    /**
     * Sets a byte pixel.
     * @param index
     * @param value
     * @exception IOException if values cannot be set.
     */

    public void putBytePixel(int index, byte value) throws IOException {
        if (rasterDataType != BYTE_RASTER) {
            throw new IOException("The raster data contains no byte pixel");
        }
        if (index < 0 || index >= arraySize) {
            return;
        }
        switch (memoryManagement) {
        case USE_MAP:
            if (randomAccessFile == null) {
                if (index != -1) {
                    mappedBuffer.put(index, value);
                } else {
                    mappedBuffer.put(value);
                }
                return;
            }
            if (index != -1) {
                randomAccessFile.seek(index + position);
            }
            randomAccessFile.writeByte(value);
            break;
            default: loadFromTempFile();
            bytes[index] = value;
            break;
        }
    }

    /**
     *  @return the current position of the image raster in the access channel.
     */
    public long getAccessChannelPosition() {
        return position;
    }
}
