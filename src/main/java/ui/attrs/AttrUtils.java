/*
 * Reads colors, drawables, dimensions and text appearances from styled attribute arrays. It
 * prefers to load referenced resources through AppCompatResources and falls back to the array's
 * own value. getDimensionPixelSize also resolves a theme attribute reference against the context's
 * theme, and the two font-scale checks read the current configuration.
 */
package ui.attrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

public class AttrUtils {

    /**
     * getResourceId defaults to 0, which equals Resources.ID_NULL, so a raw color literal or a
     * missing value skips the resource lookup and falls through to the array's own
     * getColorStateList. getTintColorStateList and getDrawable follow the same pattern.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resId);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Uses the same logic for AppCompat's TintTypedArray, which is a wrapper rather than a
     * TypedArray subclass.
     */
    public static ColorStateList getTintColorStateList(Context context, TintTypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resId);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getColorStateList(index);
    }

    public static int getDimensionPixelSize(
            Context context,
            TypedArray a,
            int index,
            int defaultValue) {
        TypedValue value = new TypedValue();
        if (a.getValue(index, value)) {
            // A theme attribute reference is resolved against the context's theme
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                // value.data holds the referenced attribute id, and the temporary array must be
                // recycled. If the theme lacks that attribute, defaultValue is returned.
                TypedArray dimensionArray = context.getTheme().obtainStyledAttributes(new int[]{value.data});
                int dimensionPixelSize = dimensionArray.getDimensionPixelSize(0, defaultValue);
                dimensionArray.recycle();
                return dimensionPixelSize;
            }
        }
        return a.getDimensionPixelSize(index, defaultValue);
    }

    public static Drawable getDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                Drawable value = AppCompatResources.getDrawable(context, resId);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Returns index when the array holds a value there, and otherwise returns fallbackIndex
     * without checking it.
     */
    static int getIndexWithValue(TypedArray a, int index, int fallbackIndex) {
        return a.hasValue(index) ? index : fallbackIndex;
    }

    public static TextAppearance getTextAppearance(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                return new TextAppearance(context, resId);
            }
        }
        // Null means no text appearance resource was given, so callers must check for it.
        return null;
    }

    public static boolean isLargeFontScale(Context context) {
        // A scale of 2.0 passes both checks, so extra large implies large.
        return context.getResources().getConfiguration().fontScale >= 1.3F;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0F;
    }
}
