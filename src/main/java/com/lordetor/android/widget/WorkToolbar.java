/*
 * Builds a chat-style input toolbar: a row of up to six tool buttons, a one-pixel divider, and
 * three 180dp panels (voice recorder, emoji picker, overflow grid) stacked in the same spot below
 * the divider. setupItems decides once, from three flags, which buttons exist. Each button carries
 * an int tag that onClick switches on to show or hide panels and then passes to the
 * ToolbarListener. The optional leading status button opens a popup that sets mode and saves the
 * chosen label through LoginCredentials under a key built from targetKey and targetId, which
 * setTargetInfo supplies. VoiceToolLayout reports recording state and finished recordings back
 * through the VoiceRecordingListener callbacks.
 */
package com.lordetor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiWidget;
import com.lordetor.android.R;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.IdUtils;
import com.lordetor.android.utils.LoginCredentials;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button it creates and as the recording listener of its own
 * voice panel.
 */
public class WorkToolbar extends RelativeLayout implements View.OnClickListener, VoiceToolLayout.VoiceRecordingListener {

    private VoiceToolLayout voiceLayout;
    private EmojiWidget emojiWidget;
    private View moreLayout;
    private EditText inputEditText;
    private ToolbarListener listener;
    private TextView statusText;

    /**
     * The popup only ever writes 0 or -1 here, but setTargetInfo stores any int it is given, and
     * getMode returns it unchanged.
     */
    private int mode;// 记录状态(默认=0，公开=-1)
    private int targetId;// 与targetKey拼接成状态存储的键
    private String targetKey;// 状态存储键的前缀
    /**
     * Rebuilt on every click of the status button; the popup callback maps the picked position
     * back to a label through this list.
     */
    private ArrayList<String> statusOptions;
    private boolean recording; // 语音条是否正在录制

    /**
     * Only the attribute constructor sets these three flags, each defaulting to true there; the
     * other two constructors leave them false, so those toolbars get just five buttons, no status
     * button and no overflow panel.
     */
    private boolean showLocation; // 是否展示位置按钮
    private boolean showTag;// 是否展示标签按钮
    private boolean showLeadingSpacer;    // 是否展示左侧默认/公开状态按钮

    /**
     * Used only as a key-value store for the label chosen in the status popup.
     */
    private LoginCredentials draftStore;

    /**
     * Shared by every constructor and must run after the flags are set, because setupItems reads
     * them to choose the buttons.
     */
    private void initView(Context context) {
        setBackgroundResource(R.color.white);
        draftStore = new LoginCredentials(context);
        setupItems(context);
    }

    public WorkToolbar(Context context) {
        super(context);
        initView(context);
    }

    public WorkToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 解析自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WorkToolBar);
        // Attribute indices are positional: 0 is the tag flag, 1 the location flag and 2 the
        // leading status button.
        showLocation = array.getBoolean(1, true);
        showTag = array.getBoolean(0, true);
        showLeadingSpacer = array.getBoolean(2, true);
        array.recycle();

        initView(context);
    }

    public WorkToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * With all flags true, the list ends as status(0), face(8), at(4), photo(2), voice(3),
     * more(6), attachment(5), tag(7), location(9); the first six form the main row and the rest go
     * to the overflow panel.
     */
    private void setupItems(Context context) {
        List<ToolItem> items = new ArrayList<>();

        if (showLeadingSpacer) {
            items.add(new ToolItem(true, 0));
        }

        items.add(new ToolItem(R.drawable.iconfont_face, null, null, 8));
        items.add(new ToolItem(R.drawable.iconfont_at, null, null, 4));
        items.add(new ToolItem(R.drawable.iconfont_photo, null, null, 2));
        items.add(new ToolItem(R.drawable.iconfont_voice, null, null, 3));
        items.add(new ToolItem(R.drawable.iconfont_attachment, "E226", "附件", 5));

        if (showTag) {
            items.add(new ToolItem(R.drawable.iconfont_loyalty, "E89A", "标签", 7));
        }
        if (showLocation) {
            items.add(new ToolItem(R.drawable.iconfont_location, "E0C8", "定位", 9));
        }
        // The more button goes in at index 5 so that it is always the sixth main-row button. For
        // example, with no status button but tag and location on, seven items become face, at,
        // photo, voice, attachment, more, with tag and location moved to overflow.
        if (items.size() > 6) {
            items.add(5, new ToolItem(R.drawable.icon_font_more, null, null, 6));
        }

        View mainRow = createMainRow(context, items);
        // Ids are generated because the divider and panels are placed with BELOW rules that refer
        // to them.
        mainRow.setId(IdUtils.IdGenerator.nextId());
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainRow.setLayoutParams(mainParams);
        mainParams.rightMargin = dpToPx(5);
        mainParams.leftMargin = dpToPx(5);
        mainParams.topMargin = dpToPx(7);
        mainParams.bottomMargin = dpToPx(5);
        addView(mainRow);

        // The height is 1 in raw pixels, not dp, so the line stays thin at any density.
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerParams.addRule(BELOW, mainRow.getId());
        View divider = new View(context);
        divider.setId(IdUtils.IdGenerator.nextId());
        divider.setBackgroundColor(Color.parseColor("#CCCCCC"));
        divider.setLayoutParams(dividerParams);
        addView(divider);

        // All three panels share this one params object, so they overlap exactly; onClick keeps at
        // most one of them visible.
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(180));
        panelParams.addRule(BELOW, divider.getId());

        voiceLayout = new VoiceToolLayout(context);
        voiceLayout.setLayoutParams(panelParams);
        voiceLayout.setVisibility(GONE);
        voiceLayout.setOnRecordingListener(this);

        emojiWidget = new EmojiWidget(context);
        emojiWidget.setLayoutParams(panelParams);
        emojiWidget.setVisibility(GONE);

        addView(voiceLayout);
        addView(emojiWidget);

        // Repeats the earlier check, which is still true after the insertion, so the overflow
        // panel is built exactly when a more button exists.
        if (items.size() > 6) {
            moreLayout = createMoreRow(context, items);
            moreLayout.setLayoutParams(panelParams);
            moreLayout.setVisibility(GONE);
            addView(moreLayout);
        } else {
            // Never added to the layout; it only keeps moreLayout non-null so that onClick,
            // hideAllPanels and isAnyPanelVisible can use it without null checks.
            moreLayout = new View(context); // 占位
            moreLayout.setVisibility(GONE);
        }
    }

    private View createMoreRow(Context context, List<ToolItem> item) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WorkMoreToolLayout workMoreToolLayout = new WorkMoreToolLayout(context);
        // Starts at 6 because indices 0 to 5 were already placed in the main row.
        for (int i = 6; i < item.size(); i++) {
            ToolItem toolItem = item.get(i);
            View child = createMoreItem(context, toolItem.getIconCode(), toolItem.getLabel());
            child.setLayoutParams(params);
            child.setTag(toolItem.getTag());
            child.setOnClickListener(this);
            workMoreToolLayout.addView(child);
        }
        return workMoreToolLayout;
    }

    private View createMainRow(Context context, List<ToolItem> data) {
        // The status button gets weight 1.2 against 1.0 for the icons, so it is slightly wider
        // than each icon cell.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.2f);
        // One 30dp square, centred params object is shared by every icon image in the row.
        RelativeLayout.LayoutParams params3 = new LayoutParams(dpToPx(30), dpToPx(30));
        params3.addRule(CENTER_IN_PARENT);
        LinearLayout linearLayout = new LinearLayout(context);
        // Caps the row at six buttons, which is why setupItems inserts the more button at index 5.
        int size = Math.min(data.size(), 6);
        for (int i = 0; i < size; i++) {
            View child;
            if (data.get(i).isSpacer()) {
                child = createPrivateButton(context);
                child.setLayoutParams(params2);
            } else {
                child = createIconButton(context, data.get(i).getIconRes(), params3);
                child.setLayoutParams(params1);
            }
            // The tag is stored as a boxed Integer; onClick casts it back to int to pick the
            // action.
            child.setTag(data.get(i).getTag());
            child.setOnClickListener(this);
            linearLayout.addView(child);
        }
        return linearLayout;
    }

    private View createPrivateButton(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(R.drawable.event_activity_private_btn_shape);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        // statusText is assigned only here, so it stays null when the toolbar has no status
        // button.
        statusText = new TextView(context);
        statusText.setId(IdUtils.IdGenerator.nextId());
        statusText.setSingleLine();
        statusText.setText(R.string.event_activity_default_tv);
        statusText.setTextColor(getResources().getColor(R.color.short_white));
        statusText.setTextSize(14);
        statusText.setLayoutParams(layoutParams);
        layout.addView(statusText);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.event_text_arrow);
        // A 4dp arrow placed right of the label and aligned to its bottom edge.
        LayoutParams imgParams = new LayoutParams(dpToPx(4), dpToPx(4));
        imgParams.addRule(ALIGN_BOTTOM, statusText.getId());
        imgParams.addRule(RIGHT_OF, statusText.getId());
        imageView.setLayoutParams(imgParams);
        layout.addView(imageView);
        return layout;
    }

    private View createIconButton(Context context, int resId, LayoutParams params) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(R.drawable.event_text_click_bg_selector);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setImageResource(resId);
        layout.addView(imageView);
        return layout;
    }

    private View createMoreItem(Context context, String icon, String title) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(CENTER_IN_PARENT);
        // Overflow items draw their icon from the font code and label of the ToolItem, not from
        // its drawable resource.
        GoogleIconTextView iconView = new GoogleIconTextView(context);
        iconView.setId(IdUtils.IdGenerator.nextId());
        iconView.setBackgroundResource(R.drawable.work_toolbar_more_item_bg);
        iconView.setIconValue(icon);
        iconView.setTextColor(Color.parseColor("#8F8F8F"));
        iconView.setTextSize(35);
        iconView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(layoutParams1);

        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(BELOW, iconView.getId());
        layoutParams2.addRule(CENTER_HORIZONTAL);
        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.parseColor("#8F8F8F"));
        textView.setLayoutParams(layoutParams2);

        relativeLayout.addView(iconView);
        relativeLayout.addView(textView);
        return relativeLayout;
    }

    private int dpToPx(float dp) {
        return DensityUtils.dipToPx(getContext(), dp);
    }

    @Override
    public void onClick(View view) {
        // Without a listener, no click has any effect, including panel toggling and the status
        // popup.
        if (listener == null) return;
        // Tags that have no case below are ignored.
        switch ((int) view.getTag()) {
            case 0: // 默认/公开状态
                statusOptions = new ArrayList<>();
                statusOptions.add(getContext().getString(R.string.event_activity_default));
                statusOptions.add(getContext().getString(R.string.event_activity_publicity));
                // The callback compares the picked label with the two resource strings and updates
                // the shown text, mode and saved value together.
                QuickActionPopup.show(view.getContext(), view, statusOptions, "请选择默认/公开状态", (parent, view1, position, id) -> {
                    String selectedStatus = statusOptions.get(position);
                    if (selectedStatus.equals(getContext().getString(R.string.event_activity_default))) {
                        statusText.setText(getContext().getString(R.string.event_activity_default_tv));
                        mode = 0;
                        String targetIdStr = String.valueOf(targetId);
                        // The key is the prefix followed by the decimal id; for example, prefix
                        // "event" and id 12 give "event12".
                        draftStore.put(targetKey + targetIdStr, getContext().getString(R.string.event_activity_default_tv));
                    } else if (selectedStatus.equals(getContext().getString(R.string.event_activity_publicity))) {
                        statusText.setText(getContext().getString(R.string.event_activity_publicity_tv));
                        mode = -1;
                        String targetIdStr = String.valueOf(targetId);
                        draftStore.put(targetKey + targetIdStr, getContext().getString(R.string.event_activity_publicity_tv));
                    }
                });
                break;
            case 8: // 表情
                // The emoji panel is bound to whatever EditText was last passed to
                // setInputEditText each time it opens.
                emojiWidget.attachEditText(inputEditText);
                emojiWidget.setVisibility(VISIBLE);
                // Showing one panel hides the other two so the overlapping panels never stack.
                voiceLayout.setVisibility(GONE);
                moreLayout.setVisibility(GONE);
                listener.onToolClick(view, 8);
                break;
            case 4: // @
                listener.onToolClick(view, 4);
                break;
            case 2: // 图片
                listener.onToolClick(view, 2);
                break;
            case 3: // 语音
                voiceLayout.setVisibility(VISIBLE);
                emojiWidget.setVisibility(GONE);
                moreLayout.setVisibility(GONE);
                listener.onToolClick(view, 3);
                break;
            case 5: // 附件
                listener.onToolClick(view, 5);
                break;
            case 6: // 更多
                // The more button toggles: a second click closes the overflow panel, while the
                // first also closes emoji and voice.
                if (moreLayout.getVisibility() == VISIBLE) {
                    moreLayout.setVisibility(GONE);
                } else {
                    moreLayout.setVisibility(VISIBLE);
                    emojiWidget.setVisibility(GONE);
                    voiceLayout.setVisibility(GONE);
                }
                listener.onToolClick(view, 6);
                break;
            case 7: // 标签
                listener.onToolClick(view, 7);
                // The listener is notified first, then all panels close.
                hideAllPanels();    // 点击标签时关闭面板
                break;
            case 9: // 定位
                listener.onToolClick(view, 9);
                break;
        }
    }

    @Override
    public void onRecordingStart() {
        recording = true;
    }

    @Override
    public void onRecordingStop() {
        recording = false;
    }

    @Override
    public void onSend(String filePath, String duration) {
        // The voice panel is closed even when no listener is set.
        voiceLayout.setVisibility(GONE);
        if (listener != null) {
            listener.onSend(filePath, duration);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void setInputEditText(EditText inputEditText) {
        this.inputEditText = inputEditText;
    }

    public void setOnWorkToolBarListeners(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds every child from scratch: panels come back hidden, a new emoji widget is not bound
     * to the EditText until the next emoji click, and a new status button shows the default text
     * whatever mode is, until setTargetInfo runs again.
     */
    public void setShowLocation(boolean showLocation) {
        this.showLocation = showLocation;
        removeAllViews();
        setupItems(getContext());
    }

    /**
     * onToolClick receives the same tag values that onClick switches on; onSend receives finished
     * voice recordings.
     */
    public interface ToolbarListener {
        void onToolClick(View item, int tag);

        void onSend(String filePath, String duration);
    }

    /**
     * The tag doubles as the onClick case value and the code sent to the listener.
     */
    private class ToolItem {
        /**
         * 图标资源ID
         */
        private int iconRes;

        /**
         * 图标Web字体编码
         */
        private String iconCode;

        /**
         * 标题
         */
        private String label;

        /**
         * 是否为左侧默认/公开状态按钮
         */
        private boolean spacer;

        /**
         * 唯一标识
         */
        private int tag;

        public ToolItem(int iconRes, String iconCode, String label, int tag) {
            this.iconRes = iconRes;
            this.iconCode = iconCode;
            this.label = label;
            this.tag = tag;
        }

        /**
         * Creates the status-button entry; iconRes stays 0 and iconCode and label stay null, since
         * the main row draws this entry as a text button instead.
         */
        public ToolItem(boolean spacer, int tag) {
            this.spacer = spacer;
            this.tag = tag;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getIconCode() {
            return iconCode;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSpacer() {
            return spacer;
        }

        public int getTag() {
            return tag;
        }
    }

    /**
     * Works even without an overflow panel, because moreLayout is then the hidden placeholder.
     */
    public void hideAllPanels() {
        moreLayout.setVisibility(View.GONE);
        emojiWidget.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
    }

    /**
     * The placeholder is never made visible, so it never makes this return true.
     */
    public boolean isAnyPanelVisible() {
        return emojiWidget.getVisibility() == View.VISIBLE
                || voiceLayout.getVisibility() == View.VISIBLE
                || moreLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Only updates the shown label; unlike the popup, it does not write to the LoginCredentials
     * store.
     */
    public void setTargetInfo(int mode, String targetKey, int targetId) {
        this.mode = mode; // 默认(0)或公开状态
        this.targetId = targetId; // 状态存储键的后缀
        this.targetKey = targetKey; // 状态存储键的前缀
        // The fields are stored even when there is no status button to update.
        if (statusText == null) return;
        if (mode == 0) {
            statusText.setText(getContext().getString(R.string.event_activity_default_tv));
        } else {
            statusText.setText(getContext().getString(R.string.event_activity_publicity_tv));
        }
    }

    public int getMode() {
        return mode;
    }

}
