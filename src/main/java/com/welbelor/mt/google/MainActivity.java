/*
 * Game entry activity that starts GameSDK and the Facebook wrapper when it is created. It passes
 * activity results to both and logs each lifecycle step under one tag.
 */
package com.welbelor.mt.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenranex.mt4.GameSDK;
import com.brirara.gameweb.GameWebActivity;

public class MainActivity extends GameWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MT4-KR", "onCreate");
        super.onCreate(savedInstanceState);

        // Both SDKs are set up after super.onCreate, so the activity is already created when they
        // store it.
        GameSDK.Init(this);
        FaceBookSDK.FB_Init(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MT4-KR", "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode );
        super.onActivityResult(requestCode, resultCode, data);

        // GameSDK and the Facebook wrapper (its share dialog and publish login) receive activity results here.
        GameSDK.onActivityResult(requestCode, resultCode, data);
        FaceBookSDK.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * The lifecycle overrides below only log, then delegate to the parent class.
     */
    @Override
    public void onStart() {
        Log.i("MT4-KR", "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i("MT4-KR", "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i("MT4-KR", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i("MT4-KR", "onStop");
        super.onStop();
    }
}
