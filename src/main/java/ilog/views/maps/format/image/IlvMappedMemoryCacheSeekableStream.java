/*
 * Seekable byte stream over a file. The constructor tries to map the whole file read-only into
 * memory and closes the file once mapped, after which seeks and reads move the buffer's position.
 * If mapping throws an IOException other than FileNotFoundException, the RandomAccessFile stays
 * open and every operation goes through it instead.
 */
package ilog.views.maps.format.image;

import ilog.views.maps.IlvMapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.batik.ext.awt.image.codec.SeekableStream;

final class IlvMappedMemoryCacheSeekableStream
    extends SeekableStream {

    /**
     * Non-null when mapping succeeded; every method checks it to choose between buffer and file.
     */
    private MappedByteBuffer mappedBuffer;
    private RandomAccessFile file;

    // Creates a SeekableStream that directly maps the file content
    public IlvMappedMemoryCacheSeekableStream(String fileName) throws IOException {

        File f = new File(fileName);
        int size = (int) f.length();
        try {
            file = new RandomAccessFile(f, "r");
            mappedBuffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
            // After calling map, the file can be closed, without making mappedBuffer not working
            file.close();
            file = null;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Mapping failed: reads go through the RandomAccessFile instead.
        }
    }
    @Override
    public boolean canSeekBackwards() {
        return true;
    }

    @Override
    public long getFilePointer() {
        // Returns -1 when the file pointer cannot be read.
        if (mappedBuffer==null) {
            long filePos = -1;
            try {
                filePos = file.getFilePointer();
            } catch (IOException e) {
                // Report the error and return -1
                e.printStackTrace();
            }
            return filePos;
        } else {
            return mappedBuffer.position();
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        if (pos < 0)  {
            throw new IOException(IlvMapUtil.getString(IlvMappedMemoryCacheSeekableStream.class,
                    "MemoryCacheSeekableStream0"));
        }
        if (mappedBuffer==null) {
            file.seek(pos);
        } else {
            // The position is cast to int, and a position beyond the buffer's limit makes
            // position() throw IllegalArgumentException.
            mappedBuffer.position((int) pos);
        }
    }

    @Override
    public int read() throws IOException {
        if (mappedBuffer==null) {
            return file.read();
        } else {
            if (!mappedBuffer.hasRemaining()) {
                return -1;
            }
            // Masking gives 0 to 255, so a byte 0xFF reads as 255 rather than -1, which callers
            // would take for end of stream.
            return mappedBuffer.get() & 0xff;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        }
        if ((offset < 0) || (length < 0) || ((offset + length) > buffer.length)) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (mappedBuffer==null) {
            long filePos = getFilePointer();
            long fileLength = file.length();
            // Reads are clamped to the bytes left: in a 100-byte file with the pointer at 90, a
            // request for 20 reads 10 and returns 10; at 100 it returns -1.
            if (length > (fileLength - filePos)) {
                length = (int) (fileLength - filePos);
            }
            if (length <= 0) {
                return -1;
            }
            // file.read is not guaranteed to read length bytes from the file
            file.readFully(buffer, offset, length);
        } else {
            // Same clamping against the buffer's remaining bytes, with -1 once nothing is left.
            if (length > mappedBuffer.remaining()) {
                length = mappedBuffer.remaining();
            }
            if (length == 0) {
                return -1;
            }
            mappedBuffer.get(buffer, offset, length);
        }
        return length;
    }
}
