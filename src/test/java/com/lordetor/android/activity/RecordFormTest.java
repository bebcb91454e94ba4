package com.lordetor.android.activity;

import static com.lordetor.android.AppHelper.choose;
import static com.lordetor.android.AppHelper.next;
import static com.lordetor.android.AppHelper.openTile;
import static com.lordetor.android.AppHelper.post;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.text;
import static com.lordetor.android.AppHelper.waitFor;
import static com.lordetor.android.activity.common.CustomerListTest.row;
import static com.lordetor.android.activity.common.LocalFilesActivityTest.position;
import static com.lordetor.android.activity.crm.event.EventImgFileListActivityTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.activity.common.CustomizeActivity;
import com.lordetor.android.activity.customizable.GenericActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.layout.components.customizable.AttachmentComponent;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.model.crm.lookup.LookupListItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A record's form (GenericActivity on CustomizableLayoutActivity), laid out by the server, in its three modes. */
@RunWith(RobolectricTestRunner.class)
public class RecordFormTest {

    private static final String ORDER = "701-000000000000000000000000000000000001";
    private static final String ACCOUNT2 = "002-000000000000000000000000000000000002";

    @Before
    public void signIn() throws Exception {
        signInAsAdmin();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen the sign-in opened
        }
    }

    private static CustomizableLayoutActivity open(String entityName, String pageStatus, String entityId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class).putExtra("entityName", entityName)
                .putExtra("pageStatus", pageStatus).putExtra("entityId", entityId);
        CustomizableLayoutActivity form = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        waitFor(() -> !form.components.isEmpty());
        return form;
    }

    static MobileBaseLayoutComponent field(CustomizableLayoutActivity form, String fieldName) {
        return field(form, null, fieldName);
    }

    /** The form's field of the entity (any, when null) named so. */
    public static MobileBaseLayoutComponent field(CustomizableLayoutActivity form, String entityName, String fieldName) {
        for (MobileBaseLayoutComponent component : form.components) {
            if (component.getFieldName().equals(fieldName) && (entityName == null || entityName.equals(component.getEntityName()))) {
                return component;
            }
        }
        throw new AssertionError(fieldName);
    }

    /** Waits for the form's fields. */
    public static void laidOut(CustomizableLayoutActivity form) throws InterruptedException {
        waitFor(() -> !form.components.isEmpty());
    }

    /** Taps the lookup's box; the list of records it opens. */
    private static Activity tap(Activity form, View box) throws Exception {
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return next(form);
    }

    /** Taps the lookup, and picks the offered record that shows the text; the records offered. */
    static List<String> pick(Activity form, LookupComponent lookup, String text) throws Exception {
        Activity picker = tap(form, lookup.getLookupBox());
        ListView list = (ListView) picker.findViewById(R.id.lookup_xlistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        List<String> offered = new ArrayList<>();
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof LookupListItem) {
                String name = ((LookupListItem) list.getAdapter().getItem(i)).getFields().get(1).getFieldValue();
                offered.add(name);
                chosen = name.equals(text) ? i : chosen;
            }
        }
        list.performItemClick(null, chosen, chosen);
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return offered;
    }

    /** The view under root that shows the text. */
    public static View shown(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps add-detail once the detail rows' section is shown. */
    private static void addRow(CustomizableLayoutActivity form) throws InterruptedException {
        waitFor(() -> form.detailAdapter != null);
        shown(form.getWindow().getDecorView(), form.getString(R.string.add_detail)).performClick();
    }

    /** Types into the detail row's fields (in the layout's order) their values. */
    static void typeRow(Activity form, String header, String... values) {
        View title = shown(form.getWindow().getDecorView(), header);
        ViewGroup rows = (ViewGroup) title.getParent();
        ViewGroup row = (ViewGroup) rows.getChildAt(rows.indexOfChild(title) + 1);
        for (int i = 0; i < values.length; i++) {
            ((EditText) ((ViewGroup) row.getChildAt(i)).getChildAt(1)).setText(values[i]);
        }
    }

    @Test
    public void anOrderIsMadeFromItsListWithLookupsTheirCascadeAndMappingAndDetailRows() throws Exception {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), CustomizeActivity.class).putExtra("entityName", "e__Order");
        Activity orders = Robolectric.buildActivity(CustomizeActivity.class, list).setup().get();
        orders.findViewById(R.id.customize_activity_add_btn).performClick();
        CustomizableLayoutActivity form = (CustomizableLayoutActivity) next(orders);
        waitFor(() -> !form.components.isEmpty());
        field(form, "orderName").setValue("蓝海订单");
        pick(form, (LookupComponent) field(form, "accountId"), "上海东方贸易公司");
        LookupComponent contact = (LookupComponent) field(form, "contactId");
        waitFor(() -> !TextUtils.isEmpty(contact.getRelationField()));
        List<String> contacts = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT contactName FROM Contact WHERE accountId = ? ORDER BY contactName", ACCOUNT2)) {
            contacts.add((String) row.get("contactName"));
        }
        assertEquals(contacts, pick(form, contact, contacts.get(0)));
        String phone = (String) query("SELECT mobilePhone FROM Contact WHERE contactId = ?", contact.getIdValue()).get(0).get("mobilePhone");
        waitFor(() -> phone.equals(field(form, "contactPhone").getValue()));

        addRow(form);
        addRow(form);
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        assertEquals("产品不能为空", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        typeRow(form, "明细 1", "打印机", "2", "1200");
        typeRow(form, "明细 2", "墨盒", "10", "80");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(form).getNextStartedActivity()) != null);
        String orderId = home[0].getStringExtra("entityId");
        Map<String, Object> order = query("SELECT * FROM e__Order WHERE orderId = ?", orderId).get(0);
        assertEquals(ACCOUNT2, order.get("accountId"));
        assertEquals(contact.getIdValue(), order.get("contactId"));
        assertEquals(phone, order.get("contactPhone"));
        assertEquals(3200, ((Number) order.get("amount")).doubleValue(), 0);
        assertEquals(2, query("SELECT * FROM e__OrderItem WHERE orderId = ?", orderId).size());
    }

    @Test
    public void aContactMadeFromTheOrdersLookupUnderTheAccountPickedIsTheOnePicked() throws Exception {
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        pick(form, (LookupComponent) field(form, "accountId"), "上海东方贸易公司");
        LookupComponent contact = (LookupComponent) field(form, "contactId");
        waitFor(() -> !TextUtils.isEmpty(contact.getRelationField()));
        Activity lookup = tap(form, contact.getLookupBox());
        assertEquals("新建联系人", text(lookup, R.id.tv_new));
        waitFor(() -> {
            lookup.findViewById(R.id.newAccount_rl).performClick();
            return shadowOf(lookup).peekNextStartedActivity() != null;
        });
        CustomizableLayoutActivity create = (CustomizableLayoutActivity) next(lookup);
        laidOut(create);
        assertEquals(ACCOUNT2, ((LookupComponent) field(create, "accountId")).getIdValue());
        String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        field(create, "contactName").setValue("孙立");
        field(create, "mobilePhone").setValue(phone);
        create.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(create::isFinishing);
        shadowOf(lookup).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        waitFor(lookup::isFinishing);
        shadowOf(form).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
        assertEquals("孙立", contact.getValue());
        assertEquals(query("SELECT contactId FROM Contact WHERE mobilePhone = ?", phone).get(0).get("contactId"), contact.getIdValue());
        assertEquals(phone, field(form, "contactPhone").getValue());
    }

    /** Names the account of the order form, as a pick from its lookup leaves it. */
    private static void forAccount2(CustomizableLayoutActivity form) {
        LookupComponent account = (LookupComponent) field(form, "accountId");
        account.setIdValue(ACCOUNT2);
        account.setValue("上海东方贸易公司");
    }

    @Test
    public void aNewOrderRepeatingAnotherCoversTheOneChosenOnTheDuplicatesScreen() throws Exception {
        String older = new JSONObject(post("mobileApp/create", "entityName", "e__Order", "entityData",
                "{\"orderName\":\"旧框架单\",\"remark\":\"框架-" + System.nanoTime() + "\"}")).getString("entityId");
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        field(form, "orderName").setValue("新框架单");
        forAccount2(form);
        field(form, "remark").setValue((String) query("SELECT remark FROM e__Order WHERE orderId = ?", older).get(0).get("remark"));
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Activity repeat = next(form);
        ListView duplicates = (ListView) repeat.findViewById(R.id.customizable_repeat_activity_listview);
        shadowOf(duplicates).populateItems();
        assertTrue(((TextView) duplicates.getChildAt(0)).getText().toString().startsWith("订单名称：旧框架单"));
        duplicates.getChildAt(0).performClick();
        repeat.findViewById(R.id.customizable_repeat_activity_cover_btn).performClick();
        shadowOf(form).receiveResult(repeat.getIntent(), shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        waitFor(form::isFinishing);
        Map<String, Object> covered = query("SELECT * FROM e__Order WHERE orderId = ?", older).get(0);
        assertEquals("新框架单", covered.get("orderName"));
        assertEquals(ACCOUNT2, covered.get("accountId"));
    }

    @Test
    public void aChangedNewOrderLeftIsKeptAsADraftThatTheDraftBoxOpensAndTheSaveRemoves() throws Exception {
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        String name = "草稿订单-" + System.nanoTime();
        field(form, "orderName").setValue(name);
        addRow(form);
        typeRow(form, "明细 1", "复印纸", "5", "30");
        form.findViewById(R.id.customizable_layout_header_back_btn).performClick();
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "存为草稿").performClick();
        waitFor(form::isFinishing);
        String draftId = (String) query("SELECT draftId FROM draft WHERE mainData LIKE ?", "%" + name + "%").get(0).get("draftId");

        Activity box = openTile("Draft");
        waitFor(() -> shown(box.getWindow().getDecorView(), "订单") != null);
        ((View) shown(box.getWindow().getDecorView(), "订单").getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        CustomizableLayoutActivity draft = (CustomizableLayoutActivity) next(box);
        waitFor(() -> !draft.components.isEmpty() && shown(draft.getWindow().getDecorView(), "复印纸") != null);
        assertEquals(name, field(draft, "orderName").getValue());
        forAccount2(draft);
        draft.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(() -> shadowOf(draft).getNextStartedActivity() != null);
        waitFor(() -> {
            try {
                return query("SELECT 1 FROM draft WHERE draftId = ?", draftId).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("复印纸", query("SELECT i.productName FROM e__OrderItem i JOIN e__Order o ON o.orderId = i.orderId WHERE o.orderName = ?",
                name).get(0).get("productName"));
    }

    @Test
    public void anOrderViewedIsDeletedOnceConfirmed() throws Exception {
        String orderId = new JSONObject(post("mobileApp/create", "entityName", "e__Order", "entityData", "{\"orderName\":\"待删订单\"}"))
                .getString("entityId");
        CustomizableLayoutActivity form = open("e__Order", "READONLYPAGE", orderId);
        assertEquals("待删订单", field(form, "orderName").getValue());
        form.findViewById(R.id.customizable_layout_footer_delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals(3106, shadowOf(form).getResultCode());
        assertEquals(orderId, shadowOf(form).getResultIntent().getStringExtra("entityId"));
        assertTrue(query("SELECT 1 FROM e__Order WHERE orderId = ?", orderId).isEmpty());
    }

    @Test
    public void anOrderIsCreatedEditedAndReadAsTheServerHoldsIt() throws Exception {
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        assertEquals("订单名称", field(form, "orderName").getDisplayLable());
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        assertEquals("订单名称不能为空", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        field(form, "orderName").setValue("东方贸易首单");
        LookupComponent account = (LookupComponent) field(form, "accountId");
        account.setIdValue("002-000000000000000000000000000000000002");
        account.setValue("上海东方贸易公司");
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(GenericHomePageActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("002-000000000000000000000000000000000002", query("SELECT accountId FROM e__Order WHERE orderId = ?",
                started[0].getStringExtra("entityId")).get(0).get("accountId"));

        CustomizableLayoutActivity edit = open("e__Order", "EDITPAGE", ORDER);
        assertEquals("华创年度采购", field(edit, "orderName").getValue());
        field(edit, "orderName").setValue("华创年度采购（续）");
        edit.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("华创年度采购（续）", query("SELECT orderName FROM e__Order WHERE orderId = ?", ORDER).get(0).get("orderName"));

        CustomizableLayoutActivity read = open("Account", "READONLYPAGE", "002-000000000000000000000000000000000001");
        assertEquals("北京华创科技有限公司", field(read, "accountName").getValue());
    }

    @Test
    public void aNewOrderTakesAPictureFromTheGalleryAndAnAttachmentThatItsPageShows() throws Exception {
        picture(Environment.DIRECTORY_DCIM, "样品.png");
        File contract = new File(Environment.getExternalStorageDirectory(), "合同.pdf");
        Files.write(contract.toPath(), new byte[100]);
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        field(form, "orderName").setValue("样品订单");
        forAccount2(form);
        choose(form, R.id.picture_input_field_layout_photo_container_add, "本地图片");
        Activity gallery = next(form);
        GridView grid = (GridView) gallery.findViewById(R.id.event_img_file_list_activity_grid);
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.event_img_file_list_item_check).performClick();
        gallery.findViewById(R.id.event_img_file_list_activity_done_btn).performClick();
        shadowOf(form).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        ((AttachmentComponent) field(form, "attachments")).getAttachmentAddImg().performClick();
        Activity files = next(form);
        ListView list = (ListView) files.findViewById(R.id.local_file_lv);
        list.performItemClick(null, position(list, contract.getPath()), 0);
        shadowOf(form).receiveResult(files.getIntent(), shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        waitFor(() -> !field(form, "photos").getValue().isEmpty() && !field(form, "attachments").getValue().isEmpty());
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(form).getNextStartedActivity()) != null);
        Map<String, Object> order = query("SELECT photos AS P, attachments AS A FROM e__Order WHERE orderId = ?",
                home[0].getStringExtra("entityId")).get(0);
        assertEquals("样品.png 合同.pdf|||", String.valueOf(order.get("P")).replaceAll(".*/", "") + " "
                + String.valueOf(order.get("A")).replaceAll(".*/", ""));

        Activity page = Robolectric.buildActivity(GenericHomePageActivity.class, home[0]).setup().get();
        waitFor(() -> shown(page.getWindow().getDecorView(), "合同.pdf") != null && shown(page.getWindow().getDecorView(), "图片") != null);
        View pictures = (View) shown(page.getWindow().getDecorView(), "图片").getParent();
        assertEquals(1, ((GridView) pictures.findViewById(R.id.picture_input_field_layout_photo_container_layout)).getAdapter().getCount());
    }

    @Test
    public void aNewOrderPicksSeveralContactsThatItsPageNames() throws Exception {
        CustomizableLayoutActivity form = open("e__Order", "NEWPAGE", null);
        field(form, "orderName").setValue("多联系人订单");
        forAccount2(form);
        Activity picker = tap(form, ((LookupMultipleComponent) field(form, "relatedContacts")).getLookupBox());
        ListView list = (ListView) picker.findViewById(R.id.multiple_reference_list_view);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 1);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        picker.findViewById(R.id.multiple_reference_ok_btn).performClick();
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        form.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(form).getNextStartedActivity()) != null);
        Activity page = Robolectric.buildActivity(GenericHomePageActivity.class, home[0]).setup().get();
        String names = list.getItemAtPosition(0) + "," + list.getItemAtPosition(1);
        waitFor(() -> shown(page.getWindow().getDecorView(), names) != null);
    }

    @Test
    public void aCopyOfAnOrderWithRowsShowsTheRowsAndIsSavedAsANewOrderWithThem() throws Exception {
        String name = "复制订单-" + System.nanoTime();
        String orderId = new JSONObject(post("mobileApp/createWithDetail", "entityName", "e__Order", "entityData", "{\"orderName\":\""
                + name + "\",\"remark\":\"" + name + "\",\"accountId\":\"" + ACCOUNT2 + "\"}", "detailData",
                "[{\"productName\":\"台灯\"},{\"productName\":\"灯泡\"}]")).getString("entityId");
        Activity orders = openTile("e__Order");
        ListView list = orders.findViewById(R.id.customize_activity_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        row(list, "orderId", orderId).performClick();
        Activity page = next(orders);
        // Its menus (and the detail entity they name) are loaded before 复制 is picked, as a person waits for them.
        waitFor(() -> ((ViewPager) page.findViewById(R.id.generic_home_page_activity_viewPager)).getAdapter() != null);
        choose(page, R.id.generic_home_page_activity_more_btn, "复制");
        CustomizableLayoutActivity copy = (CustomizableLayoutActivity) next(page);
        waitFor(() -> shown(copy.getWindow().getDecorView(), "灯泡") != null);
        field(copy, "orderName").setValue(name + "副本");
        copy.findViewById(R.id.customizable_layout_header_saveBtn).performClick();
        Activity repeat = next(copy);
        repeat.findViewById(R.id.customizable_repeat_activity_continue_save_btn).performClick();
        shadowOf(copy).receiveResult(repeat.getIntent(), shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = shadowOf(copy).getNextStartedActivity()) != null);
        assertEquals("[{P=台灯}, {P=灯泡}]", query("SELECT productName AS P FROM e__OrderItem WHERE orderId = ? ORDER BY productName",
                home[0].getStringExtra("entityId")).toString());
        assertEquals(2, query("SELECT 1 FROM e__OrderItem WHERE orderId = ?", orderId).size());
    }
}
