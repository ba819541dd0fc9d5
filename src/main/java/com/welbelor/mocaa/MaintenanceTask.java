/*
 * Asks the maintenance REST endpoint about the service, sending service code, store type and
 * client IP, and passes the HTTP outcome to an ApiListener. onApiCall sends the request with the
 * current access token; a 401 expires the token and sets STATUS_NEED_ACCESSTOKEN. Any other
 * response is stored in fields that onCallback wraps with resultFromHttpResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MaintenanceTask extends ApiCallTask {
	private Activity activity;
	private MocaaListener.ApiListener listener;
	private int statusCode;
	private String responseBody;
	private Exception error;

	public MaintenanceTask(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	private String buildRequestBody() throws JSONException {
		ClientConfig clientConfig = MocaaSDK.getSdk().getConfig();
		String serviceCode = clientConfig.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(activity);
		String storeTypeName = clientConfig.getStoreTypeName();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("service_code", Strings.orEmpty(serviceCode));
		jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
		// params is sent as an empty string, not as a JSON object.
		jsonObject.put("params", "");
		jsonObject.put("client_ip", Strings.orEmpty(clientIp));
		return jsonObject.toString();
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.MAINTENANCE);
			String sendContent = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());


			HttpRequestSender sender = new HttpRequestSender();
			sender.request(conn, sendContent, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception error) {
					// A 401 leaves the stored fields unchanged, so onCallback is not reached for
					// this response.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						MaintenanceTask.this.statusCode = statusCode;
						MaintenanceTask.this.responseBody = responseBody;
						MaintenanceTask.this.error = error;
						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Failures building the body or connection are reported as SDK_INTERNAL_EXCEPTION.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onCallback() {
		// The body is not inspected here; success or error comes entirely from
		// resultFromHttpResult.
		listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
	}
}
