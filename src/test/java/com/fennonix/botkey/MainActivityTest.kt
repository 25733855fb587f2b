/*
 * Drives MainActivity under Robolectric against a StubServer, signing in by filling the fields and
 * clicking as a user would. Work posted to the main looper only advances when until idles it, so
 * every check waits through until or loaded. shown() flattens every TextView under the window,
 * buttons included, so the screen's text can be searched.
 */
package com.fennonix.botkey

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset.UTC
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun signIn(email: String = EMAIL) =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
            serverField.setText(server.address)
            emailField.setText(email)
            passwordField.setText("secret")
            signInButton.performClick()
        }

    /**
     * Waits until a session is saved and neither history load is still pending.
     */
    private fun MainActivity.loaded() = apply { until { Vault.load(this) != null && !historyLoading && !historyDaysLoading } }

    private fun MainActivity.shown() = shownText(window.decorView)

    @Test
    fun signingInShowsTheMonthsDaysAndTheDaysEntries() {
        // An ask made from a separate session of the same account, before the activity exists,
        // must show up in its lists.
        Api("Pixel").let { it.ask(agentConfig(it, server), JSONObject().put("text", "hello there")) {} }
        val activity = signIn().loaded()
        assertTrue(activity.shown().contains("${LocalDate.now(UTC)} (1)"))
        assertTrue(activity.shown().contains("ask: hello there"))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
    }

    @Test
    fun staleHistoryAnswersAreDroppedAndFailuresEmptyTheList() = runBlocking {
        val activity = signIn().loaded()
        val cfg = Vault.load(activity)!!
        val day = "${LocalDate.now(UTC)}"
        // Preset one-item lists, so any answer that got applied would change them.
        activity.historyItems = JSONArray("[{}]")
        activity.historyDays = JSONArray("""[{"day":"2001-01-01","count":1}]""")
        // Each of these calls must be ignored: an older request number, a token other than the
        // saved one, a month other than the one shown, and a job cancelled at its first
        // suspension.
        loadHistory(activity, activity.historyRequest - 1, cfg, "all", "", day)
        loadHistory(activity, activity.historyRequest, cfg.copy(token = "other"), "all", "", day)
        loadHistoryDays(activity, activity.historyDaysRequest, cfg, "2001-01")
        launch { loadHistory(activity, activity.historyRequest, cfg, "all", "", day) }.apply { yield(); cancel(); join() }
        assertEquals(1, activity.historyItems.length())
        assertEquals(1, activity.historyDays.length())
        // With the server gone a current request fails, and the failure empties the list and shows
        // its message.
        server.stop()
        loadHistory(activity, activity.historyRequest, cfg, "all", "", day)
        assertEquals(0, activity.historyItems.length())
        assertTrue(activity.shown().contains(activity.message!!))
        loadHistoryDays(activity, activity.historyDaysRequest, cfg, "${activity.historyMonth}")
        assertEquals(0, activity.historyDays.length())
    }

    @Test
    fun theServersMessageShowsAndAnInviteTicketOutlivesAnErrorWithoutOne() = runBlocking {
        val activity = signIn(email = "bob@example.com")
        until { activity.shown().contains("Enter an invite code to join") }
        val ticket = activity.inviteTicket
        // An error that carries no ticket must not clear the ticket from the sign-in attempt.
        ioRequest(activity, { throw BotkeyException(500, "Server busy") }) {}
        // A cancelled request leaves message as it was.
        launch { ioRequest(activity, { Thread.sleep(99) }) {} }.apply { yield(); cancel(); join() }
        assertEquals(ticket, activity.inviteTicket)
        assertEquals("Server busy", activity.message)
        activity.inviteField.setText("FRIEND")
        activity.joinButton.performClick()
        // loaded waits for the join to save the account before Vault is read.
        assertEquals("bob@example.com", Vault.load(activity.loaded())!!.email)
        activity.signOutButton.performClick()
        assertNull(Vault.load(activity))
        assertTrue(activity.shown().contains("Sign in"))
    }

    @Test
    fun queuedKeyboardSendsGoOutOnlyWithMessageHistoryOn() {
        queueKeyboardSends("first", "second")
        val activity = signIn().loaded()
        // Gives sync time to run; with history off nothing may leave the queue.
        Thread.sleep(200)
        assertEquals(2, Vault.pendingKeyboardSends(activity).length())
        activity.historySwitch.isChecked = true
        until { Vault.pendingKeyboardSends(activity).length() == 0 }
        // The event ids start again at k0 and k1, and k0 has no text, which the server refuses;
        // the test expects both entries to stay queued.
        queueKeyboardSends(null, "third")
        activity.api.flushKeyboardMessages(activity, Vault.load(activity)!!)
        assertEquals(2, Vault.pendingKeyboardSends(activity).length())
    }

    @Test
    fun upcomingRemindersBecomeAlarmsThatNotify() {
        val api = Api("Pixel")
        val cfg = agentConfig(api, server)
        // One reminder and one note with a remind_at give two alarms, and the note's alarm is set
        // at its remind_at, an hour before its time.
        api.createReminder(cfg, "Call Sam", "2030-01-01T09:00:00Z")
        api.createCalendarNote(cfg, "Dentist", "", "2030-01-02T10:00:00Z", "2030-01-02T09:00:00Z")
        signIn().loaded()
        val alarms = shadowOf(context().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        until { alarms.scheduledAlarms.size == 2 }
        val sorted = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(listOf("2030-01-01T09:00:00Z", "2030-01-02T09:00:00Z"), sorted.map { "${Instant.ofEpochMilli(it.triggerAtMs)}" })
        // Sending the earliest alarm's broadcast runs ReminderNotifier with the reminder's text.
        sorted[0].operation!!.send()
        val notifications = shadowOf(context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        until { notifications.allNotifications.isNotEmpty() }
        assertEquals("Call Sam", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_launcher_foreground, notifications.allNotifications.single().smallIcon.resId)
    }
}
