package com.obmetra.santali;

import android.content.Context;

import java.util.Date;

/**
 * The sleep timer's store under the name MainActivity uses; every call goes to CountdownSettings,
 * so both names see the same end time.
 */
public class SleepTimerStore {

    private final CountdownSettings settings;

    private SleepTimerStore(CountdownSettings settings) {
        this.settings = settings;
    }

    public static SleepTimerStore getInstance(Context context) {
        return new SleepTimerStore(CountdownSettings.getInstance(context));
    }

    public Date getEndTime() {
        return settings.getEndTime();
    }
}
