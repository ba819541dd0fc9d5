/*
 * Plays the system's part around the SDK's web popups. started drains the intents the game's
 * activity launched until it finds one of the wanted class, host builds the HostActivity from that
 * intent, and browsers builds every InAppBrowserActivity the host started for result and wraps
 * each one in a Browser. A Browser keeps its host and request intent, so returnToHost can pass the
 * browser's result code and intent back to the host and then idle the main looper. The calls must
 * come in the real order: the popup is opened, then the host is built, then the browsers, and a
 * result is returned only once a browser has finished.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays the system's part for the SDK's web popups — it creates the HostActivity the
 * game's activity started and the in-app browsers the host started for result, and hands each
 * browser's result back to the host. The page's part is played through the browser's WebViewClient.
 */
final class PopupRun {

    /** One in-app browser the host started, created as the system would. */
    static final class Browser {
        /**
         * The host that started this browser; returnToHost hands the result back to it.
         */
        final HostActivity host;
        /**
         * The intent the host started for result, needed again as the key for receiveResult.
         */
        final Intent request;
        final InAppBrowserActivity activity;
        final WebView webView;

        Browser(HostActivity host, Intent request) {
            this.host = host;
            this.request = request;
            // setup runs create, start and resume, so the layout and the WebView exist and the
            // first page has been loaded before a test looks at them.
            this.activity = Robolectric.buildActivity(InAppBrowserActivity.class, request).setup().get();
            this.webView = (WebView) activity.findViewById(R.id.webContentView);
        }

        ShadowWebView web() {
            return shadowOf(webView);
        }

        WebViewClient client() {
            return web().getWebViewClient();
        }

        String url() {
            // The last URL given to loadUrl, or null if the browser loaded nothing.
            return web().getLastLoadedUrl();
        }

        boolean shows(int id) {
            return activity.findViewById(id).getVisibility() == View.VISIBLE;
        }

        void click(int id) {
            activity.findViewById(id).performClick();
        }

        /** The page finishes loading (and the WebView adds it to its history). */
        void pageFinished(String url) {
            web().pushEntryToHistory(url);
            client().onPageFinished(webView, url);
        }

        /** The browser has finished: its result goes back to the host, as the system does. */
        void returnToHost() {
            ShadowActivity shadow = shadowOf(activity);
            // A result can only be returned once the browser has finished; the assertion stops a
            // test that hands back a browser still open.
            assertTrue("browser finished", activity.isFinishing());
            shadowOf(host).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            // receiveResult delivers onActivityResult to the host, and idling the main looper then
            // runs whatever the host posted in response before the test checks Unity's messages.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The user closes the browser with its close button. */
        void close() {
            click(R.id.btnCloseWindow);
            returnToHost();
        }
    }

    private PopupRun() {
    }

    /** The "do not open" lists are singletons that outlive a test: empties them. */
    static void forgetDoNotOpenChoices(Activity activity) {
        if (activity != null) {
            // Both lists are cleared and committed synchronously, so the next test starts with no
            // held pages; a null activity, from a test that never launched, is skipped.
            MocaaDoNotOpenNeverList.getInstance(activity).mPreferences.edit().clear().commit();
            MocaaDoNotOpenTodayList.getInstance(activity).mPreferences.edit().clear().commit();
        }
    }

    /**
     * Waits (running the main looper) for the SDK to start an activity of the class. Robolectric
     * keeps one list of started activities for the whole app, so others are passed over.
     */
    static Intent started(Activity from, Class<?> cls) throws InterruptedException {
        // Up to 4000 rounds with a 5 ms sleep give roughly 20 seconds, plus idle time, for
        // background work to post the start to the main looper.
        for (int wait = 0; wait < 4000; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Every queued start is drained and those of other classes are dropped, so they are
            // gone for later calls as well.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                // Starts without a component are passed over.
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        // No start of the class was seen within all the rounds.
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The HostActivity the game's activity started, created as the system would. */
    static HostActivity host(Activity from) throws InterruptedException {
        return Robolectric.buildActivity(HostActivity.class, started(from, HostActivity.class)).setup().get();
    }

    /** Every browser the host started for result, in the order it started them. */
    static List<Browser> browsers(HostActivity host) {
        List<Browser> browsers = new ArrayList<Browser>();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            // Only starts with a non-negative request code and the browser's class count; all
            // other queued starts are consumed and dropped.
            if (started.requestCode >= 0 && InAppBrowserActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                // Robolectric hands them back newest first.
                browsers.add(0, new Browser(host, started.intent));
            }
        }
        return browsers;
    }

    /** The one browser the host started for the popup the game opened. */
    static Browser browser(Activity from) throws InterruptedException {
        HostActivity host = host(from);
        List<Browser> browsers = browsers(host);
        // A popup must start exactly one browser with a loaded page; none means it closed at once,
        // two means it opened twice.
        assertEquals(1, browsers.size());
        assertNotNull(browsers.get(0).url());
        return browsers.get(0);
    }
}
