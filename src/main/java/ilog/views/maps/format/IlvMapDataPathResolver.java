package ilog.views.maps.format;

import java.net.URL;

/**
 * The interface of the objects that the {@link IlvMapDataPathManager} asks
 * to find the data files of the maps whose recorded path no longer points
 * to the file.
 * @see IlvMapDataPathManager#AddDataPathResolver
 * @see IlvDefaultDataPathResolver
 * @see ilog.views.maps.IlvClassPathResolver
 */
public interface IlvMapDataPathResolver {

    /**
     * Resolves a path name.
     * @param path The path name to resolve.
     * @return The path of an existing file, or <code>null</code> if this
     * resolver cannot resolve the path.
     */
    String resolvePath(String path);

    /**
     * Resolves a path name as a URL.
     * @param path The path name to resolve.
     * @return The URL, or <code>null</code> if this resolver cannot resolve
     * the path.
     */
    URL resolveURL(String path);
}
