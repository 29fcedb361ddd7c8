// Stand-in for com.facebook.FacebookException (Facebook SDK, a sign-in service).
package com.facebook

class FacebookException(message: String?) : RuntimeException(message)
