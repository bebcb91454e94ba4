package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's zoomable image view (no registry serves it): shows the whole picture
 * fitted to the view.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
