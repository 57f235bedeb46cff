/*
 * Drives the Notifications service through Page and checks what Robolectric's notification and
 * alarm managers then hold: entries already due show at once, the next later one arms an alarm,
 * and moving the main looper's clock fires it. shown reads a notification back as
 * title/text/channel/icon resource, so one string compares all four. Each Page numbers its
 * callbacks from 1 across all services, so expected ids count every earlier exec of that test.
 */
package com.pelnoria.lunasolaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private static final long HOUR = 60 * 60 * 1000;
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

  @Before
  public void alarmsFireWhenDue() {
    // With auto-schedule on, the shadow alarm manager fires an alarm's PendingIntent once the main
    // looper's clock reaches its trigger time, which the idleMainLooper calls below rely on.
    ShadowAlarmManager.setAutoSchedule(true);
  }

  /**
   * more is pasted raw before the closing brace, so it must be empty or start with a comma; at is
   * the trigger time in milliseconds.
   */
  private static String entry(String title, String icon, long at, String more) {
    return "{\"title\":\"" + title + "\",\"text\":\"" + title + " text\",\"smallIcon\":\"" + icon + "\",\"trigger\":{\"at\":" + at + "}" + more + "}";
  }

  /** The notification shown with this id: title, text, channel and small icon. */
  private String shown(int id) {
    for (StatusBarNotification shown : notifications.getActiveNotifications()) {
      Notification n = shown.getNotification();
      if (shown.getId() == id) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
            + "/" + n.getChannelId() + "/" + n.getSmallIcon().getResId();
      }
    }
    return null;
  }

  @Test
  public void scheduleShowsWhatIsDueAndTheAlarmShowsTheRest() throws Exception {
    Page page = new Page();
    String later = entry("New moon", "icon.png", HOUR, ",\"channelId\":\"phases\"");
    // The first entry is already due and shows at once with id 65536; the second, an hour ahead,
    // only arms the alarm.
    assertEquals(List.of("S01 Notifications1 sOK"),
        page.exec("Notifications", "schedule", "[" + entry("Full moon", "icons/icon.png", 0, "") + "," + later + "]"));
    assertEquals(1, notifications.getActiveNotifications().length);
    // The icon path icons/icon.png still resolves to R.drawable.icon, and with no channelId the
    // moon channel, named Lunar events, is used.
    assertEquals("Full moon/Full moon text/moon/" + R.drawable.icon, shown(65536));
    assertEquals("Lunar events", notifications.getNotificationChannel("moon").getName());
    assertEquals(HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    // getNotifications gives back only the entries not yet shown, in the JSON text that schedule
    // received.
    assertEquals(List.of("S01 Notifications2 [" + later + "]"), page.exec("Notifications", "getNotifications", "[]"));

    // Moving the clock an hour fires the alarm, which shows New moon with the next id, 65537, on a
    // channel created with phases as both id and name; nothing is left to arm.
    ShadowLooper.idleMainLooper(HOUR, TimeUnit.MILLISECONDS);
    assertEquals(2, notifications.getActiveNotifications().length);
    assertEquals("New moon/New moon text/phases/" + R.drawable.icon, shown(65537));
    assertEquals("phases", notifications.getNotificationChannel("phases").getName());
    assertNull(alarms.peekNextScheduledAlarm());
    assertEquals(List.of("S01 Notifications3 []"), page.exec("Notifications", "getNotifications", "[]"));
  }

  @Test
  public void entriesOverTwelveHoursOldAreDroppedAndUnknownIconsFallBack() throws Exception {
    // The clock moves 13 hours before the activity starts: Old, at 0, is then over twelve hours
    // old and dropped, while Late, at 2 hours, is 11 hours old, so it shows and takes the first
    // id.
    ShadowLooper.idleMainLooper(13 * HOUR, TimeUnit.MILLISECONDS);
    Page page = new Page();
    page.exec("Notifications", "schedule", "[" + entry("Old", "icon.png", 0, "") + "," + entry("Late", "comet.png", 2 * HOUR, "") + "]");
    assertEquals(1, notifications.getActiveNotifications().length);
    // comet.png names no drawable, so the small icon falls back to the system ic_popup_reminder.
    assertEquals("Late/Late text/moon/" + android.R.drawable.ic_popup_reminder, shown(65536));
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void startShowsWhatIsDueInTheStoredListAndArmsTheAlarm() throws Exception {
    // commit writes the stored list synchronously, so it is in place when new Page starts the
    // activity.
    context.getSharedPreferences("exante.notifications", Context.MODE_PRIVATE).edit()
        .putString("json_v0", "[" + entry("Eclipse", "icon.png", 0, "") + "," + entry("Dawn", "icon.png", HOUR, "") + "]").commit();
    new Page();
    assertEquals(1, notifications.getActiveNotifications().length);
    assertEquals("Eclipse/Eclipse text/moon/" + R.drawable.icon, shown(65536));
    assertEquals(HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void channelsStateAndCancelAll() throws Exception {
    Page page = new Page();
    assertEquals(List.of("S01 Notifications1 t"), page.exec("Notifications", "getEnabled", "[]"));
    assertEquals(List.of("S01 Notifications2 t"), page.exec("Notifications", "supportsChannels", "[]"));
    assertEquals(List.of("S01 Notifications3 sOK"), page.exec("Notifications", "createChannel", "[\"comets\", \"Comets\"]"));
    assertEquals("Comets", notifications.getNotificationChannel("comets").getName());
    page.exec("Notifications", "schedule", "[" + entry("Full moon", "icon.png", 0, "") + "]");
    // schedule above took Notifications4, so cancelAll answers as Notifications5.
    assertEquals(List.of("S01 Notifications5 sOK"), page.exec("Notifications", "cancelAll", "[]"));
    assertEquals(0, notifications.getActiveNotifications().length);
  }
}
