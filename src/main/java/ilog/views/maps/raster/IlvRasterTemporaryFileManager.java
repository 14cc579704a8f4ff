package ilog.views.maps.raster;

import ilog.views.maps.IlvMapUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class is used to hold temporary files created to map large buffers in memory.
 */
public class IlvRasterTemporaryFileManager {
    static final String tempFilePrefix = "jvm";
    static final String tempFileSuffix = ".tmp";
    /**
     * The keys are weak, so a buffer that is garbage collected drops its entry without any
     * explicit release.
     */
    static final WeakHashMap bufferFiles = new WeakHashMap();

    // Initialize to remove leftover files from previous runs.
    static {
        cleanupOrphanedFiles();
    }        

    private IlvRasterTemporaryFileManager() {}

    // Creates a temporary file and store it in a WeakHashMap that associates the file with it owning buffer.
    static File createTempFile(final IlvRasterMappedBuffer buf, final String prefix) throws java.io.IOException {
        // The caller's prefix goes before the shared suffix. Every name then matches the prefix
        // and suffix filter used for orphan cleanup.
        final File tmpFile = File.createTempFile(tempFilePrefix, prefix + tempFileSuffix);
        tmpFile.deleteOnExit();
        synchronized (bufferFiles) {
            bufferFiles.put(buf, tmpFile);
        }
        return tmpFile;
    }

    // Helper to delete the associated temporary file if only it exists.
    private static void deleteFile(final File tmpFile) {
        try {
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        } catch (java.lang.SecurityException se) {
        }
    }

    // Unmaps the buffer and removes the associated temporary file.
    static void releaseBuffer(final IlvRasterMappedBuffer buf, final File tmpFile) {
        if (tmpFile == null)
            return;

        // The mapping is closed and memory freed before the delete, since some platforms refuse to
        // delete a file that is still mapped.
        buf.closeMap();
        IlvMapUtil.freeMemoryNow(null);
        deleteFile(tmpFile);
        synchronized (bufferFiles) {
            bufferFiles.remove(buf);
        }
    }

    // Closes all of the mapped buffers and removes the temporary files.
    public static void removeAllFiles() {
        synchronized (bufferFiles) {
            // The weak map is iterated while holding its lock, so concurrent puts and removes made
            // while holding that same lock cannot break the loop.
            for (IlvRasterMappedBuffer buf : (Set<IlvRasterMappedBuffer>) bufferFiles.keySet()) {
                buf.closeMap();
            }
            bufferFiles.clear();
        }
        // Outside the lock: the finalizers run here may release buffers, which takes the lock.
        IlvMapUtil.freeMemoryNow(null);
        IlvMapUtil.freeMemoryNow(null);

        cleanupOrphanedFiles();
    }

    // Removes the temporary files matching the prefix and suffix from the temp directory.
    static void cleanupOrphanedFiles() {

        File tmpDir = null;

        // We extract the temp directory from a temp file just created.
        try {
            // The probe file itself matches the filter and is deleted by the sweep below.
            tmpDir = File.createTempFile(tempFilePrefix, "a" + tempFileSuffix).getParentFile();
        } catch (java.io.IOException ioex) {
        } catch (java.lang.SecurityException se) {
        }

        if (tmpDir != null) {
            FileFilter filter = new FileFilter() {
                    public boolean accept(File file) {
                        return file.getName().startsWith(tempFilePrefix) && file.getName().endsWith(tempFileSuffix);
                    }
                };
            // listFiles returns null when the directory cannot be read. The loop below would then
            // throw outside any try.
            File[] children = tmpDir.listFiles(filter);
            tmpDir = null;
            IlvMapUtil.freeMemoryNow(null);
            for (int i = 0; i < children.length; i++) {
                try {
                    deleteFile(children[i]);
                } catch (Throwable t) {
                }
            }
        }
    }
}
