/*
 * Runs a foreground Android VPN service that reads proxy settings from private shared preferences,
 * builds a VpnConnection and runs it on its own worker thread. onStartCommand dispatches on the
 * intent action: a STOP action tears everything down, a STATUS action broadcasts the current
 * state, and any other start shows the ongoing notification, starts a one-second status broadcast
 * timer and restarts the connection. The start, stop and listener paths share the static instance,
 * the pending worker thread, the tunnel session and the connection field. Once the tunnel is up,
 * it is stored through closeSession, which also closes whatever session it replaces.
 */
package com.renlenor.lallaveprime;

import a.e.d.NotificationAction;
import a.e.d.NotificationHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.vpn.VpnConnection;

import com.renlenor.grandvpnoct.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class VpnService extends android.net.VpnService
{
    public static final String TAG = VpnService.class.getSimpleName();

    /**
     * Set in onCreate; showForegroundNotification builds its intent and title through this field,
     * so it must not run before onCreate.
     */
    public static VpnService instance;

    /**
     * Null while no periodic broadcast is running; created on the first plain start and cancelled
     * and nulled on STOP.
     */
    public Timer statusTimer = null;

    public PendingIntent activityIntent;

    /**
     * Holds the worker of a connection whose tunnel is not yet established. It is swapped
     * atomically so a newer start can interrupt the older worker, and the listener clears it once
     * the tunnel is up.
     */
    public final AtomicReference<Thread> workerThread = new AtomicReference<>();
    /**
     * Pairs the worker thread with its tun descriptor once established; it changes only through
     * closeSession so the old pair is always released.
     */
    public final AtomicReference<TunnelSession> tunnel = new AtomicReference<>();
    /**
     * Each startVpn takes the current value as the connection id and then increments it, so the
     * first connection gets 1 and the second gets 2.
     */
    public AtomicInteger connectionCounter = new AtomicInteger(1);
    public VpnConnection connection = null;
    public boolean tunReady = false;

    /**
     * True between a plain start and a STOP; it decides whether a STATUS command returns sticky.
     */
    public boolean started = false;

    /**
     * Builds an ongoing, high-priority notification titled with the app name that opens
     * MainActivity when tapped, then promotes the service to the foreground with it. On O and
     * later a channel must exist first, because the builder is bound to its id.
     */
    public void showForegroundNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays empty below O; the emptiness check near the end relies on this to leave sound
        // defaults alone on older versions.
        String CHANNEL_ID = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = getString(R.string.app_name);
            String CHANNEL_NAME = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }

        List<NotificationAction> activeActions = new ArrayList<>();
        List<NotificationAction> invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;

        Intent startIntent = new Intent(VpnService.instance, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(VpnService.instance, 0, startIntent, 0);


        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon    = R.drawable.ic_launcher_foreground;

        CharSequence contentTitle = VpnService.instance.getString(R.string.app_name);

        // Caps the title at 5 * 1024 = 5120 characters.
        if( contentTitle != null && contentTitle.length() > 5 *1024 ){
            contentTitle = contentTitle.subSequence(0,5 * 1024);
        }

        CharSequence contentText = null;

        int number = 0;
        CharSequence subText = null;
        boolean useChronometer = false;
        int priority = Notification.PRIORITY_HIGH;

        List<String> people   = new ArrayList<>();
        Bundle       extras   = new Bundle();
        String category = Notification.CATEGORY_SERVICE;
        String groupKey         = null;
        boolean    groupSummary = false;
        String sortKey = null;
        int color = Color.TRANSPARENT;
        int visibility = Notification.VISIBILITY_PRIVATE;
        Notification publicVersion = null;
        Uri rawSound = notification.sound;

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        }else{
            builder = new Notification.Builder(this);
        }

        // Copies fields from the blank Notification above. Only when, icon and the ongoing flag
        // were set, so setOngoing receives true while the only-alert-once, auto-cancel and
        // high-priority tests all yield false.
        builder

                .setWhen( notification.when )
                .setSmallIcon( notification.icon, notification.iconLevel )
                .setContent( notification.contentView )
                .setTicker( notification.tickerText, null )
                .setVibrate( notification.vibrate )
                .setLights( notification.ledARGB, notification.ledOnMS, notification.ledOffMS )
                .setOngoing( ( notification.flags & Notification.FLAG_ONGOING_EVENT ) != 0)
                .setOnlyAlertOnce( ( notification.flags & Notification.FLAG_ONLY_ALERT_ONCE ) != 0)
                .setAutoCancel( ( notification.flags & Notification.FLAG_AUTO_CANCEL ) != 0)
                .setDefaults( notification.defaults )
                .setContentTitle( contentTitle )
                .setContentText( contentText )
                .setContentInfo( null )
                .setContentIntent( contentIntent )
                .setDeleteIntent( notification.deleteIntent )
                .setFullScreenIntent( null, ( notification.flags & Notification.FLAG_HIGH_PRIORITY ) != 0);

        Bitmap largeIcon = null;
        builder.setLargeIcon( largeIcon );

        builder

                .setNumber( number )
                .setProgress( 0, 0, false );

        builder.setSubText( subText );
        builder.setUsesChronometer( useChronometer );
        builder.setPriority( priority );

        for (NotificationAction activeAction : activeActions) {
            Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(
                            0,
                            null,
                            null);
            Bundle actionExtras = new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                actionBuilder.setAllowGeneratedReplies(false);
            }
            actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface",false);
            actionBuilder.addExtras(actionExtras);
            Notification.Action action = actionBuilder.build();
            builder.addAction(action);
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false);

        builder.setGroup( groupKey ).setGroupSummary( groupSummary ).setSortKey( sortKey );

        builder.setCategory( category ).setColor(color).setVisibility(visibility).setPublicVersion(publicVersion).setSound(rawSound, notification.audioAttributes);

        for (String person : people) {
            builder.addPerson(person);
        }

        Bundle builderExtras = null;

        // Each invisible action is stored under the car extensions bundle, keyed by its index as a
        // string ("0", "1", ...). builderExtras stays null when there are none.
        if (invisibleActions.size() > 0) {
            Bundle carExtras = extras.getBundle("android.car.EXTENSIONS");
            if (carExtras == null) {
                carExtras = new Bundle();
            }

            Bundle actionExtras = new Bundle();

            for (int i = 0; i < invisibleActions.size(); i++) {
                actionExtras.putBundle(Integer.toString(i), NotificationHelper.getBundleForAction(invisibleActions.get(i)));
            }

            carExtras.putBundle("invisible_actions", actionExtras);
            extras.putBundle("android.car.EXTENSIONS", carExtras);

            builderExtras = new Bundle();
            builderExtras.putBundle("android.car.EXTENSIONS", carExtras);
        }

        // From N onward the builder receives builderExtras, possibly null. Below N the full extras
        // bundle is applied in the block further down instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            builder.setExtras(builderExtras).setRemoteInputHistory((CharSequence[]) null);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // On O and later CHANNEL_ID holds the app name, so whenever that is non-empty the
            // notification's own sound, defaults, lights and vibration are cleared and the channel
            // governs alerting.
            if( !TextUtils.isEmpty(CHANNEL_ID) ) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setExtras(extras);
            }
        }

        // Uses the fixed id 101, so each repeat start replaces the same notification rather than
        // adding another.
        startForeground(101, builder.build());

    }

    /**
     * Reads proxy host, port, user, password and app name from the "params" preferences, falling
     * back to empty strings and port 0 when unset. It releases the previous connection's framer,
     * creates a connection with the next counter value and swaps in a new worker, interrupting the
     * old one. The listener is attached before the thread starts so establishment cannot happen
     * without it.
     */
    public final void startVpn() {
        SharedPreferences sp = getSharedPreferences("params", Context.MODE_PRIVATE);
        String proxyHost = sp.getString("host.name", "");
        int proxyPort = sp.getInt("host.port", 0);
        String proxyUsername = sp.getString("user.name", "");
        String proxyPassword = sp.getString("user.pass", "");
        String appName = sp.getString("app.name", "");

        if( connection != null && connection.framer != null ){
            try {
                // Closes the previous framer's input pipe and drops the reference before the field
                // is replaced by a new connection.
                connection.framer.pipeIn.close();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            connection.framer = null;
        }

        connection = new VpnConnection(this, connectionCounter.getAndIncrement(), proxyHost, proxyPort, proxyUsername, proxyPassword, appName);
        Thread newWorkerThread = new Thread(connection, "VpnThread");
        // getAndSet keeps at most one pending worker in the reference; whichever thread it
        // displaces is interrupted.
        Thread oldWorkerThread = workerThread.getAndSet(newWorkerThread);
        if (oldWorkerThread != null) {
            oldWorkerThread.interrupt();
        }
        connection.configureIntent = activityIntent;
        connection.listener = new VpnConnection.Listener() {
            @Override
            public void onConnectionEstablished(ParcelFileDescriptor tunnelInterface) {
                tunReady = true;
                // Clears the pending slot only if it still holds this worker, so a newer start's
                // thread is not lost. closeSession then installs this tunnel and closes the
                // previous one.
                workerThread.compareAndSet(newWorkerThread, null);
                closeSession(new TunnelSession(newWorkerThread, tunnelInterface));
            }
        };
        newWorkerThread.start();
    }

    /**
     * Marks the tunnel not ready, interrupts any pending worker and closes the current session. If
     * a connection exists it is then marked DISCONNECTED, its streams and socket are closed, and
     * the new state is broadcast.
     */
    public void stopVpn() {
        tunReady = false;
        Thread oldWorkerThread = workerThread.getAndSet(null);
        if (oldWorkerThread != null) {
            oldWorkerThread.interrupt();
        }
        closeSession(null);
        if (connection != null) {
            // Set before the closes and the broadcast so listeners receive "disconnected".
            connection.stats.state = VpnConnection.ConnectionState.DISCONNECTED;
            try {
                if (connection.inputStream != null) {
                    connection.inputStream.close();
                }
                if (connection.tunInput != null) {
                    connection.tunInput.close();
                }
                if (connection.socket != null) {
                    connection.socket.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            connection.vpnService.broadcastState();
        }
    }


    /**
     * Maps the connection state to "connecting", "connected" or "disconnected" and sends it as the
     * "state" extra of an implicit broadcast. A null connection and any other state both report
     * "disconnected". The status timer calls this every second, and STATUS commands call it too.
     */
    public void broadcastState() {
        String state = "disconnected";

        if( connection != null ){
            switch (connection.stats.state) {
                case CONNECTING:
                    state = "connecting";
                    break;
                case CONNECTED:
                    state = "connected";
                    break;
                default:
                    state = "disconnected";
                    break;
            }
        }

        String BF_NOTIFY = "com.renlenor.lallaveprime.connectionstate";

        Intent intent = new Intent(BF_NOTIFY);
        intent.putExtra("state", state);

        sendBroadcast(intent);

        Log.i(TAG, "sendStatus: " + BF_NOTIFY);
    }

    /**
     * Atomically installs the given session and releases the one it replaces by interrupting its
     * thread and closing its descriptor. Passing null just closes the current session. A close
     * failure is logged and not rethrown.
     */
    public final void closeSession(TunnelSession newSession) {
        TunnelSession oldSession = tunnel.getAndSet(newSession);
        if (oldSession != null) {
            try {
                oldSession.first.interrupt();
                oldSession.second.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing VPN interface", e);
            }
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT lets this intent replace an existing matching one; startVpn hands it
        // to each connection as its configure intent.
        activityIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        stopVpn();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            Log.i(TAG, "onStartCommand: " + intent.getAction());
        }

        // Parse stop service action.
        if ( intent != null && "com.renlenor.lallaveprime.STOP".equals(intent.getAction())) {
            // Cleared first so a later STATUS query returns not sticky. Returning START_NOT_STICKY
            // keeps the system from recreating the service after this stop.
            started = false;
            stopVpn();
            stopForeground(true);
            if( statusTimer != null ) {
                statusTimer.cancel();
                statusTimer.purge();
                statusTimer = null;
            }
            return START_NOT_STICKY;
        }

        // Parse status action.
        if ( intent != null && "com.renlenor.lallaveprime.STATUS".equals(intent.getAction())) {
            broadcastState();
            // Sticky only while started, so a status query alone does not make a stopped service
            // restart itself.
            return started ? START_STICKY : START_NOT_STICKY;
        }

        started = true;
        showForegroundNotification();
        // Created only once across repeated starts. It fires immediately and then every 1000 ms on
        // the timer's own thread.
        if( statusTimer == null ) {
            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    broadcastState();
                }
            }, 0, 1000);
        }

        try {
            // Each plain start tears down the current connection and builds a fresh one.
            // Exceptions from either step are swallowed so the command still returns sticky.
            stopVpn();
        } catch (Exception ex) {
        }

        try {
            startVpn();
        }catch (Exception ex) {
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * first is the connection's worker thread and second is its tun descriptor; closeSession
     * interrupts the former and closes the latter.
     */
    public static class TunnelSession extends Pair<Thread, ParcelFileDescriptor> {
        public TunnelSession(Thread thread, ParcelFileDescriptor descriptor) {
            super(thread, descriptor);
        }
    }

}
