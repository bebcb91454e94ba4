package com.lordetor.android.widget.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetor.android.R;

/**
 * A voice note in a list of them: its play icon and length in seconds, and, once a delete listener
 * is given, a delete mark that sits two levels below this view, as the lists' delete listeners
 * expect.
 */
public class VoiceView extends LinearLayout {

    private String voiceUrl;

    public VoiceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.voice_view, this, true);
    }

    public void setVoiceDuration(String seconds) {
        ((TextView) findViewById(R.id.voice_view_duration)).setText(seconds + "\"");
    }

    /** The note's path on the device or key on the server. */
    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public ImageView getIconImg() {
        return (ImageView) findViewById(R.id.voice_view_icon);
    }

    public void setDeleteOnClickListener(OnClickListener listener) {
        View delete = findViewById(R.id.voice_view_delete);
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(listener);
    }
}
