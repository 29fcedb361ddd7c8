// Stand-in for com.facebook.login.LoginResult (Facebook SDK, a sign-in service).
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
