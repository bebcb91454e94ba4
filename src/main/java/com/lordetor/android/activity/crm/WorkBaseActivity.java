package com.lordetor.android.activity.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.activity.crm.event.PlayVoiceActivity;
import com.lordetor.android.adapter.crm.fresh.DragPhotoAdapter;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the compose screens: the WorkToolbar at the bottom and what its tools add to the record
 * — photos, voice notes and attachments (each shown in its grid and sent to the server at once),
 * tags, the position, and the colleagues, departments and roles it is shared with (named with "@"
 * in the text). A screen hands over its views and sends the collected values with its record.
 */
public abstract class WorkBaseActivity extends BaseActivity implements WorkToolbar.ToolbarListener {

    /** False while a file is still on its way to the server. */
    protected boolean canSave = true;
    /** The server keys of the photos, voice notes and attachments, each followed by SEPARATOR. */
    protected StringBuffer photoUrls = new StringBuffer();
    protected StringBuffer voiceUrls = new StringBuffer();
    protected StringBuffer attachUrls = new StringBuffer();
    /** The photos shown: files on this device or keys on the server. */
    protected List<String> photoUrlList = new ArrayList<String>();
    /** The voice notes ("voicePath") and attachments ("attachPath") shown. */
    protected List<HashMap<String, String>> voiceList = new ArrayList<HashMap<String, String>>();
    protected List<HashMap<String, String>> attachList = new ArrayList<HashMap<String, String>>();
    /** The server key of each voice note and attachment sent, by its path. */
    protected Map<String, String> voiceUrlMap = new HashMap<String, String>();
    protected Map<String, String> attachUrlMap = new HashMap<String, String>();
    protected ArrayList<String> sharedUserIds, sharedUserNames, sharedBizUnitIds, sharedBizUnitNames, sharedRoleIds, sharedRoleNames;
    /** "全公司" when shared with the whole company. */
    protected String shareAll;
    /** What the share picker is opened as (its "shareType"). */
    protected String shareKey;
    protected String tags;

    private final Map<String, String> photoUrlMap = new HashMap<String, String>();
    private File cameraFile;
    private int uploading;

    protected abstract EditText getContentEditText();

    protected abstract ProgressBar getProgressBar();

    protected abstract PhotoDragGridView getPhotoGrid();

    protected abstract PhotoDragGridView getVoiceGrid();

    protected abstract PhotoDragGridView getAttachGrid();

    protected abstract WorkToolbar getToolBar();

    /** The tag tool was tapped: a screen opens SelectTagActivity (request 2004). */
    protected void openTagSelect() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getContentEditText().getWindowToken(), 0);
    }

    /** The tags were chosen. */
    protected void onTagsSelected(String tags) {
        this.tags = tags;
    }

    /** The position tool was tapped: a screen shows its position row and starts locating. */
    protected void showPositionAndLocate() {
        getToolBar().hideAllPanels();
    }

    /** How much of the file being sent has gone, of total. */
    public void onUploadProgress(int done, int total) {
        getProgressBar().setMax(total);
        getProgressBar().setProgress(done);
        getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onToolClick(View item, int tag) {
        if (tag == 2) {
            final List<String> options = Arrays.asList(getString(R.string.upload_local_picture), getString(R.string.take_photo_and_upload));
            QuickActionPopup.show(this, item, options, null, (parent, view, position, id) -> {
                if (position == 0) {
                    startActivityForResult(new Intent(this, EventImgFileListActivity.class)
                            .putStringArrayListExtra("photolists", new ArrayList<String>(photoUrlList))
                            .putExtra("photobuffer", photoUrls.toString()), 1111);
                } else {
                    cameraFile = new File(StorageUtils.getRootPath() + "/tempPhoto", System.currentTimeMillis() + ".jpg");
                    cameraFile.getParentFile().mkdirs();
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), 0);
                }
            });
        } else if (tag == 4) {
            startActivityForResult(new Intent(this, EventShareActivity.class).putExtra("shareType", shareKey)
                    .putExtra("userIdsList", sharedUserIds).putExtra("displayNameList", sharedUserNames)
                    .putExtra("bizUnitIdsList", sharedBizUnitIds).putExtra("bizUnitNameList", sharedBizUnitNames)
                    .putExtra("roleIdsList", sharedRoleIds).putExtra("roleNameList", sharedRoleNames), 1019);
        } else if (tag == 5) {
            startActivityForResult(new Intent(this, LocalFilesActivity.class).putExtra("attachParam", "eventAttach"), 1);
        } else if (tag == 7) {
            openTagSelect();
        } else if (tag == 9) {
            showPositionAndLocate();
        }
    }

    /** A voice note was recorded (the name of its file in the storage root's temp folder). */
    @Override
    public void onSend(String fileName, String duration) {
        addVoiceView(getVoiceGrid(), StorageUtils.getRootPath() + File.separator + "temp" + File.separator + fileName, duration, "voicePath");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            addPhotoView(getPhotoGrid(), cameraFile.getPath(), "localFilePath");
        } else if (resultCode == 1112) {
            photoUrlList.clear();
            for (String file : data.getStringArrayListExtra("files")) {
                addPhotoView(getPhotoGrid(), file, new File(file).exists() ? "localFilePath" : "fileUri");
            }
            showPhotos(getPhotoGrid());
        } else if (resultCode == 1004) {
            String path = data.getStringExtra("filepath");
            addAttachView(getAttachGrid(), path, String.valueOf(new File(path).length()), "attachPath");
        } else if (requestCode == 2004 && resultCode == 2005) {
            onTagsSelected(data.getStringExtra("tags"));
        } else if (requestCode == 1019 && resultCode == 1100) {
            List<String> oldNames = sharedNames();
            sharedUserIds = data.getStringArrayListExtra("userIdsList");
            sharedUserNames = data.getStringArrayListExtra("displayNameList");
            sharedBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
            sharedBizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
            sharedRoleIds = data.getStringArrayListExtra("roleIdsList");
            sharedRoleNames = data.getStringArrayListExtra("roleNameList");
            shareAll = data.getStringExtra("shareAllUser");
            List<String> names = sharedNames();
            EditText edit = getContentEditText();
            String text = edit.getText().toString();
            for (String name : oldNames) {
                text = names.contains(name) ? text : text.replace("@" + name + " ", "");
            }
            for (String name : names) {
                text = oldNames.contains(name) ? text : text + "@" + name + " ";
            }
            edit.setText(text);
            edit.setSelection(text.length());
        }
    }

    private List<String> sharedNames() {
        List<String> names = new ArrayList<String>();
        if (shareAll != null && !shareAll.isEmpty()) {
            names.add(shareAll);
        }
        for (List<String> list : Arrays.asList(sharedUserNames, sharedBizUnitNames, sharedRoleNames)) {
            if (list != null) {
                names.addAll(list);
            }
        }
        return names;
    }

    /** Shows a photo: a file on this device ("localFilePath"), sent now, or a key on the server ("fileUri"). */
    protected void addPhotoView(PhotoDragGridView grid, String path, String type) {
        if ("fileUri".equals(type)) {
            photoUrlMap.put(path, path);
        } else if (!photoUrlMap.containsKey(path)) {
            upload(path, photoUrlMap, true, -1);
        }
        if (!photoUrlList.contains(path)) {
            photoUrlList.add(path);
        }
        showPhotos(grid);
    }

    /** Shows an attachment of size bytes: a file on this device, sent now, or a key on the server ("attachPathUrl"). */
    protected void addAttachView(PhotoDragGridView grid, String path, String size, String type) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("attachPath", path);
        item.put("label", path.substring(path.lastIndexOf('/') + 1));
        attachList.add(item);
        if (!"attachPathUrl".equals(type)) {
            upload(path, attachUrlMap, false, -1);
        }
        showItems(grid, attachList);
    }

    /** Shows a voice note of duration seconds: a file on this device, sent now, or a key on the server ("voicePathUrl"); a tap plays it by its server key. */
    protected void addVoiceView(final PhotoDragGridView grid, String path, String duration, String type) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("voicePath", path);
        item.put("duration", duration);
        item.put("label", duration + "\"");
        voiceList.add(item);
        if (!"voicePathUrl".equals(type)) {
            upload(path, voiceUrlMap, false, Integer.parseInt(duration));
        }
        showItems(grid, voiceList);
        grid.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, PlayVoiceActivity.class)
                .putExtra("voicePath", voiceUrlMap.getOrDefault(voiceList.get(position).get("voicePath"), voiceList.get(position).get("voicePath")))
                .putExtra("voiceDur", voiceList.get(position).get("duration"))));
    }

    private void showPhotos(final PhotoDragGridView grid) {
        photoUrls.setLength(0);
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (String path : photoUrlList) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("photoPath", path);
            items.add(item);
            if (photoUrlMap.containsKey(path)) {
                photoUrls.append(photoUrlMap.get(path)).append(FileDownloader.SEPARATOR);
            }
        }
        DragPhotoAdapter adapter = new DragPhotoAdapter(this, items, "Photo", false);
        adapter.setOnDeleteClickListener((view, position, data) -> {
            photoUrlList.remove(position);
            showPhotos(grid);
        });
        grid.setAdapter(adapter);
        grid.setVisibility(photoUrlList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showItems(final PhotoDragGridView grid, final List<HashMap<String, String>> items) {
        grid.setAdapter(new SimpleAdapter(this, items, R.layout.work_media_item, new String[] {"label"},
                new int[] {R.id.work_media_item_text}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.findViewById(R.id.work_media_item_delete).setOnClickListener(v -> {
                    items.remove(position);
                    showItems(grid, items);
                });
                return view;
            }
        });
        grid.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        collectMediaUrls();
    }

    private void collectMediaUrls() {
        voiceUrls.setLength(0);
        for (HashMap<String, String> item : voiceList) {
            if (voiceUrlMap.containsKey(item.get("voicePath"))) {
                voiceUrls.append(voiceUrlMap.get(item.get("voicePath"))).append(FileDownloader.SEPARATOR);
            }
        }
        attachUrls.setLength(0);
        for (HashMap<String, String> item : attachList) {
            if (attachUrlMap.containsKey(item.get("attachPath"))) {
                attachUrls.append(attachUrlMap.get(item.get("attachPath"))).append(FileDownloader.SEPARATOR);
            }
        }
    }

    private void upload(final String path, final Map<String, String> uploaded, final boolean isImage, int seconds) {
        uploading++;
        canSave = false;
        FileDownloader.upload(this, path, (fileName, fileUrl) -> {
            uploaded.put(path, fileUrl);
            uploadEnded();
            if (isImage) {
                showPhotos(getPhotoGrid());
            } else {
                collectMediaUrls();
            }
        }, (statusCode, headers, body, error) -> {
            uploadEnded();
            ToastUtils.show(this, R.string.upload_fail);
        }, (done, total) -> onUploadProgress((int) (done * 100L / Math.max(total, 1)), 100),
                isImage, (int) new File(path).length(), seconds);
    }

    private void uploadEnded() {
        canSave = --uploading == 0;
        if (canSave) {
            getProgressBar().setVisibility(View.GONE);
        }
    }
}
