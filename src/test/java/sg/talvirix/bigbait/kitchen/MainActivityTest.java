/*
 * Drives MainActivity under Robolectric and feeds its WebViewClient the callbacks a WebView would
 * raise, then reads the outcome from the view tree: the status panel's message, the retry button's
 * visibility, the WebView's last loaded URL or evaluated script, and any dialogs or started
 * intents. Each test gets a freshly launched activity. The helpers at the end find views by child
 * position rather than id, so they depend on the layout order: WebView first under the root, panel
 * last, message second in the panel, retry first in the panel's third child.
 */
package sg.talvirix.bigbait.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Launches MainActivity as the app does and plays the page's events through its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A URL other than the kitchen page, used wherever a test needs an off-page address for
     * navigation, errors or history.
     */
    private static final String FOREIGN = "https://elsewhere.example/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume and makes the activity visible, so the client is
        // installed and the start page requested before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startOpensKitchenPage() {
        assertPanel(R.string.loading, false);
        // Ties R.string.loading to its actual wording, including the single ellipsis character.
        assertEquals("Loading the kitchen page…", message().getText().toString());
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void finishedKitchenPageHidesPanelAndAddsExitLink() {
        client().onPageFinished(webView(), KitchenUrl.START);
        assertEquals(View.GONE, panel().getVisibility());
        // The script run after a finished load must carry both the exit element's id and the EXIT
        // URL as quoted literals.
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(script.contains("'android-kitchen-exit'") && script.contains("'" + KitchenUrl.EXIT + "'"));

        // A main-frame error is remembered, so the onPageFinished that follows keeps the
        // connection error panel instead of hiding it.
        client().onReceivedError(webView(), request(KitchenUrl.START, true), null);
        client().onPageFinished(webView(), KitchenUrl.START);
        assertPanel(R.string.connection_error, true);
    }

    @Test
    public void navigationStaysOnKitchenPage() {
        // False lets the WebView load the URL itself: main-frame loads of the start page pass, and
        // sub-frame requests elsewhere pass without touching the panel.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.START, true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(FOREIGN, false)));
        assertPanel(R.string.loading, false);
        // A main-frame move to another address is blocked and shown as a navigation error with
        // retry.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(FOREIGN, true)));
        assertPanel(R.string.navigation_error, true);

        // onPageStarted also checks the URL: the kitchen page brings back the loading panel, any
        // other page the navigation error.
        client().onPageStarted(webView(), KitchenUrl.START, null);
        assertPanel(R.string.loading, false);
        client().onPageStarted(webView(), FOREIGN, null);
        assertPanel(R.string.navigation_error, true);
    }

    @Test
    public void loadFailuresShowTheirMessageWithRetry() {
        // Idling the main looper advances the clock, so this pins the load timeout to 30 seconds:
        // at 29 nothing changes, one more second shows the connection error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertPanel(R.string.loading, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPanel(R.string.connection_error, true);

        client().onReceivedHttpError(webView(), request(KitchenUrl.START, true), null);
        assertPanel(R.string.server_error, true);
        // A sub-frame error from another host leaves the server error in place, while a main-frame
        // error on the kitchen page replaces it.
        client().onReceivedError(webView(), request(FOREIGN, false), null);
        assertPanel(R.string.server_error, true);
        client().onReceivedError(webView(), request(KitchenUrl.START, true), null);
        assertPanel(R.string.connection_error, true);

        // Both SSL errors are cancelled, but only the kitchen one changes the panel; the foreign
        // one leaves the earlier connection error.
        SslErrorHandler foreign = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView(), foreign, sslError(FOREIGN));
        assertTrue(shadowOf(foreign).wasCancelCalled());
        assertPanel(R.string.connection_error, true);
        SslErrorHandler kitchen = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView(), kitchen, sslError(KitchenUrl.START));
        assertTrue(shadowOf(kitchen).wasCancelCalled());
        assertPanel(R.string.certificate_error, true);

        WebView lost = webView();
        assertTrue(client().onRenderProcessGone(lost, null));
        // Returning true claims the crash; the dead WebView is destroyed and removed, leaving only
        // the panel under the root.
        assertEquals(1, root().getChildCount());
        assertTrue(shadowOf(lost).wasDestroyCalled());
        assertPanel(R.string.renderer_error, true);
    }

    @Test
    public void retryReloadsKitchenPage() {
        client().onReceivedError(webView(), request(KitchenUrl.START, true), null);
        // Loading a blank page first proves that retry really reloads START rather than the view
        // still holding it.
        webView().loadUrl("about:blank");
        retry().performClick();
        assertPanel(R.string.loading, false);
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());

        WebView lost = webView();
        client().onRenderProcessGone(lost, null);
        retry().performClick();
        // After a renderer loss, retry must build a new WebView instead of reusing the destroyed
        // one.
        assertNotSame(lost, webView());
        assertPanel(R.string.loading, false);
        assertEquals(KitchenUrl.START, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void exitAsksOnceThenGoesHome() {
        ((ViewGroup) panel().getChildAt(2)).getChildAt(1).performClick();
        activity.onBackPressed();
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.EXIT, true)));
        // The button click, back press and EXIT link have together shown only one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        shadowOf(webView()).pushEntryToHistory(FOREIGN);
        // Once the history puts the WebView on another page, the EXIT request is still blocked but
        // is reported as a navigation error and opens no dialog.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request(KitchenUrl.EXIT, true)));
        assertPanel(R.string.navigation_error, true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Back press still asks, opening a second dialog; confirming starts the home screen and
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebView() {
        WebView view = webView();
        // setup() already resumed the activity, so the WebView has had onResume; pause, stop and
        // destroy must reach it as well.
        assertTrue(shadowOf(view).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    private void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Runs any work posted by the button before checking that the dialog has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Hidden retry must be GONE, not INVISIBLE, so both the text and this exact state are
     * compared.
     */
    private void assertPanel(int text, boolean retryShown) {
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(activity.getString(text), message().getText().toString());
        assertEquals(retryShown ? View.VISIBLE : View.GONE, retry().getVisibility());
    }

    private ViewGroup root() {
        // The activity's content view is the first child of android.R.id.content; every other view
        // is found by position beneath it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    private ViewGroup panel() {
        // Taking the last child still finds the panel after the WebView is removed on renderer
        // loss.
        return (ViewGroup) root().getChildAt(root().getChildCount() - 1);
    }

    private TextView message() {
        return (TextView) panel().getChildAt(1);
    }

    private View retry() {
        return ((ViewGroup) panel().getChildAt(2)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy returns the parsed URL for getUrl and mainFrame for every other method, which
        // gives isForMainFrame the chosen frame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static SslError sslError(String url) {
        // The error type and certificate are fixed; only the URL differs between the kitchen and
        // foreign cases.
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("kitchen", "kitchen", new Date(), new Date()), url);
    }
}
