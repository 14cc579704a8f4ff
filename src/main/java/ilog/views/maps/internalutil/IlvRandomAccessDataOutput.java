package ilog.views.maps.internalutil;

import java.io.DataOutput;
import java.io.IOException;

/**
 * This interface implements a DataOutput that can write random access.
 */
public interface IlvRandomAccessDataOutput extends DataOutput{

    /**
     * Return the file pointer
     */
    public long getFilePointer() throws IOException;

	/**
	 * Return the length of the file 
	 */
	public long length() throws IOException;
	
	/**
	 * Seek to a given position
	 */
	public void seek(long pos) throws IOException;

	/**
	 * Close the file
	 */
	public void close() throws IOException;

	/**
	 * Set the length of the file
	 */
	public void setLength(long newLength) throws IOException;
}
