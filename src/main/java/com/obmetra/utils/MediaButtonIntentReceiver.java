/*
 * Turns media-button key-down events into an "action.ACTION_TOGGLE" intent for PlayerService, sent
 * only while a PlayerService instance exists.
 */
package com.obmetra.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.obmetra.santali.PlayerService;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Shown for every broadcast received, before the action is checked.
        Toast.makeText(context, "Received!", Toast.LENGTH_SHORT).show();

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && PlayerService.getInstance() != null) {
            Intent serviceIntent = new Intent(context,PlayerService.class);
            serviceIntent.setAction("action.ACTION_TOGGLE");
            context.startService(serviceIntent);
        }
        // Reached only after a valid key event, down or up; on an ordered broadcast this stops
        // lower-priority receivers from getting it.
        this.abortBroadcast();
    }
}
