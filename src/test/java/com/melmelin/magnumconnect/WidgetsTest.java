/*
 * Checks the app's own widgets and helpers on the real settings layout: the checkbox's theme tint
 * and an explicit buttonTint, line height from a text appearance or the view itself, dimension
 * lookup through theme references, font-scale thresholds, and keyboard visibility reports. The
 * settings screen opens in a field initializer, so every test gets a fresh main and settings pair,
 * and tearDown stops the rig.
 */
package com.melmelin.magnumconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.state.KeyboardVisibilityObserver;
import app.widget.LineHeightTextView;
import ui.attrs.AttrUtils;
import ui.theme.ThemeTintButton;

/** The app's own widgets and helpers, through the settings screen's layout. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Declared before settings because field initializers run in order and openSettings needs the
     * rig.
     */
    private final Rig rig = new Rig();
    private final SettingsActivity settings = openSettings();

    private SettingsActivity openSettings() {
        com.melmelin.magnumconnect.device.DeviceActivity main = rig.main();
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.miSettings);
        return rig.next(main, SettingsActivity.class);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Converts sp or dp to whole pixels with the screen's metrics, the same rounding the views
     * use, so expected and actual heights compare exactly.
     */
    private int px(int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, settings.getResources().getDisplayMetrics()));
    }

    @Test
    public void checkBoxTakesTheMaterialColoursInFourStates() {
        CheckBox box = settings.findViewById(R.id.cbBlock);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int background = MaterialColors.getColor(box, android.R.attr.colorBackground);
        int onSurface = MaterialColors.getColor(box, com.google.android.material.R.attr.colorOnSurface);
        int enabledChecked = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        assertEquals(0xFF3F51B5, enabledChecked);
        assertEquals(MaterialColors.layer(background, onSurface, 0.54F),
                tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        int disabled = MaterialColors.layer(background, onSurface, 0.38F);
        assertEquals(disabled, tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(disabled, tint.getColorForState(new int[]{}, 0));
    }

    @Test
    public void buttonTintWinsOverTheMaterialColours() {
        // A buttonTint given on the view beats the theme colours; switching theme colours off then
        // leaves no tint list at all.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.buttonTint, "#FF00FF00").build();
        ThemeTintButton box = new ThemeTintButton(settings, attrs);
        ((android.view.ViewGroup) settings.findViewById(R.id.cbBlock).getParent()).addView(box);
        assertEquals(0xFF00FF00, CompoundButtonCompat.getButtonTintList(box).getDefaultColor());
        box.setUseMaterialThemeColors(false);
        assertEquals(null, CompoundButtonCompat.getButtonTintList(box));
    }

    @Test
    public void lineHeightComesFromTheAppearanceUnlessTheViewSetsOne() {
        TextView info = settings.findViewById(R.id.tvInfo);
        // tvInfo sets no line height of its own, so the 20sp comes from its text appearance.
        assertEquals(px(TypedValue.COMPLEX_UNIT_SP, 20), info.getLineHeight());

        // Sets both a text appearance and its own lineHeight; the view's own 31px wins.
        AttributeSet own = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.Material3.BodyMedium")
                .addAttribute(android.R.attr.lineHeight, "31px").build();
        assertEquals(31, new LineHeightTextView(settings, own).getLineHeight());

        LineHeightTextView plain = new LineHeightTextView(settings, null);
        // An appearance applied after construction also sets the line height, here 28sp.
        plain.setTextAppearance(settings, com.google.android.material.R.style.TextAppearance_Material3_TitleLarge);
        assertEquals(px(TypedValue.COMPLEX_UNIT_SP, 28), plain.getLineHeight());
    }

    @Test
    public void attrUtilsResolveThemeReferencesAndFontScale() {
        // ?attr/actionBarSize is resolved through the activity's theme; -1 is returned only if
        // nothing resolves.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.lineHeight, "?attr/actionBarSize").build();
        TypedArray a = settings.getResources().obtainAttributes(attrs, new int[]{android.R.attr.lineHeight});
        assertEquals(px(TypedValue.COMPLEX_UNIT_DIP, 56), AttrUtils.getDimensionPixelSize(settings, a, 0, -1));
        a.recycle();

        // Thresholds as checked: 1.29 is not large, 1.3 is large but not extra large, and 2.0 is
        // extra large.
        RuntimeEnvironment.setFontScale(1.29f);
        assertFalse(AttrUtils.isLargeFontScale(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setFontScale(1.3f);
        assertTrue(AttrUtils.isLargeFontScale(RuntimeEnvironment.getApplication()));
        assertFalse(AttrUtils.isExtraLargeFontScale(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setFontScale(2.0f);
        assertTrue(AttrUtils.isExtraLargeFontScale(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void keyboardShownAndHiddenAreReportedOnceAChange() {
        List<Boolean> seen = new ArrayList<>();
        KeyboardVisibilityObserver.VisibilityListener listener = seen::add;
        KeyboardVisibilityObserver.addListener(settings, listener);
        View root = settings.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        // The first layout pass reports false. Growing the root by 1000 px reports true, a second
        // pass at that size reports nothing, and returning to the first size reports false.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height + 1000);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of(false, true, false), seen);

        // After removal a further size change adds no report, so the list stays at three.
        KeyboardVisibilityObserver.removeListener(listener);
        root.layout(0, 0, width, height + 1000);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, seen.size());
        // A zero width would mean the root was never laid out and the size changes above proved
        // nothing.
        assertNotEquals(0, width);
    }
}
