/*
 * Edits one existing feed post: it loads the record named by the "activityId" extra, shows the
 * section that matches its freshType, lets the user change it, and posts the result to
 * mobileFresh/update. onCreate runs initFresh, which finds the views, binds listeners and then
 * starts the asynchronous loadFreshData; that response sets freshType, freshData and every
 * per-type field. Picker screens report back through onActivityResult, and their values land in
 * shared fields such as answerUserId and deadlineValue. save reads those fields, checks them per
 * type and builds the entityData JSON. confirmExit compares the current state with freshData to
 * decide whether leaving needs a prompt, and location state lives in static fields so the static
 * applyLocation can write it.
 */
package com.lordetor.android.activity.crm.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.dialog.listener.ConfirmCallback;
import com.popup.menu.listener.ItemClickListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.chat.emoji.EmojiManager;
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
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.crm.fresh.FreshReportContent;
import com.lordetor.android.model.crm.fresh.FreshVoteOptionEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.ChoiceDialogUtils;
import com.lordetor.android.utils.ChoiceDialogUtils.ChoiceCallback;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DatePickerUtils.DateSelectListener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.WorkToolbar;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * bindListeners passes this as a click listener, so WorkBaseActivity must supply OnClickListener;
 * the onClick here handles every row of this screen. OnFocusChangeListener is implemented here so
 * that both content boxes can report focus to the toolbar.
 */
public class FreshEditActivity extends WorkBaseActivity implements OnFocusChangeListener {

	private TextView typeTitleTv;
	private ImageView backBtn;
	private Button saveBtn;
	/**
	 * firstContentEt holds the whole content for shares, questions, votes and notices, and the
	 * summary for reports; secondContentEt holds the plan and is shown only for the three report
	 * types.
	 */
	private EditText firstContentEt, secondContentEt;// 话题内容,默认是sumUp.日报中是今日总结
	private View contentLine;
	/**
	 * These views and the two location strings are static so the static applyLocation can reach
	 * them without an instance; they point at whichever instance ran initViews last, and initFresh
	 * clears location and locationData each time.
	 */
	private static RelativeLayout quickWordLayout;
	private static RelativeLayout positionLayout;
	private static TextView positionText;
	private static GoogleIconTextView signInIcon;
	private static GoogleIconTextView positionCloseIcon;
	/**
	 * location is the address text shown in positionText; locationData is a "latitude,longitude"
	 * string. Both go into feedMap unchanged.
	 */
	private static String location;
	private static String locationData;
	private View tagSplit;
	private TextView tagContentTv;
	private LinearLayout tagsLayout;
	private GoogleIconTextView tagsCloseIcon;
	private RelativeLayout centerLayout;
	private RelativeLayout questionAnswerLayout;
	private RelativeLayout answerUserLayout;
	private GoogleIconTextView answerUserNoValueIcon, answerUserCloseIcon;
	private TextView answerUserContentTv, rewardIntegrateTv;
	private RelativeLayout rewardLayout;
	/**
	 * Filled from the loaded record; save sends it both inside entityData and as the goldValue
	 * request parameter.
	 */
	private String askRewardValue;// 提问悬赏
	private RelativeLayout reportTimeLayout;
	private TextView reportTimeTv;
	private RelativeLayout noticeLayout;
	private RelativeLayout noticeRangeLayout, noticeReturnRangeLayout, noticeDateLayout;
	private TextView noticeRangeTv, noticeReturnRangeTv, noticeDateTv;
	private GoogleIconTextView noticeReturnIcon;
	private RelativeLayout voteLayout;
	private RelativeLayout votePrivacyLayout, voteRangeLayout;
	private RelativeLayout voteTypeLayout, voteEndTimeLayout, voteAddItemLayout;
	private TextView voteTypeResultTv, votePrivacyResultTv, voteEndTimeTv, voteRangeTv;
	private LinearLayout voteOptionsLayout;
	private PhotoDragGridView voiceContainer, attachContainer, photoContainer;
	private WorkToolbar bottomToolBar;
	/**
	 * freshType stays 0 until the load response parses it. goldPool and accountBalance start at
	 * -1, which the reward row reads as "not known", and nothing in this class assigns them.
	 */
	private int freshType, goldPool = -1, accountBalance = -1;
	private ProgressBar progressBar;
	private EditText focusedEditText;
	private Resources resources;
	/**
	 * Used as the query key in loadFreshData and sent back as activityId in save, so the update
	 * targets the same record.
	 */
	private String activityId;// 编辑时,根据这个id去查询
	private Map<String, String> freshData;
	private boolean uncapped;// 悬赏是否有上限
	private LocationClient locationClient;
	ApprovalLocationListener locationListener = new ApprovalLocationListener("freshEditActivity");
	/**
	 * Checked by showPositionAndLocate; the position close icon sets it back to true so that
	 * locating can start again.
	 */
	private boolean needLocate = true;
	private boolean poolAvailable;
	/**
	 * Holds a comma-joined id string whose meaning depends on freshType: askUserAndUnit for
	 * questions, voteUserAndUnit for votes, noticeUserAndUnit for notices and reportApprover for
	 * reports. The range and approver pickers all write here.
	 */
	private String answerUserId = null;
	/**
	 * Non-empty when the range picker returned an all-users choice; save then adds askForAll,
	 * voteForAll or noticeForAll as "true".
	 */
	private String shareAllUser;
	/**
	 * voteType is the index picked from the vote type array (0 single, 1 multi with a ceiling, 2
	 * all options, per the note in save). voteMultiLimit is the ceiling, and maxVoteOptionId is
	 * the highest option id seen so far, used to number new options.
	 */
	private int voteType, votePrivacy, voteMultiLimit, maxVoteOptionId;
	/**
	 * Rebuilt by collectVoteOptions from the option rows on each save; it is reused and cleared
	 * rather than reallocated.
	 */
	private List<FreshVoteOptionEntity> voteOptionEntities;
	/**
	 * Same role as shareAllUser, but for the receipt range; a non-empty value adds
	 * noticeReceiptForAll.
	 */
	private String receiptAllUser;
	/**
	 * noticeDeadlineSel is either a day count ("1", "3", "7", "21") or a date string from the
	 * picker; noticeReceiptUserAndUnit is the comma-joined receipt range ids.
	 */
	private String noticeDeadlineSel, noticeReceiptUserAndUnit;
	/**
	 * "1" means a receipt is required and "0" means it is not; the toggle treats any other value,
	 * null included, like "1" and switches it to "0".
	 */
	private String noticeReceipt;
	/**
	 * Server list of report periods, each map carrying "label" and "value"; reportDateLabels is
	 * the parallel label array shown in the choice dialog, so index i in one matches index i in
	 * the other.
	 */
	private List<Map<String, String>> reportDateList;
	private String[] reportDateLabels;
	/**
	 * Shared by the vote end time and the report time pickers; only the active type's row is
	 * shown, so only one of them writes it for a given post.
	 */
	private String deadlineValue;
	/**
	 * -1 means no notice deadline has been chosen and blocks save; 0 to 3 are the preset day
	 * counts and 4 means an explicit date.
	 */
	private int noticeDeadlineIndex = -1;

	/**
	 * Truncated display labels for the quick phrase popup; the listener reads them by the clicked
	 * position.
	 */
	private ArrayList<String> quickWordLabels;
	private String answerUserDisplayName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFresh();
	}

	/**
	 * Order matters: location is reset before the views exist, and loadFreshData runs last because
	 * its callback writes into views that initViews must already have found.
	 */
	private void initFresh() {
		setContentView(R.layout.dynamic_activity_layout);
		resources = getResources();
		shareKey = "FreshEditActivity";
		location = null;
		locationData = null;
		activityId = getIntent().getStringExtra("activityId");
		initViews();
		bindListeners();
		loadFreshData();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		typeTitleTv = (TextView) findViewById(R.id.dynamic_activity_type_title_tv);
		backBtn = (ImageView) findViewById(R.id.dynamic_activity_back_btn);
		saveBtn = (Button) findViewById(R.id.dynamic_activity_save_btn);
		firstContentEt = (EditText) findViewById(R.id.dynamic_activity_first_content_et);
		secondContentEt = (EditText) findViewById(R.id.dynamic_activity_second_content_et);
		contentLine = findViewById(R.id.dynamic_activity_content_et_line_between);
		// Until a box reports focus, the toolbar and getContentEditText both act on the first
		// content box.
		focusedEditText = firstContentEt;
		quickWordLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_quick_word_lay);
		signInIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_sign_in_img);
		positionLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_position_lay);
		positionText = (TextView) findViewById(R.id.dynamic_activity_select_position);
		positionCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_position_close);
		tagSplit = findViewById(R.id.dynamic_activty_tag_split);
		tagContentTv = (TextView) findViewById(R.id.dynamic_activity_tag_content);
		tagsLayout = (LinearLayout) findViewById(R.id.dynamic_activity_tags_lay);
		tagsCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_tags_close);
		centerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_center_lay);
		questionAnswerLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_and_report_layout);
		answerUserLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_answer_user_layout);
		answerUserCloseIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_close);
		answerUserNoValueIcon = (GoogleIconTextView) findViewById(R.id.dynamic_activity_answer_user_content_no_value);
		rewardLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
		rewardIntegrateTv = (TextView) findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate);
		answerUserContentTv = (TextView) findViewById(R.id.dynamic_activity_answer_user_content_tv);
		reportTimeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_report_time_laytout);
		reportTimeTv = (TextView) findViewById(R.id.dynamic_activity_report_time_tv);
		noticeLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_notice_layout);
		noticeRangeLayout = (RelativeLayout) findViewById(R.id.notice_range_layout);
		noticeRangeTv = (TextView) findViewById(R.id.notice_range_tv);
		noticeReturnIcon = (GoogleIconTextView) findViewById(R.id.notice_return_img);
		noticeReturnRangeLayout = (RelativeLayout) findViewById(R.id.notice_return_range_layout);
		noticeReturnRangeTv = (TextView) findViewById(R.id.notice_return_range_tv);
		noticeDateLayout = (RelativeLayout) findViewById(R.id.notice_date_layout);
		noticeDateTv = (TextView) findViewById(R.id.notice_date_tv);
		voteLayout = (RelativeLayout) findViewById(R.id.dynamic_activity_vote_layout);
		voteOptionsLayout = (LinearLayout) findViewById(R.id.vote_options_layout);
		voteAddItemLayout = (RelativeLayout) findViewById(R.id.vote_option_add_item_layout);
		// The add row reuses the option item layout; its icon gets a different glyph and colour
		// and, unlike real option rows, no delete listener.
		GoogleIconTextView deleteIcon = (GoogleIconTextView) voteAddItemLayout
				.findViewById(R.id.vote_option_item_delete_icon);
		deleteIcon.setText("\ue147");
		deleteIcon.setTextColor(getResources().getColor(R.color.home_blue));
		voteTypeLayout = (RelativeLayout) findViewById(R.id.vote_type_layout);
		voteTypeResultTv = (TextView) findViewById(R.id.vote_type_result_tv);
		votePrivacyLayout = (RelativeLayout) findViewById(R.id.vote_privacy_layout);
		votePrivacyResultTv = (TextView) findViewById(R.id.vote_privacy_result_tv);
		voteEndTimeLayout = (RelativeLayout) findViewById(R.id.vote_end_time_layout);
		voteEndTimeTv = (TextView) findViewById(R.id.vote_end_time_tv);
		voteRangeLayout = (RelativeLayout) findViewById(R.id.vote_range_layout);
		voteRangeTv = (TextView) findViewById(R.id.vote_range_tv);
		voiceContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_voice_container_layout);
		attachContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_attach_container_layout);
		photoContainer = (PhotoDragGridView) findViewById(R.id.dynamic_activity_photo_container_layout);
		progressBar = (ProgressBar) findViewById(R.id.dynamic_progressbar);
		bottomToolBar = (WorkToolbar) findViewById(R.id.dynamic_activity_bottom_tool_bar);
		bottomToolBar.setInputEditText(focusedEditText);
		bottomToolBar.setOnWorkToolBarListeners(this);
		// Created empty so that loadFreshData can append the existing share targets parsed from
		// sharingAtId.
		sharedUserIds = new ArrayList<>();
		sharedUserNames = new ArrayList<>();
		sharedBizUnitIds = new ArrayList<>();
		sharedBizUnitNames = new ArrayList<>();
		sharedRoleIds = new ArrayList<>();
		sharedRoleNames = new ArrayList<>();

	}

	private void bindListeners() {
		backBtn.setOnClickListener(this);
		firstContentEt.setOnFocusChangeListener(this);
		secondContentEt.setOnFocusChangeListener(this);
		tagsCloseIcon.setOnClickListener(this);
		voteAddItemLayout.setOnClickListener(this);
		voteTypeLayout.setOnClickListener(this);
		votePrivacyLayout.setOnClickListener(this);
		reportTimeLayout.setOnClickListener(this);
		noticeReturnIcon.setOnClickListener(this);
		noticeDateLayout.setOnClickListener(this);
		positionCloseIcon.setOnClickListener(this);
		answerUserLayout.setOnClickListener(this);
		rewardLayout.setOnClickListener(this);
		noticeRangeLayout.setOnClickListener(this);
		noticeReturnRangeLayout.setOnClickListener(this);
		voteEndTimeLayout.setOnClickListener(this);
		voteRangeLayout.setOnClickListener(this);
		quickWordLayout.setOnClickListener(this);
		// save receives freshType as it stands at click time; before the load response arrives
		// that is still 0.
		saveBtn.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				save(freshType);
			}

		});
	}

	/**
	 * Report types show the second content box and the report time row, hide the reward row and
	 * relabel the answer-user row as the person to mark.
	 */
	private void showReportFields() {
		secondContentEt.setVisibility(View.VISIBLE);
		contentLine.setVisibility(View.VISIBLE);
		reportTimeLayout.setVisibility(View.VISIBLE);
		rewardLayout.setVisibility(View.GONE);
		answerUserContentTv.setHint(R.string.mark_people);
	}

	/**
	 * Inserts a new option row just above the last child, which is always the add row. The row's
	 * tag carries its FreshVoteOptionEntity, and collectVoteOptions later reads it back. A loaded
	 * option keeps its own id and raises maxVoteOptionId, so loaded ids 1, 2, 5 leave it at 5 and
	 * the next blank row gets id 6 through the pre-increment.
	 */
	private void addVoteOption(boolean isReturn, FreshVoteOptionEntity voteOptionEntity) {
		int lastChildIndex = voteOptionsLayout.getChildCount();
		View voteOptionItem = LayoutInflater.from(this)
				.inflate(R.layout.vote_option_item_layout, null);
		voteOptionItem.setLayoutParams(
				new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(this, 41)));
		EditText contentEt = (EditText) voteOptionItem
				.findViewById(R.id.vote_option_item_content_et);
		contentEt.setHint(R.string.input_option_content);
		GoogleIconTextView deleteIcon = (GoogleIconTextView) voteOptionItem
				.findViewById(R.id.vote_option_item_delete_icon);
		deleteIcon.setVisibility(View.VISIBLE);
		deleteIcon.setOnClickListener(deleteOptionListener);
		if (isReturn) {// 编辑返回值时
			voteOptionItem.setTag(voteOptionEntity);
			// Option ids must parse as integers, because they are compared numerically to find the
			// highest one.
			int index = Integer.parseInt(voteOptionEntity.getId());
			maxVoteOptionId = (index > maxVoteOptionId) ? index : maxVoteOptionId;
			contentEt.setText(voteOptionEntity.getContent());
		} else {
			voteOptionItem.setTag(new FreshVoteOptionEntity(String.valueOf(++maxVoteOptionId), "", 0,
					""));
		}
		// Because of the minus one, an empty layout would make this index -1, which addView treats
		// as append; the layout normally holds at least the add row.
		voteOptionsLayout.addView(voteOptionItem, lastChildIndex - 1);
	}

	/**
	 * Removes the option row that contains the tapped icon. For multi-select, a ceiling that now
	 * exceeds the option count is lowered to it: with 4 options and a ceiling of 4, deleting one
	 * leaves 4 children (3 options plus the add row), 4 >= 4 holds, and the ceiling becomes 3.
	 */
	private OnClickListener deleteOptionListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = voteOptionsLayout.indexOfChild((View) v.getParent());
			voteOptionsLayout.removeViewAt(index);
			if (voteType == 1 && voteMultiLimit >= voteOptionsLayout.getChildCount()) {
				voteMultiLimit = voteOptionsLayout.getChildCount() - 1;
				voteTypeResultTv.setText(String.format(
						resources.getString(R.string.fresh_vote_multiselect), voteMultiLimit));
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_activity_back_btn:
			confirmExit(freshType);
			break;
		case R.id.dynamic_activity_quick_word_lay:
			showQuickWords(v);
			break;
		// Clears the chosen place and its coordinates, so save sends null for both, and restores
		// the placeholder text.
		case R.id.dynamic_activity_position_close:
			positionCloseIcon.setVisibility(View.GONE);
			positionText.setText(R.string.insert_position);
			locationData = null;
			location = null;
			needLocate = true;
			break;
		// Dropping the tags also nulls the inherited tags field, which save and confirmExit read.
		case R.id.dynamic_activity_tags_close:
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
			tagContentTv.setText("");
			tags = null;
			break;
		// Questions open the shared range picker (request 5010); every other type that shows this
		// row opens approver selection (request 1018), and that result sets a single approver.
		case R.id.dynamic_activity_answer_user_layout:// 提问
			if (freshType == 1) {
				openShareRangePage(R.string.user_to_answer);
			} else {
				Intent intent = new Intent(this, SelectApproverActivity.class);
				intent.putExtra("selectfromActivity", "FreshActivity");
				intent.putExtra("selectParam", "FreshSelect");
				startActivityForResult(intent, 1018);
			}
			break;
		case R.id.dynamic_activity_question_and_answer_reward_layout:
			// The reward screen needs both gold figures; while either is still -1 only a toast is
			// shown.
			if (goldPool != -1 && accountBalance != -1) {
				Intent intent = new Intent(this, GoldRewardActivity.class);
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
		case R.id.dynamic_activity_report_time_laytout:// 日周月报中,报告时间
			// Daily reports pick a free date. Weekly and monthly reports choose from the server
			// list, and the stored value comes from reportDateList at the chosen index, not from
			// the label shown.
			if (freshType == 6) {
				DatePickerUtils.show(this, false, new DateSelectListener() {
					@Override
					public void onDateSelected(String result) {
						reportTimeTv.setText(result);
						deadlineValue = result;
					}
				});
			} else {
				ChoiceDialogUtils.show(this, R.string.report_time, reportDateLabels,
						new ChoiceCallback() {
					@Override
					public void onChoice(DialogInterface dialog, int index,
							CharSequence label) {
						reportTimeTv.setText(label);
						deadlineValue = reportDateList.get(index).get("value");
					}
				});
			}
			break;
		// Indexes 0 to 3 map to fixed day counts that save adds to the current time; index 4 opens
		// a date picker and stores its string instead. The index is recorded before the picker
		// returns.
		case R.id.notice_date_layout:
			ChoiceDialogUtils.show(this, R.string.notice_date,
					R.array.notice_date_option_array, new ChoiceCallback() {
				@Override
				public void onChoice(DialogInterface dialog, int index,
						CharSequence label) {
					noticeDeadlineIndex = index;
					if (index == 4) {
						DatePickerUtils.show(FreshEditActivity.this,
								true, new DateSelectListener() {
							@Override
							public void onDateSelected(String result) {
								noticeDeadlineSel = result;
								noticeDateTv.setText(result);
							}
						});
					} else {
						switch (index) {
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
						noticeDateTv.setText(label);
					}
				}
			});
			break;
		case R.id.notice_range_layout:
			openShareRangePage(R.string.notice_range);
			break;
		// Switching the receipt requirement also shows or hides the receipt range row, and the
		// icon glyph mirrors the state.
		case R.id.notice_return_img:
			if ("0".equals(noticeReceipt)) {// 设为 需要回执
				noticeReturnIcon.setText("\ue834");
				noticeReceipt = "1";
				noticeReturnRangeLayout.setVisibility(View.VISIBLE);
			} else {// 设为 无需回执
				noticeReturnIcon.setText("\ue835");
				noticeReceipt = "0";
				noticeReturnRangeLayout.setVisibility(View.GONE);
			}

			break;
		case R.id.notice_return_range_layout:
			openReturnRangePage();
			break;
		// Keeps the multi-select ceiling in step when options are added. Before the add, the child
		// count equals the option count after the add, so with 1 option (2 children) the ceiling
		// becomes 2. For multi this happens only while there are at most two children; for type 3
		// it always happens.
		case R.id.vote_option_add_item_layout:// 投票上限加1
			if (voteType == 1 && voteOptionsLayout.getChildCount() <= 2) {// 多选下限为2
				voteMultiLimit = voteOptionsLayout.getChildCount();
				voteTypeResultTv.setText(String.format(
						resources.getString(R.string.fresh_vote_multiselect), voteMultiLimit));
			} else if (voteType == 3) {
				voteMultiLimit = voteOptionsLayout.getChildCount();
			}
			addVoteOption(false, null);
			break;
		// Picking index 1 asks for a ceiling, read from the tag of the clicked view. Values below
		// 2 are rejected and voteType stays as it was; larger values are capped at the option
		// count, so entering 5 with 3 options stores 3. Other indexes take effect at once with
		// their label.
		case R.id.vote_type_layout:
			ChoiceDialogUtils.show(this, R.string.vote_type,
					R.array.vote_option_type_array, new ChoiceCallback() {
				@Override
				public void onChoice(DialogInterface dialog, int index,
						CharSequence label) {
					if (index == 1) {
						DialogUtils.createInputDialog(FreshEditActivity.this,
								resources.getString(R.string.vote),
								resources.getString(
										R.string.please_input_the_vote_ceiling),
								null, new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tag must hold digits; parseInt throws on anything else.
								int maxTop = Integer.parseInt((String) v.getTag());
								if (maxTop < 2) {
									ToastUtils.show(FreshEditActivity.this,
											"多选上限不能少于2项");
								} else {
									voteType = index;
									maxTop = (maxTop > (voteOptionsLayout.getChildCount() - 1))
											? (voteOptionsLayout.getChildCount()
													- 1)
													: maxTop;
													voteMultiLimit = maxTop;
													voteTypeResultTv
													.setText(String.format(resources
															.getString(
																	R.string.fresh_vote_multiselect),
																	maxTop));
								}
							}
						}).show();
					} else {
						voteType = index;
						voteTypeResultTv.setText(label);
					}
				}
			});
			break;
		case R.id.vote_privacy_layout:
			ChoiceDialogUtils.show(this, R.string.vote_privacy,
					R.array.vote_option_privacy_array, new ChoiceCallback() {
				@Override
				public void onChoice(DialogInterface dialog, int index,
						CharSequence label) {
					votePrivacy = index;
					votePrivacyResultTv.setText(label);
				}
			});
			break;
		// The vote deadline string is parsed into epoch milliseconds only in save.
		case R.id.vote_end_time_layout:// 投票结束时间
			DatePickerUtils.show(this, true, new DateSelectListener() {
				@Override
				public void onDateSelected(String result) {
					voteEndTimeTv.setText(result);
					deadlineValue = result;
				}
			});
			break;
		case R.id.vote_range_layout:// 投票范围
			openShareRangePage(R.string.vote_range);
			break;
		default:
			break;
		}
	}

	/**
	 * Request 5010 results come back with result code 1100 and set the same text on the notice,
	 * answer-user and vote range rows, so one picker serves every type that has a range.
	 */
	private void openShareRangePage(int resId) {
		Intent intent = new Intent(this, EventShareActivity.class);
		intent.putExtra("shareType", "select_range");
		intent.putExtra("fromPageTitle", resources.getString(resId));
		startActivityForResult(intent, 5010);
		ActivityTransitions.enter(this);
	}

	/**
	 * A separate request code (5020) keeps the receipt range apart from the main range in
	 * onActivityResult.
	 */
	private void openReturnRangePage() {
		Intent intent = new Intent(this, EventShareActivity.class);
		intent.putExtra("shareType", "select_return_range");
		intent.putExtra("fromPageTitle", resources.getString(R.string.notice_receipt_range));
		startActivityForResult(intent, 5020);
		ActivityTransitions.enter(this);
	}

	/**
	 * Returns false, after a toast, unless there are at least two options (three children counting
	 * the add row) and none is blank. Each row's tagged entity gets its current text and is added
	 * in on-screen order. A blank row stops the loop midway, and save then returns without
	 * posting.
	 */
	private boolean collectVoteOptions() {
		if (voteOptionEntities == null) {
			voteOptionEntities = new ArrayList<FreshVoteOptionEntity>();
		} else {
			voteOptionEntities.clear();
		}
		if (voteOptionsLayout.getChildCount() >= 3) {
			for (int i = 0; i < voteOptionsLayout.getChildCount() - 1; i++) {
				View voteOptionItem = voteOptionsLayout.getChildAt(i);
				EditText contentEt = (EditText) voteOptionItem
						.findViewById(R.id.vote_option_item_content_et);
				String content = contentEt.getText().toString();
				if (TextUtils.isEmpty(content)) {
					ToastUtils.show(this, R.string.option_content_not_empty);
					return false;
				} else {
					FreshVoteOptionEntity item = (FreshVoteOptionEntity) voteOptionItem
							.getTag();
					item.setContent(content);
					voteOptionEntities.add(item);
				}
			}
		} else {
			ToastUtils.show(this, R.string.option_may_not_be_less_than_two);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns a JSON list of ContactBean. The loop keeps only the last entry, so
		// with several picks only one becomes the approver; an empty list shows an empty name and
		// leaves answerUserId as it was.
		if (requestCode == 1018 && resultCode == Activity.RESULT_OK) { // 选择审批人返回
			String listJsonStr = data.getStringExtra("list");
			Gson gson = new Gson();
			List<ContactBean> list = gson.fromJson(listJsonStr,
					new TypeToken<List<ContactBean>>() {
			}.getType());

			answerUserDisplayName = new String();
			for (ContactBean contactBean : list) {
				answerUserId = contactBean.getUserId();
				answerUserDisplayName = contactBean.getDisplayName();
			}
			answerUserContentTv.setText(answerUserDisplayName);
			answerUserCloseIcon.setVisibility(View.VISIBLE);
			answerUserNoValueIcon.setVisibility(View.GONE);
		} else if (requestCode == 5010 && resultCode == 1100) {// 选择分享范围回调
			// Users, units and roles are flattened into one comma-joined id string, in that order,
			// so the server receives a single list.
			final ArrayList<String> userIdsList = data.getStringArrayListExtra("userIdsList");
			ArrayList<String> displayNameList = data.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data.getStringArrayListExtra("bizUnitNameList");
			ArrayList<String> roleIdsList = data.getStringArrayListExtra("roleIdsList");
			ArrayList<String> roleNameList = data.getStringArrayListExtra("roleNameList");
			shareAllUser = data.getStringExtra("shareAllUser");
			String displayName = joinShareNames(shareAllUser, displayNameList, bizUnitNameList,
					roleNameList);
			noticeRangeTv.setText(displayName);
			answerUserContentTv.setText(displayName);
			voteRangeTv.setText(displayName);
			answerUserId = joinIds(userIdsList, bizUnitIdsList, roleIdsList);
		} else if (requestCode == 5020 && resultCode == 1100) {// 选择回执返回范围回调
			final ArrayList<String> userIdsList = data.getStringArrayListExtra("userIdsList");
			ArrayList<String> displayNameList = data.getStringArrayListExtra("displayNameList");
			ArrayList<String> bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
			ArrayList<String> bizUnitNameList = data.getStringArrayListExtra("bizUnitNameList");
			ArrayList<String> roleIdsList = data.getStringArrayListExtra("roleIdsList");
			ArrayList<String> roleNameList = data.getStringArrayListExtra("roleNameList");
			receiptAllUser = data.getStringExtra("shareAllUser");
			noticeReturnRangeTv.setText(joinShareNames(receiptAllUser, displayNameList,
					bizUnitNameList, roleNameList));
			noticeReceiptUserAndUnit = joinIds(userIdsList, bizUnitIdsList, roleIdsList);

		}
	}

	/**
	 * Puts the all-users label in front of the joined names. For example, "All" with names [A] and
	 * no units or roles gives "All,A"; "All" alone gives "All"; no all-users label gives just the
	 * names.
	 */
	private String joinShareNames(String shareAllUser, ArrayList<String> displayNameList,
			ArrayList<String> bizUnitNameList, ArrayList<String> roleNameList) {
		String display = joinIds(displayNameList, bizUnitNameList, roleNameList);
		if (TextUtils.isEmpty(shareAllUser)) {
			return display;
		} else if (!TextUtils.isEmpty(display)) {
			return shareAllUser + "," + display;
		}
		return shareAllUser;
	}

	/**
	 * Joins all three lists with commas in user, unit, role order, skipping null lists and
	 * dropping the final comma. [u1, u2], [b1] and null give "u1,u2,b1"; all empty gives "".
	 */
	private String joinIds(ArrayList<String> userIds, ArrayList<String> bizUnitIds,
			ArrayList<String> roleIds) {
		StringBuffer sb = new StringBuffer();
		if (userIds != null) {
			for (String string : userIds) {
				sb.append(string).append(",");
			}
		}
		if (bizUnitIds != null) {
			for (String string : bizUnitIds) {
				sb.append(string).append(",");
			}
		}
		if (roleIds != null) {
			for (String string : roleIds) {
				sb.append(string).append(",");
			}
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

	/**
	 * Fetches the period list for weekly or monthly reports. deadlineValue is set to the stored
	 * selection and the raw value is shown first, then replaced by the label whose value matches,
	 * so an unmatched value stays visible as it is. An error response only shows a toast.
	 */
	private void loadReportDates(String url, final String reportTimeSel) {
		HttpUtils.post(url, null, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(FreshEditActivity.this,
							JsonUtils.getErrorMessage(content));
					return;
				}
				reportDateList = JsonUtils.fromJson(content,
						new TypeToken<List<Map<String, String>>>() {
				});
				if (reportDateList != null && reportDateList.size() > 0) {
					reportDateLabels = new String[reportDateList.size()];
					deadlineValue = reportTimeSel;
					reportTimeTv.setText(reportTimeSel);
					for (int i = 0; i < reportDateList.size(); i++) {
						reportDateLabels[i] = reportDateList.get(i).get("label");
						if (reportDateList.get(i).get("value").equals(reportTimeSel)) {
							reportTimeTv.setText(reportDateLabels[i]);
						}
					}
				}
			}
		});
	}

	/**
	 * The overrides below hand WorkBaseActivity the widgets of this layout that its shared
	 * toolbar, attachment, voice and photo handling work on.
	 */
	@Override
	protected EditText getContentEditText() {
		// Returns whichever box last had focus, so inserted items go where the user was typing.
		return focusedEditText;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	protected PhotoDragGridView getAttachGrid() {
		return attachContainer;
	}

	@Override
	protected PhotoDragGridView getVoiceGrid() {
		return voiceContainer;
	}

	@Override
	protected PhotoDragGridView getPhotoGrid() {
		return photoContainer;
	}

	@Override
	protected WorkToolbar getToolBar() {
		return bottomToolBar;
	}

	/**
	 * Passes the tags currently shown to the selector under request 2004, with the entity name
	 * "Feed".
	 */
	@Override
	protected void openTagSelect() {
		super.openTagSelect();
		Intent intent = new Intent(FreshEditActivity.this,
				SelectTagActivity.class);
		intent.putExtra("entityName", "Feed");
		intent.putExtra("tags", tagContentTv.getText().toString());
		startActivityForResult(intent, 2004);
		ActivityTransitions.enter(this);
	}

	@Override
	protected void onTagsSelected(String tags) {
		super.onTagsSelected(tags);
		if (tags == null || "".equals(tags)) {
			tagSplit.setVisibility(View.GONE);
			tagsLayout.setVisibility(View.GONE);
		} else {
			tagContentTv.setText(tags);
			tagsLayout.setVisibility(View.VISIBLE);
			tagSplit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			focusedEditText = (EditText) v;
		}
		bottomToolBar.setInputEditText(focusedEditText);
	}

	@Override
	protected void showPositionAndLocate() {
		super.showPositionAndLocate();
		if (needLocate) {
			positionLayout.setVisibility(View.VISIBLE);
			positionText.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
			startLocation();
		}
	}

	/**
	 * Called with a location result. The UI updates only for a non-empty place name, but location
	 * and locationData are written only while empty, so the first fix is kept until the close icon
	 * clears them.
	 */
	public static void applyLocation(String locationStr, String latitude, String longitude) {
		if (null != locationStr && !locationStr.equals("")) {
			positionText.setText(locationStr);
			positionText.setVisibility(View.VISIBLE);
			signInIcon.setVisibility(View.VISIBLE);
			positionLayout.setVisibility(View.VISIBLE);
			positionCloseIcon.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(location)) {
			location = locationStr;
		}
		if (TextUtils.isEmpty(locationData)) {
			locationData = latitude + "," + longitude;
		}
	}

	/**
	 * 开始定位
	 */
	public void startLocation() {
		stopLocation();
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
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
		stopLocation();
		super.onDestroy();
	}

	/**
	 * Checks run in this order: every voice and attachment must already have a server URL, the
	 * base flag canSave must be set, the content must be free of emoji that StringUtils detects,
	 * the per-type fields must be valid, and the content must not be empty. Only then is the
	 * update posted. Any failing check shows a toast and returns without posting.
	 */
	private void save(final int freshType) {
		voiceUrls = new StringBuffer();
		// A local item counts as uploaded only once voiceUrlMap has a URL for its path; loaded
		// items map to themselves, so they always pass.
		for (HashMap<String, String> voiceItem : voiceList) {
			if (voiceUrlMap.containsKey(voiceItem.get("voicePath"))) {
				voiceUrls.append(voiceUrlMap.get(voiceItem.get("voicePath")) + FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(this, "还有未上传成功的语音文件，请稍后保存！");
				return;
			}
		}

		attachUrls = new StringBuffer();
		for (HashMap<String, String> attachItem : attachList) {
			if (attachUrlMap.containsKey(attachItem.get("attachPath"))) {
				attachUrls.append(attachUrlMap.get(attachItem.get("attachPath"))
						+ FileDownloader.SEPARATOR);
			} else {
				ToastUtils.show(this, "还有未上传成功的附件，请稍后保存！");
				return;
			}
		}

		if (canSave) {
			RequestParams params = new RequestParams();
			Map<String, String> feedMap = new HashMap<String, String>();
			// feedMap becomes the entityData JSON; the per-type cases add to it or overwrite
			// content.
			feedMap.put("activityId", activityId);
			feedMap.put("systemTypeCode", "6");
			feedMap.put("finished", "1");
			feedMap.put("content", firstContentEt.getText().toString());
			feedMap.put("freshType", String.valueOf(freshType));
			feedMap.put("tags", tags);
			feedMap.put("voiceFileUrl", voiceUrls.toString());
			feedMap.put("attachmentFileUrl", attachUrls.toString());
			feedMap.put("photoFileUrl", photoUrls.toString());
			feedMap.put("isPrivate", String.valueOf(bottomToolBar.getMode()));
			feedMap.put("locationData", locationData);
			feedMap.put("location", location);
			FreshReportContent content = new FreshReportContent();
			content.setSumUp(firstContentEt.getText().toString());
			content.setPlan(secondContentEt.getText().toString());

			// Serialised before the type switch; only the report types use it, replacing content
			// with this JSON of summary and plan.
			String reportContentJsonStr = JsonUtils.toJson(content);
			if (StringUtils.containsEmoji(firstContentEt.getText().toString())
					|| StringUtils.containsEmoji(secondContentEt.getText().toString())) {
				ToastUtils.show(FreshEditActivity.this, "暂不支持第三方emoji表情，请使用系统自带表情");
				return;
			}
			// Non-report types require the first box to be filled; the report case clears the flag
			// if either box has text.
			boolean isEmpty = TextUtils.isEmpty(firstContentEt.getText()
					.toString());
			switch (freshType) {
			case 0:// 分享
				break;

			case 1:// 提问悬赏
				feedMap.put("askUserAndUnit", answerUserId);
				feedMap.put("askRewardValue", String.valueOf(askRewardValue));
				// The reward goes out twice: inside entityData and as the top-level goldValue
				// parameter.
				params.put("goldValue", askRewardValue);
				if (!TextUtils.isEmpty(shareAllUser)) {
					params.put("askForAll", "true");
				}
				break;
			case 2:// 投票
				if (collectVoteOptions()) {// 收集选项,至少2项
					feedMap.put("voteOptions",
							JsonUtils.toJson(voteOptionEntities));
				} else {
					return;
				}
				// The server receives only 0 or 1, so "all options" (2) goes out as multi with a
				// ceiling equal to the option count, for example 4 with four options.
				feedMap.put("voteType", String.valueOf(voteType > 0 ? 1 : 0));
				// 投票类型 0 单选； 1 多选 ; 2 所有选项
				int multLimit;
				if (voteType == 2) {
					multLimit = voteOptionsLayout.getChildCount() - 1;
				} else {
					multLimit = voteMultiLimit;
				}
				feedMap.put("voteMultLimit", String.valueOf(multLimit));
				feedMap.put("votePrivate", String.valueOf(votePrivacy));
				feedMap.put("voteUserAndUnit", answerUserId);
				if (TextUtils.isEmpty(deadlineValue)) {
					ToastUtils.show(this, R.string.vote_time_not_empty);
					return;
				}
				// Parsed by DateUtils into epoch milliseconds.
				feedMap.put("voteDeadline", String.valueOf(DateUtils
						.parse(deadlineValue).getTime()));
				if (!TextUtils.isEmpty(shareAllUser)) {
					params.put("voteForAll", "true");
				}
				if (TextUtils.isEmpty(answerUserId)
						&& TextUtils.isEmpty(shareAllUser)) {
					ToastUtils.show(this, R.string.vote_range_not_empty);
					return;
				}
				break;
			case 3:// 通知
				feedMap.put("noticeUserAndUnit", answerUserId);// 通知人
				feedMap.put("noticeIsReceipt", noticeReceipt);//回执需求
				feedMap.put("noticeReceiptUserAndUnit",
						noticeReceiptUserAndUnit);
				if (!TextUtils.isEmpty(shareAllUser)) {
					params.put("noticeForAll", "true");
				}
				if (!TextUtils.isEmpty(receiptAllUser)) {
					params.put("noticeReceiptForAll", "true");
				}
				if (noticeDeadlineIndex == -1) {
					ToastUtils.show(this, R.string.end_time_not_empty);
					return;
				}
				// Index 4 sends the picked date as milliseconds. Presets add whole days to now:
				// "3" adds 3 × 86,400,000 = 259,200,000 ms. This is int arithmetic, and the
				// largest preset, 21 days, gives 1,814,400,000, which still fits in an int.
				if (noticeDeadlineIndex == 4) {// 5选择日期
					feedMap.put("noticeDeadline",
							String.valueOf(DateUtils.parse(noticeDeadlineSel)
									.getTime()));
				} else {
					feedMap.put(
							"noticeDeadline",
							String.valueOf(System.currentTimeMillis()
									+ (24 * 60 * 60 * 1000)
									* (Integer.parseInt(noticeDeadlineSel))));
				}
				// The raw selection is also stored so a later load can map it back to the same
				// option or date.
				feedMap.put("noticeDeadlineSel", noticeDeadlineSel);
				break;
			case 6:// 日报
			case 4:// 周报
			case 5:// 月报
				if (!isEmpty
						|| !TextUtils.isEmpty(secondContentEt.getText()
								.toString())) {
					isEmpty = false;
				}
				feedMap.put("reportApprover", answerUserId);// 审批人
				feedMap.put("content", reportContentJsonStr);
				// The report time goes in the request parameters rather than entityData; the
				// approver and the time are both required.
				params.put("reportTime", deadlineValue);// params里要此项
				if (TextUtils.isEmpty(answerUserId)) {
					ToastUtils.show(this, R.string.mark_people_not_empty);
					return;
				}
				if (TextUtils.isEmpty(deadlineValue)) {
					ToastUtils.show(this, R.string.report_time_not_empty);
					return;
				}

				break;
			}
			if (isEmpty) {
				ToastUtils.show(this, R.string.content_not_empty);
				return;
			}
			// The shared targets gathered in loadFreshData or changed through the base class go
			// with the update, and a null list is sent as "".
			String entityData = JsonUtils.toJson(feedMap);
			params.add("entityData", entityData);
			params.add("sharedWorkTeamIds", "[]");
			params.add("sharedUserIds", sharedUserIds == null ? "" : JsonUtils.toJson(sharedUserIds));
			params.add("sharedBizUnitIds", sharedBizUnitIds == null ? "" : JsonUtils.toJson(sharedBizUnitIds));
			params.add("sharedRoleIds", sharedRoleIds == null ? "" : JsonUtils.toJson(sharedRoleIds));
			params.add("shareAll", shareAll);
			HttpUtils.post("mobileFresh/update", params, new TextResponseHandler() {
				@Override
				public void onSuccess(String content) {
					if (JsonUtils.isError(content)) {
						ToastUtils.show(FreshEditActivity.this,
								JsonUtils.getErrorMessage(content));
					} else {
						// Result code 5007 tells the caller the post was updated; on an error
						// response the screen stays open with the server's message.
						setResult(5007);
						finish();
					}
				}
			});
		} else {
			ToastUtils.show(this, R.string.please_just_wait);
		}
	}

	/**
	 * Queries exactly one Fresh record with this id. The field list is joined with "@@@", and the
	 * id is quoted into the criteria. The response fills freshData, the media grids and the
	 * per-type section. With no rows, the screen shows a toast and closes.
	 */
	private void loadFreshData() {
		DialogUtils.createLoadingDialog(this).show();
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Fresh");
		params.put("fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@isPrivate@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@"
						+ "freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		params.put("entityId", activityId);
		params.put(
				"criteria",
				String.format(
						" (activityId='%s') order by createdOn desc ",
						quoteLiteral(activityId)));

		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					DialogUtils.dismissLoadingDialog();
					Toast.makeText(FreshEditActivity.this,
							getString(R.string.request_data_wrong),
							Toast.LENGTH_SHORT).show();
				} else {
					DialogUtils.dismissLoadingDialog();
					LogUtils.log("response", content);
					// An empty data list counts as no access rather than an error.
					DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(content);
					if (entity.getData().size() < 1) {
						ToastUtils.show(FreshEditActivity.this, "您暂无权限访问");
						finish();
						return;
					}
					Map<String, String> mapData = entity.getData().get(0);
					// freshData is the unmodified server snapshot that confirmExit later compares
					// against.
					freshData = entity.getData().get(0);
					String voiceFileUrl = mapData.get("voiceFileUrl");
					String photoFileUrl = mapData.get("photoFileUrl");
					String attachmentFileUrl = mapData.get("attachmentFileUrl");
					String tags = mapData.get("tags");
					String content1 = mapData.get("content");
					String locationData = mapData.get("locationData");
					String location1 = mapData.get("location");
					String attachmentFileSizes = mapData
							.get("attachmentFileSizes");
					String voiceDurations = mapData.get("voiceDurations");
					String sharingAtId = mapData.get("sharingAtId");
					String isPrivate = mapData.get("isPrivate");
					String askRewardValue1 = mapData.get("askRewardValue");
					String voteDeadline = mapData.get("voteDeadline");
					String reportApprover = mapData
							.get("reportApprover");// 审批人
					String reportApproverValue = mapData
							.get("reportApprover-value");// 审批人
					String reportTimeSel = mapData.get("reportTimeSel");// 报告时间

					String svoteOptions = mapData.get("voteOptions");
					String sVoteType = mapData.get("voteType");
					String sVoteMultLimit = mapData.get("voteMultLimit");
					String sVotePrivate = mapData.get("votePrivate");
					String sVoteUserAndUnit = mapData.get("voteUserAndUnit");
					String sVoteUserAndUnitId = mapData
							.get("voteUserAndUnit-value");

					String sNoticeUserAndUnit = mapData
							.get("noticeUserAndUnit");
					String sNoticeUserAndUnitId = mapData
							.get("noticeUserAndUnit-value");
					String sNoticeReceiptUserAndUnit = mapData
							.get("noticeReceiptUserAndUnit");
					String sNoticeReceiptUserAndUnitId = mapData
							.get("noticeReceiptUserAndUnit-value");
					String sNoticeIsReceipt = mapData.get("noticeIsReceipt");
					String sNoticeDeadlineSel = mapData
							.get("noticeDeadlineSel");

					String sAskUserId = mapData.get("askUserAndUnit");
					String sAskUserIdValue = mapData
							.get("askUserAndUnit-value");

					String freshType1 = mapData.get("freshType");// 比如提问悬赏就是1
					// freshType must be numeric; every later branch, save and confirmExit depend
					// on it.
					freshType = Integer.parseInt(freshType1);
					// sharingAtId is a JSON map from target id to name; the id prefix decides
					// whether an entry joins the user, unit or role lists.
					Map<String, String> map = JsonUtils.toMap(sharingAtId);
					if (map != null) {
						for (String id : map.keySet()) {
							if (id.startsWith("027-")) {
								sharedUserIds.add(id);
								sharedUserNames.add(map.get(id));
							}
							if (id.startsWith("030-")) {
								sharedBizUnitIds.add(id);
								sharedBizUnitNames.add(map.get(id));
							}
							if (id.startsWith("023-")) {
								sharedRoleIds.add(id);
								sharedRoleNames.add(map.get(id));
							}
						}
					}
					// A stored "-1" becomes toolbar mode -1 and anything else mode 0; save writes
					// the mode back as isPrivate.
					if ("-1".equals(isPrivate)) {
						bottomToolBar.setTargetInfo(-1, "Fresh", freshType);
					} else {
						bottomToolBar.setTargetInfo(0, "Fresh", freshType);
					}
					// Existing photos are split on the separator and added both to photoUrlList
					// and to the grid.
					if (photoFileUrl != null && !"".equals(photoFileUrl)) {
						photoContainer.setVisibility(View.VISIBLE);
						String[] photoPaths = photoFileUrl
								.split(FileDownloader.SEPARATOR_REGEX);
						for (int i = 0; i < photoPaths.length; i++) {
							photoUrlList.add(photoPaths[i]);
							addPhotoView(photoContainer, photoPaths[i],
									"fileUri");
						}
					}
					// Attachments and voices load only when their size or duration lists are also
					// present, read by the same index. Each URL maps to itself in the upload map,
					// so save treats it as already uploaded.
					if (attachmentFileUrl != null
							&& !"".equals(attachmentFileUrl)
							&& attachmentFileSizes != null
							&& !"".equals(attachmentFileSizes)) {
						attachContainer.setVisibility(View.VISIBLE);
						String[] attachmentFileUrls = attachmentFileUrl
								.split(FileDownloader.SEPARATOR_REGEX);
						String[] attachmentSize = attachmentFileSizes
								.split(FileDownloader.SEPARATOR_REGEX);
						for (int i = 0; i < attachmentFileUrls.length; i++) {
							attachUrlMap.put(attachmentFileUrls[i], attachmentFileUrls[i]);
							addAttachView(attachContainer,
									attachmentFileUrls[i],
									attachmentSize[i], "attachPathUrl");
						}
					}
					if (voiceFileUrl != null && !"".equals(voiceFileUrl)
							&& voiceDurations != null
							&& !"".equals(voiceDurations)) {
						voiceContainer.setVisibility(View.VISIBLE);
						String[] voiceUrls = voiceFileUrl
								.split(FileDownloader.SEPARATOR_REGEX);
						String[] voiceDuring = voiceDurations
								.split(FileDownloader.SEPARATOR_REGEX);
						for (int i = 0; i < voiceUrls.length; i++) {
							voiceUrlMap.put(voiceUrls[i], voiceUrls[i]);
							addVoiceView(voiceContainer, voiceUrls[i],
									voiceDuring[i], "voicePathUrl");
						}
					}
					// tags goes into the inherited field so save and the tag selector see the
					// current value.
					if (!"".equals(tags) && tags != null) {// 有标签
						FreshEditActivity.this.tags = tags;
						tagContentTv.setText(tags);
						tagsLayout.setVisibility(View.VISIBLE);
						tagSplit.setVisibility(View.VISIBLE);
					} else {// 删除那行标签
						tagsLayout.setVisibility(View.GONE);
						tagSplit.setVisibility(View.GONE);
					}
					if (!"".equals(location1) && location1 != null) {
						location = location1;
						positionLayout.setVisibility(View.VISIBLE);
						positionText.setText(location);
						positionCloseIcon.setVisibility(View.VISIBLE);
					}
					// Only the static field is set here; the local variable of the same name hides
					// it, hence the class qualifier.
					if (!"".equals(locationData) && locationData != null) {
						FreshEditActivity.locationData = locationData;
					}
					// Reports keep content as JSON with sumUp and plan; other types keep plain
					// text. Both are turned back into emoji text for display.
					if (freshType == 6 || freshType == 4 || freshType == 5) {// 日周月报
						FreshReportContent contentObj = JsonUtils.fromJson(
								content1,
								new TypeToken<FreshReportContent>() {
								});
						firstContentEt.setText(EmojiManager.getInstance().toEmojiText(FreshEditActivity.this, contentObj.getSumUp()));
						secondContentEt.setText(EmojiManager.getInstance().toEmojiText(FreshEditActivity.this, contentObj.getPlan()));
					} else {
						firstContentEt
						.setText(EmojiManager.getInstance().toEmojiText(FreshEditActivity.this, content1));
					}

					int titleResId;
					// Each type shows its own section and title; the picked ids go into
					// answerUserId, and the display names come from the fields without the
					// "-value" suffix.
					switch (freshType) {
					case 0:
						centerLayout.setVisibility(View.GONE);
						titleResId = R.string.edit_share;
						break;
					case 1:
						rewardLayout.setVisibility(View.VISIBLE);
						reportTimeLayout.setVisibility(View.GONE);
						titleResId = R.string.edit_questions_and_answers;
						askRewardValue = askRewardValue1;
						rewardIntegrateTv.setText(askRewardValue);
						answerUserContentTv.setText(sAskUserId);
						answerUserId = sAskUserIdValue;
						break;
					case 2:// 投票独有
						voteLayout.setVisibility(View.VISIBLE);
						questionAnswerLayout.setVisibility(View.GONE);
						voteRangeTv.setText(sVoteUserAndUnit);
						answerUserId = sVoteUserAndUnitId;
						voteEndTimeTv.setText(voteDeadline);
						deadlineValue = voteDeadline;
						voteType = Integer.parseInt(sVoteType);
						// A single choice is kept with a ceiling of 1; only multi reads the stored
						// ceiling.
						if (voteType == 1) {// 多选
							voteMultiLimit = Integer.parseInt(sVoteMultLimit);
							voteTypeResultTv.setText("多选," + voteMultiLimit);
						} else {
							voteMultiLimit = 1;
							voteTypeResultTv.setText("单选");
						}
						votePrivacy = Integer.parseInt(sVotePrivate);
						if (votePrivacy == 0) {
							votePrivacyResultTv
							.setText(R.string.vote_publicity);
						} else {
							votePrivacyResultTv
							.setText(R.string.vote_anonymous);
						}
						List<FreshVoteOptionEntity> options = JsonUtils
								.fromJson(svoteOptions,
										new TypeToken<List<FreshVoteOptionEntity>>() {
										});
						// Removes the two blank option rows the layout starts with, leaving only
						// the add row before the stored options are inserted above it.
						voteOptionsLayout.removeViewAt(0);
						voteOptionsLayout.removeViewAt(0);
						for (int i = 0; i < options.size(); i++) {
							addVoteOption(true, options.get(i));
						}
						titleResId = R.string.edit_vote;
						break;
					case 3:// 通知
						questionAnswerLayout.setVisibility(View.GONE);
						noticeLayout.setVisibility(View.VISIBLE);
						titleResId = R.string.edit_notice;
						noticeRangeTv.setText(sNoticeUserAndUnit);
						answerUserId = sNoticeUserAndUnitId;
						noticeReceipt = sNoticeIsReceipt;
						if ("1".equals(noticeReceipt)) {// 需要回执
							noticeReturnRangeTv
							.setText(sNoticeReceiptUserAndUnit);
							noticeReceiptUserAndUnit = sNoticeReceiptUserAndUnitId;
							noticeReturnIcon.setText("\ue834");
							noticeReturnRangeLayout
							.setVisibility(View.VISIBLE);
						} else {// 不需要 回执
							noticeReturnIcon.setText("\ue835");
							noticeReturnRangeLayout.setVisibility(View.GONE);
						}
						noticeDeadlineSel = sNoticeDeadlineSel;
						// Maps the stored day count back to its preset index and label; any other
						// value is taken as an explicit date (index 4) and shown as it is.
						if ("1".equals(noticeDeadlineSel)) {
							noticeDeadlineIndex = 0;
							noticeDateTv.setText(R.string.one_day);
						} else if ("3".equals(noticeDeadlineSel)) {
							noticeDeadlineIndex = 1;
							noticeDateTv.setText(R.string.three_day);
						} else if ("7".equals(noticeDeadlineSel)) {
							noticeDeadlineIndex = 2;
							noticeDateTv.setText(R.string.one_week);
						} else if ("21".equals(noticeDeadlineSel)) {
							noticeDeadlineIndex = 3;
							noticeDateTv.setText(R.string.three_week);
						} else {
							noticeDeadlineIndex = 4;
							noticeDateTv.setText(sNoticeDeadlineSel);
						}
						break;
					case 4:
						firstContentEt
						.setHint(R.string.input_last_week_summary);
						secondContentEt.setHint(R.string.input_this_week_plan);
						titleResId = R.string.edit_week_report;
						showReportFields();
						// Weekly and monthly reports load the period list, which later replaces
						// the raw time with its label; daily reports show the stored value
						// directly.
						loadReportDates("mobileFresh/getWeekReportDateList", reportTimeSel);
						answerUserContentTv.setText(reportApprover);
						answerUserId = reportApproverValue;

						break;
					case 5:
						firstContentEt
						.setHint(R.string.input_last_month_summary);
						secondContentEt.setHint(R.string.input_this_month_plan);
						titleResId = R.string.edit_month_report;
						showReportFields();
						loadReportDates("mobileFresh/getMonthReportDateList", reportTimeSel);
						answerUserContentTv.setText(reportApprover);
						answerUserId = reportApproverValue;
						break;
					case 6:
						firstContentEt
						.setHint(R.string.input_today_summary);
						secondContentEt
						.setHint(R.string.input_tomorrow_plan);
						titleResId = R.string.edit_day_report;
						showReportFields();
						answerUserContentTv.setText(reportApprover);
						answerUserId = reportApproverValue;
						deadlineValue = reportTimeSel;
						reportTimeTv.setText(reportTimeSel);
						break;
					default:
						titleResId = R.string.edit_fresh;
						break;
					}
					typeTitleTv.setText(titleResId);
				}
			}
		});
	}

	/**
	 * Doubles every single quote so the id stays inside the quoted criteria literal: "a'b" becomes
	 * "a''b"; null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Decides whether leaving needs confirmation by comparing the freshData snapshot with the
	 * current state: tags, media URLs, privacy mode, location, content and the per-type fields. It
	 * assumes the load has finished, since freshData and its fields are dereferenced.
	 */
	private void confirmExit(int freshType) {
		boolean isUnchanged = false;
		String localtagsStrAdd = tags;
		String localtagsStr = freshData.get("tags");
		String localvoiceFileUrl = freshData.get("voiceFileUrl");
		// The current URL buffers are built only by save, so before any save they count as "".
		String remotevoiceFileUrl = "";
		if (voiceUrls != null) {
			remotevoiceFileUrl = voiceUrls.toString();
		}
		String localphotoFileUrl = freshData.get("photoFileUrl");
		String reomotephotoFileUrl = "";
		if (photoUrls != null) {
			reomotephotoFileUrl = photoUrls.toString();
		}
		String localattachmentFileUrl = freshData.get("attachmentFileUrl");
		String remoteattachmentFileUrl = "";
		if (attachUrls != null) {
			remoteattachmentFileUrl = attachUrls.toString();
		}
		String localIsPrivate = freshData.get("isPrivate");
		String locallocationData = freshData.get("locationData");
		String locallocation = freshData.get("location");
		// One trailing "|||" is stripped from both sides before comparing, so a trailing separator
		// alone does not count as a change.
		if (localvoiceFileUrl.endsWith("|||")) {
			localvoiceFileUrl = localvoiceFileUrl.substring(0, localvoiceFileUrl.length() - 3);
		}
		if (localphotoFileUrl.endsWith("|||")) {
			localphotoFileUrl = localphotoFileUrl.substring(0, localphotoFileUrl.length() - 3);
		}
		if (localattachmentFileUrl.endsWith("|||")) {
			localattachmentFileUrl = localattachmentFileUrl.substring(0, localattachmentFileUrl.length() - 3);
		}
		if (remotevoiceFileUrl.endsWith("|||")) {
			remotevoiceFileUrl = remotevoiceFileUrl.substring(0, remotevoiceFileUrl.length() - 3);
		}
		if (reomotephotoFileUrl.endsWith("|||")) {
			reomotephotoFileUrl = reomotephotoFileUrl.substring(0, reomotephotoFileUrl.length() - 3);
		}
		if (remoteattachmentFileUrl.endsWith("|||")) {
			remoteattachmentFileUrl = remoteattachmentFileUrl.substring(0, remoteattachmentFileUrl.length() - 3);
		}
		if (localtagsStr.equals(localtagsStrAdd == null ? "" : localtagsStrAdd) && localvoiceFileUrl.equals(remotevoiceFileUrl)
				&& localphotoFileUrl.equals(reomotephotoFileUrl)
				&& localattachmentFileUrl.equals(remoteattachmentFileUrl)
				&& localIsPrivate.equals(String.valueOf(bottomToolBar.getMode()))
				&& locallocationData.equals(locationData == null ? "" : locationData)
				&& locallocation.equals(location == null ? "" : location)) {
			isUnchanged = true;
		}

		String remoteContent = freshData.get("content");
		String localContent = firstContentEt.getText().toString();
		String localContent2 = secondContentEt.getText().toString();
		boolean contentChanged = true;
		// Votes have no case, so contentChanged stays true and leaving a vote always shows the
		// prompt.
		switch (freshType) {
		case 0:
			if (isUnchanged && remoteContent.equals(localContent)) {
				contentChanged = false;
			}
			break;
		case 1:
			String answerId = freshData.get("askUserAndUnit-value");
			String prize = freshData.get("askRewardValue");
			if (isUnchanged && remoteContent.equals(localContent)
					&& answerId.equals(answerUserId == null ? ""
							: answerUserId)
							&& prize.equals(askRewardValue == null ? ""
									: (askRewardValue + ""))) {
				contentChanged = false;
			}
			break;

		case 3:
			String noticeUserAndUnit = freshData.get("noticeUserAndUnit-value");// 通知人
			String noticeReceiptUserAndUnit = freshData.get("noticeReceiptUserAndUnit-value");// 需要回执的人员
			String noticeIsReceipt = freshData.get("noticeIsReceipt");// 回执需求
			String noticeDeadlineSel = freshData.get("noticeDeadlineSel");
			if (isUnchanged && remoteContent.equals(localContent)
					&& noticeUserAndUnit.equals(
							answerUserId == null ? "" : answerUserId)
							&& noticeReceiptUserAndUnit.equals(
									this.noticeReceiptUserAndUnit == null ? ""
											: this.noticeReceiptUserAndUnit)
											&& noticeIsReceipt.equals(
													noticeReceipt == null ? ""
															: noticeReceipt)
															&& noticeDeadlineSel
															.equals(this.noticeDeadlineSel == null ? ""
																	: this.noticeDeadlineSel)) {
				contentChanged = false;
			}
			break;
		case 4:// 周月日报
		case 5:
		case 6:
			String reportUser = freshData.get("reportApprover-value");// 审批人
			String deadlineSelect = freshData.get("reportTimeSel");// 时间
			FreshReportContent obj = JsonUtils.fromJson(remoteContent,
					new TypeToken<FreshReportContent>() {
					});
			// For reports the stored JSON is parsed again and summary and plan are compared one by
			// one with the two boxes.
			if (isUnchanged
					&& obj.getSumUp().equals(localContent)
					&& obj.getPlan().equals(localContent2)
					&& reportUser
					.equals(answerUserId == null ? "" : answerUserId)
					&& deadlineSelect
					.equals(deadlineValue == null ? "" : deadlineValue)) {
				contentChanged = false;
			}
			break;
		}
		// The confirm button saves, which closes the screen only on success; the other button
		// closes without saving.
		if (contentChanged) {
			AlertDialogHelper.showConfirmDialog(this, "退出此次编辑？退出后将不保存此次编辑内容.",
					20, "保存", "退出", new ConfirmCallback() {
				@Override
				public void onConfirm() {
					save(FreshEditActivity.this.freshType);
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
		confirmExit(freshType);
	}
	/**
	 * Loads up to 100 quick phrases and shows them in a popup. Phrases whose ids appear in the
	 * "quickword" preference, split on "$$$", come first in that stored order, followed by the
	 * rest in server order. Labels are cut to 16 characters, and a settings entry always comes
	 * last.
	 */
	private void showQuickWords(final View v) {//展示快速短语
		String criteria = " entityName = '" + "Fresh"
				+ "' and (applyToAll = 1 or createdBy='%s') order by createdOn desc ";

		// The company id is formatted into the createdBy clause of the criteria.
		criteria = String.format(criteria, WiseApplication.getCompanyId());
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 100);
		params.put("entityName", "QuickWord");
		params.put("fieldNames", "content");
		params.put("criteria", criteria);

		HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.show(FreshEditActivity.this,
							getString(R.string.request_data_wrong));

				} else {
					DynamicListViewJsonEntity entity = JsonUtils.toDynamicListViewEntity(content);
					List<Map<String, String>> datas = entity.getData();
					quickWordLabels = new ArrayList<>();
					final List<String> quickWords = new ArrayList<>();
					if (datas.size() > 0) {
						SharedPreferences sps = getSharedPreferences("FreshQuickWordSort", Context.MODE_PRIVATE);
						String sortStr = sps.getString("quickword", "");
						if (sortStr != null && sortStr.length() > 0) {
							String[] sorts = sortStr.split("\\$\\$\\$");
							for (int i = 0; i < sorts.length; i++) {
								for (Map<String, String> map : datas) {
									String id = map.get("quickWordId");
									if (sorts[i].equals(id)) {
										// A 20-character phrase is labelled by its first 16
										// characters, while quickWords keeps all 20, so both lists
										// stay aligned by position.
										if (map.get("content").length() > 16) {
											quickWordLabels.add(map.get("content").substring(0, 16));
										} else {
											quickWordLabels.add(map.get("content"));
										}
										quickWords.add(map.get("content"));
									}
								}
							}
							for (Map<String, String> map2 : datas) {
								String quickWordId = map2.get("quickWordId");
								String quickWordContent = map2.get("content");
								boolean isExit = Arrays.asList(sorts).contains(quickWordId);
								if (!isExit) {
									if (quickWordContent.length() > 16) {
										quickWordLabels.add(quickWordContent.substring(0, 16));
									} else {
										quickWordLabels.add(quickWordContent);
									}
									quickWords.add(quickWordContent);
								}
							}
						} else {
							for (Map<String, String> map : datas) {
								if (map.get("content").length() > 16) {
									quickWordLabels.add(map.get("content").substring(0, 16));
								} else {
									quickWordLabels.add(map.get("content"));
								}
								quickWords.add(map.get("content"));
							}
						}
						quickWordLabels.add(getString(R.string.event_activity_quick_word_setting));
						quickWords.add(getString(R.string.event_activity_quick_word_setting));
					} else {

						quickWordLabels.add(getString(R.string.event_activity_quick_word_setting));
						quickWords.add(getString(R.string.event_activity_quick_word_setting));
					}
					QuickActionPopup.show(v.getContext(), v, quickWordLabels, "请选择快捷短语",
							new ItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// A match on the settings label opens the phrase manager. Any other
							// item appends its full phrase to the end of the second box if it has
							// focus, otherwise to the first, and moves the cursor to the end.
							String selectText = quickWordLabels.get(position);
							String commentStr = firstContentEt
									.getText().toString();
							if (secondContentEt
									.isFocused()) {
								commentStr = secondContentEt
										.getText()
										.toString();
							}
							if (!selectText.equals(getString(R.string.event_activity_quick_word_setting))) {
								// 显示文字可能被截断,按位置取完整短语
								String quickWord = quickWords.get(position);
								String commentNewStr = commentStr + quickWord;
								if (secondContentEt.isFocused()) {
									secondContentEt.setText(commentNewStr);
									secondContentEt.setSelection(commentNewStr.length());
								} else {
									firstContentEt.setText(commentNewStr);
									firstContentEt.setSelection(commentNewStr.length());
								}
							} else {
								Intent intent = new Intent(FreshEditActivity.this, NewManageQuickWordActivity.class);
								intent.putExtra("entityName", "Fresh");
								startActivity(intent);
								ActivityTransitions.enter(FreshEditActivity.this);
							}
						}
					});
				}
			}
		});

	}

}
