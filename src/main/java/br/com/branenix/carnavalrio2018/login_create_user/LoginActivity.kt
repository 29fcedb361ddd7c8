/*
 * Runs the login screen, which offers email/password login and Facebook login. Both paths send
 * credentials through Network, save the server's response body with PreferenceManager and report
 * the result in an alert dialog. The Facebook path needs onCreate to call initDataFacebook, which
 * registers the login callback. onActivityResult then hands the SDK result to that callback, which
 * reads the email with a Graph request and calls sendLoginFacebook. On success, requestGetSelf
 * saves the user and opens CreateUserActivity. The progress container is shown before each server
 * request and hidden when it finishes.
 */
package br.com.branenix.carnavalrio2018.login_create_user

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import br.com.branenix.carnavalrio2018.R
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback
import br.com.branenix.carnavalrio2018.repositorio.Network
import br.com.branenix.carnavalrio2018.util.PreferenceManager

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Stays null until initDataFacebook runs. The safe call in onActivityResult skips forwarding
     * while it is null.
     */
    var callbackManager: CallbackManager? = null

    /**
     * Initializing facebook login callback.
     */
    private fun initDataFacebook() {

        // Asks only for the email permission, which is the one field the Graph request below
        // reads.
        login_button.setReadPermissions(listOf("email"))

        // Callback registration
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                // Takes the token the SDK holds after a successful login. Its token string is
                // later sent to the server together with the email.
                val accessToken = AccessToken.getCurrentAccessToken()
                val request = GraphRequest.newMeRequest(accessToken, object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(obj: JSONObject, response: GraphResponse?) {

                        try {

                            var email = ""
                            // If the response has no email field, for example because the user
                            // declined the permission, an empty string is sent as the email.
                            if (obj.has("email")) {
                                email = obj.getString("email")
                            }

                            // The progress container is hidden again by a failure in
                            // sendLoginFacebook or by either outcome of requestGetSelf.
                            progress_bar_container.visibility = View.VISIBLE
                            sendLoginFacebook(email, accessToken.token)

                        } catch (e: JSONException) {
                            Snackbar.make(layout, "Ocorreu um erro ao ler os dados do facebook, tente mais tarde.\n${e.message}", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                })
                // Limits the Graph "me" response to the email field.
                val parameters = Bundle()
                parameters.putString("fields", "email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Snackbar.make(layout, "Login com o facebook cancelado", Snackbar.LENGTH_SHORT).show()
            }

            override fun onError(exception: FacebookException) {
                Snackbar.make(layout, "Ocorreu um erro ao logar com o facebook, tente mais tarde.\n${exception.message}", Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * return user info saved in server to local user
     */
    private fun requestGetSelf() {

        Network().requestGetSelf(object : HttpCallback {
            override fun onFailure(msg: String?, throwable: Throwable?) {
                runOnUiThread {

                    progress_bar_container.visibility = View.GONE

                    setMessage(msg, false)
                }
            }

            override fun onSuccess(body: String?) {
                runOnUiThread {

                    // Stores the returned body as the local user data, replacing whatever
                    // sendLoginFacebook's server call left.
                    PreferenceManager.setStringPrefs(body)

                    // The "loginFace" extra marks this entry as coming from Facebook login, unlike
                    // the "normal" value sent by buttonCreateAccount.
                    startActivity<CreateUserActivity>("create" to "loginFace")

                    progress_bar_container.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Sending credential to server make login.
     */
    private fun sendLogin(email: String, password: String) {

        Network().requestLogin(email, password, this, object : HttpCallback {
            override fun onFailure(msg: String?, throwable: Throwable?) {
                runOnUiThread {

                    progress_bar_container.visibility = View.GONE
                    setMessage(msg, false)
                }
            }

            override fun onSuccess(body: String?) {
                runOnUiThread {

                    progress_bar_container.visibility = View.GONE

                    // Saves the response before the dialog is shown, so the data is stored even if
                    // the user never taps Ok.
                    PreferenceManager.setStringPrefs(body)

                    // Passing true makes the Ok button close this activity after a successful
                    // login.
                    setMessage("Login realizado com sucesso.", true)
                }
            }
        })
    }

    /**
     * Sending facebook credential to server make login.
     */
    private fun sendLoginFacebook(email: String, token: String) {

        Network().requestLoginFacebook(email, token, this, object : HttpCallback {
            override fun onFailure(msg: String?, throwable: Throwable?) {
                runOnUiThread {

                    progress_bar_container.visibility = View.GONE

                    setMessage(msg, false)
                }
            }

            override fun onSuccess(response: String?) {
                // Chains straight into requestGetSelf without touching the UI. The progress
                // container stays visible until that second request finishes, and this response
                // body is not used.
                requestGetSelf()
            }

        })
    }

    /**
     * Show alert dialog with the message
     */
    private fun setMessage(msg: String?, isFinish: Boolean) {

        alert {
            message = msg!!
            positiveButton("Ok") {

                // The dialog is dismissed first, and the activity is closed only for success
                // messages.
                it.dismiss()

                if (isFinish) {
                    finish()
                }
            }
        }.show()
    }

    /**
     * Go to CreateUserActivity screen
     */
    fun buttonCreateAccount(v: View) {

        startActivity<CreateUserActivity>("create" to "normal")
    }

    /**
     * Make login
     */
    fun buttonLogin(v: View) {

        // get credentials
        val email = edtEmail.text.toString()
        val password = edtPass.text.toString()

        val hasEmail = email.isNotEmpty()
        // Email is checked before password, so when both are empty only the email field shows an
        // error. No request is sent until both are filled.
        if (hasEmail) {

            val hasPassword = password.isNotEmpty()
            if (hasPassword) {

                // show progress bar
                progress_bar_container.visibility = View.VISIBLE

                // send to server
                sendLogin(email, password)
            } else {
                edtPass.error = "Senha não pode ser vazio"
            }
        } else {
            edtEmail.error = "Email não pode ser vazio"
        }
    }

    /**
     * Go to ResetPasswordActivity screen
     */
    fun buttonResetPassword(v: View) {

        startActivity<ResetPasswordActivity>()
    }

    /**
     * To finish facebook login
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Forwards the result so the callback registered in initDataFacebook can complete the
        // login, then lets the base class handle it too.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Keeps the most recently created instance until it is destroyed.
        loginActivity = this

        initDataFacebook()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check stops an older instance that is destroyed late from clearing the
        // reference to a newer one.
        if (loginActivity === this) {
            loginActivity = null
        }
    }

    companion object {

        /**
         * Holds the most recently created LoginActivity and is cleared in onDestroy.
         */
        var loginActivity: LoginActivity? = null
    }
}
