/*
 * Shows one gold exchange approval request and lets the approver pass or refuse it. onCreate looks
 * up the views and wires the clicks, then reads the "exchangeId" extra. loadApprovalInfo posts
 * that id as logId to fetch the record and fill the screen. The record's status decides the
 * layout: "0" keeps the remark box and the footer buttons, and any other status shows the stored
 * remark and the result. Pass and refuse both go through submitApproval with the same logId, and a
 * successful reply switches the screen into its finished layout.
 */
package com.lordetor.android.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.image.ImageLoader;

import java.util.Map;

public class ExchangeMsgActivity extends BaseActivity {
	private TextView goodsNameText;
	private ImageView goodsImage;
	private TextView goodsPriceText;
	private TextView goodsNumText;
	private TextView goodsSumText;
	private TextView goodsApplicantText;
	private TextView goodsReadRemarkText;
	private EditText remarkEdit;
	private TextView passButton;
	private TextView refuseButton;
	private TextView goodsResultText;
	private TextView goodsResultLabel;
	private View goodsResultSplit;
	private ImageView backImage;
	private RelativeLayout footerLayout;
	
	/**
	 * Set once from the launching intent. Both the fetch and the submit send it as logId, so both
	 * requests depend on the caller supplying this extra.
	 */
	private String exchangeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_msg_activity_layout);
		initViews();
		setClickListeners();
		// Runs last because the fetch callback writes into the views that initViews looks up.
		loadIntentData();
	}
	
	private void loadIntentData(){
		exchangeId = getIntent().getStringExtra("exchangeId");
		loadApprovalInfo(exchangeId);
	}

	private void setClickListeners() {
		passButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
	}

	private void initViews() {
		goodsNameText = (TextView) findViewById(R.id.exchange_msg_activity_goods_name_tv);
		goodsImage = (ImageView) findViewById(R.id.exchange_msg_activity_goods_img);
		goodsPriceText = (TextView) findViewById(R.id.exchange_msg_activity_goods_price_value);
		goodsNumText = (TextView) findViewById(R.id.exchange_msg_activity_goods_num_value);
		goodsSumText = (TextView) findViewById(R.id.exchange_msg_activity_goods_sum_value);
		goodsApplicantText = (TextView) findViewById(R.id.exchange_msg_activity_goods_apply_for_value);
		goodsReadRemarkText = (TextView) findViewById(R.id.exchange_msg_activity_goods_read_remark_value);
		remarkEdit = (EditText) findViewById(R.id.exchange_msg_activity_goods_remark_value);
		passButton = (TextView) findViewById(R.id.exchange_msg_activity_pass_btn);
		refuseButton = (TextView) findViewById(R.id.exchange_msg_activity_refuse_btn);
		goodsResultText = (TextView) findViewById(R.id.exchange_msg_activity_goods_result_value);
		goodsResultLabel = (TextView) findViewById(R.id.exchange_msg_activity_goods_result_label);
		goodsResultSplit = findViewById(R.id.exchange_msg_activity_goods_result_split);
		backImage = (ImageView) findViewById(R.id.exchange_msg_activity_back_img);
		footerLayout = (RelativeLayout) findViewById(R.id.exchange_msg_activity_footer_layout);
	}
	
	@Override
	public void onClick(View v) {
		// The base class sees the click first; only the three ids below are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.exchange_msg_activity_back_img:
			finish();
			break;
		case R.id.exchange_msg_activity_refuse_btn:
			// Refuse posts status 2 and pass posts status 1, the same codes the fetch reads back
			// as refused and approved. The remark is whatever has been typed and may be empty.
			submitApproval(exchangeId, 2, remarkEdit.getText().toString());
			break;
		case R.id.exchange_msg_activity_pass_btn:
			submitApproval(exchangeId, 1, remarkEdit.getText().toString());
			break;
		default:
			break;
		}
	}
	
	private void loadApprovalInfo(String exchangeId) {
		RequestParams params = new RequestParams();
		params.put("logId", exchangeId);
		// The loading dialog is dismissed at the end of onSuccess, after either the error toast or
		// the view filling.
		DialogUtils.createLoadingDialog(this).show();
		HttpUtils.post("mobileApp/getGoldExchangeApprovalInfo", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(ExchangeMsgActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					// Fields are read by name from the flat map, so a key absent from the reply
					// gives null for that view.
					Map<String, String> exchangeInfoMap = JsonUtils.toMap(response);
					
					/* 显示图片 */
					ImageLoader.loadImage(ExchangeMsgActivity.this, goodsImage, 
							exchangeInfoMap.get("photoFileUrl"), 
							R.drawable.default_avatar, R.drawable.default_avatar);
					
					goodsNameText.setText(exchangeInfoMap.get("descrition"));
					goodsNumText.setText(exchangeInfoMap.get("number"));
					goodsPriceText.setText(exchangeInfoMap.get("goldValue"));
					goodsApplicantText.setText(exchangeInfoMap.get("actionUserName"));
					goodsSumText.setText(exchangeInfoMap.get("totalGoldValue"));
					String status = exchangeInfoMap.get("status");
					// Status "0" means pending, so the editable remark and the footer with the
					// pass and refuse buttons stay usable.
					if ("0".equals(status)) {
						/* 处理中 */
						remarkEdit.setHint("请输入备注");
						footerLayout.setVisibility(View.VISIBLE);
					} else {
						/* 已完成, 隐藏输入框, 显示文字 */
						remarkEdit.setVisibility(View.GONE);
						goodsReadRemarkText.setVisibility(View.VISIBLE);
						goodsReadRemarkText.setText(exchangeInfoMap.get("remark"));
						
						/* 显示审批结果 */
						goodsResultLabel.setVisibility(View.VISIBLE);
						goodsResultText.setVisibility(View.VISIBLE);
						// Only "1" and "2" set a result text. Any other non-zero status shows the
						// result label with the result text left unchanged.
						if ("1".equals(status)) {
							goodsResultText.setText("已同意");
						} else if ("2".equals(status)) {
							goodsResultText.setText("已拒绝");
						}
					}
				}
				DialogUtils.dismissLoadingDialog();
			}
		});
	}

	private void submitApproval(String exchangeId, int status, String remark) {
		RequestParams params = new RequestParams();
		params.put("logId", exchangeId);
		// status is 1 for pass and 2 for refuse, taken straight from onClick.
		params.put("status", status);
		params.put("remark", remark);
		
		// No loading dialog is shown for this request, and only onSuccess is handled here.
		HttpUtils.post("mobileApp/approvalGoldExchange", params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (JsonUtils.isError(response)) {
					ToastUtils.show(ExchangeMsgActivity.this, JsonUtils.getErrorMessage(response));
				} else {
					// On success the screen switches to the finished layout locally instead of
					// reloading. The remark box and buttons are hidden, the result row is shown,
					// and the submitted remark is copied into the read-only text.
					remarkEdit.setVisibility(View.GONE);
					
					footerLayout.setVisibility(View.GONE);
					
					goodsResultSplit.setVisibility(View.VISIBLE);
					goodsResultLabel.setVisibility(View.VISIBLE);
					goodsResultText.setVisibility(View.VISIBLE);
					
					goodsReadRemarkText.setText(remark);
					
					// Any status other than 1 is shown as refused; with onClick's codes that can
					// only be 2.
					if (status == 1) {
						goodsResultText.setText("已同意");
					} else {
						goodsResultText.setText("已拒绝");
					}
					
					// The toast text is the reply's "success" field.
					ToastUtils.show(ExchangeMsgActivity.this, JsonUtils.getValue(response, "success"));
				}
			}
		});
	}
}
