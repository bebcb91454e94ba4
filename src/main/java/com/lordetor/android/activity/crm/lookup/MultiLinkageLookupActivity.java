/*
 * Lets the user drill down a server-provided tree of Subject or Area records one level at a time,
 * then returns the chosen node to the launching activity. onCreate builds the views, then initData
 * reads the intent extras and calls loadRoot, which posts to a root endpoint and shows the first
 * level. Tapping a row records it as the selection, and loadChildren fetches that row's children.
 * Every level fetched is pushed onto subjectStack or areaStack, and the back button returns one
 * level by rebuilding the adapter from the list below the top. When a tapped node has no children,
 * or save is pressed, returnResult sends back the selected id and label with result code 2001;
 * every method branches on lookupEntity and handles only "Subject" and "Area".
 */
package com.lordetor.android.activity.crm.lookup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.BaseActivity;
import com.lordetor.android.adapter.MultiLinkageLookupAdapter;
import com.lordetor.android.model.AreaModel;
import com.lordetor.android.model.SubjectModel;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.listener.SafeClickListener;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.http.TextResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 多层级查找Activity，进行树形结构查找的页面控制
 */
public class MultiLinkageLookupActivity extends BaseActivity {

    private List<String> provinces;
    private HashMap<String, List<String>> citiesByProvince;
    private HashMap<String, List<String>> districtsByCity;

    private int index = 0;
    private String text = "";
    private String pendingLabel = "";

    private ListView listView;
    private ImageView backButton; // 返回按钮
    private Button saveButton; // 保存按钮

    /**
     * Request body for the root query; only the Subject branch of loadRoot fills it, so an Area
     * root request is posted with no parameters.
     */
    private RequestParams rootParams = new RequestParams();

    private HashMap<String, String> fieldMapping;
    private HashMap<String, String> createNameMap;
    private String fieldName;
    private String entityName; //实体的名称 Account，Person等
    /**
     * Forwarded into the result only when it is non-null and not blank.
     */
    private String editLayoutId;

    private String lookupEntity;
    private String lookupShowFields;
    private String relationField;

    /**
     * Replaced by a new instance whenever the displayed level changes; the item click listener
     * reads rows from whichever instance is current at click time.
     */
    private MultiLinkageLookupAdapter adapter;

    /**
     * Set when a row is tapped and read by returnResult; it keeps the last tapped row even after
     * the back button moves up a level.
     */
    private SubjectModel selectedSubject;
    private AreaModel selectedArea;

    // 添加一个存储层级列表的栈
    private List<List<SubjectModel>> subjectStack;
    /**
     * In each stack the last element is the list currently on screen and the element before it is
     * the parent level; only the stack matching lookupEntity is used.
     */
    private List<List<AreaModel>> areaStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_linkage_lookup_entity_activity);

        // 初始化栈
        subjectStack = new ArrayList<>();
        areaStack = new ArrayList<>();

        // 初始化视图控件
        initViews();
        // 初始化数据
        initData();
    }

    private void initViews() {
        listView = findViewById(R.id.multi_linkage_lookup_activity_listview);
        backButton = findViewById(R.id.multi_linkage_lookup_back_btn);
        saveButton = findViewById(R.id.multi_linkage_lookup_save_btn);

        // 返回按钮的点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A size above 1 means a child level is showing. Example: with [root, childrenOfA]
                // the root list is redisplayed and the stack shrinks to [root]; a second press at
                // size 1 closes the page. For any other lookupEntity the click does nothing.
                if ("Subject".equals(lookupEntity)) {
                    // 处理 Subject 实体
                    if (subjectStack != null && subjectStack.size() > 1) {
                        List<SubjectModel> previousList = subjectStack.get(subjectStack.size() - 2);
                        // A fresh adapter is built from the stored parent list instead of
                        // re-requesting it from the server.
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, null, previousList);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        subjectStack.remove(subjectStack.size() - 1);
                    } else {
                        finish();
                    }
                } else if ("Area".equals(lookupEntity)) {
                    // 处理 Area 实体
                    if (areaStack != null && areaStack.size() > 1) {
                        List<AreaModel> previousList = areaStack.get(areaStack.size() - 2);
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, previousList, null);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        areaStack.remove(areaStack.size() - 1);
                    } else {
                        finish();
                    }
                }
            }
        });

        //保存按钮点击事件
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View view) {
                // Returns whatever row was tapped last, at any level, not only a leaf.
                returnResult();
            }
        });
    }

    // 初始化数据，读取Intent传入的参数
    private void initData() {
        Intent intent = getIntent();
        // Echoed back under the same "field" key in returnResult.
        fieldName = intent.getStringExtra("field");
        createNameMap = (HashMap<String, String>) intent.getSerializableExtra("createNameMap");
        lookupEntity = intent.getStringExtra("lookupEntity");
        lookupShowFields = intent.getStringExtra("lookupShowFields");
        relationField = intent.getStringExtra("relationField");

        fieldMapping = (HashMap<String, String>) intent.getSerializableExtra("fieldMapping");
        editLayoutId = intent.getStringExtra("editLayoutId");
        // Read with the key "EntityName" but returned under "entityName" in returnResult.
        entityName = intent.getStringExtra("EntityName"); //实体的名称

        provinces = new ArrayList<>();
        provinces.add("安徽");
        provinces.add("上海");
        provinces.add("江苏");

        citiesByProvince = new HashMap<>();
        citiesByProvince.put("安徽", Arrays.asList("合肥市", "安庆市", "芜湖市"));
        citiesByProvince.put("上海", Arrays.asList("上海市"));
        citiesByProvince.put("江苏", Arrays.asList("南京市", "苏州市"));

        districtsByCity = new HashMap<>();
        districtsByCity.put("合肥市", Arrays.asList("肥西县", "瑶海区", "蜀山区"));
        districtsByCity.put("安庆市", Arrays.asList("宿松县", "太湖县", "迎江区"));
        districtsByCity.put("芜湖市", Arrays.asList("芜湖县", "三山区"));
        districtsByCity.put("上海市", Arrays.asList("松江区", "徐汇区", "静安区"));
        districtsByCity.put("南京市", Arrays.asList("玄武区", "秦淮区", "江宁区"));
        districtsByCity.put("苏州市", Arrays.asList("吴中区", "吴江区"));

        // Runs after the extras are read, because loadRoot chooses its endpoint from lookupEntity
        // and sends entityName and fieldName.
        loadRoot();
        initListeners();
    }

    private void initListeners() {
        // A tap stores the selection and requests its children; the old level stays on screen
        // until the response arrives.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if ("Subject".equals(lookupEntity)) {
                    selectedSubject = (SubjectModel) adapter.getItem(position);
                    loadChildren(selectedSubject.getSubjectId());
                } else if ("Area".equals(lookupEntity)) {
                    selectedArea = (AreaModel) adapter.getItem(position);
                    loadChildren(selectedArea.getAreaId());
                }
            }
        });
    }

    /**
     * Used for both entity types: the tapped node's id is posted as "id" to the children endpoint
     * that matches lookupEntity.
     */
    protected void loadChildren(String areaKey) {
        String url = "";
        RequestParams lookupParams = new RequestParams();
        lookupParams.put("id", areaKey);

        if ("Subject".equals(lookupEntity)) {
            url = "mobileSubject/querySubjectChildren";
        } else if ("Area".equals(lookupEntity)) {
            url = "mobileSubject/queryAreaChildren";
        }
        HttpUtils.post(url, lookupParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("LookupRespones", response);
                // On an empty response only a toast is shown; the current list, the stack and the
                // selection stay as they were.
                if (JsonUtils.isEmpty(response)) {
                    ToastUtils.show(MultiLinkageLookupActivity.this, "数据获取失败");
                } else {
                    Gson gson = new Gson();

                    if ("Subject".equals(lookupEntity)) {
                        List<SubjectModel> subjects = gson.fromJson(response, new TypeToken<List<SubjectModel>>() {}.getType());
                        // An empty child list marks the tapped node as a leaf, so it is returned
                        // at once and the page closes without pushing an empty level onto the
                        // stack.
                        if (subjects.size() <= 0) {
                            saveButton.setVisibility(View.GONE);
                            returnResult();
                            return;
                        } else {
                            saveButton.setVisibility(View.VISIBLE);
                        }
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, null, subjects);
                        // contains compares with List.equals, element by element, so a child list
                        // equal to any level already stored is not pushed a second time.
                        if (!subjectStack.contains(subjects)) {
                            subjectStack.add(subjects);
                        }
                    } else if ("Area".equals(lookupEntity)) {
                        List<AreaModel> areas = gson.fromJson(response, new TypeToken<List<AreaModel>>() {}.getType());
                        if (areas.size() <= 0) {
                            saveButton.setVisibility(View.GONE);
                            returnResult();
                            return;
                        } else {
                            saveButton.setVisibility(View.VISIBLE);
                        }
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, areas, null);
                        if (!areaStack.contains(areas)) {
                            areaStack.add(areas);
                        }
                    }
                    // Shared by both branches; the adapter was just rebuilt from the new level.
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Writes the result into this activity's own launching intent and passes it to setResult, so
     * any extras the caller originally sent are returned along with it.
     */
    private void returnResult() {
        HashMap<String, String> childrenData = new HashMap<>();
        Intent intent = getIntent();

        if ("Subject".equals(lookupEntity)) {
            // The id and label of the last tapped row become idValue and fieldValue for the
            // caller.
            intent.putExtra("idValue", selectedSubject.getSubjectId());
            intent.putExtra("fieldValue", selectedSubject.getLabel());
        } else if ("Area".equals(lookupEntity)) {
            intent.putExtra("idValue", selectedArea.getAreaId());
            intent.putExtra("fieldValue", selectedArea.getLabel());
        }

        intent.putExtra("field", fieldName);
        // childrenData is always an empty map here, so backfillData carries no entries.
        intent.putExtra("backfillData", childrenData);

        // Example: an editLayoutId of "  " trims to empty and is left out of the result.
        if (editLayoutId != null && !"".equals(editLayoutId.trim())) {
            intent.putExtra("editLayoutId", editLayoutId);
        }
        intent.putExtra("entityName", entityName);
        // The caller must match result code 2001 to read these extras.
        setResult(2001, intent);
        finish();
        ActivityTransitions.exit(MultiLinkageLookupActivity.this);
    }

    private void loadRoot() {
        String url = "";

        if ("Subject".equals(lookupEntity)) {
            // Subject roots are scoped by the owning entity and field names.
            rootParams.put("entityName", entityName);
            rootParams.put("fieldName", fieldName);
            url = "mobileSubject/querySubjectRoot";
        } else if ("Area".equals(lookupEntity)) {
            url = "mobileSubject/queryAreaRoot";
        }

        // 获取根层级信息
        HttpUtils.post(url, rootParams, new TextResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.d("LookupRespones", response);
                if (JsonUtils.isEmpty(response)) {
                    ToastUtils.show(MultiLinkageLookupActivity.this, "数据获取失败");
                } else {
                    Gson gson = new Gson();
                    if ("Subject".equals(lookupEntity)) {
                        List<SubjectModel> subjects = gson.fromJson(response, new TypeToken<List<SubjectModel>>() {}.getType());
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, null, subjects);

                        // The root list is always pushed first, so it sits at the bottom of the
                        // stack and a back press at size 1 closes the page.
                        if (!subjectStack.contains(subjects)) {
                            subjectStack.add(subjects);
                        }

                    } else if ("Area".equals(lookupEntity)) {
                        List<AreaModel> areas = gson.fromJson(response, new TypeToken<List<AreaModel>>() {}.getType());
                        adapter = new MultiLinkageLookupAdapter(MultiLinkageLookupActivity.this, lookupEntity, areas, null);

                        if (!areaStack.contains(areas)) {
                            areaStack.add(areas);
                        }
                    }
                    // The save button's visibility is not changed at the root; only loadChildren
                    // shows or hides it.
                    listView.setAdapter(adapter);
                }
            }
        });
    }
}
