package com.d.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The code's name for Picasso (r.a(context) = Picasso.with, a(url or file) = load, then a(res) =
 * placeholder, a(config) = config, b(res) = error, a(view or target) = into); hands on to the
 * served library.
 */
public class r {

    /** Picasso.LoadedFrom */
    public enum d {
        MEMORY, DISK, NETWORK
    }

    /** Picasso holds its targets weakly: each app target keeps its adapter as long as it lives. */
    private static final Map<z, Target> targets = new WeakHashMap<z, Target>();

    private final Picasso picasso;

    private r(Picasso picasso) {
        this.picasso = picasso;
    }

    public static r a(Context context) {
        return new r(Picasso.with(context));
    }

    public Request a(String url) {
        return new Request(picasso.load(url));
    }

    public Request a(int resourceId) {
        return new Request(picasso.load(resourceId));
    }

    public Request a(File file) {
        return new Request(picasso.load(file));
    }

    /** Picasso's RequestCreator. */
    public static class Request {

        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request a(int placeholderResId) {
            creator.placeholder(placeholderResId);
            return this;
        }

        public Request a(Bitmap.Config config) {
            creator.config(config);
            return this;
        }

        public Request b(int errorResId) {
            creator.error(errorResId);
            return this;
        }

        public void a(ImageView view) {
            creator.into(view);
        }

        public void a(final z target) {
            Target adapter = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    target.a(bitmap, d.valueOf(from.name()));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    target.a(errorDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    target.b(placeHolderDrawable);
                }
            };
            targets.put(target, adapter);
            creator.into(adapter);
        }
    }
}
