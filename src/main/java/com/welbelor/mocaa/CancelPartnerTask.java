/*
 * Cancels a pending partner sign-in by logging out the given provider. All of the work happens in
 * the pre-call hook, so no server request is built. The only output goes to the cancel listener:
 * an error result when there is no provider, otherwise success once the provider's logout calls
 * back.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

/**
 * 제휴 추가 취소 작업: 대기 중인 제휴 계정을 로그아웃한다
 */
class CancelPartnerTask  extends ApiCallTask {

    private Activity activity;
    private AuthProvider pendingAuth;
    private MocaaListener.CancelPartnerListener cancelListener;

    public  CancelPartnerTask (Activity activity, AuthProvider pendingAuth, MocaaListener.CancelPartnerListener cancelListener) {
        this.activity = activity;
        this.pendingAuth = pendingAuth;
        this.cancelListener = cancelListener;
    }

    /**
     * The whole logout runs in this pre-call hook.
     */
    @Override
    protected void onPrevApiCall() {
        MocaaCore core = MocaaSDK.getSdk();

        // With no auth provider, the candidate is released and error 100205 is reported.
        if (pendingAuth == null) {
            core.releaseCandidate();
            cancelListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        // cancelListener is called from inside the provider's callback, whenever the provider
        // invokes it, rather than before this method returns.
        pendingAuth.logout(activity, new MocaaListener.LogoutResultListener() {
            @Override
            public void onResult(MocaaAuthResult logoutResult) {
                // Success is reported whatever logoutResult contains.
                cancelListener.onResult(MocaaResult.Success);
            }
        });
    }
}
