/*
 * Sets up the settings screen. The base context is wrapped before creation. onCreate then lays out
 * the screen, colours the system bars, makes the toolbar the action bar with an up arrow, and
 * wires the about row.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obmetra.utils.PlaybackHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Settings screen opened from the drawer; its only entry leads to AboutActivity.
 */
public class SettingActivity extends AppCompatActivity {
    PlaybackHelper themeHelper;
    Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any layout is inflated, makes the views that setContentView
        // creates pass through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        this.themeHelper = new PlaybackHelper(this);
        // prepareWindow paints the status bar, then styleWindow paints the navigation bar and
        // clears the light-status-bar flag.
        this.themeHelper.prepareWindow(getWindow());
        this.themeHelper.styleWindow(getWindow());
        this.toolbar = findViewById(R.id.toolbar_setting);
        this.toolbar.setTitle(getString(R.string.scr_settings));
        setSupportActionBar(this.toolbar);
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout aboutRow = findViewById(R.id.ll_setting_about);
        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate, so it acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
