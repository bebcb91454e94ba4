package com.lordetor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.emoji.EmojiWidget;
import com.lordetor.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkToolbarTest implements WorkToolbar.ToolbarListener {

    private final List<Integer> clicked = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private Activity activity;
    private EditText edit;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private WorkToolbar toolbar(AttributeSetBuilder attrs) {
        WorkToolbar toolbar = new WorkToolbar(activity, attrs.build());
        edit = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(edit);
        root.addView(toolbar);
        activity.setContentView(root);
        toolbar.setInputEditText(edit);
        toolbar.setOnWorkToolBarListeners(this);
        return toolbar;
    }

    private static void click(WorkToolbar toolbar, int tag) {
        toolbar.findViewWithTag(tag).performClick();
    }

    @Override
    public void onToolClick(View item, int tag) {
        clicked.add(tag);
    }

    @Override
    public void onSend(String filePath, String duration) {
        sent.add(filePath);
        sent.add(duration);
    }

    @Test
    public void buttonsReachListenerAndPanelsOpenAndClose() {
        WorkToolbar toolbar = toolbar(Robolectric.buildAttributeSet());
        View voice = toolbar.getChildAt(2);
        View emoji = toolbar.getChildAt(3);
        View more = toolbar.getChildAt(4);

        click(toolbar, 8);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        click(toolbar, 3);
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertEquals(View.GONE, emoji.getVisibility());
        click(toolbar, 6);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, voice.getVisibility());
        click(toolbar, 6);
        assertEquals(View.GONE, more.getVisibility());
        click(toolbar, 4);
        click(toolbar, 2);
        click(toolbar, 6);
        click(toolbar, 5);
        click(toolbar, 9);
        click(toolbar, 7);
        assertFalse(toolbar.isAnyPanelVisible());
        assertEquals("[8, 3, 6, 6, 4, 2, 6, 5, 9, 7]", clicked.toString());
    }

    @Test
    public void moreButtonOnlyPastSixItems() {
        WorkToolbar all = toolbar(Robolectric.buildAttributeSet());
        assertNotNull(all.findViewWithTag(6));
        assertEquals(3, ((WorkMoreToolLayout) all.getChildAt(4)).getChildCount());

        WorkToolbar six = toolbar(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showTag, "false").addAttribute(R.attr.showLocation, "false"));
        assertNull(six.findViewWithTag(6));
        assertNotNull(six.findViewWithTag(0));
        assertNotNull(six.findViewWithTag(5));
        assertNull(six.findViewWithTag(7));
    }

    @Test
    public void statusPopupStoresTheChosenLabel() {
        WorkToolbar toolbar = toolbar(Robolectric.buildAttributeSet());
        toolbar.setTargetInfo(0, "fresh", 2);
        for (int position = 1; position >= 0; position--) {
            click(toolbar, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, position, position);
            String label = activity.getString(position == 1 ? R.string.event_activity_publicity_tv : R.string.event_activity_default_tv);
            assertEquals(position == 1 ? -1 : 0, toolbar.getMode());
            assertEquals(label, activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE).getString("fresh2", null));
            assertEquals(label, ((TextView) ((ViewGroup) toolbar.findViewWithTag(0)).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void emojiPanelInsertsAtTheCursor() {
        WorkToolbar toolbar = toolbar(Robolectric.buildAttributeSet());
        edit.setText("ab");
        edit.setSelection(1);
        click(toolbar, 8);
        ((EmojiWidget) toolbar.getChildAt(3)).performItemClick(null, 0, 0);
        assertEquals("a[微笑]b", edit.getText().toString());
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ReplacementSpan.class).length);
    }

    @Test
    public void holdingTheVoiceButtonRecordsAndReleaseSends() {
        WorkToolbar toolbar = toolbar(Robolectric.buildAttributeSet());
        click(toolbar, 3);
        VoiceToolLayout voice = (VoiceToolLayout) toolbar.getChildAt(2);
        View button = voice.getChildAt(0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(toolbar.isRecording());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(toolbar.isRecording());
        assertEquals(View.GONE, voice.getVisibility());
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).matches("\\d+\\.amr"));
        assertEquals("0", sent.get(1));
    }
}
