/*
 * Runs VideoViewControler on a fresh Robolectric activity, CustomVideoView and controller for each
 * test, and reads the outcome from the view's shadow, from isPlaying, and from the host's window
 * flags, finishing flag and result. The second argument of startPlayer picks the mode. With "0",
 * taps and the key are ignored and only completion ends the clip. With "1", a quick double tap or
 * the key skips it. Either ending finishes the host with result code 800036, its isPlayerFinish
 * extra true on completion and false on a skip.
 */
package com.zenranex.videoviewsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * VideoViewControler in a host activity holding a CustomVideoView. Under Robolectric the VideoView's
 * playback is its shadow: a test ends the clip by calling the completion listener, as the decoder would.
 * DoubleTouch times taps with System.currentTimeMillis(), the real clock here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewControlerTest {
    private static final String URL = "https://cdn.example.com/cg/opening.mp4";

    private Activity host;
    private CustomVideoView view;
    private VideoViewControler controler;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CustomVideoView(host);
        host.setContentView(view);
        controler = new VideoViewControler(host);
    }

    private void touchDown() {
        // The event's own times do not set the tap gap, since DoubleTouch reads the wall clock;
        // only a real wait, like the sleep below, spreads two taps apart.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }


    private void assertEnded(boolean isPlayerFinish) {
        assertTrue(host.isFinishing());
        assertEquals(800036, shadowOf(host).getResultCode());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing it.
        assertEquals(isPlayerFinish, shadowOf(host).getResultIntent().getBooleanExtra("isPlayerFinish", !isPlayerFinish));
    }

    @Test
    public void unskippableVideoPlaysToItsEndAndFinishesTheHost() {
        controler.startPlayer(URL, "0", view);
        assertEquals(URL, shadowOf(view).getVideoURIString());
        assertTrue(controler.isPlaying());

        touchDown();
        touchDown();
        assertFalse(controler.onKeyDown());
        assertFalse(host.isFinishing());

        // Null goes in as the MediaPlayer, so this holds only while the completion listener does
        // not use that argument.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEnded(true);
    }

    @Test
    public void skippableVideoEndsOnADoubleTapWithinASecondOrOnKeyDown() throws InterruptedException {
        controler.startPlayer(URL, "1", view);
        touchDown();
        Thread.sleep(1100);
        // The 1100 ms wait is past the one-second window, so this tap starts a new pair instead of
        // skipping; the next tap, milliseconds later, completes that pair and ends the clip.
        touchDown();
        assertFalse(host.isFinishing());
        touchDown();
        assertEnded(false);

        // The first host is already finishing, so setUp builds a new one for the key case.
        setUp();
        controler.startPlayer(URL, "1", view);
        assertTrue(controler.onKeyDown());
        assertEnded(false);
    }

    @Test
    public void orientationSetsTheFullScreenFlags() {
        controler.startPlayer(URL, "0", view);
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int notFullScreen = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;

        // The host is a plain Activity, so nothing forwards a configuration change; the test hands
        // it to the controller itself.
        RuntimeEnvironment.setQualifiers("+land");
        controler.onConfigurationChanged(host.getResources().getConfiguration());
        // Masking with both flags ignores every other window flag: landscape must set
        // FLAG_FULLSCREEN and clear FLAG_FORCE_NOT_FULLSCREEN, and portrait the reverse.
        assertEquals(fullScreen, host.getWindow().getAttributes().flags & (fullScreen | notFullScreen));

        RuntimeEnvironment.setQualifiers("+port");
        controler.onConfigurationChanged(host.getResources().getConfiguration());
        assertEquals(notFullScreen, host.getWindow().getAttributes().flags & (fullScreen | notFullScreen));
    }

    @Test
    public void pauseResumeAndStopDriveTheView() {
        // Before startPlayer, isPlaying answers null rather than false, and stopPlayer must not
        // throw.
        assertNull(controler.isPlaying());
        controler.stopPlayer();

        controler.startPlayer(URL, "0", view);
        controler.pausePlayer();
        assertFalse(controler.isPlaying());
        controler.resumePlayer();
        assertEquals(ShadowVideoView.RESUME, shadowOf(view).getCurrentVideoState());
        controler.startPlayer();
        assertTrue(controler.isPlaying());
        controler.stopPlayer();
        assertFalse(controler.isPlaying());
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
    }
}
