package com.lordetor.android.model.crm.fresh;

/**
 * What a day, week or month report says: its summary of the period gone and its plan for the next;
 * stored as the report's content in JSON.
 */
public class FreshReportContent {

    private String sumUp;
    private String plan;

    public String getSumUp() {
        return sumUp;
    }

    public void setSumUp(String sumUp) {
        this.sumUp = sumUp;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }
}
