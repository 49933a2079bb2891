package com.zentanix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.zentanix.player.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches MainActivity in Robolectric, the VK stand-in running on its sample
 * data, and prints what the user sees. Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends VkStubTest {

    @Test
    public void start() {
        // setupActivity takes the activity through create, start and resume, so a redirect or
        // dialog made in those steps is already recorded here.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric's getNextStartedActivity removes the intent it returns and gives null if
        // nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A started activity wins over a dialog, and when neither is seen nothing is printed.
        if (next != null) {
            System.out.println("MainActivity opened " + next.getComponent().getClassName());
        } else if (dialog != null && dialog.isShowing()) {
            WebView webView = dialog.findViewById(R.id.vkontakteview);
            System.out.println("MainActivity shows LoginDialog with VK's sign-in page: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
