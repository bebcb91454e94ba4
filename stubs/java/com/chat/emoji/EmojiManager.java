package com.chat.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/**
 * Stand-in for the chat module's emoji helper: a text keeps each face as its code, such as
 * "[微笑]", and is shown with the face drawn in place of the code.
 */
public class EmojiManager {

    /** Each face's code and the glyph shown for it. */
    static final String[][] FACES = {
            {"[微笑]", "\uD83D\uDE42"}, {"[大笑]", "\uD83D\uDE04"}, {"[害羞]", "\uD83D\uDE0A"},
            {"[哭]", "\uD83D\uDE22"}, {"[生气]", "\uD83D\uDE20"}, {"[惊讶]", "\uD83D\uDE2E"},
            {"[赞]", "\uD83D\uDC4D"}, {"[鼓掌]", "\uD83D\uDC4F"}};

    private static final EmojiManager INSTANCE = new EmojiManager();

    public static EmojiManager getInstance() {
        return INSTANCE;
    }

    public SpannableString toEmojiText(Context context, String text) {
        SpannableString result = new SpannableString(text);
        for (String[] face : FACES) {
            for (int i = text.indexOf(face[0]); i >= 0; i = text.indexOf(face[0], i + 1)) {
                result.setSpan(new FaceSpan(face[1]), i, i + face[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /** Lets go of what was kept for a screen; this stand-in keeps nothing. */
    public void release(Context context) {
    }

    /** Draws a face over the code it stands for. */
    private static class FaceSpan extends ReplacementSpan {

        private final String glyph;

        FaceSpan(String glyph) {
            this.glyph = glyph;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(glyph));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.drawText(glyph, x, y, paint);
        }
    }
}
