/*
 * Tests the SDK class's device helpers under Robolectric. InitGvoice must hand GCloudVoiceEngine
 * the application context and the activity. requestPermission must ask only while a permission is
 * missing. Brightness is read from system settings and written to the window. doImage2Album moves
 * a file into DCIM, broadcasts a media scan and tells Unity the outcome. Each test builds a fresh
 * Activity and reads the static UnityPlayer.messages list, which setUp empties first.
 */
package com.mt4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is static and outlives a test, so it is emptied here; otherwise get(0) in the
        // album test could see another test's message.
        UnityPlayer.messages.clear();
    }

    @Test
    public void initGvoiceGivesTheEngineTheAppContextAndTheActivity() {
        SDK.InitGvoice(activity);
        assertSame(activity.getApplicationContext(), GCloudVoiceEngine.getInstance().context);
        assertSame(activity, GCloudVoiceEngine.getInstance().activity);
    }

    @Test
    public void requestPermissionAsksWhenMissingAndAnswersTrueWhenHeld() {
        // With CAMERA not granted, requestPermission returns false and issues a request for
        // exactly that one permission.
        assertFalse(SDK.requestPermission(activity, Manifest.permission.CAMERA));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting through the application's shadow makes both hasPermission and requestPermission
        // see the permission as held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(SDK.hasPermission(activity, Manifest.permission.CAMERA));
        assertTrue(SDK.requestPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void brightnessIsReadFromTheSystemAndSetOnTheWindow() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        // The system value 77 comes back unchanged as a float, still on the 0–255 scale.
        assertEquals(77f, SDK.getScreenBrightness(activity), 0f);

        SDK.changeScreenBrightness(activity, 128);
        // Idling the main looper runs anything posted to it, so the window attributes are read
        // only after the change has been applied.
        ShadowLooper.idleMainLooper();
        // 128 on the 0–255 scale becomes 128 / 255 ≈ 0.502 on the window's 0–1 scale.
        assertEquals(128 / 255.0f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void imageIsCopiedToTheAlbumAndUnityIsTold() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File source = new File(activity.getCacheDir(), "capture.png");
        FileOutputStream out = new FileOutputStream(source);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();

        SDK.doImage2Album(activity, source.getPath(), "shot.png");

        File copy = new File(dcim, "shot.png");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));
        // The source is gone after a good copy, so the album job moves the file rather than
        // copying it.
        assertFalse(source.exists());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
        assertEquals("Resource / ShowNoramlTextTip / savephoto2albumsuccess", UnityPlayer.messages.get(0));

        // The first call deleted the source, so this second call makes no copy and sends the fail
        // message, which becomes the second entry after the success one.
        SDK.doImage2Album(activity, source.getPath(), "again.png");
        assertFalse(new File(dcim, "again.png").exists());
        assertEquals("Resource / ShowNoramlTextTip / savephoto2albumfail", UnityPlayer.messages.get(1));
    }
}
