package com.lordetor.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;

/**
 * The pictures of a record in a grid, each a square thumbnail loaded from the server.
 */
public class EventListPhotoGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final String[] photoUrls;

    public EventListPhotoGridViewAdapter(Context context, String[] photoUrls) {
        this.context = context;
        this.photoUrls = photoUrls;
    }

    @Override
    public int getCount() {
        return photoUrls.length;
    }

    @Override
    public String getItem(int position) {
        return photoUrls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
        int size = DensityUtils.dipToPx(context, 72);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setTag(FileDownloader.getCacheKey(photoUrls[position]));
        ImageLoader.loadImage(context, view, photoUrls[position], R.drawable.drag_photo_placeholder, R.drawable.drag_photo_placeholder);
        return view;
    }
}
