/*
 * Builds and runs a record form that the server describes: a layout, its field definitions and the
 * record data are fetched from mobileApp/queryCustomizableLayout, and each section and cell
 * becomes a typed component widget inside a scroll view under a header. The load methods set
 * activity, entityName, entityId and the save listener before loadLayout runs. The static
 * pageStatus must be set before that, because buildCell and buildContentView read it to decide
 * which cells appear and which are editable. Built components go into the shared components list
 * and into per-type maps keyed by field name, which validation, form building and the
 * onActivityResult handlers all read and update. Lookups, pictures, attachments and locations
 * start child activities or a location client and write their results back into those same
 * components, and resetForm clears the shared state so the page can be rebuilt.
 */
package com.lordetor.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.common.LocalFilesActivity;
import com.lordetor.android.activity.crm.account.AccountBusinessInfomationListActivity;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.event.EventImgFileListActivity;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.crm.lookup.MultiLinkageLookupActivity;
import com.lordetor.android.activity.crm.lookup.MultipleReferenceListActiviry;
import com.lordetor.android.activity.customizable.GenericDetailEditListActivity;
import com.lordetor.android.activity.customizable.GenericDetailListActivity;
import com.lordetor.android.activity.customizable.GenericHomePageActivity;
import com.lordetor.android.activity.customizable.GenericSingleDetailActivity;
import com.lordetor.android.adapter.CustomizableListViewAdapter;
import com.lordetor.android.adapter.DetailEditAdapter;
import com.lordetor.android.adapter.ItemClickListener;
import com.lordetor.android.layout.components.customizable.AttachmentComponent;
import com.lordetor.android.layout.components.customizable.BooleanComponent;
import com.lordetor.android.layout.components.customizable.Cell;
import com.lordetor.android.layout.components.customizable.CustomizableLayout;
import com.lordetor.android.layout.components.customizable.CustomizableLayoutSection;
import com.lordetor.android.layout.components.customizable.DatePickerComponent;
import com.lordetor.android.layout.components.customizable.LocationComponent;
import com.lordetor.android.layout.components.customizable.LookupComponent;
import com.lordetor.android.layout.components.customizable.LookupMultipleComponent;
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
import com.lordetor.android.model.CustomizableListViewJsonEntity;
import com.lordetor.android.model.ID;
import com.lordetor.android.model.MappingDataJsonEntity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.SerializableMap;
import com.lordetor.android.model.generic.DraftRecordEntity;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ApprovalLocationListener;
import com.lordetor.android.utils.DateUtils2;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.DialogUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.IdUtils;
import com.lordetor.android.utils.ImageUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.NoScrollListView;
import com.lordetor.android.utils.StringUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.utils.download.DownloadFailureCallback;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.download.UploadProgressListener;
import com.lordetor.android.utils.download.UploadSuccessListener;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen base whose protected load methods each store the target activity, entity name, id and
 * save listener and then call loadLayout; the built view is installed with setContentView on the
 * activity passed in, and later calls such as setSaveListener or hideSaveButton work only once
 * rootLayout exists.
 */
public class CustomizableLayoutActivity extends BaseActivity {
	/**
	 * Activity given to the most recent load call; loadLayout shows its loading dialog on it and
	 * the edit button reloads the page through it, so a load method must run before loadLayout.
	 */
	private Activity activity;

	/**
	 * Layout from the last successful response; it is null before loading and after resetForm, and
	 * buildContentView, buildSections and the detail helpers read it without a null check.
	 */
	protected CustomizableLayout layout;
	
	protected String entityName;

	protected String entityId;

	protected ScrollView scrollView;

	protected LinearLayout contentLayout;

	protected Handler handler;

	/**
	 * Every component built for the current page, in section and cell order; validation, form
	 * building, backfill, tag results and business-info filling all walk this list, and buildCell
	 * adds to it only for cells that pass the permission checks.
	 */
	protected ArrayList<MobileBaseLayoutComponent> components = new ArrayList<MobileBaseLayoutComponent>();

	/**
	 * Single-value lookups indexed by field name so a picker result, which carries only the field
	 * name, can find its component; the parallel list keeps build order.
	 */
	protected Map<String, LookupComponent> lookupComponents = new HashMap<String, LookupComponent>();
	protected ArrayList<LookupComponent> lookupComponentList = new ArrayList<LookupComponent>();
	protected Map<String, LookupMultipleComponent> lookupMultipleComponents = new HashMap<String, LookupMultipleComponent>();
	protected ArrayList<LookupMultipleComponent> lookupMultipleList = new ArrayList<LookupMultipleComponent>();

	/**
	 * Picture and attachment components indexed by field name for result handling, with lists in
	 * build order; the attachment map is what openLocalFiles reads to set currentAttachment.
	 */
	protected Map<String, PictureComponent> pictureComponents = new HashMap<String, PictureComponent>();
	protected ArrayList<PictureComponent> pictureList = new ArrayList<PictureComponent>();
	protected Map<String, AttachmentComponent> attachmentComponents = new HashMap<String, AttachmentComponent>();
	protected ArrayList<AttachmentComponent> attachmentList = new ArrayList<AttachmentComponent>();

	/**
	 * Field definitions from the layout response; buildFormData iterates them for auto-location
	 * fields and findField matches cells against them.
	 */
	private List<CustomizableLayoutField> fields = null;

	/**
	 * Shared static layout params with weights 5 and 2; being static and mutable, any change to
	 * them affects every view that uses them.
	 */
	public static final LinearLayout.LayoutParams weightFiveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 5);
	public static final LinearLayout.LayoutParams weightTwoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 2);

	protected RelativeLayout rootLayout;
	private View headerView;
	private Button addDetailButton;

	/**
	 * Index-aligned with sectionHeaders: entry i of each belongs to the same layout section,
	 * because buildSection always adds exactly one entry to both.
	 */
	protected List<LinearLayout> sectionLayouts=new ArrayList<LinearLayout>();

	/**
	 * Holds null for a section without a title, and buildContentView skips null entries when
	 * adding headers.
	 */
	protected List<View> sectionHeaders=new ArrayList<View>();

	/**
	 * Record values keyed by field name; PickList and lookup fields also keep their id under
	 * fieldName + "-value", and lookups keep a display text under fieldName + "-dValue".
	 */
	protected Map<String, String> dataMap=new HashMap<String, String>();

	/**
	 * Detail rows of a master record; loadLayout creates it when null and appends any rows stored
	 * in the draft, and the footer and detail list screens read it.
	 */
	private ArrayList<Map<String, String>> detailData=null;

	protected DetailEditAdapter detailAdapter;

	private String entityLabel;

	private View.OnClickListener saveListener;

	private View.OnClickListener backListener;

	private String idFieldName;

	/**
	 * Flag exposed through isDetailSaved and setDetailSaved; nothing in this class reads it.
	 */
	private boolean detailSaved=false;

	// 照片选择相关变量
	protected Map<String, StringBuffer> photoBuffers=new HashMap<String, StringBuffer>();
	/**
	 * Per picture field, the list of photo references shown; openPhotoGallery passes it to the
	 * chooser and appendPhotoUrl adds each uploaded URL.
	 */
	protected Map<String, ArrayList<String>> photoLists=new HashMap<String, ArrayList<String>>();
	/**
	 * Gallery request codes start at 0 and camera codes at 20, each incremented once per picture
	 * cell, so three picture cells get gallery codes 0, 1, 2 and camera codes 20, 21, 22.
	 */
	private int photoRequestCounter=0;
	private int photoRequestCode=20; // 相机拍摄photoRequestCode从20开始
	private ArrayList<String> photoOptions;
	/**
	 * Content URI created by the most recent openCamera call; the RESULT_OK branch queries it, so
	 * only the latest camera request can be resolved.
	 */
	private Uri imageUri;
	private Map<String, Integer> pictureRequestCodes=new HashMap<String, Integer>();
	private Map<String, Integer> cameraRequestCodes=new HashMap<String, Integer>();

	/**
	 * Static, so every instance shares it and the static showReadOnlyPage also sets it; the values
	 * compared are NEWPAGE, EDITPAGE and READONLYPAGE, and setPageStatus or bindEditButton set it
	 * for this screen.
	 */
	private static String pageStatus;

	/**
	 * Latest fix stored by updateLocation as "lat,lng"; buildFormData joins it with
	 * locationAddress for auto-location fields whose widget is still empty.
	 */
	private static String latLng;
	/**
	 * Static widgets of the location component bound most recently; each editable location cell
	 * overwrites them in bindLocation.
	 */
	private static EditText locationEditText;
	private String locationEntity;
	private static TextView locationInputSaveField;
	private static String locationAddress;
	/**
	 * Static map of location components by field name; updateLocation looks up the field named by
	 * the request and writes the address into it.
	 */
	protected static Map<String, LocationComponent> locationComponents=new HashMap<String, LocationComponent>();
	/**
	 * Auto-locate components waiting for a fix; because the list is static, resetForm and
	 * onDestroy remove this instance's components from it so a later screen does not write into
	 * them.
	 */
	private static List<LocationComponent> pendingLocationComponents = new ArrayList<LocationComponent>();
	/**
	 * True while the current request should only store the fix; false when updateLocation should
	 * also write the address into widgets.
	 */
	private static boolean locationAutoFill = false;

	/**
	 * Attachment component whose add button opened the file chooser; the 1004 result carries only
	 * a path, so this field tells which component receives it.
	 */
	private AttachmentComponent currentAttachment;

	/**
	 * Set to false when an upload starts and to true when it succeeds or fails; the only key ever
	 * used is "fileName", so it reflects only the latest upload.
	 */
	protected Map<String, Boolean> uploadStatus=new HashMap<String, Boolean>();

	private View.OnClickListener deleteListener;

	/**
	 * Field name to display label for every lookup built; it is sent to each picker activity with
	 * the request.
	 */
	private HashMap<String, String> createNameMap=new HashMap<String, String>();

	/**
	 * Optional hook told when the view is ready and after a lookup result is applied; it must be
	 * set before the layout response arrives for onReady to fire.
	 */
	private LookupChangeListener readyCallback;

	/**
	 * Display text of the last single-lookup result, stored when the 2001 result is handled.
	 */
	private String lastFieldValue="";

	/**
	 * Draft being converted into a record; when set, draft values and detail rows are merged into
	 * the form and the save button is relabelled.
	 */
	private DraftRecordEntity draftRecord;

	/**
	 * One listener instance reused for every LocationClient that startLocating creates; its field
	 * name is updated before each request.
	 */
	ApprovalLocationListener locationHelper=new ApprovalLocationListener("customizableLayoutActivity");
	private LocationClient locationClient;

	/**
	 * Starts true and is cleared by the first upload success or failure, and nothing sets it back,
	 * so at most one upload toast appears for the life of the activity.
	 */
	private boolean uploadToastShown = true;

	/**
	 * Component whose label is currently highlighted red; focusComponent restores the previous
	 * one's colour before highlighting a new one.
	 */
	private MobileBaseLayoutComponent focusedComponent;

	/**
	 * Hook used by buildReadOnlyView for each built read-only component; it receives the component
	 * view cast to LinearLayout, the field definition and the full record data.
	 */
	public static interface FieldDecorator {
		void decorateField(Context context, LinearLayout parent, CustomizableLayoutField field, Map<String, String> data);
	}

	/**
	 * Receives the parsed layout entity after showReadOnlyPage has built the view and passed it to
	 * the view callback.
	 */
	public static interface JsonEntityCallback {
		void onEntityLoaded(CustomizableLayoutJsonEntity jsonEntity);
	}

	/**
	 * onReady fires after loadLayout installs the content view; onLookupBackfill fires after a
	 * picker result is applied, with the other argument null, and before other fields are
	 * backfilled.
	 */
	public static interface LookupChangeListener {
		void onReady();
		void onLookupBackfill(LookupComponent lookup, LookupMultipleComponent lookupMultiple);
	}

	/**
	 * Lets the detail edit adapter ask this screen to highlight and scroll to one of its
	 * components.
	 */
	public static interface ComponentFocusListener {
		void onComponentFocus(MobileBaseLayoutComponent component);
	}

	private ComponentFocusListener focusListener;
	
	/**
	 * Builds the focus listener once per instance so the same object can be handed to each
	 * DetailEditAdapter that loadDetailSection creates.
	 */
	public CustomizableLayoutActivity() {
		focusListener = new ComponentFocusListener() {
			@Override
			public void onComponentFocus(MobileBaseLayoutComponent component) {
				focusComponent(component);
			}
		};
	}

	/**
	 * Walks components in order and stops at the first failure: it shows a toast with the label,
	 * highlights and scrolls to the component, and returns false. Lookups are judged by their id,
	 * not their shown text, so a lookup showing a name with a blank id still fails.
	 */
	protected boolean validateRequired() {
		boolean result = true;
		for(MobileBaseLayoutComponent component : components) {
			// LookupComponent类型进行Value验证
			if (component instanceof LookupComponent) {
				LookupComponent lookupComponent = (LookupComponent)component;
				if (component.getRequired()) {
					// A blank or whitespace-only id counts as empty, the same as null.
					if(lookupComponent.getIdValue() == null || "".equals(lookupComponent.getIdValue().trim())){
						ToastUtils.show(this, component.getDisplayLable() + "不能为空");
						focusComponent(component);
						result = false;
						break;
					}
				}
			} else if (component instanceof LookupMultipleComponent) {
				LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
				if (component.getRequired()) {
					if (lookupMultipleComponent.getIdValue() == null || "".equals(lookupMultipleComponent.getIdValue().trim())) {
						ToastUtils.show(this, component.getDisplayLable() + "不能为空");
						focusComponent(component);
						result = false;
						break;
					}
				}
			} else if (component instanceof LocationComponent) {
				LocationComponent locationComponent = (LocationComponent) component;
				if (component.getRequired()) {
					// Location cells are judged by the component's value, so an address filled by
					// a fix passes while an empty widget fails.
					if (locationComponent.getValue() == null || "".equals(locationComponent.getValue().trim())) {
						ToastUtils.show(this, component.getDisplayLable() + "不能为空");
						focusComponent(component);
						result = false;
						break;
					}
				}
			} else { // 其他类型进行Value验证
				if(component.getRequired()) {
					if (component.getValue() == null || "".equals(component.getValue().trim())) {
						ToastUtils.show(this, component.getDisplayLable() + "不能为空");
						focusComponent(component);
						result = false;
						break;
					}
				}
				// 文本关联字段校验
				if (component instanceof TextComponent) {
					TextComponent textComponent = (TextComponent)component;
					if (textComponent.getValue() != null && !"".equals(textComponent.getValue().trim())) {
						String errorStr = textComponent.checkLinkedFieldValue();
						if (errorStr != null && !"".equals(errorStr)) {
							ToastUtils.show(this, errorStr);
							focusComponent(component);
							result = false;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Asks every component and keeps true once any reports a change, so the result is true if at
	 * least one value changed.
	 */
	protected boolean isValueChanged() {
		boolean result = false;

		for(MobileBaseLayoutComponent component : components) {
			result = component.isChangeValue() ? true : result;
		}

		return result;
	}

	/**
	 * Builds the submit map. With isDetail, keys are entity.field, otherwise the bare field name.
	 * Either of the last two flags adds a -dValue entry when the display text is non-blank.
	 * Example: an owner lookup on Account with isDetail true puts the id under both Account.owner
	 * and Account.owner-value.
	 */
	protected HashMap<String, String> buildFormData(boolean isDetail, boolean isFromLookupEntityACTFlag,boolean isWebViewFlag) {
		HashMap<String, String> formData = new HashMap<String, String>();
		// First pass covers only auto-location fields: the component's own text is used when
		// present, otherwise the stored fix as address + LOCATION_SEPARATOR + latLng.
		for (CustomizableLayoutField field : fields) {
			// Location单独获取自动定位Value值
			if(field.getFieldType() != null && !"".equals(field.getFieldType())) {
				if("Location".equals(field.getFieldType()) && field.getAutoLocation()) {
					String locationValue = "";
					for(MobileBaseLayoutComponent component : components) {
						if (component instanceof LocationComponent && component.getFieldName() != null && component.getFieldName().equals(field.getFieldName())) {
							locationValue = ((LocationComponent) component).getValue();
						}
					}
					if(isDetail) {
						if(locationValue != null && !"".equals(locationValue)) {
							formData.put(field.getEntityName() + "." + field.getFieldName(), locationValue);
						} else {
							formData.put(field.getEntityName() + "." + field.getFieldName(), locationAddress + FileDownloader.LOCATION_SEPARATOR + latLng);
						}
					} else {
						if(locationValue != null && !"".equals(locationValue)) {
							formData.put(field.getFieldName(), locationValue);
						} else {
							formData.put(field.getFieldName(), locationAddress + FileDownloader.LOCATION_SEPARATOR + latLng);
						}
					}
				}
			}
		}
		// Second pass writes one or more entries per component, choosing the source by component
		// type.
		for(MobileBaseLayoutComponent component : components) {
			System.out.println("2 value:" + component.getValue());
			if(component instanceof LookupComponent) {
				LookupComponent lookupComponent=(LookupComponent)component;
				if (isDetail) {
					// Lookups submit their id, not their shown text, under both the plain key and
					// the -value key.
					formData.put(component.getEntityName()+"."+component.getFieldName(), lookupComponent.getIdValue());
					formData.put(component.getEntityName()+"."+component.getFieldName()+"-value", lookupComponent.getIdValue());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && lookupComponent.getValueForDisplay()!=null && !"".equals(lookupComponent.getValueForDisplay().trim())){
						formData.put(component.getEntityName()+"."+component.getFieldName()+"-dValue", lookupComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), lookupComponent.getIdValue());
					formData.put(component.getFieldName()+"-value", lookupComponent.getIdValue());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && lookupComponent.getValueForDisplay()!=null && !"".equals(lookupComponent.getValueForDisplay().trim())){
						formData.put(component.getFieldName()+"-dValue", lookupComponent.getValueForDisplay());
					}
				}
			} else if(component instanceof LookupMultipleComponent) {
				LookupMultipleComponent lookupMultipleComponent = (LookupMultipleComponent) component;
				if (isDetail) {
					formData.put(component.getEntityName() + "." + component.getFieldName(),
							lookupMultipleComponent.getIdValue());
					formData.put(component.getEntityName() + "." + component.getFieldName() + "-value",
							lookupMultipleComponent.getIdValue());
					if ((isFromLookupEntityACTFlag || isWebViewFlag) && lookupMultipleComponent.getValueForDisplay() != null
							&& !"".equals(lookupMultipleComponent.getValueForDisplay().trim())) {
						formData.put(component.getEntityName() + "." + component.getFieldName() + "-dValue",
								lookupMultipleComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), lookupMultipleComponent.getIdValue());
					formData.put(component.getFieldName() + "-value", lookupMultipleComponent.getIdValue());
					if ((isFromLookupEntityACTFlag || isWebViewFlag) && lookupMultipleComponent.getValueForDisplay() != null
							&& !"".equals(lookupMultipleComponent.getValueForDisplay().trim())) {
						formData.put(component.getFieldName() + "-dValue", lookupMultipleComponent.getValueForDisplay());
					}
				}
			} else if(component instanceof PictureComponent) {
				PictureComponent pictureComponent=(PictureComponent)component;
				if (isDetail) {
					formData.put(component.getEntityName()+"."+component.getFieldName(), pictureComponent.getValue());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && pictureComponent.getValueForDisplay()!=null && !"".equals(pictureComponent.getValueForDisplay().trim())){
						formData.put(component.getFieldName()+"-dValue", pictureComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), pictureComponent.getValue());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && pictureComponent.getValueForDisplay()!=null && !"".equals(pictureComponent.getValueForDisplay().trim())){
						formData.put(component.getFieldName()+"-dValue", pictureComponent.getValueForDisplay());
					}
				}
			} else if(component instanceof AttachmentComponent){
				AttachmentComponent attachmentComponent=(AttachmentComponent)component;
				if (isDetail) {
					// Attachments submit the text of their initial attachment buffer rather than
					// getValue.
					formData.put(component.getEntityName()+"."+component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && attachmentComponent.getValueForDisplay()!=null && !"".equals(attachmentComponent.getValueForDisplay().trim())){
						formData.put(component.getFieldName()+"-dValue", attachmentComponent.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), attachmentComponent.getInitAttachmentBuffter().toString());
					if((isFromLookupEntityACTFlag || isWebViewFlag) && attachmentComponent.getValueForDisplay()!=null && !"".equals(attachmentComponent.getValueForDisplay().trim())){
						formData.put(component.getFieldName()+"-dValue", attachmentComponent.getValueForDisplay());
					}
				}
			} else {
				// Text components that report isReadable false are left out of the map entirely.
				if(component instanceof TextComponent && !((TextComponent)component).isReadable()){
					continue;
				}
				if (isDetail) {
					formData.put(component.getEntityName() + "." + component.getFieldName(), component.getValue());
					if ((isFromLookupEntityACTFlag || isWebViewFlag) && component.getValueForDisplay() != null
							&& !"".equals(component.getValueForDisplay().trim())) {
						formData.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				} else {
					formData.put(component.getFieldName(), component.getValue());
					if ((isFromLookupEntityACTFlag || isWebViewFlag) && component.getValueForDisplay() != null
							&& !"".equals(component.getValueForDisplay().trim())) {
						formData.put(component.getFieldName() + "-dValue", component.getValueForDisplay());
					}
				}
				// 日期控件获取form提交value
				if (isWebViewFlag && component instanceof DatePickerComponent) {
					DatePickerComponent dateCom = (DatePickerComponent) component;
					formData.put(component.getFieldName(), dateCom.getShowDateValue());
				}
			}
		}
		// The record id from dataMap is added only when present, so new records submit no id key.
		if (isDetail) {
			if (dataMap.get(getIdFieldName()) != null) {
				formData.put(entityName+"."+getIdFieldName(), dataMap.get(getIdFieldName()));
			}
		} else {
			if (dataMap.get(getIdFieldName()) != null) {
				formData.put(getIdFieldName(), dataMap.get(getIdFieldName()));
			}
		}
		return formData;
	}

	protected void setDetailData(ArrayList<Map<String, String>> detailData) {
		this.detailData = detailData;
	}

	protected ArrayList<Map<String, String>> getDetailData() {
		return detailData;
	}

	/**
	 * Writes the static field, so it affects every instance; call it before a load method, since
	 * the layout callback reads it while building.
	 */
	public void setPageStatus(String status) {
		pageStatus = status;
	}

	public String getPageStatus() {
		return pageStatus;
	}

	/**
	 * Does nothing until buildContentView has inflated the header; when a draft is open, the save
	 * button label is replaced as well.
	 */
	public void setHeaderTitle(String title) {
		if(headerView != null){
			TextView titleView=(TextView)headerView.findViewById(R.id.customizable_layout_header_title_tv);
			titleView.setText(title);
			// 从草稿打开时保存按钮显示为转记录
			if(draftRecord != null){
				Button saveBtn=(Button)headerView.findViewById(R.id.customizable_layout_header_saveBtn);
				saveBtn.setText("转记录");   //这里是设置按钮的文本
			}
		}
	}

	public String getIdFieldName(){
		return idFieldName;
	}

	public String getEntityId(){
		return entityId;
	}

	/**
	 * Non-null only for a main entity whose layout names a non-empty detail entity;
	 * buildContentView uses this to decide whether to add the detail section and the add-detail
	 * button.
	 */
	public String getDetailEntityName() {
		if(layout.isMainEntity()){
			if(layout.getDetailEntityName()!=null && !layout.getDetailEntityName().equals("")){
				return layout.getDetailEntityName();
			}
		}
		return null;
	}

	public boolean isDetailSaved() {
		return detailSaved;
	}

	public void setDetailSaved(boolean detailSaved) {
		this.detailSaved = detailSaved;
	}

	protected List<MobileBaseLayoutComponent> getComponents(){
		return components;
	}

	/**
	 * Case-insensitive match on both names, returning the first match or null; entityName must not
	 * be null because equalsIgnoreCase is called on it.
	 */
	protected MobileBaseLayoutComponent findComponent(String entityName,String fieldName){
		MobileBaseLayoutComponent theComponent=null;
		for(MobileBaseLayoutComponent component:getComponents()){
			if(entityName.equalsIgnoreCase(component.getEntityName())&&fieldName.equalsIgnoreCase(component.getFieldName())){
				theComponent=component;
				break;
			}
		}
		return theComponent;
	}

	/**
	 * Looks the button up under rootLayout, so it can be called only after the view is built; the
	 * listener is kept in backListener only when the button exists.
	 */
	public void setBackListener(View.OnClickListener listener){
		ImageView backBtn= (ImageView) rootLayout.findViewById(R.id.customizable_layout_header_back_btn);
		if(backBtn != null){
			backListener=listener;
			backBtn.setOnClickListener(listener);
		}
	}

	/**
	 * Wraps the listener in a SafeClickListener so the click goes through onSafeClick; the
	 * saveListener field used for reloads is set by the load methods, not here.
	 */
	public void setSaveListener(View.OnClickListener listener){
		Button button=(Button)rootLayout.findViewById(R.id.customizable_layout_header_saveBtn);
		if(button != null){
			button.setOnClickListener(new SafeClickListener() {
				@Override
				protected void onSafeClick(View v) {

					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
		}
	}

	/**
	 * Binds only on new or edit pages and only once the add-detail button exists, so call it after
	 * the view is built.
	 */
	public void setAddDetailListener(View.OnClickListener listener){
		if(("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus)) && addDetailButton != null){
			addDetailButton.setOnClickListener(listener);
		}
	}

	protected void hideSaveButton() {
		Button button=(Button)rootLayout.findViewById(R.id.customizable_layout_header_saveBtn);
		if(button != null){
			button.setVisibility(View.GONE);
		}
	}

	protected void hideEditButton() {
		Button button=(Button)rootLayout.findViewById(R.id.customizable_layout_header_editBtn);
		if(button != null){
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the footer with detail if present, otherwise the footer without detail; the two
	 * layouts use different ids.
	 */
	protected void hideFooter() {
		View footerLay = findViewById(R.id.customizable_layout_footer_layout);
		if (footerLay != null) {
			footerLay.setVisibility(View.GONE);
		} else {
			footerLay = findViewById(R.id.customizable_layout_footer_nd_layout);
			if (footerLay != null) {
				footerLay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies activity, entity, id and save listener into locals before resetForm clears
	 * entityName, then switches the static status to EDITPAGE and reloads; the callback hides the
	 * edit button in the rebuilt header.
	 */
	private void bindEditButton() {
		Button editButton=(Button) rootLayout.findViewById(R.id.customizable_layout_header_editBtn);
		if (editButton != null) {
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity act = activity;
					String entity = entityName;
					String entityId2 = entityId;
					View.OnClickListener save = saveListener;
					resetForm();
					pageStatus = "EDITPAGE";
					loadEditPage(act, entity, entityId2, save, new ViewCallback() {

						@Override
						public void onViewReady(View view) {
							hideEditButton();
						}
					});
				}
			});
		}
	}

	/**
	 * New record with optional draft: the flags passed are read-only false, search true, detail
	 * false and master page true, and no entityId is sent, so the server returns an empty record.
	 */
	protected void loadNewPage(Activity activ0, final String entityName, DraftRecordEntity draftRecord, View.OnClickListener save, ViewCallback callback){
		this.activity= activ0;
		this.entityName=entityName;
		this.entityId=null;
		//草稿信息，来自草稿箱
		this.draftRecord = draftRecord;
		this.saveListener = save;

		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);

		// The request carries only the entity name, unless a draft adds values when the response
		// is handled.
		loadLayout(activ0, save, callback, params, null, false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * Override hook, false here; when true, loadNewPageWithRelative sends the related id as
	 * entityId instead of relativeId, and openDetailEditList forwards it as isCopyQuote.
	 */
	protected boolean isCopyQuote() {
		return false;
	}

	/**
	 * Override hook, null here; a non-empty value changes which stages filterPickListEntries keeps
	 * and the value buildCell sets on the Chance schedule field.
	 */
	protected String getCopyFlag() {
		return null;
	}

	protected void loadNewPageWithRelative(final Activity activ0, final String entityName,String relativeId, DraftRecordEntity draftRecord, View.OnClickListener save, ViewCallback callback) {
		this.activity= activ0;
		this.entityName=entityName;
		//草稿信息，来自草稿箱
		this.draftRecord = draftRecord;
		this.entityId=null;
		this.saveListener = save;

		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);

		if (isCopyQuote()) {
			params.put("entityId", relativeId);
		}else{
			params.put("relativeId", relativeId);
		}

		loadLayout(activ0, save, callback, params, null, false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * Shows a loading dialog on this.activity, so a load method must have set it first. On a
	 * usable response it stores layout, fields and id name, merges data, builds the view, installs
	 * it on activ0, then wires the edit button, back, title, save, callback and delete in that
	 * order. Invalid or error responses only dismiss the dialog and toast; empty layouts also
	 * finish the activity.
	 */
	protected void loadLayout(final Activity activ0, final View.OnClickListener save, final ViewCallback callback,
			RequestParams params, final Map<String, String> defaultData, final Boolean readOnlyParam, final Boolean searchDict, 
			final Boolean isDetail, final Boolean isMasterOrComboPage, final String headerTitle) {
		if(!activity.isFinishing()){
			DialogUtils.createLoadingDialog(activity).show();
		}
		HttpUtils.post("mobileApp/queryCustomizableLayout", params, new TextResponseHandler(){

			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);

				if(!JsonUtils.isValid(response)){
					DialogUtils.dismissLoadingDialog();
					ToastUtils.show(CustomizableLayoutActivity.this, R.string.backend_has_been_settings_layout);
				}else{
					if(JsonUtils.isError(response)){
						DialogUtils.dismissLoadingDialog();
						ToastUtils.show(CustomizableLayoutActivity.this, R.string.backend_data_request_fail);
					}else{
						// Starts a store-only fix so latLng and locationAddress are ready for
						// auto-location fields without writing into any widget.
						startLocating(true, "");
						CustomizableLayoutJsonEntity cljEntity=JsonUtils.parseLayoutEntity(response);
						System.out.println("cljEntity:" + cljEntity);

						entityLabel=cljEntity.getEntityLabel();
						
						// Draft detail rows are appended to any rows set earlier through
						// setDetailData.
						if(detailData == null){
							detailData=new ArrayList<Map<String,String>>();
						}
						// 从草稿箱保存后，添加草稿箱中的明细数据
						if(draftRecord != null){
							List<Map<String,String>> draftDataList = draftRecord.getDetailData();
							if(draftDataList != null && draftDataList.size() > 0){
								detailData.addAll(draftDataList);
							}
						}
						
						layout=cljEntity.getLayout();
						fields=cljEntity.getFields();
						idFieldName = cljEntity.getIdFieldName();
						// A layout counts as unset when it is null, has no sections, or has a
						// single section with no rows; each case dismisses the dialog and
						// finishes.
						if(layout == null){
							ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
							DialogUtils.dismissLoadingDialog();
							finish();
						}else if(layout.getSections().size() == 0){
							ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
							DialogUtils.dismissLoadingDialog();
							finish();
						}else{
							if(layout.getSections().size() == 1 && layout.getSections().get(0).getRows().size() == 0){
								ToastUtils.show(CustomizableLayoutActivity.this, "可能尚未设置布局");
								DialogUtils.dismissLoadingDialog();
								finish();
							}else{
								// 获取默认的数据
								if(defaultData == null){
									dataMap=cljEntity.getData();
								}else{
									for(Map.Entry<String, String> entry : defaultData.entrySet()){
										String key = entry.getKey();
										String val = entry.getValue();
										dataMap.put(key, val);
									}
									if(cljEntity.getData() != null){
										dataMap.putAll(cljEntity.getData());
									}
								}

								// 草稿箱赋值处理
								if(draftRecord != null) {
									String entityDataStr = draftRecord.getMainData().getEntityData();
									if(entityDataStr != null){
										try {
											if(!"".equals(entityDataStr)){
												JSONObject jsonObj = new JSONObject(new String(entityDataStr));
												Map<String,String> entityDataMap = JsonUtils.toMap(jsonObj.toString());
												if(entityDataMap != null){
													dataMap.putAll(entityDataMap);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								// LookupTouchListener posts its delayed tap check to this handler,
								// so it must exist before any lookup can be touched.
								if (handler == null) {
									handler = new Handler();
								}
								View contentView = buildContentView(readOnlyParam, searchDict, isDetail, isMasterOrComboPage);
								// Runs after buildContentView because it finds the edit button
								// under the new rootLayout.
								bindEditButton();
								activ0.setContentView(contentView);
								if (readyCallback != null) {
									readyCallback.onReady();
								}
								// 实现返回
								setBackListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								});
								// Title prefix or suffix follows the static pageStatus, not the
								// title argument given by the caller.
								if ("NEWPAGE".equals(pageStatus)) {
									setHeaderTitle("新建" + cljEntity.getEntityLabel());
								} else if ("EDITPAGE".equals(pageStatus)) {
									setHeaderTitle("编辑" + cljEntity.getEntityLabel());
								} else {
									setHeaderTitle(cljEntity.getEntityLabel() + "详情");
								}
								if (save != null) {
									setSaveListener(save);
								}
								if (callback != null) {
									callback.onViewReady(contentView);
								}
								// Binds whatever deleteListener holds at this moment, so
								// setDeleteListener has to be called before the response arrives.
								bindDeleteButton();
								DialogUtils.dismissLoadingDialog();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Like loadNewPage but merges caller defaults under server data; draftRecord is not set here.
	 */
	protected void loadNewPageWithDefaults(final Activity activ0, final String entityName,Map<String,String> defaults, View.OnClickListener save, ViewCallback callback){
		this.activity= activ0;
		this.entityName=entityName;
		this.entityId=null;
		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);

		this.saveListener = save;

		loadLayout(activ0, save, callback, params, defaults, false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * New record linked to a parent through relativeId, with caller defaults merged under server
	 * data.
	 */
	protected void loadNewRelatedPage(final Activity activ0, final String entityName, String relativeId, Map<String,String> defaults, View.OnClickListener save, ViewCallback callback){
		this.activity= activ0;
		this.entityName=entityName;
		this.entityId=null;
		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);
		params.put("relativeId", relativeId);

		this.saveListener = save;

		loadLayout(activ0, save, callback, params, defaults, false, true, false, true, getString(R.string.create_new_record));
	}

	/**
	 * Existing record by id with the same flags as a new page, except master page false, so empty
	 * values still get a cell.
	 */
	protected void loadEditPage(final Activity activ0, final String entityName,String entityId,View.OnClickListener save, ViewCallback callback) {
		this.activity= activ0;
		this.entityName=entityName;
		this.entityId=entityId;

		this.saveListener = save;

		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);

		loadLayout(activ0, save, callback, params, null, false, true, false, false, getString(R.string.edit_record));
	}

	/**
	 * Existing record by id, built read-only: read-only true, search false, detail true.
	 */
	protected void loadReadPage(final Activity activ0, final String entityName,String entityId,View.OnClickListener save,ViewCallback callback){
		this.activity= activ0;
		this.entityName=entityName;
		this.entityId=entityId;

		this.saveListener = save;

		RequestParams params=new RequestParams();
		params.put("entityName", this.entityName);
		params.put("entityId", entityId);

		loadLayout(activ0, save, callback, params, null, true, false, true, false, getString(R.string.read_record));
	}

	/**
	 * Saves entityName before resetForm clears it, then opens the home page for the record with
	 * request code 2206 and asks its list to reload.
	 */
	protected void openHomePage(String id) {
		String temp=entityName;

		resetForm();

		Intent intent=new Intent(CustomizableLayoutActivity.this,GenericHomePageActivity.class);
		intent.putExtra("entityName", temp);
		intent.putExtra("entityId", id);
		intent.putExtra("listFragmentReloadRefreshFlag", true);
		startActivityForResult(intent, 2206);
	}

	protected void returnToHomePage(String id) {

		openHomePage(id);
	}

	/**
	 * Root is a RelativeLayout with the header pinned to the top, an optional add-detail button
	 * pinned to the bottom, and the scroll view between them. On API 19 and above the top padding
	 * equals the status bar height.
	 */
	@SuppressLint("NewApi")
	protected View buildContentView(Boolean readOnlyParam, Boolean searchDict, Boolean isMasterOrComboPage, Boolean isDetail){
		rootLayout=new RelativeLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		headerView=getLayoutInflater().inflate(R.layout.customizable_layout_header_layout, null);
		int headerId=IdUtils.IdGenerator.nextId();
		headerView.setId(headerId);
		RelativeLayout.LayoutParams headerParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		if(Build.VERSION.SDK_INT >= 19){
			rootLayout.setPadding(0, getStatusBarHeight(), 0, 0);
		}
		headerView.setLayoutParams(headerParams);
		rootLayout.addView(headerView);
		rootLayout.setFitsSystemWindows(true);

		int thirdViewId=0;
		// The add-detail button appears only for a main entity with a detail entity on new or edit
		// pages; thirdViewId stays 0 otherwise.
		if(layout != null && layout.isMainEntity() && getDetailEntityName() != null && ("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus))){
			addPlaceholder(rootLayout);
			addDetailButton=new Button(this);
			RelativeLayout.LayoutParams detailBtnLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int verticalPadding=DensityUtils.dipToPx(this, 6.0f);
			detailBtnLayoutParams.setMargins(0, 0, 0, 0);
			thirdViewId=IdUtils.IdGenerator.nextId();
			addDetailButton.setId(thirdViewId);
			detailBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			addDetailButton.setLayoutParams(detailBtnLayoutParams);
			addDetailButton.setText(getString(R.string.add_detail));
			addDetailButton.setTextSize(17);
			addDetailButton.setPadding(0,verticalPadding, 0, verticalPadding);
			addDetailButton.setBackgroundResource(R.drawable.save_add_selector);
			rootLayout.addView(addDetailButton);
		}

		scrollView=new ScrollView(this);
		RelativeLayout.LayoutParams scrollviewParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollviewParams.addRule(RelativeLayout.BELOW, headerId);
		scrollviewParams.addRule(RelativeLayout.ABOVE, thirdViewId);
		// A 40dp bottom margin leaves room for the footer; it is kept only on read-only pages and
		// reset to 0 at the end otherwise.
		scrollviewParams.setMargins(0, 0, 0, DensityUtils.dipToPx(activity, 40.0f));
		scrollView.setLayoutParams(scrollviewParams);
		scrollView.setFillViewport(true);

		// Fills sectionHeaders and sectionLayouts, which the loop below reads by shared index.
		buildSections(readOnlyParam, searchDict, isMasterOrComboPage, isDetail);

		contentLayout=new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams sectionParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionParams.topMargin=DensityUtils.dipToPx(this, 15.0f);

		// Headers are added only when the third boolean parameter is false, and only the first
		// non-null header keeps its own params; later ones get the 15dp top margin.
		boolean isFirst=true;
		for(int i=0;i<sectionLayouts.size();i++){
			if(!isMasterOrComboPage){
				View header=sectionHeaders.get(i);
				if (header != null) {
					if (!isFirst) {
						header.setLayoutParams(sectionParams);
					}
					contentLayout.addView(header);
					isFirst=false;
				}
			}
			contentLayout.addView(sectionLayouts.get(i));
		}

		addPlaceholder(rootLayout);

		// 明细数据隐藏 显示
		if(layout != null && layout.isMainEntity() && getDetailEntityName() != null){
			RelativeLayout containerLayout = new RelativeLayout(this);
			containerLayout.setLayoutParams(sectionParams);
			View sectionHeader=getLayoutInflater().inflate(R.layout.editable_activity_section_header, null);
			TextView labelView=(TextView)sectionHeader.findViewById(R.id.section_label_tv);
			labelView.setText(entityLabel + "明细");
			sectionHeader.setId(IdUtils.IdGenerator.nextId());
			containerLayout.addView(sectionHeader);
			RelativeLayout.LayoutParams detailLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			detailLayout.addRule(RelativeLayout.BELOW,sectionHeader.getId());
			final LinearLayout sectionContent=new LinearLayout(this);
			sectionContent.setOrientation(LinearLayout.VERTICAL);
			sectionContent.setLayoutParams(detailLayout);
			loadDetailSection(scrollView,sectionContent, getDetailEntityName(), entityId);
			final GoogleIconTextView iconView = (GoogleIconTextView)sectionHeader.findViewById(R.id.section_header_right_icon);
			boolean isSpread = false;
			// The detail section's starting state follows the first layout section's isSpread, not
			// a setting of its own.
			if(layout.getSections() != null && layout.getSections().size() > 0){
				String isSpreadSec = layout.getSections().get(0).getIsSpread();
				if(isSpreadSec == null || "false".equals(isSpreadSec)){
					isSpread = false;
				}else {
					isSpread = true;
				}
			}
			// A null or "false" isSpread leaves the content visible with that icon; any other
			// value hides it until the header is tapped, and each tap toggles visibility and icon.
			if(!isSpread){
				iconView.setIconValue("E313");
			}else{
				sectionContent.setVisibility(View.GONE);
			}
			sectionHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sectionContent.getVisibility() == View.GONE) {
						sectionContent.setVisibility(View.VISIBLE);
						iconView.setIconValue("E313");
					} else {
						sectionContent.setVisibility(View.GONE);
						iconView.setIconValue("E315");
					}
				}
			});
			containerLayout.addView(sectionContent);
			contentLayout.addView(containerLayout);
		}

		scrollView.addView(contentLayout);

		rootLayout.addView(scrollView);

		// Footers are added only on READONLYPAGE, with the detail variant when a detail entity
		// exists; other pages drop the bottom margin.
		if(layout.isMainEntity() && getDetailEntityName() != null && "READONLYPAGE".equals(pageStatus)){
			addFooter(true, readOnlyParam.booleanValue(), pageStatus);
		} else if("READONLYPAGE".equals(pageStatus)){
			addFooter(false, readOnlyParam.booleanValue(), pageStatus);
		}else{
			scrollviewParams.setMargins(0, 0, 0, 0);
			scrollView.setLayoutParams(scrollviewParams);
		}

		return rootLayout;
	}

	/**
	 * Fetches the detail edit layout and builds a DetailEditAdapter into contentLayout. On NEWPAGE
	 * the adapter receives detailData and expands all rows unless the first section's
	 * getPackUpDetail is true; other statuses use the constructor without the data list.
	 */
	protected void loadDetailSection(final ScrollView scrollView,final LinearLayout contentLayout,final String entityName,String masterDetailId) {
		RequestParams params=new RequestParams();
		params.put("entityName", entityName);
		params.put("masterDetailId", masterDetailId);

		HttpUtils.post("mobileApp/queryCustomizableEditListLayout", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);

				if(!JsonUtils.isValid(response)){
					ToastUtils.show(CustomizableLayoutActivity.this, R.string.backend_data_request_fail);
				}else{
					if(JsonUtils.isError(response)){
						ToastUtils.show(CustomizableLayoutActivity.this, R.string.backend_data_request_fail);
					}else{
						CustomizableLayoutJsonEntity cljEntity=JsonUtils.parseLayoutEntity(response);
						if("NEWPAGE".equals(pageStatus)){
							detailAdapter = new DetailEditAdapter(CustomizableLayoutActivity.this, getPageStatus(), entityName, getDetailData(),cljEntity, contentLayout,focusListener);
							if(layout.getSections() != null && layout.getSections().size() > 0){
								if(!layout.getSections().get(0).getPackUpDetail()){
									detailAdapter.expandAll();
								}
							}
						}else{
							detailAdapter=new DetailEditAdapter(CustomizableLayoutActivity.this, getPageStatus(), entityName,cljEntity, contentLayout,focusListener);
						}
					}
				}
			}
		});
	}

	private void addPlaceholder(RelativeLayout rootLayout2) {
	}


	/**
	 * Without detail rows, the footer's detail label is replaced. Tapping opens the detail list
	 * when rows exist, otherwise an edit list seeded with one row holding a new id under the
	 * detail id field.
	 */
	private void addFooter(boolean hasDetail,boolean readOnly,String pageStatus) {
		View footer=null;
		if(hasDetail){
			footer=getLayoutInflater().inflate(R.layout.customizable_layout_footer_layout, null);
			TextView tv=(TextView) footer.findViewById(R.id.customizable_layout_footer_show_detail_tv);
			if(detailData == null || detailData.size() <= 0){
				tv.setText("添加明细");
			}
		}else{
			footer=getLayoutInflater().inflate(R.layout.customizable_layout_footer_nodetail_layout, null);
		}
		RelativeLayout.LayoutParams footerParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		footer.setLayoutParams(footerParams);
		rootLayout.addView(footer);
		RelativeLayout detailBtn=(RelativeLayout)footer.findViewById(R.id.customizable_layout_footer_show_detail_btn);
		if(detailBtn != null){
			detailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(detailData != null && detailData.size() > 0){
						openDetailList(readOnly,pageStatus);
					}else{
						List<Map<String,String>> detailDataList = new ArrayList<Map<String,String>>();
						Map<String,String> detailDt = new HashMap<String,String>();
						detailDt.put(layout.getDetailIdFieldName(), ID.newID(0).toString());
						detailDataList.add(detailDt);
						openDetailEditList(detailDataList, null);
					}
				}
			});
		}
	}

	public void setDeleteListener(View.OnClickListener listener) {
		deleteListener = listener;
	}

	/**
	 * The delete button exists only in the footer layouts, so on pages without a footer nothing is
	 * bound.
	 */
	private void bindDeleteButton() {
		RelativeLayout deleteBtn=(RelativeLayout) rootLayout.findViewById(R.id.customizable_layout_footer_delete_btn);
		if (deleteBtn != null) {
			deleteBtn.setOnClickListener(deleteListener);
		}
	}

	/**
	 * Passes the master entity, id name and id so the list can link rows; an empty list is sent
	 * instead of null; request code 9999.
	 */
	private void openDetailList(boolean readOnly,String pageStatus) {
		Intent intent = new Intent(CustomizableLayoutActivity.this,GenericDetailListActivity.class);
		intent.putExtra("entityName", layout.getDetailEntityName());
		intent.putExtra("masterEntityName", entityName);
		intent.putExtra("masterIdName", idFieldName);
		intent.putExtra("masterIdValue", entityId);
		intent.putExtra("readonly", readOnly);
		intent.putExtra("pageStatus",pageStatus);
		if(detailData == null){
			intent.putExtra("dataList", new ArrayList<Map<String,String>>());
		}else{
			intent.putExtra("dataList", detailData);
		}
		this.startActivityForResult(intent,9999);
	}

	/**
	 * Always opens in EDITPAGE with default filling on; request code 2101, and the copy flag comes
	 * from isCopyQuote.
	 */
	protected void openDetailEditList(List<Map<String,String>> detailDataList,ArrayList<ArrayList<MappingDataJsonEntity>> mappingDatas) {
		Intent intent = new Intent(CustomizableLayoutActivity.this,GenericDetailEditListActivity.class);
		intent.putExtra("entityName", layout.getDetailEntityName());
		intent.putExtra("masterEntityName", entityName);
		intent.putExtra("masterIdName", idFieldName);
		intent.putExtra("masterIdValue", entityId);
		intent.putExtra("pageStatus","EDITPAGE");
		intent.putExtra("fillDefaultValueFlag","true");
		intent.putExtra("dataList", (Serializable)detailDataList);
		intent.putExtra("mappingDatas", mappingDatas);
		intent.putExtra("isCopyQuote", isCopyQuote());
		this.startActivityForResult(intent,2101);
	}

	/**
	 * Builds one header slot and one content layout per section, in section order.
	 */
	private void buildSections(Boolean readOnlyParam, Boolean searchDict, Boolean isMasterOrComboPage, Boolean isDetail) {
		List<CustomizableLayoutSection> sections=layout.getSections();
		for(int i=0;i<sections.size();i++){
			CustomizableLayoutSection section=sections.get(i);

			buildSection(section,fields, readOnlyParam, searchDict, isMasterOrComboPage, isDetail);
		}
	}

	/**
	 * Adds exactly one entry to both sectionHeaders and sectionLayouts, keeping them
	 * index-aligned. A leading divider is added when the third boolean is false, and one more
	 * after each cell that buildCell reports as built; cells with no matching field are skipped.
	 */
	private void buildSection(CustomizableLayoutSection section, List<CustomizableLayoutField> fields2, Boolean readOnlyParam,
			Boolean searchDict, Boolean isMasterOrComboPage, Boolean isDetail){
		final LinearLayout sectionContent=new LinearLayout(this);
		sectionContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int border=0;
		contentParams.setMargins(0, 0, 0, border);
		int pad=0;
		sectionContent.setPadding(0, pad, 0, pad);
		sectionContent.setLayoutParams(contentParams);

		String sectionTitle=section.getTitle();
		if(sectionTitle != null){
			View sectionHeader=getLayoutInflater().inflate(R.layout.editable_activity_section_header, null);
			final TextView labelView=(TextView)sectionHeader.findViewById(R.id.section_label_tv);
			labelView.setText(sectionTitle);
			// 右侧图标展开收起
			final GoogleIconTextView iconView = (GoogleIconTextView)sectionHeader.findViewById(R.id.section_header_right_icon);
			boolean isSpread = false;
			String isSpreadSec = section.getIsSpread();
			// A null or "false" isSpread starts the section open; any other value starts it
			// collapsed, and a header tap toggles it.
			if(isSpreadSec == null || "false".equals(isSpreadSec)){
				isSpread = false;
			}else {
				isSpread = true;
			}
			if(!isSpread){
				iconView.setIconValue("E313");
			}else{
				sectionContent.setVisibility(View.GONE);
			}
			sectionHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sectionContent.getVisibility() == View.GONE) {
						sectionContent.setVisibility(View.VISIBLE);
						iconView.setIconValue("E313");
					} else {
						sectionContent.setVisibility(View.GONE);
						iconView.setIconValue("E315");
					}
				}
			});
			sectionHeaders.add(sectionHeader);
		}else{
			sectionHeaders.add(null);
		}
		if (section.obtainCells() != null && section.obtainCells().size() > 0) {
			if (!isMasterOrComboPage) {
				addDivider(sectionContent);
			}
			for (Cell cell : section.obtainCells()) {
				CustomizableLayoutField field = findField(fields2, cell);
				if (field != null) {
					if (buildCell(sectionContent, fields2, cell, readOnlyParam, isDetail, searchDict, isMasterOrComboPage)) {
						addDivider(sectionContent);
					}
				}
			}
		}
		sectionLayouts.add(sectionContent);
	}

	/**
	 * One-pixel grey line across the full width.
	 */
	private void addDivider(LinearLayout content) {
		View divider=new TextView(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(0xffdedede);
		content.addView(divider);
	}

	/**
	 * Matches entity and field name case-insensitively and returns the first match, or null when
	 * no field fits the cell.
	 */
	public static CustomizableLayoutField findField(List<CustomizableLayoutField> fields, Cell cell) {
		CustomizableLayoutField theField = null;
		for (CustomizableLayoutField field : fields) {
			if (field.getEntityName().equalsIgnoreCase(cell.getEntity()) && field.getFieldName().equalsIgnoreCase(cell.getName())) {
				theField = field;
				break;
			}
		}
		return theField;
	}

	/**
	 * Keeps picklist entries by stage value according to getCopyFlag. For entries 1 to 7: no flag
	 * keeps 1, 2, 3; "true" keeps 1, 2, 3, 7; any other non-empty flag such as "false" keeps 4, 5,
	 * 6.
	 */
	private List<PickListEntry> filterPickListEntries(List<PickListEntry> sources) {
		List<PickListEntry> result = new ArrayList<PickListEntry>();
		for (PickListEntry entry : sources) {
			if (TextUtils.isEmpty(getCopyFlag())) {
				if (4 == entry.getValue() || 5 == entry.getValue() || 6 == entry.getValue() || 7 == entry.getValue()) {
					continue;
				}
				result.add(entry);
				continue;
			}
			boolean winPredicate = (4 == entry.getValue() || 5 == entry.getValue() || 6 == entry.getValue());
			// 为true时过滤4、5、6阶段，否则只保留4、5、6阶段
			if (!"true".equals(getCopyFlag())) {
				winPredicate = !winPredicate;
			}
			if (winPredicate) {
				continue;
			}
			result.add(entry);
		}
		return result;
	}

	/**
	 * Returns true when a component was added to contentLayout and components, false when the cell
	 * is hidden, which tells buildSection whether to add a divider.
	 */
	private boolean buildCell(LinearLayout contentLayout, List<CustomizableLayoutField> fields2, Cell cell, Boolean readOnlyParam,
			Boolean isDetail, Boolean searchDict, Boolean isMasterOrComboPage) {
		boolean isBuild = true;
		CustomizableLayoutField field=findField(fields2,cell);
		String fieldName=field.getFieldName();
		String fieldType=field.getFieldType();
		String fieldLabel=field.getDisplayLabel();
		String defaultValue=cell.getDefaultValue();
		// Any non-blank req string marks the cell required.
		boolean required=cell.getReq() != null && !"".equals(cell.getReq().trim()) ? true : false;

		String data="";
		// PickList values are read from the -value key. On NEWPAGE the first default entry
		// overrides that, and a draft overrides again with the plain key.
		if("PickList".equalsIgnoreCase(fieldType)){
			data = dataMap.containsKey(fieldName + "-value") ? dataMap.get(fieldName + "-value") : "";
			List<PickListEntry> listEntries=field.getListEntries();
			if("NEWPAGE".equals(pageStatus)){
				// 设置有默认值，则进行默认值赋值
				for(PickListEntry entry:listEntries) {
					if(entry.isDefault()){
						data = String.valueOf(entry.getValue());
						break;
					}
				}
				// 草稿箱转记录默认值处理
				if(draftRecord != null){
					data = dataMap.containsKey(fieldName) ? dataMap.get(fieldName) : "";
				}
			}
		} else {
			data = dataMap.containsKey(fieldName) ? dataMap.get(fieldName) : "";
			// Other types take the plain key and then the cell or field default when the value is
			// empty.
			data=resolveDefaultValue(cell, defaultValue, data, pageStatus, fields2, fieldName);
		}

		// 只读页不显示空值字段
		if(!isMasterOrComboPage || (data != null && !"".equals(data.trim()))){
			// Starts from the caller's flag; READONLYPAGE forces read-only, and on new or edit
			// pages missing create or update permission or a computed cell does too.
			boolean readOnly=readOnlyParam;
			if("READONLYPAGE".equals(pageStatus)){
				readOnly=true;
			}else if("NEWPAGE".equals(pageStatus)){
				// ***根据cell权限进行创建编辑配置***
				if(!cell.isCanCreate()){
					readOnly=true;
				}
				if(cell.isCompute()){
					readOnly=true;
				}
			}else if("EDITPAGE".equals(pageStatus)){
				// ***根据cell权限进行创建编辑配置***
				if(!cell.isCanUpdate()){
					readOnly=true;
				}
				if(cell.isCompute()){
					readOnly=true;
				}
			}
			// 机会阶段业务过滤
			if ("Chance".equals(entityName) && "schedule".equals(fieldName)) {
				field.setListEntries(filterPickListEntries(field.getListEntries()));
			}
			MobileBaseLayoutComponent component=createComponent(this, field, cell, fieldType, fieldName, fieldLabel, readOnly, required, data, scrollView);

			if(component != null){
				// Sets the raw value first; type-specific branches below may replace it with
				// display text or split it.
				component.setValue(data);

				if ("Chance".equals(entityName) && "schedule".equals(fieldName)) {
					// With a copy flag, the Chance schedule value is forced to stage 7 for "true"
					// and 4 otherwise.
					if (!TextUtils.isEmpty(getCopyFlag())) {
						// 机会阶段复制赋值
						component.setValue("true".equals(getCopyFlag()) ? "7" : "4");
					}
				}

				if(cell.isCompute() ){
					component.setHint("保存后自动生成");
				}else if(readOnly && ("NEWPAGE".equals(pageStatus) || "EDITPAGE".equals(pageStatus))){
					component.setHint("保存后自动生成");
				}

				// ***根据cell权限进行创建编辑配置***
				if("READONLYPAGE".equals(pageStatus) && !cell.isReadable()){
					isBuild = false;
					return isBuild;
				}
				if("NEWPAGE".equals(pageStatus) && !cell.isCanCreate()){
					isBuild = false;
					return isBuild;
				}
				if("EDITPAGE".equals(pageStatus) && !cell.isCanUpdate()){
					isBuild = false;
					return isBuild;
				}
				components.add(component);
				// Lookups show the -dValue text when present, else the raw value, and take their
				// id from -value; in a draft with no id, the raw value is used as the id.
				if("Lookup".equalsIgnoreCase(fieldType)){
					String dataValue=dataMap.get(cell.getName()+"-dValue");
					if (dataValue != null && !"".equals(dataValue.trim())) {
						component.setValue(dataValue);
						component.setValueForDisplay(dataValue);
					} else {
						component.setValueForDisplay(data);
					}
					String idValue = dataMap.containsKey(fieldName + "-value") ? dataMap.get(fieldName + "-value") :"";
					((LookupComponent)component).setIdValue(idValue);
					// 草稿箱转记录有效处理
					if(draftRecord != null){
						if("".equals(idValue) && !"".equals(data)){
							((LookupComponent)component).setIdValue(data);
						}
					}
					lookupComponents.put(fieldName, (LookupComponent)component);
					lookupComponentList.add((LookupComponent)component);
					createNameMap.put(component.getFieldName(), component.getDisplayLable());
					bindLookupTouch((LookupComponent)component,null,field.getFieldMapping(),false);
				} else if("referencelist".equalsIgnoreCase(fieldType)) {
					String dataValue=dataMap.get(cell.getName() + "-dValue");
					if (dataValue != null && !"".equals(dataValue.trim())) {
						component.setValue(dataValue);
						component.setValueForDisplay(dataValue);
					} else {
						component.setValueForDisplay(data);
					}
					String idValue = dataMap.containsKey(fieldName + "-value") ? dataMap.get(fieldName + "-value") : "";
					((LookupMultipleComponent) component).setIdValue(idValue);
					// 草稿箱转记录有效处理
					if (draftRecord != null) {
						if ("".equals(idValue) && !"".equals(data)) {
							((LookupMultipleComponent) component).setIdValue(data);
						}
					}

					lookupMultipleComponents.put(fieldName, (LookupMultipleComponent) component);
					lookupMultipleList.add((LookupMultipleComponent) component);
					createNameMap.put(component.getFieldName(), component.getDisplayLable());
					bindLookupTouch(null, (LookupMultipleComponent) component, field.getFieldMapping(), true);
				} else if("Picture".equalsIgnoreCase(fieldType)){
					// Each picture cell gets the next gallery and camera request codes, which
					// onActivityResult uses to map a result back to this field.
					String pictureData=dataMap.get(cell.getName());
					((PictureComponent)component).setValue(pictureData);
					pictureRequestCodes.put(fieldName, photoRequestCounter);
					cameraRequestCodes.put(fieldName, photoRequestCode);
					photoRequestCounter++;
					photoRequestCode++;

					// Stored photos are split on SEPARATOR_REGEX, and each piece is added to the
					// list and drawn in the drag container.
					if (pictureData != null && !"".equals(pictureData.trim())) {
						String[] photos=pictureData.split(FileDownloader.SEPARATOR_REGEX);
						StringBuffer sb=new StringBuffer();
						ArrayList<String> list=new ArrayList<String>();
						sb.append(data);
						photoBuffers.put(fieldName, sb);
						PictureComponent pictureComponent = (PictureComponent)component;
						for (int i=0;i<photos.length;i++) {
							list.add(photos[i]);
							photoLists.put(fieldName, list);
							pictureComponent.addPhotoToContainer(pictureComponent.getDragPhotoLayout(), photos[i], "fileUri");
						}
					}

					pictureComponents.put(fieldName, (PictureComponent)component);
					pictureList.add((PictureComponent)component);
					bindPicture((PictureComponent)component, cell.isAllowPhotograph(), cell.isAllowUpload());
				}else if("attachment".equalsIgnoreCase(fieldType)){

					// Attachments reload their value from dataMap; a draft passes the stored value
					// as the id, otherwise the record id is passed with false.
					data=dataMap.get(component.getFieldName());

					if (data != null && !"".equals(data)) {
						((AttachmentComponent) component).setValue(data);
						if(draftRecord != null){
							((AttachmentComponent) component).setIdValue(data, true);
						}else{
							((AttachmentComponent) component).setIdValue(entityId, false);
						}
					}

					attachmentComponents.put(fieldName, (AttachmentComponent)component);
					attachmentList.add((AttachmentComponent)component);
					bindAttachment((AttachmentComponent)component);
				} else if("Location".equalsIgnoreCase(fieldType)){
					// A stored value of address, LOCATION_SPLIT separator, then "lat,lng" puts the
					// address in the input and, when a second part exists, the coordinates in the
					// lat/lng field.
					locationComponents.put(fieldName, (LocationComponent)component);
					String[] locationResult = data.split(FileDownloader.LOCATION_SPLIT_REGEX);
					((LocationComponent)component).setInputValue(locationResult[0]);
					if(locationResult.length > 1){
						((LocationComponent) component).setInputLatLngValue(locationResult[1]);
					}
					// The isDetail argument decides whether an auto-locate cell queues itself and
					// requests a fix at once.
					bindLocation((LocationComponent)component, cell.isAutoLocation(), isDetail);
				} else if("Text".equalsIgnoreCase(fieldType)) {
					if (!readOnly) {
						// The duplicate check and business lookup are wired only for an editable
						// Account accountName text field.
						if (cell.getEntity().equals("Account") && fieldName.equals("accountName")) {
							bindAccountRepeatCheck(this, (TextComponent)component);
						}
					}
				}
				contentLayout.addView(component.getView());
			}
		} else {
			isBuild = false;
		}
		return isBuild;
	}

	/**
	 * The repeat icon builds detail-style form data, sends only keys starting with "Account.", and
	 * toasts whether the server's result was "true". The business icon searches by the current
	 * name and opens the result list with request code 10003 when the list is not empty.
	 */
	private void bindAccountRepeatCheck(final Context con, final TextComponent component) {
		component.getRepeatIcon().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HashMap<String, String> formData = buildFormData(true, false, false);

				RequestParams params = new RequestParams();
				for (String key : formData.keySet()) {
					if (key.startsWith("Account" + ".")) {
						params.put(key, formData.get(key));
					}
				}
				HttpUtils.post("mobileApp/checkAccountRepeat", params, new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("response:", response);
						if (!JsonUtils.isValid(response)) {
							ToastUtils.show(con, R.string.backend_data_request_fail);
						} else {
							if (JsonUtils.isError(response)) {
								ToastUtils.show(con, R.string.backend_data_request_fail);
							} else {
								String result = JsonUtils.getValue(response, "result");
								String showMsg = "";
								if (!"".equals(result) && "true".equals(result)) {
									showMsg = "查询到存在重复客户";
								} else {
									showMsg = "没有查询到重复客户";
								}

								ToastUtils.show(con, showMsg);
							}
						}
					}
				});
			}
		});

		ImageView businessImg = component.getBusinessImg();
		if (businessImg != null) {
			businessImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String term = component.getValue();
					if (term != null && !"".equals(term)) {
						RequestParams params = new RequestParams();
						params.put("term", term);
						HttpUtils.post("MobileBusinessCircle/queryBusinessInfoList", params, new TextResponseHandler() {
							@Override
							public void onSuccess(String response) {
								if (JsonUtils.isError(response)) {
									ToastUtils.show(con, con.getString(R.string.request_data_wrong));
								} else {
									List<HashMap<String, String>> list = JsonUtils.fromJson(response,
											new TypeToken<List<HashMap<String, String>>>() {
											});
									if (list != null && list.size() > 0) {
										Intent intent = new Intent(con, AccountBusinessInfomationListActivity.class);
										intent.putExtra("businessResponse", response);
										intent.putExtra("searchVal", term);
										CustomizableLayoutActivity.this.startActivityForResult(intent, 10003);
									} else {
										ToastUtils.show(con, "未获取到工商信息");
									}
								}
							}
						});
					} else {
						ToastUtils.show(con, "客户名称为空");
					}
				}
			});
		}
	}

	/**
	 * Skips read-only components. Each editable location overwrites the shared static widgets, so
	 * they point at the last one bound. An auto cell becomes non-focusable and, when the third
	 * argument is true, joins the pending list and requests a fix; a manual cell requests a fix
	 * when its image is tapped.
	 */
	protected void bindLocation(LocationComponent component, boolean autoLocation, boolean isMasterOrComboPage) {
		if(!component.getReadonly()){
			final String fieldName = component.getFieldName();
			locationEntity = component.getLocationEntity();
			locationEditText = component.getEditText();
			locationInputSaveField = component.getInputSaveField();
			ImageView uploadImg = component.getLocationUploadImg();
			// 自动定位第一次获取
			if(autoLocation) {
				if(isMasterOrComboPage){
					pendingLocationComponents.add(component);
					startLocating(false, fieldName);
				}
				locationEditText.setFocusable(false);
			} else {
				uploadImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startLocating(false, fieldName);
					}
				});
			}
		}
	}
	// 定位
	public void startLocating(boolean locationAutoFill, String fieldName) {
		// Each call stops the previous client, replaces locationClient with a new client and
		// registers the shared listener.
		// The static flag tells updateLocation whether this fix should only be stored (true) or
		// also written into widgets (false).
		CustomizableLayoutActivity.locationAutoFill = locationAutoFill;
		// The field name is given to the shared listener before the new client is registered and
		// started.
		locationHelper.setFieldName(fieldName);
		if (locationClient != null) {
			locationClient.stop();
		}
		locationClient = new LocationClient(this.getApplicationContext()); // 声明LocationClient类
		locationClient.registerLocationListener(locationHelper); // 注册监听函数
		// Requests GPS, bd09ll coordinates and full address data, then starts the client and asks
		// for a fix.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		option.setScanSpan(500);
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
	}

	/**
	 * Always stores the address and "lat,lng", so lat 31.2 and lng 121.4 give "31.2,121.4". In
	 * fill mode with a non-empty address it writes the address into every pending component and
	 * into the named component, whose saved field becomes address + LOCATION_SEPARATOR + latLng
	 * when both coordinates are present.
	 */
	public static void updateLocation(String fieldName, String formattedAddress, String lat, String lng) {
		locationAddress = formattedAddress;
		latLng = lat + "," + lng;

		// 自动定位不做处理
		if (!locationAutoFill && formattedAddress != null && !formattedAddress.equals("")) {
			// 更新所有自动定位控件并填充
			for (int i = 0; i < pendingLocationComponents.size(); i++) {
				pendingLocationComponents.get(i).getEditText().setText(formattedAddress);
				pendingLocationComponents.get(i).getInputSaveField().setText(formattedAddress);
				pendingLocationComponents.get(i).getEditText().setFocusable(false);
			}

			locationComponents.get(fieldName).getEditText().setText(formattedAddress);
			locationComponents.get(fieldName).getInputSaveField().setText(formattedAddress);
			if(lat != "" && lat != null && lng != "" && lng != null) {
				locationComponents.get(fieldName).getInputSaveField().setText(formattedAddress + FileDownloader.LOCATION_SEPARATOR + latLng);
				locationComponents.get(fieldName).getInputLatLngField().setText(latLng);
			}
		}
	}

	/**
	 * Chooses the widget class from the type string, ignoring case. Several contact-like types
	 * share TextComponent, percent uses NumberComponent, TextArea defaults to 3 rows, and
	 * DatePicker reads the static pageStatus. An unknown type returns null, and callers then skip
	 * the cell.
	 */
	public static MobileBaseLayoutComponent createComponent(Context context, CustomizableLayoutField field, Cell cell, String fieldType,
			String fieldName, String fieldLabel, boolean readOnly, boolean required, String data, ScrollView scrollView) {
		MobileBaseLayoutComponent component=null;
		if("Text".equalsIgnoreCase(fieldType)){
			component=new TextComponent(context, cell.getEntity(), fieldName, fieldLabel,readOnly,required,data);
		}else if("mobilephone".equalsIgnoreCase(fieldType) || "phone".equalsIgnoreCase(fieldType) || "qq".equalsIgnoreCase(fieldType)||
				"weibo".equalsIgnoreCase(fieldType) || "wechat".equalsIgnoreCase(fieldType) || "url".equalsIgnoreCase(fieldType) || "email".equalsIgnoreCase(fieldType)
				||"autonumber".equalsIgnoreCase(fieldType)){
			component=new TextComponent(context, cell.getEntity(), fieldName, fieldLabel,fieldType,readOnly,required,data);
		}else if("TextArea".equalsIgnoreCase(fieldType)){
			int rows = cell.getRows() > 0 ? cell.getRows() : 3;
			component=new TextAreaComponent(context,cell.getEntity(),fieldName,fieldLabel,rows,readOnly,required,data);
		}else if("Number".equalsIgnoreCase(fieldType)){
			component=new NumberComponent(context,cell.getEntity(),fieldName,fieldLabel,readOnly,required,data);
		}else if("percent".equalsIgnoreCase(fieldType)){
			component=new NumberComponent(context,cell.getEntity(),fieldName,fieldLabel,readOnly,required,data);
		}else if("Money".equalsIgnoreCase(fieldType)){
			component=new MoneyComponent(context,cell.getEntity(),fieldName,fieldLabel,readOnly,required,data);
		}else if("Multi".equalsIgnoreCase(fieldType)){
			List<Option> optionItems=field.getOptionItems();
			component=new MultiOptionComponent(context,cell.getEntity(),fieldName,fieldLabel,optionItems,readOnly,required,data);
		}else if("PickList".equalsIgnoreCase(fieldType)){
			List<PickListEntry> listEntries=field.getListEntries();
			component=new PickListComponent(context,cell.getEntity(),fieldName,fieldLabel,listEntries,readOnly,required,data);
		}else if("DatePicker".equalsIgnoreCase(fieldType)){
			String dateType = field.getDateType();
			component=new DatePickerComponent(context,cell.getEntity(),fieldName,fieldLabel,cell.getLength(),dateType,readOnly,required,data, pageStatus);
		}else if("Bool".equalsIgnoreCase(fieldType) || "Boolean".equalsIgnoreCase(fieldType)){
			component=new BooleanComponent(context,cell.getEntity(),fieldName,fieldLabel,readOnly,required,data);
		}else if("Lookup".equalsIgnoreCase(fieldType)){
			String lookupEntity=field.getLookupEntity();
			String showFields=field.getLookupShowFields();
			component=new LookupComponent(context,cell.getEntity(),fieldName,fieldLabel,lookupEntity,showFields,readOnly,required,data);
		}else if("referencelist".equalsIgnoreCase(fieldType)){
			String lookupEntity=field.getLookupEntity();
			String showFields=field.getLookupShowFields();
			component=new LookupMultipleComponent(context,cell.getEntity(),fieldName,fieldLabel,lookupEntity,showFields,readOnly,required,data);
		}else if("Picture".equalsIgnoreCase(fieldType)){
			component=new PictureComponent(context,cell.getEntity(),fieldName,fieldLabel,cell.getPictures(),cell.isAllowPhotograph(),cell.isAllowUpload(),readOnly,required,scrollView,data);
		}else if("Location".equalsIgnoreCase(fieldType)){
			component=new LocationComponent(context, cell.getEntity(), fieldName, fieldLabel, cell.isAutoLocation(), readOnly, required, data);
		}else if("attachment".equalsIgnoreCase(fieldType)){
			component=new AttachmentComponent(context, cell.getEntity(), fieldName, fieldLabel, cell.isAllowUpload(), readOnly, required, scrollView, data);
		}

		return component;
	}

	/**
	 * Applies a default only when data is empty, a default exists, the page is NEWPAGE and the
	 * default is not "undefined". Dates turn $NOW$ into the current time formatted by cell length
	 * 1 to 6, or cut a literal to the matching prefix, so length 3 keeps 10 characters. Other
	 * types take the matching field's own default instead of the cell's.
	 */
	private static String resolveDefaultValue(Cell cell, String defaultValue, String data, String pageStatus,
			List<CustomizableLayoutField> fields2, String fieldName) {
		// 通过配置赋默认值
		// 通过指定字段赋默认值
		if (StringUtils.isEmpty(data) && !StringUtils.isEmpty(defaultValue)) {
			if ("NEWPAGE".equalsIgnoreCase(pageStatus)) {
				if (!"undefined".equals(defaultValue)) {
					if (cell.getType().equalsIgnoreCase("date") || cell.getType().equalsIgnoreCase("datetime")) {
						if (defaultValue.equalsIgnoreCase("$NOW$")) {
							if(cell.getLength() == 1) {
								defaultValue = DateUtils2.formatYear(new Date());
							} else if(cell.getLength() == 2) {
								defaultValue = DateUtils2.formatYearMonth(new Date());
							} else if(cell.getLength() == 3) {
								defaultValue = DateUtils2.formatDate(new Date());
							} else if(cell.getLength() == 4) {
								defaultValue = DateUtils2.formatDateHour(new Date());
							} else if(cell.getLength() == 5) {
								defaultValue = DateUtils2.formatDateHourMinute(new Date());
							} else if(cell.getLength() == 6) {
								defaultValue = DateUtils2.formatDateTime(new Date());
							}

						} else {
							if (cell.getLength() == 1) {// 年
								if (defaultValue.length() > 4) {
									defaultValue = defaultValue.substring(0, 4);
								}
							} else if (cell.getLength() == 2) {// 年月
								if (defaultValue.length() > 7) {
									defaultValue = defaultValue.substring(0, 7);
								}
							} else if (cell.getLength() == 3) {// 年月日
								if (defaultValue.length() > 10) {
									defaultValue = defaultValue.substring(0, 10);
								}
							} else if (cell.getLength() == 4) {// 年月日时
								if (defaultValue.length() > 13) {
									defaultValue = defaultValue.substring(0, 13);
								}
							} else if (cell.getLength() == 5) {// 年月日时分
								if (defaultValue.length() > 16) {
									defaultValue = defaultValue.substring(0, 16);
								}
							} else if (cell.getLength() == 6) {// 年月日时分秒
								if (defaultValue.length() > 19) {
									defaultValue = defaultValue.substring(0, 19);
								}
							}
						}
					} else {
						// 对于非date, datetime,进行指定字段默认值赋值
						for(CustomizableLayoutField field : fields2) {
							if(field.getFieldName().equals(fieldName) && field.getEntityName().equals(cell.getEntity())){
								defaultValue = field.getDefaultValue();
							}
						}
					}
					data = defaultValue;
				}
			}
		}
		return data;
	}

	/**
	 * Exactly one of the two components is used, chosen by the flag; read-only components get no
	 * touch listener.
	 */
	protected void bindLookupTouch(final LookupComponent component, final LookupMultipleComponent component_, Map<String, String> fieldMapping_, boolean isMultipleFlag) {
		if(!isMultipleFlag){
			if(!component.getReadonly()){
				final String field=component.getFieldName();
				String lookupEntity=component.getLookupEntity();
				String showFields=component.getLookupShowFields();
				LookupTouchListener touchListener = new LookupTouchListener(component,component_,field,lookupEntity,showFields,fieldMapping_,isMultipleFlag);
				component.getLookupBox().setOnTouchListener(touchListener);
			}
		} else {
			if(!component_.getReadonly()){
				final String field = component_.getFieldName();
				String lookupEntity = component_.getLookupEntity();
				String showFields = component_.getLookupShowFields();
				LookupTouchListener touchListener = new LookupTouchListener(component,component_,field,lookupEntity,showFields,fieldMapping_,isMultipleFlag);
				component_.getLookupBox().setOnTouchListener(touchListener);
			}
		}
	}

	/**
	 * Read-only attachments get no add handler.
	 */
	private void bindAttachment(AttachmentComponent component) {

		if(!component.getReadonly()){
			final String field=component.getFieldName();
			final String lookupEntity=component.getLookupEntity();
			component.getAttachmentAddImg()
			.setOnClickListener(new AttachmentAddClickListener(field, lookupEntity));
		}
	}

	/**
	 * Opens the file chooser for the field it was created with.
	 */
	class AttachmentAddClickListener implements View.OnClickListener{

		private String field;

		public AttachmentAddClickListener(String field, String lookupEntity) {
			this.field=field;
		}

		@Override
		public void onClick(View v) {
			openLocalFiles(field);
		}
	}

	/**
	 * Remembers the component in currentAttachment before launching, because the 1004 result
	 * carries only a file path; request code 1.
	 */
	private void openLocalFiles(String field) {
		currentAttachment=attachmentComponents.get(field);
		Intent intent = new Intent(CustomizableLayoutActivity.this, LocalFilesActivity.class);
		intent.putExtra("attachParam", "eventAttach");
		startActivityForResult(intent, 1);
		ActivityTransitions.enter(this);
	}

	/**
	 * Read-only pictures get no add handler; the two cell permissions travel with the listener.
	 */
	protected void bindPicture(PictureComponent component, boolean allowPhotograph, boolean allowUpload) {
		if(!component.getReadonly()){
			final String field=component.getFieldName();
			final String lookupEntity=component.getLookupEntity();
			ImageView photoAddImg=component.getPhotoAddImg();
			component.getPhotoShowLay();
			component.getProgressBar();
			component.getPictureUrlField();

			photoAddImg.setOnClickListener(new PhotoAddClickListener(field, lookupEntity, allowPhotograph, allowUpload));
		}
	}

	class PhotoAddClickListener implements View.OnClickListener{

		private String field;
		private String lookupEntity;
		private boolean allowPhotograph;
		private boolean allowUpload;

		public PhotoAddClickListener(String field, String lookupEntity, boolean allowPhotograph, boolean allowUpload) {
			this.field=field;
			this.lookupEntity=lookupEntity;
			this.allowPhotograph = allowPhotograph;
			this.allowUpload = allowUpload;
		}

		@Override
		public void onClick(View v) {
			// Both permissions show a choice menu, one permission opens that source directly, and
			// neither shows a toast.
			if(allowPhotograph && allowUpload){
				showPhotoOptions(v, field);
			}else if(!allowPhotograph && allowUpload){
				openPhotoGallery(field);
			}else if(allowPhotograph && !allowUpload){
				openCamera(field);
			}else{
				ToastUtils.show(CustomizableLayoutActivity.this, "当前无权限上传照片操作");
			}
		}
	}

	/**
	 * Matches the tapped option by comparing its text with the string resources.
	 */
	private void showPhotoOptions(View v, final String field) {
		photoOptions=new ArrayList<String>();
		photoOptions.add(getString(R.string.event_activity_upload_localpic));
		photoOptions.add(getString(R.string.event_activity_upload_take_pic));
		QuickActionPopup.show(v.getContext(), v, photoOptions, null, new com.popup.menu.listener.ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String option=photoOptions.get(position);
				if(option.equals(getString(R.string.event_activity_upload_localpic))){
					openPhotoGallery(field);
				}else if(option.equals(getString(R.string.event_activity_upload_take_pic))){
					openCamera(field);
				}
			}
		});
	}

	/**
	 * Sends the field's current photo list and buffer so the chooser can show existing photos; the
	 * result comes back under the field's gallery request code.
	 */
	private void openPhotoGallery(String field) {
		ArrayList<String> empty=new ArrayList<String>();
		String photobuff="";
		if(photoBuffers.containsKey(field)){
			photobuff=photoBuffers.get(field).toString();
		}

		Intent intent=new Intent();
		intent.setClass(CustomizableLayoutActivity.this, EventImgFileListActivity.class);
		intent.putStringArrayListExtra("photolists", photoLists.containsKey(field) ? photoLists.get(field) : empty);
		intent.putExtra("photobuffer", photobuff);
		startActivityForResult(intent, pictureRequestCodes.get(field));
	}

	/**
	 * Inserts an empty MediaStore image row for the camera to write into, keeps its URI in
	 * imageUri, and uses the field's camera request code.
	 */
	private void openCamera(String field) {
		imageUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		this.startActivityForResult(intent, cameraRequestCodes.get(field));
	}

	/**
	 * Static read-only loader that uses no instance state apart from the static pageStatus, which
	 * it sets to READONLYPAGE. On an error response it passes the server message, or a local
	 * string for one particular message, to errorCallback, so that must not be null; it then
	 * finishes the context, which must be an Activity.
	 */
	public static void showReadOnlyPage(final Context context, final String entityName, String entityId, final ViewCallback callback,
			final JsonEntityCallback jsonCallback,final FieldDecorator fieldDecorator, final ErrorCallback errorCallback) {
		RequestParams params=new RequestParams();
		params.put("entityName", entityName);
		params.put("entityId", entityId);

		HttpUtils.post("mobileApp/queryCustomizableLayout", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				Log.d("response:", response);

				if(!JsonUtils.isValid(response)){
					ToastUtils.show(context, R.string.backend_has_been_settings_layout);
				}else if(JsonUtils.isError(response)){
					String errorMessage = JsonUtils.getErrorMessage(response);
					if (!"请求数据失败".equals(errorMessage)) {
						errorCallback.onError(errorMessage);
					} else {
						errorCallback.onError(context.getString(R.string.backend_has_been_settings_layout));
					}
					((Activity) context).finish();
					DialogUtils.dismissLoadingDialog();
				} else {
					pageStatus="READONLYPAGE";
					CustomizableLayoutJsonEntity jsonEntity=JsonUtils.parseLayoutEntity(response);

					View view=buildReadOnlyView(context, entityId, jsonEntity, fieldDecorator);
					if(callback != null){
						callback.onViewReady(view);
					}
					if(jsonCallback != null){
						jsonCallback.onEntityLoaded(jsonEntity);
					}
				}
			}
		});
	}

	/**
	 * Builds a separate read-only tree from the response: one header and content block per
	 * section, then, for a main entity with a detail entity, an asynchronously loaded detail list
	 * appended to the root.
	 */
	private static View buildReadOnlyView(final Context context,final String mainIdValue,CustomizableLayoutJsonEntity jsonEntity, final FieldDecorator fieldDecorator) {

		ScrollView scrollView=new ScrollView(context);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		scrollView.setBackgroundColor(0xffffffff);

		final LinearLayout rootLayout=new LinearLayout(context);
		LinearLayout.LayoutParams rootParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(0xffffffff);

		Map<String, String> jsonData=jsonEntity.getData();
		List<CustomizableLayoutField> jsonFields=jsonEntity.getFields();
		if(jsonFields != null){
			LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerParams.topMargin=DensityUtils.dipToPx(context, 15.0f);
			int labelCount=0;
			List<CustomizableLayoutSection> jsonLayoutSections=jsonEntity.getLayout().getSections();
			for(CustomizableLayoutSection jsonLayoutSection:jsonLayoutSections){
				String sectionTitle=jsonLayoutSection.getTitle();
				final LinearLayout sectionContent=new LinearLayout(context);
				sectionContent.setLayoutParams(rootParams);
				sectionContent.setOrientation(LinearLayout.VERTICAL);
				sectionContent.setBackgroundColor(0xffffffff);
				if(sectionTitle != null){
					View sectionHeader=LayoutInflater.from(context).inflate(R.layout.editable_activity_section_header, null);
					TextView labelView=(TextView)sectionHeader.findViewById(R.id.section_label_tv);
					labelView.setText(sectionTitle);
					// The first titled section keeps its own layout params; later headers get a
					// 15dp top margin.
					if(labelCount != 0){
						sectionHeader.setLayoutParams(headerParams);
					}
					labelCount++;
					final GoogleIconTextView iconView = (GoogleIconTextView)sectionHeader.findViewById(R.id.section_header_right_icon);
					boolean isSpread = false;
					String isSpreadSec = jsonLayoutSection.getIsSpread();
					if(isSpreadSec == null || "false".equals(isSpreadSec)){
						isSpread = false;
					}else {
						isSpread = true;
					}
					if(!isSpread){
						iconView.setIconValue("E313");
					}else{
						sectionContent.setVisibility(View.GONE);
					}
					sectionHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (sectionContent.getVisibility() == View.GONE) {
								sectionContent.setVisibility(View.VISIBLE);
								iconView.setIconValue("E313");
							} else {
								sectionContent.setVisibility(View.GONE);
								iconView.setIconValue("E315");
							}
						}
					});
					rootLayout.addView(sectionHeader);
				}
				List<Cell> cells = jsonLayoutSection.obtainCells();
				for (Cell cell : cells) {
					CustomizableLayoutField jsonField=findField(jsonFields,cell);
					// Only readable fields with non-blank data get a row; PickList data comes from
					// the -value key.
					if(jsonField.isReadable()){
						String name=jsonField.getFieldName();
						String type=jsonField.getFieldType();
						String label=jsonField.getDisplayLabel();
						String data = "";
						if ("PickList".equalsIgnoreCase(type)) {
							data = jsonData.containsKey(name + "-value") ? jsonData.get(name + "-value") : "";
						} else {
							data = jsonData.containsKey(name) ? jsonData.get(name) : "";
						}
						if(data != null && !"".equals(data.trim())){
							boolean readOnly=true;
							boolean required=false;
							MobileBaseLayoutComponent component=createComponent(context, jsonField, cell, type, name, label, readOnly, required, data, scrollView);
							if(component != null){
								// Values are filled before the decorator runs, so the decorator
								// sees a populated view.
								fillComponent(component,name,type,data, jsonEntity.getIdFieldName(),jsonData);
								if(fieldDecorator != null){
									fieldDecorator.decorateField(context, (LinearLayout)component.getView(), jsonField, jsonData);
								}
								sectionContent.addView(component.getView());
								TextView divider=new TextView(context);
								divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
								divider.setBackgroundColor(0xffe2e2e3);
								sectionContent.addView(divider);
							}
						}
					}
				}
				rootLayout.addView(sectionContent);
			}
		}

		// 加载只读明细列表
		CustomizableLayout layout = jsonEntity.getLayout();
		if(layout != null && layout.isMainEntity() && !TextUtils.isEmpty(layout.getDetailEntityName())) {
			loadDetailList(context,rootLayout,jsonEntity.getEntityName(),jsonEntity.getData().get(jsonEntity.getIdFieldName()),jsonEntity.getIdFieldName(),jsonEntity.getLayout().getDetailEntityName(),
					mainIdValue,false);
		}

		scrollView.addView(rootLayout);

		return scrollView;
	}

	/**
	 * 加载只读明细列表
	 */
	protected static void loadDetailList(final Context context, final LinearLayout contentLayout, final String masterEntityName, final String masterIdValue, final String masterIdName,
			final String entityName,String masterDetailId, final boolean isShowMasterName) {
		RequestParams params=new RequestParams();
		params.put("entityName", entityName);
		params.put("criteria", String.format("$masterDetailId$='%s'", masterDetailId));
		params.put("firstResult", "0");
		params.put("maxResults", "99999");

		HttpUtils.post("mobileApp/queryCustomizableListView", params, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				LogUtils.log("response:", response);

				if(!JsonUtils.isValid(response)){
					ToastUtils.show(context, R.string.backend_data_request_fail);
				}else{
					if(JsonUtils.isError(response)){
						ToastUtils.show(context, R.string.backend_data_request_fail);
					}else{
						if (JsonUtils.hasKey(response,"layoutError")) {
							ToastUtils.show(context, "请检查明细布局是否设置");
						}else{
							final CustomizableListViewJsonEntity listViewEntity = JsonUtils.parseListViewEntity(response);
							// Tapping a row opens its single detail view with request code 9999;
							// context must be an Activity.
							ItemClickListener itemClickListener = new ItemClickListener() {
								@Override
								public void onItemClick(View view, Map<String, String> dataMap) {
									//当点击的是详情
									String detailIdName=listViewEntity.getIdFieldName();
									Intent intent = new Intent(context, GenericSingleDetailActivity.class);
									intent.putExtra("detailEntityName", listViewEntity.getEntityName());
									intent.putExtra("detailIdValue", dataMap.get(detailIdName));
									intent.putExtra("mainEntityName", masterEntityName);
									intent.putExtra("mainIdValue", masterIdValue);
									intent.putExtra("mainIdFieldName", masterIdName);
									((Activity) context).startActivityForResult(intent, 9999);
								}
							};
							// Field names are shown in rows only when the section's
							// isShowFieldName is the string "true".
							boolean headerVisible = "true".equals(listViewEntity.getSection().getIsShowFieldName());
							CustomizableListViewAdapter adapter = new CustomizableListViewAdapter(context, listViewEntity, itemClickListener, null,false,headerVisible);

							LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							headerParams.topMargin=DensityUtils.dipToPx(context, 15.0f);

							View sectionHeader = LayoutInflater.from(context).inflate(R.layout.editable_activity_section_header, null);
							TextView labelView = (TextView) sectionHeader.findViewById(R.id.section_label_tv);
							labelView.setText(listViewEntity.getEntityLabel());
							sectionHeader.setLayoutParams(headerParams);

							final GoogleIconTextView iconView=(GoogleIconTextView)sectionHeader.findViewById(R.id.section_header_right_icon);
							sectionHeader.setTag("detailSectionHeader");

							// NoScrollListView is used because this list sits inside the outer
							// scroll view.
							final ListView listView = new NoScrollListView(context);
							listView.setDividerHeight(DensityUtils.dipToPx(context, 8.0f));
							listView.setPadding(DensityUtils.dipToPx(context, 4.0f), 0, DensityUtils.dipToPx(context, 4.0f), 0);
							listView.setDivider(null);
							listView.setAdapter(adapter);

							boolean isSpread = false;
							String isSpreadSec = listViewEntity.getSection().getIsSpread();
							if(isSpreadSec == null || "false".equals(isSpreadSec)){
								isSpread = false;
							}else {
								isSpread = true;
							}
							if(!isSpread){
								iconView.setIconValue("E313");
							}else{
								listView.setVisibility(View.GONE);
							}
							sectionHeader.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (listView.getVisibility() == View.GONE) {
										listView.setVisibility(View.VISIBLE);
										iconView.setIconValue("E313");
									} else {
										listView.setVisibility(View.GONE);
										iconView.setIconValue("E315");
									}
								}
							});
							contentLayout.addView(sectionHeader);
							contentLayout.addView(listView);
						}
					}
				}
			}
		});
	}

	/**
	 * Sets the raw value, then per type: a lookup takes its id from -value, a picture calls
	 * setIdValue once per SEPARATOR_REGEX piece, an attachment gets its stored value and the
	 * record id, and a location is split into address and coordinates.
	 */
	public static void fillComponent(MobileBaseLayoutComponent component,String field,String type,String data, String idFieldName, Map<String, String> jsonData) {

		if(component != null){
			component.setValue(data);
			if("Lookup".equalsIgnoreCase(type)){
				String idValue = jsonData.containsKey(field + "-value") ? jsonData.get(field + "-value") : "";
				((LookupComponent)component).setIdValue(idValue);
			}else if("Picture".equalsIgnoreCase(type)){
				String[] photos=data.split(FileDownloader.SEPARATOR_REGEX);

				for (int i=0;i<photos.length;i++) {
					((PictureComponent)component).setIdValue(photos[i]);
				}
			}else if("attachment".equals(type)){

				String value=jsonData.get(component.getFieldName());
				String pid=jsonData.get(idFieldName);

				if(value != null && !"".equals(value)){
					((AttachmentComponent)component).setValue(value);
					((AttachmentComponent)component).setIdValue(pid, false);
				}

			}
			else if("Location".equalsIgnoreCase(type)){
				String[] locationResult = data.split(FileDownloader.LOCATION_SPLIT_REGEX);
				((LocationComponent)component).setInputValue(locationResult[0]);
				if(locationResult.length > 1){
					((LocationComponent)component).setInputLatLngValue(locationResult[1]);
				}
			}
		}
	}


	/**
	 * Request 7001 is sent to the detail adapter; every other result is dispatched by result code,
	 * except the business-info case, which also checks its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 7001){
			if(detailAdapter != null) {
				detailAdapter.onActivityResult(requestCode, resultCode, data);
			}
		}else if(resultCode==2001){

			String fromField=data.getStringExtra("field");
			String idValue=data.getStringExtra("idValue");
			String fieldValue=data.getStringExtra("fieldValue");
			lastFieldValue = fieldValue;
			String entityName=data.getStringExtra("entityName");

			LookupComponent lc=lookupComponents.get(fromField);
			lc.setIdValue(idValue);
			lc.setValue(fieldValue);
			lc.setValueForDisplay(fieldValue);

			HashMap<String,String> backfillData = (HashMap<String,String>)data.getSerializableExtra("backfillData");
			if (readyCallback != null) {
				readyCallback.onLookupBackfill(lc, null);
			}
			if(backfillData != null && backfillData.size() > 0){
				fillBackfill(backfillData, entityName);
			}
		}else if(resultCode==2031){
			String field = data.getStringExtra("field");
			ArrayList<String> idValue = data.getStringArrayListExtra("idValue");
			ArrayList<String> fieldValue = data.getStringArrayListExtra("fieldValue");
			String entityName3 = data.getStringExtra("entityName");
			LookupMultipleComponent lmc = lookupMultipleComponents.get(field);
			String dValue= "";
			String ids = "";
			for (String id : idValue) {
				ids += id+",";
			}
			for (String dName : fieldValue) {
				dValue += dName+",";
			}
			lmc.setIdValue(ids);
			lmc.setValue(dValue);
			lmc.setValueForDisplay(dValue);

			HashMap<String,String> backfillData3 = (HashMap<String,String>)data.getSerializableExtra("backfillData");
			if (readyCallback != null) {
				readyCallback.onLookupBackfill(null, lmc);
			}
			if(backfillData3 != null && backfillData3.size() > 0){
				fillBackfill(backfillData3, entityName3);
			}
		} else if(resultCode==3201){//联系人带出创建公司
			Intent intent=new Intent(CustomizableLayoutActivity.this,AccountContactCompositeCreateActivity.class);
			intent.putExtra("pageStatus","NEWPAGE");
			intent.putExtra("fieldMapping",data.getSerializableExtra("fieldMapping"));
			if(!StringUtils.isEmpty(data.getStringExtra("searchWord"))){
				HashMap<String,String> map = new HashMap<String,String>();
				if("Account".equalsIgnoreCase(data.getStringExtra("lookupEntity"))){
					intent.putExtra("accountName",data.getStringExtra("searchWord"));
				}else{
					map.put("contactName",data.getStringExtra("searchWord"));
				}
				SerializableMap serializableMap = new SerializableMap();
				serializableMap.setMap(map);
				Bundle bundle = new Bundle();
				bundle.putSerializable("initData",serializableMap);
				intent.putExtras(bundle);
				intent.putExtra("initFormWithDataFlag","true");
			}
			intent.putExtra("fromLookupEntityACTFlag","true");
			startActivityForResult(intent, 9999);
		} else if(resultCode==3202){//联系人带出创建公司返回
			fillAccountBackfill(data);
		} else if(resultCode==1112) {
			for(String field : pictureRequestCodes.keySet()){
				if(pictureRequestCodes.get(field) == requestCode){
					PictureComponent pictureComponent=pictureComponents.get(field);

					ArrayList<String> files=data.getStringArrayListExtra("files");
					boolean isOriginal =data.getBooleanExtra("isOriginal", false);
					if(files.size() > 0){
						pictureComponent.setClearDataSourceList();
						pictureComponent.getPhotoShowLay().setVisibility(View.VISIBLE);
						for (String file : files) {
							if(file != null && !"".equals(file)){
								if (new File(file).exists()) {
									int fileLength=Long.valueOf(new File(file).length()).intValue();
									if (isOriginal || file.contains("/IM/picFile")) {
										uploadFile(field, file, "photo", true, fileLength,-1);
									} else {
										final String field_=field;
										final int fileLength_=fileLength;
										ImageUtils.compress(file, new File(file).getName(), new ImageUtils.BitmapCallback(){

											@Override
											public void onCompressed(String imagePath) {
												uploadFile(field_, imagePath, "photo", true, fileLength_,-1);
											}
										});
									}
								} else {
									if (!file.endsWith(FileDownloader.SEPARATOR)) {
										String path = file + FileDownloader.SEPARATOR;
									}
									if (file.contains(FileDownloader.SEPARATOR)) {
										String[] photos=file.split(FileDownloader.SEPARATOR_REGEX);
										for (int i=0;i<photos.length;i++) {
											pictureComponent.addPhotoToContainer(pictureComponent.getDragPhotoLayout(), photos[i], "fileUri");
										}
									} else {
										pictureComponent.addPhotoToContainer(pictureComponent.getDragPhotoLayout(), file, "fileUri");
									}
								}
							}
						}
					}

				}
			}
		} else if(resultCode==1004){
			String filePath=data.getStringExtra("filepath");
			if(filePath != null && !"".equals(filePath)){
				if(currentAttachment.getInitAttachmentList().contains(filePath)) {
					ToastUtils.show(CustomizableLayoutActivity.this, R.string.attach_is_repeat_upload);
				}else{
					File file = new File(filePath);
					if (file.length()<(50*1024*1024)) {
						if (file.length() < 1) {
							ToastUtils.show(CustomizableLayoutActivity.this, R.string.not_upload_an_empty_file);
						} else {
							int fileLength = Long.valueOf(file.length()).intValue();
							currentAttachment.addAttachToContainer(filePath,fileLength+"","localFilePath");
							if(currentAttachment.getInitAttachmentList().size() == 3){
								currentAttachment.getAttachmentAddImg().setVisibility(View.GONE);
							}
						}
					} else {
						ToastUtils.show(CustomizableLayoutActivity.this, R.string.file_size_is_not_greater_than_50MB);
					}
				}
			}
		} else if(resultCode==2005){// 标签返回结果
			for(MobileBaseLayoutComponent component : components) {
				if("tags".equals(component.getFieldName()) && component.getEntityName().equals(data.getStringExtra("entityName"))){
					component.setValue(data.getStringExtra("tags"));
				}
			}
		} else if(resultCode==RESULT_OK) {
			for(String field : cameraRequestCodes.keySet()){
				if(cameraRequestCodes.get(field) == requestCode){
					Cursor cursor=this.getContentResolver().query(imageUri, null, null, null, null);
					cursor.moveToFirst();
					String fileName = cursor.getString(1);
					if(fileName != null && !"".equals(fileName)){
						int fileLength=Long.valueOf(new File(fileName).length()).intValue();
						uploadFile(field, fileName, "photo", true, fileLength,-1);
					}
				}
			}
		} else if (requestCode ==10003 && resultCode==10004) {//工商
			String businessResponse=data.getStringExtra("businessResponse");
			applyBusinessInfo(businessResponse);
		}
	}

	/**
	 * The mappings entries pair a business key with a form field name, and the layout entries pair
	 * a business name with a value. A mapping from key K to accountName plus a layout entry named
	 * K copies that entry's value into the Account accountName component; location components get
	 * it as input text.
	 */
	private void applyBusinessInfo(String response) {
		String mappingsStr=JsonUtils.getValue(response, "mappings");
		String layoutStr=JsonUtils.getValue(response, "layout");

		List<HashMap<String, String>> mappings=JsonUtils.fromJson(mappingsStr, new TypeToken<List<HashMap<String,String>>>() {
		});
		List<HashMap<String, String>> mappingFields=JsonUtils.fromJson(layoutStr, new TypeToken<List<HashMap<String,String>>>() {
		});

		for (MobileBaseLayoutComponent obj : components) {
			for (HashMap<String, String> map: mappings) {
				String businessStr=map.get("key");
				if (map.get("value").equals(obj.getFieldName()) && "Account".equals(obj.getEntityName())) {
					for (HashMap<String,String> hashMap :mappingFields) {
						if (hashMap.get("name").equals(businessStr)) {
							String value=hashMap.get("value");
							if (obj instanceof LocationComponent) {
								((LocationComponent)obj).setInputValue(value);
								continue;
							}
							obj.setValue(value);
						}
					}
				}
			}
		}

	}


	/**
	 * Uploads a file for a picture field. On success the URL is appended to the field's buffer and
	 * drawn; on failure the progress bar hides. Either way the upload status flag is set back to
	 * true, and the one-time toast is shown if it has not appeared yet.
	 */
	private void uploadFile(final String field,String fileUrl,final String type,boolean isImage,int fileLength,int optTag) {
		uploadStatus.put("fileName", false);

		final PictureComponent pictureComponent=pictureComponents.get(field);
		FileDownloader.upload(CustomizableLayoutActivity.this, fileUrl, new UploadSuccessListener() {
			@Override
			public void onSuccess(String fileName, String fileUrl) {
				if(type.equals("photo")){
					appendPhotoUrl(pictureComponent.getPhotoShowLay(), fileUrl,pictureComponent);
					pictureComponent.addPhotoToContainer(pictureComponent.getDragPhotoLayout(), fileUrl, "fileUri");

				}
				if(uploadToastShown){
					ToastUtils.show(CustomizableLayoutActivity.this, getString(R.string.upload_success));
					uploadToastShown = false;
				}
				uploadStatus.put("fileName", true);
			}
		},new DownloadFailureCallback() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				pictureComponent.getProgressBar().setVisibility(View.GONE);
				if(uploadToastShown){
					ToastUtils.show(CustomizableLayoutActivity.this, getString(R.string.upload_fail));
					uploadToastShown = false;
				}
				uploadStatus.put("fileName", true);
			}
		},new UploadProgressListener() {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Percentage from byte counts, so 512 of 2048 bytes gives 25.
				int progressValue=bytesWritten * 100 / totalSize;
				updateUploadProgress(progressValue,totalSize,pictureComponent);
			}
		},isImage,fileLength,optTag);
	}

	/**
	 * Adds the URL followed by SEPARATOR to the field's buffer and sets the whole buffer as the
	 * component value, so after u1 and u2 the value is u1, SEPARATOR, u2, SEPARATOR.
	 */
	private void appendPhotoUrl(final LinearLayout photoShowLay, final String photoUrl,PictureComponent pc) {
		String field=pc.getFieldName();
		if (photoUrl != null && !photoUrl.equals("")) {
			photoShowLay.setVisibility(View.VISIBLE);
			pc.getProgressBar().setVisibility(View.GONE);
			StringBuffer sb=new StringBuffer();
			ArrayList<String> photoList=new ArrayList<String>();
			if(photoBuffers.containsKey(field)){
				sb.append(photoBuffers.get(field));
			}
			sb.append(photoUrl + FileDownloader.SEPARATOR);
			if(photoLists.containsKey(field)){
				photoList=photoLists.get(field);
			}
			photoList.add(photoUrl);
			pc.setValue(sb.toString());

			photoBuffers.put(field, sb);
			photoLists.put(field, photoList);
		}
	}

	/**
	 * Shows the bar with a maximum of 100 at the given percentage, but only when the percentage is
	 * below totalSize.
	 */
	public void updateUploadProgress(final int progressValue,int totalSize, final PictureComponent pictureComponent) {
		if (progressValue < totalSize) {
			pictureComponent.getProgressBar().setMax(100);
			pictureComponent.getProgressBar().setVisibility(View.VISIBLE);
			pictureComponent.getProgressBar().setProgress(progressValue);
		}
	}

	/**
	 * Copies mapped values into components whose field appears in the map and whose entity equals
	 * the picker's entity. Lookups with a blank -value id are cleared; PickList and Boolean take
	 * their value from -value and their shown text from the plain key.
	 */
	private void fillBackfill(HashMap<String,String> backfillData, String entityName) {
		for (MobileBaseLayoutComponent obj : components) {
			if (backfillData.containsKey(obj.getFieldName()) && entityName.equals(obj.getEntityName())) {
				if (obj instanceof LookupComponent) {
					LookupComponent lc = (LookupComponent) obj;
					String idValue = backfillData.get(obj.getFieldName()+"-value");
					if (idValue == null || "".equals(idValue.trim())) {
						lc.setValue("");
						lc.setIdValue("");
						lc.setValueForDisplay("");
					} else {
						lc.setValue(backfillData.get(obj.getFieldName()));
						lc.setIdValue(idValue);
						obj.setValueForDisplay(backfillData.get(obj.getFieldName()));
					}
				} else if (obj instanceof LookupMultipleComponent) {
					LookupMultipleComponent lmc = (LookupMultipleComponent) obj;
					String idValue = backfillData.get(obj.getFieldName() + "-value");
					if (idValue == null || "".equals(idValue.trim())) {
						lmc.setValue("");
						lmc.setIdValue("");
						lmc.setValueForDisplay("");
					} else {
						lmc.setValue(backfillData.get(obj.getFieldName()));
						lmc.setIdValue(idValue);
						obj.setValueForDisplay(backfillData.get(obj.getFieldName()));
					}
				} else if (obj instanceof PickListComponent) {
					obj.setValue(backfillData.get(obj.getFieldName() + "-value"));
					obj.setValueForDisplay(backfillData.get(obj.getFieldName()));
				} else if (obj instanceof BooleanComponent) {
					obj.setValue(backfillData.get(obj.getFieldName() + "-value"));
					obj.setValueForDisplay(backfillData.get(obj.getFieldName()));
				} else if (obj instanceof LocationComponent) {
					((LocationComponent) obj).setInputValue(backfillData.get(obj.getFieldName()));
				} else {
					obj.setValue(backfillData.get(obj.getFieldName()));
				}
			}
		}
	}

	/**
	 * Fills every lookup that points at Contact from contactId and contactName, and every lookup
	 * that points at Account from accountId and accountName; a missing id clears the lookup.
	 */
	private void fillAccountBackfill(Intent data) {
		HashMap<String,String> backfillData2 = (HashMap<String,String>)data.getSerializableExtra("backfillData");
		for (MobileBaseLayoutComponent obj : components) {
			if (obj instanceof LookupComponent && "Contact".equalsIgnoreCase(((LookupComponent) obj).getLookupEntity())) {
				LookupComponent lmc = (LookupComponent) obj;
				String contactId = backfillData2.get("contactId");
				if (StringUtils.isEmpty(contactId)) {
					lmc.setValue("");
					lmc.setIdValue("");
					lmc.setValueForDisplay("");
				} else {
					lmc.setValue(backfillData2.get("contactName"));
					lmc.setIdValue(contactId);
					obj.setValueForDisplay(backfillData2.get("contactName"));
				}
			} else if (obj instanceof LookupComponent && "Account".equalsIgnoreCase(((LookupComponent) obj).getLookupEntity())) {
				LookupComponent lmc = (LookupComponent) obj;
				String contactId = backfillData2.get("accountId");
				if (StringUtils.isEmpty(contactId)) {
					lmc.setValue("");
					lmc.setIdValue("");
					lmc.setValueForDisplay("");
				} else {
					lmc.setValue(backfillData2.get("accountName"));
					lmc.setIdValue(contactId);
					obj.setValueForDisplay(backfillData2.get("accountName"));
				}
			}
		}
	}

	/**
	 * Empties the view tree and the per-page collections so a load method can rebuild. Pending
	 * location entries are removed before components is cleared, because that removal matches
	 * against components.
	 */
	protected void resetForm() {
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			contentLayout = null;
			scrollView = null;
			rootLayout = null;
			addDetailButton = null;
		}
		pendingLocationComponents.removeAll(components);
		components.clear();
		lookupComponents.clear();
		lookupComponentList.clear();
		lookupMultipleComponents.clear();
		lookupMultipleList.clear();
		sectionHeaders.clear();
		sectionLayouts.clear();
		pictureComponents.clear();
		pictureList.clear();
		photoBuffers.clear();
		photoLists.clear();
		layout = null;
		fields = null;
		entityName = null;
		dataMap = null;
		headerView = null;
	}

	/**
	 * Treats a touch as a tap when, 200 ms after the press, either no move event has arrived or
	 * the last move stayed under 5 pixels on both axes. A press at (100, 40) with a move to (103,
	 * 42) opens the picker, while a move to (120, 40) does not. onTouch returns false so the
	 * view's own touch handling still runs.
	 */
	class LookupTouchListener implements View.OnTouchListener {
		private float downX;
		private float downY;
		private float upX;
		private float upY;
		private boolean pressPending = true;
		private String field;
		private String lookupEntity;
		private String showFields;
		private LookupComponent component;
		private LookupMultipleComponent component_;
		private HashMap<String, String> fieldMapping;
		private String entityName;
		private boolean isMultipleFlag;

		/**
		 * The component arguments are stored crosswise into the fields, and entityName comes from
		 * whichever component the flag selects.
		 */
		public LookupTouchListener(LookupComponent component_1,LookupMultipleComponent component, String field, String lookupEntity,
				String showFields, Map<String, String> fieldMapping_, boolean isMultipleFlag_) {
			this.field = field;
			this.lookupEntity = lookupEntity;
			this.showFields = showFields;
			this.component = component_1;
			component_ = component;
			this.fieldMapping = new HashMap<String, String>();
			if(fieldMapping_ != null){
				fieldMapping.putAll(fieldMapping_);
			}
			if(!isMultipleFlag_){
				this.entityName = component_1.getEntityName();
			}else{
				this.entityName = component.getEntityName();
			}
			this.isMultipleFlag = isMultipleFlag_;
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();

				upX = 0;
				upY = 0;
				pressPending = true;

				// 按下200ms后未移动则视为点击，打开选择页
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// pressPending is cleared here, so a single press opens at most one
						// picker.
						synchronized (CustomizableLayoutActivity.this) {
							if ((pressPending && Math.abs(downX - upX) < 5 && Math.abs(downY - upY) < 5) || (upX==0 && upY==0)) {
								pressPending = false;
								Intent intent2;
								if (!isMultipleFlag) {
									// 添加联动
									if("Subject".equals(lookupEntity) || "Area".equals(lookupEntity)){
										intent2=new Intent(v.getContext(),MultiLinkageLookupActivity.class);
									}else{
										intent2=new Intent(v.getContext(),LookupEntityListActivity.class);
									}
								} else {
									intent2=new Intent(v.getContext(),MultipleReferenceListActiviry.class);
								}
								intent2.putExtra("createNameMap", createNameMap);
								intent2.putExtra("field", field);
								intent2.putExtra("lookupEntity", lookupEntity);
								intent2.putExtra("lookupShowFields", showFields);
								intent2.putExtra("fieldMapping", fieldMapping);
								intent2.putExtra("EntityName", entityName);
								// Single lookups use request code 2000 and multiple lookups 2030,
								// and each sends its component's relation field and shown relation
								// value.
								if (!isMultipleFlag) {
									intent2.putExtra("relationField", component.getRelationField());
									intent2.putExtra("relationFieldShowValue", component.getRelationFieldShow());
									startActivityForResult(intent2, 2000);
								}else{
									intent2.putExtra("relationField", component_.getRelationField());
									intent2.putExtra("relationFieldShowValue", component_.getRelationFieldShow());
									startActivityForResult(intent2, 2030);
								}
							}
						}
					}
				}, 200);
				break;
			case MotionEvent.ACTION_MOVE:
				upX = event.getX();
				upY = event.getY();
				break;
			default:
				break;
			}
			return false;
		}

	}

	/**
	 * Must be set before the layout response arrives for onReady to be called.
	 */
	protected void setReadyCallback(LookupChangeListener readyCallback) {
		this.readyCallback = readyCallback;
	}

	public interface ErrorCallback {
		void onError(String message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Stops the location client and removes this screen's components from the static pending list
	 * so later fixes do not write into destroyed views.
	 */
	@Override
	protected void onDestroy() {
		if (locationClient != null) {
			locationClient.stop();
		}
		pendingLocationComponents.removeAll(components);
		super.onDestroy();
	}

	/**
	 * Reads the platform status bar height resource by name, in pixels.
	 */
	public int getStatusBarHeight() {
		Resources resources = this.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	/**
	 * Posted to the scroll view so it runs after pending layout passes. It restores the previous
	 * label colour, turns this label red, requests focus, and scrolls by the gap between the
	 * component's screen y and the scroll view's window y, so 900 minus 200 scrolls down 700
	 * pixels.
	 */
	private void focusComponent(final MobileBaseLayoutComponent component) {
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				if (focusedComponent != null && focusedComponent != component) {
					focusedComponent.setLabelTextColor(getResources().getColor(R.color.customizable_layout_label_color));
				}
				focusedComponent = component;
				component.setLabelTextColor(0xffff0000);
				component.requestFocus();
				int[] locations = new int[2];
				int[] rootLocations = new int[2];
				component.getView().getLocationOnScreen(locations);
				scrollView.getLocationInWindow(rootLocations);
				int distance = locations[1] - rootLocations[1];
				scrollView.smoothScrollBy(0, distance);
			}
		});
	}
}
