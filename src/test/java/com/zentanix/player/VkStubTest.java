package com.zentanix.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import vk.VkStub;

/**
 * Base of the tests: the VK stand-in on its sample data, and the VK SDK's static state cleared after
 * each test, so that the next test's application initializes the SDK again.
 */
public abstract class VkStubTest {

    @BeforeClass
    public static void startVk() throws Exception {
        VkStub.start("stubs/vk/sample.tsv");
    }

    @AfterClass
    public static void stopVk() {
        VkStub.stop();
    }

    @After
    public void resetVkSdk() {
        ReflectionHelpers.setStaticField(VKSdk.class, "sCurrentAppId", 0);
        // ReflectionHelpers finds these fields by name, so a renamed field fails only when a test
        // ends.
        ReflectionHelpers.setStaticField(VKAccessToken.class, "sCurrentToken", null);
    }

    /** Saves a token of the stand-in's data as the login screens do. */
    protected static void saveToken(String token, long userId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "scope=groups,audio,offline&https_required=1&expires_in=0&access_token=" + token + "&user_id=" + userId)
                .apply();
    }

    /** Runs what the network threads post to the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only while the condition is false, so a condition that is
        // already true returns without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runnables that network threads post to Robolectric's main looper run only when it is
            // idled here. The sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
