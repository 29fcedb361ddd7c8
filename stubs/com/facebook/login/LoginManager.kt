// Stand-in for com.facebook.login.LoginManager (Facebook SDK, a sign-in service): holds the
// registered callback and signs the user in with a new random token when the LoginButton is pressed.
package com.facebook.login

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.Random
import java.util.UUID

class LoginManager private constructor() {

    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    internal fun logIn() {
        val accessToken = AccessToken(UUID.randomUUID().toString(), (100000000L + Random().nextInt(900000000)).toString())
        AccessToken.setCurrentAccessToken(accessToken)
        callback?.onSuccess(LoginResult(accessToken))
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
