package com.lordetor.android.layout.components.customizable;

import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.widget.quickaction.PhotoDragGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Form fields built in a screen from field definitions as the server's layout gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {

    private Activity activity;
    private LinearLayout form;
    private EditText other;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        other = new EditText(activity);
        form.addView(other);
        activity.setContentView(form);
    }

    private <T extends MobileBaseLayoutComponent> T show(T component) {
        form.addView(component.getView());
        shadowOf(Looper.getMainLooper()).idle();
        return component;
    }

    private static String label(MobileBaseLayoutComponent component) {
        return ((TextView) ((ViewGroup) component.getView()).getChildAt(0)).getText().toString();
    }

    private void leave(EditText field) {
        field.requestFocus();
        other.requestFocus();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void textFieldsCheckTheirType() {
        String[][] cases = {
                {"phone", "010-62345678", "12345", "请输入正确的电话号码"},
                {"mobilephone", "13812345678", "1381234", "请输入正确的手机号码"},
                {"qq", "123456", "012345", "请输入正确的QQ号"},
                {"url", "www.example.com", "example", "请输入正确的网址"},
                {"email", "li.ming@example.com", "li.ming@", "请输入正确的邮箱"}};
        for (String[] c : cases) {
            TextComponent text = show(new TextComponent(activity, "Contact", c[0], "联系方式", c[0], false, true, ""));
            assertEquals("联系方式", label(text));
            assertEquals(activity.getString(R.string.please_input_and_mandatory), text.getEditText().getHint().toString());
            text.getEditText().setText(c[1]);
            assertEquals(c[0], "", text.checkLinkedFieldValue());
            assertTrue(text.isChangeValue());
            text.getEditText().setText(c[2]);
            assertEquals(c[3], text.checkLinkedFieldValue());
        }
        TextComponent mobile = show(new TextComponent(activity, "Contact", "mobilePhone", "手机", "mobilephone", false, false, ""));
        assertEquals(InputType.TYPE_CLASS_PHONE, mobile.getEditText().getInputType());
        mobile.getEditText().setText("1381234567890");
        assertEquals("13812345678", mobile.getValue());
        mobile.getEditText().setText("1381234");
        leave(mobile.getEditText());
        assertEquals("请确认输入的手机号码是否正确", ShadowToast.getTextOfLatestToast());

        TextAreaComponent area = show(new TextAreaComponent(activity, "Account", "description", "描述", 4, false, false, ""));
        assertEquals(4, area.getEditText().getMaxLines());
        area.setValue("第一行\n第二行");
        assertEquals("第一行\n第二行", area.getValue());
    }

    @Test
    public void numbersTakeNumericInputAndTellTheComputeCallback() {
        NumberComponent integer = show(new NumberComponent(activity, "Quote", "count", "整数", false, false, ""));
        assertEquals(InputType.TYPE_CLASS_NUMBER, integer.getEditText().getInputType());
        NumberComponent number = show(new NumberComponent(activity, "Quote", "discount", "折扣", false, false, ""));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, number.getEditText().getInputType());

        MoneyComponent money = show(new MoneyComponent(activity, "Quote", "amount", "金额", false, false, "100"));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, money.getEditText().getInputType());
        List<Integer> computed = new ArrayList<Integer>();
        money.setDataChangedListener(7, computed::add);
        money.getEditText().requestFocus();
        money.getEditText().setText("12.50");
        other.requestFocus();
        assertEquals(Arrays.asList(7), computed);
        assertEquals("12.50", money.getValue());
        assertTrue(money.isChangeValue());
        leave(money.getEditText());
        assertEquals(1, computed.size());
    }

    @Test
    public void choicesGiveTheirValues() {
        List<PickListEntry> entries = Arrays.asList(new PickListEntry("潜在客户", 1), new PickListEntry("成交客户", 2));
        PickListComponent pick = show(new PickListComponent(activity, "Account", "status", "客户状态", entries, false, true, ""));
        assertEquals("客户状态", label(pick));
        assertEquals("--未选择--", pick._spinner.getSelectedItem());
        assertEquals("", pick.getValue());
        pick._spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", pick.getValue());
        assertEquals("成交客户", pick.getValueForDisplay());
        pick.setValue("1");
        assertEquals("潜在客户", pick._spinner.getSelectedItem());

        BooleanComponent bool = show(new BooleanComponent(activity, "Account", "isKey", "重点客户", false, false, ""));
        bool.setValue("0");
        assertEquals("0", bool.getValue());
        assertEquals("否", bool.getValueForDisplay());

        List<Option> options = Arrays.asList(new Option("制造"), new Option("零售"), new Option("金融"));
        MultiOptionComponent multi = show(new MultiOptionComponent(activity, "Account", "industry", "行业", options, false, false, ""));
        multi.getEditText().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        confirm(dialog);
        assertEquals("您未选择任何选项", ShadowToast.getTextOfLatestToast());
        multi.getEditText().performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        confirm(dialog);
        assertEquals("制造,金融", multi.getValue());
    }

    @Test
    public void datesAreShownAtTheFieldsPrecision() {
        DatePickerComponent day = show(new DatePickerComponent(activity, "Activity", "dueDate", "截止日期", 3, "date", false, true, "", "NEWPAGE"));
        assertEquals(activity.getString(R.string.please_select_and_mandatory), ((TextView) ((ViewGroup) day.getView()).getChildAt(1)).getHint().toString());
        ((ViewGroup) day.getView()).getChildAt(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 4, 6);
        confirm(date);
        assertEquals("2024-05-06", day.getValue());

        DatePickerComponent minute = show(new DatePickerComponent(activity, "Activity", "beginTime", "开始时间", 5, "datetime", false, false, "", "NEWPAGE"));
        ((ViewGroup) minute.getView()).getChildAt(1).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 4, 6);
        confirm(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        confirm(time);
        assertEquals("2024-05-06 08:30", minute.getShowDateValue());
    }

    @Test
    public void lookupAndLocationKeepWhatIsShownApartFromWhatIsSaved() {
        LookupComponent lookup = show(new LookupComponent(activity, "Contact", "accountId", "客户名称", "Account", "accountName", false, true, ""));
        assertEquals(activity.getString(R.string.please_select_and_mandatory), lookup.getLookupBox().getHint().toString());
        lookup.setValue("示例客户");
        lookup.setIdValue("001-000000000000000000000000000000000001");
        assertEquals("示例客户", lookup.getValue());
        assertEquals("001-000000000000000000000000000000000001", lookup.getIdValue());
        lookup.getLookupBox().setText("");
        assertEquals("", lookup.getIdValue());

        LocationComponent location = show(new LocationComponent(activity, "Account", "address", "地址", false, false, false, ""));
        assertEquals(View.VISIBLE, location.getLocationUploadImg().getVisibility());
        location.setInputValue("上海市浦东新区");
        location.setInputLatLngValue("31.2,121.5");
        assertEquals("上海市浦东新区", location.getEditText().getText().toString());
        assertEquals("上海市浦东新区$$31.2,121.5", location.getValue());
        LocationComponent auto = show(new LocationComponent(activity, "Account", "checkIn", "签到位置", true, false, false, ""));
        assertEquals(View.GONE, auto.getLocationUploadImg().getVisibility());
    }

    @Test
    public void photosAreAddedReorderedAndRemoved() {
        PictureComponent picture = show(new PictureComponent(activity, "Account", "photos", "照片", null, true, true, false, false, null, ""));
        assertEquals("照片", label(picture));
        for (String path : new String[]{"/photos/a.jpg", "/photos/b.jpg", "/photos/c.jpg"}) {
            picture.addPhotoToContainer(picture.getDragPhotoLayout(), path, "localFilePath");
        }
        assertEquals("/photos/a.jpg|||/photos/b.jpg|||/photos/c.jpg", picture.getValue());
        shadowOf(Looper.getMainLooper()).idle();

        PhotoDragGridView grid = picture.getDragPhotoLayout();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View last = grid.getChildAt(2);
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, last.getLeft() + 5, last.getTop() + 5, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, last.getLeft() + 5, last.getTop() + 5, 0));
        assertEquals("/photos/b.jpg|||/photos/c.jpg|||/photos/a.jpg", picture.getValue());

        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.drag_photo_item_delete).performClick();
        assertEquals("/photos/c.jpg|||/photos/a.jpg", picture.getValue());
    }

    @Test
    public void attachmentsAreSentToTheServer() throws Exception {
        signInAsAdmin();
        AttachmentComponent attachment = show(new AttachmentComponent(activity, "Account", "contract", "合同", true, false, false, null, ""));
        File file = new File(activity.getCacheDir(), "contract.pdf");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        attachment.addAttachToContainer(file.getPath(), "3", "localFilePath");
        waitFor(() -> attachment.getValue().length() > 0);
        assertTrue(attachment.getValue().matches("\\w+/contract\\.pdf\\|\\|\\|"));
        assertEquals(Arrays.asList(file.getPath()), attachment.getInitAttachmentList());

        attachment.setValue("k1/a.doc|||k2/b.xls|||");
        assertEquals("k1/a.doc|||k2/b.xls|||", attachment.getInitAttachmentBuffter().toString());
        assertEquals(2, attachment.getInitAttachmentList().size());
    }

    @Test
    public void cityAndTagFieldsOpenTheirPickers() {
        TextComponent city = show(new TextComponent(activity, "Account", "city", "城市", false, false, ""));
        touch(city.getEditText());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(19);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("广东省广州市", city.getValue());

        TextComponent tags = show(new TextComponent(activity, "Account", "tags", "标签", false, false, ""));
        tags.setValue("重要,华东");
        touch(tags.getEditText());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectTagActivity.class.getName(), intent.getComponent().getClassName());
        SelectTagActivity picker = Robolectric.buildActivity(SelectTagActivity.class, intent).setup().get();
        ((EditText) picker.findViewById(R.id.select_tag_activity_input)).setText("新客户");
        picker.findViewById(R.id.select_tag_activity_add).performClick();
        ((ListView) picker.findViewById(R.id.select_tag_activity_list)).setItemChecked(1, false);
        picker.findViewById(R.id.select_tag_activity_done).performClick();
        assertEquals(2005, shadowOf(picker).getResultCode());
        assertEquals("重要,新客户", shadowOf(picker).getResultIntent().getStringExtra("tags"));
        assertEquals("Account", shadowOf(picker).getResultIntent().getStringExtra("entityName"));
    }
}
