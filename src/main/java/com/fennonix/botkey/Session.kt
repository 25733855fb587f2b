/*
 * Pairs the token from a sign-in with its account; Vault keeps both.
 */
package com.fennonix.botkey

data class Session(val token: String, val account: Account)
