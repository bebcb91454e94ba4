/*
 * Shows a paged list of activity records on two tabs, finished and memo (unfinished), and builds
 * the query text sent to the server from the tab, the sort field, a category menu and a popup
 * filter panel. onAttach opens the preferences and onCreateView binds the views and tab clicks.
 * onActivityCreated restores the sort, asks the server for privileges and the nav menu (whose
 * reply starts the first load), binds the buttons and builds the filter popup, whose fields come
 * from another server call. Filter widgets are registered in per-type maps keyed by field name:
 * applyFilters turns them into clauses joined with "and", and clearFilters blanks them. Every load
 * goes through loadList, which puts baseCriteria in front, adjusts the order clause and hands
 * paging parameters to EventListLoader. Results from child screens come back through
 * onActivityResult, which switches tabs, removes a row, rebuilds the filter panel or fills lookup
 * and tag fields.
 */
package com.lordetor.android.activity.common;

import android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.emoji.EmojiManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.SelectTagActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.event.EventFilterActivity;
import com.lordetor.android.activity.crm.event.EventSearchActivity;
import com.lordetor.android.activity.crm.listview.XListView;
import com.lordetor.android.activity.crm.lookup.LookupEntityListActivity;
import com.lordetor.android.activity.dragsort.CustomAddFilterItemsActivity;
import com.lordetor.android.adapter.DynamicListViewAdapter;
import com.lordetor.android.model.CreateEventItemInfo;
import com.lordetor.android.model.CustomizableLayoutField;
import com.lordetor.android.model.DynamicListViewJsonEntity;
import com.lordetor.android.model.PickListEntry;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.DatePickerUtils;
import com.lordetor.android.utils.DensityUtils;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.quickaction.QuickActionPopup;
import com.popup.menu.listener.ItemClickListener;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses can change the entity, the base query and the title through the protected setters,
 * and can add their own view setup through the onInitView and onViewsReady hooks.
 */
public class EventListInformationFragment extends Fragment {

	private View orderByBtn;
	private TextView orderByText;

	/**
	 * Rebuilt each time the sort popup opens; the item click handler indexes into this same list,
	 * so it has to stay in step with the options the popup shows.
	 */
	private ArrayList<String> orderByOptions;
	/**
	 * Rebuilt on each tap of the category selector; the click handler reads the chosen label back
	 * from it by position.
	 */
	private ArrayList<String> menuOptions;

	/**
	 * Parsed from the nav menu reply and null until that reply arrives, so the category menu and
	 * the add button show no category entries before then.
	 */
	private List<CreateEventItemInfo> menuItems;

	/**
	 * The "ActivitySearchFields" preferences file; each key is prefixed with the company id and
	 * holds either the saved filter field list or the sort field for a tab.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private XListView listView;

	/**
	 * Both this adapter and jsonEntity are set from outside through the public setters;
	 * removeActivityById needs both of them to be non-null.
	 */
	private DynamicListViewAdapter adapter;
	private DynamicListViewJsonEntity jsonEntity;

	/** Activity owning this fragment. */
	private MainWorkActivity hostActivity;

	private View rootView;
	protected ImageView addBtn;
	protected ImageView searchBtn;

	protected LinearLayout checkLayout;

	private IconDrawable iconDrawable;

	private View filterBtn;
	private TextView filterText;

	private ImageView searchTimeBtn;

	private TextView checkText;

	private TextView titleTv;
	private ImageView backBtn;

	private PopupWindow filterPopup;
	private FrameLayout maskLayout;
	private RelativeLayout topBar;

	/**
	 * Holds the most recent request built by loadList and is replaced on every load.
	 */
	private RequestParams requestParams;

	/**
	 * Columns requested for each row, joined with "@@@" and sent unchanged as the "fieldNames"
	 * parameter.
	 */
	private String fieldNames = "contactId@@@accountId@@@location@@@content" + "@@@finished@@@createdOn@@@modifiedOn"
			+ "@@@systemTypeCode@@@principalId@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl"
			+ "@@@reminderTime@@@owningUser@@@endTime@@@beginTime"
			+ "@@@commentCount@@@sharingCount@@@todoCount@@@taskCount@@@likeCount@@@attachmentCount@@@locationData"
			+ "@@@trackProgress@@@principalId@@@tags@@@createdBy@@@reminderMinutes"
			+ "@@@accountId.shortName@@@relatedActivityId.content@@@relatedActivityId.createdBy@@@relatedActivityId"
			+ "@@@relatedActivityId.createdOn@@@relateId@@@relateRecordContent@@@relatedActivityId.systemTypeCode"
			+ "@@@relatedActivityId.owningUser@@@systemTypeCode@@@owningUser@@@goldRewardCount@@@freshType";

	/** Target entity for API calls. */
	private String entityName = "Activity";

	private boolean filterActive = false;

	/** Fixed query base always put before the other criteria. */
	private String baseCriteria = "(systemTypeCode {not in (3,4,5,6)})";

	private boolean canCreate;
	private boolean canRead;
	private boolean canWrite;
	private boolean canDelete;
	private boolean canShare;

	/**
	 * Offset of the first row for a normal load. In append mode it is used instead to work out how
	 * many rows to fetch again, starting from row 0.
	 */
	private int pageOffset = 0;
	private int pageSize = 20;

	/** Default criteria when finished tab selected. */
	private String finishedCriteria = " (finished = 1) order by modifiedOn desc ";

	/** Default criteria when memo tab selected. */
	private String memoCriteria = " (finished = 0) order by modifiedOn desc ";

	/**
	 * When this is "connect" and weekAccountFlag is set, the finish tab uses the "this week"
	 * query. It is filled from the fragment arguments or by picking that menu entry, and is
	 * cleared on any other menu choice.
	 */
	private String createdType = "";
	private boolean weekAccountFlag = false;

	/**
	 * Category filter: 0 means no category, and any other value adds a systemTypeCode clause in
	 * buildCriteria and refreshByCategory.
	 */
	private int systemTypeCode = 0;
	/**
	 * The current sort column: modifiedOn, createdOn, beginTime or endTime. It is restored per tab
	 * from preferences.
	 */
	private String orderBy = "modifiedOn";

	private TextView finishUnderline;
	private TextView memoUnderline;

	private boolean flagL = false;
	private boolean flagM = false;
	private boolean flagN = false;

	/** selection tag in filter page */
	private boolean checkedState = false;

	private RelativeLayout finishTab;
	private RelativeLayout memoTab;
	private String filterSummary = "";

	private int[] selectionCounts = { 0, 0, 0, 0 };

	private boolean pendingRefresh = false;

	/** Tab identifier: "finish" vs "memo". */
	private String tabType = "finish";

	/** Last executed query string. */
	private String lastCriteria = "";

	/**
	 * The joined filter clauses from the last successful applyFilters. buildCriteria puts them in
	 * front so that a later sort change keeps the filter; the clear button and resetFilters empty
	 * it.
	 */
	private String extraCriteria = "";

	private LinearLayout filterContent;

	private RelativeLayout clearBtn;
	private RelativeLayout cancelBtn;
	private RelativeLayout sureBtn;
	private RelativeLayout addFilterItems;

	/**
	 * The full field list from the server. selectedFields are the fields shown in the panel and
	 * unselectedFields are the rest; both are handed to the add-items screen.
	 */
	private ArrayList<CustomizableLayoutField> searchFields;
	private ArrayList<CustomizableLayoutField> selectedFields = new ArrayList<CustomizableLayoutField>();

	private ArrayList<CustomizableLayoutField> unselectedFields = new ArrayList<CustomizableLayoutField>();

	/**
	 * For each picklist field, the set of clauses such as "(status =2)" for ticked options;
	 * applyFilters joins each set with "or".
	 */
	private Map<String, Set<String>> checkedValues = new HashMap<String, Set<String>>();
	/**
	 * For each picklist field, a map from option index to ticked state; it decides which icon a
	 * tap shows next.
	 */
	private Map<String, Map<Integer, Boolean>> pickListChecked = new HashMap<String, Map<Integer, Boolean>>();
	/**
	 * Free-text inputs by field name; applyFilters reads them as "like" clauses and clearFilters
	 * blanks them. The date, number and lookup maps below work the same way for their field types.
	 */
	private Map<String, EditText> textFilters = new HashMap<String, EditText>();
	private Map<String, LinearLayout> pickListLayouts = new HashMap<String, LinearLayout>();
	private Map<String, EditText> dateFromFilters = new HashMap<String, EditText>();
	private Map<String, EditText> dateToFilters = new HashMap<String, EditText>();
	private Map<String, EditText> lookupFilters = new HashMap<String, EditText>();
	/**
	 * The ids of chosen lookup records by field name; the lookup input only shows a label, so the
	 * query uses these ids instead.
	 */
	private Map<String, String> lookupIds = new HashMap<String, String>();
	private Map<String, EditText> numberFromFilters = new HashMap<String, EditText>();
	private Map<String, EditText> numberToFilters = new HashMap<String, EditText>();
	/**
	 * Options for each picklist field. They are stored before the field's views are built, because
	 * the option rows and clearFilters both read them.
	 */
	private Map<String, List<PickListEntry>> pickListEntries = new HashMap<String, List<PickListEntry>>();
	private List<String> pickListNames = new ArrayList<String>();

	/**
	 * Toggles one collapsible filter section. Each header gets its own instance, so expanded state
	 * is tracked per section. The first click always shows the panel, so the panel is expected to
	 * start hidden.
	 */
	class ExpandToggleListener implements View.OnClickListener {
		private boolean expanded = false;
		private LinearLayout contentPanel;
		private ImageView arrowIcon;

		public ExpandToggleListener(LinearLayout contentPanel, ImageView arrowIcon) {
			this.contentPanel = contentPanel;
			this.arrowIcon = arrowIcon;
		}

		@Override
		public void onClick(View v) {
			if (expanded) {
				contentPanel.setVisibility(View.GONE);
				setIconDrawable(arrowIcon, Iconify.IconValue.fa_angle_down);
				expanded = false;
			} else {
				contentPanel.setVisibility(View.VISIBLE);
				setIconDrawable(arrowIcon, Iconify.IconValue.fa_angle_up);
				expanded = true;
			}
		}
	}

	/**
	 * Every request built in loadList begins with this text, so it must be set before the first
	 * load for it to apply.
	 */
	protected void setBaseCriteria(String baseCriteria) {
		this.baseCriteria = baseCriteria;
	}

	protected void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	protected void setFilterActive(boolean filterActive) {
		this.filterActive = filterActive;
	}

	protected boolean isFilterActive() {
		return filterActive;
	}

	/**
	 * titleTv is only assigned in onCreateView, so this can only be called after the view exists.
	 */
	protected void setTitle(int resId) {
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText(resId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		orderBy = getSavedOrderBy();
		updateOrderByLabel();
		loadPrivileges();
		loadNavMenu();
		bindListeners();
		initFilterPopup();
	}

	/**
	 * Hook for subclass, called after the listeners are bound.
	 */
	protected void onViewsReady() {
	}

	/**
	 * Vertical offset of the filter popup: the top bar's height plus the status bar's height, so
	 * the popup opens just below the bar. For example, 48 + 25 gives 73 px.
	 */
	private int popupYOffset;

	private void initFilterPopup() {

		// An UNSPECIFIED spec of size 0 lets the top bar report its natural height before any
		// layout pass has run.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		topBar.measure(w, h);
		int topBarHeight = topBar.getMeasuredHeight();

		popupYOffset = topBarHeight + DensityUtils.getStatusBarHeight(getActivity());

		View filterView = getActivity().getLayoutInflater()
				.inflate(R.layout.generic_list_fragment_filter_activity, null);
		// Initial size is the screen width minus 100 px by the screen height below the offset; the
		// height is replaced once the mask layout has been measured.
		filterPopup = new PopupWindow(filterView, DensityUtils.getScreenWidth(getActivity()) - 100,
				DensityUtils.getScreenHeight(getActivity()) - popupYOffset);

		// A PopupWindow needs a background drawable to react to outside touches on older Android
		// versions; that is why an empty bitmap is set here.
		filterPopup.setBackgroundDrawable(new BitmapDrawable());
		filterPopup.setOutsideTouchable(true);
		filterPopup.setTouchable(true);
		filterPopup.setFocusable(true);
		filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		filterPopup.setAnimationStyle(R.style.filter_view_anim_style);

		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the full window brightness that the filter button lowered to 0.3 when
				// it showed the popup.
				WindowManager.LayoutParams lp = EventListInformationFragment.this.getActivity().getWindow()
						.getAttributes();
				lp.alpha = 1f;
				EventListInformationFragment.this.getActivity().getWindow().setAttributes(lp);
			}
		});

		filterContent = (LinearLayout) filterView.findViewById(R.id.generic_filter_activity_content);
		clearBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_clear_btn);
		cancelBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_cancel_btn);
		sureBtn = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_sure_btn);

		addFilterItems = (RelativeLayout) filterView.findViewById(R.id.generic_filter_activity_add_filter_items);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.dismiss();
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// extraCriteria is emptied before the reload so that later sort changes made
				// through buildCriteria stop applying the old filter.
				extraCriteria = "";
				clearFilters(true);
				filterPopup.dismiss();
			}
		});

		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the "this week" label while that mode is active and otherwise puts back
				// the "all" label before the filter runs.
				if (!tabType.equals("finish") || !weekAccountFlag || !"connect".equals(createdType)) {
					checkText.setText(getString(R.string.event_list_inform_all_title));
				}
				applyFilters();
			}
		});

		addFilterItems.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CustomAddFilterItemsActivity.class);
				Bundle bundle = new Bundle();
				// Both lists go to the editor screen. Its result returns under request code 1001,
				// where the panel is rebuilt and the choice is saved.
				bundle.putSerializable("searchFieldsList", (Serializable) selectedFields);
				bundle.putSerializable("noSearchFieldsList", (Serializable) unselectedFields);
				bundle.putBoolean("isAccountPage", false);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
				ActivityTransitions.enter(getActivity());
			}
		});

		// The request is asynchronous, so the panel stays empty until the server replies.
		loadSearchFields();
	}

	/**
	 * Fetches the searchable fields and splits them into shown and hidden fields. A saved
	 * "$$$"-separated list decides which fields are shown. For each saved name, the matching field
	 * is added to sf and every other field is added to ns once. Afterwards, removeAll drops any
	 * field that a later name selected. Example: saved "a$$$b" with fields [a,b,c] gives sf=[a,b]
	 * and ns=[c]. With no saved list, or an empty one, the first five fields are shown.
	 */
	private void loadSearchFields() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("entity", entityName);
		HttpUtils.post("mobileApp/getSearchFieldsInMobile", requestParams,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isError(response)) {
							return;
						}
						searchFields = JsonUtils.fromJson(response,
								new TypeToken<ArrayList<CustomizableLayoutField>>() {
								});
						if (searchFields == null) {
							return;
						}
						String items = prefs.getString(WiseApplication.getCompanyId() + "saveSearchFields", null);
						ArrayList<CustomizableLayoutField> sf = new ArrayList<CustomizableLayoutField>();
						ArrayList<CustomizableLayoutField> ns = new ArrayList<CustomizableLayoutField>();
						if (items != null && items.length() > 0) {
							// "$" is a regex metacharacter, so the separator has to be escaped for
							// split.
							String it[] = items.split("\\$\\$\\$");
							for (int i = 0; i < it.length; i++) {
								for (int pos = 0; pos < searchFields.size(); pos++) {
									if (it[i].equals(searchFields.get(pos).getFieldName())) {
										sf.add(searchFields.get(pos));
									} else {
										if (!ns.contains(searchFields.get(pos)))
											ns.add(searchFields.get(pos));
									}
								}
							}
							ns.removeAll(sf);
						} else {
							for (int i = 0; i < searchFields.size(); i++) {
								if (i > 4) {
									ns.add(searchFields.get(i));
								} else {
									sf.add(searchFields.get(i));
								}
							}
						}
						selectedFields = sf;
						unselectedFields = ns;
						buildFilterItems(selectedFields);
					}
				});
	}

	/**
	 * Builds one widget per field by type. "PickList" is matched case-sensitively and every other
	 * type case-insensitively; unknown types fall back to a text input. The loop stops once the
	 * fragment is detached, because inflation needs the activity. Picklist options go into
	 * pickListEntries before buildPickListFilter, which reads them.
	 */
	private void buildFilterItems(ArrayList<CustomizableLayoutField> searchFieldsList) {
		List<String> pickListNameList = new ArrayList<String>();
		StringBuffer pickListQuery = new StringBuffer();
		for (CustomizableLayoutField field : searchFieldsList) {
			if (getActivity() == null)
				break;
			if (field.getFieldType().equals("PickList")) {
				pickListQuery.append(field.getFieldName() + ",");
				pickListNameList.add(field.getFieldName());
				pickListEntries.put(field.getFieldName(), field.getListEntries());
				buildPickListFilter(field);
			} else if ("phone".equalsIgnoreCase(field.getFieldType())
					|| "mobilephone".equalsIgnoreCase(field.getFieldType())
					|| "qq".equalsIgnoreCase(field.getFieldType()) || "weibo".equalsIgnoreCase(field.getFieldType())
					|| "wechat".equalsIgnoreCase(field.getFieldType()) || "url".equalsIgnoreCase(field.getFieldType())
					|| "email".equalsIgnoreCase(field.getFieldType()) || "Text".equalsIgnoreCase(field.getFieldType())
					|| "location".equalsIgnoreCase(field.getFieldType())
					|| "TextArea".equalsIgnoreCase(field.getFieldType())) {
				buildTextFilter(field);
			} else if ("Date".equalsIgnoreCase(field.getFieldType())) {
				buildDateFilter(field, false);
			} else if ("DateTime".equalsIgnoreCase(field.getFieldType())) {
				buildDateFilter(field, true);
			} else if ("Lookup".equalsIgnoreCase(field.getFieldType())) {
				buildLookupFilter(field);
			} else if ("int".equalsIgnoreCase(field.getFieldType()) || "decimal".equalsIgnoreCase(field.getFieldType())
					|| "money".equalsIgnoreCase(field.getFieldType())
					|| "percent".equalsIgnoreCase(field.getFieldType())) {
				buildNumberFilter(field);
			} else {
				buildTextFilter(field);
			}
		}

	}

	/**
	 * Reuses the collapsible section layout and puts a from/to number pair inside it; applyFilters
	 * turns the pair into "(field > from)" and "(field <= to)".
	 */
	private void buildNumberFilter(CustomizableLayoutField field) {
		View numberView = LayoutInflater.from(getActivity())
				.inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTv = (TextView) numberView.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrowImage = (ImageView) numberView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLay = (LinearLayout) numberView.findViewById(R.id.generic_filter_activity_type_content_lay);
		typeTv.setText(field.getDisplayLabel());
		setIconDrawable(arrowImage, Iconify.IconValue.fa_angle_down);

		// Add to filterContent
		filterContent.addView(numberView);
		buildNumberRange(field.getFieldName(), contentLay);
		numberView.setOnClickListener(new ExpandToggleListener(contentLay, arrowImage));
	}

	/**
	 * Registers both inputs under the field name. A tap on either row focuses its input and asks
	 * for the soft keyboard.
	 */
	private void buildNumberRange(String fieldName, LinearLayout contentLay) {
		View fromToView = LayoutInflater.from(getActivity())
				.inflate(R.layout.list_fragment_custom_filter_number_build_layout, null);

		final EditText startEt = (EditText) fromToView.findViewById(R.id.custom_filter_view_start_time_tv);
		final EditText endEt = (EditText) fromToView.findViewById(R.id.custom_filter_view_end_time_tv);
		RelativeLayout startLayout = (RelativeLayout) fromToView.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLayout = (RelativeLayout) fromToView.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLay.addView(fromToView);
		numberFromFilters.put(fieldName, startEt);
		numberToFilters.put(fieldName, endEt);
		startLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startEt.requestFocus();
				EventListInformationFragment.showKeyboard(getActivity(), startEt);
			}
		});
		endLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endEt.requestFocus();
				EventListInformationFragment.showKeyboard(getActivity(), endEt);
			}
		});

	}

	/**
	 * A lookup input works as a button: touching it opens the record picker under request code
	 * 2000. The resultCode 2001 branch of onActivityResult then fills the label and stores the id
	 * in lookupIds.
	 */
	private void buildLookupFilter(final CustomizableLayoutField field) {
		View textView = LayoutInflater.from(getActivity())
				.inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeTv = (TextView) textView.findViewById(R.id.generic_filter_text_type_tv);
		final EditText typeTextEt = (EditText) textView.findViewById(R.id.generic_filter_activity_text_type_area_et);
		typeTv.setText(field.getDisplayLabel());

		// Add to filterContent
		filterContent.addView(textView);
		lookupFilters.put(field.getFieldName(), typeTextEt);
		typeTextEt.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(v.getContext(), LookupEntityListActivity.class);
					intent.putExtra("field", field.getFieldName());
					intent.putExtra("lookupEntity", field.getLookupEntity());
					intent.putExtra("lookupShowFields", field.getLookupShowFields());
					intent.putExtra("fieldMapping", (Serializable) field.getFieldMapping());
					if ("Activity".equals(field.getLookupEntity())
							&& "systemTypeCode".equals(field.getFieldName())) {
						// Marks the special case where the lookup targets the Activity entity's
						// systemTypeCode field.
						intent.putExtra("isSystemCodeQuery", true);
					}
					startActivityForResult(intent, 2000);
				}
				// Returning false lets the input also handle the touch itself.
				return false;
			}
		});
	}

	/**
	 * beginTime and endTime get fixed labels from resources; every other date field uses its
	 * display label. The isDateTime flag decides whether the picker also asks for a time.
	 */
	private void buildDateFilter(CustomizableLayoutField field, boolean isDateTime) {
		View dateTimeView = LayoutInflater.from(getActivity())
				.inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTv = (TextView) dateTimeView.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrowImage = (ImageView) dateTimeView.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLay = (LinearLayout) dateTimeView
				.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView contentTv = (TextView) dateTimeView.findViewById(R.id.generic_filter_activity_type_content);
		if ("beginTime".equals(field.getFieldName())) {
			typeTv.setText(getString(R.string.event_activity_unfinished_time));
		} else if ("endTime".equals(field.getFieldName())) {
			typeTv.setText(getString(R.string.event_activity_finished_time));
		} else {
			typeTv.setText(field.getDisplayLabel());
		}
		setIconDrawable(arrowImage, Iconify.IconValue.fa_angle_down);

		filterContent.addView(dateTimeView);
		buildDateRange(field.getFieldName(), contentLay, isDateTime);
		dateTimeView.setOnClickListener(new ExpandToggleListener(contentLay, arrowImage));
	}

	/**
	 * Registers a from/to date pair under the field name. Opening a picker shows that side's clear
	 * icon; tapping the icon hides it and blanks the text, so applyFilters skips that bound.
	 */
	private void buildDateRange(String fieldName, LinearLayout contentLay, boolean isDateTime) {
		final boolean withTime = isDateTime;
		View fromToDateView = LayoutInflater.from(getActivity())
				.inflate(R.layout.list_fragment_custom_filter_datetime_build_layout, null);

		final EditText startDateTimeEt = (EditText) fromToDateView
				.findViewById(R.id.custom_filter_view_start_time_tv);
		final ImageView startDateTimeIv = (ImageView) fromToDateView
				.findViewById(R.id.custom_filter_view_start_time_clear_btn);
		final EditText endDateTimeEt = (EditText) fromToDateView.findViewById(R.id.custom_filter_view_end_time_tv);
		final ImageView endDateTimeIv = (ImageView) fromToDateView
				.findViewById(R.id.custom_filter_view_end_time_clear_btn);
		RelativeLayout startLayout = (RelativeLayout) fromToDateView
				.findViewById(R.id.custom_filter_view_start_time_lay);
		RelativeLayout endLayout = (RelativeLayout) fromToDateView.findViewById(R.id.custom_filter_view_end_time_lay);

		contentLay.addView(fromToDateView);
		dateFromFilters.put(fieldName, startDateTimeEt);
		dateToFilters.put(fieldName, endDateTimeEt);
		startLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(EventListInformationFragment.this.getActivity(), withTime, startDateTimeEt);
				startDateTimeIv.setVisibility(View.VISIBLE);
			}
		});

		startDateTimeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDateTimeIv.setVisibility(View.INVISIBLE);
				startDateTimeEt.setText("");
			}
		});

		endLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerUtils.show(EventListInformationFragment.this.getActivity(), withTime, endDateTimeEt);
				endDateTimeIv.setVisibility(View.VISIBLE);
			}
		});

		endDateTimeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endDateTimeIv.setVisibility(View.INVISIBLE);
				endDateTimeEt.setText("");
			}
		});

	}

	/**
	 * Adds one unticked row per option and records every index as false in pickListChecked. A
	 * field with no options registers no layout in pickListLayouts.
	 */
	private void buildPickListFilter(CustomizableLayoutField field) {

		View pickList = LayoutInflater.from(getActivity())
				.inflate(R.layout.generic_list_fragment_filter_picklist_build_layout, null);
		TextView typeTv = (TextView) pickList.findViewById(R.id.generic_filter_activity_type_tv);
		ImageView arrowImage = (ImageView) pickList.findViewById(R.id.generic_filter_activity_type_arrow);
		LinearLayout contentLay = (LinearLayout) pickList.findViewById(R.id.generic_filter_activity_type_content_lay);
		TextView contentTv = (TextView) pickList.findViewById(R.id.generic_filter_activity_type_content);
		typeTv.setText(field.getDisplayLabel());
		setIconDrawable(arrowImage, Iconify.IconValue.fa_angle_down);

		filterContent.addView(pickList);

		Map<Integer, Boolean> temp = new HashMap<Integer, Boolean>();

		for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
			temp.put(i, false);
			addPickListOption(field.getFieldName(), contentLay, i);
			pickListLayouts.put(field.getFieldName(), contentLay);
		}
		pickListChecked.put(field.getFieldName(), temp);

		pickList.setOnClickListener(new ExpandToggleListener(contentLay, arrowImage));
	}

	/**
	 * A field whose display label equals the given literal opens the tag picker (request 2004).
	 * The reply (result 2005) is written only into the input registered under the field name
	 * "tags".
	 */
	private void buildTextFilter(CustomizableLayoutField field) {
		View textView = LayoutInflater.from(getActivity())
				.inflate(R.layout.generic_list_fragment_filter_text_build_layout, null);
		TextView typeTv = (TextView) textView.findViewById(R.id.generic_filter_text_type_tv);
		final EditText typeTextEt = (EditText) textView.findViewById(R.id.generic_filter_activity_text_type_area_et);
		typeTv.setText(field.getDisplayLabel());

		// Add to filterContent
		filterContent.addView(textView);
		textFilters.put(field.getFieldName(), typeTextEt);
		if ("标签".equals(field.getDisplayLabel())) {
			typeTextEt.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						Intent intent = new Intent(hostActivity, SelectTagActivity.class);
						intent.putExtra("entityName", "Activity");
						intent.putExtra("tags", typeTextEt.getText().toString());
						startActivityForResult(intent, 2004);
					}
					return false;
				}
			});
		}
	}

	/**
	 * The row tag "fieldName,value" lets the click handler recover the option value; it takes the
	 * part after the first comma.
	 */
	private void addPickListOption(final String fieldName, LinearLayout linearLayout, final int index) {
		View accountView = LayoutInflater.from(getActivity()).inflate(R.layout.account_filter_item_view, null);
		TextView tv = (TextView) accountView.findViewById(R.id.account_filter_item_tv);
		ImageView iv = (ImageView) accountView.findViewById(R.id.account_filter_item_btn);
		tv.setText(pickListEntries.get(fieldName).get(index).getLabel());
		setIconDrawable(iv, Iconify.IconValue.fa_square_o);
		accountView.setTag(fieldName + "," + pickListEntries.get(fieldName).get(index).getValue());
		linearLayout.addView(accountView);
		accountView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPickListOptionClicked(v, fieldName, index);
			}
		});
	}

	/**
	 * Records or removes the clause for one option. Example: field status, value 2, ticked adds
	 * "(status =2)", and unticking removes it. An existing non-empty set is updated in place;
	 * otherwise a new set is stored.
	 */
	private void onPickListOptionClicked(View view, String fieldName, int index) {
		hideKeyboard(view);
		String buildTag = (String) view.getTag();
		String checkedValue = buildTag.split(",")[1];
		Set<String> currentValues = checkedValues.get(fieldName);
		Set<String> tempSet = new HashSet<String>();
		if (currentValues != null && currentValues.size() > 0) {
			tempSet = currentValues;
		}
		// Only acts when the tag's field part matches the field the row was built for.
		if (buildTag.split(",")[0].equals(fieldName)) {
			if (toggleOptionChecked(view, fieldName, index)) {
				tempSet.add("(" + fieldName + " =" + checkedValue + ")");
			} else {
				tempSet.remove("(" + fieldName + " =" + checkedValue + ")");
			}
		}
		checkedValues.put(fieldName, tempSet);
	}

	/**
	 * 
	 * @param view
	 * @param fieldName
	 * @param index
	 * @return whether the option is checked now
	 */
	private boolean toggleOptionChecked(View view, final String fieldName, final int index) {
		// Flips the stored ticked state for this option, swaps the icon to match and returns the
		// new state.
		ImageView iv = (ImageView) view.findViewById(R.id.account_filter_item_btn);
		checkedState = pickListChecked.get(fieldName).get(index);
		if (!checkedState) {
			setIconDrawable(iv, Iconify.IconValue.fa_check_square_o);
			checkedState = true;
			pickListChecked.get(fieldName).put(index, checkedState);
		} else {
			setIconDrawable(iv, Iconify.IconValue.fa_square_o);
			checkedState = false;
			pickListChecked.get(fieldName).put(index, checkedState);
		}
		return checkedState;
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	/**
	 * Builds a new icon drawable on every call; the field only keeps the most recent one.
	 */
	private void setIconDrawable(ImageView iv, Iconify.IconValue icon) {
		iconDrawable = new IconDrawable(getActivity(), icon);
		iconDrawable.colorRes(R.color.dark_gray_noalpha).sizeDp(32).setAlpha(200);
		iv.setBackgroundDrawable(iconDrawable);
	}

	/**
	 * Asks the server about the create, read, write, delete and share privileges. Until the reply
	 * arrives all five flags stay false, so the add button shows the no-privileges toast.
	 */
	private void loadPrivileges() {

		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Privileges.CREATE_ACTIVITY.getCode());
		pCodeList.add(Privileges.READ_ACTIVITY.getCode());
		pCodeList.add(Privileges.WRITE_ACTIVITY.getCode());
		pCodeList.add(Privileges.DELETE_ACTIVITY.getCode());
		pCodeList.add(Privileges.SHARE_ACTIVITY.getCode());

		RequestParams requestParams = new RequestParams();
		requestParams.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.post("mobileApp/checkPrivileges", requestParams,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.log("AsyncHttpClient", responseText);
						if (JsonUtils.isError(responseText)) {
							Toast.makeText(hostActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
									.show();
						} else {
							Map<Integer, Boolean> map = JsonUtils.fromJson(responseText,
									new TypeToken<Map<Integer, Boolean>>() {
									});

							// Boolean.TRUE.equals turns a missing or false entry at each fixed key
							// into false.
							canCreate = Boolean.TRUE.equals(map.get(201));
							canRead = Boolean.TRUE.equals(map.get(202));
							canWrite = Boolean.TRUE.equals(map.get(203));
							canDelete = Boolean.TRUE.equals(map.get(204));
							canShare = Boolean.TRUE.equals(map.get(205));
						}

					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a MainWorkActivity. prefs is opened here so it is ready
		// before onActivityCreated reads the saved sort.
		hostActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().registerActivity(hostActivity);
		super.onAttach(activity);
		prefs = getActivity().getSharedPreferences("ActivitySearchFields", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.event_list_information_activity, null);
		maskLayout = (FrameLayout) rootView.findViewById(R.id.event_list_information_mask_lay);
		searchTimeBtn = (ImageView) rootView.findViewById(R.id.event_list_inform_search_time_btn);
		backBtn = (ImageView) rootView.findViewById(R.id.event_list_inform_back_btn);
		addBtn = (ImageView) rootView.findViewById(R.id.event_list_inform_add_img);
		titleTv = (TextView) rootView.findViewById(R.id.event_list_inform_title_tv);
		checkLayout = (LinearLayout) rootView.findViewById(R.id.event_list_inform_check_lay);
		checkText = (TextView) rootView.findViewById(R.id.event_list_inform_check_content_tv);
		searchBtn = (ImageView) rootView.findViewById(R.id.event_list_inform_search_img);
		listView = (XListView) rootView.findViewById(R.id.event_list_information_lv);
		emailBg = (GradientDrawable) getResources()
				.getDrawable(R.drawable.share_to_custom_email_bg_shape);
		smsBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_sms_bg_shape);
		msgBg = (GradientDrawable) getResources().getDrawable(R.drawable.share_to_custom_msg_bg_shape);
		orderByBtn = rootView.findViewById(R.id.event_list_information_orderby_btn);
		orderByText = (TextView) rootView.findViewById(R.id.event_list_information_orderby_btn_tv);
		filterBtn = rootView.findViewById(R.id.event_list_information_filter_btn);
		filterText = (TextView) rootView.findViewById(R.id.event_list_information_filter_btn_tv);
		finishTab = (RelativeLayout) rootView.findViewById(R.id.event_list_information_title_finish);
		finishUnderline = (TextView) rootView.findViewById(R.id.event_list_information_title_finish_underline);
		memoTab = (RelativeLayout) rootView.findViewById(R.id.event_list_information_title_memo);
		memoUnderline = (TextView) rootView.findViewById(R.id.event_list_information_title_memo_underline);
		topBar = (RelativeLayout) rootView.findViewById(R.id.event_activity_top);
		// The finish tab is the starting tab, matching the initial tabType.
		setTabIndicator(true);
		finishTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switchTab("finish", finishedCriteria, true, false);
			}
		});
		memoTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchTab("memo", memoCriteria, false, false);
			}
		});

		onInitView(rootView, inflater, container, savedInstanceState);

		// Runs once after the first layout pass: it sizes the popup to the mask area minus the top
		// bar, then removes itself.
		maskLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				filterPopup.setHeight(maskLayout.getHeight() - topBar.getMeasuredHeight());
				maskLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		return rootView;
	}

	/**
	 * Switches tab, resets filters and restores that tab's saved sort, then loads. When noOffset
	 * is true, append mode is set: loadList asks for rows 0 through pageOffset+20 and binds them
	 * into the existing adapter. Otherwise paging restarts at row 0. The "this week" query is used
	 * only on the finish tab.
	 */
	private void switchTab(String tab, String criteria, boolean finishTabShown, boolean noOffset) {
		appendMode = noOffset;
		tabType = tab;
		pageOffset = !appendMode ? 0 : pageOffset;
		setTabIndicator(finishTabShown);
		resetFilters();
		clearFilters(false);
		orderBy = getSavedOrderBy();
		updateOrderByLabel();
		if (weekAccountFlag && "connect".equals(createdType) && "finish".equals(tabType)) {
			loadList(buildThisWeekCriteria());
		} else {
			loadList(criteria);
		}

		if (weekAccountFlag && "connect".equals(createdType) && "finish".equals(tabType)) {
			checkText.setText(getString(R.string.event_list_inform_thisweek));
		} else {
			checkText.setText(getString(R.string.event_list_inform_all_title));
		}

	}

	/**
	 * Builds the finished-this-week query from the Sunday of the current week as Calendar sets it;
	 * which Sunday that is depends on the locale's first day of the week. The "order by modifiedOn
	 * desc" tail lets buildCriteria and loadList swap in another sort column.
	 */
	private String buildThisWeekCriteria() {
		String thisWeekCondition = String.format("createdOn >= '%s'", computeDate("firstDayOfWeek"));
		return "(finished = 1) and " + thisWeekCondition + " order by modifiedOn desc";
	}

	/**
	 * Hook called at the end of onCreateView.
	 */
	protected void onInitView(final View v, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	}

	private void setTabIndicator(boolean finishTabShown) {
		if (finishTabShown) {
			finishUnderline.setVisibility(View.VISIBLE);
			memoUnderline.setVisibility(View.INVISIBLE);
		} else {
			finishUnderline.setVisibility(View.INVISIBLE);
			memoUnderline.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the sort choices. The third choice is "recent complete" (endTime) on the finish tab
	 * and "recent backlog" (beginTime) on the memo tab. The choice is matched by label text, and
	 * the current label is passed in as the highlighted entry.
	 */
	private void setupOrderByButton(final View view) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderByOptions = new ArrayList<String>();
				orderByOptions.add(getString(R.string.event_list_inform_recent_update));
				orderByOptions.add(getString(R.string.event_list_inform_recent_create));
				if (tabType.equals("finish")) {
					orderByOptions.add(getString(R.string.event_list_inform_recent_complete));
				} else {
					orderByOptions.add(getString(R.string.event_list_inform_recent_backlog));
				}
				String selectedOption = orderByText.getText().toString();
				QuickActionPopup.show(v.getContext(), v, orderByOptions, null, selectedOption,
						new ItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String selectedOption = orderByOptions.get(position);
								if (selectedOption.equals(getString(R.string.event_list_inform_recent_update))) {
									sortBy("modifiedOn", getString(R.string.event_list_inform_recent_update_short));
								} else if (selectedOption.equals(getString(R.string.event_list_inform_recent_create))) {
									sortBy("createdOn", getString(R.string.event_list_inform_recent_create_short));
								} else if (selectedOption
										.equals(getString(R.string.event_list_inform_recent_backlog))) {
									sortBy("beginTime", getString(R.string.event_list_inform_recent_backlog_short));
								} else if (selectedOption
										.equals(getString(R.string.event_list_inform_recent_complete))) {
									sortBy("endTime", getString(R.string.event_list_inform_recent_complete_short));
								}
							}
						});
			}
		});
	}

	/**
	 * Restarts paging, reloads with the current filters and category, then updates the label and
	 * saves the column for the current tab only.
	 */
	private void sortBy(String orderBy, String orderBy2) {
		pageOffset = 0;
		this.orderBy = orderBy;
		loadList(buildCriteria());
		orderByText.setText(orderBy2);
		saveOrderBy(this.orderBy);
	}

	/**
	 * Both the search-time icon and the order-by button open the same sort popup. onViewsReady
	 * runs last, after every listener is bound.
	 */
	private void bindListeners() {
		setupOrderByButton(searchTimeBtn);
		setupOrderByButton(orderByBtn);

		filterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dims the window to 0.3 while the popup is shown; the popup's dismiss listener
				// restores it.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 0.3f;
				getActivity().getWindow().setAttributes(lp);
				filterPopup.showAtLocation(
						(View) getView().findViewById(R.id.event_list_information_mask_lay),
						Gravity.TOP | Gravity.RIGHT, 0, popupYOffset);
			}
		});

		checkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the category menu: "all" first, then the week option (finish tab with the
				// week flag only), then one entry per nav menu item. Any choice resets paging,
				// filters and createdType before acting.
				menuOptions = new ArrayList<String>();
				menuOptions.add(getString(R.string.event_list_inform_all_title));
				if ("finish".equals(tabType) && weekAccountFlag) {
					menuOptions.add("本周沟通客户");
				}
				if (menuItems != null) {
					for (CreateEventItemInfo itemInfo : menuItems) {
						menuOptions.add(itemInfo.getMenuLabel());
					}
				}

				QuickActionPopup.show(v.getContext(), v, menuOptions, null, selectedMenuTitle,
						new ItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								selectedMenuTitle = menuOptions.get(position);
								pageOffset = 0;
								resetFilters();
								createdType = "";
								if (selectedMenuTitle.equals(getString(R.string.event_list_inform_all_title))) {
									checkText.setText(getString(R.string.event_list_inform_all_title));
									systemTypeCode = 0;
									if (tabType.equals("finish")) {
										loadList(finishedCriteria);
									} else if (tabType.equals("memo")) {
										loadList(memoCriteria);
									}
								} else if (selectedMenuTitle
										.equals(getString(R.string.event_list_inform_custom_filter))) {
									// The custom filter entry opens a separate filter screen under
									// request code 1007.
									Intent mIntent = new Intent(hostActivity, EventFilterActivity.class);
									startActivityForResult(mIntent, 1007);
									ActivityTransitions.enter(hostActivity);
								} else if (selectedMenuTitle.equals("本周沟通客户")) {
									createdType = "connect";
									systemTypeCode = 0;
									checkText.setText("本周沟通客户");
									loadList(buildThisWeekCriteria());
								} else {
									for (CreateEventItemInfo itemInfo : menuItems) {
										if (selectedMenuTitle.equals(itemInfo.getMenuLabel())) {
											// A category item's menu URL is parsed as an integer
											// to give the systemTypeCode used by
											// refreshByCategory.
											systemTypeCode = Integer.parseInt(itemInfo.getMenuURL());
											checkText.setText(itemInfo.getMenuLabel());
											refreshByCategory();
											break;
										}
									}
								}
							}
						});
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("type", "event");
				ActivityTransitions.startActivity(intent, hostActivity, EventSearchActivity.class);
			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// canCreate stays false until the privilege reply arrives.
				if (!canCreate) {
					ToastUtils.show(hostActivity, R.string.no_privileges);
				} else if (menuItems != null) {
					QuickActionPopup.show(addBtn.getContext(), addBtn, menuItems,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Each menu item whose label equals the tapped view's tag
									// opens the create screen with its parsed type code.
									for (CreateEventItemInfo info : menuItems) {
										if (v.getTag().equals(info.getMenuLabel())) {
											openAddEvent(Integer.parseInt(info.getMenuURL()), info.getMenuLabel());
										}
									}
								}
							});
				}

			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hostActivity.finish();
			}
		});

		onViewsReady();
	}

	/**
	 * Rebuilds the query from the current tab, category, sort and active filter. Example: memo
	 * tab, systemTypeCode 3, orderBy createdOn, extraCriteria "(content like '%a%')" gives
	 * "(content like '%a%') and  (finished= 0) and (systemTypeCode='3') order by createdOn desc ".
	 * When a category is set, the week mode is not used.
	 */
	private String buildCriteria() {
		String type = null;
		if (systemTypeCode == 0) {
			if (tabType.equals("finish") && weekAccountFlag && "connect".equals(createdType)) {
				type = buildThisWeekCriteria().replace("modifiedOn", orderBy);
			} else if (tabType.equals("finish")) {
				type = " (finished= 1) order by " + orderBy + " desc ";
			} else if (tabType.equals("memo")) {
				type = " (finished= 0) order by " + orderBy + " desc ";
			}

		} else {
			if (tabType.equals("memo")) {
				type = String.format(
						" (finished= 0) and (systemTypeCode='%s') order by " + orderBy + " desc ", systemTypeCode);
			} else if (tabType.equals("finish")) {
				type = String.format(
						" (finished= 1) and (systemTypeCode='%s') order by " + orderBy + " desc ", systemTypeCode);
			}

		}

		if (!TextUtils.isEmpty(extraCriteria)) {
			type = extraCriteria + " and " + type;
		}
		return type;

	}

	/**
	 * Builds the category query for the current tab without extraCriteria; its caller has already
	 * cleared the filters through resetFilters.
	 */
	private void refreshByCategory() {
		String type = null;
		if (tabType.equals("finish")) {
			type = String.format(" (finished= 1) and (systemTypeCode='%s') order by " + orderBy + " desc ",
					systemTypeCode);
		} else if (tabType.equals("memo")) {
			type = String.format(" (finished= 0) and (systemTypeCode='%s') order by " + orderBy + " desc ",
					systemTypeCode);
		}
		loadList(type);
	}

	/**
	 * Opens the create screen under request code 1105. Its results (1104, 1106, 1102) are handled
	 * by the result-code-only branches of onActivityResult.
	 */
	protected void openAddEvent(int systemCode, String menuLabel) {
		Intent intent = new Intent(hostActivity, EventActivity.class);
		intent.putExtra("systemTypeCode", systemCode);
		intent.putExtra("menuLabel", menuLabel);
		intent.putExtra("pageTransParam", "addEventParam");
		startActivityForResult(intent, 1105);
		ActivityTransitions.enter(hostActivity);
	}

	private boolean appendMode = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches that check only the result code come first, so they match whatever screen
		// produced the result. Those branches read from data without a null check.
		super.onActivityResult(requestCode, resultCode, data);

		// A child screen reports a removed record by its id; the row is dropped locally instead of
		// reloading.
		if (resultCode == 1102) {
			String myTempId = data.getStringExtra("activityId");
			removeActivityById(myTempId);
		} else if (resultCode == 1106) {
			// finishStatus "1" goes to the finish tab and anything else to the memo tab, both with
			// paging reset. Result 1104 below does the same in append mode.
			if ("1".equals(data.getStringExtra("finishStatus"))) {
				switchTab("finish", finishedCriteria, true, false);
			} else {
				switchTab("memo", memoCriteria, false, false);
			}
		} else if (resultCode == 1104) {
			if ("1".equals(data.getStringExtra("finishStatus"))) {
				switchTab("finish", finishedCriteria, true, true);
			} else {
				switchTab("memo", memoCriteria, false, true);
			}
		} else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

			// The editor's chosen fields are saved as a "$$$"-joined list with the last separator
			// cut off. Example: [a,b] becomes "a$$$b$$$" and then "a$$$b". An empty choice saves
			// an empty string and shows a toast; loadSearchFields reads an empty string as no
			// saved choice.
			ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data
					.getSerializableExtra("backFieldsList");
			data.getBooleanExtra("isAccountPage", false);
			StringBuffer stringBuffer = new StringBuffer();
			for (CustomizableLayoutField field : backFieldsList) {
				stringBuffer.append(field.getFieldName() + "$$$");
			}
			if (stringBuffer.length() > 3) {
				stringBuffer.delete(stringBuffer.length() - 3, stringBuffer.length());
			} else {
				stringBuffer.append("");
				ToastUtils.show(getActivity(), "当前设置的筛选项为空");
			}

			prefsEditor.putString(WiseApplication.getCompanyId() + "saveSearchFields", stringBuffer.toString());
			prefsEditor.commit();

			// Splits fields into shown and hidden the same way loadSearchFields does. An empty
			// choice hides every field.
			ArrayList<CustomizableLayoutField> sf = new ArrayList<CustomizableLayoutField>();
			ArrayList<CustomizableLayoutField> ns = new ArrayList<CustomizableLayoutField>();
			for (CustomizableLayoutField field : backFieldsList) {
				for (int pos = 0; pos < searchFields.size(); pos++) {
					if (field.getFieldName().equals(searchFields.get(pos).getFieldName())) {
						sf.add(searchFields.get(pos));
					} else {
						if (!ns.contains(searchFields.get(pos)))
							ns.add(searchFields.get(pos));
					}
				}
			}
			ns.removeAll(sf);
			selectedFields = sf;
			unselectedFields = ns;
			if (backFieldsList.size() == 0) {
				unselectedFields.addAll(searchFields);
			}

			// Every widget registry and view is cleared before the rebuild, so inputs that no
			// longer exist stop feeding applyFilters. extraCriteria is left as it is, so an
			// applied filter keeps working until it is cleared.
			pickListEntries.clear();
			pickListChecked.clear();
			pickListLayouts.clear();
			textFilters.clear();
			dateFromFilters.clear();
			dateToFilters.clear();
			numberFromFilters.clear();
			numberToFilters.clear();
			lookupFilters.clear();
			lookupIds.clear();
			checkedValues.clear();
			filterContent.removeAllViews();
			buildFilterItems(backFieldsList);
		} else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
			// Saves sort fields as "name,asc" or "name,desc" joined with "$$$"; a field is
			// ascending when its label ends with the given suffix. The list goes under the
			// company-prefixed GenericOrderByFields key.
			ArrayList<CustomizableLayoutField> backFieldsList = (ArrayList<CustomizableLayoutField>) data
					.getSerializableExtra("backFieldsList");
			StringBuffer stringBuffer = new StringBuffer();
			for (CustomizableLayoutField field : backFieldsList) {
				if (field.getDisplayLabel().endsWith("升序)"))
					stringBuffer.append(field.getFieldName() + ",asc$$$");
				else
					stringBuffer.append(field.getFieldName() + ",desc$$$");
			}
			if (stringBuffer.length() > 3) {
				stringBuffer.delete(stringBuffer.length() - 3, stringBuffer.length());
			} else {
				stringBuffer.append("");
				ToastUtils.show(getActivity(), "当前设置的排序字段为空");
			}
			prefsEditor.putString(WiseApplication.getCompanyId() + "GenericOrderByFields", stringBuffer.toString());
			prefsEditor.commit();
		} else if (resultCode == 2001) {
			// Lookup picker result: the label and id are stored only for the matching field and
			// only when a non-empty id came back.
			String field = data.getStringExtra("field");
			String idValue = data.getStringExtra("idValue");
			String textValue = data.getStringExtra("fieldValue");
			HashMap backfillData = (HashMap) data.getSerializableExtra("backfillData");
			for (String key : lookupFilters.keySet()) {
				if (key.equals(field) && idValue != null && !"".equals(idValue)) {
					lookupFilters.get(key).setText(textValue);
					lookupIds.put(key, idValue);
				}
			}
		} else if (requestCode == 2004 && resultCode == 2005) {
			// Tag picker result: the chosen tags go into the input registered under the field name
			// "tags".
			for (String key : textFilters.keySet()) {
				if (key.equals("tags")) {
					textFilters.get(key).setText(data.getStringExtra("tags"));
				}
			}
		} else if (resultCode == 1011 && requestCode == 1020) {
			switchTab("memo", memoCriteria, false, false);
		}
	}

	/**
	 * Linear search by "activityId". Removing the item and breaking at once ends the iteration
	 * before the modified list is read again. If no row matches, the unchanged list is still
	 * handed to the adapter.
	 */
	private void removeActivityById(String activityId) {
		int position = 0;
		for (Map<String, String> entity : jsonEntity.getData()) {
			if (activityId.equals(entity.get("activityId"))) {
				jsonEntity.getData().remove(position);
				break;
			}
			position++;
		}
		adapter.setNewData(jsonEntity.getData());
	}

	/**
	 * Sends one page request. Example: the base "(systemTypeCode {not in (3,4,5,6)})" plus " and "
	 * plus the finished default. The order tail is rewritten only where it reads exactly "order by
	 * modifiedOn desc": endTime only on the finish tab, beginTime only on the memo tab, and
	 * createdOn on either. A normal load asks for pageSize rows from pageOffset. Append mode asks
	 * for pageOffset+20 rows from row 0; for example, an offset of 40 fetches 60 rows.
	 */
	private void loadList(String criteria) {
		lastCriteria = criteria;
		// Every load that is not an append starts again at the first page.
		if (!appendMode) {
			pageOffset = 0;
		}
		String priorityFactor = baseCriteria + " and " + criteria;
		// check if order by endTime, beginTime or createdOn
		if ("endTime".equals(orderBy) && "finish".equals(tabType)) {
			priorityFactor = priorityFactor.replace("order by modifiedOn desc", "order by endTime desc");
		} else if ("beginTime".equals(orderBy) && "memo".equals(tabType)) {
			priorityFactor = priorityFactor.replace("order by modifiedOn desc", "order by beginTime desc");
		} else if ("createdOn".equals(orderBy)) {
			priorityFactor = priorityFactor.replace("order by modifiedOn desc", "order by createdOn desc");
		}
		requestParams = new RequestParams();
		if (!appendMode) {
			requestParams.put("firstResult", String.valueOf(pageOffset));
			requestParams.put("maxResults", String.valueOf(pageSize));
		} else {
			requestParams.put("firstResult", 0);
			requestParams.put("maxResults", String.valueOf(pageOffset + 20));
		}

		requestParams.put("entityName", entityName);
		requestParams.put("fieldNames", fieldNames);
		requestParams.put("criteria", priorityFactor);
		Log.i("TAG", priorityFactor);
		// In append mode the loader fills the existing adapter and list, and the flag is cleared
		// so the next load is normal. Otherwise create() supplies a new list view, which replaces
		// the field.
		EventListLoader loader = new EventListLoader(hostActivity, requestParams, entityName, orderBy, rootView);
		loader.setFragment(this);
		if (appendMode) {
			loader.bind(adapter, listView);
			appendMode = false;
		} else {
			listView = loader.create();
		}
		// The empty view is attached again because the list view may have just been replaced.
		listView.setEmptyView(rootView.findViewById(R.id.event_fragment_empty));
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	/** Accessor for the base criteria. */
	public String getBaseCriteria() {
		return baseCriteria;
	}

	/** Accessor for the current criteria. */
	public String getCriteria() {
		// Recomputed on every call from the current tab, category, sort and filter; it is not
		// cached.
		return buildCriteria();
	}

	/** Last criteria accessor. */
	public String getLastCriteria() {
		return lastCriteria;
	}

	public boolean canWrite() {
		return canWrite;
	}

	private void resetSelectionCounts() {
		for (int i = 0; i < selectionCounts.length; i++) {
			selectionCounts[i] = 0;
		}
	}

	/**
	 * Clears the filter state without reloading: the counts, the summary, the saved clauses, the
	 * last query and every widget value, and the filter label goes back to black.
	 */
	private void resetFilters() {
		resetSelectionCounts();
		filterSummary = "";
		filterText.setTextColor(getResources().getColor(R.color.black));
		lastCriteria = "";
		extraCriteria = "";
		clearFilters(false);
	}

	/**
	 * Loads the category menu with no parameters, then reads createdType and containWeekAccount
	 * from the fragment arguments and starts the first list load. "connect".equals still works if
	 * createdType comes back null.
	 */
	private void loadNavMenu() {

		HttpUtils.post("mobileApp/getEventNavMenu", null,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String responseText) {
						LogUtils.log("AsyncHttpClient", responseText);
						if (JsonUtils.isError(responseText)) {
							Toast.makeText(hostActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT)
									.show();
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<List<CreateEventItemInfo>>() {
							}.getType();
							menuItems = gson.fromJson(responseText, type);
							if (getArguments() != null) {
								createdType = getArguments().getString("createdType");
								weekAccountFlag = getArguments().getBoolean("containWeekAccount");
							}
							if (weekAccountFlag && "connect".equals(createdType)) {
								checkText.setText(getString(R.string.event_list_inform_thisweek));
								selectedMenuTitle = getString(R.string.event_list_inform_thisweek);
								loadList(buildThisWeekCriteria());
							} else if (tabType.equals("finish")) {
								loadList(finishedCriteria);
							} else if (tabType.equals("memo")) {
								loadList(memoCriteria);
							}
						}

					}
				});
	}

	/**
	 * Unticks every picklist option (a fresh all-false map per shown picklist field, plus the
	 * icons reset), then blanks non-empty inputs and drops lookup ids. With refresh set it reloads
	 * the current tab's default query. It never touches extraCriteria; callers clear it first.
	 */
	private void clearFilters(boolean refresh) {
		if (!tabType.equals("finish") || !weekAccountFlag || !"connect".equals(createdType)) {
			checkText.setText(getString(R.string.event_list_inform_all_title));
		}
		pickListChecked.clear();
		for (CustomizableLayoutField field : selectedFields) {
			if (field.getFieldType().equals("PickList")) {
				Map<Integer, Boolean> temp = new HashMap<Integer, Boolean>();
				// Needs an options entry for every shown picklist field; buildFilterItems stores
				// these.
				for (int i = 0; i < pickListEntries.get(field.getFieldName()).size(); i++) {
					temp.put(i, false);
				}
				pickListChecked.put(field.getFieldName(), temp);
			}
		}
		for (String key : pickListLayouts.keySet()) {
			for (int i = 0; i < pickListLayouts.get(key).getChildCount(); i++) {
				ImageView iv = (ImageView) pickListLayouts.get(key).getChildAt(i)
						.findViewById(R.id.account_filter_item_btn);
				setIconDrawable(iv, Iconify.IconValue.fa_square_o);
			}
		}
		checkedValues.clear();
		String v;
		for (String key : textFilters.keySet()) {
			v = textFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			textFilters.get(key).setText("");
		}
		for (String key : dateFromFilters.keySet()) {
			v = dateFromFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			dateFromFilters.get(key).setText("");
		}
		for (String key : dateToFilters.keySet()) {
			v = dateToFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			dateToFilters.get(key).setText("");
		}
		for (String key : numberFromFilters.keySet()) {
			v = numberFromFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			numberFromFilters.get(key).setText("");
		}
		for (String key : numberToFilters.keySet()) {
			v = numberToFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			numberToFilters.get(key).setText("");
		}
		for (String key : lookupFilters.keySet()) {
			v = lookupFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			lookupFilters.get(key).setText("");
		}
		lookupIds.clear();
		if (refresh) {
			if (tabType.equals("finish") && weekAccountFlag && "connect".equals(createdType)) {
				loadList(buildThisWeekCriteria());
			} else if (tabType.equals("finish")) {
				loadList(finishedCriteria);
			} else if (tabType.equals("memo")) {
				loadList(memoCriteria);
			}
		}
		filterText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Turns the panel into one query. Example: status options 1 and 2 ticked and content "ab" give
	 * "((status =1) or (status =2)) and (content like '%ab%')". Clause order follows hash-map
	 * iteration and is not fixed. With nothing entered, a toast appears, the popup stays open and
	 * extraCriteria is unchanged.
	 */
	public void applyFilters() {
		StringBuffer fentity = new StringBuffer();
		List<String> fsingature = new ArrayList<String>();
		for (String key : checkedValues.keySet()) {
			if (checkedValues.get(key).size() > 0) {
				fentity.delete(0, fentity.length());
				fentity.append("(");
				for (String checkedValue : checkedValues.get(key)) {
					fentity.append(checkedValue).append(" or ");
				}
				// Cuts the trailing " or " (4 characters) after the last option of the field.
				fentity.delete(fentity.length() - 4, fentity.length());
				fentity.append(")");
				fsingature.add(fentity.toString());
			}
		}
		String v;
		for (String key : textFilters.keySet()) {
			// Single quotes are doubled so that typed text stays inside the quoted like pattern.
			v = textFilters.get(key).getText().toString().replace("'", "''");
			if (v == null || "".equals(v))
				continue;
			// Tags are split on commas, and each tag becomes its own like clause joined with "or".
			// Example: "x,y" gives "((tags like '%x%') or (tags like '%y%'))".
			if (key.equals("tags")) {
				String[] tag = v.split(",");
				fentity.delete(0, fentity.length());
				fentity.append("(");
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < tag.length; i++) {
					sb.append("(" + key + " like '%" + tag[i] + "%')");
					if (i != (tag.length - 1))
						sb.append(" or ");
				}
				fentity.append(sb);
				fentity.append(")");
				fsingature.add(fentity.toString());
			} else {
				fentity.delete(0, fentity.length());
				fentity.append("(");
				fentity.append(key + " like '%" + v + "%'");
				fentity.append(")");
				fsingature.add(fentity.toString());
			}
		}
		for (String key : dateFromFilters.keySet()) {
			v = dateFromFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			fentity.delete(0, fentity.length());
			// On the memo tab a lower bound on endTime is ignored, and an upper bound becomes an
			// equality with a fixed timestamp literal.
			if (tabType.equals("memo") && "endTime".equals(key))
				continue;
			fentity.append("(" + key + " > '" + v + "')");
			fsingature.add(fentity.toString());
		}
		for (String key : dateToFilters.keySet()) {
			v = dateToFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			fentity.delete(0, fentity.length());
			if (tabType.equals("memo") && "endTime".equals(key)) {
				fentity.append("(" + key + " = '1970-01-01 00:00')");
				fsingature.add(fentity.toString());
				continue;
			}
			fentity.append("(" + key + " <= '" + v + "')");
			fsingature.add(fentity.toString());
		}
		for (String key : lookupIds.keySet()) {
			v = lookupIds.get(key);
			if (v == null || "".equals(v))
				continue;
			fentity.delete(0, fentity.length());
			fentity.append("(" + key + " = '" + v + "')");
			fsingature.add(fentity.toString());
		}
		for (String key : numberFromFilters.keySet()) {
			v = numberFromFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			fentity.delete(0, fentity.length());
			// Number bounds are put in without quotes: the lower bound is exclusive and the upper
			// bound inclusive.
			fentity.append("(" + key + " > " + v + ")");
			fsingature.add(fentity.toString());
		}
		for (String key : numberToFilters.keySet()) {
			v = numberToFilters.get(key).getText().toString();
			if (v == null || "".equals(v))
				continue;
			fentity.delete(0, fentity.length());
			fentity.append("(" + key + " <= " + v + ")");
			fsingature.add(fentity.toString());
		}
		// join all single criteria with "and"
		fentity.delete(0, fentity.length());
		for (String tempTags : fsingature) {
			fentity.append(tempTags + " and ");
		}
		if (fentity.length() != 0) {
			// Cuts the trailing " and " (5 characters) and turns the filter label blue to show
			// that a filter is active.
			fentity.delete(fentity.length() - 5, fentity.length());
			filterText.setTextColor(getResources().getColor(R.color.baby_blue));
			// Stored so that a later sort change keeps the filter. The reload pairs the filter
			// with the tab's fixed default query, and loadList then adjusts its order tail.
			extraCriteria = fentity.toString();
			if (tabType.equals("finish") && weekAccountFlag && "connect".equals(createdType)) {
				loadList(fentity.toString() + " and " + buildThisWeekCriteria());
			} else if (tabType.equals("finish")) {
				loadList(fentity.toString() + " and " + finishedCriteria);
			} else if (tabType.equals("memo")) {
				loadList(fentity.toString() + " and " + memoCriteria);
			}
			filterPopup.dismiss();
		} else {
			ToastUtils.show(getActivity(), R.string.no_account_filter_criteria);
		}
	}

	public void setJsonEntity(DynamicListViewJsonEntity jsonEntity) {
		this.jsonEntity = jsonEntity;
	}

	public void setAdapter(DynamicListViewAdapter adapter) {
		this.adapter = adapter;
	}

	/** Computes date. */
	private String computeDate(String period) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String result = null;
		Calendar c = Calendar.getInstance();
		if ("firstDayOfMonth".equals(period)) {
			c.add(Calendar.MONTH, 0);
			c.set(Calendar.DAY_OF_MONTH, 1);
			result = sdf.format(c.getTime());
		} else if ("lastDayOfMonth".equals(period)) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			result = sdf.format(c.getTime());
		} else if ("firstDayOfWeek".equals(period)) {
			c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			result = sdf.format(c.getTime());
		} else if ("lastDayOfWeek".equals(period)) {
			c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			c.add(Calendar.WEEK_OF_YEAR, 1);
			result = sdf.format(c.getTime());
		}
		return result.toString();
	}

	/**
	 * Each tab keeps its own saved sort column under a company-prefixed key, with modifiedOn as
	 * the default.
	 */
	private String getSavedOrderBy() {
		String result = "";
		if ("memo".equals(tabType)) {
			result = prefs.getString(WiseApplication.getCompanyId() + "memoOrderBy", "modifiedOn");
		}
		if ("finish".equals(tabType)) {
			result = prefs.getString(WiseApplication.getCompanyId() + "finishOrderBy", "modifiedOn");
		}
		return result;
	}

	private void saveOrderBy(String orderBy) {
		if ("memo".equals(tabType)) {
			prefsEditor.putString(WiseApplication.getCompanyId() + "memoOrderBy", orderBy.toString());
		}
		if ("finish".equals(tabType)) {
			prefsEditor.putString(WiseApplication.getCompanyId() + "finishOrderBy", orderBy.toString());
		}
		// commit() writes synchronously, so the value is stored before the next tab switch reads
		// it.
		prefsEditor.commit();
	}

	/**
	 * Maps the sort column to its short label; any other value leaves the label as it was.
	 */
	private void updateOrderByLabel() {
		if ("modifiedOn".equals(orderBy)) {
			orderByText.setText(getString(R.string.event_list_inform_recent_update_short));
		}
		if ("createdOn".equals(orderBy)) {
			orderByText.setText(getString(R.string.event_list_inform_recent_create_short));
		}
		if ("beginTime".equals(orderBy)) {
			orderByText.setText(getString(R.string.event_list_inform_recent_backlog_short));
		}

		if ("endTime".equals(orderBy)) {
			orderByText.setText(getString(R.string.event_list_inform_recent_complete_short));
		}

	}

	@Override
	public void onDestroy() {
		EmojiManager.getInstance().release(getActivity());
		super.onDestroy();
	}

	/**
	 * The category last chosen; it is passed to the menu popup as the highlighted entry and
	 * replaced by the week label when the fragment opens in week mode.
	 */
	private String selectedMenuTitle = "全部跟进";

	private GradientDrawable emailBg;
	private GradientDrawable smsBg;
	private GradientDrawable msgBg;

}
