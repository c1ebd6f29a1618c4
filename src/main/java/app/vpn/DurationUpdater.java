/*
 * Shows the time since the connection's start time in the activity's duration view as hours,
 * minutes and seconds. It touches a view, so it must run on the UI thread.
 */
package app.vpn;

import android.widget.TextView;

import com.renlenor.grandvpnoct.R;
import com.renlenor.lallaveprime.MainActivity;

public class DurationUpdater
        implements Runnable
{
    public final MainActivity activity;

    public DurationUpdater(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        long elapsed = (System.currentTimeMillis() - VpnConnection.instance.stats.startTime) / 1000L;
        // 3725 elapsed seconds gives 01:02:05; hours over 99 print with more digits.
        String duration = String.format("%02d:%02d:%02d", elapsed / 3600L, elapsed / 60L % 60L, elapsed % 60L);
        ((TextView)this.activity.findViewById(R.id.tvDuration)).setText(duration);
    }
}
