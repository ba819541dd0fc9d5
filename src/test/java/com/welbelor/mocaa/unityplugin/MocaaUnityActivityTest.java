/*
 * Tests MainActivity's Unity side. setUp builds the activity through its lifecycle and takes the
 * UnityPlayer as the first child of the content view; the second test reads the player's recorded
 * fields (injected events, focus, configuration, paused, quit). The first test waits for the
 * package scan that runs at launch, which logs under the Presto tag. It then checks the
 * non-cancelable warning raised when the test's package is installed, and that the warning's only
 * button finishes the game.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mt.google.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MocaaUnityActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private UnityPlayer player;

    @Before
    public void setUp() {
        // UnityPlayer.messages is static and shared between tests, so it is emptied first.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The player must be the first child of the content view, or the cast fails.
        player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aCheatToolOnTheDeviceRaisesAWarningWhoseOnlyWayOutFinishesTheGame() throws Exception {
        // Nothing installed: the scan of setUp's launch finds nothing and raises nothing.
        GameRun.idleUntil(() -> ShadowLog.getLogsForTag("Presto").stream().anyMatch(log -> log.msg.contains("nothing found")),
                () -> "no scan");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The player closes the game, installs GameGuardian and starts the game again.
        controller.pause().stop().destroy();
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "catch_.me_.if_.you_.can_";
        shadowOf(activity.getPackageManager()).installPackage(cheat);
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second launch's scan finds the package, and the dialog appears once idling reaches
        // it.
        GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, () -> "no warning");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("GameGuardian (catch_.me_.if_.you_.can_) is installed", shadowOf(dialog).getMessage().toString());
        // Not cancelable and with only its positive button visible, the dialog offers no way back
        // into the game.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals("Finish", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Back neither dismisses the dialog nor finishes the game.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(game.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work runs on the looper, so the looper is idled before the finish is
        // checked.
        GameRun.idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void inputWindowAndLifecycleEventsReachTheUnityPlayer() {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // This constructor makes an ACTION_MULTIPLE key event carrying characters, the third kind
        // of key event dispatched.
        KeyEvent multiple = new KeyEvent(now, "text", 0, 0);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        // With a joystick source, the move goes through dispatchGenericMotionEvent rather than
        // through touch.
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.5f, 0f, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);

        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(multiple));
        assertTrue(activity.dispatchTouchEvent(touch));
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // Every dispatch returns true, and the player receives all five events in the order they
        // were sent.
        assertEquals(Arrays.<InputEvent>asList(down, up, multiple, touch, stick), player.injectedEvents);

        // Focus changes reach the player in both directions.
        controller.windowFocusChanged(true);
        assertTrue(player.windowFocused);
        controller.windowFocusChanged(false);
        assertFalse(player.windowFocused);

        // The copy starts from the current configuration, so only the orientation differs.
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, player.configuration.orientation);

        controller.pause();
        assertTrue(player.paused);
        controller.resume();
        assertFalse(player.paused);
        // Destroying the activity quits the player.
        controller.pause().stop().destroy();
        assertTrue(player.quit);
    }
}
