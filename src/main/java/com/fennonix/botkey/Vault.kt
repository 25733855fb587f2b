/*
 * Keeps the signed-in server, token and email, the history switch and the keyboard's send queue in
 * one private SharedPreferences file named vault. Each call reads fresh, so callers such as
 * MainActivity reload rather than cache. Writes use apply, which updates the in-memory values at
 * once and saves to disk later.
 */
package com.fennonix.botkey

import android.content.Context
import org.json.JSONArray

/** The app's state in SharedPreferences; the keyboard queues its sends under "pending_keyboard_sends". */
object Vault {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun load(ctx: Context): AgentConfig? {
        val prefs = prefs(ctx)
        // A missing server or token means signed out and gives null; the email alone may be null.
        return AgentConfig(prefs.getString("server", null) ?: return null, prefs.getString("token", null) ?: return null, prefs.getString("email", null))
    }

    fun save(ctx: Context, server: String, session: Session) {
        prefs(ctx).edit().putString("server", server).putString("token", session.token)
            .putString("email", session.account.email).apply()
    }

    fun forget(ctx: Context) {
        // Only the sign-in keys are removed; the history switch and queued sends outlive sign-out.
        prefs(ctx).edit().remove("server").remove("token").remove("email").apply()
    }

    fun messageHistoryEnabled(ctx: Context) = prefs(ctx).getBoolean("message_history", false)

    fun setMessageHistoryEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("message_history", enabled).apply()
    }

    /**
     * An absent queue reads as an empty array.
     */
    fun pendingKeyboardSends(ctx: Context) = JSONArray(prefs(ctx).getString("pending_keyboard_sends", "[]"))

    fun removeKeyboardSend(ctx: Context, eventId: String) {
        val pending = pendingKeyboardSends(ctx)
        (0 until pending.length()).firstOrNull { pending.getJSONObject(it).getString("event_id") == eventId }?.let(pending::remove)
        prefs(ctx).edit().putString("pending_keyboard_sends", pending.toString()).apply()
    }
}
