/*
 * Creates an initialized AuthProvider for a LoginProviderType. createAuth picks the matching
 * creator. Each creator first rejects any other type, then reads its credentials from
 * ClientConfig, builds the provider and calls initialize(activity) before returning it. Google and
 * Play Game Services read GOOGLE_CLIENT_ID from the config bundle, the Naver, Line, Twitter and
 * Welbelor variants read a per-provider Bundle, and Guest uses the cached device UUID. Missing
 * required configuration and unsupported types raise RuntimeException.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;

public class AuthFactory {

	public static AuthProvider createAuth(final Activity activity, final LoginProviderType loginType) {
		
		// A null loginType matches no branch and fails with NullPointerException at toString in
		// the last line.
		if (LoginProviderType.NAVER == loginType) return createNaverAuth(activity, loginType);
		else if (LoginProviderType.FACEBOOK == loginType) return createFacebookAuth(activity, loginType);
		else if (LoginProviderType.GOOGLE == loginType) return createGoogleAuth(activity, loginType);
		else if (LoginProviderType.WELBELOR == loginType) return createWelbelorAuth(activity, loginType);
		else if (LoginProviderType.GUEST == loginType) return createWelbelorGuest(activity, loginType);
		else if (LoginProviderType.WELBELOR_GLOBAL == loginType) return createWelbelorGlobalAuth(activity, loginType);
		else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == loginType) return createGooglePlayGameServicesAuth(activity, loginType);
		else if (LoginProviderType.LINE == loginType) return createLineAuth(activity, loginType);
		else if (LoginProviderType.TWITTER == loginType) return createTwitterAuth(activity, loginType);
		else if (LoginProviderType.WELBELOR_JP == loginType) return createWelbelorJPAuth(activity, loginType);
		else throw new RuntimeException("Not support 3rdpaty Login:" + loginType.toString());
	}

	public static AuthProvider createFacebookAuth(final Activity activity, final LoginProviderType loginType) {

		// The per-provider creators are public, so this guard stops a caller from building a
		// provider under the wrong type.
		if (LoginProviderType.FACEBOOK != loginType) throw new RuntimeException("AuthType must be Facebook!");

		final AuthProvider facebook = new FacebookAuthProvider();
		// Providers are returned only after initialize, so callers never receive an uninitialized
		// one.
		facebook.initialize(activity);

		return facebook;
	}

	public static AuthProvider createGoogleAuth(final Activity activity, final LoginProviderType loginType) {

		if (LoginProviderType.GOOGLE != loginType) throw new RuntimeException("AuthType must be Google!");

		// The "" default turns a missing key into an empty string, which the next line rejects
		// along with null.
		String serverClientId = MocaaSDK.getSdk().getConfig().getConfigBundle().getString("GOOGLE_CLIENT_ID", "");
		if (null == serverClientId || 0 == serverClientId.length()) throw new RuntimeException("Google Client Id is empty");
		
		final AuthProvider googleAuth = new AuthForGoogle(serverClientId);
		googleAuth.initialize(activity);

		return googleAuth;
	}
	
	public static AuthProvider createGooglePlayGameServicesAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES != loginType) throw new RuntimeException("AuthType must be Google Play Game Services!");

		// Shares the same GOOGLE_CLIENT_ID key and checks as createGoogleAuth.
		String serverClientId = MocaaSDK.getSdk().getConfig().getConfigBundle().getString("GOOGLE_CLIENT_ID", "");
		if (null == serverClientId || 0 == serverClientId.length()) throw new RuntimeException("Google Client Id is empty");
		
		final AuthProvider googlePlayGameServices = new AuthForPGS(serverClientId);
		googlePlayGameServices.initialize(activity);

		return googlePlayGameServices;
	}

	public static AuthProvider createLineAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.LINE != loginType) throw new RuntimeException("AuthType must be Line!");
		
		final Bundle lineConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.LINE);
		// Only a missing Bundle is rejected. A missing key inside it makes Bundle.getString return
		// null, which goes to the constructor unchecked.
		if (lineConfig == null) {
			throw new RuntimeException("Line Config is empty");
		}

		final String lineChannelId = lineConfig.getString("LINE_CHANNEL_ID");
		final AuthProvider lineAuth = new LineAuthProvider(lineChannelId);
		lineAuth.initialize(activity);
		
		return lineAuth;
	}
	
	public static AuthProvider createNaverAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.NAVER != loginType) throw new RuntimeException("AuthType must be Naver!");
		
		final Bundle naverConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.NAVER);
		if (naverConfig == null) {
			throw new RuntimeException("Naver Config is empty");
		}
		
		// All four Naver values come from the same Bundle, and none is checked for null.
		final String naverClientId = naverConfig.getString("NAVER_CLIENT_ID");
		final String naverClientSecret = naverConfig.getString("NAVER_CLIENT_SECRET");
		final String naverClientName = naverConfig.getString("NAVER_CLIENT_NAME");
		final String naverClientCallbackUrl = naverConfig.getString("NAVER_CLIENT_CALLBACK_URL");
		final AuthProvider naverAuth = new NaverAuthProvider(naverClientId, naverClientSecret, naverClientName, naverClientCallbackUrl);
		naverAuth.initialize(activity);
		
		return naverAuth;
	}
	
	public static AuthProvider createTwitterAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.TWITTER != loginType) throw new RuntimeException("AuthType must be Twitter!");
		
		final Bundle twitterConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.TWITTER);
		if (twitterConfig == null) {
			throw new RuntimeException("Twitter Config is empty");
		}
		
		// Only the key and secret are read for Twitter; no callback URL is used.
		final String consumerKey = twitterConfig.getString("CONSUMER_KEY");
		final String consumerSecret = twitterConfig.getString("CONSUMER_SECRET");
		final AuthProvider twitterAuth = new TwitterAuth(consumerKey, consumerSecret);
		twitterAuth.initialize(activity);
		
		return twitterAuth;
	}
	
	public static AuthProvider createWelbelorAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.WELBELOR != loginType) throw new RuntimeException("AuthType must be Welbelor!");
		
		// The WELBELOR, WELBELOR_GLOBAL and WELBELOR_JP creators read the same three key names and
		// differ only in the provider class they build.
		final Bundle welbelorConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR);
		if (welbelorConfig == null) {
			throw new RuntimeException("Welbelor Config is empty");
		}
		
		final String clientID = welbelorConfig.getString("WELBELOR_CLIENT_ID");
		final String clientSecret =welbelorConfig.getString("WELBELOR_CLIENT_SECRET");

		final String callbackUrl = welbelorConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");
		// The Welbelor variants build three provider classes: WelbelorAuth here,
		// WelbelorGlobalAuthProvider and WelbelorJpAuthProvider below.
		final AuthProvider welbelor = new WelbelorAuth(clientID, clientSecret, callbackUrl);
		welbelor.initialize(activity);
		
		return welbelor;
	}

	public static AuthProvider createWelbelorGlobalAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.WELBELOR_GLOBAL != loginType) throw new RuntimeException("AuthType must be Welbelor-Global!");
		
		final Bundle welbelorConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL);
		if (welbelorConfig == null) {
			throw new RuntimeException("Welbelor-Global Config is empty");
		}
		
		final String clientID = welbelorConfig.getString("WELBELOR_CLIENT_ID");
		final String clientSecret =welbelorConfig.getString("WELBELOR_CLIENT_SECRET");

		final String callbackUrl = welbelorConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");
		final AuthProvider welbelorGlobal = new WelbelorGlobalAuthProvider(clientID, clientSecret, callbackUrl);
		welbelorGlobal.initialize(activity);
		
		return welbelorGlobal;
	}

	public static AuthProvider createWelbelorGuest(final Activity activity, final LoginProviderType loginType) {

		if (LoginProviderType.GUEST != loginType) throw new RuntimeException("AuthType must be Welbelor-Guest!");


		// Welbelor Guest는 기기의 UUID로 로그인 되도록 한다. 따라서 서버를 통하지 않고, 기기의 UUID를 바로 가져와 처리한다.
		final String uuid = MocaaDevice.getCachedUUID();

		// Needs no config Bundle, so unlike the other creators it has no missing-config failure.
		final AuthProvider welbelorGuest = new GuestAuthProvider(uuid);
		welbelorGuest.initialize(activity);

		return welbelorGuest;
	}
	
	public static AuthProvider createWelbelorJPAuth(final Activity activity, final LoginProviderType loginType) {
		
		if (LoginProviderType.WELBELOR_JP != loginType) throw new RuntimeException("AuthType must be WelbelorJP!");
		
		final Bundle welbelorConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR_JP);
		if (welbelorConfig == null) {
			throw new RuntimeException("WelbelorJP Config is empty");
		}
		
		final String clientID = welbelorConfig.getString("WELBELOR_CLIENT_ID");
		final String clientSecret =welbelorConfig.getString("WELBELOR_CLIENT_SECRET");

		final String callbackUrl = welbelorConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");
		// Same key names as createWelbelorAuth, but read from the WELBELOR_JP Bundle.
		final AuthProvider welbelorJP = new WelbelorJpAuthProvider(clientID, clientSecret, callbackUrl);
		welbelorJP.initialize(activity);
		
		return welbelorJP;
	}
}
