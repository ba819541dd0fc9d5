/*
 * Requests banner data from the REST API for the current game account and hands the outcome to an
 * ApiListener. onApiCall builds a JSON body from SDK config and device values, opens a connection
 * carrying the current access token, and sends it. The request callback then takes one of two
 * routes: on HTTP 401 it marks the token expired and sets STATUS_NEED_ACCESSTOKEN, and for any
 * other response it stores the status, body and exception in fields and sets STATUS_CALLBACK.
 * onCallback reports those stored fields, so it depends on the callback having filled them first.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BannerApiTask extends ApiCallTask {
    private Activity activity;
    private MocaaListener.ApiListener apiListener;

    /**
     * Written only by the request callback for a non-401 response, and read by onCallback, so they
     * hold data only once the status is STATUS_CALLBACK.
     */
    private String responseBody;
    private int statusCode;
    private Exception exception;

    public BannerApiTask(Activity activity, final MocaaListener.ApiListener apiListener) {
        this.activity = activity;
        this.apiListener = apiListener;
    }

    /**
     * This method only builds and returns the JSON request body.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig config = core.getConfig();
        String service_code = config.getServiceCode();
        String client_ip = MocaaDevice.getClientIp(activity);
        String store_type = config.getStoreTypeName();

        JSONObject params = new JSONObject();
        // Each string goes through Strings.orEmpty, so a missing config or device value is still
        // sent under its key; params is always an empty string.
        params.put("service_code", Strings.orEmpty(service_code));
        params.put("store_type", Strings.orEmpty(store_type));
        params.put("country", Strings.orEmpty(MocaaDevice.getCountryCode()));
        params.put("language", Strings.orEmpty(MocaaDevice.getLanguageCode()));
        params.put("params", "");
        params.put("client_ip", Strings.orEmpty(client_ip));
        params.put("game_account_no", core.getGameAccountNo());

        return params.toString();
    }

    /**
     * Reports nothing when the task was built without a listener.
     */
    @Override
    protected void onHttpError(int status, String responseBody, Exception e) {
        if (apiListener != null) {
            apiListener.onResult(MocaaApiResult.resultFromHttpResult(status, responseBody, e));
        }
    }

    @Override
    protected void onApiCall() {
        try {
            String urlPath = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.BANNER);
            String params = buildRequestBody();
            HttpURLConnection urlconn = ConnectionFactory.createConnectionForMAPIApi(urlPath, this.getTokenManager().getAccessToken());
            new HttpRequestSender().request(urlconn, params, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int status, String response, Exception e) {
                    // A 401 produces no listener result here; the token is marked expired and the
                    // status becomes STATUS_NEED_ACCESSTOKEN instead of STATUS_CALLBACK.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    }
                    else {
                        statusCode = status;
                        responseBody = response;
                        exception = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the URL, the body or the connection is reported at once as
            // SDK_INTERNAL_EXCEPTION, bypassing setStatus.
            apiListener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        apiListener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception));
    }
}
