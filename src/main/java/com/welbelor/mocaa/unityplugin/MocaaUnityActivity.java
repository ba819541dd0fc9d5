/*
 * Activity that hosts a UnityPlayer as its whole content view. It forwards each lifecycle callback
 * to MocaaSDK, forwards pause, resume, configuration and focus changes to the player, and injects
 * key, touch and generic motion events into it. It starts the Presto scanner in onCreate and stops
 * scanning in onDestroy, and Result_Scanning shows a dialog whose only button finishes the
 * activity.
 */
package com.welbelor.mocaa.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.bishopsoft.Presto.SDK.Presto;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaSDK;

public class MocaaUnityActivity extends Activity{
    protected UnityPlayer mUnityPlayer;
    
    /**
     * Set in onCreate; the dialog in Result_Scanning is built with it.
     */
    public Context activityContext;
    
    private Handler resultHandler = new Handler();
    
    /**
     * requestWindowFeature has to run before setContentView adds content, so it comes first here.
     */
    protected void onCreate (Bundle savedInstanceState)
    {
        // Turning off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        activityContext = this;
        // Presto is initialised with this activity before the Unity player is created.
        Presto.getInstance().Presto_Init(this);
        
        getWindow().setFormat(PixelFormat.RGBX_8888);
        
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    /**
     * Order: the SDK is told first, then the player quits, then the framework's teardown runs, and
     * scanning stops last.
     */
    protected void onDestroy ()
    {

        MocaaSDK.onDestroy(this);
        mUnityPlayer.quit();
        super.onDestroy();
        Presto.getInstance().StopScan();
    }

    protected void onStart()
    {
        MocaaSDK.onStart(this);
        super.onStart();
    }
    
    protected void onStop()
    {
        MocaaSDK.onStop(this);
        super.onStop();
    }

    /**
     * Every result, whatever its request code, is passed on to MocaaSDK after the framework
     * handles it.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MocaaSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The SDK and the framework see the pause before the Unity player does; onResume below follows
     * the same order.
     */
    protected void onPause()
    {
        MocaaSDK.onPause(this);
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume()
    {
        MocaaSDK.onResume(this);
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The third argument is always null here.
        MocaaSDK.onNewIntent(this, intent, null);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go straight to the player; other key events take the normal
        // dispatch path, where onKeyDown and onKeyUp below can receive them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    
    /**
     * May be called from any thread. The dialog is built on the thread that created this activity,
     * through resultHandler, and shows the result this call was given.
     */
    public void Result_Scanning(final String result)
    {
        resultHandler.post (new Runnable() 
        {
            public void run ()
            { 
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(activityContext);
                alertDlg.setTitle("Warning");
                alertDlg.setMessage(result);
                // Not cancelable, so the back key cannot dismiss it; only the Finish button closes
                // it, and that ends the activity.
                alertDlg.setCancelable(false);
                alertDlg.setPositiveButton("Finish",
                        new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        });

                alertDlg.show();
            }
        });
    }
}
