package com.lordetor.android.activity.customizable;

import static com.lordetor.android.AppHelper.picture;
import static com.lordetor.android.AppHelper.query;
import static com.lordetor.android.AppHelper.signInAsAdmin;
import static com.lordetor.android.AppHelper.standAt;
import static com.lordetor.android.AppHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lordetor.android.R;
import com.lordetor.android.layout.components.customizable.LocationComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.PictureComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail rows of an order edited together, their form given picture and location fields for the test. */
@RunWith(RobolectricTestRunner.class)
public class DetailEditListTest {

    private static final String ORDER = "701-000000000000000000000000000000000001";

    @Test
    public void aRowsFirstPictureFieldKeepsItsPictureWhenTheSecondGetsOne() throws Exception {
        signInAsAdmin();
        try {
            addField(5, "photoA", "图片甲", "Picture");
            addField(6, "photoB", "图片乙", "Picture");
            GenericDetailEditListActivity edit = open();
            List<MobileBaseLayoutComponent> row = edit.getComponentsBySection().values().iterator().next();
            PictureComponent first = (PictureComponent) field(row, "photoA");
            PictureComponent second = (PictureComponent) field(row, "photoB");
            add(edit, first, "甲.png");
            add(edit, second, "乙.png");
            first.getPhotoAddImg().performClick();
            ArrayList<String> shown = shadowOf(edit).getNextStartedActivityForResult().intent.getStringArrayListExtra("photolists");
            assertTrue(shown.toString(), shown.toString().contains("甲.png") && !shown.toString().contains("乙.png"));
        } finally {
            dropFields();
        }
    }

    @Test
    public void aRowRemovedBeforeItsLocationArrivesIsLeftAlone() throws Exception {
        signInAsAdmin();
        try {
            addField(5, "place", "地点", "Location");
            standAt("39.9842", "116.3076", "北京市海淀区中关村大街1号");
            GenericDetailEditListActivity edit = open();
            Integer sectionId = edit.getComponentsBySection().keySet().iterator().next();
            LocationComponent place = (LocationComponent) field(edit.getComponentsBySection().get(sectionId), "place");
            place.getLocationUploadImg().performClick();
            edit.findViewById(sectionId).findViewById(R.id.customizable_edit_list_section_remove_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", field(edit.getComponentsBySection().values().iterator().next(), "place").getValue());
        } finally {
            dropFields();
        }
    }

    /** The order's rows opened for editing, as its detail list's 编辑 opens them. */
    private static GenericDetailEditListActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDetailEditListActivity.class)
                .putExtra("entityName", "e__OrderItem").putExtra("masterEntityName", "e__Order").putExtra("masterIdName", "orderId")
                .putExtra("masterIdValue", ORDER).putExtra("pageStatus", "EDITPAGE");
        GenericDetailEditListActivity edit = Robolectric.buildActivity(GenericDetailEditListActivity.class, intent).setup().get();
        waitFor(() -> edit.getComponentsBySection().size() == 2);
        return edit;
    }

    /** Taps the picture field's add icon, picks the picture in the image list and waits for its upload. */
    private static void add(GenericDetailEditListActivity edit, PictureComponent field, String name) throws Exception {
        field.getPhotoAddImg().performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1112,
                new Intent().putStringArrayListExtra("files", new ArrayList<>(Arrays.asList(picture(name)))));
        waitFor(() -> field.getPictureUrlField().getText().toString().contains(name));
    }

    private static MobileBaseLayoutComponent field(List<MobileBaseLayoutComponent> row, String name) {
        for (MobileBaseLayoutComponent component : row) {
            if (component.getFieldName().equals(name)) {
                return component;
            }
        }
        throw new AssertionError(name);
    }

    /** Gives the order item's form a field of the type in its section's row, pictures chosen from the device. */
    private static void addField(int rowNo, String name, String label, String type) throws Exception {
        query("INSERT INTO entity_field VALUES ('e__OrderItem', ?, ?, ?, NULL, ?)", name, label, type, rowNo + 10);
        query("INSERT INTO form_cell (entity_name, section_no, row_no, field_name, allow_upload) VALUES ('e__OrderItem', 1, ?, ?, TRUE)",
                rowNo, name);
    }

    private static void dropFields() throws Exception {
        query("DELETE FROM form_cell WHERE entity_name = 'e__OrderItem' AND field_name IN ('photoA', 'photoB', 'place')");
        query("DELETE FROM entity_field WHERE entity_name = 'e__OrderItem' AND field_name IN ('photoA', 'photoB', 'place')");
    }
}
