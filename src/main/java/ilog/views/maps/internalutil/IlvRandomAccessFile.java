/*
 * Random-access file usable as both input and output: the inherited RandomAccessFile methods
 * satisfy both interfaces; constructors pass file and mode unchanged.
 */
package ilog.views.maps.internalutil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A java.io.RandomAccessFile implementing IlvRandomAccessDataInput and
 * IlvRandomAccessDataOutput.
 */

public class IlvRandomAccessFile extends RandomAccessFile
			implements IlvRandomAccessDataInput, IlvRandomAccessDataOutput{

    public IlvRandomAccessFile(File file, String s) throws IOException{
	super(file, s);
    }

    public IlvRandomAccessFile(String filename, String s) throws IOException{
		super(filename, s);
    }
   
}
