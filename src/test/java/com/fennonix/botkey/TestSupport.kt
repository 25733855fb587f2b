/*
 * Helpers shared by the Robolectric tests. They provide a StubServer with one password account and
 * one invite, the application context, and a signed-in config. They can also fill the keyboard's
 * send queue, wait on the main looper, and dump a view tree's text.
 */
package com.fennonix.botkey

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fennonix.botkey.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val EMAIL = "ann@example.com"

fun startServer() = StubServer(accounts = mapOf(EMAIL to "secret"), invites = setOf("FRIEND")).start()

fun context(): Context = RuntimeEnvironment.getApplication()

/**
 * Logs in with the password account and builds the same kind of AgentConfig that Vault.load
 * returns.
 */
fun agentConfig(api: Api, server: StubServer) = api.login(server.address, EMAIL, "secret").let { AgentConfig(server.address, it.token, EMAIL) }

/** Queues sends as the keyboard does; the server refuses a null text. */
fun queueKeyboardSends(vararg texts: String?) {
    // putOpt leaves out a null text, so that entry has no text key; event ids follow position as
    // k0, k1 and so on.
    val sends = texts.mapIndexed { i, text -> JSONObject().put("event_id", "k$i").putOpt("text", text) }
    // Writes straight into Vault's prefs file and replaces any queue already there.
    context().getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("pending_keyboard_sends", JSONArray(sends).toString()).apply()
}

/** Runs the main looper until the condition holds. */
fun until(condition: () -> Boolean) {
    // 500 rounds of idling plus a 10 ms sleep give roughly five seconds before failing.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Walks the tree depth first, one line per TextView; Buttons and Switches are TextViews too, so
 * their labels appear.
 */
fun shownText(view: View): String = when (view) {
    is ViewGroup -> (0 until view.childCount).joinToString("\n") { shownText(view.getChildAt(it)) }
    is TextView -> view.text.toString()
    else -> ""
}
