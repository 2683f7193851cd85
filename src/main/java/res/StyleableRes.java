/*
 * Gives Material library styleable arrays and attribute indexes app-side names, so ThemeTintButton
 * and LineHeightTextView read tint and line-height attributes through this class.
 */
package res;

import com.google.android.material.R;

/**
 * Styleables and their indexes read by ThemeTintButton and LineHeightTextView.
 */
public final class StyleableRes {
    public static final int[] TintButton = R.styleable.MaterialCheckBox;
    public static final int TintButton_buttonTint = R.styleable.MaterialCheckBox_buttonTint;
    public static final int TintButton_useMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;

    /**
     * Each index below is only valid with the array declared just above it.
     */
    public static final int[] textAppearanceAttrs = R.styleable.MaterialTextAppearance;
    /**
     * The android_ index is the framework attribute, and the Alt index is the library's own
     * attribute of the same name.
     */
    public static final int textAppearanceLineHeight = R.styleable.MaterialTextAppearance_android_lineHeight;
    public static final int textAppearanceLineHeightAlt = R.styleable.MaterialTextAppearance_lineHeight;

    public static final int[] textViewAttrs = R.styleable.MaterialTextView;
    public static final int textViewTextAppearance = R.styleable.MaterialTextView_android_textAppearance;
    public static final int textViewLineHeight = R.styleable.MaterialTextView_android_lineHeight;
    public static final int textViewLineHeightAlt = R.styleable.MaterialTextView_lineHeight;
}
