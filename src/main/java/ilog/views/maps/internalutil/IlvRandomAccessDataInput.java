package ilog.views.maps.internalutil;

import java.io.DataInput;
import java.io.IOException;

/**
 * This interface implements a DataInput that can read random access.
 */
public interface IlvRandomAccessDataInput extends DataInput{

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
}
