/*
 * Builds and submits a form for a new follow-up record, task or log entry, then returns a result
 * to the screen that opened it. onCreate binds ReminderService, looks up views, starts an async
 * fetch of progress options, and fills the form from intent extras. pageTransParam, systemTypeCode
 * and selectionDate decide the finished state, the visible sections and later the endpoint. The
 * finished state lives in finishedFlag ("0" or "1"), statusFlag and selectedDate, which the status
 * toggle, date picker, reminder picker and saveEvent all read. Saving runs the saveEvent checks,
 * submitEvent builds the request body from fields and the inherited upload maps, and submitRequest
 * posts it and closes the page.
 */
package com.lordetor.android.activity.crm.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.crm.NewManageQuickWordActivity;
import com.lordetor.android.activity.crm.WorkBaseActivity;
import com.lordetor.android.activity.crm.account.SelectContactOrAccountActivity;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.pushchat.ReminderService;
import com.lordetor.android.adapter.DynamicLayoutBinder;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.crm.account.RelateRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建跟进记录、任务或日志
 */
public class EventActivity extends WorkBaseActivity {
    private TextView tagText;     // 标签
    private TextView createdOnText;   // 关联记录创建时间
    private TextView quickWordButton;    // 插入快捷短语按钮
    private GoogleIconTextView relateRecordNoValueIcon;   // 关联记录,无值(＋)
    private TextView principalText;    // 责任人内容
    private TextView customContentText;  // 客户联系人内容
    private RelativeLayout principalLayout;
    private GoogleIconTextView customCloseIcon;  // 关闭客户
    private GoogleIconTextView customNoValueIcon;    // 客户无关联+
    private GoogleIconTextView tagsCloseIcon;   // 标签关闭
    /**
     * Start and end times sent on save. saveEvent copies selectedDate into one of them according
     * to finishedFlag, or into both for a log. The other one keeps its earlier value, which is
     * null on a first save.
     */
    private String beginDate, endDate;
    private RelativeLayout peopleLayout;         // 关联客户容器
    private LinearLayout tagsLayout;   // 标签容器
    private PhotoDragGridView attachGrid;  // 附件布局
    private PhotoDragGridView voiceGrid;
    /**
     * Account and contact ids start from intent extras. loadRelateRecordContent and
     * applyAccountFromIntent overwrite them, and the customer close icon sets them to null; the
     * values held at save time go into entityData.
     */
    private String remark, accountId, accountName, contactId, contactName;
    /**
     * Filled by loadScheduleOptions; index i here matches index i of scheduleLabels, which is how
     * a picker position is turned into a progress value.
     */
    private List<PickListEntry> scheduleEntries;  // 跟进进度项
    private TextView scheduleText;
    private RelativeLayout handleLayout;      // 底部终止，完成层
    private LoginCredentials systemTypeHelper;
    private Button currentTimeButton;        //  底部的当前时间按钮
    private Button saveButton;
    private RelativeLayout relativeRecordLayout;
    private RelativeLayout mainEditLayout;
    private PhotoDragGridView photoGrid;
    /**
     * Record type read from the systemTypeCode extra, 0 when absent. Shown branches: 1 sets the
     * title label in code; 2 locates on open; 4 is a task, with the principal shown and required
     * and entity Task; 6 is a log, with entity Feed and the progress, customer and relate rows
     * hidden; any value above 9 locates on open.
     */
    private int systemTypeCode;        // 跟进记录类型
    /**
     * Id of an existing record. When present it triggers a related-record query on open and is
     * sent as activityId or relatedActivityId, depending on pageTransParam.
     */
    private String activityId;               // 跟进记录Id
    private TextView timeText;
    private RelativeLayout accomplishTimeLayout;  // 完成时间布局,对计划设置提醒
    private GoogleIconTextView timeIcon;
    private EditText contentEditText;
    /**
     * pageTransParam names the opening screen and picks both the initial state in applyPageParam
     * and the endpoint in submitEvent; applyPageParam calls equals on it, so the extra must be
     * present. finishedFlag is "1" for finished and "0" for unfinished.
     */
    private String pageTransParam, finishedFlag;
    private ImageView backButton;
    private TextView typeTitleText;
    private GoogleIconTextView statusIcon;
    private TextView statusText;
    private ProgressBar progressBar;
    private LinearLayout scheduleLayout;
    private View tagSplitView;    //标签样式的分割线
    private RelativeLayout relateRecordLayout;// 关联记录布局
    private TextView relateRecordText;  // 关联记录
    private GoogleIconTextView relateRecordCloseIcon;// 删除关联数据
    private View scheduleSplitView;  // 跟进进度的分割线
    private WorkToolbar toolBar;   // 工具条布局
    /**
     * Both lists are rebuilt each time their popup opens; quickWordOptions holds display labels
     * cut to 16 characters, and each picker reads its list by position.
     */
    private ArrayList<String> reminderOptions;
    private ArrayList<String> quickWordOptions;
    /**
     * Relative endpoint paths passed to HttpUtils.post; submitEvent picks one of them per
     * pageTransParam.
     */
    private String createAndShareUrl = "mobileApp/createActivityAndShare";
    private String createRelatedUrl = "mobileApp/createRelatedActivity";
    private String updateUrl = "mobileApp/update";
    /**
     * Minutes before the chosen time at which to remind, as a decimal string such as "30". Null
     * means no reminder, and setFinishedState always sets it to null.
     */
    private String reminderMinutes = null;
    private boolean keyboardVisible = false;
    /**
     * toggleFinishedState decides its direction from this flag alone. It starts true, and
     * applyPageParam sets it false for a new task so the first tap switches to finished; it is
     * also passed to submitEvent.
     */
    private boolean statusFlag = true;
    /**
     * When true, the next global layout pass is reported as keyboard shown whatever the height,
     * and the flag then resets itself to false.
     */
    private boolean ignoreLayoutChange = false;
    private FrameLayout maskLayout;
    private String menuLabel;
    private DynamicListViewJsonEntity listViewData;
    private ImageView relativeRecordAvatar;
    /**
     * Fields requested by queryActivityList, joined with the @@@ separator into one string.
     */
    private String fieldNames = "content@@@createdBy@@@createdOn";
    private String defaultDate;
    private String phoneNumber, address;
    /**
     * selectionDate is the optional date extra from the caller. selectedDate is the date the form
     * currently holds and feeds the saved times, the reminder checks and the showTime result.
     */
    private String selectionDate, selectedDate;     // 传入时间选择
    private String rongChannel;         // 融云跳转来自的页面
    private String principalId;        //  责任人Id
    /**
     * Set from the server in loadScheduleOptions; only the exact string "true" makes choosing a
     * progress mandatory for non-task records.
     */
    private String scheduleMust = "false";
    /**
     * The linked record sent on save; both become null when the relate-record close icon is
     * tapped, and onActivityResult sets them from the search page.
     */
    private String relateId, relateRecordContent;
    private GoogleIconTextView principalCloseIcon;
    private GoogleIconTextView principalNoValueIcon;

    /**
     * Static so that the static updatePosition can reach them. They point at the views of
     * whichever instance last ran findViews, and onDestroy clears the three location strings.
     */
    private static TextView selectPositionText;
    private static RelativeLayout positionLayout;   // 位置容器
    private static String locationLabel, locationAddress, locationCoordinates;
    private ReminderService reminderService;
    private LocationClient locationClient;
    private String contentText;
    private String[] scheduleLabels;
    /**
     * Value of the chosen progress entry. It defaults to the first entry's value once
     * loadScheduleOptions succeeds and is sent only while the label differs from the placeholder.
     */
    private int progressValue;
    private static GoogleIconTextView positionCloseIcon; // 位置关闭按钮
    private int keyboardBaseline = Integer.MIN_VALUE;// 上一次已知的键盘基线位置（初始未获取）

    /**
     * 百度定位监听的回调
     */
    ApprovalLocationListener locationListener = new ApprovalLocationListener("eventActivity");
    /**
     * True while showPositionAndLocate should still show the position row and locate. It becomes
     * false when types 2 or above 9 start locating on open, and true again when the position is
     * cleared.
     */
    private boolean positionPending = true;

    /**
     * Display text for a linked record, taken as is from the intent extra and also stored as
     * relateRecordContent.
     */
    String recordMenuShowFields;

    /**
     * Order matters here: setContentView must come before findViews, and findViews before
     * populateFromIntent and bindListeners, which dereference the looked-up views. The service
     * binding and the progress request are asynchronous, so reminderService and scheduleLabels may
     * still be null when the form first shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_activity);
        // 注册提醒的service
        Intent mIntent = new Intent(this, ReminderService.class);
        mIntent.setAction("com.lordetor.android.activity.pushchat.REMINDER");
        // BIND_AUTO_CREATE starts the service if needed; reminderConnection stores the service on
        // connect, and onDestroy unbinds with the same connection object.
        bindService(mIntent, reminderConnection, Context.BIND_AUTO_CREATE);
        // 查找控件
        findViews();
        loadScheduleOptions();
        // 显示目的参数
        populateFromIntent();
        // 绑定事件
        bindListeners();
        // 监听键盘变化
        setupKeyboardListener();
    }

    /**
     * Detects the soft keyboard from the visible bottom edge of the mask layout. The first layout
     * pass only records a baseline, and later passes compare against it. Example: with baseline
     * 1920, a pass with bottom 1100 counts as shown and a pass back at 1920 counts as hidden. The
     * baseline is never updated after the first pass.
     */
    @SuppressWarnings("unchecked")
    private void setupKeyboardListener() {
        final View decorView = maskLayout;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        maskLayout.getGlobalVisibleRect(r);
                        if (keyboardBaseline == Integer.MIN_VALUE) {
                            keyboardBaseline = r.bottom; // 记录初始bottom
                        } else {
                            if (!ignoreLayoutChange) { // 过滤无效布局变化
                                if (r.bottom < keyboardBaseline) {
                                    onKeyboardShown();
                                } else {
                                    onKeyboardHidden();
                                }
                            } else {
                                onKeyboardShown();
                                ignoreLayoutChange = false;
                            }
                        }
                    }
                });
    }

    private void onKeyboardShown() {
    }

    private void onKeyboardHidden() {
    }

    // 获取显示的目的参数
    @SuppressWarnings("unchecked")
    private void populateFromIntent() {
        // Fills the form from intent extras, and later steps override earlier ones. applyPageParam
        // sets the finished state from pageTransParam and the type switch adjusts the visible
        // sections. A selectionDate extra, if given, then decides the finished state once more
        // from that date.
        shareKey = "NewEventShare";
        // 初始化时间
        defaultDate = DateUtils.now();
        currentTimeButton.setText(defaultDate);
        selectedDate = defaultDate;
        // 设置当前时间
        setDateText(defaultDate, currentTimeButton);
        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        accountName = intent.getStringExtra("accountName");
        contactId = intent.getStringExtra("contactId");
        contactName = intent.getStringExtra("contactName");
        phoneNumber = intent.getStringExtra("phoneNumber");
        address = intent.getStringExtra("address");
        activityId = intent.getStringExtra("activityId");
        pageTransParam = intent.getStringExtra("pageTransParam");
        finishedFlag = intent.getStringExtra("finished");

        systemTypeCode = intent.getIntExtra("systemTypeCode", 0);
        menuLabel = intent.getStringExtra("menuLabel");
        recordMenuShowFields = intent.getStringExtra("recordMenuShowFields");

        rongChannel = intent.getStringExtra("rongChannel");
        principalId = intent.getStringExtra("principalId");
        String principalName = intent.getStringExtra("principalName");
        // The page was opened from a chat message: the principal comes from the extras and both
        // principal icons are hidden. onClick also ignores taps on the principal row, so it cannot
        // be changed here.
        if (rongChannel != null && rongChannel.equals("rongMessage")) {
            principalLayout.setVisibility(View.VISIBLE);
            principalCloseIcon.setVisibility(View.GONE);
            principalNoValueIcon.setVisibility(View.GONE);
            principalText.setText(principalName);
        }

        systemTypeHelper.setKey(String.valueOf(systemTypeCode));
        // 判断其传入值，有无关联记录,进行显示
        if ("".equals(accountName) || "".equals(contactName) || accountName == null || contactName == null) {
            // Display rules: both names non-empty show "account - contact"; only an account name
            // shows it with the close icon; only a contact name shows the row with its text
            // unchanged; neither leaves the row as laid out. Example: accountName "A" and
            // contactName null take this branch and show "A".
            if (accountName != null && !accountName.equals("")) {
                peopleLayout.setVisibility(View.VISIBLE);
                customContentText.setText(accountName);
                customCloseIcon.setVisibility(View.VISIBLE);
                customNoValueIcon.setVisibility(View.GONE);
            } else if (contactName != null && !contactName.equals("")) {
                peopleLayout.setVisibility(View.VISIBLE);
            } else if (accountName == null && contactName == null || !"".equals(accountName)
                    || !"".equals(contactName)) {
            }
        } else {
            // 显示已关联联系人
            peopleLayout.setVisibility(View.VISIBLE);
            customContentText.setText(accountName + " - " + contactName);
            customCloseIcon.setVisibility(View.VISIBLE);
            customNoValueIcon.setVisibility(View.GONE);
        }
        // 显示关联记录
        String relateId = intent.getStringExtra("relateId");
        // The local relateId shadows the field; the field is set only once loadRelateRecordContent
        // gets a parseable reply. The label is shown at once from recordMenuShowFields, while the
        // request fills in account and contact.
        boolean isTask = intent.getBooleanExtra("isTask", false);
        if (relateId != null && !"".equals(relateId)) {
            loadRelateRecordContent(relateId, isTask ? "Task" : "Activity");
            relateRecordContent = recordMenuShowFields;
            relateRecordText.setText(recordMenuShowFields);
            relateRecordCloseIcon.setVisibility(View.VISIBLE);
            relateRecordNoValueIcon.setVisibility(View.GONE);
        }

        applyPageParam();

        // 查询关联的跟进记录
        if (null != activityId && !activityId.equals("")) {
            // An existing record id shows the related-record card and fetches its newest row.
            // quoteCriteriaValue doubles single quotes so that a quote inside the id stays inside
            // the quoted value.
            relativeRecordLayout.setVisibility(View.VISIBLE);
            String criteria = String.format(" (activityId='%s') order by createdOn desc ",
                    quoteCriteriaValue(activityId));
            queryActivityList(criteria);
        }

        // Type 1 replaces the menu label, type 2 shows the position row and starts locating at
        // once, and type 4 shows the principal row.
        switch (systemTypeCode) {
            case 1: // 电话
                menuLabel = "电话";
                break;
            case 2: // 签到
                positionLayout.setVisibility(View.VISIBLE);
                startLocation();
                positionPending = false;
                break;
            case 4: // 任务
                principalLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        typeTitleText.setText("新建" + menuLabel);
        // 日志所属的操作类型
        if (systemTypeCode == 6) {
            // Logs hide the quick-word button and the progress row together with its divider.
            quickWordButton.setVisibility(View.GONE);
            scheduleLayout.setVisibility(View.GONE); // 隐藏进度
            scheduleSplitView.setVisibility(View.GONE); // 隐藏进度的分割线
        } else {
            quickWordButton.setVisibility(View.VISIBLE);
        }
        // 类型码大于9时显示位置并开始定位
        if (systemTypeCode > 9) {
            // Types above 9 also locate on open and show the close icon so the user can clear the
            // position.
            positionLayout.setVisibility(View.VISIBLE);
            startLocation();
            positionCloseIcon.setVisibility(View.VISIBLE);
            positionPending = false;
        }
        // 时间选择控件，设置其值
        selectionDate = intent.getStringExtra("selectionDate");
        // A selectionDate extra sets the chosen date and decides the finished state again by
        // comparing it with the current time. A past date gives finished with no reminder, and
        // anything else gives unfinished. Example: at 10:00, a selection of 09:00 gives finished;
        // equal times give unfinished because the test is strictly greater. statusFlag is left as
        // applyPageParam set it.
        if (selectionDate != null && !"".equals(selectionDate)) {
            String currentDateString = DateUtils.now(); // 当前时间
            Date currentDate = DateUtils.parse(currentDateString);
            Date selectDate = DateUtils.parse(selectionDate);
            long currentTime = currentDate.getTime();
            long selectTime = selectDate.getTime();
            selectedDate = selectionDate;
            if (currentTime > selectTime) {
                statusIcon.setText("\ue834");
                finishedFlag = "1";
                currentTimeButton.setVisibility(View.GONE);
                currentTimeButton.setText("");
                reminderMinutes = null;
                timeText.setText(getString(R.string.event_activity_not_warn));
                timeIcon.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                statusText.setText(getString(R.string.event_activity_status_finish));
                setDateText(selectionDate, currentTimeButton);
            } else {
                statusIcon.setText("\ue835");
                finishedFlag = "0";
                timeText.setVisibility(View.VISIBLE);
                timeIcon.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.event_activity_status_unFinish));
                setDateText(selectionDate, currentTimeButton);
            }
        }
    }

    // 条件字符串中的单引号转义
    private static String quoteCriteriaValue(String value) {
        // Doubles every single quote for the criteria string, for example ab'c becomes ab''c.
        return value.replace("'", "''");
    }

    // 查询关联记录的所有内容
    @SuppressWarnings("unchecked")
    private void loadRelateRecordContent(final String recordId, final String module) {
        // Fetches the linked record by id and module ("Task" or "Activity") and copies its account
        // and contact into the form. On success, relateId is set to recordId, contactId and
        // contactName only when the reply has a contactId key, and accountId last. The nested
        // finally blocks run the display step even when a key is missing or the body does not
        // parse; in that case json stays null and accountName is null.
        RequestParams mParams = new RequestParams();
        mParams.put("relateId", recordId);
        mParams.put("module", module);

        HttpUtils.post("mobileApp/getRelateRecordContentById", mParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (!JsonUtils.isEmpty(content)) {
                    JSONObject json = null;
                    String contactName = null;
                    try {
                        json = new JSONObject(content);
                        EventActivity.this.relateId = recordId;
                        // 判断关联对象是否包含联系人
                        if (json.has("contactId")) {
                            // contactId is assigned before accountId is read, so a reply without
                            // accountId still keeps the new contact id.
                            EventActivity.this.contactId = json.getString("contactId");
                            contactName = json.getString("contactName");
                        }
                        EventActivity.this.accountId = json.getString("accountId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("NewApprovalActivity", "无关联联系人");
                    } finally {
                        // 日志关联客户
                        String accountName = null;
                        // The account name is read in its own try block, so a missing accountName
                        // key still lets the contact-only branch run.
                        try {
                            accountName = json != null ? json.getString("accountName") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("NewApprovalActivity", "无关联客户");
                        } finally {
                            // 客户名称与联系人名字都不为空
                            if (!"".equals(accountName) && !"".equals(contactName)
                                    && accountName != null && contactName != null) {
                                // Same display ladder as in populateFromIntent. Example:
                                // accountName "A" and contactName "B" show "A - B", and
                                // accountName "A" with no contact shows "A".
                                peopleLayout.setVisibility(View.VISIBLE);
                                customContentText.setText(accountName + " - " + contactName);
                                customCloseIcon.setVisibility(View.VISIBLE);
                                customNoValueIcon.setVisibility(View.GONE);
                            } else if (accountName != null && !accountName.equals("")) {
                                peopleLayout.setVisibility(View.VISIBLE);
                                customContentText.setText(accountName);
                                customCloseIcon.setVisibility(View.VISIBLE);
                                customNoValueIcon.setVisibility(View.GONE);

                            } else if (contactName != null && !contactName.equals("")) {
                                peopleLayout.setVisibility(View.VISIBLE);
                            } else if (accountName == null && contactName == null || !"".equals(accountName)
                                    || !"".equals(contactName)) {
                            }
                        }
                    }
                } else {
                    // An empty body only shows a toast and leaves the form values unchanged.
                    ToastUtils.show(EventActivity.this, "未获取到关联记录内容");
                }
            }
        });
    }

    // 查询关联的跟进记录
    @SuppressWarnings("unchecked")
    private void queryActivityList(final String criteria) {
        // Asks the list endpoint for one Activity row, at offset 0 with limit 1, matching
        // criteria, which populateFromIntent orders newest first. DynamicLayoutBinder fills the
        // views inside relativeRecordLayout using the prefix event_relative_record_. The first
        // row's createdOn then replaces the date text, and myAvatar is loaded into the avatar
        // view.
        RequestParams mParams = new RequestParams();
        mParams.put("firstResult", 0);
        mParams.put("maxResults", 1);
        mParams.put("entityName", "Activity");
        mParams.put("fieldNames", fieldNames);
        mParams.put("criteria", criteria);
        HttpUtils.post("mobileApp/queryListView", mParams, new TextResponseHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isEmpty(content)) {
                    Toast.makeText(EventActivity.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.log("response", content);
                    listViewData = JsonUtils.toDynamicListViewEntity(content);
                    // 赋值
                    DynamicLayoutBinder.bind(listViewData, "event_relative_record_",
                            relativeRecordLayout);
                    String imgUrl = listViewData.getData().get(0).get("myAvatar");
                    String updateTime = listViewData.getData().get(0).get("createdOn");
                    // An empty or missing createdOn leaves the date text as the binder set it.
                    if (updateTime != null && !updateTime.equals("")) {
                        setDateText(updateTime, createdOnText);
                    }
                    loadAvatar(imgUrl, relativeRecordAvatar);
                }
            }
        });
    }

    // 关联记录加载图片
    private void loadAvatar(String imgUrl, ImageView avatar) {
        // A null or empty URL leaves the view unchanged. Otherwise the view is tagged with the
        // URL's cache key and loaded with the default avatar passed as both placeholder drawables.
        if (imgUrl != null && !"".equals(imgUrl)) {
            avatar.setTag(FileDownloader.getCacheKey(imgUrl));
            ImageLoader.loadImage(this, avatar, imgUrl, R.drawable.default_avatar,
                    R.drawable.default_avatar);
        }
    }

    /**
     * ======================================================================
     * 其它地方操作后页面的刷新事件
     * =====================================================================
     */
    @Override
    protected void onResume() {
        // Runs on every return to the page, so a log hides the customer row again after a picker
        // or settings page closes.
        super.onResume();
        checkVisibility();
    }

    private void checkVisibility() {
        // 若是分享是，不显示客户
        if (systemTypeCode == 6) {
            peopleLayout.setVisibility(View.GONE);
        }
    }

    // 根据传入目的状态，显示其内容
    private void applyPageParam() {
        // Sets the initial finished state from pageTransParam. addEventParam gives finished,
        // except that a task ends unfinished with statusFlag false and a log also locks the time
        // button and hides the customer, time and relate rows. viewGraphParam gives unfinished,
        // homePage and phoneDroupPage give finished, and viewGraphEditParam follows the finished
        // extra, "0" or "1". Any other value leaves the layout defaults.
        if (pageTransParam.equals("addEventParam")) {
            // The status glyph is set by hand next to each state change, because setFinishedState
            // and setUnfinishedState do not touch statusIcon.
            statusIcon.setText("\ue834");
            setFinishedState();
            // 重设日期
            refreshAvatarFromDefaultDate();
            // A task passes through the finished state first and is then switched to unfinished.
            // It ends with finishedFlag "0", the time button visible and statusFlag false.
            if (systemTypeCode == 4) {
                statusFlag = false;
                statusIcon.setText("\ue835");
                setUnfinishedState();
                refreshAvatarFromDefault();
            } else if (systemTypeCode == 6) {
                // 日志
                currentTimeButton.setClickable(false);
                peopleLayout.setVisibility(View.GONE);
                accomplishTimeLayout.setVisibility(View.GONE);
                relateRecordLayout.setVisibility(View.GONE);
            }
        } else if (pageTransParam.equals("viewGraphParam")) {
            statusIcon.setText("\ue835");
            setUnfinishedState();
            refreshAvatarFromDefault();
        } else if (pageTransParam.equals("homePage") || pageTransParam.equals("phoneDroupPage")) {
            statusIcon.setText("\ue834");
            setFinishedState();
            refreshAvatarFromDefaultDate();
        } else if (pageTransParam.equals("viewGraphEditParam") && finishedFlag.equals("0")) {
            refreshAvatarFromDefault();
            setUnfinishedState();
        } else if (pageTransParam.equals("viewGraphEditParam") && finishedFlag.equals("1")) {
            refreshAvatarFromDefaultDate();
            setFinishedState();
        }
    }

    // 完成状态
    private void setFinishedState() {
        // Finished records carry no reminder and no chosen future time. selectedDate falls back to
        // defaultDate and reminderMinutes to null, and the time button, reminder icon and reminder
        // label are hidden.
        finishedFlag = "1";
        selectedDate = defaultDate;
        currentTimeButton.setVisibility(View.GONE);
        currentTimeButton.setText("");
        reminderMinutes = null;
        timeText.setText(getString(R.string.event_activity_not_warn));
        timeIcon.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        statusText.setText(getString(R.string.event_activity_status_finish));
    }

    // 未完成状态
    private void setUnfinishedState() {
        // Shows the time button and reminder controls and sets finishedFlag to "0"; selectedDate
        // and reminderMinutes keep their current values.
        currentTimeButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        timeIcon.setVisibility(View.VISIBLE);
        finishedFlag = "0";
        statusText.setText(getString(R.string.event_activity_status_unFinish));
    }

    /**
     * Both refresh helpers rewrite the time button text from defaultDate and leave selectedDate
     * unchanged.
     */
    private void refreshAvatarFromDefault() {
        setDateText(defaultDate, currentTimeButton);
    }

    private void refreshAvatarFromDefaultDate() {
        setDateText(defaultDate, currentTimeButton);
    }

    /**
     * Most views use this activity as their click listener, so their taps arrive in onClick and
     * are told apart by view id. The status text and icon share toggleFinishedState, and the save
     * button goes through SafeClickListener into saveEvent.
     */
    private void bindListeners() {
        mainEditLayout.setOnClickListener(this);
        handleLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        peopleLayout.setOnClickListener(this);
        currentTimeButton.setOnClickListener(this);
        tagsCloseIcon.setOnClickListener(this);
        relateRecordCloseIcon.setOnClickListener(this);
        customCloseIcon.setOnClickListener(this);   // 关闭客户
        positionCloseIcon.setOnClickListener(this);
        principalText.setOnClickListener(this);
        quickWordButton.setOnClickListener(this);
        principalLayout.setOnClickListener(this);   // 任务负责人
        relateRecordLayout.setOnClickListener(this);
        principalCloseIcon.setOnClickListener(this); // 任务负责人关闭
        timeIcon.setOnClickListener(this);      // 闹铃时间提醒
        scheduleLayout.setOnClickListener(this);    // 跟进进度
        // 对跟进内容布局解决事件的冲突的监听
        contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                switch (view.getId()) {
                    case R.id.event_activity_content_et:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        break;
                }
                return false;
            }
        });
        // 点击完成状态
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                EventActivity.this.toggleFinishedState();
            }
        });
        // 点击完成状态
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                EventActivity.this.toggleFinishedState();
            }
        });
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View paramView) {
                saveEvent();
            }
        });
    }

    /**
     * Opens the tag picker with request code 2004 after the base-class version runs. It passes the
     * tags shown now and an entity name chosen by type: 4 Task, 6 Feed, anything else Activity.
     */
    @Override
    protected void openTagSelect() {
        super.openTagSelect();
        // 跳转到标签活动
        Intent intent = new Intent(EventActivity.this,
                SelectTagActivity.class);
        if (systemTypeCode == 4) {
            intent.putExtra("entityName", "Task");
        } else if (systemTypeCode == 6) {
            intent.putExtra("entityName", "Feed");
        } else {
            intent.putExtra("entityName", "Activity");
        }
        intent.putExtra("tags", tagText.getText().toString());
        startActivityForResult(intent, 2004);
        ActivityTransitions.enter(this);
    }

    // 添加快捷短语
    private void showQuickWordPicker(final View view) {
        // Loads up to 100 quick words for this type's entity (Task, Feed or Activity), newest
        // first, and shows them in a popup. Only words that apply to all users or were created by
        // the current user are loaded. Two lists are built in step, quickWordOptions with display
        // labels and contents with full texts, so the same position reaches both.
        String entityName = "Activity";
        if (systemTypeCode == 4) {
            entityName = "Task";
        } else if (systemTypeCode == 6) {
            entityName = "Feed";
        }
        // Only the user id goes through the %s placeholder; the entity name is concatenated
        // directly and is always one of the three literals above.
        String criteria = String.format(" entityName = '" + entityName + "' and "
                + "(applyToAll = 1 or createdBy='%s') order by createdOn desc ",
                WiseApplication.getCurrentUserId());
        // 查询快捷短语列表
        RequestParams mParams = new RequestParams();
        mParams.put("firstResult", 0);
        mParams.put("maxResults", 100);
        mParams.put("entityName", "QuickWord");
        mParams.put("fieldNames", "content");
        mParams.put("criteria", criteria);
        // Full phrase texts at the same indices as quickWordOptions; the inserted text is taken
        // from here, not from the shortened label.
        final List<String> contents = new ArrayList<String>();
        HttpUtils.post("mobileApp/queryListView", mParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isEmpty(content)) {
                    Toast.makeText(EventActivity.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.log("response", content);
                    List<Map<String, String>> shortWords = JsonUtils.toDynamicListViewEntity(content).getData();

                    quickWordOptions = new ArrayList<String>();

                    // Display order is built in two passes. Ids saved under the "quickword" key of
                    // the "QuickWordSort" preferences ("TaskQuickWordSort" for a task), split on
                    // "$$$", come first, in saved order. Every server row whose id is not listed
                    // follows, in server order. Example: saved "b$$$a" with server rows a, b, c
                    // gives b, a, c. An id repeated in the saved string adds its row again, and
                    // saved ids the server no longer returns are skipped.
                    if (shortWords.size() > 0) {
                        SharedPreferences pref = getSharedPreferences(
                                systemTypeCode == 4 ? "TaskQuickWordSort" : "QuickWordSort",
                                MODE_PRIVATE);
                        String quickStr = pref.getString("quickword", "");
                        if (quickStr!=null&&quickStr.length() > 0) {
                            String[] strArray = quickStr.split("\\$\\$\\$");
                            for (int i = 0; i < strArray.length; i++) {
                                for (Map<String, String> shortWord : shortWords) {
                                    String quickWordId = shortWord.get("quickWordId");
                                    if (strArray[i].equals(quickWordId)) {
                                        // Labels longer than 16 characters are cut to their first
                                        // 16, in all three loops. A 20-character phrase shows 16
                                        // characters while contents keeps all 20.
                                        if (shortWord.get("content").length() > 16) {
                                            String brief = shortWord.get("content").substring(0, 16);
                                            quickWordOptions.add(brief);
                                        } else {
                                            quickWordOptions.add(shortWord.get("content"));
                                        }
                                        contents.add(shortWord.get("content"));
                                    }
                                }
                            }
                            for (Map<String, String> shortWord : shortWords) {
                                String quickWordId = shortWord.get("quickWordId");
                                String quickWordContent = shortWord.get("content");
                                if (!Arrays.asList(strArray).contains(quickWordId)) {
                                    if (quickWordContent.length() > 16) {
                                        String brief = quickWordContent.substring(0, 16);
                                        quickWordOptions.add(brief);
                                    } else {
                                        quickWordOptions.add(quickWordContent);
                                    }
                                    contents.add(quickWordContent);
                                }
                            }
                        }else{
                            for (Map<String, String> shortWord : shortWords) {
                                if (shortWord.get("content").length() > 16) {
                                    String brief = shortWord.get("content").substring(0, 16);
                                    quickWordOptions.add(brief);
                                } else {
                                    quickWordOptions.add(shortWord.get("content"));
                                }
                                contents.add(shortWord.get("content"));
                            }
                        }
                        // The settings entry goes last in both lists, so it is present even when
                        // the server returns no phrases.
                        quickWordOptions.add(getString(R.string.event_activity_quick_word_setting));
                        contents.add(getString(R.string.event_activity_quick_word_setting));
                    } else {
                        quickWordOptions.add(getString(R.string.event_activity_quick_word_setting));
                        contents.add(getString(R.string.event_activity_quick_word_setting));
                    }

                    QuickActionPopup.show(view.getContext(), view, quickWordOptions,
                            "请选择快捷短语", new ItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                    // A phrase is appended to the end of the existing text and the
                                    // cursor moves to the end. For example, "Met client" plus
                                    // "follow up" gives "Met clientfollow up", with no separator
                                    // added. Choosing the entry equal to the settings string
                                    // instead opens the quick-word manager for this type's entity.
                                    String selectedStr = quickWordOptions
                                            .get(position);
                                    String contentStr = contentEditText.getText()
                                            .toString();
                                    if (!selectedStr
                                            .equals(getString(R.string.event_activity_quick_word_setting))) {
                                        for (String content : contents
                                                ) {
                                            // The loop stops at the first entry equal to
                                            // contents.get(position), which holds the same text,
                                            // so the appended text is always that entry's full
                                            // content.
                                            if (content.equals(contents.get(position))) {
                                                String newContent = contentStr + content;
                                                contentEditText.setText(newContent);
                                                contentEditText.setSelection(newContent
                                                        .length());
                                                break;
                                            }
                                        }
                                    } else {
                                        // 快捷短语设置页面
                                        Intent intent = new Intent(
                                                EventActivity.this,
                                                NewManageQuickWordActivity.class);
                                        if (systemTypeCode == 4) {
                                            intent.putExtra("entityName", "Task");
                                        } else if (systemTypeCode == 6) {
                                            intent.putExtra("entityName", "Feed");
                                        } else {
                                            intent.putExtra("entityName", "Activity");
                                        }
                                        startActivity(intent);
                                        ActivityTransitions.enter(EventActivity.this);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Logs have no related record, so type 6 returns at once. Otherwise the candidate list for
     * Task or Activity is fetched, and an empty list only shows a toast. A non-empty list goes as
     * the raw JSON string to RelateRecordSearchActivity with request code 4001, and
     * onActivityResult handles its 4002 result.
     */
    private void showRelateRecordSearch() {
        if (systemTypeCode == 6) {
            return;
        }
        RequestParams mParams = new RequestParams();
        mParams.put("entityName", systemTypeCode == 4 ? "Task" : "Activity");
        HttpUtils.post("mobileApp/getRelateRecordList", mParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isEmpty(content)) {
                    Toast.makeText(EventActivity.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    List<RelateRecordEntity> data = JsonUtils.fromJson(content, new TypeToken<List<RelateRecordEntity>>() {
                    });
                    if (data.size() < 1) {
                        Toast.makeText(EventActivity.this,
                                getString(R.string.request_relate_record_null),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Intent intent = new Intent(EventActivity.this,
                                RelateRecordSearchActivity.class);
                        intent.putExtra("relateRecordList", content);
                        startActivityForResult(intent, 4001);
                        ActivityTransitions.enter(EventActivity.this);
                    }
                }
            }
        });
    }

    // 显示提醒时间选择
    private void showReminderPicker(final View view) {
        // Builds the ten reminder labels again on each open and passes the current label text
        // along with them. The tapped label is matched by string to a minute count: on time is 0,
        // then 5, 10, 30, 60, 120, 360, 1440, and 2880 for two days. The no-reminder label clears
        // reminderMinutes directly.
        reminderOptions = new ArrayList<String>();
        reminderOptions.add(getString(R.string.event_activity_not_warn));
        reminderOptions.add(getString(R.string.event_activity_not_on_time));
        reminderOptions.add(getString(R.string.event_activity_before_five_mini));
        reminderOptions.add(getString(R.string.event_activity_before_ten_mini));
        reminderOptions.add(getString(R.string.event_activity_before_half_mini));
        reminderOptions.add(getString(R.string.event_activity_before_1hour));
        reminderOptions.add(getString(R.string.event_activity_before_2hour));
        reminderOptions.add(getString(R.string.event_activity_before_6hour));
        reminderOptions.add(getString(R.string.event_activity_before_one_day));
        reminderOptions.add(getString(R.string.event_activity_before_two_day));

        String timeTextStr = timeText.getText().toString();

        QuickActionPopup.show(view.getContext(), view, reminderOptions,
                "请选择提醒时间", timeTextStr, new ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        String optionLabel = reminderOptions
                                .get(position);
                        if (optionLabel
                                .equals(getString(R.string.event_activity_not_warn))) {
                            reminderMinutes = null;
                            timeText.setText(getString(R.string.event_activity_not_warn));
                        } else if (optionLabel.equals(getString(R.string.event_activity_not_on_time))) {
                            applyReminder(0,
                                    R.string.event_activity_not_on_time);
                        } else if (optionLabel.equals(getString(R.string.event_activity_before_five_mini))) {
                            applyReminder(5,
                                    R.string.event_activity_before_five_mini);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_ten_mini))) {
                            applyReminder(10,
                                    R.string.event_activity_before_ten_mini);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_half_mini))) {
                            applyReminder(30,
                                    R.string.event_activity_before_half_mini);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_1hour))) {
                            applyReminder(60,
                                    R.string.event_activity_before_1hour);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_2hour))) {
                            applyReminder(120,
                                    R.string.event_activity_before_2hour);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_6hour))) {
                            applyReminder(360,
                                    R.string.event_activity_before_6hour);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_one_day))) {
                            applyReminder(1440,
                                    R.string.event_activity_before_one_day);
                        } else if (optionLabel
                                .equals(getString(R.string.event_activity_before_two_day))) {
                            applyReminder(2880,
                                    R.string.event_activity_before_two_day);
                        }
                    }
                });
    }

    // 点击切换完成状态
    private void toggleFinishedState() {
        // Switches between finished and unfinished based on statusFlag, not finishedFlag. Going to
        // finished resets selectedDate to defaultDate and drops any reminder; going to unfinished
        // keeps the current selectedDate.
        if (statusFlag) {
            statusFlag = false;
            setUnfinishedState();
            refreshAvatarFromDefault();
            statusIcon.setText("\ue835");
        } else {
            statusFlag = true;
            statusIcon.setText("\ue834");
            setFinishedState();
            refreshAvatarFromDefaultDate();
        }
    }

    /**
     * The bar's maximum is fixed at 100, so done is shown against 100 whatever total is; for done
     * 40 and total 100 the bar reads 40. Once done reaches total, no update is made and the bar
     * keeps its last state.
     */
    @Override
    public void onUploadProgress(int done, int total) {
        if (done < total) {
            progressBar.setMax(100);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(done);
        }
    }

    // 判断是否小于完成时间
    private void applyReminder(int minutes, int timeLabel) {
        // A reminder needs a chosen time after defaultDate and a reminder moment that is also
        // after it. Example: selected 15:00 and defaultDate 14:00 with 30 minutes gives 14:30, so
        // reminderMinutes becomes "30"; with 120 minutes the moment is 13:00, so a warning shows.
        // A selected time not after defaultDate clears the reminder. The largest product, 2880 ×
        // 60 × 1000 = 172,800,000, fits in an int.
        long selectTime = DateUtils.parse(selectedDate).getTime();
        long currentTime = DateUtils.parse(defaultDate).getTime();
        if (selectTime > currentTime) {
            boolean isCanReminder = selectTime - minutes * 60 * 1000 > currentTime;
            if (isCanReminder) {
                reminderMinutes = String.valueOf(minutes);
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(timeLabel);
            } else {
                timeText.setText(getString(R.string.event_activity_not_warn));
                ToastUtils.show(this, R.string.event_warn_time);
            }
        } else {
            reminderMinutes = null;
            timeText.setText(getString(R.string.event_activity_not_warn));
            ToastUtils.show(this, R.string.event_activity_finishTime_warn);
        }
    }

    // 查找控件
    private void findViews() {
        // Must run after setContentView. Besides the lookups, it creates the LoginCredentials
        // helper, gives the content editor to the toolbar and registers this activity as the
        // toolbar listener. It ends by focusing the editor, so the keyboard is requested during
        // onCreate.
        maskLayout = (FrameLayout) findViewById(R.id.event_activity_mask_lay);
        handleLayout = (RelativeLayout) findViewById(R.id.event_activity_handle_lay);
        mainEditLayout = (RelativeLayout) findViewById(R.id.event_main_edit);
        relativeRecordLayout = (RelativeLayout) findViewById(R.id.event_relative_record_lay);
        tagsLayout = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
        relateRecordLayout = (RelativeLayout) findViewById(R.id.event_activity_relate_record_rl);
        peopleLayout = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
        positionLayout = (RelativeLayout) findViewById(R.id.event_activity_position_lay);
        principalLayout = (RelativeLayout) findViewById(R.id.event_activity_principal_lay);
        attachGrid = (PhotoDragGridView) findViewById(R.id.event_activity_attach_container_layout);
        voiceGrid = (PhotoDragGridView) findViewById(R.id.event_activity_voice_container_layout);
        photoGrid = (PhotoDragGridView) findViewById(R.id.event_activity_photo_container_layout);
        // positionCloseIcon, and positionLayout and selectPositionText below, are static, so these
        // assignments also repoint them for updatePosition.
        positionCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_position_close);
        // 联系人有值
        customCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_close);
        // 联系人无值
        customNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_custom_relative_no_value);
        tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_tags_close);
        relateRecordCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close);
        relateRecordNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_relate_record_close_no_value);
        relativeRecordAvatar = (ImageView) findViewById(R.id.event_relative_record_head_img);
        statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
        backButton = (ImageView) findViewById(R.id.event_activity_back_btn);
        typeTitleText = (TextView) findViewById(R.id.event_activity_type_title_tv);
        tagText = (TextView) findViewById(R.id.event_activity_tag_content);
        relateRecordText = (TextView) findViewById(R.id.event_activity_relate_record_content);
        principalText = (TextView) findViewById(R.id.event_activity_principal_content);
        statusText = (TextView) findViewById(R.id.event_activity_status);
        customContentText = (TextView) findViewById(R.id.event_activity_custom_content); // 客户联系人名字
        currentTimeButton = (Button) findViewById(R.id.event_activity_current_time);
        selectPositionText = (TextView) findViewById(R.id.event_activity_select_position);
        createdOnText = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
        saveButton = (Button) findViewById(R.id.event_activity_save_btn);
        contentEditText = (EditText) findViewById(R.id.event_activity_content_et);
        progressBar = (ProgressBar) findViewById(R.id.event_progressbar);
        tagSplitView = findViewById(R.id.event_activty_tag_split);
        quickWordButton = (TextView) findViewById(R.id.event_activity_quick_word_btn);
        principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
        principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
        timeIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
        timeText = (TextView) findViewById(R.id.event_activity_time_content);
        accomplishTimeLayout = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
        scheduleLayout = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
        scheduleSplitView = findViewById(R.id.event_activty_event_schedule_split);
        scheduleText = (TextView) findViewById(R.id.event_activity_event_schedule_content);
        systemTypeHelper = new LoginCredentials(this);
        toolBar = (WorkToolbar) findViewById(R.id.event_activity_bottom_tool_bar);
        toolBar.setInputEditText(contentEditText);
        toolBar.setOnWorkToolBarListeners(this);
        focusContentEditor();
    }

    // 更新地址信息
    public static void updatePosition(String label, String address,
                                      String coordinates) {
        // A non-empty label is shown, and the position row and its close icon are made visible.
        // locationAddress and locationCoordinates are written only while empty, so the first call
        // after a clear wins. Example: label "L", address "x" and coordinates "y" store "L" and
        // "x,y"; later calls change only the shown label until the close icon or onDestroy clears
        // them. It needs a prior findViews for the static views.
        if (label != null && !label.equals("")) {
            selectPositionText.setText(label);
            positionLayout.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(locationAddress)) {
            locationAddress = label;
        }
        if (TextUtils.isEmpty(locationCoordinates)) {
            locationCoordinates = address + "," + coordinates;
        }
    }

    // 开始百度定位
    public void startLocation() {
        // Stops any earlier client first, so repeated calls leave one client running. The new
        // client gets the shared listener, GPS on, bd09ll coordinates, full address info and a
        // scan span of 500. It is started and asked for a location at once, and onDestroy stops
        // the last one.
        if (locationClient != null) {
            locationClient.stop();
        }
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setScanSpan(500);
        locationClient.setLocOption(option);
        locationClient.start();
        locationClient.requestLocation();
    }

    // 设置当前编辑焦点,并且显示键盘
    public void focusContentEditor() {
        // Makes the editor focusable in touch mode before requesting focus, then asks the input
        // method to show the keyboard for it. Called during onCreate and when the main edit area
        // is tapped.
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();
        InputMethodManager manager = ((InputMethodManager) contentEditText
                .getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE));
        manager.showSoftInput(contentEditText, 0);

    }

    /**
     * Opens the address book picker with the given selection mode. The result comes back to
     * onActivityResult under requestCode, which this page sets to 1015 for the principal.
     */
    private void selectContact(String mode, int requestCode) {
        Intent intent = new Intent(this,
                SelectAddressBookContactActivity.class);
        intent.putExtra("selectfromActivity", "EventActivity");
        intent.putExtra("selectParam", mode); // 判断单选/多选参数
        startActivityForResult(intent, requestCode);
        ActivityTransitions.enter(this);
    }

    /**
     * The base class sees every click first; the switch then handles this page's views by id, and
     * any id not listed falls through to default.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.event_activity_back_btn:
                // 取消编辑
                DialogUtils.createConfirmDialog(this,
                        getString(R.string.event_activity_cancel_edit),
                        "createEvent", null).show();
                break;
            case R.id.event_main_edit:
                // 聚焦输入框
                focusContentEditor();
                break;
            case R.id.event_activity_quick_word_btn:
                showQuickWordPicker(view);
                break;
            case R.id.event_activity_position_close:
                // Clearing the position nulls the static address and coordinates, restores the
                // placeholder text and sets positionPending, so the next toolbar location action
                // locates again. The row itself stays visible.
                onKeyboardShown();
                positionCloseIcon.setVisibility(View.GONE);
                selectPositionText.setText(R.string.insert_position);
                locationCoordinates = null;
                locationAddress = null;
                positionPending = true;
                break;
            case R.id.event_activity_event_schedule_lay:
                showScheduleSelector(view);
                break;
            case R.id.event_activity_tags_close:
                // Tags are cleared in the inherited tags field, so the next save sends null tags.
                onKeyboardShown();
                tagSplitView.setVisibility(View.GONE);
                tagsLayout.setVisibility(View.GONE);
                tagText.setText("");
                tags = null;
                break;
            case R.id.event_activity_current_time:
                // The picked date is checked against the live clock, not defaultDate. A finished
                // record accepts only a strictly past time and an unfinished one only a strictly
                // future time. Example: at 10:00, picking 11:00 for a finished record is refused
                // with a toast, and selectedDate stays as it was.
                DatePickerUtils.show(this, true,
                        new DatePickerUtils.DateSelectListener() {
                            @Override
                            public void onDateSelected(String date) {
                                String currentDateString = DateUtils.now(); // 当前时间
                                Date currentDate = DateUtils.parse(currentDateString);
                                Date selectDate = DateUtils.parse(date);
                                long currentTime = currentDate.getTime();
                                long selectTime = selectDate.getTime();

                                if (finishedFlag.equals("1")) {
                                    if (selectTime < currentTime) {
                                        selectedDate = date;
                                        setDateText(date, currentTimeButton);
                                    } else {
                                        ToastUtils.show(EventActivity.this,
                                                R.string.event_activity_unfinishTime_warn);
                                    }
                                } else {
                                    if (selectTime > currentTime) {
                                        selectedDate = date;
                                        setDateText(date, currentTimeButton);
                                    } else {
                                        ToastUtils.show(EventActivity.this,
                                                R.string.event_activity_finishTime_warn);
                                    }
                                }
                            }
                        });
                break;
            case R.id.event_activity_time_img:  // 提醒的的时间
                // Hides the keyboard for the focused window before the reminder popup opens.
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // 显示弹窗，让用户选择
                showReminderPicker(view);
                break;
            case R.id.event_activity_people_content_parent_lay: // 客户
                // Opens the customer and contact picker on its second page with request code 1001;
                // applyAccountFromIntent reads the result.
                Intent intent = new Intent(this, SelectContactOrAccountActivity.class);
                intent.putExtra("selectfromActivity", "TestActivity");
                intent.putExtra("pagerIndex", 1); // 代表跳转到第二个界面
                startActivityForResult(intent, 1001);
                ActivityTransitions.enter(this);
                break;
            case R.id.event_activity_custom_relative_close: // 客户关联联系人
                // Clears both ids and shows the placeholder, so the next save sends no account or
                // contact.
                onKeyboardShown();
                customContentText.setVisibility(View.VISIBLE);
                customContentText.setText(R.string.related_account_contact);
                customCloseIcon.setVisibility(View.GONE);
                customNoValueIcon.setVisibility(View.VISIBLE);
                accountId = null;
                contactId = null;
                break;
            case R.id.event_activity_relate_record_rl:  // 关联记录
                showRelateRecordSearch();
                break;
            case R.id.event_activity_relate_record_close: // 关闭关联记录的
                // Clears the linked record; relateId and relateRecordContent are sent as null on
                // the next save.
                onKeyboardShown();
                relateRecordCloseIcon.setVisibility(View.GONE);
                relateRecordNoValueIcon.setVisibility(View.VISIBLE);
                relateRecordContent = null;
                relateId = null;
                relateRecordText.setText(getResources().getString(R.string.main_activity_relate_record));
                break;

            case R.id.event_activity_principal_lay: // 选择责任人
                // Principal picks are ignored when the page came from a chat message; otherwise a
                // single-selection contact pick uses request code 1015.
                if (rongChannel != null && "rongMessage".equals(rongChannel)) {
                    break;
                } else {
                    String mode = "SingleSelection";
                    selectContact(mode, 1015);
                }
                break;
            case R.id.event_activity_principal_content:
                if (rongChannel != null && "rongMessage".equals(rongChannel)) {
                    break;
                } else {
                    String mode1 = "SingleSelection";
                    selectContact(mode1, 1015);
                }
                break;
            case R.id.event_activity_principal_close: // 关闭责任人
                // The placeholder text matters here, because saveEvent treats that exact text as
                // no principal chosen for a task.
                principalId = null;
                principalText.setText("责任人");
                principalCloseIcon.setVisibility(View.GONE);
                principalNoValueIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 保存编辑
     */
    private void saveEvent() {
        // canSave blocks a second submission while a request is in flight. It is cleared just
        // before submitEvent and set again in both callbacks of submitRequest.
        if (canSave == false) {
            ToastUtils.show(this, R.string.please_just_wait);
            return;
        }
        // 获取所有的数据
        contentText = contentEditText.getText().toString();
        String principalName = principalText.getText().toString().trim();
        // 根据完成状态设置起止时间，日志的起止时间相同
        if (finishedFlag.equals("0")) {
            // The begin or end time is taken from selectedDate according to the state. Unfinished
            // sets beginDate, finished sets endDate, and a log sets both to the same value.
            // Example: a finished record at 09:00 saves endTime 09:00 together with whatever
            // beginDate already held.
            beginDate = selectedDate;
        } else if (finishedFlag.equals("1")) {
            endDate = selectedDate;
        }
        if (systemTypeCode == 6) {
            endDate = selectedDate;
            beginDate = selectedDate;
        }
        // Checks run in this order, and the first failure shows a toast and stops: empty content,
        // emoji in the content, a required progress still at its placeholder label, then a task
        // without a principal. principalName comes from toString, so it is never null, and the
        // task check passes whenever the label differs from the placeholder. On success canSave is
        // cleared before submitEvent.
        String scheduleSelect = scheduleText.getText().toString(); // 选择进度
        if ("".equals(contentText) || contentText == null) {
            ToastUtils.show(this, R.string.event_activity_content_not_null);
        } else if (StringUtils.containsEmoji(contentText)) {
            ToastUtils.show(this, "暂不支持第三方emoji表情，请使用系统自带表情！");
        } else if (systemTypeCode != 4 && "true".equals(scheduleMust) &&
                "跟进进度".equals(scheduleSelect)) {
            ToastUtils.show(this, "请选择跟进进度后保存！");
        } else if (systemTypeCode != 4 ||
                (!"责任人".equals(principalName) &&
                        (principalName != null || TextUtils.isEmpty(principalId)))) {
            canSave = false;
            submitEvent(defaultDate, phoneNumber, contentText, accountId,
                    contactId, statusFlag, remark, locationAddress,
                    locationLabel, locationCoordinates);
        } else {
            ToastUtils.show(this,
                    R.string.event_activity_principal_not_null);
        }
    }

    // 显示跟进进度选择
    private void showScheduleSelector(final View v) {
        // Refuses to open until loadScheduleOptions has filled scheduleLabels. The chosen position
        // indexes both scheduleLabels and scheduleEntries, which were built in the same order, so
        // the label and progressValue stay matched.
        if (scheduleLabels == null || scheduleLabels.length == 0) {
            ToastUtils.show(this, R.string.dit_not_get_evetn_schedule);
            return;
        }
        // 当前选中的进度
        String currentSchedule = scheduleText.getText().toString();
        ArrayList<String> scheduleList = new ArrayList<String>(
                Arrays.asList(scheduleLabels));
        QuickActionPopup.show(v.getContext(), v, scheduleList,
                getString(R.string.select_schedule), currentSchedule, new ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // 对跟进的进度进行赋值
                        scheduleText.setText(scheduleLabels[position]);
                        // 获取进度对应的值value
                        progressValue = scheduleEntries.get(position).getValue();
                    }
                });
    }

    /**
     * Passes the one character at index 10 of the date string, along with the string and the
     * target view, to DateUtils.setDateText. The string must therefore be at least 11 characters
     * long, or substring throws StringIndexOutOfBoundsException.
     */
    @SuppressLint("SimpleDateFormat")
    private void setDateText(String updatedTime, TextView timeText) {
        String amPm = updatedTime.substring(10, 11);
        DateUtils.setDateText(timeText, updatedTime, amPm);
    }

    /**
     * Sends the form only when every voice and attachment item has an uploaded URL in the
     * inherited URL maps, keyed by its local path. Otherwise it re-enables saving and returns
     * before any dialog or request. Example: two voice items with only one uploaded give a toast
     * and no request. Each URL is followed by FileDownloader.SEPARATOR, the last one included.
     */
    private void submitEvent(String finishedDateStr, String phoneNumber,
                             String eventContent, String accountId, String contactId,
                             boolean finishEvent, final String remark, String locationName,
                             String locationTitle, String locationData) {
        voiceUrls = new StringBuffer();
        for (HashMap voiceItem : voiceList) {
            Object voicePath = voiceItem.get("voicePath");

            if (!voiceUrlMap.containsKey(voicePath)) {
                ToastUtils.show(this, "还有未上传成功的语音文件，请稍后保存！");
                canSave = true;
                return;
            }

            voiceUrls.append(voiceUrlMap.get(voicePath)
                    + FileDownloader.SEPARATOR);
        }
        // 附件遍历
        attachUrls = new StringBuffer();
        for (HashMap attachItem : attachList) {
            Object attachPath = attachItem.get("attachPath");

            if (!attachUrlMap.containsKey(attachPath)) {
                ToastUtils.show(this, "还有未上传成功的附件，请稍后保存！");
                canSave = true;
                return;
            }

            attachUrls.append(attachUrlMap.get(attachPath) + FileDownloader.SEPARATOR);
        }
        // 显示等待画面
        DialogUtils.createLoadingDialog(this).show();
        // The loading dialog is shown only after the upload checks pass, and submitRequest
        // dismisses it in both callbacks.
        RequestParams params = new RequestParams();
        // 对跟进的属性赋值
        params.add("entityName", "Activity");

        // Progress is sent only for types other than task and log, and only when a progress label
        // was picked. Every type is sent with entityName Activity and told apart by systemTypeCode
        // inside entityData.
        if (!(systemTypeCode == 4 || systemTypeCode == 6)
                && !"跟进进度".equals(scheduleText.getText().toString())) {
            params.put("progressValue", progressValue);
        }

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("accountId", accountId);
        mapData.put("contactId", contactId);
        mapData.put("principalId", principalId);
        mapData.put("tags", tags);
        mapData.put("relateId", relateId);
        mapData.put("relateRecordContent", relateRecordContent);
        mapData.put("systemTypeCode", String.valueOf(systemTypeCode));
        mapData.put("content", eventContent);
        mapData.put("finished", finishedFlag);
        mapData.put("beginTime", DateUtils2.format(beginDate));
        mapData.put("endTime", DateUtils2.format(endDate));
        mapData.put("reminderMinutes", reminderMinutes);
        mapData.put("voiceFileUrl", voiceUrls.toString());
        mapData.put("attachmentFileUrl", attachUrls.toString());
        mapData.put("photoFileUrl", photoUrls.toString());
        mapData.put("isPrivate", "0");
        mapData.put("phoneNumber", phoneNumber);
        mapData.put("locationData", locationData);
        mapData.put("location", locationName);
        // 从关联界面点击新建时候进入的
        if (pageTransParam.equals("viewGraphParam")) {
            // The branch picks both the endpoint and the id key. viewGraphParam creates a related
            // record with relatedActivityId, and addEventParam creates and shares.
            // viewGraphEditParam updates with activityId, and homePage or phoneDroupPage create
            // and share with activityId. Each branch adds the same sharing fields: null inherited
            // lists are sent as empty strings, and team ids are always [].
            String newUrl = createRelatedUrl;
            mapData.put("relatedActivityId", activityId);
            params.add("entityData", JsonUtils.toJson(mapData));
            params.add("sharedWorkTeamIds", "[]");
            params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
            params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
            params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
            params.add("shareAll", shareAll);
            submitRequest(params, newUrl);
        } else if (pageTransParam.equals("addEventParam")) {
            params.add("entityData", JsonUtils.toJson(mapData));
            params.add("sharedWorkTeamIds", "[]");
            params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
            params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
            params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
            params.add("shareAll", shareAll);
            submitRequest(params, createAndShareUrl);

        } else if (pageTransParam.equals("viewGraphEditParam")) {
            mapData.put("activityId", activityId);
            params.add("entityData", JsonUtils.toJson(mapData));
            params.add("sharedWorkTeamIds", "[]");
            params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
            params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
            params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
            params.add("shareAll", shareAll);
            submitRequest(params, updateUrl);

        } else if (pageTransParam.equals("homePage") || pageTransParam.equals("phoneDroupPage")) {
            mapData.put("activityId", activityId);
            params.add("entityData", JsonUtils.toJson(mapData));
            params.add("sharedWorkTeamIds", "[]");
            params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
            params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
            params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
            params.add("shareAll", shareAll);
            submitRequest(params, createAndShareUrl);
        }

    }

    // 返回值时跳转
    private void finishWithResult(int finishActivityAndResultCode) {
        // 跳转到原先的页面
        Intent intent = new Intent();
        // Returns the type, activityId and a fixed marker extra under the given result code, then
        // closes with the exit transition.
        intent.putExtra("systemType", systemTypeCode);
        intent.putExtra("activityId", activityId);
        // 一个标记状态
        intent.putExtra("eventMsgParam", "eventMsgParam");
        setResult(finishActivityAndResultCode, intent);
        finish();
        ActivityTransitions.exit(this);
    }

    // 请求的方法
    private void submitRequest(RequestParams params, String url) {
        HttpUtils.post(url, params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // The dialog and canSave are reset and reminders refreshed before the body is
                // checked, so an empty body still re-enables saving. reminderService is set only
                // after the binding made in onCreate has connected.
                DialogUtils.dismissLoadingDialog();
                canSave = true;
                reminderService.reload();
                if (JsonUtils.isEmpty(content)) { // res为null
                    Toast.makeText(EventActivity.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // A non-empty reply closes the page with a result chosen by pageTransParam.
                    // viewGraphParam returns 1005 through finishWithResult, phoneDroupPage closes
                    // without a result, homePage returns 1010 with the type, and addEventParam
                    // returns 1106. viewGraphEditParam has no branch here, so the page stays open
                    // after an update.
                    if (EventActivity.this.pageTransParam.equals("viewGraphParam")) {
                        finishWithResult(1005);
                    } else if (EventActivity.this.pageTransParam.equals("phoneDroupPage")) {
                        // 关闭签到页面
                        finish();
                        ActivityTransitions.exit(EventActivity.this);
                    } else if (EventActivity.this.pageTransParam.equals("homePage")) {
                        // 跳转首页后关闭签到层
                        Intent intent = new Intent();
                        intent.putExtra("systemTypeCode", EventActivity.this.systemTypeCode);
                        setResult(1010, intent);
                        finish();
                        ActivityTransitions.exit(EventActivity.this);
                    } else if (EventActivity.this.pageTransParam.equals("addEventParam")) {
                        // For 1106 the extra depends on how the page was opened. A caller that
                        // passed selectionDate gets showTime, a chat caller gets the new entityId,
                        // the type and the text, and any other caller gets finishStatus.
                        if (selectionDate != null && !"".equals(selectionDate)) {
                            Intent intent = new Intent();
                            intent.putExtra("showTime", selectedDate);
                            setResult(1106, intent);
                        } else if (EventActivity.this.rongChannel != null && EventActivity.this.rongChannel.equals("rongMessage")) {
                            try {
                                // entityId is read from the reply. If the reply does not parse, no
                                // result is set, but the page still finishes below.
                                JSONObject json = new JSONObject(content);
                                Intent intent = new Intent();
                                intent.putExtra("entityId", json.getString("entityId"));
                                intent.putExtra("systemType", EventActivity.this.systemTypeCode);
                                intent.putExtra("message", contentText);
                                setResult(1106, intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("finishStatus", finishedFlag);
                            setResult(1106, intent);
                        }
                        EventActivity.this.finish();
                        ActivityTransitions.exit(EventActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure shows a retry toast, re-enables saving and dismisses the
                // loading dialog, leaving the form filled so the user can save again.
                super.onFailure(statusCode, headers, responseBody, error);
                ToastUtils.show(EventActivity.this, R.string.please_try_again);
                canSave = true;
                // 关闭等待动画
                DialogUtils.dismissLoadingDialog();
            }
        });
    }

    // 接收传入的值,选择客户与联系人
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three request codes, each tested on its own: 1015 for the principal, 1001 for
        // customer or contact with result RESULT_OK or 200, and 4001 for the linked record with
        // result 4002. data is read only under those codes.
        super.onActivityResult(requestCode, resultCode, data);
        // 接收责任人的选择结果
        if (requestCode == 1015 && resultCode == Activity.RESULT_OK) {
            // The picker returns a JSON list of ContactBean, and with several entries the last one
            // sets principalId and the label. An empty list shows the no-value icon but keeps the
            // previous principalId.
            String responseSuc = data.getStringExtra("list");
            Gson gson = new Gson();
            List<ContactBean> list1 = gson.fromJson(responseSuc, new TypeToken<List<ContactBean>>() {
            }.getType());
            // 执行接收返回的
            if (list1.size() > 0) {
                principalLayout.setVisibility(View.VISIBLE);
                principalCloseIcon.setVisibility(View.VISIBLE);
                principalNoValueIcon.setVisibility(View.GONE);
                for (ContactBean person : list1) {
                    // 填充接收后的值
                    principalId = person.getUserId();
                    principalText.setText(person.getDisplayName());
                }
            } else {
                principalNoValueIcon.setVisibility(View.VISIBLE);
                principalCloseIcon.setVisibility(View.GONE);
            }
        }
        // 接收返回的值
        if (requestCode == 1001
                && resultCode == Activity.RESULT_OK) {
            applyAccountFromIntent(data);
        } else if (requestCode == 1001 && resultCode == 200) {
            applyAccountFromIntent(data);
        }
        if (requestCode == 4001
                && resultCode == 4002) {
            String content = data.getStringExtra("relateRecordContent");
            String entityLabel = data.getStringExtra("relateRecordEntityLabel");
            // Stored as label:::content and shown as label - content. For example, label "Task"
            // and content "Call" store "Task:::Call" and show "Task - Call". Except for logs, the
            // linked record is then fetched to fill in account and contact.
            relateRecordContent = entityLabel + ":::" + content;
            relateId = data.getStringExtra("relateRecordId");
            if (relateRecordContent != null && !"".equals(relateRecordContent)) {
                relateRecordNoValueIcon.setVisibility(View.GONE);
                relateRecordCloseIcon.setVisibility(View.VISIBLE);
                relateRecordText.setText(entityLabel + " - " + content);
                if (systemTypeCode != 6) {
                    loadRelateRecordContent(relateId, systemTypeCode == 4 ? "Task" : "Activity");
                }
            } else {
                relateRecordCloseIcon.setVisibility(View.GONE);
                relateRecordNoValueIcon.setVisibility(View.VISIBLE);
                relateRecordText.setText(getResources().getString(R.string.main_activity_relate_record));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void applyAccountFromIntent(Intent data) {
        // 获取到上一个页面点击的联系人或账户信息
        String pageStatus = data.getStringExtra("pageStatus");

        // Both ids are replaced by the extras, including null when one is absent, so a
        // contact-only pick clears an earlier account id. A pageStatus of onlyAccount shows the
        // account name alone. Otherwise the label is account - contact, account alone or contact
        // alone, whichever names are non-empty.
        contactId = data.getStringExtra("contactId");
        String contactName = data.getStringExtra("contactName");

        accountId = data.getStringExtra("accountId");
        String accountName = data.getStringExtra("accountName");

        if (!("".equals(contactId) || contactId == null)
                || !("".equals(EventActivity.this.accountId) || accountId == null)) {
            customNoValueIcon.setVisibility(View.GONE);
            customCloseIcon.setVisibility(View.VISIBLE);
        }

        if (pageStatus.equals("onlyAccount")) {
            // 只选择有客户
            customContentText.setText(accountName);
            customCloseIcon.setVisibility(View.VISIBLE);
            customNoValueIcon.setVisibility(View.GONE);
        } else {
            if (!("".equals(accountName) || accountName == null)
                    && !("".equals(contactName) || contactName == null)) {
                // 客户与联系人都有值
                customContentText.setText(accountName + " - " + contactName);
                customCloseIcon.setVisibility(View.VISIBLE);
                customNoValueIcon.setVisibility(View.GONE);

            } else if (!("".equals(accountName) || accountName == null)) {
                // 只有账户名称
                customContentText.setText(accountName);
                customCloseIcon.setVisibility(View.VISIBLE);
                customNoValueIcon.setVisibility(View.GONE);

            } else if (!("".equals(contactName) || contactName == null)) {
                // 只有联系人
                customContentText.setText(contactName);
                customCloseIcon.setVisibility(View.VISIBLE);
                customNoValueIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static location strings so a later instance starts without this page's
        // position. Then it stops the location client and unbinds the reminder service bound in
        // onCreate.
        locationLabel = null;
        locationAddress = null;
        locationCoordinates = null;
        if (locationClient != null) {
            locationClient.stop();
        }
        unbindService(reminderConnection);
        super.onDestroy();
    }

    /**
     * 针对不同事件的拦截,给出相应的响应
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back-key release is intercepted. With the mask menu open, it closes the menu and
        // toggles the keyboard when keyboardVisible is set; otherwise it asks for confirmation
        // before leaving. Both paths consume the event, and every other key event goes to the
        // default dispatch.
        boolean ret = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (MaskFloatMenuBuilder.menuIsShowing()) {
                MaskFloatMenuBuilder.hideMaskFloatMenu(
                        (ViewGroup) findViewById(R.id.event_activity_mask_lay));
                if (keyboardVisible) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                ret = true;

            } else {
                DialogUtils.createConfirmDialog(EventActivity.this,
                        getString(R.string.event_activity_sure_cancel_edit),
                        "createEvent", null).show();
                ret = true;

            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * 绑定提醒服务
     */
    ServiceConnection reminderConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the bound service for submitRequest, which calls reload on it after each
            // successful post; a disconnect leaves the old reference in place.
            reminderService = ((ReminderService.ReminderBinder) service).getService();
        }
    };

    /**
     * 获取进度数据
     */
    private void loadScheduleOptions() {
        // 请求基本数据
        HttpUtils.post("mobileApp/getEventScheduleAndIsMust", null, new TextResponseHandler() {
            // Called once from onCreate with no parameters. A non-empty reply gives the
            // listEntries array, parsed into scheduleEntries, and the must flag, stored in
            // scheduleMust. When entries exist, their labels become scheduleLabels in the same
            // order and progressValue starts at the first entry's value. With no entries,
            // scheduleLabels stays null and the progress picker shows a toast instead.
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isEmpty(content)) {
                    Toast.makeText(EventActivity.this,
                            getString(R.string.request_data_wrong),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.log("response", content);
                    // 解析数据
                    String entriesJson = JsonUtils.getValue(content, "listEntries");
                    scheduleMust = JsonUtils.getValue(content, "must");
                    // 用于同服务器进行比对编码的值
                    scheduleEntries = JsonUtils.fromJson(entriesJson,
                            new TypeToken<List<PickListEntry>>() {
                            });
                    if (scheduleEntries != null && scheduleEntries.size() > 0) {
                        // 添加到选择器中显示的值
                        List<String> scheduleList = new ArrayList<String>();
                        for (PickListEntry entry : scheduleEntries) {
                            scheduleList.add(entry.getLabel());
                        }
                        scheduleLabels = scheduleList
                                .toArray(new String[scheduleList.size()]);
                        // 将初始值赋值
                        progressValue = scheduleEntries.get(0).getValue();
                    }
                }
            }
        });
    }

    /**
     * These getters return views found in findViews, so they are null until onCreate has run it.
     */
    @Override
    protected PhotoDragGridView getVoiceGrid() {
        return voiceGrid;
    }

    @Override
    protected PhotoDragGridView getAttachGrid() {
        return attachGrid;
    }

    @Override
    protected WorkToolbar getToolBar() {
        return toolBar;
    }

    @Override
    protected EditText getContentEditText() {
        return contentEditText;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected PhotoDragGridView getPhotoGrid() {
        return photoGrid;
    }

    /**
     * After the base class handles the new tags, a null or empty value hides the tag row and its
     * divider; otherwise the text is shown and both are made visible.
     */
    @Override
    protected void onTagsSelected(String tags) {
        super.onTagsSelected(tags);
        if (tags == null || "".equals(tags)) {
            tagSplitView.setVisibility(View.GONE);
            tagsLayout.setVisibility(View.GONE); // 隐藏标签项
        } else {
            tagText.setText(tags);
            tagsLayout.setVisibility(View.VISIBLE); // 显示标签项
            tagSplitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only while positionPending is true and does not clear it, so each call in that state
     * shows the row and restarts location; startLocation stops the previous client first.
     */
    @Override
    protected void showPositionAndLocate() {
        super.showPositionAndLocate();
        if (positionPending) {
            // 选择位置
            positionLayout.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
            startLocation();
        }
    }
}
