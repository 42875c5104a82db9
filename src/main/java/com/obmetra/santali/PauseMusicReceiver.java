package com.obmetra.santali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmetra.utils.AppState;

public class PauseMusicReceiver extends BroadcastReceiver {

    /**
     * Method to pause the Playback
     */
    void pausePlayback(Context ctx, CountdownSettings settings, CountdownNotifier notifier) {
        // Every broadcast resets the countdown and cancels its notification; the player service
        // gets a stop action only when AppState.songLoaded is set.
        settings.reset();
        notifier.cancel();
        Log.wtf("Pause", "Music Pause");
        Intent intent = new Intent(ctx, PlayerService.class);
        if (AppState.songLoaded) {
            intent.setAction("action.ACTION_STOP");
            ctx.startService(intent);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        pausePlayback(ctx, CountdownSettings.getInstance(ctx), CountdownNotifier.getInstance(ctx));
    }
}
