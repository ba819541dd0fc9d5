package com.welbelor.mocaa;

import android.text.TextUtils;

public class ApiUrls {
	
	/**
	 * Each constant holds the path that follows the host in the final URL.
	 */
	public enum ApiEndpoint {
		
		OAUTH("/oauth/token"),
		REGIST_DEVICE("/push/regist-device"),
		UPDATE_DEVICE("/push/update-device"),
		OPEN("/push/open"),
		DELETE_DEVICE("/push/delete-device"),
		REGIST_TAG("/push/regist-tag"),
		DELETE_TAG("/push/delete-tag"),
		SET_PUSH_NOTIFICATION("/push/set-push-notification"),
		UPDATE_PUSH_NOTIFICATION("/push/update-push-notification"),
		GET_PUSH_NOTIFICATION("/push/get-push-notification"),
		LOGIN("/user/login"),
		LOGOUT("/user/logout"),
		DISCONNECT("/user/disconnect"),
		ME("/user/me"),
		CHANGE_PARTNER("/user/change-partner"),
		PURCHASE("/billing/purchase"),
		PRODUCT("/billing/product"),
		NOTICE("/contents/start"),
		BANNER("/contents/banner"),
		MAINTENANCE("/contents/maintenance"),
		LOG_PLATFORM("/log/platform"),
		LOG_GAME("/log/game"),
		LOG_DEVICE("/log/device"),
		LOG_SESSION("/session/on"),
		LOGGING("/logging"),
		GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN("/game/google-play-game-service-sign-in"),
		GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("/game/google-play-game-service-sign-out"),
		UPLOAD_BINARY("/file/upload-from-binary"),
		UPDATE_TOKEN("/user/update-gameaccount-token"),
		ADD_PARTNER("/user/multi-add-partner"),
		OVERWRITE_PARTNER("/user/multi-overwrite-partner"),
		DISCONNECT_BY_LOAD("/user/disconnect-by-load");

		private String path;

		private ApiEndpoint(String path) {
			this.path = path;
		}

		public String getApiName() {
			return this.path;
		}
	}
	
	private static String buildHostName(final String baseName) {
		
		final ClientConfig config = MocaaSDK.getSdk().getConfig();
		final String serverMode = config.getServerMode();
		final String region = config.getMapiLocation();
		
		final String hostName;
		// An empty, null or non-"GLOBAL" location falls back to the kr- prefix.
		if (!TextUtils.isEmpty(region) && region.equals("GLOBAL")) hostName = "global-" + baseName;
		else hostName = "kr-" + baseName;
		
		final String fullServerName;
		// Live mode adds no prefix, and any mode other than the three listed throws
		// IllegalStateException.
		if (serverMode.equals("SERVER_ALPHA")) fullServerName = "alpha-" + hostName;
		else if (serverMode.equals("SERVER_DEV")) fullServerName = "dev-" + hostName;
		else if (serverMode.equals("SERVER_LIVE")) fullServerName = "" + hostName;
		else throw new IllegalStateException();
		
		return fullServerName;
	}
	
	public static String getFullRestApiAddress(final ApiEndpoint api) {
		return "https://" + buildHostName("mapi.platform.example/v2") + api.getApiName();
	}
	
	/**
	 * The SAPI base name has no /v2 segment, so paths attach directly after the host.
	 */
	public static String getFullRestApiAddressSAPI(final ApiEndpoint api) {
		return "https://" + buildHostName("sapi.platform.example") + api.getApiName();
	}
	
	/**
	 * Builds exactly the same string as getFullRestApiAddress.
	 */
	public static String getFullRestApiSSLAddress(final ApiEndpoint api) {
		return "https://" + buildHostName("mapi.platform.example/v2") + api.getApiName();
	}
}
