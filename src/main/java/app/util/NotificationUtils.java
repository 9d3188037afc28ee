/*
 * Builds and posts the app's status-bar notices: an update prompt that opens the store listing, a
 * sync failure notice that opens wireless settings, a rate-limited permissions notice that opens
 * MainActivity, and the sync foreground notification. Each public notify method gathers its
 * strings and a PendingIntent and hands them to postNotification, which registers the alerts
 * channel on API 26 and later and posts under a fixed ID. The permissions notice stores the time
 * it last passed its check in a private SharedPreferences file, so it fires at most once per 24
 * hours of device clock.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import app.controller.MainActivity;

import si.meldalio.rokovnik.R;

public class NotificationUtils {
	/**
	 * These IDs are fixed, so posting the same kind again replaces the shown notification.
	 * cancelSyncFailed depends on SYNC_FAILED_ID staying distinct. The sync service's foreground
	 * notification has id 1, and it goes with the service, so no notice here may use 1.
	 */
	private static final int UPDATE_REQUIRED_ID = 4;
	private static final int SYNC_FAILED_ID = 2;
	private static final int PERMISSIONS_DENIED_ID = 3;
	
	/**
	 * 24 hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it
	 * is widened to long.
	 */
	private static final long MIN_PERMISSION_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 24; //24 ur.
	
	/**
	 * Channel ID used by every notification built here, the foreground one included.
	 */
	public static final String NOTIFICATION_CHANNEL_ALERTS = "notification_channel_alerts";
	
	private static final String LAST_PERMISSION_NOTIFICATION_KEY = "last_permission_notification";
	private static final String SETTINGS_FILE = "notification_settings";

	/**
	 * Registers the alerts channel first, because on API 26 and later a notification whose channel
	 * does not exist is not shown. The notification is only built here, not posted. The cast needs
	 * app_icon_launcher to resolve to a bitmap drawable.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public static Notification createSyncForegroundNotification(Context context) {
		NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifMgr != null) {
			notifMgr.createNotificationChannel(createAlertsNotificationChannel(context));
		}

		String title = context.getString(R.string.sync_foreground_notification_title);
		String text = context.getString(R.string.sync_foreground_notification_message);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ALERTS);
		builder.setContentTitle(title)
				.setContentText(text)
				.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.app_icon_launcher)).getBitmap())
				.setSmallIcon(R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		return builder.build();
	}

	/**
	 * Only creates the channel object at default importance; nothing is registered until it
	 * reaches createNotificationChannel, which both callers do on every post.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static NotificationChannel createAlertsNotificationChannel(Context context) {
		String name = context.getString(R.string.notification_channel_alerts);
		NotificationChannel channel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ALERTS,
				name,
				NotificationManager.IMPORTANCE_DEFAULT
		);

		return channel;
	}
	
	public static void notifyUpdateNeeded(Context context) {
		Intent intent = getMarketIntent(context);
		
		// Tapping the notice opens the store page from getMarketIntent; FLAG_IMMUTABLE keeps the
		// wrapped intent fixed.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		String notificationScrollText = context.getString(R.string.rest_update_notification_scroll_text);
		
		postNotification(context,
				context.getString(R.string.rest_update_notification_title_text),
				context.getString(R.string.rest_update_notification_description_text), notificationScrollText,
				pendingIntent,
				UPDATE_REQUIRED_ID
		);
	}
	
	public static void notifySyncFailed(Context context, boolean isAirplaneModeOn) {
		String sessionFailedString = context.getString(R.string.sync_event_session_failed);
		String appName = context.getString(R.string.app_name);
		String notifText = context.getString(R.string.sync_persistent_error);
		
		Intent settingsIntent = isAirplaneModeOn ? new Intent(Settings.ACTION_WIRELESS_SETTINGS) : new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
		
		// The title is "<app_name> : <sync_event_session_failed>", and the failure text alone
		// doubles as the ticker.
		postNotification(context, appName + " : " + sessionFailedString, notifText, sessionFailedString, pendingIntent, SYNC_FAILED_ID);
	}
	
	public static void tryNotifyPermissionsDenied(Context context)  {
		// Passing the check also records the current time, so the window restarts as soon as the
		// check passes, before the notice is built.
		if (shouldNotifyPermissionsDenied(context)) {
			String scrollText = context.getString(R.string.permissions_required_notification_text);
			String title = context.getString(R.string.permissions_required_notification_title);
			String text = context.getString(R.string.permissions_required_notification_text);
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("started.from.notification.extra", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			
			postNotification(context, title, text, scrollText, pendingIntent, PERMISSIONS_DENIED_ID);				
		}
	}
	
	/**
	 * 
	 * @param context
	 * @return <code>true</code> if permission properties notification should be posted.
	 */
	private static boolean shouldNotifyPermissionsDenied(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		// With no stored time the default 0 makes delta the whole epoch time, so the first call
		// always passes.
		long last = prefs.getLong(LAST_PERMISSION_NOTIFICATION_KEY, 0);
		long delta = System.currentTimeMillis() - last;
		// Strictly greater: a call exactly 86,400,000 ms after the last one still returns false.
		if (delta > MIN_PERMISSION_NOTIFICATION_INTERVAL) {
			// commit writes synchronously, so the new time is stored before true is returned.
			prefs.edit().putLong(LAST_PERMISSION_NOTIFICATION_KEY, System.currentTimeMillis()).commit();
			return true;
		}
		
		return false;
	}
	
	public static void cancelSyncFailed(Context context) {
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(SYNC_FAILED_ID);
	}
	
	/**
	 * ticketText becomes the ticker text; when no NotificationManager is available the notice is
	 * dropped without error.
	 */
	private static void postNotification(Context context, String title, String text, String ticketText, PendingIntent pendingIntent, int notificationId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		// 26 is API O, the first level with channels; on older releases NotificationCompat ignores
		// the builder's channel ID.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(createAlertsNotificationChannel(context));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ALERTS);
		builder = builder.setAutoCancel(true)
				.setTicker(ticketText)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.app_icon)).getBitmap())
		;

		manager.notify(notificationId, builder.build());
	}
	
	private static Intent getMarketIntent(Context context) {
		Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(marketUri);
		return intent;
	}
	
}
