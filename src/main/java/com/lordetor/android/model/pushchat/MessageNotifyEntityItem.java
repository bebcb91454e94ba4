package com.lordetor.android.model.pushchat;

/**
 * One message or to-do of the notification lists: its type, what it says (a report's content is
 * its JSON), who sent it and when (epoch ms), whether it is unread, and the record it is about
 * (relatedId of entityName, found by the field layoutName); an audit item also carries the record
 * as the customizable list gives it.
 */
public class MessageNotifyEntityItem {

    private String msgId;
    private String msgType;
    private String content;
    private String recordContent;
    private String sender;
    private String senderHeadImg;
    private long time;
    private boolean unRead;
    private String entityName;
    private String layoutName;
    private String relatedId;
    private String auditFlowData;

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public String getRecordContent() {
        return recordContent;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderHeadImg() {
        return senderHeadImg;
    }

    public long getTime() {
        return time;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public String getAuditFlowData() {
        return auditFlowData;
    }

    public void setAuditFlowData(String auditFlowData) {
        this.auditFlowData = auditFlowData;
    }
}
