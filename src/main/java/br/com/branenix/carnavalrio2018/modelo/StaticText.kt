/*
 * One text of a static page, in one locale.
 */
package br.com.branenix.carnavalrio2018.modelo

class StaticText(

    var id: Int,
    var static_page_id: Int,
    var locale: String,
    var text: String,
    var static_page_name: String

)
