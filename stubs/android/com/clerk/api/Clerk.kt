// Stand-in for the Clerk sign-in SDK, a sign-in service that cannot be had here: only the members
// this project calls. Nobody is signed in until a test's own call signs a user in.
package com.clerk.api

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Clerk {
    private val _userFlow = MutableStateFlow<User?>(null)

    /** The signed-in user, or null. */
    val userFlow: StateFlow<User?> = _userFlow.asStateFlow()

    var publishableKey: String? = null
        private set

    fun initialize(context: Context, publishableKey: String) {
        this.publishableKey = publishableKey
    }

    /** For tests: signs the given user in. */
    fun signIn(user: User) {
        _userFlow.value = user
    }

    fun signOut() {
        _userFlow.value = null
    }

    /** A Clerk user; its id is the user's global id. */
    data class User(val id: String)
}
