package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView (the library is not served): an ImageView that can be zoomed, through a
 * PhotoViewAttacher on itself.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        new PhotoViewAttacher(this);
    }
}
