package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

/**
 * 이 클래스는 각 제휴사의 인증모듈을 추상화 한것으로, 각 의존성이 있는부분은 구현체를 통해 해결합니다.
 */
abstract public class AuthProvider{
    /**
     * Lifecycle states of a provider. Every instance starts at None and only subclasses change it,
     * through setStatus.
     */
    public enum AuthStatus{
        None,
        Initialized,
        Authenticated,
        Expired
    }

    public static String TAG = MocaaLog.LogModule.MocaaAuth.toString();

    /**
     * Starts as NULL, not Java null, so getAuthType never returns null unless a subclass passes
     * null to setAuthType.
     */
    private LoginProviderType mAuthType = LoginProviderType.NULL;
    private AuthStatus mStatus = AuthStatus.None;

    private String mUserId = null;
    private String mEmail = null;
    private String mDisplayName = null;
    private String mServiceUserId = null;

    // 추가 로그인 정보
    private boolean mPersistLogin = false; // 로그인 유지 여부
    /**
     * 0 and "" mean no loaded account. clearUserInfo does not reset these, nor the persist flag.
     */
    private int mLoadAccountNo = 0;
    private String mLoadPinId = "";


    protected void setAuthType(LoginProviderType authType) {
        this.mAuthType = authType;
    }

    protected void setStatus(AuthStatus status) {
        this.mStatus = status;
    }

    protected void setUserId(String userId){
        mUserId = userId;
    }

    protected void setEmail(String email){
        mEmail = email;
    }

    protected void setDisplayName(String displayName){
        mDisplayName = displayName;
    }

    protected void setServiceUserId(String serviceUserId) { mServiceUserId = serviceUserId; }

    protected void setLoadAccountNo(int loadAccountNo) {
        this.mLoadAccountNo = loadAccountNo;
    }

    protected void setLoadPinId(String loadPinId) {
        this.mLoadPinId = loadPinId;
    }

    protected void setPersistLogin(boolean persistLogin) {
        this.mPersistLogin = persistLogin;
    }

    public LoginProviderType getAuthType() {
        return mAuthType;
    }

    public String getUserId(){
        return mUserId;
    }

    /**
     * A missing email comes back as "", unlike the other user getters, which can return null.
     * ClientConfig depends on this when it stores and reads back multi-login entries.
     */
    public String getEmail() {
        return mEmail == null ? "" : mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getServiceUserId() {
        return mServiceUserId;
    }

    public int getLoadAccountNo() {
        return mLoadAccountNo;
    }

    public String getLoadPinId() {
        return mLoadPinId;
    }

    public boolean getPersistLogin() {
        return mPersistLogin;
    }

    public AuthStatus getStatus() {
        return this.mStatus;
    }


    /**
     * 서브클래스에서 필요한 경우 초기화 로직을 구현합니다.
     * @param activity
     */
    public void initialize(Activity activity){}

    /**
     * 각 제휴사별 로그인 로직을 구현
     * @param act
     * @param resultListener
     */
    abstract public void login(Activity act, MocaaListener.LoginResultListener resultListener);

    /**
     * 각 제휴사별 연결해제 로직을 구현
     * @param act
     * @param resultListener
     */
    abstract public void disconnect(Activity act, MocaaListener.DisconnectResultListener resultListener);

    /**
     * 각 제휴사별 로그아웃 로직을 구현
     * @param act
     * @param resultListener
     */
    abstract public void logout(Activity act, MocaaListener.LogoutResultListener resultListener);

    /**
     * 각 제휴사별 인증정보 갱신 로직을 구현
     * @param act
     */
    abstract public void updateStatus(Activity act);

    /**
     * 각 제휴사별 인증정보를 반환하는 로직을 구현
     * @param act
     * @return
     */
    abstract public String getToken(Context act);

    /**
     * Mocaa 서버 연동 과정에서 필요한 추가 정보를 받아옵니다.
     */
    public void setupParams(JSONObject jObj) {
        // By default the server parameters are ignored. Override this when a partner needs them.
        return;
    }

    /**
     * 제휴사 코드를 반환합니다.
     * @return
     */
    abstract public String getPartnerCode();

    /**
     * 액티비티 연동이 필요한 기능을 위한 전달 로직을 구현
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * 액티비티 연동이 필요한 기능을 위한 전달 로직을 구현
     * @param activity
     */
    public void onStart(Activity activity) {
        // 기본은 아무것도 하지 않음
    }

    /**
     * 액티비티 연동이 필요한 기능을 위한 전달 로직을 구현
     * @param activity
     */
    public void onStop(Activity activity) {
        // 기본은 아무것도 하지 않음
    }

    /**
     * 액티비티 연동이 필요한 기능을 위한 전달 로직을 구현
     * @param activity
     */
    public void onPause(Activity activity) {
        // 기본은 아무것도 하지 않음
    }

    /**
     * 액티비티 연동이 필요한 기능을 위한 전달 로직을 구현
     * @param activity
     */
    public void onResume(Activity activity) {
        // 기본은 아무것도 하지 않음
    }

    /**
     * AuthProvider의 기본 인증정보 초기화 (자원해제와는 다름)
     */
    protected void clearUserInfo(){
        // Only the identity fields are cleared. Auth type, status, persist flag and loaded account
        // values keep their current values.
        mUserId = null;
        mEmail = null;
        mDisplayName = null;
        mServiceUserId = null;
    }

    /**
     * 이 메소드에서는 이 인스턴스가 사용한 자원을 해제 합니다.
     */
    public void release(){
        // A subclass that frees its own resources should still call super.release() so that the
        // identity fields are cleared.
        clearUserInfo();
    }

    /**
     * Every capability defaults to true. A subclass returns false to mark an operation as
     * unsupported.
     */
    public boolean canRefresh() {
        return true;
    }

    public boolean canLogin() {
        return true;
    }

    public boolean canDisconnect() {
        return true;
    }

    public boolean canLogout() {
        return true;
    }
}
