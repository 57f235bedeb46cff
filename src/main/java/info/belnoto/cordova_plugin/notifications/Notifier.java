/*
 * Holds the scheduled notifications as a JSON array, mirrors it in shared preferences, and posts
 * each entry once its trigger time arrives. set changes the list in memory only. sync takes the
 * list from memory or storage and lets issueBefore pop due entries off the front; each is posted
 * under a fresh id. sync then stores what remains and returns the first future trigger time.
 * savedLastNotifications records whether memory matches storage, and decides both when
 * getNotifications reloads and when sync writes. Channels are created lazily and remembered per
 * id.
 */
package info.belnoto.cordova_plugin.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Notifier {
  private static final String CHANNEL_ID = "moon";
  private static final String CHANNEL_TITLE = "Lunar events";
  public static final String SHARED_PREF_DB = "exante.notifications";
  /**
   * Preferences key that holds the pending list as JSON text.
   */
  public static final String SHARED_PREF_KEY = "json_v0";
  /**
   * Preferences key for the next notification id, so ids keep rising across instances and restarts
   * instead of replacing earlier posted notifications.
   */
  public static final String SHARED_PREF_NEXT_ID = "next_id";
  private Context context;
  private NotificationManager notificationManager;
  private SharedPreferences preferences;
  /**
   * True while _lastNotifications matches storage; false after set until sync writes it.
   */
  private boolean savedLastNotifications = false;
  private JSONArray _lastNotifications;
  private Collection<String> channels;
  /**
   * The app's generated drawable class, found by reflection; it stays null if the lookup fails,
   * and getIcon then uses a system icon.
   */
  private Class<?> drawableClass;
  private boolean plugin;

  public Notifier(Context context, boolean plugin) {
    this.context = context;
    this.plugin = plugin;
    if (!supportsNotifications()) {
      return;
    }
    this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    this.preferences = context.getSharedPreferences(SHARED_PREF_DB, Context.MODE_PRIVATE);
    this.channels = new HashSet<String>();
    try {
      // Found from the package name, so icons resolve only when the app's R class sits in that
      // package.
      this.drawableClass = Class.forName(context.getPackageName() + ".R$drawable");
    } catch(Exception e) {
    }
  }

  public JSONArray getNotifications() throws JSONException {
    if (!supportsNotifications()) {
      return new JSONArray();
    }
    // Read again while it equals the stored copy: AlarmReceiver's own Notifier may have posted
    // entries and stored the shorter list since.
    if (this._lastNotifications == null || this.savedLastNotifications) {
      // Falls back to an empty list when nothing has been stored yet.
      this._lastNotifications = new JSONArray(this.preferences.getString(SHARED_PREF_KEY, "[]"));
      this.savedLastNotifications = true;
    }
    return this._lastNotifications;
  }

  public void set(JSONArray notifications) {
    // The array is kept by reference, and issueBefore later shrinks it in place.
    this._lastNotifications = notifications;
    this.savedLastNotifications = false;
  }

  public void createChannel(String channelId, String channelTitle) {
    if (!supportsChannels()) {
      return;
    }
    // Skips ids this instance has already registered.
    if (this.channels.contains(channelId)) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    AudioAttributes.Builder builder = new AudioAttributes.Builder();
    builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
    // The channel sound uses the default notification tone, flagged as an event notification.
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), builder.build());
    this.notificationManager.createNotificationChannel(channel);
    this.channels.add(channelId);
  }

  public OptionalLong sync() throws JSONException {
    if (!supportsNotifications()) {
      return OptionalLong.empty();
    }
    JSONArray notifications = getNotifications();
    // Captured before issueBefore runs, so a list that came from set is written even when nothing
    // was due.
    boolean shouldPersist = !this.savedLastNotifications;
    // notifications older than 12 hours are dropped without being shown
    int globalTimeWindow = 1000 * 60 * 60 * 12;
    long now = System.currentTimeMillis();
    int prevLen = notifications.length();
    // Posts entries due between now minus 12h and now and drops older ones, shrinking the list in
    // place. For example, at now=100h an entry at 95h is posted, one at 80h is dropped, and one at
    // 101h ends the loop and is returned.
    OptionalLong next = issueBefore(now - globalTimeWindow, now, notifications);
    // Writes when the list came from set or when entries were removed; otherwise storage already
    // matches.
    if (shouldPersist || (prevLen != notifications.length())) {
      SharedPreferences.Editor editor = this.preferences.edit();
      editor.putString(SHARED_PREF_KEY, notifications.toString());
      editor.apply();
      this.savedLastNotifications = true;
    }
    return next;
  }

  public void cancelAll() {
    if (!supportsNotifications()) {
      return;
    }
    this.notificationManager.cancelAll();
  }

  private OptionalLong issueBefore(long start, long cutOff, JSONArray array) throws JSONException {
    int nextId = 0;
    try {
      // Only the head is examined, so the list must be sorted; an early entry stuck behind a later
      // one waits until the later one is due.
      while (array.length() > 0) {
        JSONObject object = array.getJSONObject(0);
        // A missing trigger or at throws before removal, so that entry stays at the head and fails
        // again on every sync.
        long at = object.getJSONObject("trigger").getLong("at");
        if (at > cutOff) {
          return OptionalLong.of(at);
        }
        // Removed before being posted or skipped, so each due entry is handled once.
        array.remove(0);
        if (at < start) {
          continue;
        }
        // The id counter is read only when the first entry is posted, starting at 65536 if none is
        // stored; 0 also tells the finally block that nothing was posted.
        if (nextId == 0) {
          nextId = this.preferences.getInt(SHARED_PREF_NEXT_ID, 65536);
        }
        String title = object.getString("title");
        String text = object.getString("text");
        String channelId = object.optString("channelId", CHANNEL_ID);
        int smallIcon = getIcon(object.getString("smallIcon"));
        if (!this.channels.contains(channelId)) {
          // The title falls back to CHANNEL_TITLE for the default channel, otherwise to the
          // channel id.
          createChannel(channelId, object.optString("channelTitle", CHANNEL_ID.equals(channelId) ? CHANNEL_TITLE : channelId));
        }
        addNotification(nextId++, channelId, title, text, smallIcon, at);
      }
      return OptionalLong.empty();
    } finally {
      // Runs even when an exception escapes, so ids already used are not handed out again.
      if (nextId != 0) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(SHARED_PREF_NEXT_ID, nextId);
        editor.apply();
      }
    }
  }

  private final void addNotification(int messageId, String channelId, String title, String message, int smallIcon, long at) {
    Notification.Builder builder;
    if (supportsChannels()) {
      // From API 26 a notification must name a channel.
      builder = new Notification.Builder(this.context, channelId);
    } else {
      builder = new Notification.Builder(this.context);
    }
    // setShowWhen(false) hides the time shown, while setWhen still records the trigger time.
    builder
      .setPriority(Notification.PRIORITY_DEFAULT)
      .setCategory(Notification.CATEGORY_EVENT)
      .setShowWhen(false)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(message)
      .setWhen(at);
    this.notificationManager.notify(messageId, builder.build());
  }

  /**
   * Drops the directory and the last extension: "res/icon/moon.png" gives "moon", "a.b.c" gives
   * "a.b".
   */
  private static final String getBaseName(String path) {
    String name = path;
    if (name.contains("/")) {
      name = name.substring(path.lastIndexOf('/') + 1);
    }
    if (name.contains(".")) {
      name = name.substring(0, name.lastIndexOf('.'));
    }
    return name;
  }

  private final int getIcon(String icon) {
    if (this.drawableClass == null) {
      return android.R.drawable.ic_popup_reminder;
    }
    try {
      // Reads the static int field named after the icon's base name; any failure, such as no
      // matching field, falls back to the system reminder icon.
      return (Integer) this.drawableClass.getDeclaredField(getBaseName(icon)).get(Integer.class);
    } catch (Exception e) {
    }
    return android.R.drawable.ic_popup_reminder;
  }

  public boolean areNotificationsEnabled() {
    return this.notificationManager.areNotificationsEnabled();
  }

  public static final boolean supportsChannels() {
    // Notification channels exist only from API level 26.
    return Build.VERSION.SDK_INT >= 26;
  }

  public static final boolean supportsNotifications() {
    return true;
  }
}
