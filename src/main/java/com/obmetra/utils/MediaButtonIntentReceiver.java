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

        Toast.makeText(context, "Received!", Toast.LENGTH_SHORT).show();

        // Any other intent is ignored after the toast has already been shown.
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        int action = event.getAction();
        // Only key-down is handled so one button press toggles once, and only when the player
        // service is already running.
        if (action == KeyEvent.ACTION_DOWN && PlayerService.getInstance() != null) {
            Intent in = new Intent(context,PlayerService.class);
            in.setAction("action.ACTION_TOGGLE");
            context.startService(in);
        }
        // Stops lower-priority receivers from also getting this ordered media-button broadcast.
        this.abortBroadcast();
    }
}
