/*
 * Schedules local notifications for a Unity game through AlarmManager and shows them when the
 * alarm broadcast arrives. The static Register methods put the notification's fields into a
 * broadcast intent, set a one-shot or daily alarm keyed by its id, and save the fields to the
 * "Notification" shared preferences. onReceive reads the extras back and posts the notification.
 * On BOOT_COMPLETED it reloads the saved entries and sets their alarms again. Unregister, and a
 * one-shot alarm firing, mark the saved entry -1 so it is not restored at the next boot.
 */
package com.example.localpush;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AlarmReceiver extends BroadcastReceiver 
{
	/**
	 * LoadAllNotification reads back only ids 0 through 9, so an entry saved under any other id is
	 * not restored after a reboot.
	 */
	static final int NotificationCount = 10;  		//允许的最大消息数量
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	static final int RepeatInterval = 24 * 60 * 60 * 1000; 	//重复消息的重复间隔

	@SuppressLint("NewApi")
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("Unity", "Bleach: onReceive......................" + action); 	
		// A reboot clears every AlarmManager alarm, so each saved notification is set again here;
		// needSaving is false because the entries are already stored.
		if(action != null && action.equals("android.intent.action.BOOT_COMPLETED"))
		{
			for (BleachNotification bn: LoadAllNotification(context))
			{
				Register(context,bn,false);
			}
			return;
		}
		// A missing extra counts as repeating, so nothing is disabled for an intent without it.
		boolean isRepeat = intent.getBooleanExtra("repeat", true);
		// A one-shot alarm fires once, so its saved entry is disabled before posting; a repeating
		// entry stays saved for the next boot.
		if (!isRepeat)
		{	
			int id = intent.getIntExtra("id",-1);
			if (id!=-1)
			{
				DisableNotification(context, id);
			}
		}
		
        NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try
        {

        	applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
	        Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
        }

        // The launch intent reopens the game; CLEAR_TOP with SINGLE_TOP brings an existing
        // instance forward instead of stacking a new one.
        Intent notifyIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        notifyIntent.setFlags(
        		  Intent.FLAG_ACTIVITY_CLEAR_TOP 
        		| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notifyPendingIntent =
                              PendingIntent.getActivity(context, 0, notifyIntent, 0);
        // Set the details of the notification.
        String notifyTitle = intent.getStringExtra("title");
        String notifyContent = intent.getStringExtra("content");
        
        // The small icon is the app's own icon from ApplicationInfo, and setAutoCancel removes the
        // notification when it is tapped.
        Notification n = new Notification.Builder(context)
            	.setAutoCancel(true)
            	.setContentTitle(notifyTitle)
               	.setContentText(notifyContent)
            	.setContentIntent(notifyPendingIntent)
               	.setWhen(System.currentTimeMillis())
               	.setSmallIcon(applicationInfo.icon).build();

   
        // Send the notification.
        notificationManager.notify(intent.getIntExtra("id",0), n);
        Log.d("Unity", "Bleach: notify succeed!"); 
	}

	/**
	 * Turns a delay in seconds into an absolute wall-clock time, e.g. secondsFromNow 3600 gives
	 * now plus 3,600,000 ms, then registers and saves the notification with the current Unity
	 * activity as context.
	 */
	public static void Register(int iId,String iName,String iTitle,String iContent,int secondsFromNow,boolean iRepeat)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, secondsFromNow);
		Register(UnityPlayer.currentActivity,new BleachNotification(iId,iName,iTitle,iContent,calendar.getTimeInMillis(),iRepeat),true);
	}
	
	//注册一个通知 本地消息显示事件到Alarm Manager
	private static void Register(Context a,BleachNotification notification,boolean needSaving)
	{
		Intent alarmIntent = new Intent(a, AlarmReceiver.class);
		alarmIntent.putExtra("name",notification.Name);
		alarmIntent.putExtra("title",notification.Title);
		alarmIntent.putExtra("content",notification.Content);
		alarmIntent.putExtra("id",notification.Id);
		alarmIntent.putExtra("repeat",notification.Repeat);
		// The id is the request code, and FLAG_CANCEL_CURRENT drops any earlier pending intent
		// with that id, so registering the same id again replaces its old alarm and extras.
		PendingIntent alarmSender = PendingIntent.getBroadcast(a, notification.Id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);   
		AlarmManager am = (AlarmManager)a.getSystemService(Context.ALARM_SERVICE);
		if (notification.Repeat)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP,notification.TriggerMillis,RepeatInterval,alarmSender);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, alarmSender);
		}	
		if (needSaving)
		{
			SaveNotification(notification);
		}
		Log.d("Unity","Bleach: Start Alarm..."
				+ ",id: "+ notification.Id 
				+ "  name: " + notification.Name
				+ "  title: " + notification.Title
				+ "  content: " + notification.Content
				+ "  triggerMillis: " + notification.TriggerMillis
				+ "  currentTime:" + System.currentTimeMillis()
				+ "  repeat: " + notification.Repeat);
	}
	//反注册
	public static void Unregister(int Id)
	{
		Activity a=UnityPlayer.currentActivity;
		// Matches the pending intent from Register even without extras, because intent matching
		// ignores extras; the target class and the request code Id identify it.
		Intent alarmIntent = new Intent(a, AlarmReceiver.class);
		PendingIntent alarmSender = PendingIntent.getBroadcast(a, Id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);   
		AlarmManager am = (AlarmManager)a.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmSender);
		NotificationManager notificationManager = (NotificationManager)
                a.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Id);
		DisableNotification(a,Id);
		Log.d("Unity","Bleach: Cancel, id: "+ Id);
	}
	//禁用某个未完成的消息
	private static void DisableNotification(Context context, int id)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
		// Only the marker changes to -1; the other fields stay stored, but LoadAllNotification
		// skips the entry.
		editor.putInt(String.valueOf(id), -1);
		editor.commit();
	}
	//保存某个未完成的消息的保存函数
	private static void SaveNotification(BleachNotification n)
	{
		Activity a=UnityPlayer.currentActivity;
		SharedPreferences.Editor editor = a.getSharedPreferences("Notification", Context.MODE_APPEND).edit();
		// Id 3, for example, is stored as "3" (marker 1), "3name", "3title", "3content",
		// "3triggerTime" and "3repeat".
		String IdStr = String.valueOf(n.Id);
		//按键值对的方式保存：Id对应一个Notification的各项数据 
		//尾部添加不同的字段标识
		editor.putInt(IdStr, 1);	
		editor.putString(IdStr + "name", n.Name);
		editor.putString(IdStr + "title", n.Title);
		editor.putString(IdStr + "content", n.Content);
		editor.putLong(IdStr+"triggerTime", n.TriggerMillis);
		editor.putBoolean(IdStr+"repeat", n.Repeat);
		editor.commit();
	}
	//以某种方式将所有未完成的事件信息全部获取到
	private static ArrayList<BleachNotification> LoadAllNotification(Context a)
	{
		ArrayList<BleachNotification> re = new ArrayList<BleachNotification>();
		SharedPreferences sp = a.getSharedPreferences("Notification",Context.MODE_APPEND);
		for (int i=0;i<NotificationCount;i++)
		{
			String IdStr=String.valueOf(i);
			// A missing marker (default -1) and a disabled one (-1) both skip the id; only marker
			// 1 loads.
			if (sp.getInt(IdStr, -1)!=-1)
			{
				// The constructor moves a repeating entry's time past now, while a one-shot entry
				// keeps its stored time even if it has passed.
				re.add
				(
						new BleachNotification
						(
								i,
								sp.getString(IdStr+"name", ""),
								sp.getString(IdStr+"title", ""),
								sp.getString(IdStr+"content", ""),
								sp.getLong(IdStr+"triggerTime", 0),
								sp.getBoolean(IdStr+"repeat", false)
						)
				);
			}
		}
		return re;
	}
	//封装好的一个通知对象
	static class BleachNotification
	{
		public int Id;
		public String Content;
		public String Title;
		public String Name;
		public long TriggerMillis;
		public boolean Repeat;
		public BleachNotification(int id,String name,String title,String content,long triggerMillis,boolean repeat)
		{
			Id=id;
			Name = name;
			Title = title;
			Content = content;
			if (repeat)
			{
				TriggerMillis = GetNextRepeatTime(triggerMillis);		
			}
			else
			{
				TriggerMillis = triggerMillis;
			}
			Repeat = repeat; 
		}

		/**
		 * Adds whole days until the time is no longer before now, keeping the time of day: a first
		 * time of yesterday 09:00 with now at today 08:00 gets one day added and returns today
		 * 09:00. A future time is returned unchanged.
		 */
		private long GetNextRepeatTime(long firstTime)
		{
			long re = firstTime;
			long currentTime = System.currentTimeMillis();
			while (re < currentTime)
			{
				re += RepeatInterval;
			}
			return re;
		}
	}

}
