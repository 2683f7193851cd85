/*
 * Gives theme attribute ids app-side names: one from the platform and the rest from the Material
 * library.
 */
package res;

import com.google.android.material.R;

/**
 * Theme attributes read by the app's own widgets.
 */
public final class ThemeAttrRes {
    public static final int tintButtonStyle = R.attr.checkboxStyle;
    public static final int colorBackground = android.R.attr.colorBackground;
    public static final int colorOnSurface = R.attr.colorOnSurface;
    public static final int colorPrimary = R.attr.colorPrimary;
    public static final int lineHeightEnabled = R.attr.textAppearanceLineHeightEnabled;
}
