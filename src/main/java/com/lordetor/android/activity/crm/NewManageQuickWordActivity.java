/*
 * Lets the user manage the quick phrases of one entity type, named by the intent extra
 * "entityName". The server's phrase list is loaded, ordered by an id list kept in
 * SharedPreferences, and shown in a drag-sortable list. quickWords and checkStates are parallel
 * lists handed to the adapter, so every add, set or remove must touch both at the same index.
 * selectedContents and selectedPositions track the checked rows by content. When exactly one row
 * is checked, the create button switches to edit mode through editPosition, originalContent and
 * editingWordId. Create, update and delete requests change the lists only once the server answers,
 * and save writes the current id order back to preferences.
 */
package com.lordetor.android.activity.crm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.adapter.crm.account.SelectManageQuickWordListViewAdapter;
import com.lordetor.android.model.crm.fresh.QuickWordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewManageQuickWordActivity extends BaseActivity {
    private RelativeLayout clearBtnLayout;
    private RelativeLayout deleteBtnLayout;
    private ImageView backImage;
    private Button saveButton;
    private DragSortListView wordListView;
    /**
     * Contents of the checked rows, in the order they were tapped. When it holds exactly one
     * entry, that entry is the phrase being edited.
     */
    private List<String> selectedContents;
    private ArrayList<String> loadedContents; //记录加载的快捷短语内容

    /**
     * Maps each checked content to its row index in quickWords. Delete uses it to find which rows
     * to remove, and a drop recomputes it. Because it is keyed by content, two rows with equal
     * content share one entry.
     */
    private Map<String,Integer> selectedPositions;
    private EditText newContentEdit; //新建快捷短语edittext
    private TextView createBtnView;
    /**
     * The check value that the last row tap produced. The next tap writes it into checkStates
     * before toggling.
     */
    private boolean pendingCheck;
    /**
     * Backing list given to the adapter in loadQuickWords. Row positions index this list and
     * checkStates together.
     */
    private ArrayList<QuickWordEntity> quickWords;
    private String entityName;//记录entityName
    private List<Boolean> checkStates;//快速短语管理页面是否被选择的状态
    private SelectManageQuickWordListViewAdapter wordAdapter; //选择快速短语的adapter
    private IconDrawable iconDrawable;
    /**
     * -1 means create mode. Any other value is the row of the single checked phrase that the
     * create button will update.
     */
    private int editPosition = -1; //要编辑的快捷短语的postion
    private String originalContent=""; //记录原始的快捷短语
    private String editingWordId=""; //记录正在编辑的快捷短语id
    /**
     * loadQuickWords marks a row checked only if its content is in this list. onCreate creates it
     * empty, so loaded rows start unchecked.
     */
    private ArrayList<String> initialChecked;

    //拖动监听器
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop onto the same position moves nothing, so the index rebuild is skipped.
            if (from != to) {
                QuickWordEntity item = wordAdapter.getItem(from);
                wordAdapter.insert(item, from, to);
                for (Map.Entry<String, Integer> entry : selectedPositions.entrySet()) {
                    entry.setValue(positionOfContent(entry.getKey()));
                }
            }
        }
    };
    /**
     * Creates the state collections, starts the asynchronous load, then wires the handlers. The
     * adapter exists only after a successful load response, and only the save handler checks it
     * for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.log("oncreate","oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_manage_quick_word_layout);

        // These collections must exist before loadQuickWords runs, because its callback appends to
        // them and passes quickWords and checkStates to the adapter.
        checkStates=new ArrayList<>();
        quickWords=new ArrayList<>();
        selectedContents=new ArrayList<>();
        initialChecked=new ArrayList<>();
        loadedContents=new ArrayList<>();

        selectedPositions=new HashMap<>();
        backImage=(ImageView)findViewById(R.id.new_manage_quick_word_activity_back_img);
        saveButton = (Button) findViewById(R.id.new_manage_quick_word_activity_save_btn);
        wordListView = (DragSortListView) findViewById(R.id.dslvList);
        // The back image goes through this activity's own onClick, which finishes with the exit
        // transition.
        backImage.setOnClickListener(this);
        // The request is asynchronous, so the views below are wired before any rows exist.
        loadQuickWords();


        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Pressing save before the load has produced an adapter leaves the stored order
                // untouched and just closes the screen.
                if(wordAdapter == null){
                    finish();
                    return;
                }
                ArrayList<QuickWordEntity> words = wordAdapter.getItems();
                // The ids are joined with "$$$" and the trailing separator is cut. For ids 7 and 9
                // the buffer is "7$$$9$$$" (length 8); deleting the last 3 characters gives
                // "7$$$9". A single id "7$$$" (length 4) becomes "7". An empty list stores an
                // empty string.
                StringBuffer quickWordId_str = new StringBuffer();
                for(QuickWordEntity word:words){
                    quickWordId_str.append(word.getQuickWordId()+"$$$");
                }
                if(quickWordId_str.length()>3) {
                    quickWordId_str.delete(quickWordId_str.length() - 3, quickWordId_str.length());
                }
                //将字符串的值存入sharepreference中
                SharedPreferences.Editor editor = getSharedPreferences(sortPreferencesName(),Context.MODE_PRIVATE).edit();
                editor.putString("quickword", quickWordId_str.toString());
                editor.commit();// 提交
                finish();
            }
        });
        newContentEdit=(EditText)findViewById(R.id.new_manage_quick_word_activity_new_content_edittext);
        createBtnView=(TextView)findViewById(R.id.new_manage_quick_word_activity_create_btn);
        createBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows a toast, whatever the mode.
                if(TextUtils.isEmpty(newContentEdit.getText().toString())){
                    ToastUtils.show(NewManageQuickWordActivity.this,R.string.quick_word_name_can_not_be_null);
                }else {
                    createBtnView.getText().toString();
                    //创建按钮，可能包含编辑和新建的状态
                    if(editPosition != -1){
                        //修改快捷短语
                        final String content = newContentEdit.getText().toString();
                        // The update request carries no id. It names the phrase by its entity name
                        // and its old content, and sends the new content alongside.
                        RequestParams params = new RequestParams();
                        params.put("action", "updataQuickWord");
                        params.put("entityName", entityName);
                        params.put("oldContent", originalContent);
                        params.put("content", content);
                        Log.i("TAG", "entityName:" + entityName
                                + "----oldContent:" + originalContent + "-----content:" + content);
                        HttpUtils.post("mobileApp/quickWordOperate", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(new String(response))) {
                                    Toast.makeText(NewManageQuickWordActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                }else {
                                    // editPosition is tested again because the response arrives
                                    // later, and a row tap, clear or delete may have reset it in
                                    // the meantime.
                                    if(editPosition != -1){
                                        // The row is replaced at the same index with a new entity
                                        // that keeps the id and takes the new content, and it is
                                        // unchecked. Edit mode required exactly one selection, so
                                        // removing the old content empties the selection and the
                                        // form returns to create mode.
                                        QuickWordEntity word = new QuickWordEntity();
                                        word.setQuickWordId(editingWordId);
                                        word.setContent(content);
                                        quickWords.set(editPosition, word);
                                        checkStates.set(editPosition,false);
                                        selectedContents.remove(originalContent);
                                        selectedPositions.remove(originalContent);
                                        editPosition = -1;
                                        createBtnView.setText(R.string.quick_word_activity_create_btn);
                                        newContentEdit.setText("");
                                        originalContent = "";
                                        editingWordId = "";
                                    }
                                    wordAdapter.notifyDataSetChanged();
                                    newContentEdit.setText("");
                                }
                            }
                        });
                    }else{
                        //创建快捷短语
                        Map<String,String> map = new HashMap<>();
                        final String content = newContentEdit.getText().toString();
                        map.put("content",content);
                        map.put("applyToAll","1");
                        map.put("entityName",entityName);
                        RequestParams params = new RequestParams();
                        params.put("entityName","QuickWord");
                        params.put("entityData", JsonUtils.toJson(map));
                        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(new String(response))) {
                                    Toast.makeText(NewManageQuickWordActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                }else {
                                    if(!quickWords.contains(content)) {
                                        // The new row is appended at the end with the id read from
                                        // the response's "entityId".
                                        String quickWordId = JsonUtils.getValue(response, "entityId");
                                        QuickWordEntity word = new QuickWordEntity();
                                        word.setQuickWordId(quickWordId);
                                        word.setContent(content);
                                        quickWords.add(word);
                                    }
                                    // One check state is appended per created phrase so that
                                    // checkStates keeps the length of quickWords. The row starts
                                    // unchecked here.
                                    checkStates.add(false);
                                    wordAdapter.notifyDataSetChanged();
                                    newContentEdit.setText("");
                                }
                            }
                        });
                    }
                }
            }
        });
        deleteBtnLayout=(RelativeLayout)findViewById(R.id.new_manage_quick_word_activity_delete_btn);
        deleteBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete needs at least one checked phrase; otherwise a toast is shown and no
                // dialog opens.
                if(selectedContents.size()<1) {
                    Toast.makeText(NewManageQuickWordActivity.this,"至少选择一个快捷短语",Toast.LENGTH_LONG).show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewManageQuickWordActivity.this);
                    builder.setMessage("确认删除该快捷短语吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The selected contents are joined with "@@@". The first is taken as
                            // is and each later one is prefixed, so "A" and "B" become "A@@@B".
                            // With one selection there is no separator.
                            final String[] content = {""};
                            for (String s : selectedContents) {
                                content[0] = content[0] == "" ? s : content[0] + '@'+'@'+'@' + s;
                            }
                            RequestParams params = new RequestParams();
                            params.put("action", "deleteQuickWord");
                            params.put("entityName", entityName);
                            // Delete sends oldContent empty and puts the joined list in content.
                            params.put("oldContent", "");
                            params.put("content", "" + content[0]);
                            HttpUtils.post("mobileApp/quickWordOperate", params, new TextResponseHandler() {
                                @Override
                                public void onSuccess(String response) {
                                    if (JsonUtils.isError(new String(response))) {
                                        Toast.makeText(NewManageQuickWordActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                    }else {
                                        String respStr = new String(response);
                                        // A response with a "success" key means every selected row
                                        // is removed. Otherwise the response is read as a list of
                                        // strings: rows whose content appears in it are removed,
                                        // and the rest are unchecked and kept.
                                        if (JsonUtils.hasKey(respStr, "success")) {
                                            List<Integer> positions = new ArrayList<>();
                                            for(String s:selectedContents){
                                                positions.add(selectedPositions.get(s));
                                            }
                                            //从后往前删除，避免前面的删除改变后面的位置
                                            Collections.sort(positions, Collections.<Integer>reverseOrder());
                                            for(int quickWordId:positions){
                                                quickWords.remove(quickWordId);
                                                checkStates.remove(quickWordId);
                                            }
                                        } else {
                                            List<String> list = JsonUtils.fromJson(response, new TypeToken<List<String>>() {
                                            });
                                            for(String s:selectedContents){
                                                boolean isInList = list.contains(s);
                                                if(!isInList){
                                                    // Selected phrases missing from the returned list
                                                    // stay in the list but lose their check mark.
                                                    checkStates.set(selectedPositions.get(s),false);
                                                }
                                            }
                                            List<Integer> positions = new ArrayList<>();
                                            for(String s:selectedContents){
                                                boolean isInList = list.contains(s);
                                                if(isInList) {
                                                    positions.add(selectedPositions.get(s));
                                                }
                                            }
                                            //从后往前删除，避免前面的删除改变后面的位置
                                            Collections.sort(positions, Collections.<Integer>reverseOrder());
                                            for(int quickWordId:positions){
                                                quickWords.remove(quickWordId);
                                                checkStates.remove(quickWordId);
                                            }
                                        }
                                        // After either outcome the selection and edit mode are
                                        // fully reset, because the stored row positions are no
                                        // longer valid.
                                        selectedContents.removeAll(selectedContents);
                                        selectedPositions.clear();
                                        editPosition = -1 ;
                                        createBtnView.setText(R.string.quick_word_activity_create_btn);
                                        newContentEdit.setText("");
                                        originalContent = "";
                                        editingWordId = "";
                                        wordAdapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        clearBtnLayout=(RelativeLayout)findViewById(R.id.new_manage_quick_word_activity_clear_btn);
        clearBtnLayout.setOnClickListener(new View.OnClickListener() { //清空按钮
            @Override
            public void onClick(View v) {
                // Clear only unchecks every row and leaves edit mode; nothing is sent to the
                // server.
                for(int i=0;i<checkStates.size();i++){
                    checkStates.set(i, false);
                }
                selectedContents.removeAll(selectedContents);
                selectedPositions.clear();
                editPosition = -1 ;
                createBtnView.setText(R.string.quick_word_activity_create_btn);
                newContentEdit.setText("");
                originalContent = "";
                editingWordId="";
                wordAdapter.notifyDataSetChanged();
            }
        });
        newContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        newContentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // The Done key hides the keyboard, then updates or creates. true is returned only
                // for Done, so other editor actions keep their default handling.
                if(i==EditorInfo.IME_ACTION_DONE){
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
                    }
                    if(editPosition != -1){
                        //修改快捷短语
                        createBtnView.performClick();
                    }else if(!TextUtils.isEmpty(newContentEdit.getText().toString())){
                        //创建快捷短语
                        Map<String,String> map = new HashMap<>();
                        final String content = newContentEdit.getText().toString();
                        map.put("content",content);
                        map.put("applyToAll","1");
                        map.put("entityName",entityName);
                        RequestParams params = new RequestParams();
                        params.put("entityName","QuickWord");
                        params.put("entityData",JsonUtils.toJson(map));
                        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                if (JsonUtils.isError(new String(response))) {
                                    Toast.makeText(NewManageQuickWordActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                                }else {
                                    if(!quickWords.contains(content)) {
                                        String quickWordId = JsonUtils.getValue(response, "entityId");
                                        QuickWordEntity word = new QuickWordEntity();
                                        word.setQuickWordId(quickWordId);
                                        word.setContent(content);
                                        quickWords.add(word);
                                    }
                                    // This path stores true as the new row's check state, while
                                    // the create button stores false. The content is not added to
                                    // selectedContents.
                                    checkStates.add(true);
                                    wordAdapter.notifyDataSetChanged();
                                    newContentEdit.setText("");
                                }
                            }
                        });
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Tapping a row toggles its selection by content and switches between create and edit
        // mode.
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView checkImgAll = (ImageView) view
                        .findViewById(R.id.new_select_tag_activity_all_tags_listview_item_img);
                // The previous tap's result is written first. It is overwritten below once the
                // toggle has decided the new value.
                checkStates.set(position, pendingCheck);
                wordAdapter.notifyDataSetChanged();
                // Whether the row is selected is decided by selectedContents, not by checkStates.
                if(!selectedContents.contains(quickWords.get(position).getContent())){
                    pendingCheck = true;
                    // The icon is set on the tapped row's view at once (18dp, alpha 122 out of
                    // 255), ahead of the adapter redraw.
                    applyCheckIcon(checkImgAll, Iconify.IconValue.fa_check_square_o, R.color.third_dark_gray, 18, 122);
                    selectedContents.add(quickWords.get(position).getContent());
                    selectedPositions.put(quickWords.get(position).getContent(), position);
                }else {
                    pendingCheck = false;
                    applyCheckIcon(checkImgAll, Iconify.IconValue.fa_square_o, R.color.third_dark_gray, 18, 122);
                    selectedContents.remove(quickWords.get(position).getContent());
                    selectedPositions.remove(quickWords.get(position).getContent());
                }
                checkStates.set(position, pendingCheck);
                // With one selection the input is prefilled and the row's index, content and id
                // are captured for the update request. For example, checking A then B leaves two
                // selections, so the form is in create mode; unchecking B brings back edit mode
                // for A.
                if(selectedContents.size() == 1){
                    createBtnView.setText(R.string.quick_word_activity_edit_btn);
                    newContentEdit.setText(selectedContents.get(0));
                    editPosition = selectedPositions.get(selectedContents.get(0));
                    originalContent = quickWords.get(editPosition).getContent();
                    editingWordId = quickWords.get(editPosition).getQuickWordId();
                }else {
                    createBtnView.setText(R.string.quick_word_activity_create_btn);
                    newContentEdit.setText("");
                    editPosition = -1;
                    originalContent = "";
                    editingWordId = "";
                }
                wordAdapter.notifyDataSetChanged();
            }
        });
    }
    private void loadQuickWords() {
        // A missing extra leaves entityName null. The criteria then format it as the text "null",
        // and every name comparison below falls through to the defaults.
        entityName = getIntent().getStringExtra("entityName");
        //单引号转义，避免拼接进查询条件
        String safeEntityName = entityName == null ? null : entityName.replace("'", "''");
        // Rows are filtered by entity name and by createdBy equal to
        // WiseApplication.getCompanyId(), newest first.
        String criteria = String.format(" entityName = '%s' and (createdBy='%s') order by createdOn desc ",
                safeEntityName, WiseApplication.getCompanyId());
        RequestParams params=new RequestParams();
        // Only the first page of up to 100 phrases is requested. Each row is then read for its
        // quickWordId and content keys.
        params.put("firstResult",0);
        params.put("maxResults",100);
        params.put("entityName","QuickWord");
        params.put("fieldNames","content");
        params.put("criteria",criteria);
        HttpUtils.post("mobileApp/queryListView",params, new TextResponseHandler(){
            @Override
            public void onSuccess(String response) {
                if(JsonUtils.isError(response)) {
                    Toast.makeText(NewManageQuickWordActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                }else {
                    List<Map<String, String>> list=JsonUtils.toDynamicListViewEntity(response).getData();
                    //从sharepreference中取得快捷短语顺序信息
                    if(list.size()>0) {
                        // This chain chooses the same file as sortPreferencesName. Activity and
                        // any other name use QuickWordSort.
                        SharedPreferences sp = getSharedPreferences("QuickWordSort", Context.MODE_PRIVATE);
                        if("Task".equals(entityName)){
                            sp = getSharedPreferences("TaskQuickWordSort", Context.MODE_PRIVATE);
                        }else if("Feed".equals(entityName) || "Fresh".equals(entityName)){
                            sp = getSharedPreferences("FreshQuickWordSort", Context.MODE_PRIVATE);
                        }else if("Activity".equals(entityName)){
                            sp = getSharedPreferences("QuickWordSort", Context.MODE_PRIVATE);
                        }else if("Approval".equals(entityName)){
                            sp = getSharedPreferences("ApprovalQuickWordSort", Context.MODE_PRIVATE);
                        }
                        String idStr = sp.getString("quickword","");
                        if (idStr != null && idStr.length() > 0) {
                            // The dollar signs are escaped because split takes a regex, where $ is
                            // an anchor.
                            String[] sortedIds = idStr.split("\\$\\$\\$");
                            // The outer loop walks the saved ids in order and appends each
                            // matching server row, so the saved order wins. Saved ids the server
                            // no longer returns are skipped.
                            for (int i = 0; i < sortedIds.length; i++) {
                                //根据id顺序，按顺序取出quickWord
                                for (Map<String, String> item : list) {
                                    String quickwordId = item.get("quickWordId");
                                    String content = item.get("content");
                                    if (sortedIds[i].equals(quickwordId)) {
                                        QuickWordEntity word = new QuickWordEntity();
                                        word.setQuickWordId(quickwordId);
                                        word.setContent(content);
                                        quickWords.add(word);
                                        loadedContents.add(content);
                                        if(initialChecked.contains(content)){
                                            checkStates.add(true);
                                        }else {
                                            checkStates.add(false);
                                        }
                                    }
                                }
                            }
                            // Rows whose id is absent from the saved list are appended after the
                            // sorted ones, in server order (newest first).
                            for (Map<String, String> item : list) {
                                String quickwordId = item.get("quickWordId");
                                String content = item.get("content");
                                if (!Arrays.asList(sortedIds).contains(quickwordId)) {
                                    //不包含，表明为后来创建的快捷短语
                                    QuickWordEntity word = new QuickWordEntity();
                                    word.setQuickWordId(quickwordId);
                                    word.setContent(content);
                                    quickWords.add(word);
                                    loadedContents.add(content);
                                    if(initialChecked.contains(content)){
                                        checkStates.add(true);
                                    }else {
                                        checkStates.add(false);
                                    }
                                }
                            }
                        } else {//按通常情况排序
                            // With no saved order, rows keep the server's newest-first order.
                            for (Map<String, String> map : list) {
                                QuickWordEntity word = new QuickWordEntity();
                                word.setQuickWordId(map.get("quickWordId"));
                                word.setContent(map.get("content"));
                                quickWords.add(word);
                               loadedContents.add(map.get("content"));
                                if(initialChecked.contains(map.get("content"))){
                                    checkStates.add(true);
                                }else {
                                    checkStates.add(false);
                                }

                            }
                        }
                    }
                    // The adapter is built even when the list is empty, so save and drag work. The
                    // drop listener is attached before dragging is enabled.
                    wordAdapter=new SelectManageQuickWordListViewAdapter(NewManageQuickWordActivity.this,quickWords,checkStates);
                    wordListView.setAdapter(wordAdapter);
                    wordListView.setDropListener(dropListener);
                    wordListView.setDragEnabled(true);
                    wordAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    /** The preferences the order is kept in: the file that this entity's screens read it from. */
    private String sortPreferencesName() {
        // Feed and Fresh share one file. Any other name, null included, falls back to the default
        // file.
        if ("Task".equals(entityName)) {
            return "TaskQuickWordSort";
        } else if ("Feed".equals(entityName) || "Fresh".equals(entityName)) {
            return "FreshQuickWordSort";
        } else if ("Approval".equals(entityName)) {
            return "ApprovalQuickWordSort";
        }
        return "QuickWordSort";
    }

    /**
     * Scans the adapter's items and returns the first index whose content equals the argument, or
     * -1 if none does. equals is called on the argument, so it must not be null.
     */
    private int positionOfContent(String content) {
        List<QuickWordEntity> items = wordAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (content.equals(items.get(i).getContent())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the back image is registered with this handler. It finishes the activity and plays the
     * exit transition without saving the order.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        finish();
        ActivityTransitions.exit(NewManageQuickWordActivity.this);
    }
    /**
     * Builds a new Iconify drawable on every call and keeps the latest one in iconDrawable. The
     * color is a resource id, the size is in dp, and alpha runs from 0 to 255.
     */
    private void applyCheckIcon(ImageView img, Iconify.IconValue text, int color, int size, int alpha) {
        iconDrawable = new IconDrawable(NewManageQuickWordActivity.this, text);
        iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
        img.setImageDrawable(iconDrawable);
    }

    /**
     * Only logs the stop; no state is saved here.
     */
    @Override
    protected void onStop() {
        LogUtils.log("onStop","onStop");
        super.onStop();
    }
}
