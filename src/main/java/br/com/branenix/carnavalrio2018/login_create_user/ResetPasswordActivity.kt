/*
 * Runs a two-step password reset screen. First it checks an email and asks the server to send a
 * token; then it checks the token, new password and confirmation and sends them. One button
 * handler picks the step from the button's current label, and the token request's success callback
 * changes that label. Every request shows the progress container first, and both of its callbacks
 * hide it again on the main thread. Outcomes appear in an alert that, after a successful reset,
 * finishes the activity.
 */
package br.com.branenix.carnavalrio2018.login_create_user

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import br.com.branenix.carnavalrio2018.R
import br.com.branenix.carnavalrio2018.modelo.NewPassword
import br.com.branenix.carnavalrio2018.modelo.ResetPassword
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback
import br.com.branenix.carnavalrio2018.repositorio.Network
import kotlinx.android.synthetic.main.activity_reset_password.*
import org.jetbrains.anko.alert

class ResetPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
    }

    // The button label tells which step is active: requesting the token or sending the new password
    fun buttonCheckValidData(v: View) {
        if (buttonSend.text == "Enviar") {
            validDataEmail()
        } else {
            validDataTokenPassword()
        }
    }

    /**
     * On success this swaps the email field for the password layout and relabels the button, so
     * the next tap goes to the token step. On failure nothing is swapped, so the user stays on the
     * email step and can retry.
     */
    private fun requestResetPassowd(email: String) {
        val network = Network()
        network.requestTokenResetPassword(email, object : HttpCallback {
            override fun onSuccess(response: String?) {
                // Views are changed inside runOnUiThread so the update runs on the main thread
                // whatever thread delivers the callback.
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    layoutPassword.visibility = View.VISIBLE
                    inputEmailReset.visibility = View.GONE
                    buttonSend.text = "Alterar minha senha"
                    // closeOnOk is false so the screen stays open for the user to enter the token.
                    setMessage("Enviamos um token para o seu email,\ncopie e cole esse token abaixo e digite sua nova senha.\n\nEste token s\u00f3 ser\u00e1 v\u00e1lido por 3 minutos.", false)
                }
            }

            override fun onFailure(message: String?, throwable: Throwable?) {
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    setMessage(message, false)
                }
            }
        })
    }

    /**
     * Success shows its message with closeOnOk true, so tapping Ok ends the activity; failure
     * keeps the form open with the fields as typed.
     */
    private fun requestSendNewPassword(reset: ResetPassword) {
        val network = Network()
        network.requestResetPassword(reset, object : HttpCallback {
            override fun onSuccess(response: String?) {
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    setMessage("Sua senha foi alterada com sucesso,\nfa\u00e7a o login com a nova senha", true)
                }
            }

            override fun onFailure(message: String?, throwable: Throwable?) {
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    setMessage(message, false)
                }
            }
        })
    }

    /**
     * When closeOnOk is true, tapping Ok dismisses the dialog and then finishes the activity.
     */
    private fun setMessage(msg: String?, closeOnOk: Boolean) {
        alert {
            // msg must be non-null; a null message from a failure callback throws
            // NullPointerException before the dialog is shown.
            message = msg!!
            positiveButton("Ok") {
                it.dismiss()
                if (closeOnOk) finish()
            }
        }.show()
    }

    private fun validDataEmail() {
        val textEmail = edtEmailReset.text.toString()
        if (textEmail.isNotEmpty() && !TextUtils.isEmpty(textEmail) && Patterns.EMAIL_ADDRESS.matcher(textEmail).matches()) {
            // Gold text marks a field as accepted and white marks it as rejected, a convention the
            // token step follows too.
            edtEmailReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
            inputEmailReset.isErrorEnabled = false
            progress_bar_container.visibility = View.VISIBLE
            requestResetPassowd(textEmail)
        } else {
            edtEmailReset.setTextColor(ContextCompat.getColor(this, R.color.white))
            inputEmailReset.isErrorEnabled = true
            inputEmailReset.error = "Email inv\u00e1lido ou vazio"
        }
    }

    /**
     * Every field is checked, even after an earlier one fails, so all errors appear in one tap
     * instead of one per tap.
     */
    private fun validDataTokenPassword() {
        val token = edtTokenReset.text.toString()
        val password = edtPasswordReset.text.toString()
        val confirmPassword = edtConfirmPasswordReset.text.toString()
        val resetPassword = NewPassword()
        var allIsOk = true

        if (token.isNotEmpty()) {
            inputTokenReset.isErrorEnabled = false
            edtTokenReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
            resetPassword.reset_password_token = token
            allIsOk = true
        } else {
            edtTokenReset.setTextColor(ContextCompat.getColor(this, R.color.white))
            inputTokenReset.isErrorEnabled = true
            inputTokenReset.error = "Token n\u00e3o pode ser vazio."
            resetPassword.reset_password_token = null
            allIsOk = false
        }

        // An empty confirmation also clears allIsOk, even when the other fields are filled.
        if (confirmPassword.isNotEmpty()) {
            inputConfirPasswordReset.isErrorEnabled = false
            edtConfirmPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
            resetPassword.password_confirmation = confirmPassword
        } else {
            edtConfirmPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.white))
            inputConfirPasswordReset.isErrorEnabled = true
            inputConfirPasswordReset.error = "Confirmar senha n\u00e3o pode ser vazio."
            resetPassword.password_confirmation = null
            allIsOk = false
        }

        // This check runs after the confirmation check, so its mismatch branch can overwrite that
        // error: password "abc" with an empty confirmation ends with the confirmation field
        // showing the mismatch text, not the empty-field text.
        if (password.isNotEmpty()) {
            inputPasswordReset.isErrorEnabled = false
            edtPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
            // The comparison is exact and case-sensitive: "Abc" and "abc" count as different.
            if (password == confirmPassword) {
                edtPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
                edtConfirmPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.gold))
                inputConfirPasswordReset.isErrorEnabled = false
                inputPasswordReset.isErrorEnabled = false
                resetPassword.password = password
            } else {
                edtPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.white))
                edtConfirmPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.white))
                inputConfirPasswordReset.isErrorEnabled = true
                inputConfirPasswordReset.error = "Senhas n\u00e3o podem ser diferente"
                inputPasswordReset.isErrorEnabled = true
                inputPasswordReset.error = "Senhas n\u00e3o podem ser diferente"
                allIsOk = false
            }
        } else {
            edtPasswordReset.setTextColor(ContextCompat.getColor(this, R.color.white))
            inputPasswordReset.isErrorEnabled = true
            inputPasswordReset.error = "Senha n\u00e3o pode ser vazio."
            resetPassword.password = null
            allIsOk = false
        }
        // The request is only sent when all three checks pass. It is built from the raw field
        // strings wrapped in ResetPassword, and the progress container shown here is hidden again
        // in either callback.
        if (allIsOk) {
            progress_bar_container.visibility = View.VISIBLE
            requestSendNewPassword(ResetPassword(NewPassword(token, password, confirmPassword)))
        }
    }
}
