/*
 * Static factories for login, logout, profile and partner-account task objects. Each method passes
 * its arguments unchanged to the matching task constructor and returns the new task without
 * starting it, so the caller decides when and how it runs. Listener types differ by task, for
 * example LoginApiListener for login and partner change, and CancelPartnerListener or
 * LoadPartnerListener for those flows.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

// Factory for SDK Core API request tasks.
public class PartnerRequestFactory {

    public static LoginTask makeLoginRequest(Activity activity, AuthProvider authProvider, MocaaListener.LoginApiListener loginListener) {
        return new LoginTask(activity, authProvider, loginListener);
    }

    /**
     * The logout overload without an AuthProvider; it passes only the game account number and
     * listener on.
     */
    public static UserLogoutTask makeLogoutRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        return new UserLogoutTask(activity,gameAccountNo, apiListener);
    }

    /**
     * The same logout with an explicit AuthProvider, passed in the position the UserLogoutTask
     * constructor takes it.
     */
    public static UserLogoutTask makeLogoutRequest(Activity activity, int gameAccountNo, AuthProvider authProvider, MocaaListener.ApiListener apiListener) {
        return new UserLogoutTask(activity,gameAccountNo,authProvider, apiListener);
    }

    public static MeTask makeMeRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        return new MeTask(activity, gameAccountNo, apiListener);
    }

    /**
     * The current provider comes first and the partner provider second; both have the same type,
     * so swapping them still compiles.
     */
    public static AddPartnerTask makeAddPartnerRequest(Activity activity, AuthProvider currentAuth, AuthProvider partnerAuth, MocaaListener.ApiListener apiListener) {
        return new AddPartnerTask(activity,currentAuth,partnerAuth,apiListener);
    }

    public static ChangePartnerTask makeChangePartnerRequest(Activity activity, AuthProvider currentAccount, AuthProvider newAccount, MocaaListener.LoginApiListener loginListener) {
        return new ChangePartnerTask(activity,currentAccount,newAccount,loginListener);
    }

    /**
     * Source then target account; being the same type, a reversed order is not caught by the
     * compiler.
     */
    public static OverwritePartnerTask makeOverwritePartnerRequest(Activity activity, AuthProvider sourceAccount, AuthProvider targetAccount, MocaaListener.ApiListener apiListener) {
        return new OverwritePartnerTask(activity,sourceAccount,targetAccount,apiListener);
    }

    public static CancelPartnerTask makeCancelPartnerRequest(Activity activity, AuthProvider authProvider, MocaaListener.CancelPartnerListener cancelPartnerListener) {
        return new CancelPartnerTask(activity,authProvider,cancelPartnerListener);
    }

    /**
     * Returns a DisconnectLoadTask; the account number and the two providers are passed in the
     * order given.
     */
    public static DisconnectLoadTask makeLoadPartnerRequest(Activity activity, int accountNo, AuthProvider authAccount, AuthProvider loadAccount, MocaaListener.LoadPartnerListener loadPartnerListener) {
        return new DisconnectLoadTask(activity,accountNo,authAccount,loadAccount,loadPartnerListener);
    }

    /**
     * Takes only the game account number and listener; no AuthProvider is passed to this task.
     */
    public static DisconnectTask makeDisconnectRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        return new DisconnectTask(activity,gameAccountNo,apiListener);
    }
}
