/*
 * A logging helper for the SDK that writes to Android logcat and forwards chosen events to the
 * platform server through the core object returned by MocaaSDK.getSdk(). A static debug flag, set
 * by initialize, gates only the debug and warning output; error and exception output is always
 * written, and exception output is also uploaded. Every upload method returns silently while
 * getSdk() yields null. The billing upload methods are further filtered by the integer
 * MOCAA_LOG_LEVEL read from the client config bundle. initialize must run before debug or warning
 * lines can appear.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaLog {
	/**
	 * Starts false, so logDebug and logWarn print nothing until initialize(true) is called.
	 */
	private static boolean sUseDebug = false;

	/**
	 * 로그 모듈
	 */
	public enum LogModule {
		/**
		 * 인증
		 */
		MocaaAuth,
		/**
		 * 결제
		 */
		MocaaBilling,
		/**
		 * API
		 */
		MocaaAPI,
		/**
		 * Push
		 */
		MocaaPush,
		/**
		 * Play Game Service
		 */
		MocaaPGS,
		/**
		 * 인앱 브라우저
		 */
		MocaaInAppBrowser,
		/**
		 * 사용자 시스템 상태
		 */
		MocaaDevice,
		/**
		 * 점검
		 */
		MocaaMaintenance
	}

	/**
	 * 로그 레벨
	 */
	enum LogLevel {
		/**
		 * Inside this class only EXCEPTION is used, as a level string. The other constants reach
		 * the server only through writePlatformLog(String, LogLevel, LogCategory), which sends
		 * their names.
		 */
		INFO,
		WARNING,
		ERROR,
		EXCEPTION
	}

	/**
	 * 로그 분류
	 */
	enum LogCategory {
		/**
		 * 초기화
		 */
		INITIALIZE,
		/**
		 * 로그인
		 */
		AUTH,
		/**
		 * 결제
		 */
		BILLING,
		/**
		 * 쿠폰
		 */
		COUPON,
		/**
		 * 기타 컨텐츠
		 */
		CONTENT,
		/**
		 * 점검
		 */
		MAINTENANCE,
		/**
		 * 기타 서버 업로드
		 */
		UPLOAD
	}

	/**
	 * Plain assignment that may be called again at any time; the flag is read fresh on each
	 * logDebug and logWarn call.
	 */
	public static void initialize(boolean isDebug) {
		sUseDebug = isDebug;
	}

	/**
	 * 개발자를 위한 디버그 로그
	 */
	public static void logDebug(String headInfo, String logMsg) {
		if (sUseDebug) {
			// Frame index 3 of the current thread's stack is the one this class treats as its
			// caller, and its class and method names become a "[Class > method] = " prefix.
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			if (trace[3] != null)
				logMsg = String.format("[%s > %s] = %s",
						trace[3].getClassName(),
						trace[3].getMethodName(),
						logMsg);
			Log.d(headInfo, logMsg);
		}
	}

	public static void logDebug(String headInfo, Map<String, String> param) {
		// Returns before touching the map, so nothing is built when debug output is off.
		if (!sUseDebug) return;
		StringBuilder builder = new StringBuilder();
		Set<String> keys = param.keySet();
		for (String key : keys) {
			// Each entry goes on its own line as " key : value ", so a map of two entries yields
			// two indented lines after the prefix.
			builder.append(String.format("\n %s : %s ", key, param.get(key)));
		}
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		String info = trace[3] != null ?
				String.format("[%s > %s] %s", trace[3].getClassName(), trace[3].getMethodName(), builder.toString())
				: builder.toString();
		Log.d(headInfo, info);
	}

	/**
	 * 개발자를 위한 오류 로그
	 */
	public static void logError(String headInfo, String logMsg) {
		// Unlike logDebug and logWarn, this ignores sUseDebug and always writes at error level.
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace[3] != null)
			logMsg = String.format("[%s > %s] = %s",
					trace[3].getClassName(),
					trace[3].getMethodName(),
					logMsg);
		Log.e(headInfo, logMsg);
	}
	public static void logError(String headInfo, Exception ex) {
		String logMsg = ex.toString();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace[3] != null)
			logMsg = String.format("[%s > %s] = %s",
					trace[3].getClassName(),
					trace[3].getMethodName(),
					ex.toString());
		// Appends every frame of the exception's own trace as "\n\tat frame", so the output reads
		// like a Java stack dump following the caller prefix.
		for (StackTraceElement elem : ex.getStackTrace())
			logMsg += "\n\tat " + elem.toString();
		Log.e(headInfo, logMsg);
	}

	/**
	 * 개발자를 위한 경고 로그
	 */
	public static void logWarn(String headInfo, String logMsg) {
		if (sUseDebug) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			if (trace[3] != null)
				logMsg = String.format("[%s > %s] = %s",
						trace[3].getClassName(),
						trace[3].getMethodName(),
						logMsg);
			Log.w(headInfo, logMsg);
		}

	}

	/**
	 * 개발자를 위한 예외 로그
	 * <p>예외가 발생했을 시의 로그입니다.
	 */
	public static void logException(String headInfo, String logMsg) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace[3] != null)
			logMsg = String.format("[%s > %s] = %s",
					trace[3].getClassName(),
					trace[3].getMethodName(),
					logMsg);
		Log.e(headInfo, logMsg);
		// After the logcat line, the same prefixed text is uploaded with the level string
		// "EXCEPTION" and headInfo as the fourth argument.
		MocaaSDK.writePlatformLog(null, logMsg, LogLevel.EXCEPTION.toString(), headInfo, null);
	}

	public static void logException(String headInfo, Exception ex) {
		String logMsg = ex.toString();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		if (trace[3] != null)
			logMsg = String.format("[%s > %s] = %s",
					trace[3].getClassName(),
					trace[3].getMethodName(),
					ex.toString());
		for (StackTraceElement elem : ex.getStackTrace())
			logMsg += "\n\tat " + elem.toString();
		Log.e(headInfo, logMsg);
		MocaaSDK.writePlatformLog(null, logMsg, LogLevel.EXCEPTION.toString(), headInfo, null);
	}

	/**
	 * MOCAA 플랫폼 서버에 업로드할 로그
	 *
	 * @param headInfo  로그 항목
	 * @param logMsg    로그 내용
	 * @param logModule 로그 모듈
	 */
	public static void writePlatformLog(String headInfo, String logMsg, String logModule) {
		MocaaCore core = MocaaSDK.getSdk();
		// Without a core object the message is dropped, so calls made before the SDK exists have
		// no effect.
		if (core == null) return;
		core.sendSimplePlatformLog(null, headInfo, logMsg, logModule, null);
	}

	/**
	 * 로그 레벨과 분류를 붙여 MOCAA 플랫폼 서버에 업로드할 로그
	 *
	 * @param headInfo    로그 항목
	 * @param logLevel    로그 레벨
	 * @param logCategory 로그 분류
	 */
	public static void writePlatformLog(String headInfo, LogLevel logLevel, LogCategory logCategory) {
		MocaaCore core = MocaaSDK.getSdk();
		if (core == null) return;
		// The level and category travel as their enum names; for example, LogLevel.ERROR with
		// LogCategory.BILLING sends "ERROR" and "BILLING".
		core.sendSimplePlatformLog(null, headInfo, logLevel.toString(), logCategory.toString(), null);
	}

	/**
	 * 게임 서버측 로그를 업로드함 (현재 지원하지 않음)
	 *
	 * @param refID     게임사 서버 고유번호
	 * @param data      실제로 업로드할 로그
	 * @param mocaaSrvSeq MOCAA 서버 시퀀스 번호
	 */
	public static void writeGameLog(String refID, String data, String mocaaSrvSeq) {
	}
	
	/**
	 * 기타 서버의 로그를 전송함 (현재 지원하지 않음)
	 *
	 * @param param 로그 항목
	 */
	public static void writeGameLog(String param) {
	}

	public static void writePlatformLogForPurchase(String paymentMethod,
											String transactionId,
											String SKU,
											String signature,
											String purchasedJSON,
											String orderId,
											String currencyCode,
											String price,
											long priceAmountMicros) {
		MocaaCore core = MocaaSDK.getSdk();
		if (core == null) return;

		ClientConfig clientCfg = core.getConfig();
		final int logLevel = clientCfg.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
		// The purchase log goes out only for levels 0 to 2. For example, a level of 2 still sends
		// it, while 3 or above skips it.
		if (logLevel >= 3) return;
		
		try {
			JSONObject json = new JSONObject();
			json.put("game_account_no", core.getGameAccountNo());
			json.put("transaction_id", Strings.orEmpty(transactionId));
			json.put("store_type", Strings.orEmpty(paymentMethod));
			json.put("language", Strings.orEmpty(MocaaDevice.getLanguageCode()));
			json.put("country", Strings.orEmpty(MocaaDevice.getCountryCode()));
			json.put("store_product_id", Strings.orEmpty(SKU));
			json.put("receipt_data", Strings.orEmpty(signature));
			json.put("signature", Strings.orEmpty(purchasedJSON));
			json.put("order_id", Strings.orEmpty(orderId));
			json.put("currency_code", Strings.orEmpty(currencyCode));
			json.put("price", Strings.orEmpty(price));
			json.put("price_amount_micros", priceAmountMicros);

			// A JSONException from any put is swallowed, so a failed build sends nothing and
			// raises nothing.
			core.sendPlatformLog(null, json, "2001", "1001", null);
		} catch (JSONException ignored) { }
	}



	public static void writePlatformLogForConsume(String paymentMethod,
										   String transactionId,
										   JSONObject rvLog) {
		MocaaCore core = MocaaSDK.getSdk();
		if (core == null) return;
		
		ClientConfig clientCfg = core.getConfig();
		final int logLevel = clientCfg.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
		// This is stricter than the purchase check: only level 0 sends consume logs. At level 2,
		// purchases are logged but consumes are not.
		if (logLevel >= 1) return;
		
		try {
			JSONObject json = new JSONObject();
			json.put("tid", transactionId);
			json.put("content", rvLog);
			core.sendSimplePlatformLog(null, json.toString(), "BILLING", "CONSUME", null);
		} catch (JSONException je) { /* Do nothing */ }
	}
	
	public static void writePlatformLogForUnconsume(String transactionId) {
		MocaaCore core = MocaaSDK.getSdk();
		if (core == null) return;

		ClientConfig clientCfg = core.getConfig();
		final int logLevel = clientCfg.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
		if (logLevel >= 1) return;

		// The transaction id is sent as the message body itself, with no JSON wrapping.
		core.sendSimplePlatformLog(null, transactionId, "BILLING", "UNCONSUME", null);
	}

	public static void writePlatformLogForForceConsume(int consumedCount) {
		MocaaCore core = MocaaSDK.getSdk();
		if (core == null) return;
		
		ClientConfig clientCfg = core.getConfig();
		final int logLevel = clientCfg.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
		if (logLevel >= 1) return;
		
		try {
			JSONObject json = new JSONObject();
			// The same level-0 rule applies; the count is sent with the cached device UUID and the
			// store type name taken from the config.
			json.put("uuid", Strings.orEmpty(MocaaDevice.getCachedUUID()));
			json.put("store_type", Strings.orEmpty(clientCfg.getStoreTypeName()));
			json.put("consume_count", consumedCount);
			core.sendPlatformLog(null, json, "2001", "1002", null);
		} catch (JSONException je) { /* Do nothing */ }
	}

	/**
	 * Banner 로그를 MOCAA 플랫폼 서버에 업로드합니다.
	 * @param activity 현재 Activity
	 * @param bannerId 배너 ID
	 * @param bannerCode 배너 코드
	 * @param eventType 배너 이벤트 구분
	 */
	public static void writePlatformLogWithBannerInfo(Activity activity, int bannerId, String bannerCode, String eventType) {
		// Pure delegation to MocaaSDK, with null as the final argument.
		MocaaSDK.writePlatformLogByBannerInfo(activity, bannerId, bannerCode, eventType, null);
	}
}
