/*
 * Shows a live countdown to the end time stored in CountdownSettings, updated once a second, with
 * an ongoing notification from CountdownNotifier. The timer runs only while the activity is in the
 * foreground: onPause cancels it, and onResume rebuilds it from the stored end time, so the
 * display can't drift. The activity finishes with RESULT_OK on expiry, when there is no future end
 * time, or when the user stops the countdown.
 */
package com.obmetra.santali;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public class CountdownActivity extends BaseActivity {
    private CountdownSettings countdownSettings;
    private CountDownTimer countDownTimer;
    private CountdownNotifier notifier;
    private TextView timeRemainingView;

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    private void startCountdown() {
        Calendar rightNow = Calendar.getInstance();
        Date endTime = this.countdownSettings.getEndTime();
        // A missing end time, or one at or before now, means there is nothing to count. The
        // activity then finishes at once without showing a notification.
        if (endTime == null || endTime.getTime() <= rightNow.getTimeInMillis()) {
            finishWithResult();
            return;
        }
        // Duration is end time minus now. For example, an end 90 000 ms away gives a 90-second
        // timer whose first tick shows "01:30".
        this.countDownTimer = new TickTimer(endTime.getTime() - rightNow.getTimeInMillis());
        this.countDownTimer.start();
        this.notifier.show(endTime);
    }

    /**
     * Must run before onResume, because startCountdown reads countdownSettings and notifier. It is
     * protected, so a subclass can override it to supply other settings or notifier objects.
     */
    protected void bindDependencies(CountdownSettings countdownSettings, CountdownNotifier countdownNotifier) {
        this.timeRemainingView = findViewById(R.id.time_remaining_view);
        this.countdownSettings = countdownSettings;
        this.notifier = countdownNotifier;
    }

    /**
     * Back opens MainActivity and closes this screen, instead of returning to whatever launched
     * it.
     */
    @Override
    public void onBackPressed() {
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown);

        this.toolbar = findViewById(R.id.toolbar_countdown);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindDependencies(CountdownSettings.getInstance(this), CountdownNotifier.getInstance(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCountdown();
    }

    /**
     * Takes a View so it can serve as a click handler. The stored end time is cleared first, so a
     * later onResume finds none and does not restart the timer.
     */
    public void stopCountdown(View view) {
        this.countdownSettings.clear();
        this.notifier.cancel();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        Toast.makeText(this, R.string.timer_cancelled, Toast.LENGTH_SHORT).show();
        finishWithResult();
    }

    private class TickTimer extends CountDownTimer {
        public TickTimer(long millisInFuture) {
            // Ticks every 1000 ms.
            super(millisInFuture, 1000);
        }

        @Override
        public void onFinish() {
            finishWithResult();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates. For example, 1 999 ms remaining shows "00:01".
            CountdownActivity.this.timeRemainingView.setText(DateUtils.formatElapsedTime(millisUntilFinished / 1000));
        }
    }
}
