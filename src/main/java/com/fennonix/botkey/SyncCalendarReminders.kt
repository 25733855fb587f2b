package com.fennonix.botkey

// Reminder sync failures are ignored.
suspend fun syncCalendarReminders(activity: MainActivity, cfg: AgentConfig) {
    try {
        // Performs the same ReminderNotifier.sync call as syncFollowupReminders.
        ReminderNotifier.sync(activity, cfg, activity.api)
    } catch (e: Exception) {
    }
}
