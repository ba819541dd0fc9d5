/*
 * Static factory that builds the banner, notice and maintenance request tasks, passing the
 * activity and listener to each task's constructor.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ContentRequestFactory {
    public static BannerApiTask makeBannerRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new BannerApiTask(activity, apiListener);
    }

    public static NoticeRequestTask makeNoticeRequest(Activity activity, MocaaListener.ApiListener apiListener){
        return new NoticeRequestTask(activity, apiListener);
    }

    public static MaintenanceTask makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new MaintenanceTask(activity, apiListener);
    }
}
