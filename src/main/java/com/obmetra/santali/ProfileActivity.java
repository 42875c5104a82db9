/*
 * Shows the signed-in user's profile. onCreate styles the window through PlaybackHelper, sets a
 * toolbar with an up arrow, and fills the fields from UserSession. The picture is loaded
 * asynchronously by Picasso into a rounded image view.
 */
package com.obmetra.santali;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.makeramen.roundedimageview.RoundedImageView;
import com.obmetra.utils.PlaybackHelper;
import com.obmetra.utils.UserSession;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows the signed-in user's name, email and picture as stored in UserSession; opened from the
 * drawer header, which offers it only while a user is logged in.
 */
public class ProfileActivity extends AppCompatActivity {
    PlaybackHelper themeHelper;
    UserSession userSession;
    Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        this.userSession = new UserSession(this);
        this.themeHelper = new PlaybackHelper(this);
        this.themeHelper.prepareWindow(getWindow());
        this.themeHelper.styleWindow(getWindow());
        this.toolbar = findViewById(R.id.toolbar_profile);
        this.toolbar.setTitle(getString(R.string.scr_profile));
        setSupportActionBar(this.toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this call
        // must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView nameView = findViewById(R.id.tv_profile_name);
        TextView emailView = findViewById(R.id.tv_profile_email);
        RoundedImageView imageView = findViewById(R.id.iv_profile_image);

        nameView.setText(userSession.getUserName());
        emailView.setText(userSession.getUserEmail());
        // Same image and placeholder as the drawer header avatar.
        RequestCreator request = Picasso.get().load(userSession.getUserImage());
        // The placeholder stays in the view until Picasso delivers the loaded picture.
        request.placeholder(R.drawable.user);
        request.into(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives with the android.R.id.home id. It acts like the back
        // button and is consumed; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
