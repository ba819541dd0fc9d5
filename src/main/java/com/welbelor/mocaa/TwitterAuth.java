/*
 * Wraps the Twitter Kit SDK as an AuthProvider. initialize configures the SDK with the consumer
 * key pair and creates a login button, and login either reuses the SDK's active session or starts
 * the button's sign-in flow. logout and disconnect both clear the stored session. A pending
 * LoginResultListener is held until notifyResult reports one result and drops it, and the host
 * activity must forward onActivityResult so the button's flow can finish.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class TwitterAuth extends AuthProvider {
	private static String logTag = "WZAuthForTwitter";

	private TwitterLoginButton loginButton;
	/**
	 * Holds the session token and secret joined by "∧"; it is set by login and reset to "" by
	 * logout and disconnect.
	 */
	private String token = "";

	/**
	 * Set by login and cleared after notifyResult's single callback, so a later SDK callback with
	 * no pending login reports nothing.
	 */
	private MocaaListener.LoginResultListener loginListener;

	private final String consumerKey;
	private final String consumerSecret;

	TwitterAuth(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}


	private void clearListener() {
		loginListener = null;
	}

	/**
	 * On success the user id, email and display name already stored on the provider are passed on;
	 * on failure the profile fields are null. The listener is cleared in both cases, so each login
	 * call gets at most one result.
	 */
	private void notifyResult(boolean isOK, int errCode, Object errorData) {
		if (loginListener != null) {
			if (isOK) {
				loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
			} else {
				loginListener.onResult(MocaaAuthResult.resultFromError(errCode, errorData), null,null,null);
			}
		}
		clearListener();
	}

	/**
	 * Used on the shortcut path where a session already exists. Name and id come straight from the
	 * session, but the email request is asynchronous, so login returns before the listener hears
	 * anything. A failed email request fails the whole login even though name and id were already
	 * set.
	 */
	private void fetchUserInfo() {
		// get username and member
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		setDisplayName(session.getUserName());
		setUserId(String.valueOf(session.getUserId()));
		// get Twitter email
		TwitterAuthClient authClient = new TwitterAuthClient();
		authClient.requestEmail(session, new Callback<String>() {
			@Override
			public void success(Result<String> result) {
				setEmail(result.data);

				notifyResult(true, MocaaError.NO_ERROR, null);
			}

			@Override
			public void failure(TwitterException error) {
				notifyResult(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, error);
			}
		});
	}

	@Override
	public boolean canDisconnect() {
		// Reports that disconnect is not offered, although disconnect itself clears the session
		// the same way logout does.
		return false;
	}

	@Override
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
		try {
			// clear twitter session
			TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
			SessionManager<TwitterSession> manager = TwitterCore.getInstance().getSessionManager();
			manager.clearActiveSession();
			manager.clearSession(session.getUserId());

			clearUserInfo();
			token = "";
			// Runs after the session is cleared, so the status falls back to Initialized.
			updateStatus(activity);

			// notify result
			listener.onResult(MocaaAuthResult.resultFromSuccess());
		} catch (Exception e) {
			listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e));
		}
	}

	@Override
	public String getPartnerCode() {
		return MocaaConst.kPARTNER_CODE_TWITTER;
	}

	@Override
	public String getToken(Context c) {
		return token;
	}

	@Override
	public void initialize(Activity activity) {
		super.initialize(activity);
		setAuthType(LoginProviderType.TWITTER);
		
		// Built from the key pair given to the constructor; Twitter.initialize has to run before
		// updateStatus, which reads TwitterCore right after.
		TwitterConfig config = new TwitterConfig.Builder(activity)
				.logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
				.debug(true)
				.build();

		Twitter.initialize(config);

		// first update twitter status
		updateStatus(activity);
		// initialize twitter button
		loginButton = new TwitterLoginButton(activity);
	}


	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener loginListener) {
		this.loginListener = loginListener;
		
		try {
			// With an existing session no UI is shown: the stored token and secret are reused and
			// only the profile is fetched.
			if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
				String accessToken = String.format("%s∧%s",
						TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().token,
						TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().secret);

				if (accessToken != null) {
					token = accessToken;
					// just notify info when already login
					fetchUserInfo();
					return;
				}
			}

			// not authenticated, start authentication
			loginButton.setCallback(new Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					setDisplayName(result.data.getUserName());
					setUserId(String.valueOf(result.data.getUserId()));

					String accessToken = result.data.getAuthToken().token;
					String secretToken = result.data.getAuthToken().secret;

					token = String.format("%s∧%s", accessToken, secretToken);

					notifyResult(true, MocaaError.NO_ERROR, null);
				}

				@Override
				public void failure(TwitterException exception) {
					notifyResult(false, MocaaError.SDK_3RDPARTY_AUTH_CANCEL, "TWITTER Login Exception : " + exception);
				}
			});

			// invoke official sdk login
			loginButton.callOnClick();
		} catch (Exception e) {
			notifyResult(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, e);
		}
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		try {
			// clear twitter session
			TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
			SessionManager<TwitterSession> manager = TwitterCore.getInstance().getSessionManager();
			manager.clearActiveSession();
			manager.clearSession(session.getUserId());

			clearUserInfo();
			token = "";
			updateStatus(activity);

			// notify result
			listener.onResult(MocaaAuthResult.resultFromSuccess());
		} catch (Exception e) {
			listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e));
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			if (loginButton != null) {
				// Exceptions are swallowed so forwarding a result never throws into the host
				// activity.
				loginButton.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {}
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void updateStatus(Activity activity) {
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		// The status depends only on whether the SDK holds an active session, not on the token
		// field.
		setStatus((session != null) ?
				AuthProvider.AuthStatus.Authenticated : AuthProvider.AuthStatus.Initialized);
	}
}
