package ilog.views.maps;

import ilog.views.maps.format.IlvMapDataPathResolver;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This Java path resolver finds files in the classpath.
 */
public class IlvClassPathResolver
    implements IlvMapDataPathResolver
{
    /**
     * Resolves a path name.
     * @param pathName The path name.
     * @return A file name.
     * @see ilog.views.maps.format.IlvMapDataPathResolver#resolvePath
     */
    @Override
    public String resolvePath(String pathName)
    {
        // Looked up through the class loader that loaded this class.
        URL url = getClass().getClassLoader().getResource(pathName);
        if (url != null)
        {
            // The raw file part may still be percent-encoded; the URI path is decoded, so "%20"
            // becomes a space.
            String exFileName = url.getFile();
            try
            {
                exFileName = url.toURI().getPath();
            }
            catch (URISyntaxException e)
            {
                // Not a valid URI: keep the raw file part.
            }
            try
            {
                // The file seems to be correct, but it might not be
                // a local file (http protocol, for example). In this
                // case, we should return null.
                if (exFileName != null && new File(exFileName).exists())
                {
                    return exFileName;
                }
            }
            catch (SecurityException e)
            {
                // Unauthorized to access the classpath.
            }
        }
        return null;
    }


    /**
     * Resolves a file name.
     * @param fileName The file name.
     * @return A URL.
     * @see ilog.views.maps.format.IlvMapDataPathResolver#resolveURL
     */
    @Override
    public URL resolveURL(String fileName)
    {
        // Unlike resolvePath, this returns the URL even when it is not a local file.
        return getClass().getClassLoader().getResource(fileName);
    }
}
