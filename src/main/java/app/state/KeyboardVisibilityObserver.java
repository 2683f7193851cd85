/*
 * Detects whether the soft keyboard is showing and reports changes to a registered listener. On
 * each global layout pass it compares the root view's height with the visible window frame.
 * addListener creates one observer per listener, stores it in a static map and attaches it to the
 * activity's content view; removeListener looks the observer up by listener to detach it. The two
 * static helpers hide or toggle the keyboard through InputMethodManager.
 */
package app.state;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;

public class KeyboardVisibilityObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Keyed by listener so removeListener can find the observer to detach; removing a listener
     * that was never added does nothing.
     */
    private static final HashMap<VisibilityListener, KeyboardVisibilityObserver> instances = new HashMap<>();
    private View anchorView;
    private VisibilityListener listener;
    /**
     * Null until the first layout pass, so the first pass always reports; after that, only changes
     * are reported.
     */
    private Boolean lastVisible;
    private float density;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean opened);
    }

    /**
     * Reports the keyboard of this activity's content view to the listener until it is removed.
     */
    public static void addListener(Activity activity, VisibilityListener listener) {
        KeyboardVisibilityObserver observer = new KeyboardVisibilityObserver();
        observer.anchorView = activity.findViewById(android.R.id.content);
        observer.density = activity.getResources().getDisplayMetrics().density;
        observer.listener = listener;
        instances.put(listener, observer);
        observer.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(observer);
    }

    public static void removeListener(VisibilityListener listener) {
        KeyboardVisibilityObserver observer = instances.remove(listener);
        if (observer != null)
            observer.anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(observer);
    }

    public static void hideKeyboard(View rootView){
        InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);
        // The pixel gap is then divided by density to get dp: at density 2.75, 900 px is about 327
        // dp, so the keyboard counts as shown.
        int heightDiff = anchorView.getRootView().getHeight() - (r.bottom - r.top);
        // More than 200 dp hidden by the window frame means the keyboard is shown
        boolean visible = (heightDiff / density) > 200;
        if(listener!=null&&(lastVisible==null||visible!=lastVisible)) {
            lastVisible = visible;
            listener.onVisibilityChanged(this.lastVisible);
        }
    }
}
