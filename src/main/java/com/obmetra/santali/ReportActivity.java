/*
 * Shows the details of the song at AppState.currentIndex in AppState.songList and sends a user's
 * text report about it to a remote API. onCreate reads the song, fills the views and wires the
 * submit button. The button checks three things in order: the text is not blank, the user is
 * signed in, and the network is up. sendReport then builds a GET URL from the report text, the
 * session's user id and the song id, and enqueues it. On a successful HTTP response it reads the
 * reply's message, closes the screen and shows the message in a toast.
 */
package com.obmetra.santali;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import app.model.Song;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.UserSession;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportActivity extends AppCompatActivity {

    Button submitButton;
    TextView viewsView, downloadsView, nameView, durationView, avgRateView, categoryView;
    ImageView songImage;
    RatingBar ratingBar;
    Song songData;
    EditText reportInput;
    /**
     * Stays at its initial empty value when the reply cannot be parsed, so the toast after
     * finish() then has no text.
     */
    private String reportMessage = "";
    Toolbar toolbar;
    UserSession userSession;
    ProgressDialog progressDialog;
    PlaybackHelper uiHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so this activity's view inflation goes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // AppState.currentIndex must already be a valid index into AppState.songList, or this
        // throws before any view is set up.
        songData = AppState.songList.get(AppState.currentIndex);
        uiHelper = new PlaybackHelper(this);
        uiHelper.applyStatusBarStyle(getWindow());
        uiHelper.applyWindowStyle(getWindow());
        userSession = new UserSession(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        // getSupportActionBar() only returns the toolbar after setSupportActionBar on the line
        // above, so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        submitButton = findViewById(R.id.button_report_submit);
        reportInput = findViewById(R.id.et_report);
        viewsView = findViewById(R.id.tv_report_song_views);
        downloadsView = findViewById(R.id.tv_report_song_downloads);
        nameView = findViewById(R.id.tv_report_song_name);
        durationView = findViewById(R.id.tv_report_song_duration);
        avgRateView = findViewById(R.id.tv_report_song_avg_rate);
        categoryView = findViewById(R.id.tv_report_song_cat);
        songImage = findViewById(R.id.iv_report_song);
        ratingBar = findViewById(R.id.rb_report_song);
        submitButton.setBackground(uiHelper.createButtonBackground(getResources().getColor(R.color.colorPrimary)));
        // The views and downloads counts arrive as strings and are parsed as doubles before
        // formatting, so a non-numeric value throws NumberFormatException here.
        viewsView.setText(uiHelper.formatCount(Double.parseDouble(songData.getViews())));
        downloadsView.setText(uiHelper.formatCount(Double.parseDouble(songData.getDownloads())));
        nameView.setText(songData.getTitle());
        durationView.setText(songData.getDuration());
        RequestCreator imageRequest = Picasso.get().load(songData.getImageUrl());
        imageRequest.placeholder(R.drawable.placeholder_song);
        imageRequest.into(songImage);
        avgRateView.setTypeface(avgRateView.getTypeface(),
                Typeface.BOLD);
        avgRateView.setText(songData.getAverageRating());
        // The same average-rating string is shown as text and parsed as a float for the stars, so
        // it must be numeric.
        ratingBar.setRating(Float.parseFloat(songData.getAverageRating()));
        // The category name is preferred, and the album name is the fallback when the category is
        // null.
        if (songData.getCategoryName() != null) {
            categoryView.setText(songData.getCategoryName());
        } else {
            categoryView.setText(songData.getAlbumName());
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trim makes whitespace-only input count as empty, but sendReport still sends
                // the untrimmed text.
                if (reportInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ReportActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else if (AppState.signedIn) {
                    sendReport();
                } else {
                    Toast.makeText(ReportActivity.this, "Please Log IN First", Toast.LENGTH_SHORT).show();
                    uiHelper.openLogin();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void sendReport() {
        if (uiHelper.isNetworkAvailable()) {
            // Only the report text goes through Uri.encode, so "bad audio" becomes "bad%20audio".
            // The user id and song id are appended as they are.
            String url = "https://music-api.example/newapi.php?method_name=song_report&report=" + Uri.encode(reportInput.getText().toString()) + "&user_id=" + userSession.getUserId() + "&song_id=" + songData.getId();
            // The call is asynchronous. On Android, Retrofit delivers these callbacks on the main
            // thread, so they can touch views and finish the activity.
            com.obmetra.utils.ApiClient.getClient().getResponse(url).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(final Call<JsonObject> call, final Response<JsonObject> response) {
                    // A non-2xx response does nothing, and the screen stays open.
                    if (response.isSuccessful()) {
                        try {
                            // The body is re-serialized and parsed with org.json. It expects an
                            // "ONLINE_MP3" array whose first object holds a "msg" string.
                            JSONArray array = new JSONObject(String.valueOf(response.body())).getJSONArray("ONLINE_MP3");
                            JSONObject object = array.getJSONObject(0);
                            reportMessage = object.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after any 2xx response, even when parsing failed above.
                        finish();
                        Toast.makeText(ReportActivity.this, reportMessage, Toast.LENGTH_SHORT).show();

                    }
                }

                @Override
                public void onFailure(final Call<JsonObject> call, final Throwable throwable) {
                }
            });
        } else {
            // No request is built when offline; only the error toast is shown.
            Toast.makeText(ReportActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }
}
