/*
 * Reads raw bytes from the VPN connection, decrypts them when needed, feeds them into the framer,
 * and forwards each complete length-prefixed packet to the tun device. It loops while the shared
 * stats state is CONNECTED. On end of stream or an I/O error, it sets the state to DISCONNECTED
 * and closes the connection input and tun input, and the other loops watching that state then
 * stop.
 */
package app.vpn;

import java.io.IOException;

/** Pumps incoming packets from the VPN connection to the tunnel. */
public class InputPump
        implements Runnable
{
    public final VpnConnection tunnel;

    public InputPump(VpnConnection tunnel)
    {
        this.tunnel = tunnel;
    }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1000000];
        byte[] packet;
        byte control;

        try
        {
            while (tunnel.stats.state == VpnConnection.ConnectionState.CONNECTED)
            {
                // length of the incoming message
                int readLength = tunnel.inputStream.read(buffer);
                // End of stream is turned into an IOException so that the finally block performs
                // the shutdown.
                if (readLength < 0)
                    throw new IOException();

                tunnel.stats.bytesReceived += readLength;
                // Bytes must be decrypted in arrival order, because the cipher's state carries
                // over from one call to the next.
                if (readLength > 0)
                {
                    // If an encrypted connection: decrypt
                    if (tunnel.encrypted)
                        tunnel.framer.pipeOut.write(tunnel.cipher.decrypt(buffer, 0, readLength), 0, readLength);
                    else
                        tunnel.framer.pipeOut.write(buffer, 0, readLength);

                    // Write all the packets out to the tunnel
                    while ((packet = tunnel.framer.readPacket()).length > 0)
                    {
                        // readPacket returns an empty array until a whole frame is buffered, which
                        // ends the inner loop. Frames whose first byte is 0, such as the
                        // keep-alive body, are dropped, and so is every packet while the service's
                        // tun is not ready.
                        control = packet[0];
                        if (packet.length > 0 && control != 0 && tunnel.vpnService.tunReady)
                            tunnel.tunOutput.write(packet);
                    }
                }
            }
        } catch (IOException e)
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
