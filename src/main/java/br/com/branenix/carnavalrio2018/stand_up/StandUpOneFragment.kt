/*
 * Second page of the stand-up pager. It inflates its layout and styles the page indicator and text
 * fields once the view exists. When the pager changes its visibility hint, the typed weight and
 * drinking time are parsed into the shared StandUpActivity.standUp. initView may only run after
 * onCreateView has returned a view, because it dereferences view with !!.
 */
package br.com.branenix.carnavalrio2018.stand_up

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.branenix.carnavalrio2018.R

class StandUpOneFragment: Fragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_stand_up_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

    }

    private fun initView(){

        val fontBlack = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Black.ttf")
        val fontLight = Typeface.createFromAsset(context?.assets, "fonts/SimplonBP-Light.ttf")

        // A red second dot with the others gold marks this as position 1 of the four pages.
        view!!.findViewById<ImageView>(R.id.imgInd1).setImageResource(R.drawable.circle_indi_gold)
        view!!.findViewById<ImageView>(R.id.imgInd2).setImageResource(R.drawable.circle_indi_red)
        view!!.findViewById<ImageView>(R.id.imgInd3).setImageResource(R.drawable.circle_indi_gold)
        view!!.findViewById<ImageView>(R.id.imgInd4).setImageResource(R.drawable.circle_indi_gold)

        view!!.findViewById<TextView>(R.id.textView15).typeface = fontBlack
        view!!.findViewById<TextView>(R.id.textView16).typeface = fontLight
        view!!.findViewById<TextView>(R.id.textView17).typeface = fontLight
        view!!.findViewById<TextView>(R.id.textView18).typeface = fontLight
        view!!.findViewById<TextView>(R.id.textView19).typeface = fontLight
        view!!.findViewById<TextView>(R.id.textView20).typeface = fontLight
        view!!.findViewById<TextView>(R.id.textView21).typeface = fontLight
        // edtAltura is only styled; the visibility hook reads edtPeso and edtAlcool.
        view!!.findViewById<EditText>(R.id.edtPeso).typeface = fontLight
        view!!.findViewById<EditText>(R.id.edtAltura).typeface = fontLight
        view!!.findViewById<EditText>(R.id.edtAlcool).typeface = fontLight
    }

    // Copies the entered weight and drinking time into the shared StandUp, 0 when a field is empty
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The pager can call this before the view is created, so both fields are checked before
        // reading. The hook also runs when the page is hidden, so leaving the page stores the
        // latest input.
        if (view?.findViewById<EditText>(R.id.edtPeso) != null && view?.findViewById<EditText>(R.id.edtAlcool) != null){
            val weight = view!!.findViewById<EditText>(R.id.edtPeso).text.toString()
            val qtdTime = view!!.findViewById<EditText>(R.id.edtAlcool).text.toString()
            if (weight.isNotEmpty() && qtdTime.isNotEmpty()){
                // toInt parses whole-number text; for example, "70" becomes 70.
                StandUpActivity.standUp.weight = weight.toInt()
                StandUpActivity.standUp.qtdTimeDrink = qtdTime.toInt()
            }else
                if (weight.isNotEmpty()){
                    StandUpActivity.standUp.weight = weight.toInt()
                    StandUpActivity.standUp.qtdTimeDrink = 0
                }else
                    if (qtdTime.isNotEmpty()){
                        // A blank field writes 0 instead of keeping the old value, so clearing the
                        // weight field resets weight.
                        StandUpActivity.standUp.weight = 0
                        StandUpActivity.standUp.qtdTimeDrink = qtdTime.toInt()
                    }else{
                        StandUpActivity.standUp.weight = 0
                        StandUpActivity.standUp.qtdTimeDrink = 0
                    }

        }
    }
}
