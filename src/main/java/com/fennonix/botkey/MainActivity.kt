/*
 * Runs the app's only screen: a sign-in form while Vault holds no session, and a browser of the
 * account's history once it does. All screen state lives in the activity's fields. render() throws
 * away every view and rebuilds the screen from them, so each handler changes fields and then
 * renders, directly or through loadDays and loadEntries. Network work runs in MainScope coroutines
 * through top-level helpers that are handed the activity. Signing in saves the session and calls
 * start, which loads days and entries and syncs queued keyboard sends and reminders.
 */
package com.fennonix.botkey

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class MainActivity : Activity() {
    val api = Api(Build.MODEL)
    var message: String? = null
    var inviteTicket: String? = null
    /**
     * Bumped by every loadEntries call and sent along with it, so an answer for an older number
     * can be told from the latest; MainActivityTest expects such answers to be dropped.
     */
    var historyRequest = 0
    var historyLoading = false
    var historyItems = JSONArray()
    /**
     * The same request numbering, kept separately for the day list.
     */
    var historyDaysRequest = 0
    var historyDaysLoading = false
    var historyDays = JSONArray()
    /**
     * The month whose days are listed, taken in UTC like historyDay; showMonth steps it.
     */
    var historyMonth: YearMonth = YearMonth.now(ZoneOffset.UTC)
    /**
     * ISO day string whose entries are listed; a day button replaces it.
     */
    private var historyDay = LocalDate.now(ZoneOffset.UTC).toString()
    private var historyType = "all"
    private val scope = MainScope()

    /**
     * Every screen is built inside this one vertical layout, which render empties and refills.
     */
    private val root by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) } }
    val serverField by lazy { field("Server").apply { setText(BuildConfig.DEFAULT_SERVER) } }
    val emailField by lazy { field("Email") }
    val passwordField by lazy {
        field("Password").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    }
    /**
     * The three fields are read when clicked, not when the button is built; on success signedIn
     * stores the session.
     */
    val signInButton by lazy {
        button("Sign in") {
            val (server, email, password) = listOf(serverField, emailField, passwordField).map { it.text.toString() }
            request({ api.login(server, email, password) }) { signedIn(server, it) }
        }
    }
    val inviteField by lazy { field("Invite code") }
    /**
     * Sends the invite ticket left by a failed sign-in together with the typed code.
     */
    val joinButton by lazy {
        button("Join with invite") {
            val (server, ticket, code) = listOf(serverField.text, inviteTicket, inviteField.text).map { it.toString() }
            request({ api.completeSocial(server, ticket, code) }) { signedIn(server, it) }
        }
    }
    val searchField by lazy { field("Search") }
    val historySwitch by lazy {
        Switch(this).apply {
            text = "Keep keyboard message history"
            isChecked = Vault.messageHistoryEnabled(context)
            // The choice is stored in Vault, and turning it on while signed in runs sync at once;
            // MainActivityTest relies on this to send keyboard messages queued while history was
            // off.
            setOnCheckedChangeListener { _, on ->
                Vault.setMessageHistoryEnabled(context, on)
                if (on) Vault.load(context)?.let(::sync)
            }
        }
    }
    val signOutButton by lazy { button("Sign out") { signOut() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(this).apply { addView(root) })
        // From API 33 posting notifications needs a runtime permission; the answer is not waited
        // for.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        val cfg = Vault.load(this)
        if (cfg != null) start(cfg) else render()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun render() {
        // The lazy views are reused on every render, and removing all views first detaches them,
        // since addView throws for a view that already has a parent.
        root.removeAllViews()
        val cfg = Vault.load(this)
        if (cfg == null) {
            show(serverField, emailField, passwordField, signInButton)
            if (inviteTicket != null) show(inviteField, joinButton)
        } else {
            show(text(cfg.email.orEmpty()), row(button("<") { showMonth(-1) }, text("$historyMonth"), button(">") { showMonth(1) }))
            for (i in 0 until historyDays.length()) {
                val day = historyDays.getJSONObject(i).getString("day")
                // Each day object carries day and count, giving labels such as "<day> (3)";
                // tapping one sets historyDay and reloads that day's entries.
                show(button("$day (${historyDays.getJSONObject(i).getInt("count")})") { historyDay = day; loadEntries() })
            }
            // The button of the type in use is disabled, which marks the active filter.
            val types = listOf("all", "ask", "keyboard").map { type -> button(type) { historyType = type; loadEntries() }.apply { isEnabled = type != historyType } }
            show(row(*types.toTypedArray()), searchField, button("Search") { loadEntries() }, text("Entries of $historyDay"))
            if (historyLoading || historyDaysLoading) show(text("Loading…"))
            for (i in 0 until historyItems.length()) {
                val entry = historyItems.getJSONObject(i)
                show(text("${entry.optString("type")}: ${entry.optString("text")}"))
            }
            show(historySwitch, signOutButton)
        }
        // Any message is shown last, whether signed in or not.
        message?.let { show(text(it)) }
    }

    private fun signedIn(server: String, session: Any) {
        // The cast holds only when the work given to request returned a Session, as login and
        // completeSocial do here.
        Vault.save(this, server, session as Session)
        inviteTicket = null
        message = null
        // Reloads from Vault, so the screen works from exactly what was saved.
        start(Vault.load(this)!!)
    }

    private fun start(cfg: AgentConfig) {
        loadDays()
        loadEntries()
        sync(cfg)
    }

    private fun sync(cfg: AgentConfig) {
        // The flush runs on the IO dispatcher; the two reminder syncs start only after it returns,
        // on the main scope.
        scope.launch {
            withContext(Dispatchers.IO) { api.flushKeyboardMessages(this@MainActivity, cfg) }
            syncCalendarReminders(this@MainActivity, cfg)
            syncFollowupReminders(this@MainActivity, cfg)
        }
    }

    private fun showMonth(step: Long) {
        // step is -1 or 1; plusMonths rolls the year, so -1 from January gives December of the
        // year before.
        historyMonth = historyMonth.plusMonths(step)
        // Clears the old month's days so they do not show under the new month while it loads.
        historyDays = JSONArray()
        loadDays()
    }

    private fun loadDays() {
        val cfg = Vault.load(this) ?: return
        // The request number and month are fixed now, so later clicks cannot change what this
        // launch asks for.
        val (request, month) = ++historyDaysRequest to "$historyMonth"
        historyDaysLoading = true
        scope.launch { loadHistoryDays(this@MainActivity, request, cfg, month) }
        render()
    }

    private fun loadEntries() {
        val cfg = Vault.load(this) ?: return
        // The search text is read now; typing after the load starts has no effect on it.
        val (request, type, query) = Triple(++historyRequest, historyType, searchField.text.toString())
        val day = historyDay
        historyLoading = true
        scope.launch { loadHistory(this@MainActivity, request, cfg, type, query, day) }
        render()
    }

    private fun signOut() {
        val cfg = Vault.load(this) ?: return
        // Forgetting first makes the render below show the sign-in form at once; the config read
        // above still lets the server end this session, and that call's result is ignored.
        Vault.forget(this)
        historyItems = JSONArray()
        historyDays = JSONArray()
        message = null
        request({ api.signOut(cfg) }) { }
        render()
    }

    /**
     * Runs work through ioRequest on the activity's scope, so onDestroy's cancel stops it;
     * MainActivityTest shows a failure's text landing in message.
     */
    private fun request(work: () -> Any, then: (Any) -> Unit) {
        scope.launch { ioRequest(this@MainActivity, work, then) }
    }

    private fun field(hint: String) = EditText(this).apply { this.hint = hint; setSingleLine() }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    private fun text(value: String) = TextView(this).apply { text = value }

    /**
     * A LinearLayout is horizontal by default, so the views sit side by side.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach(::addView) }

    private fun show(vararg views: View) = views.forEach(root::addView)
}
