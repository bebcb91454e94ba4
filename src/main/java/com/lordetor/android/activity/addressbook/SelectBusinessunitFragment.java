package com.lordetor.android.activity.addressbook;

import com.lordetor.android.model.crm.account.BusinessBean;
import com.lordetor.android.utils.JsonUtils;

import java.util.Collections;

/**
 * The departments tab of the share picker, and the list of the department picker.
 */
public class SelectBusinessunitFragment extends SelectShareTargetFragment<BusinessBean> {

    public SelectBusinessunitFragment() {
        super("Businessunit", "businessUnitId", BusinessBean.class);
    }

    @Override
    void onChecked(BusinessBean unit, boolean checked) {
        if (getActivity() instanceof SelectBusinessunitActivitiy) {
            ((SelectBusinessunitActivitiy) getActivity()).onChecked(unit, checked);
        } else if (checked) {
            shareActivity.addBizUnitsFromJson(JsonUtils.toJson(Collections.singletonList(unit)));
        } else {
            shareActivity.removeBizUnit(unit);
        }
    }
}
