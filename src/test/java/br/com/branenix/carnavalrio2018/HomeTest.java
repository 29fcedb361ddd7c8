package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.stand_up.StandUpActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetRepository();
        AppTestSupport.server();
    }

    @Test
    public void homeShowsSevenEntriesAndGatesAllButProgrammeAndSelfie() {
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        int[] ids = {R.id.txtProgramacao, R.id.txtMapa, R.id.txtMinhaagenda, R.id.txtSelfie, R.id.txtBloco,
                R.id.txtStandUp, R.id.txtUtilidade};
        String[] labels = {"Programação", "Mapa", "Minha agenda", "Selfie", "Blocos", "Stand Up", "Utilidade"};
        // Parallel to ids and labels by index, so any new entry has to be added to all three
        // arrays.
        Class<?>[] logged_out = {ProgramacaoActivity.class, LoginActivity.class, LoginActivity.class,
                CameraActivity.class, LoginActivity.class, LoginActivity.class, LoginActivity.class};
        for (int i = 0; i < ids.length; i++) {
            TextView entry = home.findViewById(ids[i]);
            assertEquals(labels[i], entry.getText().toString());
            entry.performClick();
            // Each call removes one started intent, so every check sees only the intent of the
            // entry just clicked.
            Intent next = shadowOf(home).getNextStartedActivity();
            // The label is the failure message, so a mismatch names the entry that went to the
            // wrong screen.
            assertEquals(labels[i], logged_out[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void loggedInEntriesOpenTheirScreens() throws Exception {
        // The user is stored before home is built, so the home screen starts in the logged-in
        // state.
        AppTestSupport.signUp("home@example.com");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        int[] ids = {R.id.txtMapa, R.id.txtMinhaagenda, R.id.txtBloco, R.id.txtStandUp, R.id.txtUtilidade};
        Class<?>[] screens = {MapaActivity.class, AgendaActivity.class, BlocksListActivity.class,
                StandUpActivity.class, ServicosActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
