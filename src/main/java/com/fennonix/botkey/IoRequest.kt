package com.fennonix.botkey

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs work on the IO dispatcher and hands its result to then; any failure but
// cancellation is shown as the activity message and the screen is rendered again.
suspend fun ioRequest(activity: MainActivity, work: () -> Any, then: (Any) -> Unit) {
    try {
        // Exceptions thrown by then are caught too, since it runs inside the try.
        then(withContext(Dispatchers.IO) { work() })
    } catch (e: BotkeyException) {
        // An exception without a ticket keeps the previous one.
        if (e.inviteTicket != null) activity.inviteTicket = e.inviteTicket
        activity.message = e.message
        activity.render()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        activity.message = e.message ?: "Could not reach Qaction"
        activity.render()
    }
}
