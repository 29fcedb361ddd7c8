package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable

/**
 * One service. service_type_name matches the name of its TiposServicos; lat and lng are -1 when
 * the data has none. It travels in Intents as the "Servico" extra.
 */
class Servico(

    var id: Int,
    var service_type_name: String,
    var title: String,
    var description: String,
    var lat: Double,
    var lng: Double,
    var address: String,
    var phone1: String

): Serializable
