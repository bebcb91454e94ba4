/*
 * Opens an entity form as a sub-form and hands the entered values back to the caller through
 * setResult. bindEditButton reads entityName, entityId and pageStatus from the intent and picks
 * the matching page loader from GenericActivity. The listeners it passes check validateRequired,
 * collect the form with buildFormData and finish with result 3101 for a new record or 3102 for an
 * update, carrying the map as "dataMapObj".
 */
package com.lordetor.android.activity.customizable;

import android.content.Intent;
import android.view.View;

import com.lordetor.android.activity.ViewCallback;
import com.lordetor.android.model.ID;
import com.lordetor.android.utils.ActivityTransitions;

import java.util.HashMap;

/**
 * 自定义类型实体详情页面
 */
@Deprecated
public class GenericDetailActivity extends GenericActivity {

    /**
     * Stores the page status before loading; a status other than the three handled below loads no
     * page.
     */
    @Override
    protected void bindEditButton() {
        final String entityName=getIntent().getStringExtra("entityName");
        final String entityId=getIntent().getStringExtra("entityId");
        String pageStatus=getIntent().getStringExtra("pageStatus");
        setPageStatus(pageStatus);
        // Passed to the new and edit loaders so the edit button is hidden on those pages.
        final ViewCallback hideEditBtnCallback=new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                hideEditButton();
            }
        };
        // The read-only loader gets this one, which hides both the edit and the save button.
        final ViewCallback hideEditAndSaveBtnCallback=new ViewCallback() {
            @Override
            public void onViewReady(View view) {
                hideEditButton();
                hideSaveButton();
            }
        };
        if("NEWPAGE".equals(pageStatus)){
            // A new page takes its listener from bindDeleteButton, which returns the form with
            // result 3101.
            loadNewPage(this,entityName,null,bindDeleteButton(),hideEditBtnCallback);
        }else if("EDITPAGE".equals(pageStatus)){
            // A null or empty id means there is no stored record, so the form starts from the
            // HashMap in the "entityData" extra.
            if(entityId==null||"".equals(entityId)){
                loadNewPageWithDefaults(this,entityName,(HashMap<String,String>)getIntent().getSerializableExtra("entityData"),getUpdateListener(),
                        hideEditBtnCallback);
            }else{
                loadEditPage(this,entityName,entityId,getUpdateListener(),hideEditBtnCallback);
            }
        }else if("READONLYPAGE".equals(pageStatus)){
            loadReadPage(this,entityName,entityId,getUpdateListener(),hideEditAndSaveBtnCallback);
        }
    }

    @Override
    protected View.OnClickListener bindDeleteButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the caller only when validateRequired() reports true; otherwise
                // the page stays open.
                if(validateRequired()){
                    Intent i = new Intent();
                    // Both listeners collect the form with the same arguments, so new and updated
                    // rows have the same shape.
                    HashMap<String,String> formData=buildFormData(false,true,false);
                    // Makes sure the returned map has an id: when the id field is absent it gets
                    // ID.newID(0) as a string.
                    if(formData.get(getIdFieldName())==null){
                        formData.put(getIdFieldName(), ID.newID(0).toString());
                    }
                    i.putExtra("dataMapObj", formData);
                    setResult(3101, i);
                    finish();
                    ActivityTransitions.exit(GenericDetailActivity.this);
                }
            }
        };
    }
    
    @Override
    protected View.OnClickListener getUpdateListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateRequired()){
                    Intent i = new Intent();
                    HashMap<String,String> formData=buildFormData(false,true,false);
                    i.putExtra("dataMapObj", formData);
                    // The update path returns result 3102 and leaves the id field as the form
                    // holds it.
                    setResult(3102, i);
                    finish();
                    ActivityTransitions.exit(GenericDetailActivity.this);
                }
            }
        };
    }

}
