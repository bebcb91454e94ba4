package com.d.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * The code's name for Picasso's Target: a(bitmap, from) on load, a(error) on failure, b(placeholder)
 * before the load.
 */
public interface z {

    void a(Bitmap bitmap, r.d from);

    void a(Drawable errorDrawable);

    void b(Drawable placeHolderDrawable);
}
