package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * This is the class holding a spatial index data for a shapefile.
 * The index is used to retrieve shapes faster when reading a shapefile.
 *
 * <p> When creating a new spatial index, the tile matrix is built by using {@link ilog.views.maps.format.shapefile.IlvShapeSpatialIndex#add(int column,
 *	 int row, int id)}.
 * When the matrix is complete, it can be saved to disk.
 *
 * The file structure for that kind of indexing is as follows :
 *
 * <pre>
 * <br>
 * index_file
 * |-------------------------------------------------|
 * |(int) numberOfColumns	|  4
 * |(int) numberOfRows		|  4
 * |(double) originX		|  8
 * |(double) originY		|  8
 * |(double) tileWidth		|  8
 * |(double) tileHeight	|  8
 * |								total = 40 bytes
 * |(long) offset for tile[0][0]    		|	8
 * |(long) offset for tile[1][0]		|	8
 * |(long) offset for tile[2][0]		|	8
 * |(long) offset for tile[3][0]             |  	8
 * |(long) offset for tile[0][1]		|	8
 * |								total : numberOfColumns * numberOfRows * 8 bytes
 * |
 * |------------------------------------------------
 * |for (every tile with data)
 * |       |----------------------------------------------
 * |       |(int) dataLength	|     4 bytes
 * |       |(int) 1		|	4 bytes
 * |       |(int) 2		|	4 bytes
 * |       |(int) 3		|	4 bytes
 * |       |(int) 4		|	4 bytes
 * |end
 * |-----------------------------
 *
 * </pre>
 *
 */
public class IlvShapeSpatialIndex
{
    /** 
     * Creates a new, writable spatial index. When creating a 
     * new spatial index you have to fix the number of columns and rows for the blocks
     * you are creating. Once instantiate, you can add id to a any of the blocks by using the method
     * {@link ilog.views.maps.format.shapefile.IlvShapeSpatialIndex#add}.
     * @param width 		the number of columns
     * @param height 		the number of rows 
     * @param origin	the origin
     * @param tileWidth		the width of a single block
     * @param tileHeight	the height of a single block
     */
    public IlvShapeSpatialIndex(int width, int height, IlvCoordinate origin,
				double tileWidth, double tileHeight)
    {
	// The grid is indexed as tiles[column][row]. A non-null tiles matrix is what marks this index
	// as writable, and every cell stays null until add puts an id in it.
	this.columnCount = width;
	this.rowCount = height;
	this.origin = new IlvCoordinate(origin);
	this.tileWidth = tileWidth;
	this.tileHeight = tileHeight;

	tiles = new TilePositionInfo[columnCount][rowCount];
    }

    /**
     * This constructor is used only to read an existing spatial index file.
     * The path to the file is given in the constructor.
     */
    public IlvShapeSpatialIndex(String fileName) throws IOException
    {
	// Only the 40-byte header is read here. tiles stays null, which makes add refuse changes and
	// makes getIdArray reopen the file for each lookup.
	this.fileName = fileName;

	FileInputStream fis = new FileInputStream(fileName);
	BufferedInputStream bis = new BufferedInputStream(fis);
	DataInputStream dis = new DataInputStream(bis);
	// Header fields are read in the exact order that write emits them: two ints, then four
	// doubles.
	columnCount = dis.readInt();
	rowCount = dis.readInt();
	origin = new IlvCoordinate();
	origin.x = dis.readDouble();
	origin.y = dis.readDouble();
	tileWidth = dis.readDouble();
	tileHeight = dis.readDouble();
	fis.close();
	bis.close();
	dis.close();
	fis = null;
	bis = null;
	dis = null;
    }


    /**
     * This constructor is used only to read an existing spatial index file.
     * The URL of the file is given in the constructor.
     */
    public IlvShapeSpatialIndex(URL url) throws IOException
    {
	// As with the file constructor, only the header is read and tiles stays null, so the URL is
	// reopened on every getIdArray call.
	this.url = url;
	BufferedInputStream bis = new BufferedInputStream(url.openStream());
	DataInputStream dis = new DataInputStream(bis);
	columnCount = dis.readInt();
	rowCount = dis.readInt();
	origin = new IlvCoordinate();
	origin.x = dis.readDouble();
	origin.y = dis.readDouble();
	tileWidth = dis.readDouble();
	tileHeight = dis.readDouble();
	bis.close();
	dis.close();
	bis = null;
	dis = null;
    }

    /**
     * Retrieves the array of shape id in the tile given as a parameter.
     * Returns null if there aren't any records
     * @param column  the column number
     * @param row  the row number
     * @exception IOException if an I/O error occurred when reading the index
     */
    public int[] getIdArray(int column, int row) throws IOException
    {
	// A column or row outside the grid returns null rather than throwing.
	int size = 0;
	int[] array = null;
	if ((column >= 0) && (column < columnCount)
	   && (row >= 0) && (row < rowCount))
	{
	    // The array of this tile is on disk

	    if (tiles == null)
	    {
		// Seek the offset to where the array of this tile is
		long offsetForIDArray = 0;
		// The offset table starts after the 40-byte header and holds one 8-byte entry per tile,
		// with column varying fastest. With 4 columns, tile (column 1, row 2) has its entry at
		// (2*4+1)*8+40 = 112.
		offsetForIDArray = ((row * columnCount) + column) * (Long.SIZE / 8) + 2*(Integer.SIZE / 8) + (4 * (Double.SIZE / 8));
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		// When tiles is null, one of the read constructors has set fileName or url. fileName is
		// checked first.
		if (fileName != null)
		{
		    fis = new FileInputStream(fileName);
		    bis = new BufferedInputStream(fis);
		    dis = new DataInputStream(bis);
		}
		else if (url != null)
		{
		    bis = new BufferedInputStream(url.openStream());
		    dis = new DataInputStream(bis);
		}

		int numByteSkip = (int) offsetForIDArray;
		// The stream is fresh, so this skip goes from the start of the file to the tile's table
		// entry.
		dis.skipBytes(numByteSkip);

		// Read the offset to the tile[column][row]
		long arrayOffset = dis.readLong();
		// offsetForIDArray now tracks the stream position just past the entry read. An entry of 0
		// marks an empty tile, because real tile data always starts after the header and table.
		offsetForIDArray += 8;

		// Means this tile is null
		if (arrayOffset == 0)
		{
		    if (fis != null)
			fis.close();
		    bis.close();
		    dis.close();
		    bis = null;
		    dis = null;
		    fis = null;
		    return null;
		}

		// Calculate the offset for the next block to skip
		long diff = arrayOffset - offsetForIDArray;
		// arrayOffset counts from the file start, so only the gap past the current position is
		// skipped. For example, 168 minus 120 skips 48 bytes.
		numByteSkip = (int) diff;

		// seek to the array
		dis.skipBytes(numByteSkip);
		TilePositionInfo tpi = new TilePositionInfo(dis);
		if (fis != null)
		    fis.close();
		bis.close();
		dis.close();
		bis = null;
		dis = null;
		fis = null;

		size = tpi.getSize();
		array = tpi.getArray();

		// The returned array is cut to the id count. A tile stored with zero ids gives null, like
		// an empty tile.
		if (size != array.length)
		{
		    if (size == 0)
			array = null;
		    else
		    {
			int[] tmp = new int[size];
			System.arraycopy(array, 0, tmp, 0, size);
			array = tmp;
		    }
		}
		tpi = null;
		return array;

	    }
	    else
	    {
		// The entire spatial index is in memory, easier to use !
		if (tiles[column][row] == null)
		    return null;

		// add always leaves a spare slot, so in memory size is below the array length and a
		// trimmed copy is returned. Callers never get the tile's own storage.
		TilePositionInfo tpi = tiles[column][row];
		size = tpi.getSize();
		array = tpi.getArray();

		if (size != array.length)
		{
		    if (size == 0)
			array = null;
		    else
		    {
			int[] tmp = new int[size];
			System.arraycopy(array, 0, tmp, 0, size);
			array = tmp;
		    }
		}
		tpi = null;
		return array;

	    }
	}
	return null;
    }

    /**
     * Add an id to the tile given as a parameter.
     * Calling this function when the index has been instantiated using one
     * of the reading constructors will raise an exception.
     * @param column the column number
     * @param row the row number
     * @param id the id of the shape
     * @exception UnsupportedOperationException because index file is read only when
     * created with a reading constructor
     */
    public void add(int column, int row, int id)
    {
	// A null matrix means a read constructor built this index.
	if (tiles == null)
	{
	    throw new UnsupportedOperationException("Read only spatial index");
	}
	else
	{
	    // column and row are not range-checked here, so out-of-range values throw
	    // ArrayIndexOutOfBoundsException. Adding the same id twice stores it twice.
	    TilePositionInfo tpi = tiles[column][row];
	    if (tpi == null)
	    {
		tiles[column][row] = new TilePositionInfo();
	    }
	    tiles[column][row].add(id);
	}
    }

    public int getColumnCount()
    {
	return columnCount;
    }

    public int getRowCount()
    {
	return rowCount;
    }

    public IlvCoordinate getOrigin()
    {
	return origin;
    }

    public double  getTileWidth()
    {
	return tileWidth;
    }

    public double getTileHeight()
    {
	return tileHeight;
    }

    /**
     * Writes the spatial index to the given output.
     * {@link ilog.views.maps.format.shapefile.IlvShapeSpatialIndex#save}
     * calls this method.
     * @exception IOException if an I/O error occurred while writing stream
     */
    public void write(DataOutput output) throws IOException
    {
	// First calculate the offset for the first data, this will change along the way
	long currentOffset = columnCount * rowCount * (Long.SIZE / 8) + 2*(Integer.SIZE / 8) + (4 * (Double.SIZE / 8));

	// Write header
	output.writeInt(columnCount);
	// currentOffset starts where the first tile's data begins, after the header and the offset
	// table. For a 4x4 grid that is 40+16*8 = 168.
	output.writeInt(rowCount);
	output.writeDouble(origin.x);
	output.writeDouble(origin.y);
	output.writeDouble(tileWidth);
	output.writeDouble(tileHeight);

	// Write the offset for each tile
	for (int col = 0; col < rowCount; col++)
	{
	    // Tiles are visited with the column index varying fastest, which matches the
	    // (row*columnCount+column) lookup in getIdArray. Both loops must keep the same order,
	    // because each offset assumes the data is written in this sequence.
	    for (int row = 0; row < columnCount; row++)
	    {
		if (tiles[row][col] != null)
		{
		    int size =  tiles[row][col].getSize();
		    output.writeLong(currentOffset);
		    // Each tile takes a 4-byte count plus 4 bytes per id. A tile with 3 ids takes 16
		    // bytes, so the next tile starts at 184.
		    currentOffset += ((size * (Integer.SIZE / 8)) + (Integer.SIZE / 8));
		}
		else
		{
		    // For empty tiles, we put 0 as the offset
		    output.writeLong(0L);
		}
	    }
	}

	// Write data for each tile
	for (int col = 0; col < rowCount; col++)
	{
	    // This must visit tiles in the same order as the offset loop above, or the stored offsets
	    // point at the wrong data.
	    for (int row = 0; row < columnCount; row++)
	    {
		if (tiles[row][col] != null)
		{
		    // write needs the in-memory matrix. On an index built by a read constructor, tiles is
		    // null and this throws NullPointerException.
		    tiles[row][col].write(output);
		}
	    }
	}
    }

    /**
     * Save the index to disk under the path given as a parameter.
     * @param path the path of the file that will hold the index
     * @exception IOException if an I/O error occurred while writing stream
     */
    public void save(String path) throws IOException
    {
	FileOutputStream fos = new FileOutputStream(path);
	BufferedOutputStream bos = new BufferedOutputStream(fos);
	DataOutputStream dos = new DataOutputStream(bos);
	write(dos);
        // The file stream is closed before the buffered streams, so buffered bytes must be flushed
        // first or they never reach the file.
        dos.flush();
	fos.close();
	bos.close();
	dos.close();
	dos = null;
	bos = null;
	fos = null;
    }


    private int              columnCount;
    private int              rowCount;
    private IlvCoordinate origin;
    // double version of the cell width and height
    private double           tileWidth;
    private double           tileHeight;
    // The matrix holding tiles; null when the index is read from a file or URL
    private TilePositionInfo tiles[][]      = null;
    // The path to the file where the index is held (case in which you read).
    private String fileName = null;
    // The URL to the file where the index is held (case in which you read).
    private URL url = null;

    // Inner class for handling a tile. It is basically an array of int holding
    // shape id.

    // The serialisation performs as follows :
    // int size (equivalent of readInt() and writeInt()
    // array of int
    final class TilePositionInfo
    {
	/**
	 * Only the first size entries are meaningful. The array may be longer.
	 */
	private int   ids[];
	private int   size;

	public TilePositionInfo()
	{
	    size = 0;
	    ids  = new int[10];
	}

	public void add(int id)
	{
	    // The array grows while one free slot remains, so it is never full. For example, the 10th
	    // add doubles the capacity from 10 to 20.
	    if ((size + 1) >= ids.length)
	    {
		int tmp[] = new int[ids.length * 2];
		System.arraycopy(ids, 0, tmp, 0, ids.length);
		ids = tmp;
	    }
	    ids[size] = id;
	    size++;
	}

	public int getSize()
	{
	    return size;
	}

	public int[] getArray()
	{
	    return ids;
	}

	// This serialises the number of ids followed by the ids
	public void write(DataOutput output) throws IOException
	{
	    // The layout is a count followed by the ids. The reading constructor below expects exactly
	    // this.
	    output.writeInt(size);

	    for (int i = 0; i < size; i++)
	    {
		output.writeInt(ids[i]);
	    }
	}

	public TilePositionInfo(DataInput input) throws IOException
	{
	    size = input.readInt();
	    // At most 1024 slots are allocated up front, so a large count in the file costs memory
	    // only as ids are actually read. Running out of input throws EOFException before that.
	    if (size > 0)
	    {
		// Grow the array as ids are actually read from the input
		ids = new int[Math.min(size, 1024)];
		for (int i = 0; i < size; i++)
		{
		    if (i == ids.length)
		    {
			// Growth is capped at size, so the final length equals size exactly. For example, a
			// size of 3000 grows 1024, then 2048, then 3000.
			int tmp[] = new int[(int) Math.min((long) size, (long) ids.length * 2)];
			System.arraycopy(ids, 0, tmp, 0, ids.length);
			ids = tmp;
		    }
		    ids[i] = input.readInt();
		}
	    }
	    else
	    {
		// With a count of 0, size stays 0 while the array has 10 slots, and getIdArray then
		// returns null for this tile.
		ids = new int[10];
	    }
	}
    }
}
