/*
 * Holds a reset token with a new password and its confirmation, all nullable strings; nothing here
 * checks that the two passwords match.
 */
package br.com.branenix.carnavalrio2018.modelo

class NewPassword{

    var reset_password_token: String? = null
    var password: String? = null
    var password_confirmation: String? = null

    constructor(

        reset_password_token: String? = null,
        password: String? = null,
        password_confirmation: String? = null

    ){

        this.reset_password_token = reset_password_token
        this.password = password
        this.password_confirmation = password_confirmation

    }
}
