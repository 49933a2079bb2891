/*
 * Robolectric tests of LoginActivityKate's WebView sign-in. Each test calls the installed
 * WebViewClient directly with a URL, then checks the screen, the SDK login state and the activity
 * result. A token redirect, an ordinary page and a missing network are each covered.
 */
package com.zentanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.sdk.VKSdk;
import com.zentanix.audio.Auth;
import com.zentanix.audio.activities.LoginActivityKate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WebView login screen; the tests play the page's part through the WebViewClient it sets. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityKateTest extends VkStubTest {

    /**
     * Created anew for each test, since JUnit makes a new instance per test.
     */
    private final LoginActivityKate activity = Robolectric.setupActivity(LoginActivityKate.class);
    private final WebView webView = activity.findViewById(R.id.vkontakteview);
    /**
     * Calling this client's methods directly replaces real page loads.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void redirectWithTokenLoadsUserAndFinishes() throws Exception {
        // Token and user_id arrive in the fragment, as in VK's implicit-flow redirect. The result
        // must then carry user 1.
        client.onPageFinished(webView, Auth.redirect_url + "#access_token=token1&expires_in=0&user_id=1");
        waitFor(activity::isFinishing);
        assertTrue(VKSdk.isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1L, shadowOf(activity).getResultIntent().getLongExtra("user_id", 0));
    }

    @Test
    public void otherPageShowsTheContent() {
        // Any non-redirect page reveals the content: root shown, loading panel hidden, nothing
        // saved and the screen still open.
        client.onPageFinished(webView, "https://oauth.vk.com/authorize?client_id=1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
        assertFalse(activity.isFinishing());
        assertFalse(VKSdk.isLoggedIn());
    }

    @Test
    public void noNetworkShowsNotice() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, even the start of the real authorize URL shows the check_connect
        // notice.
        client.onPageStarted(webView, Auth.getUrl("1", Auth.getSettings()), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_connect).getVisibility());
    }
}
