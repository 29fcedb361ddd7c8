/*
 * Runs a drink calculation page. Each time the page becomes visible, it checks the inputs in the
 * shared StandUpActivity.standUp object. If any are missing, it shows an alert naming them;
 * otherwise it computes a score and shows one of six stages with its bar image and tip text.
 * Control flows from setUserVisibleHint to checkCamps, then to calculateResult and
 * setLevelAndTips, while initView styles the fixed parts once the view exists. Every input is read
 * from that shared object, so its values must be set before this page becomes visible.
 */
package br.com.branenix.carnavalrio2018.stand_up

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.branenix.carnavalrio2018.R
import org.jetbrains.anko.alert

class StandUpThreeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stand_up_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Runs the checks on every switch to this page, not only the first, so later changes to the
     * shared object are picked up; switches away from the page do nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser) {
            checkCamps()
        }
    }

    // Estimates the drunkenness level from the drinks consumed, body weight, gender and drinking time
    private fun calculateResult(standUp: StandUp) {

        // Only the exact string "M" selects 0.68; any other non-null value takes 0.55.
        val gender = if(standUp.gender == "M") 0.68 else 0.55

        // The member calls bind tighter than the multiplications, so the whole weighted sum is
        // scaled by 10 and then by 0.79. Example: two Brahma Lata give 2 × 5 = 10, then 10 × 10 ×
        // 0.79 = 79.
        var result = 0.0
                .plus(standUp.valueBrahmaLatao!! * 5.0)
                .plus(standUp.valueBrahmaLata!! * 5.0)
                .plus(standUp.valueBrahmaDM!! * 4.7)
                .plus(standUp.valueSkolBeatsSL!! * 8.0)
                .plus(standUp.valueSkolBeatsGT!! * 8.0)
                .plus(standUp.valueSkolBeats150bpm!! * 14.0)
                .plus(standUp.valueStellaArtois!! * 5.0)
                .plus(standUp.valueBudLata!! * 5.0)
                .plus(standUp.valueColoRibeL!! * 4.5) * 10 * 0.79

        // Continuing the example for gender "M" and weight 70: 79 / (0.68 × 70 = 47.6) ≈ 1.660,
        // then 1.660 / 1.056 ≈ 1.572.
        result /= (gender * standUp.weight!!)
        result /= 1.056

        // With qtdTimeDrink 1, 1.572 − 1.5 ≈ 0.07. Results can go below zero, and those still land
        // in the first stage.
        result -= (standUp.qtdTimeDrink!!) * 1.5

        setLevelAndTips(String.format("%.2f", result).replace(",", ".").toDouble())
    }

    private fun checkCamps() {

        val standUp = StandUpActivity.standUp
        // Missing fields are collected as lines of this message; an empty message at the end means
        // every check passed.
        var message = ""

        if(standUp.gender == null) {
            message = message.plus("sexo\n")
        }

        // A missing weight is reported whatever the time: the result divides by it.
        if(standUp.weight == 0)
            message = message.plus("peso ou quantidade de bebidas\n")

        // The drinks label is added only when every count equals 0; a null count is not equal to
        // 0, so it ends the chain without adding the label.
        if(standUp.valueBrahmaLatao == 0)
            if(standUp.valueBrahmaLata == 0)
                if(standUp.valueBrahmaDM == 0)
                    if(standUp.valueSkolBeatsGT == 0)
                        if(standUp.valueSkolBeats150bpm == 0)
                            if(standUp.valueSkolBeatsSL == 0)
                                if(standUp.valueStellaArtois == 0)
                                    if(standUp.valueBudLata == 0)
                                        if(standUp.valueColoRibeL == 0)
                                            message = message.plus("tipos de bebidas\n")

        if(message.isNotEmpty()) {
            // If the fragment has no context, no alert is shown and no result is computed.
            context?.alert {
                this.message = "Estão faltando alguns dados para realizar o cálculo:\n\n" + message
                positiveButton("Ok"){ it.dismiss() }
            }?.show()
        }else {
            calculateResult(standUp)
        }
    }

    private fun initView() {

        // Both fonts are loaded from the app assets each time the view is created.
        val typefaceBlack = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Black.ttf")
        val typefaceLight = Typeface.createFromAsset(context?.assets, "fonts/SimplonBP-Light.ttf")

        // Sets the first three indicator images gold and the fourth red.
        requireView().findViewById<ImageView>(R.id.imgInd1).setImageResource(R.drawable.circle_indi_gold)
        requireView().findViewById<ImageView>(R.id.imgInd2).setImageResource(R.drawable.circle_indi_gold)
        requireView().findViewById<ImageView>(R.id.imgInd3).setImageResource(R.drawable.circle_indi_gold)
        requireView().findViewById<ImageView>(R.id.imgInd4).setImageResource(R.drawable.circle_indi_red)

        requireView().findViewById<TextView>(R.id.textView15).typeface = typefaceBlack
        requireView().findViewById<TextView>(R.id.txtLevel).typeface = typefaceBlack
        requireView().findViewById<TextView>(R.id.textView23).typeface = typefaceLight
        requireView().findViewById<TextView>(R.id.txtDic).typeface = typefaceBlack
    }

    private fun setLevelAndTips (value : Double) {

        // Branches are checked in order. Values at or below 3.5 take stage 1, and each later range
        // starts 0.01 above the previous upper bound, which matches the two-decimal rounding done
        // before this call.
        when {
            value <= 3.5 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada1)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "1º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_1)
            }
            value in 3.51..7.0 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada2)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "2º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_2)
            }
            value in 7.01..12.0 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada3)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "3º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_3)
            }
            value in 12.01..20.0 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada4)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "4º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_4)
            }
            value in 20.01..32.0 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada5)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "5º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_5)
            }
            value >= 32.01 -> {
                requireView().findViewById<ImageView>(R.id.imgBar).setImageResource(R.drawable.barra_graduada6)
                requireView().findViewById<TextView>(R.id.txtLevel).text = "6º estágio de embriaguez"
                requireView().findViewById<TextView>(R.id.txtDic).text = context?.getString(R.string.tips_6)
            }
        }
    }
}
