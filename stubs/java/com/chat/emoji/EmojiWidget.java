package com.chat.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat module's emoji panel: a grid of faces; a tap puts the face's code into the
 * attached EditText at the cursor, shown as the face.
 */
public class EmojiWidget extends GridView implements AdapterView.OnItemClickListener {

    private EditText editText;

    public EmojiWidget(Context context) {
        this(context, null);
    }

    public EmojiWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> glyphs = new ArrayList<>();
        for (String[] face : EmojiManager.FACES) {
            glyphs.add(face[1]);
        }
        setNumColumns(4);
        setGravity(Gravity.CENTER);
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, glyphs));
        setOnItemClickListener(this);
    }

    public void attachEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end),
                EmojiManager.getInstance().toEmojiText(getContext(), EmojiManager.FACES[position][0]));
    }
}
