/*
 * Resizes one view so its height follows the height of the window's visible display frame. A
 * single static instance keeps the first activity, view and layout params it is given. attachView
 * registers a global-layout listener on the view's tree, and detachView removes it. The first
 * layout pass that sees a status bar records the gap between the view's height and the visible
 * height. Later passes set the view's height to the visible height plus that gap whenever the
 * visible height changes.
 */
package su.nordenex.calltaxi;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class AndroidBug5497Workaround {

    private static AndroidBug5497Workaround instance;

    private View view;
    private Activity activity;
    private ViewGroup.LayoutParams params;
    private int offset = 0;

    private final ViewTreeObserver.OnGlobalLayoutListener listener;

    private boolean ready = false;
    private int visibleHeight;
    private int lastVisibleHeight;

    /**
     * Only the first activity and view are kept; later calls reuse them and keep the listener
     * registered once.
     */
    public static void attachView(Activity activity, View view) {

        if (instance == null)
            instance = new AndroidBug5497Workaround(activity, view);

        instance.attach();
    }

    public static void detachView() {
        instance.detach();
    }

    private AndroidBug5497Workaround(Activity _activity, View _view) {

        listener = () -> possiblyResizeChildOfContent();

        view = _view;
        activity = _activity;
        params = _view.getLayoutParams();
    }

    private void attach() {
        // Removing before adding keeps the listener registered once, however often attach runs.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void detach() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    private void possiblyResizeChildOfContent() {

        visibleHeight = computeVisibleHeight();

        // Calibration happens once, on the first pass with the status bar visible. For example, a
        // view 1920 high with 1848 visible gives an offset of 72. A later visible height of 1100
        // then sets params.height to 1172.
        if (!ready && isStatusBarVisible()) {

            ready = true;
            lastVisibleHeight = computeVisibleHeight();
            offset = view.getHeight() - lastVisibleHeight;
        }
        else if (lastVisibleHeight != visibleHeight) {

            params.height = visibleHeight + offset;
            view.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    /**
     * A nonzero top on the decor view's visible frame is taken to mean that a status bar occupies
     * the top of the window.
     */
    public boolean isStatusBarVisible() {

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect.top != 0;
    }

    private int computeVisibleHeight() {

        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);

        return (rect.bottom - rect.top);
    }
}
