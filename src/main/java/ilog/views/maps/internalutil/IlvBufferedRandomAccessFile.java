package ilog.views.maps.internalutil;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A buffered implementation of RandomAccessFile
 */
public class IlvBufferedRandomAccessFile implements IlvRandomAccessDataInput {

	/**
	 * Underlying file; close sets it to null so finalize does not close it a second time.
	 */
	private RandomAccessFile file;
	private byte[] buffer;
	/**
	 * buffer[0..bufferLength) holds the file bytes just before the underlying pointer, and
	 * bufferPos is the next unread byte, so 0 <= bufferPos <= bufferLength.
	 */
	private int bufferLength;
	private int bufferPos;
	private int bufferSize;

	public IlvBufferedRandomAccessFile(String fileName)
			throws IllegalArgumentException, FileNotFoundException,
			SecurityException {
		this(fileName, 1024);
	}

	/**
	 * Create a RandomAccessFile with a buffer size of "size".
	 * 
	 * @param fileName
	 *            File name
	 * @param size
	 *            Buffer size in bytes
	 * @throws IllegalArgumentException
	 */
	public IlvBufferedRandomAccessFile(String fileName, int size)
			throws IllegalArgumentException, FileNotFoundException,
			SecurityException {
		// Opened read-only. A negative size makes the buffer allocation below throw.
		file = new RandomAccessFile(fileName, "r");
		bufferSize = size;
		buffer = new byte[bufferSize];
		bufferLength = 0;
		bufferPos = 0;
	}

	public final void close() throws IOException {
		file.close();
		file = null;
	}

	/**
	 * Read the next bufferSize bytes into the buffer
	 * 
	 * @throws IOException
	 */
	private void fillBuffer() throws IOException {
		// A read may return fewer bytes than the buffer holds, and only bufferLength of them are
		// valid.
		bufferLength = file.read(buffer, 0, buffer.length);
		// At the end of the file read returns -1: keep the buffer empty
		if (bufferLength < 0)
			bufferLength = 0;
		bufferPos = 0;
	}

	public final long getFilePointer() throws IOException {
		// The underlying pointer sits past the whole buffer, so unread buffered bytes are
		// subtracted. E.g. after filling 1024 bytes from offset 0 with bufferPos 10, this gives
		// 1024 - 1014 = 10.
		return file.getFilePointer() - (bufferLength - bufferPos);
	}

	public final long length() throws IOException {
		return file.length();
	}

	public final int read() throws IOException {
		// If we ran out of data from the buffer reload it
		if (bufferPos >= bufferLength) {
			fillBuffer();
			// If after filling the buffer we still ended up
			// at the end of the buffer return a -1
			if (bufferPos >= bufferLength)
				return -1;
		}

		// The mask keeps the result in 0..255 so that -1 only means end of file.
		return ((int) buffer[bufferPos++]) & 0xff;
	}

	/**
	 * Stays inside the buffer when the target is still in it, otherwise drops the buffer so the
	 * next read refills from pos. A zero delta changes nothing.
	 */
	public final void seek(long pos) throws IOException {
		// Compute the amount delta to move forward/backwards
		long delta = pos - getFilePointer();
		// If backwards
		if (delta < 0) {
			// If it might be out of range of the current buffer send this off
			// to the underlying file
			if ((bufferPos + delta) >= 0)
				bufferPos += delta;
			else {
				// Clear the buffer and propagate the seek to the underlying
				// file
				bufferPos = 0;
				bufferLength = 0;
				// With the buffer emptied, getFilePointer now returns exactly pos.
				file.seek(pos);
			}
		}
		// If forwards
		else if (delta > 0) {
			// If it might be out of range of the current buffer send this off
			// to the underlying file
			if ((bufferPos + delta) <= bufferLength)
				bufferPos += delta;
			else {
				// Clear the buffer and propagate the seek to the underlying
				// file
				bufferPos = 0;
				bufferLength = 0;
				file.seek(pos);
			}
		}
	}

	// ------------------------------------------------------
	// Methods implementing the DataInput interface
	// ------------------------------------------------------

	public final void readFully(byte[] bytes) throws IOException {
		readFully(bytes, 0, bytes.length);
	}

	public final void readFully(byte[] bytes, int offset, int length)
			throws IOException {
		int nbytes = length;
		if (bufferPos - bufferLength <= length) {
			while (nbytes-- > 0) {
				int c = read();
				if (c < 0)
					throw new EOFException();
				bytes[offset++] = (byte) c;
			}
		} else
			System.arraycopy(buffer, bufferPos, bytes, offset, nbytes);
	}

	public final boolean readBoolean() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (ch != 0);
	}

	public final byte readByte() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (byte) (ch);
	}

	public final int readUnsignedByte() throws IOException {
		// If we ran out of data from the buffer reload it
		if (bufferPos >= bufferLength) {
			fillBuffer();
			// If after filling the buffer we still ended up
			// at the end of the buffer throw an EOFException
			if (bufferPos >= bufferLength)
				throw new EOFException();
		}
		return ((int) buffer[bufferPos++]) & 0xff;
	}

	public final short readShort() throws IOException {
		int ch1 = read();
		int ch2 = read();
		// read returns 0..255 or -1, so the OR is negative only if either byte hit end of file.
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		// Big-endian: the first byte read is the high byte, as java.io.DataInput specifies.
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	public final int readUnsignedShort() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (ch1 << 8) + (ch2 << 0);
	}

	public final char readChar() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	public final int readInt() throws IOException {
		// The fast path decodes straight from the buffer but needs at least five unread bytes.
		// Otherwise it falls back to byte-wise reads that refill as needed.
		if ((bufferPos + 4) < bufferLength) {
			byte[] buf = buffer;
			int p = bufferPos;
			int ch1 = buf[p++] & 0xff;
			int ch2 = buf[p++] & 0xff;
			int ch3 = buf[p++] & 0xff;
			int ch4 = buf[p++] & 0xff;
			bufferPos = p;
			return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		}
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	public final long readLong() throws IOException {
		// Java evaluates left to right, so the high word is read first. The low word is masked so
		// its sign is not carried into the high word, e.g. a low word of -1 adds 0xFFFFFFFF.
		return (((long) readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public final String readLine() throws IOException {
		return null;
	}

	public final String readUTF() throws IOException {
		return null;
	}

	public final int skipBytes(int n) throws IOException {
		seek(getFilePointer() + n);
		return n;
	}

	/**
	 * Releases the file if it was never closed. An IOException here is dropped because there is no
	 * caller to report it to.
	 */
	public void finalize() {
		try {
			if (file != null)
				close();
		} catch (IOException ignore) {
		}
	}
}
