/*
 * Each test starts from a launched game with no platform session, no current token and a reset
 * GraphApi, and with the activity's queued starts drained. The helpers then act as the system:
 * startedForResult checks the Facebook screen FaceBookSDK started and its request code, page
 * builds that screen with its caller set and waits for its web dialog to load, and screenEnds
 * hands the screen's result back to MainActivity. The tests end a page through its dialog's
 * WebViewClient and read FaceBookSDK's outcome from its log lines under the unity-android tag.
 * page must run before screenEnds or dialog is used, since it sets the fields both read.
 */
package com.welbelor.mt.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.MocaaSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import standin.GraphApi;

/**
 * The game's Facebook wrapper from the launched MainActivity: init, photo share, opening a link. A device
 * without the Facebook app; a signed-in user is a token the Graph API stand-in issued, set as the login would.
 * Facebook's screens run as the system starts them; their web pages end as Facebook's do (GraphApi.post for
 * the share page), and their results reach MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceBookSDKTest {
    /** The SDK's request codes: its default offset 0xface plus Login (0) and Share (1). */
    private static final int kLOGIN_REQUEST = 0xface;
    /**
     * 0xface is 64206, so the share request code is 64207.
     */
    private static final int kSHARE_REQUEST = 0xface + 1;

    private MainActivity activity;
    /**
     * The intent of the screen that page opened, kept so screenEnds can return the result under
     * the same request.
     */
    private Intent screenIntent;
    /**
     * The built Facebook screen whose result code and intent screenEnds passes on.
     */
    private FacebookActivity screen;
    /**
     * The web dialog that loadedPage found on the screen; a test presses back on it to cancel.
     */
    private WebDialog dialog;

    @Before
    public void launch() throws Exception {
        activity = GameRun.launch();
        // Earlier tests' activities are never destroyed, so a platform session of theirs (a Facebook sign-in,
        // whose callback manager takes Facebook results first) would outlive them; a new process has none.
        MocaaSDK.onDestroy(activity);
        // The current token is static SDK state, so clearing it makes "no one signed in" the
        // starting point; a test signs someone in only by setting a token.
        AccessToken.setCurrentAccessToken(null);
        GraphApi.reset();
        // A device grants an installed app its manifest's normal permissions; Robolectric grants none.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Each call removes the start it returns, so the loop empties the queue and later checks
        // see only the wrapper's starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens started at launch are not the wrapper's
        }
    }

    @After
    public void signOut() {
        // The token outlives the test otherwise, so it is cleared afterwards too.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void initTakesTheManifestAppIdAndMakesTheCallbackManager() {
        assertTrue(FacebookSdk.isInitialized());
        // The app id comes from the manifest; token() builds its tokens with the same id.
        assertEquals("100000000000001", FacebookSdk.getApplicationId());
        assertSame(activity, FaceBookSDK.mActivity);
        assertNotNull(FaceBookSDK.getCallbackManager());
        assertTrue(logged("init facebook111...."));
    }

    @Test
    public void sharePhotoGoesThroughTheWebShareDialogToThePostOrTheCancel() throws Exception {
        GraphApi.User user = GraphApi.logIn("Kim Minsu", "minsu@facebook.example");
        AccessToken.setCurrentAccessToken(token(user, null));
        // A 64 by 36 PNG in the files directory; those sizes are checked again after staging.
        String path = picture("shot.png", 64, 36, Bitmap.CompressFormat.PNG);

        // The dialog stages the photo with the Graph API, then opens Facebook's share page with it.
        FaceBookSDK.FB_SharePhoto(path);
        // The share screen must have been started under 64207.
        WebView page = page(kSHARE_REQUEST);
        assertTrue(logged("FB_SharePhoto---使用apps分享"));
        // Exactly one photo was staged, and its bytes decode back to the original 64 by 36.
        assertEquals(1, user.stagedPhotos.size());
        byte[] photo = user.stagedPhotos.values().iterator().next();
        Bitmap staged = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(64, staged.getWidth());
        assertEquals(36, staged.getHeight());
        // The player posts; the page ends with the post's id, which reaches the share callback through MainActivity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, GraphApi.post(shadowOf(page).getLastLoadedUrl()));
        String postId = user.posts.keySet().iterator().next();
        // assertSame: the post holds the very array that was staged.
        assertSame(photo, user.posts.get(postId).get(0));
        // The post id is already in the screen's result intent before screenEnds passes it on.
        assertEquals(postId, shadowOf(screen).getResultIntent()
                .getBundleExtra("com.facebook.platform.protocol.RESULT_ARGS").getString("post_id"));
        screenEnds();
        assertTrue(logged("facebook分享成功, 结果:"));

        // Again, and the player closes the page.
        FaceBookSDK.FB_SharePhoto(path);
        page(kSHARE_REQUEST);
        // Back on the web dialog cancels the share, and the screen's result then reaches the
        // cancel callback.
        dialog.onBackPressed();
        screenEnds();
        assertTrue(logged("facebook取消分享"));

        // ShareApi is reached only once that token has expired, and ShareApi refuses an expired token.
        AccessToken.setCurrentAccessToken(token(user, new Date(System.currentTimeMillis() - 1000)));
        FaceBookSDK.FB_SharePhoto(path);
        assertTrue(logged("facebook分享失败，失败信息:Insufficient permissions for sharing content via Api."));
        assertTrue(logged("FB_SharePhoto---使用网页分享"));
    }

    @Test
    public void sharePhotoWithNoOneSignedInSharesThePhotoOnceThePublishLoginIsGranted() throws Exception {
        // With no Facebook app and no token the dialog cannot show photo content, so the next
        // screen is the login one.
        assertFalse(ShareDialog.canShow(SharePhotoContent.class));
        FaceBookSDK.FB_SharePhoto(picture("shot.jpg", 120, 50, Bitmap.CompressFormat.JPEG));

        // Facebook's login page asks for publish_actions; the user grants it and the page redirects with the
        // user's token and id (the SDK reads user_id from signed_request and checks no signature).
        WebView page = page(kLOGIN_REQUEST);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("scope=publish_actions"));
        GraphApi.User user = GraphApi.logIn("Kim Minsu", "minsu@facebook.example");
        // The signed_request's payload is the base64 of a JSON object with the user id, with no
        // padding or line wraps; the part before the dot is left empty.
        String signed = Base64.encodeToString(("{\"user_id\":\"" + user.id + "\"}").getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        // The redirect carries the token, an expiry of 3600 seconds and the granted publish scope.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=" + user.token
                + "&expires_in=3600&granted_scopes=publish_actions&signed_request=." + signed);
        screenEnds();

        // The login's result hands the pending photo to the share dialog.
        String[] media = startedForResult(kSHARE_REQUEST).getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getStringArray("media");
        Bitmap staged = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(media[0])));
        assertEquals(120, staged.getWidth());
        assertEquals(50, staged.getHeight());
    }

    @Test
    public void sharePhotoOfAMissingFileLogsAndSharesAnEmptyPhotoWhichTheSdkRejects() throws Exception {
        // A path in the cache directory that was never written.
        String path = new File(activity.getCacheDir(), "gone.png").getPath();
        AccessToken.setCurrentAccessToken(token(GraphApi.logIn("Kim Minsu", "minsu@facebook.example"), null));
        FaceBookSDK.FB_SharePhoto(path);

        // The null stream decodes to a null bitmap, as on a device (ShadowDecodeNullStream).
        assertTrue(logged("异常:图片路径未找到。imagePath= " + path));
        assertTrue(logged("FB_SharePhoto---bitmap==null "));
        // The share screen is still started, but as PassThrough carrying the SDK's error instead
        // of a page.
        Intent rejected = startedForResult(kSHARE_REQUEST);
        assertEquals("PassThrough", rejected.getAction());
        assertEquals("SharePhoto does not have a Bitmap or ImageUrl specified",
                rejected.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("error_description"));
        assertTrue(logged("FB_SharePhoto---使用apps分享"));
    }

    @Test
    public void jumpUrlViewsTheLink() {
        // Robolectric records the start without resolving the intent, so the test reads it
        // straight back.
        FaceBookSDK.JumpURL(activity, "https://www.facebook.com/mt4.game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/mt4.game"), intent.getData());
    }

    private static AccessToken token(GraphApi.User user, Date expires) {
        // The same date serves as expiry and as last refresh; the granted permissions include
        // publish_actions.
        return new AccessToken(user.token, "100000000000001", user.id, Arrays.asList("publish_actions", "public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, expires, null);
    }

    private String picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 90 affects only the JPEG picture; PNG compression ignores it.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        // The stream is closed before the path is returned, so the file is complete when the
        // wrapper reads it.
        out.close();
        return file.getPath();
    }

    /**
     * Opens the Facebook screen FaceBookSDK started for the request code, as the system does for a result;
     * returns the page its web dialog loaded.
     */
    private WebView page(int requestCode) throws Exception {
        screenIntent = startedForResult(requestCode);
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, screenIntent);
        // Started for a result, the screen knows its caller (the login screen ends at once without one).
        shadowOf(controller.get()).setCallingActivity(activity.getComponentName());
        // setup runs the screen's lifecycle, which opens its web dialog; the load can finish
        // later, so the loop below idles until a loaded page is found.
        screen = controller.setup().get();
        final WebView[] page = new WebView[1];
        // The one-element array lets the lambda pass the found WebView out.
        GameRun.idleUntil(() -> (page[0] = loadedPage()) != null, () -> "no Facebook page loaded");
        return page[0];
    }

    private WebView loadedPage() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Only a WebDialog owned by the current screen counts; dialogs from earlier screens in
            // the same test may still be in the shown list.
            if (shown instanceof WebDialog && shown.getOwnerActivity() == screen) {
                dialog = (WebDialog) shown;
                WebView page = ReflectionHelpers.callInstanceMethod(dialog, "getWebView"); // protected
                // A dialog whose WebView has not loaded yet counts as no page, so idleUntil keeps
                // waiting; the dialog field is set even then.
                return page == null || shadowOf(page).getLastLoadedUrl() == null ? null : page;
            }
        }
        return null;
    }

    /** The Facebook screen's result reaches MainActivity, as the system hands it back. */
    private void screenEnds() {
        // The original intent is the key receiveResult matches against the start for result, so
        // MainActivity gets the result under the right request code.
        shadowOf(activity).receiveResult(screenIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The Facebook screen FaceBookSDK started from the activity for the request code. */
    private Intent startedForResult(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Each call consumes the next start for result; a start of another class or with another
        // request code fails.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The wrapper logged a message that starts with this. */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("unity-android")) {
            // A prefix match, so messages that end in variable text, such as the share result, can
            // be checked.
            if (log.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }
}
