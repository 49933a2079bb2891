package com.zentanix.audio.services;

import android.content.Context;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

/**
 * Loads the signed-in user through the VK SDK.
 */
public class UserService {

    public interface UserCallback {
        void onUserLoaded(VKApiUserFull user);
    }

    /**
     * The context is not kept.
     */
    public UserService(Context context) {
    }

    /**
     * Calls back once with the current user; on an error nothing is called.
     */
    @SuppressWarnings("unchecked")
    public void getCurrentUser(UserCallback callback) {
        VKApi.users().get().executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Only the first entry is passed on. The cast assumes users.get was parsed into a
                // VKList of full users.
                callback.onUserLoaded(((VKList<VKApiUserFull>) response.parsedModel).get(0));
            }
        });
    }
}
