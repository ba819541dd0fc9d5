package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

// Factory for SDK Core API request tasks.
public class PartnerRequestFactory {

    public static LoginTask makeLoginRequest(Activity activity, AuthProvider authProvider, MocaaListener.LoginApiListener LoginListener) {
        return new LoginTask(activity, authProvider, LoginListener);
    }

    public static UserLogoutTask makeLogoutRequest(Activity activity, int gameUserNo, MocaaListener.ApiListener ApiListener) {
        return new UserLogoutTask(activity,gameUserNo, ApiListener);
    }

    public static UserLogoutTask makeLogoutRequest(Activity activity, int gameUserNo, AuthProvider authProvider, MocaaListener.ApiListener ApiListener) {
        return new UserLogoutTask(activity,gameUserNo,authProvider, ApiListener);
    }

    public static MeTask makeMeRequest(Activity activity, int gameUserNo, MocaaListener.ApiListener apiListener) {
        return new MeTask(activity, gameUserNo, apiListener);
    }

    public static AddPartnerTask makeAddPartnerRequest(Activity activity, AuthProvider partnerInfo, AuthProvider currentAuthInfo, MocaaListener.ApiListener ApiListener) {
        return new AddPartnerTask(activity,partnerInfo,currentAuthInfo,ApiListener);
    }

    public static ChangePartnerTask makeChangePartnerRequest(Activity activity, AuthProvider providerCancel, AuthProvider providerUpdate, MocaaListener.LoginApiListener LoginListener) {
        return new ChangePartnerTask(activity,providerCancel,providerUpdate,LoginListener);
    }

    public static OverwritePartnerTask makeOverwritePartnerRequest(Activity activity, AuthProvider partnerInfo, AuthProvider currentAuthInfo, MocaaListener.ApiListener ApiListener) {
        return new OverwritePartnerTask(activity,partnerInfo,currentAuthInfo,ApiListener);
    }

    public static CancelPartnerTask makeCancelPartnerRequest(Activity activity, AuthProvider authProvider, MocaaListener.CancelPartnerListener CancelPartnerListener) {
        return new CancelPartnerTask(activity,authProvider,CancelPartnerListener);
    }

    public static DisconnectLoadTask makeLoadPartnerRequest(Activity activity, int requestId, AuthProvider compareAuthInfo, AuthProvider TargetAuthInfo, MocaaListener.LoadPartnerListener LoadPartnerListener) {
        return new DisconnectLoadTask(activity,requestId,compareAuthInfo,TargetAuthInfo,LoadPartnerListener);
    }

    public static DisconnectTask makeDisconnectRequest(Activity activity, int requestId, MocaaListener.ApiListener ApiListener) {
        return new DisconnectTask(activity,requestId,ApiListener);
    }
}
