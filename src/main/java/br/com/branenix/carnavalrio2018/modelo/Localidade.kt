package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable

/**
 * A neighbourhood. descricao holds its region, which the region lists use as their headers.
 */
class Localidade(

    var id: Int,
    var titulo: String,
    var descricao: String,
    var endereco: String,
    var lat: Double,
    var lng: Double

): Serializable
