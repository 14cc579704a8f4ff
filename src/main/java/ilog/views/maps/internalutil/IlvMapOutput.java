package ilog.views.maps.internalutil;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A wrapper for objects implementing the java.io.DataOutput interface in
 * to adjust the byte ordering and to keep track of the number of bytes 
 * written to the output.
 */
public final class IlvMapOutput {

    /**
     * Bytes written directly to this object, bypassing the wrapper, are not counted in fSize.
     */
    private DataOutput fOutput;
    
    /**
     * Added to only after every write of a call succeeds, so a failed call leaves it unchanged
     * even if some bytes went out.
     */
    private long fSize = 0;

    /**
     * Create an IlvMapOutput which wraps a DataOutput.
     * @param out The output object.
     */
    public IlvMapOutput(DataOutput out) {
	fOutput = out;
    }

    /**
     * Returns the wrapped DataOutput object.
     * @return The output object.
     */
    public final DataOutput getOutput() {
	return fOutput;
    }

    public final void writeByte(int val) throws IOException {
	fOutput.writeByte(val);
	fSize += 1;
    }

    /**
     * Writes the IEEE bit pattern from doubleToLongBits, lowest byte first.
     */
    public final void writeLittleDouble(double d) throws IOException {
	long v = Double.doubleToLongBits(d);
            
	fOutput.writeByte(((int)(v)) & 0xff);
	fOutput.writeByte(((int)(v >> 8)) & 0xff);
	fOutput.writeByte(((int)(v >> 16)) & 0xff);
	fOutput.writeByte(((int)(v >> 24)) & 0xff);
	fOutput.writeByte(((int)(v >> 32)) & 0xff);
	fOutput.writeByte(((int)(v >> 40)) & 0xff);
	fOutput.writeByte(((int)(v >> 48)) & 0xff);
	fOutput.writeByte(((int)(v >> 56)) & 0xff);
	fSize += 8;
    }

    public final void writeBigDouble(double d) throws IOException {
	long v = Double.doubleToLongBits(d);
	fOutput.writeByte(((int)(v >> 56)) & 0xff);
	fOutput.writeByte(((int)(v >> 48)) & 0xff);
	fOutput.writeByte(((int)(v >> 40)) & 0xff);
	fOutput.writeByte(((int)(v >> 32)) & 0xff);
	fOutput.writeByte(((int)(v >> 24)) & 0xff);
	fOutput.writeByte(((int)(v >> 16)) & 0xff);
	fOutput.writeByte(((int)(v >> 8)) & 0xff);
	fOutput.writeByte(((int)(v)) & 0xff);
	fSize += 8;
    }

    /**
     * E.g. 0x01020304 is written as 04 03 02 01, whereas writeBigInt writes 01 02 03 04.
     */
    public final void writeLittleInt(int v) throws IOException {
	fOutput.writeByte(v & 0xff);
	fOutput.writeByte((v >> 8) & 0xff);
	fOutput.writeByte((v >> 16) & 0xff);
	fOutput.writeByte((v >> 24) & 0xff);
	fSize += 4;
    }

    public final void writeBigInt(int v) throws IOException {
	fOutput.writeByte((v >> 24) & 0xff);
	fOutput.writeByte((v >> 16) & 0xff);
	fOutput.writeByte((v >> 8) & 0xff);
	fOutput.writeByte(v & 0xff);
	fSize += 4;
    }

    public final void writeLittleShort(short v) throws IOException {
	fOutput.writeByte(v & 0xff);
	fOutput.writeByte((v >> 8) & 0xff);
	fSize += 2;
    }

    public final void writeBigShort(short v) throws IOException {
	fOutput.writeByte((v >> 8) & 0xff);
	fOutput.writeByte(v & 0xff);
	fSize += 2;
    }

    /**
     * Write a series of bytes to the output stream.
     * @param b The byte array containing the bytes to be written.
     * @param off The offset from which to start getting bytes.
     * @param len The number of bytes to be written.
     */
    public final void write(byte[] b, int off, int len) throws IOException {
	fOutput.write(b,off,len);
	// len is counted as given, since DataOutput.write writes all of it or throws.
	fSize += len;
    }
    
    /**
     * Returns the number of bytes written so far to the output stream.
     * @return The size in bytes.
     */
    public final long size() {
	return fSize;
    }

}
