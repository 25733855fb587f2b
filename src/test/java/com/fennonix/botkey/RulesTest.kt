/*
 * Checks rules that need neither a server nor Robolectric. These are Zhuyin-to-pinyin conversion,
 * the history comparator's order, address checking in Api.url, how Api.failure turns a status and
 * body into a message, and how Api.parse maps stream events.
 */
package com.fennonix.botkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun zhuyinConvertsToPinyin() {
        assertEquals("nihao", ZhuyinPinyin.convert("ㄋㄧˇㄏㄠˇ"))
        assertEquals("aai", ZhuyinPinyin.convert("ㄚˋㄞ"))
        assertNull(ZhuyinPinyin.convert("ㄚㄞ"))
        // After ㄐ and ㄑ the vowel ㄩ is written u, and after ㄋ and ㄌ it is written v.
        assertEquals(listOf("ju", "que", "nv", "lve"), listOf("ㄐㄩ", "ㄑㄩㄝ", "ㄋㄩ", "ㄌㄩㄝ").map(ZhuyinPinyin::convert))
        assertEquals("zhib", ZhuyinPinyin.convert("ㄓㄅ"))
        assertNull(ZhuyinPinyin.convert("ㄅㄧㄧ"))
        assertNull(ZhuyinPinyin.convert("ˇˋ"))
    }

    @Test
    fun historyEntriesSortByKeyAlone() {
        // Keys compare as case-sensitive strings, so "B" (code 66) sorts before "a" (97) and "b"
        // (98); the values play no part, and starting from a HashMap means the order cannot come
        // from insertion.
        val entries = hashMapOf("b" to 1, "B" to 3, "a" to 2).entries.sortedWith(HistoryEntryKeyComparator())
        assertEquals(listOf("B", "a", "b"), entries.map { it.key })
    }

    @Test
    fun serverAddressNeedsAScheme() {
        val error = assertThrows(BotkeyException::class.java) { Api.url("h.example", "v1/me") }
        assertEquals("Enter a server address such as https://assistant.example", error.message)
    }

    @Test
    fun failuresExplainTheStatusAndKeepTheTicket() {
        // Every failure must keep the body's ticket; only the message changes with the status and
        // fields.
        fun failure(status: Int, fields: String) = Api.failure(status, """{"ticket":"T1"$fields}""").also { assertEquals("T1", it.inviteTicket) }.message!!
        assertTrue(failure(401, "").startsWith("This phone is signed out."))
        // The server's own error text replaces the generic 401 message.
        assertEquals("Wrong code", failure(401, ""","error":"Wrong code""""))
        assertTrue(failure(402, ""","error":"trial","state":"expired"""").startsWith("Your free trial has ended."))
        assertTrue(failure(402, ""","error":"limit"""").startsWith("You've reached today's limit."))
        // A body that is not JSON falls back to the status alone.
        assertEquals("Server returned HTTP 503", Api.failure(503, "<html>").message)
    }

    @Test
    fun streamEventsParse() {
        // route and delta: see ApiTest's ask.
        assertEquals(AskEvent.Reset, Api.parse("reset", "{}"))
        assertEquals(AskEvent.Link("https://x.example/1"), Api.parse("link", """{"url":"https://x.example/1"}"""))
        assertEquals(AskEvent.Done(42, "chat"), Api.parse("done", """{"ms":42,"route":"chat"}"""))
        assertEquals(AskEvent.Failure("Boom", "mail"), Api.parse("error", """{"message":"Boom","tool":"mail"}"""))
        // An unknown event name, or data that is not JSON, gives null rather than throwing.
        assertNull(Api.parse("ping", "{}"))
        assertNull(Api.parse("delta", "not json"))
    }
}
