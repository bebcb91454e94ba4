/*
 * Shows one attendance appeal, found by the relatedId extra, and lets the approver resolve it.
 * onCreate starts two independent POST requests. One fills the detail views and decides whether
 * the appeal is already handled, which shows the read-only result block, or pending, which shows
 * the save button. The other caches the handleResult pick-list entries in a shared field. The save
 * button opens a dialog whose selector lists those entries' labels; on confirm, the chosen label
 * is mapped back to its integer value and posted with the description, and the screen finishes on
 * success.
 */
package com.lordetor.android.activity.pushchat.jpush;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.popup.menu.listener.ItemClickListener;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.ResultFieldBean;
import com.lordetor.android.model.ResultRecordBean;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 考勤申诉审核activity
 */
public class AttendanceAppealAuditActivity extends BaseActivity {

	// 返回view
	private ImageView backView;
	// 确认保存按钮
	private Button saveButton;

	// 考勤人
	private TextView attendanceValueView;
	// 时间
	private TextView timeValueView;
	// 考勤
	private TextView attendanceDetailView;
	// 申诉理由
	private TextView complaintReasonView;
	// 待审核人
	private TextView auditorView;

	// 处理信息
	private LinearLayout handleResultLayout;
	// 处理结果
	private TextView handleResultView;
	// 处理人
	private TextView handleApproverView;
	// 处理说明
	private TextView handleDescView;
	// 处理时间
	private TextView handleTimeView;

	// 传递过来的id
	private String relatedId;
	// 缓存申诉记录
	private ResultRecordBean appealRecord;
	// 选取列表
	private List<PickListEntry> pickListEntries;

	// 处理结果特殊处理
	private ArrayList<String> handleResultLabels;

	/**
	 * Kept so onCreate can read the relatedId extra, which the appeal-view and handle requests
	 * both send as id.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance_appeal_audit_infomation_activity);
		intent = getIntent();
		relatedId = intent.getStringExtra("relatedId");

		// This only looks up the views. It must run before the loads and
		// bindListeners, because their callbacks and listeners use these fields.
		initViews();

		// 加载申诉视图
		loadAppealView();
		// 加载处理结果选择数据
		loadHandleResultOptions();

		bindListeners();
	}

	/**
	 * 获取控件
	 */
	private void initViews() {

		backView = (ImageView) findViewById(R.id.attendance_appeal_audit_infomation_activity_return);
		saveButton = (Button) findViewById(R.id.attendance_appeal_audit_infomation_activity_save);
		attendanceValueView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_attendance_value_tv);
		timeValueView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_time_value_tv);
		attendanceDetailView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_attendance_detail_value_tv);
		complaintReasonView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_complaint_reason_value_tv);
		auditorView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_complaint_auditor_tv);

		handleResultLayout = (LinearLayout) findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_result_layout);
		handleResultView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_result_value_tv);
		handleApproverView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_approver_value_tv);
		handleDescView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_desc_value_tv);
		handleTimeView = (TextView) findViewById(R.id.attendance_appeal_audit_infomation_activity_handle_time_value_tv);
	}

	/**
	 * 加载申诉视图
	 */
	private void loadAppealView() {

		RequestParams params = new RequestParams();
		params.put("id", relatedId);

		HttpUtils.post("mobileAttendance/attendanceAppealView", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);

				if (JsonUtils.isError(response)) {
					ToastUtils.show(AttendanceAppealAuditActivity.this, "请求数据发生错误");
					return;
				}
				// The response body is the record itself, and its fields map is keyed by field
				// name, including dotted paths such as attendanceId.startWorkTime that reach into
				// the linked attendance.
				appealRecord = JsonUtils.fromJson(response, new TypeToken<ResultRecordBean>() {
				});

				if (appealRecord != null) {
					Map<String, ResultFieldBean> fieldsMap = appealRecord.getFieldsMap();
					// 考勤人
					attendanceValueView.setText(fieldsMap.get("owningUser").getLabel());
					// 时间
					String attendanceTime = fieldsMap.get("attendanceId").getLabel();
					// Only the first ten characters are shown, which for a yyyy-MM-dd HH:mm:ss
					// shaped value is the day part; a label of ten characters or fewer leaves the
					// view unchanged.
					if (attendanceTime != null && attendanceTime.length() > 10) {

						timeValueView.setText(attendanceTime.substring(0, 10));
					}

					// 考勤
					String startTime = (String) fieldsMap.get("attendanceId.startWorkTime").getValue();
					String endTime = (String) fieldsMap.get("attendanceId.endWorkTime").getValue();
					String status = fieldsMap.get("attendanceId.status").getLabel();
					// 判断考勤时间，缺少的一端显示为缺卡
					if (startTime != null && endTime != null) {

						// Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss shaped value are HH:mm, so
						// two such values render as "HH:mm ~ HH:mm  (status)"; both strings must
						// be longer than 16 characters, or nothing is written.
						if (startTime.length() > 16 && endTime.length() > 16) {
							String attendanceTimeStatus = startTime.substring(11, 16) + " ~ "
									+ endTime.substring(11, 16) + "  (" + status + ")";
							attendanceDetailView.setText(attendanceTimeStatus);
						}
					} else if (startTime != null && endTime == null) {

						if (startTime.length() > 16) {
							String attendanceTimeStatus = startTime.substring(11, 16) + " ~ 缺卡" + "  (" + status + ")";
							attendanceDetailView.setText(attendanceTimeStatus);
						}
					} else if (startTime == null && endTime != null) {

						// When both times are null, none of the three branches runs and the
						// attendance line is left as inflated.
						if (endTime.length() > 16) {
							String attendanceTimeStatus = "缺卡 ~ " + endTime.substring(11, 16) + "  (" + status + ")";
							attendanceDetailView.setText(attendanceTimeStatus);
						}
					}

					// 申诉理由
					String reason = (String) fieldsMap.get("reason").getValue();
					complaintReasonView.setText(reason);

					// 获取处理信息
					String approver = fieldsMap.get("approver").getLabel();
					String handleResult = fieldsMap.get("handleResult").getLabel();
					// handleTime is read as the raw value rather than the label, and only this
					// value decides below whether the appeal counts as handled.
					String handleTime = (String) fieldsMap.get("handleTime").getValue();
					String handleDesc = (String) fieldsMap.get("handleDesc").getValue();

					// 处理时间不为空，说明已经处理
					if (handleTime != null && !"".equals(handleTime)) {

						// Handled appeals are read-only: the pending-approver line and the save
						// button are hidden, and the stored result, approver, description and time
						// are shown instead.
						auditorView.setVisibility(View.GONE);
						saveButton.setVisibility(View.GONE);

						handleResultLayout.setVisibility(View.VISIBLE);
						// 处理结果
						handleResultView.setText(handleResult);
						// 处理人
						handleApproverView.setText(approver);
						// 处理说明
						handleDescView.setText(handleDesc);
						// 处理时间
						handleTimeView.setText(handleTime);
					} else {

						handleResultLayout.setVisibility(View.GONE);
						saveButton.setVisibility(View.VISIBLE);

						// 待审核人
						auditorView.setVisibility(View.VISIBLE);
						// The approver label is wrapped in HTML so that Html.fromHtml renders it
						// bold and red between the surrounding text.
						String auditorText = "由 " + "<strong><font color='#FF0000'>" + approver
								+ "</font></strong>" + " 待处理";
						auditorView.setText(Html.fromHtml(auditorText));
					}
				} else {

					// When the parse yields null, no view is filled and only this toast is shown.
					ToastUtils.show(AttendanceAppealAuditActivity.this, "未找到该考勤申诉记录");
				}
			}
		});
	}

	/**
	 * 绑定监听
	 */
	private void bindListeners() {

		// The activity itself is the click listener, and onClick tells these two views apart by
		// id.
		backView.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.attendance_appeal_audit_infomation_activity_return: {

				finish();
			}
				break;
			case R.id.attendance_appeal_audit_infomation_activity_save: {

				// 弹出处理提示dialog
				showHandleDialog(AttendanceAppealAuditActivity.this, "申述处理", "处理说明", new HandleConfirmListener() {
					@Override
					public void onConfirm(View v, TextView handleTypeView, EditText handleDescView) {

						// The dialog's selector writes an entry's label into handleTypeView, so
						// the chosen result is recovered by matching that text against the cached
						// entries.
						String label = handleTypeView.getText().toString();
						String desc = handleDescView.getText().toString();

						// 处理类型
						int handleType = -1;

						if (pickListEntries != null && pickListEntries.size() > 0) {

							// The loop does not stop at a match, so if two entries share a label,
							// the later entry's value wins.
							for (PickListEntry entry : pickListEntries) {

								if (label.equals(entry.getLabel())) {

									handleType = entry.getValue();
								}
							}
						}

						// handleType stays -1 when nothing was picked, when the text matches no
						// label, or when the pick list has not arrived yet; in each of these cases
						// nothing is sent.
						if (handleType != -1) {

							// 提交处理
							submitHandle(handleType, desc);
						} else {

							ToastUtils.show(AttendanceAppealAuditActivity.this, "请先选择处理结果");
						}
					}
				}).show();
			}
				break;

			default:
				break;
		}
	}

	/**
	 * 受理申诉
	 */
	private void submitHandle(int handeType, String desc) {

		RequestParams params = new RequestParams();
		params.put("id", relatedId);
		// handleResult carries the pick-list entry's integer value, not its label.
		params.put("handleResult", handeType);
		params.put("handleDesc", desc);

		HttpUtils.post("mobileAttendance/handle", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);

				// The three checks run in order: an invalid body gives a generic toast, an error
				// body shows the server's error text, and only a true success flag finishes the
				// activity, so success false shows nothing.
				if (!JsonUtils.isValid(response)) {

					ToastUtils.show(AttendanceAppealAuditActivity.this, "请求数据发生错误");
					return;
				}

				if (JsonUtils.isError(response)) {

					// 提示后台返回的错误信息
					ToastUtils.show(AttendanceAppealAuditActivity.this, JsonUtils.getValue(response, "error"));
					return;
				}

				if (JsonUtils.getBoolean(response, "success")) {

					ToastUtils.show(AttendanceAppealAuditActivity.this, "考勤申述审核成功");
					// 受理成功，finish
					finish();
				}
			}
		});
	}

	/**
	 * 加载处理结果选择数据
	 */
	private void loadHandleResultOptions() {

		RequestParams params = new RequestParams();
		// Asks for the pick list of the handleResult field on the AttendanceAppeal entity; the
		// reply is a map from field name to its entries.
		params.put("fields", "handleResult");
		params.put("entity", "AttendanceAppeal");

		HttpUtils.post("mobileApp/getPickListEntry", params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {
				LogUtils.log("AsyncHttpClient", response);

				if (JsonUtils.isError(response)) {
					ToastUtils.show(AttendanceAppealAuditActivity.this, "请求数据发生错误");
					return;
				}
				Map<String, List<PickListEntry>> map = JsonUtils.fromJson(response,
						new TypeToken<Map<String, List<PickListEntry>>>() {
						});
				// Both the selector and the label-to-value lookup use this list; it stays null
				// until this reply arrives, and both places treat null as having no options.
				pickListEntries = map.get("handleResult");
			}
		});
	}

	/**
	 * 申诉处理提示弹窗
	 */
	public Dialog showHandleDialog(final Context context, String title, String desc, final HandleConfirmListener confirmListener) {

		View view = LayoutInflater.from(context).inflate(R.layout.attendance_complaint_handle_dialog, null);
		TextView dialogTitle = (TextView) view.findViewById(R.id.attendance_complaint_handle_dialog_title_tv);
		ImageView arrowView = (ImageView) view.findViewById(R.id.attendance_complaint_handle_dialog_arrow);
		final TextView handleTypeView = (TextView) view.findViewById(R.id.attendance_complaint_handle_dialog_handle_result);
		final EditText handleDescView = (EditText) view.findViewById(R.id.attendance_complaint_handle_dialog_handle_desc_tv);
		RelativeLayout handleTypeLayout = (RelativeLayout) view.findViewById(R.id.attendance_complaint_handle_dialog_content_lay);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.attendance_complaint_handle_dialog_lay);
		TextView cancel = (TextView) view.findViewById(R.id.attendance_complaint_handle_dialog_cancle);
		TextView sure = (TextView) view.findViewById(R.id.attendance_complaint_handle_dialog_sure);

		dialogTitle.setText(title);
		handleDescView.setHint(desc);
		// The down-angle icon marks the result row as a drop-down.
		setArrowBackground(arrowView, Iconify.IconValue.fa_angle_down);

		final Dialog dialog = new Dialog(context, R.style.exit_dialog_style);

		dialog.setCanceledOnTouchOutside(true);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is dismissed before onConfirm runs, so confirming without a valid
				// choice still closes it, and the user must reopen it to try again.
				dialog.dismiss();

				if (confirmListener != null) {

					v.setTag(handleDescView.getText().toString());
				}
				confirmListener.onConfirm(v, handleTypeView, handleDescView);
			}
		});

		// 处理结果选择特殊处理
		handleTypeLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 获取处理选择结果

				if (pickListEntries != null && pickListEntries.size() > 0) {

					// The label list is rebuilt from the current entries on each tap, so popup
					// positions line up with the order of pickListEntries at that moment.
					handleResultLabels = new ArrayList<String>();

					for (PickListEntry pickListEntry : pickListEntries) {

						handleResultLabels.add(pickListEntry.getLabel());
					}

					QuickActionPopup.show(v.getContext(), v, handleResultLabels, "请选择处理结果",
							new ItemClickListener() {

								public void onItemClick(AdapterView<?> ad, View itemView, int position, long index) {

									// The position indexes handleResultLabels; the matching
									// entry's label is then written into the row, and the row's
									// text turns black.
									String label = handleResultLabels.get(position);

									for (PickListEntry entry : pickListEntries) {

										if (label.equals(entry.getLabel())) {

											handleTypeView.setTextColor(context.getResources().getColor(R.color.black));
											handleTypeView.setText(entry.getLabel());
											break;
										}
									}
								}
					});
				} else {

					ToastUtils.show(context, "未获取到处理结果");
				}
			}
		});

		// Only the inner LinearLayout is added to the dialog, filling its window, and the window
		// width is narrowed afterwards.
		dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);

		// 设置宽度
		setDialogWidth(dialog, context);

		return dialog;
	}

	private void setArrowBackground(ImageView arrowView, Iconify.IconValue icon) {
		// The icon is drawn at 26dp in second_dark_gray with alpha 200 out of 255, and is set as
		// the view's background rather than its image.
		IconDrawable iconDrawable = new IconDrawable(this, icon);
		iconDrawable.colorRes(R.color.second_dark_gray).sizeDp(26).setAlpha(200);
		arrowView.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * 设置Dialog宽度
	 */
	private static void setDialogWidth(Dialog dialog, Context c) {
		Window d = dialog.getWindow();
		// c must be an Activity, because the screen width is taken from that activity's window
		// manager.
		int width = ((Activity) c).getWindowManager().getDefaultDisplay().getWidth();

		WindowManager.LayoutParams params = d.getAttributes();
		// The dialog takes 80% of the screen width; for example, a width of 1080 px gives
		// (int)(1080 * 0.8) = 864 px.
		params.width = (int) (width * 0.8);
		d.setAttributes(params);
	}

	/**
	 * Callback for the dialog's confirm button; it receives the result selector and the
	 * description field so the caller can read their current text.
	 */
	public interface HandleConfirmListener {

		public void onConfirm(View v, TextView handleTypeView, EditText handleDescView);
	}
}
