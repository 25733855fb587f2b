/*
 * Fetches one month's activity calendar off the main thread, then stores the days, or an empty
 * array and a message on failure, and re-renders.
 */
package com.fennonix.botkey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun loadHistoryDays(activity: MainActivity, request: Int, cfg: AgentConfig, month: String) {
    val result = withContext(Dispatchers.IO) { runCatching { activity.api.historyCalendar(cfg, month) } }
    // The result is ignored unless this request is still the latest, the token is unchanged and
    // the displayed month still equals month.
    if (request != activity.historyDaysRequest || Vault.load(activity)?.token != cfg.token || activity.historyMonth.toString() != month) return
    activity.historyDaysLoading = false
    result.onSuccess { activity.historyDays = it }
        .onFailure {
            activity.historyDays = JSONArray()
            activity.message = it.message ?: "Could not load activity calendar"
        }
    activity.render()
}
