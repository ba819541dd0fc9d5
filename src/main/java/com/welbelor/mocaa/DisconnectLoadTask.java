/*
 * Disconnects a load account and switches the SDK's game account to it, either locally or after a
 * server call. onPrevApiCall decides first: a number equal to the last login just logs the load
 * account out, and a missing or mismatched load account fails with releaseCandidate. A guest auth
 * account asks for an access token and goes through onApiCall, which posts to DISCONNECT_BY_LOAD
 * and stores the response for onCallback. The non-guest path and a successful onCallback do the
 * same switch: save the account number, auth type and pin id, log out every multi-login provider
 * in turn through logoutNext, then keep loadAccount as the only multi-login entry and promote the
 * candidate.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 불러오기 연결해제를 처리하는 클래스
 */
class DisconnectLoadTask extends ApiCallTask {
	
	/**
	 * Used for every logout, for reading the multi-login list and for the client IP in the request
	 * body.
	 */
	private Activity activity;

	/**
	 * Filled by the request callback in onApiCall and read only by onCallback to build the API
	 * result.
	 */
	private int statusCode;
	private String responseBody;
	private Exception error;
	
	/**
	 * Compared with the last-login number and with loadAccount's load account number; on success
	 * it becomes both the stored last-login number and the core game account number.
	 */
	private int accountNo;
	private AuthProvider authAccount;
	private AuthProvider loadAccount;
	private MocaaListener.LoadPartnerListener loadListener;
	
	public DisconnectLoadTask(Activity activity, int accountNo, AuthProvider authAccount, AuthProvider loadAccount, MocaaListener.LoadPartnerListener listener) {
		this.activity = activity;
		
		this.accountNo = accountNo;
		this.authAccount = authAccount;
		this.loadAccount = loadAccount;
		this.loadListener = listener;
	}
	
	@Override
	protected void onPrevApiCall() {
		final MocaaCore core = MocaaSDK.getSdk();
		
		// When accountNo is the last logged-in account, loadAccount is logged out and success is
		// reported whatever the logout result is.
		if (core.getConfig().getLastLoginGameAccountNo() == accountNo) {
			loadAccount.logout(activity, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
					// logout 결과와 상관 없이 핸들링한다.
					core.releaseCandidate();
					loadListener.onResult(MocaaResult.Success);
				}
			});
			return;
		}
		
		// Reached only when accountNo differs from the last-login number.
		if (null == loadAccount) {
			core.releaseCandidate();
			loadListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
		}
		else if (loadAccount.getLoadAccountNo() != accountNo) {
			core.releaseCandidate();
			loadListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_INVALID_USERINFO));
		}
		else {
			// A guest does no local switch here; the same switch runs in onCallback once the
			// server reports success.
			if (authAccount.getAuthType() == LoginProviderType.GUEST) {
				// 게스트 계정은 access token 요청 후 API 호출로 처리한다.
				setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
			}
			else {
				// set AccountNo, loadPinId
				core.getConfig().setLastLoginGameAccountNo(accountNo);
				// Config and core are both updated before any logout starts, so the logouts run
				// with the new account already selected.
				core.getConfig().setLastLoginAuthType(loadAccount.getAuthType());
				core.setGameAccountNo(accountNo);

				if (!TextUtils.isEmpty(loadAccount.getLoadPinId())) {
					// The pin id changes only when the load account has a non-empty pin id.
					core.setPinId(loadAccount.getLoadPinId());
				}

				// out before-logout
				Vector<AuthProvider> logouts = core.getConfig().getMultiLogin(activity);
				
				// Logs out the providers one after another from index 0; the listener runs once
				// after the last one, whatever the individual results.
				logoutNext(activity, logouts, 0, new MocaaListener.LogoutResultListener() {
					@Override
					public void onResult(MocaaAuthResult result) {
						
						// Clearing and then adding leaves loadAccount as the only multi-login
						// entry.
						core.getConfig().clearMultiLogin();
						core.getConfig().addMultiLogin(loadAccount);
						core.promoteCandidate();

						loadListener.onResult(MocaaResult.Success);
					}
				});
			}
		}
	}
	
	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		// Only the status code and exception shape the result; the response body is not used.
		if (null != loadListener) {
			loadListener.onResult(MocaaResult.resultFromError(statusCode, error));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DISCONNECT_BY_LOAD);
			String postParams = buildRequestBody();
			
			// The request carries the current access token from the token manager.
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());		
			
			final HttpRequestSender requester = new HttpRequestSender();
			requester.request(conn, postParams, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int resultCode, String body, Exception e) {
					// A 401 expires the stored token and sets STATUS_NEED_ACCESSTOKEN without
					// storing a result, so onCallback is not reached through this branch.
					if ( HttpURLConnection.HTTP_UNAUTHORIZED == resultCode ) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					}
					else {
						DisconnectLoadTask.this.statusCode = resultCode;
						DisconnectLoadTask.this.responseBody = body;
						DisconnectLoadTask.this.error = e;

						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
			
		} catch (Exception e) {
			// Any exception while building the body or the connection is reported straight to the
			// listener; no candidate is released here.
			loadListener.onResult(MocaaResult.resultFromException(e));
		}
	}
	
	@Override
	protected void onCallback() {
		final MocaaCore core = MocaaSDK.getSdk();

		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error);
		// Both the transport result code and the server return code must be NO_ERROR to switch
		// accounts.
		if (result.getResultCode() == MocaaError.NO_ERROR &&
				result.getServerReturnCode() == MocaaError.NO_ERROR) {

			// set AccountNo, loadPinId
			core.getConfig().setLastLoginGameAccountNo(accountNo);
			core.getConfig().setLastLoginAuthType(loadAccount.getAuthType());
			core.setGameAccountNo(accountNo);

			if (!TextUtils.isEmpty(loadAccount.getLoadPinId())) {
				core.setPinId(loadAccount.getLoadPinId());
			}

			// out before-logout
			Vector<AuthProvider> logouts = core.getConfig().getMultiLogin(activity);

			logoutNext(activity, logouts, 0, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
					core.getConfig().clearMultiLogin();
					core.getConfig().addMultiLogin(loadAccount);
					core.promoteCandidate();

					loadListener.onResult(MocaaResult.Success);
				}
			});
		}
		else {
			core.releaseCandidate();
			// Every other outcome releases the candidate and reports SDK_3RDPARTY_AUTH_EXCEPTION
			// with the stored exception.
			loadListener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION, error));
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	private void logoutNext(final Activity activity, final Vector<AuthProvider> accounts, final int index, final MocaaListener.LogoutResultListener listener) {
		// Ends the chain once index passes the last element: an empty list succeeds at once, and a
		// list of two logs out index 0, then 1, then stops at 2.
		if(index > accounts.size()-1) {
			listener.onResult(MocaaAuthResult.resultFromSuccess());
			return;
		}
		
		accounts.get(index).logout(DisconnectLoadTask.this.activity, new MocaaListener.LogoutResultListener() {
			// Keeps this step's index so the pre-increment hands index + 1 to the next call.
			int currentIndex = index;
			
			@Override
			public void onResult(MocaaAuthResult result) {
				logoutNext(activity, accounts, ++currentIndex, listener);
			}
		});
	}
	
	// 요청 본문(JSON)을 만든다.
	private String buildRequestBody() throws JSONException{
		MocaaCore core = MocaaSDK.getSdk();
		ClientConfig config = core.getConfig();
		
		AuthProvider current = core.getCurrentAuth();
		
		String gameServiceCode = config.getServiceCode();   // 클라이언트 정보 : 서비스 코드
		// Read from config at call time; on the guest path it still holds the previous last-login
		// number, not accountNo.
		int gameAccountNo = core.getConfig().getLastLoginGameAccountNo();  	// 클라이언트 정보 : 게임 계정
		String clientIp = MocaaDevice.getClientIp(activity);  	// 클라이언트 정보
		String storeTypeName = config.getStoreTypeName();  	// 클라이언트 정보
		
		// Partner code and user id come from the current auth provider, not from loadAccount.
		String partnerCode = current.getPartnerCode();
		String partnerUserId = current.getUserId();
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", Strings.orEmpty(gameServiceCode));
		jsonObj.put("store_type", Strings.orEmpty(storeTypeName));
		jsonObj.put("game_account_no", gameAccountNo);
		jsonObj.put("partner_code", partnerCode);
		jsonObj.put("partner_user_id", partnerUserId);
		jsonObj.put("params", "");
		jsonObj.put("client_ip", Strings.orEmpty(clientIp));
		
		return jsonObj.toString();
	}

}
