/*
 * Exercises the in-app browser that a notice popup opens, reaching it through PopupRun. Each test
 * launches and initializes the game, asks the Unity plugin for a notice, and takes the single
 * browser the host started. It then plays the page and the system by calling the browser's
 * WebViewClient and WebChromeClient directly, and by feeding permission results to the activity.
 * The first test ends by handing the finished browser's result back to the host, which is what
 * lets the ShowNotice callback reach Unity.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    @Test
    public void theBrowserGoesBackThroughThePagesScrollsToTopAndClosesOnTheSessionTimeout() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        MocaaUnityPlugin.showNotice();
        PopupRun.Browser browser = PopupRun.browser(game);
        String notice = browser.url();
        View back = browser.activity.findViewById(R.id.btnBack);

        // pageFinished pushes the URL into the shadow history before telling the client, so here
        // the history holds only the notice page and there is nothing to go back to.
        browser.pageFinished(notice);
        assertEquals(View.INVISIBLE, back.getVisibility());

        // A link on the page opens in the same browser; then back is offered.
        String article = "https://web.platform.example/notice/7";
        // Returning false means the client lets this WebView load the link itself rather than
        // sending it elsewhere.
        assertFalse(browser.client().shouldOverrideUrlLoading(browser.webView, article));
        browser.pageFinished(article);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back button asks the WebView to go back once, which the shadow counts; the shadow
        // then reports the notice page as current.
        browser.click(R.id.btnBack);
        assertEquals(1, browser.web().getGoBackInvocations());
        assertEquals(notice, browser.webView.getOriginalUrl());
        // The client is called directly instead of through pageFinished so the notice page is not
        // pushed into history a second time; with nothing behind it, back hides again.
        browser.client().onPageFinished(browser.webView, notice);
        assertEquals(View.INVISIBLE, back.getVisibility());

        browser.webView.scrollTo(0, 1200);
        browser.click(R.id.btnScrollTop);
        // The scroll to the top takes effect only when the main looper runs, so the looper is
        // idled for one second of clock time before the position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, browser.webView.getScrollY());

        // A page that fails to load stops the progress and leaves the browser open.
        View progress = browser.activity.findViewById(R.id.proWebLoading);
        browser.client().onPageStarted(browser.webView, article, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // -2 is WebViewClient's host-lookup error code; the error must hide the progress bar
        // without finishing the activity.
        browser.client().onReceivedError(browser.webView, -2, "net::ERR_NAME_NOT_RESOLVED", article);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(browser.activity.isFinishing());

        // The platform's page ends an expired session by navigating to wmp://SessionTimeout#.
        assertTrue(browser.client().shouldOverrideUrlLoading(browser.webView, "wmp://SessionTimeout#"));
        browser.returnToHost();
        // The session timeout ends with the same empty callback message as an ordinary close.
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowNotice / "));
    }

    @Test
    public void aPopupWindowsLinkThatNoAppOpensLeavesTheBrowserOpen() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        MocaaUnityPlugin.showNotice();
        PopupRun.Browser browser = PopupRun.browser(game);
        // With checkActivities(true), starting an intent that no activity resolves throws as it
        // would on a device, so the popup's link takes the path for a link no app can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The page opens a window; its first link has a scheme no installed app handles.
        WebView.WebViewTransport transport = browser.webView.new WebViewTransport();
        Message window = Message.obtain(new Handler(game.getMainLooper()), 0, transport);
        // True tells the WebView the window was created; the new WebView is then read back from
        // the transport.
        assertTrue(browser.web().getWebChromeClient().onCreateWindow(browser.webView, false, true, window));
        WebView popup = transport.getWebView();
        // The popup's own client consumes the unresolvable link instead of loading it, and the
        // browser stays open.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "intent-less-scheme://x"));
        assertFalse(browser.activity.isFinishing());
    }

    @Test
    public void aFileInputWhosePermissionsAreRefusedIsAnsweredWithNothing() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        MocaaUnityPlugin.showNotice();
        PopupRun.Browser browser = PopupRun.browser(game);
        List<Uri[]> answers = new ArrayList<Uri[]>();

        // Each answer to the page is collected in the list; true means the browser took over the
        // chooser request, which starts with a permission request.
        assertTrue(browser.web().getWebChromeClient().onShowFileChooser(browser.webView, answers::add, null));
        ShadowActivity.PermissionsRequest asked = shadowOf(browser.activity).getLastRequestedPermission();
        // One refusal per requested permission, so the results array has the same length as the
        // request.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        browser.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        // Exactly one answer, a null one, reaches the page, which releases the file input without
        // any files.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
