package com.obmetra.santali;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lets the user pick how long music plays on. The end time is stored in CountdownSettings, an
 * alarm sends PauseMusicReceiver at that time, the countdown notification is shown, and the
 * screen finishes with RESULT_OK (-1), which MainActivity expects.
 */
public class SetTimerActivity extends BaseActivity {
    private static final int[] MINUTES = {5, 10, 15, 20, 30, 45, 60, 90, 120};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);

        this.toolbar = findViewById(R.id.toolbar_set_timer);
        this.toolbar.setTitle(getString(R.string.scr_sleep_timer));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<String> labels = new ArrayList<>();
        for (int minutes : MINUTES) {
            labels.add(getString(R.string.scr_timer_minutes, minutes));
        }
        ListView durationList = findViewById(R.id.lv_set_timer);
        durationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        durationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startTimer(MINUTES[position]);
            }
        });
    }

    private void startTimer(int minutes) {
        Date endTime = new Date(System.currentTimeMillis() + minutes * 60000L);
        CountdownSettings settings = CountdownSettings.getInstance(this);
        settings.setEndTime(endTime);

        PendingIntent pauseIntent = settings.pauseIntent();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From Android 12 exact alarms need the user's permission; without it the alarm may come a
        // little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, endTime.getTime(), pauseIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime.getTime(), pauseIntent);
        }

        CountdownNotifier.getInstance(this).show(endTime);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // As in CountdownActivity: MainActivity finishes itself on RESULT_CANCELED, so a new one
        // is opened instead of returning to it.
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
