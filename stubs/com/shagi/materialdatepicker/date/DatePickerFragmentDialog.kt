// Stand-in for com.shagi.materialdatepicker.date.DatePickerFragmentDialog (material date picker
// library): a dialog fragment over the platform DatePickerDialog.
package com.shagi.materialdatepicker.date

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class DatePickerFragmentDialog : DialogFragment() {

    interface OnDateSetListener {
        fun onDateSet(dialog: DatePickerFragmentDialog, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    private var listener: OnDateSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        return DatePickerDialog(requireContext(), { _, year, month, day -> listener?.onDateSet(this, year, month, day) },
            args.getInt("year"), args.getInt("month"), args.getInt("day"))
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: OnDateSetListener, year: Int, month: Int, day: Int): DatePickerFragmentDialog {
            val dialog = DatePickerFragmentDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putInt("year", year)
                putInt("month", month)
                putInt("day", day)
            }
            return dialog
        }
    }
}
