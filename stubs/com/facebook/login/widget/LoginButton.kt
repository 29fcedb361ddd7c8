// Stand-in for com.facebook.login.widget.LoginButton (Facebook SDK, a sign-in service): a plain
// button that signs in through the LoginManager stand-in when pressed.
package com.facebook.login.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import com.facebook.login.LoginManager

class LoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {

    init {
        setOnClickListener { LoginManager.getInstance().logIn() }
    }

    /** The stand-in asks for nothing: its /me answer never holds an email. */
    fun setReadPermissions(permissions: List<String>) {
    }
}
