// Stand-in for com.facebook.CallbackManager (Facebook SDK, a sign-in service). The stand-in signs in
// without leaving the app, so no activity result ever carries a login for it.
package com.facebook

import android.content.Intent

class CallbackManager private constructor() {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        fun create(): CallbackManager = CallbackManager()
    }
}
