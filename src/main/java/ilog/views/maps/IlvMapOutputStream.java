package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An <code>IlvOutputStream</code> that manages an additional stream to store
 * raster data.<p>
 * This stream also stores the version number of the maps library
 * as a named property of the manager.
 */
public class IlvMapOutputStream
        extends IlvOutputStream {

    private final static String DEFAULT_FILE_SUFFIX = ".ivl";

    private final static String DEFAULT_IMAGE_SUFFIX = ".img";

    static final String IMAGE_FILENAME_PROPERTY_NAME = "imageFilename";
    private static final String savingMessage = IlvMapUtil
            .getString(IlvMapOutputStream.class, "IlvMapOutputStream.savingMessage"); // NOI18N
    /**
     * When false, only manager properties are saved, and the layer list is written empty.
     */
    private boolean writingObjects = false;
    private OutputStream output = null;

    private FileOutputStream imageStream = null;

    private String filename = null;

    /**
     * Maps each IlvRasterMappedBuffer to its Long offset in the image file, used to remap the
     * buffer once the file is closed.
     */
    private Hashtable bufferPositions = new Hashtable();

    /**
     * The name of a named property that is saved in the stream to store the version of the library.
     */
    public static final String VERSION_PROPERTY_NAME = "VersionPropertyName";
    /**
     * The name of a named property that is saved in the stream when the object contents are not written.
     */
    public static final String CONTENTS_NOT_SAVED_PROPERTY_NAME = "ContentsNotSavedPropertyName";
    /**
     * The name of a named property set on a manager specifying that
     * <code>IlvManagerLayer</code>s should not be recreated while 
     * reading a stream.
     */
    public static final String SKIP_MAPLAYER_CREATION_PROPERTY_NAME = "SkipMapLayerCreationPropertyName";

    /**
     * True when the image data went to filename + ".tmp" because the image file itself could not
     * be opened.
     */
    boolean imageStreamTemp = false;

    /**
     * Constructor.
     * @param output the main output stream.
     * @param filename the image filename.
     * @param binary whether the output stream is binary.
     */
    public IlvMapOutputStream(OutputStream output,
                              String filename,
                              boolean binary) {
        super(output, binary);
        this.output = output;
        this.filename = filename;
    }

    /**
     * Constructor.
     * @param filename the file name.
     * @param binary whether the output stream is binary.
     */
    public IlvMapOutputStream(String filename,
                              boolean binary)
            throws FileNotFoundException {
        // The main file keeps the given name; the raster data goes to a companion name derived by
        // withImageFileSuffix.
        this(new FileOutputStream(filename), withImageFileSuffix(filename),
             binary);
    }

    /**
     * Appends the current file suffix unless the name already ends with it, compared
     * case-insensitively. For example, "map" becomes "map.ivl" and "MAP.IVL" is kept.
     */
    static String withFileSuffix(String filename) {
        String newFilename = null;
        if (filename != null) {
            String suffix = IlvMapOutputStream.getFileSuffix();
            if (!filename.regionMatches(true, filename.length() - suffix.length(), suffix, 0, suffix.length())) {
                newFilename = filename + IlvMapOutputStream.getFileSuffix();
            } else {
                newFilename = filename;
            }
        }
        return newFilename;
    }

    /**
     * A name without the file suffix gets the image suffix appended, so "map" becomes "map.img".
     */
    static String withImageFileSuffix(String filename) {
        String newFilename = null;
        if (filename != null) {
            String imageSuffix = IlvMapOutputStream.getImageFileSuffix();
            String suffix = IlvMapOutputStream.getFileSuffix();
            if (!filename.regionMatches(true, filename.length() - suffix.length(), suffix, 0, suffix.length())) {
                newFilename = filename + IlvMapOutputStream.getImageFileSuffix();
            } else {
                newFilename = filename.substring(0, filename.length() - imageSuffix.length())
                              + IlvMapOutputStream.getImageFileSuffix();
            }
        }
        return newFilename;
    }

    /*
     * @see ilog.views.io.IlvOutputStream#write(ilog.views.IlvManagerLayer[], boolean)
     */
    public void write(IlvManagerLayer[] layers, boolean offset)
            throws IOException {
        IlvThreadedActivityMonitor mon =
                IlvThreadedActivityMonitorProperty
                        .GetThreadedActivityMonitor(getManager());
        // The progress values here (10 then 90) sit inside the 1 to 100 range reported by
        // write(IlvManager, boolean).
        if (isWritingObjects()) {
            mon.updateActivityProgress(this, 10, savingMessage); // NOI18N
            super.write(layers, offset);
            mon.updateActivityProgress(this, 90, savingMessage); // NOI18N
        } else {
            // Objects are not saved: write an empty layer list.
            flush();
            // In binary mode an empty layer list is a tag byte followed by a zero count; in text
            // mode it is an empty "Layers []" entry.
            if (getBinary()) {
                DataOutputStream data = new DataOutputStream(output);
                data.writeByte(40);
                data.writeInt(0);
            } else {
                output.write("\nLayers []\n".getBytes()); // NOI18N

            }
        }
    }

    /**
     * Only the main output is closed here; the image stream is closed by closeImageStream().
     */
    public void close() throws IOException {
        if (output != null) {
            output.close();
        }
    }

    /*
     * @see ilog.views.io.IlvOutputStream#write(ilog.views.IlvManager, boolean)
     */
    public void write(IlvManager manager,
                      boolean offset)
            throws IOException {
        IlvThreadedActivityMonitor mon = null;
        try {
            mon = IlvThreadedActivityMonitorProperty
                    .GetThreadedActivityMonitor(manager);
            // The version and the contents-not-saved flag are set before the superclass writes, so
            // they are saved with the manager's named properties.
            mon.updateActivityProgress(this, 1, savingMessage); // NOI18N
            // Write a property that stores the version number.
            manager.setNamedProperty(new IlvSingleValueNamedProperty(VERSION_PROPERTY_NAME,
                                                                     IlvMapsProduct.getVersion()));
            if (!isWritingObjects()) {
                manager.setNamedProperty(new IlvSingleValueNamedProperty(CONTENTS_NOT_SAVED_PROPERTY_NAME,
                                                                         true));
            } else {
                // Removed when objects are saved, so a flag left over from an earlier save does
                // not persist.
                manager.removeNamedProperty(CONTENTS_NOT_SAVED_PROPERTY_NAME);
            }

            super.write(manager, offset);
            // The image file is finalized only after every layer has registered its buffer
            // positions.
            closeImageStream();
        } finally {
            if (mon != null) {
                // 100 is reported even when writing fails, so the monitor is never left part way.
                mon.updateActivityProgress(this, 100, savingMessage); // NOI18N
            }
        }
    }

    /*
     * Closes the image stream.
     */
    public void closeImageStream()
            throws IOException {
        if (filename == null) {
            return;
        }
        // Works with two files: the target image file and its ".tmp" fallback.
        File file = new File(filename);
        File imgFile = new File(filename + ".tmp");
        boolean empty = false;
        if (imageStream != null) {
            imageStream.flush();
            imageStream.close();
            imageStream = null;
        } else {
            // No image stream was ever opened, so no raster data was written, and any existing
            // image file is deleted.
            empty = true;
        }

        // Close the buffers mapped on this file and free their memory.
        if (isWritingObjects()) {
            for (Enumeration e = bufferPositions.keys(); e.hasMoreElements();) {
                IlvRasterMappedBuffer buf = (IlvRasterMappedBuffer)e.nextElement();
                buf.closeMap();
            }
            IlvMapUtil.freeMemoryNow(null);
        }
        if (empty) {
            file.delete();
            return;
        }

        if (imageStreamTemp) {
            // The temporary file replaces the target: it is renamed if the target could be
            // deleted, and otherwise its contents are copied over the target.
            if (!file.delete()) {
                // The file could not be deleted: copy the temporary
                // contents into it.
                long l = imgFile.length();
                FileOutputStream out = new FileOutputStream(file);
                FileInputStream in = new FileInputStream(imgFile);
                FileChannel out2 = out.getChannel();
                FileChannel in2 = in.getChannel();
                out2.transferFrom(in2, 0, l);
                out.flush();
                out.close();
                in.close();
                imgFile.delete();
            } else {
                imgFile.renameTo(file);
            }
        }

        // An image file with nothing in it is deleted instead of kept.
        if (file.length() == 0) {
            // Nothing was written: remove the empty file.
            file.delete();
        } else {
            // Updates the offsets of the ByteBuffer objects pointing to this file.
            if (isWritingObjects()) {
                for (Enumeration e = bufferPositions.keys(); e
                        .hasMoreElements(); ) {
                    IlvRasterMappedBuffer buf =
                            (IlvRasterMappedBuffer)e.nextElement();
                    long position = ((Long)bufferPositions.get(buf)).longValue();
                    // Each buffer is reopened on the final file at the offset recorded for it.
                    buf.remap(filename, position);
                }
            }
        }
    }

    /**
     * Sets the <code>writingObjects</code> property
     */
    public void setWritingObjects(boolean writingObjects) {
        this.writingObjects = writingObjects;
    }

    /**
     * Checks the <code>writingObjects</code> property
     */
    public boolean isWritingObjects() {
        return this.writingObjects;
    }

    /**
     * Gets the image output stream.
     */
    public FileOutputStream getImageStream()
            throws FileNotFoundException {
        // Returns null when objects are not written, so callers must check before writing pixels.
        if (!isWritingObjects()) {
            return null;
        }
        if (imageStream == null) {
            // Opening a new image stream discards positions registered for any earlier one.
            bufferPositions.clear();
            imageStreamTemp = false;
            if (filename != null) {
                try {
                    imageStream = new FileOutputStream(filename);
                } catch (FileNotFoundException exc) {
                    // If the target cannot be opened, for example because it is still mapped, data
                    // goes to a ".tmp" file that closeImageStream moves into place.
                    imageStream =
                            new FileOutputStream(filename
                                    + ".tmp"); // NOI18N
                    imageStreamTemp = true;
                }
            }
        }
        return imageStream;
    }

    /**
     * Registers the final position of the image pixels of a mapped buffer.
     */
    public void registerMappedBufferPosition(IlvRasterMappedBuffer buffer,
                                             long position) {
        if (buffer != null) {
            bufferPositions.put(buffer, new Long(position));
        }
    }

    private static String fileSuffix = null;
    private static String imageFileSuffix = null;

    /**
     * Null restores the default suffix; a leading dot is added if missing, so "xyz" becomes
     * ".xyz".
     */
    public static void setFileSuffix(String fileSuffix) {
        IlvMapOutputStream.fileSuffix = fileSuffix;
        if (IlvMapOutputStream.fileSuffix == null) {
            return;
        }
        if (!IlvMapOutputStream.fileSuffix.startsWith(".")) // NOI18N
        {
            IlvMapOutputStream.fileSuffix = "." + IlvMapOutputStream.fileSuffix; // NOI18N
        }
    }

    public static String getFileSuffix() {
        return (fileSuffix != null) ? fileSuffix : DEFAULT_FILE_SUFFIX;
    }

    /**
     * Same rules as setFileSuffix: null means the default ".img", and a missing dot is added.
     */
    public static void setImageFileSuffix(String imageFileSuffix) {
        IlvMapOutputStream.imageFileSuffix = imageFileSuffix;
        if (IlvMapOutputStream.imageFileSuffix == null) {
            return;
        }
        if (!IlvMapOutputStream.imageFileSuffix.startsWith(".")) // NOI18N
        {
            IlvMapOutputStream.imageFileSuffix =
                    "." + IlvMapOutputStream.imageFileSuffix; // NOI18N
        }
    }

    public static String getImageFileSuffix() {
        return (imageFileSuffix != null) ? imageFileSuffix
                                         : DEFAULT_IMAGE_SUFFIX;
    }
}
