/*
 * A checkbox whose button tint comes either from an explicit buttonTint attribute or from a tint
 * list built from the current Material theme colors. The constructor wraps the context with a
 * theme overlay, reads attributes from that themed context and applies any buttonTint at once. The
 * Material tint is applied on attach to a window, and only if no tint list is set by then, so an
 * explicit buttonTint takes precedence. setUseMaterialThemeColors can switch the Material tint on
 * or off later.
 */
package ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import ui.attrs.AttrUtils;

import res.ThemeAttrRes;
import res.StyleRes;
import res.StyleableRes;

public class ThemeTintButton extends AppCompatCheckBox {

    /**
     * This style resource is passed both to the theme overlay wrap and as the default style when
     * reading attributes.
     */
    private static final int defaultStyle = StyleRes.tintButtonDefaultStyle;

    /**
     * ColorStateList takes the first spec that matches the view's state, so each enabled and
     * checked pair here selects exactly one of the four colors.
     */
    private static final int[][] stateSpecs = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private boolean useMaterialTheme;
    private ColorStateList materialTintList;

    public ThemeTintButton(Context context, AttributeSet attrs) {
        this(context, attrs, ThemeAttrRes.tintButtonStyle);
    }

    public ThemeTintButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defaultStyle),
                attrs,
                defStyleAttr);

        // getContext returns the context wrapped in the super call, so overlay theme values are
        // used instead of those of the context parameter.
        Context themedContext = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                themedContext,
                attrs,
                StyleableRes.TintButton,
                defStyleAttr,
                defaultStyle);

        if (a.hasValue(StyleableRes.TintButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, AttrUtils.getColorStateList(themedContext, a, StyleableRes.TintButton_buttonTint));
        }

        useMaterialTheme = a.getBoolean(StyleableRes.TintButton_useMaterialThemeColors, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on first use and then reused, so later theme changes do not alter it.
        if (materialTintList == null) {
            int backgroundColor = MaterialColors.getColor(this, ThemeAttrRes.colorBackground);
            int onSurfaceColor = MaterialColors.getColor(this, ThemeAttrRes.colorOnSurface);
            int primaryColor = MaterialColors.getColor(this, ThemeAttrRes.colorPrimary);

            // One color per entry of stateSpecs, in the same order
            int[] colors = new int[stateSpecs.length];
            // layer draws the second color at the given alpha over the background. Checked and
            // enabled uses full primary, unchecked and enabled uses onSurface at 54%, and both
            // disabled states use onSurface at 38%.
            colors[0] = MaterialColors.layer(backgroundColor, primaryColor, 1.0F);
            colors[1] = MaterialColors.layer(backgroundColor, onSurfaceColor, 0.54F);
            colors[2] = MaterialColors.layer(backgroundColor, onSurfaceColor, 0.38F);
            colors[3] = MaterialColors.layer(backgroundColor, onSurfaceColor, 0.38F);

            materialTintList = new ColorStateList(stateSpecs, colors);
        }
        return materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tint that is already set, e.g. from buttonTint, keeps the Material colors from
        // overriding it.
        if (useMaterialTheme && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        useMaterialTheme = useMaterialThemeColors;
        // Passing false sets a null tint list, which also removes a tint that came from
        // buttonTint.
        ColorStateList tintList = useMaterialTheme
                ? getMaterialThemeColorsTintList()
                : null;
        CompoundButtonCompat.setButtonTintList(this, tintList);
    }
}
