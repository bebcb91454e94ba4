package com.lordetor.android.model.crm.account;

/**
 * A colleague in a contact picker (a User record); pickers hand the chosen ones on as Gson JSON.
 */
public class ContactBean {

    private String userId;
    private String displayName;
    private String phoneNum;
    private String headImg;
    private Long photoId;
    private String sortKey;
    private int selected;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    /** The name in pinyin: the list is sorted and indexed by it. */
    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    /** 1 when the contact is chosen already. */
    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
