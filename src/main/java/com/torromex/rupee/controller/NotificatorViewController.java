/*
 * Process-wide singleton that shows short messages as a custom toast stretched across the top of
 * the screen. initialize must run before getInstance is used, since getInstance returns null until
 * then. Later initialize calls are ignored, even with another context. Each message uses one of
 * two colour schemes, and a flag picks the error one.
 */
package com.torromex.rupee.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torromex.rupee.R;

public class NotificatorViewController {
	private static NotificatorViewController instance;
	private Context baseContext;
	private boolean notificationEnabled;

	/**
	 * ARGB strings: the leading byte is alpha, so both backgrounds are partly see-through.
	 */
	private int defaultBgColor = Color.parseColor("#E63E4446");
	private int redBgColor = Color.parseColor("#E6F03F37");
	private int defaultTextColor = Color.parseColor("#FFF4BE2C");
	private int redTextColor = Color.parseColor("#FFFFFFFF");

	public static void initialize(Context baseContext) {
		if (instance != null) {
			return;
		}
		instance = new NotificatorViewController(baseContext);
	}

	public static NotificatorViewController getInstance() {
		return instance;
	}

	private NotificatorViewController(Context baseContext) {
		this.baseContext = baseContext;
		notificationEnabled = true;
	}

	public void showNotification(String message) {
		showNotification(message, false);

	}

	public void showNotification(String message, boolean errorIndication) {
		// Notifications are on from construction; while they are off, messages are dropped
		// silently.
		if(!notificationEnabled) {
			return;
		}
		View view = View.inflate(baseContext, R.layout.layout_notificator_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(message);
		if (errorIndication) {
			view.setBackgroundColor(redBgColor);
			textView.setTextColor(redTextColor);
		} else {
			view.setBackgroundColor(defaultBgColor);
			textView.setTextColor(defaultTextColor);
		}
		Toast toast = new Toast(baseContext);
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}
}
