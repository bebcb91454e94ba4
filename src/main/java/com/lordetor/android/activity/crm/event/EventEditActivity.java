/*
 * Loads one existing follow-up record (an activity, task or feed) from the server by its id, shows
 * it in an editable form, and posts the edited fields back. onCreate binds the reminder service,
 * finds the views, requests the schedule options, reads the intent extras, clears the shared
 * location fields and then starts loadEventDetail, whose callback fills the form and keeps the
 * first returned row in recordData. The pickers (time, reminder, schedule, quick words, contact,
 * principal, related record, tags, location) only change fields on the instance. saveEvent checks
 * them, and saveEventRequest joins the uploaded media paths and posts the entity JSON and the
 * share lists. handleBackPressed compares the current fields with recordData to decide whether to
 * ask before leaving. The location address and coordinates are static, so the static
 * updatePosition can write them without an instance.
 */
package com.lordetor.android.activity.crm.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sdk.core.util.helper.api.Helper;
import cn.sdk.core.util.factory.HelperFactory;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.addressbook.SelectAddressBookContactActivity;
import com.lordetor.android.activity.crm.WorkBaseActivity;
import com.lordetor.android.activity.crm.NewManageQuickWordActivity;
import com.lordetor.android.activity.crm.account.SelectContactOrAccountActivity;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.pushchat.ReminderService;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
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
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.adapter.DynamicLayoutBinder;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.dialog.listener.ConfirmCallback;
import com.popup.menu.listener.ItemClickListener;
import com.chat.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WorkBaseActivity, which supplies the fields used here without a declaration (canSave,
 * tags, shareKey, the share lists, the photo/voice/attachment lists, maps and joined buffers) and
 * calls back into the get... overrides at the end of this class to reach this screen's grids,
 * toolbar, editor and progress bar.
 */
public class EventEditActivity extends WorkBaseActivity {
    private RelativeLayout phoneContainer;
    private RelativeLayout accountContentLayout;
    private LinearLayout tagsLayout;
    private RelativeLayout relateRecordLayout;
    /**
     * Static so that the static updatePosition can reach it. findViews overwrites it for each new
     * instance, so it always points at the most recently created screen's view, as do
     * principalText and positionText.
     */
    private static RelativeLayout positionLayout;
    private RelativeLayout principalLayout;
    private  RelativeLayout mainEditLayout;
    private RelativeLayout relativeRecordLayout;
    private PhotoDragGridView photoGrid;
    private PhotoDragGridView attachGrid;
    private PhotoDragGridView voiceGrid;
    private Button saveButton;
    private EditText contentEdit;
    private TextView titleText;
    private TextView tagText;
    private TextView relateRecordContent;
    /**
     * Static like positionLayout. For tasks (type 4), saveEvent treats the placeholder text 责任人 in
     * this view as "no principal chosen".
     */
    private static TextView principalText;
    /**
     * Shows the chosen address. updatePosition writes it, loadEventDetail sets it from the record,
     * and the position close icon resets it to the insert_position prompt.
     */
    private static TextView positionText;
    private TextView statusText;
    private Button timeButton;
    private TextView relativeRecordCreatedBy;
    private TextView relativeRecordText;
    private TextView accountContactText;
    private GoogleIconTextView signInIcon;
    private GoogleIconTextView informIcon;
    private GoogleIconTextView tagsCloseIcon;
    private GoogleIconTextView relateRecordCloseIcon;
    private GoogleIconTextView relateRecordNoValueIcon;
    private GoogleIconTextView accountCloseIcon;
    private GoogleIconTextView positionCloseIcon;
    private ProgressBar progressBar;
    private ReminderService reminderService;
    private LocationClient locationClient;
    private boolean fromHomePager;
    private View tagsSplit;
    private TextView quickWordButton;
    private GoogleIconTextView accountNoValueIcon;
    private GoogleIconTextView principalCloseIcon;
    private GoogleIconTextView principalNoValueIcon;
    private GoogleIconTextView timeIcon;
    private TextView reminderText;
    private RelativeLayout accomplishTimeLayout;
    private LinearLayout scheduleLayout;
    /**
     * Numeric value of the chosen schedule entry, taken from scheduleEntries at the picked
     * position. saveEventRequest sends it only when the label is not the placeholder 跟进进度 and the
     * type is not 4 or 6. handleBackPressed compares it with the stored trackProgress-value.
     */
    private int progressValue;
    /**
     * Parallel to scheduleLabels: scheduleLabels[i] is the label of scheduleEntries.get(i), so one
     * picker position selects both the shown text and the value.
     */
    private List<PickListEntry> scheduleEntries;
    private String[] scheduleLabels;
    private TextView scheduleText;
    private TextView relativeRecordCreatedOn;
    public static final Helper helper = HelperFactory.create();
    /**
     * Id of the record being edited, taken from the intent. It goes into the query criteria, into
     * activityId in the saved entityData, and into the result intent.
     */
    private String activityId;
    /**
     * Starts as the intent extra. loadEventDetail then overwrites it with the row's
     * accountId-value entry, while accountName receives the row's plain accountId entry.
     */
    private String accountId;
    private String accountName;
    /**
     * Same pattern as accountId: the intent value is replaced by contactId-value, and contactName
     * takes the plain contactId entry.
     */
    private String contactId;
    private String contactName;
    private String phoneNumber;
    private String shareTarget;
    private String selectedEndTime;
    private String selectedBeginTime;
    private String content;
    private String endTime;
    private String beginTime;
    /**
     * Raw finished value of the loaded record; applyStatusState reads it to pick the status icon,
     * text and time.
     */
    private String finishedValue;
    /**
     * Minutes before selectedTime, kept as a string; null means no reminder. applyReminder sets
     * it. The reminder picker's "no reminder" option, each switch to finished and
     * applyStatusState's finished branches clear it.
     */
    private String reminderMinutes;
    /**
     * When this equals EventListView, both loadEventDetail and applyStatusState treat the record
     * as finished at nowTime.
     */
    private String fromPage;
    /**
     * Either "0" or "1", taken from the intent and flipped by toggleFinishedState. saveEvent uses
     * it to decide whether selectedTime is saved as the begin time or the end time, and the time
     * picker uses it to decide which direction of time is accepted.
     */
    private String finishedState;
    /**
     * Captured once in initFromIntent and reused as "now" by applyReminder, toggleFinishedState
     * and the displays, so it does not advance while the screen stays open.
     */
    private String nowTime;
    /**
     * The single time the user edits. saveEvent copies it into selectedBeginTime when unfinished,
     * into selectedEndTime when finished, and into both for type 6.
     */
    private String selectedTime;
    private String principalId;
    /**
     * Kept in the form label:::content. The form shows it with ::: replaced by " - ", and it is
     * saved as relateRecordContent.
     */
    private String relateRecordContentValue;
    private String relateId;
    private String shareAll = "";
    /**
     * The loaded record overrides the intent value. The code uses 4 for task and 6 for feed to
     * choose the entity names, the visible sections and the save rules.
     */
    private int systemTypeCode;
    private String updateUrl = "mobileApp/updateActivityAndShare";
    private ImageView backButton;
    private GoogleIconTextView statusIcon;
    private View scheduleSplit;
    private ImageView relativeRecordAvatar;
    private WorkToolbar toolBar;

    /**
     * Rebuilt each time the reminder picker opens. The click handler matches the chosen label
     * string back to a minute count.
     */
    private ArrayList<String> reminderOptions;
    /**
     * Labels shown in the quick-word popup. Entries longer than 16 characters are cut to 16, while
     * a parallel local list keeps the full text.
     */
    private ArrayList<String> quickWordOptions;
    /**
     * First row of the loaded record. handleBackPressed reads it as the baseline, and while it is
     * null the back button finishes without asking.
     */
    private Map<String, String> recordData;
    private DynamicListViewJsonEntity listData;
    /**
     * Entity queried by loadEventDetail. initFromIntent switches it to Task for type 4 and Feed
     * for type 6.
     */
    private String entityName = "Activity";
    /**
     * Whether the form currently shows the record as finished. toggleFinishedState flips it, and
     * it is passed as the finished argument to saveEventRequest.
     */
    private boolean statusFinished = false;
    /**
     * Static and shared by every instance. It is written by updatePosition and by loadEventDetail,
     * and cleared on opening (another follow-up's place stays out), after a successful save and by
     * the position close icon.
     */
    private static String locationAddress;
    /**
     * Coordinates as longitude,latitude from updatePosition, or the record's locationData string.
     * Sent as locationData on save.
     */
    private static String locationCoordinates;
    /**
     * Registered on every LocationClient that startLocation creates.
     */
    ApprovalLocationListener locationListener = new ApprovalLocationListener(
            "eventEditActivity");
    /**
     * Server flag kept as text. Only the exact string true makes saveEvent require a schedule
     * choice before saving.
     */
    private String scheduleMust = "false";
    /**
     * Gates whether showPositionAndLocate reveals the position row and starts locating. The
     * position close icon sets it back to true.
     */
    private boolean showLocationOnStart = true;

    /**
     * Holds the bound ReminderService once connected. reminderService stays null until
     * onServiceConnected runs, and the save success callback calls reload on it.
     */
    ServiceConnection reminderConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            reminderService = ((ReminderService.ReminderBinder) service)
                    .getService();
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_activity);

        /* bind to reminder service, 使用reminderConnection类用于监听与服务的连接 */
        Intent intent = new Intent(EventEditActivity.this, ReminderService.class);
        intent.setAction("com.lordetor.android.activity.pushchat.REMINDER");
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
        // onDestroy unbinds this same connection.
        bindService(intent, reminderConnection, 1);

        // Must run before initFromIntent and loadEventDetail, which write to titleText, the
        // layouts and the share lists that findViews creates.
        findViews();
        loadScheduleOptions();
        initFromIntent();
        // Cleared before loadEventDetail because its callback sets both fields again when the
        // record carries a location.
        locationAddress = null;
        locationCoordinates = null;
        loadEventDetail();
        // Registered last, after every view reference has been filled by findViews.
        bindClickListeners();

    }

    /**
     * Queries a single row (firstResult 0, maxResults 1) of entityName filtered by activityId. All
     * form filling happens in the response callback, so until it arrives the form shows only what
     * initFromIntent set.
     */
    private void loadEventDetail() {
    	
        RequestParams params = new RequestParams();
        params.put("firstResult", 0);
        params.put("maxResults", 1);
        params.put("entityName", entityName);
        // The requested field names are joined with @@@. Values come back in the row map under
        // these names, plus -value and -label variants read below.
        params.put(
                "fieldNames",
                "contactId@@@accountId@@@content@@@createdBy@@@principalId@@@trackProgress@@@reminderMinutes@@@finished@@@location@@@voiceFileUrl@@@tags@@@photoFileUrl@@@attachmentFileUrl@@@endTime@@@beginTime@@@locationData" +
                        "@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@isPrivate@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@systemTypeCode");
        // The id is embedded in the criteria text after escapeSqlLiteral doubles its quotes, so an
        // id a'b yields activityId='a''b'.
        params.put("criteria",
                String.format(" (activityId='%s') order by createdOn desc ", escapeSqlLiteral(activityId)));

        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

            @Override
            public void onSuccess(String str) {
                // An empty body or an empty row list only shows a toast. recordData then stays
                // null, so back leaves without the unsaved-changes check.
                if (JsonUtils.isEmpty(str))
                {
                    Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtils.log("response", str);
                listData = JsonUtils.toDynamicListViewEntity(str);
                if (listData == null || listData.getData() == null
                        || listData.getData().size() <= 0)
                {
                    Toast.makeText(EventEditActivity.this, "数据为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every value below is read from this same first row. The plain key (such as
                // accountId) holds the displayed text and the -value key holds the id.
                recordData = listData.getData().get(0); // 保存下来，用于返回时进行比较
                //解析电话网格
                DynamicLayoutBinder.bind(listData, "event_phone_", phoneContainer);
                
                  //解析录音文件地址
                  String voiceFileUrl = listData.getData()
                          .get(0).get("voiceFileUrl");
                  //解析照片文件地址
                  String photoFileUrl = listData.getData()
                          .get(0).get("photoFileUrl");
                  //解析附件地址
                  String attachmentFileUrl = listData.getData()
                          .get(0).get("attachmentFileUrl");
                  //解析提醒时间
                  String reminderMinutes = listData.getData()
                          .get(0).get("reminderMinutes");
                  //解析责任人
                  String principalIdValue = listData.getData()
                          .get(0).get("principalId");
                  //解析责任人
                  String principalName = listData.getData()
                          .get(0).get("principalId-value");
                  
                  //解析位置
                  final String location = listData.getData()
                          .get(0).get("location");
                  //解析位置坐标
                  final String locationData = listData.getData()
                          .get(0).get("locationData");
                  // The relatedActivityId.* entries describe a linked earlier activity. They are
                  // shown only when relatedActivityId is non-empty.
                  String relatedActivityId = listData.getData()
                          .get(0).get("relatedActivityId");
                  String relatedContent = listData.getData()
                          .get(0).get("relatedActivityId.content");
                  String relatedCreatedBy = listData.getData()
                          .get(0).get("relatedActivityId.createdBy");
                  String relatedCreatedOn = listData.getData()
                          .get(0).get("relatedActivityId.createdOn");
                  String relatedAvatar = listData.getData()
                          .get(0).get("relatedActivityId.myAvatar");
                  String tags = listData.getData()
                          .get(0).get("tags");
                //解析进度  
                  String trackProgress=listData.getData()
                          .get(0).get("trackProgress");
                  String trackProgressValue=listData.getData()
                          .get(0).get("trackProgress-value");
                //解析关联记录
                  String relateIdValue = listData.getData()
                          .get(0).get("relateId-value");
                //解析关联记录内容
                  String relateRecordValue = listData.getData()
                          .get(0).get("relateRecordContent");
                
                  content = listData.getData()
                          .get(0).get("content");
                //解析结束时间
                  endTime = listData.getData()
                          .get(0).get("endTime");
                //解析开始时间
                  beginTime = listData.getData()
                          .get(0).get("beginTime");
                //解析活动完成状态
                  finishedValue = listData.getData()
                          .get(0).get("finished");
                //解析客户
                  accountName  = listData.getData()
                          .get(0).get("accountId");
                //解析联系人
                  contactName  = listData.getData()
                          .get(0).get("contactId");
                //解析联系人id
                  contactId  = listData.getData()
                          .get(0).get("contactId-value");
                //解析客户id
                  accountId  = listData.getData()
                          .get(0).get("accountId-value");
                //解析附件大小
                  String attachmentFileSizes  = listData.getData()
                          .get(0).get("attachmentFileSizes");
                //解析音频长度
                  String voiceDurations  = listData.getData()
                          .get(0).get("voiceDurations");
                  String isPrivate  = listData.getData()
                          .get(0).get("isPrivate");
                //解析活动类型
                  systemTypeCode  = Integer.parseInt( listData.getData()
                          .get(0).get("systemTypeCode"));
                  
                  String systemTypeLabel  = listData.getData()
                          .get(0).get("systemTypeCode-label");
                  // Rebuilds the title from the server label, replacing the one initFromIntent set
                  // from the intent's type.
                  titleText.setText(getString(R.string.event_activity_edit_event)+systemTypeLabel);
                  //解析分享单位
                  String sharingAt = listData.getData()
                          .get(0).get("sharingAt");
                //解析分享人
                  String sharingAtId = listData.getData()
                          .get(0).get("sharingAtId");
                  // sharingAtId is parsed as a JSON map from id to name, which is split into user,
                  // business unit and role lists by prefix.
                  Map sharingJson = JsonUtils.toMap( sharingAtId );
                  
                  // A key matching none of the three prefixes is ignored. The lists were created
                  // empty in findViews, and every id kept here is sent back unchanged by
                  // saveEventRequest.
                  if(sharingJson!=null){
                      //根据分享id字段将分享人 分享角色  分享部门区分开
                      for (Object key : sharingJson.keySet()) {
                          if(((String)key).startsWith("027-")){
                              //027 为 分享人 代号，如果 分享人id 以 "027-" 开头，只将分享人 加入 分享人相关 字段中
                              sharedUserIds.add((String)key);
                              sharedUserNames.add((String)sharingJson.get(key));
                          }
                          if(((String)key).startsWith("030-")){
                              //030 为 分享部门 代号，如果 分享部门id 以 "030-" 开头，只将分享部门 加入 分享部门相关 字段中
                              sharedBizUnitIds.add((String)key);
                              sharedBizUnitNames.add((String)sharingJson.get(key));
                          }
                          if(((String)key).startsWith("023-")){
                              //023为 分享角色 代号，如果 分享角色id 以 "023-" 开头，只将分享角色 加入 分享角色相关 字段中
                              sharedRoleIds.add((String)key);
                              sharedRoleNames.add((String)sharingJson.get(key));
                          }
                      }
                  }
                  
                  
                //解析相关记录
                  if(relatedActivityId!=null&&!relatedActivityId.equals(""))
                  {
                      relativeRecordLayout.setVisibility(View.VISIBLE);
                      relativeRecordText.setText(relatedContent);
                      relativeRecordCreatedBy.setText(relatedCreatedBy);
                      setDateText(relatedCreatedOn, relativeRecordCreatedOn);
                      loadAvatar(relatedAvatar, relativeRecordAvatar);
                  }
                //解析照片
                  if (photoFileUrl !=null && !"".equals(photoFileUrl)) {
                      photoGrid.setVisibility(View.VISIBLE);
                      // Each loaded path is also recorded in photoUrlList alongside the grid
                      // entries.
                      String[] photo = photoFileUrl.split(FileDownloader.SEPARATOR_REGEX);
                      for(String path : photo){
                          photoUrlList.add(path);
                          addPhotoView(photoGrid, path, "fileUri");
                      }
                  }
                //解析附件 
                  if (attachmentFileUrl !=null && !"".equals(attachmentFileUrl) && attachmentFileSizes != null && !"".equals(attachmentFileSizes)) {
                      attachGrid.setVisibility(View.VISIBLE);
                      String[] attachment = attachmentFileUrl.split(FileDownloader.SEPARATOR_REGEX);
                      String[] size = attachmentFileSizes.split(FileDownloader.SEPARATOR_REGEX);
                      for(int i=0;i<attachment.length;i++){
                          // Mapping each existing path to itself lets saveEventRequest treat
                          // loaded attachments as already uploaded.
                          attachUrlMap.put(attachment[i], attachment[i]);
                          addAttachView(attachGrid, attachment[i], size[i], "attachPathUrl");
                      }
                  } 
                //解析音频 
                  if (voiceFileUrl !=null && !"".equals(voiceFileUrl) && voiceDurations != null && !"".equals(voiceDurations)) {
                      voiceGrid.setVisibility(View.VISIBLE);
                      String[] voice = voiceFileUrl.split(FileDownloader.SEPARATOR_REGEX);
                      String[] second = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
                      for(int i = 0; i < voice.length; i++){
                          // Existing voice files count as uploaded when saveEventRequest looks
                          // them up in voiceUrlMap.
                          voiceUrlMap.put(voice[i], voice[i]);
                          addVoiceView(voiceGrid, voice[i], second[i], "voicePathUrl");
                      }
                  }
                  // The inherited tags field takes the stored tags; saveEventRequest sends it and
                  // handleBackPressed compares it.
                  if(!"".equals(tags) && tags != null) {
                      EventEditActivity.this.tags = tags;
                      tagText.setText(tags);
                      tagsLayout.setVisibility(View.VISIBLE);
                      tagsSplit.setVisibility(View.VISIBLE);
                  } else {
                      tagsLayout.setVisibility(View.GONE);
                      tagsSplit.setVisibility(View.GONE);
                  }
                //如果有目标进度则显示
                  if(!"".equals(trackProgress)&&trackProgress!=null)
                  {
                      progressValue=Integer.parseInt(trackProgressValue);
                      scheduleText.setText(trackProgress);
                      scheduleLayout.setVisibility(View.VISIBLE);
                      scheduleSplit.setVisibility(View.VISIBLE);
                  }
                //如果有关联记录则显示
                  if(!"".equals(relateIdValue)&&relateIdValue!=null)
                  {
                      relateRecordContentValue=relateRecordValue;
                      relateId=relateIdValue;
                      relateRecordContent.setText(relateRecordValue.replace(":::", " - "));
                      relateRecordCloseIcon.setVisibility(View.VISIBLE);
                      relateRecordNoValueIcon.setVisibility(View.GONE);
                  }else
                  {
                      relateRecordCloseIcon.setVisibility(View.GONE);
                      relateRecordNoValueIcon.setVisibility(View.VISIBLE);
                  }
                  
                //显示出来
                  if(!"".equals(reminderMinutes)&&reminderMinutes!=null&&!"-1".equals(reminderMinutes))
                  {
                      timeButton.setVisibility(View.VISIBLE);
                      int reminderMinutesInt = Integer.parseInt(reminderMinutes);
                      if(reminderMinutesInt<60&&reminderMinutesInt>0)
                      {
                          timeButton.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt+getString(R.string.event_activity_time_mini_warn));
                      }else if(reminderMinutesInt>=60&&reminderMinutesInt<24*60)
                      {
                          timeButton.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt/60+getString(R.string.event_activity_time_hour_warn));
                      }else if(reminderMinutesInt>=24*60)
                      {
                          timeButton.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt/24/60+getString(R.string.event_activity_time_day_warn));
                      }else if(reminderMinutesInt==0)
                      {
                          timeButton.setText(getString(R.string.event_activity_on_time_warn));
                      }
                  }
                  else
                  {
                      timeButton.setText("");
                      timeButton.setVisibility(View.GONE);
                  }
                  //显示出来
                  if(!"".equals(reminderMinutes)&&reminderMinutes!=null&&!"-1".equals(reminderMinutes))
                  {
                      reminderText.setVisibility(View.VISIBLE);
                      int reminderMinutesInt = Integer.parseInt(reminderMinutes);
                      if(reminderMinutesInt<60&&reminderMinutesInt>0)
                      {
                          reminderText.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt+getString(R.string.event_activity_time_mini_warn));
                      }else if(reminderMinutesInt>=60&&reminderMinutesInt<24*60)
                      {
                          reminderText.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt/60+getString(R.string.event_activity_time_hour_warn));
                      }else if(reminderMinutesInt>=24*60)
                      {
                          reminderText.setText(getString(R.string.event_activity_time_before)+reminderMinutesInt/24/60+getString(R.string.event_activity_time_day_warn));
                      }else if(reminderMinutesInt==0)
                      {
                          reminderText.setText(getString(R.string.event_activity_on_time_warn));
                      }
                  }
                  else
                  {
                      reminderText.setText(getString(R.string.event_activity_not_warn));
                      reminderText.setVisibility(View.GONE);
                  }
                  // Picks the editable time: nowTime when opened from EventListView, otherwise the
                  // end time for finished records or the begin time for unfinished ones. An empty
                  // stored time leaves selectedTime unset.
                  if(finishedState.equals("1"))
                  {
                	  if(!"".equals(fromPage)&&fromPage!=null&&"EventListView".equals(fromPage))
                	  {
                		  selectedTime=nowTime;
                	  }
                	  else
                	  {
                          if(endTime!=null&&!endTime.equals(""))  
                          {  
                            selectedTime=endTime;
                          }
                      }
                  }else if(finishedState.equals("0"))
                  {
                	  if(!"".equals(fromPage)&&fromPage!=null&&"EventListView".equals(fromPage))
                	  {
                		  selectedTime=nowTime;
                	  }
                	  else
                	  {
                		  if(beginTime!=null&&!beginTime.equals(""))  
                          {
                              selectedTime=beginTime;
                          }
                	  }    
                  }
                //APP上编辑得content得解析
                  if(!"".equals(content)||content!=null)
                  {    
                      SpannableString spanStr = EmojiManager.getInstance().toEmojiText(EventEditActivity.this, content);
                      contentEdit.setText(spanStr);
                    
                 }
                //按使用需求设置显示隐藏
                  if(systemTypeCode==6)
                  {
                      setDateText(nowTime, timeButton);
                      timeButton.setClickable(false);
                      statusText.setVisibility(View.GONE);
                      statusIcon.setVisibility(View.GONE);
                      accountContentLayout.setVisibility(View.GONE);
                      accomplishTimeLayout.setVisibility(View.GONE);
                      relateRecordLayout.setVisibility(View.GONE);
                      scheduleLayout.setVisibility(View.GONE);
                      scheduleSplit.setVisibility(View.GONE);
                  }
                  else
                  {
                      // Every type other than 6 gets its status icon, status text, time and
                      // reminder from the stored finished value.
                      applyStatusState();
                  }
                  
                //关联人显示
                  if((accountId!=null&&!"".equals(accountId))||(contactId!=null&&!"".equals(contactId)))
                  {
                      accountCloseIcon.setVisibility(View.VISIBLE);
                      accountNoValueIcon.setVisibility(View.GONE);
                  }
                  // Display order: account - contact when both exist, then account alone, then
                  // contact alone, then the related_account_contact prompt.
                  if(!"".equals(accountName)&&!"".equals(contactName)&&accountName!=null&&contactName!=null)//如果有客户和联系人，显示客户+联系人
                  {
                      accountContactText.setText(accountName + " - " +  contactName);
                  }else if(accountName!=null&&!accountName.equals(""))//如果只有客户，显示客户
                  {
                      accountContentLayout.setVisibility(View.VISIBLE);
                      accountContactText.setText(accountName);
                  }else if(contactName!=null&&!contactName.equals(""))//如果只有联系人，显示联系人
                  {
                      accountContactText.setText(contactName);
                  }else if((accountName==null&&contactName==null)||("".equals(accountName)&&"".equals(contactName)))//如果客户和联系人都为空，显示默认
                  {
                      accountContactText.setText(getResources().getString(R.string.related_account_contact));
                  }
                  
                  // When principalId holds text, the principal row shows it, and the principalId
                  // field takes the row's principalId-value entry.
                  if((principalIdValue!=null&&!"".equals(principalIdValue)))
                  {
                	  principalId=principalName;
                      principalLayout.setVisibility(View.VISIBLE);
                      principalText.setText(principalIdValue);
                  }
                //  如果是位置记录，则从服务器取出位置信息
                  if(!"".equals(location)&&location!=null)
                  {
                	  locationAddress=location;
                	  positionLayout.setVisibility(View.VISIBLE);
                	  positionText.setText(location);
                	  positionCloseIcon.setVisibility(View.VISIBLE);
                  }
                  if(!"".equals(locationData)&&locationData!=null)
                  {
                	  locationCoordinates=locationData;     	      
                  }
                  
                  // Runs last, so it overrides applyStatusState. Forcing statusFinished to false
                  // and toggling marks the record finished ("1") at nowTime with no reminder.
                  if (fromHomePager) {
                      statusFinished = false;
                      toggleFinishedState();
                  }
            }
        });
    }

    /**
     * Doubles each single quote so the value stays inside the quoted literal: O'Neil becomes
     * O''Neil. Null is passed through unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 设置头像
     *
     * @param headImg        图片地址
     * @param mRelativeRecordAvatar 显示图片的控件
     */
    private void loadAvatar(String headImg, ImageView mRelativeRecordAvatar) {
        // An empty URL leaves the view as it is. The tag is set to the cache key before loading,
        // and default_avatar serves as both the placeholder and the error image.
        if (headImg == null || "".equals(headImg)) return;
        mRelativeRecordAvatar.setTag(FileDownloader.getCacheKey(headImg));
        ImageLoader.loadImage(this, mRelativeRecordAvatar, headImg, R.drawable.default_avatar, R.drawable.default_avatar);
    }

    /**
     * 应用状态的变换
     */
    private void applyStatusState() {
        // Does nothing for an empty or null value. The EventListView check comes first, so such
        // pages show finished at nowTime whatever finishedValue says. Both finished branches clear
        // reminderMinutes, so a finished record is saved without a reminder.
        if (!"".equals(finishedValue) && finishedValue != null) {
            if ((!"".equals(fromPage) && fromPage != null && "EventListView".equals(fromPage))) {
                statusFinished = true;
                timeIcon.setVisibility(View.GONE);
                reminderText.setVisibility(View.GONE);
                reminderMinutes = null;
                reminderText.setText(getString(R.string.event_activity_not_warn));
                statusIcon.setText("\ue834");
                setDateText(nowTime, timeButton);
                statusText.setText(getString(R.string.event_activity_status_finish));
            } else if (finishedValue.equals("0")) {
                timeIcon.setVisibility(View.VISIBLE);
                reminderText.setVisibility(View.VISIBLE);
                statusIcon.setText("\ue835");
                statusText.setText(getString(R.string.event_activity_status_unFinish));
                setDateText(beginTime, timeButton);
            } else if (finishedValue.equals("1")) {
                statusFinished = true;
                timeIcon.setVisibility(View.GONE);
                reminderText.setVisibility(View.GONE);
                reminderMinutes = null;
                reminderText.setText(getString(R.string.event_activity_not_warn));
                statusIcon.setText("\ue834");
                setDateText(endTime, timeButton);
                statusText.setText(getString(R.string.event_activity_status_finish));
            }
        }
    }

    /**
     * 设置日期显示
     *
     * @param time  时间
     * @param timeView 显示时间的控件
     */
    private void setDateText(String time, TextView timeView)
    {
    	if(!time.equals("")&&time!=null)
		{
    	  // Passes the single character at index 10 of the time to DateUtils.setDateText. A time
    	  // shorter than 11 characters makes substring throw StringIndexOutOfBoundsException.
    	  String hour=time.substring(10, 11);
    	  DateUtils.setDateText(timeView, time,hour);
		}
    }

    /**
     * 接受上一个页面的传递的参数
     */
    private void initFromIntent() {
        // Sets the key that identifies this screen's share settings to the inherited sharing code.
        shareKey="NewEventShare";
        nowTime=DateUtils.now();
        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        accountName = intent.getStringExtra("accountName");
        contactId = intent.getStringExtra("contactId");
        contactName = intent.getStringExtra("contactName");
        phoneNumber = intent.getStringExtra("phoneNumber");
        activityId = intent.getStringExtra("activityId");
        finishedState = intent.getStringExtra("finished");
        fromPage = intent.getStringExtra("fromPage");
        fromHomePager = intent.getBooleanExtra("isHomePager", false);
        // With no extra the type is 0, which matches no case, so the title keeps its layout text
        // until loadEventDetail replaces it.
        systemTypeCode = intent.getIntExtra("systemTypeCode", 0);
        // Each known type appends its name to the title. 2 shows the position row, 4 shows the
        // principal row and queries Task, and 6 queries Feed. 4 and 6 hide the schedule row.
        switch (systemTypeCode) {
            case 1:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.phone));
                break;
            case 2:
                positionLayout.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.visit));
                break;
            case 4:
                principalLayout.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.task));
                entityName = "Task";
                scheduleLayout.setVisibility(View.GONE);
                scheduleSplit.setVisibility(View.GONE);
                break;
            case 5:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.memo));
                break;
            case 6:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.fresh_news));
                entityName = "Feed";
                scheduleLayout.setVisibility(View.GONE);
                scheduleSplit.setVisibility(View.GONE);
                break;
            case 7:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.other));
                break;
            case 8:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.online));
                break;
            case 9:
                titleText.setText(getString(R.string.event_activity_edit_event) + getString(R.string.email));
                break;
        }
        // Feeds have no quick words or schedule, so both controls are hidden for type 6.
        if(systemTypeCode==6)
        {
            quickWordButton.setVisibility(View.GONE);
            scheduleLayout.setVisibility(View.GONE);
            scheduleSplit.setVisibility(View.GONE);
        }
        else
        {
            quickWordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 绑定监听者
     */
    private void bindClickListeners(){
        // Every view listed here is dispatched through this class's onClick by view id.
        backButton.setOnClickListener(this);
        statusIcon.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        positionLayout.setOnClickListener(this);
        accountContentLayout.setOnClickListener(this);
        mainEditLayout.setOnClickListener(this);
        tagsCloseIcon.setOnClickListener(this);
        relateRecordCloseIcon.setOnClickListener(this);
        accountCloseIcon.setOnClickListener(this);
        positionCloseIcon.setOnClickListener(this);
        statusText.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        principalLayout.setOnClickListener(this);
        relateRecordLayout.setOnClickListener(this);
        quickWordButton.setOnClickListener(this);
        principalCloseIcon.setOnClickListener(this);
        timeIcon.setOnClickListener(this);
        scheduleLayout.setOnClickListener(this);
        
        // The save button goes through SafeClickListener's onSafeClick instead of onClick.
        // saveEvent's canSave flag separately blocks repeat saves while a request is running.
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                saveEvent();
            }
        });
    }

    /**
     * 保存活动
     */
    private void saveEvent() {
        // canSave is cleared just before the request and restored in its callbacks. Taps in
        // between only show the wait message.
        if(canSave){
            // The trimmed text is used only for the empty and emoji checks. saveEventRequest reads
            // the editor again, untrimmed, for the saved content.
            String content = contentEdit.getText().toString().trim();
            String mPrincipalText = principalText.getText().toString().trim();
            // Copies the single edited time into the begin or end slot that matches the current
            // finished state. The other slot keeps whatever it held before.
            if(finishedState.equals("0"))
            {
            	selectedBeginTime=selectedTime;
            }
            else if(finishedState.equals("1"))
            {
            	selectedEndTime=selectedTime;
            }
            // Feeds use one time for both begin and end.
            if(systemTypeCode==6)
            {
            	selectedEndTime=selectedTime;
            	selectedBeginTime=selectedTime;
            }
            String mScheduleText=scheduleText.getText().toString();
            // Checks run in order: emoji, then the required schedule, then the task principal. The
            // first that fails shows its toast and nothing is sent.
            if(!"".equals(content) && content != null){
                if (StringUtils.containsEmoji(content)) {
                    ToastUtils.show(this, "暂不支持第三方emoji表情，请使用系统自带表情");
                }
                else if(systemTypeCode!=4&&"true".equals(scheduleMust)&&"跟进进度".equals(mScheduleText))
                {
                	ToastUtils.show(this, "请选择跟进进度后保存！");
                }
                else if(systemTypeCode==4&&("责任人".equals(mPrincipalText)||mPrincipalText==null))
                {
                    ToastUtils.show(this, R.string.event_activity_principal_not_null);
                }
                else
                {
                    canSave = false;
                    // Passes the static location fields as they are at the moment of saving.
                    saveEventRequest(nowTime, phoneNumber, content, accountId, contactId,
                            statusFinished, shareTarget,locationAddress,null,locationCoordinates);
                }
            }else{
                ToastUtils.show(this, R.string.event_activity_content_not_null);
            }
        }else{
            ToastUtils.show(this, R.string.please_just_wait);
        }
    }

    /**
     * 找到相应的View
     */
    private void findViews() {
        relativeRecordLayout = (RelativeLayout) findViewById(R.id.event_relative_record_lay);
        photoGrid = (PhotoDragGridView) findViewById(R.id.event_activity_photo_container_layout);
        attachGrid = (PhotoDragGridView) findViewById(R.id.event_activity_attach_container_layout);
        voiceGrid = (PhotoDragGridView) findViewById(R.id.event_activity_voice_container_layout);
        positionLayout = (RelativeLayout)findViewById(R.id.event_activity_position_lay);
        principalLayout = (RelativeLayout)findViewById(R.id.event_activity_principal_lay);
        positionCloseIcon = (GoogleIconTextView)findViewById(R.id.event_activity_position_close);
        accountCloseIcon = (GoogleIconTextView)findViewById(R.id.event_activity_custom_relative_close);
        accountNoValueIcon = (GoogleIconTextView)findViewById(R.id.event_activity_custom_relative_no_value);
        tagsCloseIcon = (GoogleIconTextView)findViewById(R.id.event_activity_tags_close);
        relateRecordCloseIcon = (GoogleIconTextView)findViewById(R.id.event_activity_relate_record_close);
        relateRecordNoValueIcon = (GoogleIconTextView)findViewById(R.id.event_activity_relate_record_close_no_value);
        mainEditLayout = (RelativeLayout)findViewById(R.id.event_main_edit);
        progressBar = (ProgressBar)findViewById(R.id.event_progressbar);
        relativeRecordAvatar = (ImageView) findViewById(R.id.event_relative_record_head_img);
        tagText = (TextView) findViewById(R.id.event_activity_tag_content);
        tagsLayout = (LinearLayout) findViewById(R.id.event_activity_tags_lay);
        relateRecordContent = (TextView)findViewById(R.id.event_activity_relate_record_content);
        relateRecordLayout = (RelativeLayout)findViewById(R.id.event_activity_relate_record_rl);
        relativeRecordCreatedOn = (TextView) findViewById(R.id.event_relative_record_tvCreatedOn);
        principalText = (TextView)findViewById(R.id.event_activity_principal_content);
        positionText = (TextView)findViewById(R.id.event_activity_select_position);
        accountContactText = (TextView) findViewById(R.id.event_activity_custom_content);
        timeButton = (Button) findViewById(R.id.event_activity_current_time);
        relativeRecordCreatedBy = (TextView) findViewById(R.id.event_relative_record_tvCreatedBy);
        relativeRecordText = (TextView) findViewById(R.id.event_relative_record_tvContent);
        statusText = (TextView) findViewById(R.id.event_activity_status);
        accountContentLayout = (RelativeLayout) findViewById(R.id.event_activity_people_content_parent_lay);
        phoneContainer = (RelativeLayout) findViewById(R.id.event_activity_lay);
        backButton = (ImageView)findViewById(R.id.event_activity_back_btn);
        saveButton = (Button)findViewById(R.id.event_activity_save_btn);
        titleText = (TextView) findViewById(R.id.event_activity_type_title_tv);
        contentEdit = (EditText) findViewById(R.id.event_activity_content_et);
        statusIcon = (GoogleIconTextView) findViewById(R.id.event_activity_status_img);
        informIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_custom_img);
        signInIcon = (GoogleIconTextView) findViewById(R.id.event_activity_sign_in_img);
        tagsSplit = findViewById(R.id.event_activty_tag_split);
        quickWordButton = (TextView) findViewById(R.id.event_activity_quick_word_btn);
        principalCloseIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close);
        principalNoValueIcon = (GoogleIconTextView) findViewById(R.id.event_activity_principal_close_no_value);
        timeIcon = (GoogleIconTextView) findViewById(R.id.event_activity_time_img);
        reminderText = (TextView) findViewById(R.id.event_activity_time_content);
        accomplishTimeLayout = (RelativeLayout) findViewById(R.id.event_activity_accomplish_time_rl);
        scheduleLayout = (LinearLayout) findViewById(R.id.event_activity_event_schedule_lay);
        scheduleSplit = findViewById(R.id.event_activty_event_schedule_split);
        scheduleText = (TextView) findViewById(R.id.event_activity_event_schedule_content);
        toolBar = (WorkToolbar)findViewById(R.id.event_activity_bottom_tool_bar);
        toolBar.setInputEditText(contentEdit);
        toolBar.setOnWorkToolBarListeners(this);
        // Fresh empty share lists for this screen. loadEventDetail appends the stored share ids to
        // them.
        sharedUserIds = new ArrayList<String>();
        sharedUserNames = new ArrayList<String>();
        sharedBizUnitIds = new ArrayList<String>();
        sharedBizUnitNames = new ArrayList<String>();
        sharedRoleIds = new ArrayList<String>();
        sharedRoleNames = new ArrayList<String>();

        // Focuses the editor as soon as the views exist, so the keyboard can open on arrival.
        focusContentEditor();

    }



    /**
     * Makes the editor focusable by touch, focuses it and asks the input method to show the
     * keyboard.
     */
    public void focusContentEditor() {
        contentEdit.setFocusableInTouchMode(true);
        contentEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) contentEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentEdit, 0);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own ids first. The switch then handles this screen's views,
        // and unknown ids fall to the empty default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.event_activity_back_btn:
                handleBackPressed();
                break;
            case R.id.event_main_edit:

                focusContentEditor();
                break;
            case R.id.event_activity_quick_word_btn:
                showQuickWordPicker(v);
                break;
            case R.id.event_activity_position_lay:
            	// Shows the row and its close icon right away, then starts a fresh location
            	// request whose result arrives through updatePosition.
            	positionLayout.setVisibility(View.VISIBLE);
            	positionCloseIcon.setVisibility(View.VISIBLE);
            	startLocation();
                break;
            case R.id.event_activity_position_close:
            	// Clears both static location values, so the next save sends no location, and
            	// allows showPositionAndLocate to locate again.
            	positionCloseIcon.setVisibility(View.GONE);
            	positionText.setText(R.string.insert_position);
            	locationCoordinates=null;
            	locationAddress=null;
            	showLocationOnStart = true;
            	break;
            case R.id.event_activity_event_schedule_lay:
            	showScheduleSelector(v);
            	break;
            // Hides the tag row and nulls the inherited tags, so the next save sends no tags.
            case R.id.event_activity_tags_close:
            	tagsSplit.setVisibility(View.GONE);
                tagsLayout.setVisibility(View.GONE);
                tagText.setText("");
                tags = null;
                break;
            // Tapping the icon or the text both flip the finished state.
            case R.id.event_activity_status_img:
            	toggleFinishedState();
                break;
            case R.id.event_activity_status:
                toggleFinishedState();
                break;
            case R.id.event_activity_current_time:
            	// The picked time is compared with a fresh DateUtils.now(), not nowTime. A
            	// finished record accepts only past times and an unfinished one only future times;
            	// for example, a time one hour ahead is accepted only when unfinished.
            	DatePickerUtils.show(this, true, new DatePickerUtils.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        selectedTime = date;  
                        long curTime=DateUtils.parse(DateUtils.now()).getTime();
    				    long dateTime=DateUtils.parse(date).getTime();//用所选的时间跟现在的时间比较
                        if(finishedState.equals("1"))//如果是已完成，用所选时间和当前时间比较
                	    {
                		  if(dateTime<curTime)
                		  {
                			  applyTime(date);
                		  }
    					  else
    					  {
    					  ToastUtils.show(EventEditActivity.this, R.string.event_activity_unfinishTime_warn);
    					  }
    				    }
                        else//如果不是已完成，则用所选时间与当前时间比较
        				{
        				    if(dateTime>curTime)
        					{
        					  applyTime(date);
        					}
        					else
        					{
        					  ToastUtils.show(EventEditActivity.this, R.string.event_activity_finishTime_warn);
        					}
        				}
                    }
                });
                break;
            case R.id.event_activity_time_img:
                    // Closes the keyboard so that it does not cover the reminder popup.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    showReminderPicker(v);
                break;
                
            // Opens the contact or account chooser on its second page with request code 1001.
            // onActivityResult accepts RESULT_OK or 200 and passes both to applyContactFromIntent.
            case R.id.event_activity_people_content_parent_lay:
                Intent intent = new Intent(EventEditActivity.this,
                        SelectContactOrAccountActivity.class);
                intent.putExtra("pagerIndex", 1);
                intent.putExtra("selectfromActivity", "TestActivity");
                startActivityForResult(intent, 1001);
                ActivityTransitions.enter(EventEditActivity.this);
                break;
            // Resets the text to the prompt and nulls both ids, so the next save sends no account
            // or contact.
            case R.id.event_activity_custom_relative_close:
            		accountContactText.setText(R.string.related_account_contact);
                    accountCloseIcon.setVisibility(View.GONE);
                    accountNoValueIcon.setVisibility(View.VISIBLE);
                    accountId = null;
            		contactId=null;
                break;
            case R.id.event_activity_relate_record_rl:
                showRelateRecordSearch();
                break;
            // Clears both halves of the relation, so the next save sends null relateId and
            // relateRecordContent.
            case R.id.event_activity_relate_record_close:
                relateRecordCloseIcon.setVisibility(View.GONE);
                relateRecordNoValueIcon.setVisibility(View.VISIBLE);
                relateRecordContentValue=null;
                relateId=null;
                relateRecordContent.setText(getResources().getString(R.string.main_activity_relate_record));
                break;
            // Single selection with request code 1015. onActivityResult reads the chosen user from
            // the list extra.
            case R.id.event_activity_principal_lay:
                selectContact("SingleSelection",1015);
                break;
            // Restores the 责任人 placeholder, which saveEvent rejects for tasks until a new
            // principal is chosen.
            case R.id.event_activity_principal_close:
            	principalId = null;
            	principalText.setText("责任人");
            	principalCloseIcon.setVisibility(View.GONE);
            	principalNoValueIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
  //设置跟进进度
    private void showScheduleSelector(View v) {
    	// The labels stay null until loadScheduleOptions succeeds, so a tap before that only shows
    	// a toast. The current label is passed so the popup can mark it.
    	if(scheduleLabels != null && scheduleLabels.length != 0){
    		String curOption = scheduleText.getText().toString();

    		ArrayList<String> options = new ArrayList<String>(Arrays.asList(scheduleLabels));
    		QuickActionPopup.show(v.getContext(), v, options,
    				getString(R.string.select_schedule), curOption, new ItemClickListener() {
    					@Override
    					public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
    						// The popup position indexes both parallel arrays, so the label and
    						// the value stay matched.
    						scheduleText.setText(scheduleLabels[position]);
    						progressValue=scheduleEntries.get(position).getValue();
    					}
    				});
    	}else{
    		ToastUtils.show(this,R.string.dit_not_get_evetn_schedule);
    	}
    }
    
    @Override
	protected void openTagSelect() {
		// After the base class runs, opens the tag chooser with request code 2004. The entity name
		// follows the type and the current tag text is passed along, so the chooser can preselect
		// it.
		super.openTagSelect();
		Intent intent = new Intent(EventEditActivity.this, SelectTagActivity.class);
        if(systemTypeCode == 4) // task
            intent.putExtra("entityName", "Task");
        else if(systemTypeCode == 6) // feed
        	intent.putExtra("entityName", "Feed");
        else
            intent.putExtra("entityName", "Activity");
        intent.putExtra("tags", tagText.getText().toString());
        startActivityForResult(intent, 2004);
        ActivityTransitions.enter(EventEditActivity.this);
	}    
    
  //关联记录搜索
    private void showRelateRecordSearch() {
    	// Feeds have no related records. For other types the list is fetched first, and the search
    	// screen (request 4001) opens only when it is non-empty, receiving the raw response
    	// string.
    	if(systemTypeCode != 6) {
    		RequestParams params = new RequestParams();
    		params.put("entityName", systemTypeCode == 4 ? "Task" : "Activity");
    		HttpUtils.post("mobileApp/getRelateRecordList", params,
    				new TextResponseHandler() {
    					@Override
    					public void onSuccess(String response) {
    						if (JsonUtils.isEmpty(response))
    						{
    							Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
    							return;
    						}	
    						List<RelateRecordEntity> relateRecordList = JsonUtils.fromJson(
    								response, new TypeToken<List<RelateRecordEntity>>() {
    								});
    						// JsonUtils.fromJson must return a list here; a non-empty body that
    						// parses to null would fail at size().
    						if (relateRecordList.size() < 1) {
    							Toast.makeText(EventEditActivity.this, getString(R.string.request_relate_record_null), Toast.LENGTH_SHORT).show();
    							return;
    						}

    						Intent intent = new Intent(EventEditActivity.this, RelateRecordSearchActivity.class);
    						intent.putExtra("relateRecordList", response);
    						startActivityForResult(intent, 4001);
    						ActivityTransitions.enter(EventEditActivity.this);
    					}
    				});
    	}

	}

	private void showQuickWordPicker(final View v) {
        // A local entityName shadows the field and is chosen from the type in the same way as
        // openTagSelect.
        String entityName = "Activity";
        if(systemTypeCode == 4)
            entityName = "Task";
        else if(systemTypeCode == 6)
            entityName = "Feed";
        // The entity name is concatenated into the criteria, and the company id fills the %s
        // placeholder. The query keeps phrases shared with everyone or created by that id, newest
        // first.
        String criterias = String.format(
                " entityName = '"+entityName+"' and (applyToAll = 1 or createdBy='%s') order by createdOn desc "
                , WiseApplication.getCompanyId());

        RequestParams params = new RequestParams();
        params.put("firstResult", 0);
        // Fetches up to 100 quick words with only their content.
        params.put("maxResults", 100);
        params.put("entityName", "QuickWord");
        params.put("fieldNames", "content");
        params.put("criteria", criterias);

        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

            @Override
            public void onSuccess(String str) {
                if (JsonUtils.isEmpty(str))
                {
                    Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtils.log("response", str);
                DynamicListViewJsonEntity listData = JsonUtils.toDynamicListViewEntity( str );
                List<Map<String, String>> options = listData.getData();
                quickWordOptions = new ArrayList<String>();
                final List<String> quickWordOpreations = new ArrayList<String>();

                // Two parallel lists are built: shown labels cut to 16 characters and the full
                // phrases. A 20-character phrase shows its first 16 characters but inserts all 20.
                // The settings entry is appended last in both, so an empty result gives a one-item
                // popup.
                if(options.size() > 0) {
                    for ( Map<String, String> map : options) {
                        if(map.get("content").length()>16)
                        {
                        	quickWordOptions.add(map.get("content").substring(0, 16));
                            quickWordOpreations.add(map.get("content"));
                        }
                        else
                        {
                        	quickWordOptions.add(map.get("content"));
                            quickWordOpreations.add(map.get("content"));
                        }
                    }
                    quickWordOptions.add(getString(R.string.event_activity_quick_word_setting));
                    quickWordOpreations.add(getString(R.string.event_activity_quick_word_setting));
                }else {
                    quickWordOptions.add(getString(R.string.event_activity_quick_word_setting));
                    quickWordOpreations.add(getString(R.string.event_activity_quick_word_setting));
                }

                QuickActionPopup.show(v.getContext(), v, quickWordOptions, "请选择快捷短语",
                        new ItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                                // A position equal to the settings label opens
                                // NewManageQuickWordActivity. Any other position appends the full
                                // phrase to the end of the existing text and moves the cursor
                                // after it.
                                String option = quickWordOptions.get(position);
                                String contentPreEditText = contentEdit.getText().toString();
                                if(!option.equals(getString(R.string.event_activity_quick_word_setting))) {
                                    // 显示的短语可能被截断，按位置取完整内容
                                    String quickWord = quickWordOpreations.get(position);
                                    String contentEditText = contentPreEditText + quickWord;
                                    contentEdit.setText(contentEditText);
                                    contentEdit.setSelection(contentEditText.length());
                                } else {
                                    Intent intent = new Intent(EventEditActivity.this, NewManageQuickWordActivity.class);
                                    if(systemTypeCode == 4) // task
                                    {
                                        intent.putExtra("entityName", "Task");
                                    }
                                    else if(systemTypeCode == 6) // feed
                                    	intent.putExtra("entityName", "Feed");
                                    else
                                        intent.putExtra("entityName", "Activity");

                                    startActivity(intent);
                                    ActivityTransitions.enter(EventEditActivity.this);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Shows an accepted picked time on timeButton, using the same index-10 character as
     * setDateText but without its empty check.
     */
    private void applyTime(String date)
    {
    	String hour=date.substring(10, 11);
    	DateUtils.setDateText(timeButton, date,hour);
    }
    private void showReminderPicker(final View v) {
        // The labels are added in a fixed order, and the click handler maps each one to 0, 5, 10,
        // 30, 60, 120, 360, 1440 or 2880 minutes through applyReminder.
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
        // The current reminder text is passed as the selected entry, so the popup can mark the
        // option in effect.
        String curReminder = reminderText.getText().toString();

        QuickActionPopup.show(v.getContext(), v, reminderOptions,
                null, curReminder, new ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                        String option = reminderOptions.get(position);
                        // "No reminder" nulls reminderMinutes directly, without any time check.
                        if (option.equals(getString(R.string.event_activity_not_warn))) {
                            reminderMinutes = null;
                            reminderText.setText(getString(R.string.event_activity_not_warn));
                        } else if (option.equals(getString(R.string.event_activity_not_on_time))) { // 准时
                        	applyReminder(0,R.string.event_activity_not_on_time);
                        } else if (option.equals(getString(R.string.event_activity_before_five_mini))) { // 提前5分钟
                        	applyReminder(5,R.string.event_activity_before_five_mini);
                        } else if (option.equals(getString(R.string.event_activity_before_ten_mini))) { // 提前10分钟
                        	applyReminder(10,R.string.event_activity_before_ten_mini);
                        } else if (option.equals(getString(R.string.event_activity_before_half_mini))) { // 提前30分钟
                        	applyReminder(30,R.string.event_activity_before_half_mini);
                        } else if (option.equals(getString(R.string.event_activity_before_1hour))) { // 提前一个小时
                        	applyReminder(60,R.string.event_activity_before_1hour);
                        } else if (option.equals(getString(R.string.event_activity_before_2hour))) { // 提前2小时
                        	applyReminder(120,R.string.event_activity_before_2hour);
                        } else if (option.equals(getString(R.string.event_activity_before_6hour))) { // 提前6小时
                        	applyReminder(360,R.string.event_activity_before_6hour);
                        } else if (option.equals(getString(R.string.event_activity_before_one_day))) { // 提前一天
                        	applyReminder(1440,R.string.event_activity_before_one_day);
                        } else if (option.equals(getString(R.string.event_activity_before_two_day))) { // 提前两天
                        	applyReminder(2880,R.string.event_activity_before_two_day);
                        }
                    }
                });
    }
    /**
     * Switching to unfinished shows nowTime and leaves selectedTime and reminderMinutes as they
     * were. Switching to finished sets selectedTime to nowTime and drops the reminder.
     */
    private void toggleFinishedState() {
        if (statusFinished) {
            statusFinished = false;
            finishedState = "0";
            setDateText(nowTime, timeButton);
            timeIcon.setVisibility(View.VISIBLE);
            reminderText.setVisibility(View.VISIBLE);
            statusIcon.setText("\uE835");
            statusText.setText(getString(R.string.event_activity_status_unFinish));
        } else {
            statusFinished = true;
            finishedState = "1";
            selectedTime=nowTime; 
            setDateText(nowTime, timeButton);
            timeIcon.setVisibility(View.GONE);
            reminderMinutes=null;
            reminderText.setVisibility(View.GONE);
            reminderText.setText(getString(R.string.event_activity_not_warn));
            statusIcon.setText("\uE834");
            statusText.setText(getString(R.string.event_activity_status_finish));
        }
    }

    private void saveEventRequest(String phone,String phoneNumber, String content,
            String accountId, String contactId, boolean finished,
            String shareTarget,String location,String sjson,String cjson) {
    	// The voice buffer is rebuilt on every attempt, so a stopped attempt leaves a partial
    	// buffer that the next attempt replaces.
    	voiceUrls = new StringBuffer();
    	// Every voice item must already have a server path in voiceUrlMap. If any is missing, the
    	// save stops before the loading dialog is shown.
    	for(HashMap<String,String> hm:voiceList)
    	{
    		if(!voiceUrlMap.containsKey(hm.get("voicePath")))
    		{
    			ToastUtils.show(this, "还有未上传成功的语音文件，请稍后保存！");
    			DialogUtils.dismissLoadingDialog();
    			canSave = true;
    			return;
    		}else
    		{
    			// Each path is followed by SEPARATOR, so the joined string ends with one
    			// separator.
    			voiceUrls.append(voiceUrlMap.get(hm.get("voicePath")) + FileDownloader.SEPARATOR);
    		}
    	}
        // Same rule as for voice: each attachment path must have an uploaded path in attachUrlMap,
        // or the save stops and re-enables canSave.
        attachUrls = new StringBuffer() ;
        for(HashMap<String,String> hm:attachList)
    	{
    		if(!attachUrlMap.containsKey(hm.get("attachPath")))
    		{
    			ToastUtils.show(this, "还有未上传成功的附件，请稍后保存！");
    			DialogUtils.dismissLoadingDialog();
    			canSave = true;
    			return;
    		}else
    		{
    			attachUrls.append(attachUrlMap.get(hm.get("attachPath")) + FileDownloader.SEPARATOR);
    		}
    	}
        // The loading dialog appears only after both checks pass; both response callbacks dismiss
        // it.
        DialogUtils.createLoadingDialog(this).show();

        RequestParams params = new RequestParams();
        // Every save posts with entityName Activity; the type itself travels as systemTypeCode
        // inside entityData.
        params.add("entityName", "Activity");
		// Tasks, feeds and the placeholder label send no progressValue.
		if(systemTypeCode!=4&&systemTypeCode!=6&&!"跟进进度".equals(scheduleText.getText().toString()))
		{
			params.put("progressValue", progressValue);
		}

        // Null values are put as they are, and JsonUtils.toJson serialises the map as entityData.
        Map map = new HashMap();
        
        map.put("activityId",this.activityId);
        map.put("accountId",accountId);
        map.put("contactId",contactId);
        map.put("principalId",principalId);
        map.put("tags", tags);
        map.put("relateId", relateId);
        map.put("relateRecordContent", relateRecordContentValue);
        map.put("systemTypeCode", String.valueOf(systemTypeCode));
        map.put("content", contentEdit.getText().toString());
        map.put("finished", finishedState);
        // Only the slot that saveEvent filled for the current state holds the edited time; each
        // slot goes through DateUtils2.format.
        map.put("beginTime", DateUtils2.format(selectedBeginTime));
        map.put("endTime", DateUtils2.format(selectedEndTime));
        map.put("reminderMinutes", reminderMinutes);
        // Photo paths come from the inherited photoUrls buffer, which is not rebuilt here.
        map.put("photoFileUrl", photoUrls.toString());
        map.put("voiceFileUrl", voiceUrls.toString());
        // The record is always saved with isPrivate 0.
        map.put("isPrivate", "0");
        map.put("phoneNumber", phoneNumber);
		map.put("attachmentFileUrl", attachUrls.toString());
		//位置数据
		map.put("locationData", cjson);
		map.put("location",locationAddress);

        params.add("entityData", JsonUtils.toJson(map)); // 转成json字符串
        // 分享
        params.add("sharedWorkTeamIds", "[]");
        params.add("sharedUserIds", sharedUserIds==null ? "" : JsonUtils.toJson(sharedUserIds));
        params.add("sharedBizUnitIds", sharedBizUnitIds==null ? "" : JsonUtils.toJson(sharedBizUnitIds));
        params.add("sharedRoleIds", sharedRoleIds==null ? "" : JsonUtils.toJson(sharedRoleIds));
        params.add("shareAll", shareAll == null ? "" : shareAll);

        HttpUtils.post(updateUrl, params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Both callbacks restore canSave, which saveEvent cleared before calling, so the
                // next save can run.
                DialogUtils.dismissLoadingDialog();
                canSave = true;
                // Clears the static location so the next screen does not start with this record's
                // place, then asks the bound reminder service to reload.
                locationAddress=null;
                locationCoordinates=null;
                reminderService.reload();
                // Result code 1011 tells the caller the record was saved.
                finishWithResult(1011);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // On failure the screen stays open with its data so the user can try again.
                super.onFailure(statusCode, headers, responseBody, error);
                DialogUtils.dismissLoadingDialog();
                canSave = true;
                ToastUtils.show(EventEditActivity.this, R.string.please_try_again);
            }
        });
    }

    /**
     * Returns the type and id so the caller can refresh that record, then finishes with the exit
     * transition.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("systemType", systemTypeCode);
        intent.putExtra("activityId", activityId);
        intent.putExtra("eventMsgParam", "eventMsgParam");
        setResult(resultCode, intent);
        finish();
        ActivityTransitions.exit(EventEditActivity.this);
    }

    /**
     * The value named resultCode is passed as the request code to startActivityForResult.
     */
    private void selectContact(String selectParam,int resultCode)
    {
    	Intent intent = new Intent(EventEditActivity.this,
                SelectAddressBookContactActivity.class);
        intent.putExtra("selectfromActivity", "EventActivity");
        intent.putExtra("selectParam",selectParam);
        startActivityForResult(intent, resultCode);
        ActivityTransitions.enter(EventEditActivity.this);
    }
    
    private void applyReminder(int minute,int reminderContent)
    {
    	// selectedTime and nowTime must both be parseable by DateUtils.parse.
    	long mSelectedTime=DateUtils.parse(selectedTime).getTime();
        long mNowTime=DateUtils.parse(nowTime).getTime();
    	// The reminder is accepted only if the event is still in the future and stays in the
    	// future after the lead time is subtracted. With the event at 10:00 and now 9:00, 30
    	// minutes gives 9:30 and is kept, while 120 minutes gives 8:00 and is refused.
    	if(mSelectedTime>mNowTime)//表示没有过期
        {
            // Int arithmetic is enough here: the largest option, 2880 minutes, gives 2880*60*1000
            // = 172,800,000 ms, which is below Integer.MAX_VALUE.
            mSelectedTime=mSelectedTime-minute*60*1000;//减去提醒时间之后的时间
        	if(mSelectedTime>mNowTime)//显示还没过期，
        	{
        		reminderMinutes=String.valueOf(minute);
        		reminderText.setVisibility(View.VISIBLE);
        		reminderText.setText(reminderContent);
        	}
        	else//表示减去某个提醒时间之后已经过期
        	{
        		reminderMinutes=null;
           		reminderText.setText(getString(R.string.event_activity_not_warn));
                ToastUtils.show(EventEditActivity.this, R.string.event_warn_time);
        	}
        }
    	else
    	{
    		reminderMinutes=null;
    		reminderText.setText(getString(R.string.event_activity_not_warn));
            ToastUtils.show(EventEditActivity.this, R.string.event_activity_finishTime_warn);
            
    	}
    }
    
    public void startLocation() { 
		// Stops any earlier client so that only one keeps reporting. Each call creates a new
		// client on the application context with the shared listener.
		if (locationClient != null)
			locationClient.stop();
		locationClient = new LocationClient(this.getApplicationContext());
		locationClient.registerLocationListener(locationListener); 
		LocationClientOption option = new LocationClientOption();
		// GPS on, bd09ll coordinates, full address and a 500 ms scan span. requestLocation asks
		// for a fix right after start.
		option.setOpenGps(true);// 打开gps 
		option.setCoorType("bd09ll"); // 设置坐标类型 
		option.setAddrType("all"); 
		option.setScanSpan(500); 
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	} 
    public static void updatePosition(String addr,String longitude,String latitude) {
		// Static, so it writes to the views and fields of the latest instance. The coordinates are
		// stored as longitude,latitude; for example 12.5 and 3.25 give 12.5,3.25.
		positionLayout.setVisibility(View.VISIBLE); 
		positionText.setText(addr);
		locationAddress = addr;
		locationCoordinates=longitude+","+latitude;
	}
    
    @Override
	protected void onDestroy() {
		// Stops locating and unbinds the reminder connection bound in onCreate before the base
		// class tears down.
		if (locationClient != null)
			locationClient.stop();
		unbindService(reminderConnection);
		super.onDestroy();
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// The search screen reports a choice with code 4002. Label and content are stored joined
    	// by :::, so label A and content B give A:::B; a null part becomes the text null when
    	// joined.
    	if(requestCode==4001&&resultCode==4002)  {
    		String relateRecordContentValueE = data.getStringExtra("relateRecordContent");
    		String relateRecordEntityLabel = data.getStringExtra("relateRecordEntityLabel");
    		data.getStringExtra("relateRecordEntityName");
    		relateRecordContentValue=relateRecordEntityLabel+":::"+relateRecordContentValueE;
    		relateId=data.getStringExtra("relateRecordId");
    		if(relateRecordContentValue==null || ":::".equals(relateRecordContentValue)) 
    		{
    			relateRecordNoValueIcon.setVisibility(View.VISIBLE);
        		relateRecordContent.setText(getResources().getString(R.string.main_activity_relate_record));
    		} else {
    			relateRecordNoValueIcon.setVisibility(View.GONE);
    			relateRecordCloseIcon.setVisibility(View.VISIBLE);
    			relateRecordContent.setText(relateRecordEntityLabel + " - " + relateRecordContentValueE);
    			
    			// Fetches the chosen record's account and contact to fill the relation row. Feeds
    			// never reach this.
    			if(systemTypeCode != 6)
    			loadRelateRecordContent(relateId, systemTypeCode == 4 ? "Task" : "Activity");
    		}
    	}
    	// -1 is RESULT_OK. The list extra is a JSON array of ContactBean.
    	if(requestCode==1015&&resultCode==-1)  {
            String principalContent = data.getStringExtra("list");
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<List<ContactBean>>(){}.getType();
            List<ContactBean> principalList = gson.fromJson(principalContent, type);
            if(principalList.size() > 0){
                principalLayout.setVisibility(View.VISIBLE);
                principalCloseIcon.setVisibility(View.VISIBLE);
                principalNoValueIcon.setVisibility(View.GONE);
            }else {
                principalLayout.setVisibility(View.GONE);
                principalNoValueIcon.setVisibility(View.VISIBLE);
                principalCloseIcon.setVisibility(View.GONE);
            }

            // Only the last bean in the list sets principalId and the shown name, which for single
            // selection is the one chosen.
            for(ContactBean bean : principalList){
            	principalId=bean.getUserId();
            	principalText.setText(bean.getDisplayName());
            }

        }
    	// Both RESULT_OK and 200 from the contact chooser are handled the same way.
    	if (requestCode == 1001
				&& resultCode == RESULT_OK) {
    		applyContactFromIntent(data);
		}
		else if(requestCode==1001&&resultCode==200)
		{
			applyContactFromIntent(data);
		}
    }
    
    /**
     * 加载相关记录选择内容（主要是为了获取关联人）
     * @param relateId   相关记录id
     */
    private void loadRelateRecordContent(final String relateId,String module){
        // 加载相关记录内容
        RequestParams params = new RequestParams();
        // Sends the relate id and module. The callback then reads accountId, contactId and the
        // names from the JSON reply.
        params.put("relateId", relateId);
        params.put("module",module);
        String url = "mobileApp/getRelateRecordContentById";
        HttpUtils.post(url, params, new TextResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isEmpty(response)) {
                    ToastUtils.show(EventEditActivity.this, "未获取到关联记录内容");
                    return;
                }
                String accountNameValue = null;
                String contactNameValue = null;
                JSONObject jsonObject = null;
                try {
                    // contactId and contactName are read only if contactId is present. A missing
                    // accountId throws, is logged and is skipped, and accountName is still read in
                    // the finally block.
                    jsonObject = new JSONObject(response);
                    // relateId is set again inside the callback from the captured argument.
                    EventEditActivity.this.relateId = relateId;
                    if (jsonObject.has("contactId")) {
                        contactId = jsonObject.getString("contactId");
                        contactNameValue = jsonObject.getString("contactName");
                    }
                    accountId = jsonObject.getString("accountId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    LogUtils.log("EventEditActivity", "无关联联系人");
                } finally {
                    try {
                        accountNameValue = jsonObject.getString("accountName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.log("EventEditActivity", "无关联客户");
                    } finally {
                        // Display order matches loadEventDetail. A contact-only reply just makes
                        // the row visible without changing its text.
                        if (!"".equals(accountNameValue) && !"".equals(contactNameValue) && accountNameValue != null && contactNameValue != null) {
                            accountContentLayout.setVisibility(View.VISIBLE);
                            accountContactText.setText(accountNameValue + " - " + contactNameValue);
                            accountCloseIcon.setVisibility(View.VISIBLE);
                            accountNoValueIcon.setVisibility(View.GONE);
                        } else if (accountNameValue != null && !accountNameValue.equals("")) {
                            accountContentLayout.setVisibility(View.VISIBLE);
                            accountContactText.setText(accountNameValue);
                            accountCloseIcon.setVisibility(View.VISIBLE);
                            accountNoValueIcon.setVisibility(View.GONE);
                        } else if (contactNameValue != null && !contactNameValue.equals("")) {
                            accountContentLayout.setVisibility(View.VISIBLE);
                        } else if ((accountNameValue == null && contactNameValue == null) || ("".equals(accountNameValue) && "".equals(contactNameValue))) {
                        }
                    }
                }
            }
        });
    }

	private void applyContactFromIntent(Intent data){
        // Ids are overwritten even when the extras are missing, so an empty reply clears the
        // earlier choice.
        String pageStatus = data.getStringExtra("pageStatus");
        String contactNameValue = null;
        String accountNameValue = null;
        contactId = data.getStringExtra("contactId");

        contactNameValue = data.getStringExtra("contactName");
        accountId = data.getStringExtra("accountId");
        accountNameValue = data.getStringExtra("accountName");

        accountContentLayout.setVisibility(View.VISIBLE);
        if((contactId!=null&&!"".equals(contactId))||(accountId!=null&&!"".equals(accountId)))
        {
        	accountNoValueIcon.setVisibility(View.GONE);
            accountCloseIcon.setVisibility(View.VISIBLE);
        }
        // onlyAccount shows just the account name. Otherwise the text follows the same order as
        // loadEventDetail: account - contact, then account, then contact.
        if(pageStatus.equals("onlyAccount")){
            accountContactText.setVisibility(View.VISIBLE);
            accountContactText.setText(accountNameValue);
            accountNoValueIcon.setVisibility(View.GONE);
        	accountCloseIcon.setVisibility(View.VISIBLE);
        }
        else if(accountNameValue!=null&&!"".equals(accountNameValue)&&contactNameValue!=null&&!"".equals(contactNameValue))
        {
            accountContactText.setText(accountNameValue + " - " + contactNameValue);
        }else if(accountNameValue!=null&&!"".equals(accountNameValue))
        {
            accountContactText.setText(accountNameValue);
        }else if(contactNameValue!=null&&!"".equals(contactNameValue))
        {
            accountContactText.setText(contactNameValue);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the floating mask menu is showing, back only closes it, and the event is consumed
        // so the edit check does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && MaskFloatMenuBuilder.menuIsShowing()) {
            MaskFloatMenuBuilder.hideMaskFloatMenu(
                    (ViewGroup) findViewById(R.id.event_activity_mask_lay));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void loadScheduleOptions() {
        // Posts without parameters. listEntries gives the schedule entries and must gives the
        // required flag.
        HttpUtils.post("mobileApp/getEventScheduleAndIsMust", null,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isEmpty(response))
                        {
                            Toast.makeText(EventEditActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        LogUtils.log("response", response);

                        String data = JsonUtils.getValue(response, "listEntries");
                        scheduleMust = JsonUtils.getValue(response, "must");
                        scheduleEntries = JsonUtils.fromJson(data, new TypeToken<List<PickListEntry>>(){});
                        if(scheduleEntries != null && scheduleEntries.size() > 0){
                            List<String> productLabels = new ArrayList<String>();
                            for(PickListEntry type : scheduleEntries){
                                productLabels.add(type.getLabel());
                            }
                            scheduleLabels = productLabels.toArray(new String[productLabels.size()]);
                            // While the label still shows the placeholder, progressValue defaults
                            // to the first entry's value, which handleBackPressed then compares
                            // with the stored value.
                            if("跟进进度".equals(scheduleText.getText().toString()))
                                progressValue=scheduleEntries.get(0).getValue();
                        }
                    }
                });
    }
    
    @Override
    protected PhotoDragGridView getVoiceGrid() {
        return voiceGrid;
    }

    @Override
    protected WorkToolbar getToolBar() {
        return toolBar;
    }

    @Override
    protected PhotoDragGridView getAttachGrid() {
        return attachGrid;
    }

    @Override
    protected PhotoDragGridView getPhotoGrid() {
        return photoGrid;
    }

    @Override
    protected EditText getContentEditText() {
        return contentEdit;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected void onTagsSelected(String tags) {
        // Shows the tag row only for non-empty tags. The base call runs first, before the row is
        // updated.
        super.onTagsSelected(tags);
        if(tags != null && !"".equals(tags)) {
        	tagText.setText(tags);
            tagsLayout.setVisibility(View.VISIBLE);
            tagsSplit.setVisibility(View.VISIBLE);
        } else {
        	tagsSplit.setVisibility(View.GONE);
            tagsLayout.setVisibility(View.GONE);
        }
    }

    private void handleBackPressed() {
        
    	// Starts as unchanged; any field that differs from the loaded row sets it to false.
    	boolean unchanged = true;



        // Without a loaded row there is nothing to compare, so the screen closes at once.
        if (recordData == null) {
            finish();
            return;
        }
        String orgTags = recordData.get("tags");
        String orgVoiceFileUrl = recordData.get("voiceFileUrl");
        String orgPhotoFileUrl = recordData.get("photoFileUrl");
        String orgAttachmentFileUrl = recordData.get("attachmentFileUrl");
        String orgIsPrivate = recordData.get("isPrivate");
        String orgLocationData = recordData.get("locationData");
        String orgLocation = recordData.get("location");
        
        // Trailing ||| separators are cut from both the stored and the current path strings, so a
        // list built with a separator after every path matches the stored form: a|||b||| becomes
        // a|||b.
        if(orgVoiceFileUrl.endsWith("|||")){
            orgVoiceFileUrl = orgVoiceFileUrl.substring(0, orgVoiceFileUrl.length() - 3);
        }
        if(orgPhotoFileUrl.endsWith("|||")){
            orgPhotoFileUrl = orgPhotoFileUrl.substring(0, orgPhotoFileUrl.length() - 3);
        }
        if(orgAttachmentFileUrl.endsWith("|||")){
            orgAttachmentFileUrl = orgAttachmentFileUrl.substring(0, orgAttachmentFileUrl.length() - 3);
        }

        // The voice and attachment buffers are null until a save attempt has built them, in which
        // case they compare as empty strings.
        String voiceFileUrl = voiceUrls != null ? voiceUrls.toString() : "";
        String photoFileUrl = photoUrls != null ? photoUrls.toString() : "";
        String attachmentFileUrl = attachUrls != null? attachUrls.toString() : "";
        if(voiceFileUrl.endsWith("|||")){
            voiceFileUrl = voiceFileUrl.substring(0, voiceFileUrl.length() - 3);
        }
        if(photoFileUrl.endsWith("|||")){
            photoFileUrl = photoFileUrl.substring(0, photoFileUrl.length() - 3);
        }
        if(attachmentFileUrl.endsWith("|||")){
            attachmentFileUrl = attachmentFileUrl.substring(0, attachmentFileUrl.length() - 3);
        }


		String orgAccountId = recordData.get("accountId-value");
        String orgContactId = recordData.get("contactId-value");
        String orgRelateId = recordData.get("relateId-value");
        String orgFinishState = recordData.get("finished");
        String orgBeginTime = recordData.get("beginTime");
        String orgEndTime = recordData.get("endTime");
        String orgReminderMinutes = recordData.get("reminderMinutes");
        // Each current value counts null as the empty string. Privacy is compared with the
        // toolbar's mode. The time is checked against beginTime when unfinished and against
        // endTime when finished.
        if (!(orgAccountId.equals(accountId != null ? accountId : "")
        		&& orgContactId.equals(contactId != null ? contactId : "") 
        		&& orgRelateId.equals(relateId != null ? relateId : "")
        		&& orgFinishState.equals(finishedState != null ? finishedState : "")
        		&& orgReminderMinutes.equals(reminderMinutes != null ? reminderMinutes : "")
        		&& orgTags.equals(tags != null ? tags : "") 
        		&& orgVoiceFileUrl.equals(voiceFileUrl)
        		&& orgPhotoFileUrl.equals(photoFileUrl)
        		&& orgAttachmentFileUrl.equals(attachmentFileUrl)
                && orgIsPrivate.equals(String.valueOf(toolBar.getMode())) // 权限更改也算更改
                && orgLocationData.equals(locationCoordinates != null ? locationCoordinates : "")
                && orgLocation.equals(locationAddress != null ? locationAddress : "")
                && ((finishedState.equals("0") && orgBeginTime.equals(selectedTime != null ? selectedTime : "") )
                	|| (finishedState.equals("1") && orgEndTime.equals(selectedTime != null ? selectedTime : "") ))
                )) {
        	unchanged = false;
        }

        // Starts as changed. Only the two branches below can clear it, so feeds (type 6) always
        // get the confirm dialog.
        boolean changed = true;
    	String orgContent = recordData.get("content");
    	String content = contentEdit.getText().toString();
    	if(systemTypeCode != 4 &&systemTypeCode != 6) {
    	String orgProgressValue = recordData.get("trackProgress-value");
		// An empty stored progress counts as 0, so a record without progress and an untouched
		// value of 0 compare equal; the placeholder default from loadScheduleOptions would not.
		String scheduleText = "".equals(orgProgressValue) ? "0" : orgProgressValue;
		String progressScheValue = String.valueOf(progressValue);
        changed = !(unchanged && orgContent.equals(content) && scheduleText.equals(progressScheValue));
    	}
        else if(systemTypeCode == 4) {
        	String orgPrincipalId = recordData.get("principalId-value");
        	// Tasks also compare the principal id, with null treated as empty.
        	if (unchanged && orgContent.equals(content) && orgPrincipalId.equals(principalId != null ? principalId : "")) {
        		changed = false;
            }
        }

        // The dialog offers save, which runs saveEvent with all its checks, or exit, which
        // finishes without saving.
        if (changed) {
            AlertDialogHelper.showConfirmDialog(this,
                    "退出此次编辑？退出后将不保存此次编辑内容.",
                    20, "保存", "退出", new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            saveEvent();
                        }
                    }, new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }
                    }).show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through the same unsaved-changes check as the back button.
        handleBackPressed();
    }
    /**
     * 在这里开启定位
     */
    @Override
    protected void showPositionAndLocate() {
        // After the base call, reveals the position row and starts locating while
        // showLocationOnStart is true.
        super.showPositionAndLocate();
        if (showLocationOnStart) {
            positionLayout.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
            startLocation();
        }
    }
}
