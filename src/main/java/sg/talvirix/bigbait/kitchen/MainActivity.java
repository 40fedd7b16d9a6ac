/*
 * Runs a full-screen kiosk WebView that stays on the kitchen page. onCreate stacks a loading and
 * error panel over the WebView, then openKitchen loads START. The WebViewClient callbacks move the
 * shared flags loading, loadFailed and closing through showLoading and showError. A 30-second
 * runnable on the main handler turns a stalled load into a connection error. The injected page
 * link, the back button and the panel's Exit button all lead to confirmExit. exitKitchen then sets
 * closing, so later callbacks do nothing while the task is removed.
 */
package sg.talvirix.bigbait.kitchen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Posts only the load timeout; exitKitchen and onDestroy clear every pending callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private WebView webView;
    private LinearLayout loadingPanel;
    private TextView message;
    private ProgressBar progress;
    private Button retry;
    /**
     * Set by showError and cleared by showLoading.
     */
    private boolean loadFailed;
    /**
     * True from showLoading until a kitchen page finishes or an error is shown; the timeout acts
     * only while it holds.
     */
    private boolean loading;
    /**
     * Never reset once true; each callback checks it so nothing reacts during exit or teardown.
     */
    private boolean closing;
    private AlertDialog exitDialog;

    /**
     * Fires 30 s after the latest showLoading unless a finish or an error removed it first. It
     * reports a connection error and halts the WebView, if one still exists.
     */
    private final Runnable loadTimeout = () -> {
        if (loading && !closing) {
            showError(R.string.connection_error);
            if (webView != null) {
                webView.stopLoading();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Content is drawn edge to edge. The listener below pads root only for the display cutout
        // and keyboard, not for the system bars that hideSystemBars keeps hidden.
        getWindow().setDecorFitsSystemWindows(false);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(237, 241, 244));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets cutoutAndKeyboard = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(cutoutAndKeyboard.left, cutoutAndKeyboard.top, cutoutAndKeyboard.right, cutoutAndKeyboard.bottom);
            return insets;
        });
        setContentView(root);

        // createLoadingPanel must run before openKitchen, because showLoading writes to the
        // panel's message, progress and retry views.
        createWebView();
        createLoadingPanel();
        openKitchen();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(237, 241, 244));
        // This static call turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        // File and content URLs, mixed HTTP content and new windows are all refused, so navigation
        // stays inside this single view.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations pass unchecked; only top-level navigations must stay on the
                // kitchen page.
                if (!request.isForMainFrame()) {
                    return false;
                }
                String next = request.getUrl().toString();
                // The exit link is honoured only while the kitchen page is showing. From any other
                // page, EXIT fails isKitchenPage and falls through to the navigation error.
                if (KitchenUrl.EXIT.equals(next) && KitchenUrl.isKitchenPage(view.getUrl())) {
                    confirmExit();
                    return true;
                }
                if (KitchenUrl.isKitchenPage(next)) {
                    return false;
                }
                // Any other top-level target is blocked and the error panel covers the page; Retry
                // then reloads START.
                showError(R.string.navigation_error);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (closing) {
                    return;
                }
                // The URL is checked again here, since loads begun by loadUrl do not pass through
                // shouldOverrideUrlLoading. Anything off the kitchen page is stopped and reported.
                if (!KitchenUrl.isKitchenPage(url)) {
                    view.stopLoading();
                    showError(R.string.navigation_error);
                    return;
                }
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load can still report finishing, and loadFailed keeps the error panel
                // visible in that case.
                if (closing || loadFailed || !KitchenUrl.isKitchenPage(url)) {
                    return;
                }
                loading = false;
                handler.removeCallbacks(loadTimeout);
                loadingPanel.setVisibility(View.GONE);
                // The link is injected after each finished page, because each new document starts
                // without it.
                addExitControl();
                hideSystemBars();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a failed main document shows an error.
                if (request.isForMainFrame() && !closing) {
                    showError(R.string.connection_error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && !closing) {
                    showError(R.string.server_error);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
                // Every certificate error cancels the request. A message appears only when the
                // failing URL is the kitchen page.
                sslHandler.cancel();
                if (KitchenUrl.isKitchenPage(error.getUrl()) && !closing) {
                    showError(R.string.certificate_error);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                root.removeView(view);
                view.destroy();
                webView = null;
                if (!closing) {
                    showError(R.string.renderer_error);
                }
                return true;
            }
        });

        // Index 0 keeps the WebView under the loading panel, even when a new WebView is created
        // after a crash, once the panel is already in root.
        root.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void createLoadingPanel() {
        loadingPanel = new LinearLayout(this);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        // dp scales by screen density: at density 2.0, dp(32) is 64 px, and Math.round handles
        // fractional densities.
        loadingPanel.setPadding(dp(32), dp(24), dp(32), dp(24));
        loadingPanel.setBackgroundColor(Color.rgb(237, 241, 244));

        progress = new ProgressBar(this);
        loadingPanel.addView(progress, new LinearLayout.LayoutParams(dp(48), dp(48)));

        message = new TextView(this);
        message.setTextSize(22);
        message.setTextColor(Color.rgb(24, 36, 49));
        message.setGravity(Gravity.CENTER);
        message.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        message.setPadding(0, dp(20), 0, dp(20));
        loadingPanel.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);

        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setMinHeight(dp(52));
        // Retry recreates the WebView if a crash removed it, then reloads START.
        retry.setOnClickListener(view -> openKitchen());
        actions.addView(retry);

        Button exit = new Button(this);
        exit.setText(R.string.exit);
        exit.setMinHeight(dp(52));
        exit.setOnClickListener(view -> confirmExit());
        actions.addView(exit);
        loadingPanel.addView(actions);

        root.addView(loadingPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void openKitchen() {
        if (webView == null) {
            createWebView();
        }
        // showLoading runs before loadUrl, so the timeout is armed even if onPageStarted never
        // fires.
        showLoading();
        webView.loadUrl(KitchenUrl.START);
    }

    /**
     * Removing the timeout before posting it means repeated calls, one per page start, never stack
     * several timeouts.
     */
    private void showLoading() {
        loadFailed = false;
        loading = true;
        message.setText(R.string.loading);
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout, 30_000);
    }

    /**
     * Cancelling the timeout and clearing loading means this message cannot later be replaced by a
     * connection error.
     */
    private void showError(int messageRes) {
        loadFailed = true;
        loading = false;
        handler.removeCallbacks(loadTimeout);
        message.setText(messageRes);
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
    }

    // Adds an exit link to the page toolbar, or pins it to the top-left corner when there is none.
    private void addExitControl() {
        // The id check stops a second link being added on the same document. The link's href
        // equals EXIT, which shouldOverrideUrlLoading intercepts to call confirmExit. No result is
        // needed, so the callback is null.
        webView.evaluateJavascript(
                "(function(){if(document.getElementById('android-kitchen-exit'))return;"
                        + "var a=document.createElement('a');a.id='android-kitchen-exit';"
                        + "a.href='kitchen-app://exit';a.textContent='Exit';a.setAttribute('aria-label','Exit kitchen app');"
                        + "a.style.cssText='display:inline-flex;align-items:center;justify-content:center;box-sizing:border-box;"
                        + "min-width:60px;min-height:48px;padding:10px 14px;border:1px solid #b9c6d0;border-radius:9px;"
                        + "background:#fff;color:#79270f;font:700 15px Arial,sans-serif;text-decoration:none;touch-action:manipulation;';"
                        + "var bar=document.querySelector('.toolbar');"
                        + "if(bar){bar.insertBefore(a,bar.firstChild);}else{a.style.position='fixed';a.style.top='8px';"
                        + "a.style.left='8px';a.style.zIndex='2147483647';document.body.appendChild(a);}})();",
                null);
    }

    private void confirmExit() {
        // Calls during exit, or while the dialog is already showing, do nothing, so repeated back
        // presses cannot stack dialogs.
        if (closing || (exitDialog != null && exitDialog.isShowing())) {
            return;
        }
        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setNegativeButton(R.string.stay, (dialog, which) -> hideSystemBars())
                .setPositiveButton(R.string.exit, (dialog, which) -> exitKitchen())
                .create();
        // Any dismissal, including a tap outside the dialog, hides the system bars again unless
        // the app is exiting.
        exitDialog.setOnDismissListener(dialog -> {
            if (!closing) {
                hideSystemBars();
            }
        });
        exitDialog.show();
    }

    private void exitKitchen() {
        // closing is set first so callbacks that fire during stopLoading are ignored, and clearing
        // the handler drops any pending timeout.
        closing = true;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
        }

        // Opens the home screen as a new task. If no home activity exists, the error is ignored
        // and the task is still removed.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (ActivityNotFoundException ignored) {
        }
        finishAndRemoveTask();
    }

    private void hideSystemBars() {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            // Bars stay hidden and appear only briefly after a swipe. Hiding is skipped when no
            // controller is returned.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again each time the window regains focus.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView may be null after a renderer crash, so each lifecycle call checks it first.
        if (webView != null) {
            webView.onResume();
        }
        hideSystemBars();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        // Setting closing before teardown makes callbacks raised by stopLoading or destroy return
        // early. The dialog is dismissed so its window does not outlive the activity.
        closing = true;
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (webView != null) {
            // The WebView is detached from root before it is destroyed, and the field is nulled so
            // nothing uses it afterwards.
            root.removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
