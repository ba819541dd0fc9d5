/*
 * Exercises GameSDK.PlayCG on a launched MainActivity. playCG() catches the StartActivity intent
 * the game starts for a result and builds it, and play() advances the main looper's clock so
 * Robolectric's MediaPlayer shadow plays in simulated time. assertEnded() checks the close and
 * hands the result back to the game by hand. Every MediaPlayer made is collected by a create
 * listener, so tests index players in creation order. JZMediaManager's player is released after
 * each test because its instance outlives the activity.
 */
package com.zenranex.videoviewsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mt.google.MainActivity;
import com.zenranex.mt4.GameSDK;

import cn.jzvd.JZMediaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** GameSDK.PlayCG on the launched game: StartActivity plays the CG and the game is told when it ends. */
@RunWith(RobolectricTestRunner.class)
public class PlayCGTest {
    private static final String URL = "https://cdn.example.com/cg/opening.mp4";
    /**
     * The one message the game must get when a CG ends, however it ends.
     */
    private static final List<String> TOLD = Collections.singletonList("CGPlayer / PlayCGCallBack / 1");

    private MainActivity game;
    private Intent started;
    /** Every MediaPlayer made, as a device's decoder would be opened. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The message list is static, so it is emptied before each test.
        UnityPlayer.messages.clear();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Registers a 10000 ms video for the network URL; MediaInfo's second value is the
        // preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(10000, 0));
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        JZMediaManager.instance().releaseMediaPlayer();
    }

    private ActivityController<StartActivity> playCG(String uri, String skippable, String isLocal) {
        GameSDK.PlayCG(uri, skippable, isLocal);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The game asks with request code 0, and this intent is what receiveResult later answers.
        assertEquals(0, request.requestCode);
        started = request.intent;
        return Robolectric.buildActivity(StartActivity.class, started).setup();
    }

    private static void play(long ms) {
        // Runs every callback that falls due within ms of simulated time; for example, play(9000)
        // leaves a 10000 ms video 1000 ms from its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The player has closed with 800036 and isPlayerFinish; handing its result back tells the game. */
    private void assertEnded(StartActivity player, boolean isPlayerFinish) {
        assertTrue(player.isFinishing());
        assertEquals(800036, shadowOf(player).getResultCode());
        // The default is the opposite of the expected value, so a missing extra fails either way.
        assertEquals(isPlayerFinish, shadowOf(player).getResultIntent().getBooleanExtra("isPlayerFinish", !isPlayerFinish));
        // Nothing reaches the game until its activity receives the player's result.
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
        shadowOf(game).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(TOLD, UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    private static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void networkVideoPlaysToItsEnd() {
        StartActivity player = playCG(URL, "0", "0").get();
        play(9000);
        assertTrue(players.get(0).isPlaying());
        assertFalse(player.isFinishing());
        play(1000);
        assertEnded(player, true);
    }

    @Test
    public void packagedVideoPlaysFromItsAssetFileDescriptorToItsEnd() throws Exception {
        // The shadow media player knows a file descriptor by its offset: register the asset's place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // openFd gives the asset's start offset within the APK, and the transform turns it into
        // the key that the next line registers for a 3000 ms video.
        long offset = game.getAssets().openFd("cg/opening.mp4").getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("apk@" + offset), new MediaInfo(3000, 0));

        StartActivity player = playCG("cg/opening.mp4", "0", "1").get();
        play(2000);
        assertTrue(players.get(0).isPlaying());
        play(1000);
        assertEnded(player, true);
    }

    @Test
    public void skippableVideoEndsEarlyOnATapOrBack() {
        StartActivity player = playCG(URL, "1", "0").get();
        play(2000);
        tap(player);
        // A tap on a skippable player takes its media player to END instead of merely pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEnded(player, false);

        // A second PlayCG builds a new StartActivity, which is checked the same way with back
        // instead of a tap.
        player = playCG(URL, "1", "0").get();
        play(2000);
        player.onBackPressed();
        assertEnded(player, false);
    }

    @Test
    public void unskippableVideoIgnoresTapsAndBackUntilItsEnd() {
        StartActivity player = playCG(URL, "0", "0").get();
        play(2000);
        tap(player);
        player.onBackPressed();
        assertFalse(player.isFinishing());
        // The result code still holds its default, so neither the tap nor back set a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertTrue(players.get(0).isPlaying());
        // 2000 plus 8000 ms reaches the 10000 ms end.
        play(8000);
        assertEnded(player, true);
    }

    @Test
    public void missingPackagedFileIsLoggedAndNothingPlays() {
        StartActivity player = playCG("cg/missing.mp4", "0", "1").get();
        // A whole simulated minute shows the player neither ends nor closes by itself.
        play(60000);
        assertTrue(ShadowLog.getLogsForTag("StartActivity").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("getAssets is null")));
        // No MediaPlayer was ever made.
        assertEquals(Collections.emptyList(), players);
        assertFalse(player.isFinishing());
        assertEquals(Collections.emptyList(), UnityPlayer.messages);
    }

    @Test
    public void endedVideoPlaysFromTheStartNextTime() {
        ActivityController<StartActivity> controller = playCG(URL, "0", "0");
        play(4000);
        // Leaving the player keeps the position; coming back goes on from there.
        SharedPreferences progress = game.getSharedPreferences("JZVD_PROGRESS", Context.MODE_PRIVATE);
        controller.pause();
        // Pausing saves the position under "progress:" plus the URL; it is at least 4000 because
        // 4000 ms had played.
        assertTrue(progress.getLong("progress:" + URL, 0) >= 4000);
        controller.resume();
        play(6000);
        assertEnded(controller.get(), true);
        // The end resets the saved position to 0, and the default of -1 makes a missing key fail.
        assertEquals(0, progress.getLong("progress:" + URL, -1));

        playCG(URL, "0", "0");
        play(1000);
        // The player at index 2 in creation order has reached exactly the 1000 ms just played, so
        // it started from 0, not from a saved position.
        assertEquals(1000, players.get(2).getCurrentPosition());
    }
}
