package a_vcard.android.text;

/**
 * The code's name for Android's TextUtils (a copy the vCard library carries); hands on to
 * android.text.TextUtils.
 */
public class TextUtils {

    public static boolean isEmpty(CharSequence text) {
        return android.text.TextUtils.isEmpty(text);
    }
}
