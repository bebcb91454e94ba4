/*
 * Collects the parameters for an attendance search and opens SignFragmentSearchResultActivity with
 * them. onCreate wires the views, starts an asynchronous privilege check, and fills defaults: the
 * current user, and the first of the month through today. It then attaches handlers for the person
 * picker, the two date pickers and the unnormalSearch toggle. The privilege reply sets
 * canReadAttendance, which decides both whether the person field stays enabled and whether the
 * search sends the picked user id or the company id. The picker's answer returns through
 * onActivityResult with request code 1018.
 */
package com.lordetor.android.activity.crm.signin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.approval.SelectApproverActivity;
import com.lordetor.android.model.crm.account.ContactBean;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SignFragmentSearchActivity extends BaseActivity {
    private String monthStartDate;
    private String todayDate;
    /**
     * End date sent by the search; the start date, by contrast, is read straight from
     * starTimeTxt's text.
     */
    private String endDate;
    private String personName;
    /**
     * Id sent as searchId when canReadAttendance is true. It starts as the company id and is
     * overwritten by the person picker.
     */
    private String searchUserId;
    private TextView starTimeTxt, endTimeTxt, personTxt;
    private ImageView backButton, unnormalSearchImg;
    private LinearLayout personView, unnormalSearchView;
    private Button searchBtn;
    /**
     * Tracks the checkbox drawn in unnormalSearchImg and is sent as the unnormalSearch extra.
     */
    private boolean unnormalSearch = false;
    /**
     * All three start false and change only in the privilege reply, so until that reply arrives a
     * search takes the branch that sends the company id.
     */
    private boolean canCreateAttendance = false;
    private boolean canReadAttendance = false;
    private boolean canDeleteAttendance = false;
    private IconDrawable iconDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_search_activity);
        backButton = (ImageView) findViewById(R.id.sign_search_activity_back_btn);
        personTxt = (TextView) findViewById(R.id.sign_search_activity_person_txt);
        starTimeTxt = (TextView) findViewById(R.id.sign_search_activity_star_time);
        endTimeTxt = (TextView) findViewById(R.id.sign_search_activity_end_time);
        personView = (LinearLayout) findViewById(R.id.sign_search_activity_person_view);
        unnormalSearchView = (LinearLayout) findViewById(R.id.sign_search_activity_unnormal_search_view);
        unnormalSearchImg = (ImageView) findViewById(R.id.sign_search_activity_unnormal_search_img);
        searchBtn = (Button) findViewById(R.id.sign_search_activity_search_btn);
        // Draws the unchecked box to match unnormalSearch starting false.
        setCheckIcon(unnormalSearchImg, Iconify.IconValue.fa_square_o, R.color.third_dark_gray, 24, 122);
        // Returns before the reply arrives; the flags and personTxt's enabled state are updated
        // later in the callback.
        checkPrivileges();
        // Must run before setDefaultSearchValues, which copies monthStartDate and todayDate into the
        // date fields.
        initDefaultDates();
        setDefaultSearchValues();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        personTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignFragmentSearchActivity.this, SelectApproverActivity.class);
                intent.putExtra("selectfromActivity", "ApprovalActivity");
                intent.putExtra("selectParam", "SignSelect");
                startActivityForResult(intent, 1018);
            }
        });
        starTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the text changes here, since the search reads the start date from
                // starTimeTxt itself.
                DatePickerUtils.show(view.getContext(), false, new DatePickerUtils.DateSelectListener() {
                    @Override
                    public void onDateSelected(String dateStr) {
                        starTimeTxt.setText(dateStr);
                    }
                });
            }
        });

        endTimeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerUtils.show(view.getContext(), false, new DatePickerUtils.DateSelectListener() {
                    @Override
                    public void onDateSelected(String dateStr) {
                        endDate = dateStr;
                        endTimeTxt.setText(dateStr);
                    }
                });
            }
        });
        unnormalSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and swaps the icon in the same step, so the box shown always
                // matches what the search will send.
                if (unnormalSearch) {
                    unnormalSearch = false;
                    setCheckIcon(unnormalSearchImg, Iconify.IconValue.fa_square_o, R.color.third_dark_gray, 24, 122);
                } else {
                    unnormalSearch = true;
                    setCheckIcon(unnormalSearchImg, Iconify.IconValue.fa_check_square_o, R.color.third_dark_gray, 24, 122);
                }
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canReadAttendance) {//有查询其他人的权限
                    // Blocks the search when the name field is empty, for example after the picker
                    // returned an empty list.
                    if (personTxt.getText().toString() == null || "".equals(personTxt.getText().toString())) {
                        Toast.makeText(SignFragmentSearchActivity.this, "请选择要查询的人员", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(SignFragmentSearchActivity.this, SignFragmentSearchResultActivity.class);
                        intent.putExtra("searchId", searchUserId);
                        intent.putExtra("searchStartDate", starTimeTxt.getText().toString());
                        intent.putExtra("searchEndDate", endDate);
                        intent.putExtra("unnormalSearch", unnormalSearch);
                        startActivity(intent);
                    }
                } else {
                    // Without the read privilege any picked person is ignored and the company id
                    // is sent as searchId.
                    Intent intent = new Intent();
                    intent.setClass(SignFragmentSearchActivity.this, SignFragmentSearchResultActivity.class);
                    intent.putExtra("searchId", WiseApplication.getCompanyId());
                    intent.putExtra("searchStartDate", starTimeTxt.getText().toString());
                    intent.putExtra("searchEndDate", endDate);
                    intent.putExtra("unnormalSearch", unnormalSearch);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Defaults searchId to the company id and shows the user's own name, so a search made without
     * the picker targets that id.
     */
    private void setDefaultSearchValues() {
        searchUserId = WiseApplication.getCompanyId();
        personName = WiseApplication.getUserName();
        personTxt.setText(personName);
        starTimeTxt.setText(monthStartDate);
        endTimeTxt.setText(todayDate);
    }

    /**
     * Builds yyyy-MM-dd strings by hand. Calendar.MONTH counts from 0, so indexes below 9 (January
     * to September) get a leading zero after adding 1. Example: month index 2 and day 5 give
     * "-03-01" for the month start and "-03-05" for today, each prefixed with the year.
     */
    private void initDefaultDates() {
        Calendar calendar = Calendar.getInstance();
        String monthStartStr;
        String todayStr;
        String monthStr;
        if (calendar.get(Calendar.MONTH) < 9) {
            monthStr = "0" + (calendar.get(Calendar.MONTH) + 1);
        } else {
            monthStr = (calendar.get(Calendar.MONTH) + 1) + "";
        }
        if (calendar.get(Calendar.DATE) < 10) {
            todayStr = "0" + calendar.get(Calendar.DATE);
        } else {
            todayStr = calendar.get(Calendar.DATE) + "";
        }
        monthStartStr = calendar.get(Calendar.YEAR) + "-" + monthStr + "-01";
        monthStartDate = monthStartStr;
        todayDate = calendar.get(Calendar.YEAR) + "-" + monthStr + "-" + todayStr;
        // endDate starts equal to todayDate, so a search made without picking an end date still
        // sends one.
        endDate = calendar.get(Calendar.YEAR) + "-" + monthStr + "-" + todayStr;
    }

    /**
     * Creates a new drawable on each call and keeps the latest in iconDrawable. Alpha uses the
     * 0–255 Drawable scale, so 122 is about half opacity.
     */
    private void setCheckIcon(ImageView selectIcon, Iconify.IconValue mIcon, int color, int dimen, int alpha) {
        iconDrawable = new IconDrawable(this, mIcon);
        iconDrawable.colorRes(color)
                .sizeDp(dimen)
                .setAlpha(alpha);
        selectIcon.setImageDrawable(iconDrawable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1018:
                // -1 is Activity.RESULT_OK; a cancelled pick leaves the current person unchanged.
                if (resultCode == -1)
                    onPersonSelected(data);
                break;
            default:
                break;
        }
    }

    /**
     * Parses the "list" extra as a JSON array of ContactBean. If several come back the last one
     * wins; an empty list blanks the shown name but leaves searchUserId unchanged.
     */
    private void onPersonSelected(Intent data) {
        String jsonArray = data.getStringExtra("list");
        List<ContactBean> list = new Gson().fromJson(jsonArray, new TypeToken<List<ContactBean>>() {
        }.getType());
        personName = new String();
        for (ContactBean contact : list) {
            searchUserId = contact.getUserId();
            personName = contact.getDisplayName();
        }
        personTxt.setText(personName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the screen; repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks the server about the three attendance privilege codes, sent as a JSON array in
     * pCodeList.
     */
    private void checkPrivileges() {
        List<Integer> pCodeList = new ArrayList<Integer>();
        pCodeList.add(Privileges.CREATE_ATTENDANCE.getCode());
        pCodeList.add(Privileges.READ_ATTENDANCE.getCode());
        pCodeList.add(Privileges.DELETE_ATTENDANCE.getCode());

        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(pCodeList));
        HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                LogUtils.log("AsyncHttpClient", response);
                boolean error = JsonUtils.isError(response);
                if (error) {
                    Toast.makeText(SignFragmentSearchActivity.this, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                    // On an error reply the picker is disabled and the flags keep their false
                    // defaults.
                    personTxt.setEnabled(false);
                } else {
                    Map<Integer, Boolean> jsonData = JsonUtils.fromJson(response, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    if (jsonData != null) {
                        // The reply maps privilege code to boolean, and keys 60901, 60902 and
                        // 60904 fill the create, read and delete flags. A null map leaves the
                        // flags at their earlier values.
                        canCreateAttendance = jsonData.get(60901);
                        canReadAttendance = jsonData.get(60902);
                        canDeleteAttendance = jsonData.get(60904);
                    }
                    // The person picker is enabled only when the read flag is set.
                    if (canReadAttendance) {
                        personTxt.setEnabled(true);
                    } else {
                        personTxt.setEnabled(false);
                    }
                }
            }
        });
    }
}
