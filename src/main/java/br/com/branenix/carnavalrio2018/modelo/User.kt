/*
 * A user's profile and device record: contact, location, birth date and gender fields plus a push
 * token and device family. All fields are mutable, and the class is Serializable so it can be
 * carried inside App_User.
 */
package br.com.branenix.carnavalrio2018.modelo

import br.com.branenix.carnavalrio2018.AnalyticsApplication

import java.io.Serializable

class User: Serializable{

    var email: String? = null
    var password: String? = null
    var country: String? = null
    var state: String? = null
    var city: String? = null
    var birth_date: String? = null
    var gender: String? = null
    /**
     * Defaults to AnalyticsApplication.TOKEN_FIREBASE as read when the object is built, so it is
     * null if that value was null at that moment.
     */
    var token: String? = AnalyticsApplication.TOKEN_FIREBASE
    var device_family: String = "android-fcm"
    var name: String? = null
    var uid: String? = null
    var provider: String? = null
    var image: String? = null

    /**
     * Every parameter is optional, so User() yields all-null fields except token and
     * device_family.
     */
    constructor(
        email: String? = null,
        password: String? = null,
        country: String? = null,
        state: String? = null,
        city: String? = null,
        birth_date: String? = null,
        gender: String? = null,
        token: String? = AnalyticsApplication.TOKEN_FIREBASE,
        device_family: String = "android-fcm",
        name: String? = null,
        uid: String? = null,
        provider: String? = null,
        image: String? = null
    ){
        this.email = email
        this.password = password
        this.country = country
        this.state = state
        this.city = city
        this.birth_date = birth_date
        this.gender = gender
        this.token = token
        this.device_family = device_family
        this.name = name
        this.uid = uid
        this.provider = provider
        this.image = image
    }
}
