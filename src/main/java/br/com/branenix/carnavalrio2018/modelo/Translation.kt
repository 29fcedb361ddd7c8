package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable

/**
 * One translated text; location is its language key, such as "pt" or "en".
 */
class Translation(

    var location: String,
    var text: String

): Serializable
