/*
 * Registers the app's notification channels from a JSON settings array and applies per-channel
 * user preferences to notifications being built. setup keeps the array in a static field and syncs
 * it with the system NotificationManager on Android 8.0 and later. notificationDataForChannel and
 * isChannelExists later look channels up by id in that array, so they only see configured channels
 * after setup has run; before that, notificationDataForChannel returns true and isChannelExists
 * returns false. The user preferences are read from the default SharedPreferences, under keys
 * built from the prefix, the channel id and a suffix.
 */
package com.zalvera.nativeservices.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationChannels extends SettingsDataInitializer {
	private static final String TAG = NotificationChannels.class.getSimpleName();
	/**
	 * Keys are this prefix plus channel id, a dot and a suffix, e.g.
	 * "com.zalvera.nativeservices.notifications.channels.main.disabled".
	 */
	public static final String PREFERENCES_CHANNEL_PREFIX = "com.zalvera.nativeservices.notifications.channels.";
	public static final String PREFERENCE_CHANNEL_DISABLED = "disabled";
	public static final String PREFERENCE_CHANNEL_SOUND = "sound";
	public static final String PREFERENCE_CHANNEL_VIBRATE = "vibrate";
	public static final String PREFERENCE_CHANNEL_IMPORTANCE = "importance";

	/**
	 * Stays null until setup runs.
	 */
	private static JSONArray channelsData;

	public static JSONArray getChannelsData() {
		return channelsData;
	}

	public static void setup(Context context, JSONObject settingsData) {
		if (settingsData.has("notificationChannels")) {
			channelsData = settingsData.optJSONArray("notificationChannels");
		} else {
			channelsData = new JSONArray();
		}

		// An absent or empty array falls back to one channel "main" at default importance.
		if (channelsData.length() == 0) {
			try {
				JSONObject mainChannel = new JSONObject()
						.put("id", "main")
						.put("importance", NotificationManager.IMPORTANCE_DEFAULT)
						.put("name", "Main");
				channelsData.put(mainChannel);
			} catch (JSONException e) {
				Log.e(TAG, "Json serialization error", e);
			}
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
			if (notificationManager == null) {
				return;
			}

			final ArrayList<String> channelsToKeep = new ArrayList<>();

			for (int i = 0; i < channelsData.length(); ++i) {
				JSONObject channelData = channelsData.optJSONObject(i);
				if (channelData == null) {
					continue;
				}

				String channelId = channelData.optString("id");
				// Entries with an empty id or the literal text "null" are skipped, and they are
				// not added to channelsToKeep.
				if (TextUtils.isEmpty(channelId) || "null".equals(channelId)) {
					continue;
				}

				channelsToKeep.add(channelId);

				// Clamps importance into NONE..MAX (0..5): 7 becomes 5 and -1 becomes 0.
				int importance = Math.max(NotificationManager.IMPORTANCE_NONE, Math.min(channelData.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT), NotificationManager.IMPORTANCE_MAX));
				String channelName = getStringByResourceId(context, channelData.optString("name"));
				if (TextUtils.isEmpty(channelName)) {
					channelName = context.getString(android.R.string.untitled);
				}
				// An existing channel gets only its name and importance changed; vibration and
				// lights are set only when the channel is first created.
				NotificationChannel androidChannel = notificationManager.getNotificationChannel(channelId);
				if (androidChannel == null) {
					androidChannel = new NotificationChannel(channelId, channelName, importance);
					androidChannel.enableVibration(channelData.optBoolean("vibration", true));
					androidChannel.enableLights(true);
				} else {
					androidChannel.setName(channelName);
					androidChannel.setImportance(importance);
				}
				String channelDescription = getStringByResourceId(context, channelData.optString("description"));
				androidChannel.setDescription(channelDescription);

				if (channelData.has("vibrationPattern")) {
					JSONArray vibrationPattern = channelData.optJSONArray("vibrationPattern");
					if (vibrationPattern != null && vibrationPattern.length() > 0) {
						long[] array = new long[vibrationPattern.length()];
						for (int j = 0; j < vibrationPattern.length(); j++) {
							array[j] = vibrationPattern.optLong(j);
						}
						androidChannel.setVibrationPattern(array);
					}
				}

				notificationManager.createNotificationChannel(androidChannel);
			}

			// remove cached channels
			for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
				if (!channelsToKeep.contains(channel.getId()) &&
						!"miscellaneous".equals(channel.getId()) &&
						!"support".equals(channel.getId())) {
					notificationManager.deleteNotificationChannel(channel.getId());
				}
			}
		}
	}

	/**
	 * Returns false only when the user has disabled this channel in preferences. An unknown
	 * channel id, or no data yet, returns true and leaves the builder untouched.
	 */
	public static boolean notificationDataForChannel(Context context, String channelId, Notification.Builder builder) {
		if (channelsData == null) {
			return true;
		}

		for (int i = 0; i < channelsData.length(); ++i) {
			JSONObject channelData = channelsData.optJSONObject(i);
			if (channelData == null) {
				continue;
			}

			if (channelId.equals(channelData.optString("id"))) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

				String channelPrefPrefix = PREFERENCES_CHANNEL_PREFIX + channelId + ".";
				boolean disabled = preferences.getBoolean(channelPrefPrefix + PREFERENCE_CHANNEL_DISABLED, false);
				if (disabled) {
					return false;
				}

				// With no stored value, the system default notification sound is used.
				String soundUri = preferences.getString(channelPrefPrefix + PREFERENCE_CHANNEL_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
				try {
					builder.setSound(Uri.parse(soundUri));
				} catch (Exception e) {
					Log.w(TAG, "Failed to parse sound uri property", e);
				}

				int notificationDefaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
				boolean canVibrate = context.getPackageManager()
						.checkPermission(Manifest.permission.VIBRATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
				if (canVibrate) {
					// The user preference wins; otherwise the channel's "vibration" flag is used,
					// which defaults to true.
					boolean vibrationEnabled = preferences.getBoolean(channelPrefPrefix + PREFERENCE_CHANNEL_VIBRATE,
							channelData.optBoolean("vibration", true));

					if (vibrationEnabled) {
						notificationDefaults |= Notification.DEFAULT_VIBRATE;
					}
				}

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

					// Channel importance (0..5) is mapped to a notification priority between -1 and 2
					int defaultPriority = Math.max(Notification.PRIORITY_LOW, Math.min(channelData.optInt("importance", NotificationManager.IMPORTANCE_DEFAULT) - NotificationManager.IMPORTANCE_DEFAULT, Notification.PRIORITY_MAX));
					int priority = defaultPriority;
					try {
						// The preference is stored as a string; if it won't parse, defaultPriority
						// is kept.
						priority = Integer.parseInt(preferences.getString(channelPrefPrefix + PREFERENCE_CHANNEL_IMPORTANCE, String.valueOf(defaultPriority)));
					} catch (Exception e) {
						Log.w(TAG, "Failed to parse importance property", e);
					}
					builder.setPriority(priority);

					// Low priority, or default priority at night, makes the notification silent:
					// the sound is cleared and all defaults, vibration included, are dropped.
					if (priority <= Notification.PRIORITY_LOW || (priority <= Notification.PRIORITY_DEFAULT && isNightTime())) {
						builder.setSound(null);
						notificationDefaults = 0;
					}
				}

				builder.setDefaults(notificationDefaults);

				return true;
			}
		}
		return true;
	}

	public static boolean isChannelExists(String channelId) {
		if (channelsData == null) {
			return false;
		}

		for (int i = 0; i < channelsData.length(); ++i) {
			JSONObject channelData = channelsData.optJSONObject(i);
			if (channelData == null) {
				continue;
			}
			if (channelId.equals(channelData.optString("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true from 23:00 to 9:59
	 */
	private static boolean isNightTime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= 23 || hour < 10;
	}
}
