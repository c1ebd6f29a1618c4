/*
 * While the connection state is CONNECTED, sends a keep-alive frame at each keepAliveInterval.
 * When the loop ends, it marks the connection DISCONNECTED and closes its inputs.
 */
package app.vpn;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class KeepAliveTask
        implements Runnable
{
    public final VpnConnection tunnel;
    public final ReentrantLock lock;

    public KeepAliveTask(VpnConnection tunnel, ReentrantLock lock)
    {
        this.tunnel = tunnel;
        this.lock = lock;
    }

    @Override
    public void run()
    {
        // Set up an array containing the proxy's keep alive message
        byte[] ping = new byte[3];
        // The frame is the 2-byte length 1 followed by a single 0 byte, giving 00 01 00; a body
        // starting with 0 is the kind InputPump drops rather than forwards.
        PacketBuffer.writeLength(ping, 1, 0);
        ping[2] = 0;

        try
        {
            while (tunnel.stats.state == VpnConnection.ConnectionState.CONNECTED)
            {
                // Sleep until the next keep alive message is due
                Thread.sleep(tunnel.stats.keepAliveInterval);
                // The lock is shared with OutputPump so frames do not interleave on the stream and
                // the cipher's encrypt state advances in the order the bytes are sent.
                lock.lock();
                try
                {
                    if (tunnel.encrypted)
                        tunnel.outputStream.write(tunnel.cipher.encrypt(ping, 0, 3));
                    else
                        tunnel.outputStream.write(ping);
                } finally
                {
                    lock.unlock();
                }
                tunnel.stats.lastUpdate = System.currentTimeMillis();
            }
        } catch (IOException | InterruptedException e)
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
