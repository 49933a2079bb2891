/*
 * Builds Glide requests for a playlist image from a URL string, as a drawable, a bitmap, or a
 * palette-wrapped bitmap. Builder.from stores the context, RequestManager and URL. asBitmap and
 * generatePalette wrap the builder, and every build goes through createBaseRequest, which just
 * loads the URL. Nothing is written to disk and all forms fade in. On failure a playlist
 * placeholder is shown: the drawable and palette forms choose its dark or light variant by
 * Helpers.isDarkTheme, and the bitmap form uses the dark one.
 */
package com.zentanix.audio.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zentanix.audio.glide.palette.BitmapPaletteTranscoder;
import com.zentanix.audio.glide.palette.BitmapPaletteWrapper;
import com.zentanix.player.R;
import com.zentanix.player.utils.Helpers;

public class SongPlaylistGlideRequest {
    public static final int DEFAULT_ERROR_IMAGE = R.drawable.playlists_dark;
    public static final int DEFAULT_ERROR_IMAGE_LIGHT = R.drawable.playlists_light;
    public static final int DEFAULT_ANIMATION = android.R.anim.fade_in;
    /**
     * NONE means neither source nor results go to the disk cache, so a later load must fetch the
     * URL again unless it is still in memory.
     */
    public static final DiskCacheStrategy DEFAULT_DISK_CACHE_STRATEGY = DiskCacheStrategy.NONE;

    public static class Builder {
        /**
         * Used only by build() to choose the themed error image.
         */
        Context context;
        final RequestManager requestManager;
        final String url;

        private Builder( Context context, RequestManager requestManager, String url) {
            this.context = context;
            this.requestManager = requestManager;
            this.url = url;
        }

        public static Builder from(Context context, RequestManager requestManager, String url) {
            return new Builder(context, requestManager, url);
        }

        /**
         * The palette builder uses the context given here, not the Builder's own, both for the
         * transcoder and the theme check.
         */
        public PaletteBuilder generatePalette(Context context) {
            return new PaletteBuilder(this, context);
        }

        public BitmapBuilder asBitmap() {
            return new BitmapBuilder(this);
        }

        /**
         * Both branches build the same request and differ only in the error drawable: dark-theme
         * contexts get playlists_dark, others playlists_light.
         */
        public DrawableRequestBuilder<GlideDrawable> build() {
            if (Helpers.isDarkTheme(context)){
                DrawableTypeRequest<String> request = createBaseRequest(requestManager, url);
                return request.diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                        .error(DEFAULT_ERROR_IMAGE)
                        .animate(DEFAULT_ANIMATION);
            } else {
                DrawableTypeRequest<String> request = createBaseRequest(requestManager, url);
                return request.diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                        .error(DEFAULT_ERROR_IMAGE_LIGHT)
                        .animate(DEFAULT_ANIMATION);
            }

        }
    }

    public static class BitmapBuilder {
        private final Builder builder;

        public BitmapBuilder(Builder builder) {
            this.builder = builder;
        }

        /**
         * No context is consulted here, so the dark error image is used whatever the theme.
         */
        public BitmapRequestBuilder<?, Bitmap> build() {
            DrawableTypeRequest<String> request = createBaseRequest(builder.requestManager, builder.url);
            return request.asBitmap()
                    .diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                    .error(DEFAULT_ERROR_IMAGE)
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
         * The theme is read from the PaletteBuilder's own context; the bitmap is transcoded into a
         * BitmapPaletteWrapper before the error image and fade are set.
         */
        public BitmapRequestBuilder<?, BitmapPaletteWrapper> build() {
            if (Helpers.isDarkTheme(context)){
                DrawableTypeRequest<String> request = createBaseRequest(builder.requestManager, builder.url);
                return request.asBitmap()
                        .transcode(new BitmapPaletteTranscoder(context), BitmapPaletteWrapper.class)
                        .diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                        .error(DEFAULT_ERROR_IMAGE)
                        .animate(DEFAULT_ANIMATION);
            } else {
                DrawableTypeRequest<String> request = createBaseRequest(builder.requestManager, builder.url);
                return request.asBitmap()
                        .transcode(new BitmapPaletteTranscoder(context), BitmapPaletteWrapper.class)
                        .diskCacheStrategy(DEFAULT_DISK_CACHE_STRATEGY)
                        .error(DEFAULT_ERROR_IMAGE_LIGHT)
                        .animate(DEFAULT_ANIMATION);
            }

        }

    }

    /**
     * Sets no caching, error image or animation; each builder adds those to the returned request.
     */
    public static DrawableTypeRequest createBaseRequest(RequestManager requestManager, String url) {
        return requestManager.load(url);
    }
}
