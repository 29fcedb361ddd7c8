/*
 * A menu page: its name, title, order, content type and translated texts.
 */
package br.com.branenix.carnavalrio2018.modelo

class StaticPage(

    var id: Int,
    var name: String,
    var title: String,
    var menu_order: Int,
    var inner_menu_name: String,
    var content_type: String,
    var translations: ArrayList<Translation>

)
