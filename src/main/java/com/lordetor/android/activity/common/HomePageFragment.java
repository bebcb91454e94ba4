/*
 * Builds the home screen: it asks the server which create actions the user may perform, fetches
 * the event menu, fills a grid of shortcut tiles from the menu names saved in shared preferences,
 * and wires the quick-action buttons. Its requests run asynchronously. The privilege flags
 * therefore read false, and eventMenuItems stays unset, until those responses arrive. Tile choices
 * are stored per company as menu names joined by "$$$". onActivityResult rewrites that entry and
 * the grid when the settings screen returns "backFieldsList". The weekly counts are fetched again
 * on every onResume.
 */
package com.lordetor.android.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.lordetor.android.R;
import com.lordetor.android.activity.WiseApplication;
import com.lordetor.android.activity.crm.account.AccountContactCompositeCreateActivity;
import com.lordetor.android.activity.crm.account.CamcardScanningActivity;
import com.lordetor.android.activity.crm.account.SelectContactsToSendActivity;
import com.lordetor.android.activity.crm.event.EventActivity;
import com.lordetor.android.activity.crm.map.NewNearbyLocationActivity;
import com.lordetor.android.adapter.GridViewAdapter;
import com.lordetor.android.layout.components.MaskFloatMenuBuilder;
import com.lordetor.android.model.CreateEventItemInfo;
import com.lordetor.android.model.MobileListFilter;
import com.lordetor.android.model.MobileNavMenu;
import com.lordetor.android.model.privilege.Privileges;
import com.lordetor.android.utils.ActivityTransitions;
import com.lordetor.android.utils.HttpUtils;
import com.lordetor.android.utils.JsonUtils;
import com.lordetor.android.utils.LogUtils;
import com.lordetor.android.utils.ToastUtils;
import com.lordetor.android.utils.download.FileDownloader;
import com.lordetor.android.utils.http.TextResponseHandler;
import com.lordetor.android.widget.GoogleIconTextView;
import com.lordetor.android.widget.morewindow.MoreWindowItem;
import com.lordetor.android.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to a MainGroupActivity, because onAttach casts the host to it. mainActivity is
 * then the context used for toasts and screen transitions.
 */
public class HomePageFragment extends Fragment {
    private MainGroupActivity mainActivity;

    private LinearLayout newContactBtn;
    private GoogleIconTextView followUpIcon;
    private LinearLayout followUpBtn;
    private LinearLayout nearbyContactBtn;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private GridView gridView;
    private GridViewAdapter gridViewAdapter;
    /**
     * Tiles used for the first build of the grid: the saved menus in saved order, then the
     * personalise tile, then blank entries so the count is a multiple of three.
     */
    private ArrayList<MobileNavMenu> navMenus;
    private TextView newAccountCount;
    private TextView followUpCount;

    /**
     * Filled by loadEventMenu's response. Tapped popup tags are matched against its labels, and
     * its menuURL values are parsed as the event type.
     */
    private List<CreateEventItemInfo> eventMenuItems;
    /**
     * Both are opened in onAttach on the file "ActivityhomePagerMenu". initViews reads the tile
     * list through them and onActivityResult writes it, so onAttach must run first; the Fragment
     * lifecycle calls it before onCreateView.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private GoogleIconTextView createAccountIcon;
    private Map<String, List<MobileListFilter>> listFilters = null;
    private String selectedText = "";
    /**
     * Set only by the loadPrivileges response. Java's default of false means every gated action is
     * refused until then, and stays refused if that request reports an error.
     */
    private boolean canCreateActivity, canCreateAccount, canCreateContact;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_main_activity, null);
        // 低于 KITKAT 时显示顶部布局
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            RelativeLayout top = (RelativeLayout) view.findViewById(R.id.homepage_fragment_top);
            top.setVisibility(View.VISIBLE);
        }
        // Both requests start before the views are wired. Their results land later in fields that
        // the click handlers read at tap time, not during this setup.
        loadPrivileges();
        loadEventMenu();
        initViews(view);
        return view;
    }

    /**
     * Sends the three privilege codes as a JSON array in "pCodeList" and expects a JSON object
     * that maps integer codes to booleans.
     */
    private void loadPrivileges() {
        List<Integer> privileges = new ArrayList<Integer>();
        privileges.add(Privileges.CREATE_ACTIVITY.getCode());
        privileges.add(Privileges.CREATE_ACCOUNT.getCode());
        privileges.add(Privileges.CREATE_CONTACT.getCode());
        RequestParams params = new RequestParams();
        params.put("pCodeList", JsonUtils.toJson(privileges));
        HttpUtils.post("mobileApp/checkPrivileges", params, new TextResponseHandler() {
            @Override
            public void onSuccess(String result) {
                LogUtils.log("AsyncHttpClient", result);
                if (JsonUtils.isError(result)) {
                    Toast.makeText(mainActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    Map<Integer, Boolean> map = JsonUtils.fromJson(result, new TypeToken<Map<Integer, Boolean>>() {
                    });
                    // A flag is true only when the map holds Boolean true under its key; a missing
                    // key, null or false leaves it false. The keys 201, 101 and 601 are written
                    // here as literals rather than taken from the Privileges values sent above.
                    canCreateActivity = Boolean.TRUE.equals(map.get(201));
                    canCreateAccount = Boolean.TRUE.equals(map.get(101));
                    canCreateContact = Boolean.TRUE.equals(map.get(601));
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is any other kind of activity.
        mainActivity = (MainGroupActivity) activity;
        WiseApplication.getInstance().registerActivity(mainActivity);
        prefs = getActivity().getSharedPreferences("ActivityhomePagerMenu", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        super.onAttach(activity);
    }

    private void initViews(View v) {
        newContactBtn = (LinearLayout) v.findViewById(R.id.homepage_fragment_new_contact_btn);
        nearbyContactBtn = (LinearLayout) v.findViewById(R.id.homepage_fragment_nearby_contact_btn);
        followUpBtn = (LinearLayout) v.findViewById(R.id.homepage_fragment_follow_up_btn);
        leftLayout = (LinearLayout) v.findViewById(R.id.ll_left);
        rightLayout = (LinearLayout) v.findViewById(R.id.ll_right);
        followUpIcon = (GoogleIconTextView) v.findViewById(R.id.homepage_fragment_follow_up_img);
        newAccountCount = (TextView) v.findViewById(R.id.homepage_fragment_new_account_count);
        followUpCount = (TextView) v.findViewById(R.id.homepage_fragment_follow_up_count);
        gridView = (GridView) v.findViewById(R.id.sliding_main_gridview);
        createAccountIcon = (GoogleIconTextView) v.findViewById(R.id.homepage_fragment_create_account_Img);  //添加客户的图标
        navMenus = new ArrayList<MobileNavMenu>();
        List<MobileNavMenu> allNav = WiseApplication.getNavMenus();
        // The key is prefixed with the company id, so each company keeps its own tile list. Null
        // or empty means nothing was saved, which leaves only the personalise tile.
        String homepageStr = prefs.getString(WiseApplication.getCompanyId() + "homePagerMenu", null);
        if (null != homepageStr && homepageStr.length() > 0) {
            // split takes a regex, so each "$" is escaped; "a$$$b" gives ["a", "b"].
            String[] homepageNews = homepageStr.split("\\$\\$\\$");
            // The outer loop runs over the saved names, so tiles keep the saved order. Every nav
            // menu whose name matches is added, so two nav entries with one name both appear, and
            // saved names missing from the nav list are dropped.
            for (int i = 0; i < homepageNews.length; i++) {
                for (int j = 0; j < allNav.size(); j++) {
                    // Entries labelled "---分隔线---" are never added, even if their name matches.
                    if (!"---分隔线---".equals(allNav.get(j).getMenuLabel()) && (homepageNews[i].equals(allNav.get(j).getMenuName()))) {
                        navMenus.add(allNav.get(j));
                    }
                }
            }
        }
        // The personalise tile always follows the saved tiles.
        navMenus.add(new MobileNavMenu("", "个性化", "", "E145", false));
        // Pads with blanks so the total is a multiple of three. For example, 3 saved plus 1 makes
        // 4, which gets two blanks to reach 6. 4 saved plus 1 makes 5, which gets one blank. 2
        // saved plus 1 makes 3, which gets none.
        if (navMenus.size() % 3 == 1) {
            navMenus.add(new MobileNavMenu("", "", "", "", false));
            navMenus.add(new MobileNavMenu("", "", "", "", false));
        } else if (navMenus.size() % 3 == 2) {
            navMenus.add(new MobileNavMenu("", "", "", "", false));
        }
        // The adapter receives prefs and this fragment along with the tile list.
        gridViewAdapter = new GridViewAdapter(getActivity(), navMenus, prefs, this);
        gridView.setAdapter(gridViewAdapter);

        checkSession();
        loadHomeData();
        // A non-empty app key from WiseApplication is passed to FileDownloader.openFile through
        // openUrl.
        String url = WiseApplication.getAppKey();
        if (url != null && !url.equals("")) {
            openUrl(url);
        }
        // Opens CRMActivity with flag "thisweekGuests".
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences viewPagerPref = getActivity().getSharedPreferences("currentViewPagerIndex", getActivity().MODE_PRIVATE);
                SharedPreferences.Editor editor = viewPagerPref.edit();
                editor.commit();//提交
                Intent intent = new Intent(getActivity(), CRMActivity.class);
                intent.putExtra("flag", "thisweekGuests");

                startActivity(intent);
            }
        });
        // Opens MainWorkActivity on its "EventListInformation" fragment with createdType
        // "connect".
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainWorkActivity.class);
                intent.putExtra("fragment", "EventListInformation");
                intent.putExtra("createdType", "connect");
                startActivity(intent);
            }
        });

        newContactBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCreateMenu(v);
            }
        });
        nearbyContactBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("city", "");//附近联系人
                intent.putExtra("address", "");
                intent.putExtra("accountName", "");
                intent.putExtra("isFromHomePage", true);
                ActivityTransitions.startActivity(intent, mainActivity, NewNearbyLocationActivity.class);
            }
        });
        followUpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gated on canCreateActivity. The popup lists eventMenuItems as they stand at tap
                // time.
                if (canCreateActivity) {
                    QuickActionPopup.show(
                            v.getContext(),
                            followUpBtn,
                            eventMenuItems,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Every item whose label equals the tapped view's tag opens
                                    // the event screen, with its menuURL parsed as the numeric
                                    // type. parseInt throws NumberFormatException if menuURL is
                                    // not a decimal integer. The mask menu is hidden afterwards
                                    // whether or not any label matched.
                                    for (CreateEventItemInfo info : eventMenuItems) {
                                        if (v.getTag().equals(info.getMenuLabel())) {
                                            openEvent(Integer.parseInt(info.getMenuURL()), info.getMenuLabel());
                                        }
                                    }
                                    MaskFloatMenuBuilder
                                            .hideMaskFloatMenu();
                                }

                            });
                } else {
                    ToastUtils.show(mainActivity, R.string.no_privileges);
                }
            }
        });

    }



    //新建
    private void showCreateMenu(View view) {
        // The second argument is the tag the click handler compares against, and the last is the
        // entry's icon code.
        ArrayList<MoreWindowItem> list = new ArrayList<MoreWindowItem>();
        list.add(new MoreWindowItem(false, "create_custom", getResources().getString(R.string.create_custom), "E0AF"));
        list.add(new MoreWindowItem(false, "scan_business_card", getResources().getString(R.string.scann_business_card), "E3B0"));
        list.add(new MoreWindowItem(false, "import_from_address_book", getResources().getString(R.string.import_from_address_book), "E8D7"));
        QuickActionPopup.show(view.getContext(), newContactBtn, list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a custom record and scanning a card both need account and contact
                // creation rights. Importing from the address book is not gated here.
                if (v.getTag().equals("create_custom")) {
                    if (canCreateAccount && canCreateContact) {
                        Intent intent = new Intent(mainActivity, AccountContactCompositeCreateActivity.class);
                        intent.putExtra("pageStatus", "NEWPAGE");
                        startActivity(intent);
                        ActivityTransitions.enter(mainActivity);
                    } else {
                        ToastUtils.show(mainActivity, R.string.no_privileges);
                    }
                } else if (v.getTag().equals("scan_business_card")) {
                    if (canCreateAccount && canCreateContact) {
                        openCardScanner();
                    } else {
                        ToastUtils.show(mainActivity, R.string.no_privileges);
                    }
                } else if (v.getTag().equals("import_from_address_book")) {
                    Intent intent = new Intent(mainActivity, SelectContactsToSendActivity.class);
                    intent.putExtra("selectString", "AccountContactListActivity");
                    startActivity(intent);
                    ActivityTransitions.enter(mainActivity);
                }
            }
        });
    }


    /**
     * Posts with no parameters and writes "newAccountWeek" and "activeAccountWeek" from the flat
     * JSON reply into the two count views. On an error reply only a toast is shown and the old
     * counts stay. Runs from initViews and again on every onResume.
     */
    private void loadHomeData() {
        HttpUtils.post("mobileApp/getHomeData", null,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String result) {
                        if (JsonUtils.isError(result)) {
                            ToastUtils.show(mainActivity, R.string.backend_data_request_fail);
                        } else {
                            Map<String, String> map = JsonUtils.toMap(result);
                            newAccountCount.setText(map.get("newAccountWeek"));
                            followUpCount.setText(map.get("activeAccountWeek"));


                        }
                    }
                });
    }


    private void openUrl(String url) {
        // An empty or null url opens nothing.
        if (!"".equals(url) && url != null) {
            FileDownloader.openFile(url);
        }
    }

    /**
     * type is the number parsed from the menu item's menuURL, and menuLabel is passed through
     * unchanged.
     */
    private void openEvent(int type, String menuLabel) {
        Intent intent = new Intent(mainActivity, EventActivity.class);
        intent.putExtra("systemTypeCode", type);
        intent.putExtra("menuLabel", menuLabel);
        intent.putExtra("pageTransParam", "addEventParam");
        startActivityForResult(intent, 1105);
        ActivityTransitions.enter(mainActivity);
    }

    private void openCardScanner() {
        Intent intent = new Intent(mainActivity, CamcardScanningActivity.class);
        startActivity(intent);
        ActivityTransitions.enter(mainActivity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 10001 with RESULT_OK. It expects a serialized ArrayList of
        // MobileNavMenu under "backFieldsList", the extra that HomePagerSettingActivity sets on
        // save.
        if (requestCode == 10001) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                ArrayList<MobileNavMenu> chooseFields = (ArrayList<MobileNavMenu>) data.getSerializableExtra("backFieldsList");
                // Joins names as "a$$$b$$$c$$$", then trims the final three characters to give
                // "a$$$b$$$c", the format initViews splits. An empty list stays "", and the length
                // check skips the trim.
                StringBuffer fieldsName = new StringBuffer("");
                Iterator<MobileNavMenu> fieldsItor = chooseFields.iterator();
                while (fieldsItor.hasNext()) {
                    MobileNavMenu field = fieldsItor.next();
                    fieldsName.append(field.getMenuName() + "$$$");
                }
                if (fieldsName.length() > 3) {
                    fieldsName = fieldsName.delete(fieldsName.length() - 3, fieldsName.length());
                }
                // commit writes synchronously before the grid is rebuilt, so the stored list
                // matches what is shown.
                prefsEditor.putString(WiseApplication.getCompanyId() + "homePagerMenu", fieldsName.toString());
                prefsEditor.commit();
                // Adds the same personalise tile and padding as initViews, so the grid keeps its
                // shape after editing. These are added after saving, so they never reach the
                // stored string.
                chooseFields.add(new MobileNavMenu("", "个性化", "", "E145", false));
                if (chooseFields.size() % 3 == 1) {
                    chooseFields.add(new MobileNavMenu("", "", "", "", false));
                    chooseFields.add(new MobileNavMenu("", "", "", "", false));
                } else if (chooseFields.size() % 3 == 2) {
                    chooseFields.add(new MobileNavMenu("", "", "", "", false));
                }
                gridViewAdapter.setData(chooseFields);
                gridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHomeData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Parses the reply with Gson as a JSON array of CreateEventItemInfo and replaces
     * eventMenuItems. On an error reply eventMenuItems keeps its previous value.
     */
    private void loadEventMenu() {
        HttpUtils.post("mobileApp/getEventNavMenu", null,
                new TextResponseHandler() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.log("AsyncHttpClient", result);
                        if (JsonUtils.isError(result)) {
                            Toast.makeText(mainActivity, getString(R.string.request_data_wrong), Toast.LENGTH_SHORT).show();
                        } else {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<CreateEventItemInfo>>() {
                            }.getType();
                            eventMenuItems = gson.fromJson(result, listType);
                        }
                    }
                });
    }

    public void checkSession() {
        boolean sessionAlive = WiseApplication.isSessionAlive();
        if (!sessionAlive) {
        }
    }
}
