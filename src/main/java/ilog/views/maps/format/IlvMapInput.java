package ilog.views.maps.format;

import java.io.DataInput;
import java.io.IOException;

/**
 * Provides basic support to read data from streams.
 * <p>An <code>IlvMapInput</code> wraps a <code>DataInput</code>
 * and provides a set of convenience reading method such as reading
 * bytes, shorts or integers in little or big endian formats.
 */

public final class IlvMapInput {

	private DataInput input;
	/**
	 * Counts only bytes consumed through this wrapper. Reads made directly on getInput() are not
	 * counted, and setLocation would then skip the wrong amount.
	 */
	private long index = 0;
	/**
	 * Scratch space reused by every readLittleDouble call.
	 */
	private byte[] buffer = new byte[8];

	/**
	 * Constructs an <code>IlvMapInput</code> on top of <code>in</code>.
	 */
	public IlvMapInput(DataInput in) {
		this.input = in;
	}

	/**
	 * Returns the <code>DataInput</code> associated with this <code>IlvMapInput</code>.
	 */
	public final DataInput getInput() {
		return input;
	}

	/**
	 * Reads an unsigned byte from this <code>IlvMapInput</code>'s input.
	 * @return The unsigned byte.
	 * @see java.io.DataInput#readUnsignedByte()
	 */
	public final int readUnsignedByte() throws IOException {
		index++;
		return input.readUnsignedByte();
	}

	/**
	 * Reads a little endian double from this <code>IlvMapInput</code>'s input.
	 * @return The double.
	 */
	public final double readLittleDouble() throws IOException {
		final byte[] buffer = this.buffer;
		input.readFully(buffer, 0, 8);
		// Masking with 0xff turns each signed byte into 0..255. Without it, a byte such as 0x80
		// would sign-extend and set all the upper bits of the long.
		long b0 = buffer[0] & 0xff;
		long b1 = buffer[1] & 0xff;
		long b2 = buffer[2] & 0xff;
		long b3 = buffer[3] & 0xff;
		long b4 = buffer[4] & 0xff;
		long b5 = buffer[5] & 0xff;
		long b6 = buffer[6] & 0xff;
		long b7 = buffer[7] & 0xff;
		index += 8;
		// Byte 0 is least significant. For example, bytes 00 00 00 00 00 00 F0 3F give the bits
		// 0x3FF0000000000000, which is 1.0.
		return Double.longBitsToDouble((b7 << 56) + (b6 << 48) + (b5 << 40) + (b4 << 32) + (b3 << 24) + (b2 << 16) + (b1 << 8) + b0);
	}

	/**
	 * Reads a big endian double from this <code>IlvMapInput</code>'s input.
	 * @return The double.
	 * @see java.io.DataInput#readDouble()
	 */
	public final double readBigDouble() throws IOException {
		index += 8;
		return input.readDouble();
	}

	/**
	 * Reads a little endian integer from this <code>IlvMapInput</code>'s input.
	 * @return The integer.
	 */
	public final int readLittleInt() throws IOException {
		final DataInput input = this.input;
		int b0 = input.readUnsignedByte();
		int b1 = input.readUnsignedByte();
		int b2 = input.readUnsignedByte();
		int b3 = input.readUnsignedByte();
		index += 4;
		// Byte 0 is least significant, and a high byte of 0x80 or more gives a negative int. For
		// example, bytes 01 00 00 80 give 0x80000001 = -2147483647.
		return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
	}

	/**
	 * Reads a big endian integer from this <code>IlvMapInput</code>'s input.
	 * @return The integer.
	 * @see java.io.DataInput#readInt()
	 */
	public final int readBigInt() throws IOException {
		index += 4;
		return input.readInt();
	}

	/**
	 * Reads a unsigned big endian integer from this <code>IlvMapInput</code>'s input.
	 * @return The unsigned integer.
	 */
	public final long readBigUnsignedInt() throws IOException {
		final DataInput input = this.input;
		// Java evaluates operands left to right, so the first byte read is the most significant.
		// The long casts keep the top byte out of the int sign bit, so the result lies in
		// 0..4294967295.
		long result = ((long) input.readUnsignedByte() << 24) + ((long) input
				.readUnsignedByte()
			<< 16) + ((long) input.readUnsignedByte()
			<< 8) + input.readUnsignedByte();
		index += 4;
		return result;
	}

	/**
	 * Reads a little endian short from this <code>IlvMapInput</code>'s input.
	 * @return The short.
	 */
	public final short readLittleShort() throws IOException {
		final DataInput input = this.input;
		int b0 = input.readUnsignedByte();
		int b1 = input.readUnsignedByte();
		index += 2;
		// For example, bytes FF 7F give 0x7FFF = 32767, and bytes 00 80 give 0x8000, which the
		// cast turns into -32768.
		return (short) ((b1 << 8) + b0);
	}

	/**
	 * Reads a big endian short from this <code>IlvMapInput</code>'s input.
	 * @return The short.
	 * @see java.io.DataInput#readShort()
	 */
	public final short readBigShort() throws IOException {
		index += 2;
		return input.readShort();
	}

	/**
	 * Reads a big endian unsigned short from this <code>IlvMapInput</code>'s input.
	 * @return The unsigned short.
	 * @see java.io.DataInput#readUnsignedShort()
	 */
	public final int readBigUnsignedShort() throws IOException {
		index += 2;
		return input.readUnsignedShort();
	}

	/**
	 * Skips <code>n</code> bytes from this <code>IlvMapInput</code>'s input.
	 * @throws IOException If the skipping fails.
	 * @see java.io.DataInput#skipBytes(int)
	 */
	public final int skipBytes(int n) throws IOException {
		// DataInput.skipBytes may skip fewer bytes than asked, for example near the end of the
		// stream. Any shortfall throws and leaves index unchanged.
		int skipped = input.skipBytes(n);
		if (skipped != n)
			throw new IOException("Skipping " + n + " bytes failed");
		else
			index += skipped;
		return n;
	}

	/**
	 * Skips the stream from its current position to <code>location</code>.
	 * @param location The new position in the stream.
	 * @throws IOException If the skipping fails.
	 */
	public final void setLocation(long location) throws IOException {
		// Only moves forward from the current index. The distance is cast to int, so a single jump
		// must fit in an int.
		skipBytes((int) (location - index));
	}

	/**
	 * Returns the position of the read cursor in this <code>IlvMapInput</code>'s input.
	 */
	public final long getIndex() {
		return index;
	}

	/**
	 * Reads <code>len</code> bytes from this <code>IlvMapInput</code>'s input,
	 * and writes them in <code>buf</code> starting at <code>off</code>.
	 * @throws EOFException End is reached and reading is not finished.
	 * @see java.io.DataInput#readFully(byte[], int, int)
	 */
	public final void read(byte[] buf, int off, int len) throws IOException {
		index += len;
		input.readFully(buf, off, len);
	}

	/**
	 * Reads a byte from this <code>IlvMapInput</code>'s input.
	 * @return The byte.
	 * @see java.io.DataInput#readByte()
	 */
	public final byte readByte() throws IOException {
		index++;
		return input.readByte();
	}
}
