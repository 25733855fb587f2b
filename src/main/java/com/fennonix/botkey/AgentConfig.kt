/*
 * Immutable settings record holding server and token strings, where email may be null.
 */
package com.fennonix.botkey

data class AgentConfig(
    val server: String,
    val token: String,
    val email: String?,
)
