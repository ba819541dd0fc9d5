/*
 * Static helpers called from the Unity side: starting the voice engine, checking and requesting a
 * runtime permission, reading and setting screen brightness, and copying an image file into DCIM.
 * The image copy reports its outcome back to Unity as a text key. Every method takes the calling
 * Activity, and none of them keeps any state between calls.
 */
package com.mt4;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SDK {

	public static void  InitGvoice(Activity act){
		GCloudVoiceEngine.getInstance().init(act.getApplicationContext(), act);
	}


	/**
	 * 检测一特定权限，没有时申请该权限
	 *@param act 
	 *@param permissionName 权限名称 例如：android.permission.READ_PHONE_STATE
	 *@return 是否存在此权限
	 */
	public static boolean requestPermission(Activity act,String permissionName) {
		// The request uses code 0 and returns false at once, so false means "not granted yet"; the
		// user's answer arrives later through the activity's permission callback.
		if (!hasPermission(act,permissionName)) {
			act.requestPermissions(new String[]{permissionName},
					0);
			return false;
		} else {
			return true;
		}
	}

	public static boolean hasPermission(Activity act,String permissionName) {
		// Before API 23, permissions are granted at install time, so the check always reports true
		// there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return act.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
		}
	}

	public static float getScreenBrightness(Activity context) {
		// Reads the system-wide setting, falling back to 0 if it is missing; the int comes back as
		// a float on the same 0-255 scale that changeScreenBrightness expects.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 0);
	}


	/**
	 * 设置当前窗口的屏幕亮度
	 * 
	 * @param context 游戏主窗口实例
	 * @param value 亮度值（0-255）
	 */
	public static void changeScreenBrightness( final Activity context,final float value) {
		// Window attributes are changed on the UI thread, so the change is posted there.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = context.getWindow().getAttributes();
				// Scales the 0-255 value to the window's 0-1 range, e.g. 128 becomes about 0.502;
				// this changes only this window, not the system setting.
				lp.screenBrightness = value/255.0f;
				context.getWindow().setAttributes(lp);
			}
		});
	}


	public static void doImage2Album(Activity context,String fullPath,String desName) {
		boolean savePhotoStatus = false;
		if (!TextUtils.isEmpty(fullPath)) {
			// The file goes directly into DCIM under desName, e.g. "a.png" becomes "<external
			// storage>/DCIM/a.png".
			String path = String.format("%s/DCIM/%s", Environment.getExternalStorageDirectory().getPath(), desName);
			if(copyFile(fullPath, path)) {
				File newFile = new File(path);
				if (newFile.exists()) {
					Uri newfileUri = Uri.fromFile(newFile);
					// The media-scanner broadcast tells the system to index the new file so that
					// gallery apps can list it.
					Intent broadIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newfileUri);
					context.sendBroadcast(broadIntent);
					savePhotoStatus = true;
				}
			}
		}

		// Success or failure reaches Unity as a text key sent to the "Resource" object.
		if (savePhotoStatus) {
			UnityPlayer.UnitySendMessage("Resource", "ShowNoramlTextTip", "savephoto2albumsuccess");
		} else {
			UnityPlayer.UnitySendMessage("Resource", "ShowNoramlTextTip", "savephoto2albumfail");
		}
	}

	/*
         * 复制单个文件，完成后删除原文件
         * @param oldPath String 原文件路径
         * @param newPath String 复制后路径
         * @return boolean
         */
	private static boolean copyFile(String oldPath, String newPath) {
		boolean result = false;
		if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
			// An empty path returns false before any file is opened, so nothing is deleted in that
			// case.
			return result;
		}

		File oldFile = new File(oldPath);

		try {
			if (oldFile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldFile); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				// Copies in 1 KB chunks until read returns -1 at end of file.
				byte[] buffer = new byte[1024];
				int length;
				while ( (length = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, length);
				}
				fs.flush();
				fs.close();
				inStream.close();
				result = true;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Runs even when the copy throws or the source is missing, so the source path is
			// deleted whatever the outcome.
			oldFile.delete();
		}

		return result;
	}
}
