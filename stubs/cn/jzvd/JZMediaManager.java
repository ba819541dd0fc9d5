/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * JZMediaManager: the one android.media.MediaPlayer of the process and the Jzvd it plays for. It is
 * used on the main thread; the MediaPlayer reports back on the thread that made it. */
package cn.jzvd;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class JZMediaManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    static final String TAG = "JZVD";

    private static JZMediaManager instance;

    MediaPlayer mediaPlayer;
    /** The player the current MediaPlayer plays for; null when none. */
    Jzvd jzvd;
    SurfaceTexture surfaceTexture;
    Surface surface;

    public static JZMediaManager instance() {
        if (instance == null) {
            instance = new JZMediaManager();
        }
        return instance;
    }

    /** Releases any earlier MediaPlayer, then opens ds for owner and prepares it asynchronously. */
    void prepare(Jzvd owner, JZDataSource ds) throws IOException {
        releaseMediaPlayer();
        Object url = ds.getCurrentUrl();
        // The MediaPlayer is made and prepared on the caller's thread; the library's
        // JZMediaManager does this, and release, on a HandlerThread of its own.
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        jzvd = owner;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        if (url instanceof AssetFileDescriptor) {
            AssetFileDescriptor afd = (AssetFileDescriptor) url;
            Log.d(TAG, "prepare asset fd start=" + afd.getStartOffset() + " length=" + afd.getLength());
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } else {
            Log.d(TAG, "prepare " + url);
            mp.setDataSource(url.toString());
        }
        if (surface != null) {
            mp.setSurface(surface);
        }
        mp.prepareAsync();
    }

    /** Stops and releases the MediaPlayer; the player it played for goes back to its normal state. */
    public void releaseMediaPlayer() {
        MediaPlayer mp = mediaPlayer;
        Jzvd owner = jzvd;
        mediaPlayer = null;
        jzvd = null;
        if (mp != null) {
            Log.d(TAG, "releaseMediaPlayer");
            mp.release();
        }
        if (owner != null) {
            owner.onMediaReleased();
        }
    }

    /** The TextureView's surface is ready or gone (never under Robolectric; playback does not wait for it). */
    void setSurfaceTexture(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
        }
        surfaceTexture = texture;
        surface = texture != null ? new Surface(texture) : null;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == mediaPlayer && jzvd != null) {
            jzvd.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer && jzvd != null) {
            jzvd.onAutoCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError what=" + what + " extra=" + extra);
        // An error here only releases the player, which puts the view back to its normal state; in
        // the library the view is told and enters its error state.
        if (mp == mediaPlayer) {
            releaseMediaPlayer();
        }
        return true;
    }
}
