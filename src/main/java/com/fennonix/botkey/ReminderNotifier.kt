/*
 * Turns upcoming reminders into alarms, and alarms into notifications. sync fetches the list on
 * the IO dispatcher and sets one RTC_WAKEUP alarm per item, whose broadcast carries the item's id
 * and text. When the alarm fires, onReceive posts that text.
 */
package com.fennonix.botkey

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts a reminder's text as a notification when its alarm fires. */
class ReminderNotifier : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification on a channel that does not exist is not shown, so the channel
        // is created on first use.
        if (manager.getNotificationChannel("reminders") == null) {
            manager.createNotificationChannel(NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = Notification.Builder(context, "reminders")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Reminder")
            .setContentText(intent.getStringExtra("text"))
            .setAutoCancel(true)
            .build()
        // The id's hash serves as the notification id, so another alarm for the same reminder
        // replaces its notification rather than adding one.
        manager.notify(intent.getStringExtra("id").hashCode(), notification)
    }

    companion object {
        /** Sets an alarm for each upcoming reminder, one per id. */
        suspend fun sync(context: Context, cfg: AgentConfig, api: Api) {
            val items = withContext(Dispatchers.IO) { api.upcomingReminders(cfg) }
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.getString("id")
                val intent = Intent(context, ReminderNotifier::class.java).putExtra("id", id).putExtra("text", item.getString("text"))
                // With the id's hash as the request code and FLAG_UPDATE_CURRENT, a later sync
                // gets the same PendingIntent with fresh extras, and set then replaces the earlier
                // alarm instead of adding a second.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                // Instant.parse needs an ISO instant ending in Z or an offset, and throws
                // otherwise.
                alarms.set(AlarmManager.RTC_WAKEUP, Instant.parse(item.getString("at")).toEpochMilli(), PendingIntent.getBroadcast(context, id.hashCode(), intent, flags))
            }
        }
    }
}
