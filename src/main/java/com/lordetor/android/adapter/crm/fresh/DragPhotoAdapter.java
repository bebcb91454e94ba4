package com.lordetor.android.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.utils.image.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photos of a photo grid ("photoPath" of each item: a file on this device or on the server),
 * each with a delete mark unless the grid is read-only.
 */
public class DragPhotoAdapter extends BaseAdapter {

    /** Told that the delete mark of the photo at position was tapped. */
    public interface OnDeleteClickListener {
        void onClick(View view, int position, Map<String, String> data);
    }

    private final Context context;
    private List<HashMap<String, String>> items;
    private final boolean readonly;
    private OnDeleteClickListener onDeleteClickListener;

    public DragPhotoAdapter(Context context, List<HashMap<String, String>> items, String type, Boolean readonly) {
        this.context = context;
        this.items = items;
        this.readonly = readonly;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        onDeleteClickListener = listener;
    }

    public void refresh(List<HashMap<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.drag_photo_item, parent, false);
        ImageLoader.loadImage(context, (ImageView) view.findViewById(R.id.drag_photo_item_photo), items.get(position).get("photoPath"),
                R.drawable.drag_photo_placeholder, R.drawable.drag_photo_placeholder);
        View delete = view.findViewById(R.id.drag_photo_item_delete);
        delete.setVisibility(readonly ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteClickListener != null) {
                    onDeleteClickListener.onClick(v, position, items.get(position));
                }
            }
        });
        return view;
    }
}
