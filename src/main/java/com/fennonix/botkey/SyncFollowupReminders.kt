package com.fennonix.botkey

// Reminder sync failures are ignored.
suspend fun syncFollowupReminders(activity: MainActivity, cfg: AgentConfig) {
    // Performs the same ReminderNotifier.sync call as syncCalendarReminders.
    try {
        ReminderNotifier.sync(activity, cfg, activity.api)
    } catch (e: Exception) {
    }
}
