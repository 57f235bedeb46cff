/*
 * Keeps one wake-up alarm aimed at the next pending notification time. Both the alarm broadcast
 * (onReceive) and plugin start-up lead into update. update lets Notifier.sync post the entries
 * that are due, then sets the alarm for the time sync returns, or cancels it when none is left.
 * Each call builds the same request code and intent, so setting a new alarm replaces the earlier
 * one instead of adding a second.
 */
package info.belnoto.cordova_plugin.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Log.d("exante", "alarm recevied");
      // The receiver cannot reach the plugin's Notifier, so it builds its own, which loads the
      // pending list from shared preferences.
      update(context, new Notifier(context, false));
    } catch(Exception e) {
      // Logged and swallowed so a bad stored entry does not crash the broadcast.
      Log.e("exante", "AlarmReceiver.onReceive: exception " + e.toString());
    }
  }

  public static void pluginStarted(Context context, Notifier n) {
    try {
      Log.d("exante", "AlarmReceiver.pluginStarted");
      update(context, n);
    } catch(Exception e) {
      Log.e("exante", "AlarmReceiver.pluginStarted: exception " + e.toString());
    }
  }

  /**
   * Throws JSONException when an entry lacks required fields; both callers above catch it, but
   * Bindings.execute lets it reach Cordova.
   */
  public static void update(Context context, Notifier n) throws JSONException {
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    OptionalLong nextA = n.sync();
    if (nextA.isPresent()) {
      long next = nextA.getAsLong();
      Log.d("exante", "alarm scheduled at " + next);
      // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the time is the trigger.at
      // of the first entry later than now.
      alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
    } else {
      Log.d("exante", "no alarm scheduled ");
      alarmManager.cancel(pendingIntent);
    }
  } 
}
