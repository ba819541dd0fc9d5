/*
 * Application class that turns on MultiDex as soon as the base context is attached. On creation it
 * marks the video player's mobile-data warning as already shown.
 */
package com.welbelor.mt.google;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jzvd.JzvdStd;

public class MyApplication extends Application {

    //void onCreate方法在应用创建的时候首先被触发。它是在任何活动或services创建之前。
    //一般情况下没必要实现这种方法，因为应用做的所有事都可以在他的子类中完成。
    //但是，你实现它，可以在应用创建时首先得到初始化。
    @Override
    public void onCreate() {
        Log.i("MT4-KR", "Application onCreate");
        super.onCreate();

        // 视频播放时视为已显示过流量提示
        JzvdStd.WIFI_TIP_DIALOG_SHOWED = true;
    }

    //在类的onCreate方法被触发之前，方法attachBaseContext被触发
    //在创建此应用程序类的新实例时由Android框架进行调用。 允许您使用更改基本上下文
    //attachBaseContext(base)而不是使用。 这个方法总是在之前被调用
    //onCreate()。 重写此方法的典型用法是初始化库
    //那些怎么样的类没有应用程序上下文，否则依赖上下文的类。
    @Override
    protected void attachBaseContext(Context base) {
        Log.i("MT4-KR", "attachBaseContext");
        super.attachBaseContext(base);

        //解决dex方法数量超过 65536 的限制
        MultiDex.install(this);
    }
}
