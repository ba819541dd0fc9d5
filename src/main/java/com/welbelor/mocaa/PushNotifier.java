/*
 * Turns an incoming push Bundle into the values needed to build a notification, and posts a built
 * Notification. parseParams rejects a missing message or main activity and reads optional extras
 * with defaults. It downloads the icon and image synchronously and wraps a relaunch intent for the
 * main activity in a PendingIntent. It also updates the badge when the app is in the foreground.
 * One lazily created instance is shared through getInstance.
 */
package com.welbelor.mocaa;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotifier {

	/**
	 * Lets downloadBitmap log a specific message for an empty URL.
	 */
	private class EmptyUrlException extends Exception {
	}

	private static final String logTag = MocaaLog.LogModule.MocaaPush.toString();

	// Singleton
	private static class SingletonHolder {
		/**
		 * Created by class initialization on the first getInstance call.
		 */
		public static PushNotifier instance = new PushNotifier();
	}

	public static PushNotifier getInstance() {
		return SingletonHolder.instance;
	}

	// Constructor
	private PushNotifier() {
	}

	// Methods - Public
	public Class<?> getMainActivityClass(Context context) {
		// Returns null when the launch intent or its class cannot be resolved; the exception is
		// only logged.
		Class<?> activityClass = null;
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			String activityClassName = intent.getComponent().getClassName();
			activityClass = Class.forName(activityClassName);
		} catch (Exception e) {
			MocaaLog.logError(logTag, e);
		}

		return activityClass;
	}

	public Map<String, Object> parseParams(Context context, Bundle extras) throws Exception {
		if (extras == null || extras.isEmpty()) {
			throw new Exception("Bundle is null or empty");
		}

		// 필수 파라미터, 빈 경우 전달받은 요청은 무시한다.
		String message = getStringParam(extras, "message", "");
		// A missing or empty message ends parsing, so no notification is built.
		if (TextUtils.isEmpty(message)) {
			throw new Exception("Message is null or empty");
		}

		/* 메시지를 수신받는 화면의 Class (Activity)*/
		Class<?> activityClass = getMainActivityClass(context);
		if (activityClass == null) {
			throw new Exception("Cannot find main activity");
		}

		/* Resource Icon Image, 없으면 앱 아이콘을 사용한다. */
		int iconId = MocaaUtils.getDrawableId(context, "push_icon");
		// Zero means no drawable named push_icon was found, so the app icon is used instead.
		if (iconId == 0) {
			iconId = MocaaUtils.getAppIcon(context);
		}

		// Numbers arrive as strings; a missing or non-numeric value gives the default, so grade is
		// 3 unless given.
		int pushNo = getIntParam(extras, "push_no", 0);
		String pushId = getStringParam(extras, "push_id", null);
		int gameAccountNo = getIntParam(extras, "game_account_no", 0);
		String deepLink = getStringParam(extras, "deep_link", null);
		String title = getStringParam(extras, "title", "");

		int grade = getIntParam(extras, "grade", 3);
		int badge = getIntParam(extras, "badge", 0);

		Uri sound = getNotificationSoundUri(context, getStringParam(extras, "sound", ""));

		/* 아이콘과 이미지는 URL에서 내려받는다. */
		String iconUrl = getStringParam(extras, "icon", "");
		// Both downloads block the calling thread and return null on an empty URL or any failure,
		// so icon and image may be null in the map.
		Bitmap icon = downloadBitmap(iconUrl);

		String imageUrl = getStringParam(extras, "image", "");
		Bitmap image = downloadBitmap(imageUrl);

		/* Channel ID, Android 8.0 Oreo에서 지원하는 notification Channel*/
		String channel = getStringParam(extras, "channel", "");

		// Passed to the main activity under the WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE key.
		Bundle launchExtra = new Bundle();
		launchExtra.putInt("push_no", pushNo);
		launchExtra.putString("push_id", pushId);
		launchExtra.putString("deep_link", deepLink);
		launchExtra.putInt("game_account_no", gameAccountNo);

		Intent launchIntent = new Intent(context, activityClass);
		// With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity is reused instead of
		// stacking a new one.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE", launchExtra);

		// FLAG_UPDATE_CURRENT with a fixed request code makes each push overwrite the extras of
		// the same PendingIntent.
		PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, 8399, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Values have mixed types (Integer, String, Uri, Bitmap, Class, PendingIntent), so readers
		// must cast by key.
		Map<String, Object> pushParams = new HashMap<String, Object>();
		pushParams.put("push_no", pushNo);
		pushParams.put("push_id", pushId);
		pushParams.put("game_account_no", gameAccountNo);
		pushParams.put("deep_link", deepLink);
		pushParams.put("badge", badge);
		pushParams.put("title", title);
		pushParams.put("message", message);
		pushParams.put("sound", sound);
		pushParams.put("small_icon_id", iconId);
		pushParams.put("icon", icon);
		pushParams.put("image", image);
		pushParams.put("channel", channel);
		pushParams.put("target", activityClass);
		pushParams.put("grade", grade);
		pushParams.put("intent", pendingActivityIntent);

		if (isAppInForeground(context)) {
			// The badge count is sent only while this app's task is on top.
			MocaaUtils.sendBadgeCount(context, activityClass.getName(), badge);
		}
		return pushParams;
	}

	public void sendNotification(Context context, Notification notification) throws Exception {
		if (context == null) {
			throw new Exception("Context is null");
		}
		if (notification == null) {
			throw new Exception("Notification is null");
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 1 makes each notification replace the previous one.
		notificationManager.notify(1, notification);
	}

	// Methods - Private
	private int getIntParam(Bundle bundle, String key, int defaultValue) {
		try {
			// A missing key passes null to parseInt, which throws; for example "12" gives 12,
			// while "abc" or no key gives defaultValue.
			return Integer.parseInt(bundle.getString(key));
		} catch (Exception e) {
		}
		return defaultValue;
	}

	private String getStringParam(Bundle bundle, String key, String defaultValue) {
		// Only null falls back to the default; an empty string is returned as is.
		return bundle.getString(key) != null ? bundle.getString(key) : defaultValue;
	}

	private Bitmap downloadBitmap(String urlAddress) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;

		try {
			if (TextUtils.isEmpty(urlAddress)) {
				throw new EmptyUrlException();
			}

			URL url = new URL(urlAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);
		} catch (EmptyUrlException e) {
			MocaaLog.logError(logTag, "Image Url is null");
		} catch (Exception e) {
			MocaaLog.logError(logTag, e.getLocalizedMessage());
		} finally {
			// HttpUrlConnection은 자원해제 (disconnect()) 필수
			if (conn != null) {
				// The connection is disconnected on every path, including failures.
				conn.disconnect();
			}
		}
		return bitmap;
	}

	private Uri getNotificationSoundUri(Context context, String sound) throws Exception {

		// sound가 비어있었을 경우 default sound로 설정한다.
		String uriString = TextUtils.isEmpty(sound) ? Settings.System.DEFAULT_NOTIFICATION_URI.toString() : "android.resource://" + context.getPackageName() + "/raw/";

		if (!TextUtils.isEmpty(sound)) {
			int extOffset = sound.indexOf(".");
			if (extOffset != -1) {
				// Cuts at the first dot, so "bell.mp3" becomes ".../raw/bell" and "a.b.ogg"
				// becomes ".../raw/a".
				sound = sound.substring(0, extOffset);
			}

			uriString += sound;
		}

		return Uri.parse(uriString);
	}

	private boolean isAppInForeground(Context context) {
		boolean isForeground = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is checked; the app counts as foreground when that task's top activity
		// is in this package.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			String packageName = taskInfo.get(0).topActivity.getPackageName();
			if (!TextUtils.isEmpty(packageName)) {
				isForeground = packageName.equals(context.getPackageName());
			}
		}
		return isForeground;
	}
}
