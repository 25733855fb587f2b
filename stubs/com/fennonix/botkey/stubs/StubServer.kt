// A stand-in for the assistant's server, written from ../shared/server-contract.md: in memory, on 127.0.0.1.
// It is no assistant: its answer to an ask repeats the question.
package com.fennonix.botkey.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset.UTC
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.SECONDS
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

private const val DAILY_ASKS = 20
private val PROVIDERS = mapOf("calendar" to listOf("google", "outlook"), "meeting" to listOf("meet", "zoom"))

private fun today() = LocalDate.now(UTC)
private fun at(item: JSONObject) = Instant.parse(item.getString("at"))

private class Fail(val status: Int, message: String, vararg more: Pair<String, String>) : Exception() {
    val body = JSONObject(mapOf("error" to message, *more))
}

private class User(val email: String, val password: String, var verified: Boolean) {
    val created = today()
    var askDay = created
    var asks = 0
    var followupsOn = false
    val events = mutableSetOf<String>()
    val entries = mutableListOf<JSONObject>()
    val notes = mutableListOf<JSONObject>()
    val reminders = mutableListOf<JSONObject>()
    val followups = mutableListOf<JSONObject>()
    val defaults = PROVIDERS.mapValuesTo(mutableMapOf()) { it.value[0] }

    fun daysLeft() = maxOf(0L, 14 - DAYS.between(created, today())).toInt()
    fun asksToday() = if (askDay == today()) asks else 0
    fun json() = JSONObject().put("email", email).put(
        "trial",
        JSONObject().put("state", if (daysLeft() > 0) "active" else "expired").put("days_left", daysLeft()).put("quota", DAILY_ASKS - asksToday()),
    )
}

private class Device(val id: Int, val user: User, val name: String)

class StubServer(port: Int = 0, accounts: Map<String, String> = emptyMap(), private val invites: Set<String> = emptySet()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val users = accounts.mapValuesTo(mutableMapOf()) { (email, password) -> User(email, password, true) }
    private val devices = mutableMapOf<String, Device>()
    private val tickets = mutableMapOf<String, Pair<String, String>>()
    private val codes = mutableMapOf<String, String>()
    private val pairings = mutableMapOf<String, User>()
    private var lastId = 0
    val metrics = mutableListOf<JSONObject>()
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::handle)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val call = "${ex.requestMethod} ${ex.requestURI.path.trim('/')}"
            val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val answer = if (" auth/" in call) signIn(call, body) else {
                val device = devices[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                    ?: throw Fail(401, "unauthorized")
                if (call == "POST v1/ask") return ask(ex, device.user, body.optString("text").trim())
                route(call, body, query, device)
            }
            if (answer == null) ex.sendResponseHeaders(204, -1) else send(ex, 200, answer)
        } catch (f: Fail) {
            send(ex, f.status, f.body)
        } catch (e: Exception) {
            send(ex, 400, JSONObject().put("error", e.message ?: "Bad request"))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun session(user: User?, body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        devices[token] = Device(++lastId, user ?: throw Fail(401, "Wrong code"), body.optString("name"))
        return JSONObject().put("token", token).put("user", user.json())
    }

    private fun signIn(call: String, body: JSONObject): JSONObject {
        val email = body.optString("email")
        return when (call) {
            "GET auth/config" -> JSONObject().put("password", true).put("code", true).put("pairing", true)
            "POST auth/login" -> {
                val password = body.getString("password")
                val user = users[email] ?: UUID.randomUUID().toString().let {
                    tickets[it] = email to password
                    throw Fail(403, "Enter an invite code to join", "ticket" to it)
                }
                if (user.password == password) session(user, body) else throw Fail(401, "Wrong email or password")
            }
            "POST auth/social/complete" -> {
                val ticket = body.getString("ticket")
                val (newEmail, password) = tickets[ticket]?.takeIf { body.getString("invite") in invites }
                    ?: throw Fail(403, "That invite code does not work", "ticket" to ticket)
                tickets.remove(ticket)
                session(User(newEmail, password, false).also { users[newEmail] = it }, body)
            }
            "POST auth/code" -> {
                val user = users[email] ?: throw Fail(404, "No account for that email")
                codes[email] = "${Random.nextInt(100_000, 1_000_000)}"
                println("Code for $email: ${codes[email]}")
                JSONObject().put("purpose", if (user.verified) "login" else "verify")
            }
            "POST auth/code/verify", "POST auth/verify" -> {
                val user = users[email]?.takeIf { codes.remove(email, body.getString("code")) }
                if (call == "POST auth/verify") user?.verified = true
                session(user, body)
            }
            "POST auth/pair" -> session(pairings.remove(body.getString("code")), body)
            else -> throw Fail(404, "Not found")
        }
    }

    private fun route(call: String, body: JSONObject, query: Map<String, String>, device: Device): Any? {
        val user = device.user
        val (path, id) = call.substringBeforeLast('/') to call.substringAfterLast('/')
        return when {
            call == "GET v1/me" -> JSONObject().put("user", user.json())
            call == "POST v1/keyboard-messages" -> JSONObject().also {
                val text = body.getString("text")
                if (!user.events.add(body.getString("event_id"))) return it
                user.entries += entry("keyboard", text)
                if (user.followupsOn && Regex("\\bI(?: will|'ll)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
                    val due = Instant.now().plus(1, DAYS).truncatedTo(SECONDS)
                    user.followups += JSONObject().put("id", ++lastId).put("text", text).put("due_at", "$due")
                }
            }
            call == "GET v1/history" -> JSONArray(
                user.entries.asReversed().filter {
                    val day = it.getString("day")
                    (query["type"] ?: "all").let { type -> type == "all" || type == it.getString("type") } &&
                        it.getString("text").contains(query["q"].orEmpty(), ignoreCase = true) &&
                        day >= query["from"].orEmpty() && day <= (query["to"] ?: day)
                }.take(query["limit"]?.toInt() ?: 50),
            )
            call == "GET v1/history/calendar" -> {
                val days = user.entries.map { it.getString("day") }.filter { it.startsWith(query.getValue("month") + "-") }
                JSONArray(days.groupingBy { it }.eachCount().toSortedMap().map { (day, n) -> JSONObject().put("day", day).put("count", n) })
            }
            call == "POST v1/apps/calendar/notes" -> JSONObject().put("id", "${++lastId}").put("title", body.getString("title"))
                .put("body", body.getString("body")).put("at", body.getString("at")).putOpt("remind_at", body.opt("remind_at"))
                .also { user.notes += it }
            call == "GET v1/apps/calendar/agenda" -> JSONObject().put(
                "items",
                JSONArray(user.notes.filter { at(it).atOffset(UTC).toString().startsWith(query.getValue("month") + "-") }.sortedBy(::at)),
            )
            call == "POST v1/apps/reminders" -> reminder(user, body.getString("text"), body.getString("at"))
            call == "GET v1/apps/reminders/upcoming" -> {
                val due = user.reminders.filter { !it.getBoolean("done") }.map { JSONObject(it, arrayOf("id", "text", "at")) } +
                    user.notes.filter { it.has("remind_at") }.map { JSONObject().put("id", it["id"]).put("text", it["title"]).put("at", it["remind_at"]) }
                JSONObject().put("items", JSONArray(due.filter { at(it) > Instant.now() }.sortedBy(::at)))
            }
            call == "GET v1/apps/followups" -> followups(user)
            call == "PUT v1/apps/followups/settings" -> followups(user.apply { followupsOn = body.getBoolean("enabled") })
            call == "GET v1/action-defaults" -> defaults(user)
            call == "PUT v1/action-defaults" -> {
                val kind = body.getString("kind")
                val provider = body.getString("provider")
                if (PROVIDERS[kind]?.contains(provider) != true) throw Fail(400, "Unknown kind or provider")
                defaults(user.apply { defaults[kind] = provider })
            }
            call == "POST v1/apps/meetings" -> JSONObject().put("link", "$address/meetings/${++lastId}")
            call == "POST v1/pairing" -> {
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                pairings[code] = user
                JSONObject().put("code", code).put("deep_link", "$address/pair/$code")
            }
            call == "GET v1/devices" -> JSONObject().put("current", device.id).put(
                "devices",
                JSONArray(devices.values.filter { it.user == user }.map { JSONObject().put("id", it.id).put("name", it.name) }),
            )
            call == "POST v1/ask-metric" -> null.also { metrics += body }
            path == "DELETE v1/library/calendar" && user.notes.removeIf { it.getString("id") == id } -> null
            path == "PATCH v1/apps/reminders" ->
                (user.reminders.find { it.getString("id") == id } ?: throw Fail(404, "Not found")).put("done", body.getBoolean("done"))
            path == "DELETE v1/devices" && devices.values.removeIf { it.user == user && "${it.id}" == id } -> null
            call.matches(Regex("POST v1/apps/followups/\\d+/(accept|dismiss)")) -> {
                val followup = user.followups.find { "${it.getInt("id")}" == path.substringAfterLast('/') } ?: throw Fail(404, "Not found")
                user.followups.remove(followup)
                if (id == "accept") reminder(user, body.getString("text"), body.getString("due_at")) else followups(user)
            }
            else -> throw Fail(404, "Not found")
        }
    }

    private fun entry(type: String, text: String): JSONObject {
        val now = Instant.now().truncatedTo(SECONDS)
        return JSONObject().put("id", ++lastId).put("type", type).put("text", text).put("day", "${now.atOffset(UTC).toLocalDate()}").put("at", "$now")
    }

    private fun reminder(user: User, text: String, at: String) =
        JSONObject().put("id", "${++lastId}").put("text", text).put("at", at).put("done", false).also { user.reminders += it }

    private fun followups(user: User) = JSONObject().put("enabled", user.followupsOn).put("items", JSONArray(user.followups))

    private fun defaults(user: User) = JSONObject().put("defaults", JSONObject(user.defaults)).put("providers", JSONObject(PROVIDERS))

    private fun ask(ex: HttpExchange, user: User, text: String) {
        val started = System.nanoTime()
        if (user.daysLeft() == 0) throw Fail(402, "Your free trial has ended", "state" to "expired")
        if (user.asksToday() >= DAILY_ASKS) throw Fail(402, "limit")
        if (text.isNotEmpty()) {
            user.asks = user.asksToday() + 1
            user.askDay = today()
            user.entries += entry("ask", text)
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.bufferedWriter().use { out ->
            fun event(name: String, data: JSONObject) = out.write("event: $name\ndata: $data\n\n")
            if (text.isEmpty()) return event("error", JSONObject().put("message", "Ask something first"))
            event("route", JSONObject().put("route", "echo").put("source", "stand-in"))
            text.split(Regex("\\s+")).forEachIndexed { i, word -> event("delta", JSONObject().put("text", if (i == 0) word else " $word")) }
            event("done", JSONObject().put("ms", (System.nanoTime() - started) / 1_000_000).put("route", "echo").put("tool", "none"))
        }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it[0] }, { it[1] })
    val accounts = options["--user"].orEmpty().associate { it.substringBefore(':') to it.substringAfter(':') }
    val server = StubServer(options["--port"]?.last()?.toInt() ?: 8080, accounts, options["--invite"].orEmpty().toSet())
    println("Stand-in server at ${server.start().address}")
}
