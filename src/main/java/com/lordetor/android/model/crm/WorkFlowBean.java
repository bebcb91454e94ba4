package com.lordetor.android.model.crm;

/**
 * One step of a record's work flow (mobileWorkFlow/getWorkFlow): the entity whose record the step
 * creates (actionType 0) or edits, and its state (1 done, 0 not yet).
 */
public class WorkFlowBean {

    private String flowStepId;
    private String entityName;
    private String entityLabel;
    private int actionType;
    private int state;

    public String getFlowStepId() {
        return flowStepId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public int getActionType() {
        return actionType;
    }

    public int getState() {
        return state;
    }
}
