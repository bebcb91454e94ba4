/*
 * Binds a list of string maps to rows of a nearby-accounts layout, filling the account name,
 * distance and address from the keys "accountName", "distance" and "address" and hiding the
 * contacts block. Callers can set one listener for a whole row and a map of listeners for child
 * views. The map's keys are R.id field names, which getViewResId resolves by reflection. Each
 * listener gets the clicked view and the row's map. The adapter keeps the caller's list itself, so
 * setNewData and remove change the rows but leave redrawing to the caller.
 */
package com.lordetor.android.adapter.crm.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordetor.android.R;
import com.lordetor.android.adapter.ItemClickListener;

import java.util.List;
import java.util.Map;

public class FoodsNearByAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list by reference, so remove also removes the entry from the caller's
     * list.
     */
    private List<Map<String, String>> listData;

    //列表项单击事件监听器
    private ItemClickListener onItemClickListener;

    //******列表项子控件单击事件监听器******//
    //key为子控件ID，value为对应的ItemClickListener
    //通过getViewResId方法获取子控件ID后，调用View.OnClickListener添加监听器
    private Map<String, ItemClickListener> onItemControlClickListenerMap;

    /**
     * Both listeners start null, so getView attaches no click handling until the setters are
     * called.
     */
    public FoodsNearByAdapter(Context context, List<Map<String, String>> listData) {
        super();
        this.context = context;
        this.listData = listData;
        this.onItemClickListener = null;
        this.onItemControlClickListenerMap = null;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged; the caller must notify for the
     * list view to redraw.
     */
    public void setNewData(List<Map<String, String>> listData) {
        this.listData = listData;
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Each key must exactly match a public field name in R.id. A name that does not resolve gives
     * -1, findViewById finds no view, and that listener is silently skipped.
     */
    public void setOnItemControlClickListenerMap(Map<String, ItemClickListener> onItemControlClickListenerMap) {
        this.onItemControlClickListenerMap = onItemControlClickListenerMap;
    }

    //有几列记录
    @Override
    public int getCount() {
        return this.listData.size();
    }

    //单项记录
    @Override
    public Object getItem(int position) {
        return this.listData.get(position);
    }

    //单项id
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is why hasStableIds returns false.
        return position;
    }

    //删除一项
    public void remove(int position) {
        // Shifts every later position down by one and does not notify the list view.
        this.listData.remove(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a null convertView inflates a new row, with
        // no parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.account_nearby_listview_item_view, null);
        }
        //当前列表项数据
        final Map<String, String> item = (Map<String, String>) getItem(position);
        TextView accountname_tv=(TextView) convertView.findViewById(R.id.account_nearby_listview_accountname);
        TextView distance_tv=(TextView) convertView.findViewById(R.id.account_nearby_listview_distance);
        TextView address_tv=(TextView) convertView.findViewById(R.id.account_nearby_listview_address);
        TextView contact_number_tv=(TextView) convertView.findViewById(R.id.account_nearby_listview_contact_number);
        RelativeLayout contacts_list_layout =  (RelativeLayout) convertView.findViewById(R.id.account_nearby_listview_contacts_list);
        TextView call_tv = (TextView) convertView.findViewById(R.id.account_nearby_listview_call);
        // Hidden on every bind, so a recycled row never shows the contacts block.
        contacts_list_layout.setVisibility(View.GONE);
        accountname_tv.setText(item.get("accountName"));
        distance_tv.setText(item.get("distance"));
        address_tv.setText(item.get("address"));
        //给子控件添加单击事件监听器
        if(this.onItemControlClickListenerMap != null) {

            // Listeners are reattached on every bind, replacing handlers that a recycled view
            // captured for an earlier item.
            for (String viewStr : this.onItemControlClickListenerMap.keySet()) {

                View subView = convertView.findViewById(getViewResId(viewStr));
                final ItemClickListener listener = this.onItemControlClickListenerMap.get(viewStr);

                // Skips names that resolve to -1 or to an id this row layout does not contain.
                if (subView != null) {
                    subView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            listener.onItemClick(v, item);
                        }

                    });
                }
            }
        }

        //设置列表项单击事件监听器
        if(this.onItemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    FoodsNearByAdapter.this.onItemClickListener.onItemClick(v, item);
                }

            });
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    //通过资源名称反射获取R.id中的控件ID，失败时返回-1
    private int getViewResId(String resIdName) {

        try {

            // getField finds the public static int field, get(null) reads its static value, and
            // the value goes through toString and is parsed back to an int.
            int resId = Integer.valueOf(R.id.class.getField(resIdName).get(null).toString());
            return resId;
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (NumberFormatException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // Any reflection failure falls through to -1, which callers treat as no view.
        return -1;
    }

}
