/*
 * Broadcast receiver whose onReceive ignores every intent, so receiving one has no effect.
 */
package com.seldefen.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
