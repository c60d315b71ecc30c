/*
 * Applies a font file named by a custom XML attribute to a TextView. Each loaded Typeface is
 * cached by its asset path for the life of the process. A missing attribute, or a font that fails
 * to load, leaves the view's typeface unchanged.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

import jp.quatenex.linemanga.android.R;

public class CustomFontHelper {

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static void applyFont(final TextView textView, final Context context, final AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Index 0 is the first attribute in the CustomFont styleable, which holds the font's asset
        // path.
        String customFont = attributes.getString(0);
        if (customFont != null) {
            Typeface typeFace = loadTypeface(customFont, context);
            if (typeFace != null) {
                textView.setTypeface(typeFace);
            }
        }
        // The TypedArray must be recycled once read so the framework can reuse it.
        attributes.recycle();
    }

    private static Typeface loadTypeface(String customFont, Context context) {
        // Hashtable is synchronized, so lookups from several threads are serialized. A font that
        // fails to load is not cached, so it is retried on the next call.
        Typeface typeface = typefaceCache.get(customFont);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), customFont);
            } catch (Exception e) {
                return null;
            }
            typefaceCache.put(customFont, typeface);
        }
        return typeface;
    }
}
