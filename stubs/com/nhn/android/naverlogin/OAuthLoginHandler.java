/* Stand-in for Naver ID Login 4.x (not served on Maven): OAuthLoginHandler, the Handler the app extends to hear how
 * OAuthLogin.startOauthLoginActivity ended: run(true) with a token stored, run(false) with the last error set. */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
