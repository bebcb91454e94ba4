package com.lordetor.android.activity.crm.account;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lordetor.android.activity.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Shows the business card (vCard file) at the given path.
 */
public class VCardInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        try (Scanner card = new Scanner(new File(getIntent().getStringExtra("path")), "UTF-8")) {
            text.setText(card.useDelimiter("\\A").hasNext() ? card.next() : "");
        } catch (IOException | RuntimeException e) {
            text.setText(e.getMessage());
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
