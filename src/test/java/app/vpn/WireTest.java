/*
 * Drives PacketBuffer, XorCipher, KeepAliveTask and OutputPump directly to pin down the wire
 * rules. A frame is a two-byte big-endian length followed by its payload. The cipher's state runs
 * on across calls. The keep-alive is the empty control frame. OutputPump frees its lock and marks
 * the connection DISCONNECTED when a write fails.
 */
package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/** The framing, cipher and keep-alive rules that the tunnel rests on. */
public class WireTest
{
    @Test
    public void packetBufferHoldsBackPartialFramesAndKeepsOrder() throws Exception
    {
        PacketBuffer framer = new PacketBuffer();
        framer.pipeOut.write(new byte[] { 0, 3, 7, 8 });
        // The header says 3 bytes but only 2 follow: readPacket returns an empty array instead of
        // blocking or giving a short packet.
        assertEquals(0, framer.readPacket().length);

        // Completes the held frame with 9 and adds a second whole frame of length 1.
        framer.pipeOut.write(new byte[] { 9, 0, 1, 4 });
        assertArrayEquals(new byte[] { 7, 8, 9 }, framer.readPacket());
        assertArrayEquals(new byte[] { 4 }, framer.readPacket());
        assertEquals(0, framer.readPacket().length);

        // 300 = 1 * 256 + 44, so this frame needs the high length byte, which the earlier frames
        // left at 0.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 5);
        byte[] frame = new byte[302];
        PacketBuffer.writeLength(frame, 300, 0);
        System.arraycopy(big, 0, frame, 2, 300);
        framer.pipeOut.write(frame);
        assertArrayEquals(big, framer.readPacket());
    }

    @Test
    public void xorCipherDecryptUndoesEncryptAcrossCalls()
    {
        byte[] plain = "username\npassword\napp".getBytes();
        XorCipher sender = new XorCipher();
        // The plain text is 21 bytes: it is encrypted in pieces of 5 and 16 and decrypted in
        // pieces of 9 and 12, so the keystream must follow the byte count, not the call
        // boundaries.
        byte[] first = sender.encrypt(plain, 0, 5);
        byte[] rest = sender.encrypt(plain, 5, plain.length - 5);
        byte[] sent = new byte[plain.length];
        System.arraycopy(first, 0, sent, 0, 5);
        System.arraycopy(rest, 0, sent, 5, rest.length);
        // Makes sure encryption changed the bytes at all.
        assertFalse(Arrays.equals(plain, sent));

        XorCipher receiver = new XorCipher();
        byte[] got = new byte[plain.length];
        System.arraycopy(receiver.decrypt(sent, 0, 9), 0, got, 0, 9);
        System.arraycopy(receiver.decrypt(sent, 9, plain.length - 9), 0, got, 9, plain.length - 9);
        assertArrayEquals(plain, got);
    }

    @Test
    public void keepAliveSendsTheControlFrame() throws Exception
    {
        for (boolean encrypted : new boolean[] { false, true })
        {
            VpnConnection connection = new VpnConnection(null, 1, "", 0, "", "", "");
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // write(byte[]) records the frame and drops the state, so a task that loops while
            // CONNECTED stops after one frame.
            connection.outputStream = new OutputStream() {
                @Override
                public void write(int b) {
                    sent.write(b);
                }

                @Override
                public void write(byte[] b) {
                    sent.writeBytes(b);
                    connection.stats.state = VpnConnection.ConnectionState.DISCONNECTED;
                }
            };
            connection.inputStream = new ByteArrayInputStream(new byte[0]);
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            connection.tunInput = new FileInputStream(tun);
            connection.encrypted = encrypted;
            // An interval of 1 keeps the test from waiting the default 10000.
            connection.stats.keepAliveInterval = 1;
            connection.stats.state = VpnConnection.ConnectionState.CONNECTED;

            new KeepAliveTask(connection, new ReentrantLock()).run();

            byte[] frame = sent.toByteArray();
            // In the clear, the frame is {0, 1, 0}: length 1 and control byte 0 with no payload.
            // Encrypted, it must differ and decrypt with a fresh cipher, so it is the first thing
            // through that cipher.
            assertEquals(!encrypted, Arrays.equals(new byte[] { 0, 1, 0 }, frame));
            if (encrypted)
                assertArrayEquals(new byte[] { 0, 1, 0 }, new XorCipher().decrypt(frame, 0, frame.length));
        }
    }

    @Test
    public void outputPumpReleasesTheLockWhenTheConnectionDrops() throws Exception
    {
        VpnConnection connection = new VpnConnection(null, 1, "", 0, "", "", "");
        // Only write(int) is overridden; OutputStream's write(byte[]) loops over it, so every
        // write fails with "Broken pipe".
        connection.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Broken pipe");
            }
        };
        connection.inputStream = new ByteArrayInputStream(new byte[0]);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        try (FileOutputStream packet = new FileOutputStream(tun))
        {
            // Four bytes for OutputPump to read from the tunnel as a packet.
            packet.write(new byte[] { 0x45, 0, 0, 20 });
        }
        connection.tunInput = new FileInputStream(tun);
        connection.stats.state = VpnConnection.ConnectionState.CONNECTED;
        ReentrantLock lock = new ReentrantLock();

        new OutputPump(connection, lock).run();

        // The lock must be free after the failed write, since VpnConnection gives the same lock to
        // KeepAliveTask.
        assertFalse(lock.isLocked());
        assertEquals(VpnConnection.ConnectionState.DISCONNECTED, connection.stats.state);
    }
}
