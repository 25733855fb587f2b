/*
 * Subclass of IOException, so IOException handlers also catch it; it adds an integer status and an
 * optional string alongside the message.
 */
package com.fennonix.botkey

import java.io.IOException

class BotkeyException(
    val status: Int,
    message: String,
    val inviteTicket: String? = null,
) : IOException(message)
