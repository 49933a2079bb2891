/*
 * Holds one VK track. Its id, owner id, artist and title are fixed at construction. The only
 * mutable part is the local cache file, and isCached is derived from that file alone, so setting
 * or clearing it is the only thing that changes whether the track counts as cached.
 */
package com.zentanix.audio.models;

/**
 * A track of the user's VK audio list; cached once a local file is known for it.
 */
public class Audio {

    private final long id;
    private final long ownerId;
    private final String artist;
    private final String title;
    /**
     * A null value means not cached; setCacheFile(null) returns the track to that state.
     */
    private String cacheFile;

    public Audio(long id, long ownerId, String artist, String title) {
        this.id = id;
        this.ownerId = ownerId;
        this.artist = artist;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }

    public boolean isCached() {
        return cacheFile != null;
    }
}
