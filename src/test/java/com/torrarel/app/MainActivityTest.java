/*
 * Robolectric tests that start MainActivity the way the launcher does and check what it sets up:
 * the asset page in its WebView, the native bridge, two armed reminder alarms, a single
 * notification-permission request, the bridge script on each finished load, and back navigation
 * through page history. The static helpers launch, web and finishLoad are also used by
 * RemindersTest and WidgetsTest, and finishLoad only works on an activity that launch or another
 * setup() has already created.
 */
package com.torrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        // Asks the package manager for the launcher intent, so the test also depends on the
        // manifest naming this package's launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torrarel.app");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Runs the page's finished load as the WebView reports it. */
    static ShadowWebView finishLoad(MainActivity activity) {
        WebView view = activity.findViewById(R.id.webview);
        // Calls the registered WebViewClient directly with the asset URL, since the page-finished
        // work under test only runs from that callback.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/index.html");
        return shadowOf(view);
    }

    @Test
    public void opensThePageWithItsBridgeArmsRemindersAndAsksForNotificationsOnce() throws Exception {
        MainActivity activity = launch();
        ShadowWebView web = web(activity);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("TrendlineNative") instanceof MainActivity.NativeBridge);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Two alarms are expected: the morning and the evening reminder.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second launch in the same test must not ask again, so the grant request happens only
        // once.
        assertNull(shadowOf(launch()).getLastRequestedPermission());

        // bridge.js is injected on each finished load.
        finishLoad(activity);
        try (InputStream in = activity.getAssets().open("bridge.js")) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token, so the
            // evaluated script must match bridge.js exactly.
            assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), web.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        MainActivity activity = launch();
        ShadowWebView web = web(activity);
        // Two history entries make the first back press go back inside the page instead of closing
        // the activity.
        web.pushEntryToHistory("file:///android_asset/index.html");
        web.pushEntryToHistory("file:///android_asset/index.html#morning");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one goBack there is no earlier entry, so this press finishes the activity and the
        // goBack count stays at 1.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
