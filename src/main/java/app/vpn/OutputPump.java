/*
 * Reads outgoing packets from the tun device, prefixes each with its 2-byte length, and writes the
 * frame to the VPN connection, encrypted when needed. It runs while the shared state is CONNECTED
 * and shares a lock with KeepAliveTask, so their frames and cipher updates never interleave. On an
 * I/O error or an interrupt, it sets the state to DISCONNECTED and closes the inputs; an interrupt
 * prints no trace.
 */
package app.vpn;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/** Pumps outgoing packets from the tunnel to the VPN connection. */
public class OutputPump
        implements Runnable
{
    public final VpnConnection tunnel;
    public final ReentrantLock lock;

    public OutputPump(VpnConnection tunnel, ReentrantLock lock)
    {
        this.tunnel = tunnel;
        this.lock = lock;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1000000];

        try
        {
            while (tunnel.stats.state == VpnConnection.ConnectionState.CONNECTED)
            {
                // Read the tunnel. Leave spare space for header
                int readLength = tunnel.tunInput.read(buffer, 2, 999998);
                tunnel.stats.bytesSent += readLength;

                // Send the data over the connection
                if (readLength > 0)
                {
                    // A 1500-byte read gives header bytes 05 DC.
                    PacketBuffer.writeLength(buffer, readLength, 0);
                    lock.lock();
                    try
                    {
                        // The whole frame is encrypted, header included, so that the receiver's
                        // chained decrypt stays in step.
                        if (tunnel.encrypted)
                            tunnel.outputStream.write(tunnel.cipher.encrypt(buffer, 0, 2 + readLength), 0, 2 + readLength);
                        else
                            tunnel.outputStream.write(buffer, 0, 2 + readLength);
                    } finally
                    {
                        lock.unlock();
                    }
                    tunnel.stats.lastUpdate = System.currentTimeMillis();
                }
                else
                    Thread.sleep(5);
            }
        }
        catch (InterruptedException ignore) {}
        catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            tunnel.stats.state = VpnConnection.ConnectionState.DISCONNECTED;
            try
            {
                tunnel.inputStream.close();
                tunnel.tunInput.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
