/*
 * Stand-in for the VPN server: a TCP server on 127.0.0.1 that takes the login frame, answers
 * [0, flag] and then sends every IP packet it receives back to the client. Control frames are
 * read and dropped. With flag 1 every byte after the answer goes through a fresh XorCipher each
 * way.
 */
package app.stubs;

import app.vpn.XorCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnServer
        implements Runnable
{
    public final ServerSocket serverSocket;
    public final int flag;
    /** The user and the app name of the last login. */
    public volatile String user;
    public volatile String appName;

    public VpnServer(int flag) throws IOException
    {
        this.flag = flag;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "VpnServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port()
    {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    @Override
    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try (Socket client = serverSocket.accept())
            {
                serve(client);
            } catch (IOException ignore) {}
        }
    }

    public void serve(Socket client) throws IOException
    {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();

        byte[] login = new byte[in.readUnsignedShort()];
        in.readFully(login);
        String[] fields = new String(login, 1, login.length - 1, StandardCharsets.UTF_8).split("\n", -1);
        user = fields[0];
        appName = fields[2];
        out.write(new byte[] { 0, 2, 0, (byte) flag });

        XorCipher incoming = new XorCipher();
        XorCipher outgoing = new XorCipher();
        while (true)
        {
            byte[] header = read(in, incoming, 2);
            byte[] payload = read(in, incoming, ((header[0] & 0xff) << 8) | (header[1] & 0xff));
            if (payload.length == 0 || payload[0] == 0)
                continue;
            byte[] frame = new byte[2 + payload.length];
            System.arraycopy(header, 0, frame, 0, 2);
            System.arraycopy(payload, 0, frame, 2, payload.length);
            out.write(flag == 1 ? outgoing.encrypt(frame, 0, frame.length) : frame);
        }
    }

    public byte[] read(DataInputStream in, XorCipher cipher, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return flag == 1 ? cipher.decrypt(bytes, 0, length) : bytes;
    }
}
