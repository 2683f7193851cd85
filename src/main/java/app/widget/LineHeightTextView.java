/*
 * A text view that, when the theme's line-height flag is on (it defaults to true), applies the
 * line height defined by its text appearance. At construction, a line height set directly through
 * the view's attributes or style wins. The text appearance resource is looked up and applied only
 * when no such value is found. Each later setTextAppearance call reapplies the line height from
 * the new appearance.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import res.StyleableRes;
import res.ThemeAttrRes;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import ui.attrs.AttrUtils;


public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Falls back to the platform textViewStyle, so themed text view defaults still apply.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Any Material theme overlay is applied to the context before super sees it, so later
        // getContext reads resolve attributes against that overlay.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyLineHeightAttrs(attrs, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int resId) {
        TypedArray styledAttributes = theme.obtainStyledAttributes(resId, StyleableRes.textAppearanceAttrs);
        int dimensionPixelSize = getFirstDefinedValue(getContext(), styledAttributes, StyleableRes.textAppearanceLineHeight, StyleableRes.textAppearanceLineHeightAlt);
        styledAttributes.recycle();
        // A negative value means neither line-height attribute was defined, so the current line
        // height is kept.
        if (dimensionPixelSize >= 0) {
            setLineHeight(dimensionPixelSize);
        }

    }

    private static boolean isLineHeightEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, ThemeAttrRes.lineHeightEnabled, true);
    }

    private static int getLineHeightResId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableRes.textViewAttrs, defStyleAttr, defStyleRes);
        // Here -1 marks a missing textAppearance reference, and the caller skips the lookup in
        // that case.
        int lineheight = attributes.getResourceId(StyleableRes.textViewTextAppearance, -1);
        attributes.recycle();
        return lineheight;
    }

    private void applyLineHeightAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height set on the view itself takes priority, so the appearance's value is
            // used only when the view defines none.
            if (!hasLineHeightAttrs(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int lineHeightResId = getLineHeightResId(theme, attrs, defStyleAttr, defStyleRes);
                if (lineHeightResId != -1) {
                    this.applyLineHeight(theme, lineHeightResId);
                }
            }

        }
    }

    /**
     * Tries each attribute index in order and stops at the first one giving a non-negative pixel
     * size; -1 means none did. For example, if the first index is undefined (gives -1) and the
     * second gives 24, the loop runs twice and returns 24.
     */
    private static int getFirstDefinedValue(Context context, TypedArray attributes, int... values) {
        int firstDefinedValue = -1;
        int i = 0;

        for (int length = values.length; i < length && firstDefinedValue < 0; ++i) {
            int value = values[i];
            firstDefinedValue = AttrUtils.getDimensionPixelSize(context, attributes, value, -1);
        }

        return firstDefinedValue;
    }

    private static boolean hasLineHeightAttrs(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableRes.textViewAttrs, defStyleAttr, defStyleRes);
        int lineHeight = getFirstDefinedValue(context, attributes, StyleableRes.textViewLineHeight, StyleableRes.textViewLineHeightAlt);
        attributes.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int textAppearanceResId) {
        super.setTextAppearance(context, textAppearanceResId);
        // Unlike the constructor, this path skips the view-level check. Any line height the new
        // appearance defines replaces the current one, even one set in the view's attributes.
        if (isLineHeightEnabled(context)) {
            this.applyLineHeight(context.getTheme(), textAppearanceResId);
        }

    }
}
