package com.lordetor.android.activity.crm.account;

import android.app.Activity;

/**
 * A home page's files tab: the attachments the criteria select, with their size and date.
 */
public class AttachmentListBuilder extends RelatedListBuilder {

    public AttachmentListBuilder(Activity activity, String criteria, String menuName) {
        super(activity, criteria, menuName, "Attachment", "attachmentFileName@@@attachmentFileSize@@@createdOn");
    }
}
