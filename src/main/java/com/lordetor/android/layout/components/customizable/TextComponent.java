/*
 * Builds a labelled single-field text input for a form, in which a label and an EditText sit in a
 * shared row layout from the base component. Each constructor calls initChildrenView first, which
 * builds the label and input, sizes multi-line read-only or prefilled values, and sets either the
 * read-only behaviour or the editable behaviour. On editable fields it also adds type-specific
 * keyboards, blur-time format toasts and change tracking. checkLinkedFieldValue re-runs the same
 * format rules on demand. Subclasses can style the input through setInputStyle, but only the rows
 * constructor calls it.
 */
package com.lordetor.android.layout.components.customizable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.PickerUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.widget.GoogleIconTextView;

import java.lang.reflect.Method;

/**
 * <p/>
 * 4种类型的文本组件
 */
public class TextComponent extends MobileBaseLayoutComponent {

    /**
     * The only editor for this field; getValue reads its text directly, so callers see whatever is
     * typed, not a cached copy.
     */
    protected EditText _fieldInput;

    /**
     * Set only by the rows constructor; initChildrenView declares its own local rows, so this
     * field plays no part in the height sizing there.
     */
    protected int rows = 3;

    /**
     * Starts true and is cleared only by setHint; once false, setValue stops writing text into the
     * input.
     */
    private boolean isReadable = true;//是否可见
    /**
     * Decides how a read-only field behaves: true keeps the text selectable for copying, false
     * makes the input unfocusable.
     */
    private boolean _isCopyData = true;

    /**
     * Stays empty unless the fieldType constructor sets it, and it is set before initChildrenView
     * so setFieldType sees it; empty means no special keyboard and no format checks.
     */
    private String _fieldType = "";

    private GoogleIconTextView googleTv;
    private ImageView businessImg;

    public TextComponent(Context context, String entityName,
                         String fieldName, String value, int rows, Boolean isReadonly,
                         Boolean isRequired, String fieldLabelName) {
        super(context, entityName, fieldName, value, isReadonly, isRequired,
                fieldLabelName);
        this.rows = rows;
        // Assigned before initChildrenView so a read-only field built here becomes unfocusable
        // rather than selectable.
        _isCopyData = false;
        // A null value skips the length-based row sizing, so the layout keeps its default height
        // whatever the rows argument is.
        initChildrenView(context, isReadonly, null);
        // This is the only constructor that calls the subclass styling hook.
        setInputStyle(context, _fieldInput);
        _layout.addView(_labelText);
        _layout.addView(_fieldInput);
    }

    public TextComponent(Context context, String entityName,
                         String fieldName, String value, Boolean isReadonly,
                         Boolean isRequired, Boolean isCopyData, String fieldLabelName) {
        super(context, entityName, fieldName, value, isReadonly, isRequired,
                fieldLabelName);
        this._isCopyData = isCopyData;
        initChildrenView(context, isReadonly, value);
        _layout.addView(_labelText);
        _layout.addView(_fieldInput);
    }

    public TextComponent(Context context, String entityName,
                         String fieldName, String value, Boolean isReadonly,
                         Boolean isRequired, String fieldLabelName) {
        super(context, entityName, fieldName, value, isReadonly, isRequired,
                fieldLabelName);
        initChildrenView(context, isReadonly, value);
        _layout.addView(_labelText);
        _layout.addView(_fieldInput);
        if (!isReadonly) {
            if (_entityName.equals("Account") && _fieldName.equals("accountName")) {
                // The business image is added ahead of googleTv, so it appears to the left of the
                // icon in the row.
                if (WiseApplication.isPushEnabled()) {
                    businessImg = new ImageView(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            DensityUtils.dipToPx(context, 22.0F), DensityUtils.dipToPx(context, 22.0F));
                    lp.setMargins(10, 10, 10, 10);
                    businessImg.setLayoutParams(lp);
                    businessImg.setImageResource(R.drawable.account_home_page_activity_business_info_search);
                    _layout.addView(businessImg);
                }
                // googleTv is created in initChildrenView under this same editable
                // Account/accountName condition, so it is non-null here.
                _layout.addView(googleTv);
            }
        }
    }

    public TextComponent(Context context, String entityName,
                         String fieldName, String value, String fieldType, Boolean isReadonly,
                         Boolean isRequired, String fieldLabelName) {
        super(context, entityName, fieldName, value, isReadonly, isRequired,
                fieldLabelName);
        this._fieldType = fieldType;
        initChildrenView(context, isReadonly, value);
        _layout.addView(_labelText);
        _layout.addView(_fieldInput);
        if (!isReadonly) {
            if (_entityName.equals("Account") && _fieldName.equals("accountName")) {
                // Unlike the constructor above, this one never adds the business image, even when
                // push is enabled.
                _layout.addView(googleTv);
            }
        }
    }

    /**
     * Empty hook, called only from the rows constructor after the input exists and before it is
     * added to the layout.
     */
    protected void setInputStyle(Context context, EditText inputView) {
        //子类重写
    }

    private void initChildrenView(final Context context, Boolean isReadonly,
                                  String value) {
        buildFieldLabelTV(context);

        _fieldInput = new EditText(context);
        _fieldInput.setGravity(Gravity.CENTER_VERTICAL);
        _fieldInput.setLayoutParams(RIGHT_defaultLayoutParams);
        _fieldInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _fieldInput.setSingleLine(true);
        // Format keyboards, blur validation and change tracking are attached only to editable
        // fields.
        if (!getReadonly()) {
            setFieldType();
        }
        _fieldInput.setBackgroundColor(Color.WHITE);
        _fieldInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        _fieldInput.setTextColor(context.getResources().getColor(R.color.customizable_layout_value_color));
        _fieldInput.setHintTextColor(context.getResources().getColor(R.color.customizable_layout_hint_color));
        if (getRequired()) {
            _fieldInput.setHint(R.string.please_input_and_mandatory);
        } else {
            _fieldInput.setHint(R.string.please_input);
        }
        // Estimates how many lines the value needs, using 5 characters per line when read-only and
        // 7 when editable, rounded up. For example, 12 characters give 12/5 = 2 remainder 2, so 3
        // rows read-only, and 12/7 = 1 remainder 5, so 2 rows editable.
        if (value != null && !"".equals(value)) {
            int rows;
            if (getReadonly()) {
                if (value.length() % 5 == 0) {
                    rows = value.length() / 5;
                } else {
                    rows = value.length() / 5 + 1;
                }
            } else {
                if (value.length() % 7 == 0) {
                    rows = value.length() / 7;
                } else {
                    rows = value.length() / 7 + 1;
                }
            }
            // The height is 30dp per row, so 3 rows give the dp-to-pixel value of 90.
            int hight = DensityUtils.dipToPx(context, rows * 30);
            int minHight = DensityUtils.dipToPx(context, 40.0F) * rows;

            if (!getReadonly()) {
                _fieldInput.setLayoutParams(RIGHT_defaultLayoutParams);
            } else {
                _fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
            }
            // A single row keeps the layout's default params; only longer values resize the
            // container and raise the max line count.
            if (rows > 1) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, hight);
                _layout.setLayoutParams(lp);
                _fieldInput.setMaxLines(rows);
                _fieldInput.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        if (isReadonly) {
            // Removing the key listener blocks typing while setTextIsSelectable keeps long-press
            // selection available, so the value can still be copied.
            if (_isCopyData) {
                _fieldInput.setKeyListener(null);
                _fieldInput.setTextIsSelectable(true);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_fieldInput.getWindowToken(), 0); //强制隐藏键盘
                // setShowSoftInputOnFocus is looked up by reflection so the keyboard stays hidden
                // when the selectable field gains focus; if the lookup or call throws, the stack
                // trace is printed and construction goes on.
                try {
                    Class editclass = EditText.class;
                    Method method = editclass.getMethod("setShowSoftInputOnFocus", boolean.class);
                    method.setAccessible(true);
                    method.invoke(_fieldInput, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                _fieldInput.setFocusable(false);//field为不可编辑状态
            }
        } else {
            // Returning false from the listener lets the EditText still handle the touch normally.
            // Setting TYPE_NULL on press keeps the soft keyboard from opening while the city
            // picker writes into the input.
            if ((_entityName.equals("Account") || _entityName.equals("Contact")) && _fieldName.equals("city")) {
                _fieldInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            _fieldInput.setInputType(InputType.TYPE_NULL);
                            PickerUtils.showCityPicker(v.getContext(), _fieldInput, null);
                        }
                        return false;
                    }
                });
            }
            // This opens SelectTagActivity with the current text and entity name under request
            // code 2004. The context is cast to Activity, so it must be one, and the chosen tags
            // come back through that activity's result handling.
            if ((_entityName.equals("Account") || _entityName.equals("Contact")) && _fieldName.equals("tags")) {
                _fieldInput.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            _fieldInput.setInputType(InputType.TYPE_NULL);
                            Intent intent = new Intent(context, SelectTagActivity.class);
                            intent.putExtra("tags", getValue());
                            intent.putExtra("entityName", _entityName);
                            ((Activity) context).startActivityForResult(intent, 2004);
                        }
                        return false;
                    }
                });
            }
            // The icon is only built here; the constructors decide whether to add it. The input
            // switches to the narrower with-image params to leave room for it.
            if (_entityName.equals("Account") && _fieldName.equals("accountName")) {
                googleTv = new GoogleIconTextView(context);
                googleTv.setIconValue("E040");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10, 10, 10, 10);
                googleTv.setLayoutParams(lp);
                googleTv.setTextSize(22);
                googleTv.setTextColor(Color.parseColor("#8F8F8F"));
                _fieldInput.setLayoutParams(RIGHT_haveImgLayoutParams);
            }
        }
    }

    /**
     * Accepts alphanumeric runs joined by single -, _, . or % characters, then @, then one or more
     * labels each ending in - or ., then a final 2 to 5 alphanumeric characters.
     */
    public static final String EMAIL_REGEXP ="^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$";
    /**
     * Accepts an optional http, ftp, https or ftps scheme, then either a host ending in one of the
     * listed suffixes or a dotted four-number address, then optional port and path parts.
     */
    private static final String URL_REG="((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?";
    /**
     * A non-zero first digit followed by 4 to 11 digits, so 5 to 12 digits in all.
     */
    private static final String QQ_NUMBER_REG="[1-9][0-9]{4,11}";
    /**
     * Exactly 11 digits, with the first two from 13 through 19.
     */
    public static final String MOBILE_PHONE_REGEXP="^(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}$";
    /**
     * Matches, in order: an optional 0-led area code with a dash, a 7 or 8 digit local number
     * starting 2 to 9 and an optional dash extension; or 400 or 800 followed by 7 digits with an
     * optional dash; or a 0-led three-digit prefix with 8 further digits, slashes or asterisks.
     */
    public static final String FIXED_PHONE_REGEXP="^((0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$)|(^400(-)?[0-9]{7})|(^800(-)?[0-9]{7})|((0[1-9][0-9])[\\/*0-9]{8}$)";

    private void setFieldType() {
        // setFilters replaces any existing filters, so phone input is capped at 20 characters and
        // mobilephone input at 11. Other types keep their default filters.
        if (!"".equals(_fieldType)) {
            if ("phone".equalsIgnoreCase(_fieldType)) {
                _fieldInput.setInputType(InputType.TYPE_CLASS_PHONE);
                _fieldInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            } else if ("mobilephone".equalsIgnoreCase(_fieldType)) {
                _fieldInput.setInputType(InputType.TYPE_CLASS_PHONE);
                _fieldInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            } else if ("qq".equalsIgnoreCase(_fieldType)) {
                _fieldInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ("url".equalsIgnoreCase(_fieldType)) {
                _fieldInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            } else if ("email".equalsIgnoreCase(_fieldType)) {
                _fieldInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        }
        _fieldInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when focus leaves the field. An empty field also fails
                // every pattern, so leaving it blank still shows the toast for these types.
                if (!hasFocus) {
                    String str = _fieldInput.getText().toString();
                    if ("phone".equalsIgnoreCase(_fieldType)) {
                        if(!str.toString().matches(MOBILE_PHONE_REGEXP)&&!str.toString().matches(FIXED_PHONE_REGEXP)){
                            ToastUtils.show(_context, "请确认输入的电话号码是否正确");
                        }
                    } else if ("mobilephone".equalsIgnoreCase(_fieldType)) {
                        if (!str.toString().matches(MOBILE_PHONE_REGEXP)) {
                            ToastUtils.show(_context, "请确认输入的手机号码是否正确");
                        }
                    } else if ("qq".equalsIgnoreCase(_fieldType)) {
                        if (!str.toString().matches(QQ_NUMBER_REG)) {
                            ToastUtils.show(_context, "请确认输入的QQ号是否正确");
                        }
                    } else if ("url".equalsIgnoreCase(_fieldType)) {
                        if (!str.toString().matches(URL_REG)) {
                            ToastUtils.show(_context, "请确认输入的网址是否正确");
                        }
                    } else if ("email".equalsIgnoreCase(_fieldType)) {
                        if (!str.toString().matches(EMAIL_REGEXP)) {
                            ToastUtils.show(_context, "请确认输入的邮箱是否正确");
                        }
                    }
                }
            }
        });
        _fieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String fieldInputValue = s.toString();
                // Compares against the initial value on every edit, so typing the original text
                // back clears the changed flag.
                if (fieldInputValue != null && !fieldInputValue.equals(getInitialValue())) {
                    setIsChangeValue(true);
                } else {
                    setIsChangeValue(false);
                }
            }
        });
    }

    /**
     * Returns an empty string when the value passes or the field type has no rule; otherwise it
     * returns a message naming the expected format. It uses the same patterns as the blur check.
     */
    public String checkLinkedFieldValue(){
        String checkResult="";
        String value=getValue();
        if ("phone".equalsIgnoreCase(_fieldType)) {
            if(!value.toString().matches(MOBILE_PHONE_REGEXP)&&!value.toString().matches(FIXED_PHONE_REGEXP)){
                checkResult="请输入正确的电话号码";
            }
        } else if ("mobilephone".equalsIgnoreCase(_fieldType)) {
            if (!value.toString().matches(MOBILE_PHONE_REGEXP)) {
                checkResult="请输入正确的手机号码";
            }
        } else if ("qq".equalsIgnoreCase(_fieldType)) {
            if (!value.toString().matches(QQ_NUMBER_REG)) {
                checkResult="请输入正确的QQ号";
            }
        } else if ("url".equalsIgnoreCase(_fieldType)) {
            if (!value.toString().matches(URL_REG)) {
                checkResult="请输入正确的网址";
            }
        } else if ("email".equalsIgnoreCase(_fieldType)) {
            if (!value.toString().matches(EMAIL_REGEXP)) {
                checkResult="请输入正确的邮箱";
            }
        }

        return checkResult;
    }

    @Override
    public void requestFocus() {
        // Read-only fields ignore the request. Otherwise the caret moves to the end of the
        // existing text.
        if (!getReadonly()) {
            _fieldInput.requestFocus();
            _fieldInput.setSelection(_fieldInput.getText().length());
        }
    }

    @Override
    public boolean bindOnGetFocusListener(final OnGetFocusListener getFocusListener) {
        if (getFocusListener != null && !getReadonly()) {
            _fieldInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Fires on every touch event, not only on press, and returns false so normal
                    // EditText handling still happens.
                    getFocusListener.onFocus(_fieldInput, _fieldName);
                    return false;
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public String getValue() {
        return _fieldInput.getText().toString();
    }

    @Override
    public void setValue(String value) {
        // When the field is hidden by permission, the text is not written. The changed flag is
        // still worked out from the passed value, so a hidden field can report a change.
        if (isReadable) {
            _fieldInput.setText(value);
        }
        if (value != null && !value.equals(getInitialValue())) {
            setIsChangeValue(true);
        } else {
            setIsChangeValue(false);
        }
    }

    public EditText getEditText() {
        return _fieldInput;
    }

    public boolean isReadable() {
        return isReadable;
    }

    @Override
    public void setHint(String hint) {
        // The hint must be non-null. A hint starting with isReadable and containing the permission
        // phrase hides the field permanently: isReadable never goes back to true, and only the
        // phrase is shown.
        if (hint.startsWith("isReadable") && hint.contains("权限内不可见")) {
            isReadable = false;
            _fieldInput.setHint("权限内不可见");
        } else {
            _fieldInput.setHint(hint);
        }
    }

    public GoogleIconTextView getRepeatIcon() {
        // Null unless the field is an editable Account accountName.
        return this.googleTv;
    }

    public ImageView getBusinessImg() {
        // Null except in the constructor that takes no field type or rows, and there only for an
        // editable Account accountName while push is enabled.
        return this.businessImg;
    }
}
