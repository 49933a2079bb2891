/*
 * Robolectric tests of the app's start. MainActivity picks either the list screen or the login
 * dialog, depending on whether a token is saved. The tests feed redirect URLs to the dialog's
 * WebViewClient and check the SDK login state, the dialog and the next activity started. The list
 * screen's rows are also checked against the user's tracks.
 */
package com.zentanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.vk.sdk.VKSdk;
import com.zentanix.audio.Auth;
import com.zentanix.audio.activities.ListActivity;
import com.zentanix.player.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start, the login dialog over it, and the list screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends VkStubTest {

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
     * start.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Plays the WebView's part: VK's page redirects to the given URL. */
    private static void redirect(Dialog dialog, String url) {
        // This is the login dialog's WebView.
        WebView webView = dialog.findViewById(R.id.vkontakteview);
        // The tests expect the dialog to act on onPageStarted alone, with no page finish.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Runs the main-thread work the redirect posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notLoggedInShowsLoginDialog() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without a saved token, MainActivity shows the login dialog and stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loggedInOpensListScreen() {
        saveToken("token1", 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With a saved token, MainActivity starts ListActivity and finishes at once.
        assertEquals(ListActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginDialogRedirectSavesTokenAndOpensList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A full token redirect logs in, closes the dialog and moves on to the list.
        redirect(dialog, Auth.redirect_url + "#access_token=token1&expires_in=0&user_id=1");
        assertTrue(VKSdk.isLoggedIn());
        assertFalse(dialog.isShowing());
        assertEquals(ListActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginDialogDeniedRedirectSavesNothingAndRestartsMain() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A denial redirect carries an error instead of a token: nothing is saved, the dialog
        // closes and MainActivity starts again.
        redirect(dialog, Auth.redirect_url + "#error=access_denied&error_description=User+denied");
        assertFalse(VKSdk.isLoggedIn());
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void loginDialogRedirectWithoutUserIdStaysOpen() {
        Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without user_id, this is a redirect Auth.parseRedirectUrl rejects; the dialog stays open
        // and no login happens.
        redirect(dialog, Auth.redirect_url + "#access_token=token1&expires_in=0");
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void listScreenShowsTheUsersTracksInOrder() throws Exception {
        saveToken("token1", 1);
        ListActivity activity = Robolectric.setupActivity(ListActivity.class);
        // ListActivity's content view is a bare ListView, the first child of android.R.id.content.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Rows arrive asynchronously with the audio.get answer.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Rows keep VK's order, each as artist – title.
        assertEquals("Kino – Gruppa krovi", list.getAdapter().getItem(0));
        assertEquals("Aquarium – Gorod zolotoy", list.getAdapter().getItem(1));
        assertEquals("DDT – Osen", list.getAdapter().getItem(2));
    }
}
