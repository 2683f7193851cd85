package res;

import com.google.android.material.R;

/**
 * Default styles of the app's own widgets.
 */
public final class StyleRes {
    public static final int tintButtonDefaultStyle = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
}
