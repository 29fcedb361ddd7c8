// Stand-in for com.mukesh.countrypicker.CountryPicker (country picker library): the JVM's ISO
// country list with English names, picked from a plain list dialog.
package com.mukesh.countrypicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import br.com.branenix.carnavalrio2018.R
import java.util.Locale

class CountryPicker private constructor(private val listener: ((Country?) -> Unit)?) {

    private val countries = Locale.getISOCountries()
        .map { Country(it, Locale("", it).getDisplayCountry(Locale.ENGLISH), R.drawable.flag_placeholder) }
        .sortedBy { it.name }

    fun getCountryByLocale(locale: Locale): Country? = countries.firstOrNull { it.code == locale.country }

    fun showBottomSheet(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("País")
            .setItems(countries.map { it.name }.toTypedArray()) { _, which -> listener?.invoke(countries[which]) }
            .show()
    }

    class Builder {
        private var listener: ((Country?) -> Unit)? = null

        fun with(context: Context): Builder = this

        fun listener(listener: (Country?) -> Unit): Builder {
            this.listener = listener
            return this
        }

        /** The stand-in's list has no search box. */
        fun canSearch(canSearch: Boolean): Builder = this

        fun build(): CountryPicker = CountryPicker(listener)
    }
}
