/*
 * Drives a generic form page that creates, edits or shows one record of any entity. It picks the
 * mode from the intent's pageStatus and wires the bottom buttons once the base class has built the
 * layout. Saving runs required-field and upload checks, then a server duplicate check (skipped for
 * workflow steps), then a create, update or cover request. Each of these finishes the activity
 * with a result code for the caller. Picking a parent lookup clears its dependent lookups, and a
 * backfill request then sets child values, relation filters and server-mapped field values. On a
 * changed new page, leaving offers to save a draft, and a source draft is removed after a normal
 * create.
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import com.popup.dialog.listener.ConfirmCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.MappingDataJsonEntity;
import com.lordetor.android.model.crm.lookup.CascadeItem;
import com.lordetor.android.model.crm.lookup.CascadeResultItem;
import com.lordetor.android.model.crm.lookup.LookupCascade;
import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共的通用录入页面
 */
public class GenericActivity extends CustomizableLayoutActivity {

    /**
     * Entity name read from the intent's "entityName" extra; used in cascade and mapping lookups
     * and in result intents. Save requests use the base class's entityName instead, which
     * loadEditLayout sets from this field.
     */
    private String entityName3 ;

    /**
     * Sent with create and draft requests; in copy-quote mode it is also passed to loadEditLayout
     * as the master id of the rows to copy.
     */
    private String relativeId ;
    /**
     * Raw intent extra handed to the base class through getCopyFlag.
     */
    private String isReopened ;
    /**
     * When true, the onReady cascade backfill is skipped and detail rows are copied from the
     * source in bindEditButton.
     */
    private boolean isCopyQuote ;
    /**
     * True when another page's lookup opened this one to create a record; a successful create then
     * returns result 2033 with the server response instead of going to the home page.
     */
    private boolean isLookupCreate ;	//Lookup弹窗新建,返回当前页面标记
    /**
     * A non-empty value skips the duplicate check and adds flowStepId and workFlowRelativeId to
     * create, update and cover requests.
     */
    private String flowStepId ;
    private String workFlowRelativeId ;
    /**
     * Sent to the field-mapping backfill; stays "create" unless bindEditButton sees EDITPAGE and
     * switches it to "update".
     */
    private String actionType = "create";

    /**
     * Set only for NEWPAGE; the back button and the back key offer a draft save only when this is
     * true.
     */
    private boolean isNewPage = false;
    /**
     * Kept in fields so onDestroy can drop the references to dialogs built by the back button and
     * the back key.
     */
    private QuickActionDialog createDialog = null;
    private QuickActionDialog keyDialog = null;			                //返回键弹出的对话框

    /**
     * 保存请求参数
     */
    private RequestParams createParams = new RequestParams();			//创建
    /**
     * Last update parameters built by the update listener; updateRecord reads them, possibly later
     * after returning from the duplicate page, and adds the workflow ids.
     */
    private RequestParams updateParams = new RequestParams();			//修改

    /**
     * Draft passed in the "draftRecordData" extra. The base class uses it to prefill a new page,
     * and a non-null value lets saveDraft and removeDraft send draftId.
     */
    private DraftRecordEntity draftRecord4;								    //草稿箱传过来的字段
    /**
     * Id of the source draft; sending it makes setDraft42 update that draft instead of making a
     * new one.
     */
    private String draftId ; 												//如果存为草稿的id，则将更新该草稿

    /**
     * 快照 HashMap数据
     */
    private HashMap<String, String> entityDataSnapshot = new HashMap<String, String>();

    /**
     * Reads the intent and loads the page before registering lookup callbacks; the callbacks use
     * the lookup lists and components the base class fills while building the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindEditButton();

        // onReady backfills every lookup that already holds an id (edit or draft data), so child
        // filters and mapped values match the loaded parents.
        setReadyCallback(new LookupChangeListener() {
            @Override
            public void onReady() {
                // Copied quotes skip this because their values come from the source record as they
                // are.
                if(!isCopyQuote()){//不是复制报价状态下，遍历有cascade字段的id执行级联回填操作
                    for(LookupComponent component : lookupComponentList) {
                        if(!TextUtils.isEmpty(component.getIdValue())) {
                            loadCascadeBackfill(component.getIdValue(), component.getFieldName(), component.getValue());
                        }
                    }

                    for(LookupMultipleComponent component : lookupMultipleList) {
                        if(!TextUtils.isEmpty(component.getIdValue())) {
                            loadCascadeBackfill(component.getIdValue(), component.getFieldName(), component.getValue());
                        }
                    }
                }

            }

            // Called when the user picks a lookup value; exactly one of the two arguments is
            // expected to be non-null, and if both or neither are set nothing happens.
            @Override
            public void onLookupBackfill(LookupComponent l,
                                         LookupMultipleComponent s) {
                if(l!=null && s==null) {
                    // backfill true makes loadCascade clear the dependent fields first and then
                    // backfill from the newly chosen parent.
                    loadCascade(l.getIdValue(), l.getValue(), l.getFieldName(), true);
                } else if(s!=null && l ==null) {
                    loadCascade(s.getIdValue(), s.getValue(), s.getFieldName(), true);
                }

            }
        });

    }

    /**
     * Lets the base class know the page is copying a quote.
     */
    @Override
    protected boolean isCopyQuote() {
        return isCopyQuote;
    }

    @Override
    protected String getCopyFlag() {
        return isReopened;
    }

    /**
     * Reads all intent extras before loading, because the listeners built here and the later save
     * paths read these fields. Then it loads one of three page kinds; any other pageStatus loads
     * nothing.
     */
    protected void bindEditButton() {
        entityName3 = getIntent().getStringExtra("entityName");

        final String entityId = getIntent().getStringExtra("entityId");
        final String pageStatus = getIntent().getStringExtra("pageStatus");
        relativeId = getIntent().getStringExtra("relativeId");
        isReopened = getIntent().getStringExtra("isReopened");
        isCopyQuote = getIntent().getBooleanExtra("isCopyQuote", false);
        isLookupCreate = getIntent().getBooleanExtra("isLookupCreate",false);
        flowStepId = getIntent().getStringExtra("flowStepId");
        workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");

        // A null extra leaves draftId null, so draft updates and draft removal are both skipped.
        draftRecord4 = (DraftRecordEntity) getIntent().getSerializableExtra("draftRecordData");
        if(draftRecord4 != null){
            draftId = draftRecord4.getDraftId();
        }
        //复制报价时加载从表数据
        String detailEntityName = getIntent().getStringExtra("detailEntityName");
        // The copy-quote detail request is sent before the page layout is requested; its callback
        // pushes rows into detailAdapter only if that adapter exists by then.
        if (isCopyQuote && detailEntityName != null && !"".equals(detailEntityName)) {
            loadEditLayout(getIntent().getStringExtra("detailEntityName"), relativeId);
        }

        // Stored before loading so later checks such as backFillField's NEWPAGE test see the
        // current mode.
        setPageStatus(pageStatus);

        if("NEWPAGE".equals(pageStatus)) {
            isNewPage = true;
            // bindDeleteButton supplies the save handler for a new page; the callback wires back,
            // delete and add-detail buttons once the view exists.
            loadNewPageWithRelative(this, entityName3, relativeId, draftRecord4, bindDeleteButton(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideEditButton();
                    //底部按钮
                    setBackListener(getBackListener());
                    setDeleteListener(getDeleteListener());
                    setAddDetailListener(getScrollToEndListener());
                }
            });

        } else if("EDITPAGE".equals(pageStatus)) {
            // Switches the mapping backfill to update mode for the rest of this page's life.
            actionType = "update";
            loadEditPage(this, entityName3, entityId, getUpdateListener(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideEditButton();
                    //底部按钮
                    setBackListener(getBackListener());
                    setAddDetailListener(getScrollToEndListener());
                }
            });
        } else if ("READONLYPAGE".equals(pageStatus)) {
            // The read page gets back and delete buttons; its save button is hidden even though an
            // update listener is passed.
            loadReadPage(this, entityName3, entityId, getUpdateListener(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideSaveButton();
                    //底部按钮
                    setBackListener(getBackListener());
                    setDeleteListener(getDeleteListener());
                }
            });
        }

    }

    /**
     * Adds a blank detail row, then scrolls on the next main-loop pass so the scroll view measures
     * the new row before moving down.
     */
    private View.OnClickListener getScrollToEndListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //目的：加个空行，让页面滚到底部
                detailAdapter.addEmptyRow();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        };
    }
    /** 底部的删除按钮 **/
    private View.OnClickListener getDeleteListener () {
        // Asks for confirmation first; only the dialog's confirm button sends the delete request
        // for the current entity id.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.createConfirmDialog(GenericActivity.this, "确定删除？",
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openLocalFiles(getEntityId());
                            }
                        }).show();
            }
        };
    }
    /**
     * Posts mobileApp/delete for the given id. On success it returns result 3106 with that id,
     * finishes with the exit transition, and shows a success toast; bad JSON or a server error
     * only shows a toast and keeps the page open.
     */
    private void openLocalFiles(final String entityId) {
        RequestParams localfileParams = new RequestParams();
        localfileParams.put("entityId", entityId);
        HttpUtils.post("mobileApp/delete", localfileParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if(!JsonUtils.isValid(content)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, R.string.delete_data_fail);
                } else if(JsonUtils.isError(content)) {
                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("entityId", entityId);
                    setResult(3106, intent);
                    finish();
                    ActivityTransitions.exit(GenericActivity.this);
                    ToastUtils.show(GenericActivity.this, R.string.delete_data_success);
                }
            }
        });

    }
    /**
     * 新建页面保存按钮监听
     */
    protected View.OnClickListener bindDeleteButton() {
        // Create flow for a new page: validate required fields, wait for uploads, build the form
        // and detail data, then either create directly (workflow step) or run the duplicate check
        // first.
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (validateRequired()) {

                    // Any upload entry that is false blocks saving; an empty status map lets
                    // saving go on. Example: {a:true, b:false} ends with canUpload false.
                    boolean canUpload = true;
                    for (String key : uploadStatus.keySet()) {
                        canUpload = uploadStatus.get(key) ? canUpload : false;
                    }

                    if (!canUpload) {
                        ToastUtils.show(GenericActivity.this, "图片正在上传，请稍后保存");
                        return;
                    }

                    RequestParams params = new RequestParams();


                    // buildFormData is called with all three flags false here and in the update
                    // and cover paths, while saveDraft passes true as the third flag.
                    final HashMap<String, String> map = buildFormData(false, false, false);

                    params.put("entityName", entityName);
                    params.put("relativeId", relativeId);
                    params.put("entityData", JsonUtils.toJson(map));


                    //验证从表的必填项是否填写
                    if (detailAdapter != null) {
                        // A detail row failing its required check stops the save silently here;
                        // the adapter is assumed to show its own message.
                        if (!detailAdapter.validateRequired()) {
                            return;
                        }
                        params.put("detailData", JsonUtils.toJson(detailAdapter.getDetailData(true ,false)));
                    }
                    // Stored in the field because createRecord may run later from onActivityResult
                    // after the user has looked at duplicates.
                    createParams = params;
                    if(flowStepId != null && !"".equals(flowStepId)){//如果flowStepId != null 证明是新建任务流跳转过来，创建动作需加上 flowStepId 和 workFlowRelativeId
                        createRecord();
                    }else{
                        // The server answer has three outcomes: checkRepeatError true means the
                        // check failed; result true means no conflict, so create now; result false
                        // opens the duplicate page with request code 4070.
                        HttpUtils.post("mobileRepeat/checkRepeat", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                if (!JsonUtils.isValid(content)) {
                                    ToastUtils.show(GenericActivity.this, "重复检查失败");
                                } else if (JsonUtils.isError(content)) {
                                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(content));
                                }else {
                                    if(JsonUtils.getBoolean(content, "checkRepeatError")) {
                                        ToastUtils.show(GenericActivity.this, "重复检查失败");
                                    }else {
                                        if(JsonUtils.getBoolean(content,"result")) {//没有数据冲突
                                            createRecord();
                                        }else {//存在冲突，跳转至查重页面
                                            Intent repeatCustomEntitiesIntent = new Intent(GenericActivity.this, RepeatCustomEntitiesActivity.class);
                                            repeatCustomEntitiesIntent.putExtra("entityName", entityName);
                                            repeatCustomEntitiesIntent.putExtra("checkRepeatResponse",content);
                                            // onActivityResult reads 4071 as "create anyway" and
                                            // 4072 as "cover the chosen records".
                                            startActivityForResult(repeatCustomEntitiesIntent,4070);
                                        }
                                    }
                                }
                            }
                        });
                    }


                }
            }
        };
    }

    /**
     * Sends createParams to mobileApp/createWithDetail, adding the workflow ids when flowStepId is
     * set. On success the next step depends on how the page was opened: a workflow step, a lookup,
     * or a normal open.
     */
    private void createRecord(){
        if(flowStepId != null && !"".equals(flowStepId)){
            createParams.put("flowStepId",flowStepId);
            createParams.put("workFlowRelativeId",workFlowRelativeId);
        }

        HttpUtils.post("mobileApp/createWithDetail", createParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("newCreateGeneric",response);
                if(!JsonUtils.isValid(response)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, R.string.save_data_fail);
                } else if(JsonUtils.isError(response)) {//后台返回错误
                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(response));
                } else {//创建成功
                    ToastUtils.show(GenericActivity.this, R.string.save_data_success);
                    // Workflow creates return 3107 with entityName3 and skip draft removal and the
                    // home page.
                    if(flowStepId != null && !"".equals(flowStepId)){
                        Intent intent = new Intent();
                        intent.putExtra("entityName",entityName3);
                        setResult(3107, intent);
                        finish();
                    }else{
                        if(!isLookupCreate) {
                            // Runs only for non-lookup creates. setDetailSaved(true) marks the
                            // detail rows as saved before openHomePage is given the new record's
                            // id taken from the response JSON.
                            removeDraft();//创建成功后自动删除对应草稿

                            setDetailSaved(true);

                            Map<String, String> map = JsonUtils.toMap(response);

                            openHomePage(map.get("entityId"));
                        }else{//来自Lookup弹窗的创建
                            // The caller gets the full create response in "createGenericResponse"
                            // so it can fill its lookup with the new record.
                            Intent intent = new Intent();
                            intent.putExtra("createGenericResponse", response);
                            setResult(2033, intent);
                            finish();
                        }
                    }

                }
            }
        });
    }

    /**
     * Update flow; same checks as the create flow, plus a snapshot of the form for the caller and
     * the record id in both the entity data and the request.
     */
    protected View.OnClickListener getUpdateListener() {
         return new View.OnClickListener() {
            public void onClick(View v) {
                if (validateRequired()) {

                    boolean canUpload = true;
                    for (String key : uploadStatus.keySet()) {
                        canUpload = uploadStatus.get(key) ? canUpload : false;
                    }

                    if (!canUpload) {
                        ToastUtils.show(GenericActivity.this, "图片正在上传，请稍后保存");
                        return;
                    }

                    RequestParams params = new RequestParams();

                    final HashMap<String, String> map = buildFormData(false, false, false);
                    // Snapshot built with the second flag true; updateRecord and coverRecord send
                    // it back in the 3108 result, so it must be set before either can run.
                    entityDataSnapshot = buildFormData(false, true, false);
                    // Puts the record's own id under its id field name so the server knows which
                    // record the entity data belongs to.
                    map.put(getIdFieldName(), getEntityId());
                    params.put("recordId", entityId);
                    params.put("entityName", entityName);
                    params.put("actionType", "update");
                    params.put("entityData", JsonUtils.toJson(map));

                    if (detailAdapter != null) {
                        if(!detailAdapter.validateRequired()) {
                            return;
                        }
                        params.put("detailData", JsonUtils.toJson(detailAdapter.getDetailData(true ,false)));
                    }
                    // Kept for updateRecord, which can also be started from onActivityResult after
                    // the duplicate page returns 4071.
                    updateParams = params;
                    if(flowStepId != null && !"".equals(flowStepId)){//如果flowStepId != null 证明是编辑任务流跳转过来，编辑动作需加上 flowStepId 和 workFlowRelativeId
                        updateRecord();
                    }else {
                        HttpUtils.post("mobileRepeat/checkRepeat", params, new TextResponseHandler() {
                            @Override
                            public void onSuccess(String content) {
                                if (!JsonUtils.isValid(content)) {
                                    ToastUtils.show(GenericActivity.this, "重复检查失败");
                                } else if (JsonUtils.isError(content)) {
                                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(content));
                                }else {
                                    if(JsonUtils.getBoolean(content, "checkRepeatError")) {
                                        ToastUtils.show(GenericActivity.this, "重复检查失败");
                                    }else {
                                        if(JsonUtils.getBoolean(content,"result")) {//没有数据冲突
                                            updateRecord();
                                        }else {//存在冲突，跳转至查重页面
                                            Intent repeatCustomEntitiesIntent = new Intent(GenericActivity.this, RepeatCustomEntitiesActivity.class);
                                            repeatCustomEntitiesIntent.putExtra("entityName", entityName);
                                            repeatCustomEntitiesIntent.putExtra("checkRepeatResponse",content);
                                            // Request code 4073 makes onActivityResult route the
                                            // choice to update or to cover with isUpdate true.
                                            startActivityForResult(repeatCustomEntitiesIntent,4073);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Posts the saved updateParams. On success it returns 3107 with no extras if the detail rows
     * were saved, otherwise 3108 with the entity id and the snapshot, then finishes with the exit
     * transition.
     */
    private void updateRecord(){
        if(flowStepId != null && !"".equals(flowStepId)){
            updateParams.put("flowStepId",flowStepId);
            updateParams.put("workFlowRelativeId",workFlowRelativeId);
        }
        HttpUtils.post("mobileApp/updateWithDetail", updateParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if(!JsonUtils.isValid(response)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, R.string.save_data_fail);
                } else if(JsonUtils.isError(response)) {//后台返回错误
                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(response));
                } else {//更新成功
                    ToastUtils.show(GenericActivity.this, R.string.save_data_success);
                    if(isDetailSaved()){
                        Intent intent = new Intent();
                        setResult(3107, intent);
                    }else{
                        Intent intent = new Intent();
                        intent.putExtra("entityId", getEntityId());
                        intent.putExtra("entityData", entityDataSnapshot);

                        setResult(3108, intent);
                    }
                    finish();
                    ActivityTransitions.exit(GenericActivity.this);
                }
            }
        });
    }
    /**
     * Bottom back button. A new page with unchanged values just finishes with no result. A changed
     * new page asks whether to save a draft. Other pages finish with result 3107.
     */
    protected android.view.View.OnClickListener getBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNewPage){
                    if(!isValueChanged()){
                        finish();
                    }else {
                        // "存为草稿" runs saveDraft, which finishes only when the save succeeds; "不保存"
                        // finishes with 3107 and drops the input.
                        createDialog =  AlertDialogHelper.showConfirmDialog(GenericActivity.this, "是否需要保存为草稿？",20,  "存为草稿", "不保存", new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                saveDraft();
                            }
                        }, new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                finishWithResult();

                            }

                        });
                        // Skips showing the dialog if the activity is already finishing, since a
                        // window can't be attached to an activity that is going away.
                        if(!isFinishing()) {
                            createDialog.show();
                        }
                    }
                }else{
                    finishWithResult();
                }
            }
        };
    }

    /**
     * Mirrors the bottom back button for the hardware back key and always consumes it, so the
     * default finish never runs; other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isProcessed = false;

        //返回键
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(isNewPage){
                if(!isValueChanged()){
                    finish();
                }else {
                    keyDialog =   AlertDialogHelper.showConfirmDialog(GenericActivity.this, "是否需要保存为草稿？",20,  "存为草稿", "不保存", new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            saveDraft();
                        }
                    }, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            finishWithResult();
                        }
                    });
                    if(!isFinishing()) {
                        keyDialog.show();
                    }
                }
            }else{
                finishWithResult();
            }

            isProcessed = true;
        }

        if(!isProcessed) {
            return super.onKeyDown(keyCode, event);
        }
        return isProcessed;
    }

    /**
     * Saves the form as a draft. It uses the same upload and detail-required checks as saving, but
     * sends "mainData" instead of "entityData" and sets the draft flags on both builders.
     */
    private void saveDraft(){

        boolean canUpload = true;
        for (String key : uploadStatus.keySet()) {
            canUpload = uploadStatus.get(key) ? canUpload : false;
        }

        if (!canUpload) {
            ToastUtils.show(GenericActivity.this, "图片正在上传，请稍后保存");
            return;
        }

        RequestParams params = new RequestParams();
        final HashMap<String, String> map = buildFormData(false, false, true);
        params.put("entityName", entityName);
        params.put("relativeId", relativeId);
        params.put("mainData", JsonUtils.toJson(map));

        if (detailAdapter != null) {
            if (!detailAdapter.validateRequired()) {
                return;
            }
            params.put("detailData", JsonUtils.toJson(detailAdapter.getDetailData(true,true)));
        }
        // draftId is sent only for a page opened from a draft, so the server updates that draft;
        // otherwise a new draft is stored.
        if(draftRecord4 != null && (draftId != null && !"".equals(draftId))){//若有草稿id，带上，用于更新
            params.put("draftId", draftId);
        }

        HttpUtils.post("mobileDraft/setDraft42", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if(!JsonUtils.isValid(response)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, R.string.save_draft_data_fail);
                } else if(JsonUtils.isError(response)) {//后台返回错误
                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(response));
                } else {//保存草稿成功
                    ToastUtils.show(GenericActivity.this, R.string.save_draft_data_success);
                    // Finishes only after the server accepts the draft; a failure leaves the user
                    // on the page with a toast.
                    finishWithResult();
                }
            }
        });
    }
    /**
     * Common exit returning 3107 with entityName3, used by back, draft save and discard.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("entityName", entityName3);
        setResult(3107, intent);
        finish();
    }

    /**
     * Result codes are checked in order, so 3103 wins for any request code. Example: request 4070
     * with result 4072 carries the chosen ids in "ids" and leads to coverRecord(ids, false).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == 3103) {
            // Detail rows from the child page are stored before returnToHomePage gets the master
            // id that page sent back.
            setDetailData((ArrayList<Map<String, String>>)data.getSerializableExtra("dataList"));
            String masterDetailId = data.getStringExtra("masterIdValue");
            returnToHomePage(masterDetailId);
        } else if (requestCode == 2101 && resultCode == 3104) {
            setDetailData((ArrayList<Map<String, String>>)data.getSerializableExtra("dataList"));
            String masterDetailId = data.getStringExtra("masterIdValue");
            returnToHomePage(masterDetailId);
        } else if(requestCode == 2206 && resultCode == 6606) {
            finishWithResult();
        }else if(4070 == requestCode){//重复检查新建的选择
            if(4071 == resultCode){//选择了继续新建
                createRecord();
            }else if(4072 == resultCode){
                String coverIds = data.getStringExtra("ids");
                coverRecord(coverIds,false);
            }
        }else if(4073 == requestCode){//重复检查更新的选择
            if(4071 == resultCode){
                updateRecord();
            }else if(4072 == resultCode) {
                String coverIds =  data.getStringExtra("ids");
                coverRecord(coverIds,true);
            }
        }
    }


    /*
    覆盖数据
     */
    private void coverRecord(String coverIds, final boolean isUpdate) {
        final RequestParams params = new RequestParams();//覆盖更新的请求参数
        final HashMap<String, String> map = buildFormData(false, false, false);
        HashMap<String, String> mapNew = new HashMap<String, String>();
        //去除为空的负责人字段
        for(String key : map.keySet()){
            // The four owner keys are kept only when non-empty; every other key is copied as is.
            // Example: {name:"A", owningUser:""} becomes {name:"A"}.
            if("owningUser".equals(key)  ||  "owningUser-value".equals(key) || "owingUserBiznit".equals(key) ||  "owingUserBiznit-value".equals(key)){
                if(map.get(key) != null &&  !"".equals(map.get(key))){
                    mapNew.put(key,map.get(key));
                }
            }else{
                mapNew.put(key,map.get(key));
            }
        }
        params.put("entityName", entityName);
        params.put("coverIds", coverIds);
        params.put("entityData", JsonUtils.toJson(mapNew));
        if (detailAdapter != null) {
            // Failed detail validation here returns without sending the request or telling the
            // user anything.
            if(!detailAdapter.validateRequired()) { //从表必填项未通过，则不覆盖，直接返回
                return;
            }
            params.put("detailData", JsonUtils.toJson(detailAdapter.getDetailData(true ,false)));
        }
        if(isUpdate){
            params.put("recordId", getEntityId());
        }
        if(flowStepId != null && !"".equals(flowStepId)){//如果flowStepId != null 证明是任务流跳转过来，需加上 flowStepId 和 workFlowRelativeId
            params.put("flowStepId",flowStepId);
            params.put("workFlowRelativeId",workFlowRelativeId);
        }
        // Uses the timeout variant of the post with 30000 as the timeout argument, unlike the
        // other requests in this class.
        HttpUtils.postWithTimeout("mobileRepeat/coverRecord", params,30000, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("newCreateGeneric",response);
                if(!JsonUtils.isValid(response)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, R.string.save_data_fail);
                } else if(JsonUtils.isError(response)) {//后台返回错误
                    ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(response));
                } else if(isUpdate){//修改
                    ToastUtils.show(GenericActivity.this, R.string.save_data_success);
                    if(isDetailSaved()){
                        Intent intent = new Intent();
                        setResult(3107, intent);
                    }else{
                        Intent intent = new Intent();
                        intent.putExtra("entityId", getEntityId());
                        intent.putExtra("entityData", entityDataSnapshot);

                        setResult(3108, intent);
                    }
                    finish();
                    ActivityTransitions.exit(GenericActivity.this);


                }else {//新建
                    ToastUtils.show(GenericActivity.this, R.string.save_data_success);

                    // A normal cover-create removes the draft and simply finishes without a
                    // result. A lookup-opened one returns 2033 with the response and the covered
                    // ids.
                    if(!isLookupCreate) {
                        removeDraft();        //创建成功后自动删除对应草稿
                        setDetailSaved(true);
                        finish();
                    }else{//来自Lookup弹窗的创建
                        Intent intent = new Intent();
                        intent.putExtra("createGenericResponse", response);
                        intent.putExtra("coverIds", coverIds);
                        setResult(2033, intent);
                        finish();
                    }
                }

            }
        });

    }
    /**
     * 删除草稿
     */
    private void removeDraft() {
        // Needs both a draft record and a non-empty draftId. Failures only show a toast, because
        // the record itself is already saved.
        if(draftRecord4 != null  && (draftId != null && !"".equals(draftId))){
            RequestParams params = new RequestParams();
            params.put("draftId", draftId);
            HttpUtils.post("draft/removeDraft", params, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    LogUtils.log("removeDraft",response);
                    if(!JsonUtils.isValid(response)) {//网络数据出错
                        ToastUtils.show(GenericActivity.this, R.string.save_data_fail);
                    } else if(JsonUtils.isError(response)) {//后台返回错误
                        ToastUtils.show(GenericActivity.this, JsonUtils.getErrorMessage(response));
                    }
                }
            });
        }
    }

    /**
     * 级联：清空关联的子级字段并重新加载级联
     */
    private void loadCascade(String id, final String value, final String fieldName, final boolean backfill) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("fieldName", fieldName);
        params.put("entity", entityName3);

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {// 网络数据出错
                    ToastUtils.show(GenericActivity.this, "网络数据出错");
                } else if (JsonUtils.isError(response)) {// 后台返回错误
                    ToastUtils.show(GenericActivity.this, "引用数据获取失败");
                } else {
                    Gson gs = new Gson();
                    LookupCascade lookupCascadeJsonEntity = gs.fromJson(response, new TypeToken<LookupCascade>() {}.getType());
                    List<CascadeItem> cascadeList= lookupCascadeJsonEntity.getCascade();

                    // A null cascade list skips both the clearing and the backfill.
                    if(cascadeList != null) {
                        for (CascadeItem entity : cascadeList) {
                            if (entity.isMain()) {//当选项是父类的级联关系设置
                                for (MobileBaseLayoutComponent baseComponent : components) {
                                    if (entity.getAssociateField().equals(baseComponent.getFieldName())) {
                                        if (baseComponent instanceof LookupComponent) {
                                            LookupComponent s = (LookupComponent) baseComponent;
                                            // The old id and label are saved before clearing,
                                            // because the recursive call needs the old id to find
                                            // this child's own dependents.
                                            String savedIdValue = s.getIdValue();
                                            String savedValue = s.getValue();

                                            s.setRelationField("");
                                            s.setValue("");
                                            s.setIdValue("");

                                            loadCascade(savedIdValue, savedValue, s.getFieldName(), false);
                                        } else if (baseComponent instanceof LookupMultipleComponent) {
                                            LookupMultipleComponent l = (LookupMultipleComponent) baseComponent;

                                            String savedIdValue = l.getIdValue();
                                            String savedValue = l.getValue();

                                            l.setRelationField("");
                                            l.setValue("");
                                            l.setIdValue("");

                                            loadCascade(savedIdValue, savedValue, l.getFieldName(), false);
                                        }
                                    }

                                }
                            }
                        }

                        // The backfill for the changed field is requested only after its
                        // dependents have been cleared, so stale child values aren't kept.
                        if(backfill)
                            loadCascadeBackfill(id, fieldName, value);
                    }

                }
            }
        });

    }

    /**
     * Starts the field-mapping backfill for this field, then asks for its cascade. "associate"
     * items set the parent lookup's value from the first result; "main" items set the child
     * lookup's relation filter from this field's id and label.
     */
    private void loadCascadeBackfill(String id, final String fieldName,final String value) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("fieldName", fieldName);
        params.put("entity", entityName3);
        //获得本身字段的级联值后，执行字段回填脚本
        backFillField(id, fieldName);

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {// 网络数据出错
                    ToastUtils.show(GenericActivity.this, "网络数据出错");
                } else if (JsonUtils.isError(response)) {// 后台返回错误
                    ToastUtils.show(GenericActivity.this, "引用数据获取失败");
                } else {
                    Gson gs = new Gson();
                    LookupCascade lookupCascadeJsonEntity = gs.fromJson(response, new TypeToken<LookupCascade>() {}.getType());
                    List<CascadeItem> cascadeList= lookupCascadeJsonEntity.getCascade();
                    if(cascadeList != null) {
                        for (CascadeItem entity : cascadeList) {
                            if (entity.isAssociate()) {
                                for (MobileBaseLayoutComponent baseComponent : components) {
                                    // For an associate item, the component whose name equals the
                                    // item's main field is the parent of the current field.
                                    if (entity.getMainField().equals(baseComponent.getFieldName())) {
                                        if (baseComponent instanceof LookupComponent) {
                                            LookupComponent s = (LookupComponent) baseComponent;
                                            List<CascadeResultItem> cascadeResultList = entity.getResult();
                                            if (!cascadeResultList.isEmpty()) {
                                                String name = cascadeResultList.get(0).getName();
                                                String valueId = cascadeResultList.get(0).getId();//获取子类对应的value值
                                                s.setValue(name);
                                                // Read as (id differs AND current id not null) OR
                                                // relation empty. Example: parent id "7", result id
                                                // "9", relation "x='1'" gives true, so the parent
                                                // takes id 9 and backfills its own parent in turn.
                                                if (!valueId.equals(s.getIdValue()) && s.getIdValue() != null
                                                        || TextUtils.isEmpty(s.getRelationField())) {
                                                    s.setIdValue(valueId);
                                                    loadCascadeBackfill(s.getIdValue(), s.getFieldName(), s.getValue());
                                                }
                                            }
                                            // Only the first matching component is handled; the
                                            // break ends the search for this cascade item.
                                            break;
                                        } else if (baseComponent instanceof LookupMultipleComponent) {
                                            LookupMultipleComponent m = (LookupMultipleComponent) baseComponent;
                                            List<CascadeResultItem> cascadeResultList = entity.getResult();
                                            if (!cascadeResultList.isEmpty()) {
                                                String name = cascadeResultList.get(0).getName();
                                                String valueId = cascadeResultList.get(0).getId();//获取子类对应的value值
                                                m.setValue(name);
                                                if (!valueId.equals(m.getIdValue()) && m.getIdValue() != null
                                                        || TextUtils.isEmpty(m.getRelationField())) {
                                                    m.setIdValue(valueId);
                                                    loadCascadeBackfill(m.getIdValue(), m.getFieldName(), m.getValue());
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                            } else if (entity.isMain()) {// 当选项是父类时,给子类设置关联条件
                                for (MobileBaseLayoutComponent baseComponent : components) {
                                    if (entity.getAssociateField().equals(baseComponent.getFieldName())) {
                                        if (baseComponent instanceof LookupComponent) {
                                            LookupComponent s = (LookupComponent) baseComponent;
                                            // Builds filters such as relationField "city" with id
                                            // "12" and label "Paris": city='12' for the query and
                                            // city='Paris' for display.
                                            s.setRelationField(entity.getRelationField() + "='" + id + "'");
                                            s.setRelationFieldShow(entity.getRelationField() + "='" + value + "'");
                                        } else if(baseComponent instanceof LookupMultipleComponent){
                                            LookupMultipleComponent m = (LookupMultipleComponent) baseComponent;
                                            m.setRelationField(entity.getRelationField() + "='" + id + "'");
                                            m.setRelationFieldShow(entity.getRelationField() + "='" + value + "'");
                                        }
                                        break;
                                    }

                                }
                            }

                        }
                    }

                }
            }
        });
    }

    /**
     * Asks the field-mapping service which fields the chosen record fills in. Each mapping sets a
     * main-form component, and on a new page any detail rows it carries are appended to the detail
     * adapter.
     */
    private void backFillField(String id, final String field) {
        RequestParams params = new RequestParams();
        params.put("action", "backFillField");
        params.put("id", id);
        params.put("entity", entityName);
        params.put("field", field);
        params.put("actionType", actionType);

        HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if(!JsonUtils.isValid(content)) {//网络数据出错
                    ToastUtils.show(GenericActivity.this, "网络数据出错");
                } else if(JsonUtils.isError(content)) {//后台返回错误
                    ToastUtils.show(GenericActivity.this, "引用数据获取失败");
                } else {
                    Gson gson = new Gson();

                    // The response is parsed as a JSON array of mapping entries; a null or empty
                    // list changes nothing.
                    List<MappingDataJsonEntity> mappingDataList = gson.fromJson(content, new TypeToken<List<MappingDataJsonEntity>>(){}.getType());
                    if(mappingDataList != null && !mappingDataList.isEmpty()) {
                        for(MappingDataJsonEntity mappingEntity : mappingDataList){
                            applyMappingEntity(mappingEntity);
                            //做从表的级联回填
                            if(mappingEntity.getDetails()!=null && detailAdapter != null && "NEWPAGE".equals(getPageStatus())) {
                                detailAdapter.appendRows(toMapList(mappingEntity.getDetails()));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns each row of mapping entries into a detail-row map. Example: destName "item", label
     * "Pen", value "p1" gives {item-value:"p1", item:"Pen"}; with no label both keys hold "p1". A
     * null input gives an empty list.
     */
    private ArrayList<Map<String, String>> toMapList(ArrayList<ArrayList<MappingDataJsonEntity>> details) {
        ArrayList<Map<String, String>> detail = new ArrayList<Map<String, String>>();
        if(details != null){
            for(ArrayList<MappingDataJsonEntity> rowEntities : details){
                Map<String ,String> m = new HashMap<String ,String>();
                for(MappingDataJsonEntity mp : rowEntities){
                    if(mp.getDestLabel() != null){//lookup回填value值
                        m.put(mp.getDestName()+"-value", mp.getDestValue());
                        m.put(mp.getDestName(), mp.getDestLabel());
                    }else{
                        m.put(mp.getDestName()+"-value", mp.getDestValue());
                        m.put(mp.getDestName(), mp.getDestValue());
                    }
                }
                detail.add(m);
            }
        }
        return detail;
    }
    /**
     * 将回填的值显示在界面上
     */
    private void applyMappingEntity(MappingDataJsonEntity mappingEntity) {
        for(MobileBaseLayoutComponent baseComponent : components) {
            if(baseComponent.getFieldName().equals(mappingEntity.getDestName())) {
                String destLabel = mappingEntity.getDestLabel();
                if(TextUtils.isEmpty(destLabel)) {
                    baseComponent.setValue(mappingEntity.getDestValue());
                }else if(!"该记录不存在或已被删除".equals(destLabel)){
                    baseComponent.setValue(destLabel);
                }else {
                    baseComponent.setValue("");
                }
            }
        }
    }

    /** 级联回显产品列表  **/
    private void loadEditLayout(String relatedEntityName,String masterDetailIdValue) {//“查询列表样式”的网络请求
        // Copies entityName3 into the base class's entityName before the request.
        entityName = entityName3;
        RequestParams queryParams = new RequestParams();

        queryParams.put("entityName", relatedEntityName);
        queryParams.put("masterDetailId", masterDetailIdValue);

        HttpUtils.post("mobileApp/queryCustomizableEditListLayout", queryParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.d("response:", content);
                if(!JsonUtils.isValid(content)) {
                    ToastUtils.show(GenericActivity.this, R.string.backend_data_request_fail);
                } else if(JsonUtils.isError(content)) {
                    ToastUtils.show(GenericActivity.this, R.string.backend_data_request_fail);
                } else {
                    CustomizableLayoutJsonEntity entity = JsonUtils.parseLayoutEntity(content);
                    ArrayList<Map<String, String>> dataList = (ArrayList) entity.getDataList();

                    if(dataList != null && dataList.size() > 0) {
                        for(Map<String, String> data : dataList) {
                            data.remove(entity.getIdFieldName());
                        }
                    }
                    // Rows are stored even when detailAdapter doesn't exist yet, so the base class
                    // can still use them once the layout is built.
                    setDetailData(dataList);
                    if(detailAdapter != null) {
                        detailAdapter.setRows(dataList);
                        detailAdapter.refresh();
                    }
                }
            }
        });
    }

    /**
     * Drops the dialog references so they don't outlive the destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        createDialog = null;
        keyDialog = null;
    }
}
