/*
 * Robolectric tests that launch MainActivity and drive the WebViewManager plugin over the
 * JavaScript bridge, using the secret returned from a gap_init prompt. launch must run before
 * exec, because every call carries that secret. The static frame is shared with the Web and Decor
 * shadows, which report it as the window's visible area. layout changes the frame and runs a
 * layout pass so the plugin sees a simulated status bar or keyboard.
 */
package com.mellavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.android.internal.policy.DecorView;

import java.util.concurrent.FutureTask;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import su.nordenex.calltaxi.WebViewManagerPlugin;

/** Every call goes the page's way: the bridge secret from a gap_init prompt, then _cordovaNative.exec. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Web.class, MainActivityTest.Decor.class})
public class MainActivityTest {

    /** The window's visible frame; its top is the status bar's height. */
    static final Rect frame = new Rect();
    // The expected exec result for a plain success, compared after the length prefix has been cut.
    static final String OK = "S01 c sOK";

    private WebView web;
    private ExposedJsApi bridge;
    // Passed to every exec and retrieveJsMessages call in the same way the page passes it.
    private int secret;

    @Before
    public void launch() {
        // The frame is static and keyboardResize changes it, so each launch resets it to a 320 by
        // 470 window with no status bar.
        frame.set(0, 0, 320, 470);
        // start casts this view to SystemWebView, so the view with id 100 has to be Cordova's web
        // view.
        web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
        // The listener does nothing, because the secret is read back through getStringResult.
        JsPromptResult prompt = new JsPromptResult(result -> {});
        web.getWebChromeClient().onJsPrompt(web, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(web).getJavascriptInterface("_cordovaNative");
    }

    /** The reply to the page, without its length prefix. */
    private String exec(String action, String args) throws Exception {
        // The callback id is "c", and the test looks for it again inside each reply.
        String reply = bridge.exec(secret, "WebViewManager", action, "c", args);
        return reply.substring(reply.indexOf(' ') + 1);
    }

    /** From a thread of its own, as Cordova's bridge calls. */
    private String execOffMain(String action, String args) throws Exception {
        // Runs exec on a separate thread, the way calls from the page arrive, so the plugin cannot
        // assume it is on the main thread.
        FutureTask<String> call = new FutureTask<>(() -> bridge.exec(secret, "WebViewManager", action, "c", args));
        new Thread(call).start();
        String reply = call.get();
        // Lets work posted to the main looper run before the message queue is read.
        ShadowLooper.idleMainLooper();
        // A null return means no reply came back directly, so the queued message is fetched with
        // the same secret.
        if (reply == null) reply = bridge.retrieveJsMessages(secret, false);
        return reply.substring(reply.indexOf(' ') + 1);
    }

    private void layout(int visibleBottom) {
        frame.bottom = visibleBottom;
        // Without a layout pass the plugin would never see the new bottom, and the idle runs that
        // pass now.
        web.requestLayout();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start() throws Exception {
        String page = shadowOf(web).getLastLoadedUrl();
        CordovaPlugin plugin = ((SystemWebView) web).getCordovaWebView().getPluginManager().getPlugin("WebViewManager");
        Log.i("start", "launch page " + page + ", WebViewManager: " + plugin);
        assertEquals("https://localhost/index.html", page);
        assertTrue(plugin instanceof WebViewManagerPlugin);
        // An action the plugin does not handle comes back as a failure, with a message in place of
        // OK.
        assertEquals("F07 c sInvalid action", exec("noSuchAction", "[]"));
    }

    @Test
    public void keyboardResize() throws Exception {
        // Disabling before enabling is expected to be answered as a failure.
        assertTrue(exec("disableAdjustResize", "[]").startsWith("F09 c s"));
        assertEquals(OK, exec("enableAdjustResize", "[]"));
        layout(470);
        // From this point on the window has a 25-pixel status bar at the top.
        frame.top = 25;
        layout(470); // the first pass with a status bar: offset 470 - 445
        // A visible bottom of 270 leaves a 270-pixel web view, as if a keyboard covered the lower
        // 200 pixels.
        layout(270); // a keyboard
        assertEquals(270, web.getLayoutParams().height);
        assertEquals(270, web.getHeight());
        layout(470);
        assertEquals(470, web.getHeight());
        assertEquals(OK, exec("disableAdjustResize", "[]"));
        // Once resizing is disabled, shrinking the frame again leaves the view at 470.
        layout(270);
        assertEquals(470, web.getHeight());
    }

    @Test
    public void focus() throws Exception {
        // Direction 130 is View.FOCUS_DOWN. With no other focusable view, the search answers OK
        // instead of an id.
        assertEquals(OK, exec("focusSearch", "[130]"));
        View next = new View(web.getContext());
        next.setId(42);
        next.setFocusable(true);
        ((ViewGroup) web.getParent()).addView(next, 10, 10);
        // Moving focus to the new view takes it away from the web view, so isFocused answers 0.
        next.requestFocus();
        assertEquals("S01 c n0", exec("isFocused", "[]"));
        assertEquals("S01 c n1", execOffMain("requestFocus", "[130]"));
        assertEquals("S01 c n1", exec("isFocused", "[]"));
        // Direction 2 is View.FOCUS_FORWARD, and the view it finds is answered by its id, 42.
        assertEquals("S01 c n42", exec("focusSearch", "[2]"));
        // Without a direction argument the call fails, with a message starting at the missing
        // index 0.
        assertTrue(exec("requestFocus", "[]").startsWith("F09 c sIndex 0"));
    }

    @Test
    public void viewState() throws Exception {
        // Each entry holds an action and its expected numeric answer, and the entry also serves as
        // the assertion message.
        for (String answer : new String[] {"isEnabled n1", "isFocusable n1", "isFocusableInTouchMode n1",
                "isFocused n1", "isFocusedByDefault n0", "isForceDarkAllowed n0"}) {
            String[] query = answer.split(" ");
            assertEquals(answer, "S01 c " + query[1], exec(query[0], "[]"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forceDark() throws Exception {
        assertEquals(OK, exec("setForceDarkAllowed", "[false]"));
        assertEquals("S01 c n0", exec("isForceDarkAllowed", "[]")); // the web view allows it by default
    }

    /** Robolectric's WebView keeps no frame and takes no focus: here it does both as a plain view. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Goes through to View's own setFrame, so layout gives the web view the real bounds that
         * getHeight reads.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(ViewReflector.class, realView).requestFocus(direction, previouslyFocusedRect);
        }

        /**
         * Reports the shared frame, so whatever asks the web view for its visible area sees the
         * simulated status bar and keyboard.
         */
        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            rect.set(frame);
        }
    }

    // Gives the window's decor view the same frame, so a measurement taken from either view
    // agrees.
    @Implements(DecorView.class)
    public static class Decor extends ShadowViewGroup {
        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            rect.set(frame);
        }
    }

    // Calls marked @Direct reach View's real methods and skip the shadows, which would otherwise
    // loop back into Web.
    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }
}
