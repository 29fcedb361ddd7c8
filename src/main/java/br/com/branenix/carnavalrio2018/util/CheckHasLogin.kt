/*
 * Reports a login only when the app's cookie list is non-empty and its first cookie's domain
 * equals a fixed value; later cookies are never checked.
 */
package br.com.branenix.carnavalrio2018.util

import br.com.branenix.carnavalrio2018.AnalyticsApplication

class CheckHasLogin {

    companion object {

        fun hasLogin(): Boolean {
            val cookies = AnalyticsApplication.getCoockieInstance().listCookies()
            return cookies.isNotEmpty() && cookies[0].domain == "login.example"
        }
    }
}
