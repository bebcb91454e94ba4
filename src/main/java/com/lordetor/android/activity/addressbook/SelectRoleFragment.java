package com.lordetor.android.activity.addressbook;

import com.lordetor.android.model.crm.account.RoleBean;
import com.lordetor.android.utils.JsonUtils;

import java.util.Collections;

/**
 * The roles tab of the share picker.
 */
public class SelectRoleFragment extends SelectShareTargetFragment<RoleBean> {

    public SelectRoleFragment() {
        super("Role", "roleId", RoleBean.class);
    }

    @Override
    void onChecked(RoleBean role, boolean checked) {
        if (checked) {
            shareActivity.addRolesFromJson(JsonUtils.toJson(Collections.singletonList(role)));
        } else {
            shareActivity.removeRole(role);
        }
    }
}
