package com.lordetor.android.model.crm.account;

import com.lordetor.android.model.crm.AllRepeatCustomInfoBean;

/**
 * The server's duplicate-check verdict on a record (mobileRepeat/checkRepeat, under "repeat"):
 * what it allows (save forbidden, cover, create, save) and the records it conflicts with.
 */
public class RepeatCustomResult {

    private boolean forbidSave;
    private boolean cover;
    private boolean create;
    private boolean save;
    private AllRepeatCustomInfoBean rem;

    public boolean isForbidSave() {
        return forbidSave;
    }

    public boolean isCover() {
        return cover;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isSave() {
        return save;
    }

    public AllRepeatCustomInfoBean getRem() {
        return rem;
    }
}
