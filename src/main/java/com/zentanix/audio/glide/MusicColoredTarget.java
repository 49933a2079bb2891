/*
 * A Glide target that loads a cover bitmap with its palette and reports one color through
 * onColorReady, which subclasses override. A successful load takes the color from the palette,
 * falling back to the theme's defaultFooterColor. A failed load reports that default directly.
 */
package com.zentanix.audio.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.zentanix.audio.glide.palette.BitmapPaletteTarget;
import com.zentanix.audio.glide.palette.BitmapPaletteWrapper;
import com.zentanix.audio.utils.Utils;

public class MusicColoredTarget extends BitmapPaletteTarget {
    public MusicColoredTarget(ImageView view) {
        super(view);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        onColorReady(getDefaultFooterColor());
    }

    @Override
    public void onResourceReady(BitmapPaletteWrapper resource, GlideAnimation<? super BitmapPaletteWrapper> glideAnimation) {
        super.onResourceReady(resource, glideAnimation);

        onColorReady(Utils.getColor(resource.getPalette(), getDefaultFooterColor()));

    }

    /**
     * Empty hook, called after the superclass has handled the result.
     */
    protected void onColorReady(int color) {

    }

    protected int getDefaultFooterColor() {
        return Utils.resolveColor(getView().getContext(), com.zentanix.player.R.attr.defaultFooterColor);
    }
}
