/* Stand-in for Facebook's SharePhoto: a photo must have a bitmap. */
package com.facebook.share.model;

import android.graphics.Bitmap;

import com.facebook.FacebookException;

public class SharePhoto {
    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            // The public builder does not check this; sharing does, and accepts an image URL
            // instead.
            if (bitmap == null) {
                throw new FacebookException("SharePhoto needs a bitmap");
            }
            return new SharePhoto(bitmap);
        }
    }
}
