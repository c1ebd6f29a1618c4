/*
 * Rebuilds length-prefixed frames from a byte stream: writers push raw bytes into pipeOut, and
 * readPacket pulls complete frames back out of the connected pipe. A frame is a 2-byte big-endian
 * length followed by that many bytes, the same layout writeLength produces for the sending side.
 */
package app.vpn;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PacketBuffer {
    public PipedInputStream pipeIn;
    public PipedOutputStream pipeOut;
    public BufferedInputStream bufferedIn;

    public PacketBuffer()
    {
        // The pipe holds up to 20,000,000 unread bytes. The buffered wrapper adds mark and reset
        // so that a partial frame can be left in place.
        pipeIn = new PipedInputStream(20000000);
        pipeOut = new PipedOutputStream();
        bufferedIn = new BufferedInputStream(pipeIn);
        try
        {
            pipeIn.connect(pipeOut);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // Writes an unsigned 2-byte integer to a buffer at a given offset
    public static void writeLength (byte[] b, int length, int offset)
    {
        // Writes the high byte at offset and the low byte at offset+1, so 300 gives 01 2C. Lengths
        // must fit in 0 to 65535, because higher bits are dropped.
        for (int i=1; i>=0; i--)
            b[1-i+offset] = (byte)((length >> (i*8)) & 0xff);
    }

    // Reads a packet of data formatted with a 2 byte length prepended
    public byte[] readPacket () throws IOException
    {
        // If there is less than 2 bytes available, we can't read a packet
        if (bufferedIn.available() < 2)
            return new byte[0];

        // Mark the current position so the length can be read again later
        bufferedIn.mark(2);

        // Read the length of the packet as a 2-byte value
        long b = 0;
        for (int i=1; i>=0; i--)
            b |= (long)(bufferedIn.read() & 0xff) << (i * 8);

        // Bound the packet length to the range of an unsigned int
        b &= 0xffffffffL;

        // If we don't have enough data available to read the full packet:
        //    (1) return an empty array
        //    (2) reset the stream position back to the the mark
        if (bufferedIn.available() < b)
        {
            // With 5 bytes available and header 00 05, only 3 bytes remain, so the header is put
            // back and the caller retries once more bytes arrive.
            bufferedIn.reset();
            return new byte[0];
        }

        // Read the packet data into a buffer
        byte[] bufferOut = new byte[(int)b];
        bufferedIn.read(bufferOut, 0, (int)b);

        // Return the packet data
        return bufferOut;
    }

}
