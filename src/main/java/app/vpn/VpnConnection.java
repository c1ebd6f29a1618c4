/*
 * Opens a socket to the VPN server, logs in over it, builds the tunnel interface and then starts
 * three threads that share this object. run() does these steps in order on the caller's thread and
 * records progress in stats.state: CONNECTING, then CONNECTED, or DISCONNECTED on any IOException.
 * login() exchanges one control frame in the clear and sets encrypted from the answer. The static
 * instance points at the last connection whose run() began.
 */
package app.vpn;

import android.app.PendingIntent;
import android.os.ParcelFileDescriptor;

import com.renlenor.lallaveprime.VpnService;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

/** Connects to the VPN server, logs in and starts the pumps between the socket and the tunnel. */
public class VpnConnection
        implements Runnable
{
    /** The connection now running. */
    public static VpnConnection instance;

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener
    {
        void onConnectionEstablished(ParcelFileDescriptor tunnelInterface);
    }

    public static class Stats
    {
        public ConnectionState state = ConnectionState.DISCONNECTED;
        public long startTime;
        public long lastUpdate;
        public long bytesSent;
        public long bytesReceived;
        public long keepAliveInterval = 10000;
    }

    public final Stats stats = new Stats();
    public final VpnService vpnService;
    public final int id;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final String appName;

    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public FileInputStream tunInput;
    public FileOutputStream tunOutput;
    public PacketBuffer framer = new PacketBuffer();
    public XorCipher cipher = new XorCipher();
    /**
     * Set only by login, from the server's answer; false until then.
     */
    public boolean encrypted = false;
    public PendingIntent configureIntent;
    public Listener listener;

    public VpnConnection(VpnService service, int id, String host, int port, String username, String password, String appName)
    {
        this.vpnService = service;
        this.id = id;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.appName = appName;
    }

    @Override
    public void run()
    {
        // Set before connecting, so instance points at this connection even while it is CONNECTING
        // or after it fails.
        instance = this;
        stats.state = ConnectionState.CONNECTING;

        try
        {
            // Keep the connection to the server out of the tunnel
            socket = new Socket();
            // protect() comes before connect(), so the socket is already exempt when the tunnel's
            // default route comes up.
            vpnService.protect(socket);
            socket.connect(new InetSocketAddress(host, port));
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // Login comes before establish(): a closed socket or a short answer throws here, and
            // no tunnel interface is built.
            login();

            ParcelFileDescriptor tunnel = vpnService.new Builder()
                    .setSession(appName)
                    .addAddress("10.0.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .setConfigureIntent(configureIntent)
                    .establish();
            // Both streams wrap the same descriptor: reads give packets that apps send into the
            // tunnel, and writes deliver packets to them.
            tunInput = new FileInputStream(tunnel.getFileDescriptor());
            tunOutput = new FileOutputStream(tunnel.getFileDescriptor());
            // listener must be set before run(); it hears of the tunnel only after both streams
            // are open.
            listener.onConnectionEstablished(tunnel);

            // startTime is set only here, once the tunnel is up, and lastUpdate starts equal to
            // it.
            stats.startTime = System.currentTimeMillis();
            stats.lastUpdate = stats.startTime;
            stats.state = ConnectionState.CONNECTED;

            // OutputPump and KeepAliveTask share this one lock, and both write to outputStream;
            // InputPump gets no lock. The threads keep running after run() returns.
            ReentrantLock lock = new ReentrantLock();
            new Thread(new InputPump(this), "InputPump").start();
            new Thread(new OutputPump(this, lock), "OutputPump").start();
            new Thread(new KeepAliveTask(this, lock), "KeepAliveTask").start();
        } catch (IOException e)
        {
            e.printStackTrace();
            stats.state = ConnectionState.DISCONNECTED;
        }
    }

    // Sends the control frame 0 with "username\npassword\nappName" in the clear and reads the
    // server's answer [0, flag]: flag 1 turns encryption on
    public void login() throws IOException
    {
        // The credentials are counted in UTF-8 bytes, not chars, so the length field matches what
        // is sent.
        byte[] credentials = (username + "\n" + password + "\n" + appName).getBytes("UTF-8");
        byte[] frame = new byte[3 + credentials.length];
        // The length counts the control byte plus the credentials; e.g. user "a", password "b" and
        // app "c" give 5 bytes, a frame of 8 and the header {0, 6}.
        PacketBuffer.writeLength(frame, 1 + credentials.length, 0);
        frame[2] = 0;
        System.arraycopy(credentials, 0, frame, 3, credentials.length);
        outputStream.write(frame);
        outputStream.flush();

        byte[] answer = new byte[4];
        // DataInputStream adds no buffer, so bytes after these four stay in inputStream. readFully
        // throws EOFException if the server closes first, which run() catches.
        new DataInputStream(inputStream).readFully(answer);
        // Only the last byte is checked: 1 turns encryption on and any other value leaves it off;
        // the first three bytes are not verified.
        encrypted = answer[3] == 1;
    }
}
