/*
 * Decides whether the SDK or one game service is under maintenance by fetching a configuration
 * JSON from one of two CDN folders and comparing its maintenance windows with the server's clock.
 * check and justCheck each build a Retrofit call for the same endpoint and take the time from the
 * response Date header, or from the device clock when that header is absent. Each then tests the
 * global "mapi" entry of "mocaa_maintenance" before the game entry keyed by the lowercased service
 * code. parseMaintenanceSection flattens one entry into a map, which the two find methods turn
 * into MaintenanceInfo. check reports through an InitializeListener and can first show the
 * maintenance page in HostActivity; justCheck reports a JSON result through an ApiListener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class MocaaMaintenance {
    private static final String TAG = MocaaLog.LogModule.MocaaMaintenance.toString();

    /**
     * Chosen once in the constructor. Both checks build Retrofit from it, and Retrofit requires a
     * base URL ending in a slash, which both values have.
     */
    private String baseUrl = null;

    // endpoints
    public interface WebEndPoints {
        /**
         * Resolved against baseUrl, so the request goes to configuration.json in the alpha or live
         * maintenance folder. StringConverterFactory hands the body back as raw text.
         */
        @GET("configuration.json")
        Call<String> maintenance();
    }

    // maintenance state parsed from the CDN configuration
    public class MaintenanceInfo {
        /**
         * The find methods set this true only when the entry is flagged and the fetched time lies
         * inside its window. Every not-active result carries false with an empty url and message.
         */
        private boolean maintenance;
        private String url;
        private String message;

        public MaintenanceInfo(boolean _maintenance, String _url, String _message) {
            this.maintenance = _maintenance;
            this.url = _url;
            this.message = _message;
        }
    }

    /**
     * realMode false selects the alpha CDN folder, and true selects the live one.
     */
    public MocaaMaintenance(boolean realMode) {
        if (!realMode) {
            this.baseUrl = "https://alpha-cdn.example/maintenance/";
        } else {
            this.baseUrl = "https://cdn.example/maintenance/";
        }
    }

    /**
     * Returns null when the "mapi" entry is absent, JSON null or malformed. check treats null like
     * no maintenance, and justCheck then goes on to the game entry.
     */
    private MaintenanceInfo findGlobalMaintenance(String contents, long currentDateOnline) {
        HashMap<String, Object> maintenance = parseMaintenanceSection(contents, "mocaa_maintenance", "mapi");

        if (maintenance == null)
            return null;

        // These casts and unboxings cannot fail, because parseMaintenanceSection fills all five
        // keys with Boolean, String and Long values whenever it returns a map.
        boolean isUnderMaintenance = (Boolean)maintenance.get("maintenance");
        String url = (String)maintenance.get("url");
        String message = (String)maintenance.get("message");
        // The window is inclusive at both ends and is compared with milliseconds since the epoch.
        // With start 1000 and end 2000, a time of 2000 is under maintenance and 2001 is not.
        long utcFrom = (Long)maintenance.get("start");
        long utcTo = (Long)maintenance.get("end");

        // Check if under maintenance
        if (isUnderMaintenance && (currentDateOnline >= utcFrom && currentDateOnline <= utcTo)) {
            return new MaintenanceInfo(true, url, message);
        }

        // Not under maintenance
        return new MaintenanceInfo(false, "", "");
    }

    /**
     * Same steps as findGlobalMaintenance, but it reads "game_maintenance" under the lowercased
     * service code, so "ABC" looks up "abc". A null service code throws here, outside the parse
     * try, and the caller's catch handles it.
     */
    private MaintenanceInfo findGameMaintenance(String contents, String serviceCode, long currentDateOnline) {
        HashMap<String, Object> maintenance = parseMaintenanceSection(contents, "game_maintenance", serviceCode.toLowerCase());

        if (maintenance == null)
            return null;

        boolean isUnderMaintenance = (Boolean)maintenance.get("maintenance");
        String url = (String)maintenance.get("url");
        String message = (String)maintenance.get("message");
        long utcFrom = (Long)maintenance.get("start");
        long utcTo = (Long)maintenance.get("end");

        // Check if under maintenance
        if (isUnderMaintenance && (currentDateOnline >= utcFrom && currentDateOnline <= utcTo)) {
            return new MaintenanceInfo(true, url, message);
        }

        // Not under maintenance
        return new MaintenanceInfo(false, "", "");
    }

    /**
     * Invalid JSON, a missing section, or a missing url or message object is logged and gives
     * null. An absent or JSON-null key also gives null.
     */
    private HashMap<String, Object> parseMaintenanceSection(String contents, String section, String key) {
        HashMap<String, Object> maintenance = new HashMap<>();

        try {
            JSONObject json = new JSONObject(contents);
            JSONObject maintenanceList = json.getJSONObject(section);

            // isNull is true both for a missing key and for an explicit null, so either one means
            // there is no entry.
            if (maintenanceList.isNull(key))
                return null;

            JSONObject maintenanceInfoObject = maintenanceList.getJSONObject(key);

            // A missing flag counts as not under maintenance, whatever the times say.
            boolean isUnderMaintenance = maintenanceInfoObject.optBoolean("maintenance", false);
            JSONObject urlObject = maintenanceInfoObject.getJSONObject("url");
            // The entry for the device language code is tried first, then "default", then empty
            // text. For example, with only a "default" url, that one is used for every language.
            String url = urlObject.optString(MocaaDevice.getLanguageCode(), "");
            if (TextUtils.isEmpty(url)) url = urlObject.optString("default", "");
            JSONObject messageObject = maintenanceInfoObject.getJSONObject("message");
            String message = messageObject.optString(MocaaDevice.getLanguageCode(), "");
            if (TextUtils.isEmpty(message)) message = messageObject.optString("default", "");
            // A missing start or end leaves that side of the window open, so a flagged entry
            // without times is under maintenance whatever time the caller passes in.
            long utcFrom = maintenanceInfoObject.optLong("start", Long.MIN_VALUE);
            long utcTo = maintenanceInfoObject.optLong("end", Long.MAX_VALUE);

            maintenance.put("maintenance", isUnderMaintenance);
            maintenance.put("url", url);
            maintenance.put("message", message);
            maintenance.put("start", utcFrom);
            maintenance.put("end", utcTo);

        } catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
            return null;
        }

        return maintenance;
    }

    /**
     * is_open is the inverse of the maintenance flag. return_code stays NO_ERROR even when the
     * service is closed, because justCheck reports maintenance as data.
     */
    private JSONObject toResultJson(MaintenanceInfo info) {

        JSONObject object = new JSONObject();

        try {
            object.put("return_code", MocaaError.NO_ERROR);
            object.put("is_open", !info.maintenance);
            object.put("message", info.message);
            object.put("memo", "");
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
        }

        return object;
    }


    /**
     * Returns at once and answers later on the Retrofit callback. Each path ends in one onResult
     * call; in the web view case, that call waits until the popup reports onClosed.
     */
    public void check(final Activity activity, final ClientConfig config, final MocaaListener.InitializeListener listener) {
        // Read from the config bundle and defaulting to false, this decides whether a maintenance
        // page with a url is shown before the listener hears anything.
        final boolean openWebView = config.getConfigBundle().getBoolean("MAINTENANCE_WEBVIEW_OPEN", false);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(new StringConverterFactory()).build();

        WebEndPoints service = retrofit.create(WebEndPoints.class);
        Call<String> call = service.maintenance();

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {

                if (response.isSuccessful()) {
                    try {
                        // A null body throws here and is caught below, which yields
                        // SDK_MAINTENANCE_IO_ERROR.
                        String maintenanceContents = response.body().toString();

                        long currentDate;
                        // The server Date header is preferred, so the window is judged by the
                        // CDN's clock rather than a possibly wrong device clock.
                        if (response.headers().getDate("date") == null) {
                            currentDate = System.currentTimeMillis();
                        } else {
                            currentDate = response.headers().getDate("date").getTime();
                        }

                        // Check global maintenance
                        final MaintenanceInfo globalMaintenance = findGlobalMaintenance(maintenanceContents, currentDate);
                        // Global maintenance takes priority. The game entry is read only when this
                        // result is null or not active.
                        if (globalMaintenance != null && globalMaintenance.maintenance) {
                            if (openWebView && globalMaintenance.url.length() > 0) {
                                // The listener is registered before the activity starts. Because
                                // of that, the failure result carrying the message is delivered
                                // when the popup closes, not right away.
                                HostActivity.setPopupListener(
                                        new MocaaListener.PopupListener() {
                                            @Override
                                            public void onClosed() {
                                                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MOCAA_MAINTENANCE), false, globalMaintenance.message);
                                            }
                                        }
                                );

                                Intent hostIntent = new Intent(activity, HostActivity.class);
                                // Opens the maintenance url as a popup with only the top frame
                                // shown and the do-not-open-again, do-not-open-today and
                                // scroll-top options switched off.
                                hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
                                hostIntent.putExtra("kKEY_URL", globalMaintenance.url);
                                hostIntent.putExtra("kKEY_USE_TOP_FRAME", true);
                                hostIntent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
                                hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
                                hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
                                hostIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
                                activity.startActivity(hostIntent);
                            } else {
                                // When no web view is requested, or the entry has no url, the
                                // result is reported at once with success false and the configured
                                // message.
                                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MOCAA_MAINTENANCE), false, globalMaintenance.message);
                            }
                            // Returning here keeps the game check and the open result from also
                            // reaching the listener.
                            return;
                        }

                        // Check game maintenance
                        final MaintenanceInfo gameMaintenance = findGameMaintenance(maintenanceContents, config.getServiceCode(), currentDate);
                        // A null here also falls through to the open result below. justCheck
                        // treats the same case as an IO error.
                        if (gameMaintenance != null && gameMaintenance.maintenance) {
                            if (openWebView && gameMaintenance.url.length() > 0) {
                                HostActivity.setPopupListener(
                                        new MocaaListener.PopupListener() {
                                            @Override
                                            public void onClosed() {
                                                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, gameMaintenance.message);
                                            }
                                        }
                                );

                                Intent hostIntent = new Intent(activity, HostActivity.class);
                                hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
                                hostIntent.putExtra("kKEY_URL", gameMaintenance.url);
                                hostIntent.putExtra("kKEY_USE_TOP_FRAME", true);
                                hostIntent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
                                hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
                                hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
                                hostIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
                                activity.startActivity(hostIntent);
                            } else {
                                // SDK_SERVICE_MAINTENANCE lets the caller tell game maintenance
                                // apart from the global SDK_MOCAA_MAINTENANCE.
                                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, gameMaintenance.message);

                            }
                            return;
                        }

                        // Neither entry is active, or neither could be read, so the service is
                        // reported open with success true.
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.NO_ERROR), true, "");

                    } catch (Exception e) {
                        MocaaLog.logError(TAG, "Mocaa Exception Maintenance CDN : " + e.getMessage());

                        // Any exception during parsing or evaluation becomes an IO error, with the
                        // exception message passed as the text.
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, e.getMessage());
                    }
                } else {
                    // For a non-2xx status, the code and reason phrase are joined without a
                    // separator. For example, 503 with "Service Unavailable" gives "503Service
                    // Unavailable".
                    listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, response.code() + response.message());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                MocaaLog.logError(TAG, "Mocaa onFailure Maintenance CDN : " + e.getMessage());

                // Network or conversion failures end with the same IO error code as a bad
                // response.
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false, e.getMessage());
            }
        });
    }

    /**
     * Performs the same fetch as check but shows no UI. Maintenance is reported as a NO_ERROR
     * result whose JSON has is_open false, not as an error code.
     */
    public void justCheck(final ClientConfig config, final MocaaListener.ApiListener listener) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(new StringConverterFactory()).build();

        WebEndPoints service = retrofit.create(WebEndPoints.class);
        Call<String> call = service.maintenance();

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {

                if (response.isSuccessful()) {
                    try {
                        String maintenanceContents = response.body().toString();

                        long currentDate;
                        if (response.headers().getDate("date") == null) {
                            currentDate = System.currentTimeMillis();
                        } else {
                            currentDate = response.headers().getDate("date").getTime();
                        }

                        // Check global maintenance
                        MaintenanceInfo mocaaMaintenance = findGlobalMaintenance(maintenanceContents, currentDate);
                        if (mocaaMaintenance != null && mocaaMaintenance.maintenance) {
                            listener.onResult(new MocaaApiResult(MocaaError.NO_ERROR, toResultJson(mocaaMaintenance), null));
                            return;
                        }

                        // Check game maintenance
                        mocaaMaintenance = findGameMaintenance(maintenanceContents, config.getServiceCode(), currentDate);
                        if (mocaaMaintenance != null && mocaaMaintenance.maintenance) {
                            listener.onResult(new MocaaApiResult(MocaaError.NO_ERROR, toResultJson(mocaaMaintenance), null));
                            return;
                        }

                        // Only a missing or unreadable game entry reaches here as null, and it is
                        // reported as an IO error. A missing global entry on its own does not
                        // cause that.
                        if (mocaaMaintenance == null) {
                            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                            return;
                        }

                        // The game entry was parsed and is not active, so a fresh not-active info
                        // produces is_open true with an empty message.
                        mocaaMaintenance = new MaintenanceInfo(false, "", "");
                        listener.onResult(new MocaaApiResult(MocaaError.NO_ERROR, toResultJson(mocaaMaintenance), null));
                        return;

                    } catch (Exception e) {
                        // After logging, control leaves the try and falls through to the IO error
                        // result below.
                        MocaaLog.logError(TAG, "Mocaa IOException Maintenance CDN : " + e.getMessage());
                    }
                }

                // Shared exit for non-2xx responses and caught exceptions. Every path that
                // finishes parsing has already returned above.
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                MocaaLog.logError(TAG, "Mocaa onFailure Maintenance CDN : " + e.getMessage());

                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
            }
        });
    }
}
