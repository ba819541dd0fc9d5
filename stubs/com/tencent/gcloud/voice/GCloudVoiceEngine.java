/*
 * Stand-in for Tencent's GCloud voice engine bootstrap (com.tencent.gcloud.voice.GCloudVoiceEngine).
 * The voice service and its native library are not rebuilt: init keeps the context and activity it is
 * given, logs them and answers 0 (success), so the game's later voice calls have an engine to reach.
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
    private static GCloudVoiceEngine instance;

    public Context context;
    public Activity activity;

    public static synchronized GCloudVoiceEngine getInstance() {
        if (instance == null) {
            instance = new GCloudVoiceEngine();
        }
        return instance;
    }

    public int init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        Log.i("GCloudVoice", "init with " + context + " and " + activity);
        return 0;
    }
}
