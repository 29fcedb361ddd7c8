/*
 * Serializable holder that nests one User in the app_user property.
 */
package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable

class App_User(

    var app_user: User

): Serializable
