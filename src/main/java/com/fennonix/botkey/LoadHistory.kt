/*
 * Fetches history off the main thread and hands it to the activity, falling back to an empty array
 * and an error message on failure.
 */
package com.fennonix.botkey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun loadHistory(activity: MainActivity, request: Int, cfg: AgentConfig, type: String, query: String, day: String) {
    val result = withContext(Dispatchers.IO) { runCatching { activity.api.history(cfg, type, query, day) } }
    // The result is discarded if a newer request has started or the saved token has changed, so
    // stale data never replaces the current state.
    if (request != activity.historyRequest || Vault.load(activity)?.token != cfg.token) return
    activity.historyLoading = false
    result.onSuccess { activity.historyItems = it }
        .onFailure {
            activity.historyItems = JSONArray()
            activity.message = it.message ?: "Could not load history"
        }
    activity.render()
}
