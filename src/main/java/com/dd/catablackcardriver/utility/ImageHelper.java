package com.dd.catablackcardriver.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Resizes pictures chosen for the given ImageView. maxWidth and maxHeight bound the result when
 * above 0.
 */
public class ImageHelper {
    private int mMaxWidth;
    private int mMaxHeight;

    public ImageHelper(Activity activity, ImageView imageView, int maxWidth, int maxHeight) {
        this.mMaxWidth = maxWidth;
        this.mMaxHeight = maxHeight;
    }

    /**
     * Scales both sides, e.g. 0.5 turns 1000x800 into 500x400 (never below 1 pixel), then shrinks
     * further to fit the bounds. filter smooths the scaled pixels.
     */
    public Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean filter) throws IOException {
        if (bitmap == null)
            throw new IOException("No bitmap to resize");
        float fit = 1f;
        if (mMaxWidth > 0 && bitmap.getWidth() * scale > mMaxWidth)
            fit = Math.min(fit, mMaxWidth / (bitmap.getWidth() * scale));
        if (mMaxHeight > 0 && bitmap.getHeight() * scale > mMaxHeight)
            fit = Math.min(fit, mMaxHeight / (bitmap.getHeight() * scale));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale * fit));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale * fit));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
