/*
 * Drives the drink calculator screen as a user would. setUp signs up, opens the screen from the
 * home screen's button and keeps its ViewPager: page 0 takes the gender, page 1 the weight, page 2
 * the drink counts, and page 3 shows the result. That result is worked out when page 3 is reached,
 * from the StandUp object the activity shares through its companion. Tests either tap the buttons
 * or set that object directly, then read the stage text, the tip and the bar image.
 */
package br.com.branenix.carnavalrio2018.stand_up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.branenix.carnavalrio2018.AppTestSupport;
import br.com.branenix.carnavalrio2018.R;
import br.com.branenix.carnavalrio2018.TelaInicialActivity;

@RunWith(RobolectricTestRunner.class)
public class StandUpTest {

    private StandUpActivity act;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetRepository();
        // nanoTime makes a fresh address for each test, so every sign-up uses an email no earlier
        // test used.
        AppTestSupport.signUp("standup" + System.nanoTime() + "@example.com");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        home.findViewById(R.id.txtStandUp).performClick();
        // The activity is built from the intent the button click started, so it starts exactly as
        // the home screen launches it.
        act = Robolectric.buildActivity(StandUpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        pager = act.findViewById(R.id.viewPager);
    }

    private void page(int i) {
        pager.setCurrentItem(i, false);
        // Idling the main looper runs the work the page change posted before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id, int times) {
        for (int i = 0; i < times; i++) act.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private int bar() {
        // Robolectric records which drawable resource the image was created from, so the bar is
        // compared by resource id.
        return shadowOf(((ImageView) act.findViewById(R.id.imgBar)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void genderWeightTimeAndDrinksGiveStageBarAndTips() {
        assertEquals(0, pager.getCurrentItem());
        tap(R.id.buttonMale, 1);
        page(1);
        ((EditText) act.findViewById(R.id.edtPeso)).setText("80");
        ((EditText) act.findViewById(R.id.edtAlcool)).setText("1");
        page(2);
        // Minus on a count already at zero leaves it at 0, and 13 plus then 1 minus leaves the
        // latão count at 12.
        tap(R.id.txtMenosBrahmaLata, 1);
        tap(R.id.txtMaisBrahmaLatao, 13);
        tap(R.id.txtMenosBrahmaLatao, 1);
        assertEquals("0", text(R.id.txtValueBrahmaLata));
        assertEquals("12", text(R.id.txtValueBrahmaLatao));
        page(3);
        assertEquals("2º estágio de embriaguez", text(R.id.txtLevel));
        assertEquals(act.getString(R.string.tips_2), text(R.id.txtDic));
        assertEquals(R.drawable.barra_graduada2, bar());
    }

    @Test
    public void stageBoundaries() {
        page(2);
        // gender, weight, Skol Beats 150bpm, hours, stage; results 3.50|3.51, 7.00|7.01, 12.00|12.01, 20.00|20.01, 32.00|32.01
        Object[][] cases = {{"M", 44, 1, 0, 1}, {"F", 76, 2, 1, 2}, {"M", 44, 2, 0, 2}, {"F", 163, 6, 0, 3},
                {"M", 77, 6, 0, 3}, {"F", 111, 7, 0, 4}, {"F", 62, 7, 1, 4}, {"F", 101, 13, 3, 5},
                {"F", 108, 19, 1, 5}, {"M", 135, 32, 3, 6}};
        for (Object[] c : cases) {
            // Each case writes all four fields on the shared StandUp, overwriting the values from
            // the case before.
            StandUp s = StandUpActivity.Companion.getStandUp();
            s.setGender((String) c[0]);
            s.setWeight((Integer) c[1]);
            s.setValueSkolBeats150bpm((Integer) c[2]);
            s.setQtdTimeDrink((Integer) c[3]);
            page(3);
            int stage = (Integer) c[4];
            assertEquals(stage + "º estágio de embriaguez", text(R.id.txtLevel));
            // The expected bar is found by name, barra_graduada followed by the stage number.
            assertEquals(act.getResources().getIdentifier("barra_graduada" + stage, "drawable", act.getPackageName()), bar());
            // Going back to page 2 means the next page(3) is a new arrival, which computes the
            // stage again from the new values.
            page(2);
        }
    }

    @Test
    public void missingDataIsListed() {
        page(2);
        StandUp s = StandUpActivity.Companion.getStandUp();
        // The first case lacks everything; the second has weight and hours but no drinks; the
        // third has drinks and hours but weight 0, which yields the weight-or-amount line alone.
        Object[][] cases = {{null, 0, 0, 0, "sexo\npeso ou quantidade de bebidas\ntipos de bebidas\n"},
                {"F", 60, 0, 2, "tipos de bebidas\n"}, {"M", 0, 3, 2, "peso ou quantidade de bebidas\n"}};
        for (Object[] c : cases) {
            s.setGender((String) c[0]);
            s.setWeight((Integer) c[1]);
            s.setValueBudLata((Integer) c[2]);
            s.setQtdTimeDrink((Integer) c[3]);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            page(3);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // A new dialog must appear for each case, not the one left over from the case before.
            assertNotSame(before, alert);
            assertEquals("Estão faltando alguns dados para realizar o cálculo:\n\n" + c[4], shadowOf(alert).getMessage().toString());
            // No stage is shown while data is missing.
            assertEquals("", text(R.id.txtLevel));
            alert.dismiss();
            page(2);
        }
    }
}
