/*
 * Requests the product list for the current store from the product endpoint. It sends service
 * code, store type, language, country and client IP, with the device UUID nested under "params".
 * onApiCall posts the body with the current access token, as in the other ApiCallTask subclasses.
 * A 401 answer expires that token and sets the need-access-token status. Any other answer is saved
 * so that onCallback can hand it to the listener as an API result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ProductTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    private Activity activity;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public ProductTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The store type is taken from the billing manager's current store, not from the config's
     * store type name used by other tasks, so it follows whichever store billing has selected when
     * the body is built.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig mocaaConfig = core.getConfig();
        BillingManager billingManager = core.getBillingHelper();

        String serviceCode = mocaaConfig.getServiceCode();
        String storeType = billingManager.getCurrentStore().getStoreType();
        String language = MocaaDevice.getLanguageCode();
        String country = MocaaDevice.getCountryCode();
        String clientIp = MocaaDevice.getClientIp(activity);

        // The UUID is sent only inside this nested object, giving "params":{"uuid":"<device
        // uuid>"}, not at the top level.
        JSONObject paramsJsonObject = new JSONObject();
        paramsJsonObject.put("uuid", Strings.orEmpty(MocaaDevice.getUUID(activity)));

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("store_type", Strings.orEmpty(storeType));
        jsonObject.put("language", Strings.orEmpty(language));
        jsonObject.put("country", Strings.orEmpty(country));

        jsonObject.put("params", paramsJsonObject);
        jsonObject.put("client_ip", Strings.orEmpty(clientIp));

        // JSONObject를 JSON String 값으로 변환해서 반환한다.
        return jsonObject.toString();
    }

    @Override
    protected void onHttpError(int resultCode, String responseBody, Exception e) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(resultCode, responseBody, e));
        }
    }

    @Override
    protected void onApiCall() {
        try {
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.PRODUCT);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // A 401 skips the result fields and the listener; only the token is expired
                    // and the status changed.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Written inside the sender callback and read by onCallback once the
                        // callback status is set.
                        responseCode = resultCode;
                        ProductTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures before the request is sent go straight to the listener as
            // SDK_INTERNAL_EXCEPTION, with no status change.
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
        }
    }
}
