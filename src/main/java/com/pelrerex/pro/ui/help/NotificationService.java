package com.pelrerex.pro.ui.help;

import android.app.Notification;
import android.app.Notification.Action;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.renledex.socket.LogUtil;

/**
 * Logs every posted and removed notification without storing its content. While running, it keeps
 * "isNotificationServiceOpen" in the "config" preferences true.
 */
public class NotificationService extends NotificationListenerService{
	private static final String TAG=NotificationService.class.getSimpleName();
	
	private SharedPreferences preferences;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Only package, action titles, ticker, title, text and sub text are logged.
		String packageName=sbn.getPackageName();
		Notification notification=sbn.getNotification();
		StringBuilder sb=new StringBuilder();
		StringBuilder action=new StringBuilder();
		if(notification.actions!=null){
			for(Action a:notification.actions){
				sb.append("action title:"+a.title+" ");
				action.append(a.title);
			}
		}
		
		String tickerText=null;
		if(notification.tickerText!=null){
			tickerText=notification.tickerText.toString();
		}
		String notificationTitle = null;           // 标题
		CharSequence notificationText = null;         // 正文
		CharSequence notificationSubText = null;      // 正文下面一行
		
		Bundle extras = notification.extras;
		notificationTitle = extras.getString(Notification.EXTRA_TITLE);
		notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
		notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
		
		sb.append("tickerText:"+tickerText+" ");
		sb.append("notificationTitle:"+notificationTitle+" ");
		sb.append("notificationText:"+notificationText+" ");
		sb.append("notificationSubText:"+notificationSubText+" ");
		LogUtil.log(TAG+" onNotificationPosted notification:"+(notification==null)+" packageName:"+packageName+" info:"+sb);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		String packageName=sbn.getPackageName();
		Notification notification=sbn.getNotification();
		StringBuilder sb=new StringBuilder();
		if(notification.actions!=null){
			for(Action a:notification.actions){
				sb.append("action title:"+a.title+" ");
			}
		}
		
		String tickerText=null;
		if(notification.tickerText!=null){
			tickerText=notification.tickerText.toString();
		}
		String notificationTitle = null;           // 标题
		CharSequence notificationText = null;         // 正文
		CharSequence notificationSubText = null;      // 正文下面一行
		
	
		Bundle extras = notification.extras;
		notificationTitle = extras.getString(Notification.EXTRA_TITLE);
		notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
		notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
	
		
		sb.append("tickerText:"+tickerText+" ");
		sb.append("notificationTitle:"+notificationTitle+" ");
		sb.append("notificationText:"+notificationText+" ");
		sb.append("notificationSubText:"+notificationSubText+" ");
		LogUtil.log(TAG+" onNotificationRemoved notification:"+(notification==null)+" packageName:"+packageName+" info:"+sb);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.log(TAG + " onCreate---------");
		// commit() writes synchronously, so the flag is on disk before onCreate returns.
		preferences=getSharedPreferences("config", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("isNotificationServiceOpen", true).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy---------");
		// Relies on preferences having been set in onCreate.
		preferences.edit().putBoolean("isNotificationServiceOpen", false).commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(TAG + " onStartCommand---------");
		// Service.START_STICKY replaces the caller's flags; the return value is the superclass's.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
}
