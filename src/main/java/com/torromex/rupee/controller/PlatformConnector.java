/*
 * Static helpers that hand work to other apps through intents. They launch an app by its URL
 * scheme or else open its store page, open a link, and compose a support e-mail filled with device
 * and game details. A missing handler is caught and logged, or shown as an error notification for
 * the e-mail case.
 */
package com.torromex.rupee.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.helpers.TreeHelperDbj;
import com.torromex.rupee.model.Manager;

import java.util.List;
import java.util.Locale;

public class PlatformConnector {
	// open app by url or by app store
	public static void openApp(Activity activity, String constStoreUrl, String constUrlScheme) {
		// The store page opens whenever no activity resolves the scheme, including when the scheme
		// is null or empty.
		if(!tryOpenByUrlScheme(activity, constUrlScheme)){
			openStore(activity, constStoreUrl);
		}
	}

	private static boolean tryOpenByUrlScheme(Activity activity, String constUrlScheme) {
		if((constUrlScheme == null) || constUrlScheme.isEmpty()){
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(constUrlScheme));
		// The VIEW query only identifies the target app. That app is then started through its
		// first matching activity with a MAIN/LAUNCHER intent in a new task, so the URI itself is
		// not delivered.
		List<ResolveInfo> flowIntentList = activity.getPackageManager().queryIntentActivities(intent,0);
		if(flowIntentList.isEmpty()) {
			return false;
		}else {
			ActivityInfo activityInfo = flowIntentList.get(0).activityInfo;
			ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			launchIntent.setComponent(component);
			activity.startActivity(launchIntent);
			return true;
		}
	}

	// open store page
	private static void openStore(Activity activity, String constStoreUrl) {
		// ActivityNotFoundException is caught, so a device without a handler for the store URL
		// does not crash the caller.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(constStoreUrl)));
		} catch (ActivityNotFoundException anfe) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(constStoreUrl)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	// open url in browser
	public static void openUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}
	}

	// open dialog to send email to developer
	public static void sendEmail(Activity activity) {
		Intent i = new Intent(Intent.ACTION_SENDTO);

		// The mailto URI carries the developer address from the game defaults, and the subject
		// string embeds the player id.
		i.setData(Uri.fromParts("mailto", Manager.getGameDefaults().getDeveloperEmail(), null));

		i.putExtra(Intent.EXTRA_SUBJECT, ClickerCoreApplication.getContext().getString(R.string.statistics_to_developers_subject, Manager.getGeneralState().getPlayerId()));
		// Body placeholders are filled in order: service app version, a fixed version label, "API"
		// plus SDK_INT, device model, screen info, player id and the TreeHelperDbj flag.
		i.putExtra(Intent.EXTRA_TEXT, ClickerCoreApplication.getContext().getString(
				R.string.ratemyapp_review_body,
				Manager.getGameDefaults().getServiceAppVersion(),
				String.format("%s (%s)", "2.4.4", 62),
				String.format(Locale.getDefault(), "API%d", (Build.VERSION.SDK_INT)),
				Build.MODEL,
				getScreenInfo(activity),
				Manager.getGeneralState().getPlayerId(),
				Boolean.toString(TreeHelperDbj.isJellyBrean())));
		try {
			activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			// NotificatorViewController must already be initialized, or getInstance returns null
			// here.
			NotificatorViewController.getInstance().showNotification(ClickerCoreApplication.getContext().getString(R.string.common_error_wrong), true);
		}
	}

	// display size and density
	private static String getScreenInfo(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point pointSize = new Point();
		display.getSize(pointSize);
		DisplayMetrics metrics = ClickerCoreApplication.getContext().getResources().getDisplayMetrics();

		// For example "1080x1920 dpi480": the window's display size in pixels plus the
		// application's density.
		return String.format(Locale.getDefault(), "%dx%d dpi%d", pointSize.x, pointSize.y, metrics.densityDpi);
	}
}
