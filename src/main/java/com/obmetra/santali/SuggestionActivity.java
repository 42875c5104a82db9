/*
 * Screen where a signed-in user suggests a song by entering a title and description and picking an
 * image. Tapping the picker asks for storage permission and opens a system chooser;
 * onActivityResult stores the image's path and shows its bitmap. Submit checks the fields in order
 * and sends them as query parameters of one GET request through ApiClient. On a successful HTTP
 * response the form is cleared and the server's message is shown in a dialog.
 */
package com.obmetra.santali;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import com.obmetra.utils.ApiClient;
import com.obmetra.utils.AppState;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.UserSession;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends AppCompatActivity {

    Toolbar toolbar;
    LinearLayout songPickerLayout;
    TextView songTitleView;
    TextView descriptionView;
    ImageView songImageView;
    Button submitButton;

    PlaybackHelper uiHelper;
    UserSession userSession;
    ProgressDialog progressDialog;

    /**
     * Empty until an image is picked, and reset to empty after a successful submit; submit treats
     * both null and empty as no image.
     */
    String imagePath = "";
    Bitmap selectedBitmap;

    /**
     * Kept across submits, so when a response cannot be parsed the dialog shows the previous
     * message, or an empty one on the first submit.
     */
    private String responseMessage = "";
    private int imageRequestCode = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity uses it, so inflated views pass
        // through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        userSession = new UserSession(this);
        uiHelper = new PlaybackHelper(this);
        uiHelper.prepareWindow(getWindow());
        uiHelper.styleWindow(getWindow());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        toolbar = findViewById(R.id.toolbar_sugg);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        songPickerLayout = findViewById(R.id.ll_sugg);
        submitButton = findViewById(R.id.button_sugg_submit);
        songImageView = findViewById(R.id.iv_sugg_song);
        descriptionView = findViewById(R.id.et_sugg_desc);
        songTitleView = findViewById(R.id.et_sugg_title);
        submitButton.setBackground(uiHelper.createBackground(getResources().getColor(R.color.colorPrimary)));

        songPickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkStoragePermission returns false while it requests the permission, so that
                // tap does not open the chooser.
                if (checkStoragePermission()) {
                    openImageChooser();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure: title, description,
                // image, then sign-in; only the last branch sends anything. Text of only spaces
                // passes, since the test is an exact match with "".
                if (songTitleView.getText().toString().equals("")) {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.enter_song_title), Toast.LENGTH_SHORT).show();
                } else if (descriptionView.getText().toString().equals("")) {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.enter_song_desc), Toast.LENGTH_SHORT).show();
                } else if (imagePath == null || imagePath.equals("")) {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.select_song_image), Toast.LENGTH_SHORT).show();
                } else if (AppState.signedIn) {
                    submitSuggestion();
                }else {
                    Toast.makeText(SuggestionActivity.this, "Please Log In First", Toast.LENGTH_SHORT).show();
                    // When not signed in, the form is kept as it is and PlaybackHelper opens the
                    // login screen.
                    uiHelper.openLogin();
                }
            }
        });
    }

    private void openImageChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), imageRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, another request code or a result without a URI leaves the previous
        // image in place.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            // The path is stored before decoding, so if getBitmap throws, imagePath is still set
            // and submit accepts it while the preview stays unchanged.
            imagePath = uiHelper.getPathFromUri(imageUri);
            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                songImageView.setImageBitmap(selectedBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showSuccessDialog(String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upload_success));
        builder.setMessage(description);
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }
    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is granted, or below Android 6, where it is granted
     * at install; on Android 6 and up without it, it starts a runtime request with code 102 and
     * returns false.
     */
    public Boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitSuggestion() {
        // Checked once before sending; without a connection only a toast is shown.
        if (uiHelper.isNetworkAvailable()) {
            // Title and message are percent-encoded with Uri.encode, while name is the File's
            // string form of imagePath; for example, the path /sdcard/a.jpg gives
            // name=/sdcard/a.jpg.
            String uploadURL = "https://api.songs.example/newapi.php?method_name=song_suggest&user_id=" + userSession.getUserId() + "&song_title=" + Uri.encode(songTitleView.getText().toString()) + "&message=" + Uri.encode(descriptionView.getText().toString()) + "&name=" + new File(imagePath);
            // Retrofit's enqueue runs the request off the main thread and delivers callbacks on
            // it, so the views can be changed inside them.
            ApiClient.getClient().getResponse(uploadURL).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A non-2xx response does nothing: no message is shown and the form is kept.
                    if (response.isSuccessful()) {
                        try {
                            // The body must be an object whose ONLINE_MP3 array holds the message
                            // at index 0 under msg. Any mismatch throws JSONException, which is
                            // only printed, and the form is still cleared.
                            JSONObject object = new JSONObject(String.valueOf(response.body()));
                            JSONArray jsonArray = object.getJSONArray("ONLINE_MP3");
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            responseMessage = jsonObject.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        imagePath = "";
                        selectedBitmap = null;
                        songTitleView.setText("");
                        descriptionView.setText("");
                        songImageView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_song));
                        showSuccessDialog(responseMessage);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    // Every transport failure gets the same toast, and the form stays filled so
                    // the user can send again.
                    Toast.makeText(getApplicationContext(), "Slow Internet", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }
}
