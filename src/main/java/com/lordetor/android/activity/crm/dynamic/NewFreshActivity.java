/*
 * Composes and posts a feed entry of one of seven kinds picked by the "dynamic_type" extra: share
 * (0), question with a gold reward (1), vote (2), notice (3), and week, month and day reports (4,
 * 5, 6). onCreate reads the kind and starts background requests for report statistics, the gold
 * balance and the gold pool. It then finds the views, binds clicks, and shows only the sections
 * that kind uses. Pickers opened from onClick hand results back through onActivityResult or dialog
 * callbacks into fields such as reportTime, userIds and voteType. submit validates those fields
 * per kind and packs them into one "entityData" JSON map posted to mobileFresh/create.
 */
package com.lordetor.android.activity.crm.dynamic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.GoldRewardActivity;
import com.lordetor.android.activity.crm.NewManageQuickWordActivity;
import com.lordetor.android.activity.crm.WorkBaseActivity;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.crm.approval.SelectApproverActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.activity.pushchat.ui.dialog.AlertDialogHelper;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.crm.fresh.FreshReportContent;
import com.lordetor.android.model.crm.fresh.FreshVoteOptionEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.ChoiceDialogUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.dialog.listener.ConfirmCallback;
import com.popup.menu.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态
 */
public class NewFreshActivity extends WorkBaseActivity implements View.OnFocusChangeListener {

    private TextView titleTv;
    private ImageView backBtn;
    private Button saveBtn;
    private EditText firstContentEt;
    private EditText secondContentEt;
    private View contentLine;
    /**
     * The content box that last gained focus. The toolbar and getContentEditText insert into it,
     * so quick words and toolbar input land in the box being edited. It starts as firstContentEt.
     */
    private EditText currentContentEt;
    /**
     * These position views, together with location and locationData, are static so that the static
     * setPosition can reach them without an instance. onCreate clears the two strings for every
     * new screen.
     */
    private static RelativeLayout positionLay;
    private static TextView selectPositionTv;
    private static GoogleIconTextView signInIcon;
    private static GoogleIconTextView positionCloseIcon;
    private static RelativeLayout quickWordLay;
    private View tagSplit;
    private TextView tagContent;
    private LinearLayout tagsLay;
    private GoogleIconTextView tagsCloseIcon;
    private ProgressBar progressBar;
    private PhotoDragGridView voiceGrid;
    private PhotoDragGridView attachGrid;
    private PhotoDragGridView photoGrid;

    /**
     * Kind of entry, 0 to 6, read from the intent. It picks the visible sections in
     * applyDynamicType, the draft key in initViews and the validation branch in submit.
     */
    private int dynamicType;

    /**
     * Name of the calling screen, or null when the extra is absent. The value "RongIMWorkReport"
     * prefills and locks the report approver, and makes submit hand the created entry back to the
     * caller.
     */
    private String fromPage = "";
    private RelativeLayout centerLay;
    private RelativeLayout questionAnswerReportLay;
    private RelativeLayout answerUserLay;
    private GoogleIconTextView answerUserNoValueIcon;
    private GoogleIconTextView answerUserCloseIcon;
    /**
     * Display name of the chosen approver. It comes either from the intent or from the approver
     * picker result 1018.
     */
    private String reportApproverName;

    private RelativeLayout voteLay;

    private LinearLayout voteOptionsLay;
    private RelativeLayout voteAddItemLay;
    private RelativeLayout voteTypeLay;
    private TextView voteTypeTv;
    /**
     * Index picked in the vote type dialog. The value 1 means multi-select limited by
     * voteMultLimit, and 2 makes submit use the option count as the limit. Any value above 0 is
     * sent to the server as voteType 1.
     */
    private int voteType;
    private RelativeLayout votePrivacyLay;
    private int votePrivacy;
    private TextView votePrivacyTv;
    private RelativeLayout voteEndTimeLay;
    private TextView voteEndTimeTv;
    private RelativeLayout voteRangeLay;
    private TextView voteRangeTv;
    /**
     * Upper bound of choices for multi-select. It is kept at or below the number of option rows,
     * which is the child count of voteOptionsLay minus the trailing add row. It stays 0 until a
     * limit is entered.
     */
    private int voteMultLimit;
    /**
     * Rebuilt by collectVoteOptions on every submit from the text of the option rows, numbered
     * from 0.
     */
    private List<FreshVoteOptionEntity> voteOptions;
    private RelativeLayout rewardLay;
    /**
     * goldValue and the two cost figures come back from the reward screen as result 5002.
     * goldValue is displayed, and all three are sent with a question.
     */
    private int goldValue;
    private int costPoolValue;
    private int costUserValue;
    private TextView rewardIntegrateTv;
    private TextView answerUserContentTv;

    private RelativeLayout reportTimeLay;
    private TextView reportTimeTv;
    /**
     * Selectable periods for week and month reports. Each map has a "label" shown in the dialog
     * and a "value" stored in reportTime; reportTimeLabels holds the labels in the same order, so
     * a dialog index maps straight back to an option.
     */
    private List<Map<String, String>> reportTimeOptions;
    private String[] reportTimeLabels;
    /**
     * Value sent as reportTime for reports. It also holds the vote end date, which submit converts
     * to voteDeadline for votes.
     */
    private String reportTime;

    private RelativeLayout noticeLay;
    private RelativeLayout noticeRangeLay;
    private TextView noticeRangeTv;
    private GoogleIconTextView noticeReturnIcon;
    /**
     * "1" when the notice asks for receipts and "0" otherwise. The receipt icon toggles it, and it
     * is sent as noticeIsReceipt.
     */
    private String noticeReturnFlag = "0";
    private RelativeLayout noticeReturnRangeLay;
    private TextView noticeReturnRangeTv;
    private RelativeLayout noticeDateLay;
    private TextView noticeDateTv;
    /**
     * Either a day count ("1", "3", "7" or "21") or a picked date string, sent next to
     * noticeDeadline.
     */
    private String noticeDeadlineSel;
    /**
     * Notice end time in epoch milliseconds. The value 0 means nothing was chosen, and submit then
     * refuses to post a notice.
     */
    private long noticeDeadline;

    /**
     * Range picked through EventShareActivity under request 5010. A non-empty shareAllUser means
     * everyone. The id lists are joined into the ask, vote or notice range by submit, and one set
     * serves all three because only one of those sections is in use per screen.
     */
    private String shareAllUser;
    private ArrayList<String> userIds;
    private ArrayList<String> displayNames;
    private ArrayList<String> bizUnitIds;
    private ArrayList<String> bizUnitNames;
    private ArrayList<String> roleIds;
    private ArrayList<String> roleNames;

    private WorkToolbar toolBar;
    private static String locationData;
    private static String location;
    /**
     * goldPool and accountBalance stay -1 until their requests answer. The reward row will not
     * open until both have been replaced.
     */
    private int goldPool = -1;
    private int accountBalance = -1;
    /**
     * Set when the gold pool reported by the server equals Integer.MAX_VALUE, and passed to the
     * reward screen.
     */
    private boolean uncapped;
    ApprovalLocationListener locationListener = new ApprovalLocationListener("newFreshActivity");
    private LocationClient locationClient;
    /**
     * showPositionAndLocate starts locating only while this is true. Removing the position sets it
     * back to true.
     */
    private boolean needLocation = true;
    private boolean poolAvailable;
    /**
     * Null until an approver is passed in by the caller or picked. Every report type requires it
     * before submit posts.
     */
    private String reportApproverId = null;

    /**
     * Used only in initViews, to look up the draft stored under "fresh" plus the entry kind.
     */
    private LoginCredentials draftStore;
    private Resources resources;

    /**
     * Receipt range for notices, picked under request 5020. It mirrors the main range fields:
     * returnShareAllUser non-empty means everyone.
     */
    private String returnShareAllUser;
    private ArrayList<String> returnUserIdsList;
    private ArrayList<String> returnBizUnitIdsList;
    private ArrayList<String> returnDisplayNamesList;
    private ArrayList<String> returnBizUnitNamesItems;
    private ArrayList<String> returnRoleIdsList;
    private ArrayList<String> returnRoleNamesItems;
    private LinearLayout reportStatisticsLay;
    private TextView reportLastViewTv;
    /**
     * Labels shown in the quick word popup. Long entries are cut to 16 characters, and the last
     * entry is always the settings item. It is a field so that the popup's click handler can read
     * it by position.
     */
    private ArrayList<String> quickWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_activity_layout);
        resources = getResources();
        shareKey = "NewFreshActivity";
        // setPosition fills location and locationData only while they are empty, and both are
        // static. Without this reset, a position from an earlier screen would stick to this one.
        location = null;
        locationData = null;

        // dynamicType must be read before initViews, which builds the draft key from it.
        // applyDynamicType runs last because it toggles views that initViews looks up.
        dynamicType = getIntent().getIntExtra("dynamic_type", 0);
        fromPage = getIntent().getStringExtra("fromPageActivity");
        // All three loads are asynchronous. The statistics callback writes into
        // reportStatisticsLay and reportLastViewTv, which are assigned in initViews, so it relies
        // on the response arriving after initViews has run.
        loadReportStatistics(dynamicType);
        loadGoldValue();
        loadGoldPool();
        initViews();
        bindListeners();
        applyDynamicType(dynamicType);
        
    }

    private void initViews() {
        titleTv = (TextView)findViewById(R.id.dynamic_activity_type_title_tv);
        backBtn = (ImageView)findViewById(R.id.dynamic_activity_back_btn);
        saveBtn = (Button)findViewById(R.id.dynamic_activity_save_btn);
        firstContentEt = (EditText)findViewById(R.id.dynamic_activity_first_content_et);
        secondContentEt = (EditText)findViewById(R.id.dynamic_activity_second_content_et);
        contentLine = findViewById(R.id.dynamic_activity_content_et_line_between);
        currentContentEt = firstContentEt;
        positionLay = (RelativeLayout)findViewById(R.id.dynamic_activity_position_lay);
        selectPositionTv = (TextView)findViewById(R.id.dynamic_activity_select_position);
        signInIcon = (GoogleIconTextView)findViewById(R.id.dynamic_activity_sign_in_img);
        positionCloseIcon = (GoogleIconTextView)findViewById(R.id.dynamic_activity_position_close);
        quickWordLay = (RelativeLayout) findViewById(R.id.dynamic_activity_quick_word_lay);
        tagSplit = findViewById(R.id.dynamic_activty_tag_split);
        tagContent = (TextView)findViewById(R.id.dynamic_activity_tag_content);
        tagsLay = (LinearLayout)findViewById(R.id.dynamic_activity_tags_lay);
        tagsCloseIcon = (GoogleIconTextView)findViewById(R.id.dynamic_activity_tags_close);
        centerLay = (RelativeLayout) findViewById(R.id.dynamic_activity_center_lay);
        //问答，汇报界面
        questionAnswerReportLay = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
        answerUserLay = (RelativeLayout) findViewById(R.id.dynamic_activity_answer_user_layout);
        answerUserCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_close);
        answerUserNoValueIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_no_value);
        rewardLay = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
        rewardIntegrateTv = (TextView) findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);
        answerUserContentTv = (TextView) findViewById(R.id.dynamic_activity_answer_user_content_tv);
        reportTimeLay = (RelativeLayout)findViewById(R.id.dynamic_activity_report_time_laytout);
        reportTimeTv = (TextView) findViewById(R.id.dynamic_activity_report_time_tv);
        //通知发布界面
        noticeLay = (RelativeLayout)findViewById(R.id.dynamic_activity_notice_layout);
        noticeRangeLay = (RelativeLayout)findViewById(R.id.notice_range_layout);
        noticeRangeTv = (TextView)findViewById(R.id.notice_range_tv);
        noticeReturnIcon = (GoogleIconTextView)findViewById(R.id.notice_return_img);
        noticeReturnRangeLay = (RelativeLayout)findViewById(R.id.notice_return_range_layout);
        noticeReturnRangeTv = (TextView)findViewById(R.id.notice_return_range_tv);
        noticeDateLay = (RelativeLayout)findViewById(R.id.notice_date_layout);
        noticeDateTv = (TextView)findViewById(R.id.notice_date_tv);
        //投票发布界面
        voteLay = (RelativeLayout)findViewById(R.id.dynamic_activity_vote_layout);
        voteOptionsLay = (LinearLayout)findViewById(R.id.vote_options_layout);
        voteAddItemLay = (RelativeLayout)findViewById(R.id.vote_option_add_item_layout);
        // The add row reuses the option item layout. Its delete icon is given a different glyph,
        // the theme blue and visibility, so it serves as the add sign.
        GoogleIconTextView voteAddItemDeleteIcon = (GoogleIconTextView)voteAddItemLay.findViewById(R.id.vote_option_item_delete_icon);
        voteAddItemDeleteIcon.setText("\ue147");
        voteAddItemDeleteIcon.setTextColor(resources.getColor(R.color.home_blue));
        voteAddItemDeleteIcon.setVisibility(View.VISIBLE);
        // The first two option rows are fixed, and their icons are greyed. This class attaches
        // deleteOptionListener only to rows added later, so these two cannot be removed, which
        // keeps the minimum of two options reachable.
        RelativeLayout voteOptionFirstItemLay = (RelativeLayout) findViewById(R.id.vote_option_first_item_layout);
        GoogleIconTextView voteOptionFirstItemDeleteIcon = (GoogleIconTextView)voteOptionFirstItemLay.findViewById(R.id.vote_option_item_delete_icon);
        voteOptionFirstItemDeleteIcon.setTextColor(Color.GRAY);
        RelativeLayout vOptionSecondItemLay = (RelativeLayout) findViewById(R.id.vote_option_second_item_layout);
        GoogleIconTextView vOptionSecondItemDeleteIcon = (GoogleIconTextView)vOptionSecondItemLay.findViewById(R.id.vote_option_item_delete_icon);
        vOptionSecondItemDeleteIcon.setTextColor(Color.GRAY);
        EditText vOptionSecondItemEt = (EditText) vOptionSecondItemLay.findViewById(R.id.vote_option_item_content_et);
        vOptionSecondItemEt.setHint("选项2");
        voteTypeLay = (RelativeLayout)findViewById(R.id.vote_type_layout);
        voteTypeTv = (TextView)findViewById(R.id.vote_type_result_tv);
        votePrivacyLay = (RelativeLayout)findViewById(R.id.vote_privacy_layout);
        votePrivacyTv = (TextView)findViewById(R.id.vote_privacy_result_tv);
        voteEndTimeLay = (RelativeLayout)findViewById(R.id.vote_end_time_layout);
        voteEndTimeTv = (TextView)findViewById(R.id.vote_end_time_tv);
        voteRangeLay = (RelativeLayout) findViewById(R.id.vote_range_layout);
        voteRangeTv = (TextView)findViewById(R.id.vote_range_tv);

        voiceGrid = (PhotoDragGridView)findViewById(R.id.dynamic_activity_voice_container_layout);
        attachGrid = (PhotoDragGridView)findViewById(R.id.dynamic_activity_attach_container_layout);
        photoGrid = (PhotoDragGridView)findViewById(R.id.dynamic_activity_photo_container_layout);
        progressBar = (ProgressBar)findViewById(R.id.dynamic_progressbar);
        toolBar = (WorkToolbar)findViewById(R.id.dynamic_activity_bottom_tool_bar);
        toolBar.setInputEditText(currentContentEt);
        toolBar.setOnWorkToolBarListeners(this);

	    draftStore = new LoginCredentials(this);
	    // 根据草稿内容设置工具栏
	    String draftContent = draftStore.get("fresh" + String.valueOf(dynamicType));
	    // A stored draft that exists and differs from the default placeholder text passes -1 to
	    // the toolbar, and anything else passes 0. The key includes the entry kind, so each kind
	    // has its own draft.
	    if (draftContent != null && !resources.getString(R.string.event_activity_default_tv).equals(draftContent)) {
		    toolBar.setTargetInfo(-1, "fresh", dynamicType);
	    } else {
		    toolBar.setTargetInfo(0, "fresh", dynamicType);
	    }

        reportStatisticsLay = (LinearLayout) findViewById(R.id.dynamic_activity_report_statistics_items_layout);
        reportLastViewTv = (TextView) findViewById(R.id.dynamic_activity_report_statistics_items_reportLastView);
    }

    /**
     * Most views route their clicks to onClick in this activity. Save goes through a
     * SafeClickListener that calls submit. The content boxes report focus changes so that the
     * toolbar follows the box being edited.
     */
    private void bindListeners() {
        backBtn.setOnClickListener(this);
        firstContentEt.setOnFocusChangeListener(this);
        secondContentEt.setOnFocusChangeListener(this);
        tagsCloseIcon.setOnClickListener(this);
        voteAddItemLay.setOnClickListener(this);
        voteTypeLay.setOnClickListener(this);
        votePrivacyLay.setOnClickListener(this);
        reportTimeLay.setOnClickListener(this);
        noticeReturnIcon.setOnClickListener(this);
        noticeDateLay.setOnClickListener(this);
        positionCloseIcon.setOnClickListener(this);
        answerUserLay.setOnClickListener(this);
        rewardLay.setOnClickListener(this);
        noticeRangeLay.setOnClickListener(this);
        noticeReturnRangeLay.setOnClickListener(this);
        voteEndTimeLay.setOnClickListener(this);
        voteRangeLay.setOnClickListener(this);
        quickWordLay.setOnClickListener(this);
        saveBtn.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                submit(dynamicType);
            }
        });
    }

    /**
     * Starts from the layout defaults and toggles only what differs per kind. The title falls back
     * to the generic create string for any kind outside 0 to 6.
     */
    private void applyDynamicType(int dynamicType) {
        int typeTitleRes = R.string.create_fresh;
        switch (dynamicType) {
            case 0:
                centerLay.setVisibility(View.GONE);
                typeTitleRes = R.string.create_share;
                break;
            case 1:
                rewardLay.setVisibility(View.VISIBLE);
                reportTimeLay.setVisibility(View.GONE);
                typeTitleRes = R.string.create_questions_and_answers;
                break;
            case 2:
                voteLay.setVisibility(View.VISIBLE);
                questionAnswerReportLay.setVisibility(View.GONE);
                typeTitleRes = R.string.create_vote;
                break;
            case 3:
                questionAnswerReportLay.setVisibility(View.GONE);
                noticeLay.setVisibility(View.VISIBLE);
                typeTitleRes = R.string.create_notice;
                break;
            case 4:
                // Week and month reports fetch their selectable periods from the server.
                // loadReportDateList preselects the first one.
                firstContentEt.setHint(R.string.input_last_week_summary);
                secondContentEt.setHint(R.string.input_this_week_plan);
                typeTitleRes = R.string.create_week_report;
                showCommonReportFields();
                loadReportDateList("mobileFresh/getWeekReportDateList");
                break;
            case 5:
                firstContentEt.setHint(R.string.input_last_month_summary);
                secondContentEt.setHint(R.string.input_this_month_plan);
                typeTitleRes = R.string.create_month_report;
                showCommonReportFields();
                loadReportDateList("mobileFresh/getMonthReportDateList");
                break;
            case 6:
                firstContentEt.setHint(R.string.input_today_summary);
                secondContentEt.setHint(R.string.input_tomorrow_plan);
                typeTitleRes = R.string.create_day_report;
                showCommonReportFields();

                // Day reports have no server list. The date defaults to today, and the report time
                // row opens a date picker to change it.
                final String today = DateUtils.getToday();
                reportTimeTv.setText(today);
                reportTime = today;
                break;
	        default:
		        break;
        }
        titleTv.setText(typeTitleRes);
    }

    /**
     * Shared by all three report kinds. It shows the plan box, its divider and the date row, hides
     * the reward row, and relabels the people row as the person to report to.
     */
    private void showCommonReportFields() {
        secondContentEt.setVisibility(View.VISIBLE);
        contentLine.setVisibility(View.VISIBLE);
        reportTimeLay.setVisibility(View.VISIBLE);
        rewardLay.setVisibility(View.GONE);
        answerUserContentTv.setHint(R.string.mark_people);
        if (fromPage != null) {
            // Coming from the chat report screen, the approver is given by the caller. Both icons
            // are hidden, and onClick ignores taps on the row in this case.
            if ("RongIMWorkReport".equals(fromPage)) {
                reportApproverName = new String();
                reportApproverId = getIntent().getStringExtra("reportApproverId");
                reportApproverName = getIntent().getStringExtra("reportApproverName");
                answerUserContentTv.setText(reportApproverName);
                answerUserCloseIcon.setVisibility(View.GONE);
                answerUserNoValueIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dynamic_activity_back_btn:
                finish();
                break;
            case R.id.dynamic_activity_quick_word_lay:
                loadQuickWords(v);
                break;
            case R.id.dynamic_activity_position_close:
                // Clearing the position strings lets the next location fix fill them again,
                // because setPosition writes them only when they are empty.
                positionCloseIcon.setVisibility(View.GONE);
                selectPositionTv.setText(R.string.insert_position);
                locationData = null;
                location = null;
                needLocation = true;
                break;
            case R.id.dynamic_activity_tags_close:
                tagSplit.setVisibility(View.GONE);
                tagsLay.setVisibility(View.GONE);
                tagContent.setText("");
                // With tags null, submit sends no tag value unless new tags are picked.
                tags = null;
                break;
            case R.id.dynamic_activity_answer_user_layout:
                // The same row means "who should answer" for questions, which opens the range
                // picker. For reports it means the approver, which opens the approver picker whose
                // result arrives as request 1018.
                if (dynamicType == 1) { // 如果是提问界面
                    openRangeSelect(R.string.user_to_answer);
                } else {
                    if (fromPage != null) {
                        if ("RongIMWorkReport".equals(fromPage)) {
                            break;
                        }
                    }
                    Intent intent = new Intent(NewFreshActivity.this, SelectApproverActivity.class);
                    intent.putExtra("selectfromActivity", "FreshActivity");
                    intent.putExtra("selectParam", "FreshSelect");
                    startActivityForResult(intent, 1018);
                }

                break;
            case R.id.dynamic_activity_question_and_answer_reward_layout:
                Intent intent = new Intent();
                // Both gold figures must have loaded, meaning neither is still -1. The reward
                // screen answers with result 5002 under request 5001.
                if (goldPool != -1 && accountBalance != -1) {
                    intent.setClass(this, GoldRewardActivity.class);
                    intent.putExtra("fromPager", "FreshActivity");
                    intent.putExtra("uncapped", uncapped);
                    intent.putExtra("goldPool", goldPool);
                    intent.putExtra("accountBalance", accountBalance);
                    intent.putExtra("poolIsAvailable", poolAvailable);

                    startActivityForResult(intent, 5001);
                } else {
                    ToastUtils.show(this, R.string.not_get_number_of_gold_COINS);
                }
                break;
            case R.id.dynamic_activity_report_time_laytout:
                if (dynamicType == 6) { //日常工作汇报
                    DatePickerUtils.show(this, false, new DatePickerUtils.DateSelectListener() {
                        @Override
                        public void onDateSelected(String date) {
                            reportTimeTv.setText(date);
                            reportTime = date;
                        }
                    });
                } else {//周报月报
                    // The dialog index maps to the same position in reportTimeOptions, because
                    // reportTimeLabels was built from that list in order.
                    ChoiceDialogUtils.show(this, R.string.report_time, reportTimeLabels, new ChoiceDialogUtils.ChoiceCallback() {
                        @Override
                        public void onChoice(DialogInterface dialog, int which, CharSequence optionLabel) {
                            reportTimeTv.setText(optionLabel);
                            reportTime = reportTimeOptions.get(which).get("value");
                        }
                    });
                }
                break;
            case R.id.notice_date_layout:
                ChoiceDialogUtils.show(this, R.string.notice_date, R.array.notice_date_option_array, new ChoiceDialogUtils.ChoiceCallback() {
                    @Override
                    public void onChoice(DialogInterface dialog, int which, CharSequence optionLabel) {
                        // Indexes 0 to 3 are fixed day counts, and index 4 opens a date and time
                        // picker. For example, index 2 stores "7" and sets the deadline to now
                        // plus 604,800,000 ms.
                        if (which == 4) {
                            DatePickerUtils.show(NewFreshActivity.this, true, new DatePickerUtils.DateSelectListener() {
                                @Override
                                public void onDateSelected(String date) {
                                    noticeDeadline = DateUtils.parse(date).getTime();
                                    noticeDeadlineSel = date;
                                    noticeDateTv.setText(date);
                                }
                            });
                        } else {
                            switch (which) {
                                case 0:
                                    noticeDeadlineSel = "1";
                                    break;
                                case 1:
                                    noticeDeadlineSel = "3";
                                    break;
                                case 2:
                                    noticeDeadlineSel = "7";
                                    break;
                                case 3:
                                    noticeDeadlineSel = "21";
                                    break;
                            }
                            // The day count is multiplied in int arithmetic before being added to
                            // the long clock. One day is 86,400,000 ms, so the largest choice, 21
                            // days, gives 1,814,400,000, which still fits in an int.
                            noticeDeadline = System.currentTimeMillis() + 24 * 3600 * 1000 * Integer.parseInt(noticeDeadlineSel);

                            noticeDateTv.setText(optionLabel);
                        }

                    }
                });
                break;
            case R.id.notice_range_layout:
                openRangeSelect(R.string.notice_range);
                break;
            case R.id.notice_return_img:
                // Toggles the receipt flag. The icon glyph changes with it, and the receipt range
                // row is visible only while receipts are on.
                if ("0".equals(noticeReturnFlag)) {
                    noticeReturnIcon.setText("\ue834");
                    noticeReturnFlag = "1";
                    noticeReturnRangeLay.setVisibility(View.VISIBLE);
                } else {
                    noticeReturnIcon.setText("\ue835");
                    noticeReturnFlag = "0";
                    noticeReturnRangeLay.setVisibility(View.GONE);
                }
                break;
            case R.id.notice_return_range_layout:
                openReturnRangeSelect();
                break;
            case R.id.vote_option_add_item_layout:
                // The add row is the last child, so new rows are inserted just before it. With the
                // two fixed options the child count is 3, the new row goes to index 2, and its tag
                // id is "2".
                int childCount = voteOptionsLay.getChildCount();
                LayoutInflater inflater = LayoutInflater.from(this);
                View addedItem = inflater.inflate(R.layout.vote_option_item_layout, null);
                addedItem.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(this, 41.0F)));
                EditText etView = (EditText)addedItem.findViewById(R.id.vote_option_item_content_et);
                etView.setHint(R.string.input_option_content);
                GoogleIconTextView deleteIcon = (GoogleIconTextView)addedItem.findViewById(R.id.vote_option_item_delete_icon);
                deleteIcon.setVisibility(View.VISIBLE);
                deleteIcon.setOnClickListener(deleteOptionListener);
                addedItem.setTag(new FreshVoteOptionEntity(String.valueOf(voteOptionsLay.getChildCount() - 1), "", 0, ""));
                voteOptionsLay.addView(addedItem, childCount - 1);
                break;
            case R.id.vote_type_layout:
                ChoiceDialogUtils.show(this, R.string.vote_type, R.array.vote_option_type_array, new ChoiceDialogUtils.ChoiceCallback() {
                    @Override
                    public void onChoice(DialogInterface dialog, final int which, CharSequence optionLabel) {
                        // Index 1 is multi-select and asks for a limit. Entries below 2 are
                        // rejected and leave the previous type unchanged. Entries above the option
                        // count are clamped: with 3 options (4 children), an input of 5 becomes 3.
                        if(which == 1){
                            DialogUtils.createInputDialog(NewFreshActivity.this, resources.getString(R.string.vote), resources.getString(R.string.please_input_the_vote_ceiling), null, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int voteTypeResultNum = Integer.parseInt((String)view.getTag());//投票上限
                                    if (voteTypeResultNum < 2) {
                                        ToastUtils.show(NewFreshActivity.this, "多选上限不能少于2项");
                                    } else {
                                        voteType = which;
                                        //投票上限不能超过选项个数
                                        if (voteTypeResultNum > voteOptionsLay.getChildCount() - 1) {
                                            voteTypeResultNum = voteOptionsLay.getChildCount() - 1;
                                        }
                                        voteMultLimit = voteTypeResultNum;
                                        voteTypeTv.setText(String.format(resources.getString(R.string.fresh_vote_multiselect), voteTypeResultNum));
                                    }

                                }
                            }).show();
                        }else{
                            // Other types need no limit; only the index and its label are kept.
                            voteType = which;
                            voteTypeTv.setText(optionLabel);
                        }
                    }
                });
                break;
            case R.id.vote_privacy_layout:
                ChoiceDialogUtils.show(this, R.string.vote_privacy, R.array.vote_option_privacy_array, new ChoiceDialogUtils.ChoiceCallback() {
                    @Override
                    public void onChoice(DialogInterface dialog, int which, CharSequence optionLabel) {
                        votePrivacy = which;
                        votePrivacyTv.setText(optionLabel);
                    }
                });
                break;
            case R.id.vote_end_time_layout:
                DatePickerUtils.show(this, true, new DatePickerUtils.DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        voteEndTimeTv.setText(date);
                        // The vote end date is stored in reportTime, which submit reads for
                        // voteDeadline when posting a vote.
                        reportTime = date;
                    }
                });
                break;
            case R.id.vote_range_layout:
                openRangeSelect(R.string.vote_range);
                break;
        }
    }

    /**
     * Passes the current selection so the picker opens with it preselected. The chosen range
     * returns as result 1100 under request 5010, with the given title shown on the picker.
     */
    private void openRangeSelect(int title) {
        Intent intent = new Intent(this, EventShareActivity.class);
        intent.putExtra("shareType", "select_range");
        intent.putExtra("userIdsList", userIds);
        intent.putExtra("bizUnitIdsList", bizUnitIds);
        intent.putExtra("displayNameList", displayNames);
        intent.putExtra("bizUnitNameList", bizUnitNames);
        intent.putExtra("fromPageTitle", resources.getString(title));
        intent.putExtra("roleIdsList", roleIds);
        intent.putExtra("roleNameList", roleNames);
        startActivityForResult(intent, 5010);
        ActivityTransitions.enter(this);
    }
    /**
     * Same picker for the notice receipt range, fed and updated through the return* fields under
     * request 5020.
     */
    private void openReturnRangeSelect() {
        Intent intent = new Intent(this, EventShareActivity.class);
        intent.putExtra("shareType", "select_return_range");
        intent.putExtra("userIdsList", returnUserIdsList);
        intent.putExtra("bizUnitIdsList", returnBizUnitIdsList);
        intent.putExtra("displayNameList", returnDisplayNamesList);
        intent.putExtra("bizUnitNameList", returnBizUnitNamesItems);
        intent.putExtra("roleIdsList", returnRoleIdsList);
        intent.putExtra("roleNameList", returnRoleNamesItems);
        intent.putExtra("fromPageTitle", resources.getString(R.string.notice_receipt_range));
        startActivityForResult(intent, 5020);
        ActivityTransitions.enter(this);
    }

    /**
     * Removes the row that holds the tapped icon. A multi-select limit is clamped to the options
     * left: with 4 options (5 children) and a limit of 4, deleting one leaves 4 children, so the
     * limit becomes 3.
     */
    private View.OnClickListener deleteOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = voteOptionsLay.indexOfChild((View)v.getParent());
            voteOptionsLay.removeViewAt(index);
            if (voteType == 1) {
                if (voteMultLimit >= voteOptionsLay.getChildCount()) {
                    voteMultLimit = voteOptionsLay.getChildCount() - 1;
                    voteTypeTv.setText(String.format(resources.getString(R.string.fresh_vote_multiselect), voteMultLimit));
                }
            }
        }
    };

    /**
     * Reuses the list across submits and clears old entries first. It returns false after showing
     * a toast when there are fewer than two options or any option is blank. Options are numbered
     * by position, so the tags set on added rows are not used here.
     */
    private boolean collectVoteOptions() {
        if (voteOptions == null) {
            voteOptions = new ArrayList<>();
        } else {
            voteOptions.clear();
        }
        if (voteOptionsLay.getChildCount() < 3) { // 选项最少有3个(包括最后那个新增的)
            ToastUtils.show(this, R.string.option_may_not_be_less_than_two);
            return false;
        }
        for (int i = 0; i < voteOptionsLay.getChildCount() - 1; i++) {
            View view = voteOptionsLay.getChildAt(i);
            EditText contentEt = (EditText)view.findViewById(R.id.vote_option_item_content_et);
            String content = contentEt.getText().toString();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.show(NewFreshActivity.this, R.string.option_content_not_empty);
                return false;
            }
            voteOptions.add(new FreshVoteOptionEntity(String.valueOf(i), content, 0, ""));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The approver picker returns a JSON list of contacts. If it holds several, the loop
        // leaves the last one as the approver.
        if (requestCode == 1018 && resultCode == Activity.RESULT_OK) {
            String extras = data.getStringExtra("list");
            Gson gson = new Gson();
            List<ContactBean> contactBeanList = gson.fromJson(extras, new TypeToken<List<ContactBean>>() {
            }.getType());
            reportApproverName = new String();
            for (ContactBean contactBean : contactBeanList) {
                reportApproverId = contactBean.getUserId();
                reportApproverName = contactBean.getDisplayName();
            }
            answerUserContentTv.setText(reportApproverName);
            answerUserCloseIcon.setVisibility(View.VISIBLE);
            answerUserNoValueIcon.setVisibility(View.GONE);
        } else if (requestCode == 5001 && resultCode == 5002) {
            goldValue = data.getIntExtra("goldValue", 0);
            costPoolValue = data.getIntExtra("costPoolValue", 0);
            costUserValue = data.getIntExtra("costUserValue", 0);
            rewardIntegrateTv.setText(goldValue + "");
        } else if (requestCode == 5010 && resultCode == 1100) {
            userIds = data.getStringArrayListExtra("userIdsList");
            displayNames = data.getStringArrayListExtra("displayNameList");
            bizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
            bizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
            shareAllUser = data.getStringExtra("shareAllUser");
            roleIds = data.getStringArrayListExtra("roleIdsList");
            roleNames = data.getStringArrayListExtra("roleNameList");
            String range = mergeRangeNames(shareAllUser, displayNames, bizUnitNames, roleNames);
            noticeRangeTv.setText(range);
            answerUserContentTv.setText(range);
            voteRangeTv.setText(range);
        } else if (requestCode == 5020 && resultCode == 1100) {
            returnUserIdsList = data.getStringArrayListExtra("userIdsList");
            returnDisplayNamesList = data.getStringArrayListExtra("displayNameList");
            returnBizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
            returnBizUnitNamesItems = data.getStringArrayListExtra("bizUnitNameList");
            returnShareAllUser = data.getStringExtra("shareAllUser");
            returnRoleIdsList = data.getStringArrayListExtra("roleIdsList");
            returnRoleNamesItems = data.getStringArrayListExtra("roleNameList");

            String rangeReturn = mergeRangeNames(returnShareAllUser, returnDisplayNamesList, returnBizUnitNamesItems, returnRoleNamesItems);
            noticeReturnRangeTv.setText(rangeReturn);
        }
    }

    /**
     * Posts with no parameters. A non-empty answer preselects its first period in both the field
     * and the label. An empty or unparsable list leaves reportTime unset, and submit then rejects
     * the report for a missing date.
     */
    private void loadReportDateList(String action) {
        HttpUtils.post(action, null, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(NewFreshActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    reportTimeOptions = JsonUtils.fromJson(content, new TypeToken<List<Map<String, String>>>() {});
                    if (reportTimeOptions != null && reportTimeOptions.size() > 0) {
                        reportTimeLabels = new String[reportTimeOptions.size()];
                        for (int i = 0; i < reportTimeOptions.size(); i++) {
                            Map<String, String> option = reportTimeOptions.get(i);
                            reportTimeLabels[i] = option.get("label");
                        }
                        reportTime = reportTimeOptions.get(0).get("value");
                        reportTimeTv.setText(reportTimeLabels[0]);
                    }
                }
            }
        });
    }

    /**
     * These overrides hand this screen's views to WorkBaseActivity.
     */
    @Override
    protected EditText getContentEditText() {
        return currentContentEt;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected PhotoDragGridView getAttachGrid() {
        return attachGrid;
    }

    @Override
    protected PhotoDragGridView getVoiceGrid() {
        return voiceGrid;
    }

    @Override
    protected PhotoDragGridView getPhotoGrid() {
        return photoGrid;
    }

    @Override
    protected WorkToolbar getToolBar() {
        return toolBar;
    }

    @Override
    protected void openTagSelect() {
        super.openTagSelect();
        Intent intent = new Intent(this, SelectTagActivity.class);
        intent.putExtra("entityName", "Feed");
        intent.putExtra("tags", tagContent.getText().toString());
        startActivityForResult(intent, 2004);
        ActivityTransitions.enter(this);
    }

    @Override
    protected void onTagsSelected(String tagText) {
        super.onTagsSelected(tagText);
        if (tagText != null && !"".equals(tagText)) {
            tagContent.setText(tagText);
            tagsLay.setVisibility(View.VISIBLE);
            tagSplit.setVisibility(View.VISIBLE);
        } else {
            tagSplit.setVisibility(View.GONE);
            tagsLay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            currentContentEt = (EditText)v;
        }
        toolBar.setInputEditText(currentContentEt);
    }

    @Override
    protected void showPositionAndLocate() {
        super.showPositionAndLocate();
        if (needLocation) {
            positionLay.setVisibility(View.VISIBLE);
            selectPositionTv.setVisibility(View.VISIBLE);
            signInIcon.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
            startLocation();
        }

    }

    /**
     * Static, so it writes into the static views and fields without an instance. An empty place
     * leaves the views unchanged. The strings are only filled while empty, so the first fix wins
     * until the close icon clears them; for example, latitude "31.2" and longitude "121.5" become
     * "31.2,121.5".
     */
    public static void setPosition(String place, String latitude, String longitude) {
        if (place != null && !place.equals("")) {
            selectPositionTv.setText(place);
            selectPositionTv.setVisibility(View.VISIBLE);
            positionLay.setVisibility(View.VISIBLE);
            signInIcon.setVisibility(View.VISIBLE);
            positionCloseIcon.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(location)) {
            location = place;
        }
        if (TextUtils.isEmpty(locationData)) {
            locationData = latitude + "," + longitude;
        }
    }

    /**
     * Stops any earlier client first, so repeated calls never leave two clients running. The new
     * client uses GPS, asks for the full address and a scan span of 500, and is started before a
     * location is requested.
     */
    public void startLocation() {
        stopLocation();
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

    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped before the activity is torn down.
        stopLocation();
        super.onDestroy();
    }

    private void submit(final int dynamicType) {
        voiceUrls = new StringBuffer();
        // Every recorded voice file must already have an uploaded URL in voiceUrlMap, keyed by its
        // local path, or the whole save stops. URLs are joined with FileDownloader.SEPARATOR,
        // which leaves a trailing separator.
        for (HashMap<String, String> voiceItem : voiceList) {
            if (!voiceUrlMap.containsKey(voiceItem.get("voicePath"))) {
                ToastUtils.show(NewFreshActivity.this, "还有未上传成功的语音文件，请稍后保存！");
                return;
            }
            voiceUrls.append(voiceUrlMap.get(voiceItem.get("voicePath")) + FileDownloader.SEPARATOR);
        }

        attachUrls = new StringBuffer();
        // Same rule for attachments, keyed by attachPath in attachUrlMap.
        for (HashMap<String, String> attachItem : attachList) {
            if (!attachUrlMap.containsKey(attachItem.get("attachPath"))) {
                ToastUtils.show(NewFreshActivity.this, "还有未上传成功的附件，请稍后保存！");
                return;
            }
            attachUrls.append(attachUrlMap.get(attachItem.get("attachPath")) + FileDownloader.SEPARATOR);

        }

        // canSave is a field this class never declares. While it is false the save only shows a
        // wait message.
        if (!canSave) {
            ToastUtils.show(this, R.string.please_just_wait);
            return;
        }

        RequestParams params = new RequestParams();
        // entityData fields shared by every kind. The branches below add to them or overwrite
        // them; reports, for instance, replace content with the JSON sum-up and plan pair.
        Map<String, String> map = new HashMap<>();
        map.put("systemTypeCode", "6");
        map.put("finished", "1");
        map.put("content", firstContentEt.getText().toString());
        map.put("freshType", String.valueOf(dynamicType));
        map.put("tags", tags);
        map.put("voiceFileUrl", voiceUrls.toString());
        map.put("attachmentFileUrl", attachUrls.toString());
        map.put("photoFileUrl", photoUrls.toString());
        map.put("isPrivate", String.valueOf(toolBar.getMode()));
        map.put("locationData", locationData);
        map.put("location", location);
        FreshReportContent content = new FreshReportContent();
        content.setSumUp(firstContentEt.getText().toString());
        content.setPlan(secondContentEt.getText().toString());

        final String messageContent = JsonUtils.toJson(content);
        // Checked after the request is built but before any branch or server call, so a rejected
        // emoji leaves every picker selection in place.
        if (StringUtils.containsEmoji(firstContentEt.getText().toString()) || StringUtils.containsEmoji(secondContentEt.getText().toString())) {
            ToastUtils.show(NewFreshActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
            return;
        }

        // By default the first box must hold text. Reports relax this below to either box.
        boolean flagContentEmpty = TextUtils.isEmpty(firstContentEt.getText().toString());
        switch (dynamicType) {
            case 0: // 分享
                break;
            case 1: // 悬赏
                // Questions send the joined id range and the reward. The cost figures go as plain
                // params, and askForAll is sent only when everyone was picked.
                map.put("askUserAndUnit", joinNames(userIds, bizUnitIds, roleIds));
                map.put("askRewardValue", String.valueOf(goldValue));
                params.put("goldValue", goldValue);
                params.put("costPoolValue", costPoolValue);
                params.put("costUserValue", costUserValue);
                if (!TextUtils.isEmpty(shareAllUser)) {
                    params.put("askForAll", "true");
                }
                break;
            case 2: // 投票
                // collectVoteOptions shows its own message on failure, so the vote branch just
                // returns.
                if (!collectVoteOptions()) {
                    return;
                }
                map.put("voteOptions", JsonUtils.toJson(voteOptions));
                map.put("voteType", String.valueOf(voteType > 0 ? 1 : 0));
                // With voteType 2 the limit is the option count: 4 children give 3. Otherwise
                // voteMultLimit is sent, and it is still 0 unless a multi-select limit was
                // entered.
                map.put("voteMultLimit", String.valueOf(voteType == 2 ?
                        voteOptionsLay.getChildCount() - 1 : voteMultLimit));
                map.put("votePrivate", String.valueOf(votePrivacy));
                // The deadline comes from the vote end date picker, parsed to epoch milliseconds.
                if (TextUtils.isEmpty(reportTime)) {
                    ToastUtils.show(this, R.string.vote_time_not_empty);
                    return;
                } else {
                    map.put("voteDeadline", String.valueOf(DateUtils.parse(reportTime).getTime()));
                }
                boolean voteForAll = false;
                if (!TextUtils.isEmpty(shareAllUser)) {
                    voteForAll = true;
                }
                if (voteForAll) {
                    params.put("voteForAll", "true");
                }
                String voteUserAndUnit = joinNames(userIds, bizUnitIds, roleIds);
                // A vote needs either an explicit range or everyone.
                if (TextUtils.isEmpty(voteUserAndUnit) && !voteForAll) {
                    ToastUtils.show(this, R.string.vote_range_not_empty);
                    return;
                } else {
                    map.put("voteUserAndUnit", voteUserAndUnit);
                }
                break;
            case 3: // 通知
                // Both the notice and receipt ranges are sent as joined id strings. Receipts apply
                // only when noticeReturnFlag is "1".
                map.put("noticeUserAndUnit", joinNames(userIds, bizUnitIds, roleIds));
                if (!TextUtils.isEmpty(shareAllUser)) {
                    params.put("noticeForAll", "true");
                }
                if (!TextUtils.isEmpty(returnShareAllUser)) {
                    params.put("noticeReceiptForAll", "true");
                }
                map.put("noticeIsReceipt", noticeReturnFlag);
                map.put("noticeReceiptUserAndUnit", joinNames(returnUserIdsList, returnBizUnitIdsList, returnRoleIdsList));
                map.put("noticeDeadline", String.valueOf(noticeDeadline));
                map.put("noticeDeadlineSel", String.valueOf(noticeDeadlineSel));

                // A notice needs a chosen end time; 0 is the unset value of noticeDeadline.
                if (noticeDeadline == 0) {
                    ToastUtils.show(this, R.string.end_time_not_empty);
                    return;
                }

                break;
            case 4: // 周报
            case 5: // 月报
            case 6: // 日报
                // Reports accept text in either box, and both boxes travel together as the JSON
                // messageContent.
                flagContentEmpty = TextUtils.isEmpty(firstContentEt.getText().toString())
                        && TextUtils.isEmpty(secondContentEt.getText().toString());

                map.put("reportApprover", reportApproverId);
                map.put("content", messageContent);
                params.put("reportTime", reportTime);

                // The approver is checked before the date, so only the first missing one is
                // reported.
                if (TextUtils.isEmpty(reportApproverId)) {
                    ToastUtils.show(this, R.string.mark_people_not_empty);
                    return;
                } else if (TextUtils.isEmpty(reportTime)) {
                    ToastUtils.show(this, R.string.report_time_not_empty);
                    return;
                }
                break;
        }

        if (flagContentEmpty) {
            ToastUtils.show(this, R.string.content_not_empty);
            return;
        }

        // The shared* lists and shareAll are fields this class never declares. A null list is sent
        // as an empty string rather than as JSON.
        params.add("entityData", JsonUtils.toJson(map));
        params.add("sharedWorkTeamIds", "[]");
        params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
        params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
        params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
        params.add("shareAll", shareAll);

        // A "success" key holds the new entry's id. Every success ends the screen with result
        // 5005, and only the chat report caller also receives the id, kind, content, approver and
        // date.
        HttpUtils.post("mobileFresh/create", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(NewFreshActivity.this, JsonUtils.getErrorMessage(content));
                } else if (JsonUtils.hasKey(content, "success")) { // 成功
                    String result = JsonUtils.getValue(content, "success");
                    if (fromPage != null) {
                        if ("RongIMWorkReport".equals(fromPage)) {
                            Intent intent = new Intent();
                            intent.putExtra("entityId", result);
                            intent.putExtra("systemType", dynamicType);
                            intent.putExtra("messageContent", messageContent);
                            intent.putExtra("reportApprover", reportApproverId);
                            intent.putExtra("reportTime", reportTime);
                            NewFreshActivity.this.setResult(5005, intent);
                            NewFreshActivity.this.finish();
                        } else {
                            NewFreshActivity.this.setResult(5005);
                            NewFreshActivity.this.finish();
                        }
                    } else {
                        NewFreshActivity.this.setResult(5005);
                        NewFreshActivity.this.finish();
                    }
                } else { // 失败
                    ToastUtils.show(NewFreshActivity.this, R.string.save_failed);
                }
            }
        });
    }

    /**
     * Replaces the -1 balance with the server's value once it answers, which unlocks the reward
     * row together with goldPool.
     */
    private void loadGoldValue() {
        HttpUtils.post("mobileApp/getUserGoldValue", null, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(NewFreshActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    Map<String, String> objMap = JsonUtils.toMap(content);
                    accountBalance = Integer.parseInt(objMap.get("userGoldValue"));
                }
            }
        });
    }

    /**
     * Puts the everyone label before the joined names. For example, "All" with names "Ann" and
     * "Sales" gives "All,Ann,Sales", and "All" with no names gives "All".
     */
    private String mergeRangeNames(String shareAll, ArrayList<String> displayNames2,
                                   ArrayList<String> bizUnitNames2, ArrayList<String> roleNames2) {
        String mergeNames = joinNames(displayNames2, bizUnitNames2, roleNames2);
        if (TextUtils.isEmpty(shareAll)) {
            return mergeNames;
        } else {
            if (TextUtils.isEmpty(mergeNames)) {
                return shareAll;
            } else {
                return shareAll + "," + mergeNames;
            }
        }
    }

    /**
     * Joins the lists in order with commas and drops the trailing comma. For example, ["u1"], null
     * and ["r1"] give "u1,r1". Null or empty lists contribute nothing, and all empty gives "".
     */
    private String joinNames(ArrayList<String> list1, ArrayList<String> list2, ArrayList<String> list3) {
        StringBuffer sb = new StringBuffer();
        if (list1 != null) {
            for (String str : list1) {
                sb.append(str).append(",");
            }
        }
        if (list2 != null) {
            for (String str : list2) {
                sb.append(str).append(",");
            }
        }
        if (list3 != null) {
            for (String str : list3) {
                sb.append(str).append(",");
            }
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Unlike the other loads, there is no error check here. A missing or empty pool makes goldPool
     * 0 and marks the pool unavailable. A pool equal to Integer.MAX_VALUE counts as uncapped.
     */
    private void loadGoldPool() {
        HttpUtils.post("mobileApp/getUserGoldPool", null, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                Map<String, String> objMap = JsonUtils.toMap(content);
                String userGoldPool = objMap.get("userGoldPool");
                if (TextUtils.isEmpty(userGoldPool)) {
                    poolAvailable = false;
                    goldPool = 0;
                    uncapped = false;
                } else {
                    poolAvailable = true;
                    goldPool = Integer.parseInt(objMap.get("userGoldPool"));
                    if (goldPool == Integer.MAX_VALUE) {
                        uncapped = true;
                    }
                }
            }
        });
    }

    /**
     * Only report kinds load statistics, and each one asks for its own period: day, week or month.
     */
    private void loadReportStatistics(int dynamicType) {
        RequestParams params = new RequestParams();
        if (dynamicType == 6) { //日报
            params.put("type", "day");
        } else if (dynamicType == 4) { //周报
            params.put("type", "week");
        } else if (dynamicType == 5) { //月报
            params.put("type", "month");
        } else {
            return;
        }

        HttpUtils.post("mobileFresh/loadReportStatisticsItemsByType", params,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        if (JsonUtils.isError(response)) {
                            ToastUtils.show(NewFreshActivity.this,JsonUtils.getErrorMessage(response));
                        } else {
                            if (JsonUtils.hasKey(response, "reportLastView")) {
                                String reportLastView = JsonUtils.getValue(response, "reportLastView");
                                // The server text marks line breaks with HTML breaks, and these
                                // are turned into newlines for the TextView.
                                reportLastView = reportLastView.replace("<br>", "\n");
                                reportLastViewTv.setText(reportLastView);
                            }
                            if (JsonUtils.hasKey(response, "items")) {
                                String items = JsonUtils.getValue(response, "items");
                                List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
                                itemList = JsonUtils.fromJson(items,
                                        new TypeToken<List<HashMap<String, String>>>() {
                                        });
                                // Items are laid out three per row. wrapPosition holds each
                                // multiple of 3 below the size plus the size itself. With 7 items
                                // it is [3, 6, 7], so rows are added after items 2, 5 and 6, and
                                // the last row shows one item.
                                List<Integer> wrapPosition = new ArrayList<Integer>();
                                for (int i = 1; i < itemList.size(); i++) {
                                    if (i % 3 == 0) {
                                        wrapPosition.add(i);
                                    }
                                }
                                wrapPosition.add(itemList.size());
                                View reportStatisticsItemView = null;
                                for (int j = 0; j < itemList.size(); j++) {
                                    // Each row starts a new inflated view at j % 3 == 0. The
                                    // second and third slots fill the same view and are made
                                    // visible only when an item exists.
                                    if (j % 3 == 0) {
                                        reportStatisticsItemView = LayoutInflater.from(NewFreshActivity.this)
                                                .inflate(R.layout.fresh_load_report_statistics_items_view, null);
                                        LinearLayout reportStatisticsAwoItemsLay1 = (LinearLayout)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_layout1);
                                        TextView reportStatisticsAwoItemsLabel1 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_label1);
                                        TextView reportStatisticsAwoItemsVaule1 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_value1);
                                        reportStatisticsAwoItemsLay1.setVisibility(View.VISIBLE);
                                        reportStatisticsAwoItemsLabel1.setText(itemList.get(j).get("itemLabel"));
                                        reportStatisticsAwoItemsVaule1.setText(itemList.get(j).get("itemValue"));
                                    } else if (j % 3 == 1) {
                                        LinearLayout reportStatisticsAwoItemsLay2 = (LinearLayout)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_layout2);
                                        TextView reportStatisticsAwoItemsLabel2 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_label2);
                                        TextView reportStatisticsAwoItemsVaule2 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_value2);
                                        reportStatisticsAwoItemsLay2.setVisibility(View.VISIBLE);
                                        reportStatisticsAwoItemsLabel2.setText(itemList.get(j).get("itemLabel"));
                                        reportStatisticsAwoItemsVaule2.setText(itemList.get(j).get("itemValue"));
                                    } else if (j % 3 == 2) {
                                        LinearLayout reportStatisticsAwoItemsLay3 = (LinearLayout)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_layout3);
                                        TextView reportStatisticsAwoItemsLabel3 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_label3);
                                        TextView reportStatisticsAwoItemsVaule3 = (TextView)reportStatisticsItemView
                                                .findViewById(R.id.fresh_load_report_statistics_items_view_value3);
                                        reportStatisticsAwoItemsLay3.setVisibility(View.VISIBLE);
                                        reportStatisticsAwoItemsLabel3.setText(itemList.get(j).get("itemLabel"));
                                        reportStatisticsAwoItemsVaule3.setText(itemList.get(j).get("itemValue"));
                                    }
                                    if (wrapPosition.contains(j + 1)) {
                                        reportStatisticsLay.addView(reportStatisticsItemView);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always asks for confirmation first. Returning true consumes it so that the
        // activity does not close on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialogHelper.showConfirmDialog(this,
                    getString(R.string.event_activity_sure_cancel_edit), 20, "确定", "取消", new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            NewFreshActivity.this.finish();
                        }
                    }, null).show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void loadQuickWords(final View v) {
        String entityName = "Fresh";
        // Selects quick words for this entity that apply to all or were created by the given id,
        // newest first. The id is filled in with String.format.
        String criteria = " entityName = '" + entityName +
                "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ";
        criteria = String.format(criteria, WiseApplication.getCompanyId());

        // load by http
        RequestParams params = new RequestParams();
        // Only the content field of the first 100 quick words is requested.
        params.put("firstResult", 0);
        params.put("maxResults", 100);
        params.put("entityName", "QuickWord");
        params.put("fieldNames", "content");
        params.put("criteria", criteria);

        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (JsonUtils.isError(response)) {
                    ToastUtils.show(NewFreshActivity.this, getString(R.string.request_data_wrong));
                } else {
                    List<Map<String, String>> quickWordDatas = JsonUtils.toDynamicListViewEntity(response).getData();
                    quickWords = new ArrayList<String>();
                    final List<String> quickWordContent = new ArrayList<String>();
                    if (quickWordDatas.size() > 0) {
                        // A saved order of ids separated by "$$$" puts those quick words first, in
                        // saved order. The rest follow in server order. Without a saved order, the
                        // server order is used as is.
                        SharedPreferences preQuickWordSort = getSharedPreferences("FreshQuickWordSort", Activity.MODE_PRIVATE);
                        String quickword = preQuickWordSort.getString("quickword", "");
                        if (quickword != null && quickword.length() > 0) {
                            String[] split = quickword.split("\\$\\$\\$");
                            for (int i = 0; i < split.length; i++) {
                                for (Map<String, String> sMap : quickWordDatas) {
                                    String string = sMap.get("quickWordId");
                                    if (split[i].equals(string)) {
                                        // Labels are cut to 16 characters for the popup, while
                                        // quickWordContent keeps the full text at the same
                                        // position.
                                        if (sMap.get("content").length() > 16) {
                                            quickWords.add(sMap.get("content").substring(0, 16));
                                        } else {
                                            quickWords.add(sMap.get("content"));
                                        }
                                        quickWordContent.add(sMap.get("content"));
                                    }
                                }
                            }
                            for (Map<String, String> map : quickWordDatas) {
                                String id = map.get("quickWordId");
                                String content = map.get("content");
                                if (!Arrays.asList(split).contains(id)) {
                                    if (content.length() > 16) {
                                        quickWords.add(content.substring(0, 16));
                                    } else {
                                        quickWords.add(content);
                                    }
                                    quickWordContent.add(content);
                                }
                            }
                        } else {
                            for (Map<String, String> map : quickWordDatas) {
                                if (map.get("content").length() > 16) {
                                    quickWords.add(map.get("content").substring(0, 16));
                                } else {
                                    quickWords.add(map.get("content"));
                                }
                                quickWordContent.add(map.get("content"));
                            }
                        }
                        // The settings entry is always last, even when there are no quick words,
                        // so the user can reach the manager.
                        quickWords.add(getString(R.string.event_activity_quick_word_setting));
                        quickWordContent.add(getString(R.string.event_activity_quick_word_setting));
                    } else {
                        quickWords.add(getString(R.string.event_activity_quick_word_setting));
                        quickWordContent.add(getString(R.string.event_activity_quick_word_setting));
                    }
                    QuickActionPopup.show(v.getContext(), v, quickWords, "请选择快捷短语",
                            new ItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            String quickWord = quickWords.get(position);
                            String rawContent = firstContentEt.getText().toString();
                            String temp;
                            // The chosen text is appended to the second box only when it has
                            // focus; otherwise it goes to the first box. The cursor is moved to
                            // the end after the append.
                            if (secondContentEt.isFocused()) {
                                temp = secondContentEt.getText().toString();
                            } else {
                                temp = rawContent;
                            }
                            if (!quickWord.equals(getString(R.string.event_activity_quick_word_setting))) {
                                // 显示的短语可能被截断，按位置取完整内容
                                String replaceContent = quickWordContent.get(position);
                                temp = temp + replaceContent;
                                if (secondContentEt.isFocused()) {
                                    secondContentEt.setText(temp);
                                    secondContentEt.setSelection(temp.length());
                                } else {
                                    firstContentEt.setText(temp);
                                    firstContentEt.setSelection(temp.length());
                                }
                            } else {
                                // Choosing the settings entry opens the quick word manager for
                                // this entity instead of inserting text.
                                Intent intent = new Intent(NewFreshActivity.this, NewManageQuickWordActivity.class);
                                intent.putExtra("entityName", "Fresh");
                                startActivity(intent);
                                ActivityTransitions.enter(NewFreshActivity.this);
                            }
                        }
                    });
                }
            }
        });
    }
}
