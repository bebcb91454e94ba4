/*
 * Shows a list of message notifications, caching each row's child views in a ViewHolder stored in
 * the view's tag. getView makes the text readable before display. Content that carries both
 * "sumUp" and "plan" JSON keys is rewritten as labelled summary and plan text, and the labels
 * depend on the report marker in the item's title. getView also formats the timestamp, maps the
 * message type code to a display label, loads the sender avatar and toggles the unread marker.
 * load appends, refresh replaces and readAllMessage clears the unread flags, and each of them
 * redraws the list.
 */
package com.lordetor.android.adapter.crm.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lordetor.android.R;
import com.lordetor.android.model.pushchat.MessageNotifyEntityItem;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.image.ImageLoader;
import com.lordetor.android.widget.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageNotifyAdapter extends BaseAdapter {

  private Context _context;
  /**
   * load appends into this list in place, so the list passed to the constructor or to refresh must
   * be mutable.
   */
  private List<MessageNotifyEntityItem> _list;

  public MessageNotifyAdapter(Context context,
                              List<MessageNotifyEntityItem> list) {
    _context = context;
    _list = list;
  }

  @Override
  public int getCount() {
    return _list.size();
  }

  @Override
  public Object getItem(int position) {
    return _list.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Marks the unread flags false on the in-memory items only, then redraws so every unread marker
   * is hidden.
   */
  public void readAllMessage(){
    for(MessageNotifyEntityItem item : this._list){
      item.setUnRead(false);
    }
    notifyDataSetChanged();
  }

  public void load(List<MessageNotifyEntityItem> list) {

    _list.addAll(list);
    notifyDataSetChanged();
  }

  /**
   * Replaces the list reference, so later load calls append to this new list.
   */
  public void refresh(List<MessageNotifyEntityItem> list) {
    _list = list;
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    ViewHolder holder = null;
    // A new row finds its child views once and stores them in the tag; a recycled row reads them
    // back with getTag.
    if (view == null) {
      view = LayoutInflater.from(_context).inflate(R.layout.message_notify_listview_item, null);
      holder = new ViewHolder();
      holder.contentText = (TextView) view.findViewById(R.id.message_notity_listview_item_content_tv);
      holder.headImage = (RoundedImageView) view.findViewById(R.id.message_notity_listview_item_head_img);
      holder.nameText = (TextView) view.findViewById(R.id.message_notity_listview_item_name_tv);
      holder.contentTitleText = (TextView) view.findViewById(R.id.message_notity_listview_item_content_title_tv);
      holder.timeText = (TextView) view.findViewById(R.id.message_notity_listview_item_time_tv);
      holder.unreadView = view.findViewById(R.id.message_notity_listview_item_isread_view);
      holder.contentLayout = (RelativeLayout) view.findViewById(R.id.message_notity_listview_item_content_layout);
      holder.messageTypeText = (TextView) view.findViewById(R.id.message_notity_listview_item_message_type_tv);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    String content = _list.get(position).getRecordContent();
    // Treated as JSON only when both keys are present; other content is displayed unchanged.
    boolean isJson = JsonUtils.hasKey(content, "sumUp") && JsonUtils.hasKey(content, "plan");
    if(isJson){
      Map<String ,String> result = JsonUtils.toMap(content);
      // The title picks the labels. For example, a title containing 【周报】 with sumUp "A" and plan
      // "B" yields "本周总结：\nA\n下周计划：\nB". A title with no marker falls to the generic labels.
      String type = _list.get(position).getContent();
      if(type.contains("【月报】")){
        content = "本月总结：\n" + result.get("sumUp")+  "\n下月计划：\n" + result.get("plan");
      }
      else if(type.contains("【周报】")){
        content = "本周总结：\n" + result.get("sumUp")+  "\n下周计划：\n" + result.get("plan");
      }
      else if(type.contains("【日报】")){
        content = "今日总结：\n" + result.get("sumUp")+  "\n明日计划：\n" + result.get("plan");
      }
      else {
        content = "总结：\n" + result.get("sumUp")+  "\n计划：\n" + result.get("plan");
      }
    }
    holder.contentText.setText(content);
    // Setting the text size to zero collapses an empty content line; other rows are reset to 14 so
    // a recycled row does not stay collapsed.
    if(TextUtils.isEmpty(content)){
      holder.contentText.setTextSize(0);
    }else {
      holder.contentText.setTextSize(14);
    }
    // getTime is read as milliseconds since the epoch and printed in the device's default time
    // zone.
    holder.timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(_list.get(position).getTime())));
    holder.contentTitleText.setText(_list.get(position).getContent());
    holder.nameText.setText(_list.get(position).getSender());
    holder.messageTypeText.setText(getMessageType(_list.get(position).getMsgType()));
    showAvatarImg(_list.get(position).getSenderHeadImg(), holder.headImage);

    if(_list.get(position).isUnRead()){
      holder.unreadView.setVisibility(View.VISIBLE);
    }
    else{
      holder.unreadView.setVisibility(View.GONE);
    }

    // The content layout's background must be a GradientDrawable, or this cast throws. It is
    // recoloured white on every bind.
    GradientDrawable gradientDrawable = (GradientDrawable) holder.contentLayout.getBackground();
    gradientDrawable.setColor(Color.WHITE);

    return view;
  }

  /**
   * Several codes share one label, for example "task_update" maps to 任务通知. Because each comparison
   * calls equals on the literal, a null or unknown code returns 其他通知 instead of throwing.
   */
  public String getMessageType(String type) {
    if ("at_me_activity".equals(type) || "at_me_fresh".equals(type)
            || "at_me_approval".equals(type) || "at_me_message".equals(type)) {
      return "@我的消息";
    } else if ("comment".equals(type)) {
      return "评论通知";
    } else if ("like_me".equals(type)) {
      return "点赞通知";
    } else if ("todo_event_reminder".equals(type)) {
      return "待办跟进提醒";
    } else if ("new_task".equals(type) || "task_message".equals(type)
            || "task_update".equals(type)) {
      return "任务通知";
    } else if ("approval".equals(type) || "approval_update".equals(type)
            || "approval_message".equals(type)) {
      return "审批通知";
    } else if ("assign_reminder".equals(type)) {
      return "记录分配提醒";
    } else if ("share_reminder".equals(type)) {
      return "记录共享提醒";
    } else if ("customized_reminder".equals(type)) {
      return "系统消息提醒";
    } else if ("system_announcement".equals(type)) {
      return "系统公告";
    } else {
      return "其他通知";
    }
  }

  private class ViewHolder {
    private TextView contentText;
    private RoundedImageView headImage;
    private TextView nameText;
    private TextView timeText;
    private TextView contentTitleText;
    private TextView messageTypeText;
    private RelativeLayout contentLayout;
    private View unreadView;
  }

  /**
   * A non-empty URL is loaded with the default avatar as both placeholder and error image. A null
   * or empty URL loads the default avatar directly through Picasso.
   */
  private void showAvatarImg(String avatarUrl, ImageView avatarImg) {
    if (avatarUrl != null && !"".equals(avatarUrl)) {
      ImageLoader.loadImage(_context, avatarImg, avatarUrl, R.drawable.default_avatar,
              R.drawable.default_avatar);
    } else {
      Picasso.with(_context)
              .load(R.drawable.default_avatar)
              .placeholder(R.drawable.default_avatar)
              .error(R.drawable.default_avatar).into(avatarImg);
    }
  }

}
