package cn.a.a.a.b.a;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The code's name for an image loader's cache; hands on to the served Universal Image Loader,
 * set up with its defaults on first use.
 */
public class b {

    /** Shows the picture at the address in the view. */
    public void a(String url, ImageView view) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        }
        loader.displayImage(url, view);
    }
}
