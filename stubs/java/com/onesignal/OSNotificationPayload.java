// Stand-in for the OneSignal push SDK: the content of a push, with the fields the app reads.
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String rawPayload;
}
