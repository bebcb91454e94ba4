package com.lordetor.android.model.crm.fresh;

/**
 * A quick word (快捷短语): a saved phrase the user inserts into what they write.
 */
public class QuickWordEntity {

    private String quickWordId;
    private String content;

    public String getQuickWordId() {
        return quickWordId;
    }

    public void setQuickWordId(String quickWordId) {
        this.quickWordId = quickWordId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
