// Stand-in for the OneSignal push SDK: a received push, with the fields the app reads.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
