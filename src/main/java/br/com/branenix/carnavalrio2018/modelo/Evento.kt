package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable
import java.util.Date

/**
 * One street attraction. data is null when the "date" text did not parse, and local is null when
 * no neighbourhood has the attraction's neighborhood_id. It travels in Intents as the "Evento"
 * extra, so Localidade is Serializable too.
 */
class Evento(

    var id: Int,
    var tipo: String,
    var titulo: String,
    var data: Date?,
    var descricao: String,
    var local: Localidade?,
    var audience: String,
    var endereco: String,
    var lat: Double,
    var lng: Double,
    var paradeTime: String,
    var endTime: String

): Serializable
