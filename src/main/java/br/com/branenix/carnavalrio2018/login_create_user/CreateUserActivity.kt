/*
 * Registration screen that collects a profile into one shared User object and sends it to the
 * server in one of two modes, chosen by the "create" intent extra. In "normal" mode the email and
 * password fields are validated and the data goes through requestCreateUser; in "loginFace" mode
 * those fields are disabled and requestCreateUserByFacebook is used instead. The gender group,
 * country picker, state spinner and birth-date dialog each write their choice into user as it is
 * made, and buttonSendData checks everything before sending. Network callbacks switch to the UI
 * thread, hide the progress overlay, update the stored user JSON in PreferenceManager and show an
 * alert whose OK closes this screen and LoginActivity on success.
 */
package br.com.branenix.carnavalrio2018.login_create_user

import android.graphics.Color
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import br.com.branenix.carnavalrio2018.AnalyticsApplication
import br.com.branenix.carnavalrio2018.R
import br.com.branenix.carnavalrio2018.modelo.User
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback
import br.com.branenix.carnavalrio2018.repositorio.Network
import br.com.branenix.carnavalrio2018.util.CheckValidation
import br.com.branenix.carnavalrio2018.util.ListState
import br.com.branenix.carnavalrio2018.util.PreferenceManager

import com.github.rodlibs.persistentcookieokhttp3.PersistencesCookies
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.shagi.materialdatepicker.date.DatePickerFragmentDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_create_user.*

import org.jetbrains.anko.alert

class CreateUserActivity : AppCompatActivity() {

    /**
     * Built in setComponentDataCountry during initView; until then buttonCountry does nothing
     * because of the safe call.
     */
    var pickerCountry: CountryPicker? = null
    /**
     * dfDate is the dd-MM-yyyy form shown and stored in birth_date. dfPicker only parses the
     * picker's values.
     */
    var dfDate: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    var dfPicker: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Request body shared by every listener and both send paths; its fields persist after a failed
     * submission, so a retry resends the earlier values.
     */
    var user = User()
    /**
     * Set to true only in the successful loginFace callback; onBackPressed reads it to decide
     * whether to clear cookies.
     */
    var loginFaceComplete = false

    /**
     * Replaced in onCreate by the "create" extra; any value other than "normal" skips the email
     * and password checks, and any value other than "loginFace" sends through the normal request.
     */
    var typeCreate = "normal"

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving a loginFace sign-up before it succeeds clears both the persisted cookie store
        // and the application's cookie instance, so no cookies from the unfinished sign-up remain.
        if (typeCreate.equals("loginFace") && !loginFaceComplete) {
            val cookieJar = PersistencesCookies(this)
            cookieJar.removeAllCookie()
            AnalyticsApplication.getCoockieInstance().removeAllCookie()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_user)
        typeCreate = intent.getStringExtra("create")
        // Runs before initView so the email and password fields are already disabled when the rest
        // of the form is set up.
        if (typeCreate == "loginFace") {
            setDataInComponentLoginFace()
        }
        initView()
    }

    private fun initView() {
        segmenGender.setTintColor(ContextCompat.getColor(this, R.color.gold))
        // Maps each segment to the gender string sent to the server and clears the error that
        // buttonSendData puts on buttonOther when no gender was chosen.
        segmenGender.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.buttonM -> user.gender = "Masculino"
                R.id.buttonF -> user.gender = "Feminino"
                R.id.buttonOther -> user.gender = "Outros"
            }
            buttonOther.error = null

        }
        // Country must be set first, since setComponentDataStateCity branches on user.country.
        setComponentDataCountry()
        setComponentDataStateCity()
    }

    private fun parseSaveObject() {
        // Merges rather than replaces: reads the user JSON already stored, overwrites seven
        // profile fields from user, and writes it back, so the other stored fields keep their
        // values.
        var userNew = Gson().fromJson(PreferenceManager.getStringPrefs(), User::class.java)
        userNew.country = user.country
        userNew.state = user.state
        userNew.city = user.city
        userNew.birth_date = user.birth_date
        userNew.gender = user.gender
        userNew.token = user.token
        userNew.device_family = user.device_family
        PreferenceManager.setStringPrefs(Gson().toJson(userNew))
    }

    /**
     * On success the raw response string replaces the stored user JSON, unlike the loginFace path,
     * which merges.
     */
    private fun sendDataCreateUse() {
        Network().requestCreateUser(user, this, object : HttpCallback {
            override fun onFailure(message: String?, throwable: Throwable?) {
                // View changes are made inside runOnUiThread, so the callback can arrive on any
                // thread.
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    setMessage(message, false)
                }
            }

            override fun onSuccess(response: String?) {
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    PreferenceManager.setStringPrefs(response)
                    setMessage("Usuário cadastrado com sucesso.", true)
                }
            }
        })
    }

    private fun sendDataCreateUseByFacebook() {
        Network().requestCreateUserByFacebook(user, object : HttpCallback {
            override fun onFailure(message: String?, throwable: Throwable?) {
                runOnUiThread {
                    progress_bar_container.visibility = View.GONE
                    setMessage(message, false)
                }
            }

            override fun onSuccess(response: String?) {
                runOnUiThread {
                    // Set before the alert so a back press after success no longer clears the
                    // session cookies.
                    loginFaceComplete = true
                    progress_bar_container.visibility = View.GONE
                    parseSaveObject()
                    setMessage("Usuário cadastrado com sucesso.", true)
                }
            }
        })
    }

    private fun setComponentDataCountry() {
        // Each pick updates the label, the flag, user.country, and then re-runs the state and city
        // setup so those fields show or hide for the new country.
        pickerCountry = CountryPicker.Builder().with(this)
                .listener { country: Country? ->
                    txtCountry.text = country?.name
                    imgCountry.setBackgroundResource(country!!.flag)
                    user.country = country.name
                    setComponentDataStateCity()
                }
                .canSearch(true).build()

        // The initial country comes from the device locale; its name is also the value compared
        // with "Brazil" later.
        val countryName = pickerCountry?.getCountryByLocale(Locale.getDefault())
        txtCountry.text = countryName?.name
        user.country = countryName?.name
        imgCountry.setBackgroundResource(countryName!!.flag)
    }

    private fun setComponentDataStateCity() {
        // State and city are asked for only when the country name is exactly "Brazil"; any other
        // country hides them and sets state to null, and buttonSendData then does not require a
        // city.
        if (user.country == "Brazil") {
            spinnerState.visibility = View.VISIBLE
            inputCity.visibility = View.VISIBLE
            var statesAdapter = ArrayAdapter(this, R.layout.layout_txt_state, ListState.getListState())
            spinnerState.adapter = statesAdapter
            // Index 18 of ListState's list is preselected before the listener is attached;
            // user.state is written only from that listener.
            spinnerState.setSelection(18)
            spinnerState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (adapterView?.getChildAt(0) as TextView).setBackgroundColor(Color.TRANSPARENT)
                    user.state = statesAdapter.getItem(position)
                }

            }

        } else {
            spinnerState.visibility = View.GONE
            inputCity.visibility = View.GONE
            user.state = null
        }
    }

    private fun setDataInComponentLoginFace() {
        // Each field is disabled and dimmed to 0.4 alpha; buttonSendData skips their checks in
        // this mode.
        inputEmail.isEnabled = false
        inputEmail.isActivated = false
        inputEmail.alpha = 0.4f
        inputPassword.isEnabled = false
        inputPassword.isActivated = false
        inputPassword.alpha = 0.4f
        inputConfirPassword.isEnabled = false
        inputConfirPassword.isActivated = false
        inputConfirPassword.alpha = 0.4f
    }

    /**
     * closeOnOk is true only on the success paths; its OK button finishes LoginActivity through
     * its static reference, if set, and then this activity, while failures leave the form open for
     * correction.
     */
    private fun setMessage(message: String?, closeOnOk: Boolean) {

        alert {
            this.message = message!!

            positiveButton("Ok") {
                it.dismiss()
                if (closeOnOk) {
                    LoginActivity.loginActivity?.finish()
                    finish()
                }
            }
        }.show()
    }

    fun buttonCountry(v: View) {
        pickerCountry?.showBottomSheet(this)
    }

    fun buttonDateBithdate(v: View) {

        // The dialog opens on the same day and month ten years before today.
        val c = Calendar.getInstance()
        c.timeInMillis = Date().time
        val datePickerFragmentDialog = DatePickerFragmentDialog.newInstance(
                object : DatePickerFragmentDialog.OnDateSetListener {
                    override fun onDateSet(dialog: DatePickerFragmentDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        var calendar = Calendar.getInstance()
                        calendar.set(year, monthOfYear, dayOfMonth)
                        // Calendar months start at zero, hence the +1. Example: year 2000,
                        // monthOfYear 0, day 5 builds "2000-1-5", which dfPicker parses and dfDate
                        // formats as "05-01-2000".
                        val sendBithdate = dfDate.format(dfPicker.parse(year.toString() + "-" + (monthOfYear + 1) + "-" + dayOfMonth))
                        // A date is accepted only if it is before now and passes
                        // CheckValidation.checkBirthdate; otherwise a snackbar is shown and
                        // user.birth_date keeps its earlier value.
                        if (calendar.time.before(Date()) && CheckValidation.checkBirthdate(sendBithdate)) {
                            txtDateBithdate.text = sendBithdate
                            user.birth_date = sendBithdate
                            txtDateBithdate.error = null
                        } else
                            Snackbar.make(layoutConstrains, "Data inválida", Snackbar.LENGTH_LONG).show()

                    }
                }, c[Calendar.YEAR] - 10, c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]
        )
        datePickerFragmentDialog.show(supportFragmentManager, "tag")

    }

    /**
     * Every check runs even after one fails, so all errors are shown at once; allIsOk becomes
     * false on any failure, and the request is sent only if it stays true.
     */
    fun buttonSendData(v: View) {
        var emailText = edtEmail.text.toString()
        var passwordText = edtPassword.text.toString()
        var confirmPassword = edtConfirPassword.text.toString()
        var cityText: String = edtCity.text.toString()
        var allIsOk = true

        if (typeCreate == "normal") {
            // Sets user.email only on a match with the platform email pattern; an invalid entry
            // leaves any earlier value in user.
            if (emailText.isNotEmpty() && !TextUtils.isEmpty(emailText) && Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                edtEmail.setTextColor(ContextCompat.getColor(this, R.color.gold))
                inputEmail.isErrorEnabled = false
                user.email = emailText
            } else {
                allIsOk = false
                edtEmail.setTextColor(ContextCompat.getColor(this, R.color.white))
                inputEmail.isErrorEnabled = true
                inputEmail.error = "Email inválido ou vazio"
            }

            if (confirmPassword.isNotEmpty()) {
                inputConfirPassword.isErrorEnabled = false
                edtConfirPassword.setTextColor(ContextCompat.getColor(this, R.color.gold))
            } else {
                allIsOk = false
                edtConfirPassword.setTextColor(ContextCompat.getColor(this, R.color.white))
                inputConfirPassword.isErrorEnabled = true
                inputConfirPassword.error = "Confirmar senha não pode ser vazio."
            }

            // Password and confirmation are compared only when the password is not empty; a
            // mismatch marks both fields and leaves user.password unchanged.
            if (passwordText.isNotEmpty()) {
                inputConfirPassword.isErrorEnabled = false
                edtPassword.setTextColor(ContextCompat.getColor(this, R.color.gold))
                if (passwordText == confirmPassword) {
                    edtPassword.setTextColor(ContextCompat.getColor(this, R.color.gold))
                    edtConfirPassword.setTextColor(ContextCompat.getColor(this, R.color.gold))
                    inputConfirPassword.isErrorEnabled = false
                    inputPassword.isErrorEnabled = false
                    user.password = passwordText
                } else {
                    allIsOk = false
                    edtPassword.setTextColor(ContextCompat.getColor(this, R.color.white))
                    edtConfirPassword.setTextColor(ContextCompat.getColor(this, R.color.white))
                    inputConfirPassword.isErrorEnabled = true
                    inputConfirPassword.error = "Senhas não podem ser diferente"
                    inputPassword.isErrorEnabled = true
                    inputPassword.error = "Senhas não podem ser diferente"
                }
            } else {
                allIsOk = false
                edtPassword.setTextColor(ContextCompat.getColor(this, R.color.white))
                inputPassword.isErrorEnabled = true
                inputPassword.error = "Senha não pode ser vazio."
            }
        }

        // The country's error goes on the text label; for "Brazil" the city text is copied into
        // user.city here, since no listener records it.
        if (user?.country == null || user.country?.length == 0) {
            allIsOk = false
            txtCountry.error = "País não pode ser vazio"
        } else {
            txtCountry.error = null
            if (user.country == "Brazil") {
                if (cityText.isNotEmpty()) {
                    edtCity.setTextColor(ContextCompat.getColor(this, R.color.gold))
                    inputCity.isErrorEnabled = false
                    user.city = cityText
                } else {
                    allIsOk = false
                    edtCity.setTextColor(ContextCompat.getColor(this, R.color.white))
                    inputCity.isErrorEnabled = true
                    inputCity.error = "Cidade não pode ser vazio"
                }

            }

        }
        // The gender error is shown on buttonOther because the choice is made in a segmented group
        // rather than a text field.
        if (user?.gender == null || user.gender?.length == 0) {
            allIsOk = false
            buttonOther.error = "Sexo não pode ser vazio"
        } else {
            buttonOther.error = null
        }

        // Only the presence of a birth date is checked here; its range was already checked in the
        // date dialog.
        if (user?.birth_date == null || user.birth_date?.length == 0) {
            allIsOk = false
            txtDateBithdate.error = "Data de aniversário não pode ser vazio"
        } else {
            txtDateBithdate.error = null
        }

        // The overlay shown here is hidden again by both callbacks of whichever request runs.
        if (allIsOk) {
            progress_bar_container.visibility = View.VISIBLE
            if (typeCreate == "loginFace") sendDataCreateUseByFacebook() else sendDataCreateUse()
        }
    }
}
