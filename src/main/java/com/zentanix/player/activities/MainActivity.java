package com.zentanix.player.activities;

import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.VKSdk;
import com.zentanix.audio.activities.ListActivity;
import com.zentanix.audio.activities.LoginDialog;

/**
 * The launcher: a logged-in user goes on to the list screen, anyone else gets the login dialog.
 */
public class MainActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VKSdk.isLoggedIn()) {
            startActivity(new Intent(this, ListActivity.class));
            // Finishing keeps the launcher off the back stack.
            finish();
        } else {
            // The launcher stays open under the dialog; the redirect then decides where to go.
            new LoginDialog().showDialog(this);
        }
    }
}
