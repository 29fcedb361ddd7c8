/*
 * Keeps a quantity for each of nine products on one step of a stand-up flow, with a minus and a
 * plus control for each product. onCreateView inflates the layout. onViewCreated then runs
 * initView, which styles the labels and registers the fragment as the click listener. onResume
 * pulls any nonzero quantities back from the shared StandUpActivity.standUp object into the local
 * counters and their labels. Every click goes through onClick, which changes at most one counter,
 * refreshes that counter's value label and then copies all nine counters into
 * StandUpActivity.standUp, keeping that shared object in step with these fields. initView, onClick
 * and onResume dereference view with !!, so they assume the fragment's view currently exists.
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

/**
 * The fragment itself is the single OnClickListener for all eighteen minus and plus controls, and
 * onClick tells them apart only by view id.
 */
@Suppress("PrivatePropertyName","DEPRECATION")
class StandUpTwoFragment : Fragment(), View.OnClickListener {

    //qtd Brahma
    var qtdBrahmaLatao = 0
    /**
     * Each counter starts at 0 for a new fragment instance. The minus branches in onClick keep it
     * at zero or above, and the plus branches have no upper bound. After every click the counter
     * is mirrored into the matching StandUpActivity.standUp field, and onResume reads it back from
     * there when that field is nonzero.
     */
    var qtdBrahmaLata = 0
    var qtdBrahmaDM = 0

    //qtd SkolBeats
    var qtdSkolBeatsSL = 0
    var qtdSkolBeatsGT = 0
    var qtdSkolBeats150bpm = 0

    //qtd Outras
    var qtdStellaArtois = 0
    var qtdBudLata = 0

    //qtd Colorado
    var qtdColoRibeL = 0

    /**
     * Must run only after the view is attached, because every lookup goes through view!!, and
     * onViewCreated is its only caller here. Both typefaces are loaded from the app's assets on
     * each call and shared by all the labels they style. Nothing here sets counter text, so the
     * value labels show whatever the layout defines until onClick or onResume writes them.
     */
    private fun initView(){
        val RobotoBlack = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Black.ttf")
        val SimplonBPLight = Typeface.createFromAsset(context?.assets, "fonts/SimplonBP-Light.ttf")
        // Of the four indicator images, only the third gets the red drawable and the other three
        // get the gold one.
        val imgInd1 = view!!.findViewById<ImageView>(R.id.imgInd1)
        imgInd1.setImageResource(R.drawable.circle_indi_gold)
        val imgInd2 = view!!.findViewById<ImageView>(R.id.imgInd2)
        imgInd2.setImageResource(R.drawable.circle_indi_gold)
        val imgInd3 = view!!.findViewById<ImageView>(R.id.imgInd3)
        imgInd3.setImageResource(R.drawable.circle_indi_red)
        val imgInd4 = view!!.findViewById<ImageView>(R.id.imgInd4)
        imgInd4.setImageResource(R.drawable.circle_indi_gold)

        // textView15 is the only view given the Roboto Black typeface, and every product label
        // below uses Simplon BP Light.
        val textView15 = view!!.findViewById<TextView>(R.id.textView15)
        textView15.typeface = RobotoBlack

        // Each product has a name label and a value label. Only the value label is later rewritten
        // with the counter text, by onClick and onResume.
        val txtBrahmaLatao = view!!.findViewById<TextView>(R.id.txtBrahmaLatao)
        txtBrahmaLatao.typeface = SimplonBPLight
        val txtValueBrahmaLatao = view!!.findViewById<TextView>(R.id.txtValueBrahmaLatao)
        txtValueBrahmaLatao.typeface = SimplonBPLight
        val txtBrahmaLata = view!!.findViewById<TextView>(R.id.txtBrahmaLata)
        txtBrahmaLata.typeface = SimplonBPLight
        val txtValueBrahmaLata = view!!.findViewById<TextView>(R.id.txtValueBrahmaLata)
        txtValueBrahmaLata.typeface = SimplonBPLight
        val txtBrahmaDM = view!!.findViewById<TextView>(R.id.txtBrahmaDM)
        txtBrahmaDM.typeface = SimplonBPLight
        val txtValueBrahmaDM = view!!.findViewById<TextView>(R.id.txtValueBrahmaDM)
        txtValueBrahmaDM.typeface = SimplonBPLight

        val txtSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtSkolBeatsSL)
        txtSkolBeatsSL.typeface = SimplonBPLight
        val txtValueSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsSL)
        txtValueSkolBeatsSL.typeface = SimplonBPLight
        val txtSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtSkolBeatsGT)
        txtSkolBeatsGT.typeface = SimplonBPLight
        val txtValueSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsGT)
        txtValueSkolBeatsGT.typeface = SimplonBPLight
        val txtValueSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtValueSkolBeats150bpm)
        txtValueSkolBeats150bpm.typeface = SimplonBPLight
        val txtSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtSkolBeats150bpm)
        txtSkolBeats150bpm.typeface = SimplonBPLight

        val txtStellaArtois = view!!.findViewById<TextView>(R.id.txtStellaArtois)
        txtStellaArtois.typeface = SimplonBPLight
        val txtValueStellaArtois = view!!.findViewById<TextView>(R.id.txtValueStellaArtois)
        txtValueStellaArtois.typeface = SimplonBPLight
        val txtBudLata = view!!.findViewById<TextView>(R.id.txtBudLata)
        txtBudLata.typeface = SimplonBPLight
        val txtValueBudLata = view!!.findViewById<TextView>(R.id.txtValueBudLata)
        txtValueBudLata.typeface = SimplonBPLight

        val txtColoRibeL = view!!.findViewById<TextView>(R.id.txtColoRibeL)
        txtColoRibeL.typeface = SimplonBPLight
        val txtValueColoRibeL = view!!.findViewById<TextView>(R.id.txtValueColoRibeL)
        txtValueColoRibeL.typeface = SimplonBPLight

        // Only the minus and plus controls get a listener, and all of them get this same fragment
        // instance. The value labels receive no click handling.
        val txtMenosBrahmaLatao = view!!.findViewById<TextView>(R.id.txtMenosBrahmaLatao)
        txtMenosBrahmaLatao.setOnClickListener(this)
        val txtMaisBrahmaLatao = view!!.findViewById<TextView>(R.id.txtMaisBrahmaLatao)
        txtMaisBrahmaLatao.setOnClickListener(this)
        val txtMenosBrahmaLata = view!!.findViewById<TextView>(R.id.txtMenosBrahmaLata)
        txtMenosBrahmaLata.setOnClickListener(this)
        val txtMaisBrahmaLata = view!!.findViewById<TextView>(R.id.txtMaisBrahmaLata)
        txtMaisBrahmaLata.setOnClickListener(this)
        val txtMenosBrahmaDM = view!!.findViewById<TextView>(R.id.txtMenosBrahmaDM)
        txtMenosBrahmaDM.setOnClickListener(this)
        val txtMaisBrahmaDM = view!!.findViewById<TextView>(R.id.txtMaisBrahmaDM)
        txtMaisBrahmaDM.setOnClickListener(this)

        val txtMenosSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtMenosSkolBeatsSL)
        txtMenosSkolBeatsSL.setOnClickListener(this)
        val txtMaisSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtMaisSkolBeatsSL)
        txtMaisSkolBeatsSL.setOnClickListener(this)
        val txtMenosSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtMenosSkolBeatsGT)
        txtMenosSkolBeatsGT.setOnClickListener(this)
        val txtMaisSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtMaisSkolBeatsGT)
        txtMaisSkolBeatsGT.setOnClickListener(this)
        val txtMenosSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtMenosSkolBeats150bpm)
        txtMenosSkolBeats150bpm.setOnClickListener(this)
        val txtMaisSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtMaisSkolBeats150bpm)
        txtMaisSkolBeats150bpm.setOnClickListener(this)

        val txtMenosStellaArtois = view!!.findViewById<TextView>(R.id.txtMenosStellaArtois)
        txtMenosStellaArtois.setOnClickListener(this)
        val txtMaisStellaArtois = view!!.findViewById<TextView>(R.id.txtMaisStellaArtois)
        txtMaisStellaArtois.setOnClickListener(this)
        val txtMenosBudLata = view!!.findViewById<TextView>(R.id.txtMenosBudLata)
        txtMenosBudLata.setOnClickListener(this)
        val txtMaisBudLata = view!!.findViewById<TextView>(R.id.txtMaisBudLata)
        txtMaisBudLata.setOnClickListener(this)

        val txtMenosColoRibeL = view!!.findViewById<TextView>(R.id.txtMenosColoRibeL)
        txtMenosColoRibeL.setOnClickListener(this)
        val txtMaisColoRibeL = view!!.findViewById<TextView>(R.id.txtMaisColoRibeL)
        txtMaisColoRibeL.setOnClickListener(this)

    }

    /**
     * Works out which control was pressed by comparing the clicked id against the id of each
     * control found in the layout, which equals its R.id constant. If v is null, id is null and no
     * branch matches, but the copy into StandUpActivity.standUp at the end still runs.
     */
    override fun onClick(v: View?) {
        val id = v?.id

        /* +- Brahma Latao */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosBrahmaLatao).id){
            if (qtdBrahmaLatao > 0){
                qtdBrahmaLatao -= 1
                val txtValueBrahmaLatao = view!!.findViewById<TextView>(R.id.txtValueBrahmaLatao)
                txtValueBrahmaLatao.text = qtdBrahmaLatao.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisBrahmaLatao).id){
            qtdBrahmaLatao += 1
            val txtValueBrahmaLatao = view!!.findViewById<TextView>(R.id.txtValueBrahmaLatao)
            txtValueBrahmaLatao.text = qtdBrahmaLatao.toString()
        } /* final +- Brahma Latao */

        /* +- Brahma Lata */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosBrahmaLata).id){
            if (qtdBrahmaLata > 0){
                qtdBrahmaLata -= 1
                val txtValueBrahmaLata = view!!.findViewById<TextView>(R.id.txtValueBrahmaLata)
                txtValueBrahmaLata.text = qtdBrahmaLata.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisBrahmaLata).id){
            qtdBrahmaLata += 1
            val txtValueBrahmaLata = view!!.findViewById<TextView>(R.id.txtValueBrahmaLata)
            txtValueBrahmaLata.text = qtdBrahmaLata.toString()
        } /* final +- Brahma Lata */

        /* +- Brahma Double Malte */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosBrahmaDM).id){
            if (qtdBrahmaDM > 0){
                qtdBrahmaDM -= 1
                val txtValueBrahmaDM = view!!.findViewById<TextView>(R.id.txtValueBrahmaDM)
                txtValueBrahmaDM.text = qtdBrahmaDM.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisBrahmaDM).id){
            qtdBrahmaDM += 1
            val txtValueBrahmaDM = view!!.findViewById<TextView>(R.id.txtValueBrahmaDM)
            txtValueBrahmaDM.text = qtdBrahmaDM.toString()
        } /* final +- Brahma Double Malte */

        /* +- SkolBeats Long Neck */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosSkolBeatsSL).id){
            if (qtdSkolBeatsSL > 0){
                qtdSkolBeatsSL -= 1
                val txtValueSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsSL)
                txtValueSkolBeatsSL.text = qtdSkolBeatsSL.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisSkolBeatsSL).id){
            qtdSkolBeatsSL += 1
            val txtValueSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsSL)
            txtValueSkolBeatsSL.text = qtdSkolBeatsSL.toString()
        } /* final +- SkolBeats Long Neck */

        /* +- SkolBeats Garrafa Tradicional */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosSkolBeatsGT).id){
            if (qtdSkolBeatsGT > 0){
                qtdSkolBeatsGT -= 1
                val txtValueSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsGT)
                txtValueSkolBeatsGT.text = qtdSkolBeatsGT.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisSkolBeatsGT).id){
            qtdSkolBeatsGT += 1
            val txtValueSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsGT)
            txtValueSkolBeatsGT.text = qtdSkolBeatsGT.toString()
        } /* final +- SkolBeats Garrafa Tradicional */

        /* +- SkolBeats 150bpm */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosSkolBeats150bpm).id){
            if (qtdSkolBeats150bpm > 0){
                qtdSkolBeats150bpm -= 1
                val txtValueSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtValueSkolBeats150bpm)
                txtValueSkolBeats150bpm.text = qtdSkolBeats150bpm.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisSkolBeats150bpm).id){
            qtdSkolBeats150bpm += 1
            val txtValueSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtValueSkolBeats150bpm)
            txtValueSkolBeats150bpm.text = qtdSkolBeats150bpm.toString()
        } /* final +- SkolBeats 150bpm */

        /* +- Stella Artois */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosStellaArtois).id){
            if (qtdStellaArtois > 0){
                qtdStellaArtois -= 1
                val txtValueStellaArtois = view!!.findViewById<TextView>(R.id.txtValueStellaArtois)
                txtValueStellaArtois.text = qtdStellaArtois.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisStellaArtois).id){
            qtdStellaArtois += 1
            val txtValueStellaArtois = view!!.findViewById<TextView>(R.id.txtValueStellaArtois)
            txtValueStellaArtois.text = qtdStellaArtois.toString()
        } /* final +- Stella Artois */

        /* +- BudLata */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosBudLata).id){
            if (qtdBudLata > 0){
                qtdBudLata -= 1
                val txtValueBudLata = view!!.findViewById<TextView>(R.id.txtValueBudLata)
                txtValueBudLata.text = qtdBudLata.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisBudLata).id){
            qtdBudLata += 1
            val txtValueBudLata = view!!.findViewById<TextView>(R.id.txtValueBudLata)
            txtValueBudLata.text = qtdBudLata.toString()
        } /* final +- BudLata */

        /* +- Colorado Ribeirão L */
        if (id == view!!.findViewById<TextView>(R.id.txtMenosColoRibeL).id){
            if (qtdColoRibeL > 0){
                qtdColoRibeL -= 1
                val txtValueColoRibeL = view!!.findViewById<TextView>(R.id.txtValueColoRibeL)
                txtValueColoRibeL.text = qtdColoRibeL.toString()
            }
        } else if (id == view!!.findViewById<TextView>(R.id.txtMaisColoRibeL).id){
            qtdColoRibeL += 1
            val txtValueColoRibeL = view!!.findViewById<TextView>(R.id.txtValueColoRibeL)
            txtValueColoRibeL.text = qtdColoRibeL.toString()
        } /* final +- Colorado Ribeirão L */

        // All nine counters are written on every click, even when nothing changed, so
        // StandUpActivity.standUp always holds the latest values after any click handled here.
        StandUpActivity.standUp.valueBrahmaLatao = qtdBrahmaLatao
        StandUpActivity.standUp.valueBrahmaLata = qtdBrahmaLata
        StandUpActivity.standUp.valueBrahmaDM = qtdBrahmaDM
        StandUpActivity.standUp.valueSkolBeatsSL = qtdSkolBeatsSL
        StandUpActivity.standUp.valueSkolBeatsGT = qtdSkolBeatsGT
        StandUpActivity.standUp.valueSkolBeats150bpm = qtdSkolBeats150bpm
        StandUpActivity.standUp.valueStellaArtois = qtdStellaArtois
        StandUpActivity.standUp.valueBudLata = qtdBudLata
        StandUpActivity.standUp.valueColoRibeL = qtdColoRibeL
    }

    /**
     * The inflated view is returned without being attached to container, because the fragment
     * manager attaches it. initView cannot run yet, because view is only available once this
     * method has returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stand_up_two, container, false)
    }

    /**
     * Restores the counters from StandUpActivity.standUp each time the fragment resumes. This
     * matters when a new fragment instance starts with every counter at 0 but the shared object
     * still holds quantities from earlier clicks.
     */
    override fun onResume() {
        super.onResume()

        // A nonzero shared value replaces the counter and its label. For example, if
        // valueBrahmaLatao holds 4, the counter becomes 4 and the label reads "4". A shared value
        // of 0 skips the block, so the local counter and its label keep whatever they already
        // held.
        if (StandUpActivity.standUp.valueBrahmaLatao != 0){
            qtdBrahmaLatao = StandUpActivity.standUp.valueBrahmaLatao!!
            val txtValueBrahmaLatao = view!!.findViewById<TextView>(R.id.txtValueBrahmaLatao)
            txtValueBrahmaLatao.text = qtdBrahmaLatao.toString()
        }
        if (StandUpActivity.standUp.valueBrahmaLata != 0){
            qtdBrahmaLata = StandUpActivity.standUp.valueBrahmaLata!!
            val txtValueBrahmaLata = view!!.findViewById<TextView>(R.id.txtValueBrahmaLata)
            txtValueBrahmaLata.text = qtdBrahmaLata.toString()
        }
        if (StandUpActivity.standUp.valueBrahmaDM != 0){
            qtdBrahmaDM = StandUpActivity.standUp.valueBrahmaDM!!
            val txtValueBrahmaDM = view!!.findViewById<TextView>(R.id.txtValueBrahmaDM)
            txtValueBrahmaDM.text = qtdBrahmaDM.toString()
        }

        // The same restore step runs for each Skol Beats value: nonzero values overwrite the
        // counter and the label, and a zero value leaves both unchanged.
        if (StandUpActivity.standUp.valueSkolBeatsSL != 0){
            qtdSkolBeatsSL = StandUpActivity.standUp.valueSkolBeatsSL!!
            val txtValueSkolBeatsSL = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsSL)
            txtValueSkolBeatsSL.text = qtdSkolBeatsSL.toString()
        }
        if (StandUpActivity.standUp.valueSkolBeatsGT != 0){
            qtdSkolBeatsGT = StandUpActivity.standUp.valueSkolBeatsGT!!
            val txtValueSkolBeatsGT = view!!.findViewById<TextView>(R.id.txtValueSkolBeatsGT)
            txtValueSkolBeatsGT.text = qtdSkolBeatsGT.toString()
        }
        if (StandUpActivity.standUp.valueSkolBeats150bpm != 0){
            qtdSkolBeats150bpm = StandUpActivity.standUp.valueSkolBeats150bpm!!
            val txtValueSkolBeats150bpm = view!!.findViewById<TextView>(R.id.txtValueSkolBeats150bpm)
            txtValueSkolBeats150bpm.text = qtdSkolBeats150bpm.toString()
        }

        // The Stella Artois, Bud and Colorado values are restored the same way. Each product is
        // handled independently, so some counters may be restored while others keep their local
        // values.
        if (StandUpActivity.standUp.valueStellaArtois != 0){
            qtdStellaArtois = StandUpActivity.standUp.valueStellaArtois!!
            val txtValueStellaArtois = view!!.findViewById<TextView>(R.id.txtValueStellaArtois)
            txtValueStellaArtois.text = qtdStellaArtois.toString()
        }
        if (StandUpActivity.standUp.valueBudLata != 0){
            qtdBudLata = StandUpActivity.standUp.valueBudLata!!
            val txtValueBudLata = view!!.findViewById<TextView>(R.id.txtValueBudLata)
            txtValueBudLata.text = qtdBudLata.toString()
        }

        if (StandUpActivity.standUp.valueColoRibeL != 0){
            qtdColoRibeL = StandUpActivity.standUp.valueColoRibeL!!
            val txtValueColoRibeL = view!!.findViewById<TextView>(R.id.txtValueColoRibeL)
            txtValueColoRibeL.text = qtdColoRibeL.toString()
        }
    }

    /**
     * Calling super first and then initView means the listeners and typefaces are in place before
     * onResume runs and before any click can reach onClick.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

}
