/*
 * Lets the user pick "M" or "F" through two text buttons and records the pick in the shared
 * StandUpActivity.standUp object. Once the view exists, initView marks the first of four step
 * indicators red, applies asset fonts and wires click handlers that swap the two buttons' colors
 * and store the choice. onResume reads the stored value back and repaints the buttons. A choice
 * made earlier therefore reappears when the fragment is resumed or recreated, as long as that
 * shared object still holds it.
 */
package br.com.branenix.carnavalrio2018.stand_up

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import br.com.branenix.carnavalrio2018.R

class StandUpZeroFragment : Fragment() {

    /**
     * The layout is inflated without attaching it to the container, as fragments require; every
     * later lookup goes through requireView().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stand_up_zero, container, false)
    }

    /**
     * Fragment lifecycle calls this after onViewCreated, so requireView() is usable; it redraws
     * the highlight from the stored gender instead of the layout defaults.
     */
    override fun onResume() {
        super.onResume()
        // A null or empty gender leaves both buttons as the layout draws them; the !! cannot fail
        // because the null check runs first.
        if (StandUpActivity.standUp.gender != null && StandUpActivity.standUp.gender?.isNotEmpty()!!) {
            // Only exactly "M" highlights the male button; any other non-empty value, such as "F",
            // takes the else branch and highlights female.
            if (StandUpActivity.standUp.gender == "M") {
                // The selected button gets a colorPrimaryDark background with gold text and the
                // other gets the inverse, matching the click handlers below.
                requireView().findViewById<TextView>(R.id.buttonMale)
                        .setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
                requireView().findViewById<TextView>(R.id.buttonMale)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.gold))
                requireView().findViewById<TextView>(R.id.buttonFemale)
                        .setBackgroundColor(ContextCompat.getColor(context!!, R.color.gold))
                requireView().findViewById<TextView>(R.id.buttonFemale)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            } else {
                requireView().findViewById<TextView>(R.id.buttonFemale)
                        .setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
                requireView().findViewById<TextView>(R.id.buttonFemale)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.gold))
                requireView().findViewById<TextView>(R.id.buttonMale)
                        .setBackgroundColor(ContextCompat.getColor(context!!, R.color.gold))
                requireView().findViewById<TextView>(R.id.buttonMale)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Runs once per view creation; each findViewById call looks the view up again rather than
     * caching it.
     */
    private fun initView() {
        // Both typefaces are loaded from assets every time the view is created.
        val roboto_black = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Black.ttf")
        val simplon_light = Typeface.createFromAsset(context?.assets, "fonts/SimplonBP-Light.ttf")
        // Only the first indicator is red and the other three are gold, placing this screen first
        // of four.
        requireView().findViewById<ImageView>(R.id.imgInd1).setImageResource(R.drawable.circle_indi_red)
        requireView().findViewById<ImageView>(R.id.imgInd2).setImageResource(R.drawable.circle_indi_gold)
        requireView().findViewById<ImageView>(R.id.imgInd3).setImageResource(R.drawable.circle_indi_gold)
        requireView().findViewById<ImageView>(R.id.imgInd4).setImageResource(R.drawable.circle_indi_gold)

        requireView().findViewById<TextView>(R.id.textView14).typeface = roboto_black
        requireView().findViewById<TextView>(R.id.buttonMale).typeface = simplon_light
        requireView().findViewById<TextView>(R.id.buttonFemale).typeface = simplon_light

        // Each handler repaints both buttons before storing, so the colors follow the last tap
        // even when taps repeat.
        requireView().findViewById<TextView>(R.id.buttonMale).setOnClickListener {
            requireView().findViewById<TextView>(R.id.buttonMale)
                    .setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            requireView().findViewById<TextView>(R.id.buttonMale)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.gold))
            requireView().findViewById<TextView>(R.id.buttonFemale)
                    .setBackgroundColor(ContextCompat.getColor(context!!, R.color.gold))
            requireView().findViewById<TextView>(R.id.buttonFemale)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            // The value lives only in the shared object, which is what onResume reads back; this
            // fragment keeps no field of its own.
            StandUpActivity.standUp.gender = "M"
        }

        requireView().findViewById<TextView>(R.id.buttonFemale).setOnClickListener {
            requireView().findViewById<TextView>(R.id.buttonFemale)
                    .setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            requireView().findViewById<TextView>(R.id.buttonFemale)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.gold))
            requireView().findViewById<TextView>(R.id.buttonMale)
                    .setBackgroundColor(ContextCompat.getColor(context!!, R.color.gold))
            requireView().findViewById<TextView>(R.id.buttonMale)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            // "F" falls into onResume's else branch, which redraws the female highlight.
            StandUpActivity.standUp.gender = "F"
        }
    }

}
