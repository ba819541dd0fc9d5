/*
 * Links Unity to the full-screen CG player. Init stores the game activity, and PlayCG starts
 * StartActivity for a result from it. The game activity must forward onActivityResult here, and
 * that call tells the Unity object "CGPlayer" that playback has ended.
 */
package com.zenranex.mt4;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenranex.videoviewsdk.StartActivity;
import com.unity3d.player.UnityPlayer;

public class GameSDK {
    public static String DEBUGTAG = "HAIWAISDK";

    /**
     * Set only by Init, and PlayCG starts the player from it, so Init must run first.
     */
    public static Activity gameActivity;

    public static void Init(Activity activity) {
        Log.i("MT4-KR", "GameSDK->Init");
        gameActivity = activity;
    }

    //播放完毕后回调actity
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MT4-KR", "GameSDK->onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Only the CG player's result code is answered. Any other sends nothing to Unity.
        if (StartActivity.VIDEO_RESULT_CODE == resultCode) {
            Log.i("MT4-KR", "GameSDK->onActivityResult 1");
            Boolean isPlayerFinish=data.getBooleanExtra("isPlayerFinish",true);
            // The message argument is always "1", whatever isPlayerFinish holds.
            UnityPlayer.UnitySendMessage("CGPlayer", "PlayCGCallBack","1");
        }

    }

    /**
     *1：网络2：本地
     * @param uri
     * @param skippable
     * @param isLocal
     */
    public static void PlayCG(String uri, String skippable, String isLocal) {

        try {
            Intent intent = new Intent(gameActivity, StartActivity.class);
            // isLocal "1" selects index 2, which StartActivity opens as an asset descriptor; any
            // other value selects index 1, a uri string.
            if (isLocal.equals("1")) {
                intent.putExtra("TEXT", uri);
                intent.putExtra("INDEX", 2);
            } else {
                intent.putExtra("TEXT", uri);
                intent.putExtra("INDEX", 1);
            }
            Log.e("PlayCG", "URI:" + uri);
            // The action carries the skip flag, and StartActivity allows skipping only when it
            // equals "1".
            intent.setAction(skippable);
            gameActivity.overridePendingTransition(0, 0);
            gameActivity.startActivityForResult(intent, 0);

        } catch (Exception e) {

        }

    }

}
