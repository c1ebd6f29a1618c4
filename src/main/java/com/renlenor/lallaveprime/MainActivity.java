/*
 * Runs the app's one screen. Connect saves the typed user name to the "params" preferences and
 * starts the sign-in through UrlLoader and LoginController, and Disconnect sends VpnService the
 * STOP action. While the screen is resumed, it listens for the service's state broadcasts and asks
 * for the current state with STATUS. The VPN itself starts from onActivityResult once the system
 * permission comes back granted, and logout undoes the visible part of a login.
 */
package com.renlenor.lallaveprime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.vpn.DurationUpdater;
import app.vpn.LoginController;
import app.vpn.UrlLoader;

import com.renlenor.grandvpnoct.R;

public class MainActivity extends Activity
{
    public String userName = "";
    /**
     * Read once in onCreate; MainActivityTest expects it in the sign-in form as pkey.
     */
    public String androidId;
    public String loginType;

    /** Shows the state that VpnService broadcasts and, while connected, the duration. */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            ((TextView) findViewById(R.id.tvStatus)).setText(state);
            // Only the exact string "connected" starts the duration display, and
            // DurationUpdater.run() is called right here on the receiving thread; e.g. a start
            // time 3,725,000 ms ago shows 01:02:05.
            if ("connected".equals(state)) {
                new DurationUpdater(MainActivity.this).run();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = ((EditText) findViewById(R.id.etUserName)).getText().toString();
                // The name is stored before the URL fetch begins; apply() writes it in the
                // background.
                getSharedPreferences("params", 0).edit().putString("user.name", userName).apply();
                new UrlLoader(new LoginController(MainActivity.this)).fetchUrl();
            }
        });
        findViewById(R.id.btnDisconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(MainActivity.this, VpnService.class).setAction("com.renlenor.lallaveprime.STOP"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before STATUS is asked for, so the broadcast that answers it
        // finds the receiver.
        registerReceiver(stateReceiver, new IntentFilter("com.renlenor.lallaveprime.connectionstate"));
        startService(new Intent(this, VpnService.class).setAction("com.renlenor.lallaveprime.STATUS"));
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the screen hears no states while paused.
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /** Starts the VPN once the VPN permission is granted. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, and any other result leaves the VPN off; the service is
        // started with no action.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, VpnService.class));
        }
    }

    /** Shows the server's message and hides the expiry date again. */
    public void logout(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        findViewById(R.id.tvExpire).setVisibility(View.GONE);
    }
}
