/*
 * Shows one post in full and handles every action a viewer can take on it. Every request goes
 * through an asynchronous HttpUtils.post call, and its handler updates the views. onCreate binds
 * views, reads the Intent, starts the detail query, wires clicks and asks for privileges; the
 * detail handler then fills the section for the post type (share, Q&A, vote, notice or
 * day/week/month report) and starts follow-up queries for counts, like status and report
 * statistics. One listView is reused for whichever related list was opened last (comments, likes,
 * reminders, tasks, sharing history or gold rewards), and each loader swaps its adapter, icon and
 * empty text. Several replies overwrite the shared listData field, the can* flags stay false until
 * the privilege reply arrives, and needsRefresh makes closing the screen return result 5009.
 */
package com.lordetor.android.activity.crm.dynamic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chat.emoji.EmojiManager;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.GoldRewardActivity;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.activity.crm.approval.SendCommentActivity;
import com.lordetor.android.activity.crm.event.EventBigImgsActivity;
import com.lordetor.android.activity.crm.event.EventShareActivity;
import com.lordetor.android.activity.crm.map.ShowAddressOnMapActivity;
import com.lordetor.android.adapter.DynamicLayoutBinder;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.EventListPhotoGridViewAdapter;
import com.lordetor.android.adapter.EventShareAdapter;
import com.lordetor.android.adapter.GoldRewardRecordAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.adapter.crm.fresh.FreshVoteListAdapter;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.GoldRewardEntity;
import com.lordetor.android.model.crm.fresh.FreshReportContent;
import com.lordetor.android.model.crm.fresh.FreshVoteOptionEntity;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.model.workteam.SharingHistory;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.AttachmentOpener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.NoScrollListView;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.AtAndFaceTextView;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Implements FreshVoteListAdapter.VoteChangeListener because setupVoteList hands this activity to
 * the vote adapter, which calls onVoteChanged after a vote so the whole detail is reloaded.
 */
public class FreshDetailActivity extends BaseActivity implements
		FreshVoteListAdapter.VoteChangeListener{

	private ScrollView scrollView;
	private RelativeLayout fileInformLayout;// 文件信息
	private RelativeLayout rootLayout;
	private ListView listView;
	private LinearLayout visitLayout;
	private LinearLayout likeBgLayout;
	private LinearLayout moreLayout;
	private LinearLayout likeLayout;
	private LinearLayout commentBgLayout;
	private LinearLayout commentLayout;
	private LinearLayout tagsLayout;

	private ImageView commentImg;// 回复图片
	private ImageView backImg;
	private ImageView editImg;// 编辑
	private ImageView likeIcon;// 点赞图标

	private ImageView headImg;// 用户头像

	private ImageView likeImg;
	private ImageView commentIcon;
	private ImageView moreIcon;
	private ImageView goldRewardImg;

	private GridView photoGrid;
	private GoogleIconTextView signInIcon;

	private TextView createdOnText;
	private TextView likeCountText;// 点赞总数
	private TextView rewardCountText;// 打赏总数
	private TextView owningUserText;// 顶部全称
	private TextView emptyText;
	private TextView likeText;// 赞的文字
	private TextView moreCountText;// 更多的数字
	private TextView commentCountText;// 回复总数
	private TextView systemCodeText;// 标签
	private TextView locationText;// 显示地点
	private TextView titleText;// 标题
	private TextView tagsText;

	private Button likeButton ;// 赞的显示按钮
	private ImageView moreButton ;

	/**
	 * Share target lists. onActivityResult fills them from the request 1019 result, and the share
	 * click in onClick sends them back to EventShareActivity so the last choice is shown again.
	 */
	private ArrayList<String> userIdsList;
	private ArrayList<String> bizUnitIdsList;
	private ArrayList<String> displayNameList;
	private ArrayList<String> bizUnitNameList;

	private String activityId;// 动态某一项Id
	/**
	 * Value of the "eventMsgParam" extra; readIntentExtras uses it to pick which related list
	 * opens first.
	 */
	private String msgParam;// 传递消息
	private String commentCriteria;
	/**
	 * Id of the current user's MyLike record, set by loadLikeStatus or sendLike; cancelLike sends
	 * it as the entityId to delete, so it must be set before an unlike.
	 */
	private String likeId;
	private String modifiedOn;
	private LinearLayout rewardLayout;
	private RelativeLayout goldRewardButton;
	private RelativeLayout rewardListLayout;
	private LinearLayout moreMenuLayout;
	private Dialog progressDialog;
	/**
	 * Set from the share result in onActivityResult; shareText is rebuilt only when this is
	 * non-empty.
	 */
	private String shareParam = null;
	private String shareAllUser;
	private String commentEntityName = "Comment";
	private String activityEntityName = "Activity";
	private String createRelatedUrl = "mobileApp/createRelatedActivity";
	private String deleteRelatedUrl = "mobileApp/deleteRelatedActivity";
	/**
	 * Field lists for mobileApp/queryListView are joined with "@@@"; this one serves both the task
	 * list and the reminder list.
	 */
	private String relatedFieldNames = "content@@@createdOn@@@createdBy@@@systemTypeCode@@@relatedActivityId";
	private String likeFieldNames = "flag@@@likeId";
	private String likeEntityName = "MyLike";
	private String shareText = "";
	/**
	 * Holds the most recent parsed queryListView reply. loadActivityDetail, loadCounts,
	 * loadLikeStatus, loadLikeList and loadRelatedList all replace it, so code reading this field
	 * sees whichever reply arrived last, not necessarily the detail record.
	 */
	private DynamicListViewJsonEntity listData;
	private LinearLayout voiceGrid;
	private LinearLayout attachGrid;
	/**
	 * Kept locally so sendLike and cancelLike can adjust the shown total by one without another
	 * counts query.
	 */
	private int likeCount;
	private int goldRewardCount;
	/**
	 * Filled by loadCounts and shown again in moreCountText by every list switch (showLikes,
	 * showMoreMenu, showComments).
	 */
	private int todoCount;
	/** 动态类型 0:分享，1:问答，2:投票，3:公告，4:周报，5:月报，6:日报 */
	private int freshType;
	private TextView reportTime;
	/**总结标题*/
	private TextView sumUpLabel;
	/**总结内容*/
	private AtAndFaceTextView sumUpContent;
	/**计划标题*/
	private TextView planLabel;
	/**计划内容*/
	private AtAndFaceTextView planContent;
	/**报告审阅人*/
	private TextView approverNameText;
	/**悬赏金额*/
	private TextView goldRewardValue;
	/**悬赏*/
	private RelativeLayout goldRewardLayout;
	/**截止时间*/
	private RelativeLayout endTimeLayout;
	private TextView endTimeText;
	private TextView voteButton;
	/**报告审阅人布局*/
	private LinearLayout reportApproverLayout;
	private TextView approvalStateText;
	private NoScrollListView voteOptionList;
	private LinearLayout goldGainerLayout;
	private TextView goldGainerText;
	/**
	 * Id taken from the "reportApprover-value" field of the detail; tapping the approver name
	 * opens this user's home page.
	 */
	private String approverId;
	/**
	 * Id from "askRewardUser-value". A non-empty value shows the winner line in the Q&A section
	 * and keeps the reward option out of showCommentMenu.
	 */
	private String rewardUserId;
	private RelativeLayout voteUsersLayout;
	private TextView notVoteLabel;
	private TextView notVoteValue;
	private TextView votedLabel;
	private TextView votedValue;
	private TextView voteUsersEmptyText;
	private TextView personnelCountLabel;
	private RelativeLayout personnelLayout;
	private TextView noticeEndTime;
	private LinearLayout statisticsItemsLayout;
	private TextView reportLastViewText;

	/**
	 * Privilege flags, all false until the checkPrivilegesOn reply in loadPrivileges sets them;
	 * until then the gated actions only show a no-privilege toast.
	 */
	private boolean canEdit;
	private boolean canDelete;
	private boolean canShare;
	private boolean canComment;
	/**
	 * True once the current user is known to have a like record; toggleLike chooses between
	 * cancelLike and sendLike from it.
	 */
	private boolean liked = false;
	/**
	 * Set only by openRelatedActivity. Once true it stays true, and onKeyDown then leaves the back
	 * key to default handling instead of handleBack.
	 */
	private boolean launchedNested = false;


	/**
	 * 标识数据是否修改过
	 */
	private boolean needsRefresh;

	/**
	 * Created on the first voice tap and reused afterwards, so it is built with the icon of the
	 * first voice item played.
	 */
	private VoicePlayer voicePlayer;
	private ImageCallback imageCallback;

	/**
	 * Labels shown in the edit/delete popup. The item listener reads the chosen label back by
	 * position, so it must stay the same list that was handed to QuickActionPopup.show.
	 */
	private ArrayList<String> menuItems ;

	/**
	 * Last reply from loadGoldRewards. The gold reward click reads its pool and balance values, so
	 * the field is null until that reply arrives.
	 */
	private GoldRewardEntity goldReward;
	/**
	 * Post owner id from "owningUser-value". It is compared with WiseApplication.getCompanyId() to
	 * decide whether anonymous vote names are visible and whether answers may be rewarded.
	 */
	private String ownerId;

	/**
	 * Time in milliseconds of the previous like tap, used by the 500 ms debounce in onClick.
	 */
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fresh_detail_activity_layout);
		// Views must be bound first, because readIntentExtras can already call showComments or
		// dispatchMessage, and those touch the icons and listView.
		bindViews();
		// Stores activityId before any request uses it and starts the first related list.
		readIntentExtras();
		// Starts the detail query; its handler later fires loadCounts, loadLikeStatus and, for
		// reports, loadReportStatistics.
		loadActivityDetail();
		bindClickListeners();
		// Privileges arrive independently of the detail reply; either may come first.
		loadPrivileges();

	}

	/**
	 * 检查用户是否有该项的操作权限
	 */
	private void loadPrivileges() {
		// The six privilege codes are sent as a JSON list together with the object id; the reply
		// is read as a map from code to Boolean.
		List<Integer> codes = new ArrayList<Integer>();
		codes.add(Privileges.CREATE_ACTIVITY.getCode());
		codes.add(Privileges.READ_ACTIVITY.getCode());
		codes.add(Privileges.WRITE_ACTIVITY.getCode());
		codes.add(Privileges.DELETE_ACTIVITY.getCode());
		codes.add(Privileges.SHARE_ACTIVITY.getCode());
		codes.add(Privileges.ALLOW_COMMENT.getCode());

		RequestParams reqParam = new RequestParams();
		reqParam.put("pCodeList", JsonUtils.toJson(codes));
		reqParam.put("objectId", activityId);
		HttpUtils.post("mobileApp/checkPrivilegesOn",reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							Map<Integer, Boolean> pMap = JsonUtils.fromJson(content,
									new TypeToken<Map<Integer, Boolean>>() {});
							// Each flag is true only when the map exists and its entry is
							// Boolean.TRUE, so a missing key or a null map leaves the flag false.
							// The keys 203, 204, 205 and 307 are read as they stand.
							canEdit = (pMap != null) ? Boolean.TRUE.equals(pMap
									.get(203))
									: false;
							canDelete = (pMap != null) ? Boolean.TRUE.equals(pMap
									.get(204))
									: false;
							canShare = (pMap != null) ? Boolean.TRUE.equals(pMap
									.get(205))
									: false;
							canComment = (pMap != null) ? Boolean.TRUE.equals(pMap
									.get(307))
									: false;

						}
					}
				});
	}

	/**
	 * 加载当前用户对该动态的点赞信息，设置是否已赞显示
	 */
	private void loadLikeStatus() {
		// Queries MyLike rows for this object created by WiseApplication.getCompanyId(); any
		// returned row means the current user has already liked the post.
		RequestParams reqParam = new RequestParams();
		reqParam.put("firstResult", "0");
		reqParam.put("maxResults", "999");
		reqParam.put("entityName", likeEntityName);
		reqParam.put("fieldNames", likeFieldNames);
		reqParam.put(
				"criteria",
				String.format(
						" (objectId='%s') and (createdBy='%s') order by createdOn asc ",
						activityId, WiseApplication.getCompanyId()));

		HttpUtils.post("mobileApp/queryListView", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));

						} else {
							LogUtils.log("response", content);
							listData = JsonUtils
									.toDynamicListViewEntity(content);

							// With at least one row, the first row's likeId is kept for cancelLike
							// and the liked look is applied. With none nothing changes, so the
							// layout's unliked state stays.
							if (listData.getData().size() > 0) {
								likeId = listData.getData().get(0)
										.get("likeId");
								likeButton
										.setBackgroundResource(R.drawable.iconfont_like_blue);
								likeText.setText("已赞");
								liked = true;
								likeIcon.setImageResource(R.drawable.iconfont_like_blue);
							}
						}
					}
				});
	}

    /**获取动态的点评、待办、点赞和打赏数量*/
	private void loadCounts() {
		// Requests only the counter fields of this activity record and shows the like, more,
		// comment and gold reward totals.
		RequestParams reqParam = new RequestParams();
		reqParam.put("firstResult", "0");
		reqParam.put("maxResults", "999");
		reqParam.put("entityName", activityEntityName);
		reqParam.put(
				"fieldNames",
				"commentCount@@@todoCount@@@taskCount@@@attachmentCount"
				+ "@@@likeCount@@@sharingCount@@@goldRewardCount");
		reqParam.put("entityId", activityId);
		reqParam.put(
				"criteria",
				String.format(" (activityId='%s') order by createdOn desc ",
						activityId));

		HttpUtils.post("mobileApp/queryListView", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							LogUtils.log("response", content);
							listData = JsonUtils
									.toDynamicListViewEntity(content);
							int commentCount = Integer
									.parseInt(listData.getData().get(0)
											.get("commentCount"));
							todoCount = Integer.parseInt(listData.getData()
									.get(0).get("todoCount"));
							likeCount = Integer.parseInt(listData.getData()
									.get(0).get("likeCount"));
							goldRewardCount =Integer.parseInt(listData.getData().get(0)
									.get("goldRewardCount"));
							showCount(likeCount, likeCountText);
							showCount(todoCount, moreCountText);
							showCount(commentCount, commentCountText);
							showCountText(goldRewardCount,rewardCountText);
						}
					}
				});
	}

	/**显示数量*/
	private void showCount(int count, TextView text) {
		// Writes the number as plain text, for example 0 becomes "0"; showCountText below does the
		// same.
		String showCount = String.valueOf(count);
		text.setText(showCount);
	}
	/**设置文本的内容*/
	private void showCountText(int count, TextView text) {
		String showCount = String.valueOf(count);
		text.setText(showCount);
	}

	/**
	 * 读取Intent传递的参数
	 */
	private void readIntentExtras() {
		// reloadActivity re-reads activityId from this same Intent, so the extra must be present
		// for reloads too.
		activityId = getIntent().getStringExtra("activityId");
		msgParam = getIntent().getStringExtra("eventMsgParam");
		// "eventMsgParam" and "eventCheckParam" open the comment list; any other value goes
		// through dispatchMessage. openRelatedActivity always passes "eventMsgParam".
		if (msgParam.equals("eventMsgParam") || msgParam.equals("eventCheckParam")) {

			showComments();
		} else {
			dispatchMessage(msgParam);
		}
	}

	/**
	 * 消息分发
	 * @param msgParam 消息类型，决定显示待办、任务、分享记录或打赏列表
	 */
	private void dispatchMessage(String msgParam) {
		// Only the more icon stays visible, whichever list is picked below.
		hideAllIcons();
		moreIcon.setVisibility(View.VISIBLE);
		if (msgParam.equals("todoMsgParam")) {
			loadReminders();
		} else if (msgParam.equals("taskMsgParam")) {
			loadTasks();
		} else if (msgParam.equals("shareMsgParam")) {
			loadSharingHistory();
		} else {
			// Any value other than the three named ones opens the gold reward list.
			loadGoldRewards();
		}
	}

	/**
	 * 初始化控件
	 */
	private void bindViews() {
		// Plain view lookups from fresh_detail_activity_layout, so this must run after
		// setContentView.
		scrollView = (ScrollView) findViewById(R.id.fresh_detail_activity_scrollview);
		voiceGrid = (LinearLayout) findViewById(R.id.fresh_detail_activity_voice_gridview);
		attachGrid = (LinearLayout) findViewById(R.id.fresh_detail_activity_attach_gridview);
		photoGrid = (GridView) findViewById(R.id.fresh_detail_activity_photo_gridview);

		owningUserText = (TextView) findViewById(R.id.fresh_detail_activity_tvOwningUser);
		visitLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_visit_lay);
		signInIcon = (GoogleIconTextView) findViewById(R.id.fresh_detail_activity_sign_in_img);
		locationText = (TextView) findViewById(R.id.fresh_detail_activity_tvLocation);
		tagsText = (TextView) findViewById(R.id.fresh_detail_activity_tvTags);
		tagsLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_tags_lay);
		commentCountText = (TextView) findViewById(R.id.fresh_detail_activity_tvCommentCount);
		likeText = (TextView) findViewById(R.id.fresh_detail_activity_like_tv);

		commentBgLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_comment_bg_lay);
		likeBgLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_like_bg_lay);
		commentLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_comment_lay);
		moreLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_more_lay);
		likeLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_like_lay);

		likeIcon = (ImageView) findViewById(R.id.fresh_detail_activity_assemble);
		headImg = (ImageView) findViewById(R.id.fresh_detail_activity_head);
		likeImg = (ImageView) findViewById(R.id.fresh_detail_activity_like_img);
		moreIcon = (ImageView) findViewById(R.id.fresh_detail_activity_more_img);
		commentIcon = (ImageView) findViewById(R.id.fresh_detail_activity_com_img);

		systemCodeText = (TextView) findViewById(R.id.fresh_detail_activity_systemCode_btn);
		likeCountText = (TextView) findViewById(R.id.fresh_detail_activity_likeCount);
		rewardCountText = (TextView) findViewById(R.id.fresh_detail_activity_rewardCount);
		likeButton = (Button) findViewById(R.id.fresh_detail_activity_assemble_btn);

		editImg = (ImageView) findViewById(R.id.fresh_detail_activity_edit_img);
		moreCountText = (TextView) findViewById(R.id.fresh_detail_activity_moreCount);
		moreButton = (ImageView) findViewById(R.id.fresh_detail_activity_more);

		backImg = (ImageView) findViewById(R.id.fresh_detail_activity_back_img);
		fileInformLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_file_inform_lay);

		titleText = (TextView) findViewById(R.id.fresh_detail_activity_title_tv);
		commentImg = (ImageView) findViewById(R.id.fresh_detail_activity_comment);

		rootLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_lay);
		listView = (ListView) findViewById(R.id.fresh_detail_activity_lv);
		emptyText = (TextView) findViewById(R.id.fresh_detail_activity_emptyText);
		createdOnText = (TextView) findViewById(R.id.fresh_detail_activity_tvCreatedOn);
		// Scrolls the page back to the top once the views are bound.
		scrollView.smoothScrollTo(0, 0);

		moreMenuLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_more_bg_lay);

		rewardLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_reward_lay);

		goldRewardButton = (RelativeLayout) findViewById(R.id.fresh_detail_activity_gold_reward);
		rewardListLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_reward_layout);
		goldRewardImg = (ImageView) findViewById(R.id.fresh_detail_activity_gold_reward_img);
		reportTime = (TextView) findViewById(R.id.fresh_detail_activity_report_time);
		sumUpLabel = (TextView) findViewById(R.id.fresh_detail_activity_sum_up);
		sumUpContent = (AtAndFaceTextView) findViewById(R.id.fresh_detail_activity_sum_up_content);
		planLabel = (TextView) findViewById(R.id.fresh_detail_activity_plan);
		planContent = (AtAndFaceTextView) findViewById(R.id.fresh_detail_activity_plan_content);

		goldRewardValue = (TextView) findViewById(R.id.fresh_detail_activity_gold_reward_value);
		goldRewardLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_gold_reward_layout);
		endTimeLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_end_time_layout);
		endTimeText = (TextView) findViewById(R.id.fresh_detail_activity_end_time);
		voteButton = (TextView) findViewById(R.id.fresh_detail_activity_vote_btn);
		reportApproverLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_item_report_approver);
		approverNameText = (TextView) findViewById(R.id.fresh_detail_activity_item_user_tv);
		approvalStateText = (TextView) findViewById(R.id.fresh_detail_activity_item_state);
		voteOptionList = (NoScrollListView) findViewById(R.id.fresh_detail_activity_vote_option_no_scroll_list_view);
		voteUsersLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_vote_users_layout);
		goldGainerLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_gold_gainer_layout);
		goldGainerText = (TextView) findViewById(R.id.fresh_detail_activity_gold_gainer_tv);
		notVoteLabel = (TextView) findViewById(R.id.fresh_detail_activity_not_vote_users_label);
		notVoteValue = (TextView) findViewById(R.id.fresh_detail_activity_not_vote_users_value);
		votedLabel = (TextView) findViewById(R.id.fresh_detail_activity_voted_users_label);
		votedValue = (TextView) findViewById(R.id.fresh_detail_activity_voted_users_value);
		voteUsersEmptyText = (TextView) findViewById(R.id.fresh_detail_activity_vote_users_empty_tv);

		personnelCountLabel = (TextView) findViewById(R.id.fresh_detail_activity_item_state_personnel_num_label);
		personnelLayout = (RelativeLayout) findViewById(R.id.fresh_detail_activity_item_state_personnel_layout);
		noticeEndTime = (TextView) findViewById(R.id.fresh_detail_activity_notice_end_time);
		statisticsItemsLayout = (LinearLayout) findViewById(R.id.fresh_detail_activity_report_statistics_items_layout);
		reportLastViewText = (TextView) findViewById(R.id.fresh_detail_activity_report_statistics_items_reportLastView);
	}

	/**
	 * view控件绑定监听事件
	 */
	private void bindClickListeners() {
		// Every view here reports to this activity's onClick, which switches on the view id; a
		// view added here needs a matching case there.
		commentImg.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		backImg.setOnClickListener(this);
		editImg.setOnClickListener(this);
		likeIcon.setOnClickListener(this);
		moreCountText.setOnClickListener(this);
		likeBgLayout.setOnClickListener(this);
		commentBgLayout.setOnClickListener(this);
		moreMenuLayout.setOnClickListener(this);
		owningUserText.setOnClickListener(this);
		headImg.setOnClickListener(this);

		moreLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		likeCountText.setOnClickListener(this);
		likeLayout.setOnClickListener(this);
		rewardLayout.setOnClickListener(this);
		goldRewardButton.setOnClickListener(this);
		personnelCountLabel.setOnClickListener(this);
		approverNameText.setOnClickListener(this);
		goldGainerText.setOnClickListener(this);
	}

    /** 加载动态详情，并按动态类型展示对应的内容*/
	private void loadActivityDetail() {
		// The loading dialog is shown before the request and dismissed in both branches of the
		// reply.
		DialogUtils.createLoadingDialog(this).show();
		RequestParams reqParam = new RequestParams();
		reqParam.put("firstResult", "0");
		reqParam.put("maxResults", "999");
		reqParam.put("entityName", activityEntityName);
		reqParam.put(
				"fieldNames",
				"location@@@content@@@createdOn@@@modifiedOn@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@reminderTime@@@owningUser@@@isPrivate@@@endTime@@@beginTime@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData@@@tags@@@createdBy@@@reminderMinutes@@@accountId.shortName@@@owningUser@@@goldRewardCount@@@deadline@@@freshType@@@askRewardValue@@@askRewardUser@@@voteOptions@@@voteType@@@voteMultLimit@@@votePrivate@@@voteDeadline@@@noticeIsReceipt@@@noticeDeadline@@@reportApprover@@@reportStartTime@@@reportEndTime@@@reportStatus@@@askUserAndUnit@@@voteUserAndUnit@@@voteSuccessUserAndUnit@@@noticeUserAndUnit@@@noticeReceiptUserAndUnit@@@noticeReadUserAndUnit@@@noticeDeadlineSel@@@reportTimeSel");
		reqParam.put("entityId", activityId);
		reqParam.put(
				"criteria",
				String.format(" (activityId='%s') order by createdOn desc ",
						activityId));

		HttpUtils.post("mobileApp/queryListView", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
							DialogUtils.dismissLoadingDialog();
						} else {
							DialogUtils.dismissLoadingDialog();
							LogUtils.log("response", content);
							listData = JsonUtils.toDynamicListViewEntity(content);
							// A null result or an empty row list is treated as no access or a
							// deleted record, and the screen closes.
							if (listData != null && (listData.getData() != null
									&& listData.getData().size() >= 1)) {
								// DynamicLayoutBinder receives the whole result, the id prefix
								// "fresh_detail_activity_" and the root layout; the code below
								// then fills the type-specific parts by hand.
								DynamicLayoutBinder.bind(listData, "fresh_detail_activity_", rootLayout);
								Map<String, String> detail = listData.getData().get(0);
								modifiedOn = detail.get("modifiedOn");
								// Media fields go through StringUtils.replaceSeparator with "|||"
								// and are split later on FileDownloader.SEPARATOR_REGEX. Each URL
								// list must split to the same length as its size or duration list,
								// because both are read by the same index.
								String voiceUrls = StringUtils.replaceSeparator(detail.get("voiceFileUrl"), "|||");
								String photoUrls = StringUtils.replaceSeparator(detail.get("photoFileUrl"), "|||");
								String attachUrls = StringUtils.replaceSeparator(detail.get("attachmentFileUrl"), "|||");
								String tags = detail.get("tags");
								String sharingAt = detail.get("sharingAt");
								String detailContent = detail.get("content");
								String myAvatar = detail.get("myAvatar");
								String locationData = detail.get("locationData");
								String location = detail.get("location");
								ownerId = detail.get("owningUser-value");
								String attachSizes = StringUtils.replaceSeparator(detail.get("attachmentFileSizes"), "|||");
								String voiceDurations = StringUtils.replaceSeparator(detail.get("voiceDurations"), "|||");
								String reportStartTime = detail.get("reportStartTime");
								String reportEndTime = detail.get("reportEndTime");
								String askRewardValue = detail.get("askRewardValue");
								String voteDeadline = detail.get("voteDeadline");
								String noticeDeadline = detail.get("noticeDeadline");
								String reportApprover = detail.get("reportApprover");
								approverId = detail.get("reportApprover-value");
								String reportStatus = detail.get("reportStatus");
								String voteOptions = detail.get("voteOptions");
								String voteMultLimit = detail.get("voteMultLimit");
								String askRewardUser = detail.get("askRewardUser");
								String votePrivate = detail.get("votePrivate");
								String voteUserAndUnit = detail.get("voteUserAndUnit");
								String voteUserAndUnitValue = detail.get("voteUserAndUnit-value");
								String voteSuccessUserAndUnit = detail.get("voteSuccessUserAndUnit");
								String voteSuccessUserAndUnitValue = detail.get("voteSuccessUserAndUnit-value");
								String noticeReceiptUserAndUnit = detail.get("noticeReceiptUserAndUnit");
								String noticeReadUserAndUnit = detail.get("noticeReadUserAndUnit");
								rewardUserId = detail.get("askRewardUser-value");
								// The raw content is shown as the main text first; for report
								// types it is replaced below by the parsed sumUp part.
								sumUpContent.setContentText(detailContent, sharingAt);
								// freshType is stored so the menus in onClick and showCommentMenu
								// can check it; the switch picks the title resource and shows the
								// section for that type.
								int type = Integer.parseInt(detail.get("freshType"));
								freshType = type;
								int titleRes;
								switch (type) {
									case 0:
										titleRes = R.string.share;
										break;
									case 1:
										// Q&A: the reward panel appears only when there is a
										// reward value, and the winner line only when
										// askRewardUser-value is also set. For example, value "10"
										// with no winner shows the panel without a winner.
										if (!TextUtils.isEmpty(askRewardValue)) {
											goldRewardValue.setText(askRewardValue);
											goldRewardLayout.setVisibility(View.VISIBLE);
											if (!TextUtils.isEmpty(rewardUserId)) {
												goldGainerLayout.setVisibility(View.VISIBLE);
												goldGainerText.setText(askRewardUser);
											}
										}
										titleRes = R.string.questions_and_answers;
										break;
									case 2: {
										endTimeLayout.setVisibility(View.VISIBLE);
										voteButton.setVisibility(View.VISIBLE);
										voteOptionList.setVisibility(View.VISIBLE);
										// Vote: the user counts as having voted when their id
										// appears in voteSuccessUserAndUnit-value, and
										// setupVoteList then disables the button. voteType is the
										// adapter's third argument and voteMultLimit, parsed as an
										// int, is the largest number of options allowed.
										voteButton.setTag(activityId);
										setupVoteList(JsonUtils.fromJson(voteOptions,
												new TypeToken<List<FreshVoteOptionEntity>>() {}),
												voteOptionList, detail.get("voteType"),
												Integer.parseInt(voteMultLimit),
												voteSuccessUserAndUnitValue.indexOf(WiseApplication.getCompanyId()) > -1,
												voteButton);
										// Names arrive comma separated. Voters are shown joined by
										// "、", and non-voters are the participants that
										// filterNames does not find in the voted string.
										String votedNames = voteSuccessUserAndUnit.replace(",", "、");
										String notVotedNames = filterNames(voteUserAndUnit, voteSuccessUserAndUnit, false);
										personnelLayout.setVisibility(View.VISIBLE);
										// 匿名投票时，只有发起人能看到投票人员
										if (!"0".equals(votePrivate)
												&& !ownerId.equals(WiseApplication.getCompanyId())) {
											notVoteLabel.setVisibility(View.GONE);
											notVoteValue.setVisibility(View.GONE);
											votedLabel.setVisibility(View.GONE);
											votedValue.setVisibility(View.GONE);
											voteUsersEmptyText.setVisibility(View.VISIBLE);
										} else {
											if (TextUtils.isEmpty(notVotedNames)) {
												notVoteLabel.setVisibility(View.GONE);
												notVoteValue.setVisibility(View.GONE);
											} else {
												notVoteLabel.setVisibility(View.VISIBLE);
												notVoteValue.setVisibility(View.VISIBLE);
												notVoteLabel.setText(R.string.did_not_vote);
												notVoteValue.setText(notVotedNames);
											}
											if (TextUtils.isEmpty(votedNames)) {
												votedLabel.setVisibility(View.GONE);
												votedValue.setVisibility(View.GONE);
											} else {
												votedLabel.setVisibility(View.VISIBLE);
												votedValue.setVisibility(View.VISIBLE);
												votedLabel.setText(R.string.voted);
												votedValue.setText(votedNames);
											}
										}
										// The ratio counts items in the comma-separated id lists
										// with countOccurrences. For example, voted "u1,u2" out of
										// "u1,u2,u3" fills the format with 2 and 3.
										personnelCountLabel.setText(String.format(getResources()
												.getString(R.string.has_voted_personnel_proportion),
												countOccurrences(voteSuccessUserAndUnitValue, ","),
												countOccurrences(voteUserAndUnitValue, ",")));
										// Shows the vote deadline through the ending_on_time
										// format string.
										endTimeText.setText(String.format(getResources()
												.getString(R.string.ending_on_time), voteDeadline));
										titleRes = R.string.vote;
										break;
									}
									case 3: {
										titleRes = R.string.notice;
										// Notice: readers come from noticeReadUserAndUnit, and the
										// rest of noticeReceiptUserAndUnit are listed as not yet
										// receipted. With no receipt list, only the count label is
										// hidden.
										String receiptNames = noticeReadUserAndUnit.replace(",", "、");
										String noReceiptNames = filterNames(noticeReceiptUserAndUnit, noticeReadUserAndUnit, false);
										personnelLayout.setVisibility(View.VISIBLE);
										if (TextUtils.isEmpty(noticeReceiptUserAndUnit)) {
											personnelCountLabel.setVisibility(View.GONE);
										} else {
											personnelCountLabel.setVisibility(View.VISIBLE);
											personnelCountLabel.setText(String.format(getResources()
													.getString(R.string.has_check_personnel_proportion),
													countOccurrences(noticeReadUserAndUnit, ","),
													countOccurrences(noticeReceiptUserAndUnit, ",")));
											if (TextUtils.isEmpty(receiptNames)) {
												votedLabel.setVisibility(View.GONE);
												votedValue.setVisibility(View.GONE);
											} else {
												votedLabel.setText(R.string.have_receipt);
												votedValue.setText(receiptNames);
											}
											if (TextUtils.isEmpty(noReceiptNames)) {
												notVoteLabel.setVisibility(View.GONE);
												notVoteValue.setVisibility(View.GONE);
											} else {
												notVoteLabel.setText(R.string.no_receipt);
												notVoteValue.setText(noReceiptNames);
											}
										}
										noticeEndTime.setText(String.format(getResources()
												.getString(R.string.ending_on_time), noticeDeadline));
										break;
									}
									case 4:
									case 5:
									case 6: {
										if (type == 4) {
											titleRes = R.string.week_report;
										} else if (type == 5) {
											titleRes = R.string.month_report;
										} else {
											titleRes = R.string.day_report;
										}
										// Reports: the content is JSON parsed into
										// FreshReportContent. Its sumUp and plan parts each get
										// their own label and text, and each pair is hidden when
										// its part is empty.
										FreshReportContent reportContent = JsonUtils.fromJson(detailContent,
												new TypeToken<FreshReportContent>() {});
										planContent.setVisibility(View.VISIBLE);
										sumUpLabel.setVisibility(View.VISIBLE);
										planLabel.setVisibility(View.VISIBLE);
										reportTime.setVisibility(View.VISIBLE);
										reportApproverLayout.setVisibility(View.VISIBLE);
										if (TextUtils.isEmpty(reportContent.getSumUp())) {
											sumUpContent.setVisibility(View.GONE);
											sumUpLabel.setVisibility(View.GONE);
										} else {
											sumUpContent.setVisibility(View.VISIBLE);
											sumUpLabel.setVisibility(View.VISIBLE);
											sumUpLabel.setText(getSummaryLabel(type, true));
											sumUpContent.setContentText(reportContent.getSumUp(), sharingAt);
										}
										if (TextUtils.isEmpty(reportContent.getPlan())) {
											planContent.setVisibility(View.GONE);
											planLabel.setVisibility(View.GONE);
										} else {
											planContent.setVisibility(View.VISIBLE);
											planLabel.setVisibility(View.VISIBLE);
											planLabel.setText(getSummaryLabel(type, false));
											planContent.setContentText(reportContent.getPlan(), sharingAt);
										}
										approverNameText.setText(reportApprover);
										// "0".endsWith(reportStatus) holds for status "0", which
										// gets the pending look; any other status, such as "1",
										// gets the commented look.
										if ("0".endsWith(reportStatus)) {
											approvalStateText.setText(R.string.did_not_comment_to);
											approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
										} else {
											approvalStateText.setText(R.string.have_comments);
											approvalStateText.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
										}
										// Shows the first ten characters of the start and end
										// times joined by " ~ ", so both values must be at least
										// ten characters long.
										reportTime.setText(reportStartTime.substring(0, 10) + " ~ " + reportEndTime.substring(0, 10));
										// Statistics are fetched only for report types;
										// loadReportStatistics returns without a request for any
										// other type.
										loadReportStatistics(type);
										break;
									}
									default:
										titleRes = -1;
										break;
								}
								// The same title resource goes to both the type label and the top
								// title.
								systemCodeText.setText(titleRes);
								titleText.setText(titleRes);
								if (photoUrls != null && !"".equals(photoUrls)) {
									photoGrid.setVisibility(View.VISIBLE);
									// Photos only need their URLs; attachments and voices below
									// also need non-empty size or duration lists.
									String[] pUrls = photoUrls.split(FileDownloader.SEPARATOR_REGEX);
									showPhotos(pUrls, photoGrid);
								}
								if (attachUrls != null && !"".equals(attachUrls)
										&& attachSizes != null && !"".equals(attachSizes)) {
									attachGrid.setVisibility(View.VISIBLE);
									String[] aUrls = attachUrls.split(FileDownloader.SEPARATOR_REGEX);
									String[] aSize = attachSizes.split(FileDownloader.SEPARATOR_REGEX);
									addAttachments(aUrls, aSize, attachGrid);
								}
								if (voiceUrls != null && !"".equals(voiceUrls)
										&& voiceDurations != null && !"".equals(voiceDurations)) {
									voiceGrid.setVisibility(View.VISIBLE);
									String[] vUrls = voiceUrls.split(FileDownloader.SEPARATOR_REGEX);
									String[] vDuration = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
									addVoices(vUrls, vDuration, voiceGrid);
								}
								if (createdOnText != null && !createdOnText.equals("")) {
									// setDateText shows modifiedOn here and hides the view when
									// that value is empty.
									setDateText(createdOnText, modifiedOn);
								}
								// The tag row follows the tags field; tagsText itself is handled
								// separately by setVisibilityIfPresent below.
								if (!"".equals(tags) && tags != null) {
									tagsLayout.setVisibility(View.VISIBLE);
								} else {
									tagsLayout.setVisibility(View.GONE);
								}
								// The location icon, the visit row and the location text are each
								// shown only when the record's "location" field has text.
								setVisibilityIfPresent(signInIcon, "location", listData);
								setVisibilityIfPresent(visitLayout, "location", listData);
								setVisibilityIfPresent(locationText, "location", listData);
								setVisibilityIfPresent(tagsText, "tags", listData);
								// Also sets the map click on the visit row and shows the file area
								// for each media kind that is present.
								setupLocationAndMedia(voiceUrls, photoUrls, attachUrls, locationData, location);
								// Counts and like status are requested only after a detail row
								// arrived, so a deleted record triggers neither query.
								loadCounts();
								loadLikeStatus();
								loadAvatar(myAvatar, headImg);
							} else {
								// The message is shown, then the screen finishes.
								ToastUtils.show(FreshDetailActivity.this,
										getString(R.string.no_access_or_record_has_been_deleted));
								finish();
							}
						}
					}
				});
	}


	/**
	 * 统计逗号分隔的人数
	 */
	private int countOccurrences(String src, String findStr) {
		// Returns how many items a findStr-separated list holds: zero for empty input, otherwise
		// one plus the number of separators. For example, "a,b,c" gives 1 + 2 = 3. Moving index
		// one past each match restarts the search after it.
		int count = 0;
		if (!TextUtils.isEmpty(src)) {
			int index = 0;
			count = 1;
			while ((index = src.indexOf(findStr, index)) != -1) {
				index = index + 1;
				count++;
			}
		}
		return count;
	}

	/**
	 * 从参与人名字中筛选出包含或不包含在compare中的名字，用、连接
	 * @param str  逗号分隔的参与人名字
	 * @param compare 用来比对的名字
	 * @param isApprove True：保留包含在compare中的名字，False：保留不包含在compare中的名字
	 */
	private String filterNames(String str, String compare, boolean isApprove) {
		StringBuffer reportNotSignInButtonList = new StringBuffer();
		// Each item is trimmed, then kept or dropped by a substring test against compare. For
		// example, str "A, B, C", compare "A,C" and isApprove false keep only "B".
		String[] notSplit = str.split(",");
		for (String item : notSplit) {
			item = item.trim();
			if (isApprove) {
				if (compare.indexOf(item) > -1) {
					reportNotSignInButtonList.append(item).append("、");
				}
			} else {
				if (compare.indexOf(item) == -1) {
					reportNotSignInButtonList.append(item)
					.append("、");
				}
			}
		}
		// Each kept name was followed by "、"; deleting the final character leaves "B" for one name
		// and an empty string for none.
		if(reportNotSignInButtonList.length()>0){
			reportNotSignInButtonList.delete(reportNotSignInButtonList.length()-1, reportNotSignInButtonList.length());
		}
		return reportNotSignInButtonList.toString();
	}

    /**报告中总结或计划的标题*/
	private int getSummaryLabel(int showValue, boolean forLastSummary) {
		// Picks the summary label (forLastSummary true) or the plan label for report types 4, 5
		// and 6; any other type gives -1.
		int summaryLabel;
		switch (showValue) {
			case 5:
				summaryLabel = forLastSummary ? R.string.last_month_summary
						: R.string.this_month_plan;
				break;
			case 4:
				summaryLabel = forLastSummary ? R.string.last_week_summary
						: R.string.this_week_plan;
				break;
			case 6:
				summaryLabel = forLastSummary ? R.string.today_summary
						: R.string.tomorrow_plan;
				break;
			default:
				summaryLabel = -1;
				break;
		}
		return summaryLabel;
	}

	/**
	 * 隐藏点赞、更多、点评和打赏的图标
	 */
	private void hideAllIcons() {
		// Every list loader calls this first and then shows its own icon, so at most one of these
		// four indicator icons is visible.
		likeImg.setVisibility(View.GONE);
		moreIcon.setVisibility(View.GONE);
		commentIcon.setVisibility(View.GONE);
		goldRewardImg.setVisibility(View.GONE);
	}

	/**
	 * 设置投票选项列表
	 * @param voteOptions  投票选项
	 * @param voteOptionList 选项listView
	 * @param userIds 投票类型
	 * @param maxVoteNumber 最多可选的选项数
	 * @param hasAuthority 当前用户是否已投票
	 * @param voteButton 投票按钮
	 */
	private void setupVoteList(List<FreshVoteOptionEntity> voteOptions,
							   NoScrollListView voteOptionList, String userIds,
							   int maxVoteNumber, boolean hasAuthority,
							   TextView voteButton) {
		// The adapter is the list's item click listener and, while voting is still open, also the
		// vote button's click listener; it reports back through onVoteChanged.
		final FreshVoteListAdapter adapter = new FreshVoteListAdapter(this,
				voteOptions, userIds, maxVoteNumber, hasAuthority, this);
		voteOptionList.setAdapter(adapter);
		voteOptionList.setOnItemClickListener(adapter);

		// hasAuthority true means the current user already voted: the button is disabled, reads
		// "已投票" and gets no listener.
		if (hasAuthority) {
			voteButton.setEnabled(false);
			voteButton.setText("已投票");
		} else {
			voteButton.setEnabled(true);
			voteButton.setText("投票");
			voteButton.setOnClickListener(adapter);
		}
	}

	/**
	 * 展示附件列表
	 * @param aUrls 附件的网络地址
	 * @param aSize 附件的大小
	 * @param fileGird 包含附件的Linearlayout
	 */
	private void addAttachments(String[] aUrls, String[] aSize,
								LinearLayout fileGird) {
		if (fileGird != null) {
			// Clearing first lets a rebuilt comment row or a reloaded detail add its attachments
			// again without duplicates.
			fileGird.removeAllViews();
		}
		for (int i = 0; i < aUrls.length; i++) {
			AttachView attachView = new AttachView(this);
			attachView.setAttachUrl(aUrls[i]);
			// aSize[i] is parsed as a long and paired by index with aUrls[i].
			attachView.setFileSize(Long.parseLong(aSize[i]));
			// A tap reads the URL back from the tapped AttachView and downloads it.
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = ((AttachView) v).getAttachUrl();
					downloadAttachment(url);
				}
			});
			fileGird.addView(attachView);
		}
	}

	/**
	 * 展示语音列表
	 * @param aUrls 语音的网络地址
	 * @param aDuration 语音的时长
	 * @param fileGird 包含语音的Linearlayout
	 */
	private void addVoices(String[] aUrls, String[] aDuration,
						   LinearLayout fileGird) {
		if (fileGird != null) {
			fileGird.removeAllViews();
		}
		for (int i = 0; i < aUrls.length; i++) {
			// voiceView is final so that each click handler plays and animates its own item.
			final VoiceView voiceView = new VoiceView(this);
			voiceView.setVoiceDuration(aDuration[i]);
			voiceView.setVoiceUrl(aUrls[i]);
			voiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = voiceView.getVoiceUrl();
					loadCachedImage(url, voiceView.getIconImg());
				}
			});
			fileGird.addView(voiceView);
		}
	}

	/**
	 * 播放语音，本地没有缓存时先下载
	 * @param url 语音的网络地址
	 * @param voiceIcon 语音条目内的录音icon
	 */
	private void loadCachedImage(String url, ImageView voiceIcon) {
		// A copy cached under "tempVoice" plays at once; otherwise the file is downloaded into
		// that cache and played from the returned path.
		String cachedPath = StorageUtils.getCachedFilePath("tempVoice", url);
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(voiceIcon);
		}

		// A new ImageCallback is made on each tap so the tapped item's icon is animated, while
		// voicePlayer stays the instance created first.
		imageCallback = new ImageCallback(voiceIcon);
		if (cachedPath != null) {
			voicePlayer.play(cachedPath, imageCallback);
		} else {

			FileDownloader.download(this, url, "tempVoice", null,
					new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] fileData, String filePath) {

							voicePlayer.play(filePath, imageCallback);
						}
					}, null, null, false, null);

		}
	}

	/**
	 * 展示图片
	 * @param pUrls 图片网络地址的集合
	 * @param photoGrid 包含图片的容器GridView
	 */
	private void showPhotos(String[] pUrls, GridView photoGrid) {
		// Each call builds a fresh adapter; tapping a photo opens EventBigImgsActivity with the
		// full URL array and the tapped position.
		EventListPhotoGridViewAdapter adapter1 = new EventListPhotoGridViewAdapter(
				this, pUrls);

		photoGrid.setAdapter(adapter1);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
				Intent intent = new Intent(FreshDetailActivity.this,
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", pUrls);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设置日期文字，为空就隐藏
	 * @param showView 显示日期的控件
	 * @param showDateStr 日期字符串
	 */
	private void setDateText(TextView showView, String showDateStr) {
		if (showDateStr != null && !"".equals(showDateStr)) {
			showView.setVisibility(View.VISIBLE);
			// The character at index 10 and the whole string are passed to DateUtils.setDateText,
			// so the date must be at least 11 characters long.
			String testData = showDateStr.substring(10, 11);
			DateUtils.setDateText(showView, showDateStr, testData);
		} else {
			showView.setText("");
			showView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示头像：头像地址和ImageView
	 */
	private void loadAvatar(String url, ImageView view) {
		if (url != null && !"".equals(url)) {
			// The view is tagged with the cache key of the URL before ImageLoader loads it;
			// default_avatar serves as both placeholder and error image.
			view.setTag(FileDownloader.getCacheKey(url));
			ImageLoader.loadImage(this, view, url,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			view.setImageResource(R.drawable.default_avatar);
		}
	}

	/**
	 * 设置地点和附件区域
	 * @param voUrls 语音的网络地址
	 * @param phUrls 图片的网络地址
	 * @param aUrls 附件的网络地址
	 * @param point 经纬度
	 * @param address 地址
	 */
	private void setupLocationAndMedia(String voUrls, String phUrls,
									   String aUrls, final String point, final String address
	) {
		// Coordinates win over the address. locationData written as "longitude,latitude", e.g.
		// "121.4,31.2", opens the map with CoordinateSearch and both parts as floats; an empty
		// value searches by the address text instead.
		visitLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String searchType = "";
				String aaddress = null;
				String longitude = null;
				String latitude = null;
				if (point != null && !"".equals(point)) {
					longitude = point.split(",")[0];
					latitude = point.split(",")[1];
					searchType = "CoordinateSearch";
				} else {
					aaddress = address;
					searchType = "AddressSearch";
				}
				Intent intent = new Intent(FreshDetailActivity.this,
						ShowAddressOnMapActivity.class);
				if (searchType.equals("CoordinateSearch")) {
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
				} else {
					intent.putExtra("address", aaddress);
				}
				intent.putExtra("searchType", searchType);
				FreshDetailActivity.this.startActivity(intent);
				ActivityTransitions.enter(FreshDetailActivity.this);
			}});

		// The shared file area is shown whenever any of voice, photo or attachment URLs is
		// present.
		if (voUrls != null && !"".equals(voUrls)) {
			this.fileInformLayout.setVisibility(View.VISIBLE);
			this.voiceGrid.setVisibility(View.VISIBLE);
		}
		if (phUrls != null && !"".equals(phUrls)) {
			this.fileInformLayout.setVisibility(View.VISIBLE);
			this.photoGrid.setVisibility(View.VISIBLE);
		}
		if (aUrls != null && !"".equals(aUrls)) {
			this.fileInformLayout.setVisibility(View.VISIBLE);
			this.attachGrid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 为控件设置显示或隐藏：字段有值就显示，否则隐藏
	 * @param control 待设置的控件
	 * @param value 字段名
	 * @param listData listData中存储的字段值
	 */
	private void setVisibilityIfPresent(View control, String value,
										DynamicListViewJsonEntity listData) {
		// Reads the named field from the first row of the given result; callers pass the detail
		// result, which must hold at least one row.
		String itemValue = listData.getData().get(0).get(value);
		if (itemValue != null && !"".equals(itemValue)) {
			control.setVisibility(View.VISIBLE);
		} else {
			control.setVisibility(View.GONE);
		}
	}


	/**
	 * 通过下载附件的网络地址来下载服务器中的附件 downloadPath
	 * @param downloadPath file url on server-side
	 */
	private void downloadAttachment(String downloadPath) {
		// Downloads into "tempAttachment". The progress dialog is created on the first progress
		// callback, dismissed on success or failure, and the saved file is opened at once.
		FileDownloader.download(this, downloadPath,
				"tempAttachment", null, new DownloadSuccessCallback() {
					@Override
					public void onSuccess(byte[] bytes, String savePath) {
						// Setting the field back to null lets the next download create a fresh
						// dialog.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						openFile(savePath, true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] downloadJson, Throwable throwable) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						ToastUtils.show(FreshDetailActivity.this,
								getString(R.string.download_fail));
					}
				}, new UploadProgressListener() {
					@Override
					public void onProgress(int bytesUploaded, int totalBytesToUpload) {
						if (progressDialog == null) {
							progressDialog = DialogUtils.showProgressDialog(FreshDetailActivity.this, false);
						}
					}
				}, false, null);
	}

	/**
	 * 打开文件
	 * @param path 文件路径
	 */
	private void openFile(String path, boolean openNow) {
		// Hands the saved path and openNow to AttachmentOpener.
		AttachmentOpener attachmentOpener = new AttachmentOpener(this);
		attachmentOpener.open(this, path, openNow);

	}

	/**
	 * Deletes the whole record by id. On success it sets result 5008 with activityId in the data,
	 * then leaves through onBackPressed with the exit transition.
	 */
	private void deleteActivity() {

		RequestParams reqParam = new RequestParams();
		reqParam.put("entityId", activityId);
		HttpUtils.post("mobileApp/delete",reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							Intent aIntent = new Intent();
							aIntent.putExtra("activityId", activityId);
							setResult(5008,
									aIntent);
							onBackPressed();
							ActivityTransitions.exit(FreshDetailActivity.this);
						}
					}
				});
	}


	/**
	 * Handles every click registered in bindClickListeners by view id; BaseActivity.onClick runs
	 * first.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		super.onClick(v);

		int id = v.getId();
		switch (id) {
			case R.id.fresh_detail_activity_back_img:
				// The top back image returns 5009 only when something changed on this screen, then
				// finishes.
				if (needsRefresh) {
					setResult(5009);
				}
				finish();
				break;

			case R.id.fresh_detail_activity_head:
				openUserHomePage(ownerId);
				break;
			case R.id.fresh_detail_activity_tvOwningUser:
				openUserHomePage(ownerId);
				break;

			case R.id.fresh_detail_activity_gold_gainer_tv:
				openUserHomePage(rewardUserId);
				break;

			case R.id.fresh_detail_activity_item_user_tv:
				openUserHomePage(approverId);
				break;

			// Tapping the participant count toggles the panel with the voted and not-voted names.
			case R.id.fresh_detail_activity_item_state_personnel_num_label:
				if (voteUsersLayout.getVisibility() == View.VISIBLE) {
					voteUsersLayout.setVisibility(View.GONE);
				} else {
					voteUsersLayout.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.fresh_detail_activity_like_lay:
				showLikes();

				break;
			case R.id.fresh_detail_activity_assemble:
				showLikes();
				break;
			case R.id.fresh_detail_activity_likeCount:
				showLikes();
				break;
			case R.id.fresh_detail_activity_reward_lay:
				loadGoldRewards();
				break;
			case R.id.fresh_detail_activity_comment_lay:
				showComments();
				break;
			case R.id.fresh_detail_activity_comment:
				showComments();
				break;
			case R.id.fresh_detail_activity_more_lay:
				showMoreMenu(v);
				break;
			case R.id.fresh_detail_activity_more:
				showMoreMenu(v);
				break;
			case R.id.fresh_detail_activity_moreCount:
				showMoreMenu(v);
				break;
			// Reopens EventShareActivity with the last chosen targets; the choice comes back as
			// request 1019 in onActivityResult.
			case R.id.event_comment_share_img:
				Intent aIntent = new Intent(this, EventShareActivity.class);
				aIntent.putExtra("shareType", "NewEventShare");
				aIntent.putExtra("userIdsList", userIdsList);
				aIntent.putExtra("bizUnitIdsList", bizUnitIdsList);
				aIntent.putExtra("displayNameList", displayNameList);
				aIntent.putExtra("bizUnitNameList", bizUnitNameList);
				startActivityForResult(aIntent,
						1019);
				ActivityTransitions.enter(this);
				break;
			case R.id.fresh_detail_activity_gold_reward:
				// Reads the activity, pool and balance values from goldReward as filled by
				// loadGoldRewards; poolIsAvailable is added only when a pool id exists. Result
				// 4070 with RESULT_OK reloads counts and rewards.
				Intent intent = new Intent(this, GoldRewardActivity.class);
				intent.putExtra("activityId", goldReward.getActivityId());
				intent.putExtra("uncapped", goldReward.isNOT_MAX());
				intent.putExtra("goldPool", goldReward.getUserGoldPoolLeft());
				intent.putExtra("accountBalance", goldReward.getUserGoldValue());
				intent.putExtra("userName", owningUserText.getText().toString());
				if (goldReward.getUserGoldPoolId() != null) {
					intent.putExtra("poolIsAvailable", true);
				}
				startActivityForResult(intent,4070);
				ActivityTransitions.enter(this);
				break;
			case R.id.fresh_detail_activity_like_bg_lay:
				// 500毫秒内的重复点击不处理
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastClickTime) > 500) {
					this.toggleLike();
				}
				// lastClickTime is updated even for an ignored tap. Taps at t, t+400 and t+800 ms
				// therefore toggle once, while taps at t and t+600 ms toggle twice.
				lastClickTime = currentTime;

				break;
			case R.id.fresh_detail_activity_comment_bg_lay:
				openCommentDialog(null);
				break;
			case R.id.fresh_detail_activity_more_bg_lay:
				// The menu is rebuilt on every tap, and vote posts (freshType 2) get no edit
				// entry. The listener compares the chosen label with the same string resources and
				// checks the matching can* flag.
				menuItems = new ArrayList<String>();
				if (freshType != 2) {
					menuItems.add(getString(R.string.event_view_graph_activity_edit_event));
				}

				menuItems.add(getString(R.string.event_view_graph_activity_edit_delete));
				QuickActionPopup.show(v.getContext(), v,
						menuItems, null, new com.popup.menu.listener.ItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View item,
										  int position, long row) {
								String action = menuItems.get(position);
								if (action.equals(getString(R.string.event_view_graph_activity_edit_event))) {
									// Edit opens FreshEditActivity for request 5006; a 5007 result
									// reloads the detail.
									if (canEdit){
										Intent aIntent = new Intent(
												FreshDetailActivity.this,
												FreshEditActivity.class);
										aIntent.putExtra("activityId", activityId);
										startActivityForResult(aIntent,
												5006);
										ActivityTransitions.enter(FreshDetailActivity.this);
									}else {
										ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
									}

								} else if (action.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
									if (canDelete) {
										showDeleteConfirm("eventViewItem", null, null, null);
									}else {
										ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
									}

								}else if (action.equals(getString(R.string.share))) {
									if (canShare) {
										openShareActivity();
									}else {
										ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
									}
								}
							}
						});
				break;
			default:
				break;
		}
	}

	/**
	 * Back-key path used by onKeyDown. It follows the same 5009 rule as the back image, but leaves
	 * through onBackPressed with the exit transition.
	 */
	private void handleBack() {
		if (needsRefresh) {
			setResult(5009);
		}
		onBackPressed();
		ActivityTransitions.exit(this);
	}

	/**
	 * Opens the home page of the given user id with the enter transition.
	 */
	private void openUserHomePage(String userId ) {
		Intent aIntent = new Intent(this, MyHomePageActivity.class);
		aIntent.putExtra("userId", userId);
		startActivity(aIntent);
		ActivityTransitions.enter(this);
	}

	/**
	 * 显示点赞列表
	 */
	private void showLikes() {
		hideAllIcons();
		likeImg.setVisibility(View.VISIBLE);
		showCount(todoCount, moreCountText);

		String likeCriteria = String.format(
				" (objectId='%s') order by createdOn asc ", activityId);

		// Ids starting with "014-" also match likes stored under the same id with "004-". For
		// example, "014-x" queries objectId '014-x' or '004-x'.
		if (activityId.startsWith("014-")) {
			likeCriteria = String
					.format(" (objectId='%s' or objectId='%s') order by createdOn asc ",
							activityId, activityId.replace("014-", "004-"));
		}

		loadLikeList("createdBy@@@createdOn", likeCriteria);
	}

	private void showMoreMenu(View v) {

		hideAllIcons();
		moreIcon.setVisibility(View.VISIBLE);
		loadReminders();

		showCount(todoCount, moreCountText);

	}

	/**
	 * "eventViewItem" deletes the whole post, and "eventRelativeItem" deletes a comment, task or
	 * reminder by id. Comments need no further flag here, while tasks and reminders also require
	 * canDelete.
	 */
	private void showDeleteConfirm(final String deleteCategory, final String id, final String entityName, final String type) {
		DialogUtils.createConfirmDialog(this, "确定删除？", null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (deleteCategory.equals("eventViewItem")) {
							deleteActivity();
						} else if (deleteCategory.equals("eventRelativeItem")) {
							// type is matched with contains, so the "comment", "task" and "remind"
							// values from loadRelatedList each select their branch.
							if (type.contains("comment")) {
								deleteRelatedItem(id,entityName,type);
							} else if (type.contains("task")) {
								if (canDelete) {
									deleteRelatedItem(id, entityName, type);
								}else {
									ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
								}

							} else if (type.contains("remind")) {
								if (canDelete) {
									deleteRelatedItem(id, entityName, type);
								}else {
									ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
								}

							}
						}
					}
				}).show();
	}

	/**
	 * Fills the shared list with reward records and head images from mobileApp/getGoldRewardList,
	 * and keeps the whole reply in goldReward for the reward button.
	 */
	private void loadGoldRewards() {
		hideAllIcons();
		goldRewardImg.setVisibility(View.VISIBLE);

		RequestParams reqParam = new RequestParams();
		reqParam.put("activityId", activityId);
		HttpUtils.post("mobileApp/getGoldRewardList",reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							// The reply is parsed straight into GoldRewardEntity, and its reward
							// list and head images feed the adapter.
							goldReward = JsonUtils
									.fromJson(content,
											new TypeToken<GoldRewardEntity>() {
											});

							GoldRewardRecordAdapter _adapter = new GoldRewardRecordAdapter(
									FreshDetailActivity.this,
									goldReward.getGoldRewardList(),
									goldReward.getUserHeadImgs());
							listView.setAdapter(_adapter);
							// rewardListLayout is hidden when the post's owning user is the
							// current user and shown otherwise; this is the only loader that can
							// show it.
							if(goldReward.getOwningUser().equals(WiseApplication.getCompanyId())){
								rewardListLayout.setVisibility(View.GONE);
							}else{
								rewardListLayout.setVisibility(View.VISIBLE);
							}
							emptyText
									.setText(R.string.event_view_graph_activity_empty_gold_reward_info);
							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	/**
	 * Queries MyLike rows with the given fields and criteria and shows them with the like item
	 * layout. The binder fills avatar and date, and DynamicListViewAdapter binds the rest through
	 * the "event_viewgraph_like_adapter_" prefix.
	 */
	private void loadLikeList(String likeFieldNames, String likeCriteria) {
		RequestParams reqParam = new RequestParams();
		reqParam.put("firstResult", "0");
		reqParam.put("maxResults", "999");
		reqParam.put("entityName", likeEntityName);
		reqParam.put("fieldNames", likeFieldNames);
		reqParam.put("criteria", likeCriteria);
		HttpUtils.post("mobileApp/queryListView", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							listData = JsonUtils
									.toDynamicListViewEntity(content);
							ItemBinder _binder = new ItemBinder() {
								@Override
								public void bindView(int position, View view,
											  ViewGroup parent, Map<String, String> data) {
									ImageView avatarImg = (ImageView) view
											.findViewById(R.id.event_viewgraph_like_adapter_head);
									TextView createdOnText = (TextView) view
											.findViewById(R.id.event_viewgraph_like_adapter_tvCreatedOn);


									String createdOn = data.get("createdOn");
									String myAvatarUrl = data.get("myAvatar");


									if (myAvatarUrl != null
											&& !myAvatarUrl.equals("")) {
										loadAvatar(myAvatarUrl, avatarImg);
									} else {
										avatarImg
												.setImageResource(R.drawable.default_avatar);
									}
									if (createdOn != null
											&& !"".equals(createdOn)) {
										String showDateStr = createdOn;
										// Same date rule as setDateText: the character at index 10
										// of createdOn goes to DateUtils with the full string.
										String testData = createdOn.substring(
												10, 11);
										DateUtils.setDateText(createdOnText, showDateStr, testData);
									}

								}
							};
							DynamicListViewAdapter _adapter = new DynamicListViewAdapter(
									FreshDetailActivity.this, listData,
									"event_viewgraph_like_adapter_",
									R.layout.event_viewgraph_like_item_adapter,
									null, null, _binder);
							listView.setAdapter(_adapter);

							// Other lists hide rewardListLayout, so it is visible only while
							// rewards are listed.
							rewardListLayout.setVisibility(View.GONE);
							emptyText
									.setText(R.string.event_view_graph_activity_empty_like_info);
							listView.setEmptyView(emptyText);

						}
					}
				});
	}

	/**
	 * Opens SendCommentActivity for request 2010. replyId holds the comment being answered, or is
	 * empty for a new top-level comment, and shareFlag passes canShare along. Without canComment
	 * only a toast is shown.
	 */
	private void openCommentDialog(String replyCommentId) {
		if (canComment) {
			Intent intent = new Intent(this, SendCommentActivity.class);
			intent.putExtra("objectId", activityId);

			intent.putExtra("replyId", replyCommentId == null ? ""
					: replyCommentId);
			intent.putExtra("noComment", "no");
			intent.putExtra("shareFlag", canShare);
			startActivityForResult(intent, 2010);
			ActivityTransitions.enter(this);
		}else {
			ToastUtils.show(this, R.string.no_privileges_show_comment);
		}
	}

	/**
	 * Opens the share screen for this post; the result returns under request 1019 and is read by
	 * onActivityResult.
	 */
	private void openShareActivity() {
		Intent aIntent = new Intent(this, EventShareActivity.class);
		aIntent.putExtra("shareType", "EventShare");
		aIntent.putExtra("activityId", activityId);
		startActivityForResult(aIntent,
				1019);
		ActivityTransitions.enter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Chooses by the cached liked flag, which changes only after the server replies; the 500 ms
	 * debounce in onClick spaces out taps while a reply is pending.
	 */
	private void toggleLike() {
		if (liked)
			cancelLike();
		else
			sendLike();
	}

	/**
	 * 点赞后的展现
	 */
	private void setLikedUi() {
		likeButton.setBackgroundResource(R.drawable.iconfont_like_blue);
		likeText.setText("已赞");
	}

	/**
	 * 取消点赞时的展现
	 */
	private void setUnlikedUi() {
		likeButton.setBackgroundResource(R.drawable.iconfont_like);
		likeText.setText("赞");
	}

	/**
	 * Creates a MyLike record for this post with flag "1" through createRelatedUrl.
	 */
	private void sendLike() {

		RequestParams reqParam = new RequestParams();
		reqParam.add("entityName", likeEntityName);

		Map<String, String> entityData = new HashMap<String, String>();
		entityData.put("objectId", activityId);
		entityData.put("flag", String.valueOf(1));

		reqParam.add("entityData", JsonUtils.toJson(entityData));

		HttpUtils.post(createRelatedUrl, reqParam,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String content) {
						if (!JsonUtils.isError(content)) {
							needsRefresh = true;
							Map<String, String> result = JsonUtils.toMap(content);
							// The new record id is kept so the like can be cancelled without
							// another query; the count goes up by one locally and the like list is
							// reloaded.
							likeId = result.get("entityId");
							likeCount += 1;
							likeCountText.setText(likeCount + "");
							showLikes();
							// markLiked is posted with runOnUiThread so the flag and the like
							// visuals change on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									markLiked();
								}
							});
						}
					}
				});
	}

	/**
	 * Sets liked and both like visuals; markUnliked below reverses all three.
	 */
	private void markLiked() {
		liked = true;
		setLikedUi();
		likeIcon
				.setImageResource(R.drawable.iconfont_like_blue);
	}

	/**
	 * Deletes the MyLike record stored in likeId. Unlike sendLike, the reply text is not
	 * inspected: any reply delivered to onSuccess lowers the count and restores the unliked look.
	 */
	private void cancelLike() {
		RequestParams reqParam = new RequestParams();
		reqParam.add("entityName", likeEntityName);
		reqParam.add("entityId", likeId);

		HttpUtils.post(deleteRelatedUrl, reqParam,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// The count never goes below zero; 0 stays 0.
						if (likeCount >= 1) {
							likeCount -= 1;
						}
						showCount(likeCount, likeCountText);
						showLikes();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								markUnliked();
							}
						});
					}
				});
	}

	private void markUnliked() {
		liked = false;
		setUnlikedUi();
		likeIcon
				.setImageResource(R.drawable.iconfont_like);
	}

	/**
	 * Re-reads activityId from the launching Intent and reloads the whole detail, used after a
	 * successful edit.
	 */
	private void reloadActivity() {
		activityId = getIntent().getStringExtra("activityId");
		loadActivityDetail();
	}

	/**
	 * Request 1019 with result 1100 rebuilds shareText. 5006 with 5007 reloads the edited detail,
	 * a 2010 result reloads counts and comments, and 4070 with RESULT_OK reloads counts and
	 * rewards. The last three also set needsRefresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1019
				&& resultCode == 1100) {
			// sb starts empty, so shareText is replaced rather than appended to.
			StringBuffer sb = new StringBuffer();
			sb.delete(0, sb.length());
			shareParam = data.getStringExtra("shareParam");
			// With a shareAllUser value the text starts "@" plus that value and a space. Each
			// display or unit name not already in the previous shareText is then added as "@name
			// ", so a previous "@A " and names [A, B] give "@B ".
			if (shareParam != null && !"".equals(shareParam)) {
				shareAllUser = data.getStringExtra("shareAllUser");
				if (shareAllUser != null && !"".equals(shareAllUser)) {
					sb.append("@" + shareAllUser + " ");
				} else {
					shareAllUser = "";
				}

				userIdsList = data.getStringArrayListExtra("userIdsList");
				displayNameList = data
						.getStringArrayListExtra("displayNameList");
				if (displayNameList.size() > 0) {
					for (String name : displayNameList) {
						if (!shareText.contains(name)) {
							sb.append("@" + name + " ");
						}
					}
				}

				bizUnitIdsList = data.getStringArrayListExtra("bizUnitIdsList");
				bizUnitNameList = data
						.getStringArrayListExtra("bizUnitNameList");
				if (bizUnitNameList.size() > 0) {
					for (String name : bizUnitNameList) {
						if (!shareText.contains(name)) {
							sb.append("@" + name + " ");
						}
					}
				}
				shareText = sb.toString();

			}
		}

		// 2010 is checked as a result code only, whatever the request code was.
		if (requestCode == 5006
				&& resultCode == 5007) {
			reloadActivity();
			needsRefresh = true;
		} else if (resultCode == 2010) {
			loadCounts();
			showComments();
			needsRefresh = true;
		} else if (requestCode == 4070 && resultCode == RESULT_OK) {
			loadCounts();
			loadGoldRewards();
			needsRefresh = true;
		}
	}


	/**
	 * Applies the same "014-"/"004-" widening as showLikes, keeps the criteria in commentCriteria
	 * and loads the Comment entity list.
	 */
	private void showComments() {
		hideAllIcons();
		commentIcon.setVisibility(View.VISIBLE);
		showCount(todoCount, moreCountText);
		commentCriteria = String.format(
				" (objectId='%s') order by createdOn asc ", activityId);

		if (activityId.startsWith("014-")) {
			commentCriteria = String
					.format(" (objectId='%s' or objectId='%s') order by createdOn asc ",
							activityId, activityId.replace("014-", "004-"));
		}

		loadRelatedList(
				commentEntityName,
				commentCriteria,
				"content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
				"comment");
	}

	/**
	 * Tasks are activities related to this one with systemTypeCode 4, oldest first.
	 */
	private void loadTasks() {
		String relativeCriteria1 = String
				.format(" (relatedActivityId='%s') and (systemTypeCode=4) "
						+ " order by createdOn asc ", activityId);
		loadRelatedList(activityEntityName, relativeCriteria1,
				relatedFieldNames, "task");
	}

	/**
	 * Uses a separate endpoint whose reply is a list of SharingHistory shown with
	 * EventShareAdapter; its rows get no click handling here.
	 */
	private void loadSharingHistory() {
		RequestParams reqParam = new RequestParams();
		reqParam.put("objectId", activityId);

		HttpUtils.post("mobileApp/getSharingHistory", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							List<SharingHistory> sharingHistories = JsonUtils
									.fromJson(content, new TypeToken<List<SharingHistory>>() {});
							EventShareAdapter shareAdapter = new EventShareAdapter(
									FreshDetailActivity.this, sharingHistories);
							listView.setAdapter(shareAdapter);
							rewardListLayout.setVisibility(View.GONE);
							emptyText
									.setText(R.string.event_view_graph_activity_empty_share_info);
							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	private void loadReminders() {
		hideAllIcons();
		moreIcon.setVisibility(View.VISIBLE);
		// Reminders are related activities whose systemTypeCode is not 3, 4, 5 or 6; the braced
		// clause is sent to the server as it stands.
		String relativeCriteria = String
				.format(" (relatedActivityId='%s') and (systemTypeCode {not in (3,4,5,6)}) order by createdOn asc ",
						activityId);
		loadRelatedList(activityEntityName, relativeCriteria, relatedFieldNames,
				"remind");
	}

	/**
	 * 点评、任务和备忘的删除
	 */
	private void deleteRelatedItem(String itemId, String entityName,
								   final String type) {
		// After the delete request, the list for the deleted item's type and the counters are
		// reloaded; the reply text is only logged.
		RequestParams reqParam = new RequestParams();
		reqParam.add("entityName", entityName);
		reqParam.add("entityId", itemId);

		HttpUtils.post(deleteRelatedUrl, reqParam, new TextResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Log.e("content", "content"+content);
				if (type.equals("comment")) {
					loadCounts();
					showComments();
				} else if (type.equals("task")) {
					loadTasks();
					loadCounts();
				} else if (type.equals("remind")) {
					loadReminders();
					loadCounts();
				}
			}
		});
	}

	private void showCommentMenu(final String itemId, final String entityName, final String type, final String createdByTrueUser) {

		// Labels serve as both key and value, and LinkedHashMap keeps them in insertion order.
		// Comments offer reply, delete on one's own comment, and reward when the current user owns
		// a Q&A post (freshType 1), did not write this comment, and no winner is set yet. Tasks
		// and reminders offer only delete.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		if (type.equals("comment")) {
			map.put(getString(R.string.event_view_graph_activity_edit_reply),
					getString(R.string.event_view_graph_activity_edit_reply));
			if (WiseApplication.getCompanyId().equals(createdByTrueUser)) {
				map.put(getString(R.string.event_view_graph_activity_edit_delete),
						getString(R.string.event_view_graph_activity_edit_delete));
			}

			// 提问者可以对他人的回答进行奖赏，且只奖赏一次
			if (
					WiseApplication.getCompanyId().equals(ownerId)
					&& !WiseApplication.getCompanyId().equals(createdByTrueUser)
					&& freshType == 1
					&& TextUtils.isEmpty(rewardUserId)
					) {
				map.put(getString(R.string.fresh_answers_reward),
						getString(R.string.fresh_answers_reward));
			}
		} else {
			map.put(getString(R.string.event_view_graph_activity_edit_delete),
					getString(R.string.event_view_graph_activity_edit_delete));
		}
		// Shows the menu with 42 passed as it stands; taps are dispatched by the tag of the tapped
		// item.
		MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, 42, map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_reply))) {
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Replying to one's own comment only shows not_allow_replay.
					if (!WiseApplication.getCompanyId().equals(createdByTrueUser)) {
						openCommentDialog(itemId);
					}else {
						ToastUtils.show(FreshDetailActivity.this, R.string.not_allow_replay);
					}
				} else if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_delete))){
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					// Delete needs both canComment and authorship of the item before the confirm
					// dialog opens.
					if (canComment) {
						if (WiseApplication.getCompanyId().equals(createdByTrueUser)) {
							showDeleteConfirm("eventRelativeItem", itemId,
									entityName, type);
						}else {
							ToastUtils.show(FreshDetailActivity.this, R.string.not_allow_delete);
						}
					}else {
						ToastUtils.show(FreshDetailActivity.this, R.string.no_privileges);
					}
				}else if ("奖赏".equals(v.getTag())) {
					MaskFloatMenuBuilder.hideMaskFloatMenu();
					giveGoldReward(createdByTrueUser);
				}
			}
		});

	}

	/**
	 * Shared loader for comments, tasks and reminders; type picks the row rendering, the tap menu
	 * and the empty text.
	 */
	private void loadRelatedList(String entityName, String criteria,
								 String fields, final String type) {

		RequestParams reqParam = new RequestParams();
		reqParam.put("firstResult", "0");
		reqParam.put("maxResults", "999");
		reqParam.put("entityName", entityName);
		reqParam.put("fieldNames", fields);
		reqParam.put("criteria", criteria);
		// entityId is added for Activity entity queries only, not for the Comment entity.
		if (!commentEntityName.equals(entityName)) {
			reqParam.put("entityId", activityId);
		}

		HttpUtils.post("mobileApp/queryListView", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.log("AsyncHttpClient", content);
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this,
									getString(R.string.request_data_wrong));
						} else {
							listData = JsonUtils
									.toDynamicListViewEntity(content);
							// Comments show "回复给" and the parent author for replies, the content
							// with sharingAt, and their own attachments, photos and voices. Other
							// types show a prompt built from systemTypeCode-label.
							ItemBinder _binder = new ItemBinder() {
								@Override
								public void bindView(int position, View view,
											  ViewGroup parent, Map<String, String> data) {
									String createdOn = data.get("createdOn");
									String contentTest = data.get("content");
									String myAvatarUrl = data.get("myAvatar");
									ImageView avatarImg = (ImageView) view
											.findViewById(R.id.event_phone_content_adapter_head);
									TextView createdOnText = (TextView) view
											.findViewById(R.id.event_phone_content_adapter_CreatedOn);

									AtAndFaceTextView eventContent = (AtAndFaceTextView) view
											.findViewById(R.id.event_phone_content_adapter_Content);
									TextView parentName = (TextView) view
											.findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);

									LinearLayout attach = (LinearLayout) view.
											findViewById(R.id.event_detail_activity_comment_attach_gridview);
									GridView photo = (GridView) view
											.findViewById(R.id.event_detail_activity_comment_photo_gridview);
									LinearLayout voice = (LinearLayout) view
											.findViewById(R.id.event_detail_activity_comment_voice_gridview);

									String replyUserName = data.get("createdBy");
									// 点评显示内容和附件，其他类型显示查看详情的提示
									if (type.equals("comment")) {
										if (data.get("parentCommentId.createdBy") != null && !data.get("parentCommentId.createdBy").equals("")) {
											replyUserName = data.get("parentCommentId.createdBy");
											parentName.setText("回复给" + replyUserName);
										} else {
											parentName.setText("");
										}
										eventContent.setTextColor(getResources().getColor(R.color.deep_dark_gray));
										eventContent.setContentText(contentTest, data.get("sharingAt"));

										String voiceUrl = StringUtils.replaceSeparator(data.get("voiceFileUrl"),"|||");
										String duration = StringUtils.replaceSeparator(data.get("voiceDurations"),"|||");
										String photoUrl = StringUtils.replaceSeparator(data.get("photoFileUrl"),"|||");
										String attachmentUrl = StringUtils.replaceSeparator(data.get("attachmentFileUrl"),"|||");
										String attachmentFileSizeString = StringUtils.replaceSeparator(data.get("attachmentFileSizes"),"|||");
										if (attachmentUrl != null && !"".equals(attachmentUrl)) {
											attach.setVisibility(View.VISIBLE);
											String[] aUrls = attachmentUrl.split(FileDownloader.SEPARATOR_REGEX);
											// Sizes and durations are split the same way as their
											// URLs and paired by index in addAttachments and
											// addVoices.
											String[] aSize = attachmentFileSizeString.split(FileDownloader.SEPARATOR_REGEX);
											addAttachments(aUrls, aSize, attach);
										} else {
											attach.setVisibility(View.GONE);
										}
										if (photoUrl != null && !"".equals(photoUrl)) {
											photo.setVisibility(View.VISIBLE);
											String[] pUrls = photoUrl.split(FileDownloader.SEPARATOR_REGEX);
											showPhotos(pUrls, photo);
										} else {
											photo.setVisibility(View.GONE);
										}
										if (voiceUrl != null && !"".equals(voiceUrl)) {
											voice.setVisibility(View.VISIBLE);
											String[] vUrls = voiceUrl.split(FileDownloader.SEPARATOR_REGEX);
											String[] vDuration = duration.split(FileDownloader.SEPARATOR_REGEX);
											addVoices(vUrls, vDuration, voice);
										} else {
											voice.setVisibility(View.GONE);
										}
									} else {
										eventContent.setTextColor(getResources().getColor(R.color.deep_blue));
										eventContent.setText("点击查看" + data.get("systemTypeCode-label") + "事件详情");
									}
									// createdOn is compared directly, so every related row must
									// carry it, and it must be at least 11 characters long for the
									// index 10 read.
									if (!createdOn.equals("")) {
										String showDateStr = createdOn;
										String testData = createdOn.substring(10, 11);
										DateUtils.setDateText(createdOnText, showDateStr, testData);
									}
									if (myAvatarUrl != null
											&& !myAvatarUrl.equals("")) {
										loadAvatar(myAvatarUrl, avatarImg);
									} else {
										avatarImg
												.setImageResource(R.drawable.default_avatar);
									}

								}
							};

							DynamicListViewAdapter _adapter = new DynamicListViewAdapter(
									FreshDetailActivity.this, listData,
									"event_phone_content_adapter_",
									R.layout.event_phone_content_adapter, null, null, _binder);
							// A row tap opens showCommentMenu with the row's id (commentId for
							// comments, activityId for tasks and reminders) and the author id from
							// createdBy-value.
							_adapter.setOnItemClickListener(new ItemClickListener() {
								@Override
								public void onItemClick(View view, Map<String, String> data) {
									String itemId = "";
									final String createdByTrueUser = data.get("createdBy-value");
									String actionType = new String(type);
									if (actionType.equals("comment")) {
										itemId = data.get("commentId");
										showCommentMenu(itemId, entityName, type, createdByTrueUser);
									} else if (actionType.equals("task")) {
										itemId = data.get("activityId");
										showCommentMenu(itemId, entityName, type, createdByTrueUser);
									} else if (actionType.equals("remind")) {
										itemId = data.get("activityId");
										showCommentMenu(itemId, entityName, type, createdByTrueUser);
									}
								}

							});


							// The new adapter replaces whatever list was shown before.
							listView.setAdapter(_adapter);
							rewardListLayout.setVisibility(View.GONE);
							if (type.equals("comment")) {

								emptyText
										.setText(R.string.event_view_graph_activity_empty_comment_info);
							} else if (type.equals("task")) {
								// Tasks and reminders also get a content tap that opens the
								// related record in a nested detail screen.
								bindItemHandlers(_adapter);
								emptyText
										.setText(R.string.event_view_graph_activity_empty_task_info);
							} else if (type.equals("remind")) {
								bindItemHandlers(_adapter);
								emptyText
										.setText(R.string.event_view_graph_activity_empty_remind_info);
							}
							listView.setEmptyView(emptyText);
						}
					}
				});
	}

	/**
	 * Maps the content view id to a handler that reads activityId and systemTypeCode from the row,
	 * parses the code as an int and opens that record.
	 */
	private void bindItemHandlers(DynamicListViewAdapter adapter) {
		Map<String, ItemClickListener> itemControlClickListenerMap = new HashMap<String, ItemClickListener>();
		itemControlClickListenerMap.put(
				"event_phone_content_adapter_Content",
				new ItemClickListener() {
					@Override
					public void onItemClick(View view, Map<String, String> data) {
						String activityId = data.get("activityId");
						int systemTypeCode = Integer.parseInt(data
								.get("systemTypeCode"));
						openRelatedActivity(activityId, systemTypeCode);
					}
				});
		adapter.setOnItemControlClickListenerMap(itemControlClickListenerMap);
	}

	/**
	 * Starts another instance of this activity for request 1107 with "eventMsgParam", so the
	 * nested screen opens on its comments.
	 */
	private void openRelatedActivity(String id, int systemTypeCode) {
		launchedNested = true;
		Intent intent = new Intent();
		intent.setClass(this, FreshDetailActivity.class);
		intent.putExtra("activityId", id);
		intent.putExtra("systemType", systemTypeCode);
		intent.putExtra("eventMsgParam", "eventMsgParam");
		startActivityForResult(intent, 1107);
		ActivityTransitions.enter(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press (repeat count 0) goes through handleBack and returns false. After a
		// nested screen was launched, and for other keys, default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!launchedNested) {
				handleBack();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The vote adapter calls this after a vote; reloading the full detail updates the button, the
	 * counts and the name lists.
	 */
	@Override
	public void onVoteChanged(String voteId) {
		needsRefresh = true;
		loadActivityDetail();
	}

	/**
	 * Rewards the given answer author for this question. Success shows the server message and
	 * reloads the detail, which fills rewardUserId and removes the reward option from later menus.
	 */
	private void giveGoldReward(final String createdBy) {
		RequestParams reqParam = new RequestParams();
		reqParam.put("activityId", activityId);
		reqParam.put("toUser", createdBy);
		HttpUtils.post("mobileFresh/createGoldRewardForAsk", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this, JsonUtils.getErrorMessage(content));
						} else {
							ToastUtils.show(FreshDetailActivity.this, JsonUtils.getValue(content, "success"));
							loadActivityDetail();
							needsRefresh = true;
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Releases this activity from the EmojiManager singleton before the base teardown.
		EmojiManager.getInstance().release(this);
		super.onDestroy();
	}



	private void loadReportStatistics(int showValue){
		RequestParams reqParam = new RequestParams();
		reqParam.put("activityId", activityId);
		// Report types 6, 4 and 5 map to "day", "week" and "month"; any other type returns without
		// a request.
		if (showValue == 6) { //日
			reqParam.put("type", "day");
		}else if (showValue == 4) { //周
			reqParam.put("type", "week");
		}else if (showValue == 5) { //月
			reqParam.put("type", "month");
		}else {
			return;
		}
		HttpUtils.post("mobileFresh/loadReportStatisticsItemsByType", reqParam,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(FreshDetailActivity.this, JsonUtils.getErrorMessage(content));
						} else {
							// reportLastView is shown with each "<br>" turned into a line break;
							// an empty value leaves the view as it was.
							if (JsonUtils.hasKey(content, "reportLastView")) {
								String reportLastView = JsonUtils.getValue(content, "reportLastView");
								if (!"".equals(reportLastView)) {
									reportLastViewText.setVisibility(View.VISIBLE);
									reportLastViewText.setText(reportLastView.replace("<br>", "\n"));
								}
							}

							if (JsonUtils.hasKey(content, "items")) {
								String items= JsonUtils.getValue(content, "items");
								List<HashMap<String,String>> itemsList =new ArrayList<HashMap<String,String>>();
								itemsList = JsonUtils.fromJson(items, new TypeToken<List<HashMap<String, String>>>() {});
								LinearLayout layout;
								TextView label;
								TextView value;
								// The container is cleared and shown only when at least one item
								// arrived.
								if (itemsList!=null&&itemsList.size()>0) {
									statisticsItemsLayout.setVisibility(View.VISIBLE);
									statisticsItemsLayout.removeAllViews();
								}

								// 每行显示3项，记录每行结束的位置
								List<Integer> indexInvisibleHintList = new ArrayList<Integer>();
								// Collects the positions where a row ends: every multiple of 3
								// below the size, plus the size itself. For 7 items this gives [3,
								// 6, 7].
								for (int i = 1; i < itemsList.size(); i++) {
									if (i % 3 == 0) {
										indexInvisibleHintList.add(i);
									}
								}
								indexInvisibleHintList.add(itemsList.size());


								View view1 = null;
								// Items fill slots 1, 2 and 3 of a row view in turn, and a new row
								// view is inflated at every multiple of 3.
								for (int i = 0; i < itemsList.size(); i++) {
									if (i % 3 == 0) {
										view1 = LayoutInflater.from(FreshDetailActivity.this).
												inflate(R.layout.fresh_load_report_statistics_items_view,null);
										layout =(LinearLayout)view1.findViewById(R.id.fresh_load_report_statistics_items_view_layout1);
										label = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_label1);
										value = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_value1);
										layout.setVisibility(View.VISIBLE);
										label.setText(itemsList.get(i).get("itemLabel"));
										value.setText(itemsList.get(i).get("itemValue"));
									}else if(i%3 == 1) {
										layout =(LinearLayout)view1.findViewById(R.id.fresh_load_report_statistics_items_view_layout2);
										label = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_label2);
										value = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_value2);
										layout.setVisibility(View.VISIBLE);
										label.setText(itemsList.get(i).get("itemLabel"));
										value.setText(itemsList.get(i).get("itemValue"));
									}else if(i%3 == 2) {
										layout =(LinearLayout)view1.findViewById(R.id.fresh_load_report_statistics_items_view_layout3);
										label = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_label3);
										value = (TextView)view1.findViewById(R.id.fresh_load_report_statistics_items_view_value3);
										layout.setVisibility(View.VISIBLE);
										label.setText(itemsList.get(i).get("itemLabel"));
										value.setText(itemsList.get(i).get("itemValue"));
									}

									// A row is attached once i + 1 is a row end, so 7 items add
									// rows after i = 2, 5 and 6, holding 3, 3 and 1 items; unused
									// slots keep their layout default.
									if (indexInvisibleHintList.contains(i + 1)) {
										statisticsItemsLayout.addView(view1);
									}

								}
							}
						}
					}
				});
	}
	
}
