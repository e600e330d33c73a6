/*
 * Exposes the Cordova web view's Android View to JavaScript, so the page can switch the resize
 * workaround and query or change the view's focus and force-dark state. execute matches the action
 * name against fixed strings. Actions that change the view run on the UI thread and answer through
 * the callback later. Most queries answer at once on the calling thread. Boolean results are sent
 * as 1 or 0. Returning true marks an action as handled, and false tells Cordova that the action is
 * unknown.
 */
package su.nordenex.calltaxi;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WebViewManagerPlugin extends CordovaPlugin {

    private View view;
    private Activity activity;

    /**
     * Caches the view and the host activity that every action in execute uses, so these are set
     * only after Cordova calls initialize.
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        view = webView.getView();
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {

            if ("enableAdjustResize".equals(action)) {

                // The workaround touches the view tree, so it is attached on the UI thread. Any
                // exception goes back to JavaScript as an error carrying the exception's message.
                activity.runOnUiThread(() -> {
                    try {
                        AndroidBug5497Workaround.attachView(activity, view);
                        callbackContext.success();
                    }
                    catch (Exception ex) {
                        callbackContext.error(ex.getMessage());
                    }
                });

                return true;
            }

            if ("disableAdjustResize".equals(action)) {

                activity.runOnUiThread(() -> {
                    try {
                        AndroidBug5497Workaround.detachView();
                        callbackContext.success();
                    }
                    catch (Exception ex) {
                        callbackContext.error(ex.getMessage());
                    }
                });

                return true;
            }

            if ("requestFocus".equals(action)) {
                // The argument is parsed before the work is posted, so a missing or non-integer
                // value raises JSONException here and is caught below. It would not be raised
                // inside the UI runnable.
                int direction = args.getInt(0);
                activity.runOnUiThread(() -> callbackContext.success(view.requestFocus(direction) ? 1 : 0));
                return true;
            }

            if ("focusSearch".equals(action)) {

                View next = view.focusSearch(args.getInt(0));

                // If no view is found, success is sent with no payload. Otherwise the found view's
                // id is sent, which is View.NO_ID when that view has no id.
                if (next == null) callbackContext.success(); else
                    callbackContext.success(next.getId());

                return true;
            }

            if ("isEnabled".equals(action)) {
                callbackContext.success(view.isEnabled() ? 1 : 0);
                return true;
            }

            if ("isFocusable".equals(action)) {
                callbackContext.success(view.isFocusable() ? 1 : 0);
                return true;
            }

            if ("isFocusableInTouchMode".equals(action)) {
                callbackContext.success(view.isFocusableInTouchMode() ? 1 : 0);
                return true;
            }

            if ("isFocused".equals(action)) {
                callbackContext.success(view.isFocused() ? 1 : 0);
                return true;
            }

            if ("isFocusedByDefault".equals(action)) {
                callbackContext.success(view.isFocusedByDefault() ? 1 : 0);
                return true;
            }

            if ("isForceDarkAllowed".equals(action)) {
                callbackContext.success(view.isForceDarkAllowed() ? 1 : 0);
                return true;
            }

            if ("setForceDarkAllowed".equals(action)) {
                // The argument is read before posting, for the same reason as in requestFocus.
                boolean allowed = args.getBoolean(0);
                activity.runOnUiThread(() -> {
                    view.setForceDarkAllowed(allowed);
                    callbackContext.success();
                });
                return true;
            }
        }
        catch (JSONException ex) {
            // A bad argument in any action is reported through the callback and still counts as
            // handled.
            callbackContext.error(ex.getMessage());
            return true;
        }

        // No action name matched.
        return false;
    }
}
