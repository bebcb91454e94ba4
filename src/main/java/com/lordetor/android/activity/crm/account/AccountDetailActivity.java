/*
 * Shows the Account form in new, edit or read-only mode, chosen by the pageStatus extra, and saves
 * it through HTTP posts. A save first checks required fields and builds the form data. Outside a
 * workflow step (flowStepId null or empty), it posts a duplicate check whose reply either saves at
 * once or opens RepeatCustomEntitiesActivity; onActivityResult then resumes with a plain save or a
 * cover of the chosen records. Inside a step, the check is skipped and the step ids go with the
 * save. Lookup fields are kept in step through getCascade and field-mapping requests that clear,
 * filter or fill other components.
 */
package com.lordetor.android.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.customizable.RepeatCustomEntitiesActivity;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户详情页面
 *
 */
public class AccountDetailActivity extends CustomizableLayoutActivity {

    /**
     * Starts as "create" and becomes "update" only for EDITPAGE; backFillFields sends it as
     * actionType. A read-only page keeps "create".
     */
    private String actionType = "create";

    /**
     * Chooses the save path: when null or empty, saves go through checkRepeat first; otherwise
     * they post directly and carry both workflow ids.
     */
    private String flowStepId;          // 工作流步骤id
    private String workFlowRelativeId;  // 工作流相关id

    /**
     * Raw pageStatus extra; only NEWPAGE, EDITPAGE and READONLYPAGE trigger a page load, so any
     * other value, including null, loads nothing.
     */
    private String pageStatus2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the intent and starts the page load; the cascade callbacks below are registered
        // right after this call.
        bindEditButton();

        // onReady applies cascades for every lookup that already holds an id; onLookupBackfill
        // reacts to a single lookup that just received a value.
        setReadyCallback(new LookupChangeListener() {
            @Override
            public void onReady() {
                refreshLookupCascades();
            }

            @Override
            public void onLookupBackfill(LookupComponent mainLookup, LookupMultipleComponent multipleLookup) {

                // Acts only when exactly one of the two components is given; if both or neither
                // are given, nothing is requested. Passing true makes loadCascade apply the new
                // value's cascade after clearing dependents.
                if (mainLookup != null && multipleLookup == null) {
                    loadCascade(mainLookup.getIdValue(), mainLookup.getValue(), mainLookup.getFieldName(), true);
                } else if (multipleLookup != null && mainLookup == null) {
                    loadCascade(multipleLookup.getIdValue(), multipleLookup.getValue(), multipleLookup.getFieldName(), true);
                }
            }
        });
    }

    /**
     * Reads every extra this activity uses. It then calls one of the three loaders, whose
     * callbacks set button visibility and back handling once the view exists.
     */
    protected void bindEditButton() {

        String accountId = getIntent().getStringExtra("accountId");
        pageStatus2 = getIntent().getStringExtra("pageStatus");

        flowStepId = getIntent().getStringExtra("flowStepId");
        workFlowRelativeId = getIntent().getStringExtra("workFlowRelativeId");

        /**
         *  pageStatus: 页面状态
         *      NEWPAGE: 正常新建
         *      EDITPAGE: 正常更新
         *      READONLYPAGE: 只读
         */
        setPageStatus(pageStatus2);

        if ("NEWPAGE".equals(pageStatus2)) {
            actionType = "create";
            // New record with no draft; the listener from bindDeleteButton becomes the save
            // action.
            loadNewPage(this, "Account", (DraftRecordEntity) null, bindDeleteButton(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {

                    hideEditButton();
                    setBackListener(cancelListener());
                }
            });
        } else if ("EDITPAGE".equals(pageStatus2)) {
            actionType = "update";
            // Loads the existing record by accountId, with updateSaveListener as the save action.
            loadEditPage(this, "Account", accountId, updateSaveListener(), new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideEditButton();
                    setBackListener(cancelListener());
                }
            });

        } else if ("READONLYPAGE".equals(pageStatus2)) {
            // Passes no save listener and hides the edit button, save button and footer, so no
            // save path can be reached from this page.
            loadReadPage(this, "Account", accountId, null, new ViewCallback() {
                @Override
                public void onViewReady(View view) {
                    hideEditButton();
                    hideSaveButton();
                    hideFooter();
                }
            });
        }
    }

    /**
     * 新建-保存按钮点击事件
     */
    protected View.OnClickListener bindDeleteButton() {
        // Save action for the new page: validates, builds form data, then either checks for
        // duplicates or creates directly.
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // When validateRequired returns false, nothing is posted and the form stays as it
                // is.
                if (validateRequired()) {

                    HashMap<String, String> formData = buildFormData(false, false, false);

                    // No workflow step: run the duplicate check in create mode, which saves only
                    // if the server reports no conflict.
                    if (flowStepId == null || "".equals(flowStepId)) {
                        checkRepeat(formData, false);
                    } else {
                        createRecord(formData);
                    }
                }
            }
        };
    }

    /**
     * 编辑-保存按钮点击事件
     */
    protected View.OnClickListener updateSaveListener() {
        // Save action for the edit page; it mirrors the new-page listener but uses update mode.
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (validateRequired()) {

                    HashMap<String, String> formData = buildFormData(false, false, false);

                    if (flowStepId == null || "".equals(flowStepId)) {
                        checkRepeat(formData, true);
                    } else {
                        updateRecord(formData);
                    }
                }
            }
        };
    }

    /**
     * 重复检查
     */
    private void checkRepeat(final HashMap<String, String> formData, final boolean isUpdate) {

        final RequestParams params = new RequestParams();

        // Create mode sends an empty relativeId. Update mode sends the current recordId and
        // actionType "update" instead.
        if (!isUpdate) {
            params.put("entityName", entityName);
            params.put("relativeId", "");
            params.put("entityData", JsonUtils.toJson(formData));
        } else {
            params.put("entityName", entityName);
            params.put("recordId", getEntityId());
            params.put("actionType", "update");
            params.put("entityData", JsonUtils.toJson(formData));
        }

        HttpUtils.post("mobileRepeat/checkRepeat", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Checks are tried in order: invalid JSON, an error reply, then a checkRepeatError
                // key. Each shows a toast and stops. A reply with a result key saves straight
                // away. Any other reply is passed whole to the duplicate screen.
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "重复检查失败");
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                } else if (JsonUtils.hasKey(response, "checkRepeatError")) {
                    ToastUtils.show(AccountDetailActivity.this, "重复检查失败");
                    return;
                } else if (JsonUtils.hasKey(response, "result")) {
                    if (!isUpdate) {
                        createRecord(formData);
                    } else {
                        updateRecord(formData);
                    }
                } else {
                    // Request code 4070 marks a create and 4073 an update. onActivityResult uses
                    // it to choose the create or update path when the duplicate screen returns.
                    Intent intent = new Intent(AccountDetailActivity.this, RepeatCustomEntitiesActivity.class);
                    intent.putExtra("entityName", entityName);
                    intent.putExtra("checkRepeatResponse", response);
                    intent.putExtra("isFromAccountContactComposite", true);
                    if (!isUpdate) {
                        startActivityForResult(intent, 4070);
                    } else {
                        startActivityForResult(intent, 4073);
                    }
                }
            }
        });
    }

    /**
     * 客户创建
     */
    private void createRecord(HashMap<String, String> formData) {

        final RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("entityData", JsonUtils.toJson(formData));
        // The workflow ids are added only inside a workflow step; otherwise the create carries
        // just the entity name and data.
        if (flowStepId != null && !"".equals(flowStepId)) {
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);
        }

        HttpUtils.post("mobileApp/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // On an invalid or error reply the activity stays open with the form intact. Only
                // on success does it toast, finish and play the exit transition.
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, R.string.save_data_fail);
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                ToastUtils.show(AccountDetailActivity.this, R.string.save_data_success);
                finish();
                ActivityTransitions.exit(AccountDetailActivity.this);
            }
        });
    }

    /**
     * 客户更新
     */
    private void updateRecord(HashMap<String, String> formData) {

        final RequestParams params = new RequestParams();

        // Puts the record id into the caller's map under getIdFieldName, so entityData always
        // names the record. recordId is sent separately only inside a workflow step.
        formData.put(getIdFieldName(), getEntityId());
        params.put("entityName", entityName);
        params.put("entityData", JsonUtils.toJson(formData));
        if (flowStepId != null && !"".equals(flowStepId)) {
            params.put("recordId", getEntityId());
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);
        }

        HttpUtils.post("mobileApp/update", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, R.string.save_data_fail);
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                ToastUtils.show(AccountDetailActivity.this, R.string.save_data_success);
                finish();
                ActivityTransitions.exit(AccountDetailActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 4071 saves with freshly built form data. Result 4072 covers the records whose ids
        // come back in the "ids" extra. Any other result code leaves the form open. Example:
        // request 4070 with result 4072 calls coverRecord(ids, false).
        if (4073 == requestCode) {
            if (4071 == resultCode) {
                updateRecord(buildFormData(false, false, false));
            } else if (4072 == resultCode) {
                coverRecord(data.getStringExtra("ids"), true);
            }
        } else if (4070 == requestCode) {
            if (4071 == resultCode) {
                createRecord(buildFormData(false, false, false));
            } else if (4072 == resultCode) {
                coverRecord(data.getStringExtra("ids"), false);
            }
        }
    }

    /**
     * 客户覆盖
     */
    private void coverRecord(final String coverIds, final boolean isUpdate) {

        RequestParams params = new RequestParams();

        // Rebuilds the form data rather than reusing the map sent to checkRepeat.
        HashMap<String, String> map = buildFormData(false, false, false);
        HashMap<String, String> destMap = new HashMap<>();
        for (String key: map.keySet()) {
            // The four owner keys are copied only when non-empty; every other key is copied even
            // when empty. Example: owningUser "" is dropped, owningUser "u1" is kept, and an empty
            // remark is kept.
            if (!"owningUser".equals(key)
                    && !"owningUser-value".equals(key)
                    && !"owingUserBiznit".equals(key)
                    && !"owingUserBiznit-value".equals(key)) {
                destMap.put(key, map.get(key));
            } else {
                if (map.get(key) == null || "".equals(map.get(key))) {
                    continue;
                } else {
                    destMap.put(key, map.get(key));
                }
            }
        }

        params.put("entityName", entityName);
        params.put("coverIds", coverIds);

        params.put("entityData", JsonUtils.toJson(destMap));
        // recordId is sent only when covering from the edit page.
        if (isUpdate) {
            params.put("recordId", getEntityId());
        }
        if (flowStepId != null && !"".equals(flowStepId)) {
            params.put("flowStepId", flowStepId);
            params.put("workFlowRelativeId", workFlowRelativeId);
        }

        // The only post here with an explicit timeout, 30000 ms, instead of the default used by
        // the other calls.
        HttpUtils.postWithTimeout("mobileRepeat/coverRecord", params, 30000, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Logs the raw reply before any checks, so failed covers are also logged.
                LogUtils.log("newCreateGeneric", response);
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, R.string.save_data_fail);
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                ToastUtils.show(AccountDetailActivity.this, R.string.save_data_success);
                finish();
                ActivityTransitions.exit(AccountDetailActivity.this);
            }
        });
    }

    /**
     * 取消按钮
     */
    protected View.OnClickListener cancelListener()
    {
        // Cancel and the back key both end in exitPage, so leaving the form never asks to save.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitPage();
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        // Only the back key is consumed. Other keys return false without reaching the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            exitPage();

            handled = true;
        }

        return handled;
    }

    private void exitPage() {

        // Same finish-then-transition order as after a successful save.
        finish();
        ActivityTransitions.exit(this);
    }

    /**
     * 级联操作
     */

    private void refreshLookupCascades() {

        // Runs when the layout is ready. For each lookup already holding an id, such as on an edit
        // page, it sets up filters and backfills without clearing dependents.
        for (LookupComponent lookupComponent : lookupComponentList) {
            if (!TextUtils.isEmpty(lookupComponent.getIdValue())) {
                applyCascadeResult(lookupComponent.getIdValue(), lookupComponent.getFieldName(), lookupComponent.getValue());
            }
        }

        for (LookupMultipleComponent multipleComponent : lookupMultipleList) {
            if (!TextUtils.isEmpty(multipleComponent.getIdValue())) {
                applyCascadeResult(multipleComponent.getIdValue(), multipleComponent.getFieldName(), multipleComponent.getValue());
            }
        }
    }

    /**
     * Asks getCascade for this field. For each item where this field is the main side, it clears
     * the associated component's relation filter, value and id. It then recurses with that
     * component's old id, so clearing ripples down a chain. Example: with A→B→C, picking A clears
     * B, and B's call clears C.
     */
    private void loadCascade(final String id, final String value, final String fieldName, final boolean applyResult) {

        RequestParams params = new RequestParams();

        params.put("id", id);
        params.put("fieldName", fieldName);
        params.put("entity", "Account");

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "网络数据出错");
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
                    return;
                }

                // The reply is parsed into a LookupCascade; only its cascade list is used.
                LookupCascade lookupCascade = new Gson().fromJson(response, new TypeToken<LookupCascade>(){}.getType());
                List<CascadeItem> list = lookupCascade.getCascade();
                if (list != null) {
                    for (CascadeItem cascadeItem : list) {
                        // 级联
                        if (cascadeItem.isMain()) {
                            for (MobileBaseLayoutComponent component : components) {
                                if (cascadeItem.getAssociateField().equals(component.getFieldName())) {
                                    if (component instanceof LookupComponent) {
                                        LookupComponent temp = (LookupComponent) component;
                                        // The old id and value are read before clearing, because
                                        // the recursive call needs the old id to find the
                                        // component's own dependents.
                                        String id = temp.getIdValue();
                                        String value = temp.getValue();
                                        temp.setRelationField("");
                                        temp.setValue("");
                                        temp.setIdValue("");
                                        loadCascade(id, value, temp.getFieldName(), false);
                                    } else if (component instanceof LookupMultipleComponent) {
                                        LookupMultipleComponent temp = (LookupMultipleComponent) component;
                                        String id = temp.getIdValue();
                                        String value = temp.getValue();
                                        temp.setRelationField("");
                                        temp.setValue("");
                                        temp.setIdValue("");
                                        loadCascade(id, value, temp.getFieldName(), false);
                                    }
                                }
                            }
                        }
                    }

                    // Only the top-level call passes true, so the cascade is applied once, for the
                    // field the user changed. This happens only when the reply had a cascade list.
                    if (applyResult) {
                        applyCascadeResult(id, fieldName, value);
                    }
                }
            }
        });
    }

    /**
     * 应用查询级联结果集
     */
    private void applyCascadeResult(final String id, final String fieldName, final String value) {

        // Starts backFillFields and its own getCascade post one after the other. The two replies
        // are handled independently, in whatever order they arrive.
        RequestParams params = new RequestParams();

        params.put("id", id);
        params.put("fieldName", fieldName);
        params.put("entity", "Account");

        /**
         * 引用字段带出
         */
        backFillFields(id, fieldName);

        HttpUtils.post("mobileApp/getCascade", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "网络数据出错");
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
                    return;
                }

                LookupCascade lookupCascade = new Gson().fromJson(response, new TypeToken<LookupCascade>(){}.getType());
                List<CascadeItem> list = lookupCascade.getCascade();
                if (list != null) {
                    // An associate item fills the main component named by mainField from the first
                    // result. A main item puts a relation filter on the associate component named
                    // by associateField.
                    for (CascadeItem cascadeItem : list) {
                        // 级联
                        if (cascadeItem.isAssociate()) {
                            for (MobileBaseLayoutComponent component : components) {
                                if (cascadeItem.getMainField().equals(component.getFieldName())) {
                                    if (component instanceof LookupComponent) {
                                        LookupComponent temp = (LookupComponent) component;
                                        List<CascadeResultItem> resultItemList = cascadeItem.getResult();
                                        if (!resultItemList.isEmpty()) {
                                            // Only the first result's name and id are used, and
                                            // the name is set even when the id is not.
                                            String value = resultItemList.get(0).getName();
                                            String idValue = resultItemList.get(0).getId();
                                            temp.setValue(value);
                                            // && binds before ||, so the id is replaced and the
                                            // cascade reapplied when the current id is non-null
                                            // and differs, or when the relation field is empty.
                                            // Example: current "7", result "9" → set and recurse.
                                            // Current "9" with a non-empty relation field → stop,
                                            // which ends the recursion.
                                            if (!idValue.equals(temp.getIdValue()) && temp.getIdValue() != null || TextUtils.isEmpty(temp.getRelationField())) {
                                                temp.setIdValue(idValue);
                                                applyCascadeResult(temp.getIdValue(), temp.getFieldName(), temp.getValue());
                                            }
                                            // Leaves the component loop once a LookupComponent
                                            // with results has been handled.
                                            break;
                                        }
                                    } else if (component instanceof LookupMultipleComponent) {
                                        LookupMultipleComponent temp = (LookupMultipleComponent) component;
                                        List<CascadeResultItem> resultItemList = cascadeItem.getResult();
                                        if (!resultItemList.isEmpty()) {
                                            String value = resultItemList.get(0).getName();
                                            String idValue = resultItemList.get(0).getId();
                                            temp.setValue(value);
                                            if (!idValue.equals(temp.getIdValue()) && temp.getIdValue() != null || TextUtils.isEmpty(temp.getRelationField())) {
                                                temp.setIdValue(idValue);
                                                applyCascadeResult(temp.getIdValue(), temp.getFieldName(), temp.getValue());
                                            }
                                        }
                                    }
                                    // Stops at the first component whose field name matches,
                                    // whatever its type.
                                    break;
                                }
                            }
                        } else if (cascadeItem.isMain()) {
                            for (MobileBaseLayoutComponent component : components) {
                                if (cascadeItem.getAssociateField().equals(component.getFieldName())) {
                                    if (component instanceof LookupComponent) {
                                        LookupComponent temp = (LookupComponent) component;
                                        Log.i("TAG", cascadeItem.getAssociateField()+"===="+cascadeItem.getRelationField()+"='"+id+"'");
                                        // The filter uses the id and the display text uses the
                                        // name. Example: relationField "accountId", id "42", value
                                        // "North" gives "accountId='42'" and "accountId='North'".
                                        temp.setRelationField(cascadeItem.getRelationField()+"='"+id+"'");
                                        temp.setRelationFieldShow(cascadeItem.getRelationField()+"='"+value+"'");
                                    } else if (component instanceof LookupMultipleComponent) {
                                        LookupMultipleComponent temp = (LookupMultipleComponent) component;
                                        Log.i("TAG", cascadeItem.getAssociateField()+"===="+cascadeItem.getRelationField()+"='"+id+"'");
                                        temp.setRelationField(cascadeItem.getRelationField()+"='"+id+"'");
                                        temp.setRelationFieldShow(cascadeItem.getRelationField()+"='"+value+"'");
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 引用字段带出
     */
    private void backFillFields(String id, final String fieldName) {

        RequestParams params = new RequestParams();

        // Asks the field-mapping endpoint which other fields to fill from the chosen record,
        // passing the current create or update mode.
        params.put("action", "backFillField");
        params.put("id", id);
        params.put("entity", "Account");
        params.put("field", fieldName);
        params.put("actionType", actionType);
        HttpUtils.post("customizedSystemCtrl/fieldMappingManager", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (!JsonUtils.isValid(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "网络数据出错");
                    return;
                } else if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
                    return;
                }

                // Invalid and error responses are rejected here. The response is then read as a list of
                // maps with destName, destLabel and destValue keys.
                List<Map<String, String>> list;
                // A reply that is valid JSON but not a list of string maps throws here, and is
                // shown as a lookup failure instead of being applied.
                try {
                    list = new Gson().fromJson(response, new TypeToken<List<Map<String, String>>>(){}.getType());
                } catch (JsonSyntaxException e) {
                    ToastUtils.show(AccountDetailActivity.this, "引用数据获取失败");
                    return;
                }
                if (list != null && !list.isEmpty()) {
                    for (Map<String, String> map : list) {
                        for (MobileBaseLayoutComponent component : components) {
                            // Every component whose field name equals destName is set, and
                            // unmatched entries are ignored. Example: {destName "phone", destValue
                            // "123"} sets phone to "123"; if destLabel is present, the label is
                            // used instead.
                            if (component.getFieldName().equals(map.get("destName"))) {
                                String destLabel = map.get("destLabel");
                                if (destLabel == null) {
                                    component.setValue(map.get("destValue"));
                                } else {
                                    component.setValue(destLabel);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
