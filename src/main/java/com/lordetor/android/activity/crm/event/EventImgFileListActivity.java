package com.lordetor.android.activity.crm.event;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local photo picker: the pictures in the phone's camera and picture folders in a grid, the
 * ones already chosen ("photolists") ticked. A tick chooses or unchooses a picture, a tap shows it
 * large (EventBigImgsActivity, local mode, where the original size can be chosen too). Done returns
 * result 1112 with "files", the chosen pictures, and "isOriginal".
 */
public class EventImgFileListActivity extends BaseActivity {

    private final List<String> pictures = new ArrayList<String>();
    private ArrayList<String> chosen;
    private boolean isOriginal;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_img_file_list_activity);
        chosen = getIntent().getStringArrayListExtra("photolists");
        if (chosen == null) {
            chosen = new ArrayList<String>();
        }
        for (String folder : new String[] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            collect(Environment.getExternalStoragePublicDirectory(folder));
        }
        GridView grid = (GridView) findViewById(R.id.event_img_file_list_activity_grid);
        adapter = new PictureAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Integer> positions = new ArrayList<Integer>();
                for (String file : chosen) {
                    if (pictures.contains(file)) {
                        positions.add(pictures.indexOf(file));
                    }
                }
                Intent intent = new Intent(EventImgFileListActivity.this, EventBigImgsActivity.class);
                intent.putExtra("state", "local");
                intent.putExtra("position", position);
                intent.putExtra("photoUrls", pictures.toArray(new String[0]));
                intent.putStringArrayListExtra("filelist", new ArrayList<String>(chosen));
                intent.putIntegerArrayListExtra("selectedPositonList", positions);
                startActivityForResult(intent, 1113);
            }
        });
        findViewById(R.id.event_img_file_list_activity_back_btn).setOnClickListener(this);
        findViewById(R.id.event_img_file_list_activity_done_btn).setOnClickListener(this);
    }

    private void collect(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                pictures.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.event_img_file_list_activity_done_btn) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("files", chosen);
            intent.putExtra("isOriginal", isOriginal);
            setResult(1112, intent);
        }
        finish();
        ActivityTransitions.exit(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1114 && data != null) {
            ArrayList<String> files = data.getStringArrayListExtra("filelist");
            if (files != null) {
                chosen = files;
            }
            isOriginal = data.getBooleanExtra("isOriginal", false);
            adapter.notifyDataSetChanged();
        }
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) (convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.event_img_file_list_item, parent, false));
            final String file = pictures.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            ((ImageView) cell.findViewById(R.id.event_img_file_list_item_img)).setImageBitmap(BitmapFactory.decodeFile(file, options));
            CheckBox tick = (CheckBox) cell.findViewById(R.id.event_img_file_list_item_check);
            tick.setChecked(chosen.contains(file));
            tick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!chosen.remove(file)) {
                        chosen.add(file);
                    }
                }
            });
            return cell;
        }
    }
}
