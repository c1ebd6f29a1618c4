/*
 * Stand-in for the tunnel device. Robolectric's VpnService.Builder can't add a string address on
 * the JVM and its establish() returns null: this shadow records the address and route and returns
 * a descriptor on one end of a loopback socket pair. The other end is the device side: bytes
 * written there are packets that apps send into the tunnel, bytes read there are packets that the
 * tunnel delivers to them.
 */
package app.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder
{
    public static volatile String address;
    public static volatile String route;
    /** The device side of the last tunnel, and the tunnel's own end. */
    public static volatile SocketChannel device;
    public static volatile SocketChannel tunnel;

    @RealObject
    public VpnService.Builder realBuilder;

    @Implementation
    public VpnService.Builder addAddress(String address, int prefixLength)
    {
        // Keeps only the last address and checks nothing, unlike VpnService.Builder, which adds
        // each address and rejects an invalid one.
        ShadowVpnServiceBuilder.address = address + "/" + prefixLength;
        return realBuilder;
    }

    @Implementation
    public VpnService.Builder addRoute(String address, int prefixLength)
    {
        // Keeps only the last route, unlike VpnService.Builder, which adds every route given.
        route = address + "/" + prefixLength;
        return realBuilder;
    }

    @Implementation
    public ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException
    {
        try (ServerSocketChannel server = ServerSocketChannel.open())
        {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            device = SocketChannel.open(server.getLocalAddress());
            tunnel = server.accept();
        }
        Field fd = tunnel.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(tunnel));
    }
}
