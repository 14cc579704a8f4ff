/*
 * Serves map features tile by tile from a shape file set. On construction it opens a spatial index
 * that maps each tile column and row to record numbers, and reads the extent corners from the .shx
 * index. For each requested tile, getFeatureIterator looks up that tile's record numbers, opens a
 * new IlvShapeFileReader over the path or URL set, and wraps both in SHPTileReader, which fetches
 * each record by random access. The coordinate system and string encoding stored here are pushed
 * into every reader it creates. write saves the file names, and the stream constructor reads them
 * back in the same order.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLookAheadFeatureIterator;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.maps.internalutil.LODResolver;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.tiling.IlvTile;

import java.io.IOException;
import java.net.URL;

/**
 * This loader loads tiles from ESRI shape files.
 */
public class IlvShapeFileTileLoader
    extends IlvMapTileLoader
{
    /**
     * Names as given, resolved against documentBase each time they are opened; they stay null for
     * a loader built from URLs.
     */
    private String shpFilename;
    private String shxFilename;
    private String dbfFilename;
    private String indexFilename;

    /**
     * Set only by the URL constructor; getFeatureIterator falls back to them only when shpFilename
     * is null.
     */
    private URL shpUrl;
    private URL shxUrl;
    private URL dbfUrl;
    private URL indexUrl;

    /**
     * Handed to the DBF reader of each reader made by getReader; null unless it was set or read
     * from a stream.
     */
    private String stringEncoding = null;

    /**
     * Not read from the files: it holds only what setCoordinateSystem stored, and getReader
     * applies it to each new reader.
     */
    private IlvCoordinateSystem coordinateSystem = null;
    /**
     * Copies of the .shx extent corners; each stays null when the index reports no corner.
     */
    private IlvCoordinate upperLeftCorner = null;
    private IlvCoordinate lowerRightCorner = null;

    /**
     * Maps a tile's column and row to the record numbers of the features that touch it, and also
     * supplies the grid origin and tile size.
     */
    private IlvShapeSpatialIndex spatialIndex = null;

    /**
     * Base for LODResolver.ResolvePath; only the stream constructor sets it, so it is null for the
     * other constructors.
     */
    private URL documentBase = null;
    
    /**
     * Constructor.
     * @param shpFilename filename of the shape file 
     * @param dbfFilename filename of the database file 
     * @param shxFilename filename of the index file 
     * @param indexFilename filename of the spatial index file
     */
    public IlvShapeFileTileLoader(String shpFilename,
                                  String dbfFilename,
                                  String shxFilename,
                                  String indexFilename)
        throws IOException
    {
        this.shpFilename = shpFilename;
        this.shxFilename = shxFilename;
        this.dbfFilename = dbfFilename;
        this.indexFilename = indexFilename;
        this.stringEncoding = null;
        // Opens the spatial index and the .shx file here, so a missing or unreadable file makes
        // the constructor fail with IOException.
        initFromPaths();
    }

    /**
     * Creates an IlvShapeFileTileLoader using the specified URL.
     */
    public IlvShapeFileTileLoader(URL shp,
                                  URL dbf,
                                  URL shx,
                                  URL index)
        throws IOException
    {
        this.shpUrl = shp;
        this.shxUrl = shx;
        this.dbfUrl = dbf;
        this.indexUrl = index;
        this.stringEncoding = null;
        initFromUrls();
    }

    /**
     * Constructor for deserialization
     */
    public IlvShapeFileTileLoader(IlvInputStream in)
        throws IlvReadFileException, IOException
    {
        super(in);
        // Must be set before initFromPaths runs, so the relative names read below resolve against
        // the document location.
        documentBase = in.getDocumentBase();
        shpFilename = in.readString("shpFilename");
        shxFilename = in.readString("shxFilename");
        // The dbf name is optional: a missing field means features load without attributes,
        // matching write, which omits the field when it is null.
        try {
            dbfFilename = in.readString("dbfFilename");
        } catch (IlvFieldNotFoundException e) {
            dbfFilename = null;
        }
        indexFilename = in.readString("indexFilename");
        // Optional for the same reason; a stream without this field leaves the default encoding
        // (null).
        try {
            stringEncoding = in.readString("stringEncoding");
        } catch (IlvFieldNotFoundException e) {
            stringEncoding = null;
        }
        initFromPaths();
    }

    /**
     * Writes this object on the given output stream.
     * @param out The output stream where this object is written.
     * @exception IOException
     */
    public void write(IlvOutputStream out) throws IOException
    {
        super.write(out);
        out.write("shpFilename", shpFilename);
        out.write("shxFilename", shxFilename);
        // Skipped when null; the stream constructor handles the absent field by catching
        // IlvFieldNotFoundException.
        if (dbfFilename != null)
            out.write("dbfFilename", dbfFilename);
        out.write("indexFilename", indexFilename);
        if (stringEncoding != null)
            out.write("stringEncoding", stringEncoding);
    }

    
    /**
     * Initializes the loader with paths to the shape files.
     */
    private void initFromPaths() throws IOException
    {
        String indexPath = LODResolver.ResolvePath(documentBase, indexFilename);
        String shxPath = LODResolver.ResolvePath(documentBase, shxFilename);
        // The spatial index is kept for the loader's lifetime, while the .shx index is opened only
        // to copy the corners and is disposed at the end.
        this.spatialIndex = new IlvShapeSpatialIndex(indexPath);
        IlvShapeFileIndex idx = new IlvShapeFileIndex(shxPath);
        // The corners are copied into new objects so that they remain independent of idx, which is
        // disposed below.
        IlvCoordinate coord = idx.getUpperLeftCorner();
        if (coord != null)
            upperLeftCorner = new IlvCoordinate(coord);
        coord = idx.getLowerRightCorner();
        if (coord != null)
            lowerRightCorner = new IlvCoordinate(coord);
        idx.dispose();
    }

    /**
     * Initializes the loader with URLs to the shape files.
     */
    private void initFromUrls() throws IOException
    {
        this.spatialIndex = new IlvShapeSpatialIndex(indexUrl);
        IlvShapeFileIndex idx = new IlvShapeFileIndex(shxUrl);
        IlvCoordinate coord = idx.getUpperLeftCorner();
        if (coord != null)
            upperLeftCorner = new IlvCoordinate(coord);
        coord = idx.getLowerRightCorner();
        if (coord != null)
            lowerRightCorner = new IlvCoordinate(coord);
        idx.dispose();
    }

    // doc comment inherited from IlvMapTileLoader
    public IlvRect getTileOrigin() {
        IlvCoordinate origin = spatialIndex.getOrigin();
        // The y value is negated, so an index origin of (10, 50) with 5 by 5 tiles gives the
        // rectangle (10, -50, 5, 5).
        return new IlvRect((float) origin.x,
                           -(float) origin.y,
                           (float) spatialIndex.getTileWidth(),
                           (float) spatialIndex.getTileHeight());
    }

    // doc comment inherited from IlvMapTileLoader
    public IlvCoordinate getUpperLeftCorner() {
        // Returns a new copy, so callers cannot change the stored corner.
        return (upperLeftCorner != null) ?
            new IlvCoordinate(upperLeftCorner) : null;
    }

    // doc comment inherited from IlvMapTileLoader
    public IlvCoordinate getLowerRightCorner() {
        return (lowerRightCorner != null) ?
            new IlvCoordinate(lowerRightCorner) : null;
    }

    // doc comment inherited from IlvMapTileLoader
    public IlvMapFeatureIterator getFeatureIterator(IlvTile tile)
	throws Exception
    {
        int column = tile.getColumn();
        int row = tile.getRow();
        // A null array means no feature was recorded for this tile; in that case no reader is
        // opened and null is returned.
        int[] ids = spatialIndex.getIdArray(column, row);
        if (ids == null)
            return null;
        IlvShapeFileReader reader = null;
        // File names take precedence over URLs when both are present.
        if (shpFilename != null) {
            reader = getReader(shpFilename, dbfFilename, shxFilename);
        } else {
            if (shpUrl != null)
                reader = getReader(shpUrl, dbfUrl, shxUrl);
        }
        // Each tile iterator owns its own reader, and disposing the iterator disposes that reader.
        return new SHPTileReader(ids, reader);
    }

    // doc comment inherited from IlvFeatureProvider
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        // The renderer is fixed and is not taken from the shape file.
        return new IlvDefaultFeatureRenderer();
    }

    // doc comment inherited from IlvFeatureProvider
    public boolean isPersistent() {
        return true;
    }

    // doc comment inherited from IlvFeatureProvider
    public void setStringEncoding(String encoding) {
        // Affects only readers created after this call, since getReader copies the value when it
        // opens a reader.
        this.stringEncoding = encoding;
    }

    // doc comment inherited from IlvFeatureProvider
    public String getStringEncoding() {
        return stringEncoding;
    }

    // doc comment inherited from IlvLookAheadFeatureIterator
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        // Only stored here; it is applied to readers opened later by getReader.
        this.coordinateSystem = coordinateSystem;
    }

    // doc comment inherited from IlvMapTileLoader
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }


    /**
     * Creates a IlvShapeFileReader using the specified paths.
     */
    protected IlvShapeFileReader getReader(String shapefileName,
                                           String dbfFileName,
                                           String shxFileName)
        throws IOException
    {
        // Each name is resolved against documentBase. The three-name reader constructor skips a
        // null dbf name and ignores a dbf file that does not exist.
        String shp = LODResolver.ResolvePath(documentBase, shapefileName);
        String dbf = LODResolver.ResolvePath(documentBase, dbfFileName);
        String shx = LODResolver.ResolvePath(documentBase, shxFileName);
        IlvShapeFileReader reader = new IlvShapeFileReader(shp, dbf, shx);
        reader.setCoordinateSystem(getCoordinateSystem());
        // The DBF reader is null when there is no attribute file, so the encoding is set only when
        // attributes will be read.
        if (reader.getDBFReader() != null) {
            reader.getDBFReader().setStringEncoding(getStringEncoding());
        }
        return reader;
    }

    /**
     * Creates a IlvShapeFileReader using the specified URLs.
     */
    protected IlvShapeFileReader getReader(URL shp,
                                           URL dbf,
                                           URL shx)
        throws IOException
    {
        // No path resolution in this variant; a null dbf URL yields a reader without attributes.
        IlvShapeFileReader reader = new IlvShapeFileReader(shp, dbf, shx);
        reader.setCoordinateSystem(getCoordinateSystem());
        if (reader.getDBFReader() != null) {
            reader.getDBFReader().setStringEncoding(getStringEncoding());
        }
        return reader;
    }
    public final String getSHPFilename() { return shpFilename; }
    public final String getSHXFilename() { return shxFilename; }
    public final String getDBFFilename() { return dbfFilename; }
    public final String getSpatialIndexFilename() { return indexFilename; }

    /**
     * Walks one tile's record numbers in the order the spatial index stored them. Each call to
     * getNextFeature seeks to that record rather than reading the file sequentially.
     */
    private class SHPTileReader implements IlvLookAheadFeatureIterator {
        int[] ids;
        IlvShapeFileReader reader;
        int position = 0;

        public SHPTileReader(int[] ids, IlvShapeFileReader reader) {
            this.ids = ids;
            this.reader = reader;
            position = 0;
        }

        // doc comment inherited from IlvFeatureIterator
        public IlvMapFeature getNextFeature() throws IOException {
            // Once position passes the last id, null marks the end of the tile.
            if (position >= ids.length) return null;
            // getFeatureAt seeks to the record's .shx offset and merges the matching DBF row; it
            // throws UnsupportedOperationException when the input cannot seek.
            IlvMapFeature feature = reader.getFeatureAt(ids[position]);
            position++;
            return feature;
        }

        // doc comment inherited from IlvFeatureIterator
        public Object getNextFeatureId() throws IOException {
            if (position >= ids.length) return null;
            // Peeks without advancing: with ids {4, 9} and position 1 it returns 9, and the next
            // getNextFeature reads record 9.
            return new Integer(ids[position]);
        }

        // doc comment inherited from IlvFeatureIterator
        public boolean skipNextFeature() throws IOException
        {
            if (position >= ids.length) return false;
            // Skipping only moves position forward; no file is read.
            position++;
            return true;
        }

        // doc comment inherited from IlvFeatureIterator
        public void dispose() {
            // Closes the files opened for this tile by disposing its reader.
            ids = null;
            if (reader != null)
                reader.dispose();
        }

        // doc comment inherited from IlvFeatureIterator
        public IlvCoordinate getUpperLeftCorner() {
            return reader.getUpperLeftCorner();
        }

        // doc comment inherited from IlvFeatureIterator
        public IlvCoordinate getLowerRightCorner() {
            return reader.getLowerRightCorner();
        }

        // doc comment inherited from IlvFeatureIterator
        public IlvCoordinateSystem getCoordinateSystem() {
            return reader.getCoordinateSystem();
        }

        // doc comment inherited from IlvFeatureIterator
        public boolean isGeoreferenced() {
            return reader.isGeoreferenced();
        }

        // doc comment inherited from IlvFeatureIterator
        public IlvFeatureRenderer getDefaultFeatureRenderer() {
            return reader.getDefaultFeatureRenderer();
        }
    }
}
