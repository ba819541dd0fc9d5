/*
 * Requests push notification data for this device from GET_PUSH_NOTIFICATION. The body holds the
 * service code, device UUID, push registration id, store type and the caller's identityKey. A 401
 * expires the token and sets STATUS_NEED_ACCESSTOKEN. Any other status is stored and handed
 * unchanged to the listener in onCallback.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 알림 조회 API 호출을 처리하는 클래스 
 */
class PushNotificationTask extends ApiCallTask {	
	private Activity activity;
	
	private MocaaListener.ApiListener listener;
	/**
	 * Put into the body as identity_key exactly as given, without the orEmpty wrapping used for
	 * uuid, device_token and store_type.
	 */
	private final String identityKey;
	
	private int statusCode;
	private String responseBody;
	private Exception error;
	
	public PushNotificationTask(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.identityKey = identityKey;
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		if (null != listener){
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.GET_PUSH_NOTIFICATION);
			String postParams = buildRequestBody();
			
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());		
			
			new HttpRequestSender().request(conn, postParams, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception error) {
					// An expired token leads to a new access token and a new call instead of a
					// result.
					if ( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode ) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					}
					else {
						PushNotificationTask.this.statusCode = statusCode;
						PushNotificationTask.this.responseBody = responseBody;
						PushNotificationTask.this.error = error;

						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			if (null != listener){
				// Exceptions from building the body or connection are reported as
				// SDK_INTERNAL_EXCEPTION.
				listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
		
	}
	
	@Override
	protected void onCallback() {
		if (null != listener){
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
		}
	}
	
	// 요청 본문(JSON)을 만든다.
	private String buildRequestBody() throws JSONException{
		MocaaCore core = MocaaSDK.getSdk();
		ClientConfig config = core.getConfig();
		LocalPushManager push = core.getPushHelper();
		
		// The push helper's registration id is sent as device_token.
		String deviceToken = push.getRegistrationId();
		
		String gameServiceCode = config.getServiceCode();   // 클라이언트 정보
		String deviceId = MocaaDevice.getUUID(activity);  	// 클라이언트 정보
		String storeTypeName = config.getStoreTypeName();  	// 클라이언트 정보		
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", gameServiceCode);
		jsonObj.put("uuid", Strings.orEmpty(deviceId));
		jsonObj.put("device_token", Strings.orEmpty(deviceToken));
		jsonObj.put("store_type", Strings.orEmpty(storeTypeName));
		jsonObj.put("identity_key", identityKey);
		
		return jsonObj.toString();
	}
}
