package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class PlayGameRequestFactory {
    /**
     * Sign-out goes through GamePlaySignOutTask and sign-in goes through MapiSignInTask. Both are
     * returned unstarted, with their arguments passed through unchanged.
     */
    public static GamePlaySignOutTask makePlayGameSignOutRequest(Activity activity, String token, String playerID, String userId, MocaaListener.ApiListener apiListener) {
        return new GamePlaySignOutTask(activity, token, playerID, userId, apiListener);
    }

    public static MapiSignInTask makePlayGameSignInRequest(Activity activity, String playerID, String playerDisplayName, String playerIconImageURL, String playerHiddenIconImageURL, String lastPlayedServerID, MocaaListener.ApiListener apiListener) {
        return new MapiSignInTask(activity, playerID, playerDisplayName, playerIconImageURL, playerHiddenIconImageURL, lastPlayedServerID, apiListener);
    }
}
