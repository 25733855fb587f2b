/*
 * Converts a string of Zhuyin symbols into toneless pinyin, returning null when any part cannot be
 * spelled. The convert method buffers symbols into syllables, and each finished group goes through
 * syllable. That method removes an initial consonant, then tries a bare final, then a medial
 * followed by a final, and applies pinyin spelling rules. The syllables are joined with no
 * separators, and tone marks never reach the output.
 */
package com.fennonix.botkey

object ZhuyinPinyin {
    val rows = listOf(
        "ㄅㄉˇˋㄓˊ˙ㄚㄞㄢㄦ",
        "ㄆㄊㄍㄐㄔㄗㄧㄛㄟㄣ",
        "ㄇㄋㄎㄑㄕㄘㄨㄜㄠㄤ",
        "ㄈㄌㄏㄒㄖㄙㄩㄝㄡㄥ",
    )
    /**
     * Holds every distinct symbol in the rows, tone marks included.
     */
    val keys: Set<Char> = rows.joinToString(separator = "").toSet()
    /**
     * Tone marks only end a syllable and are then dropped.
     */
    private val tones = setOf('ˊ', 'ˇ', 'ˋ', '˙', 'ˉ')
    private val initials = mapOf(
        'ㄅ' to "b", 'ㄆ' to "p", 'ㄇ' to "m", 'ㄈ' to "f", 'ㄉ' to "d", 'ㄊ' to "t", 'ㄋ' to "n",
        'ㄌ' to "l", 'ㄍ' to "g", 'ㄎ' to "k", 'ㄏ' to "h", 'ㄐ' to "j", 'ㄑ' to "q", 'ㄒ' to "x",
        'ㄓ' to "zh", 'ㄔ' to "ch", 'ㄕ' to "sh", 'ㄖ' to "r", 'ㄗ' to "z", 'ㄘ' to "c", 'ㄙ' to "s",
    )
    private val finals = mapOf(
        "ㄚ" to "a", "ㄛ" to "o", "ㄜ" to "e", "ㄝ" to "e", "ㄞ" to "ai", "ㄟ" to "ei",
        "ㄠ" to "ao", "ㄡ" to "ou", "ㄢ" to "an", "ㄣ" to "en", "ㄤ" to "ang", "ㄥ" to "eng", "ㄦ" to "er",
    )

    fun convert(input: String): String? {
        val result = mutableListOf<String>()
        val symbols = StringBuilder()
        // An empty buffer counts as success, so leading or repeated tone marks are harmless.
        fun finish(): Boolean {
            if (symbols.isEmpty()) return true
            val syllable = syllable(symbols.toString()) ?: return false
            result += syllable
            symbols.clear()
            return true
        }
        for (char in input) {
            if (char in tones) {
                if (!finish()) return null
            } else {
                // An initial starts a new syllable only when something is already buffered, so
                // "ㄅㄚㄇㄚ" splits into "ba" and "ma", giving "bama". Other symbols never split, so
                // "ㄚㄚ" fails as a single syllable.
                if (char in initials && symbols.isNotEmpty() && !finish()) return null
                symbols.append(char)
            }
        }
        if (!finish()) return null
        // Input holding only tone marks, or nothing at all, yields null.
        return result.joinToString(separator = "").ifEmpty { null }
    }

    private fun syllable(raw: String): String? {
        val first = raw.firstOrNull() ?: return null
        val initial = initials[first].orEmpty()
        // When the first symbol is not an initial, the whole string is treated as the final part.
        val remainder = if (initial.isEmpty()) raw else raw.drop(1)
        // A lone sibilant or retroflex gets "i", so "ㄓ" becomes "zhi". Other lone initials such as
        // "ㄅ" become just "b".
        if (remainder.isEmpty()) return if (initial in setOf("zh", "ch", "sh", "r", "z", "c", "s")) "${initial}i" else initial
        finals[remainder]?.let { return initial + it }
        val medial = remainder.firstOrNull() ?: return null
        val finalZhuyin = remainder.drop(1)
        // A medial with nothing after it gets an empty final, so "ㄧ" maps to "yi".
        val final = finals[finalZhuyin] ?: if (finalZhuyin.isEmpty()) "" else return null
        when (medial) {
            'ㄧ' -> {
                // A final missing from this table, for example "er", makes the lookup return null.
                if (initial.isEmpty()) return mapOf(
                    "" to "yi", "a" to "ya", "o" to "yo", "e" to "ye", "ai" to "yai", "ao" to "yao",
                    "ou" to "you", "an" to "yan", "en" to "yin", "ang" to "yang", "eng" to "ying",
                )[final]
                // For example, "ㄌㄧㄡ" becomes l plus "iu", giving "liu".
                return initial + when (final) {
                    "en" -> "in"
                    "ou" -> "iu"
                    "eng" -> "ing"
                    else -> "i$final"
                }
            }
            'ㄨ' -> {
                if (initial.isEmpty()) return mapOf(
                    "" to "wu", "a" to "wa", "o" to "wo", "ai" to "wai", "ei" to "wei",
                    "an" to "wan", "en" to "wen", "ang" to "wang", "eng" to "weng",
                )[final]
                // For example, "ㄉㄨㄟ" becomes "dui".
                return initial + when (final) {
                    "ei" -> "ui"
                    "en" -> "un"
                    "eng" -> "ong"
                    else -> "u$final"
                }
            }
            'ㄩ' -> {
                if (initial.isEmpty()) return mapOf(
                    "" to "yu", "e" to "yue", "an" to "yuan", "en" to "yun", "eng" to "yong",
                )[final]
                // ü is written as u after j, q and x, otherwise as v
                val writtenAsU = initial in setOf("j", "q", "x")
                // The final "eng" becomes "iong" after any initial, so "ㄐㄩㄥ" gives "jiong".
                return initial + when (final) {
                    "" -> if (writtenAsU) "u" else "v"
                    "e" -> if (writtenAsU) "ue" else "ve"
                    "an" -> if (writtenAsU) "uan" else "van"
                    "en" -> if (writtenAsU) "un" else "vn"
                    "eng" -> "iong"
                    else -> return null
                }
            }
        }
        // A medial other than ㄧ, ㄨ or ㄩ cannot be spelled.
        return null
    }
}
