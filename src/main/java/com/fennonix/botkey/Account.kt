/*
 * Immutable account record; as a data class it gets value equality, copy and toString over all
 * four fields.
 */
package com.fennonix.botkey

data class Account(
    val email: String,
    val trialState: String,
    val daysLeft: Int,
    val quota: Int,
)
