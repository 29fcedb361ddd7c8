/*
 * Nests a NewPassword under app_user; unlike App_User, it is not Serializable.
 */
package br.com.branenix.carnavalrio2018.modelo

class ResetPassword(

    var app_user: NewPassword

)
