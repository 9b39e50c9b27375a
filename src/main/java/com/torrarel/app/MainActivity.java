/*
 * Hosts the web app in a WebView and connects it to the native side. onCreate loads the page from
 * assets, exposes NativeBridge as TrendlineNative, and injects bridge.js each time a page finishes
 * loading. A reminder tap is stashed in pendingCheckinKind. It is replayed as openMorning() or
 * openEvening() once the page is ready, or at once if the activity is already running. The page's
 * saveSummary calls cache the widget summary, mirror the reminder settings into shared prefs,
 * re-arm the alarms when those change, and repaint the widgets.
 */
package com.torrarel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String KEY_NOTIF_PROMPTED = "notif_prompted";
    private static final int REQ_POST_NOTIFICATIONS = 9001;

    private WebView webView;
    /**
     * Loaded once in onCreate. readAsset returns an empty string on failure, and onPageFinished
     * then skips the injection.
     */
    private String bridgeJs = "";
    // Deep-link from a reminder notification: which check-in to open once the page is ready.
    private String pendingCheckinKind = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bridgeJs = readAsset("bridge.js");

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Added before loadUrl because a JavaScript interface only appears on the next page load;
        // adding it later would hide it from the first page.
        webView.addJavascriptInterface(new NativeBridge(this), "TrendlineNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Inject the storage bridge script.
                if (bridgeJs != null && bridgeJs.length() > 0) {
                    view.evaluateJavascript(bridgeJs, null);
                }
                // Runs after the bridge script on every finished load. On a cold start from a
                // reminder, this is where the stashed check-in is finally opened.
                openPendingCheckin();
            }
        });

        webView.loadUrl("file:///android_asset/index.html");

        // Arm the daily reminders (idempotent) and, on Android 13+, ask to post
        // notifications.
        ReminderScheduler.schedule(this);
        requestNotificationPermission();
        // On a cold start this only stashes the kind; the page is still loading, so onPageFinished
        // opens it later.
        handleReminderIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this reminder intent instead of the one
        // that first created the activity.
        setIntent(intent);
        handleReminderIntent(intent);
        // With the activity already running and its page loaded, this opens the check-in at once
        // instead of waiting for another onPageFinished.
        openPendingCheckin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaint the widgets on every foreground.
        WidgetUpdater.refreshAll(this);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only when that history is empty does the activity
        // close as usual.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /** Stash a "open the morning/evening check-in" request from a reminder tap. */
    private void handleReminderIntent(Intent intent) {
        // Only intents with open_checkin set to true count; launcher and widget taps leave any
        // stashed kind as it was.
        if (intent == null || !intent.getBooleanExtra(ReminderScheduler.EXTRA_OPEN_CHECKIN, false)) return;
        String kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND);
        // Anything other than exactly "evening", including a missing kind, falls back to morning.
        pendingCheckinKind = kind != null && kind.equals(ReminderScheduler.KIND_EVENING)
                ? ReminderScheduler.KIND_EVENING : ReminderScheduler.KIND_MORNING;
    }

    /**
     * Open the requested check-in screen. Called from onNewIntent and
     * onPageFinished; no-op when nothing is pending.
     */
    private void openPendingCheckin() {
        if (pendingCheckinKind == null || webView == null) return;
        String fn = pendingCheckinKind.equals(ReminderScheduler.KIND_EVENING)
                ? "openEvening()" : "openMorning()";
        // Cleared before evaluating, so a later onPageFinished after in-page navigation does not
        // reopen the same check-in.
        pendingCheckinKind = null;
        try {
            // The result callback is null, so the function's return value is ignored, and any
            // exception is swallowed.
            webView.evaluateJavascript(fn, null);
        } catch (Exception ignored) {
        }
    }

    /** Ask for POST_NOTIFICATIONS once — required on Android 13+ to show any reminder. */
    private void requestNotificationPermission() {
        // Below API 33 no runtime grant exists for posting notifications, so there is nothing to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences prefs = getSharedPreferences(ReminderScheduler.PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_NOTIF_PROMPTED, false)) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The flag is stored before the request, so the system dialog appears at most once per
        // install whatever the user answers. Devices that already hold the grant return earlier
        // and never set it.
        prefs.edit().putBoolean(KEY_NOTIF_PROMPTED, true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
    }

    private String readAsset(String name) {
        try {
            // Copies the whole asset through a 4096-byte buffer and decodes it as UTF-8. Any
            // failure yields "", which callers treat as no script.
            InputStream in = getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Interface exposed to the page as TrendlineNative. */
    public class NativeBridge {
        /**
         * The hosting activity, used for prefs, alarm scheduling and widget refresh.
         */
        private final Context ctx;
        NativeBridge(Context ctx) { this.ctx = ctx; }

        /**
         * The page pushes its widget summary here. Cache it, then repaint the
         * home-screen widgets from it.
         */
        @JavascriptInterface
        public void saveSummary(String json) {
            // A null payload changes nothing: no cache write, no prefs update, no widget repaint.
            if (json == null) return;

            // Pull the reminder settings the web layer owns (times + on/off) out of
            // this same summary.
            SharedPreferences sp = ctx.getSharedPreferences(ReminderScheduler.PREFS, MODE_PRIVATE);
            // The raw payload is cached before parsing, so even unparseable JSON becomes the
            // summary that ReminderReceiver.alreadyDoneToday reads.
            sp.edit().putString(WidgetUpdater.KEY_SUMMARY, json).apply();
            boolean rearm = false;
            try {
                JSONObject o = new JSONObject(json);
                // A missing key leaves am or pm null, which skips that slot's update below.
                String am = o.optString("alarmAm", null);
                String pm = o.optString("alarmPm", null);
                // has() separates an absent toggle from an explicit true. Without it, a payload
                // lacking the key would default to true and switch stored-off reminders back on.
                boolean hasToggle = o.has("remindersEnabled");
                boolean enabled = o.optBoolean("remindersEnabled", true);
                SharedPreferences.Editor ed = sp.edit();
                // Only five-character values are taken, which fits HH:mm such as 07:30; the
                // content is not checked further. Each value is compared with the stored one, or
                // the default, so resending an unchanged time triggers no re-arm.
                if (am != null && am.length() == 5 && !am.equals(sp.getString(ReminderScheduler.KEY_AM, ReminderScheduler.DEFAULT_AM))) {
                    ed.putString(ReminderScheduler.KEY_AM, am); rearm = true;
                }
                if (pm != null && pm.length() == 5 && !pm.equals(sp.getString(ReminderScheduler.KEY_PM, ReminderScheduler.DEFAULT_PM))) {
                    ed.putString(ReminderScheduler.KEY_PM, pm); rearm = true;
                }
                if (hasToggle && enabled != sp.getBoolean(ReminderScheduler.KEY_ENABLED, true)) {
                    ed.putBoolean(ReminderScheduler.KEY_ENABLED, enabled); rearm = true;
                }
                // All changes go out in one apply. apply updates the in-memory prefs at once, so
                // the schedule call right after reads the new times.
                ed.apply();
                // Re-arm when an alarm time or the on/off switch changed.
                if (rearm) ReminderScheduler.schedule(ctx);
            } catch (Exception ignored) {
                // malformed payload — the summary is still cached and the widgets repainted
            }
            // Reached on every non-null payload, including a parse failure, so the widgets always
            // reflect the cached summary.
            WidgetUpdater.refreshAll(ctx);
        }

        /** Callable from the page; does nothing. */
        @JavascriptInterface
        public void openCheckin(String kind) {
        }
    }
}
