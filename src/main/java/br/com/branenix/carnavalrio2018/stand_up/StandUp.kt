/*
 * Mutable record of the stand-up form: gender, body weight, drinking time and one count per drink
 * type. The pages write into a shared instance at StandUpActivity.standUp.
 */
package br.com.branenix.carnavalrio2018.stand_up

class StandUp{

    var gender: String? = null
    /**
     * Whole number taken from the weight field; StandUpOneFragment stores 0 when that field is
     * blank.
     */
    var weight: Int? = 0
    /**
     * Whole number taken from the drinking-time field, also 0 when blank.
     */
    var qtdTimeDrink: Int? = 0

    /**
     * The counts are nullable even though they default to 0, so readers must still handle null.
     */
    var valueBrahmaLatao: Int? = 0
    var valueBrahmaLata: Int? = 0
    var valueBrahmaDM: Int? = 0
    var valueSkolBeatsSL: Int? = 0
    var valueSkolBeatsGT: Int? = 0
    var valueSkolBeats150bpm: Int? = 0
    var valueStellaArtois: Int? = 0
    var valueBudLata: Int? = 0
    var valueColoRibeL: Int? = 0

    constructor(
        gender: String? = null,
        weight: Int? = 0,
        qtdTimeDrink: Int? = 0,
        valueBrahmaLatao: Int? = 0,
        valueBrahmaLata: Int? = 0,
        valueBrahmaDM: Int? = 0,
        valueSkolBeatsSL: Int? = 0,
        valueSkolBeatsGT: Int? = 0,
        valueSkolBeats150bpm: Int? = 0,
        valueStellaArtois: Int? = 0,
        valueBudLata: Int? = 0,
        valueColoRibeL: Int? = 0
    ){
        this.gender = gender
        this.weight = weight
        this.qtdTimeDrink = qtdTimeDrink
        this.valueBrahmaLatao = valueBrahmaLatao
        this.valueBrahmaLata = valueBrahmaLata
        this.valueBrahmaDM = valueBrahmaDM
        this.valueSkolBeatsSL = valueSkolBeatsSL
        this.valueSkolBeatsGT = valueSkolBeatsGT
        this.valueSkolBeats150bpm = valueSkolBeats150bpm
        this.valueStellaArtois = valueStellaArtois
        this.valueBudLata = valueBudLata
        this.valueColoRibeL = valueColoRibeL
    }
}
