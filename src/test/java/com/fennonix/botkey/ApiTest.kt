/*
 * Exercises Api end to end against a StubServer on a local port, under Robolectric so that
 * SharedPreferences and other Android classes work. JUnit builds a new instance per test, so each
 * test gets its own server and a fresh session for EMAIL from agentConfig, and @After stops that
 * server. The tests cover the sign-in paths, history search and day counts, calendar notes and
 * reminders, followups, action defaults, meetings, sign-out and the ask stream.
 */
package com.fennonix.botkey

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.LocalDate
import java.time.ZoneOffset.UTC
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = startServer()
    private val url = server.address
    private val api = Api("Pixel")
    private val cfg = agentConfig(api, server)

    @After
    fun stop() = server.stop()

    private fun texts(items: JSONArray, name: String = "text") = (0 until items.length()).map { items.getJSONObject(it).getString(name) }

    /**
     * Runs the call, requires a BotkeyException, and returns its HTTP status.
     */
    private fun status(call: () -> Any) = assertThrows(BotkeyException::class.java) { call() }.status

    /** sendCode's purpose and the code that the server prints. */
    private fun mailedCode(email: String): Pair<String, String> {
        // The server prints the code on standard output, so output is captured during the call;
        // the six-digit code is the line's last six characters, and finally puts System.out back
        // even if sendCode throws.
        val (out, console) = System.out to ByteArrayOutputStream()
        System.setOut(PrintStream(console))
        return try { api.sendCode(url, email) to "$console".trim().takeLast(6) } finally { System.setOut(out) }
    }

    @Test
    fun signInInAllItsWays() {
        assertTrue(api.features(url).getBoolean("code"))
        // A new account shows as active with 14 trial days and 20 asks left.
        assertEquals(Account(EMAIL, "active", 14, 20), api.me(cfg))
        assertEquals(401, status { api.login(url, EMAIL, "wrong") })
        // An unknown email does not simply fail: the exception carries an invite ticket, which
        // completeSocial redeems with an invite the server knows.
        val ticket = assertThrows(BotkeyException::class.java) { api.login(url, "bob@example.com", "pw") }.inviteTicket!!
        api.completeSocial(url, ticket, "FRIEND")
        val (purpose, code) = mailedCode("bob@example.com")
        // The new account's first code is for verifying it, so the next one asked for is a plain
        // login code.
        assertEquals("verify", purpose)
        assertEquals("bob@example.com", api.signInWithCode(url, "bob@example.com", code, verify = true).account.email)
        assertEquals("login", mailedCode("bob@example.com").first)
        val (pairing, _) = api.newPairingCode(cfg)
        // The pairing code arrives padded with spaces and in lower case, so pair has to trim it
        // and normalise its case.
        assertEquals(EMAIL, api.pair(url, " ${pairing.lowercase()} ").account.email)
    }

    @Test
    fun historyFiltersByTextAndDayAndCountsDays() {
        Vault.setMessageHistoryEnabled(context(), true)
        queueKeyboardSends("lunch at noon", "call mom")
        api.flushKeyboardMessages(context(), cfg)
        api.ask(cfg, JSONObject().put("text", "Lunch ideas")) {}
        val today = LocalDate.now(UTC)
        // Search ignores case, and results come newest first.
        assertEquals(listOf("Lunch ideas", "lunch at noon"), texts(api.history(cfg, "all", "LUNCH", "$today")))
        assertEquals(listOf("call mom", "lunch at noon"), texts(api.history(cfg, "keyboard", "", null)))
        assertEquals(0, api.history(cfg, "all", "", "${today.minusDays(1)}").length())
        // There are three entries today, two keyboard sends and one ask; take(7) of a yyyy-MM-dd
        // string gives its yyyy-MM month.
        assertEquals("""[{"day":"$today","count":3}]""", api.historyCalendar(cfg, "$today".take(7)).toString())
    }

    @Test
    fun calendarNotesAndReminders() {
        val note = api.createCalendarNote(cfg, "Dentist", "Bring card", "2030-05-10T09:00:00Z", "2030-05-10T08:00:00Z")
        assertEquals(listOf("Dentist"), texts(api.calendarAgenda(cfg, "2030-05"), "title"))
        // A completed reminder and one in the past are both left out, which leaves the note's
        // remind_at as the only upcoming item.
        api.completeReminder(cfg, api.createReminder(cfg, "Pay rent", "2030-05-01T09:00:00Z").getString("id"))
        api.createReminder(cfg, "Long gone", "2020-01-01T09:00:00Z")
        assertEquals(listOf("Dentist"), texts(api.upcomingReminders(cfg)))
        api.deleteCalendarNote(cfg, note.getString("id"))
        assertEquals(0, api.calendarAgenda(cfg, "2030-05").length())
    }

    @Test
    fun followupsComeFromKeyboardMessages() {
        Vault.setMessageHistoryEnabled(context(), true)
        assertTrue(api.setFollowupsEnabled(cfg, true).getBoolean("enabled"))
        queueKeyboardSends("I'll send the report", "nice weather", "I will call Sam")
        api.flushKeyboardMessages(context(), cfg)
        val ids = api.followups(cfg).getJSONArray("items").let { items -> List(items.length()) { items.getJSONObject(it).getInt("id") } }
        assertEquals("2030-02-01T09:00:00Z", api.acceptFollowup(cfg, ids[0], "Send the report", "2030-02-01T09:00:00Z").getString("at"))
        assertEquals(listOf("I will call Sam"), texts(api.followups(cfg).getJSONArray("items")))
        assertEquals(0, api.dismissFollowup(cfg, ids[1]).getJSONArray("items").length())
    }

    @Test
    fun actionDefaultsMeetingsAndSignOut() {
        api.setActionDefault(cfg, "meeting", "zoom")
        assertEquals("zoom", api.actionDefaults(cfg).getJSONObject("defaults").getString("meeting"))
        // fax is not one of the meeting providers, so the server answers 400.
        assertEquals(400, status { api.setActionDefault(cfg, "meeting", "fax") })
        assertTrue(api.createMeeting(cfg, "Sync", "Agenda", null).startsWith("$url/meetings/"))
        api.signOut(cfg)
        // The token stops working once the session is signed out.
        assertEquals(401, status { api.me(cfg) })
    }

    @Test
    fun askStreamsEventsAndReportsItsMetric() {
        val events = mutableListOf<AskEvent>()
        api.ask(cfg, JSONObject().put("text", "remind me")) { events += it }
        // First come the route and then one delta per word, each word after the first with its
        // leading space.
        assertEquals(listOf(AskEvent.Route("echo", "stand-in"), AskEvent.Delta("remind"), AskEvent.Delta(" me")), events.take(3))
        assertEquals("echo", (events.last() as AskEvent.Done).route)
        api.reportAskMetric(cfg, "answered", "none", 250)
        assertEquals("answered", server.metrics.single().getString("outcome"))
    }
}
