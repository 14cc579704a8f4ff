/*
 * Resolves a data path named in a map file to a usable file path. IlvMapDataPathManager is asked
 * first; if it gives nothing and the base URL uses the file protocol, the path is tried relative
 * to the directory holding that file and kept only when a file exists there. In every other case
 * the path is returned unchanged.
 */
package ilog.views.maps.internalutil;

import ilog.views.maps.format.IlvMapDataPathManager;

import java.io.File;
import java.net.URL;

public class LODResolver
{

    public static String ResolvePath(URL url, String path)
    {
        String filePath = IlvMapDataPathManager.ResolvePath(path);
        if(filePath != null)
            return filePath;
        if(url != null && url.getProtocol().equals("file"))
        {
            String file = url.getFile();
            File f;
            try
            {
                // toURI decodes escapes such as %20 in the file name; if it fails, the raw string
                // from getFile is used instead.
                f = new File(url.toURI());
            }
            catch(Exception e)
            {
                f = new File(file);
            }
            String dir = f.getParent();
            if(dir != null)
            {
                String fileName = (new StringBuffer()).append(dir).append(java.io.File.separator).append(path).toString();
                try
                {
                    File handle2 = new File(fileName);
                    // Example: base file:/data/maps/index.lod and path tiles/a.img give
                    // /data/maps/tiles/a.img if that file exists, otherwise tiles/a.img.
                    if(!handle2.exists())
                        fileName = path;
                }
                catch(SecurityException se)
                {
                    // A security manager that denies the existence check gives the same result as
                    // a missing file.
                    fileName = path;
                }
                return fileName;
            }
            return path;
        } else
        {
            return path;
        }
    }

    public LODResolver()
    {
    }
}
