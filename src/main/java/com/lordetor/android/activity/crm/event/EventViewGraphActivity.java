/*
 * Shows one activity record and the lists hanging off it: its detail fields, attachments, a like
 * button, and a lower list that switches between comments, tasks, reminders, likes, sharing
 * history and gold rewards. onCreate binds views, reads the launching intent, then fires several
 * independent HTTP posts: detail, privileges and the create menu, with counts and like status
 * chained after the detail reply. Their replies can arrive in any order, so the handlers share and
 * overwrite fields such as dynamicListEntity, systemTypeCode and privilegeMap. All tabs reuse one
 * ListView and one empty-text view. Edits, shares and nested detail pages come back through
 * onActivityResult, and leaving the page reports back to the caller through setResult codes.
 */
package com.lordetor.android.activity.crm.event;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.common.GoldRewardActivity;
import com.lordetor.android.activity.common.mycenter.MyHomePageActivity;
import com.lordetor.android.activity.crm.account.AccountHomePageActivity;
import com.lordetor.android.activity.crm.account.ContactHomePageActivity;
import com.lordetor.android.activity.crm.approval.ApprovalDetailActivity;
import com.lordetor.android.activity.crm.approval.SendCommentActivity;
import com.lordetor.android.activity.crm.map.ShowAddressOnMapActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.adapter.DynamicLayoutBinder;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.adapter.EventListPhotoGridViewAdapter;
import com.lordetor.android.adapter.EventShareAdapter;
import com.lordetor.android.adapter.GoldRewardRecordAdapter;
import com.lordetor.android.adapter.ItemBinder;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.CreateEventItemInfo;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.GoldRewardEntity;
import com.lordetor.android.model.RelateRecordInfo;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.model.workteam.SharingHistory;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.AttachmentOpener;
import com.lordetor.android.utils.DateUtils;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.ImageCallback;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.StorageUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.VoicePlayer;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.DownloadSuccessCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.widget.AtAndFaceTextView;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.multimedia.AttachView;
import com.lordetor.android.widget.multimedia.VoiceView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Click handling goes through onClick(View), which calls super.onClick first. bindClickListeners
 * passes this as a View.OnClickListener without the class declaring that interface, so
 * BaseActivity supplies it.
 */
public class EventViewGraphActivity extends BaseActivity {
    /**
     * Id of the shown record, sent with nearly every request here. onActivityResult can replace it
     * from a returned intent, and reloadAfterResult reads it back from the launching intent.
     */
    private String activityId; // 活动Id(事件Id)
    /**
     * Entity id of the current user's MyLike row. loadLikeStatus or likeRemote sets it, and
     * unlikeRemote sends it as the row to delete.
     */
    private String likeId; // 喜欢Id
    private String createdBy; // 创建者id
    private String modifiedOn; // 更新时间
    private String principalId;
    /**
     * Read from the "eventMsgParam" extra and compared with equals, so the launching intent must
     * supply it non-null. It picks the first tab in readIntent and gates the comment send button
     * and the back behaviour.
     */
    private String msgParam; // from 消息列表进入事件页,区别进入tab
    private String relatedActivityId; // 关联记录Id
    private String endTime; // 完成时间
    private String beginTime; // 开始时间
    private String owningUserId; // 负责人id
    /**
     * Compared as a string: "1" means finished and "0" means open. Any other value leaves the
     * status views untouched in setFinishedStatus.
     */
    private String finished; // 事件状态 1已完成
    private String accountId;
    private String accountName;
    private String contactName; // 用于拿取联系人名称
    private String contactId; // 用于跳转到联系人
    /**
     * Set from the share screen's result. While it is non-empty, sendCommentContent posts the
     * comment together with the share lists instead of as a plain related record.
     */
    private String shareParam;// 分享参数
    /**
     * These four lists arrive from EventShareActivity in onActivityResult. The id lists go into
     * the comment request and are cleared after a successful post; the name lists only build the @
     * text.
     */
    private ArrayList<String> sharedUserIds; // 被分享的userId，数据请求用
    private ArrayList<String> sharedBizUnitIds; // 被分享的部门Id，数据请求用
    private ArrayList<String> sharedDisplayNames; // 被分享的人名，显示用
    private ArrayList<String> sharedBizUnitNames; // 部门名称
    /**
     * Name of the "share with everyone" choice returned by the share screen, or "" when none was
     * chosen. It is sent as the shareAll parameter.
     */
    private String shareAllUser;
    /**
     * System type code of the linked record as a string. An empty value makes the related-record
     * click fall back to this record's own systemTypeCode.
     */
    private String relatedSystemTypeCode;
    private String nowTime;

    private ScrollView scrollView;
    private int systemTypeCode;
    /**
     * Shown as the number on the "more" tab. showCommentTab, likeActivity and showMoreMenu rewrite
     * that number from this field.
     */
    private int todoCount;
    private int likeCount; // 喜欢人数
    private int taskCount ;
    private int sharingCount ;

    /**
     * Whether the current user already likes this record; it decides whether toggleLike creates or
     * deletes the like row.
     */
    private boolean liked = false; // 默认未喜欢
    private TextView likeTv, likeCountTv, tagsTv, trackProgressTv, relateRecordTv, locationTv, relatedCreatedOnTv,
            relatedContentTv, relatedCreatedByTv, accountTv, contactTv, eventTimeTv, warnTv, createdOnTv,
            principalIdTv, owningUserTv, commentCountTv, splitTv;
    private Button likeButton, commentSendButton;
    private Dialog loadingDialog;
    private GridView photoGridView;
    private LinearLayout voiceGridLayout, attachGridLayout, commentBgLayout, likeBgLayout, likeLayout, commentLayout,
            moreLayout, tagsLayout, trackProgressLayout, relateRecordLayout, newBgLayout, moreBgLayout,
            contactLayout;
    private ListView listView;

    /**
     * One field reused by every list and detail response. Each handler reassigns it and reads it
     * in the same callback, so a later reply never depends on what an earlier one stored.
     */
    private DynamicListViewJsonEntity dynamicListEntity;

    /**
     * Field lists are joined with "@@@" in every queryListView request here; the server returns
     * one map per row keyed by these names.
     */
    private String detailFieldNames = "content@@@createdOn@@@createdBy@@@systemTypeCode@@@relatedActivityId"; // normal
    private String likeFieldNames = "flag@@@likeId"; // MyLike
    private String updateUrl = "mobileApp/update";
    private String createRelatedUrl = "mobileApp/createRelatedActivity"; // Comment/MyLike
    private String deleteRelatedUrl = "mobileApp/deleteRelatedActivity";
    private String createShareUrl = "mobileApp/createActivityAndShare";
    private String myLikeEntity = "MyLike";
    private String commentEntity = "Comment";
    private String attachmentEntity = "Attachment";
    private String activityEntity = "Activity";
    /**
     * Criteria of the last comment query, rebuilt in showCommentTab from the current activityId.
     */
    private String commentCriteria;
    private boolean keyboardShown = false;
    /**
     * Becomes true once a nested detail page has been opened or a related record was created. When
     * true, back goes out with result 1106, and onKeyDown leaves the back key to the default
     * handling.
     */
    private boolean needRefreshOnBack = false;// 当进入关联记录详情页,并已完成编辑或者分享时候
    private ImageView assembleImg, backImg, shareImg, commentImg, editImg, headImg, moreImg, relatedRecordImg,
            moreIcon, comImg, likeImg, goldRewardImg;
    private ImageView statusImg;
    private RelativeLayout principalLayout, informLayout, relatedRecordLayout, commentInputLayout, fileInformLayout, goldRewardLayout,
            rewardEmptyLayout;
    private EditText commentEdit;
    private IconDrawable iconDrawable;
    private GoogleIconTextView principalIcon, customIcon, signInIcon, warnImg;
    private LinearLayout visitLayout, rewardLayout;
    private TextView moreCountTv, systemCodeBtn, emptyTv, finishedTv, titleTv, rewardCountTv;
    private AtAndFaceTextView contentTv;
    /**
     * Tab to show after returning from another screen. It starts at 3 (comments) and onPause
     * copies currentTab into it.
     */
    private int resultTab = 3;
    /**
     * The @ text appended by the previous share result; names already in it are not appended
     * again.
     */
    private String shareText = "";
    /**
     * Create menu entries from loadNavMenu. showNewMenu iterates it, so that reply must have
     * arrived first.
     */
    private List<CreateEventItemInfo> navMenuItems;
    private ArrayList<String> menuLabels;
    /**
     * Time in milliseconds of the last tap on the like area, for the 500 ms double-tap guard in
     * onClick.
     */
    private long lastClickTime = 0;
    /**
     * Last gold reward reply. The reward button reads it, and that button is only shown after
     * loadGoldReward has filled it.
     */
    private GoldRewardEntity goldRewardEntity;
    /**
     * Starts empty so applyPrivileges returns early until the privilege reply arrives.
     */
    private Map<Integer, Boolean> privilegeMap = new HashMap<>();
    /**
     * All false until applyPrivileges runs with a non-empty map, so every guarded action is
     * refused before the privilege reply arrives.
     */
    private boolean canCreate, canRead, canEdit, canDelete, canShare, canComment;
    /**
     * Created on the first voice tap and reused for later ones; voiceViewTarget is replaced on
     * each tap.
     */
    private VoicePlayer voiceLoader;
    private ImageCallback voiceViewTarget;
    /**
     * Number of the tab in view: 0 reminders, 3 comments, 4 tasks, 7 likes. The same numbers are
     * used in switchTab.
     */
    private  int currentTab;

    /**
     * Views must be bound before readIntent, because readIntent may start a tab load that writes
     * to them. readIntent must also run before loadActivityDetail, because it sets activityId. The
     * requests started here are independent, and each handler updates only its own views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_viewgraph_activity);
        bindViews();
        readIntent();
        loadActivityDetail();
        bindClickListeners();
        // Runs after loadActivityDetail has started, but either reply may come first. Both replies
        // call applyPrivileges, so the flags end up computed with the real systemTypeCode.
        loadPrivileges();
        loadNavMenu();
    }

    /**
     * Asks the server for eleven privilege codes on this one record. The reply maps each numeric
     * code to a boolean and replaces privilegeMap.
     */
    private void loadPrivileges() {
        List<Integer> list = new ArrayList<>();
        list.add(Privileges.CREATE_ACTIVITY.getCode());
        list.add(Privileges.READ_ACTIVITY.getCode());
        list.add(Privileges.WRITE_ACTIVITY.getCode());
        list.add(Privileges.DELETE_ACTIVITY.getCode());
        list.add(Privileges.SHARE_ACTIVITY.getCode());
        list.add(Privileges.ALLOW_COMMENT.getCode());

        list.add(Privileges.CREATE_TASK.getCode());
        list.add(Privileges.READ_TASK.getCode());
        list.add(Privileges.WRITE_TASK.getCode());
        list.add(Privileges.DELETE_TASK.getCode());
        list.add(Privileges.SHARE_TASK.getCode());

        RequestParams params = new RequestParams();
        // The codes travel as one JSON array string in pCodeList, and objectId scopes the check to
        // this record.
        params.put("pCodeList", JsonUtils.toJson(list));
        params.put("objectId", activityId);
        HttpUtils.post("mobileApp/checkPrivilegesOn", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Gson turns the JSON object's keys into Integer, so applyPrivileges can look them
                // up with int literals.
                privilegeMap = JsonUtils.fromJson(content,
                        new TypeToken<Map<Integer, Boolean>>(){});
                applyPrivileges();
            }
        });
    }

    /**
     * Turns privilegeMap into the can* flags. Boolean.TRUE.equals treats a missing key or a null
     * value as false. For example, a reply without key 305 leaves canShare false.
     */
    private void applyPrivileges() {
        // A null or empty map leaves the flags as they were, false at first, instead of clearing
        // flags already set.
        if (privilegeMap == null || privilegeMap.size() <= 0) {
            return;
        }
        // canComment always comes from key 307, whatever the record's type.
        canComment = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(307)) : false;
        // Records with systemTypeCode 4 take their create, read, edit, delete and share flags from
        // keys 301 to 305; all others use 201 to 205. Before the detail reply arrives,
        // systemTypeCode is 0, so the second group is used, and the call from loadActivityDetail
        // redoes it.
        if (systemTypeCode == 4) {
            canCreate = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(301)) : false;
            canRead = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(302)) : false;
            canEdit = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(303)) : false;
            canDelete = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(304)) : false;
            canShare = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(305)) : false;
        } else {
            canCreate = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(201)) : false;
            canRead = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(202)) : false;
            canEdit = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(203)) : false;
            canDelete = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(204)) : false;
            canShare = (privilegeMap != null) ? Boolean.TRUE.equals(privilegeMap.get(205)) : false;
        }
    }

    /**
     * Fetches MyLike rows for this record whose creator equals WiseApplication.getCompanyId(), the
     * same value compared against principalId and comment owners elsewhere. Any row at all means
     * the current user already likes the record.
     */
    private void loadLikeStatus() {
        //加载当前用户是否已经喜欢过本事件
        RequestParams likeStatusParams = new RequestParams();
        likeStatusParams.put("firstResult", "0");
        likeStatusParams.put("maxResults", "999");
        likeStatusParams.put("entityName", myLikeEntity);
        likeStatusParams.put("fieldNames", likeFieldNames);
        // Both ids are inserted with String.format straight into the criteria text, which the
        // server parses.
        likeStatusParams.put(
                "criteria",
                String.format(" (objectId='%s') and (createdBy='%s') order by createdOn asc ", activityId,
                        WiseApplication.getCompanyId()));
        HttpUtils.post("mobileApp/queryListView", likeStatusParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtils.log("response", content);
                dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
                // Only the first row's likeId is kept, so unlikeRemote deletes that row. With no
                // rows, liked stays false and the default unliked look stays.
                if (dynamicListEntity.getData().size() > 0) {
                    likeId = dynamicListEntity.getData().get(0).get("likeId");
                    likeButton.setBackgroundResource(R.drawable.iconfont_like_blue);
                    likeTv.setText("已赞");
                    liked = true; // 改变喜欢状态,便于能正确设置next喜欢的状态
                    assembleImg.setImageResource(R.drawable.iconfont_like_blue);
                }

            }
        });
    }

    /**
     * Re-queries this record's counters and writes the like, "more", comment and reward numbers.
     * It is called after the detail load, after comments are posted or deleted, and after results
     * return.
     */
    private void loadCounts() {
        // 获取comment/task/remind/like/reward的数目
        RequestParams requestParams = new RequestParams();
        requestParams.put("firstResult", "0");
        requestParams.put("maxResults", "999");
        requestParams.put("entityName", activityEntity);
        requestParams.put("fieldNames", "commentCount@@@todoCount@@@taskCount@@@attachmentCount@@@likeCount@@@sharingCount@@@goldRewardCount");
        requestParams.put("entityId", activityId);
        requestParams.put("criteria",
                String.format(" (activityId='%s') order by createdOn desc ", activityId));
        HttpUtils.post("mobileApp/queryListView", requestParams, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                LogUtils.log("response", content);
                dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);

                // No rows means the record was not returned, and the counters are left as they
                // were.
                if(dynamicListEntity==null || dynamicListEntity.getData() == null || dynamicListEntity.getData().size() <= 0) return;

                int commentCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("commentCount"));
                todoCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("todoCount"));
                taskCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("taskCount"));
                sharingCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("sharingCount"));
                int remindCount = todoCount + taskCount + sharingCount;
                likeCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("likeCount"));
                int rewardCount = Integer.parseInt(dynamicListEntity.getData().get(0).get("goldRewardCount"));
                setCountText(likeCount, likeCountTv);
                setCountText(todoCount, moreCountTv);
                setCountText(commentCount, commentCountTv);
                setRewardCountText(rewardCount, rewardCountTv);
            }
        });
    }

    /**
     * String concatenation formats the int, so 0 shows as "0" rather than an empty label.
     */
    private void setCountText(int count, TextView tv) {
        tv.setText("" + count);
    }

    private void setRewardCountText(int count, TextView tv) {
        tv.setText("" + count);
    }

    /**
     * Runs during onCreate before any reply, so the tab chosen here loads while the detail is
     * still loading. "eventMsgParam" and "eventCheckParam" open on comments, "commentMsgParam"
     * opens the inline comment box, and any other value goes to routeByMsgParam.
     */
    private void readIntent() {
        activityId = getIntent().getStringExtra("activityId");
        msgParam = getIntent().getStringExtra("eventMsgParam");
        if (msgParam.equals("eventMsgParam") || msgParam.equals("eventCheckParam")) {
            showCommentTab();
        } else if (msgParam.equals("commentMsgParam")) {
            showCommentInput();
        } else {
            routeByMsgParam(msgParam);
        }
    }

    /**
     * Entry from message lists that point at a specific tab. The "more" icon is shown for every
     * value, including the gold reward fallback, which then switches to its own icon in
     * loadGoldReward.
     */
    private void routeByMsgParam(String msgParam) {
        hideAllTabIcons();// 先隐藏所有Tab下item图标
        // 显示"更多" menu
        moreImg.setVisibility(View.VISIBLE);
        if (msgParam.equals("todoMsgParam")) {
            showRemindTab();
        } else if (msgParam.equals("taskMsgParam")) {
            showTaskTab();
        } else if (msgParam.equals("shareMsgParam")) {
            showShareTab();
        } else {
            // Any unrecognised message parameter lands on the gold reward tab.
            loadGoldReward();
        }
    }

    /**
     * Looks up every view used later. It also records the current time in nowTime and scrolls the
     * ScrollView back to the top before data arrives.
     */
    private void bindViews() {
        // 绑定scrollView
        scrollView = (ScrollView) findViewById(R.id.event_viewgraph_scrollview);
        // 绑定语音附件
        voiceGridLayout = (LinearLayout) findViewById(R.id.event_viewgraph_voice_gridview);
        // 绑定文件附件
        attachGridLayout = (LinearLayout) findViewById(R.id.event_viewgraph_attach_gridview);
        // 绑定图片附件
        photoGridView = (GridView) findViewById(R.id.event_viewgraph_photo_gridview);
        owningUserTv = (TextView) findViewById(R.id.event_phone_tvOwningUser);
        contactTv = (TextView) findViewById(R.id.event_phone_tvContactId);
        accountTv = (TextView) findViewById(R.id.event_phone_tvAccountId);
        visitLayout = (LinearLayout) findViewById(R.id.event_viewgraph_visit_lay);
        // 关联记录详情布局
        relatedRecordLayout = (RelativeLayout) findViewById(R.id.event_view_relative_record_lay);
        // 事件内容
        contentTv = (AtAndFaceTextView) findViewById(R.id.event_phone_tvContent);
        // 关联记录创建时间
        relatedCreatedOnTv = (TextView) findViewById(R.id.event_view_relative_record_createdOn);
        relatedContentTv = (TextView) findViewById(R.id.event_view_relative_record_content);
        relatedCreatedByTv = (TextView) findViewById(R.id.event_view_relative_record_createdBy);
        signInIcon = (GoogleIconTextView) findViewById(R.id.event_list_inform_sign_in_img);
        customIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_custom_img);
        principalIdTv = (TextView) findViewById(R.id.event_phone_tvPrincipalId);
        locationTv = (TextView) findViewById(R.id.event_phone_tvLocation);
        tagsTv = (TextView) findViewById(R.id.event_phone_tvTags);
        tagsLayout = (LinearLayout) findViewById(R.id.event_view_graph_tags_lay);
        trackProgressTv = (TextView) findViewById(R.id.event_phone_tvTrackProgress);
        trackProgressLayout = (LinearLayout) findViewById(R.id.event_view_graph_track_progress_lay);
        relateRecordTv = (TextView) findViewById(R.id.event_view_graph_tvRelateRecord);
        relateRecordLayout = (LinearLayout) findViewById(R.id.event_view_graph_relate_record_lay);
        eventTimeTv = (TextView) findViewById(R.id.event_view_graph_eventTime_content_tv);
        warnTv = (TextView) findViewById(R.id.event_view_graph_warn_tv);
        splitTv = (TextView) findViewById(R.id.event_list_inform_split);
        commentSendButton = (Button) findViewById(R.id.event_comment_send);
        commentEdit = (EditText) findViewById(R.id.event_comment_content_et);
        commentInputLayout = (RelativeLayout) findViewById(R.id.event_viewgraph_comment_lay);
        commentCountTv = (TextView) findViewById(R.id.event_phone_tvCommentCount);
        likeTv = (TextView) findViewById(R.id.event_viewgraph_like_tv);
        commentBgLayout = (LinearLayout) findViewById(R.id.event_viewgraph_comment_bg_lay);
        likeBgLayout = (LinearLayout) findViewById(R.id.event_viewgraph_like_bg_lay);
        commentLayout = (LinearLayout) findViewById(R.id.event_phone_comment_lay);
        moreLayout = (LinearLayout) findViewById(R.id.event_phone_more_lay);
        likeLayout = (LinearLayout) findViewById(R.id.event_phone_like_lay);
        assembleImg = (ImageView) findViewById(R.id.event_viewgraph_assemble);
        shareImg = (ImageView) findViewById(R.id.event_comment_share_img);
        warnImg = (GoogleIconTextView) findViewById(R.id.event_view_graph_warn_img);
        headImg = (ImageView) findViewById(R.id.event_phone_head);
        relatedRecordImg = (ImageView) findViewById(R.id.event_view_relative_record_img);
        likeImg = (ImageView) findViewById(R.id.event_view_graph_like_img);
        moreImg = (ImageView) findViewById(R.id.event_view_graph_more_img);
        comImg = (ImageView) findViewById(R.id.event_view_graph_com_img);
        systemCodeBtn = (TextView) findViewById(R.id.event_viewgraph_systemCode_btn);
        likeCountTv = (TextView) findViewById(R.id.event_phone_likeCount);
        rewardCountTv = (TextView) findViewById(R.id.event_phone_rewardCount);
        likeButton = (Button) findViewById(R.id.event_phone_assemble_btn);
        editImg = (ImageView) findViewById(R.id.event_viewgraph_edit_img);
        moreCountTv = (TextView) findViewById(R.id.event_phone_moreCount);
        moreIcon = (ImageView) findViewById(R.id.event_phone_more);
        contactLayout = (LinearLayout) findViewById(R.id.event_viewgraph_com_contact_lay);
        statusImg = (ImageView) findViewById(R.id.event_phone_status);
        finishedTv = (TextView) findViewById(R.id.event_phone_tvFinished);
        principalLayout = (RelativeLayout) findViewById(R.id.event_list_infrom_principalId_lay);
        principalIcon = (GoogleIconTextView) findViewById(R.id.event_list_infrom_principalId_icon);
        backImg = (ImageView) findViewById(R.id.event_viewgraph_back_img);
        fileInformLayout = (RelativeLayout) findViewById(R.id.event_viewgraph_file_inform_lay);
        titleTv = (TextView) findViewById(R.id.event_viewgraph_title_tv);
        commentImg = (ImageView) findViewById(R.id.event_phone_comment);
        informLayout = (RelativeLayout) findViewById(R.id.event_phone_inform_lay);
        listView = (ListView) findViewById(R.id.event_phone_lv);
        emptyTv = (TextView) findViewById(R.id.event_emptyText);
        createdOnTv = (TextView) findViewById(R.id.event_phone_tvCreatedOn);

        // 获取当前系统时间
        nowTime = DateUtils.now();
        // 重新定位ScrollView
        scrollView.smoothScrollTo(0, 0);
        // new
        newBgLayout = (LinearLayout) findViewById(R.id.event_viewgraph_new_bg_lay);
        // 更多
        moreBgLayout = (LinearLayout) findViewById(R.id.event_viewgraph_more_bg_lay);
        rewardLayout = (LinearLayout) findViewById(R.id.event_phone_reward_lay);
        goldRewardLayout = (RelativeLayout) findViewById(R.id.event_viewgraph_gold_reward); // 打赏
        rewardEmptyLayout = (RelativeLayout) findViewById(R.id.event_viewgraph_gold_reward_layout); // 打赏
        goldRewardImg = (ImageView) findViewById(R.id.event_view_graph_gold_reward_img); // 打赏
    }

    /**
     * Builds an Iconify font icon for the image view. Alpha uses the Drawable range 0 to 255, so
     * callers passing 122 get an icon at just under half opacity.
     */
    private void setIconImage(ImageView iv, Iconify.IconValue awesomeIcon, int color, int size, int alpha) {
        iconDrawable = new IconDrawable(this, awesomeIcon);
        iconDrawable.colorRes(color).sizeDp(size).setAlpha(alpha);
        iv.setImageDrawable(iconDrawable);
    }

    /**
     * Every view registered here routes to onClick, which switches on the view id. A view added to
     * the layout must also be given a case there.
     */
    private void bindClickListeners() {
        // 评论
        commentImg.setOnClickListener(this);
        // 绑定更多按钮
        moreIcon.setOnClickListener(this);
        // 绑定返回按钮
        backImg.setOnClickListener(this);
        // 编辑活动
        editImg.setOnClickListener(this);
        // 赞
        assembleImg.setOnClickListener(this);

        commentSendButton.setOnClickListener(this);
        statusImg.setOnClickListener(this);
        warnImg.setOnClickListener(this);
        moreCountTv.setOnClickListener(this);
        warnTv.setOnClickListener(this);
        finishedTv.setOnClickListener(this);

        likeBgLayout.setOnClickListener(this);
        commentBgLayout.setOnClickListener(this);
        newBgLayout.setOnClickListener(this);
        moreBgLayout.setOnClickListener(this);
        owningUserTv.setOnClickListener(this);
        headImg.setOnClickListener(this);
        principalIcon.setOnClickListener(this);
        principalIdTv.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        likeCountTv.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        eventTimeTv.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        relatedRecordLayout.setOnClickListener(this);
        rewardLayout.setOnClickListener(this);
        goldRewardLayout.setOnClickListener(this);
    }

    /**
     * 加载活动详情
     */
    private void loadActivityDetail() {
        // 显示dialog
        DialogUtils.createLoadingDialog(this).show();

        // Loads every detail field of this record in one queryListView call and fills the top of
        // the page from row 0. A loading dialog stays up until the reply, and success then chains
        // loadCounts, loadLikeStatus and the avatar load.
        RequestParams requestParams = new RequestParams();
        requestParams.put("firstResult", "0");
        requestParams.put("maxResults", "999");
        requestParams.put("entityName", activityEntity);
        // Names ending "-value" in the reply carry raw ids, while the bare name carries the
        // display label. For example, "accountId-value" is the account id and "accountId" is its
        // name.
        requestParams.put("fieldNames",
                "contactId@@@accountId@@@content@@@createdOn@@@createdBy@@@principalId@@@reminderMinutes@@@finished@@@location@@@voiceFileUrl@@@trackProgress@@@tags@@@locationData@@@photoFileUrl@@@attachmentFileUrl@@@endTime@@@modifiedOn@@@commentCount@@@beginTime@@@todoCount@@@taskCount@@@attachmentCount@@@likeCount@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode@@@relatedActivityId.owningUser@@@systemTypeCode@@@owningUser");
        requestParams.put("entityId", activityId);
        // Filtering on activityId returns at most the one record; the order clause does not change
        // a single-row result.
        requestParams.put("criteria", String.format(" (activityId='%s') order by createdOn desc ", activityId));
        HttpUtils.post("mobileApp/queryListView", requestParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // 关闭弹层
                DialogUtils.dismissLoadingDialog();
                // The loading dialog is dismissed before this check, so an error reply does not
                // leave it showing.
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                LogUtils.log("response", content);
                dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
                // An empty result is treated as no access or a deleted record: the user is told
                // and the page closes.
                if (dynamicListEntity.getData().size() < 1) {
                    Toast.makeText(EventViewGraphActivity.this, "您暂无权限访问或记录已被删除", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // 绑定详情界面列表项
                    DynamicLayoutBinder.bind(dynamicListEntity, "event_phone_", informLayout);

                    // modifiedOn is what the created-on label shows further down.
                    modifiedOn = dynamicListEntity.getData().get(0).get("modifiedOn");
                    // Each multi-file field is normalised with replaceSeparator, then split with
                    // FileDownloader.SEPARATOR_REGEX. URL i is paired with size or duration i from
                    // the matching field.
                    String voiceFileUrls = StringUtils.replaceSeparator(dynamicListEntity.getData().get(0)
                            .get("voiceFileUrl"), "|||");
                    String photoFileUrls = StringUtils.replaceSeparator(dynamicListEntity.getData().get(0)
                            .get("photoFileUrl"), "|||");
                    String attachFileUrls = StringUtils.replaceSeparator(dynamicListEntity.getData().get(0)
                            .get("attachmentFileUrl"), "|||");

                    // trim() requires the server to return reminderMinutes non-null; an empty
                    // result after trimming hides the reminder in setWarnText.
                    String reminderMinutes = dynamicListEntity.getData().get(0)
                            .get("reminderMinutes").trim();
                    String tags = dynamicListEntity.getData().get(0).get("tags");
                    String trackProgress = dynamicListEntity.getData().get(0)
                            .get("trackProgress");
                    // A non-empty relateId-value is the only test for showing the linked record
                    // row and making it clickable.
                    String relateId = dynamicListEntity.getData().get(0)
                            .get("relateId-value");
                    String relateRecordContent = dynamicListEntity.getData()
                            .get(0).get("relateRecordContent");

                    String sharingAt = dynamicListEntity.getData().get(0).get("sharingAt");
                    String content2 = dynamicListEntity.getData().get(0).get("content");
                    String myAvatarString = dynamicListEntity.getData().get(0).get("myAvatar");

                    String relatedActivityContent = dynamicListEntity.getData()
                            .get(0).get("relatedActivityId.content");
                    String relatedActivityCreatedBy = dynamicListEntity.getData()
                            .get(0).get("relatedActivityId.createdBy");
                    String relatedActivityCreatedOn = dynamicListEntity.getData()
                            .get(0).get("relatedActivityId.createdOn");
                    String relatedActivityAvatar = dynamicListEntity.getData()
                            .get(0).get("relatedActivityId.myAvatar");

                    String locationData = dynamicListEntity.getData().get(0)
                            .get("locationData");
                    String location = dynamicListEntity.getData().get(0)
                            .get("location");
                    // These ids and times stay in fields because the click handlers,
                    // toggleFinished and updateActivityStatus read them later.
                    principalId = dynamicListEntity.getData().get(0).get("principalId-value");
                    relatedActivityId = dynamicListEntity.getData().get(0)
                            .get("relatedActivityId-value");
                    endTime = dynamicListEntity.getData().get(0).get("endTime");
                    beginTime = dynamicListEntity.getData().get(0).get("beginTime");
                    finished = dynamicListEntity.getData().get(0).get("finished");
                    accountId = dynamicListEntity.getData().get(0).get("accountId-value");
                    contactId = dynamicListEntity.getData().get(0).get("contactId-value");
                    // The labels under the same keys are kept for display and passed to the
                    // account and contact pages.
                    accountName = dynamicListEntity.getData().get(0).get("accountId");
                    contactName = dynamicListEntity.getData().get(0).get("contactId");

                    createdBy = dynamicListEntity.getData().get(0)
                            .get("createdBy-value");
                    owningUserId = dynamicListEntity.getData().get(0)
                            .get("owningUser-value");

                    String attachFileSizes = StringUtils.replaceSeparator(dynamicListEntity.getData().get(0)
                            .get("attachmentFileSizes"), "|||");
                    String voiceDurations = StringUtils.replaceSeparator(dynamicListEntity.getData().get(0)
                            .get("voiceDurations"), "|||");
                    relatedSystemTypeCode = dynamicListEntity.getData().get(0).get("relatedActivityId.systemTypeCode");

                    // The type must be numeric, because parseInt runs before anything else below
                    // it. The matching "-label" text becomes both the page title and the type
                    // button.
                    systemTypeCode = Integer.parseInt(dynamicListEntity.getData().get(0).get("systemTypeCode"));
                    String systemType = dynamicListEntity.getData().get(0).get("systemTypeCode-label");
                    titleTv.setText(systemType);
                    systemCodeBtn.setText(systemType);
                    // Recomputes the privilege flags now that systemTypeCode is known, covering a
                    // privilege reply that arrived earlier.
                    applyPrivileges();

                    // 设置关联记录布局
                    if (relatedActivityId != null &&
                            !relatedActivityId.equals("") &&
                            relatedActivityCreatedBy != null &&
                            !relatedActivityCreatedBy.equals("") &&
                            relatedActivityCreatedOn != null &&
                            !relatedActivityCreatedOn.equals("")) {
                        // The related-record card appears only when the linked id, its creator and
                        // its created time are all non-empty; otherwise it keeps its layout
                        // visibility.
                        relatedRecordLayout.setVisibility(View.VISIBLE);
                        relatedContentTv.setText(relatedActivityContent);
                        relatedCreatedByTv.setText(relatedActivityCreatedBy);
                        setTimeText(relatedCreatedOnTv, relatedActivityCreatedOn);
                        loadAvatar(relatedActivityAvatar, relatedRecordImg);
                    }
                    // 设置图片
                    if (photoFileUrls != null && !"".equals(photoFileUrls)) {
                        photoGridView.setVisibility(View.VISIBLE);
                        // The grid receives the whole URL array, so tapping photo n opens the
                        // viewer at index n.
                        String[] photoUrls = photoFileUrls.split(FileDownloader.SEPARATOR_REGEX);
                        setPhotoGrid(photoUrls, photoGridView);
                    }
                    if (attachFileUrls != null && !"".equals(attachFileUrls)
                            && attachFileSizes != null && !"".equals(attachFileSizes)) {
                        attachGridLayout.setVisibility(View.VISIBLE);
                        // The attachment list is built only when both URLs and sizes exist;
                        // addAttachViews reads sizes[i] for every URL.
                        String[] urls = attachFileUrls.split(FileDownloader.SEPARATOR_REGEX);
                        String[] sizes = attachFileSizes.split(FileDownloader.SEPARATOR_REGEX);
                        addAttachViews(urls, sizes, attachGridLayout);
                    }
                    if (voiceFileUrls != null && !"".equals(voiceFileUrls)
                            && voiceDurations != null && !"".equals(voiceDurations)) {
                        voiceGridLayout.setVisibility(View.VISIBLE);
                        String[] urls = voiceFileUrls.split(FileDownloader.SEPARATOR_REGEX);
                        String[] durations = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
                        addVoiceViews(urls, durations, voiceGridLayout);
                    }

                    // 设置修改时间
                    if (createdOnTv != null && !createdOnTv.equals("")) {
                        // Shows the modification time in the created-on label, hiding the label
                        // when the value is empty.
                        setTimeText(createdOnTv, modifiedOn);
                    }
                    // 设置文本格式
                    contentTv.setContentText(content2, sharingAt);
                    // 设置标签
                    if (!"".equals(tags) && tags != null) {
                        // The tags layout is shown or hidden here; the text view inside gets the
                        // same test through setVisibleIfValue below.
                        tagsLayout.setVisibility(View.VISIBLE);
                    } else {
                        tagsLayout.setVisibility(View.GONE);
                    }
                    // 跟进进度
                    if (!"".equals(trackProgress) && trackProgress != null) {
                        trackProgressLayout.setVisibility(View.VISIBLE);
                        trackProgressTv.setText(trackProgress);
                    } else {
                        trackProgressLayout.setVisibility(View.GONE);
                    }
                    // 关联跟单记录
                    if (!"".equals(relateId) && relateId != null) {
                        // relateRecordContent joins its parts with ":::", and the text shows them
                        // as "part - part". It must be non-null whenever relateId is set.
                        relateRecordTv.setText(relateRecordContent.replace(":::", " - "));
                        relateRecordLayout.setVisibility(View.VISIBLE);
                    } else {
                        relateRecordLayout.setVisibility(View.GONE);
                    }
                    // 设置提醒
                    setWarnText(reminderMinutes);

                    // When both names are present, the account name is shown with the separator;
                    // when only one is present, the separator stays as the layout defines it. The
                    // contact branch only reveals the contact layout.
                    if (!"".equals(accountName) && !"".equals(contactName)) {
                        accountTv.setText(accountName);
                        contactLayout.setVisibility(View.VISIBLE);
                        splitTv.setVisibility(View.VISIBLE);
                    } else if (!"".equals(accountName) && accountName != null) {
                        accountTv.setText(accountName);
                        contactLayout.setVisibility(View.VISIBLE);
                    } else if (contactName != null && !"".equals(contactName)) {
                        contactLayout.setVisibility(View.VISIBLE);
                    }

                    // 根据值设置位置/负责人/标签/跟进进度/关联记录是否显示
                    setVisibleIfValue(signInIcon, "location", dynamicListEntity);
                    // Each call reads row 0 of the entity passed in and hides the view when that
                    // key is null or empty, so the same key can drive several views.
                    setVisibleIfValue(visitLayout, "location", dynamicListEntity);
                    setVisibleIfValue(locationTv, "location", dynamicListEntity);
                    setVisibleIfValue(principalLayout, "principalId", dynamicListEntity);
                    setVisibleIfValue(principalIcon, "principalId", dynamicListEntity);
                    setVisibleIfValue(principalIdTv, "principalId", dynamicListEntity);
                    setVisibleIfValue(tagsTv, "tags", dynamicListEntity);
                    setVisibleIfValue(trackProgressTv, "trackProgress", dynamicListEntity);
                    // The row is hidden by its id key relateId-value, matching the test used for
                    // showing relateRecordLayout above.
                    setVisibleIfValue(relateRecordTv, "relateId-value", dynamicListEntity);
                    // 绑定状态、点击事件及附件布局
                    bindDetailFields(relateId, voiceFileUrls, photoFileUrls, attachFileUrls,
                            locationData, location, principalId);
                    // 计算各个Tab下的计数
                    loadCounts();
                    // 当前用户是否已赞
                    loadLikeStatus();
                    // 加载头像
                    loadAvatar(myAvatarString, headImg);
                }
            }
        });
    }

    /**
     * Each tab switch first hides all four tab markers and then shows its own, so exactly one
     * marker is visible.
     */
    private void hideAllTabIcons() {
        likeImg.setVisibility(View.GONE);
        comImg.setVisibility(View.GONE);
        moreImg.setVisibility(View.GONE);
        goldRewardImg.setVisibility(View.GONE);
    }

    /**
     * Fills the layout with one AttachView per URL. The comment list binder reuses it for rows, so
     * the old views are cleared first to keep recycled rows from collecting duplicates.
     */
    private void addAttachViews(String[] urls, String[] sizes, LinearLayout linearLayout) {
        if (linearLayout != null) {
            linearLayout.removeAllViews();
        }
        for (int i = 0; i < urls.length; i++) {
            AttachView attachView = new AttachView(this);
            attachView.setAttachUrl(urls[i]);
            // Long.parseLong requires sizes to hold a number for each URL index; a shorter sizes
            // array throws ArrayIndexOutOfBoundsException.
            attachView.setFileSize(Long.parseLong(sizes[i]));
            attachView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read back from the clicked view instead of from the loop
                    // variable, so each listener downloads its own file.
                    AttachView attachView = (AttachView) v;
                    String url = attachView.getAttachUrl();
                    downloadAttachment(url);
                }
            });
            linearLayout.addView(attachView);
        }
    }

    /**
     * Same pattern as addAttachViews for voice clips: durations[i] must exist for every urls[i].
     */
    private void addVoiceViews(String[] urls, String[] durations, LinearLayout linearLayout) {
        if (linearLayout != null) {
            linearLayout.removeAllViews();
        }
        for (int i = 0; i < urls.length; i++) {
            // final so the click listener can read the clip's URL and its icon.
            final VoiceView voiceView = new VoiceView(this);
            voiceView.setVoiceDuration(durations[i]);
            voiceView.setVoiceUrl(urls[i]);
            voiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
                }
            });
            linearLayout.addView(voiceView);
        }
    }

    /**
     * Plays a clip from the local cache if present, otherwise downloads it into the "tempVoice"
     * cache and plays the downloaded path.
     */
    private void playVoice(String url, ImageView imageView) {
        // 已缓存则直接播放,否则先下载
        String path = StorageUtils.getCachedFilePath("tempVoice", url);
        // The player is built with the first tapped icon and reused for later clips; each play
        // call gets its own ImageCallback target.
        if (voiceLoader == null) {
            voiceLoader = new VoicePlayer(imageView);
        }
        // The download callback reads this field when it fires, so it plays into whichever icon
        // was tapped last.
        voiceViewTarget = new ImageCallback(imageView);
        // A non-null path means the file is already cached and no network call is made.
        if (path != null) {
            voiceLoader.play(path, voiceViewTarget);
            return;
        }
        // Only a success callback is passed; the failure and progress slots are null.
        FileDownloader.download(
                this,
                url,
                "tempVoice",
                null,
                new DownloadSuccessCallback() {
                    @Override
                    public void onSuccess(byte[] fileData, String filepath) {
                        voiceLoader.play(filepath, voiceViewTarget);
                    }
                }, null, null, false, null);
    }

    /**
     * 设置显示图片GridView
     * @param photoUrls 图片Url列表
     * @param gridView 用于绑定的GridView
     */
    private void setPhotoGrid(final String[] photoUrls, GridView gridView) {
        // Shared by the detail grid and the comment rows.
        EventListPhotoGridViewAdapter photoGridViewAdapter = new EventListPhotoGridViewAdapter(
                this,
                photoUrls);
        gridView.setAdapter(photoGridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The viewer gets the tapped index and the full URL array so it can page through
                // all photos.
                Intent intent = new Intent(EventViewGraphActivity.this, EventBigImgsActivity.class);
                intent.putExtra("position", pos);
                intent.putExtra("photoUrls", photoUrls);
                startActivity(intent);
            }
        });
    }

    /**
     * 判断时间不为空时,显示设置时间
     */
    private void setTimeText(TextView time, String timeString) {
        // Hides and blanks the label for null or empty input. Otherwise the string must be at
        // least 11 characters, because the character at index 10 (the one after a ten-character
        // date part) is handed to DateUtils as the separator.
        if (timeString != null && !"".equals(timeString)) {
            time.setVisibility(View.VISIBLE);
            DateUtils.setDateText(time, timeString, timeString.substring(10, 11));
        } else {
            time.setText("");
            time.setVisibility(View.GONE);
        }
    }

    // 根据提醒分钟数设置提醒文字
    private void setWarnText(String reminderMinutes) {
        // 如果没有提醒时间，则隐藏提醒。
        if (!"".equals(reminderMinutes) && reminderMinutes != null) {
            // 设置提醒图标
            warnImg.setVisibility(View.VISIBLE);
            warnTv.setVisibility(View.VISIBLE);
            int intWarnMinutes = Integer.parseInt(reminderMinutes);
            // Turns minutes into the largest whole unit. For example, 45 gives "before 45
            // minutes".
            if (intWarnMinutes < 60 && intWarnMinutes > 0) {
                warnTv.setText(getString(R.string.event_activity_time_before) + intWarnMinutes
                        + getString(R.string.event_activity_time_mini_warn));
            } else if (intWarnMinutes >= 60 && intWarnMinutes < 24 * 60) {
                // Integer division drops the remainder: 90 minutes gives 90 / 60 = 1, so the text
                // says one hour.
                warnTv.setText(getString(R.string.event_activity_time_before) + intWarnMinutes
                        / 60 + getString(R.string.event_activity_time_hour_warn));
            } else if (intWarnMinutes >= 24 * 60) {
                // For example, 2880 minutes gives 2880 / 24 / 60 = 2 days, and 2000 minutes gives
                // 1 day.
                warnTv.setText(getString(R.string.event_activity_time_before) + intWarnMinutes
                        / 24 / 60 + getString(R.string.event_activity_time_day_warn));
            } else if (intWarnMinutes == 0) {
                // Zero means remind at the event time itself, and it gets its own text.
                warnTv.setText(getString(R.string.event_activity_on_time_warn));
            } else if (intWarnMinutes == -1) { // 值为-1时,即什么都没选的时候，隐藏掉
                // -1 hides the icon here; any other negative value matches no branch and leaves
                // the text as it was.
                warnImg.setVisibility(View.GONE);
            }

        } else {
            // A null or empty value hides both the icon and the text.
            warnTv.setText("");
            warnImg.setVisibility(View.GONE);
            warnTv.setVisibility(View.GONE);
        }
    }

    // 加载头像图标
    private void loadAvatar(String url, ImageView target) {
        // Loads the avatar into the view, using the default avatar as placeholder and as the error
        // image. A null or empty URL sets the default image directly.
        if (url != null && !"".equals(url)) {
            // The view is tagged with FileDownloader's cache key for the URL before ImageLoader is
            // given the view.
            target.setTag(FileDownloader.getCacheKey(url));
            ImageLoader.loadImage(
                    this,
                    target,
                    url,
                    Integer.valueOf(R.drawable.default_avatar),
                    Integer.valueOf(R.drawable.default_avatar));
        } else {
            target.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * Draws the status row for the time passed in. Finished records also hide the reminder row,
     * since a reminder no longer applies once finished.
     */
    private void setFinishedStatus(String time) {
        // The icons are Font Awesome glyphs: a ticked box for finished and an empty box for open.
        // Both are 24 dp and use alpha 122.
        if (finished.equals("1")) {
            warnImg.setVisibility(View.GONE);
            warnTv.setVisibility(View.GONE);
            setTimeText(eventTimeTv, time);
            setIconImage(statusImg, Iconify.IconValue.fa_check_square_o,
                    R.color.third_dark_gray, 24, 122);
            finishedTv.setText(getString(R.string.event_activity_switch_pital_on));
        } else if (finished.equals("0")) {
            setTimeText(eventTimeTv, time);
            setIconImage(statusImg, Iconify.IconValue.fa_square_o,
                    R.color.third_dark_gray, 24, 122);
            finishedTv.setText(getString(R.string.event_activity_switch_capital_off));
        }
    }

    /**
     * A finished record shows its end time and an open one its begin time. For type 6, both calls
     * run and the second one wins, so the end time is shown.
     */
    private void refreshStatusView() {
        if (finished.equals("1")) {
            setFinishedStatus(endTime);
        } else {
            setFinishedStatus(beginTime);
        }
        if (systemTypeCode == 6) {
            setFinishedStatus(beginTime);
            setFinishedStatus(endTime);
        }
    }

    /**
     * Sets the status row and wires clicks for location, account, contact and the linked record,
     * then reveals the file area when any attachment kind exists. It is called from the detail
     * reply once the fields above are filled.
     */
    private void bindDetailFields(String relateId, final String voiceFileUrls,
                            final String photoFileUrls, final String attachFileUrls,
                            final String locationData, final String location,
                            String principalId) {
        // 设置事件状态图标
        if (systemTypeCode == 6) {
            // Type 6 records have no status, time or reminder row at all.
            finishedTv.setVisibility(View.GONE);
            statusImg.setVisibility(View.GONE);
            eventTimeTv.setVisibility(View.GONE);
            warnImg.setVisibility(View.GONE);
            warnTv.setVisibility(View.GONE);
        } else {
            refreshStatusView();
        }
        // 为位置绑定点击跳转地图事件
        visitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one search type is chosen: coordinates win when locationData is present;
                // otherwise the address text is sent.
                String searchParam = null, longitudeString = null, latitudeString = null, searchType = null;
                // locationData must be "longitude,latitude". Both parts are parsed with
                // Float.valueOf, so a value without a comma or with non-numeric parts throws when
                // tapped.
                if (locationData != null && !"".equals(locationData)) {
                    longitudeString = locationData.split(",")[0];
                    latitudeString = locationData.split(",")[1];
                    searchType = "CoordinateSearch";
                } else {
                    searchParam = location;
                    searchType = "AddressSearch";
                }
                Intent intent = new Intent(EventViewGraphActivity.this, ShowAddressOnMapActivity.class);
                // The map page receives either the two floats or the address, plus the account
                // name and the search type to read them by.
                if (searchType.equals("CoordinateSearch")) {
                    intent.putExtra("longitude", Float.valueOf(longitudeString));
                    intent.putExtra("latitude", Float.valueOf(latitudeString));
                } else {
                    intent.putExtra("address", searchParam);
                }
                intent.putExtra("accountName", accountName);
                intent.putExtra("searchType", searchType);
                startActivity(intent);
                ActivityTransitions.enter(EventViewGraphActivity.this);
            }
        });

        // 为accountTv绑定点击跳转客户详情页事件
        if (accountId != null && !"".equals(accountId)) {
            // The account click is attached only when an account id exists; otherwise the label
            // has no listener.
            accountTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EventViewGraphActivity.this, AccountHomePageActivity.class);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("accountName", accountName);
                    startActivity(intent);
                    ActivityTransitions.enter(EventViewGraphActivity.this);
                }

            });
        }
        // 为contactTv绑定点击跳转联系人详情页事件
        if (contactId != null && !"".equals(contactId)) {
            // The contact page is given the account fields too, so it can show which account the
            // contact belongs to.
            contactTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EventViewGraphActivity.this, ContactHomePageActivity.class);
                    intent.putExtra("accountId", accountId);
                    intent.putExtra("accountName", accountName);
                    intent.putExtra("contactId", contactId);
                    intent.putExtra("contactName", contactName);
                    startActivity(intent);
                    ActivityTransitions.enter(EventViewGraphActivity.this);
                }

            });
        }
        // The same lookup is bound to both the row and its text. relateId is captured from the
        // parameter, so later changes to fields do not affect the target.
        if (relateId != null && !"".equals(relateId)) {
            relateRecordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openRelated asks the server which kind of record the id is before choosing
                    // the page.
                    openRelated(relateId);
                }

            });
            relateRecordTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRelated(relateId);
                }

            });
        }
        // 控制Layout的显示
        if (voiceFileUrls != null && !"".equals(voiceFileUrls)) {
            // These checks only test the URLs, while the builders above also needed the sizes or
            // durations. So the file area can appear with an empty list if sizes are missing.
            fileInformLayout.setVisibility(View.VISIBLE);
            voiceGridLayout.setVisibility(View.VISIBLE);
        }
        if (photoFileUrls != null && !"".equals(photoFileUrls)) {
            fileInformLayout.setVisibility(View.VISIBLE);
            photoGridView.setVisibility(View.VISIBLE);
        }
        if (attachFileUrls != null && !"".equals(attachFileUrls)) {
            FileDownloader.processUrls(attachFileUrls);
            fileInformLayout.setVisibility(View.VISIBLE);
            attachGridLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves a linked record id to its kind on the server, then opens the matching page. If the
     * record no longer exists, only a toast is shown.
     */
    protected void openRelated(final String relateId) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("relateId", relateId);
        HttpUtils.post("mobileApp/getRelateRecordInfo", requestParams, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reply is read as a RelateRecordInfo object; hasRecord, entityId and the
                // account and contact names drive the routing below.
                RelateRecordInfo relateRecordInfo = JsonUtils.fromJson(content,
                        new TypeToken<RelateRecordInfo>(){});
                // A missing record stops here, before getEntityId is read.
                if (!relateRecordInfo.getHasRecord()) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_non_existent), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The entityId prefix selects the page: "002-" account, "003-" contact, "004-"
                // another activity, "011-" approval, "027-" user home, and anything else the
                // generic entity page.
                if (relateRecordInfo.getEntityId().startsWith("002-")) {
                    Intent intent = new Intent(EventViewGraphActivity.this, AccountHomePageActivity.class);
                    intent.putExtra("accountId", relateId);
                    intent.putExtra("accountName", relateRecordInfo.getAccountName());
                    startActivity(intent);
                    ActivityTransitions.enter(EventViewGraphActivity.this);
                } else if (relateRecordInfo.getEntityId().startsWith("003-")) {
                    Intent intent = new Intent(EventViewGraphActivity.this, ContactHomePageActivity.class);
                    intent.putExtra("accountId", relateRecordInfo.getAccountId());
                    intent.putExtra("accountName", relateRecordInfo.getAccountName());
                    intent.putExtra("contactId", relateId);
                    intent.putExtra("contactName", relateRecordInfo.getContactName());
                    startActivity(intent);
                    ActivityTransitions.enter(EventViewGraphActivity.this);
                } else if (relateRecordInfo.getEntityId().startsWith("004-")) {
                    // A linked activity opens another instance of this page, starting on the
                    // comment tab, and not for a result.
                    Intent intent = new Intent();
                    intent.setClass(EventViewGraphActivity.this,
                            EventViewGraphActivity.class);
                    intent.putExtra("activityId", relateId);
                    intent.putExtra("systemType", relateRecordInfo.getSystemType());
                    intent.putExtra("eventMsgParam", "eventMsgParam");
                    startActivity(intent);
                } else if (relateRecordInfo.getEntityId().startsWith("011-")) {
                    Intent intent = new Intent();
                    intent.setClass(EventViewGraphActivity.this,
                            ApprovalDetailActivity.class);
                    intent.putExtra("approvalId", relateId);
                    intent.putExtra("approvalParam", "ApprovalDetailMsgParam");
                    startActivity(intent);
                } else if (relateRecordInfo.getEntityId().startsWith("027-")) {
                    // The relateId itself is passed as the user id.
                    openUserHomePage(relateId);
                } else {
                    // The generic page needs the entity name from the reply, because it cannot
                    // tell the object type from the id alone.
                    Intent intent = new Intent(EventViewGraphActivity.this,
                            GenericHomePageActivity.class);
                    intent.putExtra("entityName", relateRecordInfo.getEntity());// 获取该关联记录的对象名称
                    intent.putExtra("entityId", relateId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reads row 0 of the entity passed in, which must have at least one row; the detail reply has
     * already checked that.
     */
    private void setVisibleIfValue(View target, String key, DynamicListViewJsonEntity dynamicListViewJsonEntity2) {
        String value = dynamicListViewJsonEntity2.getData().get(0).get(key);
        if (value != null && !"".equals(value)) {
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads an attachment into "tempAttachment" and opens it when done. The progress dialog is
     * created lazily on the first progress tick, so a cached or instant download may never show
     * it.
     */
    private void downloadAttachment(String url) {
        FileDownloader.download(
                this,
                url,
                "tempAttachment",
                null,
                new DownloadSuccessCallback() {
                    @Override
                    public void onSuccess(byte[] fileData, String filepath) {
                        // The dialog reference is nulled after dismissal so the next download
                        // creates a fresh one.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        openAttachment(filepath, true);
                    }
                },
                new DownloadFailureCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure the dialog is dismissed and a toast shown; nothing is opened.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.show(EventViewGraphActivity.this, getString(R.string.download_fail));
                    }
                },
                new UploadProgressListener() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        // Only the first progress tick creates the dialog; later ticks reuse it
                        // and the byte counts are not shown.
                        if (loadingDialog == null) {
                            loadingDialog = DialogUtils.showProgressDialog(EventViewGraphActivity.this, false);
                        }
                    }
                }, false, null);
    }

    /**
     * Hands the local path to AttachmentOpener; true asks it to show its dialog while opening.
     */
    private void openAttachment(String filePath, boolean showDialog) {
        AttachmentOpener attachmentOpener = new AttachmentOpener(this);
        attachmentOpener.open(this, filePath, showDialog);
    }

    /**
     * Deletes this record on the server. On success it returns result 1102 with the deleted id, so
     * the caller can drop the record, then closes with the exit transition.
     */
    private void deleteActivity() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityId", activityId);
        HttpUtils.post("mobileApp/delete", requestParams, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("activityId", activityId);
                setResult(1102, intent);
                onBackPressed();
                ActivityTransitions.exit(EventViewGraphActivity.this);
            }
        });
    }

    /**
     * One switch handles every view registered in bindClickListeners. Several ids share an action,
     * such as the three status views that all call toggleFinished.
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // BaseActivity's own click handling runs first for every click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.event_comment_send:
                // Sending from the inline box works only when the page was opened with
                // "commentMsgParam"; other entries post comments through SendCommentActivity.
                if (msgParam.equals("commentMsgParam")) {
                    submitComment(null);
                }
                break;
            case R.id.event_list_infrom_principalId_icon: // 跳转关联人主页
                openUserHomePage(principalId);
                break;
            case R.id.event_viewgraph_back_img:
                // After a nested detail page or a related creation, the caller gets result 1106
                // with a catch-all criteria and the finish status, so it can reload its whole
                // list.
                if (needRefreshOnBack) { // 经关联记录编辑页或分享页跳转到此页面
                    needRefreshOnBack = true;
                    Intent intent = new Intent();
                    // "(1=1)" matches every row, so the caller's list query is not narrowed.
                    intent.putExtra("criteria", " (1=1) order by createdOn desc ");
                    intent.putExtra("finishStatus", finished);
                    setResult(1106, intent);
                    onBackPressed();
                    ActivityTransitions.exit(this);
                    break;
                }
                // Pages opened with "eventCheckParam" close without setting any result.
                if (msgParam.equals("eventCheckParam")) {
                    onBackPressed();
                    ActivityTransitions.exit(this);
                    break;
                } else {
                    // The normal exit returns 1104 with the id and current finish status.
                    goBackWithResult();
                }
                break;
            case R.id.event_phone_head:
                openUserHomePage(owningUserId);
                break;
            case R.id.event_phone_tvOwningUser:
                openUserHomePage(owningUserId);
                break;
            case R.id.event_view_relative_record_lay:
                // relatedSystemTypeCode must be non-null here; an empty value reuses this record's
                // type for the nested page.
                if (relatedSystemTypeCode.isEmpty())
                    openActivityDetail(relatedActivityId, systemTypeCode);
                else
                    openActivityDetail(relatedActivityId, Integer.parseInt(relatedSystemTypeCode));
                break;
            case R.id.event_phone_tvPrincipalId: // 跳转关联人主页
                openUserHomePage(principalId);
                break;
            case R.id.event_phone_status:
                // Tapping the status icon, the status text or the event time all open the same
                // finish-time dialog.
                toggleFinished();
                break;
            case R.id.event_phone_tvFinished:
                toggleFinished();
                break;
            case R.id.event_view_graph_eventTime_content_tv:
                toggleFinished();
                break;
            case R.id.event_phone_like_lay: // 喜欢列表tab
                // These three views all open the like list instead of toggling the like; toggling
                // is on event_viewgraph_like_bg_lay.
                likeActivity();
                break;
            case R.id.event_viewgraph_assemble:
                likeActivity();
                break;
            case R.id.event_phone_likeCount:
                likeActivity();
                break;
            case R.id.event_phone_reward_lay:
                loadGoldReward();
                break;
            case R.id.event_phone_comment_lay: // 活动评论tab
                showCommentTab();
                break;
            case R.id.event_phone_comment: // 活动评论tab
                showCommentTab();
                break;
            case R.id.event_phone_more_lay: // 显示更多
                showMoreMenu(v);
                break;
            case R.id.event_phone_more:
                showMoreMenu(v);
                break;
            case R.id.event_phone_moreCount:
                showMoreMenu(v);
                break;
            case R.id.event_viewgraph_gold_reward: // 金币打赏
                // Reads goldRewardEntity, which is non-null only after loadGoldReward has replied;
                // the button is revealed in that same reply.
                Intent intent = new Intent(this,GoldRewardActivity.class);
                intent.putExtra("activityId",goldRewardEntity.getActivityId());
                intent.putExtra("uncapped",goldRewardEntity.isNOT_MAX());
                intent.putExtra("goldPool",goldRewardEntity.getUserGoldPoolLeft());
                intent.putExtra("accountBalance",goldRewardEntity.getUserGoldValue());
                intent.putExtra("userName",owningUserTv.getText().toString());
                // poolIsAvailable is only added when a pool id exists, so the reward page must
                // treat a missing extra as false.
                if (goldRewardEntity.getUserGoldPoolId() != null) {
                    intent.putExtra("poolIsAvailable", true);
                }
                // Request 4070 is matched in onActivityResult; a RESULT_OK (-1) return reloads
                // counts and the reward list.
                startActivityForResult(intent, 4070);
                ActivityTransitions.enter(this);
                break;
            case R.id.event_viewgraph_like_bg_lay:
                // 防止快速重复点击
                long currentTime = System.currentTimeMillis();
                // Ignores a tap within 500 ms of the previous one. lastClickTime is updated even
                // for ignored taps: taps at 0, 300 and 700 ms toggle only once, since 700 is only
                // 400 ms after 300.
                if (currentTime - lastClickTime > 500) {
                    toggleLike();
                }
                lastClickTime = currentTime;
                break;
            case R.id.event_viewgraph_comment_bg_lay: {
                // Comments from the bottom bar go through SendCommentActivity, which checks
                // canComment first.
                openSendComment(null);
            }
            break;
            case R.id.event_viewgraph_new_bg_lay:
                showNewMenu(v);
                break;
            case R.id.event_viewgraph_more_bg_lay: {
                // The popup lists exactly these labels in this order, and the handler maps the
                // tapped position back to its label.
                menuLabels = new ArrayList<>();
                menuLabels.add(getString(R.string.event_view_graph_activity_edit_event));
                menuLabels.add(getString(R.string.event_view_graph_activity_edit_delete));
                QuickActionPopup.show(v.getContext(), v, menuLabels, null,
                        new com.popup.menu.listener.ItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position,
                            long id) {
                        // Items are told apart by comparing label text, so the strings used here
                        // must match the ones added above.
                        String moreItem = menuLabels.get(position);
                        if (moreItem.equals(getString(R.string.event_view_graph_activity_edit_event))) {
                            // Editing needs canEdit, or a type 4 record whose principal is the
                            // current user.
                            if (canEdit || (systemTypeCode == 4 && WiseApplication.getCompanyId().equals(principalId))) {
                                // 系统类型不同,跳转到不同的更新页面
                                Intent intent = new Intent(EventViewGraphActivity.this,
                                        EventEditActivity.class);
                                intent.putExtra("systemTypeCode", systemTypeCode);
                                intent.putExtra("activityId", activityId);
                                intent.putExtra("accountName", accountName);
                                intent.putExtra("contactName", contactName);
                                intent.putExtra("finished", finished);
                                // The request code is the record's systemTypeCode. Any edit screen
                                // reply with result 1011 reloads this page, whatever the code.
                                startActivityForResult(intent, systemTypeCode);
                                ActivityTransitions.enter(EventViewGraphActivity.this);
                            } else {
                                ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                            }
                        } else if (moreItem.equals(getString(R.string.event_view_graph_activity_edit_delete))) {
                            // Deleting the record itself needs canDelete; confirmDelete then asks
                            // once more before the request.
                            if (canDelete) {
                                confirmDelete("eventViewItem", null, null, null);
                            } else {
                                ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                            }
                        } else if (moreItem.equals(getString(R.string.share))) {
                            // 判断是否有分享权限
                            if (canShare) {
                                shareEvent();
                            } else {
                                ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                            }
                        }
                    }
                });
            }
            break;
            case R.id.event_comment_share_img:
                // Opens the share picker with the lists chosen so far, so earlier picks come back
                // preselected. Its 1100 result fills the comment box with @ names.
                Intent sharedIntent = new Intent(this, EventShareActivity.class);
                sharedIntent.putExtra("shareType", "NewEventShare");
                sharedIntent.putExtra("userIdsList", sharedUserIds);
                sharedIntent.putExtra("bizUnitIdsList", sharedBizUnitIds);
                sharedIntent.putExtra("displayNameList", sharedDisplayNames);
                sharedIntent.putExtra("bizUnitNameList", sharedBizUnitNames);
                // The same request code 1019 is used by shareEvent, so both return through one
                // branch in onActivityResult.
                startActivityForResult(sharedIntent, 1019);
                ActivityTransitions.enter(this);
                break;
            default:
                break;
        }
    }

    /**
     * Standard exit: result 1104 carries the id and the current finish status, so the caller can
     * update the row without reloading.
     */
    private void goBackWithResult() {
        Intent intent = new Intent();
        intent.putExtra("activityId", activityId);
        intent.putExtra("finishStatus", finished);
        setResult(1104, intent);
        onBackPressed();
        ActivityTransitions.exit(this);
    }

    /**
     * Opens the user home page for the given id; the id is passed through unchanged, even when
     * null.
     */
    private void openUserHomePage(String userId) {
        Intent intent = new Intent(this, MyHomePageActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
        ActivityTransitions.enter(this);
    }

    private void likeActivity() {
        // 在加载喜欢列表之前, 先隐藏掉所有Tab下item图标
        currentTab = 7;
        // Marks the like tab as current so onPause and switchTab return to it.
        hideAllTabIcons();
        // 显示喜欢图标
        likeImg.setVisibility(View.VISIBLE);
        setCountText(todoCount, moreCountTv);
        // 加载喜欢列表
        loadLikeList("createdBy@@@createdOn",
                String.format(" (objectId='%s') order by createdOn asc ", activityId));
    }

    /**
     * Only editors, or the principal of a type 4 record, may open the dialog. The title depends on
     * the current state, and the current time is the default.
     */
    private void toggleFinished() {
        if (canEdit || (systemTypeCode == 4 && WiseApplication.getCompanyId().equals(principalId))) {
            if (finished.equals("1")) {
                showStatusDialog(getString(R.string.event_activity_unfinished_time), DateUtils.now());
            } else {
                showStatusDialog(getString(R.string.event_activity_finished_time), DateUtils.now());
            }
        } else {
            ToastUtils.show(this, R.string.no_privileges);
        }
    }

    /**
     * The dialog returns the picked date-time text, which changeFinishStatus sends as the new
     * begin or end time.
     */
    private void showStatusDialog(String title, String now) {
        DialogUtils.createDateTimeDialog(this, title, now, new DialogUtils.InputCallback() {
            @Override
            public void onInput(String text) {
                changeFinishStatus(text);
            }
        }).show();
    }

    /**
     * Checked again after the dialog with a wider rule: editors, the creator or the principal may
     * change the status. createdBy and principalId must be non-null for equals.
     */
    private void changeFinishStatus(String time) {
        // 有编辑权限、创建者或负责人可更改状态
        if (canEdit || createdBy.equals(WiseApplication.getCompanyId()) ||
                principalId.equals(WiseApplication.getCompanyId())) {
            // The new status is the inverse of the current one: "1" sends "0" and "0" sends "1".
            boolean finishFlag = (finished.equals("1")) ? true : false;
            if (finishFlag == true) {
                updateActivityStatus(activityId, "0", time);
            } else {
                updateActivityStatus(activityId, "1", time);
            }
        } else {
            ToastUtils.show(this, R.string.event_list_inform_status_change_warn);
        }
    }

    /**
     * The "more" tab shows reminders, marked by the more icon.
     */
    private void showMoreMenu(View view) {
        hideAllTabIcons();
        moreImg.setVisibility(View.VISIBLE);
        showRemindTab();
        setCountText(todoCount, moreCountTv);
    }

    /**
     * Confirms and deletes either the record itself ("eventViewItem") or a related item
     * ("eventRelativeItem"). For related items, the activityId parameter is the item's own id and
     * hides the field of the same name.
     */
    private void confirmDelete(final String viewName, final String activityId, final String systemName, final String deleteTo) {
        DialogUtils.createConfirmDialog(this, "确定删除？", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // viewName is compared with equals, so it must be non-null; deleteTo must be
                // non-null for related items.
                if (viewName.equals("eventViewItem")) {
                    deleteActivity();
                } else if (viewName.equals("eventRelativeItem")) {
                    // Comments pass straight through, because their owner check already ran in
                    // showItemMenu. Tasks and reminders additionally need canDelete.
                    if (deleteTo.contains("comment")) {
                        deleteRelated(activityId, systemName, deleteTo);
                    } else if (deleteTo.contains("task")) {
                        if (canDelete) {
                            deleteRelated(activityId, systemName, deleteTo);
                        } else {
                            ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                        }
                    } else if (deleteTo.contains("remind")) {
                        if (canDelete) {
                            deleteRelated(activityId, systemName, deleteTo);
                        } else {
                            ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                        }
                    }
                }
            }
        }).show();
    }

    /**
     * Sends only the changed fields through the generic update URL. The chosen time goes into
     * beginTime when reopening and into endTime when finishing.
     */
    private void updateActivityStatus(String activityId, String finishStatus, String time) {

        RequestParams robustParams = new RequestParams();
        robustParams.put("entityName", "Activity");
        Map<String, String> entityData = new HashMap<String, String>();
        entityData.put("activityId", activityId);
        // For example, reopening at time t sends finished "0" with beginTime t, and finishing
        // sends finished "1" with endTime t.
        if (finishStatus.equals("0")) {
            entityData.put("beginTime", DateUtils2.format(time));
        } else if (finishStatus.equals("1")) {
            entityData.put("endTime", DateUtils2.format(time));
        }
        // Type 6 records get the same time in both fields, overwriting the one set just above.
        if (systemTypeCode == 6) {
            entityData.put("endTime", DateUtils2.format(time));
            entityData.put("beginTime", DateUtils2.format(time));
        }
        // systemTypeCode is sent as text alongside the status so the server knows the record's
        // type.
        entityData.put("finished", finishStatus);
        entityData.put("systemTypeCode", String.valueOf(systemTypeCode));
        // The fields are nested as one JSON string under entityData, which the generic update
        // endpoint expects.
        robustParams.add("entityData", JsonUtils.toJson(entityData));
        HttpUtils.post(updateUrl, robustParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // On error the server's own message is shown, and the status views stay as they
                // were.
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorMessage(content));
                } else {
                    // 重新加载详情
                    loadActivityDetail();
                    // 刷新状态视图
                    refreshStatusView();
                }
            }
        });
    }

    // 发送评论,有分享参数时同时分享
    private void sendCommentContent(String replayId) {
        // Posts the inline comment box as a Comment on this record. When a share is pending it
        // uses the create-and-share URL, and postAndRefresh handles the reply either way.
        final String commentString = commentEdit.getText().toString();
        // Empty text does not post; the user is told and the box is closed.
        if (!"".equals(commentString) && commentString != null) {
            // Dismissed in postAndRefresh's reply, whether it succeeds or fails.
            DialogUtils.createLoadingDialog(this).show();
            // 拼接参数
            RequestParams requestParams = new RequestParams();
            requestParams.add("entityName", "Comment");
            Map<String, String> commentMap = new HashMap<String, String>();
            commentMap.put("content", commentString);
            commentMap.put("objectId", activityId);
            // replayId is null for top-level comments; the inline box always passes null.
            commentMap.put("parentCommentId", replayId);
            requestParams.add("entityData", JsonUtils.toJson(commentMap));
            // true here means there is nothing to share, which is why the branch below tests
            // !shared.
            boolean shared = (shareParam == null || shareParam.equals("")) ? true : false;// 为true时无需分享
            if (!shared) {
                // Work team sharing is never chosen from this page; the null value goes out as the
                // sharedWorkTeamIds parameter.
                requestParams.add("sharedWorkTeamIds", null);
                // The id lists go out as JSON arrays; a list never picked is sent as "".
                requestParams.add("sharedUserIds", (sharedUserIds == null) ? "" : JsonUtils.toJson(sharedUserIds));
                requestParams.add("sharedBizUnitIds",
                        (sharedBizUnitIds == null) ? "" : JsonUtils.toJson(sharedBizUnitIds));
                requestParams.add("shareAll", shareAllUser);
                postAndRefresh(createShareUrl, requestParams);
            } else {
                postAndRefresh(createRelatedUrl, requestParams);
            }
        } else {
            ToastUtils.show(this, R.string.event_activity_content_not_null);
            hideCommentInput();
        }
    }

    /**
     * Posts a comment request and, on success, refreshes the counters and comment list and resets
     * the input. An error shows the server message and keeps the typed text.
     */
    private void postAndRefresh(String url, RequestParams params) {
        HttpUtils.post(url, params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // Closes the dialog opened in sendCommentContent before looking at the reply.
                DialogUtils.dismissLoadingDialog();
                if (JsonUtils.isError(content)) {
                    ToastUtils.show(EventViewGraphActivity.this, JsonUtils.getErrorMessage(content));
                    return;
                }
                // The comment tab is reloaded so the new comment appears at the end, since
                // comments are ordered by creation time ascending.
                hideCommentInput();
                // 重新加载计数
                loadCounts();
                // 设置Tab为评论Tab
                showCommentTab();
                // 清空输入框内容
                commentEdit.setText("");// 点击发送,清除文本框内容
                // The picked id lists are emptied so the next comment is not shared again with the
                // same people.
                if (sharedUserIds != null) {
                    sharedUserIds.clear();
                }
                if (sharedBizUnitIds != null) {
                    sharedBizUnitIds.clear();
                }
            }
        });
    }

    /**
     * Shows the gold reward tab: the list of rewards on this record, and a reward button when the
     * record belongs to someone else.
     */
    private void loadGoldReward() {
        hideAllTabIcons(); // 先隐藏所有Tab下item图标
        goldRewardImg.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("activityId", activityId);
        HttpUtils.post("mobileApp/getGoldRewardList",params, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The whole reply is read as one GoldRewardEntity; the reward button later reads
                // its user balance, pool and ids.
                goldRewardEntity = JsonUtils.fromJson(content, new TypeToken<GoldRewardEntity>() {
                });
                WiseApplication.setCustomServerUrl(goldRewardEntity.getUserGoldValue()+ "");
                // The adapter pairs each reward record with the head image list from the same
                // reply.
                GoldRewardRecordAdapter adapter = new GoldRewardRecordAdapter(EventViewGraphActivity.this,
                        goldRewardEntity.getGoldRewardList(),
                        goldRewardEntity.getUserHeadImgs());
                // The reward button shows only when the record's owning user differs from the
                // current user, so nobody can reward their own record.
                listView.setAdapter(adapter);
                //如果是自己的活动不显示打赏按钮
                if(!goldRewardEntity.getOwningUser().equals(WiseApplication.getCompanyId())){
                    rewardEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    rewardEmptyLayout.setVisibility(View.GONE);
                }
                // The empty text is set per tab, because all tabs share the same empty view.
                emptyTv.setText(R.string.event_view_graph_activity_empty_gold_reward_info);
                listView.setEmptyView(emptyTv);
            }
        });
    }

    /**
     * Lists the users who liked this record with their avatar and time, in the shared ListView.
     */
    private void loadLikeList(String fieldNames, String criteria) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("firstResult", "0");
        requestParams.put("maxResults", "999");
        requestParams.put("entityName", myLikeEntity);
        requestParams.put("fieldNames", fieldNames);
        requestParams.put("criteria", criteria);

        HttpUtils.post("mobileApp/queryListView", requestParams, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The MyLike rows replace dynamicListEntity and feed the adapter directly.
                dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
                ItemBinder binder = new ItemBinder() {
                    @Override
                    public void bindView(int position, View view, ViewGroup parent, Map<String, String> itemData) {
                        TextView createdOn = (TextView) view
                                .findViewById(R.id.event_viewgraph_like_adapter_tvCreatedOn);
                        ImageView head = (ImageView) view
                                .findViewById(R.id.event_viewgraph_like_adapter_head);
                        String createdOnString = itemData.get("createdOn");
                        String myAvatarString = itemData.get("myAvatar");
                        // Rows are recycled, so the default avatar is set explicitly when a row
                        // has no avatar; otherwise the previous row's picture could stay.
                        if (myAvatarString != null && !myAvatarString.equals("")) {
                            loadAvatar(myAvatarString, head);
                        } else {
                            head.setImageResource(R.drawable.default_avatar);
                        }
                        // The date follows setTimeText's rule: at least 11 characters, with index
                        // 10 as the separator.
                        if (createdOnString != null && !"".equals(createdOnString)) {
                            DateUtils.setDateText(createdOn,
                                    createdOnString, createdOnString.substring(10, 11));
                        }
                    }
                };

                // The prefix ties row views to data keys; DynamicListViewAdapter is given the
                // prefix and the item layout together.
                DynamicListViewAdapter adapter = new DynamicListViewAdapter(
                        EventViewGraphActivity.this,
                        dynamicListEntity,
                        "event_viewgraph_like_adapter_",
                        R.layout.event_viewgraph_like_item_adapter,
                        null,
                        null,
                        binder
                );
                listView.setAdapter(adapter);

                // The reward button belongs only to the reward tab and is hidden on every other
                // tab.
                rewardEmptyLayout.setVisibility(View.GONE);
                emptyTv.setText(R.string.event_view_graph_activity_empty_like_info);
                listView.setEmptyView(emptyTv);
            }
        });
    }

    /**
     * Opens the inline comment box with the soft keyboard. Touching the box's layout closes both.
     */
    private void showCommentInput() {
        // 显示Input
        commentInputLayout.setVisibility(View.VISIBLE);
        // 设置可以获得焦点
        commentEdit.setFocusableInTouchMode(true);
        // 获得焦点
        commentEdit.requestFocus();
        // 打开软键盘
        InputMethodManager inputManager = (InputMethodManager) commentEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested only after the edit text takes focus, since showSoftInput
        // works on the focused view.
        inputManager.showSoftInput(commentEdit, 0);
        // 点击Layout隐藏软键盘以及Input布局
        commentInputLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so taps on the box's background do nothing
                // but close it.
                hideCommentInput();
                return true;
            }
        });
    }

    /**
     * Opens SendCommentActivity for a new comment or a reply. Without canComment the user is only
     * told.
     */
    private void openSendComment(String commentToId) {
        if (canComment) {
            Intent params = new Intent(this, SendCommentActivity.class);
            params.putExtra("objectId", activityId);
            // An empty replyId means a top-level comment, and a comment id means a reply to it.
            params.putExtra("replyId", commentToId == null ? "" : commentToId);
            params.putExtra("noComment", "no");
            // The comment screen is told whether sharing is allowed, so it can hide its share
            // path.
            params.putExtra("shareFlag", canShare);// 控制是否进入分享逻辑
            // A 2010 result switches back to the comment tab in onActivityResult.
            startActivityForResult(params, 2010);
            ActivityTransitions.enter(this);
        } else {
            ToastUtils.show(this, R.string.no_privileges_show_comment);
        }
    }

    /**
     * Posts the inline comment box; the id is passed on as the parent comment id.
     */
    private void submitComment(String commentToId) {
        sendCommentContent(commentToId);
    }

    /**
     * Hides the box and closes the keyboard using the box's window token.
     */
    private void hideCommentInput() {
        commentInputLayout.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentInputLayout.getApplicationWindowToken(), 0);
    }

    /**
     * Shows the create menu from loadNavMenu. A tapped item is matched by its label, stored as the
     * view tag, and opens the create screen for that type.
     */
    private void showNewMenu(View v) {
        if (canCreate) {
            QuickActionPopup.show(v.getContext(), v, navMenuItems, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (CreateEventItemInfo createEventItemInfo : navMenuItems) {
                        // Matching compares labels, so two items with the same label would both
                        // open.
                        if (v.getTag().equals(createEventItemInfo.getMenuLabel())) {
                            // menuURL holds a numeric system type, used both as the type code and
                            // as the request code.
                            openRelatedAdd(Integer.parseInt(createEventItemInfo.getMenuURL()), createEventItemInfo.getMenuLabel());
                        }
                    }
                }
            });
        } else {
            ToastUtils.show(this, R.string.no_privileges);
        }
    }

    /**
     * 跳转到事件分享页面
     */
    private void shareEvent() {
        // "EventShare" shares the existing record, unlike "NewEventShare", which only collects
        // recipients for the next comment.
        Intent intent = new Intent(this, EventShareActivity.class);
        intent.putExtra("shareType", "EventShare");
        intent.putExtra("activityId", activityId);
        startActivityForResult(intent, 1019);
        ActivityTransitions.enter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates the like row when not yet liked, and deletes it otherwise. liked flips only after
     * the server replies.
     */
    private void toggleLike() {
        if (liked) {
            unlikeRemote();
        } else {
            likeRemote();
        }
    }

    /**
     * The button and label change; the top icon is set separately in onLiked.
     */
    private void setLikedUi() {
        likeButton.setBackgroundResource(R.drawable.iconfont_like_blue);
        likeTv.setText("已赞");
    }

    private void setUnlikedUi() {
        likeButton.setBackgroundResource(R.drawable.iconfont_like);
        likeTv.setText("赞");
    }

    /**
     * Creates a MyLike row for this record with flag 1, then stores the new row id so a later
     * unlike can delete it.
     */
    private void likeRemote() {
        RequestParams likeParams = new RequestParams();
        likeParams.add("entityName", myLikeEntity);
        Map<String, String> entityData = new HashMap<String, String>();
        entityData.put("objectId", activityId);
        entityData.put("flag", String.valueOf(1));
        likeParams.add("entityData", JsonUtils.toJson(entityData));
        HttpUtils.post(createRelatedUrl, likeParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // Only a non-error reply changes the count and state; an error leaves everything
                // as it was.
                if (!JsonUtils.isError(content)) {
                    Map<String, String> mapData = JsonUtils.toMap(content);
                    likeId = mapData.get("entityId");
                    // 赞数加1
                    likeCount = likeCount + 1;
                    // The count is raised locally instead of reloaded: 5 likes become 6.
                    likeCountTv.setText("" + likeCount);
                    // The like tab is shown after each toggle, so the user's own entry appears or
                    // disappears at once.
                    likeActivity();
                    // The state change runs through runOnUiThread, so the views are touched on the
                    // main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLiked();
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks the record liked and switches the button, label and top icon to the blue drawable.
     */
    private void onLiked() {
        liked = true;
        setLikedUi();
        assembleImg.setImageResource(R.drawable.iconfont_like_blue);
    }

    /**
     * Deletes the stored like row. The reply content is not checked, so the local count and state
     * change on any successful response.
     */
    private void unlikeRemote() {
        RequestParams unlikeParams = new RequestParams();
        unlikeParams.add("entityName", myLikeEntity);
        // likeId must have been set by loadLikeStatus or likeRemote, since it names the row to
        // delete.
        unlikeParams.add("entityId", likeId);
        HttpUtils.post(deleteRelatedUrl, unlikeParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // 赞数减1
                if (likeCount >= 1) {
                    // The count does not drop below zero: 3 becomes 2, and 0 stays 0.
                    likeCount = likeCount - 1;
                }
                setCountText(likeCount, likeCountTv);
                likeActivity();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUnliked();
                    }
                });
            }
        });
    }

    /**
     * Resets the like state and puts back the plain drawables.
     */
    private void onUnliked() {
        liked = false;
        setUnlikedUi();
        assembleImg.setImageResource(R.drawable.iconfont_like);
    }

    /**
     * Opens the create screen for a related record of the given type, prefilled with this record
     * as parent and with its account and contact.
     */
    private void openRelatedAdd(int SystemType, String menuLabel) {
        if (canCreate) {
            Intent intent = new Intent(this, EventActivity.class);
            intent.putExtra("systemTypeCode", SystemType);
            intent.putExtra("activityId", activityId);
            intent.putExtra("pageTransParam", "viewGraphParam");
            intent.putExtra("accountName", accountName);
            intent.putExtra("contactName", contactName);
            intent.putExtra("accountId", accountId);
            intent.putExtra("contactId", contactId);
            intent.putExtra("menuLabel", menuLabel);
            // New related records always start open.
            intent.putExtra("finished", "0");
            // The request code is the type. A 1005 result for codes 1, 2, 7, 8 or 9 marks this
            // page for refresh and switches to the type's tab.
            startActivityForResult(intent, SystemType);
            ActivityTransitions.enter(this);
        } else {
            ToastUtils.show(this, R.string.no_privileges);
        }
    }

    /**
     * 判断重新更新,来刷新该页面
     */
    private void reloadAfterResult() {
        // Reloads the detail with the id from the launching intent, which restores activityId if
        // onActivityResult had replaced it.
        activityId = getIntent().getStringExtra("activityId");
        getIntent().getStringExtra("eventMsgParam");
        loadActivityDetail();
    }

    /**
     * Handles three kinds of return: the share picker (1019 with 1100), edits that report 1011,
     * and everything else, which updates counts and the tab. Reward returns are handled early
     * inside the last branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 分享页返回,把分享对象拼到评论框
        if (requestCode == 1019
                && resultCode == 1100) {
            // Collects the new @ names into one buffer, which is appended to whatever the user has
            // already typed.
            StringBuffer totalShareUser = new StringBuffer();
            totalShareUser.delete(0, totalShareUser.length());
            // data must be non-null for result 1100, because getStringExtra is called on it
            // directly.
            shareParam = data.getStringExtra("shareParam");
            if (shareParam != null && !"".equals(shareParam)) {
                shareAllUser = data.getStringExtra("shareAllUser");
                // A chosen "everyone" option goes first in the text; otherwise shareAllUser is
                // reset to "" so the request sends an empty value.
                if (shareAllUser != null && !"".equals(shareAllUser)) {
                    totalShareUser.append("@" + shareAllUser + " ");
                } else {
                    shareAllUser = "";
                }
                sharedUserIds = data.getStringArrayListExtra("userIdsList");
                sharedDisplayNames = data.getStringArrayListExtra("displayNameList");
                // The name lists must be present in the result, because size() is called on them
                // directly.
                if (sharedDisplayNames.size() > 0) {// 分享人名字
                    for (String displayName : sharedDisplayNames) {
                        // Names already in the previous batch are skipped. For example, a previous
                        // "@A " and new names A and B append only "@B ". The test is a substring
                        // match on that text.
                        if (!shareText.contains(displayName)) {
                            totalShareUser.append("@" + displayName + " ");
                        }
                    }
                }
                sharedBizUnitIds = data.getStringArrayListExtra("bizUnitIdsList");
                sharedBizUnitNames = data.getStringArrayListExtra("bizUnitNameList");
                if (sharedBizUnitNames.size() > 0) { // 分享团队
                    for (String bizUnitName : sharedBizUnitNames) {
                        if (!shareText.contains(bizUnitName)) {
                            totalShareUser.append("@" + bizUnitName + " ");
                        }
                    }
                }
                // The names follow the typed text, with a trailing space after each.
                commentEdit.setText(commentEdit.getText().toString() + totalShareUser.toString()); // 设置好分享人的名字后，显示
                // Only this batch is remembered, so a name from two batches ago can be added
                // again.
                shareText = totalShareUser.toString();// 记录上次分享状态
                // Puts the cursor at the end so typing continues after the inserted names.
                commentEdit.setSelection(commentEdit.getText().length());
            }
        }
        // 根据返回结果刷新页面
        int resultTab = this.resultTab;
        // Every 1011 result reloads the detail whatever the request code; the final 1011 branch
        // covers codes not listed.
        if (resultCode == 1011
                && requestCode == 1) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 2) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 4) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 6) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 7) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 8) {
            reloadAfterResult();
        } else if (resultCode == 1011
                && requestCode == 9) {
            reloadAfterResult();
        } else if (resultCode == 1011) {
            reloadAfterResult();
        } else {
            // 发送评论返回时切到评论Tab
            if (resultCode == 2010) {
                // A 2010 return from the comment screen overrides the saved tab, so the new
                // comment is shown.
                resultTab = 3;
            } else if(requestCode == 4070) {
                if (resultCode == -1) {
                    loadCounts();
                    loadGoldReward();
                }
                return;
            }
            // 通过创建相关活动,刷新计数
            if (resultCode == 1005
                    && (requestCode == 1
                    || requestCode == 2
                    || requestCode == 7
                    || requestCode == 8
                    || requestCode == 9)) {
                // A related record created from here marks the page for refresh on back, and its
                // type picks the tab.
                needRefreshOnBack = true;
                // activityId is replaced with the id from the result, so the loads below and later
                // requests use it until reloadAfterResult restores it.
                activityId = data.getStringExtra("activityId");
                // systemType picks the tab: 4 shows tasks, while 0 and other values show
                // reminders.
                resultTab = data.getIntExtra("systemType", 0);
            }
            // 重新统计一遍数值
            loadCounts();
            // Reloads counts and reopens the tab saved in onPause, or the one chosen above.
            switchTab(resultTab);
        }
    }

    /**
     * Maps a tab number to its loader. Anything other than 3, 4 or 7 falls back to reminders,
     * which is why reminders use 0.
     */
    private void switchTab(int resultTab2) {
        switch (resultTab2) {
            case 3:
                showCommentTab();
                break;
            case 4:
                showTaskTab();
                break;
            case 7:
                likeActivity();
                break;
            default:
                showRemindTab();
                break;
        }

    }

    /**
     * Sets currentTab to 3 and lists comments on this record, oldest first, with their
     * attachments.
     */
    private void showCommentTab() {
        currentTab = 3;
        // 在加载备注列表之前,先隐藏掉所有tab下item图标
        hideAllTabIcons();
        // 显示备注图标
        comImg.setVisibility(View.VISIBLE);
        setCountText(todoCount, moreCountTv);

        // Comments point at their parent through objectId; tasks and reminders use
        // relatedActivityId.
        commentCriteria = String.format(" (objectId='%s') order by createdOn asc ", activityId);
        // The type string "comment" selects comment rendering in the binder and the reply and
        // delete menu on click.
        loadRelatedList(
                commentEntity,
                commentCriteria,
                "content@@@createdOn@@@createdBy@@@parentCommentId.createdBy@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl",
                "comment");
    }

    /**
     * Tasks are child activities with systemTypeCode 4. Unlike other tabs, this one leaves the tab
     * icons as they were.
     */
    private void showTaskTab() {
        currentTab = 4;
        String crite = String.format(" (relatedActivityId='%s') and (systemTypeCode=4)  order by createdOn asc ",
                activityId);
        loadRelatedList(activityEntity, crite, detailFieldNames, "task");
    }

    /**
     * Shows who this record was shared with, from a separate endpoint that returns typed
     * SharingHistory objects instead of list rows.
     */
    private void showShareTab() {
        RequestParams params = new RequestParams();
        params.put("objectId", activityId);
        HttpUtils.post("mobileApp/getSharingHistory",params, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reply is a plain JSON array of SharingHistory, read with a TypeToken.
                List<SharingHistory> sharingHistories = JsonUtils.fromJson(content, new TypeToken<List<SharingHistory>>() {});
                EventShareAdapter adapter = new EventShareAdapter(EventViewGraphActivity.this, sharingHistories);
                listView.setAdapter(adapter);
                rewardEmptyLayout.setVisibility(View.GONE);
                emptyTv.setText(R.string.event_view_graph_activity_empty_share_info);
                listView.setEmptyView(emptyTv);
            }
        });
    }

    /**
     * Reminders are child activities whose type is not 3, 4, 5 or 6. The {not in (...)} text is
     * passed to the server's criteria parser as written.
     */
    private void showRemindTab() {
        currentTab = 0;
        hideAllTabIcons();
        moreImg.setVisibility(View.VISIBLE);
        // The criteria text is built with String.format, so activityId is inserted as is.
        String criteria = String.format(" (relatedActivityId='%s') and (systemTypeCode {not in (3,4,5,6)}) order by createdOn asc ",
                        activityId);
        loadRelatedList(activityEntity, criteria, detailFieldNames, "remind");
    }

    /**
     * Deletes one comment, task or reminder by entity name and id, then reloads that tab and the
     * counters.
     */
    private void deleteRelated(String itemId, String deleteType, final String type) {
        RequestParams deleteParms = new RequestParams();
        deleteParms.add("entityName", deleteType);
        deleteParms.add("entityId", itemId);
        HttpUtils.post(deleteRelatedUrl, deleteParms, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.e("content", "content" + content);
                // type must match one of the three loaders, or nothing is refreshed after the
                // delete.
                if (type.equals("comment")) {
                    loadCounts();
                    showCommentTab();
                } else if (type.equals("task")) {
                    showTaskTab();
                    loadCounts();
                } else if (type.equals("remind")) {
                    showRemindTab();
                    loadCounts();
                }
            }
        });
    }

    /**
     * Opens a centered menu for one list row: reply and, for the owner, delete on comments; delete
     * on tasks and reminders. The same id is then used for reply or delete.
     */
    private void showItemMenu(final String itemId, final String entityName, final String type, final String ownerId) {
        // LinkedHashMap keeps insertion order, so "reply" is listed above "delete". Each label is
        // both key and value, and it becomes the tapped view's tag.
        LinkedHashMap<String, String> menuItems = new LinkedHashMap<String, String>() {
            {
                // On comments, only the owner sees delete; on tasks and reminders delete is always
                // listed, and confirmDelete checks canDelete later.
                if (type.equals("comment")) {
                    put(getString(R.string.event_view_graph_activity_edit_reply), getString(R.string.event_view_graph_activity_edit_reply));
                    if (WiseApplication.getCompanyId().equals(ownerId)) {
                        put(getString(R.string.event_view_graph_activity_edit_delete), getString(R.string.event_view_graph_activity_edit_delete));
                    }
                } else {
                    put(getString(R.string.event_view_graph_activity_edit_delete), getString(R.string.event_view_graph_activity_edit_delete));
                }
            }
        };
        // The menu is hidden before acting, so a toast or confirm dialog is not covered by it.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_reply))) {
                    MaskFloatMenuBuilder.hideMaskFloatMenu();
                    // 当评论的创建者为当前用户时,不让回复评论
                    if (!WiseApplication.getCompanyId().equals(ownerId)) {
                        // Replies to one's own comment are refused with a toast.
                        openSendComment(itemId);
                    } else {
                        ToastUtils.show(EventViewGraphActivity.this, R.string.not_allow_replay);
                    }
                } else if (v.getTag().equals(getString(R.string.event_view_graph_activity_edit_delete))) {
                    MaskFloatMenuBuilder.hideMaskFloatMenu();
                    // Delete from this menu needs canComment and ownership of the item, even for
                    // tasks and reminders.
                    if (canComment) {
                        if (WiseApplication.getCompanyId().equals(ownerId)) {
                            confirmDelete("eventRelativeItem", itemId, entityName, type);
                        } else {
                            ToastUtils.show(EventViewGraphActivity.this, R.string.not_allow_delete);
                        }
                    } else {
                        ToastUtils.show(EventViewGraphActivity.this, R.string.no_privileges);
                    }
                }
            }
        };
        // The mask menu is shown centered over this activity with the items and handler built
        // above.
        MaskFloatMenuBuilder.showCenterMaskFloatMenu(this, 42, menuItems, onClickListener);
    }

    /**
     * Shared loader for the comment, task and reminder tabs. One binder renders both kinds of row,
     * told apart by type, and a click opens showItemMenu with the row's id.
     */
    private void loadRelatedList(final String entityname, String criteria, String fields, final String type) {
        RequestParams params = new RequestParams();
        params.put("firstResult", "0");
        params.put("maxResults", "999");
        params.put("entityName", entityname);
        params.put("fieldNames", fields);
        params.put("criteria", criteria);
        // entityId is sent for activity queries only; comment queries rely on the objectId
        // criteria alone.
        if (!commentEntity.equals(entityname)) {
            params.put("entityId", activityId);
        }

        HttpUtils.post("mobileApp/queryListView", params, new TextResponseHandler() {

            @Override
            public void onSuccess(String content) {

                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Replaces dynamicListEntity with this tab's rows, which the adapter reads.
                dynamicListEntity = JsonUtils.toDynamicListViewEntity(content);
                ItemBinder binder = new ItemBinder() {
                    @Override
                    public void bindView(int position, View view, ViewGroup parent, Map<String, String> itemData) {
                        String createdOnString = itemData.get("createdOn");
                        String contentString = itemData.get("content");
                        String myAvatarString = itemData.get("myAvatar");
                        ImageView head = (ImageView) view
                                .findViewById(R.id.event_phone_content_adapter_head);
                        TextView createdOn = (TextView) view
                                .findViewById(R.id.event_phone_content_adapter_CreatedOn);
                        AtAndFaceTextView content = (AtAndFaceTextView) view
                                .findViewById(R.id.event_phone_content_adapter_Content);
                        TextView parentCommentId = (TextView) view
                                .findViewById(R.id.event_phone_content_adapter_parentCommentId_CreatedBy);
                        LinearLayout attachView =
                                (LinearLayout) view.findViewById(R.id.event_detail_activity_comment_attach_gridview);
                        GridView photoView = (GridView) view.findViewById(R.id.event_detail_activity_comment_photo_gridview);
                        LinearLayout voiceView = (LinearLayout) view.findViewById(R.id.event_detail_activity_comment_voice_gridview);
                        // Comment rows show text, reply target and attachments. Task and reminder
                        // rows show a link-styled prompt instead.
                        if (type.equals("comment")) {
                            String parentName = "";
                            // parentName falls back to the comment's own creator, but the reply
                            // label below is only filled when a parent creator exists.
                            if (itemData.get("parentCommentId.createdBy") != null
                                    && !itemData.get("parentCommentId.createdBy").equals("")) {
                                parentName = itemData.get("parentCommentId.createdBy");
                            } else {
                                parentName = itemData.get("createdBy");
                            }
                            if (itemData.get("parentCommentId.createdBy") != null
                                    && !itemData.get("parentCommentId.createdBy").equals("")) {
                                // Only replies show the "回复给" prefix with the parent author;
                                // top-level comments get an empty label.
                                parentCommentId.setText("回复给" + parentName);
                            } else {
                                parentCommentId.setText("");
                            }
                            content.setTextColor(
                                    getResources().getColor(R.color.deep_dark_gray)
                            );
                            content.setContentText(contentString,
                                    itemData.get("sharingAt"));
                            // Attachment fields use the same separator handling as the detail
                            // view, so the parallel size and duration arrays line up by index.
                            String voiceUrls = StringUtils.replaceSeparator(itemData.get("voiceFileUrl"), "|||");
                            String voiceDurations = StringUtils.replaceSeparator(itemData.get("voiceDurations"), "|||");
                            String photoUrls = StringUtils.replaceSeparator(itemData.get("photoFileUrl"), "|||");
                            String attachUrls = StringUtils.replaceSeparator(itemData.get("attachmentFileUrl"), "|||");
                            String attachSizes = StringUtils.replaceSeparator(itemData.get("attachmentFileSizes"), "|||");
                            // Each attachment kind is shown or hidden per row, so recycled rows do
                            // not keep another comment's files.
                            if (attachUrls != null && !"".equals(attachUrls)) {
                                attachView.setVisibility(View.VISIBLE);
                                String[] attachUrlArray = attachUrls.split(FileDownloader.SEPARATOR_REGEX);
                                // attachSizes must be non-null whenever URLs exist, because split
                                // is called on it directly.
                                String[] attachSizeArray = attachSizes.split(FileDownloader.SEPARATOR_REGEX);
                                addAttachViews(attachUrlArray, attachSizeArray, attachView);
                            } else {
                                attachView.setVisibility(View.GONE);
                            }
                            if (photoUrls != null && !"".equals(photoUrls)) {
                                photoView.setVisibility(View.VISIBLE);
                                String[] urls = photoUrls.split(FileDownloader.SEPARATOR_REGEX);
                                setPhotoGrid(urls, photoView);
                            } else {
                                photoView.setVisibility(View.GONE);
                            }
                            if (voiceUrls != null && !"".equals(voiceUrls)) {
                                voiceView.setVisibility(View.VISIBLE);
                                String[] urls = voiceUrls.split(FileDownloader.SEPARATOR_REGEX);
                                String[] durations = voiceDurations.split(FileDownloader.SEPARATOR_REGEX);
                                addVoiceViews(urls, durations, voiceView);
                            } else {
                                voiceView.setVisibility(View.GONE);
                            }

                        } else {
                            // Non-comment rows read "点击查看" plus the type label plus "事件详情".
                            // bindItemClick makes that text open the child record.
                            content.setTextColor(
                                    getResources().getColor(R.color.deep_blue)
                            );
                            content.setText(
                                    "点击查看"
                                            + itemData.get("systemTypeCode-label")
                                            + "事件详情"
                            );
                        }
                        // createdOnString must be non-null, because equals is called on it.
                        // Non-empty values must be at least 11 characters for substring(10, 11).
                        if (!createdOnString.equals("")) {
                            DateUtils.setDateText(createdOn,
                                    createdOnString, createdOnString.substring(10, 11));
                        }
                        if (myAvatarString != null && !myAvatarString.equals("")) {
                            loadAvatar(myAvatarString, head);
                        } else {
                            head.setImageResource(R.drawable.default_avatar);
                        }
                    }
                };
                DynamicListViewAdapter adapter = new DynamicListViewAdapter(
                        EventViewGraphActivity.this,
                        dynamicListEntity,
                        "event_phone_content_adapter_",
                        R.layout.event_phone_content_adapter,
                        null,
                        null,
                        binder
                );
                // A row click opens the action menu. Comments are identified by commentId, and
                // tasks and reminders by activityId.
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Map<String, String> itemData) {
                        // The row creator's id decides ownership in showItemMenu.
                        String ownerId = itemData.get("createdBy-value");
                        String itemType = new String(type);
                        if (itemType.equals("comment")) { // 评论
                            // entityname goes along so a later delete targets the right entity,
                            // Comment or Activity.
                            String commentId = itemData.get("commentId");
                            showItemMenu(commentId, entityname, type, ownerId);
                        } else if (itemType.equals("task")) { // 任务
                            String taskId = itemData.get("activityId");
                            showItemMenu(taskId, entityname, type, ownerId);
                        } else if (itemType.equals("remind")) { // 提醒
                            String remindId = itemData.get("activityId");
                            showItemMenu(remindId, entityname, type, ownerId);
                        }
                    }
                });
                rewardEmptyLayout.setVisibility(View.GONE);
                // The adapter is set before the empty view, so the empty text appears only when
                // the new list has no rows.
                listView.setAdapter(adapter);
                rewardEmptyLayout.setVisibility(View.GONE);

                // Tasks and reminders get an extra click target on their text; comments only use
                // the row click.
                if (type.equals("comment")) {
                    emptyTv.setText(R.string.event_view_graph_activity_empty_comment_info);
                } else if (type.equals("task")) {
                    bindItemClick(adapter);
                    emptyTv.setText(R.string.event_view_graph_activity_empty_task_info);
                } else if (type.equals("remind")) {
                    bindItemClick(adapter);
                    emptyTv.setText(R.string.event_view_graph_activity_empty_remind_info);
                }
                listView.setEmptyView(emptyTv);

            }
        });
    }

    /**
     * Makes the content text in task and reminder rows open the child record. The map key is the
     * view id name, which the adapter matches against the row layout.
     */
    private void bindItemClick(DynamicListViewAdapter adapter) {
        Map<String, ItemClickListener> eventListItemViewListenerMap = new HashMap<String, ItemClickListener>();
        // The key must match the id name of the content view in event_phone_content_adapter.
        eventListItemViewListenerMap.put("event_phone_content_adapter_Content",
                new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, Map<String, String> itemData) {
                        String activityId = itemData.get("activityId");
                        // Rows must carry a numeric systemTypeCode, or parseInt throws when
                        // tapped.
                        int systemTypeCode = Integer.parseInt(itemData.get("systemTypeCode"));
                        openActivityDetail(activityId, systemTypeCode);
                    }
                });
        adapter.setOnItemControlClickListenerMap(eventListItemViewListenerMap);
    }

    /**
     * Opens another instance of this page for a child or linked record, starting on its comment
     * tab. This page is marked so that back returns 1106 and the caller reloads.
     */
    private void openActivityDetail(String activityId, int systemTypeCode) {
        needRefreshOnBack = true;
        Intent intent = new Intent();
        intent.setClass(EventViewGraphActivity.this,
                EventViewGraphActivity.class);
        intent.putExtra("activityId", activityId);
        intent.putExtra("systemType", systemTypeCode);
        // "eventMsgParam" makes the nested page open on the comment tab in readIntent.
        intent.putExtra("eventMsgParam", "eventMsgParam");
        // Request 1107 matches none of the special cases, so on return onActivityResult just
        // reloads counts and the saved tab.
        startActivityForResult(intent, 1107);
        ActivityTransitions.enter(EventViewGraphActivity.this);
    }

    /**
     * While the mask float menu is showing, back only closes the menu and the page stays.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && MaskFloatMenuBuilder.menuIsShowing()) {
            MaskFloatMenuBuilder.hideMaskFloatMenu();
            if (keyboardShown) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(
                        0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                commentInputLayout.setVisibility(View.GONE);
            }
            // Returning true consumes the key, so onKeyDown never sees this back press.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Fetches the create menu entries once per page. No parameters are sent, so the same menu
     * applies to every record.
     */
    private void loadNavMenu() {
        HttpUtils.post("mobileApp/getEventNavMenu", null, new TextResponseHandler() {
            @Override
            public void onSuccess(String content) {
                LogUtils.log("AsyncHttpClient", content);
                if (JsonUtils.isError(content)) {
                    Toast.makeText(EventViewGraphActivity.this,
                            getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Parsed with a plain Gson and a list TypeToken; an error reply leaves
                // navMenuItems null.
                Gson gson = new Gson();
                Type menuItemList = new TypeToken<List<CreateEventItemInfo>>() {
                }.getType();
                navMenuItems = gson.fromJson(content, menuItemList);
            }
        });
    }

    /**
     * Saves the visible tab whenever another screen covers this one, so onActivityResult can
     * reopen the same tab on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resultTab = currentTab;
        System.out.println("onPaseData:"+resultTab);
    }

    /**
     * A first back press (repeat count 0) on a page not marked for refresh exits through
     * goBackWithResult with 1104. Marked pages fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !needRefreshOnBack) {
            goBackWithResult();
            // Returning false after the page has already finished itself skips the default back
            // handling for this event.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The emoji manager is released for this activity before the superclass tears it down.
        EmojiManager.getInstance().release(this);
        super.onDestroy();
    }

}
