/*
 * A base state machine for REST calls. request() dispatches the current status, which is
 * STATUS_PREV_APICALL for a new task. Each handler advances the machine by calling setStatus,
 * either directly or from an async callback. The default path is PREV_APICALL, then
 * NEED_ACCESSTOKEN, then APICALL when the token is valid; otherwise a new token is fetched and
 * updated before APICALL. Subclasses override onApiCall to send the request and set
 * STATUS_CALLBACK, and onCallback to deliver the result.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.LoginProviderType;

import java.net.HttpURLConnection;

public class ApiCallTask {

	/**
	 * @brief API 호출 과정의 상태를 나타내는 enum class
	 */
	enum ApiStatus {
		STATUS_NONE, STATUS_PREV_APICALL, STATUS_NEED_ACCESSTOKEN, STATUS_UPDATE_NEW_ACCESSTOKEN, STATUS_APICALL, STATUS_POST_APICALL, STATUS_CALLBACK
	};

	private ApiStatus status;
	/**
	 * Counts successful new-token fetches and is never reset. After three fetches (0→1→2→3) the
	 * check retryCount > 2 calls onRetryExceeded instead.
	 */
	private int retryCount;
	
	protected ApiCallTask() {
		this.status = ApiStatus.STATUS_PREV_APICALL;
		this.retryCount = 0;
	}

	/**
	 * @brief 마지막으로 세션을 보낸 시각을 현재 시각으로 갱신한다.
	 */
	private void updateLastSentTime() {
		
		final MocaaCore sdk = MocaaSDK.getSdk();
		if (null != sdk && null != sdk.getConfig()) sdk.getConfig().setLastSentSessionTime(System.currentTimeMillis());
	}
	
	/**
	 * The default skips any preparation step; AddPartnerTask overrides this to log in first.
	 */
	protected void onPrevApiCall() {
		setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
	}
	
	protected void onHttpError(final int statusCode, final String responseBody, final Exception err) {
		
	}
	
	/**
	 * A request for the status already held is ignored, so no handler is dispatched twice in a row
	 * for the same status.
	 */
	protected void setStatus(final ApiStatus newStatus) {
		if (newStatus != this.status) {
			this.status = newStatus;
			processStatus();
		}
	}

	protected void onApiCall() {
	}
	
	protected void onCallback() {
	}
	
	/**
	 * Maps a provider type to the server's type string, and any unlisted type gives "". MeTask
	 * uses this to label linked providers.
	 */
	public String toMapiAuthType(final LoginProviderType type) {
		
		final String authType;
		switch(type) {
		case WELBELOR:
			authType = "webzencokr";
			break;
		case FACEBOOK:
			authType = "facebook";
			break;
		case NAVER:
			authType = "naver";
			break;
		case GOOGLE:
			authType = "google";
			break;
		case TWITTER:
			authType = "twitter";
			break;
		case GUEST:
			authType = "guest";
			break;
		case WELBELOR_GLOBAL:
			authType = "webzencom";
			break;
		case GOOGLE_PLAY_GAME_SERVICES:
			authType = "pgs";
			break;
		case LINE:
			authType = "line";
			break;
		case WELBELOR_JP:
			authType = "webzenjp";
			break;
		default:
			authType = "";
			break;
		}
		
		return authType;
	}

	protected ApiStatus getStatus() {
		return this.status;
	}

	protected AccessTokenManager getTokenManager() {
		return MocaaSDK.getSdk().getAccessTokenManager();
	}

	protected void onNeedAccessToken() {
		
		if ( getTokenManager().isValidAccessToken() ) {
			setStatus(ApiStatus.STATUS_APICALL);
		} else if (this.retryCount > 2) {
			
			onRetryExceeded();
		} else {
			
			getTokenManager().requestNewAccessToken(new HttpRequestSender.RequestCallback() {

				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception err) {
					
					// A fetch counts as a retry only if it returns 200 and leaves a valid token;
					// anything else goes to onHttpError and the machine stops.
					if (HttpURLConnection.HTTP_OK == statusCode && getTokenManager().isValidAccessToken()) {
						
						ApiCallTask.this.retryCount++;
						setStatus(ApiStatus.STATUS_UPDATE_NEW_ACCESSTOKEN);
					} else ApiCallTask.this.onHttpError(statusCode, responseBody, err);
				}
			});
		}
	}
	
	protected void onUpdateAccessToken() {
		
		getTokenManager().requestUpdateAccessToken(new HttpRequestSender.RequestCallback() {

			@Override
			public void onRequestResult(int statusCode, String responseBody, Exception err) {

				if (HttpURLConnection.HTTP_OK == statusCode) {
					setStatus(ApiStatus.STATUS_APICALL);
				} else ApiCallTask.this.onHttpError(statusCode, responseBody, err);
			}
		});
	}
	
	protected void onPostApiCall() {
		setStatus(ApiStatus.STATUS_CALLBACK);
	}

	protected void processStatus() {
		
		switch (getStatus()) {
		case STATUS_PREV_APICALL:
			onPrevApiCall();
			break;
		case STATUS_NEED_ACCESSTOKEN:
			onNeedAccessToken();
			break;
		case STATUS_UPDATE_NEW_ACCESSTOKEN:
			onUpdateAccessToken();
			break;
		case STATUS_APICALL:
			onApiCall();
			break;
		case STATUS_POST_APICALL:
			onPostApiCall();
			break;
		case STATUS_CALLBACK:
			// The session time is stamped before the subclass handles the result.
			updateLastSentTime();
			onCallback();
			break;
		default:
			// Reached only for STATUS_NONE.
			throw new RuntimeException();
		}
	}
	
	protected void onRetryExceeded() {
		
	}
	
	public void request() {
		processStatus();
	}
}
