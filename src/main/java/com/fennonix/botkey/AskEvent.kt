/*
 * A closed set of event variants, so a when over AskEvent can cover every case without an else
 * branch.
 */
package com.fennonix.botkey

sealed interface AskEvent {
    data object Reset : AskEvent
    data class Delta(val text: String) : AskEvent
    data class Route(val route: String, val source: String) : AskEvent
    data class Done(val ms: Int, val route: String, val tool: String = "none") : AskEvent
    data class Failure(val message: String, val tool: String = "none") : AskEvent
    /**
     * The default message embeds url once, at construction; copy(url = ...) keeps the old message
     * unless a new one is passed.
     */
    data class Link(
        val url: String,
        val message: String = "My Qaction is working on it. Follow the progress here: $url",
        val tool: String = "none",
    ) : AskEvent
}
