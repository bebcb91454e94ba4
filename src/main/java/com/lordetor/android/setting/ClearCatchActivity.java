package com.lordetor.android.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.joanzapata.android.iconify.IconDrawable;

import com.joanzapata.android.iconify.Iconify;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.StorageUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Shows the size of four cache folders and deletes the files of the ticked ones.
 */
public class ClearCatchActivity extends BaseActivity {

    private ImageView backBtn;
    private TextView photoSizeView;
    private TextView voiceSizeView;
    private TextView attachSizeView;
    private TextView downloadSizeView;
    private ImageView photoCheckBtn;
    private ImageView voiceCheckBtn;
    private ImageView attachCheckBtn;
    private ImageView downloadCheckBtn;
    private RelativeLayout clearBtn;
    private IconDrawable iconDrawable;

    /**
     * Index 0 photo, 1 voice, 2 attachment, 3 download; 1 means ticked. Must match the icons set
     * in onCreate: the first three start ticked, download does not.
     */
    private int[] selectedFlags = new int[]{
            1, 1, 1, 0
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_clear_catch_activity);
        backBtn = (ImageView) findViewById(R.id.setting_clear_catch_activity_backbtn);
        photoSizeView = (TextView) findViewById(R.id.setting_clear_catch_activity_photo_size);
        voiceSizeView = (TextView) findViewById(R.id.setting_clear_catch_activity_voice_size);
        attachSizeView = (TextView) findViewById(R.id.setting_clear_catch_activity_attach_size);
        downloadSizeView = (TextView) findViewById(R.id.setting_clear_catch_activity_download_size);
        photoCheckBtn = (ImageView) findViewById(R.id.setting_clear_catch_activity_photo_btn);
        voiceCheckBtn = (ImageView) findViewById(R.id.setting_clear_catch_activity_voice_btn);
        attachCheckBtn = (ImageView) findViewById(R.id.setting_clear_catch_activity_attach_btn);
        downloadCheckBtn = (ImageView) findViewById(R.id.setting_clear_catch_activity_download_btn);
        setIconDrawable(photoCheckBtn, Iconify.IconValue.fa_check_square_o,
                R.color.dark_gray_noalpha, 32, 222);
        setIconDrawable(voiceCheckBtn, Iconify.IconValue.fa_check_square_o,
                R.color.dark_gray_noalpha, 32, 222);
        setIconDrawable(attachCheckBtn, Iconify.IconValue.fa_check_square_o,
                R.color.dark_gray_noalpha, 32, 222);
        setIconDrawable(downloadCheckBtn, Iconify.IconValue.fa_square_o,
                R.color.dark_gray_noalpha, 32, 222);
        clearBtn = (RelativeLayout) findViewById(R.id.setting_clear_catch_activity_clear_btn);
        showDirSize("tempPhoto", photoSizeView);
        showDirSize("tempVoice", voiceSizeView);
        showDirSize("tempAttachment", attachSizeView);
        showDirSize("userDownload", downloadSizeView);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                ActivityTransitions.exit(ClearCatchActivity.this);
            }
        });
        photoCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the flag and swaps the icon together, so the icon always
                // reflects the flag.
                if (selectedFlags[0] == 1) {
                    selectedFlags[0] = 0;
                    setIconDrawable(photoCheckBtn, Iconify.IconValue.fa_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                } else if (selectedFlags[0] == 0) {
                    selectedFlags[0] = 1;
                    setIconDrawable(photoCheckBtn, Iconify.IconValue.fa_check_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                }
            }
        });
        voiceCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFlags[1] == 1) {
                    selectedFlags[1] = 0;
                    setIconDrawable(voiceCheckBtn, Iconify.IconValue.fa_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                } else if (selectedFlags[1] == 0) {
                    selectedFlags[1] = 1;
                    setIconDrawable(voiceCheckBtn, Iconify.IconValue.fa_check_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                }
            }
        });
        attachCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFlags[2] == 1) {
                    selectedFlags[2] = 0;
                    setIconDrawable(attachCheckBtn, Iconify.IconValue.fa_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                } else if (selectedFlags[2] == 0) {
                    selectedFlags[2] = 1;
                    setIconDrawable(attachCheckBtn, Iconify.IconValue.fa_check_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                }
            }
        });
        downloadCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFlags[3] == 1) {
                    selectedFlags[3] = 0;
                    setIconDrawable(downloadCheckBtn, Iconify.IconValue.fa_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                } else if (selectedFlags[3] == 0) {
                    selectedFlags[3] = 1;
                    setIconDrawable(downloadCheckBtn, Iconify.IconValue.fa_check_square_o,
                            R.color.dark_gray_noalpha, 32, 222);
                }
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes and folder names must match selectedFlags and the names used for
                // showDirSize. The toast is shown whatever the deletes return.
                clearDir(0, "tempPhoto");
                clearDir(1, "tempVoice");
                clearDir(2, "tempAttachment");
                clearDir(3, "userDownload");
                Toast.makeText(ClearCatchActivity.this, "清理完毕", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    private void setIconDrawable(ImageView imageView, Iconify.IconValue imgIconId, int color, int size, int alpha) {
        iconDrawable = new IconDrawable(this, imgIconId);
        // Alpha is on the 0-255 Drawable scale.
        iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
        imageView.setImageDrawable(iconDrawable);
    }

    /**
     * Counts only the files directly inside the folder; contents of subfolders are not included. A
     * missing or unreadable folder counts as 0.
     */
    private void showDirSize(String cacheDirName, TextView sizeTextView) {
        double dirSize = 0;
        DecimalFormat decimalFormat = new DecimalFormat("###.#");
        File dir = new File(StorageUtils.getRootPath() + "/" + cacheDirName);
        if (dir.exists() && dir.canRead() && dir.isDirectory()) {
            File[] dirFiles = dir.listFiles();
            for (File f : dirFiles) {
                dirSize += f.length();
            }
        }
        // Below 100 bytes shows "<1KB"; from 100 bytes on shows KB with at most one decimal, e.g.
        // 100 bytes gives "0.1KB" and 51200 gives "50KB".
        if (dirSize < 100) {
            sizeTextView.setText("<1KB");
        } else {
            if (dirSize < 100000) {
                sizeTextView.setText(decimalFormat.format(dirSize / 1024) + "KB");
            } else {
                // From 100000 bytes on shows megabytes, e.g. 1572864 bytes gives "1.5M".
                sizeTextView.setText(decimalFormat.format(dirSize / 1024 / 1024) + "M");
            }
        }
    }

    /**
     * Deletes only direct children; File.delete leaves any non-empty subfolder in place.
     */
    private void clearDir(int checkFlagIndex, String cacheDirName) {
        File dir = new File(StorageUtils.getRootPath() + "/" + cacheDirName);
        if (selectedFlags[checkFlagIndex] == 1) {
            if (dir.exists() && dir.canRead() && dir.isDirectory()) {
                File[] dirFiles = dir.listFiles();
                for (File f : dirFiles) {
                    f.delete();
                }
            }
        }
    }
}
