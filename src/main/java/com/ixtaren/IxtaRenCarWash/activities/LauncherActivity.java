/*
 * Starts the content load, then waits for the completion broadcast before moving on. When that
 * broadcast arrives, the receiver opens the summary screen and finishes this activity, so Back
 * does not return to it. The receiver is registered in onCreate and unregistered in onDestroy,
 * which keeps the pair balanced for the activity's lifetime.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The app's start: loads the network app's content, then opens its summary, which needs that
 * content before it is created.
 */
public class LauncherActivity extends BaseActivity {

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(LauncherActivity.this, NetworkAppSummaryActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the load is requested, so it is already listening when
        // the completion broadcast is sent.
        registerReceiver(broadcastReceiver, new IntentFilter("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED"));
        getNetworkAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_LAUNCH");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
