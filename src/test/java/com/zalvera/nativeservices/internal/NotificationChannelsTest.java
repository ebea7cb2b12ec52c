/*
 * Robolectric tests for NotificationChannels. setup reads a JSON config with a
 * notificationChannels array and makes or updates channels. notificationDataForChannel fills a
 * Notification.Builder with sound, defaults and priority, and tells whether to show the
 * notification at all. Each test starts at local noon, because the tests expect default-importance
 * notifications to go silent at night. setLocalHour moves the default time zone, and tearDown puts
 * the saved zone back.
 */
package com.zalvera.nativeservices.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {
	/**
	 * The defaults the tests expect from a default-importance channel by day, before vibration is
	 * added.
	 */
	private static final int LIGHTS_AND_SOUND = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
	/**
	 * Preference keys for the "news" channel: this prefix plus "importance", "vibrate" or
	 * "disabled".
	 */
	private static final String PREFIX = NotificationChannels.PREFERENCES_CHANNEL_PREFIX + "news.";

	private Application _context;
	private NotificationManager _manager;
	private TimeZone _timeZone;

	@Before
	public void setUp() {
		_context = RuntimeEnvironment.getApplication();
		_manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		_timeZone = TimeZone.getDefault();
		// Noon local time, so the night-time silencing that
		// lowPriorityIsSilentAndDefaultPriorityIsSilentAtNight checks does not affect the other
		// tests.
		setLocalHour(12);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(_timeZone);
	}

	@Test
	public void setupCreatesTheConfiguredChannelsAndDeletesStaleOnes() throws Exception {
		// Channels that exist beforehand: the test expects "stale" to be deleted while
		// "miscellaneous" and "support" survive setup.
		for (String id : new String[] {"stale", "miscellaneous", "support"}) {
			_manager.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW));
		}

		// org.json accepts single quotes. Importances 9 and -4 lie outside Android's range and are
		// expected to clamp to IMPORTANCE_MAX and IMPORTANCE_NONE. The empty name is expected to
		// become the system "untitled" text, and the entry with no id is expected to make no
		// channel.
		NotificationChannels.setup(_context, new JSONObject("{'notificationChannels': ["
				+ "{'id': 'news', 'name': 'News', 'description': 'Daily news', 'importance': 9,"
				+ " 'vibrationPattern': [0, 100, 50]},"
				+ "{'id': 'quiet', 'name': '', 'importance': -4, 'vibration': false}, {'name': 'no id'}]}"));

		NotificationChannel news = _manager.getNotificationChannel("news");
		assertEquals("News", news.getName());
		assertEquals("Daily news", news.getDescription());
		assertEquals(NotificationManager.IMPORTANCE_MAX, news.getImportance());
		assertTrue(news.shouldShowLights());
		assertArrayEquals(new long[] {0, 100, 50}, news.getVibrationPattern());
		NotificationChannel quiet = _manager.getNotificationChannel("quiet");
		assertEquals(_context.getString(android.R.string.untitled), quiet.getName());
		assertEquals(NotificationManager.IMPORTANCE_NONE, quiet.getImportance());
		assertFalse(quiet.shouldVibrate());
		assertNull(_manager.getNotificationChannel("stale"));
		assertNotNull(_manager.getNotificationChannel("miscellaneous"));
		assertNotNull(_manager.getNotificationChannel("support"));
		// news, quiet, miscellaneous and support make four, so neither "stale" nor the id-less
		// entry counts.
		assertEquals(4, _manager.getNotificationChannels().size());
	}

	@Test
	public void setupWithNoChannelsMakesMain() throws Exception {
		// An empty list is expected to give one "main" channel of default importance.
		NotificationChannels.setup(_context, new JSONObject("{'notificationChannels': []}"));

		assertEquals(1, _manager.getNotificationChannels().size());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, _manager.getNotificationChannel("main").getImportance());
	}

	@Test
	public void setupOnlyRenamesAndReprioritisesAnExistingChannel() throws Exception {
		// Vibration is switched off beforehand, so the test can show that the config's
		// 'vibration': true does not reach an existing channel.
		NotificationChannel old = new NotificationChannel("news", "Old", NotificationManager.IMPORTANCE_LOW);
		old.enableVibration(false);
		_manager.createNotificationChannel(old);

		NotificationChannels.setup(_context, new JSONObject(
				"{'notificationChannels': [{'id': 'news', 'name': 'News', 'importance': 4, 'vibration': true}]}"));

		NotificationChannel news = _manager.getNotificationChannel("news");
		assertEquals("News", news.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, news.getImportance());
		// Name and importance update, while vibration keeps its old setting.
		assertFalse(news.shouldVibrate());
	}

	@Test
	public void notificationDataForChannelSetsSoundDefaultsAndPriority() throws Exception {
		// Importance 3 is IMPORTANCE_DEFAULT, which is expected to map to PRIORITY_DEFAULT with
		// default sound, lights and vibration at noon.
		setupNews(3);

		Notification notification = newsNotification();

		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
		assertEquals(LIGHTS_AND_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
		assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
	}

	@Test
	public void vibrateNeedsThePermission() throws Exception {
		setupNews(3);
		// Clears the package's requested permissions through Robolectric's shadow, so the app
		// seems to lack the vibrate permission and DEFAULT_VIBRATE is expected to drop out.
		shadowOf(_context.getPackageManager()).getInternalMutablePackageInfo(_context.getPackageName()).requestedPermissions = new String[0];

		assertEquals(LIGHTS_AND_SOUND, newsNotification().defaults);
	}

	@Test
	public void lowPriorityIsSilentAndDefaultPriorityIsSilentAtNight() throws Exception {
		// Importance 1 is expected to give PRIORITY_LOW with no sound and no defaults.
		setupNews(1);
		Notification low = newsNotification();
		assertEquals(Notification.PRIORITY_LOW, low.priority);
		assertNull(low.sound);
		assertEquals(0, low.defaults);

		setupNews(3);
		// 2 a.m. local: the same default-importance channel is now expected to be silent.
		setLocalHour(2);
		Notification night = newsNotification();
		assertNull(night.sound);
		assertEquals(0, night.defaults);
	}

	@Test
	public void preferencesOverrideTheChannel() throws Exception {
		setupNews(3);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		// The stored importance "2" is expected to become the priority itself, which is
		// PRIORITY_MAX's value, and vibrate false drops DEFAULT_VIBRATE. commit writes
		// synchronously, so the next read sees the values.
		preferences.edit().putString(PREFIX + "importance", "2").putBoolean(PREFIX + "vibrate", false).commit();
		Notification notification = newsNotification();
		assertEquals(Notification.PRIORITY_MAX, notification.priority);
		assertEquals(LIGHTS_AND_SOUND, notification.defaults);

		// A non-numeric importance is expected to be ignored, falling back to the channel's
		// PRIORITY_DEFAULT; the vibrate key set above is still present.
		preferences.edit().putString(PREFIX + "importance", "loud").commit();
		assertEquals(Notification.PRIORITY_DEFAULT, newsNotification().priority);

		// A disabled channel is expected to make notificationDataForChannel return false.
		preferences.edit().putBoolean(PREFIX + "disabled", true).commit();
		assertFalse(NotificationChannels.notificationDataForChannel(_context, "news", new Notification.Builder(_context, "news")));
	}

	@Test
	public void lookupReadsTheConfiguredList() throws Exception {
		setupNews(3);

		assertTrue(NotificationChannels.isChannelExists("news"));
		// The test expects no "main" entry once "news" is configured.
		assertFalse(NotificationChannels.isChannelExists("main"));
		assertEquals("news", NotificationChannels.getChannelsData().getJSONObject(0).getString("id"));
	}

	private void setupNews(int importance) throws Exception {
		NotificationChannels.setup(_context, new JSONObject(
				"{'notificationChannels': [{'id': 'news', 'name': 'News', 'importance': " + importance + "}]}"));
	}

	/**
	 * Fails the test unless the channel accepts the notification, then builds it so that its
	 * fields can be read.
	 */
	private Notification newsNotification() {
		Notification.Builder builder = new Notification.Builder(_context, "news");
		assertTrue(NotificationChannels.notificationDataForChannel(_context, "news", builder));
		return builder.build();
	}

	/** Sets the default time zone so that the local hour is the given one. */
	private static void setLocalHour(int hour) {
		// For local 2 with UTC 20, (2 - 20 + 36) % 24 - 12 = 6, which gives GMT+06:00, and 20 + 6
		// = 26, that is 2. Adding 36 keeps the sum positive before %, and the offset stays within
		// -12 to +11; "%+03d" writes the sign and two digits, as in +06 or -12.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = (hour - utcHour + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}
}
