package com.welbelor.mt.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.welbelor.mocaa.GameRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

import standin.GraphApi;

/**
 * The game's Facebook wrapper from the launched MainActivity: init, photo share, opening a link. A device
 * without the Facebook app; a signed-in user is a token the Graph API stand-in issued, set as the login would.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceBookSDKTest {
    /** The SDK's request codes: its default offset 0xface plus Login (0) and Share (1). */
    private static final int kLOGIN_REQUEST = 0xface;
    private static final int kSHARE_REQUEST = 0xface + 1;

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = GameRun.launch();
        AccessToken.setCurrentAccessToken(null);
        GraphApi.reset();
        // A device grants an installed app its manifest's normal permissions; Robolectric grants none.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens started at launch are not the wrapper's
        }
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void initTakesTheManifestAppIdAndMakesTheCallbackManager() {
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("100000000000001", FacebookSdk.getApplicationId());
        assertSame(activity, FaceBookSDK.mActivity);
        assertNotNull(FaceBookSDK.getCallbackManager());
        assertTrue(logged("init facebook111...."));
    }

    @Test
    public void sharePhotoAsksForPublishThenHandsThePhotoToTheWebDialogNotShareApi() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // No one signed in: no dialog can show, so the publish login starts.
        assertFalse(ShareDialog.canShow(SharePhotoContent.class));
        FaceBookSDK.FB_SharePhoto(file.getPath());
        startedForResult(kLOGIN_REQUEST);

        // Signed in with publish_actions: the web share dialog can show (no app needed), so ShareApi is not used;
        // the decoded photo is staged for the dialog.
        GraphApi.User user = GraphApi.logIn("Kim Minsu", "minsu@facebook.example");
        AccessToken.setCurrentAccessToken(token(user, null));
        assertTrue(ShareDialog.canShow(SharePhotoContent.class));
        FaceBookSDK.FB_SharePhoto(file.getPath());
        Intent dialog = startedForResult(kSHARE_REQUEST);
        Bundle args = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("share", args.getString("action"));
        String[] media = args.getBundle("params").getStringArray("media");
        assertEquals(1, media.length);
        Bitmap staged = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(media[0])));
        assertEquals(4, staged.getWidth());
        assertEquals(3, staged.getHeight());
        assertTrue(logged("FB_SharePhoto---使用apps分享"));
        // The player closes the dialog: its result, as Facebook's screen returns it, reaches the share
        // callback through MainActivity.
        Intent closed = NativeProtocol.createProtocolResultIntent(dialog, null, new FacebookOperationCanceledException());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, closed);
        assertTrue(logged("facebook取消分享"));

        // ShareApi is reached only once that token has expired, and ShareApi refuses an expired token.
        AccessToken.setCurrentAccessToken(token(user, new Date(System.currentTimeMillis() - 1000)));
        FaceBookSDK.FB_SharePhoto(file.getPath());
        assertTrue(logged("facebook分享失败，失败信息:Insufficient permissions for sharing content via Api."));
        assertTrue(logged("FB_SharePhoto---使用网页分享"));
    }

    @Test
    public void sharePhotoOfAMissingFileLogsAndSharesAnEmptyPhotoWhichTheSdkRejects() throws Exception {
        String path = new File(activity.getCacheDir(), "gone.png").getPath();
        AccessToken.setCurrentAccessToken(token(GraphApi.logIn("Kim Minsu", "minsu@facebook.example"), null));
        FaceBookSDK.FB_SharePhoto(path);

        // The null stream decodes to a null bitmap, as on a device (ShadowDecodeNullStream).
        assertTrue(logged("异常:图片路径未找到。imagePath= " + path));
        assertTrue(logged("FB_SharePhoto---bitmap==null "));
        Intent rejected = startedForResult(kSHARE_REQUEST);
        assertEquals("PassThrough", rejected.getAction());
        assertEquals("SharePhoto does not have a Bitmap or ImageUrl specified",
                rejected.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("error_description"));
        assertTrue(logged("FB_SharePhoto---使用apps分享"));
    }

    @Test
    public void jumpUrlViewsTheLink() {
        FaceBookSDK.JumpURL(activity, "https://www.facebook.com/mt4.game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/mt4.game"), intent.getData());
    }

    private static AccessToken token(GraphApi.User user, Date expires) {
        return new AccessToken(user.token, "100000000000001", user.id, Arrays.asList("publish_actions", "public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, expires, null);
    }

    /** The Facebook screen FaceBookSDK started from the activity for the request code. */
    private Intent startedForResult(int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("unity-android")) {
            if (log.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
