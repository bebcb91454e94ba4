package com.lordetor.android.widget.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.image.ImageLoader;

/**
 * A photo's thumbnail in a form's photo row, with a delete mark; the mark sits two levels below
 * this view, as the rows' delete listeners expect.
 */
public class PhotoView extends LinearLayout {

    private final ImageView photo;

    public PhotoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.drag_photo_item, this, true);
        getChildAt(0).getLayoutParams().width = DensityUtils.dipToPx(context, 72);
        photo = (ImageView) findViewById(R.id.drag_photo_item_photo);
    }

    public void setImageBitmap(Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
    }

    /** Shows the photo at this path on the device, or of this key on the server. */
    public void setImageUrl(String url) {
        ImageLoader.loadImage(getContext(), photo, url, R.drawable.drag_photo_placeholder, R.drawable.drag_photo_placeholder);
    }

    public void setOnDeleteClickListener(OnClickListener listener) {
        findViewById(R.id.drag_photo_item_delete).setOnClickListener(listener);
    }
}
