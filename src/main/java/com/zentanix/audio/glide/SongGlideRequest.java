/*
 * Builds Glide requests for a song's cover art as a drawable, a bitmap, or a bitmap transcoded
 * into a BitmapPaletteWrapper. Builder.from captures the RequestManager and song. asBitmap and
 * generatePalette wrap that builder, and each build goes through createBaseRequest, which prefers
 * a cover file cached on external storage and otherwise loads the song's album cover. Every form
 * uses full disk caching and a fade-in.
 */
package com.zentanix.audio.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zentanix.audio.Constants;
import com.zentanix.audio.glide.audiocover.AudioCacheCover;
import com.zentanix.audio.glide.palette.BitmapPaletteTranscoder;
import com.zentanix.audio.glide.palette.BitmapPaletteWrapper;
import com.zentanix.audio.models.Audio;
import com.zentanix.player.R;

import java.io.File;
import java.util.regex.Pattern;

public class SongGlideRequest {
    public static final int DEFAULT_ERROR_IMAGE = R.drawable.songs_big_dark;
    public static final int DEFAULT_ERROR_IMAGE_LIGHT = R.drawable.songs_big_light;
    public static final int DEFAULT_ANIMATION = android.R.anim.fade_in;
    /**
     * ALL keeps both the source data and the transformed results in Glide's disk cache.
     */
    public static final DiskCacheStrategy DEFAULT_DISK_CACHE_STRATEGY = DiskCacheStrategy.ALL;

    public static class Builder {
        final RequestManager requestManager;
        final Audio song;
        boolean ignoreMediaStore;

        private Builder(RequestManager requestManager, Audio song) {
            this.requestManager = requestManager;
            this.song = song;
        }

        public static Builder from(RequestManager requestManager, Audio song) {
            return new Builder(requestManager, song);
        }

        /**
         * This context is what BitmapPaletteTranscoder receives when the palette request is built.
         */
        public PaletteBuilder generatePalette(Context context) {
            return new PaletteBuilder(this, context);
        }

        public BitmapBuilder asBitmap() {
            return new BitmapBuilder(this);
        }

        public DrawableRequestBuilder build() {
            DrawableTypeRequest request = createBaseRequest(requestManager, song, ignoreMediaStore);
            return request.diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                    .animate(DEFAULT_ANIMATION);
        }
    }

    public static class BitmapBuilder {
        private final Builder builder;

        public BitmapBuilder(Builder builder) {
            this.builder = builder;
        }

        public BitmapRequestBuilder<?, Bitmap> build() {
            DrawableTypeRequest<?> request = createBaseRequest(builder.requestManager, builder.song, builder.ignoreMediaStore);

            return request.asBitmap()
                    .diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                    .animate(DEFAULT_ANIMATION);
        }
    }

    public static class PaletteBuilder {

        private final Builder builder;

        final Context context;

        public PaletteBuilder(Builder builder, Context context) {
            this.builder = builder;
            this.context = context;
        }

        /**
         * The request decodes to a bitmap, then the transcoder turns it into a
         * BitmapPaletteWrapper carrying the palette, the type BitmapPaletteTarget subclasses
         * receive.
         */
        public BitmapRequestBuilder build() {
            DrawableTypeRequest<?> request = createBaseRequest(builder.requestManager, builder.song, builder.ignoreMediaStore);
            return request.asBitmap()
                    .transcode(new BitmapPaletteTranscoder(context), BitmapPaletteWrapper.class)
                    .diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                    .animate(DEFAULT_ANIMATION);
        }

    }

    /**
     * The cache path is external storage, then VKPlayer/Cover, then artist_title with reserved
     * characters removed; the name has no extension.
     */
    public static DrawableTypeRequest createBaseRequest(RequestManager requestManager, Audio song, boolean ignoreMediaStore) {
        File coverFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), Constants.COVER_DIR);
        String coverImageName = song.getArtist() + "_" + song.getTitle();
        // Pattern.quote is needed because several reserved characters, such as |, ?, * and
        // backslash, are regex metacharacters for replaceAll. Example: artist "AC/DC" and title
        // "Why?" give "AC/DC_Why?", which becomes "ACDC_Why".
        for (String s : Constants.RESERVED_CHARS)
            coverImageName = coverImageName.replaceAll(Pattern.quote(s), "");
        coverFile = new File(coverFile.getPath(), coverImageName);

        // An existing file is loaded through AudioCacheCover; otherwise the song's album cover is
        // loaded as whatever model type it is.
        if (coverFile.exists()) {
            return requestManager.load(new AudioCacheCover(coverFile.getPath()));
        } else {
            return requestManager.load(song.getAlbumCover());
        }
    }
}
