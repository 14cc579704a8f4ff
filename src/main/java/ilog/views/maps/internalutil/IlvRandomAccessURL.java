/*
 * Reads bytes from a resource reached through a URL as if it were a random-access file, although
 * the underlying stream only moves forward. It holds an open URLConnection, a buffered stream over
 * it and a position counter that each successful read() advances by one. A forward seek skips
 * bytes on the current stream; a backward seek closes, reopens the connection and skips from the
 * start. All multi-byte readers are built from successive read() calls and assemble values
 * big-endian, first byte highest. connect() must have run before any read, which the constructor
 * ensures.
 */
package ilog.views.maps.internalutil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IlvRandomAccessURL
    implements IlvRandomAccessDataInput
{

    public IlvRandomAccessURL(URL url)
        throws IllegalArgumentException, SecurityException, IOException
    {
        this.url = url;
        // Opening at once means the constructor fails with IOException when the resource cannot be
        // reached.
        connect();
    }

    void connect()
        throws IOException
    {
        // Each call opens a fresh connection, so the stream starts again at byte 0; seek depends
        // on this to move backward.
        connection = url.openConnection();
        in = new BufferedInputStream(connection.getInputStream());
    }

    public final void close()
        throws IOException
    {
        if(in != null)
        {
            in.close();
            in = null;
        }
        if(connection != null)
            connection = null;
        // A later connect() starts at byte 0, so the counter is reset to match it.
        filePointer = 0L;
    }

    public final long getFilePointer()
    {
        return filePointer;
    }

    public final long length()
        throws IOException
    {
        // URLConnection.getContentLength gives -1 when the server does not report a length.
        return connection.getContentLength();
    }

    public final int read()
        throws IOException
    {
        // End of input is reported as EOFException rather than -1, so every reader built on read()
        // sees it as an exception.
        int ret = in.read();
        if(ret < 0)
            throw new EOFException();
        // The counter moves only after a byte was actually returned.
        filePointer++;
        return ret;
    }

    public final void seek(long newPos)
        throws IOException
    {
        // Example: at position 100, seek(40) gives -60, so the stream is reopened and 40 bytes
        // skipped from the start; seek(150) gives 50, so only 50 more bytes are skipped on the
        // open stream.
        long deltaPos = newPos - getFilePointer();
        if(deltaPos < 0L)
        {
            close();
            connect();
            skipForward(newPos);
            filePointer = newPos;
        } else
        if(deltaPos > 0L)
        {
            skipForward(deltaPos);
            filePointer += deltaPos;
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so the loop subtracts each count until
     * delta reaches 0.
     */
    void skipForward(long delta)
        throws IOException
    {
        try
        {
            long nskipped;
            for(; delta != 0L; delta -= nskipped)
            {
                nskipped = in.skip(delta);
                if(nskipped == 0L)
                {
                    // A zero skip does not prove end of input, so one byte is read to tell a
                    // stalled stream from a finished one; at end of input the loop stops with
                    // bytes still unskipped.
                    if(in.read() < 0)
                        break;
                    nskipped = 1L;
                }
            }

        }
        catch(IOException ioe)
        {
            throw ioe;
        }
    }

    public final void readFully(byte b[])
        throws IOException
    {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte b[], int off, int len)
        throws IOException
    {
        // Bytes are taken one by one through read(), so each advances the counter, and bytes
        // stored before an end of input stay in the array.
        while(len-- != 0) 
        {
            int b1 = read();
            if(b1 >= 0)
                b[off++] = (byte)b1;
            else
                throw new EOFException();
        }
    }

    public final boolean readBoolean()
        throws IOException
    {
        int ch = read();
        if(ch < 0)
            throw new EOFException();
        else
            return ch != 0;
    }

    public final byte readByte()
        throws IOException
    {
        int ch = read();
        if(ch < 0)
            throw new EOFException();
        else
            return (byte)ch;
    }

    public final int readUnsignedByte()
        throws IOException
    {
        return read();
    }

    public final short readShort()
        throws IOException
    {
        // Example: bytes 0xFF 0xFE give (short)0xFFFE = -2 here, while readUnsignedShort returns
        // 65534 for the same bytes.
        int ch1 = read();
        int ch2 = read();
        if((ch1 | ch2) < 0)
            throw new EOFException();
        else
            return (short)((ch1 << 8) + (ch2 << 0));
    }

    public final int readUnsignedShort()
        throws IOException
    {
        int ch1 = read();
        int ch2 = read();
        if((ch1 | ch2) < 0)
            throw new EOFException();
        else
            return (ch1 << 8) + (ch2 << 0);
    }

    public final char readChar()
        throws IOException
    {
        int ch1 = read();
        int ch2 = read();
        if((ch1 | ch2) < 0)
            throw new EOFException();
        else
            return (char)((ch1 << 8) + (ch2 << 0));
    }

    public final int readInt()
        throws IOException
    {
        // Example: bytes 0x00 0x00 0x01 0x02 give 0x102 = 258.
        int ch1 = read();
        int ch2 = read();
        int ch3 = read();
        int ch4 = read();
        if((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        else
            return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public final long readLong()
        throws IOException
    {
        // Java evaluates the left operand first, so the first int read is the high word; masking
        // the second stops a negative low word from sign-extending, e.g. high 0 and low -1 give
        // 4294967295.
        return ((long)readInt() << 32) + ((long)readInt() & 0xffffffffL);
    }

    public final float readFloat()
        throws IOException
    {
        // The four bytes are taken as IEEE 754 single-precision bits.
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble()
        throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    public final String readLine()
        throws IOException
    {
        return null;
    }

    public final String readUTF()
        throws IOException
    {
        return null;
    }

    public final int skipBytes(int n)
        throws IOException
    {
        // Goes through seek, so a negative n moves backward by reopening the connection; n is
        // returned as given.
        seek(getFilePointer() + (long)n);
        return n;
    }

    /**
     * Closes the stream when the object is collected, dropping any IOException.
     */
    public void finalize()
    {
        try
        {
            close();
        }
        catch(IOException ioe) { }
    }

    private URL url;
    private InputStream in;
    private URLConnection connection;
    /**
     * Number of bytes consumed since the last connect(), kept in step by read, seek and close.
     */
    private long filePointer;
}
