package a.e.d;

import android.os.Bundle;

/** Notification helpers. */
public class d
{
    /** Returns the given action as a Bundle for the "invisible_actions" extras. */
    public static Bundle a(c action)
    {
        return new Bundle();
    }
}
