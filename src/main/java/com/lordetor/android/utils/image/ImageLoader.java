package com.lordetor.android.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.utils.download.FileDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * Shows a picture in a view: a file on this device (an absolute path) or a file the server keeps
 * (its key or address). Hands on to Picasso.
 */
public class ImageLoader {

    public static void loadImage(Context context, ImageView view, String path, int placeholderRes, int errorRes) {
        Picasso.with(context).load(uri(path)).placeholder(placeholderRes).error(errorRes).into(view);
    }

    public static void loadImage(Context context, final ImageSwitcher switcher, String path, final int placeholderRes) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                switcher.setImageDrawable(new BitmapDrawable(switcher.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                switcher.setImageResource(placeholderRes);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                switcher.setImageResource(placeholderRes);
            }
        };
        switcher.setTag(R.id.image_loader_target, target);
        Picasso.with(context).load(uri(path)).into(target);
    }

    private static Uri uri(String path) {
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(FileDownloader.getFileUrl(path));
    }
}
