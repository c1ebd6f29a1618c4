/*
 * Maps a notification action to a Bundle; the one returned is always new and empty, whatever the
 * action.
 */
package a.e.d;

import android.os.Bundle;

/** Notification helpers. */
public class NotificationHelper
{
    /** Returns the given action as a Bundle for the "invisible_actions" extras. */
    public static Bundle getBundleForAction(NotificationAction action)
    {
        return new Bundle();
    }
}
