/*
 * Builds the spatial index file that the tile loader reads. Each constructor takes the shape
 * file's extent from the shp reader and derives a grid of columns, rows and tile size, with the
 * origin at the upper-left corner. buildSpatialIndex then reads every record through the shp
 * reader and, in step, the record's bounding box through the bbox reader. It adds the zero-based
 * record number to each tile the box overlaps, and close saves the index under
 * spatialIndexFilename.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;

import java.io.IOException;

/**
 * Class used to generate a shape file spatial index.
 */
public class IlvShapeFileTiler {
    private double tileWidth;
    private double tileHeight;
    private int rowCount;
    private int columnCount;
    private IlvCoordinate origin;
    private IlvSHPReader shpReader;
    private IlvSHPBBoxReader bboxReader;
    private IlvShapeSpatialIndex spatialIndex;
    private int featureCount;
    private int currentCount;
    private String spatialIndexFilename;
    private double extentWidth;
    private double extentHeight;


    /**
     * @param shpFilename shape filename
     * @param shxFilename index filename
     * @param spatialIndexFilename the spatial index file to generate
     * @param tileWidth total width for a tile  
     * @param tileHeight total height for a tile  
     */
    public IlvShapeFileTiler(String shpFilename,
			     String shxFilename,
			     String spatialIndexFilename,
			     double tileWidth,
			     double tileHeight)
	throws IOException
    {
	if (tileWidth <= 0 || tileHeight <= 0)
	    throw new IllegalArgumentException("Tile size must be > 0");
	openReaders(shpFilename, shxFilename, spatialIndexFilename);
	this.tileWidth = tileWidth;
	this.tileHeight = tileHeight;
	// One extra cell keeps the far edge inside the grid: a width of 100 with tiles of 30 gives 3 +
	// 1 = 4 columns, covering up to 120.
	columnCount = (int)(extentWidth / tileWidth) + 1;
	rowCount = (int)(extentHeight / tileHeight) + 1;
	spatialIndex =
	    new IlvShapeSpatialIndex(columnCount, rowCount,
				     origin, this.tileWidth, this.tileHeight);
    }

    /**
     * @param shpFilename shape filename
     * @param shxFilename index filename
     * @param spatialIndexFilename the spatial index file to generate
     * @param columnCount number of columns of the tile matrix
     * @param rowCount number of rows of the tile matrix
     */
    public IlvShapeFileTiler(String shpFilename,
			     String shxFilename,
			     String spatialIndexFilename,
			     int columnCount,
			     int rowCount)
	throws IOException
    {
	// At least two of each are required, because the tile size divides the extent by count - 1.
	if (rowCount <= 1 || columnCount <= 1)
	    throw new IllegalArgumentException("Number of columns and number of rows " +
					       " must be > 1");
	openReaders(shpFilename, shxFilename, spatialIndexFilename);
	this.columnCount = columnCount;
	this.rowCount = rowCount;
	// For an extent 100 wide and 5 columns, each tile is 25 wide, so the right edge at x = 100
	// falls in column index 4, the last column.
	tileWidth = extentWidth / (columnCount - 1);
	tileHeight = extentHeight / (rowCount - 1);

	spatialIndex =
	    new IlvShapeSpatialIndex(this.columnCount, this.rowCount,
				     origin, tileWidth, tileHeight);
    }

    public IlvCoordinate getUpperLeftCorner() {
	return shpReader.getUpperLeftCorner();
    }

    public IlvCoordinate getLowerRightCorner() {
	return shpReader.getLowerRightCorner();
    }


    ////////////////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////////////////

    private void openReaders(String shpFilename,
			     String shxFilename,
			     String spatialIndexFilename)
	throws IOException		     
    {
	this.spatialIndexFilename = spatialIndexFilename;
	shpReader = new IlvSHPReader(shpFilename);
	bboxReader = new IlvSHPBBoxReader(shpFilename);
	IlvCoordinate upperLeftCorner = getUpperLeftCorner();
	IlvCoordinate lowerRightCorner = getLowerRightCorner();
	// Rows count downward from the top edge, so height is the upper y minus the lower y.
	origin = new IlvCoordinate(upperLeftCorner);
	extentWidth = lowerRightCorner.x - upperLeftCorner.x;
	extentHeight = upperLeftCorner.y - lowerRightCorner.y;
	// The shx file is optional; featureCount stays 0 when it is null or cannot be read, and the
	// index is built without using it.
	if (shxFilename != null)
	    try {
		IlvShapeFileIndex readerIndex =
		    new IlvShapeFileIndex(shxFilename);
		featureCount = readerIndex.getRecordCount();
		readerIndex.dispose();
	    } catch(Exception ex) {
		featureCount = 0;
	    }
    }

    /**
     * Passes null for the shx file, so featureCount stays 0; note that rows and columns are passed
     * to the constructor as columns, rows.
     */
    public static void CreateShapeSpatialIndex(String shpFilename,
                                               String indexFilename,
                                               int rows, int columns)
        throws Exception
    {
	IlvShapeFileTiler tiler =
            new IlvShapeFileTiler(shpFilename, null, indexFilename, columns, rows);
        tiler.buildSpatialIndex();
    }

    public static void CreateShapeSpatialIndex(String shpFilename,
                                               String indexFilename,
                                               double tileWidth,
                                               double tileHeight)
        throws Exception
    {
	IlvShapeFileTiler tiler =
            new IlvShapeFileTiler(shpFilename, null, indexFilename, tileWidth, tileHeight);
        tiler.buildSpatialIndex();
    }

    public void addInfo() throws IOException {
	// A null box returns without counting a record.
	IlvGeocodedRect box = bboxReader.readRect();
	if (box == null)
	    return;
	IlvCoordinate upperLeftCorner = box.getUpperLeftCorner();
	IlvCoordinate lowerRightCorner = box.getLowerRightCorner();
	// Example: origin (0, 100), tiles 25 by 25, box from (30, 90) to (60, 40) gives i from 1 to 2
	// and j from 0 to 2, so the record is added to six tiles.
	int iMin = (int)((upperLeftCorner.x - origin.x)/ tileWidth);
	int jMin = (int)((origin.y - upperLeftCorner.y)/ tileHeight);
	int iMax = (int)((lowerRightCorner.x - origin.x) / tileWidth);
	int jMax = (int)((origin.y - lowerRightCorner.y) / tileHeight);
	for (int i = iMin; i <= iMax; i++)
	    for (int j = jMin; j <= jMax; j++) 
		spatialIndex.add(i, j, currentCount);
	// Record numbers are zero-based and follow file order, which matches the indices getFeatureAt
	// takes.
	currentCount++;
    }

    public IlvMapFeature getNextFeature() throws IOException {
	return shpReader.getNextFeature();
    }

    public void close() throws IOException {
	// Saves the index before the readers are closed.
	spatialIndex.save(spatialIndexFilename);
	bboxReader.close();
	shpReader.dispose();
    }
    
    private void buildSpatialIndex() throws Exception {
        currentCount = 0;
        // Each loop pass consumes one record from the shp reader here and one bounding box in
        // addInfo, keeping the two readers in step.
        while (getNextFeature() != null) {
            addInfo();
        }
        close();
    }

    public IlvCoordinate getOrigin(){
        return origin;
    }
    
    public double getTileWidth(){
        return tileWidth;
    }
    
    public double getTileHeight(){
        return tileHeight;
    }
    
    /**
     * Returns the int count widened to a double.
     */
    public double getColumnCount(){
        return columnCount;
    }
    
    public double getRowCount(){
        return rowCount;
    }
    public int getCurrentCount(){
        return currentCount;
    }
    
    public int getFeatureCount(){
        return featureCount;
    }
    
}
