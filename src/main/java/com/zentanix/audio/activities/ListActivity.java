/*
 * Shows the signed-in user's VK audio list as plain text rows. onCreate puts an empty ListView on
 * screen and sends audio.get through the VK SDK. When the answer arrives, AudioUtils turns it into
 * Audio objects, and their artist and title fill a simple ArrayAdapter. Only onComplete is
 * overridden, so rows appear only after a successful answer.
 */
package com.zentanix.audio.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.zentanix.audio.models.Audio;
import com.zentanix.audio.utils.AudioUtils;
import com.zentanix.player.activities.BaseThemedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screen: the user's audio list, one "artist – title" row a track, in VK's order.
 */
public class ListActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bare ListView is the whole content view, so it is the first child of
        // android.R.id.content.
        ListView list = new ListView(this);
        setContentView(list);
        // The request is asynchronous; the list stays empty until onComplete sets an adapter.
        VKApi.audio().get().executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                List<String> rows = new ArrayList<>();
                for (Audio audio : AudioUtils.parseJSONResponseToList(response)) {
                    // The separator is an en dash, for example "Kino – Gruppa krovi".
                    rows.add(audio.getArtist() + " – " + audio.getTitle());
                }
                // ListActivity.this is needed because a plain this inside the anonymous listener
                // would be the listener.
                list.setAdapter(new ArrayAdapter<>(ListActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        });
    }
}
