package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 클라이언트의 정보를 표현하기 위한 클래스입니다.
 * 이 클래스에서는 생성자를 통하여 정보를 가져오고 필요한 정보들을 추출할 수 있습니다.<br/>
 * 플랫폼 연동에 관련된 설정 Key-Value 값들을 내부에 저장하고 있습니다.
 */
public class ClientConfig {
    /**
     * Holds a private copy of the caller's bundle, so the caller's later top-level changes do not
     * reach this config.
     */
    private Bundle configBundle;

    private SharedPreferences prefs;
    /**
     * This field is static, so all instances share it and the most recently constructed config
     * wins.
     */
    private static String appVersion;

    /**
     * 설정 Key-Value 정보를 전달받아 저장합니다.<br/>
     * 필수 Key값들이 존재하는지 확인하며, Value값들은 확인하지 않습니다.<br/>
     * 필수 Key값이 없으면 RuntimeException 예외를 발생시킵니다.<br/>
     * @param context 앱 정보와 SharedPreferences를 가져오기 위한 콘텍스트
     * @param bundle 설정 정보
     */
    ClientConfig(Activity context, Bundle bundle) {

        // If the package cannot be resolved, a fixed placeholder is used instead of failing
        // construction.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "invalid app version";
        }
        // 전달받은 Bundle을 내부에 저장합니다.
        this.initConfigBundle(bundle);
        // 전달받은 데이터의 유효성을 검증합니다. (필수 데이터 존재 여부)
        this.validateConfig();
        // 데이터를 읽고 쓰기 위한 SharedPreferences를 준비합니다.
        this.initPreferences(context);
    }

    private void initPreferences(Activity context) {
        // Every value stored below lasts across launches in the "WZConfig" file.
        this.prefs = context.getSharedPreferences("WZConfig", Context.MODE_PRIVATE);
    }


    private void initConfigBundle(Bundle bundle) {
        this.configBundle = new Bundle();
        this.configBundle.putAll(bundle);
    }

    /**
     * Runs after the bundle is copied and before preferences are opened, so a missing required key
     * throws before any storage is touched.
     */
    private void validateConfig() {
        if(this.configBundle == null) {
            throw new RuntimeException("ClientConfig is null!");
        }

        ArrayList<String> requires = this.getRequiredKeys();
        for(String k : requires) {
            if(!this.configBundle.containsKey(k)) {
                throw new RuntimeException("해당설정을 찾을 수 없습니다:" + k);
            }
        }
    }

    /**
     * Only the presence of each key is checked. A key mapped to null or to an empty string passes.
     */
    ArrayList<String> getRequiredKeys() {
        ArrayList<String> required_keys = new ArrayList<String>();
        required_keys.add("CLIENT_ID");
        required_keys.add("CLIENT_SECRET");
        required_keys.add("SERVICE_CODE");
        required_keys.add("SERVER_MODE");
        required_keys.add("STORE_TYPE");

        return required_keys;
    }


    void setPlayGameServiceType(GetPlayGameServiceType serviceType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("GET_PLAY_GAME_SERVICE", serviceType.toValue());
        // commit writes synchronously and blocks the calling thread. Every setter in this class
        // does the same.
        editor.commit();
    }
    
    
    /**
     * 사용자가 "멀티로그인"시 추가되는 정보들을 추가합니다.
     * @param provider
     */
    public void addMultiLogin(AuthProvider provider) {
        // The set returned by getStringSet must not be modified, so its entries are copied into a
        // new set first. Identical JSON strings collapse into one entry.
        Set<String> currentMultiInfo = this.prefs.getStringSet("MULTI_AUTH", new HashSet<String>());
        Set<String> ret = new HashSet<String>();
        SharedPreferences.Editor editor = this.prefs.edit();

        try {
            JSONObject obj = new JSONObject();
            obj.put("type", provider.getAuthType().getLoginTypeKeyName());
            obj.put("user_id", provider.getUserId());
            obj.put("email", provider.getEmail());
            obj.put("display_name", provider.getDisplayName());

            ret.addAll(currentMultiInfo);
            ret.add(obj.toString());
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogModule.MocaaAuth.toString(), e.getMessage());
        }

        editor.putStringSet("MULTI_AUTH", ret);
        editor.commit();
    }

    Bundle getConfigBundle() {
        return this.configBundle;
    }

    @Deprecated
    boolean isUsePlayGameService() {
        return this.prefs.getBoolean("USE_PLAY_GAME_SERVICE", false);
    }

    /**
     * 사용자가 "멀티로그인"시 추가되는 정보들을 삭제합니다.
     */
    public void clearMultiLogin() {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putStringSet("MULTI_AUTH", new HashSet<String>());
        editor.commit();
    }

    GetPlayGameServiceType getPlayGameServiceType() {
        // When nothing has been stored yet, parse receives the value of Null.
        return GetPlayGameServiceType.parse(
                this.prefs.getInt(
                        "GET_PLAY_GAME_SERVICE",
                        GetPlayGameServiceType.Null.toValue())
        );
    }



    /**
     * 제휴사 설정에서 해당 이름의 문자열 값을 반환합니다.
     * @param authType 제휴사 종류
     * @param dataName 값의 이름
     * @return 제휴사 설정 값입니다.
     */
    public String get3rdPartyAuthData(LoginProviderType authType, String dataName) {
        // Assumes a bundle exists for authType; a missing one throws NullPointerException.
        // get3rdPartyAuthInfo returns null instead.
        return this.configBundle.getBundle(authType.toString()).getString(dataName);
    }

    public Bundle get3rdPartyAuthInfo(LoginProviderType authType) {
        Bundle authBundle = this.configBundle.getBundle(authType.toString());
        // Returns a copy, so callers cannot change the stored config through it.
        return authBundle != null ? new Bundle(authBundle) : null;
    }

    /**
     * 저장된 엑세스 토큰 정보를 반환합니다.
     * @return 엑세스 토큰 정보 문자열입니다.
     */
    public String getAccessToken() {
        return this.prefs.getString("ACCESS_TOKEN", "");
    }

    /**
     * 설정에서 해당 옵션의 사용여부를 반환합니다.
     * @return Determine use multi authentication or not
     */
    public boolean getAllowMultiAuth() {
        // getBoolean returns false when the key is absent.
        return this.configBundle.getBoolean("MOCAA_ALLOW_MULTI_AUTH");
    }

    /**
     * 앱 버전 이름을 반환합니다.
     * @return The version name of the app.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 설정에서 해당 옵션의 클라이언트 아이디를 반환합니다.
     * @return client_id value
     */
    public String getClientId() {
        return this.configBundle.getString("CLIENT_ID");
    }

    /**
     * 설정에서 해당 옵션의 클라이언트 비밀번호를 반환합니다.
     * @return client_secret value
     */
    public String getClientSecret() {
        return this.configBundle.getString("CLIENT_SECRET");
    }

    /**
     * 저장된 디바이스 토큰 정보를 반환합니다.
     * @return 디바이스 토큰 정보 문자열입니다.
     */
    public String getDeviceToken() {
        return this.prefs.getString("DEVICE_TOKEN", "");
    }

    public long getExpireAt() {
        return this.prefs.getLong("EXPIRE_TIME", 0);
    }

    public ArrayList<String> getFBDefaultPermission() {
        ArrayList ret = new ArrayList<String>();
        ret.add("email");
        ret.add("public_profile");
        return ret;
    }

    public LoginProviderType getLastLoginAuthType() {
        // When nothing has been stored, parse receives "".
        return LoginProviderType.parse(this.prefs.getString("LAST_LOGIN_AUTH", ""));
    }

    /**
     * Returns 0 when no login has been recorded.
     */
    public int getLastLoginGameAccountNo() {
        return this.prefs.getInt("LAST_LOGIN_GAME_ACCOUNT_NO", 0);
    }

    public long getLastSentSessionTime() {
        return this.prefs.getLong("kLASTSENT_SESSION_TIME", 0L);
    }

    /**
     * 설정에서 MOCAA_REGION 값을 반환합니다.
     * @return The region of the API.
     */
    public String getMapiLocation() {
        return this.configBundle.getString("MOCAA_REGION");
    }

    /**
     * Rebuilds providers from the stored JSON. The order follows set iteration, not insertion
     * order. An entry without a type throws JSONException and is skipped. JSONObject.put leaves
     * out a key whose value is null, so a missing user id, email or display name is restored as
     * null.
     */
    public Vector<AuthProvider> getMultiLogin(Activity activity) {
        Vector<AuthProvider> ret = new Vector<>();
        Set<String> currentMultiInfo = this.prefs.getStringSet("MULTI_AUTH", new HashSet<String>());
        if(!currentMultiInfo.isEmpty()) {
            Iterator<String> iterator = currentMultiInfo.iterator();
            while(iterator.hasNext()) {
                try {
                    String jsonInfo = iterator.next();
                    JSONObject json = new JSONObject(jsonInfo);
                    String provider_type = json.getString("type");
                    String user_id = json.optString("user_id", null);
                    String email = json.optString("email", null);
                    String display_name = json.optString("display_name", null);

                    AuthProvider provider = AuthFactory.createAuth(activity, LoginProviderType.parse(provider_type));
                    provider.setUserId(user_id);
                    provider.setEmail(email);
                    provider.setDisplayName(display_name);

                    ret.add(provider);
                } catch (JSONException e) {
                }
            }
        }
        return ret;
    }

    public int getPushNotificationWakeUpDurationTime() {
        // Returns 0 when the key is absent.
        return this.configBundle.getInt("PUSH_WAKE_UP_DURATION_TIME");
    }

    /**
     * 저장된 refresh 토큰 정보를 반환합니다.
     * @return Refresh Token을 반환합니다.
     */
    public String getRefreshToken() {
        return this.prefs.getString("REFRESH_TOKEN", "");
    }

    public String getSenderId() {
        return this.configBundle.getString("PUSH_SENDER_ID");
    }

    public String getServerMode() {
        return this.configBundle.getString("SERVER_MODE");
    }

    /**
     * 설정에서 해당 옵션의 서비스 구분 코드를 반환합니다.
     * @return A service code.
     */
    public String getServiceCode() {
        return this.configBundle.getString("SERVICE_CODE");
    }

    /**
     * 설정의 Store 정보를 반환합니다.<br/>
     * 이 메소드는 결제 설정을 하기 위한 값을 가져올 때 사용됩니다.
     * @return Store 정보의 복사본이며, 없으면 null입니다.
     */
    public Bundle getStoreInfo(String storeName) {
        Bundle storeBundle = this.configBundle.getBundle(storeName);
        return storeBundle != null ? new Bundle(storeBundle) : null;
    }

    public String getStoreTypeName() {
        return this.configBundle.getString("STORE_TYPE");
    }

    public boolean getUseWelbelorSSO() {
        return this.configBundle.getBoolean("WELBELOR_SSO_USE", false);
    }

    public boolean getWasLogin() {
        return this.prefs.getBoolean("kMOCAA_WAS_LOGIN", false);
    }

    public boolean getWelbelorThirdparty() {
        return this.configBundle.getBoolean("WELBELOR_THIRDPARTY", false);
    }



    /**
     * 엑세스 토큰을 저장합니다.
     * @param accessToken 전달받을 엑세스 토큰 문자열입니다.
     */
    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.commit();
    }

    /**
     * 디바이스 토큰을 저장합니다.
     * @param deviceToken 전달받을 디바이스 토큰 문자열입니다.
     */
    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("DEVICE_TOKEN", deviceToken);
        editor.commit();
    }

    public void setExpireAt(long expire_time) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("EXPIRE_TIME", expire_time);
        editor.commit();
    }

    public void setLastLoginAuthType(LoginProviderType authType) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("LAST_LOGIN_AUTH", authType.toString());
        editor.commit();
    }

    public void setLastLoginGameAccountNo(int game_account_no) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("LAST_LOGIN_GAME_ACCOUNT_NO", game_account_no);
        editor.commit();
    }

    public void setLastSentSessionTime(long timeMillis) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("kLASTSENT_SESSION_TIME", timeMillis);
        editor.commit();
    }

    /**
     * Replaces the whole stored set instead of merging into it, unlike addMultiLogin.
     */
    public void setMultiLogin(Vector<AuthProvider> providers) {
        Set<String> ret = new HashSet<>();
        SharedPreferences.Editor editor = this.prefs.edit();

        try {
            for(AuthProvider provider : providers) {
                JSONObject obj = new JSONObject();
                obj.put("type", provider.getAuthType().getLoginTypeKeyName());
                obj.put("user_id", provider.getUserId());
                obj.put("email", provider.getEmail());
                obj.put("display_name", provider.getDisplayName());

                ret.add(obj.toString());
            }
        } catch (JSONException e) {
            MocaaLog.logError(MocaaLog.LogModule.MocaaAuth.toString(), e.getMessage());
        }

        editor.putStringSet("MULTI_AUTH", ret);
        editor.commit();
    }

    /**
     * refresh 토큰을 저장합니다.
     * @param refreshToken 전달받을 refresh 토큰 문자열입니다.
     */
    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.commit();
    }

    public void setWasLogin(boolean wasLogin) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean("kMOCAA_WAS_LOGIN", wasLogin);
        editor.commit();
    }
}
