package br.com.branenix.carnavalrio2018.stand_up

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import br.com.branenix.carnavalrio2018.R
import kotlinx.android.synthetic.main.activity_stand_up.*

/**
 * Hosts the four stand-up pages, which share the answers through standUp.
 */
class StandUpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each visit starts from empty answers; a recreated screen keeps the ones it had.
        if (savedInstanceState == null) standUp = StandUp()
        setContentView(R.layout.activity_stand_up)
        viewPager.adapter = StandUpPagerAdapter(supportFragmentManager)
    }

    companion object {

        var standUp = StandUp()
    }
}
