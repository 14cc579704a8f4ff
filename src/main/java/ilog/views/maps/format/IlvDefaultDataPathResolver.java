package ilog.views.maps.format;

import java.io.File;
import java.net.URL;

/**
 * The default IlvMapDataPathResolver implementation.
 */
public class IlvDefaultDataPathResolver implements IlvMapDataPathResolver {

    /**
     * Constructs a default data path resolver. This resolver simply concatenates
     * the path with the specified directory name.
     *
     * @param directory The resolver's root directory.
     */
    public IlvDefaultDataPathResolver(String directory) {
        // Rejecting null up front prevents every resolved path from starting with the text "null".
        if (directory == null) {
            throw new IllegalArgumentException("Null directory");
        } else {
            this.directory = directory;
        }
    }

    /**
     * Returns the joined path only if it exists on disk. A missing file, or a security check that
     * denies access, both give null.
     */
    public String resolvePath(String path) {
        String nPath = directory + File.separator + path;
        File c = new File(nPath);
        try {
            if (c.exists()) {
                return nPath;
            }
        } catch (SecurityException e) {
        }
        return null;
    }

    public URL resolveURL(String path) {
        URL url = null;
        try {
            // First tries the directory as a URL base. If that text does not form a URL, the path
            // alone is tried, and if that also fails the result is null.
            url = new URL(directory + "/" + path);
        } catch (Exception ex) {
            try {
                url = new URL(path);
            } catch (Exception ex2) {
                url = null;
            }
        }
        return url;
    }

    String directory;
}
