/*
 * Passes each received broadcast to a listener, ignoring the intent, and drops it when no listener
 * is set.
 */
package com.beltavan.boomerangmaker.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver for IN app . */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * The callback takes no arguments, so a listener learns only that a broadcast arrived.
     */
    public interface IabBroadcastListener {
        void onBroadcastReceived();
    }
    private IabBroadcastListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null){
            listener.onBroadcastReceived();
        }
    }
}
