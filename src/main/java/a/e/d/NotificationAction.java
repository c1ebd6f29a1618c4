package a.e.d;

/** A notification action, as VpnService lists them. */
public class NotificationAction
{
}
