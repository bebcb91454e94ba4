package com.lordetor.android.activity.crm.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.CustomizableLayoutActivity;
import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.MultiUpdateRecordListActivity;
import com.lordetor.android.activity.crm.approval.NewApprovalActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventEditActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.crm.phone.WiseCloudCRMCallReceiver;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericAuditFlowListActivity;
import com.lordetor.android.activity.customizable.GenericCommentActivity;
import com.lordetor.android.adapter.crm.WorkFlowHorizontalAdapyer;
import com.lordetor.android.model.CustomizableHomeNumber;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.Menu;
import com.lordetor.android.model.RecordCustomMenuEntity;
import com.lordetor.android.model.RecordMenu;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.crm.ProgressAxisBean;
import com.lordetor.android.model.crm.WorkFlowBean;
import com.lordetor.android.model.highseas.HighSeasEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ChoiceDialogUtils;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.HorizontalListView;
import com.lordetor.android.widget.MarqueeView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;
import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements XListViewListener so that pull-to-refresh and load-more gestures are forwarded, by
 * way of refreshType, to the activity list builder kept in activityView.
 */
public class AccountHomePageActivity extends BaseActivity implements XListView.XListViewListener {

    // 工具栏元素
    private ImageView backImage;
    /**
     * Tab buttons. TabClickListener sends home to page 0, activities to page 1, contacts to page
     * 2, file to page 3 and more to page 4, so these names follow the layout ids, not the entity
     * each page shows; that comes from pageMenus in order.
     */
    private RelativeLayout homeButton;
    private RelativeLayout contactsButton;
    private RelativeLayout activitiesButton;
    private RelativeLayout fileButton;
    private RelativeLayout moreButton;
    // 横滚列表外层布局
    private LinearLayout viewPagerTitle;
    /**
     * Containers for tabs 1 to 4; setupPages makes one visible per menu in pageMenus, up to four,
     * so with two menus only the first two appear.
     */
    private RelativeLayout oneMenuLayout;
    private RelativeLayout twoMenuLayout;
    private RelativeLayout thirdMenuLayout;
    private RelativeLayout fourMenuLayout;
    // 标签定义
    private TextView contactsLabel;
    private TextView activitiesLabel;
    private TextView accountNameText;
    private TextView fileLabel;
    private TextView moreLabel;
    /**
     * Icon on tab 4 shown while that tab acts as an overflow menu; hidden in favour of moreNumber
     * whenever a count is put on tab 4.
     */
    private GoogleIconTextView moreIcon;
    // 个数定义
    private TextView contactsNumber;
    /**
     * Count texts for tabs 1 to 4, written by queryRecordCounts or updateMenuCount; each is chosen
     * by slot position, not by entity name.
     */
    private TextView activitiesNumber;
    private TextView fileNumber;
    private TextView moreNumber;
    // 横滚列表View定义
    private View homeView;
    /**
     * Page views for slots 1 to 4 in the same order as the tabs; replacePageView and
     * openMenuEntity overwrite these before swapping them into pageViews.
     */
    private View activitiesView;
    private View contactsView;
    private View filesView;
    private View moreView;
    // 底部按钮
    private RelativeLayout newButton;
    /**
     * Opens the record action menu (showMoreMenu); newButton opens the create menu (showNewMenu).
     */
    private RelativeLayout actionButton;
    // ViewPager 定义
    private ViewPager viewPager;
    /**
     * Pages in ViewPager order: index 0 is the home layout, indexes 1 to 4 the slot views. Pages
     * are swapped by index, so this list must keep that order and length.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Page shown or being targeted; kept in step by PageChangeListener and switchPage, and forced
     * to 4 by the overflow popup before openMenuEntity uses it.
     */
    private int currentPageIndex;
    // 审核流程弹出窗口名称
    private List<String> auditFlowNames;
    private List<Map<String, String>> unusedList = new ArrayList<Map<String, String>>();

    private String accountId;
    private DynamicListViewJsonEntity dynamicListEntity;
    private RequestParams requestParams = new RequestParams();
    // 分页定义
    private int pageOffset = 0;
    private int pageSize = 20;
    private boolean loadingFlag = false;
    /**
     * Builders kept after building so later calls can reach them; onRefresh and onLoadMore use
     * activityView.
     */
    private AttachmentListBuilder attachmentView;
    private ActivityListBuilder activityView;
    private ApprovalListBuilder approvalView;
    /**
     * All menus from the server; pageMenus is the filtered copy that drives the tabs.
     */
    private List<Menu> showMenus;
    /**
     * Criteria format strings keyed by entity name, each with one %s that is filled with
     * accountId.
     */
    private Map<String, String> showMenuCriteria;
    /**
     * Create-menu entries from the server; when empty, showNewMenu builds a default menu instead.
     */
    private List<RecordMenu> recordMenus = new ArrayList<RecordMenu>();
    /**
     * Related-item label to entity name, used by the default create menu and its click handling.
     */
    private Map<String, String> relateItemsMap;
    private LinearLayout menusLayout;
    private LinearLayout auditResultLayout;
    /**
     * Wraps a contact criteria and appends the ordering, e.g. "accountId = 'A1'" becomes
     * "accountId = 'A1' order by contactName asc".
     */
    private static String contactQueryFormat = "%s order by contactName asc";
    private static String contactQueryFields = "contactName@@@jobTitle@@@mobilePhone@@@phone@@@email@@@birthday@@@address@@@QQ@@@weibo@@@city";
    /**
     * When set to "hideAppWindow", leaving this screen also calls restoreAppWindow on the call
     * receiver.
     */
    private String onBackKeyFlag = null;
    private String accountName;
    /**
     * Menu name to slot tag ("onePageView" to "fourPageView"); onEventMainThread and
     * updateMenuCount look the event's entity up here.
     */
    private Map<String, String> pageViewTypes;
    private RelativeLayout auditFlowLayout;
    /**
     * Starts from the intent extra and is set to "eventList" or "fileList" by the activities and
     * file tabs; onRefresh and onLoadMore compare it.
     */
    private String refreshType = null;
    private Handler uiHandler;
    /**
     * Set after a successful assign so the layout ErrorCallback stays silent while the page
     * reloads; cleared when the new layout view arrives.
     */
    private boolean assignedFlag;
    /**
     * Contact privileges, filled by checkActivityPrivileges; all stay false until that response
     * arrives or when it is an error.
     */
    private boolean canCreateContact;
    private boolean canReadContact;
    private boolean canEditContact;
    private boolean canDeleteContact;
    private boolean canShareContact;
    private boolean canAssignContact;
    // 客户详情权限
    private boolean canCreateAccount;
    private boolean canReadAccount;
    private boolean canEditAccount;
    private boolean canDeleteAccount;
    private boolean canShareAccount;
    private boolean canImportAccount;
    private boolean canAssignAccount;
    // 互动权限
    private boolean canCreateActivity;
    private boolean canReadActivity;
    private boolean canEditActivity;
    private boolean canDeleteActivity;
    private boolean canShareActivity;
    private boolean canCreateDocument;     //文档
    private boolean canCreateTask;         //任务
    // 审批权限
    private boolean canCreateApproval;
    private boolean canReadApproval;
    private boolean canEditApproval;
    private boolean canDeleteApproval;
    private boolean canShareApproval;
    private boolean canAssignApproval;
    /**
     * Entity of the page the user last moved to or created from; onResume rebuilds that page each
     * time the screen returns.
     */
    private String lastEntityName;
    /**
     * showMenus minus the Account menu with the profile label, plus a ProgressAxis entry when the
     * axis has points; entry i drives slot i + 1.
     */
    private List<Menu> pageMenus;
    /**
     * Names that got a fixed slot in setupPages; only the first three menus are added, so any menu
     * from the fourth on counts as an overflow menu.
     */
    private List<String> pageMenuNames;
    /**
     * Labels shown in the overflow popup, built fresh by showPageMenu; the clicked position
     * indexes this list.
     */
    private List<String> pageMenuLabels;
    // 更多按钮弹出窗口名称
    private ArrayList<String> moreMenuItems;
    // Audit flow.
    private boolean useComment = false;
    private boolean useAuditFlow = false;
    private boolean hasPendingAudit;
    /**
     * Flow id to flow name from the server; the popup lists the names and the choice is mapped
     * back to its id.
     */
    private HashMap<String, String> auditFlowMap;
    /**
     * Raw audit history response, kept so openAuditFlow can decide between submitting and viewing
     * and can pass the same text to the history list.
     */
    private String auditFlowResponse;
    /**
     * Entity name to the fields of that entity that reference an account; used to prefill new
     * records with this account.
     */
    private Map<String, List<String>> referenceFieldNames;
    private JSONObject formData;
    /**
     * Set after an assign when audit flow is on, so the next layout load skips one audit history
     * reload and clears the flag.
     */
    private boolean refreshAfterAssign = false;
    /**
     * Filled by loadProgressAxis before loadCustomMenu runs; a non-empty point list adds the
     * ProgressAxis tab.
     */
    private ProgressAxisBean progressAxis;
    // 是否是第四个菜单栏被占用
    private boolean fourthPageReplaced = false;
    // 判断当前页面是否显示
    private boolean visibleFlag = true;
    /**
     * Parallel lists built in the same loop, so the position chosen in the name dialog indexes the
     * matching entity in highSeas.
     */
    private List<HighSeasEntity> highSeas;
    private ArrayList<String> highSeaNames;
    /**
     * Hidden when the workflow response has no steps.
     */
    private RelativeLayout workFlowLayout;
    private HorizontalListView workFlowListView;

    /**
     * Shows the loading dialog, which setupPages or a failed custom-menu request dismisses, and
     * registers with EventBus so onEventMainThread receives count events until onDestroy
     * unregisters. bindViews must run before any response handler uses the views; all requests are
     * asynchronous, so their handlers run only after onCreate returns. Page building starts in
     * loadProgressAxis, and the three privilege checks run alongside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_home_page_activity_layout_view);
        DialogUtils.createLoadingDialog(this).show();
        EventBus.getDefault().register(this);

        // Every request and criteria on this screen is keyed by this id.
        accountId = getIntent().getStringExtra("accountId");
        onBackKeyFlag = getIntent().getStringExtra("onBackKeyDownFlag");
        refreshType = getIntent().getStringExtra("refreshType");

        uiHandler = new Handler();

        loadHighSeas();
        bindViews();
        bindClickListeners();
        loadProgressAxis();
        loadWorkFlows();
        checkAccountPrivileges();
        checkActivityPrivileges();
        checkApprovalPrivileges();
    }

    /**
     * Fetches the account's workflow steps and shows them in a horizontal list; a tap is checked
     * locally before the server is asked. A done step (state 1) only toasts; otherwise the step
     * before it must not be in state 0, and the first step has no predecessor. Example: states [1,
     * 0, 0], tapping index 2 sees state 0 at index 1 and toasts, while tapping index 1 sees state
     * 1 and goes on to checkWorkFlowStep. Called again after child screens return, which installs
     * a new adapter with fresh states.
     */
    private void loadWorkFlows() {
        RequestParams params = new RequestParams();
        params.put("id", accountId);
        HttpUtils.post("mobileWorkFlow/getWorkFlow", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    final List<WorkFlowBean> workFlowBeans = JsonUtils.fromJson(response, new TypeToken<List<WorkFlowBean>>(){});
                    if (workFlowBeans != null && workFlowBeans.size() > 0) {
                        workFlowLayout.setVisibility(View.VISIBLE);

                        final WorkFlowHorizontalAdapyer adapyer = new WorkFlowHorizontalAdapyer(AccountHomePageActivity.this, workFlowBeans);

                        workFlowListView.setAdapter(adapyer);
                        workFlowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                final WorkFlowBean workFlowBean = adapyer.getItem(i);

                                if (workFlowBean.getState() == 1) {
                                    ToastUtils.show(AccountHomePageActivity.this, "该步骤已完成");
                                } else {

                                    // Only steps after the first have a predecessor to check.
                                    if (i > 0) {
                                        WorkFlowBean preWorkFlowBean = adapyer.getItem(i - 1);

                                        if (preWorkFlowBean.getState() == 0) {
                                            ToastUtils.show(AccountHomePageActivity.this, "请先完成上一步");
                                        } else {
                                            checkWorkFlowStep(workFlowBean);
                                        }
                                    } else {
                                        checkWorkFlowStep(workFlowBean);
                                    }
                                }
                            }
                        });
                    } else {
                        workFlowLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure is left to the base handler; the strip keeps its last state.
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Asks the server whether the step may run. A "canNotOperate" key shows the server's text,
     * "success" equal to "false" asks for the previous step first, and any other non-error
     * response runs the step.
     */
    private void checkWorkFlowStep(final WorkFlowBean workFlowBean) {
        final String flowStepId = workFlowBean.getFlowStepId();
        RequestParams params = new RequestParams();
        params.put("relatedId", accountId);
        params.put("flowStepId", flowStepId);
        HttpUtils.post("mobileWorkFlow/checkFlowOrder", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                if (JsonUtils.hasKey(response, "canNotOperate")) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getValue(response, "canNotOperate"));
                } else if (JsonUtils.hasKey(response, "success") && "false".equals(JsonUtils.getValue(response, "success"))) {
                    ToastUtils.show(AccountHomePageActivity.this, "请先完成上一步");
                } else {
                    runWorkFlowStep(workFlowBean);
                }
            }
        });
    }

    /**
     * Runs a workflow step: actionType 0 creates a new record, any other value edits an existing
     * one. New Account records open the composite create screen (2017), Contacts open the contact
     * screen (2060), and other entities open the generic screen (9999). Each carries flowStepId
     * and this account as workFlowRelativeId, so the saved record can be tied to the step.
     */
    private void runWorkFlowStep(final WorkFlowBean workFlowBean) {
        int actionType = workFlowBean.getActionType();
        final String entityName = workFlowBean.getEntityName();
        String entityLabel = workFlowBean.getEntityLabel();
        final String flowStepId = workFlowBean.getFlowStepId();

        if (actionType == 0) {  // 0为新增，其他为编辑

            // Prefill comes from referenceFieldNames, which is set only after loadCustomMenu
            // succeeds.
            SerializableMap serializableMap = buildInitData(entityName);

            if ("Account".equals(entityName)) {

                Intent createAccountIntent = new Intent(AccountHomePageActivity.this, AccountContactCompositeCreateActivity.class);
                createAccountIntent.putExtra("pageStatus", "NEWPAGE");
                createAccountIntent.putExtra("initFormWithDataFlag", "true");  // 从其他地方传入数据，初始化表单布局
                createAccountIntent.putExtra("initFormLinkedAccountFlag", "true");  // 关联当前客户
                createAccountIntent.putExtra("relativeId", accountId);

                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", serializableMap);
                createAccountIntent.putExtra("flowStepId", flowStepId);
                createAccountIntent.putExtra("workFlowRelativeId", accountId);
                createAccountIntent.putExtras(bundle);
                startActivityForResult(createAccountIntent, 2017);
                ActivityTransitions.enter(AccountHomePageActivity.this);
            } else if ("Contact".equals(entityName)){
                Intent contactDetailIntent = new Intent(AccountHomePageActivity.this, ContactDetailActivity.class);
                contactDetailIntent.putExtra("accountId", accountId);
                contactDetailIntent.putExtra("pageStatus", "NEWPAGE");
                contactDetailIntent.putExtra("pageEdit", "contactNewEdit");
                contactDetailIntent.putExtra("flowStepId", flowStepId);
                contactDetailIntent.putExtra("workFlowRelativeId", accountId);

                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", serializableMap);
                contactDetailIntent.putExtras(bundle);
                startActivityForResult(contactDetailIntent, 2060);
                ActivityTransitions.enter(AccountHomePageActivity.this);
            } else {
                Intent intent = new Intent(AccountHomePageActivity.this, GenericActivity.class);
                intent.putExtra("entityName", entityName);
                intent.putExtra("relativeId", accountId);
                intent.putExtra("flowStepId", flowStepId);
                intent.putExtra("workFlowRelativeId", accountId);

                Bundle bundle = new Bundle();
                bundle.putSerializable("entityData", serializableMap);
                intent.putExtras(bundle);
                intent.putExtra("pageStatus", "NEWPAGE");
                // With request 9999, a RESULT_OK reply makes onActivityResult open the returned
                // record for editing.
                startActivityForResult(intent, 9999);
            }
        } else {
            RequestParams params = new RequestParams();
            params.put("entityName", entityName);
            params.put("relativeId", accountId);
            params.put("flowStepId", flowStepId);
            // The server says how many records the step may edit: "notFound" toasts its text,
            // "updateRelative" or "one" opens that record id, and "multi" opens a picker. A
            // response with none of these keys does nothing.
            HttpUtils.post("mobileWorkFlow/getUpdateRecord", params, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (JsonUtils.isError(response)) {
                        ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                        return;
                    }

                    if (JsonUtils.hasKey(response, "notFound")) {
                        ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getValue(response, "notFound"));
                    } else if (JsonUtils.hasKey(response, "updateRelative")) {
                        String recordId = JsonUtils.getValue(response, "updateRelative");

                        openRecordEdit(entityName, recordId, flowStepId);
                    } else if (JsonUtils.hasKey(response, "one")) {
                        String recordId = JsonUtils.getValue(response, "one");

                        openRecordEdit(entityName, recordId, flowStepId);
                    } else if (JsonUtils.hasKey(response, "multi")) {
                        showUpdateRecordList(flowStepId, entityName);
                    }
                }
            });
        }
    }

    /**
     * Passes the raw response to the picker screen; request 9999 makes the picked record come back
     * and open in edit mode through onActivityResult.
     */
    private void showUpdateRecordList(final String flowStepId, final String entityName) {
        RequestParams params = new RequestParams();
        params.put("entityName", entityName);
        params.put("relativeId", accountId);
        params.put("flowStepId", flowStepId);
        HttpUtils.post("mobileWorkFlow/showUpdateRecordList", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                Intent intent = new Intent(AccountHomePageActivity.this, MultiUpdateRecordListActivity.class);
                intent.putExtra("flowEntityName", entityName);
                intent.putExtra("flowStepId", flowStepId);
                intent.putExtra("responseData", response);
                startActivityForResult(intent, 9999);

            }
        });
    }

    /**
     * Builds create-form prefill for a workflow step: each reference field of the entity gets both
     * "<field>-value" and "<field>" set to accountId. Example: fields ["accountId"] and id "A1"
     * give {"accountId-value": "A1", "accountId": "A1"}. An empty or null accountId, or an entity
     * without reference fields, gives an empty map.
     */
    private SerializableMap buildInitData(String entityName) {
        Map<String, String> initDataMap = new HashMap<String, String>();
        if (!"".equals(accountId) && accountId != null) {
            if (referenceFieldNames.containsKey(entityName)) {
                List<String> fieldNames = referenceFieldNames.get(entityName);
                for (String fieldName : fieldNames) {
                    initDataMap.put(fieldName + "-value", accountId);
                    initDataMap.put(fieldName, accountId);
                }
            }
        }

        SerializableMap myMap = new SerializableMap();
        myMap.setMap(initDataMap);

        return myMap;
    }

    /**
     * Opens an existing record in edit mode with the workflow step attached; request codes 9996,
     * 9997 and 9998 all reload the workflow strip on return.
     */
    private void openRecordEdit(String entityName, String recordId, String flowStepId) {
        if ("Account".equals(entityName)) {
            Intent intent = new Intent(AccountHomePageActivity.this, AccountDetailActivity.class);
            intent.putExtra("pageStatus", "EDITPAGE");
            intent.putExtra("accountId", recordId);
            intent.putExtra("pageEdit", "homePageEdit");
            intent.putExtra("flowStepId", flowStepId);
            intent.putExtra("workFlowRelativeId", accountId);
            startActivityForResult(intent, 9996);
        } else if ("Contact".equals(entityName)){
            Intent intent = new Intent(AccountHomePageActivity.this, ContactDetailActivity.class);
            intent.putExtra("pageStatus", "EDITPAGE");
            intent.putExtra("contactId", recordId);
            intent.putExtra("pageEdit", "contactPageEdit");
            intent.putExtra("flowStepId", flowStepId);
            intent.putExtra("workFlowRelativeId", accountId);
            startActivityForResult(intent, 9997);
        } else {
            Intent intent = new Intent(AccountHomePageActivity.this, GenericActivity.class);
            intent.putExtra("entityName", entityName);
            intent.putExtra("entityId", recordId);
            intent.putExtra("flowStepId", flowStepId);
            intent.putExtra("workFlowRelativeId", accountId);
            intent.putExtra("pageStatus", "EDITPAGE");
            startActivityForResult(intent, 9998);
        }
    }

    /**
     * Loads the menu setup for this account, sets the header name and builds pageMenus, then loads
     * the home layout. It runs at startup and again after an assign through reloadPrivileges, so
     * the tab lists are recreated each time instead of appended to. On an error response or
     * failure the loading dialog is dismissed and no pages are built.
     */
    private void loadCustomMenu() {

        RequestParams params = new RequestParams();
        params.put("entityName", "Account");
        params.put("entityId", accountId);

        HttpUtils.post("mobileApp/getCustomMenu", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    DialogUtils.dismissLoadingDialog();
                } else {
                    RecordCustomMenuEntity customMenuEntity = JsonUtils.fromJson(response, new TypeToken<RecordCustomMenuEntity>() {
                    });
                    relateItemsMap = customMenuEntity.getRelateItemsMap();
                    recordMenus = customMenuEntity.getRecordMenu();
                    showMenus = customMenuEntity.getShowMenu();
                    showMenuCriteria = customMenuEntity.getShowMenuCriteria();
                    referenceFieldNames = customMenuEntity.getReferenceFieldNameMap();
                    accountName = customMenuEntity.getShowLabel();
                    accountNameText.setText(accountName);
                    // Fresh lists on each call, so a reload after reassignment starts with empty
                    // slots; assignRecords empties pageViews for the same reason.
                    pageMenus = new ArrayList<Menu>();
                    pageMenuNames = new ArrayList<String>();
                    pageViewTypes = new HashMap<String, String>();

                    for (Menu menu : showMenus) {
                        // The Account menu with this label is left out of the tab list.
                        if ("Account".equals(menu.getMenuName()) && "资料".equals(menu.getMenuLabel())) {
                            continue;
                        }

                        pageMenus.add(menu);
                    }

                    // The progress axis is appended after all server menus, under the name that
                    // loadMenuPage and replacePageView match.
                    if (progressAxis != null && progressAxis.getPoints() != null && progressAxis.getPoints().size() > 0) {
                        Menu menu = new Menu("ProgressAxis", "进度轴", "");
                        pageMenus.add(menu);
                    }

                    // Must run after pageMenus is filled, because its view callback calls
                    // showPages, which reads pageMenus.
                    loadCustomizableLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                DialogUtils.dismissLoadingDialog();
            }
        });
    }

    /**
     * Asks the server for record counts of all tab menus and writes them to the slot texts by
     * position. Names are comma-joined, e.g. [Activity, Contact, Attachment] gives
     * "Activity,Contact,Attachment". For slot 4, a non-empty entityName makes the count of that
     * entity win, because slot 4 may show an overflow menu. On a network failure the count in the
     * event is used instead.
     */
    private void queryRecordCounts(List<Menu> menus, final String entityName, final CustomizableHomeNumber customizableHomeNumber) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        for (Menu menu : menus) {
            if (i > 0) {
                stringBuffer.append(",");
            }

            stringBuffer.append(menu.getMenuName());
            i++;
        }

        final List<Menu> finalMenus = menus;
        RequestParams params = new RequestParams();
        params.put("id", accountId);
        params.put("recordCounts", stringBuffer.toString());

        HttpUtils.post("mobileApp/queryRecordCount", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("queryRecordCount", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {

                    Map<String, Integer> data = JsonUtils.fromJson(response, new TypeToken<Map<String, Integer>>() {
                    });

                    for (String key : data.keySet()) {
                        // Keys are matched against menu positions; with the else-if chain, a name
                        // that appears in more than one slot only updates the first of them.
                        if (pageMenus.size() >= 1 && key.equals(finalMenus.get(0).getMenuName())) {
                            int count0 = data.get(key);
                            setCountText(activitiesNumber, count0);
                        } else if (pageMenus.size() >= 2 && key.equals(finalMenus.get(1).getMenuName())) {
                            int count1 = data.get(key);
                            setCountText(contactsNumber, count1);
                        } else if (pageMenus.size() >= 3 && key.equals(finalMenus.get(2).getMenuName())) {
                            int count2 = data.get(key);
                            setCountText(fileNumber, count2);
                        } else if (pageMenus.size() >= 4 && key.equals(finalMenus.get(3).getMenuName())) {
                            int count3 = data.get(key);

                            // entityName is non-empty only when the event came from the slot-4
                            // entity, so slot 4 shows that entity's count.
                            if (entityName != null && !"".equals(entityName)) {
                                count3 = data.get(entityName);
                            }

                            // With exactly four menus tab 4 is an ordinary tab and always shows
                            // its count; with more, the count replaces the overflow icon only
                            // while an overflow entity fills slot 4.
                            if (pageMenus.size() == 4) {
                                moreIcon.setVisibility(View.GONE);
                                moreNumber.setVisibility(View.VISIBLE);
                                moreNumber.setText(count3 + "");
                            } else {
                                if (fourthPageReplaced) {
                                    moreIcon.setVisibility(View.GONE);
                                    moreNumber.setVisibility(View.VISIBLE);
                                    moreNumber.setText(count3 + "");
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Falls back to the number carried by the event.
                updateMenuCount(customizableHomeNumber);
            }
        });
    }

    /**
     * Looks up all views once; the fields are used by callbacks that run later.
     */
    private void bindViews() {
        viewPagerTitle = (LinearLayout) findViewById(R.id.account_home_page_activity_viewpager_title);

        backImage = (ImageView) findViewById(R.id.account_home_page_back_img); // 返回按钮
        homeButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_home_btn);
        accountNameText = (TextView) findViewById(R.id.account_home_page_activity_account_contacts_name);
        contactsButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_contacts_btn);
        activitiesButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_activities_btn);
        fileButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_file_btn);
        moreButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_account_more_btn);
        viewPager = (ViewPager) findViewById(R.id.account_home_page_activity_viewPager);

        contactsLabel = (TextView) findViewById(R.id.account_home_page_activity_account_contacts_label);
        activitiesLabel = (TextView) findViewById(R.id.account_home_page_activity_account_activities_label);
        fileLabel = (TextView) findViewById(R.id.account_home_page_activity_account_file_title);
        moreLabel = (TextView) findViewById(R.id.account_home_page_activity_account_more_title);

        contactsNumber = (TextView) findViewById(R.id.account_home_page_activity_account_contacts_number);
        activitiesNumber = (TextView) findViewById(R.id.account_home_page_activity_account_activities_number);
        fileNumber = (TextView) findViewById(R.id.account_home_page_activity_account_file_number);
        moreNumber = (TextView) findViewById(R.id.account_home_page_activity_account_more_number);
        moreIcon = (GoogleIconTextView) findViewById(R.id.account_home_page_activity_account_more_number_gtv);

        newButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_new_btn);
        actionButton = (RelativeLayout) findViewById(R.id.account_home_page_activity_more_btn);

        menusLayout = (LinearLayout) findViewById(R.id.account_home_page_activity_menus_lay);
        oneMenuLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_one_menu_lay);
        twoMenuLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_two_menu_lay);
        thirdMenuLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_third_menu_lay);
        fourMenuLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_four_menu_lay);

        auditFlowLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_audit_flow_layout);
        auditMarquee = (MarqueeView) findViewById(R.id.account_home_page_activity_audit_flow_marquee_view);
        workFlowLayout = (RelativeLayout) findViewById(R.id.account_home_page_activity_work_flow_layout);
        workFlowListView = (HorizontalListView) findViewById(R.id.account_home_page_activity_work_flow_layout_horizontal_listview);
    }

    /**
     * Tab buttons each get their own TabClickListener; toolbar buttons share one, which dispatches
     * by view id.
     */
    private void bindClickListeners() {
        // 设置顶部标签按钮
        homeButton.setOnClickListener(new TabClickListener());
        contactsButton.setOnClickListener(new TabClickListener());
        activitiesButton.setOnClickListener(new TabClickListener());
        fileButton.setOnClickListener(new TabClickListener());
        moreButton.setOnClickListener(new TabClickListener());
        // 设置底部工具栏按钮
        ToolbarClickListener toolbarClickListener = new ToolbarClickListener();
        newButton.setOnClickListener(toolbarClickListener);
        actionButton.setOnClickListener(toolbarClickListener);
        backImage.setOnClickListener(toolbarClickListener);
        auditFlowLayout.setOnClickListener(toolbarClickListener);

        // A touch down on the marquee opens the audit flow; returning false leaves the rest of the
        // gesture to the marquee.
        auditMarquee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        openAuditFlow(v);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
    }

    // Load the custom layout
    private void loadCustomizableLayout() {
        // Asks the shared layout loader for the read-only account page. The view callback stores
        // it as page 0 and starts showPages; the entity callback reads the comment and audit flags
        // and the form data; errors toast unless an assign reload is in progress.
        CustomizableLayoutActivity.showReadOnlyPage(this, "Account", accountId, new ViewCallback() {
            @Override
            public void onViewReady(View view) {

                // Clears the assign flag so later errors show again.
                assignedFlag = false;
                homeView = view;
                showPages();
            }
        }, new CustomizableLayoutActivity.JsonEntityCallback() {
            @Override
            public void onEntityLoaded(CustomizableLayoutJsonEntity jsonEntity) {
                try {
                    useComment = jsonEntity.getUseComment();
                    useAuditFlow = jsonEntity.getUseAuditFlow();
                    if (useAuditFlow) {
                        // After an assign, one audit reload is skipped and the flag cleared, so
                        // the next layout load fetches histories again.
                        if (!refreshAfterAssign) {
                            loadAuditHistories();
                        } else {
                            refreshAfterAssign = false;
                        }
                    }
                    // The data map is converted to JSON text and parsed, so formData holds the
                    // record's field values.
                    Map<String, String> initDataMap = jsonEntity.getData();
                    String json = JsonUtils.toJson(initDataMap);
                    formData = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null, new CustomizableLayoutActivity.ErrorCallback() {
            @Override
            public void onError(String message) {
                if (assignedFlag) {
                    return;
                }

                ToastUtils.show(AccountHomePageActivity.this, message);
            }
        });
    }

    /**
     * Loads the audit history, keeps the raw response for openAuditFlow, and puts a summary view
     * built from the last entry of "histories" into the marquee. Callers that reload clear
     * auditResultLayout first.
     */
    private void loadAuditHistories() {
        RequestParams params = new RequestParams();
        params.put("id", accountId);

        HttpUtils.post("mobileAudit/getAuditHistories", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                    return;
                }

                try {
                    auditFlowResponse = response;
                    JSONObject responseJson = new JSONObject(response);
                    List<JSONObject> historyJsons = JsonUtils.toJsonObjectList(responseJson.getJSONArray("histories"));

                    if (historyJsons != null && historyJsons.size() > 0) {
                        // The last element of the array is the entry the summary is built from.
                        JSONObject history = historyJsons.get(historyJsons.size() - 1);
                        View view = buildAuditFlowView(history, responseJson);
                        if (view != null) {
                            auditFlowLayout.setVisibility(View.VISIBLE);
                            auditMarquee.setViewMargin(1);
                            auditMarquee.addMarqueeView(view);
                        }
                    } else {
                        // With no histories, null input leaves recordCurrState at 4, which builds
                        // the waiting-to-submit view.
                        View view = buildAuditFlowView(null, null);
                        if (view != null) {
                            auditFlowLayout.setVisibility(View.VISIBLE);
                            auditMarquee.setViewMargin(1);
                            auditMarquee.addMarqueeView(view);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the audit summary view. recordCurrState defaults to 4 when there is no history. The
     * last auditor's name and the next auditors are read from the history entry; the next auditors
     * are joined by commas. Example: next auditors A and B build "A,B," and the trailing comma is
     * cut to give "A,B". Returns null only if reading the JSON or inflating fails; later errors
     * are logged and the partly filled view is returned.
     */
    private View buildAuditFlowView(JSONObject lastHistory, JSONObject response) {
        View view = null;
        RelativeLayout.LayoutParams layoutParams = null;

        TextView previousStepAuditerName = null;
        TextView previousStepState = null;
        TextView previousStepName = null;
        TextView currentName = null;
        TextView currentState = null;
        TextView stepName = null;
        TextView auditFlowResultText1 = null;
        TextView auditFlowResultText2 = null;
        LinearLayout previousStepLayout = null;

        String currentAuditers = "";
        String currentAuditerName = "";
        int recordCurrState = 4;

        try {
            if (lastHistory != null && response != null) {
                recordCurrState = response.getInt("recordCurrState");

                if (!lastHistory.isNull("auditer")) {
                    JSONObject auditer = lastHistory.getJSONObject("auditer");
                    currentAuditerName = auditer.getString("userName");
                }

                if (!lastHistory.isNull("nextAuditers")) {
                    JSONArray nextAuditers = lastHistory.getJSONArray("nextAuditers");
                    List<JSONObject> nextAuditerList = JsonUtils.toJsonObjectList(nextAuditers);
                    for (JSONObject nextAuditer : nextAuditerList) {
                        currentAuditers += nextAuditer.get("userName") + ",";
                    }
                    // Removes the trailing comma, but only when at least one name was added.
                    if (currentAuditers.length() > 0) {
                        currentAuditers = currentAuditers.substring(0, currentAuditers.length() - 1);
                    }
                }
            }

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view = LayoutInflater.from(this).inflate(R.layout.custom_audit_flow_result_layout, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            auditResultLayout = (LinearLayout) view.findViewById(R.id.custom_audit_flow_result_layout);
            previousStepLayout = (LinearLayout) view.findViewById(R.id.custom_audit_flow_previous_step_layout);
            previousStepName = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_text);
            previousStepAuditerName = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_auditers_name);
            previousStepState = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_previous_step_state);
            stepName = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
            currentName = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
            currentState = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
            auditFlowResultText1 = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_one_text);
            auditFlowResultText2 = (TextView) view.findViewById(R.id.custom_audit_flow_result_layout_two_text);

            stepName.setMaxWidth(DensityUtils.dipToPx(this, 60));
            currentName.setMaxWidth(DensityUtils.dipToPx(this, 70));

            // States 0, 1, -2 and 3 with at least one next auditor count as pending: the view
            // shows the last auditor and result, then the next step and its auditors as waiting.
            // Everything else hides the previous-step row and shows a single final state.
            if ((recordCurrState == 0 || recordCurrState == 1 || recordCurrState == -2 || recordCurrState == 3) && currentAuditers != null && !"".equals(currentAuditers)) {
                hasPendingAudit = true;
                previousStepLayout.setVisibility(View.VISIBLE);
                previousStepAuditerName.setText(currentAuditerName);
                setAuditStateStyle(lastHistory.getInt("auditState"), previousStepState);
                previousStepState.setText(lastHistory.getString("auditStateLabel"));
                stepName.setText(lastHistory.getString("nextStepName"));
                currentName.setText(currentAuditers);
                currentState.setText("待审核");
            } else {
                hasPendingAudit = false;
                previousStepLayout.setVisibility(View.GONE);
                stepName.setVisibility(View.GONE);
                auditFlowResultText1.setVisibility(View.GONE);

                auditFlowResultText2.setText(" 由 ");

                // State 4 (also the default with no history) shows the owner label with the
                // waiting-to-submit style and never reads lastHistory; other states show the last
                // auditor and that entry's state label and style.
                if (recordCurrState == 4) {
                    currentName.setText("所属用户");
                    currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
                    currentState.setText("待提交");
                } else {
                    currentName.setText(currentAuditerName);
                    setAuditStateStyle(lastHistory.getInt("auditState"), currentState);
                    currentState.setText(lastHistory.getString("auditStateLabel"));
                }
            }

            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Maps an audit state code to a background; codes 2 and 5 share the cancel background, and a
     * code with no case keeps the current background. The 2dp padding is applied in every case.
     */
    private void setAuditStateStyle(int auditState, TextView currentState) {
        switch(auditState) {
            case 0:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_submitted_bg);
                break;
            case -1:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
                break;
            case -2:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
                break;
            case 1:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
                break;
            case 2:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
                break;
            case 3:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_reconsider_bg);
                break;
            case 4:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
                break;
            case 5:
                currentState.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
                break;
        }
        int padding = DensityUtils.dipToPx(this, 2);
        currentState.setPadding(padding, padding, padding, padding);
    }

    /**
     * With no menus it goes straight to setupPages, which then holds only the home page; otherwise
     * slots are built one by one from slot 1.
     */
    protected void showPages() {

        if (pageMenus.size() > 0) {
            menusLayout.setVisibility(View.VISIBLE);
            openOnePage();
        } else {
            setupPages();
        }
    }

    private void openOnePage() {
        Menu menu = pageMenus.get(0);
        openMenuPage(menu, "onePageView", 1);
    }

    protected void openTwoPage() {
        Menu menu = pageMenus.get(1);
        openMenuPage(menu, "twoPageView", 2);
    }

    protected void openThreePage() {
        Menu menu = pageMenus.get(2);
        openMenuPage(menu, "threePageView", 3);
    }

    protected void openFourPage() {
        Menu menu = pageMenus.get(3);
        openMenuPage(menu, "fourPageView", 4);
    }

    /**
     * Records which slot the menu holds, then builds it: names starting with "e__" always use the
     * generic record list, other names go through loadMenuPage.
     */
    private void openMenuPage(final Menu menu, final String pageViewType, final int pageIndex) {
        pageViewTypes.put(menu.getMenuName(), pageViewType);
        if (menu.getMenuName().startsWith("e__")) {
            openCustomPage(menu.getMenuName(), pageIndex);
        } else {
            loadMenuPage(menu.getMenuName(), pageIndex);
        }
    }

    /**
     * Builds a generic record list from the menu's criteria template, e.g. "accountId='%s'" with
     * id "A1" gives "accountId='A1'". The view arrives later through the callback, which continues
     * the slot chain with setPageView.
     */
    private void openCustomPage(String entityName, final int pageIndex) {
        String criteria = String.format(showMenuCriteria.get(entityName), accountId);

        RecordListViewBuilder builder = new RecordListViewBuilder(this, criteria, entityName, null);
        builder.setViewCallback(new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                setPageView(pageIndex, view);
            }
        });
    }

    /**
     * Built-in entities are built at once; any other name falls back to the generic list, whose
     * asynchronous callback continues the chain, so this method returns without calling
     * setPageView.
     */
    private void loadMenuPage(String entityName, final int pageIndex) {
        View view = null;
        if ("Contact".equals(entityName)) {
            view = buildContactView(entityName);
        } else if ("Activity".equals(entityName)) {
            view = buildActivityView(entityName);
        } else if ("Task".equals(entityName)) {
            view = buildTaskView(entityName);
        } else if ("Approval".equals(entityName)) {
            view = buildApprovalView(entityName);
        } else if ("Attachment".equals(entityName)) {
            view = buildAttachmentView(entityName);
        } else if ("Account".equals(entityName)) {
            view = buildAccountView(entityName);
        } else if ("ProgressAxis".equals(entityName)) {
            view = buildProgressAxisView(entityName);
        } else {
            openCustomPage(entityName, pageIndex);
            return;
        }

        setPageView(pageIndex, view);
    }

    /**
     * Stores the view in the slot's field and either starts the next slot or ends with setupPages,
     * so slots are built strictly one after another and setupPages runs once per chain. Example:
     * two menus, slot 1 opens slot 2, and slot 2 sees size 2, not more than 2, and calls
     * setupPages.
     */
    private void setPageView(int pageIndex, View view) {
        if (pageIndex == 1) {
            activitiesView = view;
            if (pageMenus.size() > 1) {
                openTwoPage();
            } else {
                setupPages();
            }
        } else if (pageIndex == 2) {
            contactsView = view;
            if (pageMenus.size() > 2) {
                openThreePage();
            } else {
                setupPages();
            }
        } else if (pageIndex == 3) {
            filesView = view;
            if (pageMenus.size() > 3) {
                openFourPage();
            } else {
                setupPages();
            }
        } else if (pageIndex == 4) {
            moreView = view;
            setupPages();
        }
    }

    /**
     * Synchronous version of the generic list, used when refreshing or opening an overflow menu.
     * An entity without a criteria template gets a plain no-data text view.
     */
    private View buildCriteriaView(String entityName) {
        String formatCriteria = showMenuCriteria.get(entityName);
        View noDataCard = null;
        if (formatCriteria == null) {
            LayoutInflater inflater = LayoutInflater.from(this);

            // Only the TextView is taken from the inflated layout and returned as the page.
            TextView noDataRemind = (TextView) inflater.inflate(R.layout.page_no_data_tips, null).findViewById(R.id.page_no_data_remind);
            noDataCard = noDataRemind;
            noDataRemind.setText("暂无数据");
        } else {
            String criteria = String.format(formatCriteria, accountId);
            RecordListViewBuilder builder = new RecordListViewBuilder(this, criteria, entityName, null);
            noDataCard = builder.build();
        }

        return noDataCard;
    }

    /**
     * Contacts of this account ordered by name, e.g. id "A1" gives "accountId = 'A1' order by
     * contactName asc".
     */
    private View buildContactView(String entityName) {
        String criteriaTemplate = "accountId = '%s'";
        String criteria = String.format(criteriaTemplate, accountId);
        criteria = String.format(contactQueryFormat, criteria);

        ContactListBuilder builder = new ContactListBuilder(this, criteria, entityName);
        View contactView = builder.build();
        return contactView;
    }

    /**
     * Uses the Account criteria template from the menu setup, filled with accountId.
     */
    private View buildAccountView(String entityName) {
        String formatCriteria = showMenuCriteria.get(entityName);
        String criteria = String.format(formatCriteria, accountId);
        AccountFieldsView accountFieldsView = new AccountFieldsView(this, criteria, entityName);
        return accountFieldsView.build();
    }

    private MarqueeView auditMarquee;
    /**
     * The builder gets the ViewPager and the loaded progressAxis.
     */
    private View buildProgressAxisView(String entityName) {
        ProgressAxisView progressAxisView = new ProgressAxisView(this, "", entityName, viewPager);
        progressAxisView.setProgressAxis(progressAxis);
        return progressAxisView.build();
    }

    private View buildAttachmentView(String entityName) {

        // Attachments of activities or approvals linked to this account, or attached directly to
        // the account; all three %s are filled with accountId.
        String criteriaTemplate = " " +
                "(exists Activity[activityId=^.objectId and accountId='%s']) " +
                "  or " +
                "(exists Approval[approvalId=^.objectId and accountId='%s']) " +
                "or " +
                "(objectId = '%s') ";

        String criteria = String.format(criteriaTemplate, accountId, accountId, accountId);
        // The builder is kept in attachmentView, so a later rebuild replaces the reference.
        attachmentView = new AttachmentListBuilder(this, criteria, entityName);

        return attachmentView.build();
    }

    private View buildApprovalView(String entityName) {

        // Approvals of this account, newest first.
        String criteria = String.format(" accountId='%s' order by createdOn desc ", accountId);

        approvalView = new ApprovalListBuilder(this, criteria, entityName);
        return approvalView.build();
    }

    private View buildActivityView(String entityName) {

        // %1$s reuses the one argument for both accountId and relateId; system type codes 3 to 6
        // are left out, and results are newest first.
        String criteriaTemplate = "(1=1) and " +
                "(accountId='%1$s' or relateId='%1$s') and " +
                " {(systemTypeCode not in (3,4,5,6) )} " +
                " order by createdOn desc ";

        String criteria = String.format(criteriaTemplate, accountId);
        activityView = new ActivityListBuilder(this, criteria, entityName);
        return activityView.build();
    }

    private View buildTaskView(String entityName) {
        // Same account match as the activity list, limited to systemTypeCode 4.
        String criteriaTemplate = "(1=1) and " +
                "(accountId='%1$s' or relateId='%1$s') and " +
                "systemTypeCode=4 " +
                " order by createdOn desc ";
        String criteria = String.format(criteriaTemplate, accountId);
        TaskListBuilder taskListBuilder = new TaskListBuilder(this, criteria, entityName);
        return taskListBuilder.build();
    }

    /**
     * Appends the home page and one page per slot to pageViews, labels and tags the visible tabs,
     * installs a new adapter and selects the page from the "currentViewPagerIndex" extra or page
     * 0. The tags set here become lastEntityName when tabs are used. The loading dialog is
     * dismissed here at the end of every successful chain.
     */
    private void setupPages() {
        // The list is appended to, not replaced, so a second chain relies on assignRecords having
        // cleared it.
        pageViews.add(homeView);

        if (pageMenus.size() > 0) {
            menusLayout.setVisibility(View.VISIBLE);

            // Only cases 1 to 4 exist, so menus beyond four add no page here and are reached
            // through the overflow popup.
            for (int i = 1; i <= pageMenus.size(); i++) {

                switch (i) {
                    case 1:
                        oneMenuLayout.setVisibility(View.VISIBLE);
                        activitiesLabel.setText(pageMenus.get(0).getMenuLabel());
                        activitiesButton.setTag(pageMenus.get(0).getMenuName());
                        pageMenuNames.add(pageMenus.get(0).getMenuName());
                        pageViews.add(activitiesView);
                        break;

                    case 2:
                        twoMenuLayout.setVisibility(View.VISIBLE);
                        contactsLabel.setText(pageMenus.get(1).getMenuLabel());
                        contactsButton.setTag(pageMenus.get(1).getMenuName());
                        pageMenuNames.add(pageMenus.get(1).getMenuName());
                        pageViews.add(contactsView);
                        break;

                    case 3:
                        thirdMenuLayout.setVisibility(View.VISIBLE);
                        fileLabel.setText(pageMenus.get(2).getMenuLabel());
                        fileButton.setTag(pageMenus.get(2).getMenuName());
                        pageMenuNames.add(pageMenus.get(2).getMenuName());
                        pageViews.add(filesView);
                        break;

                    case 4:
                        fourMenuLayout.setVisibility(View.VISIBLE);
                        // The menu's label replaces the tab-4 label only with exactly four menus;
                        // with more, tab 4 keeps its layout label and acts as the overflow entry,
                        // and its name is never added to pageMenuNames.
                        if (pageMenus.size() == 4) {
                            moreLabel.setText(pageMenus.get(3).getMenuLabel());
                        }
                        pageViews.add(moreView);
                        break;
                }
            }
        }

        PageViewAdapter pageViewAdapter = new PageViewAdapter(pageViews);
        viewPager.setAdapter(pageViewAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Lets a caller open the screen on a given page.
        if (getIntent().hasExtra("currentViewPagerIndex")) {
            viewPager.setCurrentItem(getIntent().getIntExtra("currentViewPagerIndex", 0));
        } else {
            viewPager.setCurrentItem(0);
        }
        DialogUtils.dismissLoadingDialog();
    }

    /**
     * Opens account editing without asking for a result, so nothing on this screen is refreshed
     * from its reply.
     */
    public void edit(View v) {
        Intent intent = new Intent(AccountHomePageActivity.this, AccountDetailActivity.class);
        intent.putExtra("pageStatus", "EDITPAGE");
        intent.putExtra("accountId", accountId);
        startActivity(intent);
    }

    /**
     * Shows the create popup. It uses the server's recordMenus when present, else a default of
     * event types, four approval types and one entry per related item, each group led by a
     * splitter. A click is matched by the tapped view's tag text: the event labels map to codes 1,
     * 2, 4, 7, 8 and 9, and the approval labels map to types 1, 5, 6 and 7. Contact, file and
     * related-entity creation are then checked by separate tests.
     */
    private void showNewMenu(View view) {

        List<RecordMenu> recordMenu = new ArrayList<RecordMenu>();
        if (recordMenus.size() > 0) {
            recordMenu.addAll(recordMenus);
        } else {
            recordMenu.add(new RecordMenu("freshSplitter", "0", true));
            recordMenu.add(new RecordMenu(getString(R.string.phone_text), "fresh", false));
            recordMenu.add(new RecordMenu(getString(R.string.visit_text), "fresh", false));
            recordMenu.add(new RecordMenu(getString(R.string.online), "fresh", false));
            recordMenu.add(new RecordMenu(getString(R.string.email), "fresh", false));
            recordMenu.add(new RecordMenu(getString(R.string.other_text), "fresh", false));

            recordMenu.add(new RecordMenu("approvalSplitter", "0", true));
            recordMenu.add(new RecordMenu(getString(R.string.home_page_normal_approval), "approval", false));
            recordMenu.add(new RecordMenu(getString(R.string.home_page_expense_approval), "approval", false));
            recordMenu.add(new RecordMenu(getString(R.string.home_page_quote_approval), "approval", false));
            recordMenu.add(new RecordMenu(getString(R.string.home_page_offer_approval), "approval", false));

            recordMenu.add(new RecordMenu("otherSplitter", "0", true));
            // Default related entries use the label as menu name; the click handler maps it back
            // to an entity through relateItemsMap.
            for (String key : relateItemsMap.keySet()) {
                recordMenu.add(new RecordMenu(key, "korrelat", false));
            }
        }

        QuickActionPopup.showRecordMenu(view.getContext(), view, recordMenu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals(getString(R.string.phone_text))) {
                    openEventPage(1, getString(R.string.phone_text), "", false);
                } else if (v.getTag().equals(getString(R.string.visit_text))) {
                    openEventPage(2, getString(R.string.visit_text), "", false);
                } else if (v.getTag().equals(getString(R.string.task))) {     //添加任务
                    openEventPage(4, getString(R.string.task), "", true);
                } else if (v.getTag().equals(getString(R.string.other_text))) {
                    openEventPage(7, getString(R.string.other_text), "", false);
                } else if (v.getTag().equals(getString(R.string.online))) {
                    openEventPage(8, getString(R.string.online), "", false);
                } else if (v.getTag().equals(getString(R.string.email))) {
                    openEventPage(9, getString(R.string.email), "", false);
                } else if (v.getTag().equals(getString(R.string.home_page_normal_approval))) {
                    openApprovalPage(1);
                } else if (v.getTag().equals(getString(R.string.home_page_expense_approval))) {
                    openApprovalPage(5);
                } else if (v.getTag().equals(getString(R.string.home_page_quote_approval))) {
                    openApprovalPage(6);
                } else if (v.getTag().equals(getString(R.string.home_page_offer_approval))) {
                    openApprovalPage(7);
                } else {
                    // A server item under "fresh" that matched no fixed label opens an event with
                    // that item's own type code.
                    for (RecordMenu rMenu : recordMenus) {
                        if (!rMenu.isParent() && v.getTag().equals(rMenu.getMenuLabel()) && "fresh".equals(rMenu.getParentId())) {
                            openEventPage(rMenu.getEventTypeCode(), rMenu.getMenuLabel(), "", false);
                        }
                    }
                }

                // Plain if, not else-if, so every tap also reaches this check and the ones below;
                // only a tag equal to the contact label creates a contact, and only with
                // canCreateContact.
                if (v.getTag().equals(getString(R.string.contact_text))) {
                    if (canCreateContact) {
                        lastEntityName = "Contact";
                        Intent contactsIntent = new Intent(AccountHomePageActivity.this, ContactDetailActivity.class);
                        //传客户ID到联系人页面
                        contactsIntent.putExtra("accountId", accountId);
                        contactsIntent.putExtra("accountName", accountName);
                        contactsIntent.putExtra("pageStatus", "NEWPAGE");
                        contactsIntent.putExtra("pageEdit", "contactNewEdit");
                        startActivityForResult(contactsIntent, 2060);
                        ActivityTransitions.enter(AccountHomePageActivity.this);
                    } else {
                        ToastUtils.show(AccountHomePageActivity.this, R.string.no_privileges);
                    }
                }

                // The file picker is opened for this account with the current user as creator;
                // result code 1005 on request 2070 refreshes the attachment page.
                if (v.getTag().equals(getString(R.string.file_text))) {
                    lastEntityName = "Attachment";
                    Intent intent = new Intent(AccountHomePageActivity.this, LocalFilesActivity.class);
                    intent.putExtra("attachParam", "viewGraphAttach");
                    intent.putExtra("activityId", accountId);
                    intent.putExtra("createdBy", WiseApplication.getCurrentUserId());
                    startActivityForResult(intent, 2070);
                }

                // With server menus, a non-parent "korrelat" item creates the entity in its
                // menuId; with the default menu, the label's value in relateItemsMap names the
                // entity. Contact is left out in both cases because it has its own branch above.
                if (recordMenus.size() > 0) {
                    for (RecordMenu rMenu : recordMenus) {
                        if (!rMenu.isParent()
                                && "korrelat".equals(rMenu.getParentId())
                                && !rMenu.getMenuLabel().equals(getString(R.string.contact_text))
                                && v.getTag().equals(rMenu.getMenuLabel())) {
                            openCreateEntity(rMenu.getMenuId());
                        }
                    }
                } else {
                    for (String menuLabel : relateItemsMap.keySet()) {
                        if (!menuLabel.equals(getString(R.string.contact_text)) && v.getTag().equals(menuLabel)) {
                            openCreateEntity(relateItemsMap.get(menuLabel));
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a related record prefilled with this account: each reference field gets
     * "<field>-value" set to accountId and "<field>" set to accountName. Example: field
     * "accountId", id "A1", name "Acme" gives {"accountId-value": "A1", "accountId": "Acme"}.
     * Unlike buildInitData, the display value is the name, not the id.
     */
    private void openCreateEntity(String entityName) {
        Map<String, String> initDataMap = new HashMap<String, String>();

        if (!"".equals(accountId) && accountId != null) {
            if (referenceFieldNames.containsKey(entityName)) {
                List<String> fieldNames = referenceFieldNames.get(entityName);
                for (String fieldName : fieldNames) {
                    initDataMap.put(fieldName + "-value", accountId);
                    initDataMap.put(fieldName, accountName);
                }
            }
        }

        SerializableMap myMap = new SerializableMap();
        myMap.setMap(initDataMap);
        if ("Account".equals(entityName)) {
            // Creating an account here also needs contact-create rights, because the target screen
            // creates both.
            if (canCreateAccount && canCreateContact) {
                Intent createAccountIntent = new Intent(AccountHomePageActivity.this, AccountContactCompositeCreateActivity.class);
                createAccountIntent.putExtra("pageStatus", "NEWPAGE");
                createAccountIntent.putExtra("initFormWithDataFlag", "true");  // 从其他地方传入数据，初始化表单布局
                createAccountIntent.putExtra("initFormLinkedAccountFlag", "true");  // 关联当前客户
                createAccountIntent.putExtra("relativeId", accountId);

                Bundle bundle = new Bundle();
                bundle.putSerializable("initData", myMap);
                createAccountIntent.putExtras(bundle);
                startActivityForResult(createAccountIntent, 2017);
                ActivityTransitions.enter(this);
            } else {
                ToastUtils.show(this, R.string.no_privileges);
            }
        } else {
            Intent createCommonIntent = new Intent(AccountHomePageActivity.this, GenericActivity.class);
            createCommonIntent.putExtra("entityName", entityName);
            createCommonIntent.putExtra("relativeId", accountId);

            Bundle bundle = new Bundle();
            bundle.putSerializable("entityData", myMap);
            createCommonIntent.putExtras(bundle);
            createCommonIntent.putExtra("pageStatus", "NEWPAGE");
            startActivityForResult(createCommonIntent, 9999);
        }
    }

    /**
     * Resets every tab label and count to grey, not bold, then marks the given label and number in
     * blue and bold; null arguments leave all tabs grey, as for page 0.
     */
    private void highlightTabs(TextView labelText, TextView numText, ImageView imageView, Integer imageResId) {
        // 清空已导航标签数据和样式
        viewPagerTitle.setBackgroundResource(R.color.dark_gray_bg);

        // back to init
        contactsLabel.setTextColor(Color.parseColor("#717F95"));
        contactsLabel.getPaint().setFakeBoldText(false);
        contactsNumber.setTextColor(Color.parseColor("#717F95"));
        contactsNumber.getPaint().setFakeBoldText(false);
        activitiesLabel.setTextColor(Color.parseColor("#717F95"));
        activitiesLabel.getPaint().setFakeBoldText(false);
        activitiesNumber.setTextColor(Color.parseColor("#717F95"));
        activitiesNumber.getPaint().setFakeBoldText(false);
        fileLabel.setTextColor(Color.parseColor("#717F95"));
        fileLabel.getPaint().setFakeBoldText(false);
        fileNumber.setTextColor(Color.parseColor("#717F95"));
        fileNumber.getPaint().setFakeBoldText(false);
        moreLabel.setTextColor(Color.parseColor("#717F95"));
        moreLabel.getPaint().setFakeBoldText(false);
        moreNumber.setTextColor(Color.parseColor("#717F95"));
        moreNumber.getPaint().setFakeBoldText(false);
        moreIcon.setTextColor(Color.parseColor("#717F95"));
        moreIcon.getPaint().setFakeBoldText(false);

        if (labelText != null) {
            labelText.setTextColor(Color.parseColor("#4FC1E9"));
            labelText.getPaint().setFakeBoldText(true);
        }

        if (numText != null) {
            numText.setTextColor(Color.parseColor("#4FC1E9"));
            numText.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * Decides from the stored audit response what a tap on the audit area does. A record in state
     * 4, or one with no state, no step and no first history, gets the list of flows to submit
     * into; anything else opens the history list with request 3110, whose RESULT_OK reloads the
     * marquee.
     */
    private void openAuditFlow(View v) {
        JSONObject responseJson = null;
        try {
            responseJson = new JSONObject(auditFlowResponse);
            JSONArray historyJsons = responseJson.getJSONArray("histories");

            // The null checks come before getInt because a missing state or step means no flow was
            // ever started.
            if ((!responseJson.isNull("recordCurrState") && responseJson.getInt("recordCurrState") == 4) ||
                    (responseJson.isNull("recordCurrState") && responseJson.isNull("recordCurrStep") &&
                            (historyJsons.isNull(0) || historyJsons.length() < 0))) {

                loadAuditFlowOptions(v);
            } else {

                Intent intent = new Intent(AccountHomePageActivity.this, GenericAuditFlowListActivity.class);
                intent.putExtra("recordId", accountId);
                intent.putExtra("entityName", "Account");
                intent.putExtra("auditFlowResponse", auditFlowResponse);
                startActivityForResult(intent, 3110);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action menu in a fixed order with "------" separators: comment only when
     * useComment, edit and delete always, assign and share only with the matching privilege, the
     * organization chart always, and the high-seas transfer only when high seas were loaded.
     * Example: no comment, assign allowed, share not, no high seas gives [edit, delete, ------,
     * assign, ------, org chart]. Clicks are matched by item text, and edit, delete, assign and
     * share check their privilege again.
     */
    private void showMoreMenu(View view) {

        moreMenuItems = new ArrayList<String>();
        if (useComment) {
            moreMenuItems.add(getString(R.string.comment));
            moreMenuItems.add("------");
        }
        moreMenuItems.add(getString(R.string.edit_record));
        moreMenuItems.add(getString(R.string.event_view_graph_activity_edit_delete));
        // Both items were just added, so this separator is always appended.
        if (moreMenuItems.contains(getString(R.string.edit_record)) || moreMenuItems.contains(getString(R.string.event_view_graph_activity_edit_delete))) {
            moreMenuItems.add("------");
        }
        if (canAssignAccount) {
            moreMenuItems.add(getString(R.string.home_page_distribution));
        }
        if (canShareAccount) {
            moreMenuItems.add(getString(R.string.home_page_share_to_other));
        }
        if (moreMenuItems.contains(getString(R.string.home_page_distribution)) || moreMenuItems.contains(getString(R.string.home_page_share_to_other))) {
            moreMenuItems.add("------");
        }

        moreMenuItems.add("客户的组织结构图");

        if (highSeaNames != null && highSeaNames.size() > 0) {
            moreMenuItems.add("------");
            moreMenuItems.add("转公海");
        }

        QuickActionPopup.show(view.getContext(), view, moreMenuItems, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = moreMenuItems.get(position);
                if (item.equals(getString(R.string.edit_record))) {
                    if (canEditAccount) {
                        Intent intent = new Intent(AccountHomePageActivity.this, AccountDetailActivity.class);
                        intent.putExtra("pageStatus", "EDITPAGE");
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("pageEdit", "homePageEdit");
                        startActivityForResult(intent, 2050);
                    } else {
                        ToastUtils.show(AccountHomePageActivity.this, R.string.no_privileges);
                    }
                } else if (item.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
                    if (canDeleteAccount) {
                        confirmDelete();
                    } else {
                        ToastUtils.show(AccountHomePageActivity.this, R.string.no_privileges);
                    }
                } else if (item.equals(getString(R.string.home_page_distribution))) {
                    if (canAssignAccount) {
                        // Assigning also offers related records; the chosen users come back on
                        // request 2040.
                        Intent intent = new Intent(AccountHomePageActivity.this, AssignAndShareInitDataActivity.class);
                        intent.putExtra("entityName", "Account");
                        intent.putExtra("isAssignRelated", true);
                        startActivityForResult(intent, 2040);
                    } else {
                        ToastUtils.show(AccountHomePageActivity.this, R.string.no_privileges);
                    }
                } else if (item.equals(getString(R.string.home_page_share_to_other))) {
                    if (canShareAccount) {
                        Intent intent = new Intent(AccountHomePageActivity.this, AssignAndShareInitDataActivity.class);
                        intent.putExtra("entityName", "Account");
                        startActivityForResult(intent, 2220);
                    } else {
                        ToastUtils.show(AccountHomePageActivity.this, R.string.no_privileges);
                    }
                } else if (item.equals("客户的组织结构图")) {
                    Intent intent = new Intent(AccountHomePageActivity.this, AccountOrganizationStructureActivity.class);
                    intent.putExtra("accountId", accountId);
                    startActivity(intent);
                } else if (item.equals("转公海")) {
                    // The chosen position indexes highSeas, which lines up with highSeaNames
                    // because both come from the same loop in loadHighSeas.
                    ChoiceDialogUtils.show(AccountHomePageActivity.this, "转公海", highSeaNames, new ChoiceDialogUtils.ChoiceCallback() {
                        /**
                         * 点击列表项回调
                         */
                        @Override
                        public void onChoice(DialogInterface dialog, final int which, final CharSequence text) {
                            DialogUtils.createConfirmDialog(AccountHomePageActivity.this, "确认转入" + text + "公海？", null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    transferToHighSeas(highSeas.get(which).getHighSeaId(), accountId);
                                }
                            }).show();
                        }
                    });
                } else if (item.equals(getString(R.string.comment))) {
                    Intent intent = new Intent(AccountHomePageActivity.this, GenericCommentActivity.class);
                    intent.putExtra("objectId", accountId);
                    intent.putExtra("entityName", "Account");
                    intent.putExtra("replyId", "");
                    intent.putExtra("noComment", "no");
                    intent.putExtra("shareFlag", canShareAccount);
                    startActivity(intent);
                    ActivityTransitions.enter(AccountHomePageActivity.this);
                }
            }
        });
    }

    /**
     * Routes child-screen replies. Branches are tested in order, so result code 1010 wins over any
     * request code, and request-specific branches such as 2060 and 2050 win over the later
     * result-code checks 4010, 3107 and 4020.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Activity list reply: system type -1, 5 or 6 restarts the whole screen through "info",
        // type 4 rebuilds the Task page, and any other type rebuilds the Activity page.
        if (resultCode == 1010) {    //三个列表回调 互动、联系人、文档
            int systemTypeCode = data.getIntExtra("systemTypeCode", -1);
            if (systemTypeCode == -1 || systemTypeCode == 4 || systemTypeCode == 5 || systemTypeCode == 5 || systemTypeCode == 6) {
                if (systemTypeCode == -1 || systemTypeCode != 4) {
                    refreshMenuPage("", "info");
                } else {
                    refreshMenuPage("", "Task");
                }
            } else {
                refreshMenuPage("eventList", "Activity");
            }
        } else if (requestCode == 2040 && resultCode == RESULT_OK) {  // 相关用户分配
            String owningUser = data.getStringExtra("ids");
            boolean sendMessageFlag = data.getBooleanExtra("hasSendMessage", false);
            String shareEntitiesString = data.getStringExtra("relationShareEntities");
            String assignEntitiesString = data.getStringExtra("relationAssignEntities");
            // An empty user id string means nothing was chosen, so no request is sent.
            if (owningUser.length() > 0) {
                assignRecords(owningUser, sendMessageFlag, shareEntitiesString, assignEntitiesString);
            }
        } else if (requestCode == 2220 && resultCode == RESULT_OK) {  //相关用户共享
            String owningUser = data.getStringExtra("ids");
            boolean sendMessageFlag = data.getBooleanExtra("hasSendMessage", false);
            String shareEntitiesString = data.getStringExtra("relationShareEntities");
            if (owningUser.length() > 0) {
                shareRecords(owningUser, sendMessageFlag, shareEntitiesString);
            }
        } else if (requestCode == 2060) {   //处理新建联系人页回调 直接刷新联系人列表
            refreshMenuPage("", "Contact");
            loadWorkFlows();
        } else if (requestCode == 2050) {   //处理编辑客户回调 刷新资料页
            refreshMenuPage("", "info");
            loadWorkFlows();
        } else if (requestCode == 2070 && resultCode == 1005) {   //处理添加附件列表回调  直接刷新附件列表
            refreshMenuPage("fileList", "Attachment");
        } else if (resultCode == 4010) {   //刷新审批列表
            refreshMenuPage("", "Approval");
        } else if (resultCode == 3107) {
            refreshMenuPage("", data.getStringExtra("entityName"));
            loadWorkFlows();
        } else if (resultCode == 4020) {  //刷新客户资料页面
            refreshMenuPage("", "Account");
            loadWorkFlows();
        } else if (requestCode == 3110 && resultCode == RESULT_OK) {
            // Clears the old summary before reloading, since loadAuditHistories adds a new view.
            auditResultLayout.removeAllViews();
            loadAuditHistories();
        } else if (requestCode == 9999 && resultCode == RESULT_OK) {
            String objectId = data.getStringExtra("objectId");
            String flowStepId = data.getStringExtra("flowStepId");
            String flowEntityName = data.getStringExtra("flowEntityName");
            openRecordEdit(flowEntityName, objectId, flowStepId);
        } else if (requestCode == 9998 || requestCode == 9997 || requestCode == 9996) {
            loadWorkFlows();
        }
    }

    /**
     * Rebuilds the page of one entity, or restarts the screen for "info". The slot is the position
     * in pageMenuNames plus one for the first three menus, 4 for any other menu, and -1 (no
     * change) for a name not in pageMenus. Example: pageMenuNames [Activity, Contact, Attachment]
     * gives Contact slot 2, a fifth menu Task slot 4 and an unknown name -1.
     */
    private void refreshMenuPage(String type, String entityName) {
        if (!"info".equals(entityName)) {
            List<String> otherMenuNames = new ArrayList<String>();
            Map<String, String> menuLableMap = new HashMap<String, String>();
            for (Menu menu : pageMenus) {
                menuLableMap.put(menu.getMenuName(), menu.getMenuLabel());

                if (!pageMenuNames.contains(menu.getMenuName())) {
                    otherMenuNames.add(menu.getMenuName());
                }
            }
            int index;
            if (pageMenuNames.contains(entityName)) {
                index = pageMenuNames.indexOf(entityName) + 1;
            } else if (otherMenuNames.contains(entityName)) {
                index = 4;
            } else {
                index = -1;
            }

            if (index != -1) {
                replacePageView(entityName, menuLableMap, index);
            }
        } else {
            // Restarts with only the id and name, so the new instance reloads everything and opens
            // on page 0; finish removes this instance.
            Intent intent = new Intent(this, AccountHomePageActivity.class);

            intent.putExtra("accountId", accountId);
            intent.putExtra("accountName", accountName);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds a fresh view for the entity in the given slot, using the same builders as the first
     * load and buildCriteriaView for other entities. The view is swapped into pageViews at that
     * index, a new adapter is installed, the tab label is set from the menu label, and the slot
     * becomes the current page.
     */
    private void replacePageView(String entityName, Map<String, String> menuLableMap, int index) {
        if ("Contact".equals(entityName)) {
            if (index == 4) {
                moreView = buildContactView(entityName);
            } else if (index == 3) {
                filesView = buildContactView(entityName);
            } else if (index == 2) {
                contactsView = buildContactView(entityName);
            } else if (index == 1) {
                activitiesView = buildContactView(entityName);
            }
        } else if ("Activity".equals(entityName)) {
            if (index == 4) {
                moreView = buildActivityView(entityName);
            } else if (index == 3) {
                filesView = buildActivityView(entityName);
            } else if (index == 2) {
                contactsView = buildActivityView(entityName);
            } else if (index == 1) {
                activitiesView = buildActivityView(entityName);
            }
        } else if ("Task".equals(entityName)) {
            if (index == 4) {
                moreView = buildTaskView(entityName);
            } else if (index == 3) {
                filesView = buildTaskView(entityName);
            } else if (index == 2) {
                contactsView = buildTaskView(entityName);
            } else if (index == 1) {
                activitiesView = buildTaskView(entityName);
            }
        } else if ("Approval".equals(entityName)) {
            if (index == 4) {
                moreView = buildApprovalView(entityName);
            } else if (index == 3) {
                filesView = buildApprovalView(entityName);
            } else if (index == 2) {
                contactsView = buildApprovalView(entityName);
            } else if (index == 1) {
                activitiesView = buildApprovalView(entityName);
            }
        } else if ("Attachment".equals(entityName)) {
            if (index == 4) {
                moreView = buildAttachmentView(entityName);
            } else if (index == 3) {
                filesView = buildAttachmentView(entityName);
            } else if (index == 2) {
                contactsView = buildAttachmentView(entityName);
            } else if (index == 1) {
                activitiesView = buildAttachmentView(entityName);
            }
        } else if ("Account".equals(entityName)) {
            if (index == 4) {
                moreView = buildAccountView(entityName);
            } else if (index == 3) {
                filesView = buildAccountView(entityName);
            } else if (index == 2) {
                contactsView = buildAccountView(entityName);
            } else if (index == 1) {
                activitiesView = buildAccountView(entityName);
            }
        } else if ("ProgressAxis".equals(entityName)) {
            if (index == 4) {
                moreView = buildProgressAxisView(entityName);
            } else if (index == 3) {
                filesView = buildProgressAxisView(entityName);
            } else if (index == 2) {
                contactsView = buildProgressAxisView(entityName);
            } else if (index == 1) {
                activitiesView = buildProgressAxisView(entityName);
            }
        } else {
            if (index == 4) {
                moreView = buildCriteriaView(entityName);
            } else if (index == 3) {
                filesView = buildCriteriaView(entityName);
            } else if (index == 2) {
                contactsView = buildCriteriaView(entityName);
            } else if (index == 1) {
                activitiesView = buildCriteriaView(entityName);
            }
        }

        // Removing and then inserting at the same index keeps pageViews in tab order and at the
        // same length.
        pageViews.remove(index);
        // Slot 4 now shows a specific entity, so counts for it may replace the overflow icon.
        if (index == 4) {
            fourthPageReplaced = true;
            pageViewTypes.put(entityName, "fourPageView");
            pageViews.add(index, moreView);
            viewPager.setAdapter(new PageViewAdapter(pageViews));
            moreLabel.setText(menuLableMap.get(entityName));
        } else if (index == 3) {
            pageViewTypes.put(entityName, "threePageView");
            pageViews.add(index, filesView);
            viewPager.setAdapter(new PageViewAdapter(pageViews));
            fileLabel.setText(menuLableMap.get(entityName));
        } else if (index == 2) {
            pageViewTypes.put(entityName, "twoPageView");
            pageViews.add(index, contactsView);
            viewPager.setAdapter(new PageViewAdapter(pageViews));
            contactsLabel.setText(menuLableMap.get(entityName));
        } else if (index == 1) {
            pageViewTypes.put(entityName, "onePageView");
            pageViews.add(index, activitiesView);
            viewPager.setAdapter(new PageViewAdapter(pageViews));
            activitiesLabel.setText(menuLableMap.get(entityName));
        }
        // Selecting the page also fires PageChangeListener, which updates the highlight and
        // lastEntityName.
        viewPager.setCurrentItem(index);
    }

    /**
     * Public handler that closes the screen without a result.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Unregistering from EventBus ends count events once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        EmojiManager.getInstance().release(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers count events on the main thread by this method's name. Events are ignored
     * while the screen is paused. An entity in slot 4 passes its own name so the slot-4 count
     * comes from that entity; other entities pass null.
     */
    public void onEventMainThread(CustomizableHomeNumber customizableHomeNumber) {

        if (visibleFlag) {
            String entityName = customizableHomeNumber.getEntityName();
            String pageViewType = pageViewTypes.get(entityName);
            if ((pageViewType.equals("fourPageView"))) {
                queryRecordCounts(pageMenus, entityName, customizableHomeNumber);
            } else {
                queryRecordCounts(pageMenus, null, customizableHomeNumber);
            }
        }
    }

    /**
     * Fallback used when the count request fails: writes the event's number to the tab of the
     * entity's slot. Slot 4 shows it when there are at most four menus or when an overflow entity
     * fills the slot.
     */
    private void updateMenuCount(CustomizableHomeNumber customizableHomeNumber) {
        String entityName = customizableHomeNumber.getEntityName();
        String pageViewType = pageViewTypes.get(entityName);

        if (pageViewType.equals("onePageView")) {
            setCountText(activitiesNumber, customizableHomeNumber.getDataNum());
        } else if (pageViewType.equals("twoPageView")) {
            setCountText(contactsNumber, customizableHomeNumber.getDataNum());
        } else if (pageViewType.equals("threePageView")) {
            setCountText(fileNumber, customizableHomeNumber.getDataNum());
        } else if (pageViewType.equals("fourPageView")) {
            if (pageMenus.size() <= 4) {
                moreIcon.setVisibility(View.GONE);
                moreNumber.setVisibility(View.VISIBLE);
                moreNumber.setText(customizableHomeNumber.getDataNum() + "");
            } else if (fourthPageReplaced) {
                moreIcon.setVisibility(View.GONE);
                moreNumber.setVisibility(View.VISIBLE);
                moreNumber.setText(customizableHomeNumber.getDataNum() + "");
            }
        }
    }

    private void setCountText(TextView countText, int count) {
        countText.setText(count + "");
    }

    /**
     * Asks for account privileges on this specific record (objectId is sent). Each flag is read
     * from the response map under a fixed integer key; a null map or a missing key gives false.
     */
    private void checkAccountPrivileges() {
        List<Integer> pCodes = new ArrayList<Integer>();
        pCodes.add(Privileges.CREATE_ACCOUNT.getCode());
        pCodes.add(Privileges.READ_ACCOUNT.getCode());
        pCodes.add(Privileges.WRITE_ACCOUNT.getCode());
        pCodes.add(Privileges.DELETE_ACCOUNT.getCode());
        pCodes.add(Privileges.SHARE_ACCOUNT.getCode());
        pCodes.add(Privileges.IMPORT_ACCOUNT.getCode());
        pCodes.add(Privileges.ASSIGN_ACCOUNT.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodes));
        params.put("objectId", accountId);

        HttpUtils.post("mobileApp/checkPrivilegesOn", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("checkPrivilegesOn", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {

                    Map<Integer, Boolean> privilegeMap = JsonUtils
                            .fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                            });

                    // Boolean.TRUE.equals turns both a missing key and an explicit false into
                    // false.
                    canCreateAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(101)) : false;
                    canReadAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(102)) : false;
                    canEditAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(103)) : false;
                    canDeleteAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(104)) : false;
                    canShareAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(105)) : false;
                    canAssignAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(106)) : false;
                    canImportAccount = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(107)) : false;
                }
            }
        });
    }

    /**
     * Checks activity, document, task and contact privileges in one request without a record id;
     * each flag is read under a fixed key with the same false default.
     */
    private void checkActivityPrivileges() {
        List<Integer> pCodes = new ArrayList<Integer>();
        pCodes.add(Privileges.CREATE_ACTIVITY.getCode());
        pCodes.add(Privileges.READ_ACTIVITY.getCode());
        pCodes.add(Privileges.WRITE_ACTIVITY.getCode());
        pCodes.add(Privileges.DELETE_ACTIVITY.getCode());
        pCodes.add(Privileges.SHARE_ACTIVITY.getCode());
        pCodes.add(Privileges.CREATE_DOCUMENT.getCode());
        pCodes.add(Privileges.CREATE_TASK.getCode());
        pCodes.add(Privileges.CREATE_CONTACT.getCode());
        pCodes.add(Privileges.READ_CONTACT.getCode());
        pCodes.add(Privileges.WRITE_CONTACT.getCode());
        pCodes.add(Privileges.DELETE_CONTACT.getCode());
        pCodes.add(Privileges.SHARE_CONTACT.getCode());
        pCodes.add(Privileges.ASSIGN_CONTACT.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodes));

        HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();

                } else {
                    // dynamicListEntity is also written by checkApprovalPrivileges, so it holds
                    // whichever response arrives last.
                    dynamicListEntity = JsonUtils.toDynamicListViewEntity(response);
                    Map<Integer, Boolean> privilegeMap = JsonUtils
                            .fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                            });

                    canCreateActivity = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(201)) : false;
                    canReadActivity = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(202)) : false;
                    canEditActivity = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(203)) : false;
                    canDeleteActivity = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(204)) : false;
                    canShareActivity = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(205)) : false;
                    canCreateDocument = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4301)) : false;     //文档
                    canCreateTask = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(301)) : false;         //任务

                    canCreateContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(601)) : false;
                    canReadContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(602)) : false;
                    canEditContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(603)) : false;
                    canDeleteContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(604)) : false;
                    canShareContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(605)) : false;
                    canAssignContact = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(606)) : false;
                }
            }
        });

    }

    /**
     * Same pattern for approval privileges, read under their own fixed keys.
     */
    private void checkApprovalPrivileges() {
        List<Integer> pCodes = new ArrayList<Integer>();
        pCodes.add(Privileges.CREATE_APPROVAL.getCode());
        pCodes.add(Privileges.READ_APPROVAL.getCode());
        pCodes.add(Privileges.WRITE_APPROVAL.getCode());
        pCodes.add(Privileges.DELETE_APPROVAL.getCode());
        pCodes.add(Privileges.SHARE_APPROVAL.getCode());
        pCodes.add(Privileges.ASSIGN_APPROVAL.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodes));

        HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();

                } else {
                    dynamicListEntity = JsonUtils.toDynamicListViewEntity(response);
                    Map<Integer, Boolean> privilegeMap = JsonUtils
                            .fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                            });

                    canCreateApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4401)) : false;
                    canReadApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4402)) : false;
                    canEditApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4403)) : false;
                    canDeleteApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4404)) : false;
                    canShareApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4405)) : false;
                    canAssignApproval = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(4406)) : false;
                }
            }
        });
    }

    /**
     * Deletes only after the user confirms in the dialog.
     */
    private void confirmDelete() {
        DialogUtils.createConfirmDialog(this, "确定要删除当前客户？", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        }).show();
    }

    /**
     * Reassigns this account to the chosen users, with related entities and an optional message.
     * On success it clears pageViews, because setupPages appends, marks the reload so layout
     * errors stay silent and one audit reload is skipped, then reloads menus and privileges, which
     * rebuilds every page.
     */
    private void assignRecords(String owningUser, boolean sendMessageFlag, String shareEntitiesString, String assignEntitiesString) {
        RequestParams params = new RequestParams();
        params.put("ids", accountId);
        params.put("entity", "Account");
        params.put("owningUser", owningUser);
        params.put("sendMessage", sendMessageFlag);
        params.put("relationAssignEntities", assignEntitiesString);

        HttpUtils.post("mobileApp/assign", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this, AccountHomePageActivity.this.getString(R.string.no_assign_permissions),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (pageViews != null) {
                        pageViews.clear();
                    } else {
                        pageViews = new ArrayList<View>();
                    }
                    Toast.makeText(AccountHomePageActivity.this, AccountHomePageActivity.this.getString(R.string.current_account_assign_success), Toast.LENGTH_SHORT).show();

                    assignedFlag = true;
                    if (useAuditFlow) {
                        refreshAfterAssign = true;
                    }

                    reloadPrivileges();
                }
            }
        });
    }

    /**
     * Shares this account and only toasts the result; nothing on screen is reloaded.
     */
    private void shareRecords(String owningUser, boolean sendMessageFlag, String shareEntitiesString) {
        RequestParams params = new RequestParams();
        params.put("ids", accountId);
        params.put("entity", "Account");
        params.put("owningUser", owningUser);
        params.put("sendMessage", sendMessageFlag);
        params.put("relationShareEntities", shareEntitiesString);

        HttpUtils.post("mobileApp/shareRecord", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (JsonUtils.isError(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AccountHomePageActivity.this,
                            "共享记录成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes this account; the response must first be valid JSON and then carry no error. On
     * success the caller gets result code 2011 and this screen closes.
     */
    private void deleteAccount() {
        RequestParams params = new RequestParams();
        params.put("entityId", accountId);

        HttpUtils.post("mobileApp/delete", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                if (!JsonUtils.isValid(response)) {
                    Toast.makeText(AccountHomePageActivity.this,
                            AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    if (JsonUtils.isError(response)) {
                        ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                    } else {
                        Toast.makeText(AccountHomePageActivity.this,
                                AccountHomePageActivity.this.getString(R.string.current_account_delete_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        AccountHomePageActivity.this.setResult(2011, intent);
                        AccountHomePageActivity.this.finish();
                        ActivityTransitions.exit(AccountHomePageActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Both list types are forwarded to activityView, which holds a builder only after an Activity
     * page has been built.
     */
    @Override
    public void onRefresh() {
        if (refreshType.equals("fileList")) {
            activityView.onRefresh();
        } else if (refreshType.equals("eventList")) {
            activityView.onRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        if (refreshType.equals("fileList")) {
            activityView.onLoadMore();
        } else if (refreshType.equals("eventList")) {
            activityView.onLoadMore();
        }
    }

    /**
     * With the "hideAppWindow" flag, back closes this screen and restores the app window,
     * consuming the key; otherwise normal back handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyFlag != null && "hideAppWindow".equals(onBackKeyFlag)) {
            finish();
            ActivityTransitions.exit(this);
            WiseCloudCRMCallReceiver.restoreAppWindow(this);
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    /**
     * Rebuilds the page of the last entity each time the screen returns, so a record created or
     * edited in a child screen appears without waiting for a result; on the first resume
     * lastEntityName is still null and nothing is rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastEntityName != null && !"".equals(lastEntityName)) {
            refreshMenuPage("", lastEntityName);
        }

        visibleFlag = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        visibleFlag = false;
    }

    /**
     * Fetches the flows this account can be submitted into as id-to-name pairs, shows the names in
     * a popup, maps the chosen name back to its id and submits. The lists are rebuilt on each
     * call.
     */
    private void loadAuditFlowOptions(final View v) {
        RequestParams params = new RequestParams();
        params.put("entity", "Account");
        params.put("recordId", accountId);
        HttpUtils.post("mobileAudit/getAutitFlows", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    auditFlowMap = JsonUtils.fromJson(response, new TypeToken<HashMap<String, String>>() {
                    });
                    if (auditFlowMap == null || auditFlowMap.size() < 0) {
                        ToastUtils.show(AccountHomePageActivity.this, "未获取到可使用的审核流程");
                    } else {
                        auditFlowNames = new ArrayList<String>();
                        for (String key : auditFlowMap.keySet()) {
                            auditFlowNames.add(auditFlowMap.get(key));
                        }

                        QuickActionPopup.show(v.getContext(), v, auditFlowNames, "请选择审核流程", new ItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String auditFlow = auditFlowNames.get(position);
                                final RequestParams params = new RequestParams();
                                params.put("recordId", accountId);
                                // Finds the id by comparing values, since the popup only knows the
                                // name.
                                for (String key : auditFlowMap.keySet()) {
                                    String value = auditFlowMap.get(key);
                                    if (auditFlow.equals(value)) {
                                        params.put("flowId", key);
                                    }
                                }

                                submitAuditFlow(params);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Submits the record into a flow; on success the marquee is cleared and the history is
     * reloaded to show the new state.
     */
    private void submitAuditFlow(RequestParams params) {
        HttpUtils.post("mobileAudit/submit", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    ToastUtils.show(AccountHomePageActivity.this, "审核流程提交成功");
                    auditResultLayout.removeAllViews();
                    loadAuditHistories();
                }
            }
        });
    }

    /**
     * Opens a new event of the given type. noTip true marks the task path, which needs
     * canCreateTask; other types need canCreateActivity. The server is first asked for an open
     * to-do record on this account: with none, or for a task, the event screen opens directly;
     * otherwise a dialog offers to finish that to-do or to create the new event anyway.
     */
    private void openEventPage(final int systemTypeCode, final String menuLabel, final String address, boolean noTip) {

        if ((canCreateActivity && !noTip) || (noTip && canCreateTask)) {
            RequestParams params = new RequestParams();
            params.put("accountId", accountId);
            params.put("userId", WiseApplication.getCompanyId());

            HttpUtils.post("mobileApp/queryToDoEvent", params, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (JsonUtils.isError(response)) {
                        Toast.makeText(AccountHomePageActivity.this,
                                AccountHomePageActivity.this.getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    } else {

                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<String, String>>() {
                        }.getType();
                        Map<String, String> map = (Map<String, String>) gson.fromJson(response, type);

                        // An empty or missing activityId means there is no open to-do.
                        final String activityId = map.get("activityId");

                        if (TextUtils.isEmpty(activityId) || systemTypeCode == 4) {
                            if (systemTypeCode == 4) {      //任务
                                // lastEntityName makes onResume rebuild the matching page on
                                // return.
                                lastEntityName = "Task";
                            } else {
                                lastEntityName = "Activity";    //互动
                            }

                            Intent intent = new Intent(AccountHomePageActivity.this, EventActivity.class);
                            intent.putExtra("systemTypeCode", systemTypeCode);
                            intent.putExtra("pageTransParam", "homePage");
                            intent.putExtra("accountId", accountId);
                            intent.putExtra("accountName", accountName);
                            intent.putExtra("menuLabel", menuLabel);
                            if (address != "") {
                                intent.putExtra("address", address);
                            }
                            // The request code equals the event type, e.g. 2 for visit; the reply
                            // is handled through result code 1010 in onActivityResult.
                            startActivityForResult(intent, systemTypeCode);
                            ActivityTransitions.enter(AccountHomePageActivity.this);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AccountHomePageActivity.this);
                            builder.setTitle("提示");
                            builder.setMessage("检测到您在该客户下有待办记录，是否结束该条待办记录？");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    lastEntityName = "Activity";
                                    Intent intent = new Intent(AccountHomePageActivity.this, EventEditActivity.class);
                                    intent.putExtra("activityId", activityId);
                                    // Opens the existing to-do for editing with finished set to
                                    // "0"; it is started without a result, so the refresh comes
                                    // from onResume.
                                    intent.putExtra("finished", "0");
                                    intent.putExtra("isHomePager", true);
                                    startActivity(intent);
                                }
                            });
                            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(AccountHomePageActivity.this, EventActivity.class);
                                    intent.putExtra("systemTypeCode", systemTypeCode);
                                    intent.putExtra("pageTransParam", "homePage");
                                    intent.putExtra("accountId", accountId);
                                    intent.putExtra("accountName", accountName);
                                    intent.putExtra("menuLabel", menuLabel);
                                    if (address != "") {
                                        intent.putExtra("address", address);
                                    }
                                    startActivityForResult(intent, systemTypeCode);
                                    ActivityTransitions.enter(AccountHomePageActivity.this);
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            });
        } else {
            ToastUtils.show(this, R.string.no_privileges);
        }
    }

    /**
     * Opens a new approval of the given type, using that type as the request code; approval
     * replies are handled through result code 4010.
     */
    private void openApprovalPage(final int approvalType) {

        if (canCreateApproval) {
            lastEntityName = "Approavl";

            Intent intent = new Intent(AccountHomePageActivity.this, NewApprovalActivity.class);
            intent.putExtra("approvalType", approvalType);
            intent.putExtra("pageTransParam", "homePage");
            intent.putExtra("accountId", accountId);
            intent.putExtra("accountName", accountName);
            startActivityForResult(intent, approvalType);
            ActivityTransitions.enter(AccountHomePageActivity.this);
        } else {
            ToastUtils.show(this, R.string.no_privileges);
        }
    }

    /**
     * Lists menus that did not get a fixed slot; the chosen one is built into slot 4.
     */
    private void showPageMenu(View view) {
        pageMenuLabels = new ArrayList<String>();
        for (Menu menu : pageMenus) {
            if (!pageMenuNames.contains(menu.getMenuName())) {
                pageMenuLabels.add(menu.getMenuLabel());
            }
        }

        QuickActionPopup.show(view.getContext(), view, pageMenuLabels, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String label = pageMenuLabels.get(position);

                // The overflow choice always goes to slot 4.
                currentPageIndex = 4;
                for (Menu menu : pageMenus) {
                    if (label.equals(menu.getMenuLabel())) {
                        lastEntityName = menu.getMenuName();
                        openMenuEntity(menu, menu.getMenuName());
                        break;
                    }
                }
            }
        });
    }
    /**
     * Builds the chosen overflow menu synchronously into moreView, records its slot, swaps it into
     * pageViews at currentPageIndex and selects it. It returns early for an empty name or a slot
     * below 1.
     */
    private void openMenuEntity(Menu menu, String entityName) {
        if (TextUtils.isEmpty(entityName) || currentPageIndex < 1) {
            return;
        }

        if ("Contact".equals(entityName)) {
            moreView = buildContactView(menu.getMenuName());
        } else if ("Activity".equals(entityName)) {
            moreView = buildActivityView(menu.getMenuName());
        } else if ("Task".equals(entityName)) {
            moreView = buildTaskView(menu.getMenuName());
        } else if ("Approval".equals(entityName)) {
            moreView = buildApprovalView(menu.getMenuName());
        } else if ("Attachment".equals(entityName)) {
            moreView = buildAttachmentView(menu.getMenuName());
        } else if ("Account".equals(entityName)) {
            moreView = buildAccountView(menu.getMenuName());
        } else if ("ProgressAxis".equals(entityName)) {
            moreView = buildProgressAxisView(menu.getMenuName());
        } else {
            moreView = buildCriteriaView(menu.getMenuName());
        }

        switch (currentPageIndex) {
            case 1:
                pageViewTypes.put(menu.getMenuName(), "onePageView");

                break;

            case 2:
                pageViewTypes.put(menu.getMenuName(), "twoPageView");
                break;

            case 3:
                pageViewTypes.put(menu.getMenuName(), "threePageView");
                break;

            case 4:
                pageViewTypes.put(menu.getMenuName(), "fourPageView");
                break;
        }

        // Set before the swap, so counts for this entity show on tab 4 instead of the icon.
        fourthPageReplaced = true;
        pageViews.remove(currentPageIndex);
        pageViews.add(currentPageIndex, moreView);
        viewPager.setAdapter(new PageViewAdapter(pageViews));

        if (currentPageIndex == 4) {
            moreLabel.setText(menu.getMenuLabel());
        }

        viewPager.setCurrentItem(currentPageIndex);
    }

    /**
     * Runs after an assign, when the user's rights on this record may have changed; loadCustomMenu
     * rebuilds all pages.
     */
    private void reloadPrivileges() {
        loadCustomMenu();
        checkAccountPrivileges();
        checkActivityPrivileges();
        checkApprovalPrivileges();
    }

    /**
     * Moves the account into the chosen high sea; on success the caller gets result 6000, the
     * screen closes and the server's "success" text is shown.
     */
    private void transferToHighSeas(String highSeaId, final String accountId) {
        RequestParams params = new RequestParams();
        params.put("highSea", highSeaId);
        params.put("id", accountId);
        HttpUtils.post("mobileAccountPool/transAccoutPool", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    setResult(6000);
                    finish();
                    ActivityTransitions.exit(AccountHomePageActivity.this);
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getValue(response, "success"));
                }
            }
        });
    }

    /**
     * Loads the high seas the user can transfer into; names are only built for a non-empty list,
     * so the transfer item stays hidden otherwise.
     */
    private void loadHighSeas() {
        HttpUtils.post("mobileAccountPool/getOwnHighSeas", null, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    highSeas = JsonUtils.fromJson(response, new TypeToken<List<HighSeasEntity>>() {});
                    if (highSeas != null && highSeas.size() > 0) {
                        highSeaNames = new ArrayList<String>();
                        for (HighSeasEntity highSeasEntity : highSeas) {
                            highSeaNames.add(highSeasEntity.getHighSeaName());
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the progress axis before the menus; success, error response and network failure all go
     * on to loadCustomMenu, so page setup never depends on this call.
     */
    private void loadProgressAxis() {
        RequestParams params = new RequestParams();
        params.put("id", accountId);
        HttpUtils.post("mobileProgressAxis/getProgressAxis", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(AccountHomePageActivity.this, JsonUtils.getErrorMessage(response));
                } else {
                    progressAxis = JsonUtils.fromJson(response, new TypeToken<ProgressAxisBean>(){});
                }
                loadCustomMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                loadCustomMenu();
            }
        });
    }

    /**
     * Switches pages on tab taps; the activities and file tabs also set refreshType, and the fixed
     * tabs take lastEntityName from the menu name stored as their tag in setupPages.
     */
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(homeButton)) {
                switchPage(v, false, 0);
            } else if (v.equals(activitiesButton)) {
                refreshType = "eventList";
                switchPage(v, false, 1);
                lastEntityName = (String) v.getTag();
            } else if (v.equals(contactsButton)) {
                switchPage(v, false, 2);
                lastEntityName = (String) v.getTag();
            } else if (v.equals(fileButton)) {
                refreshType = "fileList";
                switchPage(v, false, 3);
                lastEntityName = (String) v.getTag();
            } else if (v.equals(moreButton)) {
                switchPage(v, true, 4);
            }
        }
    }

    /**
     * Fixed tabs clear fourthPageReplaced and, with more than four menus, put tab 4 back to its
     * overflow look and label when the page changes. Tab 4 acts as an ordinary tab with at most
     * four menus; with more it opens the overflow popup and does not switch pages here.
     */
    private void switchPage(View v, boolean isMoreMenu, int index) {
        if (!isMoreMenu) {
            fourthPageReplaced = false;
            if (currentPageIndex != index) {
                currentPageIndex = index;
                viewPager.setCurrentItem(currentPageIndex);

                if (pageMenus.size() > 4) {
                    moreIcon.setVisibility(View.VISIBLE);
                    moreNumber.setVisibility(View.GONE);
                    moreLabel.setText("更多");
                }
            }
        } else {
            if (pageMenus.size() <= 4) {
                fourthPageReplaced = false;
                if (currentPageIndex != index) {
                    currentPageIndex = index;
                    viewPager.setCurrentItem(currentPageIndex);
                }
            } else {
                showPageMenu(v);
            }
        }
    }

    /**
     * Pages come from the list given to the constructor, which is stored, not copied, so later
     * changes to pageViews show through. An empty or null list leaves views null.
     */
    class PageViewAdapter extends PagerAdapter {
        List<View> views = null;

        public PageViewAdapter(List<View> views) {
            if (views == null || views.size() == 0) {
                LogUtils.log("CustomizedPageAdapter", "Init error, no views!");
            } else {
                this.views = views;
            }
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object arg1) {
            // A page object is the view itself, as returned by instantiateItem.
            return (v == arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object arg2) {
            container.removeView(views.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so pages are rebuilt when
            // the data changes.
            return POSITION_NONE;
        }
    }

    /**
     * On each page change it highlights the tab, updates lastEntityName from the fixed tabs' tags
     * and stores the position in currentPageIndex.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    highlightTabs(null, null, null, R.drawable.account_home_page_activity_account_wb);
                    break;
                case 1:
                    highlightTabs(activitiesLabel, activitiesNumber, null, R.drawable.account_home_page_activity_contact_active_wb);

                    lastEntityName = (String) activitiesButton.getTag();
                    break;

                case 2:
                    highlightTabs(contactsLabel, contactsNumber, null, R.drawable.account_home_page_activity_contact_wb);

                    lastEntityName = (String) contactsButton.getTag();
                    break;

                case 3:
                    highlightTabs(fileLabel, fileNumber, null, R.drawable.account_home_page_activity_contact_file_wb);

                    lastEntityName = (String) fileButton.getTag();
                    break;

                case 4:
                    // A tab-4 label equal to the overflow label means the icon is showing, so the
                    // icon is highlighted instead of the count.
                    if ("更多".equals(moreLabel.getText())) {
                        highlightTabs(moreLabel, moreIcon, null, R.drawable.account_home_page_activity_contact_share_wb);
                    } else {
                        highlightTabs(moreLabel, moreNumber, null, R.drawable.account_home_page_activity_contact_share_wb);
                    }
                    break;
            }
            currentPageIndex = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    }

    class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches by view id, since one listener serves the audit area, the new and more
            // buttons and the back image.
            switch (v.getId()) {
                case R.id.account_home_page_activity_audit_flow_layout: {
                    openAuditFlow(v);
                    break;
                }
                case R.id.account_home_page_activity_new_btn: {
                    showNewMenu(v);
                    break;
                }
                case R.id.account_home_page_activity_more_btn: {
                    showMoreMenu(v);
                    break;
                }
                case R.id.account_home_page_back_img: {
                    finish();
                    ActivityTransitions.exit(AccountHomePageActivity.this);

                    // Restores the app window on the same flag that onKeyDown checks.
                    if (onBackKeyFlag != null && "hideAppWindow".equals(onBackKeyFlag)) {
                        WiseCloudCRMCallReceiver.restoreAppWindow(AccountHomePageActivity.this);
                    }
                    break;
                }
            }
        }
    }

}
