// Stand-in for com.facebook.AccessToken (Facebook SDK, a sign-in service): the session token that
// the sign-in stand-in hands out, and the current one.
package com.facebook

class AccessToken(val token: String, val userId: String) {

    companion object {
        private var current: AccessToken? = null

        /** The token of the last sign-in; only asked for after one. */
        @JvmStatic
        fun getCurrentAccessToken(): AccessToken = current ?: throw FacebookException("Nobody has signed in")

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}
