package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 39: the listener marks itself open while it runs and reads posted and removed notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Test
	public void listenerMarksItselfOpenAndReadsNotifications() {
		ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class).create();
		NotificationService service = c.get();
		SharedPreferences config = service.getSharedPreferences("config", Context.MODE_PRIVATE);
		assertTrue(config.getBoolean("isNotificationServiceOpen", false));

		Notification n = new Notification.Builder(service, "chat").setContentTitle("Alice")
				.setContentText("Good night").addAction(new Notification.Action.Builder(null, "Reply", null).build())
				.build();
		StatusBarNotification sbn = new StatusBarNotification("org.example.chat", "org.example.chat", 1, null, 1000, 0, n,
				Process.myUserHandle(), null, System.currentTimeMillis());
		service.onNotificationPosted(sbn);
		service.onNotificationRemoved(sbn);

		c.destroy();
		assertFalse(config.getBoolean("isNotificationServiceOpen", true));
	}
}
