package br.com.branenix.carnavalrio2018.modelo

import java.io.Serializable

/**
 * One service type. The flags are 1 for true and 0 for false. It travels in Intents as the
 * "tipoServico" extra, so Translation is Serializable too.
 */
class TiposServicos(

    var id: Int,
    var name: String,
    var title: String,
    var appears_on_map: Int,
    var has_location: Int,
    var phone_call_on_select: Int,
    var menu_order: Int,
    var inner_menu_name: String,
    var translations: ArrayList<Translation>

): Serializable
