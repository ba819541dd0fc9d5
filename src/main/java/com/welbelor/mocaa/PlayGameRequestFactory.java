/*
 * Static factory for the play game sign-out and sign-in tasks, which passes each argument
 * unchanged to the task constructor.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class PlayGameRequestFactory {
    public static GamePlaySignOutTask makePlayGameSignOutRequest(Activity activity, String appId, String partnerUserId, String playerId, MocaaListener.ApiListener apiListener) {
        return new GamePlaySignOutTask(activity, appId, partnerUserId, playerId, apiListener);
    }

    /**
     * Sign-in also takes the partner user token and an auth code, which sign-out does not.
     */
    public static MapiSignInTask makePlayGameSignInRequest(Activity activity, String applicationId, String partnerUserId, String partnerUserToken, String playerId, String authCode, MocaaListener.ApiListener apiListener) {
        return new MapiSignInTask(activity, applicationId, partnerUserId, partnerUserToken, playerId, authCode, apiListener);
    }
}
