/*
 * Builds a repeatable edit form from a layout defined on the server. loadEditListLayout or
 * loadEditLayout posts the entity name to the backend. A valid reply stores the layout, the
 * fields, the id field name and the data rows, then calls the ViewCallback. Each
 * buildSectionListView call then builds one form section under a freshly generated id, turning
 * every layout cell that matches a field into a component. All per-section maps are keyed by that
 * id, and each picker remembers the section id and field name, so onActivityResult can find the
 * component to update. Location fixes come back through a static method and static maps, which
 * removeSection and onDestroy prune.
 */
package com.lordetor.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.popup.menu.listener.ItemClickListener;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.lookup.MultiLinkageLookupActivity;
import com.lordetor.android.adapter.ComputeFieldCallback;
import com.lordetor.android.layout.components.customizable.AttachmentComponent;
import com.lordetor.android.layout.components.customizable.BooleanComponent;
import com.lordetor.android.layout.components.customizable.Cell;
import com.lordetor.android.layout.components.customizable.CustomizableLayout;
import com.lordetor.android.layout.components.customizable.CustomizableLayoutSection;
import com.lordetor.android.layout.components.customizable.DatePickerComponent;
import com.lordetor.android.layout.components.customizable.LocationComponent;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.MobileBaseLayoutComponent;
import com.lordetor.android.layout.components.customizable.MoneyComponent;
import com.lordetor.android.layout.components.customizable.MultiOptionComponent;
import com.lordetor.android.layout.components.customizable.NumberComponent;
import com.lordetor.android.layout.components.customizable.Option;
import com.lordetor.android.layout.components.customizable.PickListComponent;
import com.lordetor.android.layout.components.customizable.PictureComponent;
import com.lordetor.android.layout.components.customizable.TextAreaComponent;
import com.lordetor.android.layout.components.customizable.TextComponent;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.CustomizableLayoutJsonEntity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.IdUtils;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * A load call must succeed before buildSectionListView runs, because section building reads layout
 * and fields directly and the lookup touch listeners post to the handler created on that success.
 */
public class CustomizableEditListActivity extends BaseActivity {

    /**
     * Maps each section id to its components in build order. Validation, collection,
     * computed-field lookup and lookup backfill all read this map. It is a HashMap, so walking its
     * keys need not follow the order in which sections were built or shown.
     */
    protected Map<Integer, List<MobileBaseLayoutComponent>> componentsBySection
            = new HashMap<Integer, List<MobileBaseLayoutComponent>>();

    /**
     * Maps section id, then field name, to the lookup component. When a lookup screen answers with
     * resultCode 2001, onActivityResult uses the returned editLayoutId and field name to find the
     * component to fill.
     */
    protected Map<Integer, Map<String, LookupComponent>> lookupComponents
            = new HashMap<Integer, Map<String, LookupComponent>>();

    /**
     * Maps section id, then field name, to the picture component. openImageList and openCamera
     * read it to set currentPicture before they launch their pickers.
     */
    protected Map<Integer, Map<String, PictureComponent>> pictureComponents
            = new HashMap<Integer, Map<String, PictureComponent>>();

    /**
     * Maps section id, then field name, to the attachment component. openLocalFilePicker reads it
     * to set currentAttachment before it starts the file list.
     */
    protected Map<Integer, Map<String, AttachmentComponent>> attachmentComponents
            = new HashMap<Integer, Map<String, AttachmentComponent>>();

    /**
     * These params are static and shared. Any view given them shares the same instance, so
     * changing a field on it affects every such view.
     */
    public static final LayoutParams wideLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 5f);

    public static final LayoutParams narrowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 2f);

    /**
     * Stays null until a load call succeeds. buildCellComponent attaches it only to editable
     * Number, percent and Money components, together with their section id.
     */
    private ComputeFieldCallback dataChangedListener = null;

    /**
     * buildCellComponent compares this with "READONLYPAGE", "NEWPAGE" and "EDITPAGE". Any other
     * value, including null, leaves each component's read-only state as isDetail and shows every
     * built component.
     */
    private String pageMode;
    protected CustomizableLayout layout;
    private List<CustomizableLayoutField> fields;

    /**
     * Stays null until the first successful load. TouchLookupListener posts its delayed tap check
     * to it on every touch-down.
     */
    private Handler handler;

    /**
     * Optional. When set, validateRequired hands it the first empty required component so the
     * screen can move focus there.
     */
    private CustomizableLayoutActivity.ComponentFocusListener validationListener;
    private String entityName;
    /**
     * Maps section id to an existing record id. collectFormData writes the value under "id" only
     * when it is non-empty.
     */
    protected Map<Integer, String> sectionIdValues
            = new HashMap<Integer, String>();

    /**
     * Holds the rows returned by loadEditListLayout, or a one-element list with the single record
     * from loadEditLayout.
     */
    private List<Map<String, String>> dataList;

    private String idFieldName;
    /**
     * Static, so it is shared by every instance. Each auto-locating component set up with
     * isGetLocation is queued here, and every later address fix is written into all of them.
     */
    private static List<LocationComponent> locationComponents = new ArrayList<>();
    /**
     * Address and "lat,lng" text of the most recent fix. They are overwritten on each call to
     * onLocationResult, even when that call updates no component.
     */
    private static String locationAddress;
    private static String locationCoords;
    private String locationEntity;
    private EditText locationEditText;
    private TextView locationSaveField;
    /**
     * Static flag set through startLocation. onLocationResult ignores a fix while it is true.
     */
    private static boolean autoLocation = false;
    /**
     * Static so the static onLocationResult can reach a location component by section id and field
     * name.
     */
    protected static Map<Integer, Map<String, LocationComponent>> locationComponentMap = new HashMap<>();
    private LocationClient locationClient;
    /**
     * Together with currentEditLayoutId, this names the picture or attachment field whose picker
     * was opened last. onActivityResult and addPictureToLayout use both values. Each new picker
     * call overwrites them.
     */
    private String currentFieldName;
    /**
     * Per section and field: uploaded URLs, each followed by SEPARATOR, plus the matching URL
     * list.
     */
    protected Map<Integer, Map<String, StringBuffer>> pictureBuffers = new HashMap<Integer, Map<String, StringBuffer>>();
    /**
     * Per section and field: the list of photo URLs matching pictureBuffers. It is seeded from the
     * component's initial list when a picker opens, and grows as uploads finish.
     */
    protected Map<Integer, Map<String, ArrayList<String>>> pictureLists = new HashMap<Integer, Map<String, ArrayList<String>>>();
    /**
     * Set by openCamera to a new MediaStore row. The camera writes the photo there, and
     * onActivityResult for request code 0 queries it.
     */
    private Uri photoUri;
    /**
     * Set by openImageList and openCamera. Image results, upload callbacks and progress updates
     * all act on this component.
     */
    private PictureComponent currentPicture;
    private AttachmentComponent currentAttachment;
    /**
     * Labels shown by showUploadPicMenu. The menu click handler looks up the chosen label by
     * position and compares its text with the string resources to pick the action.
     */
    private ArrayList<String> pickerLabels;
    private Integer currentEditLayoutId;

    /**
     * Static list of every section id created by buildSectionListView, appended to before that
     * section's components are built.
     */
    protected static ArrayList<Integer> sectionIds = new ArrayList<Integer>();


    /**
     * Validates required fields. It checks sections in the map's iteration
     * order, which need not match screen order. For the first empty required field it shows a
     * toast, focuses the field through the listener when one is set, and returns false. A lookup
     * counts as empty when its id is blank, whatever text it shows.
     */
    protected boolean validateRequired() {
        for (int sectionId : componentsBySection.keySet()) {
            List<MobileBaseLayoutComponent> componentsOfSection = componentsBySection.get(sectionId);
            for (MobileBaseLayoutComponent componentBase : componentsOfSection) {
                MobileBaseLayoutComponent component = componentBase;
                if (component instanceof LookupComponent) {
                    LookupComponent lookupComponent = (LookupComponent) component;
                    if (component.getRequired()) {
                        if (lookupComponent.getIdValue() == null || "".equals(lookupComponent.getIdValue().trim())) {
                            ToastUtils.show(CustomizableEditListActivity.this, component.getDisplayLable() + "不能为空");
                            if (validationListener != null) {
                                this.validationListener.onComponentFocus(component);
                            }
                            return false;
                        }
                    }
                } else {
                    // Every other component type, including pictures, attachments and locations,
                    // counts as empty when getValue is null or blank after trimming.
                    if (component.getRequired()) {
                        if (component.getValue() == null || "".equals(component.getValue().trim())) {
                            ToastUtils.show(CustomizableEditListActivity.this, component.getDisplayLable() + "不能为空");
                            if (validationListener != null) {
                                this.validationListener.onComponentFocus(component);
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds one map per section, in componentsBySection's key order. Each field goes under its
     * own name. Lookups store their id both under the name and under name + "-value". With
     * isCollectDisplay set, any type whose display text is non-blank adds name + "-dValue".
     * Example: a lookup "owner" with id 42 showing "Team A" gives owner=42, owner-value=42 and
     * owner-dValue=Team A.
     */
    protected List<Map<String, String>> collectFormData(boolean isCollectDisplay) {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        for (int sectionId : componentsBySection.keySet()) {
            List<MobileBaseLayoutComponent> componentsOfSection = componentsBySection.get(sectionId);
            Map<String, String> result = new HashMap<String, String>();
            for (MobileBaseLayoutComponent componentBase : componentsOfSection) {
                MobileBaseLayoutComponent component = componentBase;
                if (component instanceof LookupComponent) {
                    LookupComponent lookupComponent = (LookupComponent) component;
                    result.put(component.getFieldName(), lookupComponent.getIdValue());
                    result.put(component.getFieldName() + "-value", lookupComponent.getIdValue());
                    if (isCollectDisplay) {
                        if (lookupComponent.getValueForDisplay() != null && !"".equals(lookupComponent.getValueForDisplay().trim())) {
                            result.put(component.getFieldName() + "-dValue",
                                    lookupComponent.getValueForDisplay());
                        }
                    }
                } else if (component instanceof PictureComponent) {
                    //TODO:照片的处理
                    PictureComponent pcomponent = (PictureComponent) component;
                    // A picture field contributes its id value, not the URL buffer kept in
                    // pictureBuffers.
                    result.put(component.getFieldName(), pcomponent.getIdValue());
                    if (isCollectDisplay) {
                        if (pcomponent.getValueForDisplay() != null && !"".equals(pcomponent.getValueForDisplay().trim())) {
                            result.put(component.getFieldName() + "-dValue",
                                    pcomponent.getValueForDisplay());
                        }
                    }
                } else if (component instanceof AttachmentComponent){
                    //TODO:附件的处理
                    AttachmentComponent acomponent = (AttachmentComponent) component;
                    // An attachment field contributes the string form of the component's initial
                    // attachment buffer.
                    result.put(component.getFieldName(), acomponent.getInitAttachmentBuffter().toString());
                    if (isCollectDisplay) {
                        if (acomponent.getValueForDisplay() != null && !"".equals(acomponent.getValueForDisplay().trim())) {
                            result.put(component.getFieldName() + "-dValue",
                                    acomponent.getValueForDisplay());
                        }
                    }
                } else {
                    result.put(component.getFieldName(), component.getValue());
                    if (isCollectDisplay) {
                        if (component.getValueForDisplay() != null && !"".equals(component.getValueForDisplay().trim())) {
                            result.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
                        }
                    }
                }
            }
            // Sections with no recorded id, or with an empty one, get no "id" key.
            String idValue = this.sectionIdValues.get(sectionId);
            if (!TextUtils.isEmpty(idValue)) {
                result.put("id", idValue);
            }
            // Every section yields a map, even one with no components.
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * Returns the names of this section's components whose matching field is flagged compute.
     * Entity and field name are matched ignoring case. A component with no matching field is left
     * out.
     */
    protected List<String> getComputedFieldNames(int sectionId) {
        List<String> result = new ArrayList<String>();
        List<MobileBaseLayoutComponent> components = getComponentsBySection().get(sectionId);

        for (MobileBaseLayoutComponent component : components) {
            CustomizableLayoutField layoutField = findField(fields, component.getEntityName(), component.getFieldName());
            if (layoutField != null && layoutField.isCompute()) {
                result.add(component.getFieldName());
            }
        }

        return result;
    }

    /**
     * Gathers the section's values while skipping the given names. Lookups contribute their id and
     * all other components contribute getValue. Passing the result of getComputedFieldNames
     * therefore leaves only the input fields. Example: fields price, qty and a computed total give
     * {price, qty}.
     */
    protected Map<String, String> collectEditableValues(int sectionId, List<String> computedFieldNames) {
        Map<String, String> result = new HashMap<String, String>();

        List<MobileBaseLayoutComponent> components = getComponentsBySection().get(sectionId);

        for (MobileBaseLayoutComponent component : components) {
            if (!computedFieldNames.contains(component.getFieldName())) {
                if (component instanceof LookupComponent) {
                    LookupComponent lookupComponent = (LookupComponent) component;
                    result.put(component.getFieldName(), lookupComponent.getIdValue());
                } else {
                    result.put(component.getFieldName(), component.getValue());
                }
            }

        }

        return result;
    }

    /**
     * Writes back only the names present in values. Components whose name is absent keep their
     * current value, and a key mapped to null still sets null.
     */
    protected void fillComponentValues(int sectionId, Map<String, String> values) {
        List<MobileBaseLayoutComponent> components = getComponentsBySection().get(sectionId);
        for (MobileBaseLayoutComponent component : components) {
            if (values.containsKey(component.getFieldName())) {
                component.setValue(values.get(component.getFieldName()));
            }
        }
    }


    public String getEntityName() {
        return entityName;
    }

    public void setPageMode(String pageMode) {
        this.pageMode = pageMode;
    }

    public String getIdFieldName() {
        return idFieldName;
    }

    public List<Map<String, String>> getDataList() {
        return dataList;
    }

    public Map<Integer, List<MobileBaseLayoutComponent>> getComponentsBySection() {
        return componentsBySection;
    }

    protected void setValidationListener(CustomizableLayoutActivity.ComponentFocusListener validationListener) {
        this.validationListener = validationListener;
    }

    /**
     * Posts entityName and masterDetailId. On a valid, non-error JSON reply it stores the layout,
     * fields, id field name, data rows and listener, then calls onViewReady(null). An invalid or
     * error reply only shows a toast, so the callback never fires and the stored layout stays as
     * it was.
     */
    protected void loadEditListLayout(String entityName, String masterDetailId, final ComputeFieldCallback dataChangedListener,
                                      final ViewCallback viewCallback) {

        this.entityName = entityName;
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", this.entityName);
        requestParams.put("masterDetailId", masterDetailId);
        HttpUtils.post("mobileApp/queryCustomizableEditListLayout",
                requestParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(final String result) {
                        Log.d("response:",result);
                        if (!JsonUtils.isValid(result)) {
                            ToastUtils.show(CustomizableEditListActivity.this, R.string.backend_data_request_fail);
                        } else if (JsonUtils.isError(result)) {
                            ToastUtils.show(CustomizableEditListActivity.this, R.string.backend_data_request_fail);
                        } else {
                            // The handler is created on the first success so that lookup touch
                            // listeners in sections built afterwards have something to post to.
                            if (handler == null) {
                                handler = new Handler();
                            }
                                // All five assignments happen before the callback, because
                                // buildSectionListView, which the callback can trigger, reads
                                // layout and fields directly.
                                CustomizableLayoutJsonEntity layoutJsonEntity = JsonUtils.parseLayoutEntity(result);
                                layout = layoutJsonEntity.getLayout();
                                fields = layoutJsonEntity.getFields();
                                idFieldName = layoutJsonEntity.getIdFieldName();
                                dataList = layoutJsonEntity.getDataList();
                                CustomizableEditListActivity.this.dataChangedListener = dataChangedListener;
                                if(viewCallback != null){
                                    viewCallback.onViewReady(null);
                                }
                        }
                    }
                });
    }

    /**
     * Fetches a single record's layout. Like loadEditListLayout, it stores dataChangedListener
     * before the callback builds the section.
     */
    protected void loadEditLayout(String entityName, String entityId, final ComputeFieldCallback dataChangedListener,
                                  final ViewCallback viewCallback) {

        this.entityName = entityName;
        RequestParams requestParams = new RequestParams();
        requestParams.put("entityName", entityName);
        requestParams.put("entityId", entityId);
        HttpUtils.post("mobileApp/queryCustomizableLayout",
                requestParams,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(final String result) {
                        // An invalid reply and an error reply both dismiss the loading dialog, but
                        // they show different messages.
                        if (!JsonUtils.isValid(result)) {
                            DialogUtils.dismissLoadingDialog();
                            ToastUtils.show(CustomizableEditListActivity.this, R.string.backend_has_been_settings_layout);
                        } else if (JsonUtils.isError(result)) {
                            DialogUtils.dismissLoadingDialog();
                            ToastUtils.show(CustomizableEditListActivity.this, R.string.backend_data_request_fail);
                        } else if (JsonUtils.isError(result)) {
                            ToastUtils.show(CustomizableEditListActivity.this, R.string.backend_data_request_fail);
                        } else {
                            if (handler == null) {
                                handler = new Handler();
                            }
                            CustomizableLayoutJsonEntity layoutJsonEntity = JsonUtils.parseLayoutEntity(result);
                            layout = layoutJsonEntity.getLayout();
                            fields = layoutJsonEntity.getFields();
                            idFieldName = layoutJsonEntity.getIdFieldName();
                            // The single record is wrapped in a list so getDataList reads the same
                            // way after either load method.
                            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
                            dataList.add(layoutJsonEntity.getData());
                            CustomizableEditListActivity.this.dataList = dataList;
                            CustomizableEditListActivity.this.dataChangedListener = dataChangedListener;
                            if(viewCallback != null){
                                viewCallback.onViewReady(null);
                            }
                        }

                    }
                });
    }

    /**
     * Creates one form section: a vertical container with a freshly generated view id, the
     * inflated header, and a body holding one LinearLayout per layout section. The container gets
     * AbsListView.LayoutParams so it can be returned as a list item. The view id doubles as the
     * key for every per-section map.
     */
    protected ViewGroup buildSectionListView() {
        LinearLayout containerLayout = new LinearLayout(this);
        Integer sectionId = IdUtils.IdGenerator.nextId();
        containerLayout.setId(sectionId);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View header = getLayoutInflater().inflate(R.layout.customizable_edit_list_section_header, null);
        containerLayout.addView(header);
        LinearLayout sectionBody = new LinearLayout(this);
        sectionBody.setOrientation(LinearLayout.VERTICAL);
        sectionBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The id is recorded before the components are built, and each component is registered
        // under this same id.
        sectionIds.add(sectionId);
        // Called with isDetail false, so read-only state comes only from pageMode and the cell's
        // flags.
        List<LinearLayout> sections = buildSectionLayouts(sectionId, false, true, true);
        for (int i = 0; i < sections.size(); i++) {
            sectionBody.addView(sections.get(i));
        }
        containerLayout.addView(sectionBody);
        return containerLayout;
    }

    /**
     * Builds one LinearLayout per CustomizableLayoutSection. All of them share sectionId, so every
     * layout section's components land in the same componentsBySection entry.
     */
    private List<LinearLayout> buildSectionLayouts(Integer sectionId, Boolean isDetail, Boolean isEditable, boolean isInEditList) {
        List<LinearLayout> sections = new ArrayList<LinearLayout>();
        List<CustomizableLayoutSection> layoutSections = layout.getSections();
        for (int i = 0; i < layoutSections.size(); i++) {
            sections.add(buildSectionLayout(sectionId, layoutSections.get(i), fields, isDetail, isEditable, isInEditList));
        }
        return sections;
    }

    /**
     * Skips cells that match no field. A separator follows each cell for which buildCellComponent
     * returns true, which includes a cell whose field type matched no component.
     */
    private LinearLayout buildSectionLayout(Integer sectionId, CustomizableLayoutSection section, List<CustomizableLayoutField> fields,
                                            Boolean isDetail, Boolean isEditable, boolean isInEditList) {
        LinearLayout sectionContainer = new LinearLayout(this);
        sectionContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams sectionContainerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        sectionContainerParams.setMargins(0, 0, 0, 0);
        sectionContainer.setPadding(0, 0, 0, 0);
        sectionContainer.setLayoutParams(sectionContainerParams);

        List<Cell> cells = section.obtainCells();

        for (Cell cell : cells) {
            if (findFieldForCell(fields, cell) == null){
                continue;
            }
            if (buildCellComponent(sectionId, sectionContainer, fields, cell, isDetail, isEditable)) {
                addSectionSeparator(sectionContainer);
            }
        }

        return sectionContainer;
    }


    /**
     * The separator is a TextView one pixel tall, filled with a light grey color.
     */
    private void addSectionSeparator(LinearLayout sectionContainer) {
        TextView separator = new TextView(this);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(0xFFDEDEDE);

        sectionContainer.addView(separator);
    }


    /**
     * Linear scan that returns the first field whose entity and field name equal the cell's,
     * ignoring case, or null when none does.
     */
    private CustomizableLayoutField findFieldForCell(List<CustomizableLayoutField> fields, Cell cell) {
        for (CustomizableLayoutField field : fields) {
            if (!field.getEntityName().equalsIgnoreCase(cell.getEntity())) {
                continue;
            }
            if (!field.getFieldName().equalsIgnoreCase(cell.getName())) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Same matching as findFieldForCell, but it takes the entity and field name directly instead
     * of a cell.
     */
    private CustomizableLayoutField findField(List<CustomizableLayoutField> fields, String entityName, String fieldName) {
        for (CustomizableLayoutField field : fields) {
            if (!field.getEntityName().equalsIgnoreCase(entityName)) {
                continue;
            }
            if (!field.getFieldName().equalsIgnoreCase(fieldName)) {
                continue;
            }
            return field;
        }
        return null;
    }


    /**
     * Fills resultData with defaults for every cell in every layout section, regardless of
     * pageMode. Picklist defaults go under name + "-value" and all others go under the plain name.
     */
    protected void fillDefaultValues(Map<String, String> resultData) {
        for (CustomizableLayoutSection section : layout.getSections()) {
            for (Cell cell : section.obtainCells()) {
                //遍历元素，根据组件选项的默认值进行赋值
                putDefaultValue(cell, resultData);
            }
        }
    }

    /**
     * For a picklist, the first entry flagged as default wins: its value is stored under name +
     * "-value" and the method returns at once, so the cell's own default is not used.
     */
    private void putDefaultValue(Cell cell, Map<String, String> resultData) {
        if ("picklist".equalsIgnoreCase(cell.getType())) {
            CustomizableLayoutField layoutField = findFieldForCell(fields, cell);
            List<PickListEntry> listEntries = layoutField.getListEntries();
            for (PickListEntry entry : listEntries) {
                if (entry.isDefault()) {
                    resultData.put(cell.getName() + "-value", String.valueOf(entry.getValue()));
                    return;
                }
            }
        }
        // a picklist without a default entry falls through to the cell's default value
        String defaultValue = cell.getDefaultValue();
        // Empty defaults and the literal text "undefined" are skipped, so nothing is written for
        // them.
        if (!StringUtils.isEmpty(defaultValue) && !"undefined".equals(defaultValue)){
            // Date cells: "$NOW$" becomes the current time, formatted by the cell's length: 1
            // gives year, 2 year-month, 3 date, 4 adds the hour, 5 adds minutes, 6 gives the full
            // date-time. Any other value is cut to 4, 7, 10, 13, 16 or 19 characters. Example:
            // length 3 with a 16-character value keeps its first 10. Lengths outside 1 to 6 leave
            // the value unchanged.
            if (cell.getType().equalsIgnoreCase("date") || cell.getType().equalsIgnoreCase("datetime")){
                if (defaultValue.equalsIgnoreCase("$NOW$")){
                    if (cell.getLength() == 1){
                        defaultValue = DateUtils2.formatYear(new Date());
                    }else if (cell.getLength() == 2){
                        defaultValue = DateUtils2.formatYearMonth(new Date());
                    }else if (cell.getLength() == 3){
                        defaultValue = DateUtils2.formatDate(new Date());
                    }else if (cell.getLength() == 4){
                        defaultValue = DateUtils2.formatDateHour(new Date());
                    }else if (cell.getLength() == 5){
                        defaultValue = DateUtils2.formatDateHourMinute(new Date());
                    }else if (cell.getLength() == 6){
                        defaultValue = DateUtils2.formatDateTime(new Date());
                    }
                }else{
                    if (cell.getLength() == 1){
                        if (defaultValue.length() > 4){
                            defaultValue = defaultValue.substring(0, 4);
                        }
                    }else if (cell.getLength() == 2){
                        if (defaultValue.length() > 7){
                            defaultValue = defaultValue.substring(0, 7);
                        }
                    }else if (cell.getLength() == 3){
                        if (defaultValue.length() > 10){
                            defaultValue = defaultValue.substring(0, 10);
                        }
                    }else if (cell.getLength() == 4){
                        if (defaultValue.length() > 13){
                            defaultValue = defaultValue.substring(0, 13);
                        }
                    }else if (cell.getLength() == 5){
                        if (defaultValue.length() > 16){
                            defaultValue = defaultValue.substring(0, 16);
                        }
                    }else if (cell.getLength() == 6){
                        if (defaultValue.length() > 19){
                            defaultValue = defaultValue.substring(0, 19);
                        }
                    }
                }
            }
            resultData.put(cell.getName(), defaultValue);
        }
    }


    /**
     * Creates the component for one cell, registers it under sectionId and wires its picker, then
     * adds its view when pageMode allows. A cell counts as required when req is non-blank. Returns
     * false only when pageMode hides the cell. It returns true otherwise, including when the field
     * type matches none of the branches below.
     */
    private boolean buildCellComponent(Integer sectionId, LinearLayout sectionContainer, List<CustomizableLayoutField> fields, Cell cell, Boolean isDetail, Boolean isEditable) {

        CustomizableLayoutField field = findFieldForCell(fields, cell);
        String fieldName = field.getFieldName();
        String fieldType = field.getFieldType();
        String displayLabel = field.getDisplayLabel();
        boolean required = false;
        if (cell.getReq() != null && !"".equals(cell.getReq().trim())) {
            required = true;
        }

        // calc readonly
        boolean readonly = isDetail;

        if ("READONLYPAGE".equals(this.pageMode)) {
            readonly = true;
        } else if ("NEWPAGE".equals(this.pageMode)) {
            if (!cell.isCanCreate() || cell.isCompute()) {
                readonly = true;
            }
        } else if ("EDITPAGE".equals(this.pageMode)) {
            if (!cell.isCanUpdate() || cell.isCompute()) {
                readonly = true;
            }
        }


        MobileBaseLayoutComponent component = null;

        // Field types are compared ignoring case. Phone, qq, weibo, wechat, url and email all
        // share the plain text component. An unknown type leaves component null, and nothing is
        // registered or shown.
        if ("Text".equalsIgnoreCase(fieldType)) {
            component = new TextComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
        } else if ("phone".equalsIgnoreCase(fieldType) || "qq".equalsIgnoreCase(fieldType) || "weibo".equalsIgnoreCase(fieldType)
                || "wechat".equalsIgnoreCase(fieldType) || "url".equalsIgnoreCase(fieldType) || "email".equalsIgnoreCase(fieldType)) {
            component = new TextComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
        } else if ("TextArea".equalsIgnoreCase(fieldType)) {
            // A text area gets 3 rows unless the cell specifies a positive row count.
            int rows = 3;
            if (cell.getRows() > 0) {
                rows = cell.getRows();
            }
            component = new TextAreaComponent(
                    this, this.entityName, fieldName, displayLabel, rows, readonly, required, cell.getDefaultValue());
        } else if ("Number".equalsIgnoreCase(fieldType)) {
            component = new NumberComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
            // Only editable numeric components report changes, and they pass sectionId so the
            // callback knows which section to recompute.
            if (!readonly && this.dataChangedListener != null) {
                component.setDataChangedListener(sectionId, this.dataChangedListener);
            }
        } else if ("percent".equalsIgnoreCase(fieldType)) {
            component = new NumberComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
            if (!readonly && this.dataChangedListener != null) {
                component.setDataChangedListener(sectionId, this.dataChangedListener);
            }
        } else if ("Money".equalsIgnoreCase(fieldType)) {
            component = new MoneyComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
            if (!readonly && this.dataChangedListener != null) {
                component.setDataChangedListener(sectionId, this.dataChangedListener);
            }
        } else if ("Multi".equalsIgnoreCase(fieldType)) {
            List<Option> optionItems = field.getOptionItems();
            component = new MultiOptionComponent(this, this.entityName, fieldName, displayLabel, optionItems, readonly, required, cell.getDefaultValue());
        } else if ("PickList".equalsIgnoreCase(fieldType)) {
            List<PickListEntry> listEntries = field.getListEntries();
            component = new PickListComponent(this, this.entityName, fieldName, displayLabel, listEntries, readonly, required, cell.getDefaultValue());
        } else if ("DatePicker".equalsIgnoreCase(fieldType)) {
            String dateType = field.getDateType();
            component = new DatePickerComponent(this, this.entityName, fieldName, displayLabel, cell.getLength(), dateType, readonly, required, cell.getDefaultValue(), this.pageMode);
        } else if ("Bool".equalsIgnoreCase(fieldType) || "Boolean".equalsIgnoreCase(fieldType)) {
            component = new BooleanComponent(this, this.entityName, fieldName, displayLabel, readonly, required, cell.getDefaultValue());
        } else if ("Lookup".equalsIgnoreCase(fieldType)) {
            String lookupEntity = field.getLookupEntity();
            String lookupShowFields = field.getLookupShowFields();
            component = new LookupComponent(this, this.entityName, fieldName, displayLabel, lookupEntity, lookupShowFields, readonly, required, cell.getDefaultValue());
        } else if ("Picture".equalsIgnoreCase(fieldType)) {     //判断类型为picture,生成pictureComponent
            // Picture, location and attachment components take the cell's entity name, while every
            // other type uses this activity's entityName.
            component = new PictureComponent(this, cell.getEntity(), fieldName, displayLabel, cell.getPictures(), cell.isAllowPhotograph(), cell.isAllowUpload(), readonly, required, null, cell.getDefaultValue());
        } else if ("Location".equalsIgnoreCase(fieldType)) {
            component = new LocationComponent(this, cell.getEntity(), fieldName, displayLabel, cell.isAutoLocation(), readonly, required, cell.getDefaultValue());
        } else if ("attachment".equalsIgnoreCase(fieldType)) {
            component = new AttachmentComponent(this, cell.getEntity(), fieldName, displayLabel, cell.isAllowPhotograph(), readonly, required, null, cell.getDefaultValue());
        }
        if (component != null) {
            // Clears whatever the constructor set from the cell default, so every component starts
            // empty.
            component.setValue("");

            // Computed cells always get the hint. Other read-only cells get it only on new and
            // edit pages.
            if (cell.isCompute()) {
                component.setHint("保存后自动生成");
            } else {
                if (readonly) {
                    if ("NEWPAGE".equals(this.pageMode) || "EDITPAGE".equals(this.pageMode)) {
                        component.setHint("保存后自动生成");
                    }
                }
            }

            // Registration happens before the visibility check below. A hidden component still
            // sits in componentsBySection, so validateRequired and collectFormData still see it.
            if (componentsBySection.get(sectionId) == null) {
                componentsBySection.put(sectionId, new ArrayList<MobileBaseLayoutComponent>());
            }
            componentsBySection.get(sectionId).add(component);

            // A lookup starts with an empty id, is indexed by field name for lookup results, and
            // gets a touch listener when it is editable.
            if ("Lookup".equalsIgnoreCase(fieldType)) {

                ((LookupComponent) component).setIdValue("");

                if (lookupComponents.get(sectionId) == null) {
                    lookupComponents.put(sectionId, new HashMap<String, LookupComponent>());
                }
                lookupComponents.get(sectionId).put(fieldName, (LookupComponent) component);
                setupLookupComponent(sectionId, (LookupComponent) component, field.getFieldMapping());
            } else if ("Picture".equalsIgnoreCase(fieldType)) {                   //生成组件为picture时  执行该方法
                if (pictureComponents.get(sectionId) == null) {                     //判断map对应的key值是否为 sectionId
                    pictureComponents.put(sectionId, new HashMap<String, PictureComponent>());  //若不对应  新加键值对
                }
                pictureComponents.get(sectionId).put(fieldName, (PictureComponent) component);
                setupPictureComponent(sectionId, (PictureComponent) component, cell.isAllowPhotograph(), cell.isAllowUpload());

            } else if ("Attachment".equalsIgnoreCase(fieldType)) {
                if (attachmentComponents.get(sectionId) == null) {

                    attachmentComponents.put(sectionId, new HashMap<String, AttachmentComponent>());
                }
                attachmentComponents.get(sectionId).put(fieldName, (AttachmentComponent) component);
                setupAttachmentComponent(sectionId, (AttachmentComponent) component);
            } else if ("Location".equalsIgnoreCase(fieldType)) {
                if (locationComponentMap.get(sectionId) == null) {
                    locationComponentMap.put(sectionId, new HashMap<String, LocationComponent>());
                }
                locationComponentMap.get(sectionId).put(fieldName, (LocationComponent) component);
                String locationString = "";
                // Splitting the empty string gives a single empty element, so the input value
                // starts empty.
                String[] locationArray = locationString.split(FileDownloader.LOCATION_SPLIT_REGEX);
                ((LocationComponent) component).setInputValue(locationArray[0]);
                // Passing true lets an auto-locating cell join the static queue and start a fix
                // immediately.
                setupLocationComponent(sectionId, (LocationComponent) component, cell.isAutoLocation(), true);
            }

            // Visibility uses the cell's readable flag on read-only pages, its create flag on new
            // pages and its update flag on edit pages. Returning false skips both the view and the
            // separator.
            if ("READONLYPAGE".equals(this.pageMode)) {
                if (!cell.isReadable()) {
                    return false;
                }
            } else if ("NEWPAGE".equals(this.pageMode)) {
                if (!cell.isCanCreate()) {
                    return false;
                }
            } else if ("EDITPAGE".equals(this.pageMode)) {
                if (!cell.isCanUpdate()) {
                    return false;
                }
            }
            sectionContainer.addView(component.getView());
        }
        return true;
    }

    /**
     * The edit-text and save-field references are overwritten on every call, so they point
     * at the last editable location component set up. With auto location the field is not editable
     * by hand and the fix starts at once; otherwise the fix starts from the upload icon.
     */
    protected void setupLocationComponent(final Integer sectionId, LocationComponent component, boolean autoLocation, final boolean isGetLocation) {
        if (!component.getReadonly()) {
            final String fieldName = component.getFieldName();
            locationEntity = component.getLocationEntity();
            locationEditText = component.getEditText();
            locationSaveField = component.getInputSaveField();
            final ImageView locationUploadImg = component.getLocationUploadImg();
            if (autoLocation) {
                if (isGetLocation) {
                    // Queued components receive every later fix, not only the one this call
                    // starts.
                    locationComponents.add(component);
                    startLocation(sectionId, false, fieldName);
                }
                // With auto location the text is not editable by hand, and the upload icon gets no
                // click listener.
                locationEditText.setFocusable(false);
            } else {
                locationUploadImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLocation(sectionId, false, fieldName);
                    }
                });
            }
        }
    }

    /**
     * Each call stops the previous LocationClient, then creates and starts a new one with GPS on
     * and bd09ll coordinates. It asks for a fix every 500 ms and also requests one immediately.
     */
    public void startLocation(final Integer sectionId, boolean autoLocation, String fieldName) {
        // This assigns the static flag through the instance, so it affects every instance's
        // onLocationResult.
        this.autoLocation = autoLocation;
        // The callback is told the section and field, so the resulting fix is routed to the
        // component that asked.
        this.locationCallback.setFieldName(fieldName);
        this.locationCallback.setSectionId(sectionId);
        if (this.locationClient != null) {
            this.locationClient.stop();
        }
        this.locationClient = new LocationClient(getApplicationContext());
        this.locationClient.registerLocationListener(locationCallback);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型bd09ll
        option.setAddrType("all");
        // A scan span of 500 makes the client deliver fixes repeatedly until it is stopped, either
        // by the next startLocation or by onDestroy.
        option.setScanSpan(500);
        this.locationClient.setLocOption(option);
        this.locationClient.start();
        this.locationClient.requestLocation();
    }

    /**
     * One listener per activity, created with a fixed tag. Each startLocation call overwrites its
     * field name and section id before registering it on the new client.
     */
    ApprovalLocationListener locationCallback = new ApprovalLocationListener("customizableEditListActivity");

    /**
     * Static because location results come back through the static callback, keyed by section id
     * and field name. Every component queued in locationComponents receives the address first,
     * then the field that asked. A non-empty address is required for any update. When both
     * coordinates are present, the saved value becomes address + LOCATION_SEPARATOR + "lat,lng".
     */
    public static void onLocationResult(final Integer sectionId, final String fieldName, final String address, String latitude, String longitude) {
        locationAddress = address;
        locationCoords = latitude + "," + longitude;

        // A null or empty address updates no component, though the static address and coordinates
        // above were already overwritten.
        if (autoLocation == false) {
            if (address != null && !address.equals("")) {
                for (int i = 0; i < locationComponents.size(); i++) {
                    locationComponents.get(i).getEditText().setText(address);
                    locationComponents.get(i).getInputSaveField().setText(address);
                }
                // A section removed before the fix arrives is no longer in locationComponentMap,
                // and leaves nothing to update.
                if (locationComponentMap.containsKey(sectionId)) {
                    locationComponentMap.get(sectionId).get(fieldName).getEditText().setText(address);
                    locationComponentMap.get(sectionId).get(fieldName).getInputSaveField().setText(address);
                    if (latitude != "" && latitude != null && longitude != "" && longitude != null) {
                        locationComponentMap.get(sectionId).get(fieldName).getInputSaveField().setText(address + FileDownloader.LOCATION_SEPARATOR + locationCoords);
                    }
                }
            }
        }
    }

    /**
     * Only editable attachments get a listener. Tapping the add icon opens the local file list for
     * this section and field.
     */
    private void setupAttachmentComponent(final Integer sectionId, AttachmentComponent component) {
        if (!component.getReadonly()) {
            final String fieldName = component.getFieldName();
            final String lookupEntity = component.getLookupEntity();
            component.getAttachmentAddImg().setOnClickListener(new AttachmentClickListener(sectionId, fieldName, lookupEntity));
        }
    }

    /**
     * Only editable pictures get a listener. The photograph and upload flags decide which picker
     * the add icon opens.
     */
    protected void setupPictureComponent(final Integer layoutId, PictureComponent pictureComponent, final boolean allowPhotograph, final boolean allowUpload) {    //设置图片组件
        if (!pictureComponent.getReadonly()) {
            final String fieldName = pictureComponent.getFieldName();
            final String lookupEntity = pictureComponent.getLookupEntity();
            pictureComponent.getPhotoAddImg().setOnClickListener(new PictureClickListener(layoutId, fieldName, lookupEntity, allowPhotograph, allowUpload));    //设置监听器
        }
    }

    /**
     * Chooses the picker from two flags. With both allowed it shows a menu; with upload only it
     * opens the image list; with photograph only it opens the camera. With neither allowed, a
     * click does nothing.
     */
    class PictureClickListener implements View.OnClickListener {
        private Integer layoutId;
        private String fieldName;
        private boolean allowUpload;

        public PictureClickListener(Integer editLayoutId, String fieldname, String lookupEntity, boolean allowPhoto, boolean allowUpload) {
            this.fieldName = fieldname;
            this.layoutId = editLayoutId;
            this.allowUpload = allowUpload;
            this.allowPhotograph = allowPhoto;
        }

        private boolean allowPhotograph;

        @Override
        public void onClick(final View v) {
            if (this.allowPhotograph && this.allowUpload) {
                showUploadPicMenu(v, fieldName, layoutId);
            }
            if (this.allowPhotograph == false && this.allowUpload == true) {
                openImageList(fieldName, layoutId);
            }
            if (this.allowPhotograph == true && this.allowUpload == false) {
                openCamera(fieldName, layoutId);
            }
        }
    }

    /**
     * A click always opens the local file picker for the stored section id and field name.
     */
    class AttachmentClickListener implements View.OnClickListener {
        private String fieldName;
        private Integer layoutId;

        public AttachmentClickListener(Integer editLayoutId, String fieldname, String lookupEntity) {
            this.fieldName = fieldname;
            this.layoutId = editLayoutId;
        }

        @Override
        public void onClick(final View v) {
            openLocalFilePicker(fieldName, layoutId);
        }
    }

    /**
     * Builds the two labels afresh on each call and shows them in a popup anchored to the tapped
     * view. The click handler compares the chosen label with the same string resources, so both
     * branches depend on those strings staying different.
     */
    private void showUploadPicMenu(final View v, final String fieldName, final Integer layoutId) {
        pickerLabels = new ArrayList<String>();
        pickerLabels.add(getString(R.string.event_activity_upload_localpic));
        pickerLabels.add(getString(R.string.event_activity_upload_take_pic));

        QuickActionPopup.show(v.getContext(), v, pickerLabels, null, new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                String selectedLabel = pickerLabels.get(position);
                if (selectedLabel.equals(getString(R.string.event_activity_upload_localpic))) {
                    openImageList(fieldName, layoutId);
                } else if (selectedLabel.equals(getString(R.string.event_activity_upload_take_pic))) {
                    openCamera(fieldName, layoutId);
                }
            }
        });

    }

    /**
     * Remembers the attachment, field and section before it starts the file list with request code
     * 1. The reply is handled in onActivityResult under resultCode 1004.
     */
    private void openLocalFilePicker(String fieldName, Integer layoutId) {
        currentAttachment = attachmentComponents.get(layoutId).get(fieldName);
        this.currentFieldName = fieldName;
        this.currentEditLayoutId = layoutId;
        Intent intent = new Intent(this, LocalFilesActivity.class);
        intent.putExtra("attachParam", "eventAttach");
        startActivityForResult(intent, 1);
        ActivityTransitions.enter(this);
    }

    /**
     * Opens the image list for one picture field. The starting buffer is the field's saved buffer,
     * otherwise the component's initial buffer. The same precedence applies to the photo list
     * below.
     */
    private void openImageList(String fieldName, Integer layoutId) {

        currentPicture = pictureComponents.get(layoutId).get(fieldName);
        this.currentFieldName = fieldName;
        this.currentEditLayoutId = layoutId;

        ArrayList<String> photoLists = new ArrayList<String>();
        String sectionBuffer = "";
        if (pictureBuffers.containsKey(layoutId)) {     //若picturebuffer中含有当前的layoutId
            if (pictureBuffers.get(layoutId).containsKey(fieldName)) {
                sectionBuffer = pictureBuffers.get(layoutId).get(fieldName).toString();
            } else {
                sectionBuffer = currentPicture.getInitPhotoBuffer().toString();
            }
        } else {                                        //若不含有当前的layoutId
            sectionBuffer = currentPicture.getInitPhotoBuffer().toString();
        }
        // A copy of the starting buffer is stored for this field, so uploads finished after this
        // call append to it.
        StringBuffer buffer = new StringBuffer().append(sectionBuffer);
        if (!pictureBuffers.containsKey(currentEditLayoutId)) {
            pictureBuffers.put(currentEditLayoutId, new HashMap<String, StringBuffer>());
        }
        pictureBuffers.get(currentEditLayoutId).put(currentFieldName, buffer);

        if (pictureLists.containsKey(layoutId)) {
            if (pictureLists.get(layoutId).containsKey(fieldName)) {
                photoLists = pictureLists.get(layoutId).get(fieldName);
            } else {
                photoLists = currentPicture.getInitPhotoList();
            }
        } else {
            photoLists = currentPicture.getInitPhotoList();
        }
        if (!pictureLists.containsKey(currentEditLayoutId)) {
            pictureLists.put(currentEditLayoutId, new HashMap<String, ArrayList<String>>());
        }
        pictureLists.get(currentEditLayoutId).put(currentFieldName, photoLists);

        Intent intent = new Intent();
        intent.setClass(this, EventImgFileListActivity.class);
        intent.putStringArrayListExtra("photolists", photoLists);
        intent.putExtra("photobuffer", sectionBuffer);
        // Request code 1111. The image list replies with resultCode 1112 and a "files" list, which
        // onActivityResult turns back into photos.
        startActivityForResult(intent, 1111);
    }

    private void openCamera(String fieldName, Integer layoutId) {
        currentPicture = pictureComponents.get(layoutId).get(fieldName);
        this.currentFieldName = fieldName;
        this.currentEditLayoutId = layoutId;
        StringBuffer sectionBuffer = new StringBuffer();
        ArrayList<String> photoLists = new ArrayList<String>();

        sectionBuffer = currentPicture.getInitPhotoBuffer(); //拍照时，重新获取picturebuffer初始值
        if (!pictureBuffers.containsKey(currentEditLayoutId)) {
            pictureBuffers.put(currentEditLayoutId, new HashMap<String, StringBuffer>());
        }
        pictureBuffers.get(currentEditLayoutId).put(currentFieldName, sectionBuffer);

        photoLists = currentPicture.getInitPhotoList(); //拍照时，重新获取picturelist初始值
        if (!pictureLists.containsKey(currentEditLayoutId)) {
            pictureLists.put(currentEditLayoutId, new HashMap<String, ArrayList<String>>());
        }
        pictureLists.get(currentEditLayoutId).put(currentFieldName, photoLists);


        ContentValues photoValues = new ContentValues();
        // An empty MediaStore row is inserted only to obtain a URI for the camera to write into.
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoValues);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 0. Only a result of -1 (RESULT_OK) for this request is read back in
        // onActivityResult.
        startActivityForResult(cameraIntent, 0);

    }


    /**
     * Only editable lookups get a touch listener. It captures the section id, entity, display
     * fields and a copy of the field mapping.
     */
    protected void setupLookupComponent(final Integer sectionId, LookupComponent lookupComponent, Map<String, String> fieldMapping) {
        if (!lookupComponent.getReadonly()) {
            final String fieldName = lookupComponent.getFieldName();
            final String lookupEntity = lookupComponent.getLookupEntity();
            final String lookupShowFields = lookupComponent.getLookupShowFields();

            lookupComponent.getLookupBox().setOnTouchListener(new TouchLookupListener(sectionId, fieldName, lookupEntity, lookupShowFields, fieldMapping));
        }
    }


    /**
     * Decides whether a touch was a tap 200 ms after touch-down. It opens the lookup when the last
     * move point lies under 5 px from the down point on both axes, or when no move arrived at all.
     * Example: a down at (100,40) and a move to (102,41) differ by 2 and 1, so the lookup opens,
     * while a move to (130,40) does not. onTouch returns false, so the box still gets the events.
     */
    class TouchLookupListener implements View.OnTouchListener {
        private Integer layoutId;
        private String fieldName;
        private String lookupEntity;
        private String showFields;
        private HashMap<String, String> fieldMapping;
        private float downX;
        private float downY;
        private float moveX;
        private float moveY;
        private boolean tapPending;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    this.downX = event.getX();
                    this.downY = event.getY();

                    this.moveX = 0;
                    this.moveY = 0;

                    tapPending = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Synchronized on the activity, so runs posted by different lookup
                            // listeners on this activity never overlap.
                            synchronized (CustomizableEditListActivity.this) {
                                if ((TouchLookupListener.this.tapPending
                                        && Math.abs(TouchLookupListener.this.downX - TouchLookupListener.this.moveX) < 5
                                        && Math.abs(TouchLookupListener.this.downY - TouchLookupListener.this.moveY) < 5)
                                        || (TouchLookupListener.this.moveX == 0 && TouchLookupListener.this.moveY == 0)) {
                                    TouchLookupListener.this.tapPending = false;

                                    try {
                                        Intent intent = new Intent();
                                        // Subject and Area use the multi-level lookup screen.
                                        // Every other entity loads the generic lookup list by
                                        // class name.
                                        if ("Subject".equals(TouchLookupListener.this.lookupEntity) || "Area".equals(TouchLookupListener.this.lookupEntity)) {
                                            intent.setClass(view.getContext(),
                                                    MultiLinkageLookupActivity.class);
                                        } else {
                                            intent.setClass(view.getContext(),
                                                    Class.forName("com.lordetor.android.activity.crm.lookup.LookupEntityListActivity"));
                                        }

                                        intent.putExtra("field", TouchLookupListener.this.fieldName);
                                        intent.putExtra("editLayoutId", String.valueOf(TouchLookupListener.this.layoutId));
                                        intent.putExtra("lookupEntity", TouchLookupListener.this.lookupEntity);
                                        intent.putExtra("lookupShowFields", TouchLookupListener.this.showFields);
                                        intent.putExtra("fieldMapping", TouchLookupListener.this.fieldMapping);
                                        intent.putExtra("EntityName", CustomizableEditListActivity.this.entityName);
                                        // Request code 2000. The lookup screen replies with
                                        // resultCode 2001, and its editLayoutId extra is parsed
                                        // back to an Integer to find the section.
                                        CustomizableEditListActivity.this.startActivityForResult(intent, 2000);
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }, 200);

                    Log.i("TAG", "ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    this.moveX = event.getX();
                    this.moveY = event.getY();
                    Log.i("TAG", "ACTION_MOVE");
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i("TAG", "ACTION_UP");
                    break;
                default:
                    break;
            }

            return false;

        }

        public TouchLookupListener(Integer editLayoutId, String fieldname, String lookupEntity, String showFields, Map<String, String> fieldMapping) {
            this.layoutId = editLayoutId;
            this.fieldName = fieldname;
            this.lookupEntity = lookupEntity;
            this.showFields = showFields;
            // The mapping is copied into a HashMap, which is Serializable, so it can travel as an
            // intent extra.
            this.fieldMapping = new HashMap<String, String>();
            this.fieldMapping.putAll(fieldMapping);
        }

    }

    /**
     * Branches mostly on resultCode. 2001 is a lookup pick, 1112 is the image list, 1004 is the
     * file list, and request code 0 with -1 is the camera. Lookup and camera data go to the
     * component they name; the other two branches use the current picture or attachment fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A lookup pick sets the id, text and display of the chosen lookup, then copies
        // backfillData into the other components of the same section.
        if (resultCode == 2001) {
            String fieldName = data.getStringExtra("field");
            String idValue = data.getStringExtra("idValue");
            String fieldValue = data.getStringExtra("fieldValue");
            Integer editLayoutId = Integer.valueOf(data.getStringExtra("editLayoutId"));
            LookupComponent lookupComponent = lookupComponents.get(editLayoutId).get(fieldName);
            lookupComponent.setIdValue(idValue);
            lookupComponent.setValue(fieldValue);
            lookupComponent.setValueForDisplay(fieldValue);
            Log.i("LookupFieldIdValue", lookupComponent.getLookupIdTextView().getText().toString());
            @SuppressWarnings("unchecked")
            HashMap<String, String> backfillData = (HashMap<String, String>) data.getSerializableExtra("backfillData");
            List<MobileBaseLayoutComponent> componentsOfSection = componentsBySection.get(editLayoutId);
            for (MobileBaseLayoutComponent componentBase : componentsOfSection) {
                MobileBaseLayoutComponent component = componentBase;
                // Backfill rules: a lookup takes its text from the name and its id from name +
                // "-value". Picklist and boolean components take their value from name + "-value"
                // and their display from the name. Other components take the plain name. Example:
                // {owner: "Team A", owner-value: "7"} makes the owner lookup show Team A with id
                // 7.
                if (backfillData.containsKey(component.getFieldName())) {
                    if (component instanceof LookupComponent) {
                        ((LookupComponent) component).setValue(backfillData.get(component.getFieldName()));
                        ((LookupComponent) component).setIdValue(backfillData.get(component.getFieldName() + "-value"));
                        component.setValueForDisplay(backfillData.get(component.getFieldName()));
                    } else if (component instanceof PickListComponent || component instanceof BooleanComponent) {
                        component.setValue(backfillData.get(component.getFieldName() + "-value"));
                        component.setValueForDisplay(backfillData.get(component.getFieldName()));
                    } else {
                        component.setValue(backfillData.get(component.getFieldName()));
                    }
                }
            }
        } else if (requestCode == 0 && resultCode == -1) {
            // The MediaStore row made by openCamera is queried, and column index 1 of its first
            // row is read as the photo's file path.
            Cursor cursor = this.getContentResolver().query(photoUri, null, null, null, null);
            cursor.moveToFirst();
            String photoPath = cursor.getString(1);
            if (photoPath == null || "".equals(photoPath)) {

            } else {
                // The original file size in bytes is passed as the upload buffer size. The
                // compressed copy is uploaded while the original path is shown in the picture
                // area.
                int uploadBuffer = Long.valueOf(new File(photoPath).length()).intValue();
                String uploadUrl = ImageUtils.compressImage(photoPath,
                        new File(photoPath).getName());
                uploadFile(uploadUrl, "photo", true, uploadBuffer, -1);
                this.currentPicture.addPhotoToContainer(currentPicture.getDragPhotoLayout(), photoPath, "localFilePath");
            }
        } else if (resultCode == 1112) {
            ArrayList<String> filePaths = data.getStringArrayListExtra("files");
            // An empty list leaves the picture as it was. A non-empty list clears the component's
            // data source and re-adds every returned entry.
            if (filePaths.size() > 0) {
                currentPicture.setClearDataSourceList();
                currentPicture.getPhotoShowLay().setVisibility(View.VISIBLE);
                for (String filePath : filePaths) {
                    if (filePath == null || "".equals(filePath)) {

                    } else {
                        // Paths that exist on the device are uploaded and shown as local files.
                        // Anything else is treated as an already-uploaded URI and only displayed.
                        // A value containing SEPARATOR is split into several URIs on
                        // SEPARATOR_REGEX.
                        if (new File(filePath).exists()) {
                            int uploadBuffer = Long.valueOf(new File(filePath).length()).intValue();
                            String uploadUrl = ImageUtils.compressImage(filePath,
                                    new File(filePath).getName());
                            uploadFile(uploadUrl, "photo", true, uploadBuffer, -1);
                            this.currentPicture.addPhotoToContainer(currentPicture.getDragPhotoLayout(), filePath, "localFilePath");
                        } else {
                            if (!filePath.endsWith(FileDownloader.SEPARATOR)) {
                                String fileUrl = filePath + FileDownloader.SEPARATOR;
                            }
                            if (filePath.contains(FileDownloader.SEPARATOR)) {
                                String[] photoUrls = filePath.split(FileDownloader.SEPARATOR_REGEX);
                                for (int j = 0; j < photoUrls.length; j++) {
                                    String photoUrl = photoUrls[j];
                                    this.currentPicture.addPhotoToContainer(currentPicture.getDragPhotoLayout(), photoUrl, "fileUri");
                                }
                            } else {
                                this.currentPicture.addPhotoToContainer(currentPicture.getDragPhotoLayout(), filePath, "fileUri");
                            }
                        }
                    }
                }
            }

        } else if (resultCode == 1004) {
            String filePath = data.getStringExtra("filepath");
            if (filePath == null || "".equals(filePath)) {

            } else {
                if (currentAttachment.getInitAttachmentList().contains(filePath)) {
                    ToastUtils.show(CustomizableEditListActivity.this, R.string.attach_is_repeat_upload);
                } else {
                    File attachment = new File(filePath);
                    long size = attachment.length();
                    if (size < 50 * 1024 * 1024) {
                        if (size >= 1) {
                            int uploadBuffer = Long.valueOf(attachment.length()).intValue();
                            this.currentAttachment.addAttachToContainer(filePath, uploadBuffer + "", "localFilePath");
                            if (currentAttachment.getInitAttachmentList().size() == 3) {
                                currentAttachment.getAttachmentAddImg().setVisibility(View.GONE);
                            }
                        } else {
                            ToastUtils.show(CustomizableEditListActivity.this,
                                    R.string.not_upload_an_empty_file);
                        }
                    } else {
                        ToastUtils.show(CustomizableEditListActivity.this,
                                R.string.file_size_is_not_greater_than_50MB);
                    }
                }
            }

        }
    }

    /**
     * Uploads one file. On success, a "photo" type appends the returned URL through
     * addPictureToLayout. A failure hides the current picture's progress bar. Progress is turned
     * into a percentage, for example 512 of 2048 bytes written gives 25.
     */
    private void uploadFile(String photoPath, final String type, final boolean isPhoto, int bufferSize, int photoMaxSize) {
        FileDownloader.upload(CustomizableEditListActivity.this, photoPath, new UploadSuccessListener() {
            @Override
            public void onSuccess(String responseString, String uploadUrl) {
                if (type.equals("photo")) {
                    addPictureToLayout(currentPicture.getPhotoShowLay(), uploadUrl);
                }
                ToastUtils.show(CustomizableEditListActivity.this, getString(R.string.upload_success));
            }
        }, new DownloadFailureCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                currentPicture.getProgressBar().setVisibility(View.GONE);
                ToastUtils.show(CustomizableEditListActivity.this, getString(R.string.upload_fail));
            }
        }, new UploadProgressListener() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int percentage = bytesWritten * 100 / totalSize;
                updateUploadProgress(percentage, totalSize);
            }
        }, isPhoto, bufferSize, photoMaxSize);

    }

    /**
     * Appends the uploaded URL plus SEPARATOR to the current field's buffer. Example: a
     * buffer "u1" + separator becomes "u1" + separator + "u2" + separator. The visible URL field
     * is then set to the whole buffer. A null or empty URL changes nothing.
     */
    private void addPictureToLayout(LinearLayout dragGridLayout, String uploadUrl) {

        if (uploadUrl != null && !uploadUrl.equals("")) {
            dragGridLayout.setVisibility(View.VISIBLE);
            currentPicture.getProgressBar().setVisibility(View.GONE);
            StringBuffer buffer = new StringBuffer();
            ArrayList<String> photoList = new ArrayList<String>();
            // When no buffer map exists for the section, buffer stays the new empty one, so the
            // first upload starts a fresh buffer.
            if (pictureBuffers.containsKey(currentEditLayoutId)) {
                if (pictureBuffers.get(currentEditLayoutId).containsKey(currentFieldName)) {
                    buffer.append(pictureBuffers.get(currentEditLayoutId).get(currentFieldName));
                    Log.i("TAG", "picture:---" + pictureBuffers.get(currentEditLayoutId).get(currentFieldName));
                } else {
                    buffer = new StringBuffer();
                }
            }
            buffer.append(uploadUrl + FileDownloader.SEPARATOR);
            if (pictureLists.containsKey(currentEditLayoutId)) {
                if (pictureLists.get(currentEditLayoutId).containsKey(currentFieldName)) {
                    photoList = pictureLists.get(currentEditLayoutId).get(currentFieldName);
                    Log.i("TAG", "photoList:---" + photoList.toString());

                } else {
                    photoList = new ArrayList<String>();
                }
            }
            // The URL list grows in step with the buffer, so both keep the same order of uploads.
            photoList.add(uploadUrl);
            // The visible URL field shows the whole buffer, including the trailing SEPARATOR.
            currentPicture.getPictureUrlField().setText(buffer);
            if (!pictureBuffers.containsKey(currentEditLayoutId)) {
                pictureBuffers.put(currentEditLayoutId, new HashMap<String, StringBuffer>());
            }
            pictureBuffers.get(currentEditLayoutId).put(currentFieldName, buffer);
            if (!pictureLists.containsKey(currentEditLayoutId)) {
                pictureLists.put(currentEditLayoutId, new HashMap<String, ArrayList<String>>());
            }
            pictureLists.get(currentEditLayoutId).put(currentFieldName, photoList);

        }
    }

    /**
     * Shows the bar, with a maximum of 100, at the given percentage while progress is below
     * totalSize. Otherwise the bar is left unchanged.
     */
    public void updateUploadProgress(int progress, int totalSize) {
        if (progress < totalSize) {
            currentPicture.getProgressBar().setMax(100);
            currentPicture.getProgressBar().setVisibility(View.VISIBLE);
            currentPicture.getProgressBar().setProgress(progress);
        }
    }


    /**
     * Drops the section's components from the static location queue and from the component,
     * lookup, picture and location maps. A fix that arrives later for this section then finds no
     * entry in locationComponentMap.
     */
    protected void removeSection(Integer sectionId) {
        if (this.componentsBySection.get(sectionId) != null) {
            locationComponents.removeAll(this.componentsBySection.get(sectionId));
        }
        this.componentsBySection.remove(sectionId);
        this.lookupComponents.remove(sectionId);
        this.pictureComponents.remove(sectionId);
        this.locationComponentMap.remove(sectionId);
    }

    /**
     * Stops the location client so no more fixes arrive. It also removes this activity's
     * components and section keys from the static location structures, leaving entries from other
     * instances in place.
     */
    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.stop();
        }
        for (List<MobileBaseLayoutComponent> sectionComponents : componentsBySection.values()) {
            locationComponents.removeAll(sectionComponents);
        }
        locationComponentMap.keySet().removeAll(componentsBySection.keySet());
        super.onDestroy();
    }

}
