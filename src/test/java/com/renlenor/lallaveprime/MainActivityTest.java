/*
 * Drives MainActivity under Robolectric against a local SignInServer that knows only alice. The
 * login helper reproduces the Connect click but calls LoginController.onUrlReceived with the
 * SignInServer URL, so UrlLoader is left out. await then polls while idling the main looper, so
 * work posted there from the sign-in thread can run. The tests cover a granted login, a refused
 * one, replies that ApiClient can't unwrap, UrlLoader's URL, and the state broadcast and
 * Disconnect.
 */
package com.renlenor.lallaveprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.stubs.SignInServer;
import app.vpn.ApiClient;
import app.vpn.LoginController;
import app.vpn.UrlLoader;
import app.vpn.VpnConnection;

import com.renlenor.grandvpnoct.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Launches the app's screen with the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    SignInServer signIn;

    @Before
    public void setUp() throws Exception
    {
        // A phone has an ANDROID_ID; Robolectric has none until one is put
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // Only alice has an account; the address handed out is the one the first test expects
        // split into host.name and host.port.
        signIn = new SignInServer(Map.of("alice", "2027-01-31"), "127.0.0.1:4433");
    }

    @After
    public void tearDown()
    {
        signIn.stop();
        // Clears the static instance, so a connection set by one test is not seen by the next.
        VpnConnection.instance = null;
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms for up to 10 s and idles the main looper each time, so posted
        // callbacks run; otherwise it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Chooses a server, types the user and runs the login as Connect does once UrlLoader has the address. */
    MainActivity login(String user, int server)
    {
        // setup() runs through onResume, so the receiver is registered and a STATUS start is
        // already recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerServer)).setSelection(server);
        ((EditText) activity.findViewById(R.id.etUserName)).setText(user);
        activity.userName = user;
        // commit() writes at once, before the login reads anything.
        activity.getSharedPreferences("params", 0).edit().putString("user.name", user).commit();
        new LoginController(activity).onUrlReceived(signIn.url());
        return activity;
    }

    @Test
    public void loginStoresTheServerAndStartsTheVpnOncePermitted() throws Exception
    {
        MainActivity activity = login("alice", 1);
        // The permission request is the last step of a granted login, so waiting for it also waits
        // for the sign-in answer.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(Looper.getMainLooper()).idle();

        TextView expire = activity.findViewById(R.id.tvExpire);
        assertEquals("Expire Date: 2027-01-31", expire.getText().toString());
        assertEquals(View.VISIBLE, expire.getVisibility());
        SharedPreferences params = activity.getSharedPreferences("params", 0);
        assertEquals("127.0.0.1", params.getString("host.name", ""));
        assertEquals(4433, params.getInt("host.port", 0));
        assertEquals("alice", signIn.lastForm.get("username"));
        // typex is "3" with server 1 selected here and "1" with server 0 in the refused test; pkey
        // is the ANDROID_ID put in setUp.
        assertEquals("3", signIn.lastForm.get("typex"));
        assertEquals("device-1", signIn.lastForm.get("pkey"));

        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Drops the STATUS start from onResume, so the next started service is the one from
        // onActivityResult.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(VpnService.class.getName(), started.getComponent().getClassName());
        // Started without an action, unlike the STATUS and STOP commands.
        assertNull(started.getAction());
    }

    @Test
    public void refusedLoginLogsOutWithTheServersMessage() throws Exception
    {
        MainActivity activity = login("mallory", 0);
        // A refused login shows the server's message as a toast, clears the saved user name to ""
        // and hides the expiry line.
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("1", signIn.lastForm.get("typex"));
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.getSharedPreferences("params", 0).getString("user.name", null));
        assertEquals(View.GONE, activity.findViewById(R.id.tvExpire).getVisibility());
    }

    @Test
    public void loginAnswerThatDoesNotUnwrapIsAFailure() throws Exception
    {
        // Not Base64, and Base64 of under twelve bytes
        for (String reply : new String[] { "=not base64", "QUJDRA==" })
        {
            // reply replaces the whole answer. The second string decodes, but to fewer than the 12
            // bytes (5 ahead, 7 behind) that SignInServer puts around the JSON.
            signIn.reply = reply.getBytes();
            boolean[] failed = new boolean[1];
            new ApiClient(signIn.url(), new ApiClient.ResponseListener() {
                public void onSuccess(String data) {}

                public void onFailure(String error) {
                    failed[0] = true;
                }
            }).login("vpn-client", "alice", "", "1", "device-1");
            // ApiClient reports failure from another thread, so each reply waits for onFailure.
            await(() -> failed[0]);
        }
    }

    @Test
    public void urlLoaderHandsOnAnHttpsUrl()
    {
        String[] received = new String[1];
        // No await follows, so fetchUrl must call back before it returns.
        new UrlLoader(url -> received[0] = url).fetchUrl();
        assertTrue(received[0].matches("https://[^/\\s]+/\\S*"));
    }

    @Test
    public void screenShowsTheStateAndDurationAndStops()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent status = shadowOf(activity).getNextStartedService();
        assertEquals("com.renlenor.lallaveprime.STATUS", status.getAction());

        VpnConnection connection = new VpnConnection(null, 1, "", 0, "", "", "");
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05.
        connection.stats.startTime = System.currentTimeMillis() - 3725000L;
        VpnConnection.instance = connection;
        // DurationUpdater takes the start time from VpnConnection.instance, set just above.
        activity.sendBroadcast(new Intent("com.renlenor.lallaveprime.connectionstate").putExtra("state", "connected"));
        // The broadcast reaches stateReceiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("01:02:05", ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());

        activity.findViewById(R.id.btnDisconnect).performClick();
        assertEquals("com.renlenor.lallaveprime.STOP", shadowOf(activity).getNextStartedService().getAction());
    }
}
