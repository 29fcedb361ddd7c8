/*
 * Decides whether a "dd-MM-yyyy" date string falls at least ten calendar years before the current
 * year.
 */
package br.com.branenix.carnavalrio2018.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CheckValidation {

    companion object {
        fun checkBirthdate(valueDateUser: String?): Boolean {
            val dateFormat = "dd-MM-yyyy"
            val format = SimpleDateFormat(dateFormat, Locale.getDefault())

            // Text that does not match the pattern makes parse throw ParseException instead of
            // returning false.
            val dateUser = format.parse(valueDateUser)
            val dateNow = Date()

            val calendarUser = Calendar.getInstance()
            calendarUser.time = dateUser
            val calendarNow = Calendar.getInstance()
            calendarNow.time = dateNow

            val yearUser = calendarUser.get(Calendar.YEAR)
            val yearNow = calendarNow.get(Calendar.YEAR)

            // Only years are subtracted, so month and day are ignored: born 31-12-2008 and checked
            // on 01-01-2018 gives 2018 - 2008 = 10, which passes.
            val yearResult = yearNow - yearUser

            return yearResult >= 10
        }
    }
}
