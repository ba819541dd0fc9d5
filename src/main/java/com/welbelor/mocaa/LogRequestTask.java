/*
 * Sends one log entry to the platform or game log endpoint, chosen by target. The content is
 * either plain text or a JSON object, depending on the constructor. onApiCall builds the body and
 * posts it, and a 401 expires the token and sets STATUS_NEED_ACCESSTOKEN. Any other status stores
 * the response, and onCallback passes it raw to the listener. The listener may be null, and every
 * call to it is guarded.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 플랫폼/게임 로그 전송 API 호출을 처리하는 클래스
 */
class LogRequestTask extends ApiCallTask {
	/**
	 * Platform maps to LOG_PLATFORM; any other value, that is Game, maps to LOG_GAME.
	 */
	public enum LogTarget {
		Platform,
		Game
	}
	
	private Activity activity;
	
	private final LogTarget target;
	private final String contentText;
	private final JSONObject contentJson;
	/**
	 * Sent as primary_code and secondary_code.
	 */
	private final String primaryCode;
	private final String secondaryCode;
	private MocaaListener.ApiListener listener;

	private int statusCode;
	private String responseBody;
	private Exception error;
	
	public LogRequestTask(LogTarget target, Activity activity, String contentText, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
		this.activity = activity;
		
		this.target = target;
		this.contentText = contentText;
		// A null contentJson marks text mode for buildRequestBody.
		this.contentJson = null;
		this.primaryCode = primaryCode;
		this.secondaryCode = secondaryCode;
		this.listener = listener;
	}

	public LogRequestTask(LogTarget target, Activity activity, JSONObject contentJson, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
		this.activity = activity;

		this.target = target;
		// Passing a null contentJson to this constructor also leads buildRequestBody to the text
		// path.
		this.contentText = null;
		this.contentJson = contentJson;
		this.primaryCode = primaryCode;
		this.secondaryCode = secondaryCode;
		this.listener = listener;
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		if (null != listener){
			// The response body goes into the result along with the status code and exception.
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress((LogTarget.Platform == target) ? ApiUrls.ApiEndpoint.LOG_PLATFORM : ApiUrls.ApiEndpoint.LOG_GAME);
			String postParams = buildRequestBody();
			
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());		
			
			final HttpRequestSender requester = new HttpRequestSender();
			requester.request(conn, postParams, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception error) {
					// On a 401 no result is stored; the token is expired and a new access token is
					// requested.
					if ( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					}
					else {
						LogRequestTask.this.statusCode = statusCode;
						LogRequestTask.this.responseBody = responseBody;
						LogRequestTask.this.error = error;

						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			if (null != listener){
				// Body-building or connection failures are reported as SDK_INTERNAL_EXCEPTION.
				listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}
	
	@Override
	protected void onCallback() {
		if ( null == listener ){
			return;
		}
		
		// The listener gets the stored HTTP result unchanged; no server return code is checked
		// here.
		listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
	}
	
	// 요청 본문(JSON)을 만든다. 내용이 JSON이면 JSON 그대로 담는다.
	private String buildRequestBody() throws JSONException{
		return (null == contentJson ? buildTextBody() : buildJsonBody());
	}

	private String buildTextBody() throws JSONException {
		MocaaCore core = MocaaSDK.getSdk();
		ClientConfig config = core.getConfig();
		
		String gameServiceCode = config.getServiceCode();   // 클라이언트 정보 : 서비스 코드
		String clientIp = (null != activity) ? MocaaDevice.getClientIp(activity) : "0.0.0.0";  					// 클라이언트 정보
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", Strings.orEmpty(gameServiceCode));
		jsonObj.put("primary_code", Strings.orEmpty(primaryCode));
		jsonObj.put("secondary_code", Strings.orEmpty(secondaryCode));
		jsonObj.put("content", Strings.orEmpty(contentText));
		jsonObj.put("client_ip", Strings.orEmpty(clientIp));
		
		return jsonObj.toString();
	}

	private String buildJsonBody() throws JSONException {
		MocaaCore core = MocaaSDK.getSdk();
		ClientConfig config = core.getConfig();

		String gameServiceCode = config.getServiceCode();   // 클라이언트 정보 : 서비스 코드
		String clientIp = (null != activity) ? MocaaDevice.getClientIp(activity) : "0.0.0.0";  					// 클라이언트 정보

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("service_code", Strings.orEmpty(gameServiceCode));
		jsonObj.put("primary_code", Strings.orEmpty(primaryCode));
		jsonObj.put("secondary_code", Strings.orEmpty(secondaryCode));
		// Unlike the text path, content is nested as a JSON object rather than a string.
		jsonObj.put("content", contentJson);
		jsonObj.put("client_ip", Strings.orEmpty(clientIp));

		return jsonObj.toString();
	}
}
