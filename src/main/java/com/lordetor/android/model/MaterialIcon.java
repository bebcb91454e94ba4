package com.lordetor.android.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A Material icon as a drawable, named as in the icon set ("ic_done"): the Material Icons font in
 * the app's assets draws the icon's name (without "ic_") as the icon itself.
 */
public class MaterialIcon extends Drawable {

    private static Typeface font;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String ligature;
    private final int size;

    private MaterialIcon(String ligature, int size) {
        this.ligature = ligature;
        this.size = size;
    }

    /** The icon of the given name in the given colour, size pixels square. */
    public static Drawable getDrawable(Context context, String name, int color, int size) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/MaterialIcons-Regular.ttf");
        }
        MaterialIcon icon = new MaterialIcon(name.replaceFirst("^ic_", ""), size);
        icon.paint.setTypeface(font);
        icon.paint.setColor(color);
        icon.paint.setTextAlign(Paint.Align.CENTER);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setTextSize(getBounds().height());
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(ligature, getBounds().exactCenterX(),
                getBounds().exactCenterY() - (metrics.ascent + metrics.descent) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
