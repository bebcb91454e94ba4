/*
 * Drives a screen that creates, edits or shows a Contact record, built on the layout, component
 * and form-building support inherited from CustomizableLayoutActivity. onCreate requests
 * privileges, then bindEditButton reads the intent, picks the page mode and loads the layout, and
 * a ready callback starts cascade handling once the layout exists or a lookup is picked. Saving
 * runs validateRequired and buildFormData. It then either creates or updates directly when a
 * workflow step id is present, or goes through a duplicate check whose result screen returns to
 * onActivityResult to save or overwrite. Leaving with unsaved changes offers a server-side draft,
 * and a successful create removes the draft the form came from. Cascade handling chains server
 * requests that clear, refill and filter dependent lookup fields held in the shared component
 * lists.
 */
package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.popup.dialog.listener.ConfirmCallback;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.customizable.RepeatCustomEntitiesActivity;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.crm.lookup.CascadeItem;
import com.lordetor.android.model.crm.lookup.CascadeResultItem;
import com.lordetor.android.model.crm.lookup.LookupCascade;
import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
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
 * @brief 联系人添加/修改
 */
public class ContactDetailActivity extends CustomizableLayoutActivity{

    // private attributes

    private String workFlowRelativeId;
    /**
     * Workflow context read from the intent. When flowStepId is non-empty, create, update and
     * cover skip the duplicate check or send both values with the save request.
     */
    private String flowStepId;

    /**
     * Draft passed in as draftRecordData. It seeds the new page unless an accountId is given, and
     * its id lets saveDraft target it and removeDraft delete it.
     */
    private DraftRecordEntity draftRecord3;
    // 用于获取草稿数据时使用
    private String draftId;
    /**
     * Holds the unsaved-changes dialog built by the exit button or the back key; the reference is
     * cleared in onDestroy.
     */
    private QuickActionDialog saveDraftDialog = null;
    private QuickActionDialog pendingDialog = null;

    /**
     * Set from the isLookupCreate extra. When true, a successful create returns the server
     * response to the caller with result code 2033 instead of removing the draft and leaving with
     * the exit transition.
     */
    private boolean lookupCreate;

    // 权限
    private boolean canCreate;
    /**
     * Filled asynchronously by loadPrivileges from codes 108 and 109. Both stay false until that
     * response arrives, and also whenever a code is missing or not true.
     */
    private boolean canEdit;

   //验重保存操作 —— 区分create、update
    private String actionType = "create";

    /**
     * Entity name sent with the draft, duplicate-check, create, update and cover requests. The
     * cascade and back-fill requests spell out the same literal themselves.
     */
    private static final String sCurrEntity = "Contact";

    // override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取权限
        loadPrivileges();

        // Reads all launch extras into the fields that the save, draft and cascade code use later,
        // and starts loading the layout for the chosen mode.
        bindEditButton();

        //初始化联动回调事件
        setReadyCallback(new LookupChangeListener() {
            @Override
            public void onReady() {
                // Once the layout is ready, every lookup that already holds an id starts a
                // back-fill and filter chain. That id can come from a draft, an edited record or a
                // prefilled account.
                refreshLookups();
            }
            @Override
            public void onLookupBackfill(LookupComponent lookup, LookupMultipleComponent lookupMultiple) {
                // Only one of the two arguments is expected to be set; if both or neither are
                // non-null, nothing happens. The id, display value and field name arrive in
                // loadCascadeValues as id, cascadeName and entityA. The true flag makes it also
                // run loadAssociateCascade for the new value after clearing dependants.
                if(lookup!=null && lookupMultiple==null) {
                    loadCascadeValues(lookup.getIdValue(), lookup.getValue(), lookup.getFieldName(), true);
                }else if(lookupMultiple!=null && lookup==null){
                    loadCascadeValues(lookupMultiple.getIdValue(), lookupMultiple.getValue(), lookupMultiple.getFieldName(), true);
                }
            }

        });
    }

    /**
     * Chooses the page mode from pageStatus. NEWPAGE and EDITPAGE set actionType, which
     * backFillFields sends later, and attach the create or update save listener. READONLYPAGE
     * loads without one. Any other status loads no layout at all.
     */
    protected void bindEditButton() {
        Intent intent = getIntent();
        final String contactId = intent.getStringExtra("contactId");
        String pageStatus = intent.getStringExtra("pageStatus");
        lookupCreate = intent.getBooleanExtra("isLookupCreate", false);
        final String accountId = intent.getStringExtra("accountId");
        final String accountName = intent.getStringExtra("accountName");
        // These two extras decide later whether saving bypasses the duplicate check.
        flowStepId = getIntent().getStringExtra("flowStepId");
        workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");



        SerializableMap serializableMap = (SerializableMap) getIntent().getExtras().get("initData");
        if (serializableMap != null){
            serializableMap.getMap();
        }

        // draftId is set only when a draft record came in, so saveDraft and removeDraft act on an
        // existing draft only in that case.
        draftRecord3 = (DraftRecordEntity) getIntent().getSerializableExtra("draftRecordData");
        if (draftRecord3!= null){
            draftId = draftRecord3.getDraftId();
        }

        // Recorded on the base class before any of the load calls below run.
        setPageStatus(pageStatus);

        if ("NEWPAGE".equals(pageStatus)){
            //创建联系人
            actionType = "create";
            // With a non-empty accountId the page is loaded relative to that account and no draft
            // is passed. Otherwise the draft, possibly null, seeds the new form.
            if(accountId != null && !"".equals(accountId)){
                loadNewPageWithRelative(this, "Contact", accountId, null, bindDeleteButton(), new ViewCallback() {
                    @Override
                    public void onViewReady(View view) {
                        hideEditButton();
                        setBackListener(exitListener());
                        // Called from the ready callback in both NEWPAGE branches. It does nothing
                        // unless both account extras are non-empty.
                        fillAccountLookup(accountId,accountName);
                    }
                });
            }else{
                loadNewPage(this, "Contact", draftRecord3, bindDeleteButton(), new ViewCallback() {
                    @Override
                    public void onViewReady(View view) {
                        hideEditButton();
                        setBackListener(exitListener());
                        fillAccountLookup(accountId,accountName);
                    }
                });
            }

        }else if ("EDITPAGE".equals(pageStatus)){
            //编辑联系人
            actionType = "update";
            // Edit mode loads the existing record by contactId and saves through
            // updateSaveListener. actionType is now "update", so back-fill requests carry it.
            loadEditPage(this, "Contact", contactId, updateSaveListener(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideEditButton();
                    setBackListener(exitListener());
                }
            });

        }else if ("READONLYPAGE".equals(pageStatus)){
            //查看联系人
            loadReadPage(this, "Contact", contactId, null, new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    // Read-only mode hides the edit and save controls and the footer, and unlike
                    // the other modes sets no exit listener.
                    hideEditButton();
                    hideSaveButton();
                    hideFooter();
                }
            });
        }
    }

    /**
     * 绑定客户
     */
    private void fillAccountLookup(String accountId,String accountName){
        // Finds the accountId lookup of the Contact entity. Id and display name are written only
        // when the component exists and both values are non-null and non-empty, so a half-supplied
        // account leaves the field untouched.
        LookupComponent lookup =(LookupComponent) findComponent("Contact", "accountId");
        if(lookup!=null&&accountId!=null&& !accountId.equals("")
                &&accountName!=null&&!accountName.equals("")){
            lookup.setIdValue(accountId);
            lookup.setValue(accountName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result from the duplicate screen opened for an update (request 4073 in
        // checkRepeatAndSave). Result 4071 rebuilds the form data and updates normally. Result
        // 4072 overwrites the records named in the "ids" extra. Any other result code is ignored
        // and the form stays open.
        if(4073 == requestCode) {
            //验重后更新
            if(4071 == resultCode){
                // Form data is rebuilt from the current components rather than reused from before
                // the duplicate check.
                HashMap<String, String> entityData = buildFormData(false, false, false);
                updateRecord(entityData);
            }else if(4072 == resultCode){
                //无论是update 还是create 只要选择覆盖 都需要进行保存
                coverRecord(data.getStringExtra("ids"),true);
            }
            return;
        }
        // Same handling for the create path (request 4070), with coverRecord told that this is not
        // an update.
        if(4070 == requestCode){
            //验重后创建
            if(4071 == resultCode){
                HashMap<String, String> entityData = buildFormData(false, false, false);
                createRecord(entityData);
            }else if(4072 == resultCode){
                //无论是update 还是create 只要选择覆盖 都需要进行保存
                coverRecord(data.getStringExtra("ids"),false);
            }
            return;
        }
    }

    /**
     * 新建保存
     * @return
     */
    protected View.OnClickListener bindDeleteButton() {
        // Returns the click handler that saves a new record; both new-page loads receive it.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed required-field validation stops here, before any data is built or sent.
                if (!validateRequired()){
                    return;
                }
                HashMap<String, String> entityData = buildFormData(false, false, false);
                //判断引导类型
                if (flowStepId != null && !"".equals(flowStepId)){
                    // Inside a workflow step the record is created directly, skipping the
                    // duplicate check. Otherwise checkRepeatAndSave chooses between saving, the
                    // duplicate screen and an error toast.
                    createRecord(entityData);
                }else{
                    //验重保存
                    checkRepeatAndSave(entityData, false);
                }
            }
        };
    }

    /**
     * 更新保存
     * @return
     */
    protected View.OnClickListener updateSaveListener(){
        // Update counterpart of the create handler, attached only in EDITPAGE mode.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateRequired()){
                    return;
                }
                HashMap<String, String> entityData = buildFormData(false, false, false);
                //判断引导类型
                if (flowStepId != null && !"".equals(flowStepId)){
                    // Workflow updates likewise skip the duplicate check.
                    updateRecord(entityData);
                }else{
                    //验重保存
                    checkRepeatAndSave(entityData, true);
                }
            }
        };
    }

    /**
     * 退出按钮绑定事件
     * @return
     */
    protected View.OnClickListener exitListener(){
        // Exit handler installed as the back listener in new and edit modes. It leaves at once
        // when nothing changed, otherwise asks whether to keep a draft. Confirming calls
        // saveDraft, which exits only after the server accepts the draft. Declining exits without
        // saving.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! isValueChanged()){
                    ContactDetailActivity.this.exitPage();
                }else{
                    saveDraftDialog = AlertDialogHelper.showConfirmDialog(ContactDetailActivity.this,
                            "是否需要保存为草稿？",
                            20, "存为草稿",
                            "不保存",
                            new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    saveDraft();
                                }
                            }, new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    ContactDetailActivity.this.exitPage();
                                }
                            });

                    // Showing is skipped once the activity is finishing, though the dialog is
                    // still assigned to saveDraftDialog.
                    if (! ContactDetailActivity.this.isFinishing()){
                        saveDraftDialog.show();
                    }
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key gets the same unsaved-changes prompt as the exit button, in every
        // page mode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (! isValueChanged()){
                exitPage();
            }else{
                saveDraftDialog = AlertDialogHelper.showConfirmDialog(this,
                        "是否需要保存为草稿？",
                        20, "存为草稿",
                        "不保存",
                        new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                saveDraft();
                            }
                        }, new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                exitPage();
                            }
                        });
                if (! isFinishing()){
                    saveDraftDialog.show();
                }
            }
            // Returning true consumes the key, so super.onKeyDown never closes the activity
            // itself; leaving happens only through exitPage.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 保存草稿
     */
    private void saveDraft(){

        // uploadStatus, inherited from the base class, maps keys to upload success flags. Any
        // false entry blocks the draft with a toast, while an empty map counts as fully uploaded.
        boolean isAllUploadSuccess = true;

        for (String key : uploadStatus.keySet()) {
            boolean isCurrentUploadSuccess = uploadStatus.get(key);
            if (! isCurrentUploadSuccess){
                isAllUploadSuccess = false;
            }
        }

        if (! isAllUploadSuccess){
            ToastUtils.show(ContactDetailActivity.this, "图片正在上传，请稍后保存");
            return;
        }

        // 保存值到草稿
        RequestParams params = new RequestParams();

        // Unlike the save paths, the draft builds its form data with the third flag set to true.
        HashMap<String, String> entityData = buildFormData(false, false, true);

        params.put("entityName", sCurrEntity);
        params.put("mainData", JsonUtils.toJson(entityData));
        // draftId is sent only when the screen was opened from a draft with a non-empty id;
        // otherwise the request carries no draft id.
        if (draftRecord3 != null && draftId !=null && !"".equals(draftId)){
            params.put("draftId", draftId);
        }
        // The activity exits only on a valid, non-error response. On any failure the user stays on
        // the form with a toast and the edits are kept.
        HttpUtils.post("mobileDraft/setDraft42", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (! JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_draft_data_fail);
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }else{
                    // 保存成功
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_draft_data_success);
                    exitPage();
                }
            }
        });
    }

    /**
     * 退出当前页面
     */
    private void exitPage(){
        // Shared exit path for the dialogs and the draft flow. The create and update success
        // handlers repeat the same two calls inline.
        finish();
        ActivityTransitions.exit(ContactDetailActivity.this);
    }

    /**
     * 获取权限
     */
    private void loadPrivileges(){
        // Asks the server about the create (108) and edit (109) privileges, sent as a JSON list of
        // codes.
        List<Integer> pCodeList = new ArrayList<Integer>();
        //新建-108编辑-109
        pCodeList.add(108);
        pCodeList.add(109);

        RequestParams params = new RequestParams();

        params.put("pCodeList", JsonUtils.toJson(pCodeList));
        HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }else{
                    // The response is read as a map from privilege code to flag.
                    // Boolean.TRUE.equals turns a missing or null entry into false.
                    Map<Integer,Boolean> map = JsonUtils.fromJson(response, new TypeToken<Map<Integer,Boolean>>() {});
                    canCreate = Boolean.TRUE.equals(map.get(108));
                    canEdit = Boolean.TRUE.equals(map.get(109));
                }
            }
        });

    }

     /**
       * 页面加载完成后， 尝试刷新关联以触发级联反填
       *
       */

    private void refreshLookups(){
        /*** 级联反填 ***/
        // 遍历已有值的关联字段
        for(LookupComponent lookupComponent : lookupComponentList){
            // Only lookups with a non-empty id start a chain; TextUtils.isEmpty treats null and ""
            // alike. Each call back-fills mapped fields and filters dependants, just as a fresh
            // pick does through loadCascadeValues.
            if(!TextUtils.isEmpty(lookupComponent.getIdValue())){
                loadAssociateCascade(lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent.getValue());
            }
        }
        // Multi-select lookups get the same treatment after the single-select ones.
        for(LookupMultipleComponent lookupMultipleComponent : lookupMultipleList){
            if(!TextUtils.isEmpty(lookupMultipleComponent.getIdValue())){
                loadAssociateCascade(lookupMultipleComponent.getIdValue(), lookupMultipleComponent.getFieldName(), lookupMultipleComponent.getValue());
            }
        }
    }

    /**
     * 加载级联规则，清空以当前字段为主字段的关联字段
     * @param id
     * @param lookupBackfill
     */
    private void loadCascadeValues(final String id, final String cascadeName, final String entityA, final boolean lookupBackfill){
        // Mind the parameter order: cascadeName carries the display value and entityA the field
        // name, and entityA is what goes out as fieldName.
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("fieldName", entityA);
        params.put("entity", "Contact");

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, "网络数据出错");
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, "引用数据获取失败");
                }else{

                    Gson gson = new Gson();
                    LookupCascade cascade = gson.fromJson(response, new TypeToken<LookupCascade>(){}.getType());
                    List<CascadeItem> cascadeItems = cascade.getCascade();
                    if(cascadeItems != null) {
                        for(CascadeItem item : cascadeItems) {
                            // Only rules in which this field is the main side are handled here.
                            // Each component named by the rule's associateField loses its value,
                            // id and filter, because all three depended on the old main value.
                            if(item.isMain()) {

                                //根据associateField在components中找到对应字段
                                for(MobileBaseLayoutComponent comp : components) {
                                    if(item.getAssociateField().equals(comp.getFieldName())) {
                                        if(comp instanceof LookupComponent) {
                                            //获取展示用数据
                                            LookupComponent lookupComp = (LookupComponent)comp;
                                            // The old id and name are read before clearing, so the
                                            // recursive call asks for this dependant's rules using
                                            // its previous value. A chain main → A → B is
                                            // therefore emptied level by level.
                                            String lookupEntityId = lookupComp.getIdValue();
                                            String lookupName = lookupComp.getValue();
                                            lookupComp.setRelationField("");
                                            // 清除显示字段以及filter
                                            lookupComp.setValue("");
                                            lookupComp.setIdValue("");
                                            // Recursion passes false, so dependants are only
                                            // cleared, never back-filled. Each level recurses only
                                            // for rules the server returns as main.
                                            loadCascadeValues(lookupEntityId, lookupName, lookupComp.getFieldName(),false);
                                        }else if(comp instanceof  LookupMultipleComponent){
                                            //获取展示用数据
                                            LookupMultipleComponent lookupComp = (LookupMultipleComponent)comp;
                                            String lookupEntityId = lookupComp.getIdValue();
                                            String lookupName = lookupComp.getValue();
                                            lookupComp.setRelationField("");
                                            // 清除显示字段以及filter
                                            lookupComp.setValue("");
                                            lookupComp.setIdValue("");
                                            // 重新加载
                                            loadCascadeValues(lookupEntityId, lookupName, lookupComp.getFieldName(),false);
                                        }
                                    }
                                }
                            }
                        }
                        // A user pick (true) then loads back-fill and filters for the new value.
                        // This happens only when the response held a cascade list.
                        if(lookupBackfill) {
                            // The arguments are reordered to id, field name, display value to
                            // match loadAssociateCascade's parameters.
                            loadAssociateCascade(id, entityA, cascadeName);
                        }
                    }
                }
            }
        });
    }

    /**
     * 加载级联规则，反填主字段并设置关联字段的过滤条件
     */
    private void loadAssociateCascade(final String id, final String cascadeName, final String associateName){
        // Here cascadeName is the field name and associateName the display value, matching the
        // calls from refreshLookups and loadCascadeValues.
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("fieldName", cascadeName);
        params.put("entity", "Contact");
        // The field-mapping back-fill goes out as its own request before the cascade request. The
        // two responses are handled independently, in whatever order they arrive.
        backFillFields(id,cascadeName);

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, "网络数据出错");
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, "引用数据获取失败");
                }else{
                    Gson gson = new Gson();
                    LookupCascade cascade = gson.fromJson(response, new TypeToken<LookupCascade>(){}.getType());
                    List<CascadeItem> cascadeItems = cascade.getCascade();
                    if(cascadeItems != null) {
                        for(CascadeItem item : cascadeItems) {

                            // An associate rule means this field depends on its mainField. That
                            // main lookup is filled from the first result and, if the fill changes
                            // it, the chain continues from the main field.
                            if (item.isAssociate()){
                                //根据mainField在components中找到对应字段
                                for(MobileBaseLayoutComponent comp : components){
                                    if(item.getMainField().equals(comp.getFieldName())){
                                        if(comp instanceof LookupComponent){
                                            LookupComponent lookupCompnent = (LookupComponent)comp;

                                            //根据关联结果处理级联结果
                                            List<CascadeResultItem> results = item.getResult();
                                            // break leaves the component loop for this rule, so an
                                            // empty result list keeps the main field as it was and
                                            // moves on to the next rule.
                                            if (results.isEmpty()){
                                                break;
                                            }
                                            String name = results.get(0).getName();
                                            String resultId = results.get(0).getId();
                                            lookupCompnent.setValue(name);
                                            // Evaluated as (id differs AND current id non-null) OR
                                            // no relation filter set. With current id null and an
                                            // empty filter, the id is set and the chain continues.
                                            // With current id equal to resultId and a filter
                                            // already set, only the name is updated and the
                                            // recursion stops there.
                                            if (!resultId.equals(lookupCompnent.getIdValue()) && lookupCompnent.getIdValue() != null
                                                    || TextUtils.isEmpty(lookupCompnent.getRelationField())){
                                                //给id赋值，继续以级联结果值加载下个字段
                                                lookupCompnent.setIdValue(resultId);
                                                loadAssociateCascade(lookupCompnent.getIdValue(), lookupCompnent.getFieldName(), lookupCompnent.getValue());
                                            }
                                            break;
                                        }else if(comp instanceof  LookupMultipleComponent){
                                            // 给idvalue赋值
                                            LookupMultipleComponent lookupCompnent = (LookupMultipleComponent)comp;

                                            //根据关联结果处理级联结果
                                            List<CascadeResultItem> results = item.getResult();
                                            if (results.isEmpty()){
                                                break;
                                            }
                                            String name = results.get(0).getName();
                                            String resultId = results.get(0).getId();
                                            lookupCompnent.setValue(name);
                                            // Same rule as for single lookups: the id is set and
                                            // the chain continues when the id changes from a
                                            // non-null value or when no relation filter is set.
                                            if (!resultId.equals(lookupCompnent.getIdValue()) && lookupCompnent.getIdValue() != null
                                                    || TextUtils.isEmpty(lookupCompnent.getRelationField())){
                                                // 给id赋值，继续以级联结果值加载下个字段
                                                lookupCompnent.setIdValue(resultId);
                                                loadAssociateCascade(lookupCompnent.getIdValue(), lookupCompnent.getFieldName(), lookupCompnent.getValue());
                                            }
                                            break;
                                        }
                                        // Once the matching field name is found the loop stops,
                                        // even when that component is neither lookup type.
                                        break;
                                    }
                                }
                            } else if(item.isMain()) {
                                //根据associateField在components中找到对应字段，设置过滤条件
                                for(MobileBaseLayoutComponent comp : components) {
                                    // A main rule means this field drives another field. The
                                    // dependant named by associateField gets a filter on the
                                    // rule's relation field. With relation field accountId and id
                                    // 42, the filter becomes accountId='42', while the shown
                                    // filter uses the display name in place of the id.
                                    if(item.getAssociateField().equals(comp.getFieldName())) {
                                        if(comp instanceof LookupComponent) {
                                            //获取展示用数据
                                            LookupComponent lookupComp = (LookupComponent)comp;
                                            Log.i("TAG",item.getAssociateField()+"===="+item.getRelationField()+"='"+ id +"'");
                                            lookupComp.setRelationField(item.getRelationField() + "='" + id + "'");
                                            lookupComp.setRelationFieldShow(item.getRelationField() + "='" + associateName + "'");
                                            break;
                                        }else if(comp instanceof  LookupMultipleComponent){
                                            //获取展示用数据
                                            LookupMultipleComponent lookupComp = (LookupMultipleComponent)comp;
                                            Log.i("TAG",item.getAssociateField()+"===="+item.getRelationField()+"='"+ id +"'");
                                            // The multi-select dependant receives the same filter
                                            // and shown filter as a single lookup would.
                                            lookupComp.setRelationField(item.getRelationField() + "='" + id + "'");
                                            lookupComp.setRelationFieldShow(item.getRelationField() + "='" + associateName + "'");
                                            break;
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
     * 字段反填
     */
    private void backFillFields(final String id , final String cascadeName){
        // Asks the field-mapping endpoint which fields to fill from the record chosen in
        // cascadeName. actionType is "create" or "update" depending on the page mode; read-only
        // pages keep the default "create".
        RequestParams params = new RequestParams();
        params.put("action","backFillField");
        params.put("id", id);
        params.put("entity","Contact");
        params.put("field",cascadeName);
        params.put("actionType",actionType);

        HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, "引用数据获取失败");
                }else {
                    Gson gson = new Gson();
                    // Expects a list of maps with destName, destLabel and destValue keys. A null
                    // or empty list changes nothing.
                    List<Map<String,String>> listM = gson.fromJson(response , new TypeToken<List<Map<String,String>>>(){}.getType());
                    if (listM !=null && !listM.isEmpty()){
                        for (Map<String,String> map : listM){
                            for (MobileBaseLayoutComponent comp : components){
                                // Every component whose field name equals destName is filled, so
                                // fields sharing a name all receive the value, and a later map for
                                // the same field overwrites an earlier one.
                                if (comp.getFieldName().equals(map.get("destName"))){
                                    String destLabel = map.get("destLabel");
                                    // destLabel takes precedence when present; otherwise destValue
                                    // is written, even if it is null.
                                    if (destLabel != null){
                                        comp.setValue(destLabel);
                                    }else{
                                        comp.setValue(map.get("destValue"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    // 移除草稿
    private void removeDraft(){
        // Does nothing unless the screen was opened from a draft with a non-empty id. It is called
        // only after a successful create or cover-create, never after an update.
        if (draftRecord3 == null || draftId == null || "".equals(draftId))return;

        RequestParams params = new RequestParams();

        params.put("draftId", draftId);

        // Failures only raise a toast, and by the time the response arrives the caller has already
        // finished the activity.
        HttpUtils.post("draft/removeDraft", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("removeDraft",response);
                if (! JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }
            }
        });
    }

    // 验重检查，根据返回值判断是否需要覆盖
    private void checkRepeatAndSave(final HashMap<String,String> entityData, final boolean update){

        // Create sends an empty relativeId. Update sends the current record id and actionType
        // "update" instead.
        RequestParams params = new RequestParams();
        if(!update) {
            params.put("entityName", sCurrEntity);
            params.put("relativeId", "");
            params.put("entityData", JsonUtils.toJson(entityData));
        }else{
            params.put("entityName", sCurrEntity);
            params.put("recordId", getEntityId());
            params.put("actionType", "update");
            params.put("entityData", JsonUtils.toJson(entityData));
        }
        HttpUtils.post("mobileRepeat/checkRepeat", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (! JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, "重复检查失败");
                    return;
                }

                if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                // A checkRepeatError flag in an otherwise valid response counts as a failed check,
                // and nothing is saved.
                if(JsonUtils.getBoolean(response,"checkRepeatError")){
                    ToastUtils.show(ContactDetailActivity.this, "重复检查失败");
                    return;
                }
                //result 为true 直接保存，为false，进入重复检测界面
                if(JsonUtils.getBoolean(response,"result")){
                    // A true result means the check found nothing blocking, so the normal create
                    // or update runs directly.
                    if(!update) {
                        createRecord(entityData);
                    }else{
                        updateRecord(entityData);
                    }
                    return;
                }

                // Otherwise the duplicate screen receives the raw check response. It returns
                // through onActivityResult with request code 4070 for create or 4073 for update.
                final Intent intent = new Intent(ContactDetailActivity.this, RepeatCustomEntitiesActivity.class);

                intent.putExtra("entityName", sCurrEntity);
                intent.putExtra("checkRepeatResponse", response);
                // 判断是否为新建联系人时进入验重界面
                intent.putExtra("isFromAccountContactComposite", true);

                if(!update){
                    startActivityForResult(intent, 4070);
                }else {
                    startActivityForResult(intent, 4073);
                }

            }
        });
    }

    /**
     * Workflow ids are attached only inside a workflow step. On success a normal create removes
     * the source draft and exits with the transition. A lookup-create instead returns the response
     * with result 2033 and finishes without the transition.
     */
    private void createRecord(HashMap<String,String> entityData) {
        RequestParams params = new RequestParams();

        params.put("entityName", sCurrEntity);
        params.put("entityData", JsonUtils.toJson(entityData));
        if (flowStepId != null && !"".equals(flowStepId)){
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId",workFlowRelativeId);
        }
        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }else{
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_success);
                    // 新建联系人时，直接返回新增结果
                    if(!lookupCreate){
                        removeDraft();
                        finish();
                        ActivityTransitions.exit(ContactDetailActivity.this);
                    }else{
                        Intent intent = new Intent();
                        intent.putExtra("createContactResponse",response);
                        setResult(2033,intent);
                        finish();
                    }
                }
            }
        });
    }

    private void updateRecord(HashMap<String,String> entityData) {

        RequestParams params = new RequestParams();

        // Puts the current record id under the id field name into the caller's map, changing that
        // map, before the map is serialized.
        entityData.put(getIdFieldName(), getEntityId());
        params.put("entityName", sCurrEntity);
        params.put("entityData", JsonUtils.toJson(entityData));
        if (flowStepId != null && !"".equals(flowStepId)){
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId",workFlowRelativeId);
        }

        // On success the screen finishes with the exit transition; the source draft is not removed
        // on update.
        HttpUtils.post("mobileApp/update", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }else{
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_success);
                    ContactDetailActivity.this.finish();
                    ActivityTransitions.exit(ContactDetailActivity.this);
                }

            }
        });
    }


    /**
     * Overwrites the duplicate records listed in coverIds with the current form. Form data is
     * rebuilt here rather than taken from the caller.
     */
    private void coverRecord(String coverIds,final boolean update) {
        RequestParams params = new RequestParams();

        HashMap<String, String> mainData = buildFormData(false, false, false);
        HashMap<String, String> byOwuwning = new HashMap<String, String>();

        // The owner keys (owningUser, owingUserBiznit and their -value variants) are copied only
        // when non-empty, so blank owners are left out of the overwrite. Every other key is copied
        // even when it is empty or null.
        for (String key : mainData.keySet()){
            if("owningUser".equals(key) || "owningUser-value".equals(key) || "owingUserBiznit".equals(key) ||"owingUserBiznit-value".equals(key)){
                if(mainData.get(key) != null && !"".equals(mainData.get(key))){
                    byOwuwning.put(key, mainData.get(key));
                }
            }else{
                byOwuwning.put(key, mainData.get(key));
            }
        }


        params.put("entityName", sCurrEntity);
        params.put("coverIds", coverIds);
        params.put("entityData", JsonUtils.toJson(byOwuwning));
        // recordId is added only on the update path; the create path sends coverIds without it.
        if(update) {
            params.put("recordId", getEntityId());
        }
        if (flowStepId != null && !"".equals(flowStepId)){
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId",workFlowRelativeId);
        }
        // Sent through postWithTimeout with 30000, unlike the other requests in this class. On
        // success the create and update branches leave exactly as createRecord and updateRecord
        // do.
        HttpUtils.postWithTimeout("mobileRepeat/coverRecord", params, 30000,new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("newCreateGeneric",response);
                if (!JsonUtils.isValid(response)){
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_fail);
                }else if (JsonUtils.isError(response)){
                    ToastUtils.show(ContactDetailActivity.this, JsonUtils.getErrorMessage(response));
                }else{
                    ToastUtils.show(ContactDetailActivity.this, R.string.save_data_success);
                    if(!update) {
                        // 新建联系人时，直接返回新增结果
                        if(!lookupCreate){
                            removeDraft();
                            finish();
                            ActivityTransitions.exit(ContactDetailActivity.this);
                        }else{
                            Intent intent = new Intent();
                            intent.putExtra("createContactResponse",response);
                            setResult(2033,intent);
                            finish();
                        }
                    }else {
                        ContactDetailActivity.this.finish();
                        ActivityTransitions.exit(ContactDetailActivity.this);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // After the base class tears down, the dialog references are dropped.
        super.onDestroy();

        saveDraftDialog = null;
        pendingDialog = null;
    }
}
