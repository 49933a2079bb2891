/*
 * Turns a VK audio.get answer into Audio objects, one per item, in the order of the items array.
 * Artist and title come from their JSON fields, and no cache file is set. Parse errors are
 * printed, not thrown.
 */
package com.zentanix.audio.utils;

import com.vk.sdk.api.VKResponse;
import com.zentanix.audio.models.Audio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AudioUtils {

    /**
     * audio.get's answer, {"response":{"count":N,"items":[...]}}, as tracks in VK's order.
     */
    public static List<Audio> parseJSONResponseToList(VKResponse response) {
        List<Audio> list = new ArrayList<>();
        try {
            // If "response" or "items" is missing, this throws and an empty list comes back.
            JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getLong throws on a missing id or owner_id, which stops the loop and returns
                // only the tracks parsed so far. optString gives "" for a missing artist or title.
                list.add(new Audio(item.getLong("id"), item.getLong("owner_id"), item.optString("artist"), item.optString("title")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
