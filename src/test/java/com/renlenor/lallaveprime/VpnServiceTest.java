/*
 * Starts VpnService under Robolectric as the system would after permission, with preferences that
 * point at a local VpnServer, and records its state broadcasts. ShadowVpnServiceBuilder gives the
 * tunnel a socket pair, so a packet written on the device side travels through the service and the
 * server and back. command() calls onStartCommand directly for STATUS and STOP and then idles the
 * main looper, so the broadcasts have reached states before it returns.
 */
package com.renlenor.lallaveprime;

import static com.renlenor.lallaveprime.MainActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.stubs.ShadowVpnServiceBuilder;
import app.stubs.VpnServer;
import app.vpn.VpnConnection.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the VPN service as Android would, with the VPN server and tunnel device stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VpnServiceTest
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to this list while await and lastState read it; a copy-on-write list
     * lets those reads run while it changes.
     */
    final List<String> states = new CopyOnWriteArrayList<>();
    VpnService service;

    @Before
    public void setUp()
    {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.renlenor.lallaveprime.connectionstate"));
    }

    @After
    public void tearDown() throws IOException
    {
        if (service != null)
            command("com.renlenor.lallaveprime.STOP");
        if (ShadowVpnServiceBuilder.device != null)
            ShadowVpnServiceBuilder.device.close();
    }

    void start(int port)
    {
        // commit() makes these values readable at once; the user, app name and host become the
        // login and the socket address.
        app.getSharedPreferences("params", 0).edit().putString("host.name", "127.0.0.1").putInt("host.port", port)
                .putString("user.name", "alice").putString("user.pass", "").putString("app.name", "vpn.app").commit();
        // An Intent without an action, as MainActivity sends once permission is granted; startId
        // 1.
        service = Robolectric.buildService(VpnService.class, new Intent()).create().startCommand(0, 1).get();
    }

    int command(String action)
    {
        // startId 2 follows start's 1; the start mode is returned so tests can check STICKY or
        // NOT_STICKY.
        int result = service.onStartCommand(new Intent(app, VpnService.class).setAction(action), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    String lastState()
    {
        // An empty string until a broadcast arrives, so a comparison with "connected" is simply
        // false.
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    @Test
    public void startCarriesPacketsThroughTheTunnel() throws Exception
    {
        for (int flag = 0; flag <= 1; flag++)
        {
            // Flags 0 and 1 are the answers that leave encryption off and turn it on.
            VpnServer server = new VpnServer(flag);
            start(server.port());
            await(() -> "connected".equals(lastState()));

            assertEquals("alice", server.user);
            assertEquals("vpn.app", server.appName);
            assertEquals(flag == 1, service.connection.encrypted);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertEquals("10.0.0.2/32", ShadowVpnServiceBuilder.address);
            assertEquals("0.0.0.0/0", ShadowVpnServiceBuilder.route);

            Socket device = ShadowVpnServiceBuilder.device.socket();
            // A 10 s timeout makes a lost packet fail the test instead of hanging it.
            device.setSoTimeout(10000);
            // The last byte is the flag, so the two rounds send different packets.
            byte[] packet = { 0x45, 0, 0, 8, 1, 2, 3, (byte) flag };
            device.getOutputStream().write(packet);
            // The same bytes must come back to the device side after the round trip through the
            // tunnel, the service and VpnServer.
            assertArrayEquals(packet, device.getInputStream().readNBytes(packet.length));

            // Stopping inside the loop makes the second round start a fresh service and
            // connection.
            command("com.renlenor.lallaveprime.STOP");
            server.close();
        }
    }

    @Test
    public void stopEndsTheConnectionAndLeavesTheForeground() throws Exception
    {
        VpnServer server = new VpnServer(0);
        start(server.port());
        await(() -> service.connection.stats.state == ConnectionState.CONNECTED);

        // While connected, STATUS keeps the service sticky and broadcasts "connected" again.
        assertEquals(Service.START_STICKY, command("com.renlenor.lallaveprime.STATUS"));
        assertEquals("connected", lastState());

        // STOP returns START_NOT_STICKY, broadcasts "disconnected", leaves the foreground and
        // clears statusTimer; a later STATUS stays not sticky.
        assertEquals(Service.START_NOT_STICKY, command("com.renlenor.lallaveprime.STOP"));
        assertEquals("disconnected", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.statusTimer);

        assertEquals(Service.START_NOT_STICKY, command("com.renlenor.lallaveprime.STATUS"));
        assertEquals("disconnected", lastState());
        server.close();
    }

    @Test
    public void refusedConnectionEndsDisconnected() throws Exception
    {
        int port;
        // Binding to port 0 and closing at once gives a loopback port with nothing listening, so
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = closed.getLocalPort();
        }
        start(port);
        // Waits up to 10 s for the worker thread that runs the connection to end.
        service.workerThread.get().join(10000);

        assertEquals(ConnectionState.DISCONNECTED, service.connection.stats.state);
        // The failed start never broadcasts "connected".
        assertTrue(!states.contains("connected"));
    }
}
