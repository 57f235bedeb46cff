package com.pelnoria.lunasolaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: `mvn -q test -Dtest=RunApp -Dcalls=FILE` starts MainActivity on Robolectric and runs
 * the lines of FILE, each one of
 *   SERVICE ACTION ARGS   a call through Cordova's bridge, ARGS a JSON array (default []);
 *   wait MILLIS           the clock moves on, and an alarm then due fires through its PendingIntent;
 *   answer granted|denied the user's answer to the pending permission request.
 * After each line it prints the messages that the page receives; after the last, what the device
 * shows: the notifications, the next alarm and the activities that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void run() throws Exception {
    ShadowAlarmManager.setAutoSchedule(true);
    Page page = new Page();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String[] words = line.trim().split("\\s+", 3);
      List<String> messages;
      if (line.isBlank()) {
        continue;
      } else if (words[0].equals("wait")) {
        ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
        messages = page.received();
      } else if (words[0].equals("answer")) {
        page.answer(words[1].equals("granted"));
        messages = page.received();
      } else {
        messages = page.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
      }
      System.out.println("> " + line.trim());
      messages.forEach(message -> System.out.println("  " + message));
    }

    Application app = page.activity.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
      Notification n = shown.getNotification();
      System.out.println("notification " + shown.getId() + " channel " + n.getChannelId() + ": "
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " (small icon " + n.getSmallIcon().getResId() + ")");
    }
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    System.out.println("next alarm: " + (alarm == null ? "none" : alarm.getTriggerAtMs()));
    LinkedList<String> started = new LinkedList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      started.addFirst("activity started: " + intent.getAction() + " " + intent.getData());
    }
    started.forEach(System.out::println);
  }
}
