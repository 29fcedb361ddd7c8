// Stand-in for com.facebook.FacebookCallback (Facebook SDK, a sign-in service): how a sign-in ends.
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(exception: FacebookException)
}
